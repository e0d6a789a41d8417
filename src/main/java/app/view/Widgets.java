package app.view;

import java.util.Hashtable;
import java.util.Vector;

import app.game.GameState;
import app.shop.ScreenSize;
import kairo.android.core.Style;
import kairo.android.form.Form;
import kairo.android.input.TouchSpec;
import kairo.android.ui.Graphics;
import kairo.android.ui.Sound;
import kairo.android.ui.SpritePart;

/**
 * The touch widgets of the screen. The current form draws them each frame; drawing one also keeps
 * its touch area (in screen pixels), which InputHandler looks up under a touch. Kinds: 17 a plain
 * touch area, 3 and 11 list rows whose id is a setting key plus the row index, 24 a scroll bar
 * bound to the setting id, arrows (1, 18, 25, 26) whose id is the bit number of their key, and 2
 * a soft key button whose id is the soft key's side (0 left, 1 right).
 * The effects spawned on touches and the widget sounds are played over the frame.
 */
public final class Widgets
{

    /**
     * A widget of the given kind over x, y, w, h (relative to the origin of g). A scroll bar
     * (kind 24) is drawn here; its spec holds {rows, rows per page, key of the selected row}, and
     * when the selected row changes it scrolls to keep it inside the page. The other kinds are
     * drawn by their caller.
     */
    public static void drawWidget(Graphics g, int kind, int x, int y, int w, int h, int id, Object spec)
    {
        Widgets widgets = Renderer.getInstance().getWidgets();
        Area area = widgets.add(g, kind, x, y, w, h, id, spec);
        if(kind != 24 || !(spec instanceof TouchSpec) || ((TouchSpec)spec).values.length < 3)
            return;
        Form form = Renderer.getInstance().getForm();
        int rows = area.rows();
        int page = area.page();
        int offset = form.getSetting(id, 0);
        int selected = form.getSetting(((TouchSpec)spec).values[2], 0);
        Object last = widgets.selections.put(Integer.valueOf(id), Integer.valueOf(selected));
        if(last == null || ((Integer)last).intValue() != selected)
        {
            if(selected >= 0 && selected < offset)
                offset = selected;
            else
            if(selected >= 0 && selected >= offset + page)
                offset = selected - page + 1;
            offset = Math.max(0, Math.min(offset, rows - page));
            if(offset != form.getSetting(id, 0))
                form.setSetting(id, offset);
        }
        g.setColor(Graphics.rgb(200, 200, 220));
        g.fillRect(x, y, w, h);
        int thumb = rows <= page ? h : Math.max(8, h * page / rows);
        int top = rows <= page ? 0 : (h - thumb) * offset / (rows - page);
        g.setColor(Graphics.rgb(90, 90, 160));
        g.fillRect(x, y + top, w, thumb);
    }

    /**
     * Draws frame dir (0 up, 1 right, 2 down, 3 left) of part at x, y as a button for the key
     * 1 << keyCode. With a style the arrow takes its colour blend.
     */
    public static void drawArrow(Graphics g, int kind, int x, int y, SpritePart part, int dir, int keyCode, Style style)
    {
        short frame[] = part.getFrameData(dir);
        if(frame == null)
            return;
        if(style != null)
            style.apply(g);
        part.draw(g, x, y, dir);
        if(style != null)
            g.setBlend(0, 255, 0);
        // The touch area is the frame grown by 8 pixels each way, for a finger.
        Renderer.getInstance().getWidgets().add(g, kind, x + frame[4] - 8, y + frame[5] - 8, frame[2] + 16, frame[3] + 16, keyCode, null).dir = dir;
    }

    public static void drawArrow(Graphics g, int kind, int x, int y, SpritePart part, int dir, int keyCode)
    {
        drawArrow(g, kind, x, y, part, dir, keyCode, null);
    }

    /**
     * Asks for widget sound n (an index of GameState.sounds) this frame. Callers ask every
     * frame while it applies; it plays once, on the first frame it is asked for.
     */
    public static void play(int n)
    {
        Renderer.getInstance().getWidgets().soundsAsked |= 1 << n;
    }

    public int getWidth()
    {
        return ScreenSize.getWidth();
    }

    public int getHeight()
    {
        return ScreenSize.getHeight();
    }

    public Effect spawnEffect(int kind, int x, int y, int scale, Object touch)
    {
        Effect effect = new Effect(kind, x, y, scale);
        effects.addElement(effect);
        return effect;
    }

    /**
     * Drops the touch areas and effects of the old layout.
     */
    public void clear()
    {
        areas.removeAllElements();
        effects.removeAllElements();
    }

    /**
     * Called before the current form draws: it puts its touch areas anew.
     */
    public void beginFrame()
    {
        areas.removeAllElements();
    }

    /**
     * Called after every form has drawn: moves and draws the effects and plays the sounds newly
     * asked for.
     */
    public void endFrame(Graphics g)
    {
        for(int i = effects.size() - 1; i >= 0; i--)
        {
            Effect effect = (Effect)effects.elementAt(i);
            effect.draw(g);
            if(!effect.step())
                effects.removeElementAt(i);
        }
        int start = soundsAsked & ~soundsPlaying;
        soundsPlaying = soundsAsked;
        soundsAsked = 0;
        for(int n = 0; start != 0; n++, start >>>= 1)
            if((start & 1) != 0)
                Sound.getInstance().play(GameState.getInstance().sounds[n].id);
    }

    /**
     * The touch area under x, y (screen pixels), the last drawn on top; null when none.
     */
    Area find(int x, int y)
    {
        for(int i = areas.size() - 1; i >= 0; i--)
        {
            Area area = (Area)areas.elementAt(i);
            if(x >= area.x && y >= area.y && x < area.x + area.w && y < area.y + area.h)
                return area;
        }
        return null;
    }

    private Area add(Graphics g, int kind, int x, int y, int w, int h, int id, Object spec)
    {
        Area area = new Area();
        area.kind = kind;
        area.x = x + g.getTranslateX();
        area.y = y + g.getTranslateY();
        area.w = w;
        area.h = h;
        area.id = id;
        area.spec = spec;
        areas.addElement(area);
        return area;
    }

    /**
     * One touch area, in screen pixels.
     */
    static final class Area
    {

        int rows()
        {
            return ((TouchSpec)spec).values[0];
        }

        int page()
        {
            return Math.max(1, ((TouchSpec)spec).values[1]);
        }

        int kind;
        int x;
        int y;
        int w;
        int h;
        int id;
        int dir;
        Object spec;

    }

    private final Vector areas = new Vector();
    private final Vector effects = new Vector();
    /**
     * The selected row each scroll bar saw last, by its id.
     */
    private final Hashtable selections = new Hashtable();
    private int soundsAsked;
    private int soundsPlaying;

}
