/*
 * Models one person of the game from a tab-separated record. The record constructor binds the
 * shared game object, parses the fixed fields, the career and the talent assignments, recalculates
 * the four caps, then copies the starting values into the live fields. Stat getters combine base
 * values, career bonuses, levelUps, caps and the scaled points of each assignment, clamping totals
 * at 999. Drawing methods stack back, middle and front sprite layers, using frame tables indexed
 * by direction. items holds the placed cells this person may use, kept in descending sort-key
 * order by insertSorted and rebuildQueue, while readState and writeState share one field order
 * whose blocks are chosen by kind.
 */
package app.model;

import app.game.GameState;
import app.unit.Assignment;
import app.unit.Cell;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import kairo.android.ui.Graphics;
import kairo.android.util.StreamUtil;
import kairo.android.util.Texts;

/**
 * The static game field used throughout is not declared here, so it comes from Entity; static
 * methods reach it too, which makes it one object shared by every Profile.
 */
public final class Profile extends Entity {
    /**
     * Saved as a short in the kind 0 block; nextCounter and markAppeared raise it with no upper
     * limit, while previousCounter and release lower it.
     */
    public int inStoreCount;

    /**
     * Added to fashion only inside getFashion, where the sum is capped at 100, although fashion
     * itself may reach 999. Saved only for kind 0.
     */
    public int fashionBonus;

    public int statMBonus;

    /**
     * Record field 0 and the first value written by writeState; incrementVisits passes it to
     * window 91 on the first visit.
     */
    public int typeId;

    /**
     * bonusA to bonusD are the last addends of the matching getTotalStat sums, before the 999 cap;
     * bonusD also feeds the kind 1 value of getLevelValue. They are saved only for kind 1.
     */
    public int bonusA;

    public int bonusB;

    public int bonusC;

    public int bonusD;

    public int fashion;

    public int experience;

    /**
     * Added to each of getStatI to getStatL, so one rollover in addExperience raises all four by
     * one; saved as a full int.
     */
    public int levelUps;

    public boolean hasFlagE;

    public boolean hasFlagF;

    /**
     * Set by startAction, or by readState when the stored marker is not -1; writeState saves its
     * fields only for kind 0.
     */
    public Customer action;

    public Coordinate coordinate;

    public Career career;

    public String nameText;

    public String titleText;

    public String rankText;

    /**
     * Chooses which save block readState and writeState use: kinds 0, 1 and 4 each have one, and
     * any other value saves only the common header. Kind 1 also draws the alternate middle frames
     * without the back layer in drawSlots and derives getLevelValue from its stats.
     */
    public int kind;
    /**
     * Entries 0 to 3 are male age bands and entries 4 to 7 are the same bands for females, so
     * adding 4 to an index switches sex and keeps the band.
     */
    public static final String[] ageGroupLabels = {" 1~20岁 男性", "21~35岁 男性",
            "36~45岁 男性", "46~　岁 男性", " 1~20岁 女性", "21~35岁 女性",
            "36~45岁 女性", "46~　岁 女性"};

    public String firstName;

    /**
     * Read only through getFullName, which joins it to firstName with no separator.
     */
    private String lastName;

    public int baseHealth;

    public int baseIndexI;

    /**
     * frontLayer comes from the record, and getFrontLayer may replace it with the career icon;
     * savedFrontLayer starts as a copy of it and is the value that readState and writeState carry.
     */
    public int frontLayer;

    public int savedFrontLayer;

    /**
     * midLayer and backLayer are the live layers used when fromRecord is false. They start from
     * midLayerBase and backLayerBase and are saved, while the base values are only parsed from the
     * record.
     */
    public int midLayer;

    public int backLayer;

    private int midLayerBase;

    private int backLayerBase;

    /**
     * A positive value makes drawSlotMode draw that UI part in place of the three layers; zero or
     * a negative value draws the layers.
     */
    public int badgeIndex;

    public int statN;

    public int statO;

    public int totalQ;

    public int totalR;

    /**
     * capA to capD are set by recalcCaps from maxA to maxD and the assignment points; for kind 1
     * they are read back directly from saved state and not recomputed.
     */
    private int capA;

    private int capB;

    private int capC;

    private int capD;

    /**
     * Record fields 23 to 26; getStatI to getStatL add career bonuses and levelUps to these. Saved
     * only for kind 0.
     */
    private int baseI;

    private int baseJ;

    private int baseK;

    private int baseL;

    public int level;

    /**
     * Record fields 21 and 22, which the record constructor copies into startLevel and fashion.
     */
    private int startA;

    private int startB;

    private static String[] sexNames = {"男", "女", "双方"};

    public static final String levelNames[] = {"低", "中", "高"};

    public Vector items;

    private Career previousCareer;

    /**
     * The frame tables below hold one entry per direction 0 to 3, and the drawing methods index
     * them with the direction directly, so a direction outside that range throws. turn, bodyFrames
     * and iconFrames give the middle, back and front frames, and altFrames replaces turn for kind
     * 1 or party 1.
     */
    public static final int turn[] = {0, 2, 4, 6};

    public static final int slotIndexD[] = {1, 3, 5, 7};

    public static final int altFrames[] = {24, 25, 26, 27};

    public static final int heldFrames[] = {8, 9, 10, 11};

    public static final int slotIndexG[] = {28, 29, 30, 31};

    public static final int iconSmallFrames[] = {14, 14, 14, 14};

    public static final int goldSmallFrames[] = {16, 16, 16, 16};

    public static final int slotStepB[] = {18, 18, 18, 18};

    public static final int goldSideFrames[] = {21, 21, 22, 22};

    public static final int statIndexAc[] = {32, 33, 34, 35};

