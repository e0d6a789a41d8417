package app.shop;

import java.util.Vector;

import app.game.GameState;
import app.model.Profile;
import app.model.Effect;
import app.model.Fixture;
import app.model.Contest;
import app.model.Maker;
import app.unit.Cell;
import app.view.Widgets;
import kairo.android.ui.Graphics;

/**
 * The game's dialog and menu form. It is opened over the screen that made it and closes itself
 * when the player has chosen; kind says which dialog it is. chosen is the button picked, 0 for the
 * first, -1 while none is chosen or when the dialog was cancelled. Kinds: 0 a message, 1 a
 * question with the buttons given to create, 3 the menu, 4 the owned items, 9 the settings, 7 the
 * shop report, 10 the end of the game, 11 placing a fixture on the empty cursor cell, 20 the
 * product on the cursor cell, 22 the fixture on the cursor cell, 24 a guest, 26 the end of an
 * item's use, 29 an item used on a fixture, 38 the best selling maker of the year, 67 the ranking
 * results, 68 a ranking registration. The menu turns into kind 105 when the player quits.
 */
public class ShopScreen extends ScoreFormBase
{

    /** Setting key of the selected row; a touch on row n sets it to n. */
    private static final int ROW_KEY = 0x20000;
    /** Setting keys shown by the settings dialog, and the values each one steps through. */
    private static final int[] SETTING_KEYS = { 0x80000, 0x90000, 0xA0000, 0xB0000, 0x60000, 0x70000 };
    private static final String[] SETTING_NAMES = { "音乐音量", "音效音量", "金额显示", "画面方向", "光标模式", "游戏速度" };
    private static final int[][] SETTING_VALUES = { { 0, 1, 2, 3, 4, 5 }, { 0, 1, 2, 3, 4, 5 }, { 0, 1 }, { 0, -1 }, { 0, 1 }, { 0, 1 } };
    private static final String[][] SETTING_LABELS = { null, null, { "元", "$" }, { "固定", "自动旋转" }, { "关", "开" }, { "普通", "快速" } };
    private static final String[] MENU_ITEMS = { "使用物品", "移动设备", "设定", "高分榜", "发送存档", "建造楼层", "委托", "举办活动", "结束游戏", "返回" };

    public int kind;
    public int chosen = -1;
    public Effect item;
    public Cell target;
    public Profile profile;
    public Contest contest;
    public Maker maker;

    private int originX;
    private int originY;
    private String title;
    private String text;
    private String[] buttons;
    private Vector lines = new Vector();
    private Vector choices = new Vector();
    private int cursor;
    private int top;
    private int rowsShown;
    private int textTop;
    private int linesShown;
    private int wrapWidth;
    private boolean applied;

    public ShopScreen()
    {
        this(0);
    }

    public ShopScreen(int kind)
    {
        this(kind, Integer.MIN_VALUE, Integer.MIN_VALUE);
    }

    /**
     * x and y place the dialog's 240 pixel square; Integer.MIN_VALUE centres it on the screen.
     */
    public ShopScreen(int kind, int x, int y)
    {
        super(kind);
        this.kind = kind;
        originX = x;
        originY = y;
    }

    /**
     * A question: text over the tab separated buttons. chosen tells the one picked.
     */
    public static ShopScreen create(String text, String tabSeparatedButtons)
    {
        ShopScreen screen = new ShopScreen(1);
        screen.text = text;
        screen.buttons = kairo.android.util.Texts.split(tabSeparatedButtons, "\t", false);
        return screen;
    }

    /**
     * A message with one button.
     */
    public static ShopScreen createFromText(String text)
    {
        ShopScreen screen = new ShopScreen(0);
        screen.text = text;
        return screen;
    }

    /**
     * A result queued by the simulation: the event message of that id.
     */
    public static ShopScreen fromResult(int id)
    {
        GameState game = GameState.getInstance();
        String message = "";
        if (game.eventMessages != null && id >= 0 && id < game.eventMessages.length && game.eventMessages[id] != null)
            message = game.eventMessages[id];
        return createFromText(message);
    }

