package app.shop;

import app.game.GameState;
import kairo.android.ui.IApplication;
import kairo.android.ui.Input;
import kairo.android.ui.Sound;

/**
 * Run once by BootForm after every table and sprite is loaded: builds the game from them (the
 * floors, the saved or a new game, and the play screen GameState.playScreen that BootForm shows
 * next), then puts the saved settings in force that otherwise only apply when changed: the
 * volumes (clock values 3 and 4, levels 0 to 5), the cursor mode (state value 1) and the turning
 * screen (clock value 16 at -1).
 */
public final class Initializer
{

    public static void init()
        throws Exception
    {
        GameState game = GameState.getInstance();
        game.startGame();
        Sound sound = Sound.getInstance();
        sound.setVolume(0, game.clock.values[3] * 51);
        sound.setMuted(0, game.clock.values[3] == 0);
        sound.setVolume(1, game.clock.values[4] * 51);
        sound.setMuted(1, game.clock.values[4] == 0);
        sound.apply();
        Input.getInstance().setCursorMode(game.state.values[1] == 1);
        if(game.clock.values[16] == -1)
            IApplication.getInstance().setOrientation(-1);
    }

}
