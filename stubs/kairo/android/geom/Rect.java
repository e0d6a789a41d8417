// Stand-in for the maker's framework kairo.*: a rectangle.
package kairo.android.geom;

public class Rect
{
    public int x;
    public int y;
    public int width;
    public int height;

    public Rect set(int x, int y, int width, int height)
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        return this;
    }
}
