/*
 * Drives the play screen from a first start with keys, taps and plain frames, and checks which
 * ShopScreen dialog the engine shows by its kind number and its toString text. Each test clears
 * the saves, boots a fresh harness and then sets fields of the GameState singleton, such as the
 * year in state.values[4], the month in state.values[5] and the seconds of the day in
 * state.values[7], so that the simulation's own frame loop opens the dialog under test. The form
 * helper reads the engine's current form on every call, so each assertion sees whatever the last
 * keys or frames left on screen.
 */
package app.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.GameHarness;
import app.game.GameState;
import app.model.Contest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Job 14: the soft-key menus and the dialogs the simulation opens over the play screen. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuTest
{

    /**
     * Read anew on each call, since any key or frame may replace the current form.
     */
    private static Object form()
    {
        return Engine.getInstance().getCurrentForm();
    }

    private static GameHarness firstStart()
    {
        // Clearing the saves before the boot makes each test begin from a first start rather than
        // from what an earlier test saved.
        GameHarness.clearSaves();
        GameHarness game = new GameHarness();
        game.boot();
        return game;
    }

    /** Runs frames until a dialog is open over the play screen. */
    private static ShopScreen awaitDialog(GameHarness game)
    {
        // Waits up to 100 frames. If no dialog opens, the cast below throws ClassCastException
        // unless the form is null, so a missing dialog fails the test here.
        for (int i = 0; i < 100 && !(form() instanceof ShopScreen); i++)
            game.frames(1);
        return (ShopScreen) form();
    }

    @Test
    public void softKeysOpenTheReportAndTheMenuWhichTakesTheChoice() throws Exception
    {
        GameHarness game = firstStart();
        // Kept so later assertSame calls can prove that closing a dialog returns to this same play
        // screen and not to a new one.
        GameScreen screen = (GameScreen) form();
        game.play("key soft1;wait 3");
        ShopScreen report = (ShopScreen) form();
        // The left soft key opens the report, kind 7, whose text carries the opening funds.
        assertEquals(7, report.kind);
        assertTrue(report.toString(), report.toString().contains("|资金 ¥3,000,000|"));
        game.play("key ok;wait 3");
        assertSame(screen, form());

        game.play("key soft2;wait 3");
        // The right soft key opens the menu, kind 3. Two downs and OK pick its third row, the
        // settings.
        assertEquals(3, ((ShopScreen) form()).kind);
        // The settings open over the menu, and command 3 goes back to it.
        game.play("key down;key down;key ok;wait 3");
        assertEquals(9, ((ShopScreen) form()).kind);
        game.play("key soft2;wait 3");
        assertEquals(3, ((ShopScreen) form()).kind);
        // "移动设备" without a fixture under the cursor: the play screen lets the player pick one in mode 1.
        game.play("key up;key ok;wait 3");
        assertSame(screen, form());
        // The menu's command sets the mode on the same screen object that was current before the
        // menu opened.
        assertEquals(1, screen.mode);
    }

    @Test
    public void theMenuButtonIsTheRightSoftKey() throws Exception
    {
        GameHarness game = firstStart();
        // Taps on the floor step the windows, then enter mode 1, whose right soft key goes back.
        game.play("tap 120 150;wait 5;tap 120 150;wait 5;tap 120 150;wait 5;tap 120 150;wait 5");
        GameScreen screen = (GameScreen) form();
        assertEquals(1, screen.mode);
        // A tap at 215,36 works as the right soft key. In mode 1 it steps back to mode 0, and the
        // same tap in mode 0 opens the menu, kind 3.
        game.play("tap 215 36;wait 3");
        assertEquals(0, screen.mode);
        game.play("tap 215 36;wait 3");
        assertEquals(3, ((ShopScreen) form()).kind);
    }

    @Test
    public void theEndOfTheGameIsShownOnce() throws Exception
    {
        GameHarness game = firstStart();
        GameState state = GameState.getInstance();
        // Year 15 in values[4] and month 3 in values[5] meet the end condition, which the frame
        // loop notices without any key.
        state.state.values[4] = 15;
        state.state.values[5] = 3;
        ShopScreen end = awaitDialog(game);
        assertEquals(10, end.kind);
        assertTrue(end.toString(), end.toString().startsWith("ShopScreen:10,-1,营业结束|" + state.state.texts[0]));
        // values[9] stays at 1 while the end dialog is up.
        assertEquals(1, state.state.values[9]);
        game.play("key ok;wait 3");
        // Extra frames after OK show that the end does not open again: the play screen stays
        // current.
        game.frames(5);
        assertTrue(form() instanceof GameScreen);
    }

    @Test
    public void theRankingRegistrationTakesTheChoice() throws Exception
    {
        GameHarness game = firstStart();
        GameState state = GameState.getInstance();
        Contest first = null;
        // Takes the first contest that is enabled and not yet pending. The registration dialog is
        // expected to offer this same one.
        for (int i = 0; first == null && i < state.contests.length; i++)
            if (state.contests[i].enabled && !state.contests[i].pending)
                first = state.contests[i];
        assertNotNull(first);
        // March, a minute before 16:00.
        state.state.values[5] = 2;
        state.state.values[7] = 16 * 3600 - 60;
        ShopScreen registration = awaitDialog(game);
        assertEquals(68, registration.kind);
        assertSame(first, registration.contest);
        assertTrue(registration.toString(), registration.toString().endsWith("|>登记|取消"));
        // OK takes the choice marked with '>', here the first, which sets the contest's pending
        // flag and closes dialog 68.
        game.play("key ok;wait 3");
        assertTrue(first.pending);
        assertFalse(form() instanceof ShopScreen && ((ShopScreen) form()).kind == 68);
    }

    @Test
    public void theRankingResultsGrantTheRewards() throws Exception
    {
        GameHarness game = firstStart();
        GameState state = GameState.getInstance();
        // A year of the best cleanliness wins the cleanliness contest (ranking mode 0).
        state.cleanlinessSamples = new int[] { 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100 };
        // The win count is read first, so the +1 after OK can only come from this result.
        int wins = state.ratings[state.contests[0].target].count;
        // Registered: the April reset kept the rank it had.
        state.contests[0].bestRank = 1;
        // December, a minute before 16:00.
        state.state.values[5] = 11;
        state.state.values[7] = 16 * 3600 - 60;
        ShopScreen results = awaitDialog(game);
        assertEquals(67, results.kind);
        // Twelve samples of 100 put the store first in contest 0.
        assertTrue(results.toString(), results.toString().contains("|" + state.contests[0].label + "  第1名"));
        game.play("key ok;wait 3");
        assertEquals(wins + 1, state.ratings[state.contests[0].target].count);
    }

    @Test
    public void theBestSellingMakerOfTheYearGivesItsGift() throws Exception
    {
        GameHarness game = firstStart();
        GameState state = GameState.getInstance();
        // A fixture of type 0 is placed on floor 1 at 3,3, and refresh runs before its sales are
        // set.
        app.unit.Cell shelf = state.floors[1].place(state.fixtures[0], 3, 3, 0);
        state.refresh();
        // Sales equal to the maker's third mark make the maker reach step 3 once the result is
        // shown.
        shelf.sales = state.makers[0].third;
        // August, a minute before 19:00.
        state.state.values[5] = 7;
        state.state.values[7] = 19 * 3600 - 60;
        ShopScreen best = awaitDialog(game);
        assertEquals(38, best.kind);
        // The dialog is tied to makers[0], the maker whose sales were raised.
        assertSame(state.makers[0], best.maker);
        assertTrue(best.toString(), best.toString().startsWith("ShopScreen:38,-1," + state.makers[0].title + "|"));
        assertTrue("its sales in pieces", best.toString().contains("年销售 3个"));
        game.play("key ok;wait 3");
        // The sales passed the third of the maker's five marks.
        assertEquals(3, state.makers[0].step);
    }

    @Test
    public void aPostedResultOpensItsMessage() throws Exception
    {
        GameHarness game = firstStart();
        GameState state = GameState.getInstance();
        // Finds the first event message that exists and has no '<', so there are no colour tags
        // and the dialog text matches the raw table string.
        int id = 0;
        while (state.eventMessages[id] == null || state.eventMessages[id].indexOf('<') >= 0)
            id++;
        // Nothing in the code posts results yet: the test posts one where the simulation would.
        java.lang.reflect.Field field = GameScreen.class.getDeclaredField("pendingList");
        // setAccessible lets the test read the field whatever its declared access.
        field.setAccessible(true);
        ((java.util.Vector) field.get(form())).addElement(new int[] { 1, id });
        ShopScreen message = awaitDialog(game);
        // The frame loop takes the entry and opens it as a dialog of kind 0.
        assertEquals(0, message.kind);
        assertTrue(message.toString(), message.toString().contains("|" + state.eventMessages[id]));
        game.play("key ok;wait 3");
        assertTrue(form() instanceof GameScreen);
        // After OK the pending list is empty again, so the entry was taken off rather than left to
        // open once more.
        assertTrue(((java.util.Vector) field.get(form())).isEmpty());
    }

}
