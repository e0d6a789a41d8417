package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.GameHarness;
import app.shop.Engine;
import app.shop.GameScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SaveTest
{

    /**
     * The play screen auto-saves when the clock passes the month's last night; the next start
     * resumes that game, not the later changes nor a new game, with the popup it showed; the
     * auto-saves take turns between their two records.
     */
    @Test
    public void theAutoSaveIsResumedOnTheNextStart()
        throws Exception
    {
        GameHarness.clearSaves();
        GameHarness game = new GameHarness();
        game.boot();
        GameState world = GameState.getInstance();
        assertEquals(-1, world.clock.values[9]);
        assertEquals(-1, world.clock.values[10]);
        world.state.texts[0] = "Saved store";
        world.state.values[6] = 3;
        world.state.values[7] = 86400 - 30;
        game.frames(3);
        assertEquals(4, world.state.values[5]);
        // The first auto-save goes to record 3, whose date the system record keeps.
        assertEquals(4 * 100, world.clock.values[9]);
        assertEquals(-1, world.clock.values[10]);
        long money = world.getMoney();
        String popup = world.popupText();
        assertNotNull(popup);
        world.state.texts[0] = "Not saved";
        world.state.values[5] = 9;

        GameHarness next = new GameHarness();
        next.boot();
        assertTrue(Engine.getInstance().getCurrentForm() instanceof GameScreen);
        assertEquals("Saved store", world.state.texts[0]);
        assertEquals(4, world.state.values[5]);
        assertEquals(money, world.getMoney());
        assertEquals(popup, world.popupText());

        // The next month's auto-save goes to the other slot, and the newer one is resumed.
        world.state.values[6] = 3;
        world.state.values[7] = 86400 - 30;
        next.frames(3);
        assertEquals(4 * 100, world.clock.values[9]);
        assertEquals(5 * 100, world.clock.values[10]);
        world.state.values[5] = 9;
        new GameHarness().boot();
        assertEquals(5, world.state.values[5]);
    }

    /**
     * The game's end in April of year 16 saves to record 1 after the month's auto-save of the same
     * date; the next start resumes the end save and does not end the game again.
     */
    @Test
    public void theEndOfTheGameIsSavedAndResumed()
        throws Exception
    {
        GameHarness.clearSaves();
        GameHarness game = new GameHarness();
        game.boot();
        GameState world = GameState.getInstance();
        world.state.values[4] = 15;
        world.state.values[5] = 2;
        world.state.values[6] = 3;
        world.state.values[7] = 86400 - 30;
        game.frames(8);
        assertEquals(1, world.state.values[9]);
        assertEquals(15 * 10000 + 3 * 100, world.clock.values[7]);
        assertEquals(world.clock.values[7], world.clock.values[9]);
        world.state.values[4] = 0;

        new GameHarness().boot();
        assertEquals(15, world.state.values[4]);
        assertEquals(1, world.state.values[9]);
        assertTrue(Engine.getInstance().getCurrentForm() instanceof GameScreen);
    }

}
