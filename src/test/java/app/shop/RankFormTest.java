/*
 * Checks that the best funds follow the cash held once it goes above them, and that RankForm opens
 * from the menu, redraws the screen on a page flip and goes back to the menu.
 */
package app.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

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
public class RankFormTest
{

    /** The menu's fourth row opens the high scores; the best funds are the most cash held; right flips the page; soft 2 goes back. */
    @Test
    public void menuOpensHighScoresThatFlipPagesAndGoBack()
        throws Exception
    {
        GameHarness.clearSaves();
        GameHarness game = new GameHarness();
        game.boot();
        GameState world = GameState.getInstance();
        assertTrue(world.getBestFunds() >= world.state.longValues[0]);
        // Adding income equal to the best funds lifts cash above the old best. For example,
        // 3,000,000 held and 3,000,000 best gives 6,000,000, which becomes the new best.
        world.addIncome(4, world.getBestFunds());
        assertEquals(world.state.longValues[0], world.getBestFunds());
        assertEquals(world.state.texts[0], world.clock.texts[1]);
        // OK with 25 frames closes the opening popup. The menu then opens, and three downs reach
        // its fourth row.
        game.play("key ok;wait 25;key soft2;wait 3;key down;key down;key down;key ok;wait 3");
        assertTrue(Engine.getInstance().getCurrentForm() instanceof RankForm);
        // A copy keeps the first page's pixels, to compare with the screen after the flip.
        Bitmap first = game.activity.getScreen().copy(Bitmap.Config.ARGB_8888, false);
        game.play("key right;wait 3");
        assertFalse(first.sameAs(game.activity.getScreen()));
        game.play("key soft2;wait 3");
        assertTrue(Engine.getInstance().getCurrentForm() instanceof ShopScreen);
    }

}
