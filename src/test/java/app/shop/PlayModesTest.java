/*
 * Exercises the play screen's modes from a first start by feeding key and swipe scripts to the
 * harness and reading the mode, cursor, money and fixtures back from GameScreen and the GameState
 * singleton. start must run first in every test: it sets the game and world fields that every
 * helper uses and leaves the screen in mode 0. placeFixture builds on it to buy a fixture through
 * dialog 11 on a cell found by toEmptyCell. moveThrough and refused drive mode 3 through the
 * menu's move command, so the move and order tests share that one route.
 */
package app.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.GameHarness;
import app.game.GameState;
import app.model.Effect;
import app.model.Fixture;
import app.unit.Cell;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Jobs 2 to 5: the play screen's modes 0, 1, 3 and 4, driven by keys from a first start. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PlayModesTest
{

    /**
     * Set by start, so a new harness is booted for each test.
     */
    private GameHarness game;
    /**
     * The singleton read after the boot, so it holds this boot's state.
     */
    private GameState world;

    /** A first start, its opening popup closed: the play screen in mode 0. */
    private void start()
        throws Exception
    {
        GameHarness.clearSaves();
        game = new GameHarness();
        game.boot();
        world = GameState.getInstance();
        closePopups();
    }

    /** In mode 0, OK closes the popups (tips) step by step before it enters mode 1. */
    private void closePopups()
        throws Exception
    {
        // Up to 6 OK presses with 25 frames each, stopping as soon as popupStep reports -1 (no
        // popup). The mode check then shows that no press went on into mode 1.
        for(int i = 0; i < 6 && world.popupStep() != -1; i++)
            game.play("key ok;wait 25");
        assertEquals(0, screen().mode);
    }

    private static GameScreen screen()
    {
        // A cast of the current form. If a dialog is up instead, the cast throws and fails the
        // test at that call.
        return (GameScreen)Engine.getInstance().getCurrentForm();
    }

    private static ShopScreen dialog()
    {
        return (ShopScreen)Engine.getInstance().getCurrentForm();
    }

    /** Moves the cursor right (then down) until it stands on an empty cell. */
    private Cell toEmptyCell()
        throws Exception
    {
        // Up to 20 steps right and then up to 20 steps down. If no empty cell turns up, assertNull
        // fails.
        for(int i = 0; i < 40 && world.cursorCell.fixture != null; i++)
            game.play(i < 20 ? "key right" : "key down");
        assertNull(world.cursorCell.fixture);
        return world.cursorCell;
    }

    /** Mode 1 from mode 0, and a fixture placed on an empty cell through dialog 11; returns its cell. */
    private Cell placeFixture()
        throws Exception
    {
        game.play("key ok;wait 2");
        assertEquals(1, screen().mode);
        Cell cell = toEmptyCell();
        // Money is read just before buying, so the check below proves the price was taken exactly
        // once.
        long money = world.getMoney();
        game.play("key ok;wait 2");
        assertEquals(11, dialog().kind);
        game.play("key ok;wait 2");
        // Confirming dialog 11 returns to the play screen with the fixture on the cell.
        assertTrue(Engine.getInstance().getCurrentForm() instanceof GameScreen);
        Fixture placed = cell.fixture;
        assertTrue(placed != null && placed.price > 0);
        assertEquals(money - placed.price, world.getMoney());
        // Placing can bring up popups, so they are closed again to hand back mode 0.
        closePopups();
        return cell;
    }

    @Test
    public void modeZeroRunsTheStoreSwitchesModesAndFloorsAndRunsFast()
        throws Exception
    {
        start();
        int time = world.secondsOfDay();
        game.frames(20);
        // The clock gain over 20 frames at normal speed, used as the base for the fast-speed
        // check.
        int normal = world.secondsOfDay() - time;
        assertTrue(normal > 0);
        // In mode 0 the right key steps the modes 0, 5, 2 and back to 0.
        game.play("key right");
        assertEquals(5, screen().mode);
        game.play("key right");
        assertEquals(2, screen().mode);
        game.play("key right");
        assertEquals(0, screen().mode);
        game.play("swipe 200 150 40 150;wait 10");
        assertEquals(5, screen().mode);
        game.play("swipe 40 150 200 150;wait 10");
        assertEquals(0, screen().mode);
        int floor = world.currentFloor;
        // A swipe from y 100 down to y 250 moves to floor +1, and key down returns to the floor
        // before it.
        game.play("swipe 120 100 120 250;wait 5");
        assertEquals(floor + 1, world.currentFloor);
        // The new floor brings up popups, which must close before the key down.
        closePopups();
        game.play("key down;wait 5");
        assertEquals(floor, world.currentFloor);
        screen().setSetting(0x70000, 1);
        time = world.secondsOfDay();
        game.frames(20);
        // Exact equality holds only if the clock gains the same seconds each frame. With setting
        // 0x70000 at 1, 20 frames give twice the normal gain.
        assertEquals(2 * normal, world.secondsOfDay() - time);
    }

    @Test
    public void modeOnePlacesAFixtureOnAnEmptyCellAndOpensTheFixtureDialog()
        throws Exception
    {
        start();
        Cell cell = placeFixture();
        // The first OK enters mode 1 with the cursor still on the placed cell. The second OK, on a
        // filled cell, opens dialog 22.
        game.play("key ok;wait 2");
        assertSame(cell, world.cursorCell);
        game.play("key ok;wait 2");
        assertEquals(22, dialog().kind);
    }

    @Test
    public void modeThreeMovesAFixtureToAnEmptyCell()
        throws Exception
    {
        start();
        Cell from = placeFixture();
        Fixture fixture = from.fixture;
        // The OKs enter mode 1, open dialog 22 on the fixture and take its first choice, which
        // starts mode 3 with movingCell set to the source.
        game.play("key ok;wait 2;key ok;wait 2;key ok;wait 2");
        assertEquals(3, screen().mode);
        assertSame(from, world.movingCell);
        Cell to = toEmptyCell();
        game.play("key ok;wait 2");
        Object form = Engine.getInstance().getCurrentForm();
        assertTrue(String.valueOf(form), form instanceof GameScreen);
        assertEquals(0, screen().mode);
        // The same Fixture object moves and the source cell is left empty.
        assertSame(fixture, to.fixture);
        assertNull(from.fixture);
    }

    @Test
    public void modeFourUsesAnItemOnAFixture()
        throws Exception
    {
        start();
        Effect item = null;
        // Takes the first item of type 10 and gives it one unit. If none exists, item stays null
        // and gain throws.
        for(int i = 0; i < world.items.length && item == null; i++)
            if(world.items[i] != null && world.items[i].type == 10)
                item = world.items[i];
        item.gain(1);
        Cell cell = placeFixture();
        // The fixture-type record in world.fixtures, whose posX the item raises. Its value is read
        // before the item is used.
        Fixture kind = world.fixtures[cell.fixture.kind];
        int before = kind.posX;
        // Kept because the current form turns into dialogs below, while this screen's mode is
        // still checked.
        GameScreen screen = screen();
        // Menu (kind 3), then item list (kind 4), then the chosen item selected in mode 4, OK on
        // the cursor cell for confirm 29, and OK again for result 26.
        game.play("key soft2;wait 2");
        assertEquals(3, dialog().kind);
        game.play("key ok;wait 2");
        assertEquals(4, dialog().kind);
        game.play("key ok;wait 2");
        assertEquals(4, screen().mode);
        assertSame(item, world.selectedItem);
        game.play("key ok;wait 2");
        assertEquals(29, dialog().kind);
        game.play("key ok;wait 2");
        assertEquals(26, dialog().kind);
        assertEquals(0, screen.mode);
        // Capped at 999: for example, posX 995 and amount 10 gives 999, not 1005.
        assertEquals(Math.min(999, before + item.amount), kind.posX);
        assertEquals(0, item.stack);
    }

    @Test
    public void modeThreeMovesAShelfWithItsDeliveryUnderWay()
        throws Exception
    {
        start();
        Cell from = placeFixture();
        // Rounds the clock down to the start of its hour before the order is placed.
        world.state.values[7] = world.state.values[7] / 3600 * 3600;
        from.order(20, 1);
        world.orders.addElement(from);
        moveThrough(from);
        Cell to = toEmptyCell();
        game.play("key ok;wait 2");
        // The move carries the order along: the list now holds the target cell and no longer holds
        // the source.
        assertTrue(world.orders.contains(to) && !world.orders.contains(from));
        // an order whose piece is gone, last in the list, is dropped on its own
        from.quantity = 5;
        from.eta = 1;
        world.orders.addElement(from);
        int hour = world.state.values[7] / 3600;
        world.state.values[7] = hour * 3600 + 3540;
        // Sets the clock a minute before the next hour and runs up to 200 frames until the hour
        // changes.
        for(int i = 0; i < 200 && world.state.values[7] / 3600 == hour; i++)
            game.frames(1);
        game.frames(2);
        // The target gets its own 20 pieces and not the source's 5, and both entries leave the
        // list.
        assertEquals(20, to.stock);
        assertTrue(world.orders.isEmpty());
    }

    /** Enters mode 3 through the menu's move command with the fixture of that cell. */
    private void moveThrough(Cell cell)
        throws Exception
    {
        // Puts the cursor on the cell, then opens the menu, moves one row down and takes it.
        world.setCursorCell(cell);
        game.play("key soft2;wait 2;key down;wait 2;key ok;wait 2");
        assertEquals(3, screen().mode);
        assertSame(cell, world.movingCell);
    }

    /** OK on that cell in mode 3 is refused with the text; the fixtures stay and mode 3 goes on. */
    private void refused(Cell target, String text)
        throws Exception
    {
        // The moving fixture is kept so the check below can show that a refusal leaves it in
        // place.
        Fixture moving = world.movingCell.fixture;
        world.setCursorCell(target);
        game.play("key ok;wait 2");
        // The refusal opens a dialog whose text holds the given message. OK closes it and mode 3
        // goes on.
        assertTrue(dialog().toString(), dialog().toString().contains(text));
        game.play("key ok;wait 2");
        assertEquals(3, screen().mode);
        assertSame(moving, world.movingCell.fixture);
    }

    @Test
    public void modeThreeRefusesACellBeingSetUp()
        throws Exception
    {
        start();
        // Takes the placed cell whose fixture kind is 36; if several match, the last one in
        // placedCells.
        Cell register = null;
        for(int i = 0; i < world.placedCells.size(); i++)
            if(((Cell)world.placedCells.elementAt(i)).fixture.kind == 36)
                register = (Cell)world.placedCells.elementAt(i);
        Cell shelf = placeFixture();
        // A fixture just placed is not ready yet, and this is the state the refusal depends on.
        assertTrue(!shelf.isReady());
        moveThrough(register);
        refused(shelf, "\u6b63\u5728\u7f6e\u5907");
    }

}
