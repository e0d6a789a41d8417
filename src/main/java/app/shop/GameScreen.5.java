package app.shop;

import app.game.GameState;
import java.util.Random;
import java.util.Vector;
import kairo.android.text.Lang;
import kairo.android.text.TextFormat;
import kairo.android.ui.Form;
import kairo.android.ui.KeyInput;
import model.Component;
import model.Customer;
import app.model.DropChance;
import app.model.EventTrigger;
import app.model.Quest;
import app.model.Reward;
import app.unit.ArrayUtils;
import app.unit.Cell;
import app.unit.Room;
import app.unit.Unit;

/**
 * Screen that drives the shop's clock and its daily, monthly and yearly events.
 */
public final class GameScreen extends ScoreFormBase
{
    // 处理步骤上限与当前步骤（用于定位出错位置）
    public static int ex;
    public static int mode2;

    private static final int[][] ROW_TABLE = {{7, 8}, {14, 3}, {17, 3}, {14, 3}, {14, 3}, {0, 3}, {0, 0}, {0, 0}};

    // ---- 界面尺寸 ----
    public static int VIEW_WIDTH  = 240;
    public static int VIEW_HEIGHT = 215;

    private int     focusedCell;
    private int     viewScale;
    private int     tickCount;
    private Vector  pendingList;
    private int     lastWeatherType;
    private Form    activeForm;
    private boolean monthChanged;
    public  int     bestScore;
    public  int     elapsedTime;
    public  int     screenWidth;
    public  int     screenHeight;
    public  long    lastTickTime;
    public  int     animationFrame;
    private boolean paused;
    private int     levelTimer;
    private Random  rng = new Random();
    private int     lastMessageIndex = -1;
    public  int     scrollOffset = 0;
    public  int     cursorIndex = 0;
    private int     autoSaveEnabled = 0;
    private int     eventCordonFlag = 0;
    private int     menuMode = 0;
    private int     screenX = 0;
    // [月, 年]
    private int[]   targetDate = new int[2];
    private Vector  entries = new Vector<>();
    private int     selectedIndex = -1;
    private GameState gameState = GameState.getInstance();
    private KeyInput input = KeyInput.getInstance();
    private ScreenManager screenManager = ScreenManager.getInstance();

