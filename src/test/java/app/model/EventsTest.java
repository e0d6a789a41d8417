package app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import app.GameHarness;
import app.game.GameState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EventsTest
{

    /** A first start runs scripted event 0; its window closes with a tap, the next one with OK. */
    @Test
    public void firstEventWindowClosesWithATapOrOk()
        throws Exception
    {
        GameHarness.clearSaves();
        GameHarness game = new GameHarness();
        game.boot();
        GameState world = GameState.getInstance();
        assertTrue(world.isEventDone(0));
        assertEquals(0, world.state.values[19]);
        String first = world.popupText();
        game.play("tap 120 140;wait 25");
        assertNotEquals(first, world.popupText());
        assertEquals(-1, world.state.values[19]);
        world.createWindowAt(61, world.actors[0].label, null);
        assertTrue(world.popupText().startsWith(world.actors[0].label));
        game.play("key ok;wait 25");
        assertEquals(-1, world.popupStep());
    }

    /** A picked campaign counts down to its start at 08:00, then runs its days and ends at 21:00. */
    @Test
    public void campaignStartsAndEnds()
    {
        GameHarness game = new GameHarness();
        game.boot();
        Quest sale = GameState.getInstance().entriesX[0];
        sale.trigger();
        hop(game, 8);
        hop(game, 8);
        int days = sale.progress;
        assertTrue(days > 0);
        for(int day = 0; day < days; day++)
            hop(game, 21);
        assertEquals(0, sale.progress);
        assertEquals(1, sale.completions);
    }

    /** Moves the clock to just before that hour of the next day and plays until the hour has begun. */
    private static void hop(GameHarness game, int hour)
    {
        GameState world = GameState.getInstance();
        world.advanceClock((hour * 3600 - 20 - world.secondsOfDay() + 2 * 86400) % 86400);
        for(int i = 0; i < 200 && world.secondsOfDay() / 3600 != hour; i++)
            game.frames(1);
        game.frames(1);
    }

    /** Rule grids: rows by '&', values by ','; an empty field (the last one too) is no rows. */
    @Test
    public void gridsParseRowsAndEmptyFields()
    {
        Grid event = new Grid("30\tname\t0\t30\t0,3,2&0,46,4\t");
        assertEquals(2, event.rules.length);
        assertEquals(46, event.rules[1][1]);
        assertEquals(0, event.extraRules.length);
        assertEquals(0, new Grid("2\tname\t0\t2\t\t").rules.length);
    }

    /** Conditions: a row holds or, with 1 in front, must not hold; the season and month rows read a campaign's date. */
    @Test
    public void conditionsNegateAndReadTheTargetDate()
    {
        GameState world = GameState.getInstance();
        int[][] inMarch = Grid.parseGrid("0,46,3");
        assertTrue(world.checkConditions(inMarch, new int[] {2, 0}));
        assertFalse(world.checkConditions(inMarch, new int[] {3, 0}));
        assertTrue(world.checkConditions(Grid.parseGrid("1,46,3"), new int[] {3, 0}));
        assertTrue(world.checkConditions(Grid.parseGrid("0,41"), new int[] {6, 0}));
        assertFalse(world.checkConditions(Grid.parseGrid("0,41"), new int[] {3, 0}));
        assertTrue(world.checkConditions(Grid.parseGrid(""), null));
    }

}
