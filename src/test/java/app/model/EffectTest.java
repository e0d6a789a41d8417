package app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.GameHarness;
import app.game.GameState;
import app.shop.Engine;
import app.shop.Message;
import app.shop.ShopScreen;
import app.unit.Cell;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The item effects as the item dialog (29) applies them to the fixture under the cursor. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class EffectTest
{

    @Test
    public void everyItemUsableOnAFixtureChangesWhatItsTypeNames()
        throws Exception
    {
        GameHarness.clearSaves();
        GameHarness game = new GameHarness();
        game.boot();
        GameState world = GameState.getInstance();
        Cell register = null;
        for(int i = 0; i < world.queue.size(); i++)
            if(((Cell)world.queue.elementAt(i)).fixture.kind == 36)
                register = (Cell)world.queue.elementAt(i);
        Fixture kind = world.effects[36];
        int floors = 0;
        for(int i = 0; i < world.barracks.length; i++)
            floors += world.barracks[i].unlocked ? 1 : 0;
        int[] before = { kind.posX, kind.worth, world.controllers[0].M };
        long stock = world.state.longValues[4];
        for(int i = 0; i < world.dispensers.length; i++)
        {
            Effect item = world.dispensers[i];
            if(item.type >= 25 && item.type <= 27)
                continue;
            ShopScreen dialog = new Message(29);
            dialog.item = item;
            dialog.target = register;
            Engine.getInstance().enter(dialog);
            game.frames(1);
            assertTrue(dialog.toString(), dialog.toString().contains(item.message));
            game.play("key ok;wait 1");
        }
        assertEquals(Math.min(999, before[0] + world.dispensers[10].amount), kind.posX);
        assertEquals(before[1] + world.dispensers[9].amount, kind.worth);
        assertEquals(Math.min(999, before[2] + world.dispensers[2].amount), world.controllers[0].M);
        assertEquals(100, world.state.values[25]);
        assertEquals(stock + world.dispensers[8].amount, world.state.longValues[4]);
        int after = 0;
        for(int i = 0; i < world.barracks.length; i++)
            after += world.barracks[i].unlocked ? 1 : 0;
        assertEquals(Math.min(8, floors + world.dispensers[42].amount), after);
    }

}
