// Stand-in for the maker's framework kairo.*: the name some callers use for StreamUtil, which does the work.
package kairo.android.util;

public class DataIO extends StreamUtil
{
}
