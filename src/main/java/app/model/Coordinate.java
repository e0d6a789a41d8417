/*
 * Describes one entry parsed from a 24-field tab-separated row, with most values read once into
 * public fields. Only id, active and count go through load and save, so count starts at 0 and is
 * set only from saved state.
 */
package app.model;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import kairo.android.util.StreamUtil;

public final class Coordinate extends Entity
{
    public Coordinate()
    {
    }
    
    public Coordinate(String l)
    {
        String[] s = kairo.android.util.Texts.split(l, "\t", true);
        // Fields are taken by fixed position, so a row with fewer than 24 fields throws while
        // indexing s.
        id = Integer.parseInt(s[0]);
	tag = s[1];
	label = s[2];
        active = Integer.parseInt(s[3]) == 1;
	startValue = Integer.parseInt(s[4]);
	endValue = Integer.parseInt(s[5]);
	seatCount = Integer.parseInt(s[6]);
	timeLimit = Integer.parseInt(s[7]);
	reward = Integer.parseInt(s[8]);
	difficulty = Integer.parseInt(s[9]);
        
        // ranges holds fields 10 and 11 as a pair.
        this.ranges = new int[2];
	this.ranges[0] = Integer.parseInt(s[10]);
	this.ranges[1] = Integer.parseInt(s[11]);
	this.targetScore = Integer.parseInt(s[12]);
        this.stepCount = Integer.parseInt(s[13]);
        this.maxAttempts = Integer.parseInt(s[14]);
        this.penalty = Integer.parseInt(s[15]);
        this.bonusPoints = Integer.parseInt(s[16]);
        this.rewardBase = Integer.parseInt(s[17]);
        this.hintLevel = Integer.parseInt(s[18]);
        this.speed = Integer.parseInt(s[19]);
        this.frame = Integer.parseInt(s[20]);
        // Field 21 is a comma list of any length, so rewards matches the number of values given;
        // fields 22 and 23 follow it.
        String[] s2 = kairo.android.util.Texts.split(s[21], ",", true);
        this.rewards = new int[s2.length];
        for (int i = 0; i < s2.length; i++)
        {
            this.rewards[i] = Integer.parseInt(s2[i]);
        }
        this.finalScore = Integer.parseInt(s[22]);
	this.checkpoint = Integer.parseInt(s[23]);
    }

    public final void load(InputStream stream)
    {
	// Must read in the order save writes: id, then active, then count.
	this.id = StreamUtil.readInt(stream);
	this.active = StreamUtil.readBoolean(stream);
	this.count = StreamUtil.readInt(stream);
    }

    public final void save(OutputStream stream) throws IOException
    {
	StreamUtil.writeInt(stream, this.id);
	StreamUtil.writeBoolean(stream, this.active);
	StreamUtil.writeInt(stream, this.count);
    }

    private String tag;
    public String label;
    private boolean active;
    public int startValue;
    public int endValue;
    public int seatCount;
    public int timeLimit;
    public int reward;
    public int difficulty;
    public int count;
    private int checkpoint;
    public int targetScore;
    public int stepCount;
    public int maxAttempts;
    public int penalty;
    public int bonusPoints;
    public int rewardBase;
    public int hintLevel;
    public int speed;
    public int frame;
    public int[] rewards;
    public int finalScore;
    public int[] ranges;
    
    private static int[] levels = {4, 5, 6, 7, 8, 9, 10};
    private static int[] choices = {1, 3};
}