    @Override
    public boolean initialize()
    {
        super.initialize();
        if (kind == 105)
            kind = 3;
        chosen = -1;
        cursor = 0;
        top = 0;
        textTop = 0;
        build();
        setSoftLabels(GameState.actionLabels[0], GameState.actionLabels[3]);
        return true;
    }

    /**
     * Fills the title, the text and the rows for the kind from the game's current state.
     */
    private void build()
    {
        choices.removeAllElements();
        switch (kind)
        {
            case 1:
                for (int i = 0; buttons != null && i < buttons.length; i++)
                    choices.addElement(buttons[i]);
                break;

            case 3:
                title = "功能菜单";
                text = null;
                for (int i = 0; i < MENU_ITEMS.length; i++)
                    choices.addElement(MENU_ITEMS[i]);
                break;

            case 4:
                title = "物品";
                text = "选择要使用的物品。";
                for (int i = 0; i < game.items.length; i++)
                {
                    Effect owned = game.items[i];
                    if (owned != null && owned.stack > 0)
                        choices.addElement(owned);
                }
                if (choices.isEmpty())
                    text = "没有物品。";
                choices.addElement("返回");
                break;

            case 9:
                title = "设定";
                text = "左右键改变数值。";
                for (int i = 0; i < SETTING_KEYS.length; i++)
                    choices.addElement(SETTING_NAMES[i]);
                choices.addElement("返回");
                break;

            case 13:
                title = "举办活动";
                text = formatLabel("在<0>举办的活动。", app.unit.Room.names[game.currentFloor]);
                for (int i = 0; i < game.stageEvents.length; i++)
                {
                    if (game.stageEvents[i] != null && game.stageEvents[i].enabled)
                        choices.addElement(game.stageEvents[i]);
                }
                choices.addElement("返回");
                break;

            case 14:
                title = "委托";
                text = "选择要接受的委托。";
                for (int i = 0; i < game.requests.length; i++)
                {
                    if (game.requests[i].state == 1)
                        choices.addElement(game.requests[i]);
                }
                choices.addElement("返回");
                break;

            case 7:
                title = "店铺情报";
                text = game.state.texts[0] + "\n" + formatLabel("<0>年目 <1>月", (game.state.values[4] + 1) + "\t" + (game.state.values[5] + 1))
                        + "\n资金 " + formatMoney("元", game.getMoney())
                        + "\n今月利益 " + formatMoney("元", game.monthlyNet())
                        + "\n顾客 " + game.customerList.size() + "人";
                choices.addElement("确定");
                break;

            case 10:
                title = "营业结束";
                text = formatLabel("<0>的经营到此结束。", game.state.texts[0])
                        + "\n资金 " + formatMoney("元", game.getMoney())
                        + "\n最高资金 " + formatMoney("元", game.getBestFunds())
                        + "\n最高通关得点 " + formatAmount("P", game.getBestScore());
                choices.addElement("确定");
                break;

            case 11:
                title = "设置设备";
                text = "资金 " + formatMoney("元", game.getMoney());
                for (int i = 0; i < game.fixtures.length; i++)
                {
                    Fixture fixture = game.fixtures[i];
                    if (fixture != null && fixture.visible && !fixture.locked)
                        choices.addElement(fixture);
                }
                choices.addElement("取消");
                break;

            case 20:
                target = head(game.cursorCell);
                title = "商品";
                text = productText(target);
                if (target != null && target.fixture != null && target.capacity > target.stock + target.quantity)
                    choices.addElement("进货");
                choices.addElement("确定");
                break;

            case 22:
                target = head(game.cursorCell);
                title = "设备";
                if (target != null && target.fixture != null)
                {
                    title = target.fixture.title;
                    text = target.fixture.label + "\n" + productText(target);
                    choices.addElement("移动");
                }
                choices.addElement("返回");
                break;

            case 24:
                title = "顾客";
                if (profile != null)
                {
                    title = profile.getFullName();
                    text = profile.titleText + "\n" + profile.rankText
                            + "\n等级 " + profile.getStars()
                            + "\n能力 " + profile.getTotalStatA() + " / " + profile.getTotalStatB() + " / " + profile.getTotalStatC() + " / " + profile.getTotalStatD();
                }
                break;

            case 26:
                title = "物品";
                text = "结束使用物品。";
                if (game.selectedItem != null)
                    text = formatLabel("结束使用<0>。", game.selectedItem.name) + "\n" + formatLabel("剩余<0>个", String.valueOf(game.selectedItem.stack));
                game.selectedItem = null;
                choices.addElement("确定");
                break;

            case 29:
                title = "物品";
                text = formatPair("对<0>使用了", head(target).fixture.title) + item.name + "。";
                if (!applied)
                {
                    applied = true;
                    item.execute(new int[] { indexFor(item, head(target)), item.index });
                }
                choices.addElement("确定");
                break;

            case 38:
                title = maker.title;
                text = formatLabel("<0>是今年最畅销的厂商。", maker.title) + "\n年销售 " + GameState.formatNumber(game.sumLedgerFor(maker)) + "个";
                choices.addElement("确定");
                break;

            case 67:
                title = "排行结果";
                text = "";
                for (int i = 0; i < game.contests.length; i++)
                {
                    Contest reward = game.contests[i];
                    if (reward.placed())
                        text += reward.label + "  " + formatLabel("第<0>名", String.valueOf(reward.currentRank)) + "  " + reward.describeValue() + "\n";
                }
                choices.addElement("领取奖励");
                break;

            case 68:
                title = contest.label;
                text = contest.notice;
                choices.addElement("登记");
                choices.addElement("取消");
                break;
        }
        if (choices.isEmpty())
            choices.addElement("确定");
        wrapWidth = 0;
    }

