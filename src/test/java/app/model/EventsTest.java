package app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import app.GameHarness;
import app.game.GameState;
import app.shop.Engine;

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
        world.queueWindow(61, world.contests[0].label, null);
        assertTrue(world.popupText().startsWith(world.contests[0].label));
        game.play("key ok;wait 25");
        assertEquals(-1, world.popupStep());
    }

    /** A picked campaign counts down to its start at 08:00, then runs its days and ends at 21:00. */
    @Test
    public void campaignStartsAndEnds()
    {
        GameHarness game = new GameHarness();
        game.boot();
        Quest sale = GameState.getInstance().shopEvents[0];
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

    /** Closes the popups shown (tips, event windows) with OK. */
    private static void closePopups(GameHarness game)
        throws Exception
    {
        for(int i = 0; i < 6 && GameState.getInstance().popupStep() != -1; i++)
            game.play("key ok;wait 25");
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
        GameEvent event = new GameEvent("30\tname\t0\t30\t0,3,2&0,46,4\t");
        assertEquals(2, event.conditions.length);
        assertEquals(46, event.conditions[1][1]);
        assertEquals(0, event.script.length);
        assertEquals(0, new GameEvent("2\tname\t0\t2\t\t").conditions.length);
    }

    /** Conditions: a row holds or, with 1 in front, must not hold; the season and month rows read a campaign's date. */
    @Test
    public void conditionsNegateAndReadTheTargetDate()
    {
        GameState world = GameState.getInstance();
        int[][] inMarch = GameEvent.parseGrid("0,46,3");
        assertTrue(world.checkConditions(inMarch, new int[] {2, 0}));
        assertFalse(world.checkConditions(inMarch, new int[] {3, 0}));
        assertTrue(world.checkConditions(GameEvent.parseGrid("1,46,3"), new int[] {3, 0}));
        assertTrue(world.checkConditions(GameEvent.parseGrid("0,41"), new int[] {6, 0}));
        assertFalse(world.checkConditions(GameEvent.parseGrid("0,41"), new int[] {3, 0}));
        assertTrue(world.checkConditions(GameEvent.parseGrid(""), null));
    }

    /** Products of a combination on display when the fixtures change: it gives its item, boosts them; mode 2 then wins trophy 153. */
    @Test
    public void combinationOnDisplayIsAchieved()
        throws Exception
    {
        GameHarness.clearSaves();
        GameHarness game = new GameHarness();
        game.boot();
        GameState world = GameState.getInstance();
        Combination casual = world.combinations[0];
        app.unit.Cell shelf = (app.unit.Cell)world.placedCells.elementAt(0);
        app.unit.Cell other = (app.unit.Cell)world.placedCells.elementAt(1);
        shelf.product = world.products[casual.grid[0][0]];
        world.refresh();
        assertFalse(casual.active);
        other.product = world.products[casual.grid[1][0]];
        int items = world.items[11].stack;
        world.refresh();
        world.refresh();
        assertTrue(casual.active);
        assertEquals(items + 1, world.items[11].stack);
        assertEquals(5, shelf.product.bonusAttack);
        assertEquals(5, other.product.bonusAttack);
        closePopups(game);
        game.play("key right;key right;wait 2");
        assertEquals(1, world.state.values[126]);
    }

    /**
     * Booking needs the floor's event venue; on its day the event's guests come in by the door and take their seats there,
     * are counted and the event runs, pays out when over and frees the floor at 00:00 once its guests have left by the door.
     */
    @Test
    public void eventIsHeldAtTheVenueOnItsDay()
        throws Exception
    {
        GameHarness.clearSaves();
        GameHarness game = new GameHarness();
        game.boot();
        GameState world = GameState.getInstance();
        closePopups(game);
        app.unit.Room room = world.floors[world.currentFloor];
        String book = "key soft2;wait 3;" + "key down;".repeat(7) + "key ok;wait 3;key ok;wait 3";
        game.play(book);
        assertEquals(Integer.MAX_VALUE, room.eventIndex);
        assertTrue(Engine.getInstance().getCurrentForm().toString().contains("1F没有活动会场"));
        game.play("key ok;wait 3;key soft2;wait 3;key soft2;wait 3");
        // no shelf is stocked: the event draws its guests by itself
        room.place(world.fixtures[27], 5, 2, 0);
        game.frames(600);
        game.play(book);
        assertEquals(0, room.phase);
        hop(game, 0);
        hop(game, 7);
        while(world.secondsOfDay() / 3600 < 13)
            game.frames(50);
        int seated = 0;
        for(Object guest : world.customerList)
            seated += ((app.unit.Unit) guest).state == 36 ? 1 : 0;
        assertTrue(room.capacity > 0 && seated > room.capacity / 3 && room.visitCount > room.capacity / 3);
        assertEquals(2, room.phase);
        long held = world.state.longValues[21];
        hop(game, 16);
        game.frames(20);
        assertEquals(3, room.phase);
        assertTrue(world.state.longValues[21] >= held + world.stageEvents[0].bonus);
        for(int i = 0; i < 100 && room.eventIndex != Integer.MAX_VALUE; i++)
            game.frames(200);
        assertEquals(Integer.MAX_VALUE, room.eventIndex);
        assertEquals(1, world.stageEvents[0].savedState);
        game.play(book);
        assertEquals(0, room.eventIndex);
    }

    /** On a day without an event the venue holds no guest: they come in, shop and leave. */
    @Test
    public void venueHoldsNoGuestWithoutAnEvent()
    {
        GameHarness.clearSaves();
        GameHarness game = new GameHarness();
        game.boot();
        GameState world = GameState.getInstance();
        app.unit.Room room = world.floors[1];
        room.place(world.fixtures[27], 5, 2, 0);
        app.unit.Cell shelf = GameHarness.stockedShelfAtOpening(1, 2, 40, 1);
        for(int i = 0; i < 150 && (shelf.sales == 0 || world.customerList.size() > 0); i++)
        {
            game.frames(50);
            for(Object guest : world.customerList)
                assertNotEquals(room.venue, ((app.unit.Unit) guest).activeTarget);
        }
        assertTrue(shelf.sales > 0);
        assertEquals(0, world.customerList.size());
    }

    /** At 13:00 the floor request names a built floor crowded with guests; accepted, it is completed once the floor is not. */
    @Test
    public void floorRequestIsForACrowdedFloor()
        throws Exception
    {
        GameHarness.clearSaves();
        GameHarness game = new GameHarness();
        game.boot();
        GameState world = GameState.getInstance();
        closePopups(game);
        world.spawn(world.characters[0], 120, 160, 6, false);
        Request crowded = world.requests[1];
        hop(game, 13);
        assertEquals(1, crowded.state);
        assertEquals("1F太挤了", crowded.getName());
        closePopups(game);
        game.play("key soft2;wait 3;" + "key down;".repeat(6) + "key ok;wait 3;key ok;wait 3");
        assertEquals(2, crowded.state);
        hop(game, 14);
        assertEquals(2, crowded.state);
        while(world.customerList.size() > 0)
            world.removeUnit((app.unit.Unit)world.customerList.elementAt(0));
        hop(game, 15);
        assertEquals(3, crowded.state);
    }

}
