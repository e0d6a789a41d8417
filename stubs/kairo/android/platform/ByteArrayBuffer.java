// Stand-in for the maker's framework kairo.*: a growing byte buffer to write into.
package kairo.android.platform;

import java.io.ByteArrayOutputStream;

public class ByteArrayBuffer extends ByteArrayOutputStream
{
    /** A copy of length bytes from offset. */
    public byte[] getBytes(int offset, int length)
    {
        byte[] b = new byte[length];
        System.arraycopy(buf, offset, b, 0, length);
        return b;
    }
}
