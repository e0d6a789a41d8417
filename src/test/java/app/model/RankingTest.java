package app.model;

import static org.junit.Assert.assertEquals;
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

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RankingTest
{

    /** Moves the clock, as the play screen does, to that month (0-based) and second, a day or more ahead. */
    static void advanceTo(int month, int second)
    {
        GameState world = GameState.getInstance();
        int days = ((month - world.state.values[5] + 11) % 12 + 1) * 4 - world.state.values[6];
        world.advanceClock(days * 86400 + second - world.secondsOfDay());
    }

    /** The texts of the windows closed by until, each in brackets. */
    static String shown = "";

    /** Runs the play screen, closing its windows with OK, until the dialog of that kind is shown (kind 0: none is left). */
    static ShopScreen until(GameHarness game, int kind)
        throws Exception
    {
        for(int i = 0; i < 60; i++)
        {
            Object form = Engine.getInstance().getCurrentForm();
            if(form instanceof ShopScreen && ((ShopScreen)form).kind == kind)
                return (ShopScreen)form;
            if(kind == 0 && GameState.getInstance().popupStep() == -1)
                return null;
            if(GameState.getInstance().popupStep() != -1)
                shown += "[" + GameState.getInstance().popupText() + "]";
            game.play(GameState.getInstance().popupStep() != -1 ? "key ok;wait 22" : "wait 5");
        }
        throw new AssertionError("no dialog " + kind + ", form " + Engine.getInstance().getCurrentForm());
    }

    /**
     * March 16:00 offers one contest a day: 登记 is announced once, 取消 not at all; the April reset
     * keeps the registered one's rank, and from then on December ranks and pays it, not an unregistered one.
     */
    @Test
    public void marchRegistersAndDecemberPaysTheRegisteredContests()
        throws Exception
    {
        GameHarness.clearSaves();
        GameHarness game = new GameHarness();
        game.boot();
        GameState world = GameState.getInstance();
        advanceTo(11, 16 * 3600 - 30);
        game.play("wait 300");
        advanceTo(2, 16 * 3600 - 30);
        until(game, 68);
        shown = "";
        game.play("key ok;wait 3");
        until(game, 0);
        world.advanceClock(86400 + 16 * 3600 - 30 - world.secondsOfDay());
        until(game, 68);
        assertEquals(1, shown.split("登记完成", -1).length - 1);
        assertTrue(shown, shown.contains("[清洁大赛登记完成]"));
        shown = "";
        game.play("key down;key ok;wait 3");
        until(game, 0);
        assertTrue(shown, shown.contains("资金大赛开始接受登记。") && !shown.contains("登记完成"));
        advanceTo(3, 16 * 3600 - 30);
        game.play("wait 300");
        world.staffTalent = 2000;
        advanceTo(11, 16 * 3600 - 30);
        ShopScreen results = until(game, 67);
        assertTrue(results.toString().contains("清洁大赛") && !results.toString().contains("店员大赛"));
        long reviews = world.state.longValues[3];
        game.play("key ok;wait 3");
        Contest cleanest = world.contests[0];
        assertEquals(1, cleanest.currentRank);
        assertEquals(reviews + cleanest.costFor(1), world.state.longValues[3]);
        assertEquals(0, cleanest.minRank);
        assertEquals(1, world.contests[4].currentRank);
    }

    /** Ranks by the thresholds (all passed 1, between the first two 20, under the first off the top 20) and the prizes. */
    @Test
    public void ranksFollowTheThresholdsAndPrizesTheRank()
    {
        GameState world = GameState.getInstance();
        Contest staff = new Contest("4\tstaff\t1\t4\tnotice\t2\t1\t7\t1\t2.0\t4\t100\t"
            + "10,20,30,40,50,60,70,80,90,100,110,120,130,140,150,160,170,180,190,200,999");
        world.staffTalent = 200;
        assertEquals(1, staff.updateRank(true));
        world.staffTalent = 15;
        assertEquals(20, staff.updateRank(true));
        world.staffTalent = 5;
        int rank = staff.updateRank(true);
        assertTrue(rank > 20 && rank <= 999);
        assertEquals(1, staff.minRank);
        assertEquals(5 + 400, staff.costFor(1));
        assertEquals(5, staff.costFor(101));
        Contest funds = new Contest("1\tfunds\t1\t1\tnotice\t1\t1\t40\t0\t3.0\t1\t100\t"
            + "1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20");
        assertEquals(50000 + 900, funds.costFor(1));
    }

}
