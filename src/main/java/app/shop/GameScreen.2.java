package app.shop;

import app.game.GameState;
import app.unit.Cell;
import app.unit.Room;
import java.util.Vector;
import kairo.android.text.Formatter;
import kairo.android.text.Translator;
import kairo.android.ui.Graphics;
import kairo.android.ui.Image;

public final class GameScreen extends ScoreFormBase {
    public static int stage;
    public static int panelWidth = 240;// 화면 가로너비
    private int animTick3;
    private int lastIndex2;// minute last drawn in the header
    private int readyTimer;
    public int mode;
    public Vector cellList;
    public int bestScore;// year last drawn in the header
    public int expenses;// month last drawn in the header
    public int focusIndex;// hour last drawn in the header
    public long elapsedMillis;// money last drawn in the header
    public int elapsedTime;
    private boolean paused;// set when the whole header has to be redrawn
    private int colOffset;// slide-in counter of the status panel
    private int dragFlags = 0;
    private int dragDirection = 0;
    private GameState world = GameState.getInstance();

    // variant 0/1: monthly profit graph, 2/3: date, weather and economy; 1 and 3 skip the slide-in
    private void drawStatusPanel(Graphics canvas, int variant) {
        int colorLightGrey = Graphics.rgb(212, 212, 212);
        int colorPaleGrey = Graphics.rgb(233, 233, 233);
        int colorBlue = Graphics.rgb(119, 152, 255);
        int colorTeal = Graphics.rgb(142, 204, 206);
        int colorMist = Graphics.rgb(208, 234, 235);
        int colorPink = Graphics.rgb(255, 179, 197);
        int colorRose = Graphics.rgb(255, 212, 222);
        Graphics.rgb(190, 255, 80);
        Graphics.rgb(255, 250, 198);

        int[] fillColors = new int[]{
                Graphics.rgb(234, 232, 230),
                Graphics.rgb(247, 249, 251),
        };
        canvas.setColor(colorLightGrey);
        canvas.fillRect(11.0F, 89.0F, 222.0F, 83.0F);
        canvas.setColor(colorPaleGrey);
        canvas.fillRect(12.0F, 90.0F, 220.0F, 81.0F);
        canvas.setColor(colorBlue);
        canvas.fillRect(13.0F, 91.0F, 218.0F, 79.0F);

        // Tiles are laid every 36 px and clipped to the inner panel, so the last tile is cut at
        // its right edge.
        canvas.setClip(14.0F, 92.0F, 216.0F, 77.0F);
        for (int i = 14; i < 216; i += 36) {
            world.uiSprites.frames[108].draw(canvas, (float) i, 92.0F, world.uiSprites.images, 0);
        }
        canvas.clearClip();
        if (variant == 0 || variant == 1) {
            int windowWidth = this.colOffset;
            if (variant == 1)
                windowWidth = 20;
            canvas.setColor(colorTeal);
            canvas.drawLine(13.0F, 159.0F, 231.0F, 159.0F);
            long x;
            // largest absolute monthly profit, at least 10000, scales the bars
            x = 10000;
            for (int i = 0; i < world.goldTotals.length; i++) {

                // The magnitude is used so large losses also widen the scale.
                long current = (world.goldTotals[i] < 0) ? -world.goldTotals[i] : world.goldTotals[i];
                if (x < current)
                    x = current;
            }
            // This starts one before intValues[5] because the loop advances the month before using
            // it. The first column is therefore labelled intValues[5], e.g. 3, 4, ..., 11, 0, 1,
            // 2.
            int month = (world.state.intValues[5] + 11) % 12;
            for (int i = 0, x1 = 55; i < 12; i++, x1 += 13) {
                canvas.setColor(colorMist);
                canvas.fillRect(x1, 160.0F, 13.0F, 9.0F);
                canvas.setColor(fillColors[(i + 1) % 2]);
                canvas.fillRect(x1 + 1, 160.0F, 11.0F, 9.0F);

                month = (month + 1) % 12;
                world.digitSprites.frames[33].draw(canvas, (float) x1, 161.0F, world.digitSprites.images, month);
                // Column 0 only gets its label and never a bar.
                if (i != 0 && i - 1 < world.goldTotals.length) {
                    int sign = 0;
                    long num = world.goldTotals[i];
                    if (num < 0) {
                        sign = 1;
                        num *= -1;
                    }
                    // Bar height scales to at most 48 px against the largest absolute profit. With
                    // x = 10000 and num = 5000 this gives 500 * 48 / 1000 = 24 px.
                    int height = (int) ((num * 1000 / x) * 48 / 1000);
                    // Any nonzero profit still gets a 1 px bar, so it never looks the same as
                    // zero.
                    if (height == 0 && num > 0)
                        height = 1;
                    // The newest bar grows with the slide-in counter. With windowWidth 10 it is
                    // drawn at half height and half value. Variant 1 fixes it at 20, which is full
                    // size.
                    if (i == 11 && windowWidth < 20) {
                        height = height * windowWidth / 20;
                        num = num * windowWidth / 20;
                    }


                    if (sign == 1)
                        GameState.drawRows(canvas, x1 + 2, 159 - height, world.uiSprites.frames[45], world.uiSprites.images, 1, 1000, (int) (num * 1000 / x));
                    else
                        GameState.drawRows(canvas, x1 + 2, 159 - height, world.uiSprites.frames[45], world.uiSprites.images, 0, 1000, (int) (num * 1000 / x));
                    // The highlight box around the newest bar is short when the bar is under 30%
                    // of the scale. For example, 2000 of 10000 is 20%.
                    if (i == 11) {
                        long num0 = world.goldTotals[i];
                        if (num0 < 0)
                            num0 *= -1;
                        long percentage = num0 * 100 / x;
                        if (percentage < 30) {
                            canvas.setColor(colorPink);
                            canvas.drawRect(x1 - 1, 132.0F, 13.0F, 38.0F);
                            canvas.setColor(colorRose);
                            canvas.drawRect(x1, 133.0F, 11.0F, 36.0F);
                        } else {
                            canvas.setColor(colorPink);
                            canvas.drawRect(x1 - 1, 109.0F, 13.0F, 61.0F);
                            canvas.setColor(colorRose);
                            canvas.drawRect(x1, 110.0F, 11.0F, 59.0F);
                        }
                    }


                }
            }
            canvas.setColor(colorMist);
            canvas.fillRect(42.0F, 160.0F, 13.0F, 9.0F);
            // Index 0 continues the alternation of (i + 1) % 2 for the extra cell left of column
            // 0.
            canvas.setColor(fillColors[(12) % 2]);
            canvas.fillRect(43.0F, 160.0F, 11.0F, 9.0F);
            world.digitSprites.frames[33].draw(canvas, 42.0F, 161.0F, world.digitSprites.images, 12);
            canvas.setColor(GameState.colorTitle);
            canvas.drawString("今月利益", 20.0F, 94.0F, 1);

            int micro = 1;
            boolean isPlus = (world.getCombo() > 0);
            // This blinks, showing for 12 of every 16 values of colOffset.
            if (isPlus == true)
                if (this.colOffset / 4 % 4 != 0)
                    world.uiSprites.frames[73].draw(canvas, 70 + micro, 93.0F, world.uiSprites.images, 0);
            canvas.setColor(GameState.colorDark);
            // The translated currency format is used only with flags[17] at 0. Otherwise the
            // amount is formatted with the "元" unit.
            if (Translator.isActive() && world.settings.flags[17] == 0) {
                canvas.drawString(GameState.formatCurrency(world.getMonthlyProfit()), 222.0F, 94.0F, 4);
            } else {
                canvas.drawString(formatMoney("元", world.getMonthlyProfit()), 222.0F, 94.0F, 4);
            }
        } else if (variant == 2 || variant == 3) {
            int colorLime = Graphics.rgb(204, 255, 154);
            int scroll = this.colOffset;
            if (variant == 3)
                scroll = 20;
            // The slide stops once the new entry fully covers the 20 px band.
            if (scroll > 20)
                scroll = 20;
            int year = world.state.intValues[4] + 1;
            int monthNumber = world.state.intValues[5] + 1;
            canvas.setColor(GameState.colorDark);
            canvas.drawString(Formatter.format(Translator.translate("<0>年目 <1>月"), year + "\t" + monthNumber), 120.0F,
                    94.0F, 2);
            // Adding 12 keeps the index non-negative, so month 0 maps to 11.
            int prevMonth = (world.state.intValues[5] - 1 + 12) % 12;
            int prevWeather = world.weatherByMonth[prevMonth];
            int weather = world.weatherByMonth[world.state.intValues[5]];
            canvas.setColor(colorLime);
            canvas.fillRect(160.0F, 116.0F, 58.0F, 20.0F);
            canvas.setColor(GameState.colorLabel);
            canvas.drawString("天気", 129.0F, 121.0F, 1);
            // last month's entry slides out upwards while this month's slides in
            int weatherY = scroll + 116;
            int weatherClip = 20 - scroll;
            // At scroll 20 the old entry has fully left, so no zero-height clip is pushed.
            if (weatherClip > 0) {
                canvas.pushClip(0.0F, weatherY, panelWidth, weatherClip);
                world.uiSprites.frames[48].draw(canvas, 163.0F, weatherY, world.uiSprites.images, prevWeather);
                canvas.setColor(GameState.levelColors[prevWeather]);
                canvas.drawString(GameState.weatherNames[prevWeather], 186.0F, weatherY + 5, 1);
                canvas.popClip();
            }
            weatherY -= 20;
            canvas.pushClip(0.0F, 116.0F, panelWidth, 20.0F);
            world.uiSprites.frames[48].draw(canvas, 163.0F, weatherY, world.uiSprites.images, weather);
            canvas.setColor(GameState.levelColors[weather]);
            canvas.drawString(GameState.weatherNames[weather], 186.0F, weatherY + 5, 1);
            canvas.popClip();
            int prevEconomy = world.economyByMonth[prevMonth];
            int economy = world.economyByMonth[world.state.intValues[5]];
            canvas.setColor(colorLime);
            canvas.fillRect(55.0F, 116.0F, 70.0F, 20.0F);
            canvas.setColor(GameState.colorLabel);
            canvas.drawString("景気", 22.0F, 121.0F, 1);
            int economyY = scroll + 116;
            int economyClip = 20 - scroll;
            if (economyClip > 0) {
                canvas.pushClip(0.0F, economyY, panelWidth, economyClip);
                world.uiSprites.frames[47].draw(canvas, 57.0F, economyY, world.uiSprites.images, prevEconomy);
                canvas.setColor(GameState.levelColors[prevEconomy]);
                canvas.drawString(GameState.economyNames[prevEconomy], 86.0F, economyY + 5, 1);
                canvas.popClip();
            }
            int currentY = economyY - 20;
            canvas.pushClip(0.0F, 116.0F, panelWidth, 20.0F);
            world.uiSprites.frames[47].draw(canvas, 57.0F, currentY, world.uiSprites.images, economy);
            canvas.setColor(GameState.levelColors[economy]);
            canvas.drawString(GameState.economyNames[economy], 86.0F, currentY + 5, 1);
            canvas.popClip();
            canvas.setColor(GameState.colorTitle);
            canvas.drawString("活动", 34.0F, 148.0F, 2);
            String eventName = null;
            int eventCount = 0;
            // The first open entry with status 1 names the event. Any further matches only turn
            // the name into the "<0>等等" form.
            for (int i = 0; i < world.barracks.length; i++) {
                if (world.barracks[i].open && world.barracks[i].status == 1) {
                    if (eventName == null) {
                        eventName = world.events[world.barracks[i].eventIndex].title;
                    }
                    eventCount++;
                }
            }
            // With no matching entry, the fixed no-plan text is shown.
            if (eventCount == 0) {
                eventName = "今天没有计划";
            } else if (eventCount > 1) {
                eventName = Formatter.format(Translator.translate("<0>等等"), eventName);
            }
            canvas.setColor(GameState.colorDark);
            canvas.drawString(eventName, 78.0F, 148.0F, 1);
        }
        // && binds before ||, so variant 0 shows the rank box only after colOffset passes 20. The
        // other variants always show it.
        if (variant == 0 && this.colOffset > 20 || (variant != 0)) {
            int levelPos = world.findSlotValue();
            int spinning = 1;
            boolean isPlus = (world.getCombo() > 0);
            // This reduces to levelPos != 1 || isPlus. The box is hidden only at position 1
            // without a combo.
            if ((levelPos != spinning) || (levelPos == spinning && isPlus == true)) {
                int colorA = Graphics.rgb(255, 195, 83);
                int colorB = Graphics.rgb(223, 169, 0);
                int colorC = Graphics.rgb(255, 215, 91);
                int colorD = Graphics.rgb(255, 99, 129);
                int colorE = Graphics.rgb(255, 39, 51);
                int colorF = Graphics.rgb(114, 0, 20);
                int colorG = Graphics.rgb(95, 0, 4);

                canvas.setColor(colorA);
                canvas.fillRect(65.0F, 33.0F, 116.0F, 50.0F);
                canvas.setColor(colorB);
                canvas.fillRect(66.0F, 34.0F, 114.0F, 48.0F);
                canvas.setColor(colorC);
                canvas.fillRect(67.0F, 35.0F, 112.0F, 46.0F);
                canvas.setColor(colorD);
                canvas.fillRect(68.0F, 36.0F, 110.0F, 44.0F);
                canvas.setColor(colorF);
                canvas.fillRect(69.0F, 37.0F, 108.0F, 42.0F);

                canvas.setColor(colorE);
                canvas.fillRect(68.0F, 37.0F, 110.0F, 17.0F);
                canvas.setColor(colorG);
                canvas.fillRect(69.0F, 37.0F, 108.0F, 17.0F);

                canvas.setColor(Graphics.rgb(255, 255, 255));
                canvas.drawString(world.state.texts[0],
                        120.0F, 38.0F, 2);
                canvas.drawString("今月 ", 75.0F, 66.0F, 1);
                GameState.drawNumber(canvas, world.digitSprites, 23, Integer.MAX_VALUE, levelPos, Integer.MAX_VALUE, 130, 60, 2);
                canvas.drawString("位", 160.0F, 66.0F, 1);
                if (isPlus == true)
                    if (this.colOffset / 4 % 4 != 0)
                        world.uiSprites.frames[73].draw(canvas, 70.0F, 64.0F, world.uiSprites.images, 0);

            }
        }

    }