    /**
     * 推进游戏时间并处理每小时的事件
     */
    private void updateHourly()
    {
        // ex names this method. mode2 moves through 0..940 as each stage begins, so its last value
        // shows which stage was running.
        ex = 300;
        mode2 = 0;
        // The month and hour are read before the clock moves, so the month-change flag and the
        // once-per-hour block at "hour != oldHour" can compare old with new. Moving these reads
        // below the advance would make both checks always false.
        int oldMonth = gameState.stats.values[5];
        int oldHour = gameState.currentSeconds() / 3600;
        int isNight = 0;
        mode2 = 10;
        int timeStep;
        if (oldHour >= 7 && oldHour < 9)
        {
            timeStep = GameState.BALANCE_DELTA_07_09;
        }
        else if (oldHour >= 9 && oldHour < 12)
        {
            timeStep = GameState.BALANCE_DELTA_09_12;
        }
        else if (oldHour >= 12 && oldHour < 17)
        {
            timeStep = GameState.BALANCE_DELTA_12_17;
        }
        else if (oldHour >= 17 && oldHour < 20)
        {
            timeStep = GameState.BALANCE_DELTA_17_20;
        }
        else if (oldHour >= 20 && oldHour < 22)
        {
            timeStep = GameState.BALANCE_DELTA_20_22;
        }
        else
        {
            timeStep = GameState.BALANCE_DELTA_DEFAULT;
            isNight = 1;
        }

        mode2 = 20;
        // The clock advances only if it is not night or no guests remain, and it is not 10:00 with
        // the store closed. So the clock holds at night while guests are present, and holds at 10
        // until the opening block below sets storeOpen.
        if ((isNight != 1 || gameState.guestCount <= 0) && (oldHour != 10 || gameState.storeOpen))
        {
            int[] values = gameState.stats.values;
            values[7] = timeStep + values[7];

            // ---- 时钟进位：天 -> 周 -> 月 -> 年 ----
            while (gameState.stats.values[7] >= 86400)
            {
                gameState.stats.values[6]++;
                gameState.stats.values[7] -= 86400;
                if (gameState.stats.values[6] >= 4)
                {
                    gameState.stats.values[6] = 0;
                    gameState.stats.values[5]++;
                    if (gameState.stats.values[5] >= 12)
                    {
                        gameState.stats.values[5] = 0;
                        gameState.stats.values[4]++;
                    }
                }
            }
        }

        mode2 = 30;
        int year = gameState.stats.values[4];
        int month = gameState.stats.values[5];
        int hour = gameState.currentSeconds() / 3600;
        if (month != oldMonth)
        {
            monthChanged = true;
        }
        int activeUnits = 0;

        mode2 = 40;
        int unitCap = hour >= 7 && hour < 9 ? GameState.UNIT_CAP_07_09
                : hour >= 9 && hour < 12 ? GameState.UNIT_CAP_09_12
                : hour >= 12 && hour < 17 ? GameState.UNIT_CAP_12_17
                : hour >= 17 && hour < 20 ? GameState.UNIT_CAP_17_20
                : hour >= 20 && hour < 22 ? GameState.UNIT_CAP_20_22 : GameState.UNIT_CAP_22_00;

        mode2 = 50;
        for (int i = 0; i < gameState.unitList.length; i++)
        {
            Unit unit = gameState.unitList[i];
            if (unit != null && unit.status != 0)
            {
                activeUnits++;
            }
        }

        // 随机让新的客人进场
        mode2 = 60;
        // New units come in only below the hourly cap and with fewer than 10 customers, subject to
        // a percent roll against SPAWN_CHANCE.
        if (activeUnits < unitCap && gameState.customerList.size() < 10
                && Math.abs(rng.nextInt()) % 100 < GameState.SPAWN_CHANCE)
        {
            for (int i = 0; i < gameState.unitList.length; i++)
            {
                Unit unit = gameState.unitList[i];
                if (unit.status == 0)
                {
                    // The scan starts at a random customer and wraps to index 0, taking the first
                    // available customer.
                    int index = Math.abs(rng.nextInt()) % gameState.customers.length;
                    Customer customer;
                    while (true)
                    {
                        customer = gameState.customers[index];
                        if (customer.available)
                        {
                            break;
                        }
                        index++;
                        if (index >= gameState.customers.length)
                        {
                            index = 0;
                        }
                    }
                    if (customer != null)
                    {
                        unit.setSource(customer);
                        unit.hide();
                        break;
                    }
                }
            }
        }

        mode2 = 70;
        if (hour >= 7 && hour <= 20)
        {
            int bonus = gameState.getTimeOfDayBonus();
            // A zero bonus would divide by zero below.
            if (bonus != 0)
            {
                // This is integer division, so a small rate over a large bonus gives 0, and the
                // interval check then avoids a modulo by zero. For example, rate 3 and bonus 50
                // give 300 / 50 = 6, so a spawn happens every 6th tick.
                int interval = gameState.computeEscapeRate() * 100 / bonus;
                if (interval != 0 && tickCount % interval == 0)
                {
                    spawnUnit((Cell) null);
                }
            }
        }

        // 夜间：没有客人时关店并召回
        mode2 = 80;
        if (isNight == 1)
        {
            mode2 = 90;
            // The store closes only when no guest remains in the store or in any built room's
            // worker.
            int occupants = gameState.guestCount;
            for (int i = 0; i < gameState.barracks.length; i++)
            {
                if (gameState.barracks[i].built && gameState.barracks[i].worker != null)
                {
                    occupants += gameState.barracks[i].worker.occupantCount();
                }
            }

            mode2 = 100;
            if (occupants == 0)
            {
                mode2 = 110;
                if (gameState.storeOpen)
                {
                    // Alerts in this method are raised only while values[53] is -1.
                    if (gameState.stats.values[53] == -1)
                    {
                        gameState.setAlert(2);
                    }
                    gameState.storeOpen = false;
                    for (int i = 0; i < gameState.barracks.length; i++)
                    {
                        Cell worker = gameState.barracks[i].worker;
                        if (worker != null)
                        {
                            worker.applyEffect(3);
                        }
                    }
                }

                mode2 = 120;
                for (int i = 0; i < gameState.groupsB.length; i++)
                {
                    for (int j = 0; j < gameState.groupsB[i].length; j++)
                    {
                        Unit unit = gameState.groupsB[i][j];
                        if (unit.status != 0)
                        {
                            Cell target = unit.activeTarget;
                            // Units targeting model 24 are left alone, and a queued target takes
                            // precedence over the active one.
                            if (target == null || target.type.model != 24)
                            {
                                if (unit.targetQueue.size() > 0)
                                {
                                    target = (Cell) unit.targetQueue.firstElement();
                                }
                                // Units bound for model 20, or with status 30, 16 or 40, no
                                // destination, or invalid, are not recalled.
                                if ((target == null || target.type.model != 20) && unit.destination != null
                                        && unit.status != 30 && unit.status != 16 && unit.status != 40 && unit.valid
                                        && (unit.status != 20 || unit.level < unit.targetCell * 70 / 100))
                                {
                                    unit.advance();
                                    unit.abortOrder();
                                    unit.resumeIdle();
                                    unit.retreat();
                                    unit.setState(2);
                                    unit.clearQueue();
                                }
                            }
                        }
                    }
                }
                mode2 = 130;
            }
            mode2 = 140;
        }

        mode2 = 150;
        // This runs on every call during hour 8, not just once. Idle units start their animation
        // staggered by 10 per slot.
        if (hour == 8)
        {
            for (int i = 0; i < gameState.groupsB.length; i++)
            {
                for (int j = 0; j < gameState.groupsB[i].length; j++)
                {
                    Unit unit = gameState.groupsB[i][j];
                    if (!unit.locked)
                    {
                        if (unit.status == 0)
                        {
                            unit.playAnimation(j * 10, false);
                        }
                        else
                        {
                            if (!unit.valid)
                            {
                                unit.valid = true;
                            }
                            Cell target = unit.activeTarget;
                            if (unit.targetQueue.size() > 0)
                            {
                                target = (Cell) unit.targetQueue.firstElement();
                            }
                            // A unit whose queued or active target has model 20 is sent on with
                            // the given move and queue values.
                            if (target != null && target.type != null && target.type.model == 20)
                            {
                                unit.advance();
                                unit.moveTo(16, 2);
                                unit.enqueue(25);
                            }
                        }
                    }
                }
            }
        }

        // 10 点开店
        mode2 = 160;
        // storeOpen is set in this block, so the opening runs once per day even though hour 10
        // spans many calls.
        if (hour == 10 && !gameState.storeOpen)
        {
            mode2 = 170;
            for (int i = 0; i < gameState.barracks.length; i++)
            {
                Cell worker = gameState.barracks[i].worker;
                if (worker != null)
                {
                    worker.addEffect(4, 30);
                    worker.addModifier(6, Integer.MAX_VALUE, 20);
                }
            }
            gameState.storeOpen = true;

            mode2 = 180;
            for (int i = 0; i < gameState.barracks.length; i++)
            {
                // Rooms with a target in phase 1 or 2 are reset when the store opens.
                if (gameState.barracks[i].targetCell != Integer.MAX_VALUE
                        && (gameState.barracks[i].phase == 1 || gameState.barracks[i].phase == 2))
                {
                    gameState.barracks[i].reset();
                }
            }
            mode2 = 190;
        }

        // 傍晚逐渐变暗
        mode2 = 200;
        if (hour >= 18 && hour < 20)
        {
            // In hours 18 and 19 this gives minutes 0..119 past 18:00, because 18 is even. Alpha
            // falls from 255 at 18:00 to 129 at 19:59 (119 * 1.0667 gives 126).
            int minute = gameState.currentSeconds() / 60 % 120;
            gameState.alphaLevel = 255 - (int) (minute * 1.0666667F);
        }

        // 清晨逐渐变亮
        mode2 = 210;
        if (hour == 7)
        {
            // Only the first half of hour 7 brightens. Alpha goes from 128 at 7:00 to 251 at 7:29
            // (29 * 4.2667 gives 123).
            int minute = gameState.currentSeconds() / 60 % 60;
            if (minute < 30)
            {
                gameState.alphaLevel = ((int) (minute * 4.266667F) + 128) % 256;
            }
        }

        mode2 = 220;
        if (hour >= 12)
        {
            mode2 = 230;
            for (int i = 0; i < gameState.barracks.length; i++)
            {
                // A room moves from phase 1 to phase 2 once progress exceeds a third of its
                // capacity. Its deadline is four hours later, capped at 21, so hour 19 gives 21
                // rather than 23.
                if (gameState.barracks[i].targetCell != Integer.MAX_VALUE && gameState.barracks[i].phase == 1
                        && gameState.barracks[i].progress > gameState.barracks[i].capacity / 3)
                {
                    gameState.barracks[i].setPhase(2);
                    gameState.barracks[i].deadline = hour + 4;
                    if (gameState.barracks[i].deadline > 21)
                    {
                        gameState.barracks[i].deadline = 21;
                    }
                    // counterGrid rows are indexed in step with barracks.
                    for (int j = 0; j < gameState.counterGrid[i].length; j++)
                    {
                        gameState.counterGrid[i][j].setState(38);
                    }
                }
            }

            mode2 = 240;
            for (int i = 0; i < gameState.barracks.length; i++)
            {
                // A room in phase 2 moves to phase 3 and closes once its deadline hour is reached.
                if (gameState.barracks[i].built && gameState.barracks[i].phase == 2
                        && hour >= gameState.barracks[i].deadline)
                {
                    Room room = gameState.barracks[i];
                    if (room.targetCell != Integer.MAX_VALUE && room.phase == 2)
                    {
                        room.setPhase(3);
                        room.close();
                    }
                }
            }
            mode2 = 250;
        }

        // 整点处理
        mode2 = 260;
        // This block runs only when the advance crossed into a new hour, and only for the hour
        // reached. If one step spans several hours, the handlers for the hours in between do not
        // run. Blocks earlier in the method that test the hour run on every call during that hour.
        if (hour != oldHour)
        {
            // 到货处理
            mode2 = 270;
            int arrived = 0;
            int iconId = 0;
            // The loop walks backwards so that removing an element does not shift an unvisited one
            // into the current slot.
            for (int i = gameState.headers.size() - 1; i >= 0; i--)
            {
                Cell order = (Cell) gameState.headers.elementAt(i);
                if (order != null)
                {
                    if (order.type == null)
                    {
                        gameState.headers.removeElementAt(i);
                    }
                    if (order.room == null)
                    {
                        gameState.headers.removeElementAt(i);
                    }
                    order.timer--;
                    if (order.timer <= 0)
                    {
                        order.timer = -1;
                        // A non-positive profit or a room that is not full is flushed instead of
                        // credited.
                        if (order.pendingProfit <= 0)
                        {
                            order.flush();
                        }
                        else if (!order.room.isFull())
                        {
                            order.flush();
                        }
                        else
                        {
                            arrived += order.pendingProfit;
                            // Because the walk is backwards, the icon comes from the credited
                            // order with the lowest index.
                            iconId = order.room.sellPrice6;
                            // Credited stock is capped at values[37], and the excess is paid out
                            // as income at the room's unit rate. For example, with a cap of 100,
                            // accrued 90 plus pending 30 gives 120. Income is paid for 20 units
                            // and accrued stays at 100.
                            order.accrued += order.pendingProfit;
                            if (order.accrued > gameState.stats.values[37])
                            {
                                gameState.addIncome(1, (long) (order.room.unitRate()
                                        * (order.accrued - gameState.stats.values[37])));
                                order.accrued = gameState.stats.values[37];
                            }
                            order.pendingProfit = 0;
                            gameState.headers.removeElementAt(i);
                        }
                    }
                }
            }

            mode2 = 280;
            if (arrived > 0)
            {
                gameState.addEntryWithType(TextFormat.format(Lang.localize("\u8fdb\u4e86<co=0000FF><0>\u4e2a</co>\u5546\u54c1\u3002"),
                        String.valueOf(arrived)), iconId);
            }

            // 逐步应用数值调整，每次 10
            mode2 = 290;
            // Each hour moves a pending adjustment 10 closer to zero. The last step still applies
            // a full 10, so 25 applies 30 over three hours (25, 15, 5, 0). An entry is dropped
            // once its remainder reaches 0.
            for (int i = gameState.adjustments.size() - 1; i >= 0; i--)
            {
                int[] packs = (int[]) gameState.adjustments.elementAt(i);
                if (packs[0] == 0)
                {
                    if (packs[1] > 0)
                    {
                        gameState.increaseStat0(10);
                        packs[1] -= 10;
                        if (packs[1] < 0)
                        {
                            packs[1] = 0;
                        }
                    }
                    else if (packs[1] < 0)
                    {
                        gameState.decreaseStat0(10);
                        packs[1] += 10;
                        if (packs[1] > 0)
                        {
                            packs[1] = 0;
                        }
                    }
                }
                else if (packs[0] == 2)
                {
                    if (packs[1] > 0)
                    {
                        gameState.increaseStat2(10);
                        packs[1] -= 10;
                        if (packs[1] < 0)
                        {
                            packs[1] = 0;
                        }
                    }
                    else if (packs[1] < 0)
                    {
                        gameState.decreaseStat2(10);
                        packs[1] += 10;
                        if (packs[1] > 0)
                        {
                            packs[1] = 0;
                        }
                    }
                }
                else if (packs[0] == 1)
                {
                    if (packs[1] > 0)
                    {
                        gameState.increaseStat1(10);
                        packs[1] -= 10;
                        if (packs[1] < 0)
                        {
                            packs[1] = 0;
                        }
                    }
                    else if (packs[1] < 0)
                    {
                        gameState.decreaseStat1(10);
                        packs[1] += 10;
                        if (packs[1] > 0)
                        {
                            packs[1] = 0;
                        }
                    }
                }
                if (packs[1] == 0)
                {
                    gameState.adjustments.removeElementAt(i);
                }
            }

            mode2 = 300;
            mode2 = 310;
            // Only one of these hour branches runs per hour change. The blocks after the chain
            // test the hour on their own.
            if (hour == 0)
            {
                mode2 = 320;
                levelTimer = 0;
                // Across a day the level goes 0 at hour 0, 1 at hour 4, 2 at hour 6 and -1 at hour
                // 8. Hours 4 and 6 step up only from the expected previous level.
                gameState.setLevel(0);

                mode2 = 330;
                for (int i = 0; i < gameState.barracks.length; i++)
                {
                    if (gameState.barracks[i].targetCell != Integer.MAX_VALUE)
                    {
                        if (gameState.barracks[i].phase == 3)
                        {
                            gameState.quotas[gameState.barracks[i].phase].usedCount++;
                            gameState.barracks[i].clearType(Integer.MAX_VALUE);
                        }
                        else if (gameState.barracks[i].phase == 0)
                        {
                            gameState.barracks[i].setPhase(1);
                        }
                    }
                }

                mode2 = 340;
                for (int i = 0; i < gameState.guestsTable.length; i++)
                {
                    EventTrigger trigger = gameState.guestsTable[i];
                    if (trigger.state == 3 && !trigger.limited)
                    {
                        trigger.state = 0;
                    }
                }

                // 清除已失效的单位
                mode2 = 350;
                // Invalid units are removed from each list backwards, so removals do not skip
                // entries.
                for (int i = 0; i < gameState.queue.size(); i++)
                {
                    Cell cell = (Cell) gameState.queue.elementAt(i);
                    if (cell.columns != null)
                    {
                        for (int j = 0; j < cell.columns.length; j++)
                        {
                            Vector column = cell.columns[j];
                            for (int k = column.size() - 1; k >= 0; k--)
                            {
                                Unit unit = (Unit) column.elementAt(k);
                                if (unit != null && !unit.valid)
                                {
                                    column.removeElementAt(k);
                                }
                            }
                        }
                    }
                    if (cell.waiting != null)
                    {
                        Vector waiting = cell.waiting;
                        for (int j = waiting.size() - 1; j >= 0; j--)
                        {
                            Unit unit = (Unit) waiting.elementAt(j);
                            if (unit != null && !unit.valid)
                            {
                                waiting.removeElementAt(j);
                            }
                        }
                    }
                    if (cell.staged != null)
                    {
                        Vector staged = cell.staged;
                        for (int j = staged.size() - 1; j >= 0; j--)
                        {
                            Unit unit = (Unit) staged.elementAt(j);
                            if (unit != null && !unit.valid)
                            {
                                staged.removeElementAt(j);
                            }
                        }
                    }
                }
            }
            else if (hour == 4)
            {
                mode2 = 360;
                if (gameState.getLevel() == 0)
                {
                    levelTimer = 0;
                    gameState.setLevel(1);
                }
                mode2 = 370;
            }
            else if (hour == 6)
            {
                mode2 = 380;
                if (gameState.getLevel() == 1)
                {
                    levelTimer = 0;
                    gameState.setLevel(2);
                }
                mode2 = 390;
            }
            else if (hour == 7)
            {
                mode2 = 400;
                int hasOpening = 0;
                for (int i = 0; i < gameState.barracks.length; i++)
                {
                    if (gameState.barracks[i].targetCell != Integer.MAX_VALUE && gameState.barracks[i].phase == 1)
                    {
                        hasOpening = 1;
                    }
                }

                mode2 = 410;
                // When any room is waiting in phase 1, every room's capacity is rebuilt from the
                // units actually spawned. Units are staggered 5 apart (0, 5, 10 and so on), and a
                // failed spawn still advances the delay.
                if (hasOpening == 1)
                {
                    gameState.recalculatePriorities(true);
                    for (int i = 0; i < gameState.barracks.length; i++)
                    {
                        gameState.barracks[i].capacity = 0;
                        if (gameState.barracks[i].targetCell != Integer.MAX_VALUE
                                && gameState.barracks[i].targetCell != Integer.MAX_VALUE)
                        {
                            DropChance quota = gameState.quotas[gameState.barracks[i].targetCell];
                            int delay = 0;
                            for (int j = 0; j < quota.limit; j++)
                            {
                                Unit unit = spawnUnit(gameState.barracks[i].cell);
                                if (unit != null)
                                {
                                    unit.setRange(0, delay, 0);
                                    gameState.barracks[i].capacity++;
                                }
                                delay += 5;
                            }
                        }
                    }
                }
                // Priorities are recalculated at hour 7 whether or not any units were spawned.
                gameState.recalculatePriorities(false);
                mode2 = 420;
            }
            else if (hour == 8)
            {
                mode2 = 430;
                gameState.setLevel(-1);

                // 扣除每日维持费
                mode2 = 440;
                long laborCost = gameState.laborCost();
                long rentCost = gameState.rentCost();
                long utilityCost = gameState.utilityCost();
                long upkeepCost = gameState.upkeepCost();
                // The four costs are deducted under separate categories, but the notice shows
                // their sum.
                long total = laborCost + rentCost + utilityCost + upkeepCost;
                gameState.deductCash(1, laborCost);
                gameState.deductCash(2, rentCost);
                gameState.deductCash(3, utilityCost);
                gameState.deductCash(5, upkeepCost);
                // The notice is not re-shown while it is already showing. notices[5] is set to
                // span 12..52.
                if (!gameState.hasNotice(gameState.notices[2]))
                {
                    gameState.notices[5].start = 12;
                    gameState.notices[5].end = gameState.notices[5].start + 40;
                    gameState.notices[2].text = TextFormat.format(Lang.localize("\u6263\u9664\u4e86  <co=FF0000><0></co>\u7ef4\u6301\u8d39"),
                            ScoreFormBase.formatMoney("\u5143", total));
                    gameState.showNotice(gameState.notices[2]);
                }

                mode2 = 450;
                int finishedValue = 0;
                int finishedCount = 0;
                for (int i = 0; i < gameState.events.length; i++)
                {
                    Quest quest = gameState.events[i];
                    // The countdown starts a quest when it reaches zero. Started quests are
                    // counted and their durations summed, and these drive the alert choice below.
                    if (quest.state != 0)
                    {
                        quest.state--;
                        if (quest.state == 0)
                        {
                            quest.start();
                            finishedCount++;
                            finishedValue += quest.duration;
                        }
                    }
                }

                // 选出本期要发生的事件
                mode2 = 460;
                // At most one quest is picked per quarter. Seasonal picks happen only in months
                // where month % 3 == 1.
                if (gameState.stats.values[78] == 0)
                {
                    Quest selected = null;
                    for (int i = 0; i < gameState.events.length; i++)
                    {
                        Quest quest = gameState.events[i];
                        if (quest.progress <= 0)
                        {
                            if (month % 3 == 1 && selected == null)
                            {
                                int season = -1;
                                if (quest.conditions != null)
                                {
                                    for (int j = 0; j < quest.conditions.length; j++)
                                    {
                                        switch (quest.conditions[j][1])
                                        {
                                            case 40: season = 0; break;
                                            case 41: season = 1; break;
                                            case 42: season = 2; break;
                                            case 43: season = 3; break;
                                        }
                                        if (season != -1)
                                        {
                                            break;
                                        }
                                    }
                                }
                                // Season codes 40..43 map to 0..3, and the result is shifted back
                                // one with wraparound. Code 40 gives -1, which becomes 3. Code 41
                                // gives 0. With no season code, -1 becomes -2, which becomes 2.
                                // The "+ 4" keeps Java's % from returning a negative number.
                                season--;
                                int targetSeason = (season + 4) % 4;
                                if (gameState.currentSeason() == targetSeason)
                                {
                                    selected = quest;
                                }
                            }
                            else if ((month % 2 != 0 || quest.repeatable != 2) && (month % 2 != 1 || quest.repeatable != 3))
                            {
                                if (quest.repeatable == 1)
                                {
                                    if (selected == null)
                                    {
                                        int startMonth = -1;
                                        if (quest.conditions != null)
                                        {
                                            for (int j = 0; j < quest.conditions.length; j++)
                                            {
                                                if (quest.conditions[j][1] == 46)
                                                {
                                                    startMonth = quest.conditions[j][2] - 1;
                                                    break;
                                                }
                                            }
                                        }
                                        // The start month from condition 46 is 1-based. It is
                                        // moved back two months because selection happens two
                                        // months ahead, matching targetDate below. For example,
                                        // value 5 gives index 4 and then 2, so at month 2 the
                                        // target month is 4.
                                        startMonth -= 2;
                                        int monthIndex = (startMonth + 12) % 12;

                                        int startYear = -1;
                                        if (quest.conditions != null)
                                        {
                                            for (int j = 0; j < quest.conditions.length; j++)
                                            {
                                                if (quest.conditions[j][1] == 3)
                                                {
                                                    startYear = quest.conditions[j][2] - 1;
                                                    break;
                                                }
                                            }
                                        }
                                        if (startYear != -2)
                                        {
                                            // Index 11 means the target month is 1 of the
                                            // following year, so the required year is pulled back
                                            // one to compare against the current year.
                                            if (monthIndex == 11)
                                            {
                                                startYear--;
                                            }
                                            if (monthIndex == month && year >= startYear)
                                            {
                                                selected = quest;
                                            }
                                        }
                                        else if (monthIndex == month)
                                        {
                                            selected = quest;
                                        }
                                    }
                                }
                                else if (quest.repeatable == 4)
                                {
                                    continue;
                                }

                                if ((!quest.completed || quest.completions <= 0) && selected != null)
                                {
                                    if (GameState.randomBelow(100) < selected.chance)
                                    {
                                        // The target is two months ahead. Months 10 and 11 wrap to
                                        // 0 and 1 of the next year, which is why months 0 and 1
                                        // take year + 1.
                                        targetDate[0] = (month + 2 + 12) % 12;
                                        if (targetDate[0] <= 1)
                                        {
                                            targetDate[1] = year + 1;
                                        }
                                        else
                                        {
                                            targetDate[1] = year;
                                        }
                                        // The pick stands only if the roll passes, its conditions
                                        // hold for the target date, and it has at least one
                                        // condition. Otherwise it is cleared and the scan
                                        // continues.
                                        if (gameState.checkConditions(selected.conditions, targetDate)
                                                && selected.conditions.length > 0)
                                        {
                                            break;
                                        }
                                    }
                                    selected = null;
                                }
                            }
                        }
                    }
                    if (selected != null)
                    {
                        selected.trigger();
                        // Flag 78 stops further picks until the reset at hour 0 of a month where
                        // month % 3 == 0.
                        gameState.stats.values[78] = 1;
                    }
                }

                mode2 = 470;
                // With no quest started, the alert is 3 in weather 4 and 2 otherwise. With quests
                // started, alert 4 needs a positive total duration.
                if (finishedCount == 0)
                {
                    if (gameState.currentWeather() == 4)
                    {
                        if (gameState.stats.values[53] == -1)
                        {
                            gameState.setAlert(3);
                        }
                    }
                    else if (gameState.stats.values[53] == -1)
                    {
                        gameState.setAlert(2);
                    }
                }
                else
                {
                    if (finishedValue > 0 && gameState.stats.values[53] == -1)
                    {
                        gameState.setAlert(4);
                    }
                    gameState.recalculatePriorities(false);
                }
                mode2 = 480;
            }
            else if (hour == 9)
            {
                mode2 = 490;
                int hasOpening = 0;
                for (int i = 0; i < gameState.barracks.length; i++)
                {
                    if (gameState.barracks[i].targetCell != Integer.MAX_VALUE && gameState.barracks[i].phase == 1)
                    {
                        hasOpening = 1;
                    }
                }
                // Window 63 opens only when a room is waiting in phase 1 and more than 5 customers
                // exist.
                if (hasOpening == 1 && gameState.customerList.size() > 5)
                {
                    gameState.createWindowAt(63, (String) null, (int[]) null);
                }
                mode2 = 500;
            }
            else if (hour == 10)
            {
                mode2 = 510;
                for (int i = 0; i < gameState.enemies.length; i++)
                {
                    // An enemy with moveCount n switches to action 2 on the (n+1)th day. For
                    // example, 2 counts down to 1, 0 and then -1. Categories below use the same
                    // rule.
                    if (gameState.enemies[i].actionIndex == 1)
                    {
                        gameState.enemies[i].moveCount--;
                        if (gameState.enemies[i].moveCount < 0)
                        {
                            gameState.enemies[i].actionIndex = 2;
                        }
                    }
                }

                mode2 = 520;
                for (int i = 0; i < gameState.categories.length; i++)
                {
                    if (gameState.categories[i].status == 1)
                    {
                        gameState.categories[i].countdown--;
                        if (gameState.categories[i].countdown < 0)
                        {
                            gameState.categories[i].status = 2;
                        }
                    }
                }

                mode2 = 530;
                for (int i = 0; i < gameState.queue.size(); i++)
                {
                    Cell cell = (Cell) gameState.queue.elementAt(i);
                    if (cell != null && cell.type != null && cell.room != null)
                    {
                        if (cell.room.config.appealBonus != 0)
                        {
                            cell.addModifier(13, cell.room.config.appealBonus, 28);
                        }
                        if (cell.room.config.comfortBonus != 0)
                        {
                            cell.addModifier(5, cell.room.config.comfortBonus, 28);
                        }
                        if (cell.room.config.priceBonus != 0)
                        {
                            cell.addModifier(12, cell.room.config.priceBonus, 28);
                        }
                    }
                }
            }
            else if (hour == 13)
            {
                mode2 = 540;
                for (int i = 0; i < gameState.guestsTable.length; i++)
                {
                    EventTrigger trigger = gameState.guestsTable[i];
                    // Triggers in mode 2 never auto-fire. Weight 0 fires only when month % 4 == 0,
                    // weight 2 only in odd months, weight 3 only in even months, and weight 4
                    // never. Months are 0-based.
                    if (trigger.mode != 2 && (month % 4 == 0 || trigger.weight != 0)
                            && (month % 2 != 0 || trigger.weight != 2)
                            && (month % 2 != 1 || trigger.weight != 3) && trigger.weight != 4)
                    {
                        trigger.tryAutoTrigger();
                    }
                }
                mode2 = 550;
            }
            else if (hour == 16)
            {
                mode2 = 560;
                if (month == 2)
                {
                    mode2 = 570;
                    Reward reward = null;
                    for (int i = 0; i < gameState.actors.length; i++)
                    {
                        if (gameState.actors[i].enabled && gameState.actors[i].pending)
                        {
                            reward = gameState.actors[i];
                            break;
                        }
                    }
                    if (reward != null)
                    {
                        gameState.buildNamedOption(61, reward.label);
                        Message message = new Message(68);
                        message.rankEntry = reward;
                        addEntry(message);
                        gameState.openMessage(62);
                    }
                    mode2 = 580;
                }
                else if (month == 3)
                {
                    mode2 = 590;
                    for (int i = 0; i < gameState.actors.length; i++)
                    {
                        if (gameState.actors[i].mode != 3)
                        {
                            gameState.actors[i].reset();
                        }
                    }
                    mode2 = 600;
                }
                else if (month == 11)
                {
                    mode2 = 610;
                    int ranked = 0;
                    for (int i = 0; i < gameState.actors.length; i++)
                    {
                        if (gameState.actors[i].mode != 3)
                        {
                            gameState.actors[i].updateRank(true);
                            if (gameState.actors[i].enabled
                                    && gameState.actors[i].currentRank <= gameState.actors[i].maxRank)
                            {
                                ranked++;
                            }
                        }
                    }
                    if (ranked == 0)
                    {
                        gameState.openMessage(42);
                    }
                    else
                    {
                        gameState.buildNamedOption(41, "" + ranked);
                        addEntry(new Message(67));
                    }
                    mode2 = 620;
                }
            }
            else if (hour == 21)
            {
                mode2 = 630;
                for (int i = 0; i < gameState.events.length; i++)
                {
                    Quest quest = gameState.events[i];
                    if (quest.progress > 0)
                    {
                        quest.progress--;
                        if (quest.progress <= 0)
                        {
                            quest.finish();
                        }
                    }
                }
                if (gameState.stats.values[17] == 4)
                {
                    if (gameState.currentWeather() == 4)
                    {
                        if (gameState.stats.values[53] == -1)
                        {
                            gameState.setAlert(3);
                        }
                    }
                    else if (gameState.stats.values[53] == -1)
                    {
                        gameState.setAlert(2);
                    }
                }
                mode2 = 640;
            }
            else if (hour == 23)
            {
                // 施工倒计时结束后完成房间
                mode2 = 650;
                // Integer.MAX_VALUE marks "no build in progress", and both fields are cleared back
                // to it when the build finishes.
                if (gameState.buildRoomIndex != Integer.MAX_VALUE && gameState.buildTarget != Integer.MAX_VALUE)
                {
                    // The build finishes once the counter drops below zero. A counter of 0
                    // finishes at the first 23:00 pass, and n finishes after n + 1 passes.
                    gameState.buildDays--;
                    if (gameState.buildDays < 0)
                    {
                        Room room = gameState.barracks[gameState.buildRoomIndex];
                        room.setTarget(gameState.buildTarget);
                        room.built = true;
                        if (gameState.buildKind == 0)
                        {
                            gameState.createWindowAt(57, Room.names[gameState.buildRoomIndex], null);
                            gameState.notices[9].start = 0;
                            gameState.showNotice(gameState.notices[9]);
                        }
                        else
                        {
                            gameState.createWindowAt(59, Room.names[gameState.buildRoomIndex], null);
                            gameState.showNotice(gameState.notices[13]);
                        }
                        gameState.buildRoomIndex = Integer.MAX_VALUE;
                        gameState.buildTarget = Integer.MAX_VALUE;
                        gameState.buildKind = Integer.MAX_VALUE;
                        gameState.setPopup(null);
                    }
                }
                mode2 = 660;
            }

            // 订购汇总
            mode2 = 670;
            if (hour == 14 || hour == 22)
            {
                mode2 = 680;
                int orderIcon = 0;
                int ordered = 0;
                long cost = 0L;
                for (int i = 0; i < gameState.headers.size(); i++)
                {
                    Cell order = (Cell) gameState.headers.elementAt(i);
                    // Only orders for full rooms with timer 18 or more are summed. The icon is
                    // taken from the last matching order.
                    if (order.room.isFull() && order.timer >= 18)
                    {
                        ordered += order.pendingProfit;
                        cost += (long) (order.pendingProfit * order.room.unitRate());
                        orderIcon = order.room.sellPrice6;
                    }
                }
                if (ordered > 0)
                {
                    gameState.addEntryWithType(TextFormat.format(Lang.localize("\u8ba2\u8d2d\u4e86 <co=FF0000><0></co>\u5546\u54c1"),
                            ScoreFormBase.formatMoney("\u5143", cost)), orderIcon);
                }
                mode2 = 690;
            }

            mode2 = 700;
            // Outside hour 22, every trigger is completed except mode 2, mode 5, and mode 3 in
            // state 2. Those mode 3 and mode 5 triggers in state 2 are completed only at 22, with
            // sound. At 22 no other trigger is completed.
            if (hour != 22)
            {
                for (int i = 0; i < gameState.guestsTable.length; i++)
                {
                    EventTrigger trigger = gameState.guestsTable[i];
                    if (trigger.mode != 2 && (trigger.state != 2 || trigger.mode != 3) && trigger.mode != 5)
                    {
                        trigger.complete();
                    }
                }
            }
            if (hour == 22)
            {
                for (int i = 0; i < gameState.guestsTable.length; i++)
                {
                    EventTrigger trigger = gameState.guestsTable[i];
                    if (trigger.state == 2 && trigger.mode == 3)
                    {
                        trigger.playSound();
                        trigger.complete();
                    }
                    if (trigger.state == 2 && trigger.mode == 5)
                    {
                        trigger.playSound();
                        trigger.complete();
                    }
                }
            }

            // 记录最近 12 次的数值，新值在前
            mode2 = 710;
            if (hour == 17)
            {
                mode2 = 720;
                if (gameState.salaryHistory.length < 12)
                {
                    gameState.salaryHistory = ArrayUtils.append(gameState.salaryHistory, gameState.currentSalary());
                }
                else
                {
                    // Once 12 values are held, each one shifts up a slot, the value at index 11
                    // drops out, and the newest goes to index 0.
                    for (int i = gameState.salaryHistory.length - 2; i >= 0; i--)
                    {
                        gameState.salaryHistory[i + 1] = gameState.salaryHistory[i];
                    }
                    gameState.salaryHistory[0] = gameState.currentSalary();
                }
                mode2 = 730;
            }

            mode2 = 740;
            if (hour == 8 || hour == 17)
            {
                mode2 = 750;
                int level = gameState.stats.values[41];
                int threshold = GameState.cleanlinessThresholds[level];
                // Below the threshold for level values[41], 30000 is deducted at hours 8 and 17,
                // unless the game is complete.
                if (gameState.currentSalary() < threshold && !gameState.isComplete())
                {
                    gameState.deductCash(4, 30000L);
                    if (gameState.sumBarrackOutput() > 0)
                    {
                        gameState.deployPending();
                    }
                    else
                    {
                        gameState.finishPhase();
                    }
                }
                mode2 = 760;
            }

            mode2 = 770;
            // In months where month % 3 == 0, hour 0 re-arms quest selection and hour 1 assigns
            // ranks for that month's season.
            if (month % 3 == 0)
            {
                mode2 = 780;
                if (hour == 0)
                {
                    gameState.stats.values[78] = 0;
                }
                else if (hour == 1)
                {
                    mode2 = 790;
                    gameState.assignRanks(GameState.monthSeasons[month]);
                    mode2 = 800;
                }
            }

            mode2 = 810;
            if (month == 2)
            {
                if (hour == 1)
                {
                    // 税金结算
                    if (gameState.stats.counts[0] >= 10000000L)
                    {
                        int taxableStock = 0;
                        int taxedCount = 0;
                        for (int i = 0; i < gameState.queue.size(); i++)
                        {
                            Cell cell = (Cell) gameState.queue.elementAt(i);
                            if (cell != null && cell.type != null && cell.type.category == 0)
                            {
                                int extra = cell.extra;
                                int stock = cell.accrued + extra;
                                if (stock > 100)
                                {
                                    taxableStock += stock;
                                    taxedCount++;
                                }
                            }
                        }
                        if (taxedCount > 0)
                        {
                            // In the first taxable year only a warning is shown, once, guarded by
                            // flag 131, and flag 135 is armed. Later years charge 5000 per unit,
                            // so stocks of 150 and 120 cost 270 * 5000 = 1,350,000.
                            if (gameState.stats.values[135] == 0)
                            {
                                if (gameState.stats.values[131] == 0)
                                {
                                    gameState.openMessage(156);
                                    gameState.stats.values[131] = 1;
                                }
                                gameState.stats.values[135] = 1;
                            }
                            else
                            {
                                gameState.deductCash(4, (long) (taxableStock * 5000));
                                if (Lang.isLocalized() && gameState.clock.values[17] == 0)
                                {
                                    gameState.addMessage(TextFormat.format(Lang.localize("\u6263\u9664\u4e86<co=FF0000><0></co>\u7a0e\u91d1"),
                                            GameState.formatCurrency((long) (taxableStock * 5000))));
                                }
                                else
                                {
                                    gameState.addMessage(TextFormat.format(Lang.localize("\u6263\u9664\u4e86<co=FF0000><0></co>\u7a0e\u91d1"),
                                            ScoreFormBase.formatMoney("\u5143", taxableStock * 5000)));
                                }
                                gameState.buildNamedOption(158, taxedCount + "\t" + taxableStock + "\t5000\t"
                                        + GameState.formatNumber((long) (taxableStock * 5000)));
                            }
                        }
                    }
                    else if (gameState.stats.values[135] == 1)
                    {
                        // When the threshold is no longer met but flag 135 is armed, message 157
                        // is shown instead.
                        gameState.openMessage(157);
                    }
                }
            }
            else if (month == 3)
            {
                if (hour == 1)
                {
                    mode2 = 820;
                    gameState.setBoardLocked(false);
                    gameState.setMenuLocked(false);
                    gameState.saveBaseTier(month);
                    gameState.saveBaseLevel(month);
                    gameState.resetRound();
                    mode2 = 830;
                }
            }
            else if (month == 7)
            {
                mode2 = 840;
                if (hour == 19)
                {
                    // 选出销量最高的分类
                    mode2 = 850;
                    Component best = null;
                    int bestSales = 0;
                    for (int i = 0; i < gameState.categories.length; i++)
                    {
                        Component category = gameState.categories[i];
                        int sales = gameState.sumLedgerFor(category);
                        // A strictly greater test keeps the earlier category on ties. When every
                        // category has zero sales, nothing is picked.
                        if (sales > bestSales)
                        {
                            bestSales = sales;
                            best = category;
                        }
                    }

                    mode2 = 860;
                    if (best != null)
                    {
                        mode2 = 870;
                        // A window id of -1 means no window for that slot.
                        if (best.windowId != -1)
                        {
                            Customer customer = gameState.customers[best.customerIndex];
                            gameState.createWindowAt(best.windowId, best.title, new int[]{best.customerIndex,
                                    customer.getDisplayRank(false), customer.getDisplayGrade(false), customer.getDisplayScore(false)});
                        }

                        mode2 = 880;
                        Message message = new Message(38);
                        message.currentShelf = best;
                        addEntry(message);
                        if (best.secondaryWindowId != -1)
                        {
                            Customer customer = gameState.customers[best.customerIndex];
                            gameState.createWindowAt(best.secondaryWindowId, null, new int[]{best.customerIndex,
                                    customer.getDisplayRank(false), customer.getDisplayGrade(false), customer.getDisplayScore(false)});
                        }
                        mode2 = 890;
                    }
                    mode2 = 900;
                }
                else if (hour == 20)
                {
                    gameState.updateEnemies();
                }
                mode2 = 910;
            }
            mode2 = 940;
        }
    }
}
