// Stand-in for the maker's framework kairo.*: a ZIP archive read by entry name.
package kairo.android.util;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Archive
{
    private HashMap<String, byte[]> entries = new HashMap<String, byte[]>();

    /** Reads every entry of the ZIP held in data. */
    public Archive(byte[] data)
    {
        try
        {
            ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data));
            for(ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry())
                entries.put(e.getName(), StreamUtil.readAll(zip));
            zip.close();
        }
        catch(IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    /** The bytes of the entry; UncheckedIOException when there is none. */
    public InputStream open(String name)
    {
        byte[] b = entries.get(name);
        if(b == null)
            throw new UncheckedIOException(new FileNotFoundException("archive entry missing: " + name));
        return new ByteArrayInputStream(b);
    }

    public void close()
    {
        entries.clear();
    }
}
