// Stand-in for the maker's framework kairo.*: key state, touch events and the soft-key bar.
package kairo.android.ui;

import java.util.ArrayDeque;
import kairo.android.input.InputEvent;

/**
 * Keys are bit masks: 0x10000 left, 0x20000 up, 0x40000 right, 0x80000 down, 0x100000 OK.
 * Entry points for the Activity: keyDown(mask) / keyUp(mask) for key presses and releases,
 * addEvent(new InputEvent(...)) for touches and on-screen buttons, softKey(0 left / 1 right) for
 * the soft keys, and tick() once at the start of every frame (before the form's update).
 * The form manager takes the queued events with nextEvent().
 */
public class Input
{
    /** Frames a key is held before it repeats, then frames between repeats. */
    public static final int REPEAT_DELAY = 8;
    public static final int REPEAT_INTERVAL = 3;
    private static final Input instance = new Input();
    private final ArrayDeque<InputEvent> events = new ArrayDeque<InputEvent>();
    private final int[] heldFrames = new int[32];
    private final Panel panel = new Panel();
    private int held;
    private int pending;
    private int pressed;
    private int repeated;
    private int keyMask;
    private int pendingSoftKey = -1;
    private String softLabel;
    private boolean cursorMode;

    public static Input getInstance()
    {
        return instance;
    }

    public synchronized void keyDown(int mask)
    {
        mask &= ~keyMask;
        pending |= mask & ~held;
        held |= mask;
    }

    public synchronized void keyUp(int mask)
    {
        held &= ~mask;
    }

    /** A press of the keys in mask as if the user had pressed and released them. */
    public synchronized void postEvent(int mask)
    {
        pending |= mask & ~keyMask;
    }

    public synchronized void addEvent(InputEvent event)
    {
        events.add(event);
    }

    public synchronized InputEvent nextEvent()
    {
        return events.poll();
    }

    /** A press of soft key side (0 left, 1 right), seen at the next tick(). */
    public synchronized void softKey(int side)
    {
        pendingSoftKey = side;
    }

    /** The label the soft key pressed since the last tick() shows, or null. */
    public synchronized String getPressedSoftLabel()
    {
        return softLabel;
    }

    /** Starts a frame: presses since the last frame count as pressed, held keys repeat. */
    public synchronized void tick()
    {
        pressed = pending;
        pending = 0;
        repeated = pressed;
        for(int bit = 0; bit < 32; bit++)
        {
            if((held & 1 << bit) == 0)
                heldFrames[bit] = 0;
            else
            if(++heldFrames[bit] > REPEAT_DELAY && (heldFrames[bit] - REPEAT_DELAY) % REPEAT_INTERVAL == 0)
                repeated |= 1 << bit;
        }
        softLabel = pendingSoftKey == 0 ? panel.leftLabel : pendingSoftKey == 1 ? panel.rightLabel : null;
        pendingSoftKey = -1;
    }

    /** Whether a key of mask went down since the previous frame. */
    public synchronized boolean isPressed(int mask)
    {
        return (pressed & mask) != 0;
    }

    /** Whether a key of mask went down this frame or repeats while held. */
    public synchronized boolean isRepeating(int mask)
    {
        return (repeated & mask) != 0;
    }

    public synchronized int getHeldKeys()
    {
        return held;
    }

    public synchronized void clearKeys()
    {
        held = pending = pressed = repeated = 0;
        pendingSoftKey = -1;
        softLabel = null;
    }

    public synchronized void clearTouches()
    {
        events.clear();
    }

    public void reset()
    {
        clearKeys();
        clearTouches();
    }

    /** Keys in mask are ignored from now on (0: none). */
    public synchronized void setKeyMask(int mask)
    {
        keyMask = mask;
        held &= ~mask;
        pending &= ~mask;
    }

    /** Cursor mode: the keys move a cursor (true) or the touch screen is used (false). */
    public void setCursorMode(boolean on)
    {
        cursorMode = on;
        panel.setDirty(true);
    }

    public boolean isCursorMode()
    {
        return cursorMode;
    }

    public Panel getPanel()
    {
        return panel;
    }

    public void setSoftLabels(String left, String right)
    {
        panel.leftLabel = left;
        panel.rightLabel = right;
        panel.setDirty(true);
    }

    /** Shows text to the user in a message box. */
    public void showText(String text)
    {
        MessageBox box = new MessageBox(0, "");
        box.setMessage(text);
        box.show();
    }

    /** Sends a notice (e.g. the exit notice) to the user in a message box. */
    public static void post(String notice)
    {
        instance.showText(notice);
    }
}
