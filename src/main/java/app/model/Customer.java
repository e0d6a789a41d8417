/*
 * Moves a person sprite from left to right along a strip of stops and draws it. The full
 * constructor builds slots, one row per stop with five columns: mode, target x, a column the
 * constructor sets to 0, icon frame, and a second value. read restores the same fields from a
 * stream instead. update advances a phase machine by one tick. In phase 1 it moves phaseTimer, the
 * x offset, toward the current row's target, then picks the next phase from that row's mode. draw
 * renders the strip, the row icons and the body pose for the current phase.
 */
package app.model;

import app.game.GameState;
import java.io.InputStream;
import kairo.android.ui.Graphics;

public final class Customer {

    private static final int IDLE = 0;
    private static final int WALK = 1;
    private static final int SIT = 2;
    private static final int TAKE = 3;

    /**
     * update reads typeId and coordinate.id from it, draw reads action.coordinate.frame, and the
     * end of phase 8 sets profile.coordinate to null.
     */
    private Profile profile;

    /**
     * Its seatCount sizes the stop list in the constructor and its id goes into the final event
     * data; read resolves it by index into Entity.game.coordinates.
     */
    public Coordinate coordinate;
    /**
     * faceIndex, topIndex and bottomIndex pick the image sets of the front, middle and back person
     * sprites in draw; topIndex and bottomIndex are also sent in the final event data.
     */
    public int faceIndex;
    public int topIndex;
    public int bottomIndex;
    /**
     * Divided by 10 in phase 4 to bound the random value stored there.
     */
    public int patience;
    /**
     * Only a value of 0 can take the phase 7 branch in phase 5.
     */
    public int sex;
    /**
     * 0 waits, 1 walks, 2 stops at the final row, 4 and 5 stop at mode 2 and mode 3 rows, 7 and 8
     * lead out, 9 ends; update never sets 3 or 6.
     */
    public int phase;
    /**
     * Horizontal offset added to drawX for the body; update increments it only in phase 1 and
     * compares it with the current row's column 1.
     */
    public int phaseTimer;
    public int waitCounter;
    /**
     * Ticks since the last phase change: update increments it first on every call and each phase
     * switch resets it to 0, so the 12, 40 and 60 thresholds count from the switch.
     */
    public int frameTick;
    public int[][] slots;
    /**
     * Index of the row being walked to; starts at 1, and only phases 4 and 5 advance it, after
     * their 60-tick stop.
     */
    public int currentSlot;

    /**
     * Leaves coordinate and slots null, so read must fill them before draw or update runs.
     */
    public Customer(Profile profile) {
        this.profile = profile;
    }

    public Customer(Profile profile, Coordinate coordinate, int faceIndex, int topIndex, int bottomIndex,
                    int patience, int sex) {
        this.profile = profile;
        this.coordinate = coordinate;
        this.faceIndex = faceIndex;
        this.topIndex = topIndex;
        this.bottomIndex = bottomIndex;
        this.patience = patience;
        this.sex = sex;
        this.phase = 0;
        this.phaseTimer = 0;
        this.waitCounter = 0;
        this.frameTick = 0;
        // One fixed first row, one fixed last row and randomBelow(3) + seatCount + 1 middle rows;
        // e.g. seatCount 2 and a roll of 1 give 6 rows.
        int entrances = GameState.randomBelow(3) + (coordinate.seatCount + 3);
        this.slots = new int[entrances][5];
        int seated = 0;
        // The middle rows share 162 pixels: with 6 rows there are 4 middle rows, so walkSpacing is
        // 162 / 4 = 40.
        int walkSpacing = 162 / (slots.length - 2);
        for (int i = 0; i < slots.length; i++) {
            // Columns 3 and 4 start at -1 so draw skips both icons until a row branch or update
            // sets them.
            slots[i][3] = -1;
            slots[i][4] = -1;
            // Row 0 is mode 0 at x 0; the walk starts at row 1, past it.
            if (i == 0) {
                slots[i][0] = 0;
                slots[i][1] = 0;
                slots[i][2] = 0;
                continue;
            }
            // The last row is mode 1 at x 212 with icon 3; reaching it puts update in phase 2.
            if (i == slots.length - 1) {
                slots[i][0] = 1;
                slots[i][1] = 212;
                slots[i][2] = 0;
                slots[i][3] = 3;
                continue;
            }
            // A middle row becomes a seat (mode 3) on a coin flip, or is forced to one when the
            // rows left match the seats still needed: with 6 rows, seatCount 2 and no seat yet,
            // row 3 is forced (5 - 2), then row 4 (5 - 1). Once seated reaches seatCount the
            // forced index lies at or past the last row, so only the coin adds more seats, which
            // is how countSeats can exceed seatCount.
            if (GameState.randomBelow(100) < 50
                    || i == slots.length - 1 - (this.coordinate.seatCount - seated)) {
                slots[i][0] = 3;
                slots[i][3] = 0;
                seated++;
            } else {
                slots[i][0] = 2;
                slots[i][3] = 1;
            }
            // The x is 20 plus (i - 1) spacing steps plus a jitter bounded by three quarters of a
            // step, so targets keep row order: with spacing 40 the bound passed is 30, and row 4
            // with a jitter of 10 lands at 20 + 10 + 120 = 150.
            int jitter = GameState.randomBelow(walkSpacing * 75 / 100);
            slots[i][1] = 20 + jitter + ((i - 1) * walkSpacing);
            slots[i][2] = 0;
        }
        this.currentSlot = 1;
    }

