/*
 * Boots a fresh game, places two fixtures on floor 1 and makes the first one, a shelf, the cursor
 * cell. It then applies every item outside types 25 to 27 to that shelf, one at a time through
 * item dialog 29. Afterwards it checks the summed effects against baselines taken before the loop:
 * sort key and order, price, stock, capacity, stats, eta, talents, state values and unlocked
 * floors. A second test checks that a talent's cap stops at its maximum and that clearing a career
 * slot gives back its use.
 */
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
import org.robolectric.annotation.GraphicsMode;

/** The item effects as the item dialog (29) applies them to the fixture under the cursor. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(sdk = 35)
public class EffectTest
{

    @Test
    public void everyItemUsableOnAShelfChangesWhatTheStoreReads()
        throws Exception
    {
        GameHarness.clearSaves();
        GameHarness game = new GameHarness();
        game.boot();
        GameState world = GameState.getInstance();
        Cell shelf = world.floors[1].place(world.fixtures[0], 3, 5, 0);
        Cell other = world.floors[1].place(world.fixtures[1], 5, 5, 0);
        shelf.stock = 30;
        other.stock = other.capacity;
        world.refresh();
        Profile guest = world.characters[0];
        // Precondition for the order check below: the full fixture ranks ahead of the shelf before
        // any item is applied. Index 0 afterwards therefore shows that the appeal items moved the
        // shelf up.
        assertTrue(guest.items.indexOf(other) < guest.items.indexOf(shelf));
        world.setCursorCell(shelf);
        int key = shelf.getSortKey(false);
        int price = shelf.priceFor(false);
        // The template's stats are cloned so the baseline is a copy, taken before the loop.
        int[] stats = world.fixtures[0].stats.clone();
        int floors = 0;
        // Unlocked floors are counted before the loop and compared with the count after it, at the
        // end.
        for(int i = 0; i < world.floors.length; i++)
            floors += world.floors[i].unlocked ? 1 : 0;
        int talents = guest.jobs.size();
        for(int i = 0; i < world.items.length; i++)
        {
            Effect item = world.items[i];
            // Types 25 to 27 are left out. Every other item is applied once, in array order, to
            // the same shelf.
            if(item.type >= 25 && item.type <= 27)
                continue;
            ShopScreen dialog = new Message(29);
            dialog.item = item;
            dialog.target = shelf;
            Engine.getInstance().enter(dialog);
            // One frame lets the dialog take effect, so its text names the item before OK confirms
            // it.
            game.frames(1);
            assertTrue(dialog.toString(), dialog.toString().contains(item.name));
            game.play("key ok;wait 1");
        }
        // appeal +500 (sprays, lights, poster, ribbon, accessory), two levels (value-up ticket, repair tool)
        assertEquals(key + 700, shelf.getSortKey(false));
        world.refresh();
        assertEquals(0, guest.items.indexOf(shelf));
        // Price goes up by a fifth, with integer division: a base price of 55 gives 55 + 110 / 10
        // = 66.
        assertEquals(price + price * 2 / 10, shelf.priceFor(true));
        // 30 stocked plus 10 from the items.
        assertEquals(40, shelf.stock);
        assertEquals(world.fixtures[0].yieldMax + 10, shelf.capacity);
        assertEquals(stats[0] + 200, shelf.stat(0));
        assertEquals(stats[1] + 100, shelf.stat(1));
        assertEquals(stats[2] + 100, shelf.stat(2));
        Engine.getInstance().enter(new Message(20));
        game.play("wait 1;key ok;wait 1");
        // The eta is checked as 24 less 10, that is 14.
        assertEquals(24 - 10, shelf.eta);
        assertEquals(talents + 1, guest.jobs.size());
        assertEquals(100, world.state.values[25]);
        // The entry for the month after the current one: month 11 gives index (11 + 1) % 12 = 0.
        assertEquals(0, world.economyByMonth[(world.state.values[5] + 1) % 12]);
        int after = 0;
        for(int i = 0; i < world.floors.length; i++)
            after += world.floors[i].unlocked ? 1 : 0;
        // Item 42's amount adds floors up to a cap of 8: 2 unlocked floors plus an amount of 3
        // gives 5.
        assertEquals(Math.min(8, floors + world.items[42].amount), after);
    }

    /** A talent item's points: over 100 percent a stat's cap stays at its maximum; a career slot can be emptied. */
    @Test
    public void talentCapsStopAtTheirMaximumAndACareerSlotCanBeCleared()
    {
        GameHarness.clearSaves();
        new GameHarness().boot();
        GameState world = GameState.getInstance();
        Profile guest = world.characters[0];
        guest.addTalent(world.talents[0]).points = 60;
        // recalcCaps runs after the points are set, so scaleA reads the new caps.
        guest.recalcCaps();
        assertTrue(guest.scaleA(100) > 0);
        // 120 percent scales the same as 100, so the cap stays at its maximum.
        assertEquals(guest.scaleA(100), guest.scaleA(120));
        Career career = world.careers[0];
        guest.assignCareer(career);
        int uses = career.activeUses;
        // Assigning null clears the slot and takes one from the career's active uses.
        guest.assignCareer(null);
        assertEquals(uses - 1, career.activeUses);
    }

}
