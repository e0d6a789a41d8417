// Stand-in for the maker's framework kairo.*: the soft-key bar under the game screen.
package kairo.android.ui;

/** The labels the two soft keys show; dirty tells the Activity to draw the bar again. */
public class Panel
{
    public String leftLabel;
    public String rightLabel;
    public boolean dirty = true;

    public void setDirty(boolean dirty)
    {
        this.dirty = dirty;
    }
}