    /**
     * Counts the mode-3 rows actually built, which can exceed coordinate.seatCount because of the coin
     * flip.
     */
    public final int countSeats() {
        int count = 0;
        for (int i = 0; i < slots.length; i++) {
            if (slots[i][0] == 3) {
                count++;
            }
        }
        return count;
    }

    /**
     * Fields are read in this fixed order, which is the stream format. profile is not read; the one
     * given at construction is kept. Rows keep their stored column counts, but draw and update
     * index columns 0 to 4, so every row needs at least five.
     */
    public final void read(InputStream in) {
        int coordinateIndex = kairo.android.util.StreamUtil.readInt(in);
        coordinate = Entity.game.coordinates[coordinateIndex];
        faceIndex = kairo.android.util.StreamUtil.readInt(in);
        topIndex = kairo.android.util.StreamUtil.readInt(in);
        bottomIndex = kairo.android.util.StreamUtil.readInt(in);
        phaseTimer = kairo.android.util.StreamUtil.readInt(in);
        waitCounter = kairo.android.util.StreamUtil.readInt(in);
        frameTick = kairo.android.util.StreamUtil.readInt(in);
        patience = kairo.android.util.StreamUtil.readInt(in);
        sex = kairo.android.util.StreamUtil.readInt(in);
        phase = kairo.android.util.StreamUtil.readInt(in);
        currentSlot = kairo.android.util.StreamUtil.readInt(in);
        int slotRows = kairo.android.util.StreamUtil.readInt(in);
        slots = new int[slotRows][];
        for (int row = 0; row < slotRows; row++) {
            int slotCols = kairo.android.util.StreamUtil.readInt(in);
            slots[row] = new int[slotCols];
            for (int col = 0; col < slotCols; col++) {
                slots[row][col] = kairo.android.util.StreamUtil.readInt(in);
            }
        }
    }

