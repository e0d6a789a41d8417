// Stand-in for the maker's framework kairo.*: big-endian binary reads and writes on streams.
package kairo.android.util;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/**
 * Numbers are big-endian (as java.io.DataOutput writes them), a boolean is one byte (0 or 1), a
 * String is a 2-byte length and its UTF-8 bytes, a byte block is a 4-byte length (-1 for null)
 * and its bytes. A short read or a failing stream throws UncheckedIOException.
 */
public class StreamUtil
{
    private static int read(InputStream in)
    {
        try
        {
            int b = in.read();
            if(b < 0)
                throw new EOFException();
            return b;
        }
        catch(IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    private static long readNumber(InputStream in, int size)
    {
        long v = 0;
        for(int i = 0; i < size; i++)
            v = v << 8 | read(in);
        return v;
    }

    private static void write(OutputStream out, long v, int size)
    {
        try
        {
            for(int i = size - 1; i >= 0; i--)
                out.write((int)(v >>> i * 8));
        }
        catch(IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    public static boolean readBoolean(InputStream in)
    {
        return read(in) != 0;
    }

    public static byte readByte(InputStream in)
    {
        return (byte)read(in);
    }

    public static short readShort(InputStream in)
    {
        return (short)readNumber(in, 2);
    }

    public static int readInt(InputStream in)
    {
        return (int)readNumber(in, 4);
    }

    public static long readLong(InputStream in)
    {
        return readNumber(in, 8);
    }

    public static float readFloat(InputStream in)
    {
        return Float.intBitsToFloat(readInt(in));
    }

    public static String readString(InputStream in)
    {
        byte[] b = new byte[readShort(in) & 0xFFFF];
        for(int i = 0; i < b.length; i++)
            b[i] = (byte)read(in);
        return new String(b, StandardCharsets.UTF_8);
    }

    /** A block written by writeBytes(out, b, true); null when it was written as null. */
    public static byte[] readBytes(InputStream in)
    {
        int length = readInt(in);
        if(length < 0)
            return null;
        byte[] b = new byte[length];
        for(int i = 0; i < length; i++)
            b[i] = (byte)read(in);
        return b;
    }

    /** Every byte left in the stream (the stream stays open). */
    public static byte[] readAll(InputStream in)
    {
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for(int n; (n = in.read(buf)) > 0;)
                out.write(buf, 0, n);
            return out.toByteArray();
        }
        catch(IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    public static void writeBoolean(OutputStream out, boolean v)
    {
        write(out, v ? 1 : 0, 1);
    }

    public static void writeByte(OutputStream out, byte v)
    {
        write(out, v, 1);
    }

    public static void writeShort(OutputStream out, short v)
    {
        write(out, v, 2);
    }

    public static void writeInt(OutputStream out, int v)
    {
        write(out, v, 4);
    }

    public static void writeLong(OutputStream out, long v)
    {
        write(out, v, 8);
    }

    public static void writeFloat(OutputStream out, float v)
    {
        write(out, Float.floatToIntBits(v), 4);
    }

    public static void writeString(OutputStream out, String v)
    {
        byte[] b = v.getBytes(StandardCharsets.UTF_8);
        writeShort(out, (short)b.length);
        writeBytes(out, b, false);
    }

    /** Writes b; with lengthPrefix first its length (-1 for a null b, which is allowed then). */
    public static void writeBytes(OutputStream out, byte[] b, boolean lengthPrefix)
    {
        if(lengthPrefix)
            writeInt(out, b == null ? -1 : b.length);
        try
        {
            if(b != null)
                out.write(b);
        }
        catch(IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }
}
