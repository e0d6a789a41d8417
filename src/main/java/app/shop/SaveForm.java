/*
 * Shows a list of save slots and special entries, lets the user pick one, and moves save data
 * between the local record store and a server on a background thread. initialize fills items from
 * the slot metadata in game.clock and from record sizes. update reads input and confirmation
 * answers, and then starts a Thread on this object's run(), which either uploads the data as 50
 * KiB chunks or downloads a file in 50 KiB ranges into data. Each update polls worker. Once it is
 * null, transferDone picks either the completion path or a retry prompt, and in receive mode the
 * downloaded bytes are parsed and written back into the record store. onTick draws either the list
 * or a progress percentage computed from chunkCount and the chunks still queued.
 */
package app.shop;

import app.game.GameState;
import app.view.Widgets;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import kairo.android.geom.Rect;
import kairo.android.platform.ByteArrayBuffer;
import kairo.android.platform.Platform;
import kairo.android.platform.PlatformException;
import kairo.android.platform.RecordStore;
import kairo.android.ui.Font;
import kairo.android.ui.Graphics;
import kairo.android.ui.MessageBox;
import kairo.android.ui.TextStyle;
import kairo.android.ui.UiException;
import kairo.android.util.Lang;
import kairo.android.util.SaveFile;
import kairo.android.util.StreamUtil;
import kairo.android.util.Texts;
import kairo.app.server.ServerConfig;

/**
 * Implements Runnable so that update can hand the form itself to a new Thread, and run() then
 * executes the network transfer off the UI thread.
 */
public final class SaveForm extends ScoreFormBase implements Runnable {
    /**
     * The mode values select the branch taken in update, onTick and run, and they index
     * modeLabels. MODE_SELECT shows the list, and the other two show transfer progress.
     */
    final int MODE_SELECT = 0;
    final int MODE_SEND = 1;
    final int MODE_RECV = 2;
    private int mode;
    /**
     * Send mode stores Object[]{bytes, file tag, index string} and receive mode stores
     * int[]{offset, size}. The worker removes the head only after its request succeeds, so a retry
     * resumes at the first chunk not yet transferred.
     */
    private Vector/* <Object[]> */chunks; // for mode = 1 or 2
    /**
     * Total number of chunks when the queue was built, kept so that progress equals
     * 100*(chunkCount - remaining)/chunkCount.
     */
    private int chunkCount;
    /**
     * Receive buffer, sized to the file size the server reports and filled range by range at each
     * chunk's offset.
     */
    private byte[] data; // for mode = 2
    /**
     * Set by run just before worker is cleared: true when every chunk went through, false when
     * anything threw.
     */
    private boolean transferDone; // for mode = 1 or 2
    // The transfer thread clears it last, so a UI thread that sees it cleared sees the result too.
    private volatile Thread worker;

    /**
     * Each row's element 0 is the slot number as text and element 1 its caption. Rows with more
     * than two elements are selectable: slots 0, 1, 10 and 11 when saved, -1 for all records, -2,
     * -3 for the error report and -4 for receiving.
     */
    private Vector/* <String[]> */items;
    /**
     * Row index of the cursor, also read and written through getSetting/setSetting for the
     * ID_SAVELIST group.
     */
    private int selected;

    /**
     * Timestamp fixed once in initialize and attached to every chunk request, so all chunks of one
     * send share the same date.
     */
    private String sendDate;
    /**
     * Null unless the form was built from a throwable. When non-null, initialize adds the -3 row
     * and pressing it shows this text.
     */
    private String errorReport;
    /**
     * Row index captured when a transfer starts, so buildChunks reads the slot chosen then rather
     * than the current cursor.
     */
    private int pendingIndex;

    /**
     * The high bits mark the list group and the low 16 bits carry the row index, as in ID_SAVELIST
     * | i in onTick. getSetting and setSetting mask the low bits off to find the group.
     */
    final int ID_SAVELIST = 0x20000;

    public SaveForm() {
        super(3);
    }