    public static final int statIndexAd[] = {37, 36, 37, 36};

    public static final int bodyFrames[] = {0, 1, 2, 3};

    public static final int iconFrames[] = {0, 1, 2, 3};

    public static final int slotIndexC[] = {4, 5, 6, 7};

    public static final int raiseHeadIndex[] = {10, 10, 10, 10};

    public static final int slotStepI[] = {12, 12, 12, 12};

    public static final int slotStepJ[] = {14, 14, 14, 14};

    public static final int tierIndexK[] = {1, 1, 2, 2};

    public static final int tierIndexL[] = {0, 1, 2, 3};

    public static final int iconSideFrames[] = {16, 16, 17, 17};

    public static final int tierIndexN[] = {19, 18, 19, 18};

    /** Poses of the people layers while using a fixture: standing, alternate, acting, resting, eating, waiting. */
    public static final int slotIndexW[] = {40, 41, 42, 43};

    public static final int slotIndexX[] = {44, 45, 46, 47};

    public static final int standBodyIndex[] = {48, 49, 50, 51};

    public static final int altBodyIndex[] = {52, 53, 54, 55};

    public static final int actionBodyIndex[] = {56, 57, 58, 59};

    public static final int relaxBodyIndex[] = {60, 60, 61, 61};

    public static final int eatBodyIndex[] = {62, 62, 63, 63};

    public static final int delayBodyIndex[] = {38, 38, 39, 39};

    /**
     * Four coordinate pairs for indexes 0 to 3, then null at index 4, so a caller using index 4
     * gets no pair.
     */
    public static final int[][] offsets = {{-12, 6},{-12, -6},{12, -6},{12, 6}, null};

    /**
     * Thirteen rows of three values; every row ascends from left to right, as row 0 does with 80,
     * 100 and 120.
     */
    public static final int[][] statTable = {
			{80, 100, 120},
			{47, 60, 73},
			{77, 85, 93},
			{72, 90, 108},
			{65, 80, 95},
			{38, 50, 62},
			{68, 85, 102},
			{44, 45, 46},
			{72, 88, 104},
			{44, 55, 66},
			{64, 78, 92},
			{43, 52, 61},
			{45, 48, 51}
	};

    /**
     * Set from startA by the record constructor and saved for kind 0; getStatM adds statMBonus and
     * the career weight to it with no cap.
     */
    private int startLevel;

    public int rewardC;

    public int visits;

    public int stars;

    public Request request;

    private int extraFlag;

    /**
     * Record field 20, saved only for kind 1. addFatigue caps it at 10, but the record value is
     * taken as it is.
     */
    public int fatigue;

    public int D;

    /**
     * Starts as totalQ from the record and is saved as an int only for kind 1.
     */
    public int earnings;

    /** Best elevator fare chain (sum of floor products of one ride) this character has made. */
    public int bestChain;

    public boolean active;

    /**
     * maxA to maxD are record fields 16 to 19. Each is the 100 percent value of its scale method
     * and the upper bound of its cap.
     */
    private int maxA;

    private int maxB;

    private int maxC;

    private int maxD;

    /**
     * Holds Assignment objects; every stat total, recalcCaps and the kind 1 save walk it in order.
     */
    public Vector jobs;

    /**
     * Holds Object[3] entries of the form {Product, Integer, Integer}; readState and writeState
     * walk it only for kind 0.
     */
    public Vector history;

    /**
     * Returns the count after the increment; no upper limit is applied here.
     */
    public int nextCounter() {
        inStoreCount++;
        return inStoreCount;
    }

    /**
     * Clamps at zero, so this method never drives inStoreCount negative.
     */
    public int previousCounter() {
        inStoreCount--;
        if (inStoreCount < 0)
            inStoreCount = 0;
        return inStoreCount;
    }

    /**
     * Only one rollover can happen per call, however large i is. Going past 100 adds one year and
     * one game day, and does not add i to experience.
     */
    public void addExperience(int i) {
        if (experience + i > 100) {
            experience = 100 - experience;
            levelUps++;
            game.addDays(1);
        } else {
            experience += i;
        }
    }

    /**
     * Returns min(fashion + fashionBonus, 100); for example 70 + 45 gives 100.
     */
    public int getFashion() {
        int i = fashion + fashionBonus;
        int j = 100;
        if (i <= j)
            j = i;
        return j;
    }

    /**
     * Caps fashion at 999. There is no lower bound, so a negative i can take fashion below zero.
     */
    public void addFashion(int i) {
        if (fashion + i > 999) {
            fashion = 999;
        } else {
            fashion += i;
        }
    }

    /**
     * The cap of 10 applies after adding, so 8 plus 5 gives 10; there is no lower bound, so a
     * negative i can take fatigue below zero.
     */
    public void addFatigue(int i) {
        fatigue += i;
        if (fatigue > 10)
            fatigue = 10;
    }

    /**
     * stars is stored and saved uncapped, and only the reported value stops at 5. The record
     * constructor starts it at 1.
     */
    public int getStars() {
        return stars <= 5 ? stars : 5;
    }

    /**
     * inStoreCount counts this customer's units in the store: one more on each spawn, one less when
     * the unit leaves. getStars() of them may be in the store at once.
     */
    public int maxStarCount() {
        return getStars();
    }

    public void markAppeared() {
        nextCounter();
    }

    public void release() {
        previousCounter();
    }

    public int strength() {
        return getTotalStatA();
    }

    public int speed() {
        return getTotalStatB();
    }

    public int service() {
        return getTotalStatC();
    }

    public int stamina() {
        return getTotalStatD();
    }

