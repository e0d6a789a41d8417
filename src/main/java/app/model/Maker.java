/*
 * Parses one maker from a tab-separated row and tracks its progress. activate moves it to a given
 * step, queues window 92 with its id and hands out the item stored for that step. Counters such as
 * streak and retries start at 0, while bestTime and bestScore start at Integer.MAX_VALUE.
 */
package app.model;

public final class Maker extends Entity
{
    public Maker()
    {
    }

    public Maker(String l)
    {
        String[] s = kairo.android.util.Texts.split(l, "\t", true);
        id = Integer.parseInt(s[0]);
        this.title = s[1];

        this.choices = new String[2];
        this.choices[0] = s[2];
        this.choices[1] = s[3];

        this.unlocked = Integer.parseInt(s[4]) == 1;
        this.completed = Integer.parseInt(s[5]) == 1;
        this.cost = Integer.parseInt(s[6]);
        this.duration = Integer.parseInt(s[7]);
        this.reward = Integer.parseInt(s[8]);
        this.chance = Integer.parseInt(s[9]);

        this.slots = new int[5];
        this.weights = new int[5];
        // Fields 10 to 19 alternate slot and weight, so slots[0] is field 10, weights[0] is field
        // 11 and weights[4] is field 19. The eight values after them run from field 20 to
        // customerIndex at field 27, so a row needs at least 28 fields.
        int j = 10;
        for (int i = 0; i < 5; i++)
        {
            this.slots[i] = Integer.parseInt(s[j++]);
            this.weights[i] = Integer.parseInt(s[j++]);
        }

        this.first = Integer.parseInt(s[j++]);
        this.second = Integer.parseInt(s[j++]);
        this.third = Integer.parseInt(s[j++]);
        this.fourth = Integer.parseInt(s[j++]);
        this.fifth = Integer.parseInt(s[j++]);
        this.windowId = Integer.parseInt(s[j++]);
        this.secondaryWindowId = Integer.parseInt(s[j++]);
        this.customerIndex = Integer.parseInt(s[j++]);

        this.step = 0;
        this.streak = 0;
        this.bestTime = Integer.MAX_VALUE;
        this.bestScore = Integer.MAX_VALUE;
        this.retries = 0;
    }

    public final void activate(int l)
    {
        this.step = l;
        game.queueWindow(92, null, new int[] {this.id});

        // l is 1-based, so it must be 1 to 5 or the lookup throws; a negative weight means no
        // item. The window is queued before the item is given.
        if (this.weights[this.step - 1] >= 0)
        {
            game.giveItem(this.weights[this.step - 1]);
        }
    }

    public int index;
    public String title;
    public boolean unlocked;
    public boolean completed;
    public int duration;
    public int step;
    /** Sales points of the maker's clothes; a level is reached once they pass slots[level]. */
    public int exp;
    public int cost;
    public int reward;
    public int chance;
    public int[] slots;
    public String[] choices;

    private int[] weights;
    public int first;
    public int second;
    public int third;
    public int fourth;
    public int fifth;
    public int streak;
    public int bestTime;
    public int bestScore;
    public int retries;
    public int attempts;
    public int hits;
    public int misses;
    public int round;
    /** 1 while a development runs (countdown days left), 2 when it is done. */
    public int status;
    public int countdown;
    /** Windows shown when it is the year's best seller (-1 none), with the customer that models for it. */
    public int windowId;
    public int secondaryWindowId;
    public int customerIndex;
}
