/*
 * Runs the startup screen and fills the shared GameState before play begins. initialize prepares a
 * save slot when none loads, loads the loading-screen sprite and starts a loader thread that runs
 * run on this form. run moves through a small state machine: 0, then optionally 1, then 2, where
 * it loads every text table and sprite. From there it may go to state 3 for a server request, and
 * finally to state 5. Any failed step records lastError and a message and switches to state 4.
 * onTick draws the panel for the current state, and update acts on it on the UI thread: it shows
 * the error in state 4 and chooses the play screen or an upgrade notice in state 5. The two
 * threads share state, progress, progressMax, waitTicks, animIndex, saveData and the error fields.
 */
package app.shop;

import app.game.GameState;
import app.model.Combination;
import app.model.Profile;
import app.model.StageEvent;
import app.model.Request;
import app.model.Effect;
import app.model.Fixture;
import app.model.GameEvent;
import app.model.Career;
import app.model.Talent;
import app.model.Trophy;
import app.model.FloorType;
import app.model.Product;
import app.model.Quest;
import app.model.Coordinate;
import app.model.Contest;
import app.model.Maker;
import app.unit.Assignment;
import app.unit.Cell;
import app.unit.RouteEdge;
import app.unit.ElevatorController;
import app.unit.RouteGraph;
import app.unit.RouteNode;
import app.unit.Room;
import app.unit.StateRecord;
import app.unit.Unit;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import kairo.android.form.Form;
import kairo.android.ui.Input;
import kairo.android.ui.Sprite;

/**
 * Is both the Form and the Runnable for its own loader thread, so run executes off the UI thread
 * while onTick and update keep drawing and polling.
 */
