// Stand-in for the maker's framework kairo.*: one part of a Sprite, its frames and layer state.
package kairo.android.ui;

import java.util.ArrayList;

/** A part: a list of frames (format: see Sprite.java) and its animation (layer) state. */
public class SpritePart
{
    private static int[] clip;
    private final ArrayList<short[]> frames = new ArrayList<short[]>();
    int columns = 1;
    /** The images of the sheet the part belongs to. */
    Image[] images = new Image[0];
    private int loop = -1;
    private int frame;

    void addFrame(short[] data)
    {
        frames.add(data);
    }

    /** Clips every part drawing to x, y, w, h (relative to the origin) until clearClip(). */
    public static void setClip(int x, int y, int w, int h)
    {
        clip = new int[] { x, y, w, h };
    }

    public static void clearClip()
    {
        clip = null;
    }

    private short[] frameAt(int index)
    {
        if(frames.isEmpty() || index < 0)
            return null;
        return frames.get(index % frames.size());
    }

    /** short[]{x, y, w, h, ox, oy, image} of frame index. */
    public short[] getFrameData(int index)
    {
        return frameAt(index);
    }

    /** short[]{frame, image} of the first frame whose drawn rectangle holds (px, py), or null. */
    public short[] indexAt(int px, int py)
    {
        for(int i = 0; i < frames.size(); i++)
        {
            short[] f = frames.get(i);
            if(px >= f[4] && py >= f[5] && px < f[4] + f[2] && py < f[5] + f[3])
                return new short[] { (short)i, f[6] };
        }
        return null;
    }

    /** The frame numbers of the part in play order (0 to count - 1). */
    public int[] getFrames()
    {
        int[] order = new int[frames.size()];
        for(int i = 0; i < order.length; i++)
            order[i] = i;
        return order;
    }

    public void setLoop(int count)
    {
        loop = count;
    }

    public void setFrame(int index)
    {
        frame = index;
    }

    /** Steps the layer to its next frame, wrapping while loops remain. */
    public void update()
    {
        if(frame + 1 < frames.size())
            frame++;
        else
        if(loop != 0)
        {
            frame = 0;
            if(loop > 0)
                loop--;
        }
    }

    /** Draws the current frame of the layer. */
    public void draw(Graphics g, float x, float y, Image[] images)
    {
        draw(g, x, y, images, frame);
    }

    public void draw(Graphics g, float x, float y, Image[] images, int index)
    {
        short[] f = frameAt(index);
        if(f != null)
            paint(g, x, y, images[f[6]], f);
    }

    /** Draws frame index with the images of the part's own sheet. */
    public void draw(Graphics g, float x, float y, int index)
    {
        draw(g, x, y, images, index);
    }

    /** Draws frame row * columns + index. */
    public void draw(Graphics g, float x, float y, Image[] images, int index, int row)
    {
        draw(g, x, y, images, row * columns + index);
    }

    /** Draws frame index taking its pixels from image (one colour variant of the sheet). */
    public void draw(Graphics g, float x, float y, Image image, int index)
    {
        short[] f = frameAt(index);
        if(f != null)
            paint(g, x, y, image, f);
    }

    private static void paint(Graphics g, float x, float y, Image image, short[] f)
    {
        if(image == null || f[2] <= 0 || f[3] <= 0)
            return;
        if(clip != null)
        {
            g.save();
            g.clipRect(clip[0], clip[1], clip[2], clip[3]);
        }
        g.drawRegion(image, x + f[4], y + f[5], f[0], f[1], f[2], f[3]);
        if(clip != null)
            g.restore();
    }
}
