package app;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import app.game.GameState;
import app.shop.BootForm;
import app.unit.Cell;
import app.shop.Engine;

/**
 * Starts the game in a Robolectric test and plays a script on it, one frame each 50 ms of the main
 * looper. Steps are separated by ';' or new lines, '#' starts a comment:
 *   wait N               N frames
 *   tap X Y              a touch at game pixel X, Y
 *   swipe X1 Y1 X2 Y2    a drag from X1, Y1 to X2, Y2 over 6 frames
 *   key NAME             left, up, right, down, ok, soft1 or soft2, held one frame
 *   shot NAME            writes target/shots/NAME.png of the game screen and prints the form
 */
public class GameHarness
{

    /**
     * Starts the game's Activity; the game starts when its window has the focus, as on a device. The
     * Activity of an earlier harness is closed first, as when the game is started again.
     */
    public GameHarness()
    {
        if(last != null)
            last.pause().stop().destroy();
        last = Robolectric.buildActivity(GameActivity.class).setup().windowFocusChanged(true);
        activity = last.get();
    }

    private static ActivityController<GameActivity> last;

    /** Deletes the saves (record store 0), so that the next start is a first start. */
    public static void clearSaves()
    {
        File dir = new File(System.getProperty("kairo.storage"));
        File files[] = dir.listFiles();
        if(files != null)
            for(File file : files)
                file.delete();
    }

    /**
     * Places a shelf on floor at column col, row 5, orders amount goods due in hours (as restocking
     * does), and sets the clock just before the store opens at 10:00.
     */
    public static Cell stockedShelfAtOpening(int floor, int col, int amount, int hours)
    {
        GameState game = GameState.getInstance();
        Cell shelf = game.floors[floor].place(game.fixtures[0], col, 5, 0);
        game.refresh();
        shelf.order(amount, hours);
        game.orders.addElement(shelf);
        game.state.values[7] = 10 * 3600 - 30;
        return shelf;
    }

    /** Runs frames until loading has finished (the current form is no longer BootForm). */
    public void boot()
    {
        for(int i = 0; i < 3000 && Engine.getInstance().getCurrentForm() instanceof BootForm; i++)
            frames(1);
        frames(2);
    }

    /** Plays the steps of a script. */
    public void play(String script)
        throws Exception
    {
        for(String line : script.split("[;\n]"))
        {
            int comment = line.indexOf('#');
            String step[] = (comment < 0 ? line : line.substring(0, comment)).trim().split("\\s+");
            if(step[0].length() > 0)
                play(step);
        }
    }

    private void play(String step[])
        throws Exception
    {
        System.out.println("step: " + String.join(" ", step));
        switch(step[0])
        {
            case "wait":
                frames(Integer.parseInt(step[1]));
                break;
            case "tap":
                touch(MotionEvent.ACTION_DOWN, step[1], step[2]);
                touch(MotionEvent.ACTION_UP, step[1], step[2]);
                frames(1);
                break;
            case "swipe":
                int x1 = Integer.parseInt(step[1]), y1 = Integer.parseInt(step[2]);
                int x2 = Integer.parseInt(step[3]), y2 = Integer.parseInt(step[4]);
                touch(MotionEvent.ACTION_DOWN, x1, y1);
                for(int i = 1; i <= 6; i++)
                {
                    frames(1);
                    touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 6, y1 + (y2 - y1) * i / 6);
                }
                touch(MotionEvent.ACTION_UP, x2, y2);
                frames(1);
                break;
            case "key":
                int code = keyCode(step[1]);
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                frames(1);
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
                frames(1);
                break;
            case "shot":
                shot(step[1]);
                break;
            default:
                throw new IllegalArgumentException("unknown step: " + step[0]);
        }
    }

    private static int keyCode(String name)
    {
        switch(name)
        {
            case "left":
                return KeyEvent.KEYCODE_DPAD_LEFT;
            case "up":
                return KeyEvent.KEYCODE_DPAD_UP;
            case "right":
                return KeyEvent.KEYCODE_DPAD_RIGHT;
            case "down":
                return KeyEvent.KEYCODE_DPAD_DOWN;
            case "ok":
                return KeyEvent.KEYCODE_DPAD_CENTER;
            case "soft1":
                return KeyEvent.KEYCODE_SOFT_LEFT;
            case "soft2":
                return KeyEvent.KEYCODE_SOFT_RIGHT;
        }
        throw new IllegalArgumentException("unknown key: " + name);
    }

    private void touch(int action, String x, String y)
    {
        touch(action, Integer.parseInt(x), Integer.parseInt(y));
    }

    private void touch(int action, int x, int y)
    {
        float at[] = activity.toView(x, y);
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, at[0], at[1], 0);
        View view = activity.getView();
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    public void frames(int n)
    {
        for(int i = 0; i < n && !activity.isFinishing(); i++)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    public void shot(String name)
        throws Exception
    {
        File dir = new File("target/shots");
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        Bitmap bitmap = activity.getScreen();
        try(FileOutputStream out = new FileOutputStream(file))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("shot " + file + ": " + Engine.getInstance().getCurrentForm());
    }

    public final GameActivity activity;

}
