// Stand-in for the maker's framework kairo.*: Graphics objects lent out for a drawing pass.
package kairo.android.ui;

public class GraphicsPool
{
    private static final GraphicsPool instance = new GraphicsPool();

    public static GraphicsPool getInstance()
    {
        return instance;
    }

    /** A Graphics over the same target as g, with its own fresh state (no origin, no clip). */
    public Graphics obtain(Graphics g)
    {
        return g.copy();
    }

    /** Gives g back; its clip is dropped. */
    public void release(Graphics g)
    {
        g.clearClip();
    }
}
