package app.unit;

import app.game.GameState;
import app.model.Talent;
import java.io.IOException;
import java.io.InputStream;

/**
 * One talent of a character: the Talent and how many points were put into it. Saved as two
 * bytes, the talent id and the points (Profile.writeState).
 */
public final class Assignment
{
    public Talent talent;
    public int points;

    public Assignment()
    {
        this(null);
    }

    public Assignment(Talent talent)
    {
        this.talent = talent;
    }

    public final void read(InputStream in)
    {
        try
        {
            int id = (byte) in.read();
            points = (byte) in.read();
            talent = GameState.getInstance().talents[id];
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
    }
}