public final class BootForm extends Form
    implements Runnable
{

    public BootForm()
    {
        super(0);
    }

    // Keeps one instance of each screen and data class.
    private static void preload()
    {
        // The null test makes later calls do nothing, so the vector is filled at most once per
        // class load. Nothing in this class reads the elements back.
        if(preloaded == null)
        {
            preloaded = new Vector();
            preloaded.addElement(new ShopScreen());
            preloaded.addElement(new RankForm());
            preloaded.addElement(new Profile());
            preloaded.addElement(new Fixture());
            preloaded.addElement(new Product());
            preloaded.addElement(new Combination());
            preloaded.addElement(new Coordinate());
            preloaded.addElement(new kairo.android.ui.Component());
            preloaded.addElement(new GameEvent());
            preloaded.addElement(new FloorType());
            preloaded.addElement(new Effect());
            preloaded.addElement(new Career());
            preloaded.addElement(new Maker());
            preloaded.addElement(new Contest());
            preloaded.addElement(new Request());
            preloaded.addElement(new Quest());
            preloaded.addElement(new StageEvent());
            preloaded.addElement(new Talent());
            preloaded.addElement(new Trophy());
            preloaded.addElement(new Unit());
            preloaded.addElement(new Room());
            preloaded.addElement(new Cell());
            preloaded.addElement(new ElevatorController());
            preloaded.addElement(new StateRecord());
            preloaded.addElement(new RouteEdge());
            preloaded.addElement(new RouteGraph());
            preloaded.addElement(new RouteNode());
            preloaded.addElement(new Assignment());
        }
    }

    /**
     * i indexes stateLabels, which has seven rows (states 0 to 6); a larger value throws. Resetting
     * tick restarts the trailing-dot animation for the new state.
     */
    private void setState(int i)
    {
        // Every row of stateLabels is {0, 0}, so each state puts actionLabels[0] on both soft
        // keys.
        int labels[] = stateLabels[i];
        setSoftLabels(GameState.actionLabels[labels[0]], GameState.actionLabels[labels[1]]);
        state = i;
        tick = 0;
    }

    /**
     * Draws one loading panel in order: base image, optional bar, shadowed caption, then two
     * animated parts whose frames depend on whether run is in its final wait.
     */
    private void drawLoading(kairo.android.ui.Graphics g, String text, int value, int max)
    {
        // The modulo keeps the counter non-negative, so frameCount / 4 % 18 below always stays in
        // 0 to 17.
        frameCount = (frameCount + 1) % 0x7fffffff;
        spriteSheet.draw(g, 0.0F, 0.0F, 0);
        // A max of 0 hides the bar, which is how state 3 shows only its caption.
        if(max > 0)
        {
            spriteSheet.drawFrame(g, 78F, 128F, 1, 0);
            // The fill is scaled to a range of 1000: progress 15 of 30 gives 15 * 1000 / 30 = 500,
            // half the bar.
            GameState.drawRows(g, 78, 130, spriteSheet.parts[1], spriteSheet.images, 1, (value * 1000) / max, 1000);
        }
        // The light copy is drawn one pixel lower first and the dark copy over it, giving the
        // caption a drop shadow.
        g.setColor(kairo.android.ui.Graphics.rgb(154, 211, 223));
        g.drawString(text, 80F, 110F);
        g.setColor(kairo.android.ui.Graphics.rgb(17, 36, 115));
        g.drawString(text, 80F, 109F);
        // During run's wait, part 3 switches to frame 1 and part 2 freezes on animIndex. Otherwise
        // part 2 cycles through 18 frames, advancing one frame every 4 calls.
        if(waitTicks > 0)
        {
            spriteSheet.drawFrame(g, 55F, 120F, 3, 1);
            spriteSheet.drawFrame(g, 168F, 115F, 2, animIndex);
        } else
        {
            spriteSheet.drawFrame(g, 55F, 120F, 3, 0);
            spriteSheet.drawFrame(g, 168F, 115F, 2, frameCount / 4 % 18);
        }
    }

    @Override
    public final void onTick(kairo.android.ui.Graphics g)
    {
        // Redraws the whole screen each tick: a flat fill, a tiled backdrop from image 4, then the
        // panel for the current state inside a 240-pixel-tall area centred vertically.
        super.onTick(g);
        g.setColor(kairo.android.ui.Graphics.rgb(251, 208, 219));
        g.fillRect(0.0F, 0.0F, ScreenSize.getWidth(), ScreenSize.getHeight());
        // Element 2 of frame 0's data of part 4 is used as the horizontal step between backdrop
        // columns.
        short tileBounds[] = spriteSheet.parts[4].getFrameData(0);
        for(int i = 0; i < ScreenSize.getWidth(); i += tileBounds[2])
        {
            // Each column draws three strips of image 4: one translated 141 pixels up from the
            // bottom, one clipped to the upper half of the screen, and one translated to 20 pixels
            // above the middle. The translation is reset before the clipped strip so that strip
            // starts at the top.
            g.setTranslate(0, ScreenSize.getHeight() - 141);
            g.drawRegion(spriteSheet.images[4], i, 0.0F, 0, 189, 20, 141);
            g.setTranslate(0, 0);
            g.setClip(0.0F, 0.0F, ScreenSize.getWidth(), ScreenSize.getHeight() / 2);
            g.drawRegion(spriteSheet.images[4], i, 0.0F, 0, 0, 20, 148);
            g.clearClip();
            g.setTranslate(0, ScreenSize.getHeight() / 2 - 20);
            g.drawRegion(spriteSheet.images[4], i, 0.0F, 0, 148, 20, 41);
        }

        // Centres the 240-pixel layout: a 320-pixel-tall screen gives (320 - 240) / 2 = 40, and
        // all panel coordinates below are relative to that offset.
        g.setTranslate(0, (ScreenSize.getHeight() - 240) / 2);
        // State 0 lasts only until run's first check, so it shows the backdrop alone.
        if(state == 0);
        else
        if(state == 1)
        {
            String s = "\u521D\u6B21\u542F\u52A8\u4E2D";
            // tick runs 0 to 15, so one dot is added per 4 ticks past 4: tick 5 gives one dot, 9
            // gives two, and 13 to 15 give three.
            for(int k = 4; k < tick; k += 4)
                s = s + ".";

            drawLoading(g, s, progress, progressMax);
        } else
        if(state == 3)
        {
            String s1 = "\u8BA4\u8BC1\u4E2D";
            int l = 4;
            while(l < tick) 
            {
                // While run is in its final wait no dots are added, so the caption stops animating
                // along with the sprites.
                if(waitTicks != 0)
                    break;
                s1 = s1 + ".";
                l += 4;
            }
            drawLoading(g, s1, 0, 0);
        } else
        if(state == 5)
            drawLoading(g, "", progress, progressMax);
        else
        {
            // Covers states 2, 4 and 6, so in state 4 the bar stays where loading stopped.
            String s2 = "\u793A\u4F8B\u5DE5\u4F5C\u5BA4\u51FA\u54C1";
            int i1 = 4;
            while(i1 < tick) 
            {
                if(waitTicks != 0)
                    break;
                s2 = s2 + ".";
                i1 += 4;
            }
            drawLoading(g, s2, progress, progressMax);
        }
    }

    @Override
    public final boolean initialize()
    {
        // Fetches the singletons that run and update depend on before the thread exists.
        super.initialize();
        game = GameState.getInstance();
        input = Input.getInstance();
        flow = Engine.getInstance();
        input.reset();
        // When loadSave fails, record store 0 gets five records, passing 10240 for the first and
        // 92160 for each of the other four, and then initSaveSlot and flush are called on the
        // game.
        if(!game.loadSave())
        {
            try
            {
                kairo.android.platform.RecordStore saveSlot = kairo.android.platform.RecordStore.open(0);
                saveSlot.addRecord(10240);
                saveSlot.addRecord(92160);
                saveSlot.addRecord(92160);
                saveSlot.addRecord(92160);
                saveSlot.addRecord(92160);
            }
            finally
            {
            }
            game.initSaveSlot();
            game.flush();
        }
        input.clearKeys();
        input.clearTouches();
        spriteSheet = new Sprite();
        // Only the loading screen uses this sheet; the game sprites come later from record store
        // 1.
        spriteSheet.load(kairo.android.system.Assets.read("load.dat"));
        frameCount = 0;
        waitTicks = 0;
        // Must precede starting the thread, because run branches on state 0 first.
        setState(0);
        errorMessage = null;
        saveData = null;
        // The thread is started last, so every field run reads is already set; run clears this
        // reference in its finally block.
        loaderThread = new Thread(this);
        loaderThread.start();
        return true;
    }

    @Override
    public final boolean update()
        throws IOException, InterruptedException
    {
        // The flag comes from the engine call in states 4 and 6 and stays true in every other
        // state.
        boolean flag = true;
        super.update();
        // Key code 2 toggles the global debug log flag on each press.
        if(input.isPressed(2))
            kairo.core.app.DebugFlags.debugLog = !kairo.core.app.DebugFlags.debugLog;
        // Wrapping at 16 bounds the caption dots in onTick to three.
        tick = (tick + 1) % 16;
        if(state == 4)
        {
            // errorScreen is null only on the first error frame. After the error screen is entered,
            // later frames just step the engine, and holding key 0x800 uploads the stored
            // exception text.
            if(errorScreen != null)
            {
                // Held keys are tested, not presses, so the report is uploaded again on every
                // frame while key 0x800 stays down.
                if((input.getHeldKeys() & 0x800) != 0)
                    game.upload("ERR[" + lastError + "]");
                flag = flow.step();
            } else
            {
                // A null uiSprite means that sprite was never created, so only a plain message box
                // is available. Otherwise the error text is shown as a ShopScreen.
                if(game.uiSprite == null)
                {
                    if(kairo.android.platform.Platform.getState() == -1)
                    {
                        // errorMessage is the text set by whichever catch block in run switched to
                        // state 4.
                        kairo.android.ui.MessageBox dlg = new kairo.android.ui.MessageBox(0, "\u9519\u8BEF");
                        dlg.setMessage(errorMessage);
                        dlg.show();
                    } else
                    {
                        kairo.android.ui.MessageBox dlg = new kairo.android.ui.MessageBox(0, "\u9519\u8BEF");
                        dlg.setMessage(errorMessage);
                        dlg.show();
                    }
                    flag = flow.step();
                } else
                {
                    // Once entered, errorScreen is non-null, so later frames take the branch above
                    // and only step the engine.
                    errorScreen = ShopScreen.createFromText(errorMessage);
                    flag = flow.enter(errorScreen);
                }
            }
        } else
        if(state == 6)
            flag = flow.step();
        else
        {
            // State 5 is set only after run's final wait, so saveData no longer changes here. It
            // is null when no version request ran this boot.
            if(state == 5)
                if(saveData == null)
                {
                    flow.show(game.playScreen);
                } else
                {
                    // The second newline-separated field of the reply is compared as a number. A
                    // value of 101 sets the countdown to 1 and enters the upgrade notice; a value
                    // of 100 or less goes straight to playScreen.
                    String sv = new String(saveData);
                    String items[] = kairo.android.util.Texts.split(sv, "\n");
                    if(Integer.parseInt(items[1]) > 100)
                    {
                        // A countdown of 1 makes the next boot decrement it to 0 in run and repeat
                        // the state 3 request.
                        game.clock.values[5] = 1;
                        game.flush();
                        flow.enter(ShopScreen.createFromText("\u5E94\u7528\u8F6F\u4EF6\u8FDB\u884C\u5347\u7EA7"));
                        // State 6 only steps the engine, so this upgrade branch runs once.
                        setState(6);
                    } else
                    {
                        flow.show(game.playScreen);
                    }
                }
            // The 50 ms pause runs in every state except 4 and 6, including the frames spent
            // waiting for the loader.
            Thread.sleep(50L);
        }
        return flag;
    }

    @Override
    public final boolean canExit()
    {
        return super.canExit();
    }

    @Override
    public final boolean onDestroy()
    {
        super.onDestroy();
        // Releases only the loading sheet; the sprites loaded into GameState are left untouched.
        if(spriteSheet != null)
            spriteSheet.dispose();
        spriteSheet = null;
        return true;
    }

    @Override
    public final void run()
    {
        // Runs on the loader thread, so constructing the preloaded instances does not block
        // drawing.
        preload();
        // With progressMax at 0, onTick draws no bar until state 2 sets the range.
        progressMax = 0;
        progress = 0;
        try
        {
            if(state == 0)
            {
                try
                {
                    // The value is raised to at least 100 and saved only when it was lower, so
                    // later boots write nothing here.
                    if(game.clock.values[0] < 100)
                    {
                        game.clock.values[0] = 100;
                        game.flush();
                    }
                    // A clear flag leads to state 1 and a set one straight to 2. Both reach the
                    // loading stage, because state 1 only moves on to 2.
                    if(!kairo.android.util.Bits.isSet(game.clock.values[1], 1))
                    {
                        setState(1);
                    } else
                    {
                        setState(2);
                    }
                }
                catch(Exception ex)
                {
                    lastError = ex;
                    errorMessage = "\u8BFB\u5165\u5931\u8D25\u4E86";
                    setState(4);
                    return;
                }
            }
            // The stages are separate if tests on state rather than an else chain, so a stage that
            // sets the next state lets the following test run in this same call.
            if(state == 1)
                try
                {
                    setState(2);
                }
                catch(Exception ex)
                {
                    lastError = ex;
                    errorMessage = GameState.getNetworkHint();
                    setState(4);
                    return;
                }
            if(state == 2)
            {
                try
                {
                    // progressMax matches the 30 progress++ steps below: 22 while the archive is
                    // read and 8 for the sprites, so a full load ends at 30 of 30.
                    progressMax = 30;
                    progress = 0;
                    if(game.uiSprite != null)
                        game.uiSprite.dispose();
                    // Record 0 of store 1 holds the archive of text tables; other records of the
                    // same store are read as sprite data after the archive closes.
                    kairo.android.platform.RecordStore store = kairo.android.platform.RecordStore.open(1);
                    byte data[] = store.getRecord(0);
                    progress++;
                    kairo.android.util.Archive archive = null;
                    try
                    {
                        archive = new kairo.android.util.Archive(data);
                        String sv;
                        InputStream in = null;
                        // Each stream is closed in its own finally, so a parse error still
                        // releases it before the exception reaches the catch that sets state 4.
                        try
                        {
                            in = archive.open("manual.txt");
                            data = kairo.android.util.StreamUtil.readAll(in);
                            // manual.txt is split on | into one string per page, kept in file
                            // order.
                            game.manualPages = kairo.android.util.Texts.split(new String(data), "|");
                        }
                        finally
                        {
                            if(in != null)
                                in.close();
                            in = null;
                        }
                        progress++;
                        try
                        {
                            in = archive.open("talk.txt");
                            data = kairo.android.util.StreamUtil.readAll(in);
                            sv = new String(data);
                            // Entries are split on |, and each entry on ~ into id and text. A
                            // first pass finds the largest id so the table can be indexed
                            // directly: 0~a|3~b gives length 4 with slots 1 and 2 null, and a
                            // repeated id keeps the later text.
                            String talks[] = kairo.android.util.Texts.split(sv, "|");
                            String talkFields[][] = new String[talks.length][];
                            int max = -1;
                            for(int i = 0; i < talkFields.length; i++)
                            {
                                talkFields[i] = kairo.android.util.Texts.split(talks[i], "~");
                                // A non-numeric id throws NumberFormatException, which aborts the
                                // whole load into state 4.
                                int id = Integer.parseInt(talkFields[i][0]);
                                if(max < id)
                                    max = id;
                            }

                            GameState.talkLines = new String[max + 1];
                            for(int i = 0; i < talkFields.length; i++)
                            {
                                int id = Integer.parseInt(talkFields[i][0]);
                                GameState.talkLines[id] = talkFields[i][1];
                            }

                        }
                        finally
                        {
                            if(in != null)
                                in.close();
                            in = null;
                        }
                        progress++;
                        try
                        {
                            in = archive.open("news.txt");
                            data = kairo.android.util.StreamUtil.readAll(in);
                            sv = new String(data);
                            // Uses the same two-pass id indexing, but splits each entry on tab
                            // into four fields: id, integer bonus id, issue name and label, stored
                            // in three parallel arrays of length max id + 1.
                            String news[] = kairo.android.util.Texts.split(sv, "|");
                            String newsFields[][] = new String[news.length][];
                            int max = -1;
                            for(int i = 0; i < newsFields.length; i++)
                            {
                                newsFields[i] = kairo.android.util.Texts.split(news[i], "\t");
                                int id = Integer.parseInt(newsFields[i][0]);
                                if(max < id)
                                    max = id;
                            }

                            game.bonusIds = new int[max + 1];
                            game.issueNames = new String[max + 1];
                            game.newsLabels = new String[max + 1];
                            for(int i = 0; i < newsFields.length; i++)
                            {
                                int id = Integer.parseInt(newsFields[i][0]);
                                game.bonusIds[id] = Integer.parseInt(newsFields[i][1]);
                                game.issueNames[id] = newsFields[i][2];
                                game.newsLabels[id] = newsFields[i][3];
                            }

                        }
                        finally
                        {
                            if(in != null)
                                in.close();
                            in = null;
                        }
                        progress++;
                        try
                        {
                            in = archive.open("strtbl.txt");
                            data = kairo.android.util.StreamUtil.readAll(in);
                            sv = new String(data);
                            // The whole string table goes to GameEvent.setLines before events.txt
                            // is parsed into GameEvent objects.
                            GameEvent.setLines(sv);
                        }
                        finally
                        {
                            if(in != null)
                                in.close();
                            in = null;
                        }
                        progress++;
                        String events[] = kairo.android.util.Texts.readLines(archive, "events.txt");
                        Vector plainEvents = new Vector();
                        Vector conditionalEvents = new Vector();
                        for(int i = 0; i < events.length; i++)
                        {
                            GameEvent event = new GameEvent(events[i]);
                            // Events with no conditions go to slots and all others to frames. File order
                            // is kept until indexById reorders each array.
                            if(event.conditions.length == 0)
                                plainEvents.addElement(event);
                            else
                                conditionalEvents.addElement(event);
                        }

                        // The vectors are copied into arrays because indexById takes and returns
                        // an array.
                        game.conditionalEvents = new GameEvent[conditionalEvents.size()];
                        for(int i = 0; i < conditionalEvents.size(); i++)
                        {
                            game.conditionalEvents[i] = (GameEvent)conditionalEvents.elementAt(i);
                        }

                        game.plainEvents = new GameEvent[plainEvents.size()];
                        for(int i = 0; i < plainEvents.size(); i++)
                        {
                            game.plainEvents[i] = (GameEvent)plainEvents.elementAt(i);
                        }

                        // The result is cast back to GameEvent[], so indexById must return that
                        // array type or the cast throws and loading fails.
                        game.conditionalEvents = (GameEvent[])GameState.indexById(game.conditionalEvents);
                        game.plainEvents = (GameEvent[])GameState.indexById(game.plainEvents);
                        progress++;
                        String requests[] = kairo.android.util.Texts.readLines(archive, "request.txt");
                        // This table and those that follow it keep one object per line in file
                        // order; characters, clothes and chips are the exceptions.
                        game.requests = new Request[requests.length];
                        for(int i = 0; i < requests.length; i++)
                            game.requests[i] = new Request(requests[i]);

                        progress++;
                        String rankings[] = kairo.android.util.Texts.readLines(archive, "ranking.txt");
                        game.contests = new Contest[rankings.length];
                        for(int i = 0; i < rankings.length; i++)
                            game.contests[i] = new Contest(rankings[i]);

                        progress++;
                        String stages[] = kairo.android.util.Texts.readLines(archive, "stage.txt");
                        game.stageEvents = new StageEvent[stages.length];
                        for(int i = 0; i < stages.length; i++)
                            game.stageEvents[i] = new StageEvent(stages[i]);

                        progress++;
                        String makers[] = kairo.android.util.Texts.readLines(archive, "maker.txt");
                        game.makers = new Maker[makers.length];
                        for(int i = 0; i < makers.length; i++)
                            game.makers[i] = new Maker(makers[i]);

                        progress++;
                        String jobs[] = kairo.android.util.Texts.readLines(archive, "job.txt");
                        game.careers = new Career[jobs.length];
                        for(int i = 0; i < jobs.length; i++)
                            game.careers[i] = new Career(jobs[i]);

                        progress++;
                        String coordinates[] = kairo.android.util.Texts.readLines(archive, "coordinate.txt");
                        game.coordinates = new Coordinate[coordinates.length];
                        for(int i = 0; i < coordinates.length; i++)
                            game.coordinates[i] = new Coordinate(coordinates[i]);

                        progress++;
                        String trophies[] = kairo.android.util.Texts.readLines(archive, "trophy.txt");
                        game.trophies = new Trophy[trophies.length];
                        for(int i = 0; i < trophies.length; i++)
                            game.trophies[i] = new Trophy(trophies[i]);

                        progress++;
                        String shop_events[] = kairo.android.util.Texts.readLines(archive, "shop_event.txt");
                        game.shopEvents = new Quest[shop_events.length];
                        for(int i = 0; i < shop_events.length; i++)
                            game.shopEvents[i] = new Quest(shop_events[i]);

                        progress++;
                        String floors[] = kairo.android.util.Texts.readLines(archive, "floor.txt");
                        game.floorTypes = new FloorType[floors.length];
                        for(int i = 0; i < floors.length; i++)
                            game.floorTypes[i] = new FloorType(floors[i]);

                        progress++;
                        String items[] = kairo.android.util.Texts.readLines(archive, "item.txt");
                        game.items = new Effect[items.length];
                        for(int i = 0; i < items.length; i++)
                            game.items[i] = new Effect(items[i]);

                        progress++;
                        String talents[] = kairo.android.util.Texts.readLines(archive, "talent.txt");
                        game.talents = new Talent[talents.length];
                        for(int i = 0; i < talents.length; i++)
                            game.talents[i] = new Talent(talents[i]);

                        progress++;
                        String characters[] = kairo.android.util.Texts.readLines(archive, "character.txt");
                        // Characters are stored at their parsed typeId, not in line order. Each
                        // typeId must lie in 0 to line count - 1 or the store throws and loading
                        // fails, and a duplicated typeId leaves some slot null.
                        game.characters = new Profile[characters.length];
                        for(int i = 0; i < game.characters.length; i++)
                        {
                            Profile character = new Profile(characters[i]);
                            game.characters[character.typeId] = character;
                        }

                        progress++;
                        String clothes[] = kairo.android.util.Texts.readLines(archive, "clothes.txt");
                        // Same rule as characters, keyed by the parsed index.
                        game.products = new Product[clothes.length];
                        for(int i = 0; i < game.products.length; i++)
                        {
                            Product outfit = new Product(clothes[i]);
                            game.products[outfit.index] = outfit;
                        }

                        progress++;
                        String combinations[] = kairo.android.util.Texts.readLines(archive, "combination.txt");
                        game.combinations = new Combination[combinations.length];
                        for(int i = 0; i < combinations.length; i++)
                            game.combinations[i] = new Combination(combinations[i]);

                        progress++;
                        String chips[] = kairo.android.util.Texts.readLines(archive, "chips.txt");
                        // Same rule again, keyed by the parsed kind.
                        game.fixtures = new Fixture[chips.length];
                        for(int i = 0; i < game.fixtures.length; i++)
                        {
                            Fixture chip = new Fixture(chips[i]);
                            game.fixtures[chip.kind] = chip;
                        }

                        progress++;
                        try
                        {
                            in = archive.open("evtmsgs.txt");
                            data = kairo.android.util.StreamUtil.readAll(in);
                            sv = new String(data);
                            // Uses the same | and ~ layout and two-pass id indexing as talk.txt.
                            String messages[] = kairo.android.util.Texts.split(sv, "|");
                            String messageFields[][] = new String[messages.length][];
                            int max = -1;
                            for(int i = 0; i < messageFields.length; i++)
                            {
                                messageFields[i] = kairo.android.util.Texts.split(messages[i], "~");
                                int id = Integer.parseInt(messageFields[i][0]);
                                if(max < id)
                                    max = id;
                            }

                            game.eventMessages = new String[max + 1];
                            for(int i = 0; i < messageFields.length; i++)
                            {
                                int id = Integer.parseInt(messageFields[i][0]);
                                game.eventMessages[id] = messageFields[i][1];
                            }

                        }
                        finally
                        {
                            if(in != null)
                                in.close();
                            in = null;
                        }
                        progress++;
                    }
                    finally
                    {
                        // The archive is closed even when parsing throws, before the outer catch
                        // reports the failure.
                        if(archive != null)
                            archive.close();
                        archive = null;
                    }
                    if(game.uiSprite != null)
                        game.uiSprite.dispose();
                    // Each sprite follows the same steps: dispose any previous one, create a new
                    // Sprite and load it from one record of store 1. A second load therefore
                    // replaces the old sprites after disposing them.
                    game.uiSprite = new Sprite();
                    data = kairo.android.platform.RecordStore.read(1, 1);
                    game.uiSprite.load(data);
                    progress++;
                    if(game.backgroundSprite != null)
                        game.backgroundSprite.dispose();
                    game.backgroundSprite = new Sprite();
                    data = kairo.android.platform.RecordStore.read(1, 11);
                    game.backgroundSprite.load(data);
                    progress++;
                    if(game.fixtureSprite != null)
                        game.fixtureSprite.dispose();
                    game.fixtureSprite = new Sprite();
                    data = kairo.android.platform.RecordStore.read(1, 9);
                    game.fixtureSprite.load(data);
                    progress++;
                    if(game.personBackSprite != null)
                        game.personBackSprite.dispose();
                    game.personBackSprite = new Sprite();
                    data = kairo.android.platform.RecordStore.read(1, 3);
                    game.personBackSprite.load(data);
                    progress++;
                    if(game.personMiddleSprite != null)
                        game.personMiddleSprite.dispose();
                    game.personMiddleSprite = new Sprite();
                    data = kairo.android.platform.RecordStore.read(1, 2);
                    game.personMiddleSprite.load(data);
                    progress++;
                    if(game.personFrontSprite != null)
                        game.personFrontSprite.dispose();
                    game.personFrontSprite = new Sprite();
                    data = kairo.android.platform.RecordStore.read(1, 4);
                    game.personFrontSprite.load(data);
                    progress++;
                    if(game.textSprite != null)
                        game.textSprite.dispose();
                    game.textSprite = new Sprite();
                    data = kairo.android.platform.RecordStore.read(1, 8);
                    game.textSprite.load(data);
                    progress++;
                    if(game.overlaySprite != null)
                        game.overlaySprite.dispose();
                    // The overlay is loaded by asset name rather than from the record store.
                    game.overlaySprite = null;
                    game.overlaySprite = new Sprite();
                    game.overlaySprite.load(GameState.assetNames[1][14]);
                    // Layers listed in loopingOverlayParts get loop -1 and frame 0, and those in
                    // restingOverlayParts get frame 1.
                    for(int i = 0; i < GameState.loopingOverlayParts.length; i++)
                    {
                        game.overlaySprite.parts[GameState.loopingOverlayParts[i]].setLoop(-1);
                        game.overlaySprite.parts[GameState.loopingOverlayParts[i]].setFrame(0);
                    }

                    for(int i = 0; i < GameState.restingOverlayParts.length; i++)
                        game.overlaySprite.parts[GameState.restingOverlayParts[i]].setFrame(1);

                    progress++;
                    // Runs only after every table and sprite is in GameState.
                    Initializer.init();
                    // The vector is already set, so it stays empty here.
                    preloaded.removeAllElements();
                    preload();
                    // clock.values[5] counts boots down to the next version request. State 3
                    // resets it to 8, so after a request the eighth later boot reaches 0 and
                    // requests again.
                    game.clock.values[5]--;
                    game.flush();
                    // When the count runs out, the version check of state 3 runs before play.
                    if(game.clock.values[5] <= 0)
                        setState(3);
                }
                catch(Exception ex)
                {
                    lastError = ex;
                    errorMessage = "\u8BFB\u5165\u5931\u8D25\u4E86\u3002";
                    setState(4);
                    return;
                }
            }
            if(state == 3)
            {
                try
                {
                    // The reply is kept for update to read in state 5, and the countdown is reset
                    // only after the request returns.
                    saveData = GameState.buildRequest("-1", "0");
                    game.clock.values[5] = 8;
                    game.flush();
                }
                catch(Exception ex)
                {
                    lastError = ex;
                    // A failed request shows GameState.getNetworkHint instead of a fixed message.
                    errorMessage = GameState.getNetworkHint();
                    setState(4);
                    return;
                }
            }
            try
            {
                // Before handing over, the loader waits 5 steps of 50 ms while onTick freezes the
                // animation and the dots.
                waitTicks = 5;
                // Picks the last frame of the six-frame group part 2 is showing: frameCount 50
                // gives 50 / 4 % 18 = 12, then 12 / 6 = 2, then (2 + 1) * 6 - 1 = 17. The result
                // is always 5, 11 or 17.
                animIndex = (frameCount / 4 % 18 / 6 + 1) * 6 - 1;
                if(saveData != null)
                {
                    String sv = new String(saveData);
                    String items[] = kairo.android.util.Texts.split(sv, "\n");
                    // The same test as update's upgrade path skips the wait, and a reply too short
                    // or not numeric throws into the catch, which also skips it.
                    if(Integer.parseInt(items[1]) > 100)
                        waitTicks = 0;
                }
            }
            catch(Exception ex)
            {
                waitTicks = 0;
            }
            while(waitTicks > 0) 
            {
                try
                {
                    Thread.sleep(50L);
                }
                catch(InterruptedException ex) { }
                // The count drops even after an interrupted sleep, and key 0x100000 ends the wait
                // at once.
                waitTicks--;
                if(input.isPressed(0x100000))
                    waitTicks = 0;
            }
            // Handing over to update: state 5 decides between playScreen and the upgrade path.
            setState(5);
        }
        finally
        {
            // Cleared in finally, so the reference is null after success and after every early
            // return into state 4.
            loaderThread = null;
        }
    }

    @Override
    public final String toString()
    {
        // Gives, for example, BootForm:5 once loading has finished.
        return "BootForm:" + state;
    }

    /**
     * These fields are written by the loader thread and read by onTick and update on the UI
     * thread.
     */
    // The loader sets the state after the fields it hands on, so a UI thread that sees the new
    // state sees them too.
    private volatile int state;
    /**
     * Counts 0 to 15 in update and drives the caption dots in onTick.
     */
    private int tick;
    private Engine flow;
    private GameState game;
    private Sprite spriteSheet;
    private Input input;
    /**
     * Advanced by each drawLoading call and drives the part 2 animation.
     */
    private int frameCount;
    /**
     * Positive only during run's final wait. onTick uses it to freeze the animation and the dots.
     */
    private int waitTicks;
    /**
     * Frame shown for part 2 while waitTicks is positive.
     */
    private int animIndex;
    /**
     * Completed load steps out of progressMax; a progressMax of 0 hides the bar.
     */
    private int progress;
    private int progressMax;
    /**
     * Screen built from errorMessage on the first state 4 frame that finds a uiSprite.
     */
    private ShopScreen errorScreen;
    private Thread loaderThread;
    /**
     * Exception that led to state 4; its text is what key 0x800 uploads.
     */
    private Exception lastError;
    private String errorMessage;
    /**
     * Reply from the state 3 request, or null when no request ran this boot.
     */
    private byte saveData[];
    /**
     * Static, so it outlives single BootForm instances; preload fills it only while it is null.
     */
    private static Vector preloaded;
    /**
     * Pair of actionLabels indexes for each state 0 to 6, read by setState.
     */
    private static final int stateLabels[][] = {
        {
            0, 0
        }, {
            0, 0
        }, {
            0, 0
        }, {
            0, 0
        }, {
            0, 0
        }, {
            0, 0
        }, {
            0, 0
        }
    };

}
