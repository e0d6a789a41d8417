package app.view;

import kairo.android.ui.Graphics;

/**
 * A short flash spawned where a touch hit a widget. It moves by velocity pixels a frame along x,
 * or, when its data holds an Integer direction (0 up, 1 right, 2 down, 3 left), 4 pixels a frame
 * that way, and shrinks away in LIFE frames by scale pixels a frame.
 */
public final class Effect
{

    Effect(int kind, int x, int y, int scale)
    {
        this.kind = kind;
        this.x = x;
        this.y = y;
        this.scale = Math.max(scale, 1);
    }

    /**
     * Moves the effect one frame; false once it is over.
     */
    boolean step()
    {
        x += velocity;
        if(data instanceof Object[] && ((Object[])data).length > 0 && ((Object[])data)[0] instanceof Integer)
        {
            int d = ((Integer)((Object[])data)[0]).intValue() & 3;
            x += STEP_X[d] * 4;
            y += STEP_Y[d] * 4;
        }
        return ++age < LIFE;
    }

    void draw(Graphics g)
    {
        int size = (LIFE - age) * scale;
        g.setColor(kind == 0 ? Graphics.rgb(255, 255, 160) : Graphics.rgb(255, 255, 255));
        g.drawRect(x - size, y - size, size * 2, size * 2);
        g.fillRect(x - size / 2, y - size / 2, size, size);
    }

    public int velocity;
    public Object data;
    private final int kind;
    private final int scale;
    int x;
    int y;
    private int age;
    private static final int LIFE = 8;
    private static final int STEP_X[] = { 0, 1, 0, -1 };
    private static final int STEP_Y[] = { -1, 0, 1, 0 };

}