    /**
     * The translation is cleared so the selector is placed in screen coordinates, and it is
     * restored before returning. Integer.MAX_VALUE for num draws nothing.
     */
    private void drawSelector(Graphics canvas, int d, int num) {
        int x0 = canvas.getTranslateX();
        int y0 = canvas.getTranslateY();
        canvas.setTranslate(0, 0);
        if (num != Integer.MAX_VALUE) {
            int txy;
            if (mode == 0) {
                txy = 45;
            } else {
                txy = 27;
            }
            int scroll = -canvas.getTranslateY();
            world.uiSprites.frames[55].draw(canvas, 8.0F, (float) (txy - scroll), world.uiSprites.images, d);
            // The two arrows step 0..2 px outward and back every 12 ticks. d * 13 matches the 13
            // px column width.
            world.uiSprites.frames[56].draw(canvas, (float) (d * 13 + 8 - animTick3 % 12 / 4), (float) (txy + 5 - scroll), world.uiSprites.images, 0);
            world.uiSprites.frames[56].draw(canvas, (float) (d * 13 + 8 + 12 + animTick3 % 12 / 4), (float) (txy + 5 - scroll), world.uiSprites.images, 1);
        }
        canvas.setTranslate(x0, y0);
    }

    /**
     * The first index into pendingName is index2 and the second is numx. A cell is free when it
     * has no occupant, or when the occupant is blocked with turn at most 2 and cost at most 9.
     */
    private static boolean isCellFree(Room arr, int numx, int index2) {
        int i = index2;
        int j = numx;
        if (arr.pendingName[i][j].occupant != null && (!arr.pendingName[i][j].occupant.blocked || arr.pendingName[i][j].turn > 2 || arr.pendingName[i][j].cost > 9))
            return false;
        return true;
    }

