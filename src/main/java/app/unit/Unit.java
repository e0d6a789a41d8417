/*
 * Models one moving actor: where it is, its traits, its cargo, the stacks it travels between, and
 * a queue of commands built from the card it reaches. connect() is the core. It checks a fixed
 * order of tests on the card's pendingName, variant, priority and readiness against the unit's
 * mode2, and queues a command sequence through enqueue, moveTo and moveToRegion. findTargetFor()
 * chooses a career entry for the trait-changing card. The static draw helpers stack frames from
 * the shared world's button banks, choosing them through Customer2 slot tables. The static world
 * and random are shared by every unit and read without null checks, so both must be set before any
 * of this code runs.
 */
package app.unit;

import app.game.GameState;
import app.model.Customer2;
import app.model.DropChance;
import app.model.ItemData;
import app.model.Layout;
import app.model.Player;
import java.util.Random;
import java.util.Vector;
import kairo.android.engine.core.Cache;
import kairo.android.ui.Graphics;

public final class Unit {
	/**
	 * Shared by all units; connect, findTargetFor and every draw helper dereference it directly.
	 */
	private static GameState world;
	/**
	 * One generator for all units; several branches use Math.abs(nextInt()) % n so the result can
	 * be used as an array index.
	 */
	private static Random random;
	public static int instanceCount;
	private static int phaseZero = 0;
	private static int phaseOne = 1;
	private static int phaseTwo = 2;
	private static int phaseThree = 3;
	private static int phaseFour = 4;
	private static int phaseFive = 5;
	private static int alphaMax = 230;
	private static float baseZoom = 1.0F;
	public static float zoom = 1.0F;
	public static int frameInterval = 30;
	private static int waitFrames = 20;
	private static int smallWidth = 2;
	private static int largeWidth = 6;
	private static int barLength = 20;
	private static int smallCount = 3;
	private static int largeCount = 2;
	private static int barStep = 1;
	private static int totalWidth = 16;
	/**
	 * Worked with the values above: 6 + (16 - 2*3 - (6 - 2)*2) = 6 + 2 = 8.
	 */
	private static int remainder = Unit.largeWidth + (Unit.totalWidth - Unit.smallWidth * Unit.smallCount - (Unit.largeWidth - Unit.smallWidth) * Unit.largeCount);
	private static int[] frameWidths = {24, 50, 24, 54, 12, 40, 20};
	// chance in percent that the unit takes the traits of its cargo
	private static int changeChance = 100;
	private static Cache cache = new Cache((byte) 0);
	public int count;
	public boolean selected;
	public int idGame;
	public int state;
	private int timer;
	private int timerLimit;
	private Vector pendingActions;
	private boolean busy;
	private int actionIndex;
	private int waitTicks;
	private int[] currentRoute;
	private int routeIndex;
	private int routeLength;
	private int targetX;
	private int targetY;
	private int[] pathX;
	private int[] pathY;
	private int[] pathCost;
	public Customer2 home;
	public int mode2;
	public int cityIndex;
	public float posX;
	public float posY;
	public int facing;
	public int delay;
	public int delay2;
	public boolean active;
	public int traitPrimary;
	public int traitSecondary;
	public int traitExtra;
	public int actionId;
	public int mode;
	public int animFrame;
	public Stack current;
	public Stack destination;
	public Stack anchorC;
	public Card activeTarget;
	public Vector path;
	public Vector cargo;
	public int bonus;
	public Unit leader;
	public Unit partner;
	private Vector commandList = new Vector<>();
	public Vector items = new Vector<>();
	public int[][] matrix;

public Unit ()
{
	// Both constructors allocate the 32-by-4 matrix before calling initialize().
	matrix=new int[32][4];
	initialize ();
}

public Unit (Customer2 home_)
{
	matrix=new int[32][4];

	initialize ();

	// The owner is attached only after initialize() has run, so the source set here comes after
	// whatever initialize sets up.
	setSource (home_);
}

/**
 * Returns the first career in world.careers that passes three checks, in array order, or null if
 * none passes.
 */
private ItemData findTargetFor(Player player) {
    for (int index = 0; index < world.careers.length; index++) {
        ItemData item = world.careers[index];
        // A career must match the home's level or have bonusMp 2, and must not be the home's
        // current slot; home and home.slot must be non-null.
        if ((item.bonusMp != home.level && item.bonusMp != 2) || item == home.slot) {
            continue;
        }
        // Keeps careers within two of the current slot's bonusHp; a slot bonusHp of 5 accepts 3
        // through 7.
        if (item.bonusHp < home.slot.bonusHp - 2 || item.bonusHp > home.slot.bonusHp + 2) {
            continue;
        }
        for (int i2 = 0; i2 < item.effectIds.length; i2++) {
            // Each effect id equal to the player's index gets its own roll, so an index listed
            // twice gets two chances; an effectValue of 30 passes about 30 percent of rolls.
            if (player.index == item.effectIds[i2] && Math.abs(random.nextInt()) % 100 < item.effectValue) {
                return item;
            }
        }
    }
    return null;
}

// returns the card with the lowest priority, skipping types 7, 11 and 12
private static Card chooseRandom (Vector v)
{
	// An empty vector returns null at once; a vector holding only skipped types also ends with
	// null.
	if (v.size() == 0)
		return null;

	Card target = null;
	int bestPriority = Integer.MAX_VALUE;
	for (int index = 0; index < v.size(); index ++)
	{
		Card entrance=(Card)v.elementAt (index);

		if (entrance.type==7) continue;
		if (entrance.type==12) continue;
		if (entrance.type==11) continue;

		int pr = entrance.priority();

		// The comparison is strict, so on equal priorities the earliest card in the vector is
		// kept.
		if (pr < bestPriority)
		{
			target = entrance;
			bestPriority = pr;
		}
	}

	return target;
}

// queues the actions the unit performs at the given card; on failure the stage reached is printed
private void connect(Card card, Stack source) {
    // Records how far the checks got for the trace printed in the catch block; every branch after
    // stage 40 reports 40.
    int stage = 10;
    try {
        // The first matching test wins, so moving a test changes which sequence a card gets. This
        // one handles hidden type-12 cards for mode2 1 before readiness is checked.
        if (mode2 == 1 && card.pendingName.hidden && card.type == 12) {
            int pri = card.priority();
            if (pri == 0) {
                int dx;
                int dy;
                enqueue(10);

                moveTo(16, 2);

                // Variant 0 and the other variants use different unscaled target offsets, (30,21)
                // against (12,24), before scaledX/scaledY convert them.
                if (card.variant == 0) {
                    dx = card.scaledX(30);
                    dy = card.scaledY(21);
                } else {
                    dx = card.scaledX(12);
                    dy = card.scaledY(24);
                }

                moveTo(17, 0);
                moveToRegion(14, dx, dy, home.getLevelValue());
                moveTo(17, 0);
                moveTo(16, 20);
                // Picks a random entry of GameState.pairC as the first argument of the final
                // region command.
                int secL = Math.abs(random.nextInt()) % GameState.pairC.length;
                moveToRegion(22, GameState.pairC[secL], 20, 10);

            } else {
                // Code 25 is queued whenever a mode2 1 unit cannot use the card; the same fallback
                // recurs in most later branches.
                enqueue(25);
            }

            return;
        }

        stage = 20;
        if (mode2 == 0 && !card.isReady()) {
            enqueue(3);
            return;
        }

        stage = 30;
        if (mode2 == 1 && !card.isReady()) {
            enqueue(25);
            return;
        }

        stage = 40;

        if (card.pendingName.index == 24) {
            enqueue(10);
            enqueue(9);
            return;
        }

        // Reaching the room's own entrance queues a short sequence ending in 3 instead of any card
        // behavior.
        if (card == card.room.entrance) {
            enqueue(0, 15, 0);
            moveTo(16, 2);
            enqueue(3);
            return;
        }

        // The city's primary barracks card queues the 10, 9, 8, 7 sequence only for an active unit
        // whose mode2 is not 1; otherwise nothing is queued.
        if (card == world.barracks[cityIndex].primary) {
            if (active && mode2 != 1) {
                enqueue(10);
                enqueue(9);
                enqueue(8);
                moveTo(1, home.getLevelValue());
                enqueue(7);
                moveTo(1, home.getLevelValue());
            }
            return;
        }

        // Reaching the secondary barracks clears active, which also blocks the primary-barracks
        // sequence above until active is set again.
        if (card == world.barracks[cityIndex].secondary) {
            active = false;
            moveTo(16, 0);
            return;
        }

        if (mode2 == 1 && (card.pendingName.index == 36 || card.pendingName.index == 37 || card.pendingName.index == 38)) {
            // go to the unit's own slot first
            if (!card.canPlaceOn(source)) {

                // Uses the slot reserved for this unit on the card and heads to that stack's
                // column and row.
                int mi = card.slotFor(this);
                Stack stack = card.slots[mi];

                moveToRegion(14, stack.column, stack.row, home.getLevelValue());

                enqueue(15, 2, 0);
            }

            moveTo(16, 14);
            return;
        }

        if (mode2 == 0 && (card.pendingName.index == 38)) {
            // The unit drops out of the card's owners before its sequence is queued.
            card.owners.removeElement(this);

            enqueue(10);

            enqueue(9);

            moveTo(16, 23);

            enqueue(0, 10, 0);
            // indexOfSlot() returns -1 when there is no slot, and the region command is then left
            // out.
            int mi = card.indexOfSlot();
            if (mi != -1)
                moveToRegion(22, mi, 20, 20);

            moveTo(16, 27);
            enqueue(0, 20, 0);

            moveTo(16, 24);
            enqueue(0, 10, 0);

            int ex = card.extraCount();
            if (ex > 0) enqueue(21, 0, ex);

            // nextInt() % 2 is 0 for even values, including negative ones, so the extra action is
            // queued about half the time.
            if (random.nextInt() % 2 == 0) {
                // nextInt() % 5 lies between -4 and 4, so the second argument ranges from 1 to 9.
                addQueuedAction(1, random.nextInt() % 5 + 5, 50);
            }

            enqueue(11);

            enqueue(3);

            return;
        }

        // Cards with zero capacity: a mode2 0 unit runs a sequence ending in 13 and 11, while
        // other units reset facing and head for a random pairD entry.
        if (card.pendingName.capacity == 0) {
            if (mode2 == 0) {
                enqueue(10);

                enqueue(9);

                int mi = card.indexOfSlot();
                if (mi != -1)
                    moveToRegion(22, mi, 15, 10);

                moveTo(16, 3);

                enqueue(13);

                int ex = card.extraCount();
                if (ex > 0) enqueue(21, 0, ex);

                enqueue(11);
                return;
            }

            facing = 0;
            moveTo(16, 13);

            int svd = Math.abs(random.nextInt()) % GameState.pairD.length;
            moveToRegion(22, GameState.pairD[svd], 15, 0);
            return;
        }

        if (card.pendingName.index == 39) {
            if (mode2 == 1) {
                enqueue(25);
                return;
            }

            // The original traits are kept before the loop so that, when a career is found, they
            // can be passed to command 32 unchanged.
            int savedExtra = this.traitExtra;
            int savedPrimary = this.traitPrimary;
            int savedSecondary = this.traitSecondary;
            int newPrimary = this.traitPrimary;
            int newSecondary = this.traitSecondary;
            Player primaryItem = null;
            Player secondaryItem = null;
            // the last cargo item offering a different trait wins
            for (int index = 0; index < cargo.size(); index++) {
                CargoEntry entry = (CargoEntry) cargo.elementAt(index);
                if (entry.item.traitPrimary != -1 && entry.item.traitPrimary != newPrimary && entry.item.traitPrimary != this.traitPrimary) {
                    newPrimary = entry.item.traitPrimary;
                    primaryItem = entry.item;
                }
                if (entry.item.traitSecondary != -1 && entry.item.traitSecondary != newSecondary && entry.item.traitSecondary != this.traitSecondary) {
                    newSecondary = entry.item.traitSecondary;
                    secondaryItem = entry.item;
                }
            }

            // The primary-trait item is tried first; its secondary counterpart is used only when
            // that search finds nothing.
            ItemData career;
            if (primaryItem != null) {
                career = findTargetFor(primaryItem);
            } else {
                career = null;
            }
            if (career == null && secondaryItem != null) {
                career = findTargetFor(secondaryItem);
            }

            // The card variant selects an (x, y) pair from Layout.offsets, which is then scaled to
            // the card's position.
            int gotoX = card.scaledX(Layout.offsets[card.variant][0]);
            int gotoY = card.scaledY(Layout.offsets[card.variant][1]);

            enqueue(10);
            enqueue(9);
            moveTo(16, 2);
            moveToRegion(14, gotoX, gotoY, home.getLevelValue());
            moveTo(16, 1);

            // Only variants 0 and 1 queue the two extra 15 commands.
            if (card.variant == 0 || card.variant == 1) {
                enqueue(15, 1, 0);
                enqueue(15, 2, 0);
            }

            moveTo(16, 4);
            enqueue(0, 20, 0);

            // The slot's region command is queued only when no career was found.
            if (career == null) {
                int mi = card.indexOfSlot();
                if (mi != -1)
                    moveToRegion(22, mi, 20, 20);
            }

            moveTo(16, 5);

            // When a career is found, its resultId replaces the trait change, and the longer 96
            // wait is queued instead of 60.
            if (career != null) {
                moveTo(33, career.resultId);
                enqueue(0, 96, 0);
                moveTo(16, 6);
                moveToRegion(32, savedSecondary, savedPrimary, savedExtra);
            } else {
                enqueue(0, 60, 0);
                moveTo(16, 6);
                // Math.abs(nextInt()) % 100 is at most 99 (or -48 for Integer.MIN_VALUE), so with
                // changeChance at 100 this test always passes.
                if (Math.abs(random.nextInt()) % 100 < changeChance) {
                    enqueue(0, 20, 0);
                    enqueue(29, newPrimary, newSecondary);
                    enqueue(0, 30, 0);
                } else {
                    enqueue(0, 20, 0);
                }
                int ex = card.extraCount();
                if (ex > 0)
                    enqueue(21, 0, ex);
            }

            moveTo(16, 2);
            // Ends by heading back to the source stack the unit came from.
            moveToRegion(14, source.column, source.row, home.getLevelValue());
            enqueue(11);
            enqueue(3);
            return;
        }

        // For mode2 1, a card with priority 0 is also recorded in pendingActions after the region
        // and 21 commands are queued.
        if (card.pendingName.index == 60) {
            if (mode2 == 1) {
                if (card.priority() == 0) {
                    enqueue(10);
                    enqueue(9);
                    int mi = card.indexOfSlot();
                    if (mi != -1)
                        moveToRegion(22, mi, 20, 20);
                    moveTo(16, 21);
                    pendingActions.addElement(card);
                    return;
                }
                enqueue(25);
                return;
            }
            // Queued commands are cleared before the three stacks are nulled, and then a
            // single-argument moveTo(16) is queued.
            clearCommands();
            destination = null;
            anchorC = null;
            current = null;
            moveTo(16);
            return;
        }

        if (card.pendingName.index == 27) {
            // Rooms whose limit is Integer.MAX_VALUE get no sequence at all.
            if (card.room.limit != Integer.MAX_VALUE) {
                int ro = Math.abs(random.nextInt()) % DropChance.table.length;
                int start = Math.abs(random.nextInt()) % DropChance.table[ro].length;

                Room ro2 = card.room;
                boolean arrived = false;
                int mi = start;

                // look for a free place, starting at a random one
                for (int row = 0; row < ro2.occupied.length; row++) {
                    // Each new row restarts its scan at the same random column start.
                    mi = start;
                    for (int column = 0; column < ro2.occupied[row].length; column++) {
                        if (!ro2.occupied[ro][mi]) {
                            ro2.occupied[ro][mi] = true;
                            arrived = true;
                            break;
                        }
                        mi++;
                        // Wraps the column around; with a row length of 5, column 4 steps to 0.
                        mi = (mi + ro2.occupied[row].length) % ro2.occupied[row].length;
                    }

                    if (arrived) break;

                    // Moves to the next row and wraps it; with 4 rows, row 3 becomes 0.
                    ro = (ro + 1 + ro2.occupied.length) % ro2.occupied.length;
                }

                // If every place is taken, any earlier commands are cleared and only 3 is queued.
                if (!arrived) {
                    clearCommands();
                    enqueue(3);
                    return;
                }

                // The target is the current stack plus the chosen table offset; for example,
                // column 10 with an offset of 3 gives 13. current must be non-null here.
                int goX = current.column + DropChance.table[ro][mi][0];
                int goY = DropChance.table[ro][mi][1] + current.row;

                moveToRegion(14, goX, goY, home.getLevelValue());

                enqueue(15, 0, 0);

                moveTo(16, 36);
                enqueue(0, Integer.MAX_VALUE, 0);

                moveTo(16, 2);

                moveToRegion(14, current.column, current.row, home.getLevelValue());
                enqueue(3);

                // visitCount rises only when a free place was actually claimed.
                ro2.visitCount++;
            }
            return;
        }

        if (card.pendingName.index == 62) {
            if (mode2 == 1) {
                enqueue(25);
                return;
            }

            // Unlike the other usable cards, this sequence starts without the 10 and 9 commands.
            enqueue(15, 0, 0);

            enqueue(0, 4, 0);

            moveTo(16, 30);

            enqueue(0, 40, 0);

            enqueue(15, 2, 0);

            drawStatusBars(card);

            enqueue(3);
            return;
        }

        if (card.pendingName.index == 69) {
            if (mode2 == 1) {
                enqueue(25);
                return;
            }
            enqueue(10);
            enqueue(9);
            // Goes to a fixed offset from the source, then returns to anchorC rather than to the
            // source, so anchorC must be set.
            int gotoX = source.column + 12;
            int gotoY = source.row - 6;

            moveTo(16, 2);
            moveToRegion(14, gotoX, gotoY, home.getLevelValue());

            moveTo(16, 37);

            drawStatusBars(card);

            moveTo(16, 2);

            moveToRegion(14, anchorC.column, anchorC.row, home.getLevelValue());

            enqueue(11);

            enqueue(3);
            return;
        }

        if (card.pendingName.index == 51) {
            if (mode2 == 1) {
                enqueue(25);
                return;
            }

            int gotoX;
            int gotoY;

            // Variants 0 and 1 stand at (+12, 0) from the source and others at (-6, -3); a source
            // at (20,10) with variant 0 gives (32,10).
            if (card.variant != 0 && card.variant != 1) {
                gotoX = source.column - 6;
                gotoY = source.row - 3;
            } else {
                gotoX = source.column + 6 + 6;
                gotoY = source.row - 3 + 3;
            }

            enqueue(10);
            enqueue(9);
            moveTo(16, 2);
            moveToRegion(14, gotoX, gotoY, home.getLevelValue());

            // The 23 command is queued only when the card's totalOf(true) is positive.
            if (card.totalOf(true) > 0) moveTo(23, card.totalOf(true));

            int mi = card.indexOfSlot();
            if (mi != -1)
                moveToRegion(22, mi, 20, 20);

            moveTo(16, 31);

            enqueue(0, 40, 0);

            if (card.variant != 0 && card.variant != 1)
                enqueue(15, 1, 0);
            else
                enqueue(15, 2, 0);

            int ex = card.extraCount();
            if (ex > 0)
                enqueue(21, 0, ex);

            moveTo(16, 2);

            moveToRegion(14, source.column, source.row, home.getLevelValue());

            enqueue(11);

            enqueue(3);
            return;
        }

        // Behaviors 1, 3, 4 and 2 queue the same sequence and differ only in the second argument
        // of moveTo(16, ...): 28, 17, 29 and 1.
        if (card.pendingName.behavior == 1) {
            if (mode2 == 1) {
                enqueue(25);
                return;
            }

            enqueue(10);
            enqueue(9);

            moveTo(16, 28);

            drawStatusBars(card);

            enqueue(11);

            enqueue(3);
            return;
        }

        if (card.pendingName.behavior == 3) {
            if (mode2 == 1) {
                enqueue(25);
                return;
            }

            enqueue(10);
            enqueue(9);

            moveTo(16, 17);

            drawStatusBars(card);

            enqueue(11);

            enqueue(3);
            return;
        }

        if (card.pendingName.behavior == 4) {
            if (mode2 == 1) {
                enqueue(25);
                return;
            }

            enqueue(10);
            enqueue(9);
            moveTo(16, 29);

            drawStatusBars(card);

            enqueue(11);

            enqueue(3);
            return;
        }

        if (card.pendingName.behavior == 2) {
            if (mode2 == 1) {
                enqueue(25);
                return;
            }

            enqueue(10);
            enqueue(9);

            moveTo(16, 1);

            drawStatusBars(card);

            enqueue(11);

            enqueue(3);
            return;
        }

        if (card.pendingName.behavior == 6) {
            if (mode2 == 1) {
                enqueue(25);
                return;
            }

            enqueue(10);
            enqueue(9);

            moveTo(16, 32);

            drawStatusBars(card);
            moveTo(16, 1);

            enqueue(11);
            enqueue(3);
            return;
        }

        if (card.pendingName.behavior == 7) {
            if (mode2 == 1) {
                enqueue(25);
                return;
            }

            enqueue(10);
            enqueue(9);

            int add = 6;
            int gotoX;
            int gotoY;

            // Uses the same offset choice as card 51, except that variants 0 and 1 use (+6, -3).
            if (card.variant != 0 && card.variant != 1) {
                gotoX = source.column - 6;
                gotoY = source.row - 3;
            } else {
                gotoX = source.column + add;
                gotoY = source.row - 3;
            }

            moveTo(16, 2);
            moveToRegion(14, gotoX, gotoY, home.getLevelValue());

            moveTo(16, 1);

            if (card.variant != 0 && card.variant != 1)
                enqueue(15, 1, 0);
            else
                enqueue(15, 2, 0);

            moveTo(16, 33);
            drawStatusBars(card);

            moveTo(16, 2);

            moveToRegion(14, anchorC.column, anchorC.row, home.getLevelValue());

            enqueue(11);

            enqueue(3);
            return;
        }

        if (card.pendingName.behavior == 8) {
            if (mode2 == 1) {
                enqueue(25);
                return;
            }

            enqueue(10);
            enqueue(9);

            int gotoX = source.column + 12;
            int gotoY = source.row - 6;

            moveTo(16, 2);
            moveToRegion(14, gotoX, gotoY, home.getLevelValue());
            moveTo(16, 39);

            drawStatusBars(card);
            moveTo(16, 2);

            moveToRegion(14, anchorC.column, anchorC.row, home.getLevelValue());

            enqueue(11);
            enqueue(3);
            return;
        }

        // Reached for cards 36 and 37 only when mode2 is not 1. An empty cargo resets actionId to
        // -1 and queues only 3.
        if (card.pendingName.index == 36 || card.pendingName.index == 37) {
            card.owners.removeElement(this);
            if (cargo.size() == 0) {
                actionId = -1;
                enqueue(3);
                return;
            }
        }

        // Fallback for every card no earlier test claimed, and for 36 or 37 with cargo: the plain
        // 10, 9, 11, 3 sequence.
        enqueue(10);

        enqueue(9);

        enqueue(11);
        enqueue(3);
    }
    catch (Exception err)
    {
        // Commands queued before the exception stay queued; only the stage is reported.
        err.printStackTrace ();
        System.out.println ("trace:" + stage);
    }
}

/**
 * Draws frame 25 of buttonA shifted by the active target's variant; activeTarget must be non-null.
 */
private void drawFrame (Graphics g, int x, int y, int frame, int pal)
{
	if (activeTarget.variant==0)
	{
		// Variant 0 nets x+6 and y-3, then moves a further frame/3 diagonally; with frame 9 the
		// total shift is x+9, y-6.
		x+=8;
		y-=4;
		x-=2;
		y+=1;
		x+=frame/3;
		y-=frame/3;
	}
	else
	if (activeTarget.variant==1)
	{
		// Variant 1 nets x+8 and y-2 before the same frame/3 drift; other variants draw unshifted.
		x+=4;
		y-=1;
		x+=4;
		y-=1;
		x+=frame/3;
		y-=frame/3;
	}

	world.buttonA.frames[25].render (g,x,y,world.buttonA.palettes,pal,0);
}

private static void drawSprite(Graphics g, int x, int y, int g_map, int pal, int color, int g_position, int g_variant, int animFrame) {
    int sa = Customer2.slotIndexA[g_position];
    int sf = Customer2.slotIndexG[g_position];
    int sb = Customer2.slotIndexC[g_position];
    // Variant 1 takes its buttonE frame from slotIndexH and skips the buttonD layer entirely.
    int sg = (g_variant == 1) ? Customer2.slotIndexH[g_position] : sf;

    if (g_variant != 1) {
        GameState.drawNumber(g, x, y, world.buttonD.frames[sa], world.buttonD.palettes[g_map], 0);
    }
    // (animFrame / 8) % 2 alternates between 0 and 1 every 8 frames: frames 0 to 7 give 0 and
    // frames 8 to 15 give 1.
    GameState.drawNumber(g, x, y, world.buttonE.frames[sg], world.buttonE.palettes[pal], (animFrame / 8) % 2);
    // The buttonF layer sits one unit lower when that phase is 0 and at y when it is 1, so it bobs
    // in step with the buttonE frame.
    GameState.drawNumber(g, x, y + 1 - ((animFrame / 8) % 2), world.buttonF.frames[sb], world.buttonF.palettes[color], 0);
}

/**
 * Draws the buttonD, buttonE and buttonF layers in that order, with an optional buttonA image
 * placed before or after them depending on g_position.
 */
public static void drawTile(Graphics g, int x, int y, int g_map, int pal, int color, int image, int g_position, int g_variant, int animFrame) {
    int sa = Customer2.slotIndexA[g_position];
    int sd = Customer2.slotIndexD[g_position];
    int sf = (g_variant == 1) ? Customer2.slotIndexF[g_position] : sd;
    // With an image present, the buttonE frame comes from slotIndexE; otherwise it is slotIndexF
    // for variant 1 and slotIndexD for the rest.
    int se = (image != -1) ? Customer2.slotIndexE[g_position] : sf;
    int sb = Customer2.slotIndexB[g_position];

    // images 110 and 111 are animated and always drawn on top
    if (image != -1 && (g_position == 0 || g_position == 3) && image != 110 && image != 111) {
        world.buttonA.frames[image].render(g, x, y, world.buttonA.palettes, g_position);
    }

    if (g_variant != 1) {
        GameState.drawNumber(g, x, y, world.buttonD.frames[sa], world.buttonD.palettes[g_map], 0);
    }
    GameState.drawNumber(g, x, y, world.buttonE.frames[se], world.buttonE.palettes[pal], 0);
    GameState.drawNumber(g, x, y, world.buttonF.frames[sb], world.buttonF.palettes[color], 0);

    // Images at positions 1 and 2 are drawn after the layers. Images 110 and 111 pass (animFrame /
    // 4) % 2, which flips every 4 frames, so animFrame 5 gives 1.
    if ((image != -1 && (g_position == 1 || g_position == 2)) || image == 110 || image == 111) {
        if (image == 110 || image == 111)
            world.buttonA.frames[image].render(g, x, y, world.buttonA.palettes, (animFrame / 4) % 2, g_position);
        else
            world.buttonA.frames[image].render(g, x, y, world.buttonA.palettes, g_position);
    }
}

}