    /**
     * Builds errorReport with an optional first line of the form "name,version", then the
     * exception text. For a package path "/a/b/game.apk" the name becomes "game", because the
     * directory part and the extension are both cut off.
     */
    public SaveForm(Throwable ex) {
        super(3);

        errorReport = null;
        if (ex == null)
            return;
        errorReport = "";

        if (Platform.getPackagePath() != null) {
            // error report header: package name and version
            String appName = Platform.getPackagePath();
            int p = appName.lastIndexOf('/');
            if (p != -1)
                appName = appName.substring(p + 1);
            p = appName.lastIndexOf('.');
            if (p != -1)
                appName = appName.substring(0, p);

            String ver = Platform.getVersion();
            errorReport += appName + "," + ver + "\n";
        }

        String clsName = ex.getClass().getName();
        String msg = ex + "";
        int p;
        p = clsName.lastIndexOf('.');
        if (p != -1)
            clsName = clsName.substring(p + 1);
        // Throwable's text starts with the fully qualified class name, so cutting at the simple
        // name drops the package prefix: "java.io.IOException: x" becomes "IOException: x".
        p = msg.indexOf(clsName);
        if (p != -1)
            msg = msg.substring(p);
        // UiException and PlatformException get ",-1" appended. The checks are independent, so a
        // type matching both would get two.
        if (ex instanceof UiException)
            msg += ",-1";
        if (ex instanceof PlatformException)
            msg += ",-1";
        errorReport += msg;
    }

    /**
     * Stores the mode and sets the soft-key labels from the mode's row in modeLabels. Every row is
     * non-null, so the labels are updated on each call.
     */
    private void setMode(final int mode) {
        this.mode = mode;

        int labelL, labelR;
        int[] labelIndex = modeLabels[this.mode];
        if (labelIndex != null) {
            labelL = labelIndex[0];
            labelR = labelIndex[1];
            setSoftLabels(GameState.actionLabels[labelL], GameState.actionLabels[labelR]);
        }
    }

    /**
     * Slots encode a kind in the tens digit (1 means auto) and an index in the units digit. Slot
     * 11 reads name texts[7], money texts[9], date values[10] and record 4. Slot 0 reads texts[2],
     * texts[4], values[7] and record 1.
     */
    private void addItem(final int slot, String title) {
        if (slot >= 0) {
            final boolean useAuto = slot / 10 == 1;
            final int index = slot % 10;

            final String name = game.clock.texts[(useAuto ? 6 : 2) + index];
            final String money = game.clock.texts[(useAuto ? 8 : 4)
                    + index];
            final int date = game.clock.values[(useAuto ? 9 : 7) + index];
            // A date of -1 marks an empty slot. Its row gets only two elements, which makes it
            // unselectable in update and draws it greyed in onTick.
            if (date == -1) {
                items.addElement(new String[] { slot + "", title });
            } else {
                int filesize = 0;
                RecordStore store = null;
                // If the store cannot be opened or read, filesize stays 0 and the row is still
                // added.
                try {
                    store = RecordStore.open(0);
                    filesize = store
                            .getRecordSize((useAuto ? 3 : 1) + index);
                } catch (Exception ex) {
                }

                items.addElement(new String[] { slot + "", title, filesize + "",
                        name, date + "", money });
            }
        } else if (slot == -1) {
            // The send-all row shows the sum of every record's size. It stays at whatever was
            // summed before any failure.
            int filesize = 0;
            RecordStore store = null;
            try {
                store = RecordStore.open(0);
                for (int i = 0, count = store.getCount(); i < count; ++i)
                    filesize += store.getRecordSize(i);
            } catch (Exception ex) {
            }
            items.addElement(new String[] { slot + "", title, filesize + "" });
        } else if (slot == -2) {
            items.addElement(new String[] { slot + "", title, "0" });
        } else {
            // Rows for slots below -2 get size "-1", which tells onTick not to draw a size for
            // them.
            items.addElement(new String[] { slot + "", title, "-1" });
        }
    }

    @Override
    public final int getSetting(final int i, int j) {
        // Masking with ~0xffff maps every row id ID_SAVELIST | i onto the group. Other groups are
        // forwarded to the superclass with the masked value, not the original id.
        final int group = i & ~0xffff;
        switch (group) {
        case ID_SAVELIST:
            return selected;
        }
        return super.getSetting(group, j);
    }

    @Override
    public final void setSetting(final int i, int j) {
        final int group = i & ~0xffff;
        switch (group) {
        case ID_SAVELIST:
            selected = j;
            break;
        default:
            super.setSetting(group, j);
            break;
        }
    }

    /**
     * Uses the in-form question when the UI sprite is loaded. Otherwise a native MessageBox is
     * shown, and its answer is turned into a ShopScreen question so that update handles both paths
     * the same way.
     */
    private void showConfirm(final String text, final String buttons) {
        if (game.uiSprite != null)
            openQuestion(text, buttons);
        else {
            // A tab in the button text means two buttons, which gets style 3. A single-button box
            // uses style 0 and creates no question, so update has nothing to answer.
            final int style = buttons.indexOf('\t') != -1 ? 3 : 0;
            final MessageBox box = new MessageBox(style, "消息");
            box.setMessage(text);
            int result = box.show();
            if (style == 3) {
                question = new ShopScreen(1);
                // A native result of 4 maps to chosen 0, the "yes" answer that update checks. Any
                // other result maps to 1.
                if (result == 4)
                    question.chosen = 0;
                else
                    question.chosen = 1;
            }
        }
    }