    private static Cell head(Cell cell)
    {
        return cell != null && cell.head != null ? cell.head : cell;
    }

    /**
     * What a shelf sells and holds: its product, sales, price, stock and the delivery on its way.
     */
    private static String productText(Cell cell)
    {
        if (cell == null || cell.fixture == null)
            return "";
        String result = (cell.product != null ? cell.product.name : cell.fixture.title)
                + "\n年销售 " + GameState.formatNumber(cell.sales) + "个"
                + "\n价格 " + formatMoney("元", cell.fixture.price) + "  购入值 " + formatMoney("元", cell.fixture.cost)
                + "\n陈列 " + cell.stock + "/" + cell.capacity;
        if (cell.stock == 0)
            result += "\n断货中";
        if (cell.quantity > 0 && cell.eta >= 0)
            result += "\n" + formatLabel("<0>小时后进货 <1>个", cell.eta + "\t" + cell.quantity);
        return result;
    }

    /**
     * The table index an item's effect works on: the fixture of the target for fixture items, the
     * product on it for clothes items, and the character at it for character items. The effect
     * gets the item's own index as its second value (the talent a type 7 item gives).
     */
    private static int indexFor(Effect effect, Cell cell)
    {
        switch (Effect.effectTypes[effect.type])
        {
            case 1:
                return cell.customer != null ? cell.customer.typeId : 0;
            case 2:
                return cell.fixture.kind;
            case 3:
                return cell.product != null ? cell.product.index : 0;
        }
        return 0;
    }

    /**
     * Splits the text into lines no wider than width, dropping the colour tags.
     */
    private void wrap(kairo.android.ui.Font font, int width)
    {
        lines.removeAllElements();
        wrapWidth = width;
        if (text == null)
            return;
        String[] parts = kairo.android.util.Texts.split(text.replaceAll("</?co[^>]*>", ""), "\n", false);
        for (int i = 0; i < parts.length; i++)
        {
            String line = parts[i];
            while (line.length() > 1 && font.stringWidth(line) > width)
            {
                int end = line.length() - 1;
                while (end > 1 && font.stringWidth(line.substring(0, end)) > width)
                    end--;
                lines.addElement(line.substring(0, end));
                line = line.substring(end);
            }
            if (line.length() > 0 || i < parts.length - 1)
                lines.addElement(line);
        }
    }

