package app.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.GameHarness;
import app.game.GameState;
import app.model.Profile;
import app.unit.Cell;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Jobs 6 and 7: the product list and product dialog (mode 2), the guest list and guest dialog (mode 5). */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ListsTest
{

    /** A first start, then OK into mode 1, OK on the cursor cell and OK on the first fixture (a shelf). */
    private static GameHarness shelfPlaced() throws Exception
    {
        GameHarness.clearSaves();
        GameHarness game = new GameHarness();
        game.boot();
        int pieces = GameState.getInstance().placedCells.size();
        for (int i = 0; i < 8 && GameState.getInstance().placedCells.size() == pieces; i++)
            game.play("key ok;wait 5");
        assertEquals(pieces + 1, GameState.getInstance().placedCells.size());
        return game;
    }

    private static Cell shelf()
    {
        GameState state = GameState.getInstance();
        for (int i = 0; i < state.placedCells.size(); i++)
            if (((Cell) state.placedCells.elementAt(i)).fixture.mode == 0)
                return (Cell) state.placedCells.elementAt(i);
        return null;
    }

    private static Object form()
    {
        return Engine.getInstance().getCurrentForm();
    }

    /** Presses OK until a dialog is open (the first presses close the notices shown on the play screen). */
    private static ShopScreen dialog(GameHarness game) throws Exception
    {
        for (int i = 0; i < 5 && !(form() instanceof ShopScreen); i++)
            game.play("key ok;wait 3");
        return (ShopScreen) form();
    }

    /** Puts the game clock a minute before the next full hour and runs frames until it has passed it. */
    private static void nextHour(GameHarness game)
    {
        GameState state = GameState.getInstance();
        int hour = state.state.values[7] / 3600;
        state.state.values[7] = hour * 3600 + 3540;
        for (int i = 0; i < 200 && state.state.values[7] / 3600 == hour; i++)
            game.frames(1);
        assertEquals(hour + 1, state.state.values[7] / 3600);
        game.frames(2);
    }

    @Test
    public void productListShowsTheShelfAndItsDialogRestocksIt() throws Exception
    {
        GameHarness game = shelfPlaced();
        GameState state = GameState.getInstance();
        Cell shelf = shelf();
        assertNotNull(shelf.product);
        game.play("key right;wait 3;key right;wait 5");
        GameScreen screen = (GameScreen) form();
        assertEquals(2, screen.mode);
        assertEquals(1, screen.cellList.size());
        assertSame(shelf, state.cursorCell);

        ShopScreen detail = dialog(game);
        assertEquals(20, detail.kind);
        assertTrue(detail.toString(), detail.toString().contains(shelf.product.name + "|年销售 0个"));
        assertTrue(detail.toString().contains("|>进货|确定"));
        long money = state.getMoney();
        game.play("key ok;wait 3");
        assertSame(screen, form());
        assertEquals(shelf.capacity, shelf.quantity);
        assertEquals(24, shelf.eta);
        assertEquals(money - (long) shelf.capacity * shelf.fixture.cost, state.getMoney());
        assertTrue(state.orders.contains(shelf));

        // Ordered up to capacity: the dialog offers no second order.
        assertFalse(dialog(game).toString().contains("|>进货"));
        game.play("key ok;wait 3");

        // The delivery counts down by the hour and comes when its time is up; at 14:00 the orders
        // of the last hours are summed up.
        state.state.values[7] = 13 * 3600;
        nextHour(game);
        assertEquals(23, shelf.eta);
        assertTrue(state.hasMessage("订购了 <co=FF0000>" + ScoreFormBase.formatMoney("元", (long) shelf.capacity * shelf.fixture.cost) + "</co>商品"));
        shelf.eta = 1;
        nextHour(game);
        assertEquals(shelf.capacity, shelf.stock);
        assertEquals(0, shelf.quantity);
        assertEquals(0, shelf.demand);
        assertFalse(state.orders.contains(shelf));
    }

    @Test
    public void deliveriesAreCappedAndDroppedOnUnfinishedFloors() throws Exception
    {
        GameHarness game = shelfPlaced();
        GameState state = GameState.getInstance();
        Cell shelf = shelf();
        Cell other = state.floors[2].place(shelf.fixture, 3, 3, 0);
        assertFalse(state.floors[2].built);
        shelf.stock = state.state.values[37] - 5;
        shelf.order(20, 1);
        other.order(20, 1);
        state.orders.addElement(shelf);
        state.orders.addElement(other);
        long paidBack = state.state.longValues[19];
        nextHour(game);
        // 15 over the cap are paid back at the purchase price; the order to the unfinished floor is dropped.
        assertEquals(state.state.values[37], shelf.stock);
        assertEquals(15L * shelf.fixture.cost, state.state.longValues[19] - paidBack);
        assertEquals(0, other.stock);
        assertEquals(-1, other.eta);
        assertEquals(0, other.quantity);
        assertFalse(state.orders.contains(shelf));
    }

    @Test
    public void guestListOpensTheGuestDialog() throws Exception
    {
        GameHarness.clearSaves();
        GameHarness game = new GameHarness();
        game.boot();
        GameState state = GameState.getInstance();
        Profile guest = null;
        for (int i = 0; guest == null && i < state.characters.length; i++)
            if (state.characters[i] != null && state.characters[i].kind != 0)
                guest = state.characters[i];
        state.spawn(guest, 100, 200, 1, false);
        assertEquals(1, state.customerList.size());
        // The guest has come in through the entrance.
        ((app.unit.Unit) state.customerList.elementAt(0)).active = true;
        game.play("key right;wait 5");
        assertEquals(5, ((GameScreen) form()).mode);

        ShopScreen info = dialog(game);
        assertEquals(24, info.kind);
        assertSame(guest, info.profile);
        assertTrue(info.toString(), info.toString().startsWith("ShopScreen:24,-1," + guest.getFullName() + "|"));
        game.play("key ok;wait 3");
        assertEquals(5, ((GameScreen) form()).mode);
    }

}
