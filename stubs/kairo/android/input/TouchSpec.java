// Stand-in for the maker's framework kairo.*: how a widget answers touches.
package kairo.android.input;

/** values: e.g. {item count, page size, key group}; flags: the touch actions it takes. */
public class TouchSpec
{
    public final int[] values;
    public final int flags;

    private TouchSpec(int[] values, int flags)
    {
        this.values = values;
        this.flags = flags;
    }

    public static TouchSpec create(int flags)
    {
        return new TouchSpec(new int[0], flags);
    }

    public static TouchSpec create(int[] values, int flags)
    {
        return new TouchSpec(values, flags);
    }
}
