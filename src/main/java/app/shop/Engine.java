package app.shop;

import java.io.IOException;
import java.util.Vector;

import app.view.Card;
import app.view.Renderer;
import kairo.android.form.Form;
import kairo.android.input.InputEvent;
import kairo.android.ui.Graphics;
import kairo.android.ui.Input;

/**
 * The form manager. Forms sit on a stack; the top one is current: it gets the input and its
 * update() each frame. Every form on the stack is drawn, bottom first, so a dialog shows over the
 * screen that opened it. A form whose update() returns false is closed, and when the last form is
 * gone the game ends.
 */
public final class Engine
    implements Form.Host
{

    private Engine()
    {
        Form.host = this;
    }

    public static Engine getInstance()
    {
        if(instance == null)
            instance = new Engine();
        return instance;
    }

    public Form getCurrentForm()
    {
        if(forms.isEmpty())
            return null;
        return (Form)forms.lastElement();
    }

    /**
     * Puts form over the current one, which waits until it is closed. The first form (again after
     * the game has ended) starts the game.
     */
    public boolean enter(Form form)
    {
        if(forms.isEmpty())
            running = true;
        forms.addElement(form);
        Card.widgets.clear();
        return form.initialize();
    }

    /**
     * Makes form the only one: every open form is closed first.
     */
    public void show(Form form)
    {
        if(getCurrentForm() == form)
            return;
        while(!forms.isEmpty())
            ((Form)forms.remove(forms.size() - 1)).onDestroy();
        enter(form);
    }

    /**
     * Called by a form waiting for the forms it entered: true while one of them is still open
     * over the first form, false when none is left.
     */
    public boolean step()
    {
        return running && forms.size() > 1;
    }

    /**
     * Drops the touch areas and effects of the old layout, so every open form lays itself out
     * again when it is next drawn.
     */
    public void refresh()
    {
        Card.widgets.clear();
    }

    /**
     * Closes the current form; the one below becomes current. With none left the game ends.
     * Returns whether the game goes on.
     */
    public boolean goBack()
    {
        if(!forms.isEmpty())
            ((Form)forms.remove(forms.size() - 1)).onDestroy();
        Card.widgets.clear();
        if(forms.isEmpty())
            exitGame();
        return running;
    }

    public void exitGame()
    {
        while(!forms.isEmpty())
            ((Form)forms.remove(forms.size() - 1)).onDestroy();
        running = false;
    }

    public boolean open(Form child)
    {
        return enter(child);
    }

    public boolean close(Form form)
    {
        if(form != getCurrentForm())
        {
            if(forms.removeElement(form))
                form.onDestroy();
            return running;
        }
        return goBack();
    }

    /**
     * One frame of play: the events queued since the last frame go to the current form (an
     * on-screen button it accepts on release presses its key), the key state moves on a frame,
     * and the form updates. Returns false once the game has ended.
     */
    public boolean update()
        throws IOException, InterruptedException
    {
        Form form = getCurrentForm();
        if(form == null)
            return false;
        Input input = Input.getInstance();
        for(InputEvent event = input.nextEvent(); event != null; event = input.nextEvent())
            if(form.acceptInput(event) && event.action == 1 && event.source.type != 17 && event.source.keyCode >= 16 && event.source.keyCode <= 20)
                input.postEvent(1 << event.source.keyCode);
        input.tick();
        if(!form.update() && form == getCurrentForm())
            goBack();
        return running;
    }

    /**
     * Draws every open form, bottom first, then the effects. Only the touch areas of the current
     * form are kept.
     */
    public void draw(Graphics g)
    {
        for(int i = 0; i < forms.size(); i++)
        {
            if(i == forms.size() - 1)
                Card.widgets.beginFrame();
            g.setTranslate(0, 0);
            Renderer.getInstance().setForm((Form)forms.elementAt(i));
            ((Form)forms.elementAt(i)).onTick(g);
        }
        g.setTranslate(0, 0);
        Card.widgets.endFrame(g);
    }

    private static Engine instance;
    private final Vector forms = new Vector();
    private boolean running = true;

}
