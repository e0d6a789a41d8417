// Stand-in for the maker's framework kairo.*: geometry tests.
package kairo.android.util;

public class Geometry
{
    /** Whether point px, py lies in the rectangle x, y, w, h. */
    public static boolean contains(int px, int py, int x, int y, int w, int h)
    {
        return px >= x && py >= y && px < x + w && py < y + h;
    }
}