    @Override
    public final boolean initialize() {
        super.initialize();

        // Rows are added in display order: slots 10, 0, 11 and 1, then -1 and -4, and -3 only when
        // an error report exists.
        setMode(MODE_SELECT);
        items = new Vector();

        addItem(10, formatLabel("中断存档<0>", "1"));
        addItem(0, formatLabel("保存存档<0>", "1"));
        addItem(11, formatLabel("自动存档<0>", "2"));
        addItem(1, formatLabel("保存存档<0>", "2"));

        addItem(-1, "发送全部存档");
        addItem(-4, "接受保存存档");
        if (errorReport != null)
            addItem(-3, "查看错误内容");

        // build transcript name
        Calendar cal = Calendar.getInstance();
        // Builds sendDate as year.MM.dd_HH.mm.ss, with each field below ten padded to two digits.
        // The month gets +1 because Calendar.MONTH counts from zero, so a MONTH value of 2 is
        // written as "03".
        cal.setTime(new Date(System.currentTimeMillis()));
        String cyears = cal.get(Calendar.YEAR) + "";
        String cmonths = cal.get(Calendar.MONTH) + 1 + "";
        if (cmonths.length() == 1)
            cmonths = '0' + cmonths;
        String cdays = cal.get(Calendar.DAY_OF_MONTH) + "";
        if (cdays.length() == 1)
            cdays = '0' + cdays;
        String chours = cal.get(Calendar.HOUR_OF_DAY) + "";
        if (chours.length() == 1)
            chours = '0' + chours;
        String cminutes = cal.get(Calendar.MINUTE) + "";
        if (cminutes.length() == 1)
            cminutes = '0' + cminutes;
        String cseconds = cal.get(Calendar.SECOND) + "";
        if (cseconds.length() == 1)
            cseconds = '0' + cseconds;

        sendDate = cyears + '.' + cmonths + '.' + cdays + '_' + chours + '.'
                + cminutes + '.' + cseconds;

        return true;
    }

