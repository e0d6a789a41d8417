/*
 * Runs a local SupportServer and points ServerConfig.baseUrl at it, then sends and receives save
 * records through the SaveForm reached from the menu. The bytes the server stored are compared
 * with a payload built the same way here. start and stop bracket every test: start redirects the
 * kairo.storage property and the base URL, and stop restores both and stops the server. send
 * drives the menu and form by keys, and finish waits in real time for the transfer worker to end.
 */
package app.shop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.GameHarness;
import app.game.GameState;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;

import kairo.android.platform.RecordStore;
import kairo.app.server.ServerConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import server.SupportServer;

/** Sending saves to the support server and receiving one, through the menu's SaveForm. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SaveFormTest
{
    /**
     * The folder the server writes uploads into. It is wiped in start, so upload finds only this
     * test's directory.
     */
    private final File folder = new File("target/server-saveform");
    /**
     * The property and URL held before the test, put back in stop.
     */
    private final String storage = System.getProperty("kairo.storage");
    private final String baseUrl = ServerConfig.baseUrl;
    private SupportServer server;
    private GameHarness game;

    @Before
    public void start() throws Exception
    {
        // Storage is redirected before the saves are cleared and the game boots, so the records go
        // into this folder.
        System.setProperty("kairo.storage", new File("target/storage-saveform").getAbsolutePath());
        GameHarness.clearSaves();
        deleteAll(folder);
        // Port 0 lets the server take a free port, which getPort reads back for the URL.
        server = new SupportServer(0, folder, 100);
        ServerConfig.baseUrl = "http://127.0.0.1:" + server.getPort() + "/?app=store";
        game = new GameHarness();
        game.boot();
    }

    @After
    public void stop()
    {
        server.stop();
        ServerConfig.baseUrl = baseUrl;
        System.setProperty("kairo.storage", storage);
    }

    private static void deleteAll(File file)
    {
        // listFiles gives null for a plain file or a missing path, which ends the recursion.
        // Children are deleted first because File.delete fails on a directory that is not empty.
        File files[] = file.listFiles();
        if(files != null)
            for(File f : files)
                deleteAll(f);
        file.delete();
    }

    /** Opens SaveForm from the menu (its row 4), picks row of its list and answers yes. */
    private void send(int row) throws Exception
    {
        // The menu is opened only from the play screen. After a transfer the menu is already
        // current, so only OK is needed.
        if(Engine.getInstance().getCurrentForm() instanceof GameScreen)
            game.play("key soft2;wait 2;key down;key down;key down;key down");
        game.play("key ok;wait 2");
        assertTrue(Engine.getInstance().getCurrentForm() instanceof SaveForm);
        for(int i = 0; i < row; i++)
            game.play("key down");
        game.play("key ok;wait 2;key ok");
        finish();
    }

    /** Runs frames until the transfer's worker has ended and SaveForm has shown its outcome. */
    private void finish() throws Exception
    {
        // A 60-second wall-clock limit. The sleep gives the transfer thread time between frames.
        for(long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end
                && Engine.getInstance().getCurrentForm() instanceof SaveForm;)
        {
            game.frames(1);
            Thread.sleep(10);
        }
    }

    /** The bytes SaveForm sends: "save0", format 2, the slot, then each record with its length. */
    private static byte[] payload(int slot, byte[]... records) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // For example, slot 0 and one 3-byte record give 5 + 1 + 1 + 4 + 3 = 14 bytes.
        // writeByte(-1) writes 0xFF for the all-saves slot.
        out.writeBytes("save0");
        out.writeByte(2);
        out.writeByte(slot);
        for(byte[] record : records)
        {
            out.writeInt(record.length);
            out.write(record);
        }
        return bytes.toByteArray();
    }

    private File upload()
    {
        // Each test expects exactly one upload directory.
        File uploads[] = folder.listFiles(File::isDirectory);
        assertEquals(1, uploads.length);
        return uploads[0];
    }

    @Test
    public void sentSaveReachesTheServerWholeAndComesBackIntoItsSlot() throws Exception
    {
        GameState state = GameState.getInstance();
        // Writes the save to record 1 of store 0 first, so that the bytes read back are the ones
        // to be sent.
        state.saveState(false);
        byte[] save = RecordStore.read(0, 1);
        int date = state.clock.values[7];
        send(1);
        assertTrue(Engine.getInstance().getCurrentForm().toString().startsWith("ShopScreen:3,"));
        assertArrayEquals(payload(0, save), Files.readAllBytes(new File(upload(), "save.bin").toPath()));
        // The info file of the upload ends with a line naming the save that was sent.
        assertTrue(new String(Files.readAllBytes(new File(upload(), "info-0.bin").toPath()), "UTF-8").endsWith("\nsave1"));

        // The record is emptied and the date set to -1, so a receive that did nothing fails both
        // checks below.
        RecordStore.open(0).setRecord(1, new byte[0]);
        state.clock.values[7] = -1;
        send(5);
        assertArrayEquals(save, RecordStore.read(0, 1));
        assertEquals(date, state.clock.values[7]);
    }

    @Test
    public void sendingAllSavesSendsEveryRecordInChunks() throws Exception
    {
        RecordStore store = RecordStore.open(0);
        // Every record of store 0 is collected in order, the same order the form sends them in.
        byte[][] records = new byte[store.getCount()][];
        for(int i = 0; i < records.length; i++)
            records[i] = store.getRecord(i);
        send(4);
        byte[] sent = payload(-1, records);
        assertArrayEquals(sent, Files.readAllBytes(new File(upload(), "save.bin").toPath()));
        // Names the last chunk of 50 KiB. For example, 120,000 bytes gives 119,999 / 51,200 = 2,
        // so save-2.bin.
        assertTrue(new File(upload(), "save-" + (sent.length - 1) / (50 * 1024) + ".bin").isFile());
    }

    @Test
    public void failedConnectionAsksToRetryAndRetrySends() throws Exception
    {
        // Receiving before anything was sent: the server refuses (NG).
        send(5);
        assertTrue(Engine.getInstance().getCurrentForm().toString().contains("是否重试"));
        // Down and OK answer no to the retry question, which leads to SpForm:0.
        game.play("key down;key ok;wait 2");
        assertEquals("SpForm:0", Engine.getInstance().getCurrentForm().toString());

        // Sending while the server is down, then again once it is up.
        int port = server.getPort();
        server.stop();
        game.play("key up;key ok;wait 2;key ok");
        finish();
        assertTrue(Engine.getInstance().getCurrentForm().toString().contains("是否重试"));
        // Restarted on the same port, so the URL already set in start reaches it again.
        server = new SupportServer(port, folder, 100);
        // OK answers yes to the retry, and the send then completes.
        game.play("key ok");
        finish();
        assertTrue(new File(upload(), "save.bin").isFile());
        assertTrue(Engine.getInstance().getCurrentForm().toString().startsWith("ShopScreen:3,"));
    }
}
