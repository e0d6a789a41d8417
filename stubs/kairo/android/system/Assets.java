// Stand-in for the maker's framework kairo.*: assets shipped as classpath resources.
package kairo.android.system;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.InputStream;

public class Assets
{
    /** The bytes of the classpath resource /kairo/assets/name. */
    public static byte[] read(String name)
    {
        InputStream in = Assets.class.getResourceAsStream("/kairo/assets/" + name);
        if(in == null)
            throw new UncheckedIOException(new FileNotFoundException("asset missing: " + name));
        try
        {
            return kairo.android.util.StreamUtil.readAll(in);
        }
        finally
        {
            try
            {
                in.close();
            }
            catch(IOException e)
            {
                throw new UncheckedIOException(e);
            }
        }
    }
}