    /**
     * The four totals added up; the rooms list marks a room whose occupants reach 1700 together.
     */
    public int getScore() {
        return getTotalStatA() + getTotalStatB() + getTotalStatC() + getTotalStatD();
    }

    public String getLabel() {
        return getFullName();
    }

    /**
     * Adds the base, the career's bonus (0 with no career) and levelUps, then caps the total at 999.
     * getStatJ, getStatK and getStatL follow the same rule with their own career field.
     */
    public int getStatI() {
        int i = baseI + ((career != null) ? career.usableBy : 0)
                + levelUps;
        if (i >= 999)
            i = 999;
        return i;
    }

    public int getStatJ() {
        int i = baseJ + ((career != null) ? career.category : 0)
                + levelUps;
        if (i >= 999)
            i = 999;
        return i;
    }

    public int getStatK() {
        int i = baseK + ((career != null) ? career.level : 0)
                + levelUps;
        if (i >= 999)
            i = 999;
        return i;
    }

    public int getStatL() {
        int i = baseL + ((career != null) ? career.durability : 0)
                + levelUps;
        if (i >= 999)
            i = 999;
        return i;
    }

    public int getStatM() {
        return startLevel + statMBonus + ((career != null) ? career.weight : 0);
    }

    /**
     * The window is queued before the increment, so it fires only when visits goes from 0 to 1;
     * game.countVisit runs on every call.
     */
    public void incrementVisits() {
        if (visits == 0)
            game.queueWindow(91, null, new int[]{typeId});
        visits++;
        game.countVisit();
    }

    /**
     * Adds talent.armor of each assignment whose talent.magic equals i, and returns 0 when none
     * matches. getLevelValue calls it with 5.
     */
    public int sumBonusForType(int i) {
        int j = 0;
        for (int k = 0; k < jobs.size(); k++) {
            Assignment laborentry = (Assignment) jobs.elementAt(k);
            if (laborentry.talent.magic == i)
                j += laborentry.talent.armor;
        }

        return j;
    }

    /**
     * Draws a turning animation from the three from-layers and the three target layers, driven by
     * currentTime. Party 1 skips the back layer and uses altFrames for the middle, as kind 1 does
     * in drawSlots.
     */
    public static void drawFacePose(Graphics canvas, int i, int j, int backFrom, int midFrom, int frontFrom, int back, int mid, int front, int direction, int party, int currentTime) {
        // Before time 10 the facing advances one step every 2 ticks: direction 1 at time 6 gives
        // (3 + 1 + 4) % 4 = 0.
        if (currentTime < 10)
            direction = (currentTime / 2 + direction + 4) % 4;
        // Up to time 4 the from-layers are shown, and from time 5 on the target layers are shown.
        if (currentTime <= 4) {
            front = frontFrom;
            mid = midFrom;
            back = backFrom;
        }
        int backFrame = bodyFrames[direction];
        int midFrame = turn[direction];
        if (party == 1) {
            midFrame = altFrames[direction];
        }
        int frontFrame = iconFrames[direction];
        if (party != 1) {
            GameState.drawPart(canvas, i, j, game.personBackSprite.parts[backFrame], game.personBackSprite.images[back], 0);
        }
        GameState.drawPart(canvas, i, j, game.personMiddleSprite.parts[midFrame], game.personMiddleSprite.images[mid], 0);
        GameState.drawPart(canvas, i, j, game.personFrontSprite.parts[frontFrame], game.personFrontSprite.images[front], 0);

        // From time 11 to 17, UI part 71 is drawn 18 pixels above j with frame (currentTime - 10)
        // / 2, which runs from 0 to 3; time 15 gives frame 2.
        if (currentTime > 10 && currentTime < 18) {
            int step = (currentTime - 10) / 2;
            int markY = j - 25;
            game.uiSprite.parts[71].draw(canvas, i, markY + 7, game.uiSprite.images, step);
        }
    }

    /**
     * drawAt and drawFace(canvas, i, j) do the same as this method: direction 2 with the live
     * layers.
     */
    public void drawAtDefault(Graphics canvas, int i, int j) {
        drawSlotMode(canvas, i, j, 2, false);
    }

    public void drawAt(Graphics canvas, int i, int j) {
        drawSlotMode(canvas, i, j, 2, false);
    }

    public void drawFace(Graphics canvas, int i, int j) {
        drawSlotMode(canvas, i, j, 2, false);
    }

    public void drawSlot(Graphics canvas, int i, int j, int k) {
        drawSlotMode(canvas, i, j, k, false);
    }

    /**
     * Draws only the front layer, with the direction 2 frame, 25 pixels below j; the career icon
     * can replace frontLayer here.
     */
    public void drawBadgeAt(Graphics canvas, int i, int j) {
        int front = getFrontLayer(false);
        int frontFrame = iconFrames[2];
        GameState.drawPart(canvas, i, j + 25, game.personFrontSprite.parts[frontFrame], game.personFrontSprite.images[front], 0);
    }

    /**
     * Passes front, mid and back in that order to match the static drawFace parameters, and draws
     * at the fixed point 63, 161.
     */
    public void drawStats(Graphics canvas, int currentTime) {
        int back = getBackLayer(false);
        int mid = getMidLayer(false);
        int front = getFrontLayer(false);

        int x = 63;
        int y = 161;
        drawFace(
                canvas,
                front,
                mid,
                back,
                x,
                y,
                currentTime);
    }

