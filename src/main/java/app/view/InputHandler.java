package app.view;

import app.shop.Engine;
import kairo.android.form.Form;
import kairo.android.input.InputEvent;
import kairo.android.input.Touch;
import kairo.android.ui.Input;

/**
 * Turns the touches of the screen (in game pixels) into the framework's input, using the touch
 * areas the current form drew last frame. A touch that starts on an arrow button gives that
 * button's events (source type = its kind, keyCode = its key's bit, action 0 on down and 1 on
 * release over it; the form manager presses the key when the form accepts the release). A touch
 * released over the soft key button it started on presses that soft key. A touch on a scroll bar
 * moves the list. Any other touch gives touch events (source type 17: action 0
 * down, 8 drag, 5 tap, 6 up), and a tap on a list row selects the row, or opens it when it is
 * already selected.
 */
public final class InputHandler
{

    public void touchDown(int x, int y)
    {
        startX = lastX = x;
        startY = lastY = y;
        moved = false;
        pressed = Card.widgets.find(x, y);
        if(pressed != null && (pressed.kind == 3 || pressed.kind == 11 || pressed.kind == 17))
            pressed = null;
        if(pressed == null)
            post(0, x, y, 0, 0, 17, 0, 0);
        else
        if(pressed.kind == 24)
            scroll(y);
        else
            post(0, x, y, 0, 0, pressed.kind, pressed.id, pressed.dir);
    }

    public void touchMove(int x, int y)
    {
        if(Math.abs(x - startX) > SLOP || Math.abs(y - startY) > SLOP)
            moved = true;
        if(pressed == null)
            post(8, x, y, x - lastX, y - lastY, 17, 0, 0);
        else
        if(pressed.kind == 24)
            scroll(y);
        lastX = x;
        lastY = y;
    }

    public void touchUp(int x, int y)
    {
        if(pressed == null)
        {
            if(!moved)
            {
                post(5, x, y, 0, 0, 17, 0, 0);
                Widgets.Area row = Card.widgets.find(x, y);
                Form form = Engine.getInstance().getCurrentForm();
                if(row != null && (row.kind == 3 || row.kind == 11) && form != null)
                {
                    if(form.getSetting(row.id, 0) == (row.id & 0xffff))
                        Input.getInstance().postEvent(0x100000);
                    else
                        form.setSetting(row.id, row.id & 0xffff);
                }
            }
            post(6, x, y, 0, 0, 17, 0, 0);
        } else
        if(pressed.kind == 2 && pressed == Card.widgets.find(x, y))
            Input.getInstance().softKey(pressed.id);
        else
        if(pressed.kind != 24 && pressed == Card.widgets.find(x, y))
            post(1, x, y, 0, 0, pressed.kind, pressed.id, pressed.dir);
        pressed = null;
    }

    private void scroll(int y)
    {
        int rows = pressed.rows();
        int page = pressed.page();
        if(rows <= page)
            return;
        int offset = (y - pressed.y) * (rows - page + 1) / Math.max(1, pressed.h);
        Form form = Engine.getInstance().getCurrentForm();
        if(form != null)
            form.setSetting(pressed.id, Math.max(0, Math.min(offset, rows - page)));
    }

    private void post(int action, int x, int y, int dx, int dy, int type, int keyCode, int button)
    {
        Input.getInstance().addEvent(new InputEvent(action, x, y, dx, dy, new Touch(type, keyCode, button, x, y)));
    }

    /**
     * A touch that strays less than this from where it started is a tap.
     */
    private static final int SLOP = 6;
    private Widgets.Area pressed;
    private int startX;
    private int startY;
    private int lastX;
    private int lastY;
    private boolean moved;

}
