package app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import app.shop.BootForm;
import app.shop.Engine;
import app.view.Card;
import kairo.android.ui.Graphics;
import kairo.android.ui.IApplication;
import kairo.android.ui.Input;
import kairo.android.ui.MessageBox;

/**
 * The game's activity. It creates the framework's application and input objects and the form
 * manager, enters the boot form and runs the frame loop on the main looper, about 20 frames a
 * second: the current form's update, then every open form draws onto a bitmap of the game's
 * size, which the view scales onto the screen. Touches (in game pixels) go to the widget input
 * handler and keys to the framework's input.
 */
public class GameActivity extends Activity
{

    @Override
    protected void onCreate(Bundle state)
    {
        setTheme(android.R.style.Theme_Material_NoActionBar);
        super.onCreate(state);
        input = Input.getInstance();
        engine = Engine.getInstance();
        view = new GameView();
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        setContentView(view);
        view.requestFocus();
        // The game is laid out upright: that is the orientation its "fixed" setting restores.
        setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        resize(WIDTH, HEIGHT);
        MessageBox.host = boxes;
    }

    /**
     * The game starts when its window first has the focus: the boot form takes the place of any
     * forms left from an earlier start and the frame loop begins, so the data loads while frames
     * are drawn.
     */
    @Override
    public void onWindowFocusChanged(boolean focus)
    {
        super.onWindowFocusChanged(focus);
        if(!focus || started)
            return;
        started = true;
        engine.show(new BootForm());
        handler.post(frame);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        IApplication.getInstance().setForeground(true);
    }

    @Override
    protected void onPause()
    {
        IApplication.getInstance().setForeground(false);
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        handler.removeCallbacks(frame);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        int mask = maskOf(keyCode);
        if(mask == SOFT_LEFT || mask == SOFT_RIGHT)
            input.softKey(mask == SOFT_LEFT ? 0 : 1);
        else
        if(mask != 0)
            input.keyDown(mask);
        else
            return super.onKeyDown(keyCode, event);
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        int mask = maskOf(keyCode);
        if(mask == 0)
            return super.onKeyUp(keyCode, event);
        if(mask != SOFT_LEFT && mask != SOFT_RIGHT)
            input.keyUp(mask);
        return true;
    }

    /**
     * The game key of an Android key: the arrows and OK (NOTES "Input codes"); the menu and back
     * keys are the left and right soft keys, which are no key of the game's key state.
     */
    private static int maskOf(int keyCode)
    {
        switch(keyCode)
        {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return 0x10000;
            case KeyEvent.KEYCODE_DPAD_UP:
                return 0x20000;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return 0x40000;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return 0x80000;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                return 0x100000;
            case KeyEvent.KEYCODE_STAR:
                // Held on the boot error screen, sends the error to the support server.
                return 0x800;
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_SOFT_LEFT:
                return SOFT_LEFT;
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_SOFT_RIGHT:
                return SOFT_RIGHT;
        }
        return 0;
    }

    /**
     * Sets the game's size in game pixels and makes the bitmap it is drawn on.
     */
    private void resize(int w, int h)
    {
        IApplication.init(this, w, h);
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        graphics = new Graphics(new Canvas(bitmap));
        engine.refresh();
    }

    /**
     * Where the game pixel x, y is on the view: {x, y}.
     */
    public float[] toView(int x, int y)
    {
        view.place();
        return new float[] { view.target.left + (x + 0.5F) * view.target.width() / bitmap.getWidth(), view.target.top + (y + 0.5F) * view.target.height() / bitmap.getHeight() };
    }

    public View getView()
    {
        return view;
    }

    /**
     * The bitmap the game draws on, the last frame.
     */
    public Bitmap getScreen()
    {
        return bitmap;
    }

    private final Runnable frame = new Runnable()
    {

        public void run()
        {
            try
            {
                if(engine.update())
                {
                    engine.draw(graphics);
                    view.invalidate();
                    handler.postDelayed(this, 50L);
                    return;
                }
            }
            catch(Exception ex)
            {
                throw new RuntimeException(ex);
            }
            ended = true;
            if(boxesShown == 0)
                finish();
        }

    };

    /**
     * Shows the framework's message boxes (e.g. a load error before the game's art is loaded) as
     * dialogs on the UI thread; show() answers at once (OK, or No for a Yes/No box). When the game
     * has ended, the Activity closes once the last box is dismissed.
     */
    private final MessageBox.Host boxes = new MessageBox.Host()
    {

        public int show(final MessageBox box)
        {
            runOnUiThread(new Runnable()
            {

                public void run()
                {
                    boxesShown++;
                    AlertDialog dialog = new AlertDialog.Builder(GameActivity.this).setTitle(box.title).setMessage(box.message).setPositiveButton(android.R.string.ok, null).create();
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                    {

                        public void onDismiss(DialogInterface d)
                        {
                            if(--boxesShown == 0 && ended)
                                finish();
                        }

                    });
                    dialog.show();
                }

            });
            return box.style == 3 ? MessageBox.ANSWER_NO : MessageBox.ANSWER_OK;
        }

    };

    /**
     * Shows the game's bitmap scaled to the view, keeping its aspect, and reads touches back in
     * game pixels.
     */
    private final class GameView extends View
    {

        GameView()
        {
            super(GameActivity.this);
        }

        @Override
        protected void onDraw(Canvas canvas)
        {
            canvas.drawColor(0xff000000);
            place();
            canvas.drawBitmap(bitmap, null, target, null);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event)
        {
            place();
            int x = (int)((event.getX() - target.left) * bitmap.getWidth() / Math.max(1, target.width()));
            int y = (int)((event.getY() - target.top) * bitmap.getHeight() / Math.max(1, target.height()));
            switch(event.getActionMasked())
            {
                case MotionEvent.ACTION_DOWN:
                    Card.inputHandler.touchDown(x, y);
                    break;
                case MotionEvent.ACTION_MOVE:
                    Card.inputHandler.touchMove(x, y);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    Card.inputHandler.touchUp(x, y);
                    break;
            }
            return true;
        }

        private void place()
        {
            int w = Math.max(1, getWidth());
            int h = Math.max(1, getHeight());
            int scale = Math.max(1, Math.min(w / bitmap.getWidth(), h / bitmap.getHeight()));
            int sw = bitmap.getWidth() * scale;
            int sh = bitmap.getHeight() * scale;
            target.set((w - sw) / 2, (h - sh) / 2, (w - sw) / 2 + sw, (h - sh) / 2 + sh);
        }

        private final Rect target = new Rect();

    }

    /**
     * The game's size in game pixels: 240 wide as the forms are laid out, 320 high.
     */
    private static final int WIDTH = 240;
    private static final int SOFT_LEFT = 1;
    private static final int SOFT_RIGHT = 2;
    private static final int HEIGHT = 320;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean started;
    private boolean ended;
    private int boxesShown;
    private Engine engine;
    private Input input;
    private GameView view;
    private Bitmap bitmap;
    private Graphics graphics;

}
