// Stand-in for the maker's framework kairo.*: drawing over an android.graphics.Canvas.
package kairo.android.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import java.util.ArrayList;

/**
 * Entry point for the Activity: new Graphics(canvas) draws on any Canvas (e.g. one over the
 * screen Bitmap). All coordinates are relative to the origin set by setTranslate (absolute, not
 * cumulative). The clip: setClip replaces it, clipRect narrows it, clearClip removes it;
 * save() remembers it and restore() goes back to the last remembered one (none when nothing is
 * remembered). Text is drawn with the device font, y being the top of the text.
 */
public class Graphics
{
    public static final int DEFAULT_FONT_SIZE = 12;
    private Canvas canvas;
    private final Paint paint = new Paint();
    private Font font = new Font(DEFAULT_FONT_SIZE);
    private int color = 0xFF000000;
    private int alpha = 255;
    private int translateX;
    private int translateY;
    private RectF clip;
    private final ArrayList<RectF> savedClips = new ArrayList<RectF>();
    private final int baseSave;

    public Graphics(Canvas canvas)
    {
        this.canvas = canvas;
        baseSave = canvas.getSaveCount();
    }

    /** A Graphics over the same canvas with fresh state (no origin, no clip). */
    public Graphics copy()
    {
        return new Graphics(canvas);
    }

    public static int rgb(int r, int g, int b)
    {
        return 0xFF000000 | (r & 255) << 16 | (g & 255) << 8 | (b & 255);
    }

    /** Sets the colour from 0xRRGGBB (always opaque). */
    public void setColor(int rgb)
    {
        color = 0xFF000000 | rgb;
    }

    public void setColor(int r, int g, int b)
    {
        color = rgb(r, g, b);
    }

    /**
     * Mode 0: normal drawing, colours scaled by level a (255 = unchanged, lower is darker).
     * Mode 1: translucent drawing, source weighted by a (0..255); when b is 255 the destination is
     * kept whole and the source is added to it.
     */
    public void setBlend(int mode, int a, int b)
    {
        paint.setColorFilter(null);
        paint.setXfermode(null);
        alpha = 255;
        if(mode == 0 && a < 255)
            paint.setColorFilter(new PorterDuffColorFilter(Color.rgb(a, a, a), PorterDuff.Mode.MULTIPLY));
        if(mode == 1)
        {
            alpha = Math.max(0, Math.min(255, a));
            if(b >= 255)
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
        }
    }

    private Paint fill()
    {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        paint.setAlpha(Color.alpha(color) * alpha / 255);
        return paint;
    }

    public void setTranslate(int x, int y)
    {
        translateX = x;
        translateY = y;
    }

    public int getTranslateX()
    {
        return translateX;
    }

    public int getTranslateY()
    {
        return translateY;
    }

    private void applyClip()
    {
        canvas.restoreToCount(baseSave);
        if(clip != null)
        {
            canvas.save();
            canvas.clipRect(clip);
        }
    }

    public void setClip(float x, float y, float w, float h)
    {
        clip = new RectF(x + translateX, y + translateY, x + translateX + w, y + translateY + h);
        applyClip();
    }

    public void clipRect(float x, float y, float w, float h)
    {
        RectF r = new RectF(x + translateX, y + translateY, x + translateX + w, y + translateY + h);
        if(clip != null && !r.intersect(clip))
            r.set(0, 0, 0, 0);
        clip = r;
        applyClip();
    }

    public void clearClip()
    {
        clip = null;
        applyClip();
    }

    public void save()
    {
        savedClips.add(clip == null ? null : new RectF(clip));
    }

    public void restore()
    {
        clip = savedClips.isEmpty() ? null : savedClips.remove(savedClips.size() - 1);
        applyClip();
    }

    public void fillRect(float x, float y, float w, float h)
    {
        if(w > 0 && h > 0)
            canvas.drawRect(x + translateX, y + translateY, x + translateX + w, y + translateY + h, fill());
    }

    /** Outline covering x..x+w and y..y+h (w+1 by h+1 pixels). */
    public void drawRect(float x, float y, float w, float h)
    {
        fillRect(x, y, w + 1, 1);
        fillRect(x, y + h, w + 1, 1);
        fillRect(x, y + 1, 1, h - 1);
        fillRect(x + w, y + 1, 1, h - 1);
    }

    public void drawLine(float x1, float y1, float x2, float y2)
    {
        Paint p = fill();
        p.setStrokeWidth(1);
        p.setStyle(Paint.Style.STROKE);
        canvas.drawLine(x1 + translateX + 0.5F, y1 + translateY + 0.5F, x2 + translateX + 0.5F, y2 + translateY + 0.5F, p);
        canvas.drawPoint(x2 + translateX + 0.5F, y2 + translateY + 0.5F, p);
    }

    /** Draws the w by h region at srcX, srcY of image with its top-left at x, y. */
    public void drawRegion(Image image, float x, float y, int srcX, int srcY, int w, int h)
    {
        drawImage(image, x, y, w, h, srcX, srcY, w, h);
    }

    /** Draws the region srcX, srcY, srcW, srcH of image scaled into x, y, w, h. */
    public void drawImage(Image image, float x, float y, float w, float h, int srcX, int srcY, int srcW, int srcH)
    {
        Paint p = fill();
        p.setColor(0xFF000000);
        p.setAlpha(alpha);
        canvas.drawBitmap(image.bitmap, new Rect(srcX, srcY, srcX + srcW, srcY + srcH),
                new RectF(x + translateX, y + translateY, x + translateX + w, y + translateY + h), p);
    }

    public Font getFont()
    {
        return font;
    }

    public void drawString(String text, float x, float y)
    {
        drawString(text, x, y, 1);
    }

    /**
     * anchor: 1 left edge at x, 2 centred on x, 4 right edge at x. A part in
     * "<co=RRGGBB>...</co>" is drawn in that colour, the tags not at all.
     */
    public void drawString(String text, float x, float y, int anchor)
    {
        Paint p = fill();
        p.setTypeface(font.paint.getTypeface());
        p.setTextSize(font.getSize());
        p.setAntiAlias(true);
        float width = p.measureText(untagged(text));
        if((anchor & 2) != 0)
            x -= width / 2;
        else
        if((anchor & 4) != 0)
            x -= width;
        for(String part : text.split("(?=<co=[0-9A-Fa-f]{6}>)|</co>"))
        {
            boolean tagged = part.matches("(?s)<co=[0-9A-Fa-f]{6}>.*");
            p.setColor(tagged ? 0xFF000000 | Integer.parseInt(part.substring(4, 10), 16) : color);
            p.setAlpha(Color.alpha(color) * alpha / 255);
            part = tagged ? part.substring(11) : part;
            canvas.drawText(part, x + translateX, y + translateY - p.getFontMetrics().ascent, p);
            x += p.measureText(part);
        }
        p.setAntiAlias(false);
        p.setLetterSpacing(0);
    }

    /** Draws text left-aligned in the size, colour and letter spacing of style. */
    public void drawStyledText(TextStyle style, String text, int x, int y)
    {
        Font old = font;
        int oldColor = color;
        if(style.size > 0)
            font = new Font(style.size);
        if(style.color >= 0)
            setColor(style.color);
        paint.setLetterSpacing(style.spacing / font.getSize());
        drawString(text, x, y, 1);
        font = old;
        color = oldColor;
    }

    /** The text without its colour tags. */
    static String untagged(String text)
    {
        return text.replaceAll("<co=[0-9A-Fa-f]{6}>|</co>", "");
    }

    /** Lets go of the canvas; the Graphics draws no more. */
    public void dispose()
    {
        canvas = null;
    }
}
