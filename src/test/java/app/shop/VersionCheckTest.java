/*
 * Tests the boot-time version check against a local SupportServer. start points storage at its own
 * folder, clears saves and deletes the request log; serve starts a server answering with the given
 * version and aims ServerConfig.baseUrl at it; stop restores both settings. bootWithCheckDue saves
 * a boot count of 1 and boots, so that boot runs the check.
 */
package app.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.GameHarness;
import app.game.GameState;

import java.io.File;
import java.nio.file.Files;

import kairo.app.server.ServerConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import server.SupportServer;

/** BootForm's version check (state 3), due when the boot count clock.values[5] runs out. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class VersionCheckTest
{
    private final File folder = new File("target/server-versioncheck");
    private final File log = new File(folder, "requests.log");
    /**
     * Read when the test object is built, before start changes it, so stop can put the property
     * back.
     */
    private final String storage = System.getProperty("kairo.storage");
    private final String baseUrl = ServerConfig.baseUrl;
    private SupportServer server;

    @Before
    public void start()
    {
        System.setProperty("kairo.storage", new File("target/storage-versioncheck").getAbsolutePath());
        GameHarness.clearSaves();
        // Deleted so a later log.exists() reflects only this test's requests.
        log.delete();
    }

    @After
    public void stop()
    {
        if(server != null)
            server.stop();
        ServerConfig.baseUrl = baseUrl;
        System.setProperty("kairo.storage", storage);
    }

    private void serve(int version) throws Exception
    {
        if(server != null)
            server.stop();
        // Port 0 lets the server take any free port; getPort reads back the one it got.
        server = new SupportServer(0, folder, version);
        ServerConfig.baseUrl = "http://127.0.0.1:" + server.getPort() + "/?app=store";
    }

    /** Boots with the boot count set so that this boot is the one where it runs out. */
    private static String bootWithCheckDue()
    {
        GameState.getInstance().clock.values[5] = 1;
        // Flushed so the fresh harness reads the count from the save when it boots.
        GameState.getInstance().flush();
        new GameHarness().boot();
        return Engine.getInstance().getCurrentForm().toString();
    }

    @Test
    public void checkRunsWhenTheCountRunsOutAndTheBootGoesOn() throws Exception
    {
        serve(100);
        new GameHarness().boot();
        // A plain first boot does not run the check, so the server logs nothing.
        assertFalse(log.exists());
        bootWithCheckDue();
        assertTrue(Engine.getInstance().getCurrentForm() instanceof GameScreen);
        assertTrue(new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("uid=-1"));
        // After a check that succeeds, the count is set to 8 for the next boots.
        assertEquals(8, GameState.getInstance().clock.values[5]);
    }

    @Test
    public void unreachableServerStopsTheBootAndANewerVersionAsksForTheUpgrade() throws Exception
    {
        serve(101);
        new GameHarness().boot();
        server.stop();
        // Cleared so the next serve and stop skip the server that is already stopped.
        server = null;
        assertTrue(bootWithCheckDue().contains("网络连接失败"));

        serve(101);
        assertTrue(bootWithCheckDue().contains("应用软件进行升级"));
        // The upgrade leaves the count at 1, so the next boot checks again.
        GameState.getInstance().loadSave();
        assertEquals(1, GameState.getInstance().clock.values[5]);
    }
}
