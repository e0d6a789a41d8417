package app.unit;

import app.game.GameState;
import app.model.LevelConfig;
import java.io.IOException;
import java.io.InputStream;

/**
 * One talent of a character: its LevelConfig and how many points were put into it. Saved as two
 * bytes, the config id and the amount (Profile.writeState).
 */
public final class Assignment
{
    public LevelConfig config;
    public int amount;

    public Assignment()
    {
        this(null);
    }

    public Assignment(LevelConfig config)
    {
        this.config = config;
    }

    public final void read(InputStream in)
    {
        try
        {
            int id = (byte) in.read();
            amount = (byte) in.read();
            config = GameState.getInstance().dropArray[id];
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
    }
}
