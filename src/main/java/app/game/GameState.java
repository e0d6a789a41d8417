package app.game;

import app.model.Combination;
import app.model.Profile;
import app.model.StageEvent;
import app.model.Effect;
import app.model.Request;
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
import app.shop.GameScreen;
import app.shop.ScoreFormBase;
import app.unit.Cell;
import app.unit.ElevatorController;
import app.unit.Room;
import app.unit.StateRecord;
import app.unit.Unit;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import kairo.android.ui.Graphics;
import kairo.android.ui.Image;
import kairo.android.ui.Sprite;
import kairo.android.ui.SpritePart;

/**
 * The one game-wide object: the system record (clock) and the running game's record (state), the
 * tables BootForm loads, the world of floors and units, money and ledger, the calendar and
 * weather, the message/notice queue the play screen shows, the condition and script interpreter
 * of the tables' rule grids, drawing helpers, random numbers and the calls to the support server.
 */
public final class GameState
{
    /** An int, a long and a String array saved together (the system record and a game record). */
    public static final class Record
    {
        public final int[] values;
        public final long[] longValues;
        public final String[] texts;

        Record(int ints, int longs, int strings)
        {
            values = new int[ints];
            longValues = new long[longs];
            texts = new String[strings];
        }

        void clear()
        {
            java.util.Arrays.fill(values, 0);
            java.util.Arrays.fill(longValues, 0L);
            java.util.Arrays.fill(texts, "");
        }
    }

    /**
     * A notice (evtmsgs.txt text by id) shown as a banner: hidden for start frames, then it slides
     * in, stays until frame end and slides out.
     */
    public static final class Notice
    {
        public int start;
        public int end;
        public String text;
        public final Motion banner = new Motion();

        Notice(String text)
        {
            this.text = text;
            end = 80;
        }

        /** The banner's motion: anchor 0 slides in, 1 stays, 8 slides out, 9 hidden; slide 0..12. */
        public final class Motion
        {
            public int anchor = 9;
            public int slide;
            private int tick;

            void restart()
            {
                tick = 0;
                slide = 0;
                anchor = start > 0 ? 9 : 0;
            }

            /** The banner band (24 high, 240 wide) at (x, y) with the notice text, which comes in from the right as slide goes 0..12. */
            public void draw(Graphics g, int x, int y, int slide)
            {
                g.setColor(Graphics.rgb(40, 40, 40));
                g.fillRect(x, y, 240, 24);
                g.setColor(Graphics.rgb(255, 255, 255));
                if(text != null)
                    g.drawString(text, x + 8 + (12 - slide) * 20, y + 5, 1);
            }

            public void animate()
            {
                tick++;
                if(tick < start)
                    return;
                if(tick < start + 12)
                {
                    anchor = 0;
                    slide = tick - start;
                }
                else if(tick < Math.max(end, start + 12))
                {
                    anchor = 1;
                    slide = 12;
                }
                else if(tick < Math.max(end, start + 12) + 12)
                {
                    anchor = 8;
                    slide = Math.max(end, start + 12) + 12 - tick;
                }
                else
                {
                    anchor = 9;
                    getInstance().noticeDone();
                }
            }
        }
    }

    /** A sound cue: the sound id played and the volume it fades between. */
    public static final class Cue
    {
        public final int id;
        public int fadeFrom;
        public int fadeTo;

        Cue(int id)
        {
            this.id = id;
            fadeFrom = 100;
            fadeTo = 100;
        }
    }

    /** How often a ranked measure was won (ranking.txt target), shown on the trophy list. */
    public static final class Rating
    {
        public boolean active;
        public int count;

        public void activate()
        {
            active = true;
        }

        public void increase(int amount)
        {
            count += amount;
        }
    }

    /** A line of the help bar: the evtmsgs id of its text, MAX_VALUE = none. */
    public static final class Help
    {
        public int textId;

        Help(int textId)
        {
            this.textId = textId;
        }
    }

    /** A marker blinking over one floor. */
    public static final class Beacon
    {
        public int floorIndex = -1;
        public int frame;
    }

    private static GameState instance;

    public static synchronized GameState getInstance()
    {
        if(instance == null)
            instance = new GameState();
        return instance;
    }

    private GameState()
    {
        clock = new Record(32, 4, 12);
        state = new Record(160, 64, 4);
        initSaveSlot();
        deviceId = Long.toHexString(new Random().nextLong() & 0xffffffffffffL);
        sounds = new Cue[24];
        for(int i = 0; i < sounds.length; i++)
            sounds[i] = new Cue(i);
        helpTexts = new Help[16];
        for(int i = 0; i < helpTexts.length; i++)
            helpTexts[i] = new Help(160 + i);
        currentHelp = new Help(Integer.MAX_VALUE);
    }

    // ---------------------------------------------------------------- records and saves

    public final Record clock;
    public final Record state;
    public String deviceId;

    /** SaveFile layout of a game save: format version, then the size of each section. */
    public static final int emptyItems = 2;
    public static final int intTable = 160;
    public static final int longTable = 64;
    public static final int stringTable = 4;
    public static final int byteTable = 4;

