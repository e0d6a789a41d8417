package app.unit;

import static org.junit.Assert.assertTrue;

import app.GameHarness;
import app.game.GameState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Job 9: guests come in when the store opens, walk to a stocked shelf and buy from it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(sdk = 35)
public class CustomerTest
{

    @Test
    public void guestsComeInWalkToAStockedShelfAndBuy()
    {
        GameHarness.clearSaves();
        GameHarness game = new GameHarness();
        game.boot();
        GameState s = GameState.getInstance();
        // a shelf placed as the place-a-fixture dialog does, with a delivery ordered as restocking does
        Cell shelf = GameHarness.stockedShelfAtOpening(1, 3, 40, 1);
        boolean moved = false;
        for(int i = 0; i < 1500 && shelf.total == 0; i++)
        {
            game.frames(1);
            for(int j = 0; j < s.customerList.size(); j++)
            {
                Unit unit = (Unit)s.customerList.elementAt(j);
                moved |= unit.current != null && (unit.posX != unit.current.x || unit.posY != unit.current.y);
            }
        }
        assertTrue("guests came in", s.customerList.size() > 0);
        assertTrue("guests walk", moved);
        assertTrue("a guest bought at the shelf", shelf.total > 0 && shelf.stock < 40);
    }


    @Test
    public void staffAreHiredAndWalkToTheCounter()
    {
        GameHarness.clearSaves();
        GameHarness game = new GameHarness();
        game.boot();
        GameState s = GameState.getInstance();
        Cell register = s.barracks[1].worker;
        assertTrue("a staff member works on the ground floor", s.staffByRoom[1].length > 0);
        Unit staff = s.staffByRoom[1][0];
        boolean reached = false;
        for(int i = 0; i < 80 && !reached; i++)
        {
            game.frames(1);
            reached = staff.activeTarget == register && Math.abs(staff.posX - register.x) < 8 && Math.abs(staff.posY - register.y) < 8;
        }
        assertTrue("the staff member walked from the door to the counter", reached);
    }

}