    /**
     * Entries are {barracks index, x, y}, and cells are matched by reference. Returns -1 when no
     * entry holds the cell.
     */
    private int indexOfEntry(Cell pcrea) {
        for (int p = 0; p < cellList.size(); p++) {
            int[] pos_box = (int[]) cellList.elementAt(p);
            int num = pos_box[0];
            int x = pos_box[1];
            int y = pos_box[2];
            if (world.barracks[num].pendingName[y][x] == pcrea) {
                return p;
            }
        }
        return -1;
    }

    // direction bits: 0x1 for negative, 0x2 for positive; bits 0xc are kept
    private void setDragDirection(float direction) {
        // A direction of 0 leaves both fields unchanged.
        if (direction < 0) {
            dragFlags |= 0x1;
            dragDirection &= 0xc;
            dragDirection |= 0x1;
        } else if (direction > 0) {
            dragFlags |= 0x1;
            dragDirection &= 0xc;
            dragDirection |= 0x2;
        }
    }

    /**
     * Each field is erased from the background image and redrawn only when its cached value
     * changes. The vertical translation is zeroed so the header stays in place while the
     * horizontal offset is kept.
     */
    private void drawHeader(Graphics canvas) {
        int xx = canvas.getTranslateX();
        int yy = canvas.getTranslateY();
        canvas.setTranslate(xx, 0);

        if (paused) {
            paused = false;
            world.uiSprites.frames[13].drawBase(canvas, 0.0F, 0.0F, world.uiSprites.images);
            world.digitSprites.frames[12].draw(canvas, 23.0F, 5.0F, world.digitSprites.images, 0);
            world.digitSprites.frames[12].draw(canvas, 55.0F, 5.0F, world.digitSprites.images, 1);
        }
        // background image used to erase the fields before they are redrawn
        Image s = world.uiSprites.images[world.uiSprites.frames[13].getPart(0, 0)[1]];
        int val;

        // The value is cached before the increment, but the shown number is one higher.
        if (bestScore != (val = world.state.intValues[4])) {
            canvas.drawRegion(s, 1.0F, 8.0F, 1, 8, 22, 10);
            GameState.drawNumber(canvas, world.digitSprites, 9, Integer.MAX_VALUE, world.state.intValues[4] + 1, Integer.MAX_VALUE, 21, 8, 4);
            bestScore = val;
        }
        if (expenses != (val = world.state.intValues[5])) {
            canvas.drawRegion(s, 33.0F, 4.0F, 33, 4, 22, 14);
            GameState.drawNumber(canvas, world.digitSprites, 10, Integer.MAX_VALUE, world.state.intValues[5] + 1, Integer.MAX_VALUE, 53, 4, 4);
            expenses = val;
        }
        int val2 = world.getClock();
        val = val2 / 3600;
        // Minutes are rounded down to tens, so the field changes at most every ten clock minutes.
        // A clock of 4530 gives hour 1 and minutes 10.
        int val3 = (val2 / 60 % 60 / 10) * 10;
        if (focusIndex != val) {
            canvas.drawRegion(s, 92.0F, 9.0F, 92, 9, 15, 9);
            GameState.drawMoney(canvas, world.digitSprites, val, 92);
            focusIndex = val;
        }
        if (lastIndex2 != val3) {
            canvas.drawRegion(s, 110.0F, 9.0F, 110, 9, 15, 9);
            GameState.drawMoney(canvas, world.digitSprites, val3, 110);
            lastIndex2 = val3;
        }

        if (elapsedMillis != world.state.longValues[0]) {
            canvas.drawRegion(s, 129.0F, 5.0F, 129, 5, 96, 14);
            if (world.settings.flags[17] == 0) {
                world.drawFunds(canvas, world.digitSprites, world.state.longValues[0], 224);
            } else {
                canvas.drawRegion(s, 225.0F, 7.0F, 214, 7, 11, 11);
                canvas.drawString(formatMoney("元", world.state.longValues[0]), 234.0F, 7.0F, 4);
            }
            // The cache is updated in both display branches, so the same amount is not redrawn
            // next frame.
            elapsedMillis = world.state.longValues[0];
        }
        canvas.setTranslate(xx, yy);
    }

}