    /**
     * Uses the direction 1 frames. Back and middle cycle through sub-frames 0 to 3, one step every
     * 4 ticks, while the front layer bobs: times 4 to 7 give subFrame 1 and draw it one pixel
     * lower.
     */
    public static void drawFace(Graphics canvas, int front, int mid, int back, int i, int j, int currentTime) {
        int backFrame = bodyFrames[1];
        int midFrame = turn[1];
        int frontFrame = iconFrames[1];

        int subFrame = currentTime / 4 % 4;
        GameState.drawPart(canvas, i, j, game.personBackSprite.parts[backFrame], game.personBackSprite.images[back], subFrame);
        GameState.drawPart(canvas, i, j, game.personMiddleSprite.parts[midFrame], game.personMiddleSprite.images[mid], subFrame);
        subFrame = currentTime / 4 % 2;
        GameState.drawPart(canvas, i, j + subFrame, game.personFrontSprite.parts[frontFrame], game.personFrontSprite.images[front], 0);
    }

    /**
     * The layer images come from the parameters, not from the profile's fields. A negative back
     * layer or kind 1 skips the back part, and kind 1 also uses altFrames for the middle.
     */
    public void drawSlots(Graphics canvas, int front, int mid, int back, int i, int j, int direction) {
        int backFrame = bodyFrames[direction];
        int midFrame = turn[direction];
        int frontFrame = iconFrames[direction];
        if (back >= 0 && back != -1 && kind != 1) {
            GameState.drawPart(canvas, i, j, game.personBackSprite.parts[backFrame], game.personBackSprite.images[back], 0);
        }
        if (kind == 1) {
            midFrame = altFrames[direction];
        }
        GameState.drawPart(canvas, i, j, game.personMiddleSprite.parts[midFrame], game.personMiddleSprite.images[mid], 0);
        GameState.drawPart(canvas, i, j, game.personFrontSprite.parts[frontFrame], game.personFrontSprite.images[front], 0);
    }

    public void drawSlotMode(Graphics canvas, int x, int y, int direction, boolean fromRecord) {
        if (badgeIndex > 0) {
            // The badge uses variant 0 when facing direction 2 and variant 1 otherwise. It is
            // drawn 9 pixels left of x and 2 pixels below y.
            int variant = direction != 2 ? 1 : 0;
            game.uiSprite.parts[badgeIndex].draw(canvas, x - 9, y + 2, game.uiSprite.images, 0, variant);
        } else {
            int backFrame = bodyFrames[direction];
            int midFrame = turn[direction];
            int frontFrame = iconFrames[direction];

            // fromRecord true draws the layers parsed from the record and ignores the career icon;
            // false draws the live layers.
            int back = getBackLayer(fromRecord);
            int mid = getMidLayer(fromRecord);
            int front = getFrontLayer(fromRecord);
            GameState.drawPart(canvas, x, y, game.personBackSprite.parts[backFrame], game.personBackSprite.images[back], 0);
            GameState.drawPart(canvas, x, y, game.personMiddleSprite.parts[midFrame], game.personMiddleSprite.images[mid], 0);
            GameState.drawPart(canvas, x, y, game.personFrontSprite.parts[frontFrame], game.personFrontSprite.images[front], 0);
        }
    }

    /**
     * Integer percentage of maxA, rounded down and capped at maxA: maxA 150 with i 35 gives 52,
     * and i 120 gives 150.
     */
    public int scaleA(int i) {
        int j = maxA * i / 100;
        return j <= maxA ? j : maxA;
    }

    public int scaleB(int i) {
        int j = maxB * i / 100;
        return j <= maxB ? j : maxB;
    }

    public int scaleC(int i) {
        int j = maxC * i / 100;
        return j <= maxC ? j : maxC;
    }

    public int scaleD(int i) {
        int j = maxD * i / 100;
        return j <= maxD ? j : maxD;
    }

    /**
     * Sums the points of every assignment, giving 0 when there are no jobs.
     */
    public int sumItemWeight() {
        int i = 0;
        for (int j = 0; j < jobs.size(); j++) {
            i += ((Assignment) jobs.elementAt(j)).points;
        }

        return i;
    }

    /**
     * Each cap is a percentage of its max, taken from the summed assignment amounts, then clamped
     * to that max. Call this again after jobs changes; addTalent and the record constructor both do.
     */
    public void recalcCaps() {
        // One sum feeds all four caps: points of 30 and 20 with maxA 150 give capA 75.
        int i = sumItemWeight();
        capA = scaleA(i);
        if (capA > maxA)
            capA = maxA;
        capB = scaleB(i);
        if (capB > maxB)
            capB = maxB;
        capC = scaleC(i);
        if (capC > maxC)
            capC = maxC;
        capD = scaleD(i);
        if (capD > maxD)
            capD = maxD;
    }

    /**
     * Adds the cap, the shared atValues[7] bonus, every assignment's scaled attack and bonusA, then
     * caps the result at 999. The B, C and D totals follow the same pattern with their own scaling
     * and extra field.
     */
    public int getTotalStatA() {
        int i = capA + game.atValues[7];
        for (int j = 0; j < jobs.size(); j++) {
            Assignment laborentry = (Assignment) jobs.elementAt(j);
            i += laborentry.talent.scaleAttack(laborentry.points);
        }

        i += bonusA;
        // For example, capA 75, atValues[7] 10, scaled points 20 and bonusA 5 give 110; any sum
        // above 999 is reported as 999.
        return i <= 999 ? i : 999;
    }

    public int getTotalStatB() {
        int i = capB + game.atValues[7];
        for (int j = 0; j < jobs.size(); j++) {
            Assignment laborentry = (Assignment) jobs.elementAt(j);
            i += laborentry.talent.scaleDefense(laborentry.points);
        }

        i += bonusB;
        return i <= 999 ? i : 999;
    }

    public int getTotalStatC() {
        int i = capC + game.atValues[7];
        for (int j = 0; j < jobs.size(); j++) {
            Assignment laborentry = (Assignment) jobs.elementAt(j);
            i += laborentry.talent.scaleHealth(laborentry.points);
        }

        i += bonusC;
        return i <= 999 ? i : 999;
    }