    @Override
    public final boolean update() {
        MessageBox dialog;
        // A pending answer is consumed before input is read, and question is cleared afterwards
        // whatever the mode.
        if (question != null) {
            // "Yes" on the list starts a transfer. Clearing chunks makes run build a fresh queue,
            // and slot -4 selects receiving while every other slot selects sending.
            if (mode == MODE_SELECT && question.chosen == 0) {
                int index = selected;
                int slot = Integer
                        .parseInt(((String[]) items.elementAt(index))[0]);
                this.pendingIndex = index;
                chunks = null;
                chunkCount = 0;
                if (slot == -4)
                    setMode(MODE_RECV);
                else
                    setMode(MODE_SEND);
                worker = new Thread(this);
                worker.start();
            } else if (mode == MODE_SEND || mode == MODE_RECV) {
                if (question.chosen == 0) {
                    worker = new Thread(this);
                    worker.start();
                } else {
                    if (chunks != null)
                        chunks.removeAllElements();
                    chunks = null;
                    setMode(MODE_SELECT);
                }
            }

            question = null;
        }

        // The modulo runs right after the increment, so reaching Integer.MAX_VALUE turns the
        // counter into 0 instead of letting it overflow.
        ++tickCounter;
        tickCounter = tickCounter % Integer.MAX_VALUE;
        if (mode == MODE_SELECT) {
            // Up and down wrap around. With 7 rows, up from row 0 gives (0-1+7)%7 = 6.
            if (input.isRepeating(131072))
                selected = (selected - 1 + items.size()) % items.size();
            else if (input.isRepeating(524288))
                selected = (selected + 1) % items.size();
            else if (input.isPressed(1048576)) {
                String[] item = ((String[]) items.elementAt(selected));
                // Only rows with more than two elements react to the press, so empty save slots
                // are skipped.
                if (item.length > 2) {
                    int slot = Integer.parseInt(item[0]);
                    if (slot == -3)
                        input.showText(errorReport);
                    else if (slot == -4) {
                        showConfirm("接受保存存档", "是\t否");
                    } else {
                        if (slot == -1)
                            showConfirm("发送全部存档", "是\t否");
                        else if (slot == -2)
                            showConfirm("全部发送", "是\t否");
                        else {
                            // Slot numbers are shown counting from 1: slot 11 is auto save 2 and
                            // slot 0 is save 1.
                            final int number = slot % 10 + 1;
                            if (slot / 10 == 1)
                                showConfirm(formatLabel("自动存档<0> 发送", number + ""),
                                        "是\t否");
                            else
                                showConfirm(formatLabel("保存存档<0> 发送", number + ""),
                                        "是\t否");
                        }
                    }
                }
            } else if (GameState.isCommand(3))
                return closeForm();
        } else if (mode == MODE_SEND) {
            // A non-null worker means the transfer is still running. The form stays open and
            // nothing below runs until run clears it.
            if (worker != null)
                return true;
            // On success texts[10] is cleared and flushed. buildChunks sends that text as the err=
            // line, so it goes out with one send only.
            if (transferDone) {
                // show sending info
                game.clock.texts[10] = "";
                try {
                    game.flush();
                } catch (Exception e) {
                }
                dialog = new MessageBox(0, "完成");
                String msg = "发送已完成。\n感谢合作\n请你以后也继续支持晨星软件。";
                dialog.setMessage(msg);
                dialog.show();
                return closeForm();
            } else {
                // error happens
                showConfirm("错误发生了\n是否重试？", "是\t否");
                return true;
            }
        } else if (mode == MODE_RECV) {
            if (worker != null)
                return true;
            // The payload layout matches buildChunks: 4 magic bytes, one skipped byte, a format
            // version byte, a slot byte, then length-prefixed blocks. At least 7 bytes are needed
            // before the header is read.
            if (transferDone) {
                try {
                    final byte[] fileMagic = "save".getBytes();
                    if (7 <= data.length && data[0] == fileMagic[0]
                            && data[1] == fileMagic[1]
                            && data[2] == fileMagic[2]
                            && data[3] == fileMagic[3]) {
                        ByteArrayInputStream in = new ByteArrayInputStream(
                                data);
                        in.skip(4);
                        StreamUtil.readByte(in); // skip
                        final byte fileVersion = StreamUtil.readByte(in);
                        final byte slotIndex = StreamUtil.readByte(in);
                        // A single-slot payload restores one record and refreshes the slot-0
                        // metadata in game.clock from the loaded save.
                        if (slotIndex >= 0) {
                            // slot
                            byte[] save = StreamUtil.readBytes(in);
                            RecordStore.restore(save);
                            try {
                                SaveFile saveFile = new SaveFile(GameState.emptyItems,
                                        GameState.intTable,
                                        GameState.longTable,
                                        GameState.stringTable,
                                        GameState.byteTable);
                                saveFile.load(save);
                                // The date is packed as ints[4]*10000 + ints[5]*100 + ints[6], so
                                // 3, 4, 5 gives 30405. onTick unpacks it with /10000, %10000/100
                                // and %100.
                                game.clock.values[7] = saveFile.ints[4]
                                        * 100 * 100 + saveFile.ints[5] * 100
                                        + saveFile.ints[6];
                                game.clock.texts[4] = String
                                        .valueOf(saveFile.longs[0]);
                                game.clock.texts[2] = saveFile.strings[0];
                                game.flush();
                            } catch (Exception e) {
                            }
                        }
                        if (slotIndex == -1) {
                            // system
                            if (fileVersion != 2) {
                                dialog = new MessageBox(2, "错误");
                                String msg = "存档是不能互换的";
                                dialog.setMessage(msg);
                                dialog.show();
                                setMode(MODE_SELECT);
                                return true;
                            }
                            RecordStore store = RecordStore.open(0);
                            // One block is read per record in the local store. Record 0 is stored
                            // without parsing, and records 1–4 map to manual 0, manual 1, auto 0
                            // and auto 1, matching the (useAuto ? 3 : 1) + index numbering in
                            // addItem.
                            for (int i = 0, count = store.getCount(); i < count; ++i) {
                                final byte[] save = StreamUtil.readBytes(in);
                                store.setRecord(i, save);
                                if (i == 0)
                                    continue;
                                try {
                                    SaveFile saveFile = new SaveFile(
                                            GameState.emptyItems,
                                            GameState.intTable,
                                            GameState.longTable,
                                            GameState.stringTable,
                                            GameState.byteTable);
                                    saveFile.load(save);
                                    final boolean useAuto = i == 3 || i == 4;
                                    final int index = i == 3 || i == 1 ? 0
                                            : 1;
                                    game.clock.values[(useAuto ? 9 : 7)
                                            + index] = saveFile.ints[4] * 100
                                            * 100 + saveFile.ints[5] * 100
                                            + saveFile.ints[6];
                                    game.clock.texts[(useAuto ? 8 : 4)
                                            + index] = String
                                            .valueOf(saveFile.longs[0]);
                                    game.clock.texts[(useAuto ? 6 : 2)
                                            + index] = saveFile.strings[0];
                                } catch (Exception e) {
                                }
                            }
                            try {
                                game.flush();
                            } catch (Exception e) {
                            }
                        }
                        // Slot -2 payloads carry two blocks that are consumed and not applied.
                        if (slotIndex == -2) {
                            // all: settings and game data are read and discarded
                            StreamUtil.readBytes(in);
                            StreamUtil.readBytes(in);
                        }
                        in.close();
                    } else {
                        // Data without the magic header is treated as one raw save record. Zero
                        // bytes means the server had no file, and the form returns to the list.
                        if (data.length == 0) {
                            dialog = new MessageBox(0, "失败");
                            String msg = "没有找到文件。";
                            dialog.setMessage(msg);
                            dialog.show();
                            setMode(MODE_SELECT);
                            return true;
                        }
                        RecordStore.restore(data);
                        final SaveFile saveFile = new SaveFile(
                                GameState.emptyItems, GameState.intTable,
                                GameState.longTable, GameState.stringTable,
                                GameState.byteTable);
                        saveFile.load(data);
                        game.clock.values[7] = saveFile.ints[4] * 100 * 100
                                + saveFile.ints[5] * 100 + saveFile.ints[6];
                        game.clock.texts[4] = String.valueOf(saveFile.longs[0]);
                        game.clock.texts[2] = saveFile.strings[0];
                        game.flush();
                    }
                } catch (Exception e) {
                }
                dialog = new MessageBox(0, "完成");
                String msg = "接收完成了。";
                dialog.setMessage(msg);
                dialog.show();
                return closeForm();
            } else {
                // error happens
                showConfirm("错误发生了\n是否重试？", "是\t否");
                return true;
            }
        }
        return true;
    }

