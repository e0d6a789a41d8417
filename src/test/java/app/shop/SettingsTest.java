package app.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;

import app.GameHarness;
import app.game.GameState;
import kairo.android.ui.Input;
import kairo.android.ui.Sound;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SettingsTest
{

    /**
     * Menu (soft key 2) -> settings: each row is stepped with left/right, the change takes effect
     * at once, and the system record's settings are there again on the next start.
     */
    @Test
    public void settingsChangedInTheMenuTakeEffectAndOutliveARestart()
        throws Exception
    {
        GameHarness.clearSaves();
        GameHarness game = new GameHarness();
        game.boot();
        GameState state = GameState.getInstance();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, game.activity.getRequestedOrientation());
        game.play("key soft2;key down;key down;key ok");
        assertTrue(Engine.getInstance().getCurrentForm().toString().startsWith("ShopScreen:9,"));
        // Music 3 -> 4, sound 3 -> 0, money in dollars, orientation fixed, cursor mode on.
        game.play("key right;key down;key left;key left;key left;key down;key right;key down;key right;key down;key right");
        Sound sound = Sound.getInstance();
        assertEquals(4 * 51, sound.appliedVolume[0]);
        assertTrue(sound.appliedMuted[1]);
        assertTrue(ScoreFormBase.formatMoney("元", 3000000).startsWith("$"));
        assertEquals("-$123", ScoreFormBase.formatMoney("\\", -12345));
        assertEquals(ScoreFormBase.formatMoney("万元", 30000) + ", " + ScoreFormBase.formatMoney("万元", 20000),
            ScoreFormBase.splitYenMarkup("<COKUYEN>3</COKUYEN>, <COKUYEN>2</COKUYEN>", null)[0]);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, game.activity.getRequestedOrientation());
        assertTrue(Input.getInstance().isCursorMode());
        game.play("key soft2");
        assertTrue(Engine.getInstance().getCurrentForm() instanceof ShopScreen);
        game.play("key soft2");
        assertTrue(Engine.getInstance().getCurrentForm() instanceof GameScreen);

        GameHarness next = new GameHarness();
        next.boot();
        assertEquals(4, state.clock.values[3]);
        assertEquals(0, state.clock.values[4]);
        assertEquals(1, state.clock.values[17]);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, next.activity.getRequestedOrientation());
        // The cursor mode belongs to the game and is saved with it; no game was saved yet.
        assertFalse(Input.getInstance().isCursorMode());
    }

}
