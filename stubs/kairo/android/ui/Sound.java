// Stand-in for the maker's framework kairo.*: sound channels (plain, records what is asked).
package kairo.android.ui;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Channel 0 music, 1 effects. Volumes (0..255) and mute are set, then apply() puts them in
 * force. play(id) records the request; nothing is heard, so nothing ends either: a sound asked
 * to play counts as playing from then on.
 */
public class Sound
{
    private static final Sound instance = new Sound();
    private final int[] volume = { 255, 255 };
    private final boolean[] muted = new boolean[2];
    public final int[] appliedVolume = { 255, 255 };
    public final boolean[] appliedMuted = new boolean[2];
    /** The last sound ids asked to play (at most HISTORY), oldest first. */
    public final ArrayList<Integer> played = new ArrayList<Integer>();
    public static final int HISTORY = 64;
    private final HashSet<Integer> started = new HashSet<Integer>();

    public static Sound getInstance()
    {
        return instance;
    }

    public void setVolume(int channel, int level)
    {
        volume[channel] = Math.max(0, Math.min(255, level));
    }

    public void setMuted(int channel, boolean mute)
    {
        muted[channel] = mute;
    }

    public void apply()
    {
        System.arraycopy(volume, 0, appliedVolume, 0, 2);
        System.arraycopy(muted, 0, appliedMuted, 0, 2);
    }

    public void play(int id)
    {
        if(played.size() == HISTORY)
            played.remove(0);
        played.add(id);
        started.add(id);
    }

    public boolean isPlaying(int id)
    {
        return started.contains(id);
    }
}
