// Stand-in for the maker's framework kairo.*: an image over an android.graphics.Bitmap.
package kairo.android.ui;

import android.graphics.Bitmap;

public class Image
{
    /** The pixels; null once disposed. */
    public Bitmap bitmap;

    public Image(Bitmap bitmap)
    {
        this.bitmap = bitmap;
    }

    /** A blank mutable image; opaque images start black, the others transparent. */
    public static Image create(int width, int height, boolean transparent, Bitmap.Config config)
    {
        Bitmap bitmap = Bitmap.createBitmap(width, height, config);
        bitmap.eraseColor(transparent ? 0 : 0xFF000000);
        return new Image(bitmap);
    }

    /** A Graphics drawing into this image. */
    public Graphics getGraphics()
    {
        return new Graphics(new android.graphics.Canvas(bitmap));
    }

    public int getWidth()
    {
        return bitmap.getWidth();
    }

    public int getHeight()
    {
        return bitmap.getHeight();
    }

    public void dispose()
    {
        if(bitmap != null)
            bitmap.recycle();
        bitmap = null;
    }
}
