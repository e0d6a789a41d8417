package app;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): runs the game and plays the script of the property script, or of the
 * file named by scriptFile (steps in GameHarness). With no script it boots, waits for loading to
 * finish and takes the shot "boot".
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(sdk = 35)
public class GameRunner
{

    @Test
    public void run()
        throws Exception
    {
        GameHarness harness = new GameHarness();
        String script = System.getProperty("script");
        if(System.getProperty("scriptFile") != null)
            script = new String(Files.readAllBytes(new File(System.getProperty("scriptFile")).toPath()), StandardCharsets.UTF_8);
        if(script == null || script.trim().length() == 0)
        {
            harness.boot();
            harness.shot("boot");
            return;
        }
        harness.play(script);
    }

}
