/*
 * Builds a combination from one tab-separated data row and applies it. applyEffect marks it
 * achieved and hands out the item stored in priority. applyTo stamps a product's index into the
 * trigger script before running it, so the same script serves any product.
 */
package app.model;

public final class Combination extends Entity
{
    public Combination()
    {
    }

    public Combination(String l)
    {
        String[] s = kairo.android.util.Texts.split(l, "\t", true);
        id = Integer.parseInt(s[0]);

        this.key = s[1];
        this.repeatable = Integer.parseInt(s[2]) == 1;

        this.text = s[3];
        this.priority = Integer.parseInt(s[4]);

        this.triggers = GameEvent.parseGrid(s[5]);

        // Field 6 holds rows split by commas and values split by carriage returns, so "1\r2,3"
        // yields {{1,2},{3}}; rows may differ in length.
        String[] s2 = kairo.android.util.Texts.split(s[6], ",", true);

        this.grid = new int[s2.length][];
        for (int i = 0; i < s2.length; i++)
        {
            String[] s3 = kairo.android.util.Texts.split(s2[i], "\r", true);
            this.grid[i] = new int[s3.length];
            for (int j = 0; j < s3.length; j++)
            {
                this.grid[i][j] = Integer.parseInt(s3[j]);
            }
        }
    }

    public final void applyEffect()
    {
        this.active = true;
        // A negative priority means no item is given.
        if (this.priority >= 0)
        {
            game.giveItem(this.priority);
        }
    }

    public final void applyTo(Product p, boolean l2)
    {
        if (p != null)
        {
            for (int i = 0; i < this.triggers.length; i++)
            {
                if (this.triggers[i].length >= 3)
                {
                    // Writes into the triggers array itself, so the last product's index stays
                    // there until the next call; rows shorter than three are left unchanged.
                    this.triggers[i][1] = p.index;
                }
            }

            game.runScript(this.triggers, null, null, 0, l2);
        }
    }

    public boolean visible = true;
    public String text;
    private String key;
    public boolean repeatable;
    /** Achieved: its effect has been given. */
    public boolean active;
    private int priority;
    private int[][] triggers;
    public int[][] grid;
}