    private String rowText(int row)
    {
        Object choice = choices.elementAt(row);
        if (choice instanceof Effect)
            return ((Effect) choice).name + " ×" + ((Effect) choice).stack;
        if (choice instanceof Fixture)
            return ((Fixture) choice).title + "  " + formatMoney("元", ((Fixture) choice).price);
        if (choice instanceof app.model.StageEvent)
            return ((app.model.StageEvent) choice).name;
        if (choice instanceof app.model.Request)
            return ((app.model.Request) choice).getName();
        if (kind == 9 && row < SETTING_KEYS.length)
        {
            int value = getSetting(SETTING_KEYS[row], 0);
            String shown = String.valueOf(value);
            int at = indexOf(SETTING_VALUES[row], value);
            if (SETTING_LABELS[row] != null && at >= 0)
                shown = SETTING_LABELS[row][at];
            return choice + "  < " + shown + " >";
        }
        return (String) choice;
    }

    private static int indexOf(int[] values, int value)
    {
        for (int i = 0; i < values.length; i++)
        {
            if (values[i] == value)
                return i;
        }
        return -1;
    }

    @Override
    public boolean update() throws java.io.IOException, InterruptedException
    {
        super.update();
        int rows = choices.size();
        // With one row, up and down scroll a text longer than the dialog.
        if (input.isPressed(0x20000) && rows == 1)
            textTop--;
        else if (input.isPressed(0x80000) && rows == 1)
            textTop++;
        else if (input.isPressed(0x20000) && rows > 0)
            cursor = (cursor - 1 + rows) % rows;
        else if (input.isPressed(0x80000) && rows > 0)
            cursor = (cursor + 1) % rows;
        else if (kind == 9 && cursor < SETTING_KEYS.length && (input.isPressed(0x10000) || input.isPressed(0x40000)))
            stepSetting(cursor, input.isPressed(0x10000) ? -1 : 1);
        else if (input.isPressed(0x100000) && rows > 0)
            return choose(cursor);
        else if (GameState.isCommand(3))
            return close();
        return true;
    }

    private void stepSetting(int row, int step)
    {
        int[] values = SETTING_VALUES[row];
        int at = indexOf(values, getSetting(SETTING_KEYS[row], 0));
        at = (at + step + values.length) % values.length;
        setSetting(SETTING_KEYS[row], values[at]);
    }