    /**
     * timer drives the animations here, except the bob of the mode 1 and mode 3 icons, which uses
     * frameTick. The body is offset by phaseTimer, while row icons sit at their fixed column-1 x.
     */
    public final void draw(Graphics graphics, int drawX, int drawY, int timer) {
        // The backdrop part 114 takes its frame from profile.action.coordinate.frame, so
        // profile.action and its coordinate must be non-null when draw runs.
        Entity.game.uiSprite.parts[114].draw(graphics, drawX, drawY,
                Entity.game.uiSprite.images, profile.action.coordinate.frame);
        // Row 0 is skipped. Each row whose column 3 is set gets an icon, but the column 4 overlay
        // appears only on currentSlot, in a form picked by the row's mode.
        for (int s = 1; s < slots.length; s++) {
            int slotMode = slots[s][0];
            int offsetX = slots[s][1];
            if (slots[s][3] >= 0) {
                Entity.game.uiSprite.parts[113].draw(graphics, drawX + offsetX, drawY + 21,
                        Entity.game.uiSprite.images, slots[s][3]);
                if (slots[s][4] >= 0 && s == currentSlot) {
                    if (slotMode == 1) {
                        // frameTick / 8 % 2 shifts the icon down one pixel for 8 ticks out of
                        // every 16.
                        Entity.game.uiSprite.parts[113].draw(graphics, drawX + offsetX,
                                drawY + 3 + (frameTick / 8 % 2),
                                Entity.game.uiSprite.images, slots[s][4]);
                    } else if (slotMode == 2) {
                        // t counts from timer 40. While t < 14 the part 59 frame is t / 2 and
                        // rises one pixel per frame; e.g. timer 46 gives t 6, frame 3, drawn at
                        // drawY - 13. After that it holds frame 6 at drawY - 17, with the column 4
                        // amount drawn 10 pixels lower.
                        int t = timer - 40;
                        if (t < 14) {
                            int frame = t / 2;
                            Entity.game.uiSprite.parts[59].draw(graphics, drawX + offsetX,
                                    drawY - 10 - frame * 1,
                                    Entity.game.uiSprite.images, frame);
                            Entity.game.drawCount(graphics, slots[s][4], 10, 3,
                                    drawX + offsetX + 4, drawY - 10 - frame * 1 + 10, 1);
                        } else {
                            Entity.game.uiSprite.parts[59].draw(graphics, drawX + offsetX,
                                    drawY - 10 - 7,
                                    Entity.game.uiSprite.images, 6);
                            Entity.game.drawCount(graphics, slots[s][4], 10, 3,
                                    drawX + offsetX + 4, drawY - 10 - 7 + 10, 1);
                        }
                    } else if (slotMode == 3) {
                        Entity.game.uiSprite.parts[113].draw(graphics, drawX + offsetX + 10,
                                drawY + 3 + (frameTick / 8 % 2),
                                Entity.game.uiSprite.images, slots[s][4]);
                    }
                }
            }
        }
        // The body stands on drawY + 29; each branch draws back, middle and front layers in that
        // order, so the front layer ends on top.
        int baseY = drawY + 29;
        // Phases 4 and 5 use pose 0 only until timer 40; from then on they fall to the last branch
        // and show pose 1 standing still.
        if ((phase == 4 && timer < 40) || (phase == 5 && timer < 40)) {
            int dIdx = Profile.bodyFrames[0];
            int dD = Profile.slotIndexD[0];
            int dC = Profile.slotIndexC[0];
            GameState.drawPart(graphics, drawX + phaseTimer, baseY,
                    Entity.game.personBackSprite.parts[dIdx],
                    Entity.game.personBackSprite.images[bottomIndex], 0);
            GameState.drawPart(graphics, drawX + phaseTimer, baseY,
                    Entity.game.personMiddleSprite.parts[dD],
                    Entity.game.personMiddleSprite.images[topIndex], timer / 8 % 2);
            // The front layer moves against the middle frame: it is 1 pixel lower when timer / 8 %
            // 2 is 0 and level when it is 1.
            GameState.drawPart(graphics, drawX + phaseTimer, baseY + 1 - timer / 8 % 2,
                    Entity.game.personFrontSprite.parts[dC],
                    Entity.game.personFrontSprite.images[faceIndex], 0);
        } else if (phase == 2) {
            int dIdx = Profile.bodyFrames[2];
            int dD = Profile.slotIndexD[2];
            int dC = Profile.slotIndexC[2];
            GameState.drawPart(graphics, drawX + phaseTimer, baseY,
                    Entity.game.personBackSprite.parts[dIdx],
                    Entity.game.personBackSprite.images[bottomIndex], 0);
            GameState.drawPart(graphics, drawX + phaseTimer, baseY,
                    Entity.game.personMiddleSprite.parts[dD],
                    Entity.game.personMiddleSprite.images[topIndex], timer / 8 % 2);
            GameState.drawPart(graphics, drawX + phaseTimer, baseY + 1 - timer / 8 % 2,
                    Entity.game.personFrontSprite.parts[dC],
                    Entity.game.personFrontSprite.images[faceIndex], 0);
            // Four part 71 effects start at staggered times, each in a window of 15 ticks with
            // frame (timer - start) / 4 from 0 to 3; e.g. timer 35 shows the first at frame 3 and
            // the second at frame 1.
            if (timer > 22) {
                if (timer < 38) {
                    Entity.game.uiSprite.parts[71].draw(graphics, drawX + phaseTimer, baseY - 25,
                            Entity.game.uiSprite.images, (timer - 22) / 4);
                }
                if (timer > 30 && timer < 46) {
                    Entity.game.uiSprite.parts[71].draw(graphics, drawX + phaseTimer - 10, baseY - 20,
                            Entity.game.uiSprite.images, (timer - 30) / 4);
                }
                if (timer > 50 && timer < 66) {
                    Entity.game.uiSprite.parts[71].draw(graphics, drawX + phaseTimer + 10, baseY - 15,
                            Entity.game.uiSprite.images, (timer - 50) / 4);
                }
                if (timer > 62 && timer < 78) {
                    Entity.game.uiSprite.parts[71].draw(graphics, drawX + phaseTimer - 5, baseY - 25,
                            Entity.game.uiSprite.images, (timer - 62) / 4);
                }
            }
        } else {
            // Phases 7, 8 and 9 use pose 2 and all others pose 1, with the middle and front parts
            // taken from Profile.turn and Profile.iconFrames rather than the tables used above.
            int dSlot = (phase == 9 || phase == 7 || phase == 8) ? 2 : 1;
            int dIdx = Profile.bodyFrames[dSlot];
            int dD = Profile.turn[dSlot];
            int dC = Profile.iconFrames[dSlot];
            // Only walking animates: wave is timer in phase 1 and 0 otherwise, so legs cycle
            // through 4 frames every 32 ticks and the front layer bobs one pixel, while other
            // phases freeze on frame 0.
            int wave = phase == 1 ? timer : 0;
            GameState.drawPart(graphics, drawX + phaseTimer, baseY,
                    Entity.game.personBackSprite.parts[dIdx],
                    Entity.game.personBackSprite.images[bottomIndex], wave / 8 % 4);
            GameState.drawPart(graphics, drawX + phaseTimer, baseY,
                    Entity.game.personMiddleSprite.parts[dD],
                    Entity.game.personMiddleSprite.images[topIndex], wave / 8 % 4);
            GameState.drawPart(graphics, drawX + phaseTimer, baseY + wave / 8 % 2,
                    Entity.game.personFrontSprite.parts[dC],
                    Entity.game.personFrontSprite.images[faceIndex], 0);
        }
    }