    @Override
    public final void onTick(final Graphics canvas) {
        // Centers a 240x240 drawing area on the screen. The finally block resets the translation
        // even when the form is not drawn and the method returns early.
        canvas.setTranslate((ScreenSize.getWidth() - 240) / 2, (ScreenSize.getHeight() - 240) / 2);
        try {
            if (!GameState.isDrawn(this))
                return;
            final String poptitle = "发送存档";
            // The height is 48 for the frame plus 35 per slot row and 19 per other row. Four slot
            // rows and two others give 48+140+38 = 226.
            int popHeight = 16 + 16 + 4 + 6 + 6;
            for (int i = 0; i < items.size(); ++i) {
                int slot = Integer.parseInt(((String[]) items.elementAt(i))[0]);
                popHeight += slot >= 0 ? 16 + 19 : 16 + 3;
            }
            final int popleft = 10;
            final int popwidth = 220;
            int[] poplayout;
            try {
                poplayout = drawDialog(canvas, popwidth, popHeight, poptitle,
                        6, 6, 16 + 5);
            } catch (Exception e) {
                // Fallback layout if drawDialog throws: [0] top, [1] right, [2] bottom, [3] left,
                // [4] inner top, [5] inner right, [6] footer top, [7] inner left. The dialog is
                // centered on y = 120.
                poplayout = new int[8];
                poplayout[0] = 120 - popHeight / 2 + (16 - 1);
                poplayout[3] = popleft;
                poplayout[1] = poplayout[3] + popwidth;
                poplayout[2] = poplayout[0] + popHeight - (16 - 1);
                poplayout[4] = poplayout[0] + 6;
                poplayout[6] = poplayout[2] - (16 + 5);
                poplayout[7] = poplayout[3] + 6;
                poplayout[5] = poplayout[1] - 6;
            }

            int x = poplayout[7] + 10;
            int y = poplayout[4] + 6;
            final int lineheight = 16;
            String[] item;

            if (mode == MODE_SELECT) {
                for (int i = 0; i < items.size(); ++i) {
                    item = ((String[]) items.elementAt(i));
                    final boolean saved = item.length > 2;
                    final int slot = Integer.parseInt(item[0]);
                    final String caption = item[1];
                    // item[0] is the slot and item[1] the caption; item[2] is the file size,
                    // saved slots also carry name, date and money in item[3..5]
                    final int rowX = poplayout[7] + 10;
                    final int rowWidth = poplayout[5] - poplayout[7] - 20;
                    final int detailHeight = slot >= 0 ? lineheight : 0;
                    if (selected == i) {
                        canvas.setColor(200, 200, 255);
                        canvas.fillRect(rowX - 6, y - 2, rowWidth + 12, lineheight
                                + detailHeight);
                    }
                    Widgets.drawWidget(canvas, 3,
                            rowX - 6, y - 2, rowWidth + 12, lineheight,
                            ID_SAVELIST | i,
                            new Rect().set(0, 0, 10, 10 + (detailHeight)));

                    if (saved)
                        canvas.setColor(30, 30, 30);
                    else
                        canvas.setColor(128, 128, 128);
                    // save name
                    if (slot >= 0)
                        // auto
                        canvas.drawString(caption, x + 20, y + (saved ? 0 : 10));
                    else
                        // special
                        canvas.drawString(caption, x, y);

                    // Sizes are shown in KiB rounded up: 1500 bytes gives (1500+1023)/1024 = 2,
                    // drawn as "2k". A size of "-1" draws nothing.
                    if (saved
                            && Integer.parseInt(item[2]) != -1) {
                        int filesize = Integer.parseInt(item[2]);
                        filesize = (filesize + 1023) / 1024;
                        canvas.drawString(filesize + "k", poplayout[5] - 10, y, 4);
                    }

                    if (slot >= 0) {
                        canvas.drawString(saved ? item[3] : "",
                                (rowX + 20 + 60) + (poplayout[5] - 10 - 24 - (rowX + 20 + 60)) / 2,
                                y, 2);
                    }

                    // cursor position
                    int ty = y - 2 + (detailHeight < 10 ? 0 : 8);
                    // Slot rows take a second 16-pixel line for the kind icon (frame slot/10), the
                    // date and the money.
                    if (slot >= 0) {
                        y += 16;

                        try {
                            game.uiSprite.drawFrame(canvas, x - 1, y - 8, 130, slot / 10);
                        } catch (Exception e) {
                        }
                        if (saved) {
                            // Unpacks the stored date and shows each part plus 1: 30405 gives 3,
                            // 4, 5 and is displayed as 4, 5, 6.
                            int t = Integer.parseInt(item[4]);
                            int tyear = t / 10000;
                            int tyearRest = t % 10000;
                            int tmonth = tyearRest / 100;
                            int tday = tyearRest % 100;
                            canvas.setColor(Graphics
                                    .rgb(30, 30, 30));
                            canvas.drawStyledText(TextStyle.parse("10,,+2"),
                                    formatLabel("<0>年<1>月<2>周",
                                            kairo.android.text.TextFormat.format(String.valueOf(tyear + 1)) + "\t"
                                                    + Texts.pad(String.valueOf(tmonth + 1), 2, ' ') + "\t"
                                                    + String.valueOf(tday + 1)),
                                    x + 24 + 66 - 72, y);
                            canvas.drawString(formatMoney("元", Long
                                    .parseLong(item[5])), poplayout[5] - 10,
                                    y, 4);
                        }
                    }

                    // The animated cursor part is drawn and advanced only for the selected row and
                    // only while the form is active.
                    if (selected == i && isActive()) {
                        try {
                            game.uiSprite.parts[7].draw(canvas,
                                    rowX - 8, ty + 9, game.uiSprite.images);
                        } catch (Exception e) {
                        }
                        try {
                            game.uiSprite.parts[7].update();
                        } catch (Exception e) {
                        }
                    }

                    // Every row except the last gets a separator and 3 extra pixels. These pixels
                    // match the +3 counted per row in popHeight.
                    if (i < items.size() - 1) {
                        canvas.setColor(Graphics
                                .rgb(0xce, 0xbb, 0x99));
                        canvas.drawLine(poplayout[7] + 2, y + 16 - 1, poplayout[5] - 3,
                                y + 16 - 1);

                        y += 3;
                    }
                    y += lineheight;
                }
                // A footer hint is drawn centered at x = 120 below the list.
                final int ty = poplayout[6] + 4;
                canvas.setColor(60, 100, 200);
                canvas.drawString("选择要发送的内容", 120.0F, ty, 2);
            } else if (mode == MODE_SEND) {
                y = poplayout[4] + (poplayout[6] - poplayout[4] - (12 + 16)) / 2;
                Font font = canvas.getFont();
                canvas.setColor(30, 30, 30);
                final String caption = Lang.translate("数据传输中");
                String dots = "";
                // tickCounter%16 runs from 0 to 15, so this gives no dots for 0–4, one for 5–8,
                // two for 9–12 and three for 13–15.
                for (int i = 4; i < tickCounter % 16; i += 4)
                    dots += ".";
                // With 5 chunks queued in total and 2 left, progress is 100*3/5 = 60. It stays at
                // 0 until a queue exists.
                int progress = chunkCount == 0 ? 0 : 100
                        * (chunkCount - (chunks == null ? 0 : chunks.size()))
                        / chunkCount;
                // The caption is centered on x = 105, and the percentage starts 19 pixels past the
                // caption's right edge.
                canvas.drawString(caption + dots, 105.0F
                        - font.stringWidth(caption)
                        / 2.0F, y);
                canvas.drawString(progress + "%",
                        105.0F
                                + font.stringWidth(caption)
                                / 2.0F + 19.0F, y);
                y += lineheight;
                canvas.drawString("请勿关闭电源。", 120.0F, y, 2);
            } else if (mode == MODE_RECV) {
                y = poplayout[4] + (poplayout[6] - poplayout[4] - (12 + 16)) / 2;
                Font font = canvas.getFont();
                canvas.setColor(30, 30, 30);
                final String caption = "存档接收中";
                String dots = "";
                for (int i = 4; i < tickCounter % 16; i += 4)
                    dots += ".";
                int progress = chunkCount == 0 ? 0 : 100
                        * (chunkCount - (chunks == null ? 0 : chunks.size()))
                        / chunkCount;
                // Same layout as the send view, computed in integer arithmetic.
                canvas.drawString(caption + dots, 105
                        - font.stringWidth(caption)
                        / 2, y);
                canvas.drawString(progress + "%",
                        font.stringWidth(caption)
                                / 2 + 105 + 19, y);
                y += lineheight;
                canvas.drawString("请勿关闭电源。", 120.0F, y, 2);
            }
        } finally {
            canvas.setTranslate(0, 0);
        }
    }