    /**
     * Does what the chosen row of the dialog asks. Returns whether the game goes on.
     */
    private boolean choose(int row)
    {
        chosen = row;
        Object choice = choices.elementAt(row);
        switch (kind)
        {
            case 3:
                switch (row)
                {
                    case 0:
                        return engine.enter(new ShopScreen(4));
                    case 1:
                        // The fixture under the cursor moves at once; without one the player
                        // picks it in mode 1, whose fixture dialog offers the move.
                        if (head(game.cursorCell) != null && head(game.cursorCell).fixture != null)
                        {
                            game.movingCell = head(game.cursorCell);
                            return closeAll(3);
                        }
                        return closeAll(1);
                    case 2:
                        return engine.enter(new ShopScreen(9));
                    case 3:
                        return engine.enter(new RankForm());
                    case 4:
                        return engine.enter(new SaveForm());
                    case 5:
                        return engine.enter(createFromText(startBuild(game)));
                    case 6:
                        return engine.enter(new ShopScreen(14));
                    case 7:
                        return engine.enter(new ShopScreen(13));
                    case 8:
                        kind = 105;
                        return close();
                }
                return close();

            case 4:
                if (choice instanceof Effect)
                {
                    game.selectedItem = (Effect) choice;
                    return closeAll(4);
                }
                return close();

            case 9:
                if (row < SETTING_KEYS.length)
                {
                    stepSetting(row, 1);
                    return true;
                }
                return close();

            case 11:
                if (choice instanceof Fixture)
                {
                    Fixture fixture = (Fixture) choice;
                    if (game.getMoney() < fixture.price)
                        return engine.enter(createFromText("资金不足。"));
                    Cell cell = game.cursorCell;
                    if (cell.room.place(fixture, cell.col, cell.row, 0) == null)
                        return engine.enter(createFromText("场地大小不合适。"));
                    game.deductCash(4, fixture.price);
                    game.refresh();
                }
                return close();

            case 13:
                if (choice instanceof app.model.StageEvent)
                {
                    app.unit.Room room = game.floors[game.currentFloor];
                    if (room.eventIndex != Integer.MAX_VALUE)
                        return engine.enter(createFromText("已有活动计划。"));
                    // an event is held at the floor's event venue (fixture kind 27)
                    if (room.venue == null)
                        return engine.enter(createFromText(formatLabel("<0>没有活动会场。", app.unit.Room.names[room.index])));
                    // Booked in phase 0: at 00:00 it is the day, guests come at 07:00 (GameScreen).
                    room.setEvent(((app.model.StageEvent) choice).id);
                    room.setPhase(0);
                    return closeAll(0);
                }
                return close();

            case 14:
                if (choice instanceof app.model.Request)
                {
                    ((app.model.Request) choice).start();
                    return closeAll(0);
                }
                return close();

            case 20:
                if ("进货".equals(choice))
                    order(target);
                return close();

            case 22:
                if ("移动".equals(choice))
                {
                    game.movingCell = target;
                    return closeAll(3);
                }
                return close();

            case 38:
                maker.activate(levelOf(maker, game.sumLedgerFor(maker)));
                return close();

            case 67:
                for (int i = 0; i < game.contests.length; i++)
                {
                    Contest reward = game.contests[i];
                    if (reward.placed())
                        reward.grantReward();
                }
                return close();

            case 68:
                if (row == 0)
                    contest.completeRegistration();
                return close();
        }
        return close();
    }

    /**
     * Starts building the lowest floor that is bought but not built (B1 and 1F need none) at the
     * price of its floor type; GameScreen finishes it at 23:00 once buildDays has run out. Returns
     * what the dialog tells the player.
     */
    private static String startBuild(GameState game)
    {
        if (game.buildRoomIndex != Integer.MAX_VALUE)
            return formatLabel("<0>正在施工。", app.unit.Room.names[game.buildRoomIndex]);
        for (int i = 2; i < game.floors.length; i++)
        {
            app.unit.Room room = game.floors[i];
            if (!room.unlocked || room.built)
                continue;
            app.model.FloorType type = game.floorTypes[room.type];
            if (game.getMoney() < type.price)
                return "资金不足。";
            game.deductCash(4, type.price);
            game.buildRoomIndex = i;
            game.buildTarget = room.type;
            game.buildKind = 0;
            // the floor type's rangeMin is the days the work takes
            game.buildDays = type.rangeMin;
            return formatLabel("<0>开始施工。", app.unit.Room.names[i]) + "\n" + formatMoney("元", type.price);
        }
        return "没有可以建造的楼层。";
    }

    /**
     * The step of a maker's gift: one more for each of its five sales marks passed, at least 1.
     */
    private static int levelOf(Maker maker, int sales)
    {
        int[] marks = { maker.first, maker.second, maker.third, maker.fourth, maker.fifth };
        int level = 1;
        for (int i = 1; i < marks.length; i++)
        {
            if (sales >= marks[i])
                level = i + 1;
        }
        return level;
    }

    /**
     * Orders the product of a shelf up to its capacity at its purchase price; the delivery comes a
     * day later with the hourly deliveries, an hour sooner for each hour items took off its
     * fixture's delivery time (item effect 10).
     */
    private void order(Cell cell)
    {
        int amount = cell.capacity - cell.stock - cell.quantity;
        if (amount <= 0)
            return;
        cell.order(amount, Math.max(1, 24 - cell.fixture.posX));
        game.deductCash(4, (long) amount * cell.fixture.cost);
        if (game.orders.indexOf(cell) == -1)
            game.orders.addElement(cell);
    }

