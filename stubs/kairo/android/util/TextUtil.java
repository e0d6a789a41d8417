// Stand-in for the maker's framework kairo.*: the name some callers use for Text, which does the work.
package kairo.android.util;

public class TextUtil extends Text
{
}