    /**
     * One row per mode, holding the indices into GameState.actionLabels for the left and right
     * soft keys.
     */
    private static final int[][] modeLabels = { { 0, 3 }, { 0, 0 }, { 0, 0 } };

    @Override
    public final boolean onDestroy() {
        return true;
    }

    /**
     * Builds the upload queue. The first chunk is a text header giving device, error text and
     * content kind, and the chunks after it carry the payload split into 50 KiB pieces.
     */
    private void buildChunks() {
        int slot = Integer.parseInt(((String[]) items
                .elementAt(pendingIndex))[0]);

        //save title
        String saveTitle = "dev=" + game.deviceId + "\nver100" + "\n"
                + "err=" + game.clock.texts[10] + "\n";
        // The kind line is "system" for -1, "all" for -2, "auto" plus a number for slots 10 and
        // up, and "save" plus a number otherwise: slot 11 gives "auto2".
        if (slot == -1)
            saveTitle += "system";
        else if (slot == -2)
            saveTitle += "all";
        else if (slot / 10 == 1)
            saveTitle += "auto" + (1 + slot % 10);
        else
            saveTitle += "save" + (1 + slot % 10);

        //save content
        final ByteArrayBuffer out = new ByteArrayBuffer();
        StreamUtil.writeByte(out, (byte) 's');
        StreamUtil.writeByte(out, (byte) 'a');
        StreamUtil.writeByte(out, (byte) 'v');
        StreamUtil.writeByte(out, (byte) 'e');
        // The fifth byte is the one update skips when reading, and the next byte is the format
        // version that update checks for whole-store payloads.
        StreamUtil.writeByte(out, (byte) '0');
        // format version
        StreamUtil.writeByte(out, (byte) 2);
        if (slot >= 0) {
            boolean useAuto = slot / 10 == 1;
            final int index = slot % 10;

            // If the chosen record cannot be read, the failure is noted in the header and slot
            // becomes -1, so the whole store is sent instead.
            try {
                byte[] save = RecordStore.read(0, (useAuto ? 3 : 1) + index);

                StreamUtil.writeByte(out, (byte) slot);
                StreamUtil.writeBytes(out, save, true);
            } catch (Exception ex) {
                saveTitle += "\nfailed-read[" + ex.toString() + "]";
                slot = -1;
            }
        }
        if (slot == -1) {
            StreamUtil.writeByte(out, (byte) slot);
            RecordStore store = RecordStore.open(0);
            for (int i = 0, count = store.getCount(); i < count; ++i)
                StreamUtil.writeBytes(out, store
                        .getRecord(i), true);
        }
        // The -2 payload holds two null blocks, which update reads and discards.
        if (slot == -2) {
            StreamUtil.writeByte(out, (byte) slot);
            StreamUtil.writeBytes(out, null, true);
            StreamUtil.writeBytes(out, null, true);
        }

        chunks = new Vector();
        chunks.addElement(new Object[] { saveTitle.getBytes(), "info", "0" });
        // A 120000-byte payload gives pieces of 51200, 51200 and 17600 bytes with indices 0–2, so
        // chunkCount is 4 with the header.
        for (int offset = 0, chunkIndex = 0; offset < out.size(); offset += 50 * 1024, ++chunkIndex) {
            int size = out.size() - offset;
            if (size > 50 * 1024)
                size = 50 * 1024;
            chunks.addElement(new Object[] { out.getBytes(offset, size),
                    "save", String.valueOf(chunkIndex) });
        }
        chunkCount = chunks.size();
    }

