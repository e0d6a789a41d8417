// Stand-in for the maker's framework kairo.*: the base of every screen (form) and its lifecycle.
package kairo.android.form;

import java.io.IOException;
import java.util.HashMap;
import kairo.android.input.InputEvent;
import kairo.android.ui.Graphics;
import kairo.android.ui.IApplication;
import kairo.android.ui.Input;

/**
 * Lifecycle, driven by the form manager: initialize() once when the form is entered, then each
 * frame update() (false: the form is done) and onTick(g) to draw it, acceptInput(e) for each
 * touch or button event; canExit() asks whether it may be left, onDestroy() ends it.
 * openWindow / closeForm go through host, which the form manager sets.
 */
public class Form
{
    /** The form manager as the framework sees it. */
    public interface Host
    {
        /** Opens child over the current form; false when it cannot be opened. */
        boolean open(Form child);

        /** Closes form; false when it is not open. */
        boolean close(Form form);
    }

    public static Host host;
    private static final HashMap<Integer, Integer> settings = new HashMap<Integer, Integer>();
    public final int id;
    /** The key state. */
    protected final Input current = Input.getInstance();
    public String leftLabel;
    public String rightLabel;
    protected boolean initialized;
    protected int frames;

    protected Form(int id)
    {
        this.id = id;
    }

    public boolean initialize()
    {
        initialized = true;
        frames = 0;
        return true;
    }

    /** One frame of work; false once the form is done. */
    public boolean update() throws IOException, InterruptedException
    {
        return initialized;
    }

    /** Draws a frame; the base counts the frames drawn. */
    public void onTick(Graphics g)
    {
        frames++;
    }

    /** A touch or button event; true when the form used it. */
    public boolean acceptInput(InputEvent event)
    {
        return false;
    }

    public boolean canExit()
    {
        return true;
    }

    public boolean onDestroy()
    {
        initialized = false;
        return true;
    }

    /** A setting stored with setSetting, or fallback when there is none. */
    public int getSetting(int key, int fallback)
    {
        Integer value = settings.get(key);
        return value == null ? fallback : value;
    }

    public void setSetting(int key, int value)
    {
        settings.put(key, value);
    }

    /** Sets the soft-key labels of this form and shows them. */
    public void setSoftLabels(String left, String right)
    {
        leftLabel = left;
        rightLabel = right;
        current.setSoftLabels(left, right);
    }

    /** Opens child over this form (through the form manager). */
    public boolean openWindow(Form child)
    {
        return host != null && host.open(child);
    }

    /** Closes this form (through the form manager); returns whether it was closed. */
    public boolean closeForm()
    {
        return host != null && host.close(this);
    }

    /** Width and height of the area forms draw in, in pixels. */
    public int getAreaWidth()
    {
        return IApplication.getInstance().getWidth();
    }

    public int getAreaHeight()
    {
        return IApplication.getInstance().getHeight();
    }
}