    public int getTotalStatD() {
        int i = capD + game.atValues[7];
        for (int j = 0; j < jobs.size(); j++) {
            Assignment laborentry = (Assignment) jobs.elementAt(j);
            i += laborentry.talent.scaleLuck(laborentry.points);
        }

        i += bonusD;
        return i <= 999 ? i : 999;
    }

    /**
     * The same assignment sum as in getTotalStatA, without the cap, the shared value, bonusA or
     * the 999 limit; totalBonusB to totalBonusD mirror the other three totals.
     */
    public int totalBonusA() {
        int i = 0;
        for (int j = 0; j < jobs.size(); j++) {
            Assignment laborentry = (Assignment) jobs.elementAt(j);
            i += laborentry.talent.scaleAttack(laborentry.points);
        }

        return i;
    }

    public int totalBonusB() {
        int i = 0;
        for (int j = 0; j < jobs.size(); j++) {
            Assignment laborentry = (Assignment) jobs.elementAt(j);
            i += laborentry.talent.scaleDefense(laborentry.points);
        }

        return i;
    }

    public int totalBonusC() {
        int i = 0;
        for (int j = 0; j < jobs.size(); j++) {
            Assignment laborentry = (Assignment) jobs.elementAt(j);
            i += laborentry.talent.scaleHealth(laborentry.points);
        }

        return i;
    }

    public int totalBonusD() {
        int i = 0;
        for (int j = 0; j < jobs.size(); j++) {
            Assignment laborentry = (Assignment) jobs.elementAt(j);
            i += laborentry.talent.scaleLuck(laborentry.points);
        }

        return i;
    }

    // kind 1 derives the value from its stats on a two-slope curve; other kinds take it from the career
    public int getLevelValue() {
        // With the kind 1 sum s: s = 500 gives 170 + 180 = 350, and s = 600 gives 130 + 351 = 481.
        // Other kinds without a career fall back to capD.
        return kind != 1 ? career != null ? career.magic : capD : capD + sumBonusForType(5) + game.atValues[7] + bonusD <= 500 ? (int) ((capD + sumBonusForType(5) + game.atValues[7] + bonusD) * 0.34F) + 180 : (int) ((capD + sumBonusForType(5) + game.atValues[7] + bonusD) * 0.218F) + 351;
    }

    /**
     * Returns true as soon as any assignment's talent.magic is 1, and false when there are no
     * jobs.
     */
    public boolean hasSpecialItem() {
        for (int i = 0; i < jobs.size(); i++) {
            Assignment laborentry = (Assignment) jobs.elementAt(i);
            if (laborentry.talent.magic == 1)
                return true;
        }

        return false;
    }

    /**
     * fromRecord true returns the record value, and false returns the live value that readState
     * may have replaced; getMidLayer follows the same rule.
     */
    public int getBackLayer(boolean fromRecord) {
        return fromRecord ? backLayerBase : backLayer;
    }

    public int getMidLayer(boolean fromRecord) {
        return fromRecord ? midLayerBase : midLayer;
    }

    /**
     * The career's icon overrides frontLayer only when fromRecord is false, a career is set and its iconIndex
     * is not -1.
     */
    public int getFrontLayer(boolean fromRecord) {
        int j = frontLayer;
        return !fromRecord && career != null && career.iconIndex != -1 ? career.iconIndex
                : j;
    }

    public String getFullName() {
        return firstName + lastName;
    }

    public Assignment addTalent(Talent config) {
        Assignment laborentry = new Assignment(config);
        jobs.addElement(laborentry);
        recalcCaps();
        return laborentry;
    }

    /**
     * Compares talents by reference and returns the first matching index, or -1 when none matches.
     */
    public int indexOfTalent(Talent config) {
        for (int i = 0; i < jobs.size(); i++) {
            Assignment laborentry = (Assignment) jobs.elementAt(i);
            if (laborentry.talent == config)
                return i;
        }

        return -1;
    }

    /**
     * The active-use count moves from the old career to the new one, while usageCount keeps growing
     * with each assignment. previousCareer keeps the replaced career and is saved with the state.
     */
    public void assignCareer(Career newCareer) {
        // Reassigning the same career adds one to its usageCount while its activeUses nets to
        // zero; a null newCareer only takes one active use from the old career.
        previousCareer = career;
        career = newCareer;
        if (career != null)
            career.usageCount++;
        if (previousCareer != null)
            previousCareer.activeUses--;
        if (newCareer != null)
            career.activeUses++;
    }

    /**
     * Keeps at most 6 entries by dropping the oldest first. Each entry is {Product, Integer,
     * Integer}, and writeState casts them back in that order.
     */
    public void addHistory(Product product, int i, int j) {
        if (history.size() >= 6) {
            history.removeElementAt(0);
        }

        Object aobj[] = new Object[3];
        aobj[0] = product;
        aobj[1] = new Integer(i);
        aobj[2] = new Integer(j);
        history.addElement(aobj);
    }

    /**
     * Replaces any current action. The coordinate parameter shadows the field of the same name, so
     * the profile's own coordinate stays as it was.
     */
    public void startAction(Coordinate coordinate, int faceIndex, int topIndex, int bottomIndex, int patience, int sex) {
        action = new Customer(this, coordinate, faceIndex, topIndex, bottomIndex, patience, sex);
    }

    /**
     * Removes only the first matching entry.
     */
    public void removeEntry(Cell cell) {
        items.removeElement(cell);
    }

