// Stand-in for the maker's framework kairo.*: a 2-D vector.
package kairo.android.math.geom;

public class Vec2
{
    public float x;
    public float y;

    /** A vector with both components set to value. */
    public Vec2(byte value)
    {
        x = y = value;
    }

    public void set(float x, float y)
    {
        this.x = x;
        this.y = y;
    }

    /** Scales the vector to length 1 (a zero vector stays zero). */
    public void normalize()
    {
        float length = (float)Math.sqrt(x * x + y * y);
        if(length > 0)
        {
            x /= length;
            y /= length;
        }
    }
}
