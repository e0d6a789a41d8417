package app.unit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.GameHarness;
import app.game.GameState;
import app.shop.Engine;
import app.shop.ShopScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Jobs 13 and 9: the menu starts building the next floor, and guests ride the elevator to shop on it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(sdk = 35)
public class FloorsTest
{

    @Test
    public void theMenuStartsABuildThatFinishesAtNight() throws Exception
    {
        GameHarness.clearSaves();
        GameHarness game = new GameHarness();
        game.boot();
        GameState s = GameState.getInstance();
        long money = s.getMoney();
        int price = s.floorTypes[s.floors[2].type].price;
        // the menu's row 5 builds the floor; B1 and 1F need no building
        game.play("key soft2;wait 3;" + "key down;".repeat(5) + "key ok;wait 3");
        assertTrue(Engine.getInstance().getCurrentForm().toString(), Engine.getInstance().getCurrentForm().toString().contains("2F开始施工"));
        assertEquals(2, s.buildRoomIndex);
        assertEquals(money - price, s.getMoney());
        // a second build waits for the first
        game.play("key ok;wait 3;key ok;wait 3");
        assertTrue(Engine.getInstance().getCurrentForm().toString().contains("2F正在施工"));
        game.play("key ok;wait 3;key soft2;wait 3");
        for (int day = s.buildDays; day >= 0; day--)
        {
            assertFalse(s.floors[2].built);
            s.state.values[7] = 23 * 3600 - 30;
            game.frames(5);
        }
        assertTrue("built after its days", s.floors[2].built);
        assertEquals(Integer.MAX_VALUE, s.buildRoomIndex);
    }

    /** A first start with 2F built and an elevator on 1F and 2F. */
    private static GameHarness storeBuiltToTwoFWithElevator()
    {
        GameHarness.clearSaves();
        GameHarness game = new GameHarness();
        game.boot();
        GameState s = GameState.getInstance();
        s.floors[2].built = true;
        s.floors[1].place(s.fixtures[Room.ELEVATOR], 2, 2, 0);
        s.floors[2].place(s.fixtures[Room.ELEVATOR], 2, 2, 0);
        return game;
    }

    /** Notes the guest's floor; whether it is lower than the one noted the frame before. */
    private static boolean cameDown(java.util.Map<Unit, Integer> floorOf, Unit guest)
    {
        Integer was = floorOf.put(guest, guest.floor);
        return was != null && was > guest.floor;
    }

    @Test
    public void guestsTakeTheStairsOrElevatorToAShelfUpstairs() throws Exception
    {
        GameHarness game = storeBuiltToTwoFWithElevator();
        GameState s = GameState.getInstance();
        s.floors[1].place(s.fixtures[Room.STAIRS], 2, 5, 0);
        s.floors[0].place(s.fixtures[Room.STAIRS], 2, 5, 0);
        s.floors[2].place(s.fixtures[Room.STAIRS], 2, 5, 0);
        Cell shelf = GameHarness.stockedShelfAtOpening(2, 4, 40, 1);
        // the stairs both ways offer a spot going up and one going down
        assertEquals(2, s.floors[1].stairs.routePoints.length);
        boolean upstairs = false;
        boolean down = false;
        java.util.Map<Unit, Integer> floorOf = new java.util.IdentityHashMap<>();
        for (int i = 0; i < 3000 && (shelf.takings == 0 || !down); i++)
        {
            game.frames(1);
            for (int j = 0; j < s.customerList.size(); j++)
            {
                Unit guest = (Unit) s.customerList.elementAt(j);
                upstairs |= guest.floor == 2;
                down |= cameDown(floorOf, guest);
            }
        }
        assertTrue("a guest came up", upstairs);
        assertTrue("a guest came down", down);
        assertTrue("a guest bought upstairs", shelf.takings > 0);
    }

    @Test
    public void guestsDoNotTakeStairsToAFloorWithoutStairs() throws Exception
    {
        GameHarness.clearSaves();
        GameHarness game = new GameHarness();
        game.boot();
        GameState s = GameState.getInstance();
        // stairs on 1F only: B1 is empty and 2F is not built, so wandering guests stay on 1F
        s.floors[1].place(s.fixtures[Room.STAIRS], 2, 5, 0);
        Cell shelf = GameHarness.stockedShelfAtOpening(1, 4, 40, 1);
        int guests = 0;
        for (int i = 0; i < 3000; i++)
        {
            game.frames(1);
            guests = Math.max(guests, s.customerList.size());
            for (int j = 0; j < s.customerList.size(); j++)
                assertEquals(1, ((Unit) s.customerList.elementAt(j)).floor);
        }
        assertTrue("guests came", guests > 0);
    }

    @Test
    public void guestsGoUpByTheElevatorWhenNoFloorHasStairs() throws Exception
    {
        GameHarness game = storeBuiltToTwoFWithElevator();
        GameState s = GameState.getInstance();
        Cell shelf = GameHarness.stockedShelfAtOpening(2, 4, 2, 1);
        // guests heading for the shelf upstairs go by the elevator; the game logs a fault in a frame to System.err
        java.io.PrintStream err = System.err;
        java.io.ByteArrayOutputStream log = new java.io.ByteArrayOutputStream();
        System.setErr(new java.io.PrintStream(log, true));
        boolean rode = false;
        boolean upstairs = false;
        boolean down = false;
        java.util.Map<Unit, Integer> floorOf = new java.util.IdentityHashMap<>();
        try
        {
            for (int i = 0; i < 3000 && (i < 2000 || !down); i++)
            {
                game.frames(1);
                rode |= s.lift.riders.size() > 0;
                for (int j = 0; j < s.customerList.size(); j++)
                {
                    Unit guest = (Unit) s.customerList.elementAt(j);
                    upstairs |= guest.floor == 2;
                    down |= cameDown(floorOf, guest) && guest.cargo.size() == 0;
                }
            }
        }
        finally
        {
            System.setErr(err);
        }
        assertFalse(log.toString(), log.toString().contains("Exception"));
        // the elevator is the only way up: guests board it, get off upstairs and buy there
        assertTrue("a guest boarded the elevator", rode);
        assertTrue("a guest came up", upstairs);
        assertTrue("a guest bought upstairs", shelf.takings > 0);
        // a guest done upstairs with no goods (the shelf ran out) rides down to the door's floor
        assertTrue("a guest with no goods came down", down);
    }

    @Test
    public void theElevatorStopsAtTheNearerFloorOnItsWayUp()
    {
        GameHarness.clearSaves();
        new GameHarness().boot();
        GameState s = GameState.getInstance();
        ElevatorController car = new ElevatorController();
        car.addRequest(s.floors[2]);
        car.addRequest(s.floors[4]);
        assertEquals(java.util.Arrays.asList(s.floors[2], s.floors[4]), car.requests);
    }


}
