/*
 * Parses an event from a tab-separated row and rolls its random bonus. Both constructors create
 * one Random, shared by every instance, if none exists yet. load and save carry only id, enabled
 * and savedState.
 */
package app.model;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;
import kairo.android.util.StreamUtil;

public final class StageEvent extends Entity
{
    public StageEvent()
    {
        if (StageEvent.random == null)
        {
            StageEvent.random = new Random();
        }
    }

    public StageEvent(String l)
    {
        if (StageEvent.random == null)
        {
            StageEvent.random = new Random();
        }
        this.parse(l);
    }

    private void parse(String l)
    {
        String[] s = kairo.android.util.Texts.split(l, "\t", true);
        id = Integer.parseInt(s[0]);
        this.name = s[1];
        this.description = s[2];
        this.enabled = Integer.parseInt(s[3]) == 1;
        this.priority = Integer.parseInt(s[4]);

        // Field 5 is a comma list of any length; the fields after it sit at fixed positions,
        // ending with limit at field 18.
        String[] ls = kairo.android.util.Texts.split(s[5], ",", true);
        this.levels = new int[ls.length];
        for (int i = 0; i < ls.length; i++)
        {
            this.levels[i] = Integer.parseInt(ls[i]);
        }

        this.cooldown = Integer.parseInt(s[6]);
        this.bonus = Integer.parseInt(s[7]);
        this.chancePercent = Integer.parseInt(s[8]);
        this.baseWeight = Integer.parseInt(s[9]);
        // initialValue keeps a copy of the parsed baseWeight.
        this.initialValue = this.baseWeight;

        // Fields 10 to 17 fill the eight weights.
        int d = 10;
        this.weights = new int[8];
        for (int i = 0; i < this.weights.length; i++)
        {
            this.weights[i] = Integer.parseInt(s[d++]);
        }
        this.limit = Integer.parseInt(s[d]);
    }

    public final int rollBonus()
    {
        int r = 0;
        // A bonus of zero or less returns 0 without drawing from the shared Random.
        if (this.bonus > 0)
        {
            // The draw is taken modulo 100 after Math.abs, so chancePercent 25 pays the bonus on
            // about a quarter of the calls.
            if (Math.abs(StageEvent.random.nextInt()) % 100 < this.chancePercent)
            {
                r = this.bonus;
            }
            else
            {
                r = 0;
            }
        }
        else
        {
            r = 0;
        }
        return r;
    }

    public final void load(InputStream stream)
    {
        // Reads in the order save writes: id, enabled, savedState.
        this.id = StreamUtil.readInt(stream);
        this.enabled = StreamUtil.readBoolean(stream);
        this.savedState = StreamUtil.readInt(stream);
    }

    public final void save(OutputStream stream) throws IOException
    {
        StreamUtil.writeInt(stream, this.id);
        StreamUtil.writeBoolean(stream, this.enabled);
        StreamUtil.writeInt(stream, this.savedState);
    }

    public String name;
    private String description;
    public boolean enabled;
    private int priority;
    public int[] levels;
    public int cooldown;
    public int bonus;
    private int chancePercent;
    public int baseWeight;
    private int initialValue;
    public int[] weights;
    public int limit;

    private static Random random;
    public int savedState;

    public static int[][][] table = {
        {{6, 3}, {16, 8}, {26, 13}, {36, 18}, {46, 23}, {56, 28}, {66, 33}, {76, 38}},
        {{-4, 6}, {4, 11}, {14, 16}, {24, 21}, {34, 26}, {44, 31}, {54, 36}, {64, 41}},
        {{-14, 9}, {-4, 14}, {4, 19}, {14, 24}, {24, 29}, {34, 34}, {44, 39}, {54, 44}}
    };
}
