package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.GameHarness;
import app.unit.Cell;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Job 10: deliveries come with the hour, the daily upkeep is paid at 08:00, a month's net is booked. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(sdk = 35)
public class BusinessTest
{

    @Test
    public void deliveriesUpkeepAndTheMonthlyProfit()
    {
        GameHarness.clearSaves();
        GameHarness game = new GameHarness();
        game.boot();
        GameState s = GameState.getInstance();
        Cell shelf = GameHarness.stockedShelfAtOpening(1, 3, 30, 2);
        game.frames(10);
        assertEquals("not yet: one hour left", 0, shelf.stock);
        s.state.values[7] = 11 * 3600 - 30;
        game.frames(10);
        assertEquals(30, shelf.stock);
        assertTrue(s.orders.isEmpty());

        // 08:00 next day: labour, rent, utilities and upkeep are paid
        s.state.values[7] = 8 * 3600 - 30;
        long upkeep = s.laborCost() + s.rentCost() + s.utilityCost() + s.upkeepCost();
        long money = s.getMoney();
        game.frames(10);
        assertTrue(upkeep > 0);
        assertEquals(money - upkeep, s.getMoney());

        // the month ends: its net goes into the profit graph's history
        long net = s.monthlyNet();
        s.state.values[6] = 3;
        s.state.values[7] = 23 * 3600 + 58 * 60;
        game.frames(10);
        assertEquals(net, s.monthlyNets[11]);
    }

}
