// Stand-in for the maker's framework kairo.*: where an input event comes from.
package kairo.android.input;

/**
 * type 17: the touch screen; 25/26: on-screen buttons, whose keyCode is 16 left, 17 up,
 * 18 right, 19 down. button: the pointer button or finger; x, y: the point in pixels.
 */
public class Touch
{
    public int type;
    public int keyCode;
    public int button;
    public int x;
    public int y;

    public Touch(int type, int keyCode, int button, int x, int y)
    {
        this.type = type;
        this.keyCode = keyCode;
        this.button = button;
        this.x = x;
        this.y = y;
    }
}
