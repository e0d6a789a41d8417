// Stand-in for the maker's framework kairo.*: bit tests.
package kairo.android.util;

public class Bits
{
    /** Whether every bit of mask is set in value. */
    public static boolean isSet(int value, int mask)
    {
        return (value & mask) == mask;
    }
}