    /**
     * The soft keys go back to those of the form under the dialog; the settings dialog saves the
     * system record that holds its values.
     */
    @Override
    public boolean onDestroy()
    {
        super.onDestroy();
        if (kind == 9)
            game.flush();
        kairo.android.form.Form below = engine.getCurrentForm();
        if (below != null && below != this)
            below.setSoftLabels(below.leftLabel, below.rightLabel);
        return true;
    }

    private boolean close()
    {
        return engine.goBack();
    }

    /**
     * Closes this dialog and the ones under it, then puts the play screen in the given mode.
     */
    private boolean closeAll(int mode)
    {
        boolean running = engine.goBack();
        while (running && engine.getCurrentForm() instanceof ShopScreen)
            running = engine.goBack();
        if (engine.getCurrentForm() instanceof GameScreen)
            ((GameScreen) engine.getCurrentForm()).setMode(mode);
        return running;
    }

    @Override
    public int getSetting(int key, int index)
    {
        if ((key & 0xFFFF0000) == ROW_KEY)
            return cursor;
        return super.getSetting(key, index);
    }

    /**
     * A touch on a row selects it (a touch on the selected row presses OK).
     */
    @Override
    public void setSetting(int key, int value)
    {
        if ((key & 0xFFFF0000) != ROW_KEY)
            super.setSetting(key, value);
        else if (value >= 0 && value < choices.size())
            cursor = value;
    }

    @Override
    public void onTick(Graphics graphics)
    {
        super.onTick(graphics);
        int x = originX == Integer.MIN_VALUE ? (ScreenSize.getWidth() - 240) / 2 : originX;
        int y = originY == Integer.MIN_VALUE ? (ScreenSize.getHeight() - 240) / 2 : originY;
        graphics.setTranslate(x, y);

        if (wrapWidth != 188)
            wrap(graphics.getFont(), 188);
        int rows = choices.size();
        rowsShown = Math.min(rows, 7);
        linesShown = Math.min(lines.size(), (176 - rowsShown * 18) / 15);
        textTop = Math.max(0, Math.min(textTop, lines.size() - linesShown));
        int[] box = drawDialog(graphics, 208, 56 + linesShown * 15 + rowsShown * 18, title == null ? "" : title, 8, 12, 8);

        graphics.setColor(Graphics.rgb(0, 0, 60));
        int lineY = box[4];
        for (int i = textTop; i < textTop + linesShown; i++, lineY += 15)
            graphics.drawString((String) lines.elementAt(i), box[7], lineY);

        if (cursor < top)
            top = cursor;
        else if (cursor >= top + rowsShown)
            top = cursor - rowsShown + 1;
        int rowY = lineY + 3;
        int width = box[5] - box[7];
        for (int i = top; i < rows && i < top + rowsShown; i++, rowY += 18)
        {
            if (i == cursor)
            {
                graphics.setColor(Graphics.rgb(255, 220, 120));
                graphics.fillRect(box[7] - 2, rowY - 2, width + 4, 17);
            }
            graphics.setColor(Graphics.rgb(0, 0, 60));
            graphics.drawString(rowText(i), box[7] + 4, rowY);
            Widgets.drawWidget(graphics, 11, box[7] - 2, rowY - 2, width + 4, 17, ROW_KEY + i, null);
        }
        // More rows or lines than fit: the arrows in the title bar tell which way the rest lies.
        String more = (top > 0 || textTop > 0 ? "\u25B2" : "") + (top + rowsShown < rows || textTop + linesShown < lines.size() ? "\u25BC" : "");
        graphics.setColor(GameState.colorLight);
        graphics.drawString(more, box[5], box[0] - 14, 4);
        graphics.setTranslate(0, 0);
    }

    @Override
    public String toString()
    {
        String shown = title == null ? "" : title;
        for (int i = 0; i < lines.size(); i++)
            shown += "|" + lines.elementAt(i);
        for (int i = 0; i < choices.size(); i++)
            shown += (i == cursor ? "|>" : "|") + rowText(i);
        return "ShopScreen:" + kind + "," + chosen + "," + shown;
    }
}
