// Stand-in for the maker's framework kairo.*: the device font at one size.
package kairo.android.ui;

import android.graphics.Paint;
import android.graphics.Typeface;

public class Font
{
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Font(float size)
    {
        paint.setTypeface(Typeface.DEFAULT);
        paint.setTextSize(size);
    }

    /** Width of text in pixels, rounded up; colour tags take none. */
    public int stringWidth(String text)
    {
        return (int)Math.ceil(paint.measureText(Graphics.untagged(text)));
    }

    public float getSize()
    {
        return paint.getTextSize();
    }
}