    /**
     * Scans items in order. Invisible fixtures are skipped, and with flag true so are cells that
     * are inactive or have status 16. A fixture with queueLimit 0 counts only when its cell is
     * active and not status 16; any other fixture counts unless its kind is 39. An empty list
     * gives false.
     */
    public boolean hasActiveEntry(boolean flag) {
        for (int i = 0; i < items.size(); i++) {
            Cell empdealentry = (Cell) items.elementAt(i);
            if (!empdealentry.fixture.visible
                    || flag
                    && (!empdealentry.isActive() || empdealentry.status == 16))
                continue;
            if (empdealentry.fixture.queueLimit == 0) {
                if (empdealentry.isActive() && empdealentry.status != 16)
                    return true;
                continue;
            }
            if (empdealentry.fixture.kind != 39)
                return true;
        }

        return false;
    }

    public void insertSorted(Cell cell) {
        // Removing first keeps at most one copy of the cell, and a cell that fails the checks
        // below ends up out of the list.
        items.removeElement(cell);
        // The null test must come first, because the later tests read fixture fields.
        if (cell.fixture == null
                || cell.fixture.kind == 27
                && cell.room.seatingEvent == Integer.MAX_VALUE
                || cell.fixture.maxSlots == 0
                || cell.quantityOf(baseHealth) <= 0)
            return;
        // Items stay in descending key order. The cell goes before the first entry with a smaller
        // key, so equal keys keep their arrival order: keys 9, 5, 5 plus a new 5 become 9, 5, 5,
        // 5, and plus a 7 they become 9, 7, 5, 5.
        int i = cell.getSortKey(true);
        boolean flag = false;
        for (int j = 0; j < items.size(); j++) {
            if (i > ((Cell) items.elementAt(j)).getSortKey(true)) {
                items.insertElementAt(cell, j);
                flag = true;
                break;
            }
        }

        if (!flag)
            items.addElement(cell);
    }

    /**
     * Rebuilds items from the shared queue with the same filter and ordering as insertSorted. It
     * also admits only active fixtures and never type 16.
     */
    public void rebuildQueue() {
        // Clears items and walks game.placedCells once, so any earlier order or single removal is
        // replaced by the shared queue's current contents.
        items.removeAllElements();
        for (int j = 0; j < game.placedCells.size(); j++) {
            Cell empdealentry = (Cell) game.placedCells.elementAt(j);
            // The null check must come first, or fixture.active would throw.
            if (empdealentry.fixture == null
                    || !empdealentry.fixture.active
                    || empdealentry.status == 16)
                continue;
            int k = empdealentry.getSortKey(true);
            boolean flag = false;
            // The quantity, kind 27 and maxSlots tests match the filter in insertSorted.
            if (empdealentry.quantityOf(baseHealth) <= 0
                    || empdealentry.fixture.kind == 27
                    && empdealentry.room.seatingEvent == Integer.MAX_VALUE
                    || empdealentry.fixture.maxSlots == 0)
                continue;
            for (int l = 0; l < items.size(); l++) {
                if (k > ((Cell) items.elementAt(l)).getSortKey(true)) {
                    items.insertElementAt(empdealentry, l);
                    flag = true;
                    break;
                }
            }

            if (!flag)
                items.addElement(empdealentry);
        }

    }

    /**
     * Creates only items; jobs and history stay null and the other fields keep their Java
     * defaults, so they must be filled before the stat totals, history or saving are used.
     */
    public Profile() {
        items = new Vector<Cell>();
    }

    public Profile(String dReward) {
        items = new Vector<Cell>();
        firstName = "";
        lastName = "";
        level = 0;
        baseHealth = 0;
        baseIndexI = 0;
        frontLayer = 0;
        midLayerBase = 0;
        backLayerBase = 0;
        savedFrontLayer = 0;
        midLayer = 0;
        backLayer = 0;
        hasFlagE = false;
        statN = 0;
        statO = 0;
        kind = 0;
        hasFlagF = false;
        maxA = 0;
        maxB = 0;
        maxC = 0;
        maxD = 0;
        startA = 0;
        startB = 0;
        earnings = 0;
        visits = 0;
        history = new Vector();
        rewardC = 0;
        // jobs must exist before loadFromRecord, which appends one assignment for each talent
        // field.
        jobs = new Vector();
        extraFlag = 0;
        // stars starts at 1, so getStars and maxStarCount give 1 for a new profile.
        stars = 1;
        request = null;
        active = true;

        // game must be set before loadFromRecord, because that method indexes careers and
        // talents.
        if (game == null) {
            game = GameState.getInstance();
        }

        loadFromRecord(dReward);
        // recalcCaps runs after loading so that the caps use the parsed maxA to maxD and the
        // record's assignments.
        recalcCaps();
        // The live fields start from the record: startA becomes startLevel, startB becomes fashion
        // and totalQ becomes earnings. savedFrontLayer and the live middle and back layers copy
        // the record layers, so both getLayer modes agree until state is read, and experience and
        // levelUps start at 0.
        startLevel = startA;
        fashion = startB;
        experience = 0;
        levelUps = 0;
        earnings = totalQ;
        savedFrontLayer = frontLayer;
        midLayer = midLayerBase;
        backLayer = backLayerBase;
    }