    /**
     * Advanced once per update and read by onTick to animate the progress dots.
     */
    private int tickCounter;

    @Override
    public final void run() {
        try {
            // Waits briefly before the first request. An interrupt only cuts the wait short.
            Thread.sleep(100);
        } catch (InterruptedException e1) {
        }
        try {
            if (mode == MODE_SEND) {
                final String url = ServerConfig.baseUrl + "&ver=100";

                // The queue is built only when absent, so a retry after a failure keeps the chunks
                // already sent out of the queue.
                if (chunks == null)
                    buildChunks();
                while (chunks.size() > 0) {
                    Object[] chunk = (Object[]) chunks.elementAt(0);
                    byte[] body = (byte[]) chunk[0];

                    String requestUrl = url + "&file="
                            + chunk[1] + "&index="
                            + chunk[2]
                            + "&date=(" + sendDate + ")";
                    // The chunk leaves the queue only after request returns. A thrown exception
                    // keeps it at the head for the next attempt.
                    Platform.request(requestUrl,
                            body, true);
                    // Dropping the byte array releases each sent piece even while other references
                    // to the chunk remain.
                    chunk[0] = null;
                    chunks.removeElementAt(0);
                }
            } else if (mode == MODE_RECV) {
                final String url = ServerConfig.baseUrl + "&ver=100&load=save.bin";

                if (chunks == null) {
                    // Asks the server for the file size first. A reply starting with "NG" means
                    // refusal and ends this attempt.
                    byte[] sizeBuff = Platform.request(url + "&size=1",
                            null, false);
                    if (1 < sizeBuff.length && sizeBuff[0] == 'N'
                            && sizeBuff[1] == 'G') {
                        // not allowed
                        throw new IOException();
                    }

                    // The reply must be a decimal size. Non-numeric text throws, and a negative
                    // size is rejected, both leading to the retry prompt.
                    int filesize = Integer.parseInt(new String(sizeBuff));
                    if (filesize < 0)
                        throw new IOException();

                    chunks = new Vector();
                    // Splits the file into ranges of at most 51200 bytes. A size of 0 gives no
                    // ranges, an empty data array and the "not found" path in update.
                    for (int offset = 0; offset < filesize; offset += 50 * 1024) {
                        int size = 50 * 1024;
                        if (offset + size > filesize)
                            size = filesize - offset;
                        chunks.addElement(new int[] { offset, size });
                    }
                    chunkCount = chunks.size();
                    data = new byte[filesize];
                }
                while (chunks.size() > 0) {
                    int[] chunk = (int[]) chunks.elementAt(0);
                    int offset = chunk[0];
                    int size = chunk[1];

                    String requestUrl = url + "&pos="
                            + offset + "&len="
                            + size;
                    byte[] responseBuff = Platform.request(requestUrl, null, false);
                    if (1 < responseBuff.length && responseBuff[0] == 'N'
                            && responseBuff[1] == 'G') {
                        // not allowed
                        throw new IOException();
                    }
                    // A response may be shorter than requested but never longer, and it must fit
                    // inside data at its offset. Short responses are copied as-is.
                    if (responseBuff.length > size
                            || offset + responseBuff.length > data.length)
                        throw new IOException();
                    System.arraycopy(responseBuff, 0, data, offset,
                            responseBuff.length);
                    chunks.removeElementAt(0);
                }
            }

            // Any Throwable, including bad server replies, sets transferDone to false, so update
            // shows the retry prompt.
            transferDone = true;
        } catch (Throwable e) {
            transferDone = false;
        }

        worker = null;
    }

    @Override
    public final boolean canExit() {
        return true;
    }

    @Override
    public final String toString() {
        return "SpForm:" + mode;
    }
}
