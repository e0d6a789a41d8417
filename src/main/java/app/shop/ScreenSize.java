package app.shop;

import app.view.Card;
import app.view.Effect;
import kairo.android.ui.IApplication;

/**
 * The size of the game screen in game pixels, as the activity gave it to the framework. The game
 * is laid out for a width of 240 and at least 240 high.
 */
public class ScreenSize
{

    ScreenSize()
    {
    }

    public static int getWidth()
    {
        return IApplication.getInstance().getWidth();
    }

    public static int getHeight()
    {
        return IApplication.getInstance().getHeight();
    }

    /**
     * Spawns an effect of that kind at x, y (screen pixels) on the shared widgets; the caller
     * fills its data.
     */
    public static Effect addWidget(int kind, int x, int y, int id, Object target)
    {
        return Card.widgets.spawnEffect(kind, x, y, id, target);
    }

}
