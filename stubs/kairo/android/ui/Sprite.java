// Stand-in for the maker's framework kairo.*: a sprite sheet (images, parts and their frames).
package kairo.android.ui;

import android.graphics.BitmapFactory;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/*
 * Plain sprite format. A Sprite's bytes are a ZIP holding sprite.txt and PNG images.
 * sprite.txt is UTF-8 text, one item a line (LF), fields separated by spaces or tabs;
 * blank lines and lines starting with '#' are skipped. Lines:
 *   image <index> <file.png>
 *       image <index> of the sheet is the PNG entry <file.png> of the ZIP.
 *   part <index> [<columns> [<loop> [<frame>]]]
 *       starts part <index>; the frame lines that follow belong to it.
 *       columns (default 1): frames per row, for draw(g, x, y, images, frame, row),
 *       which draws frame row * columns + frame.
 *       loop and frame are the part's layer (animation) state: loop -1 (default) repeats for
 *       ever, 0 stops on the last frame, n > 0 repeats n more times; frame is the current
 *       frame (default 0). update() steps it, draw(g, x, y, images) draws the current frame.
 *   frame <image> <x> <y> <w> <h> <ox> <oy>
 *       next frame of the part: the rectangle x,y,w,h on image <image>, drawn with its
 *       top-left corner at (drawX + ox, drawY + oy). A frame with w or h 0 draws nothing.
 * Indices need not be dense (missing images and parts stay null). A frame index past the
 * last frame wraps around (index % frame count). SpritePart.getFrameData(i) returns
 * short[]{x, y, w, h, ox, oy, image}; indexAt(px, py) returns short[]{frame, image} of the
 * first frame whose drawn rectangle holds the point (px, py), or null.
 * new Sprite(a, b) reads its description from the entries a and b (in that order) instead of
 * sprite.txt; when neither is in the ZIP it reads sprite.txt.
 */
public class Sprite
{
    public Image[] images = new Image[0];
    public SpritePart[] parts = new SpritePart[0];
    private final String[] descriptions;

    public Sprite()
    {
        descriptions = new String[] { "sprite.txt" };
    }

    public Sprite(String first, String second)
    {
        descriptions = new String[] { first, second };
    }

    /** Loads the asset of that name (classpath /kairo/assets/name). */
    public void load(String assetName)
    {
        load(kairo.android.system.Assets.read(assetName));
    }

    /** Reads the sheet from ZIP bytes; a bad sheet throws UncheckedIOException. */
    public void load(byte[] data)
    {
        try
        {
            read(data);
        }
        catch(IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    private void read(byte[] data) throws IOException
    {
        HashMap<String, byte[]> entries = new HashMap<String, byte[]>();
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data));
        for(ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry())
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for(int n; (n = zip.read(buf)) > 0;)
                out.write(buf, 0, n);
            entries.put(e.getName(), out.toByteArray());
        }
        zip.close();
        StringBuilder text = new StringBuilder();
        for(String name : descriptions)
            if(entries.containsKey(name))
                text.append(new String(entries.get(name), StandardCharsets.UTF_8)).append('\n');
        if(text.length() == 0 && entries.containsKey("sprite.txt"))
            text.append(new String(entries.get("sprite.txt"), StandardCharsets.UTF_8));
        ArrayList<Image> imageList = new ArrayList<Image>();
        ArrayList<SpritePart> partList = new ArrayList<SpritePart>();
        SpritePart part = null;
        for(String line : text.toString().split("\n"))
        {
            String[] f = line.trim().split("[ \t]+");
            if(f[0].length() == 0 || f[0].startsWith("#"))
                continue;
            if(f[0].equals("image"))
            {
                byte[] png = entries.get(f[2]);
                if(png == null)
                    throw new IOException("sprite image missing: " + f[2]);
                set(imageList, Integer.parseInt(f[1]), new Image(BitmapFactory.decodeByteArray(png, 0, png.length)));
            } else
            if(f[0].equals("part"))
            {
                part = new SpritePart();
                if(f.length > 2)
                    part.columns = Integer.parseInt(f[2]);
                if(f.length > 3)
                    part.setLoop(Integer.parseInt(f[3]));
                if(f.length > 4)
                    part.setFrame(Integer.parseInt(f[4]));
                set(partList, Integer.parseInt(f[1]), part);
            } else
            if(f[0].equals("frame"))
            {
                short[] frame = new short[7];
                for(int i = 0; i < 6; i++)
                    frame[i] = Short.parseShort(f[i + 2]);
                frame[6] = Short.parseShort(f[1]);
                part.addFrame(frame);
            } else
                throw new IOException("bad sprite line: " + line);
        }
        images = imageList.toArray(new Image[imageList.size()]);
        parts = partList.toArray(new SpritePart[partList.size()]);
        for(SpritePart p : parts)
            if(p != null)
                p.images = images;
    }

    private static <T> void set(ArrayList<T> list, int index, T value)
    {
        while(list.size() <= index)
            list.add(null);
        list.set(index, value);
    }

    /** Draws the current frame of part index (its layer state). */
    public void draw(Graphics g, float x, float y, int index)
    {
        parts[index].draw(g, x, y, images);
    }

    public void drawFrame(Graphics g, float x, float y, int part, int frame)
    {
        parts[part].draw(g, x, y, images, frame);
    }

    public void dispose()
    {
        for(Image image : images)
            if(image != null)
                image.dispose();
        images = new Image[0];
        parts = new SpritePart[0];
    }
}