    public final void update() {
        frameTick++;
        if (phase == 1) {
            phaseTimer++;
            // Reaching the target picks the next phase from the row's mode; mode 0 resets
            // frameTick but keeps walking without advancing currentSlot.
            if (phaseTimer >= slots[currentSlot][1]) {
                if (slots[currentSlot][0] == 0) {
                    phase = 1;
                    frameTick = 0;
                } else if (slots[currentSlot][0] == 1) {
                    phase = 2;
                    frameTick = 0;
                    slots[currentSlot][4] = 5;
                } else if (slots[currentSlot][0] == 2) {
                    phase = 4;
                    frameTick = 0;
                } else if (slots[currentSlot][0] == 3) {
                    phase = 5;
                    frameTick = 0;
                }
            }
        } else if (phase == 4) {
            // A mode 2 stop lasts 60 ticks: column 4 is set at tick 40 and passed to releaseSeat
            // at tick 60, before currentSlot moves on.
            if (frameTick >= 60) {
                Entity.game.releaseSeat(slots[currentSlot][4]);
                phase = 1;
                frameTick = 0;
                currentSlot++;
            } else if (frameTick == 40) {
                slots[currentSlot][3] = 2;
                // With patience 35 the bound is 3 and the value is randomBelow(3) + 1. Below 10
                // the bound would be 0, so randomBelow(1) is used instead.
                int by = patience / 10;
                int dir;
                if (by == 0) {
                    dir = GameState.randomBelow(1) + 1;
                } else {
                    dir = GameState.randomBelow(by) + 1;
                }
                slots[currentSlot][4] = dir;
            }
        } else if (phase == 5) {
            if (frameTick >= 60) {
                phase = 1;
                frameTick = 0;
                currentSlot++;
            } else if (frameTick == 40) {
                int roll = GameState.randomBelow(100);
                boolean lastUnusedSeat = false;
                // Scans back from the row before the final one to the last mode 3 row;
                // lastUnusedSeat is true only when that row is currentSlot.
                for (int i = slots.length - 2; i >= 0; i--) {
                    if (slots[i][0] == 3) {
                        if (i != currentSlot) break;
                        lastUnusedSeat = true;
                        break;
                    }
                }
                boolean preferSit = roll < 30;
                // On this path column 4 becomes 6 and the walk ends through phases 7, 8 and 9
                // without advancing currentSlot; otherwise column 4 becomes 5 and the stop runs on
                // to tick 60.
                if (sex == 0 && (preferSit || lastUnusedSeat)) {
                    slots[currentSlot][4] = 6;
                    phase = 7;
                    frameTick = 0;
                } else {
                    slots[currentSlot][4] = 5;
                }
            }
        } else if (phase == 0) {
            // A 12-tick pause before walking starts.
            if (frameTick >= 12) {
                phase = 1;
                frameTick = 0;
            }
        } else if (phase == 2) {
            // The final-row stop lasts 60 ticks, after which phase 8 leads to the end step.
            if (frameTick >= 60) {
                phase = 8;
                frameTick = 0;
            }
        } else if (phase == 7) {
            if (frameTick >= 40) {
                phase = 8;
                frameTick = 0;
            }
        } else if (phase == 8 && frameTick >= 12) {
            phase = 9;
            frameTick = 0;
            // profile.coordinate.id is read before profile.coordinate is cleared two lines down; swapping them
            // would throw a NullPointerException. profile.coordinate must be non-null when phase 8 ends.
            // Phase 9 has no branch in update, so it is final.
            int[] eventData = {coordinate.id, sex, profile.typeId, topIndex, bottomIndex, profile.coordinate.id};
            Entity.game.queueWindow(89, null, eventData);
            profile.coordinate = null;
            Entity.game.setScene(2);
        }
    }
}
