package app.unit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.GameHarness;
import app.game.GameState;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Job 9: guests come in when the store opens, walk to a stocked shelf, buy from it and pay at the register, day after day. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(sdk = 35)
public class CustomerTest
{

    @Test
    public void guestsComeInWalkToAStockedShelfBuyAndPay()
    {
        GameHarness.clearSaves();
        GameHarness game = new GameHarness();
        game.boot();
        GameState s = GameState.getInstance();
        // every character of the table walks: its walk speed (home.getLevelValue()) is above 0
        for(int i = 0; i < s.characters.length; i++)
            assertTrue("character " + i + " walks", s.characters[i].getLevelValue() > 0);
        // a shelf placed as the place-a-fixture dialog does, with a delivery ordered as restocking does
        Cell shelf = GameHarness.stockedShelfAtOpening(1, 3, 40, 1);
        Cell register = s.floors[1].counter;
        long income = s.state.longValues[19];
        boolean moved = false;
        Unit inside = null;
        for(int i = 0; i < 1500 && (shelf.takings == 0 || inside == null); i++)
        {
            frame(game, s);
            for(int j = 0; j < s.customerList.size(); j++)
            {
                Unit unit = (Unit)s.customerList.elementAt(j);
                moved |= unit.current != null && (unit.posX != unit.current.x || unit.posY != unit.current.y);
                if(unit.active && unit.profile.visits > 0)
                    inside = unit;
            }
        }
        assertTrue("guests came in", s.customerList.size() > 0);
        assertTrue("guests walk", moved);
        assertTrue("a guest walked in through the door: inside, its visit counted", inside != null);
        assertTrue("a guest bought at the shelf", shelf.takings > 0 && shelf.stock < 40);
        assertEquals("sales are pieces, in the product list too", 40 - shelf.stock, shelf.sales);
        assertEquals(shelf.sales, shelf.rating);
        // a guest carrying goods pays for them at the register, served by its staff member
        for(int i = 0; i < 2500 && register.sales == 0; i++)
            frame(game, s);
        assertTrue("a guest paid at the register", register.sales > 0);
        assertTrue("the store booked the sale as income", s.state.longValues[19] > income);
        // at closing the guests done for the day walk out through the door to the street and leave play;
        // the clock holds at night while guests are inside, and the empty store closes
        s.state.values[7] = 21 * 3600;
        for(int i = 0; i < 6000 && (s.storeOpen || s.customerList.contains(inside)); i++)
            frame(game, s);
        assertFalse("a guest that came in left play", s.customerList.contains(inside));
        assertFalse("the store emptied and closed at night", s.storeOpen);
        // after each night the cashier is back at the register when the store opens, guests pay and leave
        Unit staff = s.staffByFloor[1][0];
        s.state.values[2] = 1;
        for(int day = 1; day <= 2; day++)
        {
            for(int i = 0; i < 8000 && !s.storeOpen; i++)
                frame(game, s);
            assertTrue("day " + day + ": the cashier is at the register", staff.activeTarget == register && register.occupants.contains(staff));
            shelf.order(40, 1);
            s.orders.addElement(shelf);
            long sales = register.sales;
            for(int i = 0; i < 8000 && s.storeOpen; i++)
                frame(game, s);
            assertTrue("day " + day + ": guests paid at the register", register.sales > sales);
            assertFalse("day " + day + ": the guests left, the store closed", s.storeOpen);
        }
        assertFalse("no guest left with goods it had not paid for at the register", leftUnpaid);
    }


    private boolean leftUnpaid;

    /** One frame; notes a guest leaving play while it still carries goods. */
    private void frame(GameHarness game, GameState s)
    {
        Vector<?> before = (Vector<?>)s.customerList.clone();
        game.frames(1);
        for(Object unit : before)
            leftUnpaid |= !s.customerList.contains(unit) && ((Unit)unit).cargo.size() > 0;
    }

    @Test
    public void guestsBuyAtTheMensShelf()
    {
        GameHarness.clearSaves();
        GameHarness game = new GameHarness();
        game.boot();
        GameState s = GameState.getInstance();
        // the men's shelf (chips.txt row 1) beside the women's, both stocked as restocking does
        GameHarness.stockedShelfAtOpening(1, 3, 40, 1);
        Cell men = s.floors[1].place(s.fixtures[1], 5, 5, 0);
        s.refresh();
        men.order(50, 1);
        s.orders.addElement(men);
        for(int i = 0; i < 2000 && men.sales == 0; i++)
            game.frames(1);
        assertTrue("guests bought at the men's shelf", men.sales > 0 && men.stock < 50);
    }

    @Test
    public void staffAreHiredAndWalkToTheCounter()
    {
        GameHarness.clearSaves();
        GameHarness game = new GameHarness();
        game.boot();
        GameState s = GameState.getInstance();
        Cell register = s.floors[1].counter;
        assertTrue("a staff member works on the ground floor", s.staffByFloor[1].length > 0);
        Unit staff = s.staffByFloor[1][0];
        boolean reached = false;
        for(int i = 0; i < 80 && !reached; i++)
        {
            game.frames(1);
            reached = staff.activeTarget == register && Math.abs(staff.posX - register.x) < 8 && Math.abs(staff.posY - register.y) < 8;
        }
        assertTrue("the staff member walked from the door to the counter", reached);
        // the night recall (advance) takes the staff member out of the counter's lanes; it keeps its spot
        staff.releaseTarget();
        assertTrue("the staff member keeps a spot at the counter", register.slotFor(staff) >= 0);
    }

}
