// Stand-in for the maker's framework kairo.*: numbered byte records in numbered stores.
package kairo.android.platform;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import kairo.android.util.StreamUtil;

/**
 * Store 0 (the saves) keeps record n in the file n.rec of its folder: the System property
 * kairo.storage if set, else the application's filesDir (IApplication.init), so records live
 * across restarts. Store 1 (the shipped game data) is read-only: record n is the classpath
 * resource /kairo/store1/n.rec. Failures throw UncheckedIOException.
 */
public class RecordStore
{
    private final int store;

    private RecordStore(int store)
    {
        this.store = store;
    }

    public static RecordStore open(int store)
    {
        if(store != 0 && store != 1)
            throw new UncheckedIOException(new IOException("no record store " + store));
        return new RecordStore(store);
    }

    /** The bytes of record of store. */
    public static byte[] read(int store, int record)
    {
        return open(store).getRecord(record);
    }

    /** Puts a received save in the first save slot (record 1 of store 0). */
    public static void restore(byte[] save)
    {
        open(0).setRecord(1, save);
    }

    static File folder()
    {
        String path = System.getProperty("kairo.storage");
        File dir = path != null ? new File(path) : kairo.android.ui.IApplication.getInstance().getFilesDir();
        dir.mkdirs();
        return dir;
    }

    private File file(int record)
    {
        return new File(folder(), record + ".rec");
    }

    private InputStream resource(int record)
    {
        return RecordStore.class.getResourceAsStream("/kairo/store1/" + record + ".rec");
    }

    private boolean exists(int record)
    {
        if(store == 0)
            return file(record).isFile();
        InputStream in = resource(record);
        if(in == null)
            return false;
        try
        {
            in.close();
        }
        catch(IOException e)
        {
            throw new UncheckedIOException(e);
        }
        return true;
    }

    /** Number of records (records are numbered 0 to count - 1). */
    public int getCount()
    {
        int count = 0;
        while(exists(count))
            count++;
        return count;
    }

    public byte[] getRecord(int record)
    {
        try
        {
            InputStream in = store == 0 ? new FileInputStream(file(record)) : resource(record);
            if(in == null)
                throw new IOException("no record " + record + " in store " + store);
            try
            {
                return StreamUtil.readAll(in);
            }
            finally
            {
                in.close();
            }
        }
        catch(IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    public int getRecordSize(int record)
    {
        return getRecord(record).length;
    }

    /** Replaces an existing record of store 0. */
    public void setRecord(int record, byte[] data)
    {
        if(store != 0 || !exists(record))
            throw new UncheckedIOException(new IOException("cannot write record " + record + " of store " + store));
        write(record, data);
    }

    /** Adds a record of size zero bytes after the last one (store 0). */
    public void addRecord(int size)
    {
        if(store != 0)
            throw new UncheckedIOException(new IOException("store " + store + " is read-only"));
        write(getCount(), new byte[size]);
    }

    private void write(int record, byte[] data)
    {
        File target = file(record);
        File temp = new File(target.getPath() + ".tmp");
        try
        {
            FileOutputStream out = new FileOutputStream(temp);
            try
            {
                out.write(data);
            }
            finally
            {
                out.close();
            }
            if(!temp.renameTo(target))
                throw new IOException("cannot replace " + target);
        }
        catch(IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }
}
