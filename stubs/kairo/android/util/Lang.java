// Stand-in for the maker's framework kairo.*: translation of the game's text.
package kairo.android.util;

/** The game's own language (Chinese) is the only one: text stays as it is. */
public class Lang
{
    public static String translate(String text)
    {
        return text;
    }

    /** Whether a translation is in use (changes how money is written). */
    public static boolean isLocalized()
    {
        return false;
    }
}
