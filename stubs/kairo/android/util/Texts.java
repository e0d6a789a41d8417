// Stand-in for the maker's framework kairo.*: splitting, replacing and reading text.
package kairo.android.util;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class Texts
{
    /**
     * Splits s at every occurrence of the delimiter string. Empty fields stay where they are;
     * with keepTrailing false the empty fields at the end are dropped (as String.split does).
     */
    public static String[] split(String s, String delimiter, boolean keepTrailing)
    {
        ArrayList<String> fields = new ArrayList<String>();
        int start = 0;
        for(int at; (at = s.indexOf(delimiter, start)) >= 0; start = at + delimiter.length())
            fields.add(s.substring(start, at));
        fields.add(s.substring(start));
        if(!keepTrailing)
            while(fields.size() > 1 && fields.get(fields.size() - 1).length() == 0)
                fields.remove(fields.size() - 1);
        return fields.toArray(new String[fields.size()]);
    }

    /** The non-empty pieces of s between occurrences of the delimiter string. */
    public static String[] split(String s, String delimiter)
    {
        ArrayList<String> tokens = new ArrayList<String>();
        for(String field : split(s, delimiter, true))
            if(field.length() > 0)
                tokens.add(field);
        return tokens.toArray(new String[tokens.size()]);
    }

    /** s with every occurrence of from replaced by to. */
    public static String replace(String s, String from, String to)
    {
        return from.length() == 0 ? s : s.replace(from, to);
    }

    /** s filled on the left with fill up to width characters. */
    public static String pad(String s, int width, char fill)
    {
        StringBuilder b = new StringBuilder();
        for(int i = s.length(); i < width; i++)
            b.append(fill);
        return b.append(s).toString();
    }

    /**
     * The lines of the UTF-8 text entry name of the archive. Lines end at LF only (a CR stays
     * in the line as data); empty lines are skipped.
     */
    public static String[] readLines(Archive archive, String name)
    {
        String text = new String(StreamUtil.readAll(archive.open(name)), StandardCharsets.UTF_8);
        return split(text, "\n");
    }
}
