package app.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.GameHarness;
import app.game.GameState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Job 8: the clock, the upkeep and closing banners, opening at 10:00, dusk, closing at night, the auto-save and status panel of a new month. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(sdk = 35)
public class DayTest
{

    @Test
    public void theDayRunsFromOpeningToTheAutoSaveOfTheNextMonth() throws Exception
    {
        GameHarness.clearSaves();
        GameHarness game = new GameHarness();
        game.boot();
        GameState s = GameState.getInstance();
        int start = s.secondsOfDay();
        game.frames(20);
        assertTrue("the clock runs", s.secondsOfDay() > start);
        assertFalse(s.storeOpen);

        // 08:00: the upkeep's banner, its sum in red and its colour tags not drawn
        s.state.values[7] = 8 * 3600 - 30;
        game.frames(30);
        assertTrue(s.notices[2].text.contains("<co=FF0000>"));
        assertTrue("red in the banner", count(game, 0, 296, 240, 320, 0xFF0000) > 20);
        game.frames(150);

        s.state.values[7] = 10 * 3600 - 30;
        game.frames(10);
        assertTrue("open at 10:00", s.storeOpen);
        assertTrue(s.secondsOfDay() > 10 * 3600);

        s.state.values[7] = 19 * 3600;
        game.frames(2);
        assertTrue("dusk darkens", s.alphaLevel < 255 && s.alphaLevel > 128);

        // the last day of the month, just before midnight: the empty store closes, the month turns
        s.state.values[6] = 3;
        s.state.values[7] = 23 * 3600 + 50 * 60;
        int month = s.state.values[5];
        game.frames(20);
        assertFalse("closed at night", s.storeOpen);
        assertEquals("the closing banner has the table's text again", s.eventMessages[2], s.notices[2].text);
        assertEquals((month + 1) % 12, s.state.values[5]);
        int date = s.state.values[4] * 10000 + s.state.values[5] * 100 + s.state.values[6];
        assertTrue("auto-saved", s.clock.values[9] == date || s.clock.values[10] == date);

        // after the popups before it, the month's status panel: profit graph (steps 0, 1), then date,
        // weather and economy (2, sliding in, and 3, which stays until OK)
        for(int i = 0; i < 9 && s.state.values[19] != GameState.STATUS_PANEL; i++)
            game.play("key ok;wait 25");
        assertEquals(0, s.popupStep());
        game.play("key ok;wait 2;key ok;wait 30");
        assertEquals(3, s.popupStep());
        assertEquals("the weather field", 1, count(game, 214, 157, 215, 158, 0xCCFF9A));
        game.play("key ok;wait 2");
        assertFalse(s.hasWindow(GameState.STATUS_PANEL));
    }

    /** Pixels near that colour (each part within 64) on the screen in x0..x1, y0..y1. */
    private static int count(GameHarness game, int x0, int y0, int x1, int y1, int color)
    {
        int n = 0;
        for(int x = x0; x < x1; x++)
            for(int y = y0; y < y1; y++)
            {
                int p = game.activity.getScreen().getPixel(x, y);
                boolean near = true;
                for(int shift = 0; shift < 24; shift += 8)
                    near &= Math.abs((p >> shift & 255) - (color >> shift & 255)) < 64;
                if(near)
                    n++;
            }
        return n;
    }

    /**
     * Job 13: a floor being built opens at 23:00 of its last day, its window queued behind the popup
     * shown; the game ends in April of year 16.
     */
    @Test
    public void aBuildFinishesAndTheGameEndsInYearSixteen()
    {
        GameHarness.clearSaves();
        GameHarness game = new GameHarness();
        game.boot();
        GameState s = GameState.getInstance();
        assertFalse(s.floors[2].built);
        s.buildRoomIndex = 2;
        s.buildTarget = s.floors[2].type;
        s.buildKind = 0;
        s.buildDays = 0;
        s.state.values[7] = 23 * 3600 - 30;
        String popup = s.popupText();
        game.frames(5);
        assertTrue("the floor is built", s.floors[2].built);
        assertEquals(popup, s.popupText());
        assertTrue(s.hasWindow(57));
        assertEquals(Integer.MAX_VALUE, s.buildRoomIndex);

        s.state.values[4] = 15;
        s.state.values[5] = 3;
        game.frames(5);
        assertEquals("the ending ran once", 1, s.state.values[9]);
        assertEquals(1, s.state.values[12]);
        assertEquals("milestone save", 15 * 10000 + 3 * 100 + s.state.values[6], s.clock.values[7]);
        assertTrue(Engine.getInstance().getCurrentForm() instanceof Message);
    }

}
