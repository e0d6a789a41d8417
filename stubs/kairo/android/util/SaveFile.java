// Stand-in for the maker's framework kairo.*: a game save made of typed sections.
package kairo.android.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import kairo.android.platform.ByteArrayBuffer;

/**
 * Bytes (StreamUtil encoding): int version, int counts of the four sections, then the ints, the
 * longs, the strings (null written as "") and the byte blocks (length-prefixed, null allowed).
 */
public class SaveFile
{
    public final int version;
    public int[] ints;
    public long[] longs;
    public String[] strings;
    public byte[][] bytes;

    public SaveFile(int version, int intCount, int longCount, int stringCount, int blobCount)
    {
        this.version = version;
        ints = new int[intCount];
        longs = new long[longCount];
        strings = new String[stringCount];
        bytes = new byte[blobCount][];
    }

    /** Reads what toBytes wrote; IOException when data is not a save of this version and layout. */
    public void load(byte[] data) throws IOException
    {
        ByteArrayInputStream in = new ByteArrayInputStream(data);
        try
        {
            if(StreamUtil.readInt(in) != version || StreamUtil.readInt(in) != ints.length || StreamUtil.readInt(in) != longs.length
                    || StreamUtil.readInt(in) != strings.length || StreamUtil.readInt(in) != bytes.length)
                throw new IOException("not a save of version " + version);
            for(int i = 0; i < ints.length; i++)
                ints[i] = StreamUtil.readInt(in);
            for(int i = 0; i < longs.length; i++)
                longs[i] = StreamUtil.readLong(in);
            for(int i = 0; i < strings.length; i++)
                strings[i] = StreamUtil.readString(in);
            for(int i = 0; i < bytes.length; i++)
                bytes[i] = StreamUtil.readBytes(in);
        }
        catch(UncheckedIOException e)
        {
            throw e.getCause();
        }
    }

    public byte[] toBytes()
    {
        ByteArrayBuffer out = new ByteArrayBuffer();
        StreamUtil.writeInt(out, version);
        StreamUtil.writeInt(out, ints.length);
        StreamUtil.writeInt(out, longs.length);
        StreamUtil.writeInt(out, strings.length);
        StreamUtil.writeInt(out, bytes.length);
        for(int v : ints)
            StreamUtil.writeInt(out, v);
        for(long v : longs)
            StreamUtil.writeLong(out, v);
        for(String s : strings)
            StreamUtil.writeString(out, s == null ? "" : s);
        for(byte[] b : bytes)
            StreamUtil.writeBytes(out, b, true);
        return out.toByteArray();
    }
}
