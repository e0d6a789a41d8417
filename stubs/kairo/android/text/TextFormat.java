// Stand-in for the maker's framework kairo.*: "<0>..<n>" templates.
package kairo.android.text;

public class TextFormat
{
    /**
     * The pattern with each "<n>" replaced by the n-th of the tab-separated args; a "<n>" with
     * no such argument and any other markup ("<co=...>") stay as they are.
     */
    public static String format(String pattern, String args)
    {
        String[] values = args == null ? new String[0] : args.split("\t", -1);
        StringBuilder out = new StringBuilder();
        int i = 0;
        while(i < pattern.length())
        {
            int end = pattern.indexOf('>', i);
            if(pattern.charAt(i) == '<' && end > i + 1 && pattern.substring(i + 1, end).matches("[0-9]+"))
            {
                int n = Integer.parseInt(pattern.substring(i + 1, end));
                if(n < values.length)
                {
                    out.append(values[n]);
                    i = end + 1;
                    continue;
                }
            }
            out.append(pattern.charAt(i++));
        }
        return out.toString();
    }

    /** A template with no arguments. */
    public static String format(String pattern)
    {
        return format(pattern, null);
    }
}
