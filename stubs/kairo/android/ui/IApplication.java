// Stand-in for the maker's framework kairo.*: the running application (context, screen, state).
package kairo.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import java.io.File;

/**
 * Entry points for the Activity: IApplication.init(context, width, height) once at start (and
 * again when the screen size changes), setForeground(true/false) from onResume/onPause.
 */
public class IApplication
{
    private static final IApplication instance = new IApplication();
    private Context context;
    private int width;
    private int height;
    private boolean foreground;
    private int defaultOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

    public static IApplication getInstance()
    {
        return instance;
    }

    /** Binds the framework to the app's Context and the size of the game's screen in pixels. */
    public static void init(Context context, int width, int height)
    {
        instance.context = context;
        instance.width = width;
        instance.height = height;
        if(context instanceof Activity)
            instance.defaultOrientation = ((Activity)context).getRequestedOrientation();
    }

    public Context getContext()
    {
        return context;
    }

    public int getWidth()
    {
        return width;
    }

    public int getHeight()
    {
        return height;
    }

    /** The app's private folder (the current directory before init). */
    public File getFilesDir()
    {
        return context == null ? new File(".") : context.getFilesDir();
    }

    public String getPackageName()
    {
        return context.getPackageName();
    }

    public void setForeground(boolean foreground)
    {
        this.foreground = foreground;
    }

    public boolean isForeground()
    {
        return foreground;
    }

    /** The orientation the Activity asked for when init ran. */
    public int getDefaultOrientation()
    {
        return defaultOrientation;
    }

    /** An ActivityInfo.SCREEN_ORIENTATION_* value; -1 lets the device choose. */
    public void setOrientation(int orientation)
    {
        if(context instanceof Activity)
            ((Activity)context).setRequestedOrientation(orientation);
    }

    /** Opens url in the app that handles it (ACTION_VIEW). */
    public static void openUrl(String url)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if(!(instance.context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        instance.context.startActivity(intent);
    }
}
