// Stand-in for the maker's framework kairo.*: debug switches, drawing options and the error log.
package kairo.core.app;

public class DebugFlags
{
    /** The debug keys work only when this is on (System property kairo.debug=true). */
    public static boolean debugEnabled = Boolean.getBoolean("kairo.debug");
    public static boolean debugLog;
    public static boolean debugOverlay;
    public static boolean debugOverlayText;
    public static boolean debugPanel;
    public static boolean debugGrid;
    public static boolean eventsEnabled = true;
    public static long frameCounter;
    public static long frameCounterTotal;
    /** Option bits per group; all on at start. */
    public static final int[] options = { -1, -1, -1, -1, -1, -1, -1, -1 };
    /** The last error reported. */
    public static Throwable lastError;

    /** Whether every bit of bits is on in option group. */
    public static boolean isEnabled(int group, int bits)
    {
        return (options[group] & bits) == bits;
    }

    /** Logs an error the game caught and carried on from. */
    public static void report(Throwable error)
    {
        lastError = error;
        error.printStackTrace();
    }
}
