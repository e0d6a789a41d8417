package app.unit;

import app.game.GameState;
import app.model.Talent;
import java.io.IOException;
import java.io.InputStream;

/**
 * One talent of a character: its Talent and how many points were put into it. Saved as two
 * bytes, the config id and the amount (Profile.writeState).
 */
public final class Assignment
{
    public Talent config;
    public int amount;

    public Assignment()
    {
        this(null);
    }

    public Assignment(Talent config)
    {
        this.config = config;
    }

    public final void read(InputStream in)
    {
        try
        {
            int id = (byte) in.read();
            amount = (byte) in.read();
            config = GameState.getInstance().talents[id];
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
    }
}
