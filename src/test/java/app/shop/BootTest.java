/*
 * Tests the start sequence: a first start, the two kinds of load error, and leaving from the menu.
 * Each test clears the saves first, so it begins from an empty record store. The error test also
 * changes the system record, the static server base URL and the storage directory, and it puts the
 * URL back and removes the blocking directory in finally blocks. The helper field reads BootForm's
 * private counters by reflection.
 */
package app.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import app.GameHarness;
import app.game.GameState;
import kairo.android.platform.RecordStore;
import kairo.app.server.ServerConfig;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class BootTest
{

    /**
     * Reads an int field declared on BootForm itself; getDeclaredField does not search
     * superclasses. The form passed in must be a BootForm, or getInt throws.
     */
    private static int field(Object form, String name)
        throws Exception
    {
        Field field = BootForm.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.getInt(form);
    }

    /** First start: the save store is made, the 30 load steps all run, the play screen follows. */
    @Test
    public void firstStartMakesTheSaveStoreLoadsInThirtyStepsAndHandsOnToThePlayScreen()
        throws Exception
    {
        GameHarness.clearSaves();
        GameHarness game = new GameHarness();
        // The boot form is held before booting, because afterwards the current form is the play
        // screen and the counters can only be read from this object.
        Object boot = Engine.getInstance().getCurrentForm();
        assertTrue(boot instanceof BootForm);
        game.boot();
        assertEquals(30, field(boot, "progressMax"));
        assertEquals(30, field(boot, "progress"));
        GameState state = GameState.getInstance();
        assertTrue(Engine.getInstance().getCurrentForm() == state.playScreen);
        assertEquals(24, state.fixtures[24].kind);
        RecordStore saves = RecordStore.open(0);
        assertEquals(5, saves.getCount());
        // The store holds 5 records, and record 4 has this fixed size.
        assertEquals(92160, saves.getRecordSize(4));
        // The system record is written: 7 starts are left before the version check.
        assertTrue(state.loadSave());
        assertEquals(7, state.clock.values[5]);
    }

    /**
     * Load errors show the error screen: a failed version check (when the start count runs out)
     * as a dialog form, a failure before the art is loaded as a message box; the game then ends.
     */
    @Test
    public void loadErrorsShowTheErrorScreen()
        throws Exception
    {
        GameHarness.clearSaves();
        new GameHarness().boot();
        GameState state = GameState.getInstance();
        state.clock.values[5] = 1;
        // Only one start is left before the version check, and flush writes it so the next harness
        // reads it.
        state.flush();
        String server = ServerConfig.baseUrl;
        // The base URL is static, so it is swapped for one where the version check fails and is
        // restored in finally for later tests.
        ServerConfig.baseUrl = "http://127.0.0.1:1/?app=store";
        try
        {
            GameHarness game = new GameHarness();
            game.boot();
            String shown = Engine.getInstance().getCurrentForm().toString();
            // The error form's text starts with kind 0 and holds the first line of the network
            // hint.
            assertTrue(shown, shown.startsWith("ShopScreen:0,") && shown.contains(GameState.getNetworkHint().split("\n")[0]));
            game.play("key ok;wait 3");
            assertTrue(game.activity.isFinishing());
        }
        finally
        {
            ServerConfig.baseUrl = server;
        }

        state.clock.values[0] = 0;
        state.flush();
        // With the sprite cleared, the next start fails before the art is loaded, so a message box
        // appears instead of the dialog form.
        state.uiSprite = null;
        File blocked = new File(System.getProperty("kairo.storage"), "0.rec.tmp");
        // A directory at the temp file's path keeps the record store from writing that file.
        blocked.mkdir();
        try
        {
            GameHarness game = new GameHarness();
            game.boot();
            AlertDialog box = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(box.isShowing() && shadowOf(box).getMessage().toString().startsWith("\u8BFB\u5165\u5931\u8D25"));
            assertFalse(game.activity.isFinishing());
            box.dismiss();
            // The activity finishes only after the box is dismissed and the main looper has run
            // its queued work.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(game.activity.isFinishing());
        }
        finally
        {
            // Removing the directory keeps the block out of later tests.
            blocked.delete();
        }
    }

    /** Menu -> "end game" (kind 105) ends the game and opens the store page; a new start works. */
    @Test
    public void exitFromTheMenuEndsTheGameAndOpensTheStorePage()
        throws Exception
    {
        GameHarness.clearSaves();
        GameHarness game = new GameHarness();
        game.boot();
        // Opens the menu, moves up twice to the end-game entry and confirms it.
        game.play("key soft2;key up;key up;key ok;wait 3");
        assertNull(Engine.getInstance().getCurrentForm());
        assertTrue(game.activity.isFinishing());
        Intent page = shadowOf(game.activity).getNextStartedActivity();
        // Leaving starts an activity whose data is the store's details page.
        assertTrue(page.getDataString().startsWith("market://details?id="));

        GameHarness next = new GameHarness();
        next.boot();
        // A few frames after booting, the play screen is current again.
        next.frames(3);
        assertTrue(Engine.getInstance().getCurrentForm() instanceof GameScreen);
    }

}