    private void loadFromRecord(String dReward) {
        // The record is tab-separated. Fields 0 to 31 are fixed, and every field from 32 onward is
        // a talents index that becomes one assignment. Fewer than 32 fields throws
        // ArrayIndexOutOfBoundsException, and a non-numeric field throws NumberFormatException.
        String separateData[] = Texts.split(dReward, "\t", true);
        typeId = Integer.parseInt(separateData[0]);
        firstName = separateData[1];
        lastName = separateData[2];
        kind = Integer.parseInt(separateData[3]);
        int careerId = Integer.parseInt(separateData[4]);
        // A negative career index leaves career unset.
        if (careerId >= 0) {
            // careerId indexes game.careers directly, so an id past the end of the array throws.
            career = game.careers[careerId];
        }

        hasFlagE = Integer.parseInt(separateData[5]) == 1;
        hasFlagF = Integer.parseInt(separateData[6]) == 1;
        level = Integer.parseInt(separateData[7]);
        baseHealth = Integer.parseInt(separateData[8]);
        baseIndexI = Integer.parseInt(separateData[9]);
        frontLayer = Integer.parseInt(separateData[10]);
        midLayerBase = Integer.parseInt(separateData[11]);
        backLayerBase = Integer.parseInt(separateData[12]);
        badgeIndex = Integer.parseInt(separateData[13]);
        statN = Integer.parseInt(separateData[14]);
        statO = Integer.parseInt(separateData[15]);
        maxA = Integer.parseInt(separateData[16]);
        maxB = Integer.parseInt(separateData[17]);
        maxC = Integer.parseInt(separateData[18]);
        maxD = Integer.parseInt(separateData[19]);
        fatigue = Integer.parseInt(separateData[20]);
        startA = Integer.parseInt(separateData[21]);
        startB = Integer.parseInt(separateData[22]);
        baseI = Integer.parseInt(separateData[23]);
        baseJ = Integer.parseInt(separateData[24]);
        baseK = Integer.parseInt(separateData[25]);
        baseL = Integer.parseInt(separateData[26]);
        totalQ = Integer.parseInt(separateData[27]);
        totalR = Integer.parseInt(separateData[28]);
        nameText = separateData[29];
        titleText = separateData[30];
        rankText = separateData[31];
        int extraCount = separateData.length - 32;
        if (extraCount > 0) {
            // m counts the extra fields while n tracks their position: 35 fields give three
            // assignments, from fields 32, 33 and 34.
            for (int m = 0, n = 32; m < extraCount; m++, n++) {
                int itemIndex = Integer.parseInt(separateData[n]);
                jobs.addElement(new Assignment(game.talents[itemIndex]));
            }
        }
    }

    /**
     * Must read exactly what writeState wrote, in the same order: a common header, then at most
     * one block chosen by kind, which is read third so that it can select the block.
     */
    public void readState(InputStream in) {
        typeId = StreamUtil.readShort(in);
        hasFlagE = StreamUtil.readBoolean(in);
        kind = StreamUtil.readByte(in);
        savedFrontLayer = StreamUtil.readShort(in);
        backLayer = StreamUtil.readShort(in);
        midLayer = StreamUtil.readShort(in);
        active = StreamUtil.readBoolean(in);
        if (kind == 0) {
            int j = StreamUtil.readShort(in);
            // 32767 marks an empty career
            if (j != 32767)
                career = game.careers[j];
            startLevel = StreamUtil.readShort(in);
            fashion = StreamUtil.readShort(in);
            baseI = StreamUtil.readShort(in);
            baseJ = StreamUtil.readShort(in);
            baseK = StreamUtil.readShort(in);
            baseL = StreamUtil.readShort(in);
            experience = StreamUtil.readShort(in);
            levelUps = StreamUtil.readInt(in);
            visits = StreamUtil.readInt(in);
            // Each history entry holds a product index, a short and an int, rebuilt into the
            // {Product, Integer, Integer} form that addHistory uses. Entries are appended, so
            // history should be empty before reading.
            int k = StreamUtil.readShort(in);
            for (int l = 0; l < k; l++) {
                int i1 = StreamUtil.readShort(in);
                int j2 = StreamUtil.readShort(in);
                int k2 = StreamUtil.readInt(in);
                Object aobj[] = new Object[3];
                aobj[0] = game.products[i1];
                aobj[1] = new Integer(j2);
                aobj[2] = new Integer(k2);
                history.addElement(aobj);
            }

            rewardC = StreamUtil.readInt(in);
            stars = StreamUtil.readShort(in);
            inStoreCount = StreamUtil.readShort(in);
            fashionBonus = StreamUtil.readShort(in);
            statMBonus = StreamUtil.readShort(in);
            // -1 marks an absent reference
            int i2 = StreamUtil.readShort(in);
            if (i2 != -1)
                coordinate = game.coordinates[i2];
            i2 = StreamUtil.readShort(in);
            if (i2 != -1)
                previousCareer = game.careers[i2];
            i2 = StreamUtil.readShort(in);
            if (i2 != -1)
                request = game.requests[i2];
            // Any value other than -1 means an action follows; writeState writes 0 and then the
            // action's fields, which action.read takes from the stream.
            i2 = StreamUtil.readShort(in);
            if (i2 != -1) {
                action = new Customer(this);
                action.read(in);
            }
        }
        if (kind == 1) {
            hasFlagF = StreamUtil.readBoolean(in);
            D = StreamUtil.readShort(in);
            earnings = StreamUtil.readInt(in);
            // Kind 1 restores the caps as saved instead of calling recalcCaps, so they keep the
            // values they had when written.
            capA = StreamUtil.readShort(in);
            capB = StreamUtil.readShort(in);
            capC = StreamUtil.readShort(in);
            capD = StreamUtil.readShort(in);
            fatigue = StreamUtil.readShort(in);
            int l1 = StreamUtil.readShort(in);
            // jobs is cleared first, so the saved assignments replace those from the record.
            jobs.removeAllElements();
            for (int j1 = 0; j1 < l1; j1++) {
                Assignment laborentry = new Assignment();
                laborentry.read(in);
                jobs.addElement(laborentry);
            }

            bonusA = StreamUtil.readShort(in);
            bonusB = StreamUtil.readShort(in);
            bonusC = StreamUtil.readShort(in);
            bonusD = StreamUtil.readShort(in);
        }
        // Kind 4 carries only extraFlag after the header.
        if (kind == 4)
            extraFlag = StreamUtil.readShort(in);
    }

