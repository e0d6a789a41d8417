package app.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.GameHarness;
import app.game.GameState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class BootTest
{

    @Test
    public void bootLoadsTheDataAndHandsOnToThePlayScreen()
    {
        GameHarness game = new GameHarness();
        game.boot();
        assertTrue(Engine.getInstance().getCurrentForm() instanceof GameScreen);
        assertEquals(24, GameState.getInstance().effects[24].kind);
    }

    @Test
    public void secondBootInTheSameProcess()
    {
        GameHarness game = new GameHarness();
        game.boot();
        assertTrue(Engine.getInstance().getCurrentForm() instanceof GameScreen);
    }

}
