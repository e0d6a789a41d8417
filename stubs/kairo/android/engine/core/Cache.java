// Stand-in for the maker's framework kairo.*: a cache of loaded data for one kind of object.
package kairo.android.engine.core;

public class Cache
{
    public final byte kind;

    public Cache(byte kind)
    {
        this.kind = kind;
    }
}
