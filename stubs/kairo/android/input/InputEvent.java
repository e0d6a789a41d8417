// Stand-in for the maker's framework kairo.*: a touch or on-screen button event.
package kairo.android.input;

/**
 * action for touches: 0 down, 5 tap, 6 up, 8 drag; for buttons 1 pressed. x, y: the point in
 * pixels; dx, dy: the movement since the previous event of the gesture. source: where it came
 * from. Built by the Activity and queued with Input.addEvent.
 */
public class InputEvent
{
    public int action;
    public int x;
    public int y;
    public float dx;
    public float dy;
    public Touch source;

    public InputEvent(int action, int x, int y, float dx, float dy, Touch source)
    {
        this.action = action;
        this.x = x;
        this.y = y;
        this.dx = dx;
        this.dy = dy;
        this.source = source;
    }
}
