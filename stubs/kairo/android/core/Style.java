// Stand-in for the maker's framework kairo.*: drawing styles (a colour blend) by number.
package kairo.android.core;

import kairo.android.ui.Graphics;

/** Style 0 draws normally, style 1 half see-through; apply(g) puts the style's blend on g. */
public class Style
{
    private static final Style[] styles = { new Style(0, 255, 0), new Style(1, 128, 127) };
    private static final Style instance = new Style(0, 255, 0);
    private final int mode;
    private final int a;
    private final int b;
    /** Number of the style in force. */
    private int current;

    private Style(int mode, int a, int b)
    {
        this.mode = mode;
        this.a = a;
        this.b = b;
    }

    public static Style get(int id)
    {
        return styles[id];
    }

    /** The holder of the style in force. */
    public static Style getInstance()
    {
        return instance;
    }

    public Style current()
    {
        return styles[current];
    }

    public void apply(Graphics g)
    {
        g.setBlend(mode, a, b);
    }
}