    /**
     * Most ints are written as shorts, so values outside -32768 to 32767 do not survive the round
     * trip. levelUps, visits, rewardC, earnings, the third history value and the action fields are
     * written at full int width.
     */
    public void writeState(OutputStream out) throws IOException {
        StreamUtil.writeShort(out, (short) typeId);
        StreamUtil.writeBoolean(out, hasFlagE);
        StreamUtil.writeByte(out, (byte) kind);
        StreamUtil.writeShort(out, (short) savedFrontLayer);
        StreamUtil.writeShort(out, (short) backLayer);
        StreamUtil.writeShort(out, (short) midLayer);
        StreamUtil.writeBoolean(out, active);
        if (kind == 0) {
            // 32767 marks an empty career here, while the other references below use -1.
            if (career == null)
                StreamUtil.writeShort(out, (short) 32767);
            else
                StreamUtil.writeShort(out, (short) career.id);
            StreamUtil.writeShort(out, (short) startLevel);
            StreamUtil.writeShort(out, (short) fashion);
            StreamUtil.writeShort(out, (short) baseI);
            StreamUtil.writeShort(out, (short) baseJ);
            StreamUtil.writeShort(out, (short) baseK);
            StreamUtil.writeShort(out, (short) baseL);
            StreamUtil.writeShort(out, (short) experience);
            StreamUtil.writeInt(out, levelUps);
            StreamUtil.writeInt(out, visits);
            // The count is written before the entries so that readState knows how many triples to
            // read.
            StreamUtil.writeShort(out, (short) history.size());
            for (int j = 0; j < history.size(); j++) {
                Object aobj[] = (Object[]) history.elementAt(j);
                Product product = (Product) aobj[0];
                Integer integer = (Integer) aobj[1];
                Integer integer2 = (Integer) aobj[2];
                StreamUtil.writeShort(out, (short) product.index);
                StreamUtil.writeShort(out, (short) integer.intValue());
                StreamUtil.writeInt(out, integer2.intValue());
            }

            StreamUtil.writeInt(out, rewardC);
            StreamUtil.writeShort(out, (short) stars);
            StreamUtil.writeShort(out, (short) inStoreCount);
            StreamUtil.writeShort(out, (short) fashionBonus);
            StreamUtil.writeShort(out, (short) statMBonus);
            if (coordinate != null)
                StreamUtil.writeShort(out, (short) coordinate.id);
            else
                StreamUtil.writeShort(out, (short) -1);
            if (previousCareer == null)
                StreamUtil.writeShort(out, (short) -1);
            else
                StreamUtil.writeShort(out, (short) previousCareer.id);
            if (request == null)
                StreamUtil.writeShort(out, (short) -1);
            else
                StreamUtil.writeShort(out, (short) request.id);
            // readState only checks the marker against -1, so 0 here means an action follows.
            if (action == null)
                StreamUtil.writeShort(out, (short) -1);
            else {
                StreamUtil.writeShort(out, (short) 0);
                Customer customer = action;
                // The action's fields are written as ints, and slots is written as a jagged array:
                // the outer length, then each row's length and values. Slots {{1, 2}, {3}} write
                // 2, 2, 1, 2, 1, 3.
                StreamUtil.writeInt(out, customer.coordinate.id);
                StreamUtil.writeInt(out, customer.faceIndex);
                StreamUtil.writeInt(out, customer.topIndex);
                StreamUtil.writeInt(out, customer.bottomIndex);
                StreamUtil.writeInt(out, customer.phaseTimer);
                StreamUtil.writeInt(out, customer.waitCounter);
                StreamUtil.writeInt(out, customer.frameTick);
                StreamUtil.writeInt(out, customer.patience);
                StreamUtil.writeInt(out, customer.sex);
                StreamUtil.writeInt(out, customer.phase);
                StreamUtil.writeInt(out, customer.currentSlot);
                StreamUtil.writeInt(out, customer.slots.length);
                for (int k = 0; k < customer.slots.length; k++) {
                    StreamUtil.writeInt(out, customer.slots[k].length);
                    for (int l = 0; l < customer.slots[k].length; l++)
                        StreamUtil.writeInt(out, customer.slots[k][l]);

                }

            }
        }
        if (kind == 1) {
            StreamUtil.writeBoolean(out, hasFlagF);
            StreamUtil.writeShort(out, (short) D);
            StreamUtil.writeInt(out, earnings);
            StreamUtil.writeShort(out, (short) capA);
            StreamUtil.writeShort(out, (short) capB);
            StreamUtil.writeShort(out, (short) capC);
            StreamUtil.writeShort(out, (short) capD);
            StreamUtil.writeShort(out, (short) fatigue);
            StreamUtil.writeShort(out, (short) jobs.size());
            for (int i1 = 0; i1 < jobs.size(); i1++) {
                Assignment laborentry = (Assignment) jobs.elementAt(i1);
                // Talent id and points are each cast to a byte, so values outside -128 to 127 do
                // not keep their value.
                StreamUtil.writeByte(out, (byte) laborentry.talent.id);
                StreamUtil.writeByte(out, (byte) laborentry.points);
            }

            StreamUtil.writeShort(out, (short) bonusA);
            StreamUtil.writeShort(out, (short) bonusB);
            StreamUtil.writeShort(out, (short) bonusC);
            StreamUtil.writeShort(out, (short) bonusD);
        }
        if (kind == 4)
            StreamUtil.writeShort(out, (short) extraFlag);
    }
}
