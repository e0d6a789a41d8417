// Stand-in for the maker's framework kairo.*: a text style "size,colour,spacing".
package kairo.android.ui;

/**
 * Parsed from "size,colour,spacing": size in pixels, colour as RRGGBB hex, spacing the extra
 * pixels between letters with an optional sign; an empty field keeps the Graphics' own value.
 */
public class TextStyle
{
    public float size = -1;
    public int color = -1;
    public float spacing;

    public static TextStyle parse(String spec)
    {
        TextStyle style = new TextStyle();
        String[] f = spec.split(",", -1);
        if(f.length > 0 && f[0].length() > 0)
            style.size = Float.parseFloat(f[0]);
        if(f.length > 1 && f[1].length() > 0)
            style.color = Integer.parseInt(f[1], 16);
        if(f.length > 2 && f[2].length() > 0)
            style.spacing = Float.parseFloat(f[2].startsWith("+") ? f[2].substring(1) : f[2]);
        return style;
    }
}