    /** Reads the system record (store 0, record 0); false when there is none or it is unreadable. */
    public boolean loadSave()
    {
        try
        {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(kairo.android.platform.RecordStore.open(0).getRecord(0)));
            if(in.readInt() != 0x53595330)
                return false;
            readRecord(in, clock);
            return true;
        }
        catch(Exception ex)
        {
            return false;
        }
    }

    /** The system record of a first start: middle volumes, no saves, no high scores, no error. */
    public void initSaveSlot()
    {
        clock.clear();
        clock.values[3] = 3;
        clock.values[4] = 3;
        clock.values[5] = 8;
        for(int i = 7; i <= 10; i++)
            clock.values[i] = -1;
        clock.values[16] = -1;
    }

    /** Writes the system record to store 0, record 0. */
    public void flush()
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(0x53595330);
            writeRecord(out, clock);
            kairo.android.platform.RecordStore.open(0).setRecord(0, bytes.toByteArray());
        }
        catch(IOException ex)
        {
            throw new RuntimeException(ex);
        }
    }

    private static void writeRecord(DataOutputStream out, Record r) throws IOException
    {
        out.writeShort(r.values.length);
        for(int i = 0; i < r.values.length; i++)
            out.writeInt(r.values[i]);
        out.writeShort(r.longValues.length);
        for(int i = 0; i < r.longValues.length; i++)
            out.writeLong(r.longValues[i]);
        out.writeShort(r.texts.length);
        for(int i = 0; i < r.texts.length; i++)
            out.writeUTF(r.texts[i] == null ? "" : r.texts[i]);
    }

    private static void readRecord(DataInputStream in, Record r) throws IOException
    {
        int n = in.readShort();
        for(int i = 0; i < n; i++)
            setIfRoom(r.values, i, in.readInt());
        n = in.readShort();
        for(int i = 0; i < n; i++)
        {
            long v = in.readLong();
            if(i < r.longValues.length)
                r.longValues[i] = v;
        }
        n = in.readShort();
        for(int i = 0; i < n; i++)
        {
            String s = in.readUTF();
            if(i < r.texts.length)
                r.texts[i] = s;
        }
    }

    private static void setIfRoom(int[] a, int i, int v)
    {
        if(i < a.length)
            a[i] = v;
    }

    /**
     * Saves the running game: the auto-save (true) goes by turns to record 3 or 4, over the older
     * of the two, a milestone save (false) to record 1. The slot's title, money and date go into
     * the system record as SaveForm lists them.
     */
    public void saveState(boolean auto)
    {
        int record = auto ? (clock.values[9] <= clock.values[10] ? 3 : 4) : 1;
        int slot = auto ? record - 3 : 0;
        try
        {
            kairo.android.util.SaveFile file = new kairo.android.util.SaveFile(emptyItems, intTable, longTable, stringTable, byteTable);
            System.arraycopy(state.values, 0, file.ints, 0, intTable);
            System.arraycopy(state.longValues, 0, file.longs, 0, longTable);
            System.arraycopy(state.texts, 0, file.strings, 0, stringTable);
            file.bytes[0] = writeLedger();
            file.bytes[1] = writeTables();
            file.bytes[2] = writeWorld();
            file.bytes[3] = writeUnits();
            kairo.android.platform.RecordStore.open(0).setRecord(record, file.toBytes());
            clock.texts[(auto ? 6 : 2) + slot] = state.texts[0];
            clock.texts[(auto ? 8 : 4) + slot] = String.valueOf(state.longValues[0]);
            clock.values[(auto ? 9 : 7) + slot] = state.values[4] * 100 * 100 + state.values[5] * 100 + state.values[6];
            if(isComplete() && clearScore() > clock.longValues[0])
            {
                clock.longValues[0] = clearScore();
                clock.texts[0] = state.texts[0];
            }
            flush();
        }
        catch(IOException ex)
        {
            clock.texts[10] = ex.toString();
        }
    }

    /** Reads a game save back; false when the record is empty or unreadable. */
    private boolean loadGame(int record)
    {
        try
        {
            kairo.android.util.SaveFile file = new kairo.android.util.SaveFile(emptyItems, intTable, longTable, stringTable, byteTable);
            file.load(kairo.android.platform.RecordStore.open(0).getRecord(record));
            System.arraycopy(file.ints, 0, state.values, 0, intTable);
            System.arraycopy(file.longs, 0, state.longValues, 0, longTable);
            System.arraycopy(file.strings, 0, state.texts, 0, stringTable);
            readLedger(file.bytes[0]);
            readTables(file.bytes[1]);
            readWorld(file.bytes[2]);
            readUnits(file.bytes[3]);
            return true;
        }
        catch(Exception ex)
        {
            return false;
        }
    }

    private byte[] writeLedger() throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for(int i = 0; i < 12; i++)
        {
            out.writeLong(monthlyNets[i]);
            out.writeInt(economyByMonth[i]);
            out.writeInt(weatherByMonth[i]);
        }
        out.writeShort(cleanlinessSamples.length);
        for(int i = 0; i < cleanlinessSamples.length; i++)
            out.writeInt(cleanlinessSamples[i]);
        out.writeShort(ratings.length);
        for(int i = 0; i < ratings.length; i++)
        {
            out.writeBoolean(ratings[i].active);
            out.writeInt(ratings[i].count);
        }
        out.writeShort(doneEvents.size());
        for(int i = 0; i < doneEvents.size(); i++)
            out.writeInt(((Integer)doneEvents.elementAt(i)).intValue());
        out.writeShort(messages.size());
        for(int i = 0; i < messages.size(); i++)
            out.writeUTF((String)messages.elementAt(i));
        out.writeLong(staffTalent);
        out.writeLong(displayCount);
        out.writeShort(adjustments.size());
        for(int i = 0; i < adjustments.size(); i++)
        {
            int[] a = (int[])adjustments.elementAt(i);
            out.writeInt(a[0]);
            out.writeInt(a[1]);
        }
        out.writeInt(buildRoomIndex);
        out.writeInt(buildTarget);
        out.writeInt(buildKind);
        out.writeInt(buildDays);
        out.writeBoolean(storeOpen);
        out.writeShort(windows.size());
        for(int i = 0; i < windows.size(); i++)
        {
            Object[] w = (Object[])windows.elementAt(i);
            int[] params = w[2] == null ? new int[0] : (int[])w[2];
            out.writeInt(((Integer)w[0]).intValue());
            out.writeBoolean(w[1] != null);
            if(w[1] != null)
                out.writeUTF((String)w[1]);
            out.writeShort(params.length);
            for(int j = 0; j < params.length; j++)
                out.writeInt(params[j]);
        }
        return bytes.toByteArray();
    }

    private void readLedger(byte[] data) throws IOException
    {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        for(int i = 0; i < 12; i++)
        {
            monthlyNets[i] = in.readLong();
            economyByMonth[i] = in.readInt();
            weatherByMonth[i] = in.readInt();
        }
        cleanlinessSamples = new int[in.readShort()];
        for(int i = 0; i < cleanlinessSamples.length; i++)
            cleanlinessSamples[i] = in.readInt();
        int n = in.readShort();
        for(int i = 0; i < n; i++)
        {
            boolean active = in.readBoolean();
            int count = in.readInt();
            if(i < ratings.length)
            {
                ratings[i].active = active;
                ratings[i].count = count;
            }
        }
        doneEvents.removeAllElements();
        for(int i = in.readShort(); i > 0; i--)
            doneEvents.addElement(Integer.valueOf(in.readInt()));
        messages.removeAllElements();
        messageInfo.removeAllElements();
        for(int i = in.readShort(); i > 0; i--)
            addMessage(in.readUTF());
        staffTalent = in.readLong();
        displayCount = in.readLong();
        adjustments.removeAllElements();
        for(int i = in.readShort(); i > 0; i--)
            adjustments.addElement(new int[] {in.readInt(), in.readInt()});
        buildRoomIndex = in.readInt();
        buildTarget = in.readInt();
        buildKind = in.readInt();
        buildDays = in.readInt();
        storeOpen = in.readBoolean();
        windows.removeAllElements();
        for(int i = in.readShort(); i > 0; i--)
        {
            Integer id = Integer.valueOf(in.readInt());
            String text = in.readBoolean() ? in.readUTF() : null;
            int[] params = new int[in.readShort()];
            for(int j = 0; j < params.length; j++)
                params[j] = in.readInt();
            windows.addElement(new Object[] {id, text, params});
        }
    }

    /** The changing state of every table row, in table order. */
    private byte[] writeTables() throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for(int i = 0; i < requests.length; i++)
            if(requests[i] != null)
                requests[i].writeState(out);
        for(int i = 0; i < contests.length; i++)
            if(contests[i] != null)
                contests[i].save(out);
        for(int i = 0; i < stageEvents.length; i++)
            if(stageEvents[i] != null)
                stageEvents[i].save(out);
        for(int i = 0; i < coordinates.length; i++)
            if(coordinates[i] != null)
                coordinates[i].save(out);
        for(int i = 0; i < floorTypes.length; i++)
            if(floorTypes[i] != null)
                floorTypes[i].write(out);
        for(int i = 0; i < items.length; i++)
            if(items[i] != null)
                items[i].writeState(out);
        for(int i = 0; i < products.length; i++)
            if(products[i] != null)
                products[i].write(out);
        for(int i = 0; i < fixtures.length; i++)
            if(fixtures[i] != null)
                fixtures[i].write(out);
        for(int i = 0; i < characters.length; i++)
            if(characters[i] != null)
                characters[i].writeState(out);
        DataOutputStream data = new DataOutputStream(out);
        for(int i = 0; i < shopEvents.length; i++)
        {
            data.writeInt(shopEvents[i].progress);
            data.writeInt(shopEvents[i].completions);
            data.writeInt(shopEvents[i].state);
        }
        for(int i = 0; i < trophies.length; i++)
            data.writeBoolean(trophies[i].enabled);
        for(int i = 0; i < combinations.length; i++)
            data.writeBoolean(combinations[i].active);
        data.flush();
        return out.toByteArray();
    }

    private void readTables(byte[] data) throws IOException
    {
        ByteArrayInputStream in = new ByteArrayInputStream(data);
        for(int i = 0; i < requests.length; i++)
            if(requests[i] != null)
                requests[i].readState(in);
        for(int i = 0; i < contests.length; i++)
            if(contests[i] != null)
                contests[i].load(in);
        for(int i = 0; i < stageEvents.length; i++)
            if(stageEvents[i] != null)
                stageEvents[i].load(in);
        for(int i = 0; i < coordinates.length; i++)
            if(coordinates[i] != null)
                coordinates[i].load(in);
        for(int i = 0; i < floorTypes.length; i++)
            if(floorTypes[i] != null)
                floorTypes[i].read(in);
        for(int i = 0; i < items.length; i++)
            if(items[i] != null)
                items[i].readState(in);
        for(int i = 0; i < products.length; i++)
            if(products[i] != null)
                products[i].read(in);
        for(int i = 0; i < fixtures.length; i++)
            if(fixtures[i] != null)
                fixtures[i].read(in);
        for(int i = 0; i < characters.length; i++)
            if(characters[i] != null)
                characters[i].readState(in);
        DataInputStream din = new DataInputStream(in);
        for(int i = 0; i < shopEvents.length; i++)
        {
            shopEvents[i].progress = din.readInt();
            shopEvents[i].completions = din.readInt();
            shopEvents[i].state = din.readInt();
        }
        for(int i = 0; i < trophies.length; i++)
            trophies[i].enabled = din.readBoolean();
        for(int i = 0; i < combinations.length; i++)
            combinations[i].active = din.readBoolean();
    }

    private byte[] writeWorld() throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for(int i = 0; i < floors.length; i++)
            floors[i].write(out);
        DataOutputStream data = new DataOutputStream(out);
        data.writeShort(scheduled.size());
        data.flush();
        for(int i = 0; i < scheduled.size(); i++)
            ((StateRecord)scheduled.elementAt(i)).write(out);
        return out.toByteArray();
    }

    private void readWorld(byte[] data) throws IOException
    {
        ByteArrayInputStream in = new ByteArrayInputStream(data);
        orders.removeAllElements();
        for(int i = 0; i < floors.length; i++)
            floors[i].read(in);
        scheduled.removeAllElements();
        for(int i = new DataInputStream(in).readShort(); i > 0; i--)
        {
            StateRecord record = new StateRecord();
            record.read(in);
            scheduled.addElement(record);
        }
        refresh();
    }

    /** Every unit, then the elevator (its riders are saved as indexes into units). */
    private byte[] writeUnits() throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        data.writeShort(units.size());
        data.flush();
        for(int i = 0; i < units.size(); i++)
            ((Unit)units.elementAt(i)).save(out);
        data.writeBoolean(lift != null);
        data.flush();
        if(lift != null)
            lift.write(out);
        return out.toByteArray();
    }

    private void readUnits(byte[] data) throws IOException
    {
        ByteArrayInputStream in = new ByteArrayInputStream(data);
        DataInputStream din = new DataInputStream(in);
        units.removeAllElements();
        customerList.removeAllElements();
        for(int i = din.readShort(); i > 0; i--)
        {
            Unit unit = new Unit();
            unit.load(in);
            units.addElement(unit);
        }
        for(int i = 0; i < units.size(); i++)
            registerUnit((Unit)units.elementAt(i));
        if(din.readBoolean() && lift != null)
            lift.read(in);
    }

    /**
     * Builds the world from the loaded tables and resumes the newest readable save (of equal dates
     * the milestone save, made after the auto-save of its day), or starts a new game; then creates
     * the play screen shown after boot.
     */
    public void startGame()
    {
        notices = new Notice[eventMessages.length];
        for(int i = 0; i < notices.length; i++)
            if(eventMessages[i] != null)
                notices[i] = new Notice(eventMessages[i]);
        newGame();
        int[] records = {3, 4, 1, 2};
        int[] dates = {clock.values[9], clock.values[10], clock.values[7], clock.values[8]};
        boolean loaded = false;
        while(!loaded)
        {
            int newest = -1;
            for(int i = 0; i < records.length; i++)
                if(dates[i] != -1 && (newest == -1 || dates[i] >= dates[newest]))
                    newest = i;
            if(newest == -1)
                break;
            dates[newest] = -1;
            loaded = loadGame(records[newest]);
            if(!loaded)
                newGame();
        }
        hireStaff(1);
        if(playScreen == null)
            playScreen = new GameScreen();
    }

    /** The staff characters (kind 4) walk in from the door to the floor's counter and serve there. */
    public void hireStaff(int floor)
    {
        Cell counter = floors[floor].counter;
        for(int i = 0, lane = 0; i < characters.length && counter != null && lane < counter.lanes.length && floors[floor].entrance != null; i++)
        {
            if(characters[i] == null || characters[i].kind != 4)
                continue;
            Unit unit = new Unit(characters[i]);
            unit.assignFloor(floor);
            unit.startShift(0, false);
            toCounter(unit, floor, lane++);
            staffByFloor[floor] = app.unit.ArrayUtils.append(staffByFloor[floor], unit);
        }
    }

    /** A staff member keeps a spot (lane) of its floor's counter and walks there to serve. */
    public void toCounter(Unit unit, int floor, int lane)
    {
        Cell counter = floors[floor].counter;
        if(counter == null || lane >= counter.lanes.length)
            return;
        if(!counter.lanes[lane].contains(unit))
            counter.lanes[lane].addElement(unit);
        unit.clearCommands();
        unit.appendCommand(26, floor, counter.col, counter.row);
        unit.enqueue(3);
    }

    private void newGame()
    {
        state.clear();
        state.values[5] = 3;
        state.values[7] = 9 * 3600;
        state.values[19] = -1;
        state.values[53] = -1;
        state.values[20] = 1;
        state.values[22] = 500;
        state.values[23] = 500;
        state.values[24] = 500;
        state.values[25] = 100;
        // The most pieces a shelf keeps after a delivery; more is paid back (the hourly deliveries).
        state.values[37] = 100;
        state.values[40] = 2;
        state.values[21] = -1;
        state.longValues[0] = 3000000L;
        state.texts[0] = "\u6211\u7684\u5546\u573A";
        noteFunds();
        floors = new Room[8];
        for(int i = 0; i < floors.length; i++)
        {
            floors[i] = new Room(i, i < floorTypes.length ? floorTypes[i].id : 0);
            floors[i].unlocked = i <= 2;
            floors[i].built = i == 1;
        }
        if(fixtures.length > 36 && fixtures[Room.DOOR] != null && fixtures[36] != null)
        {
            floors[1].place(fixtures[Room.DOOR], 7, 4, 1);
            // the store opens with its register set up, so its staff can take their place at it
            floors[1].place(fixtures[36], 4, 3, 0).setTimer(0);
        }
        staffByFloor = new Unit[8][0];
        counterGrid = new Unit[8][0];
        attendants = new Unit[8];
        activeCounts = new int[8];
        roomCategoryTotals = new int[8][8];
        destinations = new Vector[8];
        elevators = new Vector[8];
        registers = new Vector[8];
        floorRooms = new Vector[8];
        for(int i = 0; i < 8; i++)
        {
            destinations[i] = new Vector();
            elevators[i] = new Vector();
            registers[i] = new Vector();
            floorRooms[i] = new Vector();
        }
        ratings = new Rating[8];
        for(int i = 0; i < ratings.length; i++)
            ratings[i] = new Rating();
        indexMap = new int[8];
        customerRates = new int[8];
        atValues = new int[8];
        countByKind = new int[8];
        frameFlags = new boolean[8];
        categoryTotals = new int[8];
        passersBy = new Unit[24];
        for(int i = 0; i < passersBy.length; i++)
            passersBy[i] = new Unit();
        monthlyNets = new long[12];
        economyByMonth = new int[12];
        weatherByMonth = new int[12];
        drawEconomy(0);
        drawWeather(0);
        cleanlinessSamples = new int[] {100};
        staffTalent = 0;
        displayCount = 0;
        units.removeAllElements();
        customerList.removeAllElements();
        placedCells.removeAllElements();
        venues.removeAllElements();
        orders.removeAllElements();
        scheduled.removeAllElements();
        adjustments.removeAllElements();
        messages.removeAllElements();
        messageInfo.removeAllElements();
        windows.removeAllElements();
        pendingNotices.removeAllElements();
        doneEvents.removeAllElements();
        buildRoomIndex = Integer.MAX_VALUE;
        buildTarget = Integer.MAX_VALUE;
        buildKind = Integer.MAX_VALUE;
        buildDays = 0;
        storeOpen = false;
        lift = null;
        currentFloor = 1;
        cursorCell = null;
        movingCell = null;
        selectedItem = null;
        refresh();
    }

    // ---------------------------------------------------------------- high scores

    /** Best clear score (points at the end of year 15), kept across games in the system record. */
    public long getBestScore()
    {
        return clock.longValues[0];
    }

    /** Best cash reached before year 15, kept across games in the system record. */
    public long getBestFunds()
    {
        return clock.longValues[1];
    }

    private void noteFunds()
    {
        if(state.values[4] < 15 && state.longValues[0] > clock.longValues[1])
        {
            clock.longValues[1] = state.longValues[0];
            clock.texts[1] = state.texts[0];
        }
    }

    /** Points of a finished game: cash in ten-thousands, plus reviews, brand and topicality. */
    private long clearScore()
    {
        return state.longValues[0] / 10000 + state.longValues[3] + brandScore() + topicScore();
    }

    // ---------------------------------------------------------------- tables (BootForm fills them)

    public static String[] talkLines;
    public String[] manualPages;
    public int[] bonusIds;
    public String[] issueNames;
    public String[] newsLabels;
    public GameEvent[] conditionalEvents;
    public GameEvent[] plainEvents;
    public Request[] requests;
    public Contest[] contests;
    public StageEvent[] stageEvents;
    public Maker[] makers;
    public Career[] careers;
    public Coordinate[] coordinates;
    public Trophy[] trophies;
    public Quest[] shopEvents;
    public FloorType[] floorTypes;
    public Effect[] items;
    public Talent[] talents;
    public Profile[] characters;
    public Product[] products;
    public Combination[] combinations;
    public Fixture[] fixtures;
    public String[] eventMessages;

    /** Returns a copy of the rows put at the index of their own id (gaps stay null). */
    public static Object[] indexById(Object[] rows)
    {
        int max = -1;
        for(int i = 0; i < rows.length; i++)
            max = Math.max(max, ((app.model.Entity)rows[i]).id);
        Object[] sorted = (Object[])java.lang.reflect.Array.newInstance(rows.getClass().getComponentType(), max + 1);
        for(int i = 0; i < rows.length; i++)
            sorted[((app.model.Entity)rows[i]).id] = rows[i];
        return sorted;
    }

    // ---------------------------------------------------------------- sprites

    public Sprite uiSprite;
    public Sprite backgroundSprite;
    public Sprite fixtureSprite;
    public Sprite personBackSprite;
    public Sprite personMiddleSprite;
    public Sprite personFrontSprite;
    public Sprite textSprite;
    public Sprite overlaySprite;

    /** Asset names by group; [1][14] is overlaySprite, the numbers drawn over people. */
    public static final String[][] assetNames = {
        {"load.dat"},
        {"", "", "", "", "", "", "", "", "", "", "", "", "", "", "back.dat"}
    };
    /** overlaySprite layers that loop from frame 0, and those that rest on frame 1. */
    public static final int[] loopingOverlayParts = {0, 1, 2, 3, 4, 5};
    public static final int[] restingOverlayParts = {20, 21};

    // ---------------------------------------------------------------- static tables

    /** Soft-key labels; forms pick two by index, and a soft key fires the command of its label's index. */
    public static final String[] actionLabels = {
        "", "\u786E\u5B9A", "\u53D6\u6D88", "\u8FD4\u56DE", "\u662F", "\u5426", "\u8BBE\u5B9A", "\u4FE1\u606F",
        "\u83DC\u5355", "\u4E0A", "\u4E0B", "\u5DE6", "\u53F3", "\u5E2E\u52A9", "\u697C\u5C42", "\u5173\u95ED",
        "\u8BE6\u7EC6", "\u8BBE\u5907"
    };
    public static final String[] weatherNames = {"\u6674", "\u591A\u4E91", "\u9634", "\u96E8", "\u96EA"};
    public static final String[] economyNames = {"\u597D\u666F\u6C14", "\u666E\u901A", "\u4E0D\u666F\u6C14", "\u8870\u9000", "\u6050\u614C"};
    public static final int[] levelColors = {0x2060E0, 0x20A040, 0x808020, 0xC06020, 0xD02020};
    public static final int colorBlue = 0x0000C0;
    public static final int colorBrown = 0x804020;
    public static final int colorDark = 0x303030;
    public static final int colorLabel = 0x406080;
    public static final int colorLight = 0xFFFFFF;
    public static final int colorPink = 0xFF6080;
    public static final int colorRed = 0xE00000;
    public static final int colorTitle = 0x102060;
    public static final String exitNotice = "\u611F\u8C22\u60A8\u7684\u6E38\u73A9\u3002";
    /** Season (0 spring .. 3 winter) of each month index (0 = January). */
    public static final int[] monthSeasons = {3, 3, 0, 0, 0, 1, 1, 1, 2, 2, 2, 3};
    /** Cleanliness (percent) the store must keep per store level (state index 41). */
    public static final int[] cleanlinessThresholds = {30, 40, 50, 60, 70, 75, 80, 85, 90, 95};
    /** Price change in percent by price level (state index 40: 0 cheapest .. 4 dearest, 2 the list price). */
    public static final int[] priceChangePercents = {-20, -10, 0, 10, 20};
    /** Clock seconds per hourly step, by hour band. */
    public static final int TIME_STEP_07_09 = 12;
    public static final int TIME_STEP_09_12 = 8;
    public static final int TIME_STEP_12_17 = 8;
    public static final int TIME_STEP_17_20 = 8;
    public static final int TIME_STEP_20_22 = 12;
    public static final int TIME_STEP_DEFAULT = 60;
    /** Most guest units out at once, by hour band. */
    public static final int UNIT_CAP_07_09 = 4;
    public static final int UNIT_CAP_09_12 = 10;
    public static final int UNIT_CAP_12_17 = 16;
    public static final int UNIT_CAP_17_20 = 12;
    public static final int UNIT_CAP_20_22 = 6;
    public static final int UNIT_CAP_22_00 = 0;
    public static final int SPAWN_CHANCE = 40;
    /** Balloon / action id pools the units draw from. */
    public static final int[] defaultIds = {1, 2, 3, 4};
    public static final int[] extraActions = {5, 6, 7};
    public static final int[] iconPool = {8, 9, 10, 11, 12};
    public static final int[] pairB = {13, 14};
    public static final int[] pairC = {15, 16};
    public static final int[] pairD = {17, 18};
    public static final int[] pairF = {19, 20};
    public static final int[] pairI = {21, 22};
    public static final int[] stepIdsA = {1, 3};
    public static final int[] stepIdsB = {2, 4};
    public static final int[] stepIdsC = {5, 6, 7};
    public static final int[] stepIdsD = {8, 9};
    public static final int[] stepIdsE = {10, 11};
    public static final int[] stepIdsF = {12, 13};
    public static final int[] stepIdsG = {14, 15};
    public static final int[][] rangePairsA = {{16, 17}, {18, 19}, {20, 21}};
    public static final int[][] rangePairsB = {{1, 2, 3}, {4, 5, 6}, {7, 8, 9}};
    public static final int[][] seasonalBalloons = {{1, 2}, {3, 4}, {5, 6}, {7, 8}};

    // ---------------------------------------------------------------- clock, calendar, weather

    /** Seconds since midnight (state index 7). */
    public int secondsOfDay()
    {
        return state.values[7];
    }

    /** Season 0 spring .. 3 winter of the current month. */
    public int getSeason()
    {
        return monthSeasons[state.values[5]];
    }

    /** Today's weather: 0 sunny, 1 fair, 2 cloudy, 3 rain, 4 snow (state index 20). */
    public int getWeather()
    {
        return state.values[20];
    }

    /**
     * Moves the clock; a new day rolls the week, month and year, draws the day's weather and
     * books the month's profit at a month change.
     */
    public void advanceClock(int step)
    {
        state.values[7] += step;
        while(state.values[7] >= 86400)
        {
            state.values[7] -= 86400;
            nextDay();
        }
        java.util.Arrays.fill(activeCounts, 0);
        for(int i = 0; i < customerList.size(); i++)
        {
            int floor = ((Unit)customerList.elementAt(i)).floor;
            if(floor >= 0 && floor < activeCounts.length)
                activeCounts[floor]++;
        }
    }

    /** A customer grew a year older with the store: regulars spread the word (topicality). */
    public void addDays(int days)
    {
        state.longValues[12] += days;
        addMeter(1, days);
    }

    /** A new day: 4 weeks make a month, 12 months a year; the day's weather is drawn. */
    private void nextDay()
    {
        if(++state.values[6] >= 4)
        {
            state.values[6] = 0;
            closeMonth();
            if(++state.values[5] >= 12)
            {
                state.values[5] = 0;
                state.values[4]++;
            }
        }
        int level = weatherByMonth[state.values[5]];
        int w = Math.min(4, Math.max(0, level + randomBelow(3) - 1));
        state.values[20] = w == 4 && getSeason() != 3 ? 3 : w == 3 && getSeason() == 3 ? 4 : w;
        state.longValues[8]++;
    }

    /** Month end: the month's net goes into the 12-month history, shown in the status panel, and the counters restart. */
    private void closeMonth()
    {
        System.arraycopy(monthlyNets, 1, monthlyNets, 0, 11);
        monthlyNets[11] = monthlyNet();
        queueWindow(STATUS_PANEL, null, null);
        state.longValues[1] = 0;
        state.longValues[2] = 0;
        state.longValues[5] = 0;
        state.longValues[11] = 0;
        for(int i = 18; i <= 22; i++)
            state.longValues[i] = 0;
        if(state.values[5] == 2)
            state.longValues[27] = 0;
    }

    /** Night phase set by the play screen (0 at 0h, 1 at 4h, 2 at 6h, -1 by day) (state index 21). */
    public int getNightPhase()
    {
        return state.values[21];
    }

    public void setNightPhase(int phase)
    {
        state.values[21] = phase;
    }

    /** Day/night blend level 0..255 the play screen sets at dusk and dawn. */
    public int alphaLevel;
    public int blinkFrame;
    public boolean tutorialMode;
    public int[] economyByMonth;
    public int[] weatherByMonth;

    /** Draws a new economy level (0 best .. 4 worst) for every month from the given one on. */
    public void drawEconomy(int month)
    {
        for(int i = 0; i < 12; i++)
            economyByMonth[(month + i) % 12] = Math.min(4, randomBelow(3) + randomBelow(3));
    }

    /** Draws a new weather level for every month from the given one on; the rainy season is worse. */
    public void drawWeather(int month)
    {
        for(int i = 0; i < 12; i++)
        {
            int m = (month + i) % 12;
            weatherByMonth[m] = Math.min(4, randomBelow(3) + (m == 5 || m == 6 ? 2 : 0));
        }
    }

    /** Item effect: that month's economy becomes the best. */
    public void setBestEconomy(int month)
    {
        economyByMonth[month] = 0;
    }

    /** Item effect: that month's weather becomes the best. */
    public void setBestWeather(int month)
    {
        weatherByMonth[month] = 0;
    }

    // ---------------------------------------------------------------- money and ledger

    /*
     * Game record long slots: 0 cash, 1 month income, 2 month expense, 3 reviews,
     * 5 month net, 6 visitors in all, 7 event duration total, 8 days played, 9 visits,
     * 11 customers' spending this month, 12 regulars' days, 18..22 month sales by income kind,
     * 27 customers this year, 30..35 month expense by kind.
     */

    /** Books income under a kind (0 service, 1 sales, 2 rent, 3 fees, 4 prizes). */
    public void addIncome(int kind, long amount)
    {
        state.longValues[0] += amount;
        state.longValues[1] += amount;
        state.longValues[5] += amount;
        state.longValues[18 + Math.max(0, Math.min(4, kind))] += amount;
        noteFunds();
    }

    /** Pays cash under a kind (1 labour, 2 rent, 3 utilities, 4 misc/tax, 5 upkeep). */
    public void deductCash(int kind, long amount)
    {
        state.longValues[0] -= amount;
        state.longValues[2] += amount;
        state.longValues[5] -= amount;
        state.longValues[30 + Math.max(0, Math.min(5, kind))] += amount;
    }

    /** Books what customers spent at the registers this month (the store's rank is by it). */
    public void addSpending(long amount)
    {
        state.longValues[11] += amount;
    }

    /** Customers served: counts towards the visitors in all and this year's customers. */
    public void addCustomers(long riders)
    {
        state.longValues[6] += riders;
        state.longValues[27] += riders;
    }

    public void addReviews(int count)
    {
        state.longValues[3] += count;
    }

    /** Item effect: count pieces go onto the shelf the item is used on, as far as it has room. */
    public void addStock(int count)
    {
        cursorCell.stock = Math.min(cursorCell.capacity, cursorCell.stock + count);
    }

    public long getMoney()
    {
        return state.longValues[0];
    }

    /** This month's income minus expense. */
    public long monthlyNet()
    {
        return state.longValues[5];
    }

    public long[] monthlyNets;

    /** Sales of the fixtures whose kinds the maker supplies (its slots). */
    public int sumLedgerFor(Maker maker)
    {
        int sum = 0;
        for(int i = 0; i < placedCells.size(); i++)
        {
            Cell cell = (Cell)placedCells.elementAt(i);
            for(int j = 0; j < maker.slots.length; j++)
                if(cell.fixture.kind == maker.slots[j])
                {
                    sum += cell.sales;
                    break;
                }
        }
        return sum;
    }

    /** Daily costs, by built floor and staff. */
    public long laborCost()
    {
        int staff = 0;
        for(int i = 0; i < staffByFloor.length; i++)
            staff += staffByFloor[i].length;
        return staff * 8000L;
    }

    public long rentCost()
    {
        return builtFloors() * 20000L;
    }

    public long utilityCost()
    {
        return builtFloors() * 5000L + placedCells.size() * 200L;
    }

    public long upkeepCost()
    {
        return placedCells.size() * 500L;
    }

    private int builtFloors()
    {
        int n = 0;
        for(int i = 0; i < floors.length; i++)
            if(floors[i].built)
                n++;
        return n;
    }

    /** Cleanliness samples taken at 17:00, newest first (ranking mode 0 averages them). */
    public int[] cleanlinessSamples;
    /** Staff talent of the year (ranking mode 4) and items on display (ranking mode 6). */
    public long staffTalent;
    public long displayCount;

    // ---------------------------------------------------------------- meters, scores, counters

    /*
     * Game record int slots used here: 4 year, 5 month, 6 week, 7 seconds of day, 8 tips shown,
     * 9 ending reached, 18 popup step, 19 popup window id, 20 weather, 21 night phase,
     * 22..24 meters brand / topicality / comfort (0..1000), 25 cleanliness percent,
     * 26 last month's rank, 29 scene, 41 store level, 53 notice shown, 140..159 numbered flags.
     */

    private void addMeter(int meter, int amount)
    {
        state.values[22 + meter] = Math.max(0, Math.min(1000, state.values[22 + meter] + amount));
    }

    public void addBrand(int amount)
    {
        addMeter(0, amount);
    }

    public void removeBrand(int amount)
    {
        addMeter(0, -amount);
    }

    public int getBrand()
    {
        return state.values[22];
    }

    public void addTopicality(int amount)
    {
        addMeter(1, amount);
    }

    public void removeTopicality(int amount)
    {
        addMeter(1, -amount);
    }

    public int getTopicality()
    {
        return state.values[23];
    }

    public void addComfort(int amount)
    {
        addMeter(2, amount);
    }

    public void removeComfort(int amount)
    {
        addMeter(2, -amount);
    }

    /** Raises the topicality meter by the per-unit income gained this frame. */
    public void applyIncrease(int amount)
    {
        addMeter(1, amount / 100);
    }

    public void applyDecrease(int amount)
    {
        addMeter(1, -amount / 100);
    }

    /** Brand value 0..100 from the brand meter. */
    public int brandScore()
    {
        return state.values[22] / 10;
    }

    /** Topicality 0..100 from the topicality meter. */
    public int topicScore()
    {
        return state.values[23] / 10;
    }

    /** Cleanliness in percent; visits dirty the store, cleaning raises it. */
    public int cleanliness()
    {
        return state.values[25];
    }

    /** Cleaning work: raises cleanliness by amount, at most 100. */
    public void addCleanliness(int amount)
    {
        state.values[25] = Math.min(100, state.values[25] + amount);
    }

    /** Sets cleanliness to that percent (a finished or capped cleaning round). */
    public void setCleanliness(int percent)
    {
        state.values[25] = Math.max(0, Math.min(100, percent));
    }

    /** The staff that can clean: every staff member of a built floor. */
    public int cleaningStaff()
    {
        int n = 0;
        for(int i = 0; i < staffByFloor.length; i++)
            if(floors[i].built)
                n += staffByFloor[i].length;
        return n;
    }

    /** Sends the staff to clean: each cleans 5 percent. */
    public void sendCleaners()
    {
        addCleanliness(cleaningStaff() * 5);
    }

    /** Ends a cleaning round: the store is clean again. */
    public void finishCleaning()
    {
        setCleanliness(100);
        refresh();
    }

    /** A customer visit: counts it, and every fifth visit dirties the store by one percent. */
    public void countVisit()
    {
        if(++state.longValues[9] % 5 == 0)
            state.values[25] = Math.max(0, state.values[25] - 1);
    }

    /** Days played so far. */
    public int daysPlayed()
    {
        return (int)state.longValues[8];
    }

    /** Store career stage 0..3 by the years played. */
    public int getCareerStage()
    {
        return Math.min(3, state.values[4] / 4);
    }

    /** Difficulty 0..2 from this month's economy (0 good, 2 bad). */
    public int getDifficulty()
    {
        return Math.min(2, economyByMonth[state.values[5]] / 2);
    }

    /** The store level (state index 41) used as the round of the cleaning gain. */
    public int getStoreLevel()
    {
        return state.values[41];
    }

    /** The scene: 3 while a coordination show runs, 2 after it ended. */
    public int getScene()
    {
        return state.values[29];
    }

    public void setScene(int scene)
    {
        state.values[29] = scene;
    }

    public boolean isComplete()
    {
        return state.values[9] == 1;
    }

    public boolean hasFlag(int flag)
    {
        return (state.values[140 + flag / 32] >> (flag % 32) & 1) != 0;
    }

    public void setFlag(int flag)
    {
        state.values[140 + flag / 32] |= 1 << (flag % 32);
    }

    /** This month's rank among the city's stores by customers' spending (1 best, 100 last). */
    public int cityRank()
    {
        return Math.max(1, Math.min(100, 100 - (int)(state.longValues[11] / 200000L)));
    }

    /** How many places the rank rose since the last ranking (positive shows the up marker). */
    public int rankRise()
    {
        return state.values[26] == 0 ? 0 : state.values[26] - cityRank();
    }

    /** Divisor of the guest spawn interval: 0 while closed, more by day and in good times. */
    public int getTimeOfDayBonus()
    {
        int hour = secondsOfDay() / 3600;
        if(!storeOpen || hour < 10 || hour >= 21)
            return 0;
        int bonus = 100 + (4 - economyByMonth[state.values[5]]) * 25 + (hour >= 12 && hour < 15 || hour >= 17 && hour < 19 ? 50 : 0);
        return getWeather() >= 3 ? bonus / 2 : bonus;
    }

    /** Numerator of the guest spawn interval: a better brand brings guests more often. */
    public int baseSpawnInterval()
    {
        return Math.max(10, 60 - brandScore() / 2);
    }

    /** Staff talent total (ranking mode 4) from every hired character. */
    public void sumStaffTalent()
    {
        long sum = 0;
        for(int i = 0; i < characters.length; i++)
            if(characters[i] != null && characters[i].kind == 0 && characters[i].active)
                sum += characters[i].getFrontLayer(false);
        staffTalent = sum;
    }

    /** Quarterly ranking: every enabled contest takes its measure. */
    public void assignRanks(int season)
    {
        for(int i = 0; i < contests.length; i++)
            if(contests[i].enabled)
                contests[i].accumulate();
        state.values[26] = cityRank();
    }

    /** Yearly reset in April: contests start a new period. */
    public void resetContests()
    {
        for(int i = 0; i < contests.length; i++)
            contests[i].reset();
    }

    /** Daily 20:00: outfits on display wear in, their appeal eases back towards the base. */
    public void easeAppeal()
    {
        for(int i = 0; i < products.length; i++)
            if(products[i] != null && products[i].bonusAttack > 0)
                products[i].bonusAttack--;
    }

    /**
     * A combination (combination.txt) is on display when each of its rows has one of its products
     * on a fixture (checked whenever the fixtures change and daily at 07:00): the first time it gives
     * its item, and its products get its appeal boost (again, once spent, for a repeatable one).
     */
    private void checkCombinations()
    {
        for(int i = 0; i < combinations.length; i++)
        {
            Combination combination = combinations[i];
            Product[] shown = new Product[combination.grid.length];
            for(int row = 0; row < shown.length; row++)
                for(int j = 0; j < placedCells.size() && shown[row] == null; j++)
                {
                    Product product = ((Cell)placedCells.elementAt(j)).product;
                    for(int k = 0; product != null && k < combination.grid[row].length; k++)
                        if(product.index == combination.grid[row][k])
                            shown[row] = product;
                }
            if(java.util.Arrays.asList(shown).contains(null))
                continue;
            boolean first = !combination.active;
            if(first)
                combination.applyEffect();
            for(int row = 0; row < shown.length; row++)
                if(first || combination.repeatable && shown[row].bonusAttack <= 0)
                    combination.applyTo(shown[row], false);
        }
    }

    /** The campaign (shop event) running now, or -1. */
    public int runningCampaign()
    {
        for(int i = 0; i < shopEvents.length; i++)
            if(shopEvents[i] != null && shopEvents[i].progress > 0)
                return shopEvents[i].id;
        return -1;
    }

    /** A campaign adds its duration while it runs. */
    public void addDuration(int amount)
    {
        state.longValues[7] += amount;
    }

    public void removeDuration(int amount)
    {
        state.longValues[7] = Math.max(0, state.longValues[7] - amount);
    }

    /** Item effect: more floors can be built. */
    public void unlockFloors(int amount)
    {
        for(int i = 0; i < floors.length && amount > 0; i++)
            if(!floors[i].unlocked)
            {
                floors[i].unlocked = true;
                amount--;
            }
    }

    /** Item effect: the staff's jobs rise by amount levels. */
    public void raiseStaffLevels(int amount)
    {
        for(int i = 0; i < characters.length; i++)
            if(characters[i] != null && characters[i].kind == 0)
                characters[i].level += amount;
        sumStaffTalent();
    }

    /** Gives an owned item (item.txt id). */
    public void giveItem(int itemId)
    {
        if(itemId >= 0 && itemId < items.length)
            items[itemId].gain(1);
    }

    /** Shows the item's one-time introduction window. */
    public void triggerEffect(int itemId)
    {
        items[itemId].trigger();
    }

    /** Applies an item's effect to the first target. */
    public void applyEffect(int itemId)
    {
        if(itemId >= 0 && itemId < items.length)
            items[itemId].applyNow();
    }

    public int[] atValues;
    public int[] customerRates;
    public int[] indexMap;
    public Rating[] ratings;

    // ---------------------------------------------------------------- message log, windows, notices

    /** The message log, newest last, and per line {icon id, frames left}. */
    private final Vector messages = new Vector();
    private final Vector messageInfo = new Vector();
    /** Windows waiting for the play screen's popup: {Integer id, String text, int[] params}. */
    private final Vector windows = new Vector();
    /** The window of the month's figures, the play screen's status panel (steps 0..3), past the text table's ids. */
    public static final int STATUS_PANEL = 1000;
    private final Vector pendingNotices = new Vector();
    private final Vector doneEvents = new Vector();
    public Notice[] notices = new Notice[0];

    public void addMessage(String text)
    {
        addMessage(text, -1);
    }

    /** Adds a log line with an icon (an item id, -1 none) shown for 10 seconds; the log keeps 20 lines. */
    public void addMessage(String text, int icon)
    {
        addTimedMessage(text, icon, 200);
    }

    /** Adds a log line that disappears after duration frames. */
    public void addTimedMessage(String text, int icon, int duration)
    {
        if(text == null)
            return;
        messages.addElement(text);
        messageInfo.addElement(new int[] {icon, duration});
        while(messages.size() > 20)
        {
            messages.removeElementAt(0);
            messageInfo.removeElementAt(0);
        }
    }

    public boolean hasMessage(String text)
    {
        return messages.contains(text);
    }

    /** Queues a window (evtmsgs id) with its title text or tab-joined parameters and its numbers. */
    public void queueWindow(int id, String text, int[] params)
    {
        windows.addElement(new Object[] {Integer.valueOf(id), text, params});
        if(state.values[19] == -1)
            nextWindow();
    }

    private void nextWindow()
    {
        if(windows.size() == 0)
        {
            state.values[19] = -1;
            state.values[18] = -1;
            return;
        }
        Object[] w = (Object[])windows.elementAt(0);
        state.values[19] = ((Integer)w[0]).intValue();
        state.values[18] = state.values[19] == STATUS_PANEL ? 0 : 1;
    }

    /** The text of the popup now shown, its parameters filled in, or null. */
    public String popupText()
    {
        if(state.values[19] == -1 || windows.size() == 0)
            return null;
        Object[] w = (Object[])windows.elementAt(0);
        int id = ((Integer)w[0]).intValue();
        String text = id < eventMessages.length && eventMessages[id] != null ? eventMessages[id] : "";
        String[] args = w[1] == null ? new String[0] : kairo.android.util.Texts.split((String)w[1], "\t", true);
        if(args.length > 0 && text.indexOf("<0>") < 0)
            text = args[0] + (text.length() > 0 ? "\n" + text : "");
        int[] params = (int[])w[2];
        for(int i = 0; i < 8; i++)
        {
            String value = i < args.length ? args[i] : params != null && i < params.length ? String.valueOf(params[i]) : null;
            if(value != null)
                text = text.replace("<" + i + ">", value);
        }
        return text;
    }

    public boolean hasWindow(int id)
    {
        for(int i = 0; i < windows.size(); i++)
            if(((Integer)((Object[])windows.elementAt(i))[0]).intValue() == id)
                return true;
        return false;
    }

    /** Step of the popup shown (1 shown, 2 closing for 20 frames; the status panel 0..3), -1 when none. */
    public int popupStep()
    {
        return state.values[19] == -1 ? -1 : state.values[18];
    }

    /** Sets the popup's step; 3 (its closing has ended, but for the status panel) or -1 closes it and the next queued window follows. */
    public void setPopupStep(int step)
    {
        if(step == -1 || step == 3 && state.values[19] != STATUS_PANEL)
        {
            if(windows.size() > 0)
                windows.removeElementAt(0);
            nextWindow();
        }
        else
            state.values[18] = step;
    }

    /** Shows the first queued window when none is shown (null), or queues the window of that id. */
    public void setPopup(Object window)
    {
        if(window != null)
            queueWindow(((Integer)window).intValue(), null, null);
        else if(state.values[19] == -1)
            nextWindow();
    }

    /** Takes the windows of a menu id off the queue (a fixture released its menu). */
    public void releaseMenu(int id)
    {
        for(int i = windows.size() - 1; i > 0; i--)
            if(((Integer)((Object[])windows.elementAt(i))[0]).intValue() == id)
                windows.removeElementAt(i);
        if(state.values[19] == id)
            setPopupStep(-1);
    }

    /** A one-time tip window. */
    public void showTip(int id)
    {
        if(hasFlag(600 + id % 40))
            return;
        setFlag(600 + id % 40);
        state.values[8]++;
        queueWindow(id, null, null);
    }

    /** Shows the notice banner of that evtmsgs id; a notice already showing is followed by it. */
    public void showNotice(int id)
    {
        if(id < 0 || id >= notices.length || notices[id] == null)
            return;
        if(state.values[53] != -1)
        {
            pendingNotices.addElement(Integer.valueOf(id));
            return;
        }
        state.values[53] = id;
        notices[id].banner.restart();
    }

    public boolean hasNotice(int id)
    {
        return state.values[53] == id || pendingNotices.contains(Integer.valueOf(id));
    }

    /** Called by the banner when it has slid out: it takes its table text again (the upkeep sets its own), and the next notice follows. */
    void noticeDone()
    {
        notices[state.values[53]].text = eventMessages[state.values[53]];
        state.values[53] = -1;
        if(pendingNotices.size() > 0)
        {
            int id = ((Integer)pendingNotices.elementAt(0)).intValue();
            pendingNotices.removeElementAt(0);
            showNotice(id);
        }
    }

    /** A trophy (trophy.txt rows triggered by that id) is won and its notice shown. */
    public void unlockTrophy(int id)
    {
        for(int i = 0; i < trophies.length; i++)
            if(trophies[i] != null && trophies[i].triggerIndex == id)
                trophies[i].enabled = true;
        showNotice(id);
    }

    /** A one-line message: a log line that also opens as a window. */
    public void showMessage(String text)
    {
        addMessage(text);
        // an id past the window texts: the popup shows the text alone
        queueWindow(eventMessages.length, text, null);
    }

    /** Money in the translated form (the $ display divides by 100). */
    public static String formatCurrency(long amount)
    {
        return getInstance().clock.values[17] == 1 ? "$" + formatNumber(amount / 100) : formatNumber(amount) + "\u5143";
    }

    /** Groups digits by three: 1234567 gives "1,234,567". */
    public static String formatNumber(long value)
    {
        String digits = String.valueOf(Math.abs(value));
        StringBuffer out = new StringBuffer();
        for(int i = 0; i < digits.length(); i++)
        {
            if(i > 0 && (digits.length() - i) % 3 == 0)
                out.append(',');
            out.append(digits.charAt(i));
        }
        return (value < 0 ? "-" : "") + out;
    }

    // ---------------------------------------------------------------- rule grids

    /**
     * True when every row holds. A row is {negate, op, a, b}: negate 1 inverts the row. args[0] is
     * the subject the caller chose (customer type, floor) or, for a campaign, args = {month, year}
     * of its target date.
     */
    public boolean checkConditions(int[][] rows, int[] args)
    {
        if(rows == null)
            return true;
        for(int i = 0; i < rows.length; i++)
        {
            int[] row = rows[i];
            if(row.length < 2)
                continue;
            if(holds(row, args) == (row[0] == 1))
                return false;
        }
        return true;
    }

    private boolean holds(int[] row, int[] args)
    {
        int a = row.length > 2 ? row[2] : 0;
        int b = row.length > 3 ? row[3] : 0;
        int month = args != null && args.length >= 2 ? args[0] : state.values[5];
        int year = args != null && args.length >= 2 ? args[1] : state.values[4];
        switch(row[1])
        {
            case 1:
                return state.longValues[0] >= a * 10000L;
            case 2:
                return state.longValues[8] >= a;
            case 3:
                return year + 1 >= a;
            case 4:
                return builtFloors() >= a;
            case 5:
                return countFixtures(a) >= b;
            case 6:
                return isEventDone(a);
            case 7:
                return secondsOfDay() / 3600 >= a;
            case 40:
            case 41:
            case 42:
            case 43:
                return monthSeasons[month] == row[1] - 40;
            case 45:
                return args != null && args.length > 0 && inStore(args[0]);
            case 46:
                return month + 1 == a;
            case 47:
                return salesOfKind(a) >= b;
            case 49:
                return args != null && args.length > 0 && args[0] >= 0 && args[0] < activeCounts.length && activeCounts[args[0]] >= a;
            case 66:
                return true;
        }
        return false;
    }

    private int countFixtures(int kind)
    {
        int n = 0;
        for(int i = 0; i < placedCells.size(); i++)
        {
            Cell cell = (Cell)placedCells.elementAt(i);
            if(cell.fixture != null && cell.fixture.kind == kind)
                n++;
        }
        return n;
    }

    private long salesOfKind(int kind)
    {
        long sum = 0;
        for(int i = 0; i < placedCells.size(); i++)
        {
            Cell cell = (Cell)placedCells.elementAt(i);
            if(cell.fixture != null && cell.fixture.kind == kind)
                sum += cell.sales;
        }
        return sum;
    }

    /** Is a unit of that customer type in the store now. */
    private boolean inStore(int typeId)
    {
        for(int i = 0; i < customerList.size(); i++)
        {
            Unit unit = (Unit)customerList.elementAt(i);
            if(unit.profile != null && unit.profile.typeId == typeId)
                return true;
        }
        return false;
    }

    /**
     * Runs a script: rows {op, target, value}. undo (a campaign ending) takes back what lasts while
     * it runs (op 10) and skips the one-off gifts.
     */
    public void runScript(int[][] rows, Object subject, Object source, int base, boolean undo)
    {
        if(rows == null)
            return;
        for(int i = 0; i < rows.length; i++)
        {
            int[] row = rows[i];
            int target = row.length > 1 ? row[1] : 0;
            int value = (row.length > 2 ? row[2] : 0) + base;
            switch(row[0])
            {
                case 1:
                    if(!undo)
                        addIncome(4, value * 100L);
                    break;
                case 2:
                    if(!undo)
                        giveItem(value);
                    break;
                case 3:
                    if(!undo)
                        showNotice(value);
                    break;
                case 4:
                    if(!undo)
                        addReviews(value);
                    break;
                case 10:
                    if(target >= 0 && target < products.length && products[target] != null)
                        products[target].bonusAttack += undo ? -value : value;
                    break;
            }
        }
    }

    public boolean isEventDone(int id)
    {
        return doneEvents.contains(Integer.valueOf(id));
    }

    /**
     * Starts the event of that id in the table: marks it done, opens its text (evtmsgs id = the
     * event's count) and runs its script.
     */
    public void startEvent(int id, GameEvent[] table, Object source)
    {
        GameEvent event = id >= 0 && id < table.length ? table[id] : null;
        if(!isEventDone(id))
            doneEvents.addElement(Integer.valueOf(id));
        if(event == null)
        {
            queueWindow(id, null, null);
            return;
        }
        queueWindow(event.messageId, null, null);
        runScript(event.script, source, null, 0, false);
    }

    // ---------------------------------------------------------------- world

    public Room[] floors = new Room[0];
    /** The staff members hired on each floor. */
    public Unit[][] staffByFloor = new Unit[0][];
    public Unit[][] counterGrid = new Unit[0][];
    public Unit[] attendants = new Unit[0];
    /** The passers-by on the street; status 0 = free. */
    public Unit[] passersBy = new Unit[0];
    /** Units drawn over the floor and effect units: none are made in this game. */
    public Unit[] overlayObjects = new Unit[0];
    public Unit[] particles = new Unit[0];
    /** Every unit in the world (the elevator saves its riders as indexes into it). */
    public final Vector units = new Vector();
    /** The guests in the store. */
    public final Vector customerList = new Vector();
    /** The placed fixtures (head cells) of every floor. */
    public final Vector placedCells = new Vector();
    /** The event-venue cells units can be sent to. */
    public final Vector venues = new Vector();
    /** Goods on order: cells waiting for a delivery. */
    public final Vector orders = new Vector();
    /** Spawns waiting for their hour and delay. */
    public final Vector scheduled = new Vector();
    /** Pending meter changes {meter 0..2, amount left}, applied 10 an hour. */
    public final Vector adjustments = new Vector();
    /** Per floor: the pieces a guest may head for after paying (no elevator, no stairs leading nowhere); the elevators. */
    public Vector[] destinations = new Vector[0];
    public Vector[] elevators = new Vector[0];
    /** Per floor: the registers, where a guest carrying goods pays (the least crowded, nearest floor first). */
    public Vector[] registers = new Vector[0];
    public Vector[] floorRooms = new Vector[0];
    public ElevatorController lift;
    public Beacon beacon = new Beacon();
    public int[] activeCounts = new int[0];
    public int[] countByKind = new int[0];
    public int[] categoryTotals = new int[0];
    public int[][] roomCategoryTotals = new int[0][];
    public boolean[] frameFlags = new boolean[0];
    public int activeUnitCount;
    public int activeVisitorCount;
    public int soundSourceTotal;
    public int totalIncome;
    public int totalHumanAttack;
    public int totalHumanDefense;
    public int totalAnimalAttack;
    public int totalAnimalDefense;
    public int maxHumanAttack;
    public int maxHumanDefense;
    public int maxAnimalAttack;
    public int maxAnimalDefense;
    public int maxStrength;
    public int maxSpeed;
    public int maxService;
    public int maxStamina;
    public boolean storeOpen;
    public int buildRoomIndex = Integer.MAX_VALUE;
    public int buildTarget = Integer.MAX_VALUE;
    public int buildKind = Integer.MAX_VALUE;
    public int buildDays;

    /**
     * Rebuilds the lists kept from the floors' grids: placed fixtures, event venues, the cells of
     * each floor, the elevator, and the values derived from the store's size and level.
     */
    public void refresh()
    {
        placedCells.removeAllElements();
        venues.removeAllElements();
        for(int f = 0; f < floors.length; f++)
        {
            destinations[f].removeAllElements();
            elevators[f].removeAllElements();
            registers[f].removeAllElements();
            floorRooms[f].removeAllElements();
            Cell[][] grid = floors[f].cells;
            for(int r = 0; r < grid.length; r++)
                for(int c = 0; c < grid[r].length; c++)
                {
                    Cell cell = grid[r][c];
                    if(cell.fixture == null || cell.head != null)
                        continue;
                    placedCells.addElement(cell);
                    floorRooms[f].addElement(cell);
                    if(cell.fixture.kind == 36 || cell.fixture.kind == 37)
                        registers[f].addElement(cell);
                    if(cell.fixture.kind == Room.ELEVATOR)
                        elevators[f].addElement(cell);
                    else if(app.unit.ArrayUtils.indexOf(floors[f].wanderTargets, cell) != -1)
                        destinations[f].addElement(cell);
                    if(cell.fixture.kind == 51 || cell.fixture.kind == 53 || cell.fixture.kind == 55)
                        venues.addElement(cell);
                }
        }
        checkCombinations();
        boolean elevator = false;
        for(int f = 0; f < elevators.length; f++)
            elevator |= elevators[f].size() > 0;
        if(elevator && lift == null)
            lift = new ElevatorController();
        else if(!elevator)
            lift = null;
        state.values[41] = Math.max(0, Math.min(9, builtFloors() - 2 + state.values[4] / 3));
        atValues[7] = state.values[41] * 5;
        for(int i = 0; i < customerRates.length; i++)
            customerRates[i] = 400 + brandScore() * 3 + i * 20;
        for(int i = 0; i < indexMap.length; i++)
            indexMap[i] = state.values[41] + builtFloors();
        displayCount = placedCells.size();
        // Each customer's list of the pieces it would shop at follows the floors and their stock.
        for(int i = 0; characters != null && i < characters.length; i++)
            if(characters[i] != null)
                characters[i].rebuildQueue();
    }

    /** Rebuilds the lists; on opening (true) the floors' route graphs are rebuilt as well. */
    public void recalculatePriorities(boolean opening)
    {
        if(opening)
            for(int i = 0; i < floors.length; i++)
                floors[i].rebuild();
        refresh();
    }

    /** Counts the cash registers (fixture kinds 36 and 37). */
    public int registerCount()
    {
        int n = 0;
        for(int i = 0; i < placedCells.size(); i++)
        {
            Fixture f = ((Cell)placedCells.elementAt(i)).fixture;
            if(f.kind == 36 || f.kind == 37)
                n++;
        }
        return n;
    }

    /** A unit entered the world: a guest joins the store's guests. */
    public void registerUnit(Unit unit)
    {
        if(!units.contains(unit))
            units.addElement(unit);
        if(unit.profile != null && !customerList.contains(unit))
            customerList.addElement(unit);
    }

    public void removeUnit(Unit unit)
    {
        units.removeElement(unit);
        customerList.removeElement(unit);
    }

    /** The index of a unit among all units (saved instead of the unit itself). */
    public int indexOfUnit(Unit unit)
    {
        return units.indexOf(unit);
    }

    public Profile lookupType(int typeId)
    {
        return characters[typeId];
    }

    /** Puts count guests of that type at (x, y). */
    public void spawn(Profile type, int x, int y, int count, boolean companion)
    {
        for(int i = 0; i < count && type != null; i++)
        {
            Unit unit = new Unit(type);
            unit.role = 0;
            unit.setState(2);
            unit.appendCommand(x, y);
            registerUnit(unit);
        }
    }

    /** Frees a seat of the running event venue. */
    public void releaseSeat(int seat)
    {
        for(int f = 0; f < floors.length; f++)
        {
            boolean[][] seats = floors[f].seats;
            if(floors[f].seatingEvent == Integer.MAX_VALUE || seats.length == 0)
                continue;
            int cols = seats[0].length;
            if(cols > 0 && seat / cols < seats.length)
                seats[seat / cols][seat % cols] = false;
        }
    }

    /** Broadcasts an event to every unit on the floor shown (24: fixtures were swapped). */
    public void notifyListeners(int event)
    {
        for(int i = 0; i < units.size(); i++)
        {
            Unit unit = (Unit)units.elementAt(i);
            if(unit.floor == currentFloor)
                unit.setState(event == 24 ? 2 : event);
        }
    }

    // ---------------------------------------------------------------- selection

    public int currentFloor;
    public Cell cursorCell;
    public Cell movingCell;
    public Effect selectedItem;
    public Help[] helpTexts;
    public Help currentHelp;
    /** The April reset unlocks the floor board and the menu for the new year. */
    private boolean boardLocked;
    private boolean menuLocked;

    /** Moves the cursor to a cell (null: none); its help line (empty cell 161, fixture 162) follows it. */
    public void setCursorCell(Cell cell)
    {
        cursorCell = cell;
        currentHelp.textId = cell == null ? Integer.MAX_VALUE : cell.fixture == null && cell.head == null ? 161 : 162;
    }

    /** Selects a cell: the cursor goes there and the floor shown follows it. */
    public void selectCell(Cell cell)
    {
        setCursorCell(cell);
        if(cell != null && cell.room != null)
            currentFloor = cell.room.index;
    }

    /** Brings a cell into view: the floor shown becomes the cell's floor. */
    public void scrollToCell(Cell cell)
    {
        if(cell != null && cell.room != null)
            currentFloor = cell.room.index;
    }

    public void setBoardLocked(boolean locked)
    {
        boardLocked = locked;
    }

    public void setMenuLocked(boolean locked)
    {
        menuLocked = locked;
    }

    // ---------------------------------------------------------------- play screen

    /** The play screen shown after boot; it also draws the status panel. */
    public GameScreen playScreen;

    /** The alert the store shows (2 closed for the night, 3 bad weather, 4 campaign; below 2 none) and its notice. */
    public void setAlert(int level)
    {
        state.values[17] = level;
        if(level >= 2)
            showNotice(level);
    }

    // ---------------------------------------------------------------- sound

    public Cue[] sounds;

    /** Plays a sound effect by id (register bells 11..16, door 10). */
    public void playEvent(int id)
    {
        kairo.android.ui.Sound.getInstance().play(id);
    }

    /** Plays a music cue from its fade start volume. */
    public void playSound(Cue cue)
    {
        kairo.android.ui.Sound sound = kairo.android.ui.Sound.getInstance();
        sound.setVolume(0, clock.values[3] * 51 * cue.fadeFrom / 100);
        sound.play(cue.id);
    }

    public boolean isPlaying(Cue cue)
    {
        return kairo.android.ui.Sound.getInstance().isPlaying(cue.id);
    }

    // ---------------------------------------------------------------- random, math

    private static final Random random = new Random();

    /** Uniform 0..n-1 (0 for n below 1). */
    public static int randomBelow(int n)
    {
        return n <= 1 ? 0 : random.nextInt(n);
    }

    public static int clamp(int value, int min, int max)
    {
        return value < min ? min : value > max ? max : value;
    }

    /** Do the segments (x1,y1)-(x2,y2) and (x3,y3)-(x4,y4) run in the same direction. */
    public static boolean isAligned(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4)
    {
        return (long)(x2 - x1) * (y4 - y3) == (long)(y2 - y1) * (x4 - x3)
            && (long)(x2 - x1) * (x4 - x3) + (long)(y2 - y1) * (y4 - y3) >= 0;
    }

    // ---------------------------------------------------------------- input

    /**
     * Was the command with that label index fired this frame: the soft key showing its label, or
     * the key that stands for it (3 back: the clear key).
     */
    public static boolean isCommand(int command)
    {
        String label = kairo.android.ui.Input.getInstance().getPressedSoftLabel();
        return command > 0 && label != null && label.equals(actionLabels[command]);
    }

    /** Is this form the one shown and the app in front (dialog arrows animate only then). */
    public static boolean showsArrows(ScoreFormBase form)
    {
        return app.shop.Engine.getInstance().getCurrentForm() == form && kairo.android.ui.IApplication.getInstance().isForeground();
    }

    /** Is the app in front, so that a form on the engine's stack is drawn, also under a dialog it opened. */
    public static boolean isDrawn(ScoreFormBase form)
    {
        return kairo.android.ui.IApplication.getInstance().isForeground();
    }

    // ---------------------------------------------------------------- support server

    /** A check-in with the support server; the reply's second line is the current version. */
    public static byte[] buildRequest(String user, String mode) throws IOException
    {
        return kairo.android.platform.Platform.request(kairo.app.server.ServerConfig.baseUrl + "&ver=100&uid=" + user + "&mode=" + mode, null, false);
    }

    /** Sends an error report to the support server. */
    public void upload(String report)
    {
        try
        {
            String date = new java.text.SimpleDateFormat("yyyy.MM.dd_HH.mm.ss").format(new java.util.Date());
            String info = "dev=" + deviceId + "\nver100\nerr=" + report;
            kairo.android.platform.Platform.request(kairo.app.server.ServerConfig.baseUrl + "&ver=100&file=info&index=0&date=(" + date + ")", info.getBytes("UTF-8"), true);
            clock.texts[10] = "";
        }
        catch(Exception ex)
        {
            clock.texts[10] = report;
        }
        flush();
    }

    /** The text shown when the server cannot be reached. */
    public static String getNetworkHint()
    {
        return "\u7F51\u7EDC\u8FDE\u63A5\u5931\u8D25\u4E86\u3002\n\u8BF7\u786E\u8BA4\u7F51\u7EDC\u8BBE\u5B9A\u540E\u91CD\u8BD5\u3002";
    }

    // ---------------------------------------------------------------- drawing

    /** Draws one frame of a sprite part in one colour variant of its sheet. */
    public static void drawPart(Graphics g, int x, int y, SpritePart part, Image image, int frame)
    {
        if(part != null)
            part.draw(g, x, y, image, frame);
    }

    /** A gauge: frame row of the part, cut to value/max of its width. */
    public static void drawRows(Graphics g, int x, int y, SpritePart part, Image[] images, int row, int value, int max)
    {
        short[] f = part.getFrameData(row);
        int width = max <= 0 ? 0 : f[2] * clamp(value, 0, max) / max;
        if(width <= 0)
            return;
        g.save();
        g.clipRect(x + f[4], y + f[5], width, f[3]);
        part.draw(g, x, y, images, row);
        g.restore();
    }

    /** Width of the digits of value (and sign) in a digit part. */
    private static int numberWidth(SpritePart digits, long value)
    {
        String text = String.valueOf(value);
        int width = 0;
        for(int i = 0; i < text.length(); i++)
            width += digits.getFrameData(text.charAt(i) == '-' ? 10 : text.charAt(i) - '0')[2];
        return width;
    }

    /**
     * A number in digit frames 0..9 (10 is the minus) of s.parts[digitPart], with the parts
     * prefixPart before and suffixPart after (MAX_VALUE: none); anchor 1 left, 2 centre, 4 right.
     */
    public static void drawNumber(Graphics g, Sprite s, int digitPart, int prefixPart, long value, int suffixPart, int x, int y, int anchor)
    {
        SpritePart digits = s.parts[digitPart];
        SpritePart prefix = prefixPart == Integer.MAX_VALUE ? null : s.parts[prefixPart];
        SpritePart suffix = suffixPart == Integer.MAX_VALUE ? null : s.parts[suffixPart];
        int width = numberWidth(digits, value) + (prefix == null ? 0 : prefix.getFrameData(0)[2]) + (suffix == null ? 0 : suffix.getFrameData(0)[2]);
        if((anchor & 2) != 0)
            x -= width / 2;
        else if((anchor & 4) != 0)
            x -= width;
        if(prefix != null)
        {
            prefix.draw(g, x, y, s.images, 0);
            x += prefix.getFrameData(0)[2];
        }
        String text = String.valueOf(value);
        for(int i = 0; i < text.length(); i++)
        {
            int frame = text.charAt(i) == '-' ? 10 : text.charAt(i) - '0';
            digits.draw(g, x, y, s.images, frame);
            x += digits.getFrameData(frame)[2];
        }
        if(suffix != null)
            suffix.draw(g, x, y, s.images, 0);
    }

    /** A rising number: the prefix part (a plus) only when signed and the value is positive. */
    public void drawDigits(Graphics g, Sprite s, int digitPart, int prefixPart, long value, int suffixPart, int x, int y, int anchor, boolean signed)
    {
        drawNumber(g, s, digitPart, signed && value > 0 ? prefixPart : Integer.MAX_VALUE, value, suffixPart, x, y, anchor);
    }

    /** A small number in uiSprite's digit part, capped to the given count of digits. */
    public void drawCount(Graphics g, int value, int digitPart, int digits, int x, int y, int anchor)
    {
        int cap = 1;
        for(int i = 0; i < digits; i++)
            cap *= 10;
        drawNumber(g, uiSprite, digitPart, Integer.MAX_VALUE, Math.min(value, cap - 1), Integer.MAX_VALUE, x, y, anchor);
    }

    /** Cash in the header, right-aligned at x, in the header digits. */
    public void drawFunds(Graphics g, Sprite digits, long amount, int x)
    {
        drawNumber(g, digits, 10, Integer.MAX_VALUE, amount, Integer.MAX_VALUE, x, 7, 4);
    }

    /** A two-digit clock field (hours or minutes) of the header at x. */
    public static void drawClockField(Graphics g, Sprite digits, int value, int x)
    {
        if(value < 10)
            digits.parts[10].draw(g, x, 9, digits.images, 0);
        drawNumber(g, digits, 10, Integer.MAX_VALUE, value, Integer.MAX_VALUE, x + 15, 9, 4);
    }

    /** The items-on-display count of the stats panel. */
    public void drawValue(Graphics g, Sprite digits, int value)
    {
        drawNumber(g, digits, 1, Integer.MAX_VALUE, value, Integer.MAX_VALUE, 149, 226, 4);
    }

    /** Steps of a gauge: max cells of frame 0, value of them filled (frame 1), the next blinking. */
    public void drawGauge(Graphics g, Sprite s, int part, int value, int max, int x, int y, int anchor, int frame, int lastFrame)
    {
        SpritePart p = s.parts[part];
        int w = p.getFrameData(0)[2];
        if((anchor & 4) != 0)
            x -= w * max;
        else if((anchor & 2) != 0)
            x -= w * max / 2;
        for(int i = 0; i < max; i++)
            p.draw(g, x + i * w, y, s.images, i < value || i == value && frame * 2 >= lastFrame ? 1 : 0);
    }

    /**
     * A time gauge: a bar of width pixels (frame part of s) filled by elapsed/duration, or emptied
     * when counting down; it blinks in the last part of the cycle once the time is up.
     */
    public void drawTimeGauge(Graphics g, Sprite s, int part, int prefixPart, long duration, long elapsed, int width, int x, int y, int anchor, int frame, int lastFrame, boolean countDown)
    {
        if((anchor & 4) != 0)
            x -= width;
        else if((anchor & 2) != 0)
            x -= width / 2;
        if(prefixPart != Integer.MAX_VALUE)
            s.parts[prefixPart].draw(g, x - s.parts[prefixPart].getFrameData(0)[2], y, s.images, 0);
        long done = duration <= 0 ? 0 : Math.min(elapsed, duration) * 1000 / duration;
        if(done >= 1000 && frame * 2 >= lastFrame)
            return;
        drawRows(g, x, y, s.parts[part], s.images, 0, (int)(countDown ? 1000 - done : done), 1000);
    }

    /** A panel: the fill frame tiled over w x h, inset by the given offsets, and its border frames. */
    public static void drawFramesScaled(Graphics g, int x, int y, int w, int h, SpritePart part, int fill, int insetX, int insetY, int corner, int edge)
    {
        Image[] images = getInstance().uiSprite.images;
        short[] f = part.getFrameData(fill);
        if(f[2] <= 0 || f[3] <= 0)
            return;
        g.save();
        g.clipRect(x, y, w, h);
        for(int yy = y + insetY; yy < y + h; yy += f[3])
            for(int xx = x + insetX; xx < x + w; xx += f[2])
                part.draw(g, xx - f[4], yy - f[5], images, fill);
        if(corner >= 0)
        {
            part.draw(g, x, y, images, corner);
            part.draw(g, x + w - part.getFrameData(corner)[2], y + h - part.getFrameData(corner)[3], images, corner);
        }
        if(edge >= 0)
            for(int xx = x; xx < x + w; xx += Math.max(1, part.getFrameData(edge)[2]))
                part.draw(g, xx, y, images, edge);
        g.restore();
    }

    /** The inner frame of a dialog or panel. */
    public void drawFrame(Graphics g, int left, int top, int right, int bottom)
    {
        g.setColor(0xFFFFF4);
        g.fillRect(left, top, right - left, bottom - top);
        g.setColor(colorLabel);
        g.drawRect(left, top, right - left, bottom - top);
    }

    /** A dialog box of that size centred in the 240 x 240 view, with its title bar. */
    public void drawDialog(Graphics g, int width, int height, int style, String title)
    {
        int left = 120 - width / 2;
        int top = 120 - height / 2;
        g.setColor(style == 0 ? 0xF0E8D0 : 0xD8E8F0);
        g.fillRect(left, top, width, height);
        g.setColor(colorTitle);
        g.fillRect(left, top, width, 16);
        g.drawRect(left, top, width, height);
        g.setColor(colorLight);
        if(title != null)
            g.drawString(title, 120, top + 2, 2);
    }

    /** The help bar: a dark strip with the help text. */
    public void drawHelp(Graphics g, int x, int y, Help help)
    {
        g.setColor(0x202020);
        g.fillRect(x, y, 240, 22);
        g.setColor(colorLight);
        if(help != null && help.textId >= 0 && help.textId < eventMessages.length && eventMessages[help.textId] != null)
            g.drawString(eventMessages[help.textId], x + 4, y + 5);
    }

    /** The message log: the newest lines upwards from (x, bottom). */
    public void drawPanel(Graphics g, int x, int bottom)
    {
        int y = bottom;
        for(int i = messages.size() - 1; i >= 0 && y > bottom - 48; i--, y -= 16)
        {
            int[] info = (int[])messageInfo.elementAt(i);
            if(--info[1] <= 0)
            {
                messages.removeElementAt(i);
                messageInfo.removeElementAt(i);
                continue;
            }
            g.setColor(0x000000);
            g.fillRect(x, y - 16, 240, 16);
            int textX = x + 4;
            if(info[0] >= 0)
            {
                uiSprite.parts[113].draw(g, x + 2, y - 16, uiSprite.images, info[0]);
                textX += 16;
            }
            g.setColor(colorLight);
            g.drawString((String)messages.elementAt(i), textX, y - 14);
        }
    }

    /** An effect animation (uiSprite part id) cycling with the blink counter. */
    public void drawEffect(Graphics g, int x, int y, int id)
    {
        uiSprite.parts[id].draw(g, x, y, uiSprite.images, blinkFrame / 4);
    }

    /** An owned item's icon. */
    public void drawImage(Graphics g, int x, int y, Effect item)
    {
        uiSprite.parts[113].draw(g, x, y, uiSprite.images, item.index);
    }

    /** An elevator car marker: the floor it comes from, and the stop's floor. */
    public void drawElevatorMarker(Graphics g, int fromFloor, int toFloor, int x, int y)
    {
        uiSprite.parts[130].draw(g, x, y, uiSprite.images, fromFloor);
        drawCount(g, toFloor, 10, 1, x + 8, y, 1);
    }

    /** Depth-sorted drawing of a floor: {kind, id, depth, direction/part, frame, x, y}. */
    private final Vector records = new Vector();

    public void addRecord(int kind, int id, int depth, int direction, int frame, int x, int y)
    {
        int[] r = {kind, id, depth, direction, frame, x, y};
        int i = records.size();
        while(i > 0 && ((int[])records.elementAt(i - 1))[2] > depth)
            i--;
        records.insertElementAt(r, i);
    }

    public void clearRecords()
    {
        records.removeAllElements();
    }

    /**
     * Draws the records back to front: 0 balloon (frame id), 2 fixture (id = floor << 16 | second
     * cell index << 8 | first cell index; the fixture of the cell's head), 4 and 5 and 8 and 11
     * parts of uiSprite (part = direction), the others units (id = index among all units).
     */
    public void drawRecords(Graphics g)
    {
        for(int i = 0; i < records.size(); i++)
        {
            int[] r = (int[])records.elementAt(i);
            switch(r[0])
            {
                case 0:
                    uiSprite.parts[92].draw(g, r[5], r[6], uiSprite.images, r[1]);
                    break;
                case 2:
                    Cell cell = floors[r[1] >> 16].cells[r[1] & 255][r[1] >> 8 & 255];
                    if(cell.head != null && cell.head.fixture != null && !cell.head.fixture.locked)
                        cell = cell.head;
                    if(cell.fixture != null)
                        cell.fixture.draw(g, r[5], r[6]);
                    break;
                case 4:
                case 5:
                case 8:
                case 11:
                    int part = r[3] == Integer.MAX_VALUE ? 90 : r[3];
                    if(part < uiSprite.parts.length && uiSprite.parts[part] != null)
                        uiSprite.parts[part].draw(g, r[5], r[6], uiSprite.images, r[4]);
                    break;
                default:
                    if(r[1] >= 0 && r[1] < units.size())
                        ((Unit)units.elementAt(r[1])).paint(g, r[5], r[6], r[4]);
            }
        }
    }
}
