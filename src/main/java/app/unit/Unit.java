/*
 * Models one moving actor: where it is, its traits, its cargo, the nodes it travels between, and
 * a queue of commands built from the cell it reaches. queueVisit() is the core. It checks a fixed
 * order of tests on the cell's fixture, direction, priority and readiness against the unit's
 * role, and queues a command sequence through enqueue and appendCommand. findCareerFor()
 * chooses a career entry for the trait-changing cell. The static draw helpers stack frames from
 * the shared game's button banks, choosing them through Profile slot tables. The static game
 * and random are shared by every unit and read without null checks, so both must be set before any
 * of this code runs.
 */
package app.unit;

import app.game.GameState;
import app.model.Profile;
import app.model.StageEvent;
import app.model.Career;
import app.model.Product;
import java.util.Random;
import java.util.Vector;
import kairo.android.ui.Graphics;
import app.shop.GameScreen;
import kairo.android.math.geom.Vec2;
import app.model.Talent;
import kairo.android.util.StreamUtil;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import kairo.android.ui.SpritePart;
import app.model.Request;
import app.model.Fixture;

/**
 * The raw Vector fields take elements through addElement, which is what produces the unchecked
 * warnings suppressed here.
 */
@SuppressWarnings("unchecked")
public final class Unit {
	/**
	 * GameState singleton fetched in initialize; the static draw helpers dereference it, so they
	 * need an initialized unit to exist first.
	 *
	 * Game state shared by every unit; update reads its time, flags, rooms, items, discard
	 * piles and counter grid, and reports income, events and happiness changes to it. It must be
	 * set before the first update, since nothing here checks it for null.
	 */
	private static GameState game;
	/**
	 * Single random source for every unit. Several rolls use random.nextInt() % n without Math.abs,
	 * which gives results in -(n-1)..n-1, so a test such as "== 0" passes about one time in n.
	 *
	 * One generator for all units; several branches use Math.abs(nextInt()) % n so the result can
	 * be used as an array index.
	 */
	private static Random random;
	// --- Static state ---
	public static int instanceCount;
	private static int[] effectLengths = {24, 50, 24, 54, 12, 40, 20};
	// chance in percent that the unit takes the traits of its cargo
	private static int changeChance = 100;
	/**
	 * Per-state tick counter, bumped once per unpaused update before the state logic runs; states
	 * test it against fixed tick numbers, and some branches zero or decrement it directly.
	 *
	 * Per-state counter read by states 4, 5, 6, 26 and 27 to pick frames or offsets.
	 */
	public int stateTicks;
	/**
	 * Key for the dispatch in paint; it is also copied into GameScreen.stage on every paint.
	 */
	public int state;
	/**
	 * Cells scanned in state 11 to find the one whose stop matches a delivered request, and in
	 * state 12 to total the level values of those that have a fixture.
	 *
	 * Present in the save data only when role is 0.
	 *
	 * Cells queued for the unit to head to next; state 12 adds a free cell picked from the floor's
	 * discard pile here before enqueuing command 3.
	 */
	public Vector pendingActions;
	private int actionIndex;
	public int waitTicks;
	/**
	 * Holds a reference to one row of a Room's routes array: [1] is a floor index and [2], [3]
	 * are node coordinates; claimRoute compares rows by reference to spot a route another unit
	 * already holds.
	 */
	private int[] currentRoute;
	/**
	 * Its y and x fields are read by effects 1 and 2 as current values on a 0 to 100 scale.
	 */
	public Profile profile;
	/**
	 * Compared with 0 and 1 throughout: 0 enables the gate exit, list picks and visited
	 * bookkeeping, while 1 uses assigned slots, exitBuilding and returnToPath.
	 *
	 * Layer mode: 1 swaps the body index to slotIndexX and skips the personMiddleSprite base layer; it also
	 * takes part in the visibility test at the top of paint.
	 *
	 * Set to 1 by assignFloor, which makes findRoute use the first spawn point, reject a null
	 * destination and keep going straight where it can.
	 */
	public int role;
	/**
	 * Index into game.floors of the room the unit is in; stepBack and stepForward move it by
	 * one and runAi compares it with homeFloor.
	 */
	public int floor;
	public float posX;
	public float posY;
	/**
	 * Direction index in 0..3, set from the Cell kind, from a partner's relative grid position, or
	 * by the mode-4 spin; copied to the follower every tick.
	 *
	 * Direction 0 to 3, used as the index into the per-direction Profile tables and to choose
	 * pair offsets and draw order.
	 */
	public int facing;
	public int headAtlas;
	public int balloonDelay;
	public boolean active;
	public int traitPrimary;
	public int traitSecondary;
	public int traitExtra;
	public int heldItem;
	/**
	 * Chatter mode (MODE_NONE to MODE_THREE) chosen in states 36 and 38; phase counts down the
	 * ticks until the next choice is made.
	 *
	 * Compared with the MODE_* values to choose state-specific variants.
	 */
	public int mode;
	/**
	 * baseAtlas, bodyAtlas and headAtlas index the atlases of personMiddleSprite, personFrontSprite and textSprite for the
	 * base, body and head layers, with -1 meaning unset; heldItem is a uiSprite frame drawn as a
	 * held item, -1 for none.
	 */
	public int bodyAtlas;
	/**
	 * current, nextNode and goalNode are saved as x,y pairs and looked up again in
	 * floors[floor].nodeMap on load; a pair of Integer.MAX_VALUE stands for null.
	 *
	 * current is where path searches start; nextNode and goalNode are reset together
	 * with it by clearTarget and returnToPath.
	 */
	public RouteNode current;
	/**
	 * Compared with current by identity in state 34 to choose between two drawings.
	 */
	public RouteNode goalNode;
	/**
	 * Facility the unit is working with; its speed, direction, position, customer, player and rows
	 * drive many states, and most of them read it without a null check.
	 *
	 * Saved as three bytes (owner index, col, row), with -1 in each byte when there is no target.
	 */
	public Cell activeTarget;
	// 移动路径节点队列
	/**
	 * Nodes of the route from findRoute, read from the end; the node taken as current is usually
	 * removed, so the end holds the next step.
	 */
	public Vector path = new Vector<>();
	/**
	 * Purchase list, delivered one request per interval in state 11 and emptied when
	 * unloading ends.
	 *
	 * Holds Purchase entries; state 3 reads only the last one, state 11 all of them.
	 *
	 * Holds Purchase entries whose product is compared with the cells' items; whether it is empty
	 * decides kind 39 eligibility and what an on-duty unit does once list picks product.
	 */
	public Vector cargo;
	/**
	 * Divisor of the state 20 progress gauge (t * 1000 / bonus); zero throws, and the outer catch
	 * then drops the rest of the frame.
	 */
	public int bonus;
	/**
	 * When set, update returns before counting or any state logic, so this unit only changes
	 * through other code such as another unit's follower copy.
	 *
	 * Pair links: paint pushes a unit with a follower one way and a unit with a leader the
	 * opposite way, and only a unit with no leader draws the facility animation and the pop-up
	 * effect, so a pair shows them once.
	 */
	public Unit leader;

public Unit ()
{
	// Both constructors allocate the 32-by-4 command table before calling initialize().
	commands=new int[32][4];
	initialize ();
}

public Unit (Profile profile_)
{
	commands=new int[32][4];

	initialize ();

	// The owner is attached only after initialize() has run, so the source set here comes after
	// whatever initialize sets up.
	setProfile (profile_);
}

/**
 * Returns the first career in game.careers that passes three checks, in array order, or null if
 * none passes.
 */
private Career findCareerFor(Product product) {
    for (int index = 0; index < game.careers.length; index++) {
        Career item = game.careers[index];
        // A career must match the profile's level or have bonusMp 2, and must not be the profile's
        // current slot; profile and profile.career must be non-null.
        if ((item.bonusMp != profile.level && item.bonusMp != 2) || item == profile.career) {
            continue;
        }
        // Keeps careers within two of the current slot's bonusHp; a slot bonusHp of 5 accepts 3
        // through 7.
        if (item.bonusHp < profile.career.bonusHp - 2 || item.bonusHp > profile.career.bonusHp + 2) {
            continue;
        }
        for (int i2 = 0; i2 < item.effectIds.length; i2++) {
            // Each effect id equal to the player's index gets its own roll, so an index listed
            // twice gets two chances; an effectValue of 30 passes about 30 percent of rolls.
            if (product.index == item.effectIds[i2] && Math.abs(random.nextInt()) % 100 < item.effectValue) {
                return item;
            }
        }
    }
    return null;
}

// returns the cell with the lowest priority, skipping types 11 and 12
private static Cell lowestPriority (Vector v)
{
	// An empty vector returns null at once; a vector holding only skipped types also ends with
	// null.
	if (v.size() == 0)
		return null;

	Cell target = null;
	int bestPriority = Integer.MAX_VALUE;
	for (int index = 0; index < v.size(); index ++)
	{
		Cell entrance=(Cell)v.elementAt (index);

		if (entrance.kind==12) continue;
		if (entrance.kind==11) continue;

		int pr = entrance.priority();

		// The comparison is strict, so on equal priorities the earliest cell in the vector is
		// kept.
		if (pr < bestPriority)
		{
			target = entrance;
			bestPriority = pr;
		}
	}

	return target;
}

// queues the actions the unit performs at the given cell; on failure the stage reached is printed
private void queueVisit(Cell cell, RouteNode source) {
    // Records how far the checks got for the trace printed in the catch block; every branch after
    // stage 40 reports 40.
    int stage = 10;
    try {
        // The first matching test wins, so moving a test changes which sequence a cell gets. This
        // one handles hidden type-12 cells for role 1 before readiness is checked.
        if (role == 1 && !cell.fixture.visible && cell.kind == 12) {
            int pri = cell.priority();
            if (pri == 0) {
                int dx;
                int dy;
                enqueue(10);

                appendCommand(16, 2);

                // Direction 0 and the other directions use different unscaled target offsets, (30,21)
                // against (12,24), before scaledX/scaledY convert them.
                if (cell.direction == 0) {
                    dx = cell.screenX(30);
                    dy = cell.screenY(21);
                } else {
                    dx = cell.screenX(12);
                    dy = cell.screenY(24);
                }

                appendCommand(17, 0);
                appendCommand(14, dx, dy, profile.getLevelValue());
                appendCommand(17, 0);
                appendCommand(16, 20);
                // Picks a random entry of GameState.pairC as the first argument of the final
                // region command.
                int secL = Math.abs(random.nextInt()) % GameState.pairC.length;
                appendCommand(22, GameState.pairC[secL], 20, 10);

            } else {
                // Code 25 is queued whenever a role 1 unit cannot use the cell; the same fallback
                // recurs in most later branches.
                enqueue(25);
            }

            return;
        }

        stage = 20;
        if (role == 0 && !cell.isReady()) {
            enqueue(3);
            return;
        }

        stage = 30;
        if (role == 1 && !cell.isReady()) {
            enqueue(25);
            return;
        }

        stage = 40;

        if (cell.fixture.kind == 24) {
            enqueue(10);
            enqueue(9);
            return;
        }

        // Reaching the room's own entrance queues a short sequence ending in 3 instead of any cell
        // behavior.
        if (cell == cell.room.entrance) {
            enqueue(0, 15, 0);
            appendCommand(16, 2);
            enqueue(3);
            return;
        }

        // The floor's primary barracks cell queues the 10, 9, 8, 7 sequence only for an active unit
        // whose role is not 1; otherwise nothing is queued.
        if (cell == game.floors[floor].wayIn) {
            if (active && role != 1) {
                enqueue(10);
                enqueue(9);
                enqueue(8);
                appendCommand(1, profile.getLevelValue());
                enqueue(7);
                appendCommand(1, profile.getLevelValue());
            }
            return;
        }

        // Reaching the secondary barracks clears active, which also blocks the primary-barracks
        // sequence above until active is set again.
        if (cell == game.floors[floor].wayOut) {
            active = false;
            appendCommand(16, 0);
            return;
        }

        if (role == 1 && (cell.fixture.kind == 36 || cell.fixture.kind == 37 || cell.fixture.kind == 38)) {
            // go to the unit's own slot first
            if (!cell.hasSpot(source)) {

                // Uses the slot reserved for this unit on the cell and heads to that node's
                // column and row.
                int mi = cell.slotFor(this);
                RouteNode node = cell.nodes[mi];

                appendCommand(14, node.x, node.y, profile.getLevelValue());

                enqueue(15, 2, 0);
            }

            appendCommand(16, 14);
            return;
        }

        if (role == 0 && (cell.fixture.kind == 38)) {
            // The unit drops out of the cell's owners before its sequence is queued.
            cell.reserved.removeElement(this);

            enqueue(10);

            enqueue(9);

            appendCommand(16, 23);

            enqueue(0, 10, 0);
            // balloon() returns -1 when there is no balloon, and the region command is then left
            // out.
            int mi = cell.balloon();
            if (mi != -1)
                appendCommand(22, mi, 20, 20);

            appendCommand(16, 27);
            enqueue(0, 20, 0);

            appendCommand(16, 24);
            enqueue(0, 10, 0);

            int ex = cell.worldEffect();
            if (ex > 0) enqueue(21, 0, ex);

            // nextInt() % 2 is 0 for even values, including negative ones, so the extra action is
            // queued about half the time.
            if (random.nextInt() % 2 == 0) {
                // nextInt() % 5 lies between -4 and 4, so the second argument ranges from 1 to 9.
                addEffect(1, random.nextInt() % 5 + 5, 50);
            }

            enqueue(11);

            enqueue(3);

            return;
        }

        // Cells with zero capacity: a role 0 unit runs a sequence ending in 13 and 11, while
        // other units reset facing and head for a random pairD entry.
        if (cell.fixture.capacity == 0) {
            if (role == 0) {
                enqueue(10);

                enqueue(9);

                int mi = cell.balloon();
                if (mi != -1)
                    appendCommand(22, mi, 15, 10);

                appendCommand(16, 3);

                enqueue(13);

                int ex = cell.worldEffect();
                if (ex > 0) enqueue(21, 0, ex);

                enqueue(11);
                return;
            }

            facing = 0;
            appendCommand(16, 13);

            int svd = Math.abs(random.nextInt()) % GameState.pairD.length;
            appendCommand(22, GameState.pairD[svd], 15, 0);
            return;
        }

        if (cell.fixture.kind == 39) {
            if (role == 1) {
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
            Product primaryItem = null;
            Product secondaryItem = null;
            // the last cargo item offering a different trait wins
            for (int index = 0; index < cargo.size(); index++) {
                Purchase entry = (Purchase) cargo.elementAt(index);
                if (entry.product.extraB != -1 && entry.product.extraB != newPrimary && entry.product.extraB != this.traitPrimary) {
                    newPrimary = entry.product.extraB;
                    primaryItem = entry.product;
                }
                if (entry.product.extraC != -1 && entry.product.extraC != newSecondary && entry.product.extraC != this.traitSecondary) {
                    newSecondary = entry.product.extraC;
                    secondaryItem = entry.product;
                }
            }

            // The primary-trait item is tried first; its secondary counterpart is used only when
            // that search finds nothing.
            Career career;
            if (primaryItem != null) {
                career = findCareerFor(primaryItem);
            } else {
                career = null;
            }
            if (career == null && secondaryItem != null) {
                career = findCareerFor(secondaryItem);
            }

            // The cell direction selects an (x, y) pair from Fixture.offsetsF, which is then scaled to
            // the cell's position.
            int gotoX = cell.screenX(Fixture.offsetsF[cell.direction & 1][0]);
            int gotoY = cell.screenY(Fixture.offsetsF[cell.direction & 1][1]);

            enqueue(10);
            enqueue(9);
            appendCommand(16, 2);
            appendCommand(14, gotoX, gotoY, profile.getLevelValue());
            appendCommand(16, 1);

            // Only directions 0 and 1 queue the two extra 15 commands.
            if (cell.direction == 0 || cell.direction == 1) {
                enqueue(15, 1, 0);
                enqueue(15, 2, 0);
            }

            appendCommand(16, 4);
            enqueue(0, 20, 0);

            // The slot's region command is queued only when no career was found.
            if (career == null) {
                int mi = cell.balloon();
                if (mi != -1)
                    appendCommand(22, mi, 20, 20);
            }

            appendCommand(16, 5);

            // When a career is found, its resultId replaces the trait change, and the longer 96
            // wait is queued instead of 60.
            if (career != null) {
                appendCommand(33, career.id);
                enqueue(0, 96, 0);
                appendCommand(16, 6);
                appendCommand(32, savedSecondary, savedPrimary, savedExtra);
            } else {
                enqueue(0, 60, 0);
                appendCommand(16, 6);
                // Math.abs(nextInt()) % 100 is at most 99 (or -48 for Integer.MIN_VALUE), so with
                // changeChance at 100 this test always passes.
                if (Math.abs(random.nextInt()) % 100 < changeChance) {
                    enqueue(0, 20, 0);
                    enqueue(29, newPrimary, newSecondary);
                    enqueue(0, 30, 0);
                } else {
                    enqueue(0, 20, 0);
                }
                int ex = cell.worldEffect();
                if (ex > 0)
                    enqueue(21, 0, ex);
            }

            appendCommand(16, 2);
            // Ends by heading back to the source node the unit came from.
            appendCommand(14, source.x, source.y, profile.getLevelValue());
            enqueue(11);
            enqueue(3);
            return;
        }

        // For role 1, a cell with priority 0 is also recorded in pendingActions after the region
        // and 21 commands are queued.
        if (cell.fixture.kind == 60) {
            if (role == 1) {
                if (cell.priority() == 0) {
                    enqueue(10);
                    enqueue(9);
                    int mi = cell.balloon();
                    if (mi != -1)
                        appendCommand(22, mi, 20, 20);
                    appendCommand(16, 21);
                    pendingActions.addElement(cell);
                    return;
                }
                enqueue(25);
                return;
            }
            // Queued commands are cleared before the three nodes are nulled, and then
            // command 16 is queued to set state 16.
            clearCommands();
            nextNode = null;
            goalNode = null;
            current = null;
            appendCommand(16, 16);
            return;
        }

        if (cell.fixture.kind == 27) {
            // Rooms whose limit is Integer.MAX_VALUE get no sequence at all.
            if (cell.room.seatingEvent != Integer.MAX_VALUE) {
                int ro = Math.abs(random.nextInt()) % StageEvent.table.length;
                int start = Math.abs(random.nextInt()) % StageEvent.table[ro].length;

                Room ro2 = cell.room;
                boolean arrived = false;
                int mi = start;

                // look for a free place, starting at a random one
                for (int row = 0; row < ro2.seats.length; row++) {
                    // Each new row restarts its scan at the same random column start.
                    mi = start;
                    for (int column = 0; column < ro2.seats[row].length; column++) {
                        if (!ro2.seats[ro][mi]) {
                            ro2.seats[ro][mi] = true;
                            arrived = true;
                            break;
                        }
                        mi++;
                        // Wraps the column around; with a row length of 5, column 4 steps to 0.
                        mi = (mi + ro2.seats[row].length) % ro2.seats[row].length;
                    }

                    if (arrived) break;

                    // Moves to the next row and wraps it; with 4 rows, row 3 becomes 0.
                    ro = (ro + 1 + ro2.seats.length) % ro2.seats.length;
                }

                // If every place is taken, any earlier commands are cleared and only 3 is queued.
                if (!arrived) {
                    clearCommands();
                    enqueue(3);
                    return;
                }

                // The target is the current node plus the chosen table offset; for example,
                // column 10 with an offset of 3 gives 13. current must be non-null here.
                int goX = current.x + StageEvent.table[ro][mi][0];
                int goY = StageEvent.table[ro][mi][1] + current.y;

                appendCommand(14, goX, goY, profile.getLevelValue());

                enqueue(15, 0, 0);

                appendCommand(16, 36);
                enqueue(0, Integer.MAX_VALUE, 0);

                appendCommand(16, 2);

                appendCommand(14, current.x, current.y, profile.getLevelValue());
                enqueue(3);

                // visitCount rises only when a free place was actually claimed.
                ro2.visitCount++;
            }
            return;
        }

        if (cell.fixture.kind == 62) {
            if (role == 1) {
                enqueue(25);
                return;
            }

            // Unlike the other usable cells, this sequence starts without the 10 and 9 commands.
            enqueue(15, 0, 0);

            enqueue(0, 4, 0);

            appendCommand(16, 30);

            enqueue(0, 40, 0);

            enqueue(15, 2, 0);

            queueSale(cell);

            enqueue(3);
            return;
        }

        if (cell.fixture.kind == 69) {
            if (role == 1) {
                enqueue(25);
                return;
            }
            enqueue(10);
            enqueue(9);
            // Goes to a fixed offset from the source, then returns to goalNode rather than to the
            // source, so goalNode must be set.
            int gotoX = source.x + 12;
            int gotoY = source.y - 6;

            appendCommand(16, 2);
            appendCommand(14, gotoX, gotoY, profile.getLevelValue());

            appendCommand(16, 37);

            queueSale(cell);

            appendCommand(16, 2);

            appendCommand(14, goalNode.x, goalNode.y, profile.getLevelValue());

            enqueue(11);

            enqueue(3);
            return;
        }

        if (cell.fixture.kind == 51) {
            if (role == 1) {
                enqueue(25);
                return;
            }

            int gotoX;
            int gotoY;

            // Directions 0 and 1 stand at (+12, 0) from the source and others at (-6, -3); a source
            // at (20,10) with direction 0 gives (32,10).
            if (cell.direction != 0 && cell.direction != 1) {
                gotoX = source.x - 6;
                gotoY = source.y - 3;
            } else {
                gotoX = source.x + 6 + 6;
                gotoY = source.y - 3 + 3;
            }

            enqueue(10);
            enqueue(9);
            appendCommand(16, 2);
            appendCommand(14, gotoX, gotoY, profile.getLevelValue());

            // The 23 command is queued only when the cell's feeFor(true) is positive.
            if (cell.feeFor(true) > 0) appendCommand(23, cell.feeFor(true));

            int mi = cell.balloon();
            if (mi != -1)
                appendCommand(22, mi, 20, 20);

            appendCommand(16, 31);

            enqueue(0, 40, 0);

            if (cell.direction != 0 && cell.direction != 1)
                enqueue(15, 1, 0);
            else
                enqueue(15, 2, 0);

            int ex = cell.worldEffect();
            if (ex > 0)
                enqueue(21, 0, ex);

            appendCommand(16, 2);

            appendCommand(14, source.x, source.y, profile.getLevelValue());

            enqueue(11);

            enqueue(3);
            return;
        }

        // Behaviors 1, 3, 4 and 2 queue the same sequence and differ only in the second argument
        // of appendCommand(16, ...): 28, 17, 29 and 1.
        if (cell.fixture.behavior == 1) {
            if (role == 1) {
                enqueue(25);
                return;
            }

            enqueue(10);
            enqueue(9);

            appendCommand(16, 28);

            queueSale(cell);

            enqueue(11);

            enqueue(3);
            return;
        }

        if (cell.fixture.behavior == 3) {
            if (role == 1) {
                enqueue(25);
                return;
            }

            enqueue(10);
            enqueue(9);

            appendCommand(16, 17);

            queueSale(cell);

            enqueue(11);

            enqueue(3);
            return;
        }

        if (cell.fixture.behavior == 4) {
            if (role == 1) {
                enqueue(25);
                return;
            }

            enqueue(10);
            enqueue(9);
            appendCommand(16, 29);

            queueSale(cell);

            enqueue(11);

            enqueue(3);
            return;
        }

        if (cell.fixture.behavior == 2) {
            if (role == 1) {
                enqueue(25);
                return;
            }

            enqueue(10);
            enqueue(9);

            appendCommand(16, 1);

            queueSale(cell);

            enqueue(11);

            enqueue(3);
            return;
        }

        if (cell.fixture.behavior == 6) {
            if (role == 1) {
                enqueue(25);
                return;
            }

            enqueue(10);
            enqueue(9);

            appendCommand(16, 32);

            queueSale(cell);
            appendCommand(16, 1);

            enqueue(11);
            enqueue(3);
            return;
        }

        if (cell.fixture.behavior == 7) {
            if (role == 1) {
                enqueue(25);
                return;
            }

            enqueue(10);
            enqueue(9);

            int add = 6;
            int gotoX;
            int gotoY;

            // Uses the same offset choice as cell 51, except that directions 0 and 1 use (+6, -3).
            if (cell.direction != 0 && cell.direction != 1) {
                gotoX = source.x - 6;
                gotoY = source.y - 3;
            } else {
                gotoX = source.x + add;
                gotoY = source.y - 3;
            }

            appendCommand(16, 2);
            appendCommand(14, gotoX, gotoY, profile.getLevelValue());

            appendCommand(16, 1);

            if (cell.direction != 0 && cell.direction != 1)
                enqueue(15, 1, 0);
            else
                enqueue(15, 2, 0);

            appendCommand(16, 33);
            queueSale(cell);

            appendCommand(16, 2);

            appendCommand(14, goalNode.x, goalNode.y, profile.getLevelValue());

            enqueue(11);

            enqueue(3);
            return;
        }

        if (cell.fixture.behavior == 8) {
            if (role == 1) {
                enqueue(25);
                return;
            }

            enqueue(10);
            enqueue(9);

            int gotoX = source.x + 12;
            int gotoY = source.y - 6;

            appendCommand(16, 2);
            appendCommand(14, gotoX, gotoY, profile.getLevelValue());
            appendCommand(16, 39);

            queueSale(cell);
            appendCommand(16, 2);

            appendCommand(14, goalNode.x, goalNode.y, profile.getLevelValue());

            enqueue(11);
            enqueue(3);
            return;
        }

        // Reached for cells 36 and 37 only when role is not 1. An empty cargo resets heldItem to
        // -1 and queues only 3.
        if (cell.fixture.kind == 36 || cell.fixture.kind == 37) {
            cell.reserved.removeElement(this);
            if (cargo.size() == 0) {
                heldItem = -1;
                enqueue(3);
                return;
            }
        }

        // Fallback for every cell no earlier test claimed, and for 36 or 37 with cargo: the plain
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
 * Draws frame 25 of uiSprite shifted by the active target's direction; activeTarget must be non-null.
 */
private void drawFrame (Graphics g, int x, int y, int frame, int pal)
{
	if (activeTarget.direction==0)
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
	if (activeTarget.direction==1)
	{
		// Variant 1 nets x+8 and y-2 before the same frame/3 drift; other variants draw unshifted.
		x+=4;
		y-=1;
		x+=4;
		y-=1;
		x+=frame/3;
		y-=frame/3;
	}

	game.uiSprite.parts[25].draw(g,x,y,game.uiSprite.images,pal,0);
}

private static void drawSprite(Graphics g, int x, int y, int g_map, int pal, int color, int g_position, int g_variant, int animFrame) {
    int sa = Profile.bodyFrames[g_position];
    int sf = Profile.slotIndexG[g_position];
    int sb = Profile.slotIndexC[g_position];
    // Variant 1 takes its personMiddleSprite frame from altFrames and skips the personBackSprite layer entirely.
    int sg = (g_variant == 1) ? Profile.altFrames[g_position] : sf;

    if (g_variant != 1) {
        GameState.drawPart(g, x, y, game.personBackSprite.parts[sa], game.personBackSprite.images[g_map], 0);
    }
    // (animFrame / 8) % 2 alternates between 0 and 1 every 8 frames: frames 0 to 7 give 0 and
    // frames 8 to 15 give 1.
    GameState.drawPart(g, x, y, game.personMiddleSprite.parts[sg], game.personMiddleSprite.images[pal], (animFrame / 8) % 2);
    // The personFrontSprite layer sits one unit lower when that phase is 0 and at y when it is 1, so it bobs
    // in step with the personMiddleSprite frame.
    GameState.drawPart(g, x, y + 1 - ((animFrame / 8) % 2), game.personFrontSprite.parts[sb], game.personFrontSprite.images[color], 0);
}

/**
 * Draws the personBackSprite, personMiddleSprite and personFrontSprite layers in that order, with an optional uiSprite image
 * placed before or after them depending on g_position.
 */
public static void drawTile(Graphics g, int x, int y, int g_map, int pal, int color, int image, int g_position, int g_variant, int animFrame) {
    int sa = Profile.bodyFrames[g_position];
    int sd = Profile.slotIndexD[g_position];
    int sf = (g_variant == 1) ? Profile.altFrames[g_position] : sd;
    // With an image present, the personMiddleSprite frame comes from heldFrames; otherwise it is altFrames
    // for variant 1 and slotIndexD for the rest.
    int se = (image != -1) ? Profile.heldFrames[g_position] : sf;
    int sb = Profile.iconFrames[g_position];

    // images 110 and 111 are animated and always drawn on top
    if (image != -1 && (g_position == 0 || g_position == 3) && image != 110 && image != 111) {
        game.uiSprite.parts[image].draw(g, x, y, game.uiSprite.images, g_position);
    }

    if (g_variant != 1) {
        GameState.drawPart(g, x, y, game.personBackSprite.parts[sa], game.personBackSprite.images[g_map], 0);
    }
    GameState.drawPart(g, x, y, game.personMiddleSprite.parts[se], game.personMiddleSprite.images[pal], 0);
    GameState.drawPart(g, x, y, game.personFrontSprite.parts[sb], game.personFrontSprite.images[color], 0);

    // Images at positions 1 and 2 are drawn after the layers. Images 110 and 111 pass (animFrame /
    // 4) % 2, which flips every 4 frames, so animFrame 5 gives 1.
    if ((image != -1 && (g_position == 1 || g_position == 2)) || image == 110 || image == 111) {
        if (image == 110 || image == 111)
            game.uiSprite.parts[image].draw(g, x, y, game.uiSprite.images, (animFrame / 4) % 2, g_position);
        else
            game.uiSprite.parts[image].draw(g, x, y, game.uiSprite.images, g_position);
    }
}

/*
 * Drives one game unit: it draws the unit's sprite layers from the frame tables in Profile and
 * the image sets of the GameState singleton, steps its float position toward a target, and keeps a
 * four-column command table whose row count is commandCount. runAi picks the unit's next activity in a
 * fixed order: follow or drop a claimed route when away from home, else claim a route, target an
 * event cell, visit a home neighbour node, or walk a random run of same-flagged edges. The shared
 * statics game and random are set lazily in initialize, so at least one unit must be initialized
 * before any static draw helper runs. runAi also writes progress markers into GameScreen.stage as
 * it goes.
 */
    private static int MODE_THREE = 3;

    /**
     * Shared scratch vector that stepToward overwrites and normalizes on every call, so its contents
     * only mean something within one call and across all units at once.
     */
    private static Vec2 stepVector = new Vec2((byte) 0);

    /**
     * save writes only the first commandCount rows, each prefixed with its own length.
     *
     * Rows of four ints; the first commandCount rows are queued commands, and emptied slots hold
     * Integer.MAX_VALUE.
     *
     * Each row holds mode, node, steps and value; appendCommand writes row commandCount, and
     * insertCommand needs at least commandCount + 2 rows because it copies row commandCount into the next
     * one.
     */
    public int[][] commands;
    /**
     * Count of filled command rows, which is also the index of the next free row.
     */
    public int commandCount;

    /**
     * Read as a fatigue amount: balloonTime / 50 is subtracted from every gap in state 12, and a
     * value above 500 during state 10 sets flag 13 once, guarded by flags[77].
     */
    private int balloonTime;
    // effectType 中 -1 表示空位
    // Pop-up effect shown above the unit: kind, value and remaining time
    /**
     * Effect queue kept in step with effectValue and effectTimer: effectType picks the kind (0 game
     * effect, 1 progress, 2 money), effectValue holds the value passed and effectTimer the countdown;
     * MAX_VALUE marks an empty entry.
     *
     * releaseTarget resets effectType, effectValue and effectTimer together in one loop bounded by effectType.length,
     * so the other two arrays must be at least as long as effectType.
     *
     * effectType, effectValue and effectTimer are parallel four-slot arrays; a slot counts as free when
     * its effectType entry is Integer.MAX_VALUE or negative.
     */
    private int[] effectType;
    /**
     * effectValue and effectTimer are indexed in step with effectType; save and load move the three values
     * of a slot together.
     */
    private int[] effectValue;
    /**
     * Only element 0 of each effect array is read; an effectType of Integer.MAX_VALUE means no
     * effect. paint treats the timer as time left, and each effect kind turns it into elapsed time
     * by subtracting it from that kind's own length (24, 50, 24, 54, 40 or 20).
     */
    private int[] effectTimer;
    public int balloonId;
    public int baseAtlas;
    public RouteNode nextNode;
    /**
     * load appends to this vector without creating it, so it must already exist before load runs.
     *
     * When this vector is non-empty, its first element is the cell that releaseTarget, abortOrder,
     * resumeIdle, joinFormation and retreat act on, ahead of activeTarget.
     *
     * Cells still to reach, consumed from the end. On a floor change the final cell is pushed and
     * the stairs or elevator cell is used at once, so firstElement names the overall goal.
     */
    public Vector targetQueue;
    public int homeFloor;


    /**
     * Draws a front-facing unit in layers: an overlay behind (types 0 and 3), the body, gold, the
     * icon, then an overlay in front (types 1 and 2, or overlays 110/111). The phase is index /
     * increment, so increment must be nonzero; for example index 13 and increment 4 give phase 3,
     * so body and gold use frame 3 % 4 = 3 and the overlay and icon bob down 3 % 2 = 1 pixel.
     */
    public static void drawBox(Graphics g, int x, int y, int bodyIndex, int goldIndex, int iconIndex, int iconOverlayIndex, int type, int boxType, int index, int increment) {
        int body = Profile.bodyFrames[type];
        int gold = Profile.slotIndexD[type];
        // Box frames take priority; held frames apply only when boxType is not 1 and an overlay is
        // present.
        if(boxType == 1) {
        gold = Profile.altFrames[type];
        } else if(iconOverlayIndex != -1) {
            gold = Profile.heldFrames[type];
        }
        int icon = Profile.iconFrames[type];
        if(iconOverlayIndex != -1 && (type == 0 || type == 3) && iconOverlayIndex != 110 && iconOverlayIndex != 111) {
            game.uiSprite.parts[iconOverlayIndex].draw(g, x, y + (index / increment % 2), game.uiSprite.images, type);
        }
        // Boxed units (boxType 1) have no body layer.
        if(boxType != 1) {
            GameState.drawPart(g, x, y, game.personBackSprite.parts[body], game.personBackSprite.images[bodyIndex], index / increment % 4);
        }

        GameState.drawPart(g, x, y, game.personMiddleSprite.parts[gold], game.personMiddleSprite.images[goldIndex], index / increment % 4);
        GameState.drawPart(g, x, y + (index / increment % 2), game.personFrontSprite.parts[icon], game.personFrontSprite.images[iconIndex], 0);
        // Overlays 110 and 111 are always drawn in front, with their own animation frame.
        if((iconOverlayIndex != -1 && (type == 1 || type == 2)) || iconOverlayIndex == 110 || iconOverlayIndex == 111) {
            if(iconOverlayIndex != 110 && iconOverlayIndex != 111) {
                game.uiSprite.parts[iconOverlayIndex].draw(g, x, y + (index / increment % 2), game.uiSprite.images, type);
            } else {
                game.uiSprite.parts[iconOverlayIndex].draw(g, x, y + (index / increment % 2), game.uiSprite.images, index / increment % 2, type);
            }
        }
    }


    // Steps the position toward (toX, toY); returns true once it has arrived.
    private boolean stepToward(float fromX, float fromY, float toX, float toY, int speed) {
        // The gaps are truncated to int, so when both are under one pixel the unit snaps onto the
        // target and reports arrival without taking a step.
        if((int) Math.abs(toX - fromX) == 0 && (int) Math.abs(toY - fromY) == 0) {
            posX = toX;
            posY = toY;
            return true;
        } else {
            float diffX = toX - fromX;
            float diffY = toY - fromY;

            // The step direction comes from the from values, but the step is added to posX/posY.
            stepVector.set(diffX, diffY);
            stepVector.normalize();
            float normX;
            // Purely horizontal moves divide by 80 instead of 100, so speed 100 moves 1.25 per
            // call sideways but 1.0 along any other direction's unit vector.
            if(diffY == 0) {
            normX = stepVector.x * (speed / 80f);
            } else {
                normX = stepVector.x * (speed / 100f);
            }
            float normY = stepVector.y * (speed / 100f);
            posX += normX;
            posY += normY;
            // The four checks run in order and later ones win on an axis: diff (5, 0) matches 1
            // and then 0, ending at 0; diff (0, 5) matches 1 and then 2, ending at 2.
            if(diffX >= 0 && diffY >= 0) {
                facing = 1;
            }
            if(diffX <= 0 && diffY <= 0) {
                facing = 3;
            }
            if(diffX >= 0 && diffY <= 0) {
                facing = 0;
            }
            if(diffX <= 0 && diffY >= 0) {
                facing = 2;
            }

            // Snaps onto the target once one step would reach or pass it on both axes; for example
            // diff (1.1, 0) with speed 100 gives a step of 1.25, so the unit lands exactly on the
            // target.
            if(posX == toX && posY == toY || (Math.abs(diffX) <= Math.abs(normX) && Math.abs(diffY) <= Math.abs(normY))) {
                posX = toX;
                posY = toY;
                return true;
            }

            return false;
        }
    }

    /**
     * Resolves the map node at (indexX, indexY) and asks findRoute for a path from current.
     * Commands are issued only if a route exists: the random variant issues a fixed sequence with
     * an optional random icon, and the other cancels and clears existing orders, sets state 34 and
     * ends with the node's own coordinates. Returns whether a route was found.
     */
    private boolean moveToNode(Room room, int indexX, int indexY, boolean random) {
        RouteNode node = room.graph.nodeAt(indexX, indexY);
        boolean hasRoute = findRoute(current, node);
        if(hasRoute) {
            activeTarget = null;
            if(random) {
                appendCommand(1, 330);
                // Coin flip on the parity of a random int.
                if((Math.abs(Unit.random.nextInt())) % 2 == 0) {
                    int iconIndex = Math.abs(Unit.random.nextInt()) % GameState.iconPool.length;
                    appendCommand(22, GameState.iconPool[iconIndex], 20, 0);
                }
                enqueue(19);
                appendCommand(0, 20);
                appendCommand(30, 20);

            } else {
                cancelOrders();
                clearCommands();
                setState(34);
                appendCommand(1, this.profile.getLevelValue());
                int iconIndex = Math.abs(Unit.random.nextInt()) % GameState.iconPool.length;
                // The delay is 5 plus a random remainder below 30.
                int time = Math.abs(Unit.random.nextInt()) % 30 + 5;
                appendCommand(22, GameState.iconPool[iconIndex], 20, time);
                enqueue(0, 60, 0);
                enqueue(24, node.x, node.y);
                appendCommand(16, 1);
                enqueue(25);
            }
        }
        return hasRoute;
    }

    /**
     * Tries route rows 1 and then 0 of the room, skipping rows whose place is Integer.MAX_VALUE
     * and, unless attacking, rows another unit in game.staffByFloor already points to. In a room whose
     * owner is not homeFloor, the first usable row is taken at once and the room's cell is queued
     * as a pending target. In a home-owned room, the row is taken only if moveToNode finds a
     * route; otherwise claim is called on that node and the next row is tried. Returns the taken
     * row, or null.
     */
    private int[] claimRoute(Room room, boolean attacking) {
        if(room.routeCount() > 0) {
            for(int i = 1; i >= 0; i--) {
                int place = room.routes[i][1];
                int indexX = room.routes[i][2];
                int indexY = room.routes[i][3];

                if(place == Integer.MAX_VALUE) {
                    continue;
                }

                // A route already taken by another unit is skipped unless attacking.
                boolean isInUse = false;
                if(!attacking) {
                    for(int j = 0; j < game.staffByFloor.length; j++) {
                        for(int k = 0; k < game.staffByFloor[j].length; k++) {
                            Unit other = game.staffByFloor[j][k];
                            // The break only leaves the inner loop, but once isInUse is true it
                            // stays true for the rest of the scan.
                            if(other != this && other.currentRoute == room.routes[i]) {
                                isInUse = true;
                                break;
                            }
                        }
                    }
                }

                if(isInUse == true) {
                    continue;
                }

                if(room.index != this.homeFloor) {
                    cancelOrders();
                    clearCommands();
                    this.pendingActions.addElement(room.elevator);
                    enqueue(3);
                    this.currentRoute = room.routes[i];
                    return room.routes[i];
                } else {
                    boolean hasRoute = moveToNode(room, indexX, indexY, attacking);
                    if(hasRoute) {
                        this.currentRoute = room.routes[i];
                        return room.routes[i];
                    } else {
                        room.claim(indexX, indexY);
                    }
                }
            }
        }

        return null;
    }

    // Shifts the queued commands down and inserts a new one at insertIndex.
    public final void insertCommand(int mode, int node, int steps, int value, int insertIndex) {
        // Shifts rows from commandCount down to insertIndex up by one; with commandCount 3 and insertIndex
        // 1 it copies 3→4, 2→3 and 1→2, then writes row 1, and commandCount becomes 4.
        for(int i = commandCount; i >= insertIndex; i--) {
            this.commands[i + 1][0] = this.commands[i][0];
            this.commands[i + 1][1] = this.commands[i][1];
            this.commands[i + 1][2] = this.commands[i][2];
            this.commands[i + 1][3] = this.commands[i][3];
        }
        this.commands[insertIndex][0] = mode;
        this.commands[insertIndex][1] = node;
        this.commands[insertIndex][2] = steps;
        this.commands[insertIndex][3] = value;
        commandCount++;
    }

    /**
     * Queues the sale, which draws nothing: it issues commands built from the visited cell's
     * count and icon, a mode-0 entry with 40, and then attack (sub-kind 0) and defense (sub-kind
     * 2), each only when positive.
     */
    private void queueSale(Cell cell) {
        if(cell.feeFor(true) > 0) {
            appendCommand(23, cell.feeFor(true));
        }

        int iconEnum = cell.balloon();
        if(iconEnum != -1) {
            appendCommand(22, iconEnum, 20, 20);
        }

         enqueue(0, 40, 0);
         int extra = cell.worldEffect();
         if(extra > 0) {
            enqueue(21, 0, extra);
         }
         int defense = cell.refund();
         if(defense > 0) {
            enqueue(21, 2, defense);
         }
    }

    /**
     * Shifts by facing, with (9, -6) for facing 0 and (13, -6) for facing 1; other facings are
     * drawn unshifted. activeTarget must be non-null.
     */
    private void drawImage(Graphics g, int x, int y, int frame) {
         if(activeTarget.direction == 0) {
            x += 9;
             y -= 6;
        } else if(activeTarget.direction == 1) {
            x += 13;
             y -= 6;
        }
        game.uiSprite.parts[25].draw(g, x, y, game.uiSprite.images, frame, 0);
    }

    /**
     * Always uses the small frame tables at entry 2, whatever the unit type; type picks the gold
     * offset and frame picks the icon offset.
     */
    private static void drawIcon(Graphics g, int x, int y, int type, int frame) {
        int gold = Profile.goldSmallFrames[2];
        int icon = Profile.iconSmallFrames[2];

        GameState.drawPart(g, x, y, game.personMiddleSprite.parts[gold], game.personMiddleSprite.images[type], 0);

        GameState.drawPart(g, x, y, game.personFrontSprite.parts[icon], game.personFrontSprite.images[frame], 0);
    }

    /**
     * Side view. When the target cell is on layer 0 and has an owner, its owner marker is drawn 24
     * pixels up. On odd index values the marker rises one more pixel and the icon loses its
     * one-pixel downward shift, so both bob upward together.
     */
    private void drawLayers(Graphics g, int x, int y, int body, int gold, int iconBg, int type, int iconType, int index) {
        if(activeTarget != null && activeTarget.fixture.layer == 0 && activeTarget.customer != null) {
            game.uiSprite.parts[23].draw(g, x, y - 24 - index % 2, game.uiSprite.images, activeTarget.customer.getFrontLayer(false));
        }

        int body2 = Profile.bodyFrames[type];
        int gold2 = Profile.goldSideFrames[type];
        int icon2 = Profile.iconSideFrames[type];
        if(iconType == 1) {
            gold2 = Profile.altFrames[type];
        }

        if (iconType != 1) {
            GameState.drawPart(g, x, y, game.personBackSprite.parts[body2], game.personBackSprite.images[body], 0);
        }

        GameState.drawPart(g, x, y, game.personMiddleSprite.parts[gold2], game.personMiddleSprite.images[gold], index % 2);

        GameState.drawPart(g, x, y + 1 - (index % 2), game.personFrontSprite.parts[icon2], game.personFrontSprite.images[iconBg], 0);
    }

    /**
     * Held frames override box frames when both conditions hold, because the iconType check runs
     * second; gold and icon bob one pixel every 8 index ticks (0–7 level, 8–15 down).
     */
    private static void drawFull(Graphics g, int x, int y, int body, int gold, int icon, int iconType, int type, int boxType, int index) {
        int body2 = Profile.bodyFrames[type];
        int gold2 = Profile.slotIndexD[type];
        if(boxType == 1) {
            gold2 = Profile.altFrames[type];
        }
        if(iconType != -1) {
            gold2 = Profile.heldFrames[type];
        }

        if (boxType != 1) {
            GameState.drawPart(g, x, y, game.personBackSprite.parts[body2], game.personBackSprite.images[body], 0);
        }

        GameState.drawPart(g, x, y + (index / 8 % 2), game.personMiddleSprite.parts[gold2], game.personMiddleSprite.images[gold], 0);

        int icon2 = Profile.iconFrames[type];
        GameState.drawPart(g, x, y + (index / 8 % 2), game.personFrontSprite.parts[icon2], game.personFrontSprite.images[icon], 0);
    }

    // Appends a command; every column is written only when mode is set.
    public final void appendCommand(int mode, int node, int steps, int value) {
        // commandCount advances even when mode is Integer.MAX_VALUE, leaving that row's earlier
        // contents in place.
        if(mode != Integer.MAX_VALUE) {
            this.commands[commandCount][0] = mode;
        }
        if(mode != Integer.MAX_VALUE) {
            this.commands[commandCount][1] = node;
        }
        if(mode != Integer.MAX_VALUE) {
            this.commands[commandCount][2] = steps;
        }
        if(mode != Integer.MAX_VALUE) {
            this.commands[commandCount][3] = value;
        }
        commandCount++;
    }

    /**
     * Slides the highlight one pixel diagonally per three frames: with facing 0 and frame 9, the
     * position is (x + 10 - 3, y - 6 + 3) = (x + 7, y - 3). Image frame 1 is always drawn.
     */
    private void drawHighlight(Graphics g, int x, int y, int frame) {
        if(activeTarget.direction == 0) {
            x = x + 15 - 5 - frame / 3;
             y = y - 9 + 3 + frame / 3;
        } else if(activeTarget.direction == 1) {
            x = x + 11 + 2 - frame / 3;
             y = y - 8 - 2 + frame / 3;
        }
        game.uiSprite.parts[25].draw(g, x, y, game.uiSprite.images, 1, 0);
    }

    /**
     * Returns the entrance of the given room. If there is none, it searches backward from
     * floor - 1 for the nearest active occupied room, then forward from the unit's own
     * floor + 1. Returns null only if no such room exists.
     */
    private Cell nearestDoor(int floor) {
        Cell cell = game.floors[floor].entrance;
        if(cell == null) {
            for(int i = floor - 1; i >= 0; i--) {
                if(game.floors[i].active && game.floors[i].entrance != null) {
                    cell = game.floors[i].entrance;
                    break;
                }
            }

            if(cell == null) {
                for(int i = this.floor + 1; i < game.floors.length; i++) {
                    if(game.floors[i].active && game.floors[i].entrance != null) {
                        cell = game.floors[i].entrance;
                        break;
                    }
                }
            }
        }
        return cell;
    }

    private void addEffect(int type, int value, int time) {
        // The first free slot takes the action; if all four slots hold values that are 0 or more
        // and not MAX_VALUE, the action is dropped.
        for(int i = 0; i < effectType.length; i++) {
            if(effectType[i] == Integer.MAX_VALUE || effectType[i] < 0) {
                effectType[i] = type;
                effectValue[i] = value;
                effectTimer[i] = time;
                break;
            }
        }
    }

    /**
     * Resets the per-unit fields to sentinels (-1, or position -100, -100) and creates the shared
     * statics the first time. All four action slots start free by holding Integer.MAX_VALUE.
     */
    private void initialize() {
        if(game == null) {
            game = GameState.getInstance();
        }
        if(Unit.random == null) {
            Unit.random = new Random();
        }
        this.posX = -100;
        this.posY = -100;
        this.profile = null;
        this.floor = 1;
        this.stateTicks = -1;
        this.state = 0;
        this.balloonId = -1;
        this.balloonTime = -1;
        this.baseAtlas = -1;
        this.bodyAtlas = -1;
        this.headAtlas = -1;
        this.heldItem = -1;
        this.balloonDelay = -1;
        this.targetQueue = new Vector<>();
        this.pendingActions = new Vector<>();
        this.effectType = new int[4];
        this.effectValue = new int[4];
        this.effectTimer = new int[4];
        for(int i = 0; i < effectType.length; i++){
            effectType[i] = Integer.MAX_VALUE;
            effectValue[i] = 0;
            effectTimer[i] = -1;
        }
        this.homeFloor = 1;
        this.cargo = new Vector<>();
    }

    /**
     * Moves to the previous room and places the unit on that room's prev node; floor must stay
     * within game.floors, since nothing here bounds it. stepForward mirrors this with next.
     */
    private void stepBack() {
        floor--;
        current = game.floors[floor].upExit;
        posX = current.x;
        posY = current.y;
        facing = 1;
        setState(30);
    }

    private void stepForward() {
        floor++;
        current = game.floors[floor].downExit;
        posX = current.x;
        posY = current.y;
        facing = 1;
        setState(30);
    }

    /**
     * Picks an active, occupied room uniformly by counting down a random index. With such rooms at
     * 0, 2 and 5 and index 1, room 0 brings the index to 0 and room 2 brings it to -1, so 2 is
     * returned. With fewer than two such rooms, it returns 1.
     */
    private static int randomDoorFloor() {
        int iterator = 0;
        for(int i = 0; i < game.floors.length; i++) {
            if(game.floors[i].active && game.floors[i].entrance != null) {
                iterator++;
             }
        }
        if(iterator > 1) {
             int index = Math.abs(Unit.random.nextInt()) % iterator;
             for(int i = 0; i < game.floors.length; i++) {
                 if(game.floors[i].active && game.floors[i].entrance != null) {
                    if(--index < 0) {
                        return i;
                        }
                }
              }
        }
        return 1;
    }

    /**
     * Drops current orders and targets the cell of the nearest occupied room found by nearestDoor.
     */
    private void queueNearestDoor() {
        clearCommands();
        cancelOrders();
        Cell door = nearestDoor(floor);
        targetQueue.addElement(door);
        enqueue(3);
    }

    /**
     * Chooses the unit's next activity and issues commands for it, returning as soon as one branch
     * succeeds. GameScreen.stage records the branch reached, so its last value shows how far the
     * latest call got.
     */
    private void runAi() {
        GameScreen.section = 1600;
        GameScreen.stage = 10;
        // Away from home, the unit follows its claimed route if there is one, otherwise it queues
        // its home room's cell and sets state 2.
        if(floor != homeFloor) {
            GameScreen.stage = 20;
            if(currentRoute != null) {
                GameScreen.stage = 30;
                int u = currentRoute[1];
                int indexX = currentRoute[2];
                int indexY = currentRoute[3];
                boolean pass = false;
                // Checks that the route row names a valid room and set coordinates before indexing
                // floors.
                if(u >= 0 && u < game.floors.length && indexX != Integer.MAX_VALUE && indexY != Integer.MAX_VALUE) {
                    pass = moveToNode(game.floors[u], indexX, indexY, false);
                }
                // A route that can no longer be reached is dropped, so a later call takes the
                // head-home branch.
                if(!pass) {
                    currentRoute = null;
                }
                GameScreen.stage = 40;
            } else {
                GameScreen.stage = 50;
                Cell homeCell = game.floors[homeFloor].elevator;
                clearCommands();
                pendingActions.addElement(homeCell);
                enqueue(3);
                setState(2);
                GameScreen.stage = 60;
             }
        } else {
            GameScreen.stage = 70;
            // Stops when there is no node or the node has no edges; this also keeps the
            // start.edges.length modulo in the wander step from dividing by zero.
            if(current == null) {
                clearTarget();
                setState(16);
                GameScreen.stage = 80;
                return;
            } else {
                if(current.edges.length == 0) {
                    clearTarget();
                    setState(16);
                    GameScreen.stage = 90;
                    return;
                }
             }

            GameScreen.stage = 100;
            // The threshold is statTable row 9 at setting 45. While getDifficulty is at or below
            // it and the game is not complete, the unit first tries to claim a home route, then a
            // route in any other room whose cells row is empty; nodes of kind 5 or 6 never claim.
            int itemLevel = game.state.values[45];
            int difficulty = Profile.statTable[9][itemLevel];
            GameScreen.stage = 110;
            int currentEnergy = game.getDifficulty();
            if(currentEnergy <= difficulty && !game.isComplete()) {
                 int[] route;
                 if(floor != homeFloor) {
                     route = null;
                 } else if(current.kind != 6 && current.kind != 5) {
                     route = claimRoute(game.floors[homeFloor], false);
                     if(route == null) {
                         for(int i = 0; i < game.floors.length; i++) {
                             if(i != homeFloor && game.staffByFloor[i].length <= 0) {
                                 route = claimRoute(game.floors[i], false);
                                 if(route != null) {
                                     break;
                                }
                             }
                         }
                     }
                 } else {
                     route = null;
                 }

                 // A successful claim has already issued its commands.
                 if(route != null) {
                     return;
                 }
            }
            GameScreen.stage = 120;

            // action is drawn from 0 to frequency + storyFrequency - 1. With frequency 30 and
            // storyFrequency 10, values 10–39 lead to the event branch and 0–9 lead to the
            // neighbour branch, but only when the profile has a special item.
            int itemFrequency = game.state.values[48];
            int frequency = Profile.statTable[7][itemFrequency];
            int storyOffset = game.state.values[46];
            int storyFrequency;
            if(game.activeVisitorCount <= 10) {
                storyFrequency = Profile.statTable[11][storyOffset];
            } else {
                storyFrequency = Profile.statTable[12][storyOffset];
            }
            GameScreen.stage = 130;
            int action = Math.abs(random.nextInt()) % (frequency + storyFrequency);
            // With no events, or with leftover cargo, cargo is emptied and action is forced to 0;
            // action 0 takes the neighbour branch when storyFrequency is positive and the profile has
            // a special item.
            if(game.venues.size() == 0 || cargo.size() > 0) {
                cargo.removeAllElements();
                action = 0;
            }
            GameScreen.stage = 140;
            boolean upgrading = profile.hasSpecialItem();
            GameScreen.stage = 150;
            if(action >= storyFrequency || !upgrading) {
                GameScreen.stage = 210;
             // Prefers the first free event cell (busy 0) in a room whose owner differs from
             // floor.
             for(int i = 0; i < game.venues.size(); i++) {
                 Cell cell = (Cell) game.venues.elementAt(i);
                 if(cell.room.index != this.floor && !cell.busy) {
                    pendingActions.addElement(cell);
                    clearCommands();
                    setState(1);
                    enqueue(3);
                    cell.setTimer(15);
                    return;
                }
            }
            GameScreen.stage = 220;

            // Otherwise pick the free cell whose room is nearest ahead.
            Cell nearestCell = null;
             // This loop only runs if no free cell with a different owner was found, so every free
             // cell here has owner equal to floor, every difference is 0, and the first free
             // cell wins.
             for(int i = 0; i < game.venues.size(); i++) {
                 Cell cell = (Cell) game.venues.elementAt(i);
                 if(!cell.busy) {
                    if(nearestCell == null || (cell.room.index - this.floor < nearestCell.room.index - this.floor)) {
                     nearestCell = cell;
                    }
                }
            }
            GameScreen.stage = 230;
            if(nearestCell != null) {
                pendingActions.addElement(nearestCell);
                clearCommands();
                setState(1);
                enqueue(3);
                nearestCell.setTimer(15);
                GameScreen.stage = 240;
                return;
            }
            GameScreen.stage = 250;
        } else {
            GameScreen.stage = 160;
            // Picks a random neighbour node of the home room. The flag named taken becomes true if
            // this unit or any home unit is on that node or anchored to it, and kind9Count counts home
            // units whose current or anchor node is kind 9.
            if(game.floors[homeFloor].wanderNodes.length > 0) {
                GameScreen.stage = 170;
                int index = Math.abs(random.nextInt()) % game.floors[homeFloor].wanderNodes.length;
                RouteNode neighborNode = game.floors[homeFloor].wanderNodes[index];

                boolean taken;
                int kind9Count;
                if(this.current == neighborNode) {
                 kind9Count = 0;
                 taken = true;
                 } else {
                    taken = false;
                    kind9Count = 0;
                    for(int i = 0; i < game.staffByFloor[homeFloor].length; i++) {
                        Unit other = game.staffByFloor[homeFloor][i];
                        if(other.current != null && other.goalNode != null) {
                            if(other.current == neighborNode || other.goalNode == neighborNode) {
                                taken = true;
                            }

                            if(other.current.kind == 9 || other.goalNode.kind == 9) {
                                kind9Count++;
                            }
                        }
                    }
                 }

                GameScreen.stage = 180;

                 // The unit goes only to an unoccupied neighbour while fewer than two kind-9 units
                 // exist and a route exists; the unsigned parity test still splits evenly between
                 // sub-kinds 1 and 2.
                 if(taken == false && kind9Count < 2 && findRoute(this.current, neighborNode)) {
                    cancelOrders();
                    clearCommands();
                    setState(2);
                    appendCommand(1, this.profile.getLevelValue());
                    if(Unit.random.nextInt() % 2 == 0) {
                        enqueue(15, 1, 0);
                    } else {
                        enqueue(15, 2, 0);
                    }
                    appendCommand(16, 17);
                    enqueue(0, 300, 0);
                    enqueue(25);
                    return;
                }

                    GameScreen.stage = 190;
             }
            GameScreen.stage = 200;
        }


        GameScreen.stage = 260;
         // nextInt() % 3 lies between -2 and 2, so distance is between 3 and 7 steps.
         int distance = random.nextInt() % 3 + 5;
        RouteNode start = this.current;
        // The remainder is taken before Math.abs, so the index always falls within the edge array.
        int nodeIndex = Math.abs(random.nextInt() % start.edges.length);
         RouteEdge neighborEdge = start.edges[nodeIndex];
        GameScreen.stage = 270;
         RouteNode endNode;
         if(neighborEdge.slots[0] == start) {
             endNode = neighborEdge.slots[1];
         } else {
             endNode = neighborEdge.slots[0];
        }

        GameScreen.stage = 280;
        // Walk along edges of the same kind until the distance runs out or the path is blocked.
        RouteEdge previousEdge = neighborEdge;
        // Each step stops the whole call, with no commands issued, if endNode is an entry or exit
        // node of the room or has kind 7. It then follows an edge with the first edge's flags
        // other than the one just used, and moves only onto kind-0 nodes; otherwise the walk ends
        // at the current endNode.
        while(distance > 0) {
            Room room = game.floors[floor];
            boolean blocked = false;
            if(ArrayUtils.indexOf(room.entryNodes, endNode) != -1) {
                blocked = true;
            }
            if(ArrayUtils.indexOf(room.entryNodes, endNode) != -1) {
                blocked = true;
            }

            if(endNode.kind == 7) {
                blocked = true;
             }

            if(blocked) {
                return;
            }

             RouteEdge edge = null;
             for(int i = 0; i < endNode.edges.length; i++) {
                 RouteEdge eq = endNode.edges[i];
                 if(eq.flags == neighborEdge.flags && eq != previousEdge) {
                     edge = eq;
                     break;
                 }
             }
            // At a dead end with no other matching edge, the walk reverses along the edge it came
            // in on.
            edge = edge == null ? previousEdge : edge;
            if(edge.slots[0] == endNode) {
                if(edge.slots[1].kind == 0) {
                    endNode = edge.slots[1];
                } else {
                    break;
                }
            } else {
                if(edge.slots[0].kind == 0) {
                     endNode = edge.slots[0];
                } else {
                    break;
                }
            }

            distance--;
            previousEdge = edge;
         }

        GameScreen.stage = 290;
         // If there is no route to the chosen endpoint, nothing is issued this call.
         boolean pass = findRoute(this.current, endNode);
        if(pass) {
            GameScreen.stage = 300;
            cancelOrders();
            clearCommands();
            int index = Math.abs(random.nextInt()) % 100;
            // Reads as not complete and (energy at or below the threshold, or energy not 100 with
            // an 8-in-100 roll). The first sequence adds a random icon and the endpoint's
            // coordinates; the other sets state 2 with a plain fixed sequence.
            if(!game.isComplete() && (currentEnergy <= difficulty || currentEnergy != 100 && index < 8)) {
                GameScreen.stage = 310;
                setState(34);
                appendCommand(1, 150);
                int iconIndex = Math.abs(random.nextInt()) % GameState.iconPool.length;
                int time = Math.abs(random.nextInt()) % 30 + 5;
                appendCommand(22, GameState.iconPool[iconIndex], 20, time);
                enqueue(0, 60, 0);
                enqueue(24, endNode.x, endNode.y);
                
                // A further 3-in-100 roll adds a mode-21 entry with sub-kind 0 and value 1.
                int roll = Math.abs(random.nextInt()) % 100;
                if(roll < 3) {
                    enqueue(21, 0, 1);
                }
                appendCommand(16, 1);
                enqueue(25);
                GameScreen.stage = 320;
            } else {
                GameScreen.stage = 330;
                setState(2);
                appendCommand(1, 150);
                appendCommand(16, 17);
                appendCommand(0, 40);
                enqueue(25);
                GameScreen.stage = 340;
            }
            GameScreen.stage = 350;

        }
        GameScreen.stage = 360;
        GameScreen.stage = 370;
        }
    }

    /**
     * Together with active, lets a mode-1 unit skip its whole update: when active is false and
     * finished is true, update returns before any state logic, the late-hour reset or the follower
     * copy.
     */
/*
 * Moves one unit through a multi-floor building. chooseNextDestination takes a queued cell from
 * targetQueue or picks one from the profile's items, turns it into a node on the current
 * floor, runs findPath, and then hands off to setState, setActionWithParam, enterCell or the
 * stair and lift helpers. Trips to another floor use targetQueue as a stack: the final cell is pushed
 * first and the stairs or elevator cell becomes the immediate target, so later calls pop back
 * toward the goal. failCount, visitCount and visited persist between calls and decide when the
 * unit stops choosing new places.
 */
    public boolean finished;
    /**
     * Has two ranges. Small values count failed attempts: the destination list is consulted only
     * while it is at most 5, and a path failure at 5 stops the unit. The value 100 marks a
     * decision to stop choosing list destinations.
     */
    private int failCount;
    /**
     * Number of destinations accepted from the customer's list; it raises the give-up chance, and
     * while it is 0 only cells with allowFirst qualify.
     */
    private int visitCount;
    public boolean onDuty;
    public int kind;

    /**
     * Drops the target cell and all three nodes but leaves path and targetQueue untouched.
     */
    private void clearTarget() {
        this.activeTarget = null;
        this.nextNode = null;
        this.goalNode = null;
        this.current = null;
    }

    /**
     * Puts the unit back on the node graph at the node nearest its truncated position,
     * discards any pending path, and walks there.
     */
    private void returnToPath() {
        RouteNode nearest = game.floors[this.floor].graph.nearestWaypoint((int) this.posX, (int) this.posY);
        this.path.removeAllElements();
        this.current = nearest;
        this.goalNode = nearest;
        this.nextNode = nearest;
        int currentX = (int) this.posX;
        int currentY = (int) this.posY;
        int targetX = this.goalNode.x;
        int targetY = this.goalNode.y;
        // Facing changes only when both offsets are nonzero: dx 5, dy 3 gives 1; dx -2, dy -4
        // gives 3; dx 4, dy -1 gives 0; dx -1, dy 2 gives 2; a zero offset keeps the old facing.
        int newFacing = this.facing;
        float dx = targetX - currentX;
        float dy = targetY - currentY;
        if (dx > 0.0f && dy > 0.0f) {
            newFacing = 1;
        } else if (dx < 0.0f && dy < 0.0f) {
            newFacing = 3;
        } else if (dx > 0.0f && dy < 0.0f) {
            newFacing = 0;
        } else if (dx < 0.0f && dy > 0.0f) {
            newFacing = 2;
        }
        this.facing = newFacing;
        appendCommand(14, this.goalNode.x, this.goalNode.y, this.profile.getLevelValue());
        setState(40);
        // role 1 gets status 25 and every other mode gets status 3.
        if (this.role == 1) {
            enqueue(25);
        } else {
            enqueue(3);
        }
    }

    /**
     * The unit steps out of the cell it was heading for or standing at, leaving its occupants.
     */
    private void leaveCell()
    {
        if (this.activeTarget != null)
        {
            this.activeTarget.occupants.removeElement(this);
        }
    }

    /**
     * An on-duty unit with no requests left ends its duty and leaves like any other unit: command 7,
     * then a walk at its own speed.
     */
    private void finishRequests()
    {
        this.onDuty = false;
        enqueue(7);
        appendCommand(1, this.profile.getLevelValue());
    }

    /**
     * A role 1 unit on duty that reaches the entrance is done: its commands are dropped and it
     * leaves play as finished, so update skips it and the play screen removes it.
     */
    private void exitBuilding()
    {
        this.onDuty = false;
        clearCommands();
        this.active = false;
        this.finished = true;
    }

    // Picks the next facility to head for and starts moving toward it; returns false when nothing was started.
    private boolean chooseNextDestination() {
        // cell comes from one of three sources: the end of targetQueue, a scan of profile.items,
        // or a facility search. The rest of the method turns it into a node and a movement.
        Cell cell = null;
        try {
            GameScreen.section = 1800;
            // Each branch writes its own value into the static GameScreen.stage, so after the call
            // that value shows which checkpoint was reached last.
            GameScreen.stage = 10;
            GameScreen.stage = 20;
            // Queued cells take priority over a fresh pick. The popped cell is removed even when
            // it is then rejected for having no fixture.
            if (this.targetQueue.size() > 0) {
                GameScreen.stage = 30;
                cell = (Cell) this.targetQueue.lastElement();
                this.targetQueue.removeElementAt(this.targetQueue.size() - 1);
                GameScreen.stage = 40;
                if (cell.fixture == null) {
                    this.failCount++;
                    GameScreen.stage = 45;
                    return false;
                }
            } else {
                GameScreen.stage = 50;
                // With nothing queued, a role 0 unit on a type 12 node heads for the floor's
                // gate through the type 19 node. If no path exists it stops with action 16,
                // and either way the call reports true.
                if (this.current != null && this.current.kind == 12 && this.role == 0) {
                    GameScreen.stage = 60;
                    Cell gateCell = game.floors[this.floor].wayOut;
                    RouteNode gatePoint = game.floors[this.floor].findWaypoint(19);
                    GameScreen.stage = 70;
                    if (findRoute(this.current, gatePoint)) {
                        GameScreen.stage = 80;
                        this.activeTarget = gateCell;
                        setState(2);
                        clearCommands();
                        appendCommand(1, this.profile.getLevelValue());
                        GameScreen.stage = 90;
                    } else {
                        GameScreen.stage = 100;
                        clearCommands();
                        setState(16);
                        GameScreen.stage = 110;
                    }
                    GameScreen.stage = 120;
                    return true;
                }
                // Any other role with an empty targetQueue ends here: the unit halts with action 1 and
                // status 25.
                if (this.role != 0) {
                    GameScreen.stage = 320;
                    clearCommands();
                    setState(1);
                    enqueue(25);
                    GameScreen.stage = 330;
                    return true;
                }
                GameScreen.stage = 130;
                GameScreen.stage = 140;
                // Each visit raises the chance of giving up on further destinations.
                if (this.visitCount > 0) {
                    // progress is getFashion()*20/100 capped at 20, so getFashion() 50 gives 10.
                    // After 1 visit a roll of 80 to 99 gives up (20 percent), after 2 visits 50
                    // and up (50 percent), after 3 visits 20 and up (80 percent), after 4 visits
                    // 11 and up. From 5 visits on the unit always gives up by setting failCount to
                    // 100.
                    int roll = Math.abs(random.nextInt()) % 100;
                    int progress = (this.profile.getFashion() * 20) / 100;
                    if (progress > 20) {
                        progress = 20;
                    }
                    if (this.visitCount == 1) {
                        if (roll >= progress + 70) {
                            this.failCount = 100;
                        }
                    } else if (this.visitCount == 2) {
                        if (roll >= progress + 40) {
                            this.failCount = 100;
                        }
                    } else if (this.visitCount == 3) {
                        if (roll >= progress + 10) {
                            this.failCount = 100;
                        }
                    } else if (this.visitCount == 4) {
                        if (roll >= progress + 1) {
                            this.failCount = 100;
                        }
                    } else {
                        this.failCount = 100;
                    }
                }
                GameScreen.stage = 150;
                // A list pick happens only while game.getTime()/3600 is below 21, the customer
                // has destinations and failCount is at most 5. A getTime of 75599 still qualifies
                // and 75600 does not. Otherwise the on-duty and leaving logic in the else branch
                // runs.
                if (game.secondsOfDay() / 3600 < 21 && this.profile.items.size() != 0 && this.failCount <= 5) {
                    GameScreen.stage = 240;
                    // Java's remainder keeps the sign, so this holds only for multiples of 5,
                    // about one call in five. The unit may then head for a type 10 node linked
                    // to another unit that is in state 17 at a type 9 point.
                    if (random.nextInt() % 5 == 0) {
                        for (int i = 0; i < game.staffByFloor[this.floor].length; i++) {
                            Unit other = game.staffByFloor[this.floor][i];
                            if (other.current != null && other.state == 17 && other.current.kind == 9) {
                                RouteNode neighbor = null;
                                for (int linkIndex = 0; linkIndex < other.current.edges.length; linkIndex++) {
                                    RouteEdge link = other.current.edges[linkIndex];
                                    // A link has two ends; this takes whichever end is not the
                                    // other unit's point.
                                    RouteNode end = link.slots[0] == other.current ? link.slots[1] : link.slots[0];
                                    if (end.kind == 10) {
                                        neighbor = end;
                                        break;
                                    }
                                }
                                // The first matching unit whose neighbor can be reached wins and
                                // the method returns true; later units are not examined.
                                if (neighbor != null && findRoute(this.current, neighbor)) {
                                    leaveCell();
                                    clearCommands();
                                    setState(2);
                                    appendCommand(1, this.profile.getLevelValue());
                                    appendCommand(16, 18);
                                    return true;
                                }
                            }
                        }
                    }
                    GameScreen.stage = 250;
                    int size = this.profile.items.size();
                    if (size == 0) {
                        this.failCount = 100;
                        return false;
                    }
                    // Squaring the roll biases the pick toward the front of the list.
                    int roll = Math.abs(random.nextInt()) % (size * size);
                    // Worked example with size 4: roll is 0 to 15 and start is roll squared
                    // divided by 64, truncated. Rolls 0 to 7 give 0, 8 to 11 give 1, 12 and 13
                    // give 2, 14 and 15 give 3, so the odds are 8, 4, 2 and 2 in 16.
                    int start = (int) ((roll * roll) * (1.0f / (size * (size * size))));
                    GameScreen.stage = 260;
                    // firstPick stays the cell at the random start index for the whole scan, while
                    // index walks the list circularly from start.
                    Cell firstPick = (Cell) this.profile.items.elementAt(start);
                    int index = start;
                    while (true) {
                        cell = (Cell) this.profile.items.elementAt(index);
                        // A candidate is skipped when it is kind 39 with no requests, kind 62
                        // with a partner, kind 38 at all, or lacks allowFirst on the first
                        // visit. A weight of 0 rejects the cell whatever the other checks said.
                        boolean skip = cell.fixture.kind == 39 && this.cargo.size() == 0;
                        if (cell.fixture.kind == 62 && this.follower != null) {
                            skip = true;
                        }
                        if (cell.fixture.kind == 38) {
                            skip = true;
                        }
                        if (this.visitCount == 0 && !cell.fixture.active) {
                            skip = true;
                        }
                        if (!skip) {
                            // visitOnce cells other than types 36 to 38 are rejected if their
                            // status is nonzero, if they are already in visited, or if a visited
                            // cell of nonzero category shares their typeId. Category 0 cells are
                            // also rejected when a request already stops at their id.
                            if (cell.fixture.locked && cell.fixture.kind != 36 && cell.fixture.kind != 37 && cell.fixture.kind != 38) {
                                if (cell.status != 0) {
                                    skip = true;
                                } else {
                                    boolean found = false;
                                    for (int visitedIndex = 0; visitedIndex < this.visited.size(); visitedIndex++) {
                                        Cell visitedCell = (Cell) this.visited.elementAt(visitedIndex);
                                        if (visitedCell == cell) {
                                            found = true;
                                            break;
                                        }
                                        if (visitedCell.fixture != null && visitedCell.fixture.slotLayer != 0 && visitedCell.fixture.kind == cell.fixture.kind) {
                                            found = true;
                                            break;
                                        }
                                    }
                                    if (!found && cell.fixture != null && cell.fixture.slotLayer == 0) {
                                        for (int requestIndex = 0; requestIndex < this.cargo.size(); requestIndex++) {
                                            if (((Purchase) this.cargo.elementAt(requestIndex)).product == cell.product) {
                                                found = true;
                                                break;
                                            }
                                        }
                                    }
                                    skip = found;
                                }
                            }
                            if (!skip) {
                                // kind 27 cells are never chosen by this scan.
                                if (cell.fixture.slotLayer == 0) {
                                    if (cell.stock == 0 || !cell.isOpen() || cell.status == 16) {
                                        skip = true;
                                    }
                                } else if (cell.fixture.kind == 27) {
                                    skip = true;
                                }
                            }
                        }
                        if (cell.fixture.cost == 0) {
                            skip = true;
                        }
                        if (!skip) {
                            GameScreen.stage = 270;
                            if (cell == null) {
                                this.failCount = 100;
                                GameScreen.stage = 280;
                                return false;
                            }
                            GameScreen.stage = 290;
                            // A kind 60 pick ends the attempt as a failure without counting a
                            // visit.
                            if (cell.fixture.kind == 60) {
                                this.failCount++;
                                GameScreen.stage = 300;
                                return false;
                            }
                            // Only an accepted list pick counts as a visit; it feeds the give-up
                            // roll on later calls.
                            this.visitCount++;
                            GameScreen.stage = 310;
                            break;
                        }
                        // Going past the end wraps to 0. Arriving back at start means every cell
                        // was skipped, which counts as one failure.
                        index++;
                        if (index >= this.profile.items.size()) {
                            index = 0;
                        }
                        if (index == start) {
                            this.failCount++;
                            return false;
                        }
                    }
                } else {
                    GameScreen.stage = 160;
                    // No list pick is allowed here. An on-duty unit with requests looks for a
                    // facility. An on-duty unit without requests leaves its cell and runs
                    // finishRequests. Any other unit leaves, stops and takes status 7.
                    if (!this.onDuty || this.cargo.size() <= 0) {
                        if (this.onDuty && this.cargo.size() == 0) {
                            GameScreen.stage = 190;
                            leaveCell();
                            clearCommands();
                            finishRequests();
                            GameScreen.stage = 200;
                            return true;
                        }
                        GameScreen.stage = 210;
                        leaveCell();
                        clearCommands();
                        enqueue(7);
                        appendCommand(1, this.profile.getLevelValue());
                        GameScreen.stage = 220;
                        return true;
                    }
                    GameScreen.stage = 170;
                    // The current floor is tried first, then the floors below from nearest
                    // downward, then the floors above from nearest upward. The first floor where
                    // lowestPriority returns a cell wins.
                    Cell nearby = lowestPriority(game.registers[this.floor]);
                    if (nearby == null) {
                        for (int lower = this.floor - 1; lower >= 0; lower--) {
                            Cell found = lowestPriority(game.registers[lower]);
                            if (found != null) {
                                cell = found;
                                break;
                            }
                        }
                        if (cell == null) {
                            for (int upper = this.floor + 1; upper < game.registers.length; upper++) {
                                Cell found = lowestPriority(game.registers[upper]);
                                if (found != null) {
                                    cell = found;
                                    break;
                                }
                            }
                        }
                    } else {
                        cell = nearby;
                    }
                    // No floor offers a facility: one more failure, as when the list scan finds none.
                    if (cell == null) {
                        this.failCount++;
                        return false;
                    }
                    GameScreen.stage = 180;
                    GameScreen.stage = 230;
                }
                GameScreen.stage = 340;
            }
            GameScreen.stage = 350;
            RouteNode destination;
            // On the same floor the cell is mapped to one of its nodes. On another floor the
            // targetQueue is extended and the stairs or elevator cell becomes the immediate target.
            if (cell.room.index == this.floor) {
                GameScreen.stage = 360;
                // The slot branch below runs only for role 1 with a type 36, 37 or 38 cell whose
                // status is not 12. Everything else goes through the entrance rules.
                if (cell.fixture.kind != 36 && cell.fixture.kind != 37 && cell.fixture.kind != 37 && cell.fixture.kind != 38 || cell.status == 12 || this.role != 1) {
                    if (cell == cell.room.stairs) {
                        GameScreen.stage = 390;
                        // The first element of targetQueue is the final goal, so its floor decides
                        // between this floor's down exit and up exit.
                        destination = ((Cell) this.targetQueue.firstElement()).room.index < this.floor ? cell.room.downExit : cell.room.upExit;
                        GameScreen.stage = 400;
                    } else if (cell == game.floors[this.floor].entrance && this.onDuty) {
                        GameScreen.stage = 410;
                        // An on-duty unit heading for the entrance picks one of the entrance
                        // points at random.
                        int pick = Math.abs(random.nextInt() % game.floors[this.floor].entryNodes.length);
                        destination = game.floors[this.floor].entryNodes[pick];
                        GameScreen.stage = 420;
                    } else if (this.role == 1 && cell.fixture.slotLayer == 0) {
                        GameScreen.stage = 430;
                        destination = cell.routePoints[0];
                        GameScreen.stage = 440;
                    } else if (cell.fixture.kind == 62) {
                        GameScreen.stage = 450;
                        // profile.kind 0 uses the first entrance of a kind 62 cell, and any
                        // other variant uses the second.
                        destination = this.profile.kind == 0 ? cell.routePoints[0] : cell.routePoints[1];
                        GameScreen.stage = 460;
                    } else if (cell.fixture.kind == 27) {
                        GameScreen.stage = 470;
                        destination = cell.routePoints[0];
                        GameScreen.stage = 480;
                    } else {
                        GameScreen.stage = 490;
                        int pick = Math.abs(random.nextInt() % cell.routePoints.length);
                        destination = cell.routePoints[pick];
                        GameScreen.stage = 500;
                    }
                } else {
                    GameScreen.stage = 370;
                    // slotFor(this) gives each unit its own slot in the cell; a slot with no
                    // links falls back to the first entrance.
                    int slotIndex = cell.slotFor(this);
                    RouteNode slot = cell.nodes[slotIndex];
                    destination = slot.edges.length == 0 ? cell.routePoints[0] : slot;
                    GameScreen.stage = 380;
                }
            } else {
                GameScreen.stage = 510;
                // special is 1 for kinds 21, 22 and 23, which never take the lift. A failCount
                // from 1 to 99 has the same effect, so a unit that has already failed uses the
                // stairs.
                int special = cell.fixture.kind != 21 && cell.fixture.kind != 23 && cell.fixture.kind != 22 ? 0 : 1;
                GameScreen.stage = 520;
                int avoidLift = this.failCount < 100 && this.failCount > 0 ? 1 : special;
                GameScreen.stage = 530;
                // The lift is considered only when it exists, nothing else is queued and the
                // elevator's occupants plus riders fit its capacity: 3 plus 2 against capacity 5
                // qualifies, 6 does not. Even then nextInt is negative about half the time, which
                // still sends the unit to the stairs.
                int liftRoll = game.lift != null && this.targetQueue.size() == 0 && avoidLift == 0
                        && game.floors[this.floor].elevator.customerCount() + game.lift.riders.size() <= game.floors[this.floor].elevator.fixture.capacity ? random.nextInt() : -1;
                GameScreen.stage = 540;
                if (liftRoll < 0) {
                    GameScreen.stage = 550;
                    if (cell != cell.room.stairs) {
                        // A target that is its own floor's stairs is not pushed.
                        this.targetQueue.addElement(cell);
                    }
                    // Going down uses this floor's downExit and going up its upExit; either way
                    // this floor's stairs cell becomes the target.
                    if (this.floor > cell.room.index) {
                        destination = game.floors[this.floor].downExit;
                        for (int level = cell.room.index; level > this.floor; level++) {
                            this.targetQueue.addElement(game.floors[level].stairs);
                        }
                    } else {
                        destination = game.floors[this.floor].upExit;
                        for (int level = cell.room.index; level < this.floor; level--) {
                            this.targetQueue.addElement(game.floors[level].stairs);
                        }
                    }
                    cell = game.floors[this.floor].stairs;
                    GameScreen.stage = 560;
                } else {
                    GameScreen.stage = 570;
                    // The final cell is queued, and this floor's elevator becomes the target,
                    // approached through its first entrance.
                    this.targetQueue.addElement(cell);
                    cell = game.floors[this.floor].elevator;
                    destination = game.floors[this.floor].elevator.routePoints[0];
                    GameScreen.stage = 580;
                }
            }
            GameScreen.stage = 590;
            // A null node from any branch counts as one failure.
            if (destination == null) {
                this.failCount++;
                GameScreen.stage = 600;
                return false;
            }
            GameScreen.stage = 610;
            // The unit already stands on the chosen node, so no walk is needed; depending on
            // the cell it enters the cell, takes the stairs or leaves.
            if (this.current == destination) {
                GameScreen.stage = 620;
                if (cell == game.floors[this.floor].entrance) {
                    GameScreen.stage = 630;
                    // Reaching the entrance while on duty ends the duty: role 1 calls
                    // exitBuilding, and other modes clear onDuty, clear commands and take status 7. An
                    // off-duty unit falls through to findPath.
                    if (this.onDuty) {
                        clearCommands();
                        if (this.role == 1) {
                            exitBuilding();
                        } else {
                            this.onDuty = false;
                            clearCommands();
                            enqueue(7);
                            appendCommand(1, this.profile.getLevelValue());
                        }
                        GameScreen.stage = 640;
                        return true;
                    }
                    GameScreen.stage = 650;
                } else {
                    // Already standing at the elevator's entrance counts as a failure rather than
                    // entering it.
                    if (cell == game.floors[this.floor].elevator) {
                        this.failCount++;
                        GameScreen.stage = 660;
                        return false;
                    }
                    if (cell != game.floors[this.floor].stairs) {
                        GameScreen.stage = 890;
                        this.activeTarget = cell;
                        this.goalNode = destination;
                        clearCommands();
                        queueVisit(cell, destination);
                        GameScreen.stage = 900;
                        return true;
                    }
                    GameScreen.stage = 670;
                    // Type 5 points lead to stepForward and type 6 points to stepBack; any
                    // other node at the stairs is a failure.
                    if (this.current.kind == 5) {
                        GameScreen.stage = 680;
                        if (this.targetQueue.size() <= 0) {
                            GameScreen.stage = 710;
                            // With nothing queued, the unit must stand exactly on the point before
                            // climbing; otherwise it is walked onto it first and the call still
                            // reports true. It enters the stairs only if targetQueue is still empty
                            // after stepForward.
                            if (this.current.x == this.posX && this.current.y == this.posY) {
                                GameScreen.stage = 730;
                                clearCommands();
                                stepForward();
                                if (this.targetQueue.size() == 0) {
                                    this.activeTarget = null;
                                    queueVisit(cell, this.current);
                                    GameScreen.stage = 740;
                                    return true;
                                }
                                GameScreen.stage = 750;
                            } else {
                                GameScreen.stage = 720;
                                insertCommand(14, this.current.x, this.current.y, this.profile.getLevelValue(), 0);
                            }
                            GameScreen.stage = 760;
                            return true;
                        }
                        GameScreen.stage = 690;
                        // With a queued goal above this floor, the unit climbs and enters the
                        // stairs cell at once; a goal that is not above falls through to findPath.
                        if (((Cell) this.targetQueue.firstElement()).room.index > this.floor) {
                            stepForward();
                            clearCommands();
                            queueVisit(cell, this.current);
                            GameScreen.stage = 700;
                            return true;
                        }
                    } else {
                        if (this.current.kind != 6) {
                            GameScreen.stage = 880;
                            this.failCount++;
                            return false;
                        }
                        GameScreen.stage = 770;
                        if (this.targetQueue.size() <= 0) {
                            GameScreen.stage = 810;
                            if (this.current.x == this.posX && this.current.y == this.posY) {
                                GameScreen.stage = 830;
                                clearCommands();
                                stepBack();
                                if (this.targetQueue.size() == 0) {
                                    this.activeTarget = null;
                                    queueVisit(cell, this.current);
                                    GameScreen.stage = 840;
                                    return true;
                                }
                                GameScreen.stage = 860;
                            } else {
                                GameScreen.stage = 820;
                                insertCommand(14, this.current.x, this.current.y, this.profile.getLevelValue(), 0);
                            }
                            GameScreen.stage = 870;
                            return true;
                        }
                        GameScreen.stage = 780;
                        // Mirror of the upward case: only a queued goal below this floor triggers
                        // stepBack.
                        if (((Cell) this.targetQueue.firstElement()).room.index < this.floor) {
                            stepBack();
                            clearCommands();
                            queueVisit(cell, this.current);
                            GameScreen.stage = 790;
                            return true;
                        }
                        GameScreen.stage = 800;
                    }
                }
                GameScreen.stage = 910;
            }
            GameScreen.stage = 920;
            // The search always starts from current, including when the checks above fell
            // through while the unit already stands on the destination.
            boolean pathFound = findRoute(this.current, destination);
            GameScreen.stage = 930;
            if (pathFound) {
                GameScreen.stage = 940;
                // visited is recorded only once a path exists, so an unreachable visitOnce cell
                // can be tried again later.
                if (this.role == 0 && cell.fixture.locked) {
                    this.visited.addElement(cell);
                }
                GameScreen.stage = 950;
                this.activeTarget = cell;
                setState(2);
                clearCommands();
                int levelValue = this.profile.getLevelValue();
                // A kind 20 target raises the parameter to at least 460: a level value of 300
                // becomes 460, and 500 stays 500.
                appendCommand(1, this.activeTarget.fixture.kind == 20 && levelValue < 460 ? 460 : levelValue);
                // The indexOf check keeps the unit from being added twice to the cell's occupants.
                if (this.role == 1 && (cell.fixture.kind == 36 || cell.fixture.kind == 37 || cell.fixture.kind == 38) && cell.occupants.indexOf(this) == -1) {
                    cell.occupants.addElement(this);
                }
                GameScreen.stage = 960;
            } else {
                GameScreen.stage = 970;
                // On failure, role 1 defers to returnToPath. For role 0 and types 36 to 38, the
                // unit leaves occupants and drops activeTarget and targetQueue; in states 10, 11, 23, 24
                // or 27 it also clears requests and sets heldItem to -1.
                if (this.role == 1) {
                    this.activeTarget = cell;
                    returnToPath();
                } else if (this.role == 0) {
                    this.activeTarget = cell;
                    if (this.activeTarget != null && this.activeTarget.fixture != null && (this.activeTarget.fixture.kind == 36 || this.activeTarget.fixture.kind == 37 || this.activeTarget.fixture.kind == 38)) {
                        if (this.state == 10 || this.state == 11 || this.state == 23 || this.state == 24 || this.state == 27) {
                            this.cargo.removeAllElements();
                            this.heldItem = -1;
                        }
                        this.activeTarget.occupants.removeElement(this);
                        this.activeTarget = null;
                        this.targetQueue.removeAllElements();
                    }
                }
                GameScreen.stage = 980;
                // While failCount is below 5, a failed search only counts and returns false. Once
                // it has reached 5, the unit stops with action 16 and the call returns true.
                if (this.failCount < 5) {
                    this.failCount++;
                    GameScreen.stage = 990;
                    return false;
                }
                clearCommands();
                setState(16);
                GameScreen.stage = 1000;
            }
            GameScreen.stage = 1010;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            reset();
            return true;
        }
    }

/*
 * Advances one unit by one game tick. update applies global guards, bumps the per-state counter
 * stateTicks and the long counter sameStateTicks, then branches on role (0 to 4) and on state, usually
 * ending with runScript. Units cooperate through a shared Cell in activeTarget: a mode-0 unit
 * steps through states 10, 11 and 12 and moves the Cell's occupants to states 8, 9 and 14, while
 * occupants in states 8 and 14 clear that unit's paused pause. All units share the static game
 * and random; late-hour checks reset long-running units, and each unit is copied onto any
 * follower.
 *
 * Instances read and write each other's fields directly, including private ones such as paused
 * as well as the public state, stateTicks and facing, which Java allows between instances of one class.
 */
   /**
    * Values compared against mode in states 5, 6, 36 and 38 to pick an extra overlay or a
    * different draw routine; they are not final, so they are ordinary mutable statics.
    *
    * Values for the mode field, chosen by the chatter logic in states 36 and 38; MODE_THREE also
    * triggers the facing spin after runScript in mode 4.
    */
   private static int MODE_NONE = 0;
   private static int MODE_ONE = 1;
   private static int MODE_TWO = 2;
   /**
    * Divided by target.speed in state 11 to space the rising cargo icons, e.g. speed 1.5 starts a
    * new icon every 20 ticks.
    *
    * Base tick count divided by the Cell's rate to get the delivery interval in state 11; with its
    * initial 30 and the rate capped at 30 when state 11 is entered, that interval comes out at 1
    * or more.
    */
   public static int baseInterval = 30;
   /**
    * Divided by target.speed in state 11 to extend how long a finished icon stays at the top.
    *
    * Divided by the Cell's rate and added to the end-of-unloading deadline in state 11; at rate 10
    * it adds 2 ticks, at rate 4 it adds 5.
    */
   private static int iconHold = 20;
   private static int RISE_HEIGHT = 16;
   /**
    * Amount taken from the Cell in the latest loading round of state 13; set to 0 when loading
    * stops because the Cell is full or has nothing left.
    */
   public int lastLoad;
   /**
    * Service length in ticks, computed on the first tick of state 20 and compared with stateTicks on
    * later ticks; also copied into the Cell's serviceDuration.
    */
   public int duration;
   /**
    * Pause flag: while true, update returns right after the state-17 guard, so neither stateTicks nor
    * sameStateTicks advances. A mode-0 unit sets it on itself when its Cell is not ready; occupants
    * clear it through frontUnit() in states 8 and 14.
    */
   public boolean paused;
   /**
    * Read only in the bubble branch, where state 21 uses it instead of t as the elapsed time.
    *
    * Ticks spent in state 21; after more than 2000 the unit picks an item and the counter restarts
    * at 0.
    */
   private int idleCount;
   private int phase;
   /**
    * Long tick counter that drives the late-hour resets: past 2400 (or 4800 for a mode-0 unit
    * whose Cell's fixture.kind is 24) the unit is reset and sameStateTicks goes back to 0.
    */
   private int sameStateTicks;
   /**
    * Receives this unit's state, stateTicks, target, floor, facing, active flag and position at the end
    * of every update that gets that far.
    */
   public Unit follower;
   /**
    * Saved in modes 0 and 1 as one packed int per cell.
    *
    * Cells with visitOnce that this unit set out for while role was 0; checked so that neither
    * they nor same-typed cells of nonzero category are picked again.
    */
   public Vector visited = new Vector<>();

   /**
    * Meant to run once per tick per unit. The early returns (paused, led, or an inactive finished
    * mode-1 unit) also skip the late-hour reset and the follower copy at the end.
    */
   public final void update() {
      // GameScreen.stage and section are only written in this method, never read, so they
      // record how far the tick got without changing which branch runs; each mode sets its own
      // section value.
      GameScreen.section = 1100;
      GameScreen.stage = 10;
      // Runs before the pause check, so a mode-3 unit in state 17 is returned to state 0, with
      // commands and orders dropped, as soon as flags[49] is 0, even while paused is set.
      if (this.role == 3 && game.state.values[49] == 0 && this.state == 17) {
         this.clearCommands();
         this.cancelOrders();
         this.setState(0);
      }

      if (this.paused) {
         return;
      }

      GameScreen.stage = 20;
      if (this.leader != null) {
         return;
      }

      GameScreen.stage = 30;
      // Wraps to 0 instead of overflowing: at Integer.MAX_VALUE - 1 the sum is MAX_VALUE and the
      // remainder is 0.
      this.stateTicks = (this.stateTicks + 1) % Integer.MAX_VALUE;
      this.sameStateTicks = (this.sameStateTicks + 1) % Integer.MAX_VALUE;
      this.tickEffect(true);
      GameScreen.stage = 40;
      this.tickBalloon(true);
      GameScreen.stage = 50;
      // Whole hours of game time, for example 80000 seconds gives 22; used only by the late-hour
      // resets after the mode logic.
      int hour = game.secondsOfDay() / 3600;
      // Mode 2 has no state logic of its own and only runs the script.
      if (this.role == 2) {
         GameScreen.stage = 60;
         GameScreen.section = 1200;
         GameScreen.stage = 10;
         this.runScript();
         GameScreen.stage = 20;
         GameScreen.stage = 70;
      } else if (this.role == 1) {
         GameScreen.stage = 80;
         if (!this.active && this.finished) {
            return;
         }

         GameScreen.section = 1500;
         GameScreen.stage = 10;
         // Branches that break out of this block skip runScript for the tick but still reach the
         // late-hour reset below.
         states: {
            // Faces 2 for Cell kinds 0 and 1 and 1 for every other kind.
            if (this.state == 7) {
               GameScreen.stage = 20;
               if (this.activeTarget.kind != 0 && this.activeTarget.kind != 1) {
                  this.facing = 1;
               } else {
                  this.facing = 2;
               }

               GameScreen.stage = 30;
               // On stateTicks 1, a lone occupant of a Cell with more than one waypoint that is not
               // standing on the first waypoint walks there instead of running its script: state
               // 2, an insertCommand to the waypoint, then commands 15 and 16. The position test
               // truncates posX and posY to grid cells.
               if (this.stateTicks == 1 && this.activeTarget.occupants.size() == 1 && this.activeTarget.nodes.length > 1 && ((int)this.posX != this.activeTarget.nodes[0].x || (int)this.posY != this.activeTarget.nodes[0].y)) {
                  this.setState(2);
                  this.insertCommand(14, this.activeTarget.nodes[0].x, this.activeTarget.nodes[0].y, this.profile.getLevelValue(), 0);
                  this.enqueue(15, 2, 0, 1);
                  this.enqueue2(16, 8, 2);
               } else {
                  GameScreen.stage = 40;
                  // With nothing counted at the Cell, the occupant goes straight to state 14,
                  // where it may leave.
                  if (this.activeTarget.customersWaiting() == 0) {
                     this.setState(14);
                  }

                  GameScreen.stage = 50;
                  GameScreen.stage = 290;
                  this.runScript();
                  GameScreen.stage = 300;
               }
            } else if (this.state == 8) {
               // Clears the front unit's pause flag so the mode-0 unit resumes its own state
               // machine; without this it would stay frozen at the top of update.
               if (this.activeTarget.customersWaiting() != 0) {
                  this.activeTarget.frontUnit().paused = false;
               }

               GameScreen.stage = 290;
               this.runScript();
               GameScreen.stage = 300;
            } else if (this.state == 9) {
               GameScreen.stage = 60;
               if (this.stateTicks == 1) {
                  int waiting = this.activeTarget.countFor(this);
                  if (game.currentFloor == this.floor && waiting == 0) {
                     game.playEvent(10);
                  }
               } else {
                  // Speed grows with the Cell's rate but never drops below 1, so the thresholds
                  // are reached within 10 and 20 ticks. Example: rate 12 gives speed 2; progress
                  // reaches 10 at stateTicks 5 and 20 at stateTicks 10, so random showBalloon rolls happen on
                  // counts 5 to 9 and the unit moves to state 14 from stateTicks 10.
                  float speed = this.activeTarget.rate / 6.0F;
                  if (speed < 1.0F) {
                     speed = 1.0F;
                  }

                  int progress = (int)(speed * this.stateTicks);
                  if (progress >= 10) {
                     if (progress < 20) {
                        // Only a unit whose balloonId is -1 gets the random range, about half the
                        // time per tick, since nextInt() % 2 is 0 for every even value, negative
                        // or not.
                        if (this.balloonId == -1 && random.nextInt() % 2 == 0) {
                           int index = Math.abs(random.nextInt()) % GameState.defaultIds.length;
                           this.showBalloon(GameState.defaultIds[index], 15, 5);
                        }
                     } else {
                        this.setState(14);
                     }
                  }
               }

               GameScreen.stage = 70;
               GameScreen.stage = 290;
               this.runScript();
               GameScreen.stage = 300;
            } else if (this.state == 13) {
               GameScreen.stage = 80;
               // On stateTicks 0 or 1 an empty Cell (remaining at most 0) is entered at once and the
               // unit leaves with state 1 and command 25; otherwise it faces by Cell kind (0 for
               // kinds 0 and 1, 3 for others) and the Cell takes stance 13.
               if (this.stateTicks <= 1) {
                  if (this.activeTarget.remaining <= 0) {
                     this.activeTarget.enter(this);
                     this.setState(1);
                     this.enqueue(25);
                     break states;
                  }

                  if (this.activeTarget.kind != 0 && this.activeTarget.kind != 1) {
                     this.facing = 3;
                  } else {
                     this.facing = 0;
                  }

                  this.activeTarget.setStance(13);
               } else if (this.stateTicks >= 24 && (this.stateTicks - 24) % 22 == 0) {
                  // Stops loading, with lastLoad reset to 0, once the Cell has nothing left to give or
                  // is already filled to capacity.
                  if (this.activeTarget.remaining <= 0 || this.activeTarget.filled == this.activeTarget.capacity) {
                     this.lastLoad = 0;
                     this.activeTarget.enter(this);
                     this.activeTarget.setStance(0);
                     this.setState(1);
                     this.enqueue(25);
                     break states;
                  }

                  if (this.activeTarget.filled != this.activeTarget.capacity) {
                     // Load per round is statA / 10 + 1, cut to the room left and then to what
                     // remains. Example: a total of 45 gives 5; with filled 8 of capacity 10 it
                     // drops to 2; with remaining 1 it drops to 1, and lastLoad holds that 1.
                     int amount = this.profile.getTotalStatA() / 10 + 1;
                     if (this.activeTarget.filled + amount > this.activeTarget.capacity) {
                        amount = this.activeTarget.capacity - this.activeTarget.filled;
                     }

                     if (this.activeTarget.remaining - amount < 0) {
                        amount = this.activeTarget.remaining;
                     }

                     this.activeTarget.spend(amount);
                     this.activeTarget.filled += amount;
                     this.lastLoad = amount;
                  }
               }

               GameScreen.stage = 90;
               GameScreen.stage = 290;
               this.runScript();
               GameScreen.stage = 300;
            } else if (this.state == 16) {
               GameScreen.stage = 100;
               // Handled identically in modes 0 and 1: pick a target, then run the script.
               this.returnToPath();
               GameScreen.stage = 110;
               GameScreen.stage = 290;
               this.runScript();
               GameScreen.stage = 300;
            } else {
               if (this.state == 14) {
                  GameScreen.stage = 120;
                  // drop inactive units from every lane, counting every entry looked at
                  int checked = 0;
                  // Walks each lane backwards so removeElementAt does not shift entries not yet
                  // visited. checked counts every entry looked at, removed or not, so it is 0 only
                  // when all lanes were empty to begin with.
                  for (int lane = 0; lane < this.activeTarget.lanes.length; ++lane) {
                     Vector queue = this.activeTarget.lanes[lane];
                     for (int index = queue.size() - 1; index >= 0; --index) {
                        if (!((Unit)queue.elementAt(index)).active) {
                           queue.removeElementAt(index);
                        }

                        ++checked;
                     }
                  }

                  int waiting = this.activeTarget.countFor(this);
                  GameScreen.stage = 130;
                  // With empty lanes the occupant leaves (Cell stance 0, removed from occupants,
                  // state 1, command 25, target cleared) when countFor is non-zero, or when it has
                  // at most one occupant and an empty waitingQueue; otherwise it stays in state
                  // 14.
                  if (checked == 0) {
                     if (waiting != 0 || this.activeTarget.occupants.size() <= 1 && this.activeTarget.queue.size() <= 0) {
                        this.activeTarget.setStance(0);
                        this.activeTarget.occupants.removeElement(this);
                        this.setState(1);
                        this.enqueue(25);
                        this.activeTarget = null;
                     }
                  } else if (waiting == 0) {
                     // When lanes held entries and countFor is 0, a paused front unit is released
                     // and this occupant follows its phase: front state 10 gives 7, 11 gives 8 and
                     // 12 gives 9, with stateTicks restarted at 0. Any other front state leaves this
                     // unit in state 14 but still skips runScript this tick.
                     Unit front = this.activeTarget.frontUnit();
                     if (front != null && front.paused) {
                        front.paused = false;
                        this.stateTicks = 0;
                        if (front.state == 10) {
                           this.setState(7);
                           break states;
                        }

                        if (front.state == 11) {
                           this.setState(8);
                           break states;
                        }

                        if (front.state == 12) {
                           this.setState(9);
                        }

                        break states;
                     }
                  }

                  GameScreen.stage = 140;
               } else if (this.state == 20) {
                  GameScreen.stage = 150;
                  if (this.stateTicks == 1) {
                     GameScreen.stage = 160;
                     this.activeTarget.setStance(7);
                     int level = this.activeTarget.computeLevel();
                     int rate = game.customerRates[this.activeTarget.customer.kind] / 10;
                     // Service time is level * 100 / rate, where rate is the customer kind's entry
                     // divided by 10 and floored at 30. Example: level 6 with an entry of 450
                     // gives 600 / 45 = 13 ticks; an entry of 200 gives 20, raised to 30, so 600 /
                     // 30 = 20 ticks.
                     this.duration = level * 100 / (rate < 30 ? 30 : rate);
                     this.activeTarget.serviceDuration = this.duration;
                     GameScreen.stage = 170;
                  } else {
                     // Waits until stateTicks passes duration; breaking out also skips runScript on
                     // these ticks.
                     if (this.stateTicks <= this.duration) {
                        break states;
                     }

                     GameScreen.stage = 180;
                     // Refills the Cell (filled to capacity, remaining to 30) only when it is
                     // neither closed nor reserved and its stop detail is not in mode 1; a missing
                     // stop or detail counts as not mode 1.
                     if (this.activeTarget.status != 16 && this.activeTarget.reserved.size() == 0 && (this.activeTarget.product == null || this.activeTarget.product.maker == null || this.activeTarget.product.maker.status != 1)) {
                        this.activeTarget.filled = this.activeTarget.capacity;
                        this.activeTarget.remaining = 30;
                     }

                     // Queues the way out: commands that return to the current node, then command
                     // 25. Event 90 is posted only when fixture.level is 0 and the Cell is not
                     // reserved, carrying customer kind, Cell index, floor and this unit's group
                     // index.
                     this.activeTarget.enter(this);
                     this.appendCommand(16, 2);
                     this.appendCommand(14, this.current.x, this.current.y, this.profile.getLevelValue());
                     this.appendCommand(16, 1);
                     this.enqueue(25);
                     if (this.activeTarget.fixture.level == 0 && this.activeTarget.reserved.size() == 0) {
                        game.queueWindow(90, null, new int[]{this.activeTarget.customer.kind, this.activeTarget.index, this.activeTarget.room.index, game.indexOfUnit(this)});
                     }

                     this.activeTarget.setStance(0);
                     this.activeTarget.showBalloon(0, Integer.MAX_VALUE, 26);
                     this.activeTarget.setServing(true);
                     game.floors[this.floor].setActive(true);
                     GameScreen.stage = 190;
                  }

                  GameScreen.stage = 200;
               } else if (this.state == 21) {
                  GameScreen.stage = 210;
                  this.idleCount = (this.idleCount + 1) % Integer.MAX_VALUE;
                  if (this.idleCount > 2000) {
                     GameScreen.stage = 220;
                     // Requires at least one job in profile.jobs, since an empty list would make this
                     // modulo throw ArithmeticException. The search starts at a random job and
                     // tries each job once, wrapping around.
                     int jobIndex = Math.abs(random.nextInt()) % this.profile.jobs.size();
                     GameScreen.stage = 230;
                     int foundItem = Integer.MAX_VALUE;
                     int lastAvailable = Integer.MAX_VALUE;
                     int rolledItem = Integer.MAX_VALUE;

                     // Per job, a weighted roll picks an item slot: weights 3 and 7 give total 10,
                     // so rolls 0..2 pick slot 0 and 3..9 slot 1. An available item becomes
                     // foundItem; otherwise a percentage roll against chances[slot] may make it
                     // rolledItem. A failed chance roll does not stop the scan, and since
                     // cumulative only grows, every later slot also passes the roll test and is
                     // tried in turn. Jobs whose weights total 0 are skipped.
                     for (int tries = 0; tries < this.profile.jobs.size(); ++tries) {
                        Talent config = ((Assignment)this.profile.jobs.elementAt(jobIndex)).talent;
                        int totalWeight = 0;
                        for (int slot = 0; slot < config.itemIds.length; ++slot) {
                           totalWeight += config.weights[slot];
                        }

                        if (totalWeight != 0) {
                           int roll = Math.abs(random.nextInt()) % totalWeight;
                           int cumulative = 0;

                           for (int slot = 0; slot < config.itemIds.length; ++slot) {
                              int itemId = config.itemIds[slot];
                              if (game.items[itemId].enabled) {
                                 lastAvailable = itemId;
                              }

                              if (roll < config.weights[slot] + cumulative) {
                                 if (game.items[itemId].enabled) {
                                    foundItem = config.itemIds[slot];
                                    break;
                                 }

                                 if (Math.abs(random.nextInt()) % 100 < config.chances[slot]) {
                                    rolledItem = itemId;
                                    break;
                                 }
                              }

                              cumulative += config.weights[slot];
                           }
                        }

                        if (foundItem != Integer.MAX_VALUE || rolledItem != Integer.MAX_VALUE) {
                           break;
                        }

                        // Moves to the next job cyclically; adding size before the modulo keeps
                        // the result non-negative.
                        jobIndex = (jobIndex + 1 + this.profile.jobs.size()) % this.profile.jobs.size();
                     }

                     GameScreen.stage = 240;
                     if (foundItem == Integer.MAX_VALUE || rolledItem == Integer.MAX_VALUE) {
                        foundItem = lastAvailable;
                     }

                     // A rolled item sends the unit to state 35 with command 21 at the dispenser's
                     // cost, then appendCommand(0, 54) and appendCommand(27, item); otherwise the Cell goes to
                     // stance 0, a found item gets appendCommand(28, item), and the unit leaves with
                     // commands 11 and 25 in state 1.
                     if (rolledItem != Integer.MAX_VALUE) {
                        this.setState(35);
                        this.enqueue(21, 3, game.items[rolledItem].limit);
                        this.appendCommand(0, 54);
                        this.appendCommand(27, rolledItem);
                     } else {
                        if (foundItem != Integer.MAX_VALUE) {
                           this.activeTarget.setStance(0);
                           this.appendCommand(28, foundItem);
                        }

                        this.enqueue(11);
                        this.enqueue(25);
                        this.setState(1);
                     }

                     this.idleCount = 0;
                     GameScreen.stage = 250;
                  }

                  GameScreen.stage = 260;
               } else if (this.state == 35) {
                  GameScreen.stage = 270;
                  // Leaves once stateTicks passes 54, the same number queued with appendCommand(0, 54) when
                  // state 35 was entered.
                  if (this.stateTicks > 54) {
                     this.activeTarget.setStance(0);
                     this.enqueue(11);
                     this.enqueue(25);
                     this.setState(1);
                  }

                  GameScreen.stage = 280;
               }

               GameScreen.stage = 290;
               this.runScript();
               GameScreen.stage = 300;
            }
         }

         GameScreen.stage = 90;
         // Mode-1 late reset needs hour 22 or later, sameStateTicks over 2400 and game.activeCount at
         // most 0.
         if (hour >= 22 && this.sameStateTicks > 2400 && game.activeVisitorCount <= 0) {
            this.reset();
            this.sameStateTicks = 0;
         }
      } else if (this.role == 0) {
         GameScreen.stage = 100;
         GameScreen.section = 1400;
         GameScreen.stage = 10;
         // As in mode 1, branches that break out of this block skip runScript for the tick but
         // still reach the late-hour reset.
         states: {
            if (this.state != 0) {
               if (this.state == 1) {
                  // A unit in state 1 whose Cell is no longer free gives the Cell stance 11, drops
                  // its queue and orders and re-queues command 3; the script only runs while the
                  // Cell is free or absent.
                  if (this.activeTarget != null && !this.activeTarget.isFree()) {
                     this.activeTarget.setStance(11);
                     this.clearCommands();
                     this.cancelOrders();
                     this.enqueue(3);
                  } else {
                     GameScreen.stage = 200;
                     this.runScript();
                     GameScreen.stage = 210;
                  }
               } else if (this.state == 10) {
                  GameScreen.stage = 20;
                  if (this.stateTicks <= 1) {
                     if (this.activeTarget == null) {
                        break states;
                     }

                     this.activeTarget.tick();
                     // Sets flag 13 once when balloonTime is over 500; flags[77] records that it has
                     // been set.
                     if (this.balloonTime > 500 && game.state.values[77] == 0) {
                        game.setFlag(13);
                        game.state.values[77] = 1;
                     }
                  } else {
                     // Same speed formula as state 9. Once progress reaches 10, a Cell with no
                     // occupants pauses this unit (paused, stateTicks 0) and skips runScript;
                     // otherwise the Cell gets stance 6, this unit moves to state 11 and every
                     // occupant the Cell contains goes to state 8.
                     float speed = this.activeTarget.rate / 6.0F;
                     if (speed < 1.0F) {
                        speed = 1.0F;
                     }

                     if ((int)(speed * this.stateTicks) >= 10) {
                        if (this.activeTarget.occupants.size() == 0) {
                           this.paused = true;
                           this.stateTicks = 0;
                           break states;
                        }

                        this.activeTarget.setStance(6);
                        this.activeTarget.tick();
                        // Capping the rate at 30 keeps the state-11 interval, baseInterval / rate,
                        // at 1 or more with baseInterval at its initial 30.
                        if (this.activeTarget.rate > 30.0F) {
                           this.activeTarget.rate = 30;
                        }

                        this.setState(11);

                        for (int index = 0; index < this.activeTarget.occupants.size(); ++index) {
                           Unit occupant = (Unit)this.activeTarget.occupants.elementAt(index);
                           if (this.activeTarget.contains(occupant)) {
                              occupant.setState(8);
                           }
                        }
                     }
                  }

                  GameScreen.stage = 30;
                  GameScreen.stage = 200;
                  this.runScript();
                  GameScreen.stage = 210;
               } else if (this.state == 11) {
                  GameScreen.stage = 40;
                  // Ticks between deliveries. Example: rate 10 gives 30 / 10 = 3.
                  int interval = (int)((float)baseInterval / this.activeTarget.rate);
                  if (this.cargo.size() > 0) {
                     // Delivery ticks are counts 1, 1 + interval, 1 + 2 * interval and so on. With
                     // no occupants, or a first occupant not in state 7, 8 or 14, the unit pauses
                     // and decrements stateTicks, so after release the same delivery tick comes round
                     // again, because update does not advance stateTicks while paused.
                     if ((this.stateTicks - 1) % interval == 0) {
                        if (this.activeTarget.occupants.size() == 0) {
                           this.paused = true;
                           --this.stateTicks;
                           break states;
                        }

                        Unit first = (Unit)this.activeTarget.occupants.firstElement();
                        if (first.state != 8 && first.state != 14 && first.state != 7) {
                           this.paused = true;
                           --this.stateTicks;
                           break states;
                        }

                        // Maps the tick to a request index: with interval 3, counts 1, 4, 7 give
                        // 0, 1, 2. With interval 1, stateTicks / interval would start at 1, so stateTicks -
                        // 1 is used instead. The tick after the last request (step equal to cargo
                        // size) only copies the Cell's running totals to its shown ones.
                        int step = this.stateTicks / interval;
                        if (interval == 1) {
                           step = this.stateTicks - 1;
                        }

                        if (step >= 0) {
                           if (step < this.cargo.size()) {
                              Purchase request = (Purchase)this.cargo.elementAt(step);
                              int riders = request.amount;
                              // Example: amount 3 and price 5 give 3 riders and a fare of 15;
                              // if the occupants' strength totals 1700 or more it becomes 120 and
                              // flag 165 is set once.
                              int fare = request.price * request.amount;
                              int totalStrength = 0;

                              for (int index = 0; index < this.activeTarget.occupants.size(); ++index) {
                                 totalStrength += ((Unit)this.activeTarget.occupants.elementAt(index)).profile.getTotalStatA();
                              }

                              if (totalStrength >= 1700) {
                                 fare *= 8;
                                 if (!game.hasFlag(165)) {
                                    game.setFlag(165);
                                 }
                              }

                              // The price bonus is a percentage of the fare, rounded down to a
                              // multiple of 100 by the integer divisions. Example: at 20 percent a
                              // fare of 120 gains 24, then 24 / 100 * 100 = 0; a fare of 1000
                              // gains 200, which stays 200. The same income goes to both addIncome
                              // and addSpending, and values[40] must be a valid index into
                              // priceChangePercents.
                              int income = fare + GameState.priceChangePercents[game.state.values[40]] * fare / 100 / 100 * 100;
                              this.activeTarget.addGuests(riders);
                              this.activeTarget.addSales(income);
                              game.addIncome(1, income);
                              game.addSpending(income);
                              game.addCustomers(riders);
                              request.product.addSales(riders);
                              Cell matching = null;

                              // Finds the first pending Cell sharing the request's stop; if none
                              // matches, no delivery is recorded.
                              for (int index = 0; index < this.pendingActions.size(); ++index) {
                                 Cell candidate = (Cell)this.pendingActions.elementAt(index);
                                 if (candidate.product == request.product) {
                                    matching = candidate;
                                    break;
                                 }
                              }

                              if (matching != null) {
                                 matching.addPayments(riders, request.price);
                              }

                              // Events play only for the floor that equals game.currentFloor; the
                              // event index follows step and stays at the last of the six from
                              // step 5 on.
                              if (this.floor == game.currentFloor) {
                                 int[] events = new int[]{11, 12, 13, 14, 15, 16};
                                 int eventIndex = step >= events.length ? events.length - 1 : step;
                                 game.playEvent(events[eventIndex]);
                              }
                           } else if (step == this.cargo.size()) {
                              this.activeTarget.shownTotal = this.activeTarget.takings;
                              this.activeTarget.shownCount = this.activeTarget.servedCount;
                           }
                        }
                     }

                     GameScreen.stage = 50;
                     // Unloading ends once stateTicks passes the last delivery tick, (size - 1) *
                     // interval, plus RISE_TICKS, iconHold / rate and 2. Example: 3 requests at
                     // rate 10 end after stateTicks exceeds 6 + RISE_TICKS + 2 + 2.
                     if ((this.cargo.size() - 1) * interval + RISE_TICKS + (int)((float)iconHold / this.activeTarget.rate) + 2 < this.stateTicks) {
                        this.activeTarget.shownTotal = this.activeTarget.takings;
                        this.activeTarget.shownCount = this.activeTarget.servedCount;
                        int chain = 0;

                        // Sums amount * price over all requests and keeps the total in
                        // profile.bestChain when it is at least the stored value. Example: requests
                        // (3, 5) and (2, 4) give 15 + 8 = 23.
                        for (int index = this.cargo.size() - 1; index >= 0; --index) {
                           Purchase request = (Purchase)this.cargo.elementAt(index);
                           chain += request.amount * request.price;
                        }

                        if (chain >= this.profile.bestChain) {
                           this.profile.bestChain = chain;
                        }

                        this.cargo.removeAllElements();
                        this.setState(12);

                        for (int index = 0; index < this.activeTarget.occupants.size(); ++index) {
                           Unit occupant = (Unit)this.activeTarget.occupants.elementAt(index);
                           if (this.activeTarget.contains(occupant)) {
                              occupant.setState(9);
                           }
                        }
                     }

                     GameScreen.stage = 60;
                     GameScreen.stage = 200;
                     this.runScript();
                     GameScreen.stage = 210;
                  } else {
                     // An empty cargo skips unloading entirely: the unit goes straight to state 12
                     // and contained occupants to state 9.
                     this.setState(12);

                     for (int index = 0; index < this.activeTarget.occupants.size(); ++index) {
                        Unit occupant = (Unit)this.activeTarget.occupants.elementAt(index);
                        if (this.activeTarget.contains(occupant)) {
                           occupant.setState(9);
                        }
                     }

                     GameScreen.stage = 200;
                     this.runScript();
                     GameScreen.stage = 210;
                  }
               } else if (this.state == 12) {
                  GameScreen.stage = 70;
                  float speed = this.activeTarget.rate / 6.0F;
                  if (speed < 1.0F) {
                     speed = 1.0F;
                  }

                  int progress = (int)(speed * this.stateTicks);
                  GameScreen.stage = 80;
                  // Since speed is at least 1, stateTicks of 20 or more already gives progress of at
                  // least 20, so the progress tests never hold this back; the branch runs on every
                  // tick from stateTicks 20 while the state stays 12.
                  if (progress >= 10 && progress != 10 && this.stateTicks >= 20) {
                     int levelJ = 0;
                     int levelL = 0;
                     int levelI = 0;
                     int levelK = 0;

                     // Totals the four level values over pending cells that have a fixture;
                     // cells without one add nothing.
                     for (int index = 0; index < this.pendingActions.size(); ++index) {
                        Cell cell = (Cell)this.pendingActions.elementAt(index);
                        if (cell.fixture != null) {
                           levelI += cell.getLevelI();
                           levelJ += cell.getLevelJ();
                           levelK += cell.getLevelK();
                           levelL += cell.getLevelL();
                        }
                     }

                     // Each gap is the summed level minus fatigue (balloonTime / 50) minus the
                     // matching profile stat, clamped to 0..10. Example: level 30, balloonTime 120
                     // (fatigue 2) and stat 15 give 13, clamped to 10; a stat of 35 gives -7,
                     // clamped to 0.
                     int fatigue = this.balloonTime / 50;
                     int gapI = levelI - fatigue - this.profile.getStatI();
                     int gapJ = levelJ - fatigue - this.profile.getStatJ();
                     int gapK = levelK - fatigue - this.profile.getStatK();
                     int gapL = levelL - fatigue - this.profile.getStatL();
                     if (gapI < 0) {
                        gapI = 0;
                     } else if (gapI > 10) {
                        gapI = 10;
                     }

                     if (gapJ < 0) {
                        gapJ = 0;
                     } else if (gapJ > 10) {
                        gapJ = 10;
                     }

                     if (gapK < 0) {
                        gapK = 0;
                     } else if (gapK > 10) {
                        gapK = 10;
                     }

                     if (gapL < 0) {
                        gapL = 0;
                     } else if (gapL > 10) {
                        gapL = 10;
                     }

                     int gapSum = gapK + (gapJ + gapI) + gapL;
                     int skillSum = 0;

                     for (int index = 0; index < this.activeTarget.occupants.size(); ++index) {
                        skillSum += ((Unit)this.activeTarget.occupants.elementAt(index)).profile.getStatM();
                     }

                     // Reward is the four clamped gaps plus each occupant's skill 4 plus 1, so it
                     // is at least 1 whenever those skills are non-negative; it is queued with
                     // addEffect(1, reward, 50).
                     int reward = gapSum + skillSum + 1;
                     if (reward > 0) {
                        this.addEffect(1, reward, 50);
                     }

                     // Releases the Cell: this unit leaves its waitingQueue, the Cell goes to
                     // stance 0 and is reset, and every contained occupant goes to state 14 to
                     // decide whether to leave.
                     this.activeTarget.queue.removeElement(this);
                     this.activeTarget.setStance(0);
                     this.activeTarget.reset();

                     for (int index = 0; index < this.activeTarget.occupants.size(); ++index) {
                        Unit occupant = (Unit)this.activeTarget.occupants.elementAt(index);
                        if (this.activeTarget.contains(occupant)) {
                           occupant.setState(14);
                        }
                     }

                     // before hour 22, one time in three, pick a free cell from the pile to head for next
                     int hourNow = game.secondsOfDay() / 3600;
                     // nextInt() % 3 is 0 for about a third of all ints, negative or not. A picked
                     // cell is used only if it is free and its status is not 16; otherwise the
                     // unit falls back to queueNearestDoor.
                     int chance = random.nextInt() % 3;
                     Cell nextCell;
                     boolean useNext;
                     if (hourNow < 22 && game.destinations[this.floor].size() > 0 && chance == 0) {
                        int pick = Math.abs(random.nextInt()) % game.destinations[this.floor].size();
                        nextCell = (Cell)game.destinations[this.floor].elementAt(pick);
                        useNext = nextCell.isFree() && nextCell.status != 16;
                     } else {
                        nextCell = null;
                        useNext = false;
                     }

                     // The queue after finishing: command 11, waitTicks of 20, then either command
                     // 3 toward the deferred cell or the nearest-unit queue, then command 34.
                     this.enqueue(11, 0);
                     this.waitTicks = 20;
                     if (useNext) {
                        this.targetQueue.addElement(nextCell);
                        this.enqueue(3);
                     } else {
                        this.queueNearestDoor();
                     }

                     this.enqueue(34, 0);
                     int recovering = 0;
                     int period;
                     // Period is 40 when flags[40] is 1 or 3 and 20 for every other value.
                     if (game.state.values[40] != 0) {
                        if (game.state.values[40] == 1) {
                           period = 40;
                        } else if (game.state.values[40] == 3) {
                           period = 40;
                        } else {
                           period = 20;
                        }
                     } else {
                        period = 20;
                     }

                     // On a multiple of period, flags[129] steps one toward a bound set by
                     // flags[40]: up to 20 for 0, up to 10 for 1, down to -10 for 3, down to -20
                     // for 4, toward 0 for any other value; each step adds 1 to flags[81]. Being
                     // at the bound, or at 0 in the last case, sets period to -1, which blocks the
                     // happiness change below; stepping up from below 0 sets recovering.
                     if (game.state.values[81] % period == 0) {
                        if (game.state.values[81] != Integer.MAX_VALUE) {
                           if (game.state.values[40] == 0) {
                              if (game.state.values[129] < 20) {
                                 ++game.state.values[129];
                                 ++game.state.values[81];
                              } else {
                                 period = -1;
                              }
                           } else if (game.state.values[40] == 1) {
                              if (game.state.values[129] < 10) {
                                 ++game.state.values[129];
                                 ++game.state.values[81];
                              } else {
                                 period = -1;
                              }
                           } else if (game.state.values[40] == 3) {
                              if (game.state.values[129] > -10) {
                                 --game.state.values[129];
                                 ++game.state.values[81];
                              } else {
                                 period = -1;
                              }
                           } else if (game.state.values[40] == 4) {
                              if (game.state.values[129] > -20) {
                                 --game.state.values[129];
                                 ++game.state.values[81];
                              } else {
                                 period = -1;
                              }
                           } else if (game.state.values[129] == 0) {
                              period = -1;
                           } else if (game.state.values[129] > 0) {
                              --game.state.values[129];
                              ++game.state.values[81];
                           } else if (game.state.values[129] < 0) {
                              ++game.state.values[129];
                              ++game.state.values[81];
                              recovering = 1;
                           }
                        }

                        // flags[130] follows the same bounds while advancing flags[82]; here a
                        // bound only stops the step, and period becomes -1 only in the toward-zero
                        // case when flags[130] is already 0.
                        if (game.state.values[82] != Integer.MAX_VALUE) {
                           if (game.state.values[40] == 0) {
                              if (game.state.values[130] < 20) {
                                 ++game.state.values[130];
                                 ++game.state.values[82];
                              }
                           } else if (game.state.values[40] == 1) {
                              if (game.state.values[130] < 10) {
                                 ++game.state.values[130];
                                 ++game.state.values[82];
                              }
                           } else if (game.state.values[40] == 3) {
                              if (game.state.values[130] > -10) {
                                 --game.state.values[130];
                                 ++game.state.values[82];
                              }
                           } else if (game.state.values[40] == 4) {
                              if (game.state.values[130] > -20) {
                                 --game.state.values[130];
                                 ++game.state.values[82];
                              }
                           } else if (game.state.values[130] == 0) {
                              period = -1;
                           } else if (game.state.values[130] > 0) {
                              --game.state.values[130];
                              ++game.state.values[82];
                           } else if (game.state.values[130] < 0) {
                              ++game.state.values[130];
                              ++game.state.values[82];
                              recovering = 1;
                           }
                        }

                        // Happiness moves by 10 while flags[81] / period is at most 20: up for
                        // flags[40] values other than 0 and 1, except value 2 with recovering set,
                        // which moves it down; down for 0 and 1. Each value is raised only while
                        // below 950 and lowered only while above 50.
                        if (period != -1 && game.state.values[81] / period <= 20) {
                           if (game.state.values[40] == 2) {
                              if (recovering == 0) {
                                 if (game.getBrand() < 950) {
                                    game.addBrand(10);
                                 }

                                 if (game.getTopicality() < 950) {
                                    game.addTopicality(10);
                                 }
                              } else {
                                 if (game.getBrand() > 50) {
                                    game.removeBrand(10);
                                 }

                                 if (game.getTopicality() > 50) {
                                    game.removeTopicality(10);
                                 }
                              }
                           } else if (game.state.values[40] != 0 && game.state.values[40] != 1) {
                              if (game.getBrand() < 950) {
                                 game.addBrand(10);
                              }

                              if (game.getTopicality() < 950) {
                                 game.addTopicality(10);
                              }
                           } else {
                              if (game.getBrand() > 50) {
                                 game.removeBrand(10);
                              }

                              if (game.getTopicality() > 50) {
                                 game.removeTopicality(10);
                              }
                           }
                        }
                     }
                  }

                  GameScreen.stage = 90;
                  GameScreen.stage = 200;
                  this.runScript();
                  GameScreen.stage = 210;
               } else if (this.state == 16) {
                  GameScreen.stage = 100;
                  this.returnToPath();
                  GameScreen.stage = 110;
                  GameScreen.stage = 200;
                  this.runScript();
                  GameScreen.stage = 210;
               } else if (this.state == 18) {
                  GameScreen.stage = 120;
                  if (this.stateTicks == 1) {
                     GameScreen.stage = 130;
                     Unit partner = null;

                     // Looks for a unit in this floor in state 17 standing on a type-9 node that
                     // has an edge with this unit's current node in either slot; the first match
                     // becomes the partner. With no partner the unit clears its queue, calls
                     // appendCommand(16, 1) and queues command 3.
                     for (int index = 0; index < game.staffByFloor[this.floor].length; ++index) {
                        Unit other = game.staffByFloor[this.floor][index];
                        if (other.state == 17 && other.current.kind == 9) {
                           boolean linked = false;

                           for (int edge = 0; edge < other.current.edges.length; ++edge) {
                              RouteEdge node = other.current.edges[edge];
                              if (node.slots[0] == this.current || node.slots[1] == this.current) {
                                 linked = true;
                                 partner = other;
                                 break;
                              }
                           }

                           if (linked) {
                              break;
                           }
                        }
                     }

                     GameScreen.stage = 140;
                     if (partner == null) {
                        this.clearCommands();
                        this.appendCommand(16, 1);
                        this.enqueue(3);
                     } else {
                        RouteNode here = this.current;
                        RouteNode there = partner.current;
                        int direction = 0;
                        // Direction from grid positions: 0 when the partner has the larger column
                        // and smaller row, 1 larger column and larger row, 2 smaller column and
                        // larger row, 3 smaller column and smaller row; equal columns or rows
                        // leave 0. The partner faces the opposite way: 0 and 2 swap, 1 and 3 swap.
                        if (here.x < there.x && here.y > there.y) {
                           direction = 0;
                        } else if (here.x < there.x && here.y < there.y) {
                           direction = 1;
                        } else if (here.x > there.x && here.y < there.y) {
                           direction = 2;
                        } else if (here.x > there.x && here.y > there.y) {
                           direction = 3;
                        }

                        this.facing = direction;
                        if (direction == 0) {
                           partner.facing = 2;
                        } else if (direction == 2) {
                           partner.facing = 0;
                        } else if (direction == 1) {
                           partner.facing = 3;
                        } else {
                           partner.facing = 1;
                        }

                        // The partner is taken over: queue cleared, state 18, the two lines of a
                        // random rangePairsA row with appendCommand waits of 20 and 60, then appendCommand(16,
                        // 1) and command 25. This unit waits 40 before its own line.
                        partner.clearCommands();
                        partner.setState(18);
                        int pair = Math.abs(random.nextInt()) % GameState.rangePairsA.length;
                        partner.appendCommand(22, GameState.rangePairsA[pair][0], 15, 0);
                        partner.appendCommand(0, 20);
                        partner.appendCommand(22, GameState.rangePairsA[pair][1], 15, 0);
                        partner.appendCommand(0, 60);
                        partner.appendCommand(16, 1);
                        partner.enqueue(25);
                        this.appendCommand(0, 40);
                        // gift is 0..5; gift 0 selects row 1 of rangePairsB, any other value row
                        // 0, and only a positive gift queues command 21 with that amount.
                        int gift = Math.abs(random.nextInt()) % 6 + 0;
                        int set = gift == 0 ? 1 : 0;
                        int line = Math.abs(random.nextInt()) % GameState.rangePairsB[set].length;
                        this.appendCommand(22, GameState.rangePairsB[set][line], 15, 0);
                        this.appendCommand(0, 20);
                        if (gift > 0) {
                           this.enqueue(21, 0, gift);
                        }

                        this.appendCommand(0, 20);
                        this.enqueue(34);
                        this.enqueue(3);
                     }

                     GameScreen.stage = 150;
                  }

                  GameScreen.stage = 160;
                  GameScreen.stage = 200;
                  this.runScript();
                  GameScreen.stage = 210;
               } else if (this.state == 36) {
                  GameScreen.stage = 170;
                  Room room = game.floors[this.floor];
                  GameScreen.stage = 180;
                  // Room status 3 ends the event: range cleared, state 1, one command removed,
                  // then a positive drop bonus is queued, and a positive rollBonus result goes
                  // into slot 2 when a bonus was queued, else slot 0. Status 2 runs random
                  // chatter; any other status clears mode and phase.
                  if (room.phase == 3) {
                     this.showBalloon(-1, -1, -1);
                     this.setState(1);
                     this.removeCommand();
                     int eventIndex = game.floors[this.floor].eventIndex;
                     StageEvent drop = game.stageEvents[eventIndex];
                     int slot = 0;
                     if (drop.bonus > 0) {
                        this.enqueue2(23, drop.bonus, 0);
                        this.enqueue(21, 6, drop.bonus, 1);
                        slot = 2;
                     }

                     int rolled = drop.rollBonus();
                     if (rolled > 0) {
                        this.enqueue(21, 0, rolled, slot);
                     }
                  } else if (room.phase == 2) {
                     // When phase runs out, about one time in 20 the unit plays a random stepIdsG
                     // line with a 0..99 value and takes MODE_TWO for 30 ticks; otherwise MODE_ONE
                     // for 1..20 ticks. phase then counts down once per tick.
                     if (this.phase <= 0) {
                        if (random.nextInt() % 20 == 0) {
                           int value = Math.abs(random.nextInt()) % 100;
                           int index = Math.abs(random.nextInt()) % GameState.stepIdsG.length;
                           this.showBalloon(GameState.stepIdsG[index], 30, value);
                           this.mode = MODE_TWO;
                           this.phase = 30;
                        } else {
                           this.mode = MODE_ONE;
                           this.phase = Math.abs(random.nextInt()) % 20 + 1;
                        }
                     }

                     --this.phase;
                  } else {
                     this.mode = MODE_NONE;
                     this.phase = 0;
                  }

                  GameScreen.stage = 190;
                  GameScreen.stage = 200;
                  this.runScript();
                  GameScreen.stage = 210;
               } else if (this.state != 21 && this.state != 35) {
                  GameScreen.stage = 200;
                  this.runScript();
                  GameScreen.stage = 210;
               } else {
                  // States 21 and 35 have no mode-0 handling: the queue, orders and all node and
                  // target references are cleared and the unit goes to state 16 to pick a new
                  // target.
                  this.clearCommands();
                  this.cancelOrders();
                  this.activeTarget = null;
                  this.nextNode = null;
                  this.goalNode = null;
                  this.current = null;
                  this.setState(16);
               }
            } else {
               GameScreen.stage = 200;
               this.runScript();
               GameScreen.stage = 210;
            }
         }

         GameScreen.stage = 110;
         if (hour >= 22) {
            int lateShift = 0;
            if (this.activeTarget != null && this.activeTarget.fixture != null && this.activeTarget.fixture.kind == 24) {
               lateShift = 1;
            }

            // Mode-0 late reset after hour 22: past 2400 frames, or 4800 when the Cell's
            // fixture.kind is 24; unlike modes 1 and 4, game.activeCount is not checked.
            if (lateShift == 0 && this.sameStateTicks > 2400 || lateShift == 1 && this.sameStateTicks > 4800) {
               this.reset();
               this.sameStateTicks = 0;
            }
         }
      } else if (this.role == 3) {
         GameScreen.stage = 120;
         GameScreen.section = 1300;
         GameScreen.stage = 10;
         this.runScript();
         GameScreen.stage = 20;
         GameScreen.stage = 130;
         // Mode 3 resets past 2400 frames at any hour, once out of state 0: it queues command 18,
         // runs the script once more, then resets to state 0.
         if (this.sameStateTicks > 2400 && this.state != 0) {
            this.enqueue(18);
            this.runScript();
            this.reset();
            this.setState(0);
            this.sameStateTicks = 0;
         }
      } else if (this.role == 4) {
         GameScreen.stage = 140;
         GameScreen.section = 1400;
         GameScreen.stage = 10;
         if (this.state == 38) {
            GameScreen.stage = 20;
            Room room = game.floors[this.floor];
            GameScreen.stage = 30;
            // Only room status 2 drives the chatter below; any other status clears mode and phase.
            if (room.phase == 2) {
               GameScreen.stage = 40;
               StageEvent drop = game.stageEvents[room.eventIndex];
               if (drop.id == 102) {
                  GameScreen.stage = 50;
                  this.facing = 2;
                  // Choices are 0 (MODE_TWO, 16 ticks), 1 (MODE_ONE, 1..20 ticks) or 2
                  // (MODE_THREE), each pushing a stepIdsC line. MODE_THREE sets no phase, so the
                  // next tick chooses again, and that choice is forced to 0, so MODE_THREE never
                  // comes twice in a row.
                  if (this.phase <= 0 && this.commandCount == 0) {
                     int choice = Math.abs(random.nextInt()) % 3;
                     if (this.mode == MODE_THREE) {
                        choice = 0;
                     }

                     if (choice == 0) {
                        this.stateTicks = 0;
                        this.mode = MODE_TWO;
                        this.phase = 16;
                        int line = Math.abs(random.nextInt()) % GameState.stepIdsC.length;
                        this.appendCommand(22, GameState.stepIdsC[line], 15, 0);
                     } else if (choice == 1) {
                        this.stateTicks = 0;
                        this.mode = MODE_ONE;
                        this.phase = Math.abs(random.nextInt()) % 20 + 1;
                        int line = Math.abs(random.nextInt()) % GameState.stepIdsC.length;
                        this.appendCommand(22, GameState.stepIdsC[line], 15, 0);
                     } else {
                        this.stateTicks = 0;
                        this.mode = MODE_THREE;
                        int line = Math.abs(random.nextInt()) % GameState.stepIdsC.length;
                        this.appendCommand(22, GameState.stepIdsC[line], 15, 6);
                        // MODE_THREE also pushes a move 18 columns and 9 rows from the current
                        // node: toward larger column and row when the unit stands on its node or
                        // posX is not past the node's column, otherwise toward smaller.
                        if (this.current.x == (int)this.posX && this.current.y == (int)this.posY || !(this.current.x < this.posX)) {
                           this.appendCommand(14, this.current.x + 18, this.current.y + 9, 150);
                        } else {
                           this.appendCommand(14, this.current.x - 18, this.current.y - 9, 150);
                        }
                     }
                  }

                  --this.phase;
                  GameScreen.stage = 60;
               } else {
                  GameScreen.stage = 70;
                  if (drop.id != 101 && drop.id != 103 && drop.id != 105) {
                     // In drop 104 only the unit in counterGrid slot 0 speaks, with slot 1
                     // replying, on counts that are multiples of 20 but not of 30 (20, 40, 80, 100
                     // and so on).
                     if (drop.id == 104 && game.counterGrid[this.floor][0] == this && this.stateTicks % 20 == 0 && this.stateTicks % 30 != 0) {
                        int line = Math.abs(random.nextInt()) % GameState.stepIdsD.length;
                        this.appendCommand(22, GameState.stepIdsD[line], 15, 0);
                        int reply = Math.abs(random.nextInt()) % GameState.stepIdsE.length;
                        game.counterGrid[this.floor][1].appendCommand(22, GameState.stepIdsE[reply], 15, 5);
                     }
                  } else if (this.stateTicks % 20 == 0 && this.stateTicks % 30 != 0) {
                     // Drops 101, 103 and 105 take their line from stepIdsA, stepIdsB or stepIdsF;
                     // lines is never null here because the outer test admits only those three
                     // ids.
                     int[] lines = null;
                     if (drop.id == 101) {
                        lines = GameState.stepIdsA;
                     } else if (drop.id == 103) {
                        lines = GameState.stepIdsB;
                     } else if (drop.id == 105) {
                        lines = GameState.stepIdsF;
                     }

                     this.appendCommand(22, lines[Math.abs(random.nextInt()) % lines.length], 15, 0);
                  }

                  // About half the time MODE_TWO for 16 ticks, otherwise MODE_ONE for 1..20 ticks.
                  if (this.phase <= 0) {
                     if (random.nextInt() % 2 == 0) {
                        this.mode = MODE_TWO;
                        this.phase = 16;
                     } else {
                        this.mode = MODE_ONE;
                        this.phase = Math.abs(random.nextInt()) % 20 + 1;
                     }
                  }

                  --this.phase;
                  GameScreen.stage = 80;
               }

               GameScreen.stage = 90;
            } else {
               GameScreen.stage = 100;
               this.mode = MODE_NONE;
               this.phase = 0;
               GameScreen.stage = 110;
            }
         }

         GameScreen.stage = 120;
         this.runScript();
         GameScreen.stage = 130;
         // spin through the four facings while in the third mode
         if (this.state == 38 && this.mode == MODE_THREE) {
            // Equals 3 - (stateTicks / 4 % 4), stepping 3, 2, 1, 0 every 4 ticks: counts 0..3 give 3,
            // 4..7 give 2, 8..11 give 1, 12..15 give 0. It runs after runScript, so it is the last
            // write to facing in this tick.
            this.facing = 4 - (this.stateTicks / 4 % 4 + 1);
         }

         GameScreen.stage = 140;
         GameScreen.stage = 150;
         // Mode-4 late reset needs hour 22 or later, a state other than 0, sameStateTicks over 2400
         // and game.activeCount at most 0.
         if (hour >= 22 && this.state != 0 && this.sameStateTicks > 2400 && game.activeVisitorCount <= 0) {
            this.reset();
            this.sameStateTicks = 0;
         }
      }

      GameScreen.stage = 160;
      if (this.follower != null) {
         // The follower copies state and stateTicks except in states 3, 10, 11, 12, 23, 24 and 27,
         // where it is held in state 1 at stateTicks 0; target, floor, facing, active flag and position
         // are always copied.
         if (this.state != 3 && this.state != 10 && this.state != 11 && this.state != 12 && this.state != 23 && this.state != 24 && this.state != 27) {
            this.follower.state = this.state;
            this.follower.stateTicks = this.stateTicks;
         } else {
            this.follower.state = 1;
            this.follower.stateTicks = 0;
         }

         this.follower.activeTarget = this.activeTarget;
         this.follower.floor = this.floor;
         this.follower.facing = this.facing;
         this.follower.active = this.active;
         this.follower.posX = this.posX;
         this.follower.posY = this.posY;
      }

      GameScreen.stage = 170;
   }

/*
 * Holds one unit's position, path nodes, targets and command queue, builds that queue when the
 * unit enters play or starts a turn, and writes and reads the whole unit to a binary stream.
 * startShift and startVisit queue orders through appendCommand, which always writes four
 * ints. save and load must agree field by field in order and width, and the
 * role value read near the start decides which trailing sections follow. The static game and random
 * are shared by all units, and load uses game to turn saved indices and coordinates back into live
 * floor nodes, cells, characters and units.
 */
// 单位：状态、命令队列与存档读写

	public boolean target2;
	private int slotIndex;

	/**
	 * Passes Integer.MAX_VALUE for the two unused arguments, which marks this command as the short
	 * form.
	 */
	public final void appendCommand(int mode, int node) {
		appendCommand(mode, node, Integer.MAX_VALUE, Integer.MAX_VALUE);
	}
	private int countdown;

	/**
	 * save writes all three values as shorts, so they must stay within -32768..32767 to survive a
	 * save and load.
	 */
	public final void showBalloon(int id, int time, int delay) {
		balloonId = id;
		balloonTime = time;
		balloonDelay = delay;
	}

	/**
	 * Places the unit on the first entrance node of floors[homeFloor], so homeFloor must be set
	 * before the call, then drops old orders and commands before queueing the new sequence.
	 */
	public final void startShift(int wait, boolean code) {
		current = game.floors[homeFloor].entrance.nodes[0];
		posX = current.x;
		posY = current.y;
		facing = 2;
		active = true;
		floor = homeFloor;
		cancelOrders();
		clearCommands();
		enqueue(0, wait, 0);

		// Random value in 5..24; for example, a draw of 37 gives 37 % 20 + 5 = 22, used as the
		// fourth argument of the region command.
		int tempValue = Math.abs(random.nextInt()) % 20 + 5;
		// When code is true the second argument is the fixed 61; otherwise one entry of
		// GameState.extraActions is picked at random.
		if (code) {
			appendCommand(22, 61, 20, tempValue);
		} else {
			int r = Math.abs(random.nextInt()) % GameState.extraActions.length;
			appendCommand(22, GameState.extraActions[r], 20, tempValue);
		}
		appendCommand(16, 2);
		enqueue(25);
	}

	/**
	 * stateTicks restarts on every call, but sameStateTicks restarts only when the state actually changes,
	 * so setState(3) while already in state 3 keeps the current frame.
	 */
	public final void setState(int newState) {
		stateTicks = 0;
		if (newState != state) {
			sameStateTicks = 0;
		}
		state = newState;
	}

	/**
	 * Chooses bodyAtlas and baseAtlas in tiers: first the controller's defaults, then any slot
	 * field that is not -1, and only when no slot field applied, a random history entry whose -1
	 * fields fall back to the defaults.
	 */
	public final void setProfile(Profile controller) {
		profile = controller;
		bodyAtlas = profile.getBackLayer(false);
		baseAtlas = profile.getMidLayer(false);
		boolean hasOverride = false;
		if (profile.career != null) {
			if (profile.career.attack != -1) {
				bodyAtlas = profile.career.attack;
				hasOverride = true;
			}
			if (profile.career.defense != -1) {
				baseAtlas = profile.career.defense;
				hasOverride = true;
			}
		}
		if (!hasOverride && profile.history.size() > 0) {
			int r = Math.abs(random.nextInt()) % profile.history.size();
			// Each history element is an Object[] whose first item is the Product.
			Product info = (Product) ((Object[]) profile.history.elementAt(r))[0];
			if (info.extraD != -1) {
				bodyAtlas = info.extraD;
			} else {
				bodyAtlas = profile.getBackLayer(false);
			}
			if (info.extraE != -1) {
				baseAtlas = info.extraE;
			} else {
				baseAtlas = profile.getMidLayer(false);
			}
		}
		// headAtlas is taken from the controller regardless of which look was chosen above.
		headAtlas = profile.getFrontLayer(false);
	}

	/**
	 * floor is redrawn first, then the commands are queued in a fixed order; the target
	 * command is added only when target is non-null, and a random regional action is added
	 * with even odds.
	 */
	public final void startVisit(Cell target) {
		floor = randomDoorFloor();
		
		// In game mode 3, heldItem depends only on whether profile.level is 0.
		if (game.getScene() == 3) {
			if (profile.level == 0) {
				heldItem = 111;
			} else {
				heldItem = 110;
			}
		}
		
		enqueue(5);
		appendCommand(1, profile.getLevelValue());
		enqueue(10);
		enqueue(9);
		enqueue(8);
		appendCommand(1, profile.getLevelValue());
		if (target != null) {
			appendCommand(26, target.room.index, target.col, target.row);
		}
		enqueue(3);
		
		if (Math.abs(random.nextInt()) % 2 == 0) {
			int type = game.getSeason();
			int r = Math.abs(random.nextInt()) % GameState.seasonalBalloons[type].length;
			// Random value in 10..49, the fourth argument of the regional command.
			int tempValue = Math.abs(random.nextInt()) % 40 + 10;
			appendCommand(22, GameState.seasonalBalloons[type][r], 20, tempValue);
		}
	}

	/**
	 * Reads fields in exactly the order save writes them; setProfile runs first, and the bodyAtlas,
	 * baseAtlas and headAtlas read right after it replace what setProfile picked.
	 */
	public final void load(InputStream data) {
		try {
			short ctrlIdx = StreamUtil.readShort(data);
			setProfile(game.characters[ctrlIdx]);
			role = StreamUtil.readByte(data);
			floor = StreamUtil.readByte(data);
			homeFloor = StreamUtil.readByte(data);
			posX = StreamUtil.readFloat(data);
			posY = StreamUtil.readFloat(data);
			facing = StreamUtil.readByte(data);
			state = StreamUtil.readShort(data);
			stateTicks = StreamUtil.readInt(data);
			active = StreamUtil.readBoolean(data);
			bodyAtlas = StreamUtil.readShort(data);
			baseAtlas = StreamUtil.readShort(data);
			headAtlas = StreamUtil.readShort(data);
			heldItem = StreamUtil.readShort(data);
			balloonId = StreamUtil.readShort(data);
			balloonTime = StreamUtil.readShort(data);
			balloonDelay = StreamUtil.readShort(data);

			int x = StreamUtil.readInt(data);
			int y = StreamUtil.readInt(data);
			// Either coordinate equal to Integer.MAX_VALUE means the node was null when saved; the
			// lookup uses floors[floor], so floor must already be read.
			if (x != Integer.MAX_VALUE && y != Integer.MAX_VALUE) {
				current = game.floors[floor].graph.nodeAt(x, y);
			}
			x = StreamUtil.readInt(data);
			y = StreamUtil.readInt(data);
			if (x != Integer.MAX_VALUE && y != Integer.MAX_VALUE) {
				nextNode = game.floors[floor].graph.nodeAt(x, y);
			}
			x = StreamUtil.readInt(data);
			y = StreamUtil.readInt(data);
			if (x != Integer.MAX_VALUE && y != Integer.MAX_VALUE) {
				goalNode = game.floors[floor].graph.nodeAt(x, y);
			}

			// Target
			byte homeIdx = StreamUtil.readByte(data);
			byte colIdx = StreamUtil.readByte(data);
			byte rowIdx = StreamUtil.readByte(data);
			// Only col and row are tested for -1; homeIdx is read in both cases so that the stream
			// stays aligned.
			if (colIdx != -1 && rowIdx != -1) {
				activeTarget = game.floors[homeIdx].cells[rowIdx][colIdx];
			}

			// Finished targets
			byte targets = StreamUtil.readByte(data);
			for (int i = 0; i < targets; i++) {
				byte homeI = StreamUtil.readByte(data);
				byte colI = StreamUtil.readByte(data);
				byte rowI = StreamUtil.readByte(data);
				Cell target = game.floors[homeI].cells[rowI][colI];
				targetQueue.addElement(target);
			}

			// Path nodes
			byte targetCount = StreamUtil.readByte(data);
			// Nodes missing from the node map are dropped, so the restored path can be shorter
			// than the saved one.
			path = new Vector<RouteNode>();
			for (int i = 0; i < targetCount; i++) {
				short nodeX = StreamUtil.readShort(data);
				short nodeY = StreamUtil.readShort(data);
				RouteNode node = game.floors[floor].graph.nodeAt(nodeX, nodeY);
				if (node != null)
					path.addElement(node);
			}

			failCount = StreamUtil.readInt(data);
			paused = StreamUtil.readBoolean(data);

			// Commands
			short checkCount = StreamUtil.readShort(data);
			if (checkCount > commands.length) {
				commands = new int[128][4];
			}
			for (int i = 0; i < checkCount; i++) {
				short count = StreamUtil.readShort(data);
				int[] info = new int[count];
				for (int j = 0; j < count; j++) {
					info[j] = StreamUtil.readInt(data);
				}
				// Each saved command is replayed through appendCommand, so commands are appended in
				// their saved order and each row needs at least four ints.
				appendCommand(info[0], info[1], info[2], info[3]);
			}

			// Only the first bCount slots are overwritten; slots beyond that keep the values they
			// already had.
			byte bCount = StreamUtil.readByte(data);
			for (int i = 0; i < bCount; i++) {
				effectType[i] = StreamUtil.readByte(data);
				effectValue[i] = StreamUtil.readInt(data);
				effectTimer[i] = StreamUtil.readInt(data);
			}

			// From here the layout depends on role: mode 0 adds requests, leader and follower
			// links and countdown; 0, 1 and 4 add mode and phase; 0 and 1 add target cells; 1 adds
			// lastLoad fields; 1 and 3 add route data.
			if (role == 0) {
				byte purchaseCount = StreamUtil.readByte(data);
				for (int i = 0; i < purchaseCount; i++) {
					short productId = StreamUtil.readShort(data);
					short amount = StreamUtil.readShort(data);
					int price = StreamUtil.readInt(data);
					Product product = game.products[productId];
					// A purchase naming a product slot that is now null is read but skipped.
					if (product != null) {
						Purchase purchase = new Purchase(this, product, amount, price);
						pendingActions.addElement(purchase);
					}
				}
				short leadIdx = StreamUtil.readShort(data);
				// An index outside game.units, such as the -1 that save writes for no leader,
				// leaves the link unchanged.
				if (leadIdx >= 0 && leadIdx < game.units.size()) {
					leader = (Unit) game.units.elementAt(leadIdx);
				}
				short flwIdx = StreamUtil.readShort(data);
				if (flwIdx >= 0 && flwIdx < game.units.size()) {
					follower = (Unit) game.units.elementAt(flwIdx);
				}
				actionIndex = StreamUtil.readByte(data);
				countdown = StreamUtil.readInt(data);
			}
			if (role == 0 || role == 1 || role == 4) {
				mode = StreamUtil.readByte(data);
				phase = StreamUtil.readShort(data);
			}
			if (role == 0 || role == 1) {
				short visitedCount = StreamUtil.readShort(data);
				for (int i = 0; i < visitedCount; i++) {
					int encoded = StreamUtil.readInt(data);
					// Unpacks save's layout, with bits 16-23 as floor, bits 8-15 as col and
					// bits 0-7 as row; 0x00020503 gives floor 2, col 5, row 3, read as
					// cells[3][5].
					Cell visitedCell = game.floors[(encoded >> 16) & 0xFF].cells[encoded & 0xFF][(encoded >> 8) & 0xFF];
					visited.addElement(visitedCell);
				}
			}
			if (role == 1) {
				lastLoad = StreamUtil.readInt(data);
				target2 = StreamUtil.readBoolean(data);
				bonus = StreamUtil.readInt(data);
				slotIndex = StreamUtil.readInt(data);
			}
			if (role == 1 || role == 3) {
				int nodeCount = StreamUtil.readInt(data);
				if (nodeCount != Integer.MAX_VALUE) {
					StreamUtil.readInt(data);
					int aIndex = StreamUtil.readInt(data);
					int aRowCol = StreamUtil.readInt(data);
					int aCol = StreamUtil.readInt(data);
					if (aIndex != Integer.MAX_VALUE && aIndex >= 0) {
						currentRoute = game.floors[aIndex].findRoute(aRowCol, aCol);
					}
				}
			}

			// Mode 3 takes headAtlas and look from controller 2's base values; mode 1 uses frame 80 or
			// 81 by profile.level, no alternate image, and getFrontLayer(true).
			if (role == 3) {
				headAtlas = game.characters[2].frontLayer;
				bodyAtlas = game.characters[2].getBackLayer(false);
				baseAtlas = game.characters[2].getMidLayer(false);
			} else if (role == 1) {
				if (profile.level == 0) {
					bodyAtlas = 80;
				} else {
					bodyAtlas = 81;
				}
				baseAtlas = -1;
				headAtlas = profile.getFrontLayer(true);
			}
		} catch (Exception ex) {
			throw ex;
		}
	}

	// ========== 存档序列化/反序列化 ==========

	public final void save(OutputStream out) throws IOException {
			// load uses this value as an index into game.characters, so typeId must match that
			// index.
			StreamUtil.writeShort(out, (short) profile.typeId);
			StreamUtil.writeByte(out, (byte) role);
			StreamUtil.writeByte(out, (byte) floor);
			StreamUtil.writeByte(out, (byte) homeFloor);
			StreamUtil.writeFloat(out, posX);
			StreamUtil.writeFloat(out, posY);
			StreamUtil.writeByte(out, (byte) facing);
			StreamUtil.writeShort(out, (short) state);
			StreamUtil.writeInt(out, stateTicks);
			StreamUtil.writeBoolean(out, active);
			StreamUtil.writeShort(out, (short) bodyAtlas);
			StreamUtil.writeShort(out, (short) baseAtlas);
			StreamUtil.writeShort(out, (short) headAtlas);
			StreamUtil.writeShort(out, (short) heldItem);
			StreamUtil.writeShort(out, (short) balloonId);
			StreamUtil.writeShort(out, (short) balloonTime);
			StreamUtil.writeShort(out, (short) balloonDelay);

			// A null node is written as two Integer.MAX_VALUE values, which load reads as absent.
			int x, y;
			if (current != null) {
				x = current.x;
				y = current.y;
			} else {
				x = Integer.MAX_VALUE;
				y = Integer.MAX_VALUE;
			}
			StreamUtil.writeInt(out, x);
			StreamUtil.writeInt(out, y);
			if (nextNode != null) {
				x = nextNode.x;
				y = nextNode.y;
			} else {
				x = Integer.MAX_VALUE;
				y = Integer.MAX_VALUE;
			}
			StreamUtil.writeInt(out, x);
			StreamUtil.writeInt(out, y);
			if (goalNode != null) {
				x = goalNode.x;
				y = goalNode.y;
			} else {
				x = Integer.MAX_VALUE;
				y = Integer.MAX_VALUE;
			}
			StreamUtil.writeInt(out, x);
			StreamUtil.writeInt(out, y);

			// Three -1 bytes mark no target; load checks col and row for that marker.
			if (activeTarget != null) {
				byte homeIdx = (byte) activeTarget.room.index;
				byte colIdx = (byte) activeTarget.col;
				byte rowIdx = (byte) activeTarget.row;
				StreamUtil.writeByte(out, homeIdx);
				StreamUtil.writeByte(out, colIdx);
				StreamUtil.writeByte(out, rowIdx);
			} else {
				StreamUtil.writeByte(out, (byte) -1);
				StreamUtil.writeByte(out, (byte) -1);
				StreamUtil.writeByte(out, (byte) -1);
			}

			StreamUtil.writeByte(out, (byte) targetQueue.size());
			for (int i = 0; i < targetQueue.size(); i++) {
				Cell target = (Cell) targetQueue.elementAt(i);
				byte homeIdx = (byte) target.room.index;
				byte colIdx = (byte) target.col;
				byte rowIdx = (byte) target.row;
				StreamUtil.writeByte(out, homeIdx);
				StreamUtil.writeByte(out, colIdx);
				StreamUtil.writeByte(out, rowIdx);
			}

			StreamUtil.writeByte(out, (byte) path.size());
			for (int i = 0; i < path.size(); i++) {
				RouteNode node = (RouteNode) path.elementAt(i);
				StreamUtil.writeShort(out, (short) node.x);
				StreamUtil.writeShort(out, (short) node.y);
			}

			StreamUtil.writeInt(out, failCount);
			StreamUtil.writeBoolean(out, paused);

			// Commands
			StreamUtil.writeShort(out, (short) commandCount);
			for (int i = 0; i < commandCount; i++) {
				int[] command = commands[i];
				StreamUtil.writeShort(out, (short) command.length);
				for (int j = 0; j < command.length; j++) {
					int commandInfo = command[j];
					StreamUtil.writeInt(out, commandInfo);
				}
			}

			// Build effectType
			int j = 0;
			for (int i = 0; i < effectType.length; i++) {
				if (effectType[0] == -1) {
					break;
				}
				j++;
			}
			// Writes the slot count, then for each slot the cost as a byte followed by the two int
			// fields.
			StreamUtil.writeByte(out, (byte) j);
			for (int i = 0; i < j; i++) {
				StreamUtil.writeByte(out, (byte) effectType[i]);
				StreamUtil.writeInt(out, effectValue[i]);
				StreamUtil.writeInt(out, effectTimer[i]);
			}

			if (role == 0) {
				StreamUtil.writeByte(out, (byte) pendingActions.size());
				for (int i = 0; i < pendingActions.size(); i++) {
					Purchase req = (Purchase) pendingActions.elementAt(i);
					StreamUtil.writeShort(out, (short) req.product.id);
					StreamUtil.writeShort(out, (short) req.amount);
					StreamUtil.writeInt(out, req.price);
				}
				// A missing link is written as (short) Integer.MAX_VALUE, which is -1, and load's
				// range check then leaves the link unset.
				StreamUtil.writeShort(out, (short) (leader != null ? game
						.indexOfUnit(leader) : Integer.MAX_VALUE));
				StreamUtil.writeShort(out, (short) (follower != null ? game
						.indexOfUnit(follower) : Integer.MAX_VALUE));
				StreamUtil.writeByte(out, (byte) actionIndex);
				StreamUtil.writeInt(out, countdown);
			}
			if (role == 0 || role == 1 || role == 4) {
				StreamUtil.writeByte(out, (byte) mode);
				StreamUtil.writeShort(out, (short) phase);
			}
			if (role == 0 || role == 1) {
				StreamUtil.writeShort(out, (short) visited.size());
				for (int i = 0; i < visited.size(); i++) {
					Cell cell = (Cell) visited.elementAt(i);
					// For example, floor 1, col 4, row 9 packs to 0x00010409.
					int tmpInt = cell.room.index << 16 | cell.col << 8;
					tmpInt |= cell.row;
					StreamUtil.writeInt(out, tmpInt);
				}
			}
			if (role == 1) {
				StreamUtil.writeInt(out, lastLoad);
				StreamUtil.writeBoolean(out, target2);
				StreamUtil.writeInt(out, bonus);
				StreamUtil.writeInt(out, slotIndex);
			}
			if (role == 1 || role == 3) {
				// Integer.MAX_VALUE in place of a length marks that there is no route.
				if (currentRoute == null) {
					StreamUtil.writeInt(out, Integer.MAX_VALUE);
				} else {
					StreamUtil.writeInt(out, currentRoute.length);
					for (int i = 0; i < currentRoute.length; i++) {
						StreamUtil.writeInt(out, currentRoute[i]);
					}
				}
			}
	}

/*
 * Draws one unit per frame: paint first shifts the anchor when the unit is one half of a
 * leader/follower pair, then branches on the numeric state to draw layered body, head and
 * held-item sprites, stacked cargo icons, speech bubbles and progress gauges. All sprite banks and
 * drawing helpers come from the shared static game, and t is the tick count within the current
 * state. After the state drawing, a unit with no leader also draws facility-side animation for
 * states 4 to 6 and at most one pop-up effect described by the effect arrays. Every exception
 * inside paint is caught and printed, so a bad index only loses the rest of this unit's frame.
 */
	private static int MODE_FOUR = 4;
	private static int MODE_FIVE = 5;

	private static int FAST_RISE_TICKS = 2;
	private static int MID_RISE_END = 6;
	private static int FAST_RISE = 3;
	private static int MID_RISE = 2;
	private static int SLOW_RISE = 1;

	/**
	 * With the values shown this is 6 + (16 - 6 - 8) = 8, the elapsed tick at which a state 11
	 * icon has risen the full RISE_HEIGHT: 3 px per tick for 2 ticks, 2 px per tick until tick 6
	 * (total 14), then 1 px per tick, reaching 16 at tick 8.
	 */
	private static int RISE_TICKS = MID_RISE_END
			+ (RISE_HEIGHT - (FAST_RISE_TICKS) * FAST_RISE - (MID_RISE_END - FAST_RISE_TICKS) * MID_RISE);

	/**
	 * sx and sy are the screen anchor and t the ticks spent in the current state; the anchor may
	 * be shifted for pairs before any drawing.
	 */
	public final void paint(Graphics g, int sx, int sy, int t)
	{
		try
		{
			// Both GameScreen fields are written on every call, so the last unit painted in a
			// frame decides their values.
			GameScreen.section = 1000;
			GameScreen.stage = state;
			// With role 0 all three atlas ids must be set; with role 1 only the body and head
			// ids are checked; any other role always passes.
			if (role == 0 ? baseAtlas != -1 && bodyAtlas != -1 && headAtlas != -1
					: role != 1 || bodyAtlas != -1 && headAtlas != -1)
			{
				// Units walking in a pair are drawn slightly apart
				if (follower != null)
				{
					// A follower pushes this unit one way, a leader pushes the partner the
					// opposite way, so a pair facing 0 ends 10 px apart horizontally and 4 px
					// vertically.
					if (facing == 0)
					{
						sy -= 2;
						sx -= 5;
					} else if (facing == 2)
					{
						sy += 2;
						sx += 5;
					} else if (facing == 3)
					{
						sy += 2;
						sx -= 5;
					} else if (facing == 1)
					{
						sy -= 2;
						sx += 5;
					}
				}

				if (leader != null)
				{
					if (facing == 0)
					{
						sx += 5;
						sy += 2;
					} else if (facing == 2)
					{
						sx -= 5;
						sy -= 2;
					} else if (facing == 3)
					{
						sx += 5;
						sy -= 2;
					} else if (facing == 1)
					{
						sx -= 5;
						sy += 2;
					}
				}

				// States 0 and 30 draw nothing at all, including the facility animation and pop-up
				// effect, which sit inside this block.
				if (state != 30 && state != 0)
				{
					// States 2, 16 and 40 fall to drawBox with the last argument 4 in the else
					// below.
					if (state != 2 && state != 16 && state != 40)
					{
						if (state == 3)
						{

							Product player;
							Purchase elevator;
							// Only the last cargo entry matters: its amount is the number of
							// stacked icons and its product supplies the icon variant.
							if (cargo.size() > 0)
							{
								elevator = (Purchase) cargo.lastElement();
								player = elevator.product;
								int startY;
								int startX;
								// Facing 0 and 3 draw the icon stack before the body so it is
								// hidden behind it; facing 1 and 2 draw it afterwards, in the loop
								// further down.
								if (facing == 0)
								{
									startY = sy - 23;
									startX = sx;
								} else if (facing == 3)
								{
									startY = sy - 23;
									startX = sx - 20;
								} else
								{
									startY = 0;
									startX = Integer.MAX_VALUE;
								}

								if (startX != Integer.MAX_VALUE)
								{
									// Icon i appears at t = 5i and rises 2 px per tick for 6 ticks
									// (12 px), and is hidden once the next icon has finished
									// rising, except the last, which stays. With amount 3 and t
									// 12: icon 0 is hidden (12 - 5 >= 6), icon 1 sits 12 px up,
									// icon 2 sits 4 px up.
									for (int i = 0; i < elevator.amount; i += 1)
									{
										if (i * 5 <= t
												&& (i + 1 >= elevator.amount || t - (i + 1) * 5 < 6))
										{
											int dt = t - i * 5;
											dt = dt > 6 ? 6 : dt;
											game.uiSprite.parts[23].draw(g, startX, startY
													- dt * 2, game.uiSprite.images,
													player.extraA);
										}
									}
								}
							} else
							{
								// Without cargo both stay null; the second icon loop is behind the
								// same size check, so they are never dereferenced.
								player = null;
								elevator = null;
							}

							int baseIndex = Profile.bodyFrames[facing];
							int wIndex = Profile.slotIndexW[facing];
							int sIndex = Profile.slotIndexC[facing];
							int bodyIndex = role == 1 ? Profile.slotIndexX[facing] : wIndex;

							if (role != 1)
							{
								GameState.drawPart(g, sx, sy, game.personMiddleSprite.parts[baseIndex],
										game.personMiddleSprite.images[baseAtlas], 0);
							}
							// The body uses frame 0 until t reaches 8, then frame 1.
							GameState.drawPart(g, sx, sy, game.personFrontSprite.parts[bodyIndex],
									game.personFrontSprite.images[bodyAtlas], t < 8 ? 0 : 1);
							GameState.drawPart(g, sx, sy, game.textSprite.parts[sIndex],
									game.textSprite.images[headAtlas], 0);

							if (cargo.size() > 0)
							{
								int startX;
								int startY;
								if (facing == 1)
								{
									startX = sx + 5;
									startY = sy - 21;
								} else if (facing == 2)
								{
									startX = sx - 20 + 2;
									startY = sy - 21;
								} else
								{
									startX = Integer.MAX_VALUE;
									startY = Integer.MAX_VALUE;
								}

								if (startX != Integer.MAX_VALUE)
								{
									for (int i = 0; i < elevator.amount; i += 1)
									{
										if (i * 5 <= t
												&& (i + 1 >= elevator.amount || t - (i + 1) * 5 < 6))
										{
											int dt1 = t - i * 5;
											if (dt1 > 6)
											{
												dt1 = 6;
											}
											game.uiSprite.parts[23].draw(g, startX, startY
													- dt1 * 2, game.uiSprite.images,
													player.extraA);
										}
									}
								}
							}
						} else if (state == 10)
						{
							// Playback speed is activeTarget.speed / 6 floored at 1, so speed 12 runs
							// the frame animation at twice the tick rate and anything below 6 at
							// the plain rate.
							float speed = activeTarget.speed / 6.0F;
							drawFrame(g, sx, sy, (int) ((speed < 1.0F ? 1.0F : speed) * t), 0);
							drawLayers(g, sx, sy, baseAtlas, bodyAtlas, headAtlas,
									facing, role, 1);
						} else if (state == 7)
						{
							drawLayers(g, sx, sy, baseAtlas, bodyAtlas, headAtlas,
									facing, role, 0);
						} else if (state == 11)
						{
							drawImage(g, sx, sy, 0);

							drawTile(g, sx, sy, baseAtlas, bodyAtlas, headAtlas, -1,
									facing, role, t);
							for (int i = 0; i < cargo.size(); i += 1)
							{
								// Icons start at +20 px for facility direction 0 or 1 and at +4 px
								// otherwise.
								int x = activeTarget.direction != 0 && activeTarget.direction != 1 ? sx + 4 : sx + 20;
								int y = sy - 20;

								Purchase elevator = (Purchase) cargo
										.elementAt(i);
								// Icon i starts moving at tick i * dt, and the cast truncates the
								// spacing.
								int dt = (int) (baseInterval / activeTarget.speed);
								if (i * dt < t)
								{
									int elapsed = t - dt * i;
									int drawY;
									// Rise curve: 3 px per tick for 2 ticks, 2 px per tick until
									// tick 6, then 1 px per tick; past RISE_HEIGHT the icon is
									// held at the top until RISE_TICKS + iconHold / speed (8 + 10
									// = 18 ticks at speed 2) and then hidden via the MAX_VALUE
									// marker.
									if (elapsed < FAST_RISE_TICKS)
									{
										drawY = y - elapsed * FAST_RISE;
									} else if (elapsed < MID_RISE_END)
									{
										int tier = FAST_RISE * FAST_RISE_TICKS;
										drawY = y - ((elapsed - FAST_RISE_TICKS) * MID_RISE + tier);
									} else
									{
										drawY = y - (FAST_RISE * FAST_RISE_TICKS + MID_RISE * (MID_RISE_END - FAST_RISE_TICKS)
												+ (elapsed - MID_RISE_END) * SLOW_RISE);
										if (drawY < sy - 20 - RISE_HEIGHT)
										{
											if (elapsed < RISE_TICKS + iconHold / activeTarget.speed)
											{
												drawY = sy - 20 - RISE_HEIGHT;
											} else
											{
												drawY = Integer.MAX_VALUE;
											}
										}
									}

									if (drawY != Integer.MAX_VALUE)
									{
										game.drawElevatorMarker(g, elevator.amount,
												elevator.product.extraA, x, drawY);
									}
								}
							}
						} else if (state == 8)
						{
							drawSprite(g, sx, sy, baseAtlas, bodyAtlas, headAtlas,
									facing, role, t);
						} else if (state == 12)
						{
							float speed = activeTarget.speed / 6.0F;
							int scaled = (int) ((speed < 1.0F ? 1.0F : speed) * t);

							// The same speed scaling as state 10; the first 10 scaled ticks show
							// the highlight over the layers, after that a still tile with the held
							// item.
							if (scaled < 10)
							{
								drawHighlight(g, sx, sy, scaled);

								drawLayers(g, sx, sy, baseAtlas, bodyAtlas, headAtlas,
										facing, role, 0);
							} else
							{
								drawTile(g, sx, sy, baseAtlas, bodyAtlas, headAtlas,
										heldItem, facing, role, 0);
							}
						} else if (state == 9)
						{
							float speed = activeTarget.speed / 6.0F;

							// The first 10 scaled ticks show the layers, after that only the icon.
							if ((int) ((speed < 1.0F ? 1.0F : speed) * t) < 10)
							{
								drawLayers(g, sx, sy, baseAtlas, bodyAtlas, headAtlas,
										facing, role, 1);
							} else
							{
								drawIcon(g, sx, sy, bodyAtlas, headAtlas);
							}
						} else if (state == 13)
						{
							int bodyIndex = Profile.relaxBodyIndex[facing],
									tierIndex = Profile.tierIndexK[facing];

							game.uiSprite.parts[35].draw(g, sx, sy, game.uiSprite.images,
									facing);
							// Frame timeline: frames 0 to 5 during the first 24 ticks (t / 4),
							// then activeTarget.rows cycles of 22 ticks showing 6, 7 and 8 for 4 ticks
							// each and 9 for 10, then frame 10 for good; e.g. t 30 gives cycle 6
							// and frame 7.
							int cycle = (t - 24) % 22;
							int f;
							if (t < 24)
							{
								f = t / 4;
							}
							else if (t < activeTarget.stepCount * 22 + 24)
							{
								if (cycle < 4)
								{
									f = 6;
								}
								else if (cycle < 8)
								{
									f = 7;
								}
								else if (cycle < 12)
								{
									f = 8;
								}
								else
								{
									f = 9;
								}
							}
							else
							{
								f = 10;
							}
							// The player's icon is drawn only on frames 7 and 8, at a different
							// position for each, and is mirrored for facing 3 and 2.
							if (activeTarget != null && activeTarget.product != null && (f == 7 || f == 8))
							{
								if (facing == 0 || facing == 1)
								{
									int sx1;
									int sy1;
									if (f == 7)
									{
										sx1 = sx + 4;
										sy1 = sy - 19;
									}
									else
									{
										sx1 = sx + 1;
										sy1 = sy - 24;
									}
									if (facing == 0)
									{
										game.uiSprite.parts[23].draw(g, sx1, sy1, game.uiSprite.images, activeTarget.product.extraA);
									}
									else if (facing == 1)
									{
										game.uiSprite.parts[23].draw(g, sx1, sy1, game.uiSprite.images, activeTarget.product.extraA);
									}
								}
								if (facing == 3 || facing == 2)
								{
									int sy1 = sy - 24;
									int sx1;
									if (f == 7)
									{
										sy1 = sy - 19;
										sx1 = sx - 22;
									}
									else
									{
										sx1 = sx - 19;
									}
									if (facing == 3)
									{
										game.uiSprite.parts[23].draw(g, sx1, sy1, game.uiSprite.images, activeTarget.product.extraA);
									}
									else if (facing == 2)
									{
										game.uiSprite.parts[23].draw(g, sx1, sy1, game.uiSprite.images, activeTarget.product.extraA);
									}
								}
							}
							GameState.drawPart(g, sx, sy,
									game.personFrontSprite.parts[bodyIndex],
									game.personFrontSprite.images[bodyAtlas], f);
							GameState.drawPart(g, sx, sy,
									game.textSprite.parts[tierIndex],
									game.textSprite.images[headAtlas], f);
						}
						else if (state == 20)
						{
							int bodyIndex = Profile.eatBodyIndex[facing],
									tierIndex = Profile.slotStepJ[facing];

							// A 15-phase loop advancing every 4 ticks, so one full cycle lasts 60
							// ticks, shared by body, overlay and head.
							GameState.drawPart(g, sx, sy, game.personFrontSprite.parts[bodyIndex],
									game.personFrontSprite.images[bodyAtlas], t / 4 % 15);
							game.personFrontSprite.parts[40].draw(g, sx, sy,
									game.personFrontSprite.images,
									t / 4 % 15);

							GameState.drawPart(g, sx, sy, game.textSprite.parts[tierIndex],
									game.textSprite.images[headAtlas], t / 4 % 15);

							int phase = t / 4 % 15;
							// The bubble uses frames 0 to 2 of every 5 phases and is hidden on the
							// other two; it moves closer after phase 5.
							int f = t / 4 % 5;
							if (f < 3)
							{
								int bubbleY;
								int bubbleX;
								if (phase >= 0 && phase <= 5)
								{
									bubbleY = sy - 31;
									bubbleX = sx - 11;
								} else
								{
									bubbleY = sy - 26;
									bubbleX = sx - 8;
								}

								game.uiSprite.parts[119].draw(g, bubbleX, bubbleY, game.uiSprite.images, f);
							}

							if (t > 0)
							{
								game.uiSprite.drawFrame(g, sx - 23, sy - 35, 34, 0);
								// Gauge fill is t / bonus on a 0 to 1000 scale, e.g. bonus 200 and
								// t 50 give 250.
								GameState.drawRows(g, sx - 23, sy - 35,
										game.uiSprite.parts[34],
										game.uiSprite.images, 2, t * 1000 / bonus,
										1000);
							}
						}
						else if (state != 21 && state != 35)
						{
							// States 21 and 35 go to the bubble branch at the end of this chain.
							if (state == 22)
							{
								int bodyIndex = Profile.delayBodyIndex[facing],
										sIndex = Profile.tierIndexL[facing];

								GameState.drawPart(g, sx, sy,
										game.personFrontSprite.parts[bodyIndex],
										game.personFrontSprite.images[bodyAtlas], (t / 4) % 4);

								// The head bobs 1 px down every other 4-tick step.
								GameState.drawPart(g, sx, sy + (t / 4) % 2,
										game.textSprite.parts[sIndex],
										game.textSprite.images[headAtlas], 0);
							} else if (state == 23)
							{
								drawFrame(g, sx, sy, t, 1);
								drawLayers(g, sx, sy, baseAtlas, bodyAtlas, headAtlas,
										facing, role, 1);
							} else if (state == 24)
							{
								drawHighlight(g, sx, sy, t);
								drawLayers(g, sx, sy, baseAtlas, bodyAtlas, headAtlas,
										facing, role, 1);
							} else if (state == 25)
							{
								drawIcon(g, sx, sy, bodyAtlas, headAtlas);
							} else if (state == 27)
							{
								int iconY;
								int iconX;
								// Icon position depends on facility direction 0 or 1 and is
								// lowered by stateTicks; other directions use the plain anchor.
								if (activeTarget.direction == 0)
								{
									iconY = sy - 24 + stateTicks;
									iconX = sx + 6;
								} else if (activeTarget.direction == 1)
								{
									iconY = sy - 24 + stateTicks;
									iconX = sx + 10;
								} else
								{
									iconY = sy;
									iconX = sx;
								}
								game.uiSprite.parts[25].draw(g, iconX, iconY, game.uiSprite.images, 2, 0);
								drawImage(g, sx, sy, 1);
								drawTile(g, sx, sy, baseAtlas, bodyAtlas, headAtlas, -1,
										facing, role, t);
							} else if (state == 26)
							{
								// The drawing switches once stateTicks reaches 10.
								if (stateTicks < 10)
								{
									drawSprite(g, sx, sy, baseAtlas, bodyAtlas, headAtlas,
											facing, role, t);
								} else
								{
									drawLayers(g, sx, sy, baseAtlas, bodyAtlas, headAtlas,
											facing, role, 1);
								}
							} else if (state == 28)
							{
								drawLayers(g, sx, sy, baseAtlas, bodyAtlas, headAtlas,
										facing, role, 1);
							} else if (state == 29)
							{
								drawSprite(g, sx, sy, baseAtlas, bodyAtlas, headAtlas,
										facing, role, t);
							} else if (state == 31)
							{
								drawTile(g, sx, sy, baseAtlas, bodyAtlas, headAtlas,
										heldItem, facing, role, t);
								// A follower uses its leader's facility, so both partners animate
								// the same one; the facility frame is 0 for t in 8 to 31, else 1.
								Cell facility = activeTarget;
								if (leader != null)
								{
									facility = leader.activeTarget;
								}
								if (facility != null)
								{
									int f = t >= 8 && t < 32 ? 0 : 1;
									game.personBackSprite.parts[37].draw(g, facility.x, facility.y,
											game.personBackSprite.images, f, facility.direction);
								}
							} else if (state == 32)
							{
								Cell facility = activeTarget;
								// Dereferenced without a check, so state 32 needs a facility with
								// a customer, either on the leader or on this unit.
								Cell owner = leader != null ? leader.activeTarget : facility;
								int icon = owner.customer.badgeIndex;
								// Lift alternates 0 and 1 every 8 ticks for the first 16 ticks,
								// then stays at 1; it raises the held icon and selects the body
								// and head frames.
								int lift = t / 8 % 2;
								if (t / 8 > 1)
								{
									lift = 1;
								}
								game.uiSprite.parts[80].draw(g, sx + 4, sy - 19 - lift,
										game.uiSprite.images, lift, icon);
								int baseIndex = Profile.bodyFrames[facing];
								int wIndex = Profile.slotIndexW[facing];
								int sIndex = Profile.raiseHeadIndex[facing];
								int bodyIndex = role == 1 ? Profile.slotIndexX[facing] : wIndex;
								if (role != 1)
								{
									GameState.drawPart(g, sx, sy, game.personMiddleSprite.parts[baseIndex],
											game.personMiddleSprite.images[baseAtlas], 0);
								}
								GameState.drawPart(g, sx, sy, game.personFrontSprite.parts[bodyIndex],
										game.personFrontSprite.images[bodyAtlas], lift);
								GameState.drawPart(g, sx, sy, game.textSprite.parts[sIndex],
										game.textSprite.images[headAtlas], lift);
							} else if (state == 33)
							{
								int baseIndex = Profile.bodyFrames[facing],
										cargoIndex = Profile.slotIndexD[facing], wIndex = Profile.tierIndexN[facing];

								GameState.drawPart(g, sx, sy, game.personMiddleSprite.parts[baseIndex],
										game.personMiddleSprite.images[baseAtlas], 0);
								// Head before body for facing 0 and 3, after it for 1 and 2, to
								// keep depth order by direction.
								if (facing == 0 || facing == 3)
									GameState.drawPart(g, sx, sy,
											game.textSprite.parts[wIndex],
											game.textSprite.images[headAtlas], 0);
								GameState.drawPart(g, sx, sy,
										game.personFrontSprite.parts[cargoIndex],
										game.personFrontSprite.images[bodyAtlas], 0);
								if (facing == 1 || facing == 2)
									GameState.drawPart(g, sx, sy,
											game.textSprite.parts[wIndex],
											game.textSprite.images[headAtlas], 0);
							} else if (state == 34)
							{
								if (goalNode == current)
								{
									int baseIndex = Profile.slotStepB[facing],
											cargoIndex = Profile.slotStepI[facing];

									GameState.drawPart(g, sx, sy,
											game.personFrontSprite.parts[baseIndex],
											game.personFrontSprite.images[bodyAtlas], t / 8 % 2);
									GameState.drawPart(g, sx, sy - t / 8 % 2,
											game.textSprite.parts[cargoIndex],
											game.textSprite.images[headAtlas], 0);
								}
								else
								{
									drawBox(g, sx, sy, baseAtlas, bodyAtlas, headAtlas,
											heldItem, facing, role, t, 4);
								}
							} else if (state == 17)
							{
								// Progress marker printed when drawing fails; later reused as the frame phase
								int step = 0;
								int baseIndex = Profile.bodyFrames[facing];
								int bodyIndex = Profile.standBodyIndex[facing];
								try
								{
									if (role == 1)
									{
										bodyIndex = Profile.altBodyIndex[facing];
									}
									if (heldItem != -1)
									{
										// step briefly holds the action body index before being
										// overwritten; the values 10 to 70 that follow mark
										// progress for the trace line in the catch.
										step = Profile.actionBodyIndex[facing];
										bodyIndex = step;
									}
									step = 10;
									// Phase runs 0 to 7, advancing every 10 ticks; only phase 0
									// turns the head aside, so it looks away for 10 of every 80
									// ticks, and facings outside 0 to 3 keep their own index.
									step = t / 10 % 8;
									int headDirection;
									if (facing == 0)
									{
										headDirection = step == 0 ? 3 : 0;
									} else if (facing == 3)
									{
										headDirection = step == 0 ? 0 : 3;
									} else if (facing == 1)
									{
										headDirection = step != 0 ? 1 : 2;
									} else if (facing != 2)
									{
										headDirection = facing;
									} else if (step == 0)
									{
										headDirection = 1;
									} else
									{
										headDirection = 2;
									}
									step = 20;
									int headIndex = Profile.altFrames[headDirection];
									step = 30;
									// The held item is drawn behind the body for facing 0 and 3
									// and in front for 1 and 2.
									if (heldItem != -1 && (facing == 0 || facing == 3))
									{
										game.uiSprite.parts[heldItem].draw(g, sx, sy,
												game.uiSprite.images, facing);
									}
									step = 40;
									if (role != 1)
									{
										GameState.drawPart(g, sx, sy,
												game.personMiddleSprite.parts[baseIndex],
												game.personMiddleSprite.images[baseAtlas], 0);
									}
									step = 50;
									GameState.drawPart(g, sx, sy,
											game.personFrontSprite.parts[bodyIndex],
											game.personFrontSprite.images[bodyAtlas], 0);
									step = 60;
									GameState.drawPart(g, sx, sy,
											game.textSprite.parts[headIndex],
											game.textSprite.images[headAtlas], 0);
									step = 70;
									if (heldItem != -1 && (facing == 1 || facing == 2))
									{
										game.uiSprite.parts[heldItem].draw(g, sx, sy,
												game.uiSprite.images, facing);
									}
								} catch (Exception e)
								{
									// This inner catch keeps a state 17 failure local: the trace
									// is printed and painting still reaches the facility and
									// effect drawing below.
									System.out.println("trace:" + role + "\t" + step
											+ "\t" + baseAtlas + "\t" + baseIndex);
								}
							}
							else if (state == 4)
							{
								drawTile(g, sx, sy, baseAtlas, bodyAtlas, headAtlas, -1,
										facing, role, t);
							} else if (state == 5)
							{
								drawTile(g, sx, sy, baseAtlas, bodyAtlas, headAtlas, -1,
										facing, role, t);
								if (mode == MODE_FIVE && t >= 72 && t < 96)
								{
									// Frame 118 plays over the head during t 72 to 95, with index
									// (t - 72) / 4 from 0 to 5.
									int index = (t - 72) / 4;
									game.uiSprite.parts[118].draw(g, sx, sy - 20,
											game.uiSprite.images, index);
								}
							} else if (state == 6)
							{
								drawTile(g, sx, sy, baseAtlas, bodyAtlas, headAtlas, -1,
										facing, role, t);
								if (mode == MODE_FOUR && t >= 20)
								{
									// From t 20 an extra Profile drawing runs with the same
									// layer ids twice and its own clock starting at 0.
									Profile
											.drawFacePose(g, sx, sy, baseAtlas, bodyAtlas,
													headAtlas, baseAtlas, bodyAtlas, headAtlas,
													facing, role, t - 20);
								}
							} else if (state == 36)
							{
								if (mode != MODE_NONE)
								{
									if (mode == MODE_ONE)
									{
										drawFull(g, sx, sy, baseAtlas, bodyAtlas, headAtlas,
												heldItem, facing, role, t);
									} else
									{
										drawSprite(g, sx, sy, baseAtlas, bodyAtlas, headAtlas,
												facing, role, t);
									}
								} else
								{
									drawTile(g, sx, sy, baseAtlas, bodyAtlas, headAtlas,
											heldItem, facing, role, t);
								}

							} else if (state == 37)
							{

								drawTile(g, sx, sy, baseAtlas, bodyAtlas, headAtlas,
										heldItem, facing, role, t);
								game.personBackSprite.parts[57].draw(g, activeTarget.x, activeTarget.y,
										game.personBackSprite.images, activeTarget.direction);
							} else if (state == 39)
							{
								drawBox(g, sx, sy, baseAtlas, bodyAtlas, headAtlas, -1,
										facing, role, t, 2);
							} else if (state == 38)
							{
								// mode values outside MODE_NONE to MODE_THREE draw nothing in
								// state 38; MODE_THREE passes a fixed 1 instead of t.
								if (mode == MODE_ONE)
								{
									drawFull(g, sx, sy, baseAtlas, bodyAtlas, headAtlas,
											heldItem, facing, role, t);
								} else if (mode != MODE_NONE)
								{
									if (mode == MODE_TWO)
									{
										drawSprite(g, sx, sy, baseAtlas, bodyAtlas, headAtlas,
												facing, role, t);
									} else if (mode == MODE_THREE)
									{
										drawBox(g, sx, sy, baseAtlas, bodyAtlas, headAtlas,
												heldItem, facing, role, 1, 4);
									}
								} else
								{
									drawTile(g, sx, sy, baseAtlas, bodyAtlas, headAtlas,
											heldItem, facing, role, t);
								}
							} else
							{
								drawTile(g, sx, sy, baseAtlas, bodyAtlas, headAtlas,
										heldItem, facing, role, t);

							}
						}
						else
						{
							int bubbleStyle;
							int dy;
							int dx;
							// Customer type 60 uses bubble style 2 anchored at (sx + 5, sy - 15);
							// others use style 1 at (sx - 6, sy - 22).
							if (activeTarget.customer.typeId == 60)
							{
								bubbleStyle = 2;
								dy = sy - 15;
								dx = sx + 5;
							}
							else
							{
								bubbleStyle = 1;
								dy = sy - 8 - 8 - 6;
								dx = sx - 13 - 8 + 15;
							}
							int showGauge;
							int elapsed;
							// State 21 takes its time from the mode field; state 35 stays at 0 and
							// hides the gauge.
							if (state == 21)
							{
								elapsed = idleCount;
								showGauge = 1;
							}
							else if (state == 35)
							{
								showGauge = 0;
								elapsed = 0;
							}
							else
							{
								showGauge = 1;
								elapsed = t;
							}
							int headIndex = Profile.altFrames[bubbleStyle];
							int direction = 0;
							int actionTime = -1;
							int m;
							int bob;
							// From elapsed 20 the frame direction alternates 1 and 2 and m
							// alternates 0 and 1 every 4 ticks, and actionTime steps every 20
							// ticks, capped at 2 (elapsed 45 gives 1, 65 gives 2); before 20 only
							// direction 0 is shown.
							if (elapsed >= 20)
							{
								direction = elapsed / 4 % 2 + 1;
								m = elapsed / 4 % 2;
								actionTime = (elapsed - 20) / 20;
								if (actionTime > 2)
								{
									actionTime = 2;
								}
								bob = m;
							}
							else
							{
								m = -1;
								bob = 0;
							}
							// Facility direction 0 and the other directions use separately tuned
							// offsets for the same set of parts.
							if (activeTarget.direction == 0)
							{
								game.uiSprite.parts[52].draw(g, dx - 8 + 7, dy - 15 - 3,
										game.uiSprite.images, direction);
								GameState.drawPart(g, dx + 7, dy + bob - 3, game.textSprite.parts[headIndex],
										game.textSprite.images[headAtlas], 0);
								if (m >= 0)
								{
									game.uiSprite.parts[49].draw(g, dx - 16 + 6,
											dy - 13 - 3,
											game.uiSprite.images, m);
								}
								if (actionTime >= 0)
								{
									game.uiSprite.parts[51].draw(g, dx - 2 + 6,
											dy + 2 - 4,
											game.uiSprite.images, actionTime);
								}
								if (showGauge == 1)
								{
									game.uiSprite.drawFrame(g, dx - 23, dy - 40, 34, 0);
									// Fill is elapsed * 50 / 100 out of 1000, so the bar is full
									// at elapsed 2000.
									GameState.drawRows(g, dx - 23, dy - 40,
											game.uiSprite.parts[34],
											game.uiSprite.images, 5, elapsed
													* 50 / 100,
											1000);
								}
							}
							else
							{
								game.uiSprite.parts[52].draw(g, dx - 6 + 7, dy - 15 - 3,
										game.uiSprite.images, direction);
								GameState.drawPart(g, dx + 9, dy + bob - 3, game.textSprite.parts[headIndex],
										game.textSprite.images[headAtlas], 0);
								if (m >= 0)
								{
									game.uiSprite.parts[49].draw(g, dx - 8,
											dy - 13 - 4,
											game.uiSprite.images, m);
								}
								if (actionTime >= 0)
								{
									game.uiSprite.parts[51].draw(g, dx - 10 + 16,
											dy + 2 - 5,
											game.uiSprite.images, actionTime);
								}
								if (showGauge == 1)
								{
									game.uiSprite.drawFrame(g, dx - 23, dy - 40, 34, 0);
									GameState.drawRows(g, dx - 23, dy - 40,
											game.uiSprite.parts[34],
											game.uiSprite.images, 5, elapsed
													* 50 / 100,
											1000);
								}
							}
						}
					} else
					{
						drawBox(g, sx, sy, baseAtlas, bodyAtlas, headAtlas,
								heldItem, facing, role, t, 4);
					}

					// Only a unit without a leader draws these, so a pair shows the facility
					// animation and the pop-up effect once.
					if (leader == null)
					{
						if (state == 4)
						{
							// State 4 steps the facility frame 0 to 3 every 2 counts; state 6
							// plays the same frames in reverse, 3 down to 0.
							int f = stateTicks / 2 > 3 ? 3 : stateTicks / 2;
							if (activeTarget != null)
							{
								game.personBackSprite.parts[Profile.statIndexAc[activeTarget.direction]].draw(g,
										activeTarget.x, activeTarget.y, game.personBackSprite.images, f);
							}
						}
						if (state == 5 && activeTarget != null)
						{
							game.personBackSprite.parts[Profile.statIndexAd[activeTarget.direction]].draw(g,
									activeTarget.x, activeTarget.y, game.personBackSprite.images, stateTicks / 8 % 2);
							// Frame 117 over the head for t 20 to 51, index (t - 20) / 4 capped at
							// 3, e.g. t 35 gives 3.
							if (mode == MODE_FIVE && t >= 20 && t < 52)
							{
								int f = (t - 20) / 4;
								int index = f > 3 ? 3 : f;
								game.uiSprite.parts[117].draw(g, sx, sy - 20,
										game.uiSprite.images, index);
							}
						}
						if (state == 6 && activeTarget != null)
						{
							int f = 3 - (stateTicks / 2 > 3 ? 3 : stateTicks / 2);
							game.personBackSprite.parts[Profile.statIndexAc[activeTarget.direction]].draw(g,
									activeTarget.x, activeTarget.y, game.personBackSprite.images, f);
						}
						if (effectType[0] != Integer.MAX_VALUE)
						{
							if (effectType[0] == 0)
							{
								// The mark slides down 1 px per tick from 14 px higher over the
								// first 14 ticks, stepping frames 0 to 6, then holds frame 6; the
								// count is drawn inside it.
								int elapsed = 24 - effectTimer[0];
								int y = sy - 50;
								int f;
								if (elapsed < 14)
								{
									f = elapsed / 2;
									y += 14 - elapsed;
								} else
								{
									f = 6;
								}
								game.uiSprite.parts[59].draw(g, sx, y, game.uiSprite.images, f);
								game.drawCount(g, effectValue[0], 10, 3, sx + 4, y + 10, 1);
							} else if (effectType[0] == 1)
							{
								int elapsed = 50 - effectTimer[0];
								// Gain stays 0 for 10 ticks, grows linearly to effectValue over
								// the next 20, then stays full; a level over 100 wraps back by
								// 100. With y 90 and value 20, the level reaches 100 at tick 20
								// and ends at 10.
								int gain = elapsed <= 10 ? 0
										: elapsed < 30 ? effectValue[0] * (elapsed - 10) / 20 : effectValue[0];
								int level = profile.experience + gain;
								// Moment the gauge passes 100 and the level-up mark appears
								int levelUpTime;
								if (level > 100)
								{
									// The tick at which gain first brings the level to 100: (100 -
									// y) / value * 20 + 10, matching the linear growth above.
									levelUpTime = (int) ((100.0F - profile.experience) / effectValue[0] * 20.0F) + 10;
									level -= 100;
								} else if (level == 100)
								{
									levelUpTime = (int) ((100.0F - profile.experience) / effectValue[0] * 20.0F) + 10;
								} else
								{
									levelUpTime = Integer.MAX_VALUE;
								}
								game.uiSprite.drawFrame(g, sx - 18, sy - 45, 83, 0);
								GameState.drawRows(g, sx - 18, sy - 45 + 14,
										game.uiSprite.parts[83], game.uiSprite.images, 1,
										level * 1000 / 100, 1000);
								if (elapsed < 44)
								{
									// The shown amount counts down over 30 ticks from tick 10 and
									// disappears at tick 44; e.g. value 30 at tick 25 shows 15.
									int remaining = effectValue[0];
									if (elapsed > 10)
									{
										remaining -= effectValue[0] * (elapsed - 10) / 30 <= 0 ? 0
												: effectValue[0] * (elapsed - 10) / 30;
									}
									if (remaining >= 0)
									{
										GameState.drawNumber(g, game.overlaySprite, 8, 27, remaining,
												Integer.MAX_VALUE, sx + 19 - 24, sy - 43, 1);
									}
								}
								if (elapsed >= levelUpTime && elapsed < levelUpTime + 16)
								{
									int f = (elapsed - levelUpTime) / 2;
									// The level-up mark plays 8 frames over 16 ticks, rising 2 and
									// 4 px on frames 1 and 2, back to 2 on frame 3, then resting;
									// sx is shifted only for this draw.
									int bounce = f < 2 ? 0 - f * 2 : f < 4 ? (f - 2) * 2 - 4 : 0;
									SpritePart frame = game.uiSprite.parts[126];
									sx -= 27;
									frame.draw(g, sx, sy - 54 + bounce, game.uiSprite.images, f % 2);
								}
							} else if (effectType[0] == 2)
							{
								int elapsed = 24 - effectTimer[0];
								// The sum is capped at 100 and divided into quarters for the
								// variant, e.g. 80 selects variant 3.
								int value = profile.fashion + effectValue[0];
								int capped = value > 100 ? 100 : value;
								game.uiSprite.parts[127].draw(g, sx, sy - 35,
										game.uiSprite.images, elapsed / 4 % 2, capped / 25);
							} else if (effectType[0] == 3)
							{
								int elapsed = 54 - effectTimer[0];
								// From tick 4 the item image rises 1 px per tick to 12 px and
								// stays until tick 29; frames of 71 play during ticks 12 to 19
								// with elapsed rebased to 0 to 7, and since rebasing only happens
								// there, the 34 to 43 window still sees the original count.
								if (elapsed >= 4)
								{
									if (elapsed < 30)
									{
										int y = sy - 62;
										if (elapsed < 12)
										{
											y -= elapsed;
										} else
										{
											y -= 12;
										}
										game.drawImage(g, sx - 15, y, game.items[effectValue[0]]);
									}
									if (elapsed >= 12 && elapsed < 20)
									{
										elapsed -= 12;
										game.uiSprite.parts[71].draw(g, sx, sy - 60,
												game.uiSprite.images, elapsed);
									}
									if (elapsed >= 34 && elapsed < 44)
									{
										sx += 3;
										sy -= 40;
										game.drawEffect(g, sx, sy, 45);
									}
								}
							} else if (effectType[0] == 4)
							{
								// Blinks by switching frame every 4 ticks of remaining time.
								game.uiSprite.parts[94].draw(g, sx, sy - 25,
										game.uiSprite.images, effectTimer[0] / 4 % 2);
							} else if (effectType[0] == 5)
							{
								int elapsed = 40 - effectTimer[0];
								SpritePart frame = game.uiSprite.parts[79];
								sx -= 12;
								// Loops through 10 frames, one every 4 ticks, shifted 12 px left.
								frame.draw(g, sx, sy - 25, game.uiSprite.images, elapsed / 4 % 10);
							} else if (effectType[0] == 6)
							{
								int elapsed = 20 - effectTimer[0];
								sy -= 15;
								// The number starts 15 px above the anchor and rises 1 px per
								// tick.
								game.drawDigits(g, game.overlaySprite, 1, 0, effectValue[0],
										Integer.MAX_VALUE, sx, sy - elapsed, 2, true);
							}
						}
					}
				}
			}
		} catch (Exception e)
		{
			// Any failure outside state 17 ends this unit's paint for the frame; only the three
			// layer ids are printed.
			System.out.println("error" + role + "\t" + headAtlas + "\t" + bodyAtlas);
		}
	}

/*
 * Holds one moving unit's state: a route of RouteNode nodes found per floor through game.fixtures, a
 * queue of command rows in commands counted by commandCount, and a queue of timed effects kept in
 * three parallel arrays. Integer.MAX_VALUE marks empty slots in both queues and fills the unused
 * arguments of the enqueue overloads. The game and random fields are static and shared by every
 * unit, so they must be set before methods that use them run. findRoute sets current and nextNode,
 * and recall relies on current being set when it compares it with the position.
 */






    // Counts down the first queued effect; once it is due it is either applied and the queue
    // shifted up, or just cleared.
    public final void tickEffect(boolean execute) {
        int i = 0;
        // Only the head is checked; an empty head stops all countdown.
        if (this.effectType[0] != Integer.MAX_VALUE) {
            this.effectTimer[0]--;
            // Due only once the timer drops below zero, so a timer of 2 fires on the third call.
            if (this.effectTimer[0] < 0) {
                if (execute) {
                    if (this.effectType[0] == 0) {
                        game.applyEffect(this.effectValue[0]);
                    }// if
                    else if (this.effectType[0] == 1) {
                        this.profile.addExperience(this.effectValue[0]);
                    }// if
                    else if (this.effectType[0] == 2) {
                        this.profile.addFashion(this.effectValue[0]);
                    }// if/else

                    // Every entry moves up one slot and the last is blanked, keeping the queue
                    // packed from index 0.
                    while (true) {
                        int i2 = i + 1;
                        if (i2 >= this.effectType.length) {
                            this.effectType[this.effectType.length - 1] = Integer.MAX_VALUE;
                            this.effectValue[this.effectValue.length - 1] = Integer.MAX_VALUE;
                            this.effectTimer[this.effectTimer.length - 1] = Integer.MAX_VALUE;
                            return;
                        }  // if
                        this.effectType[i] = this.effectType[i2];
                        this.effectValue[i] = this.effectValue[i2];
                        this.effectTimer[i] = this.effectTimer[i2];
                        i = i2;
                    }  // while
                } else {
                    // Without execute the due head is dropped unapplied and the rest move up one
                    // slot, as above.
                    System.arraycopy(this.effectType, 1, this.effectType, 0, this.effectType.length - 1);
                    System.arraycopy(this.effectValue, 1, this.effectValue, 0, this.effectValue.length - 1);
                    System.arraycopy(this.effectTimer, 1, this.effectTimer, 0, this.effectTimer.length - 1);
                    this.effectType[this.effectType.length - 1] = Integer.MAX_VALUE;
                    this.effectValue[this.effectValue.length - 1] = Integer.MAX_VALUE;
                    this.effectTimer[this.effectTimer.length - 1] = Integer.MAX_VALUE;
                }// if/else
            } //if
        }// if
    }// tickEffect






    // Picks random route points where none are given, then finds a path and sets the first
    // two nodes of it as the current and next node.
    public final boolean findRoute(RouteNode source, RouteNode dest) {
        RouteNode start;
        RouteNode next;
        this.path.removeAllElements();
        if (source == null) {
            if (this.role == 0) {
                // Math.abs of the remainder keeps the index within 0 to length-1 even when nextInt
                // is negative.
                int abs = Math.abs(random.nextInt() % game.floors[this.floor].spawnPoints.length);
                Cell spawn = game.floors[this.floor].spawnPoints[abs];
                start = spawn.routePoints[Math.abs(random.nextInt() % spawn.routePoints.length)];
            } else {
                Cell spawn = game.floors[this.floor].spawnPoints[0];
                start = spawn.routePoints[Math.abs(random.nextInt() % spawn.routePoints.length)];
            }
            // A start chosen here also moves the unit onto it.
            this.posX = start.x;
            this.posY = start.y;
        } else {
            start = source;
        }
        RouteNode target = dest;
        if (dest == null) {
            if (this.role == 0) {
                int abs2 = Math.abs(random.nextInt() % game.floors[this.floor].spawnPoints.length);
                Cell spawn = game.floors[this.floor].spawnPoints[abs2];
                target = spawn.routePoints[Math.abs(random.nextInt() % spawn.routePoints.length)];
            } else {
                // In mode 1 a missing destination ends the call before any path search.
                return false;
            }
        }
        if (start == target) {
            return false;
        }
        game.floors[this.floor].graph.findPath(start, target, this.path, true);
        // A path of one node or none has no segment to walk.
        if (this.path.size() <= 1) {
            return false;
        }
        // The last node becomes current and the one before it the next step.
        RouteNode last = (RouteNode) this.path.lastElement();
        RouteNode previous = (RouteNode) this.path.elementAt(this.path.size() - 2);
        if (this.role == 1 && this.nextNode != null) {
            // The unit keeps moving only if the new first segment lies on the line of the segment
            // being walked and points the same way, checked by nonnegative products of the x and y
            // deltas; an old step of +3 in x and a new one of -2 gives -6 and takes the other
            // branch.
            if (GameState.isAligned(this.current.x, this.current.y, this.nextNode.x, this.nextNode.y, last.x, last.y, previous.x, previous.y) && (this.nextNode.x - this.current.x) * (previous.x - last.x) >= 0 && (this.nextNode.y - this.current.y) * (previous.y - last.y) >= 0) {
                this.current = last;
                this.path.removeElement(this.current);
                next = previous;
            } else {
                // Here last becomes both current and next and stays in path.
                this.current = last;
                next = this.current;
            }
            this.nextNode = next;
        } else {
            this.current = last;
            this.path.removeElement(this.current);
            this.nextNode = previous;
        }
        this.goalNode = target;
        return true;
    }


    public final void recall() {
        setState(2);
        // Removes this unit from the ratings of every cell in elevators and destinations; the break
        // stops the scan once the list has shrunk, so only the first occurrence per cell is
        // removed.
        for (int i = 0; i < game.elevators.length; i++) {
            for (int i2 = 0; i2 < game.elevators[i].size(); i2++) {
                Cell cell = (Cell) game.elevators[i].elementAt(i2);
                for (int i3 = 0; i3 < cell.ratings.size(); i3++) {
                    if (cell.ratings.elementAt(i3) == this) {
                        cell.ratings.removeElement(this);
                        break;
                    }
                }// for i3
            }// for i2
        }// for i
        for (int i4 = 0; i4 < game.destinations.length; i4++) {
            for (int i5 = 0; i5 < game.destinations[i4].size(); i5++) {
                Cell cell = (Cell) game.destinations[i4].elementAt(i5);
                for (int i6 = 0; i6 < cell.ratings.size(); i6++) {
                    if (cell.ratings.elementAt(i6) == this) {
                        cell.ratings.removeElement(this);
                        break;
                    }// if
                }//for i6
            }// for i5
        }// for i4
        // Old commands are cleared before the new moves and enqueue(3) are set up.
        clearCommands();
        cancelOrders();
        this.targetQueue.addElement(game.floors[this.floor].exit);
        // Duration falls from 10 to 39, and the target is a random entry of GameState.pairI.
        int duration = Math.abs(random.nextInt()) % 30 + 10;
        int l = Math.abs(random.nextInt()) % GameState.pairI.length;
        appendCommand(22, GameState.pairI[l], 20, duration);
        // The move back to the current node is added only when the truncated position differs from
        // it; its value is the profile level value raised to at least 460, so 300 becomes 460.
        if (this.current.x != ((int) this.posX) || this.current.y != ((int) this.posY)) {
            int levelValue = this.profile.getLevelValue();
            if (levelValue < 460) {
                levelValue = 460;
            }// if
            appendCommand(14, this.current.x, this.current.y, levelValue);
        }// if
        enqueue(3);
    }// recall



    /**
     * The one- and three-argument forms go to appendCommand, and the two- and four-argument forms go
     * to insertCommand with their last argument passed fifth.
     */
    public final void enqueue(int i) {
        appendCommand(i, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    public final void enqueue(int i, int i2) {
        insertCommand(i, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, i2);
    }

    public final void enqueue(int i, int i2, int i3) {
        appendCommand(i, i2, i3, Integer.MAX_VALUE);
    }

    public final void enqueue(int i, int i2, int i3, int i4) {
        insertCommand(i, i2, i3, Integer.MAX_VALUE, i4);
    }



    /**
     * A balloonId of -1 turns the countdown off. balloonDelay drops only when countDelay is true; at zero or below,
     * balloonTime drops each call and showBalloon(-1, -1, -1) runs once it is negative. With balloonDelay 2,
     * balloonTime 1 and countDelay true, the third call makes balloonTime -1.
     */
    public final void tickBalloon(boolean countDelay) {
        if (this.balloonId != -1) {
            if (countDelay && this.balloonDelay > 0) {
                this.balloonDelay--;
            }// if
            if (this.balloonDelay <= 0) {
                this.balloonTime--;
                if (this.balloonTime < 0) {
                    showBalloon(-1, -1, -1);
                }// if
            }// if
        }// if
    }// tickBalloon


    /**
     * heldItem stays -1 except in game mode 3, where profile level 0 gives 111 and any other level
     * gives 110; commands 4 then 2 are queued in that order.
     */
    public final void startWalk() {
        this.floor = randomDoorFloor();
        this.heldItem = -1;
        if (game.getScene() == 3) {
            if (this.profile.level == 0) {
                this.heldItem = 111;
            } else {
                this.heldItem = 110;
            }// if/else
        }// if
        enqueue(4);
        enqueue(2);
    }// startWalk

    /**
     * Ties both floor and homeFloor to the zone; frame 80 goes with profile level 0 and 81 with
     * any other level, headAtlas takes the profile's display rank, and the profile is marked inactive.
     */
    public final void assignFloor(int floor) {
        this.role = 1;
        this.floor = floor;
        this.homeFloor = floor;
        if (this.profile.level == 0) {
            this.bodyAtlas = 80;
        } else {
            this.bodyAtlas = 81;
        }// if/else
        this.baseAtlas = -1;
        this.headAtlas = this.profile.getFrontLayer(true);
        this.profile.active = false;
    }// assignFloor




    /**
     * Like the four-argument enqueue but with the third slot empty too; i3 goes fifth to insertCommand.
     */
    public final void enqueue2(int i, int i2, int i3) {
        insertCommand(i, i2, Integer.MAX_VALUE, Integer.MAX_VALUE, i3);
    }







    /**
     * Only the first commandCount rows are blanked, then the count goes to zero; rows past it are left
     * as they are.
     */
    public final void clearCommands() {
        for (int i = 0; i < this.commandCount; i++) {
            for (int i2 = 0; i2 < this.commands[i].length; i2++) {
                this.commands[i][i2] = Integer.MAX_VALUE;
            }// for i2
        }// for i
        this.commandCount = 0;
    }// clearCommands


    /**
     * Rows shift up one, four columns each, then the last queued row is blanked and the count
     * drops. The loop reads row commandCount, so commands needs a row past the queued ones. With
     * commandCount 3, rows 1 to 3 move to 0 to 2, row 2 is blanked and commandCount becomes 2.
     */
    public final void removeCommand() {
        if (this.commandCount > 0) {
            for (int i = 0; i < this.commandCount; i++) {
                this.commands[i][0] = this.commands[i + 1][0];
                this.commands[i][1] = this.commands[i + 1][1];
                this.commands[i][2] = this.commands[i + 1][2];
                this.commands[i][3] = this.commands[i + 1][3];
            }// for i
            this.commands[this.commandCount - 1][0] = Integer.MAX_VALUE;
            this.commands[this.commandCount - 1][1] = Integer.MAX_VALUE;
            this.commands[this.commandCount - 1][2] = Integer.MAX_VALUE;
            this.commands[this.commandCount - 1][3] = Integer.MAX_VALUE;
            this.commandCount--;
        }// if
    }// removeCommand

    private int moveCount;

    public final void runScript() {
        int cargoBonusCap = 2;
        int defaultCost = 0;
        GameScreen.section = 1700;
        GameScreen.stage = 10;
        GameScreen.stage = 20;

        // Commands that finish at once fall through to the next one; the others end this frame.
        while (commandCount > 0) {
            GameScreen.stage = 30;
            int[] cmd = commands[0];
            GameScreen.stage = 40;
            if (cmd[0] == 0) {
                GameScreen.stage = 50;
                if (cmd[2] == 1) {
                    stateTicks = 0;
                }
                cmd[1]--;
                if (cmd[1] <= 0) {
                    removeCommand();
                    continue;
                }
            } else if (cmd[0] == 2) {
                GameScreen.stage = 60;
                if (stepToward(posX, posY, nextNode.x, nextNode.y, profile.getLevelValue())) {
                    GameScreen.stage = 70;
                    current = nextNode;
                    path.removeElement(current);
                    if (path.size() == 0) {
                        setState(0);
                        removeCommand();
                    } else {
                        nextNode = (RouteNode) path.lastElement();
                    }
                    GameScreen.stage = 80;
                }
                GameScreen.stage = 90;
            } else if (cmd[0] == 3) {
                GameScreen.stage = 100;
                if (!chooseNextDestination()) {
                    GameScreen.stage = 110;
                    cancelOrders();
                    failCount++;
                    GameScreen.stage = 120;
                } else {
                    GameScreen.stage = 130;
                    if (role == 0 && effectType[0] == Integer.MAX_VALUE) {
                        if (profile.request != null) {
                            if (Math.abs(random.nextInt()) % 2 == 0) {
                                enqueue2(21, 4, 0);
                            } else {
                                showBalloon(96, 20, 0);
                            }
                        }
                        if (profile.getFashion() > 80) {
                            enqueue2(21, 5, 0);
                        }
                    }
                    GameScreen.stage = 140;
                }
                GameScreen.stage = 150;
            } else if (cmd[0] == 5) {
                GameScreen.stage = 160;
                Cell cell = nearestDoor(floor);
                int spotIndex = Math.abs(random.nextInt() % game.floors[cell.room.index].doorSpots.length);
                RouteNode destination = game.floors[cell.room.index].doorSpots[spotIndex];
                GameScreen.stage = 170;
                if (findRoute(current, destination)) {
                    activeTarget = cell;
                    removeCommand();
                    if (posY > 240.0F) {
                        facing = 0;
                        insertCommand(14, current.x, current.y, profile.getLevelValue(), 0);
                        posX += Profile.offsets[facing][0] * 5;
                        posY += Profile.offsets[facing][1] * 5;
                    }
                }
                GameScreen.stage = 180;
            } else if (cmd[0] == 4) {
                GameScreen.stage = 190;
                current = null;
                int lane = Math.abs(random.nextInt() % game.floors[floor].streetLanes.length);
                GameScreen.stage = 195;
                RouteNode start = (RouteNode) game.floors[floor].streetLanes[lane].lastElement();
                GameScreen.stage = 200;
                RouteNode end = (RouteNode) game.floors[floor].streetLanes[lane].firstElement();
                GameScreen.stage = 205;
                posX = start.x;
                posY = start.y;
                if (findRoute(start, end)) {
                    setState(2);
                    if (posY > 240.0F) {
                        facing = 0;
                        insertCommand(14, current.x, current.y, profile.getLevelValue(), 1);
                        posX += Profile.offsets[facing][0] * 5;
                        posY += Profile.offsets[facing][1] * 5;
                    }
                }
                removeCommand();
                GameScreen.stage = 210;
            } else if (cmd[0] == 1) {
                GameScreen.stage = 220;
                int speed = cmd[1];
                arrival: {
                    try {
                        if (nextNode == null) {
                            clearCommands();
                            cancelOrders();
                            if (role == 1) {
                                enqueue(25);
                            } else {
                                enqueue(3);
                            }
                        } else if (stepToward(posX, posY, nextNode.x, nextNode.y, speed)) {
                            current = nextNode;
                            path.removeElement(nextNode);
                            if (role == 5) {
                                if (path.size() == 0) {
                                    removeCommand();
                                } else {
                                    nextNode = (RouteNode) path.lastElement();
                                }
                            } else {
                                if (role == 0 && !game.isComplete() && active && Math.abs(random.nextInt()) % 100 < 8) {
                                    Room room = game.floors[floor];
                                    if (room.cellAt(current.x, current.y) == null) {
                                        int limit = 10 - game.cleanliness() / 10;
                                        if (room.countUnits() < limit) {
                                            room.takeSeat(current.x, current.y);
                                        }
                                    }
                                    game.refresh();
                                }
                                if (path.size() != 0 && path.size() != 1) {
                                    nextNode = (RouteNode) path.lastElement();
                                } else {
                                    if (path.size() == 0) {
                                        nextNode = null;
                                        current = goalNode;
                                    } else if (path.size() == 1) {
                                        nextNode = (RouteNode) path.lastElement();
                                    }
                                    if (role == 3) {
                                        if (path.size() == 0) {
                                            removeCommand();
                                        }
                                    } else if (role == 4) {
                                        if (path.size() == 0) {
                                            removeCommand();
                                        }
                                    } else if (state == 34) {
                                        if (path.size() == 0) {
                                            removeCommand();
                                        }
                                    } else if (activeTarget == null && (goalNode.kind == 9 || goalNode.kind == 10)) {
                                        if (path.size() == 0) {
                                            removeCommand();
                                        }
                                    } else if (goalNode.kind == 19 && role == 0) {
                                        if (path.size() == 0) {
                                            removeCommand();
                                            setState(1);
                                            queueVisit(activeTarget, goalNode);
                                        }
                                    } else if (activeTarget == null) {
                                        if (path.size() == 0) {
                                            removeCommand();
                                            setState(1);
                                            enqueue(25);
                                        }
                                    } else if (activeTarget.status == 16) {
                                        if (path.size() == 0) {
                                            failCount = 0;
                                            moveCount = 0;
                                            actionIndex = 0;
                                            mode = -1;
                                            phase = 0;
                                            pendingActions.removeAllElements();
                                            if (facing == 2 && (profile.kind == 0 || profile.kind == 2)) {
                                                float startX = posX;
                                                float startY = posY;
                                                float backX = startX - Profile.offsets[facing][0] * 4;
                                                float backY = startY - Profile.offsets[facing][1] * 4;
                                                clearCommands();
                                                appendCommand(14, (int) backX, (int) backY, profile.getLevelValue());
                                                appendCommand(16, 0);
                                            } else {
                                                setState(0);
                                                clearCommands();
                                            }
                                        }
                                    } else if (activeTarget == game.floors[floor].wayOut) {
                                        if (path.size() == 0) {
                                            removeCommand();
                                            queueVisit(activeTarget, current);
                                        }
                                    } else {
                                        if (role == 1 && activeTarget.kind == 12) {
                                            if (goalNode.edges.length > 1 && path.size() != 0) {
                                                break arrival;
                                            }
                                        } else if (role == 1 && (activeTarget.fixture.kind == 36 || activeTarget.fixture.kind == 37 || activeTarget.fixture.kind == 38)) {
                                            if (path.size() != 0) {
                                                break arrival;
                                            }
                                        } else if (role == 1 && activeTarget == game.floors[floor].entrance) {
                                            if (path.size() != 0) {
                                                break arrival;
                                            }
                                        } else if (role == 1 && activeTarget.kind == 5) {
                                            if (path.size() != 0) {
                                                break arrival;
                                            }
                                        } else if (activeTarget.fixture.kind == 62) {
                                            if (path.size() != 0) {
                                                break arrival;
                                            }
                                        } else {
                                            if (activeTarget.fixture.kind == 21) {
                                                if (path.size() == 0) {
                                                    removeCommand();
                                                    if (goalNode == activeTarget.nodes[0]) {
                                                        stepForward();
                                                    } else {
                                                        stepBack();
                                                    }
                                                    queueVisit(activeTarget, current);
                                                }
                                                break arrival;
                                            }
                                            if (activeTarget.fixture.kind == 22) {
                                                if (path.size() == 0) {
                                                    removeCommand();
                                                    stepForward();
                                                    queueVisit(activeTarget, current);
                                                }
                                                break arrival;
                                            }
                                            if (activeTarget.fixture.kind == 23) {
                                                if (path.size() == 0) {
                                                    removeCommand();
                                                    stepBack();
                                                    queueVisit(activeTarget, current);
                                                }
                                                break arrival;
                                            }
                                            if (activeTarget.fixture.kind == 24) {
                                                if (path.size() != 0) {
                                                    break arrival;
                                                }
                                            } else if (activeTarget.fixture.kind == 27) {
                                                if (path.size() != 0) {
                                                    break arrival;
                                                }
                                            } else if (activeTarget == game.floors[floor].entrance) {
                                                if (path.size() == 1 && !active) {
                                                    if (!profile.hasActiveEntry(false)) {
                                                        clearCommands();
                                                        cancelOrders();
                                                        enqueue(20);
                                                        break arrival;
                                                    }
                                                    if (game.secondsOfDay() / 3600 >= 20) {
                                                        clearCommands();
                                                        cancelOrders();
                                                        enqueue(20);
                                                        break arrival;
                                                    }
                                                } else if (path.size() != 0) {
                                                    break arrival;
                                                }
                                            } else if (path.size() != 0) {
                                                break arrival;
                                            }
                                        }
                                        int linkIndex = activeTarget.spotIndexOf(goalNode);
                                        int cost = linkIndex != -1 ? activeTarget.customersAt(linkIndex) : defaultCost;
                                        path.removeAllElements();
                                        nextNode = null;
                                        current = goalNode;
                                        removeCommand();
                                        queueVisit(activeTarget, current);
                                        if (activeTarget.fixture.maxSlots != Integer.MAX_VALUE && cost > activeTarget.fixture.maxSlots) {
                                            clearCommands();
                                            enqueue(3);
                                        } else if (activeTarget == game.floors[floor].entrance) {
                                            if (current.kind == 2) {
                                                if (active) {
                                                    active = false;
                                                    if (game.getCareerStage() == 3) {
                                                        if (profile.level == 0) {
                                                            heldItem = 111;
                                                        } else {
                                                            heldItem = 110;
                                                        }
                                                    }
                                                }
                                            } else if (!active) {
                                                active = true;
                                                profile.incrementVisits();
                                                if (Math.abs(random.nextInt()) % 3 == 0) {
                                                    int duration = Math.abs(random.nextInt()) % 70 + 20;
                                                    int pick = Math.abs(random.nextInt()) % GameState.pairB.length;
                                                    appendCommand(22, GameState.pairB[pick], 20, duration);
                                                }
                                            }
                                            if (activeTarget.kind == 10) {
                                                if (activeTarget.timer < 20) {
                                                    activeTarget.timer += 20;
                                                }
                                            } else if (activeTarget.kind != 1 && activeTarget.kind == 2) {
                                                activeTarget.raiseStat(1, activeTarget.level);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        reset();
                    }
                }
                GameScreen.stage = 230;
            } else if (cmd[0] == 8) {
                GameScreen.stage = 240;
                RouteNode from = current;
                int edgeIndex = 0;
                RouteNode other;
                // Find the first neighbour of the other kind (2 or 3).
                while (true) {
                    if (edgeIndex >= from.edges.length) {
                        other = null;
                        break;
                    }
                    RouteEdge edge = from.edges[edgeIndex];
                    if (edge.slots[0] == from) {
                        other = edge.slots[1];
                    } else {
                        other = edge.slots[0];
                    }
                    if ((other.kind == 3 || other.kind == 2) && from.kind != other.kind) {
                        break;
                    }
                    edgeIndex++;
                }
                path.removeAllElements();
                path.addElement(other);
                goalNode = other;
                nextNode = other;
                removeCommand();
                setState(2);
                GameScreen.stage = 250;
                continue;
            } else if (cmd[0] == 9) {
                GameScreen.stage = 260;
                int linkIndex = activeTarget.spotIndexOf(goalNode);
                boolean handled;
                if (linkIndex == -1) {
                    setState(2);
                    clearCommands();
                    enqueue(3);
                    handled = false;
                } else {
                    if ((activeTarget.fixture.kind == 36 || activeTarget.fixture.kind == 37) && role == 0) {
                        moveCount++;
                    }
                    setState(1);
                    int steps = activeTarget.use(linkIndex, this);
                    if (activeTarget.fixture.mode != 2) {
                        if (activeTarget == game.floors[floor].entrance) {
                            if (goalNode.kind == 2) {
                                if (steps > 1) {
                                    facing = 2;
                                } else {
                                    facing = 3;
                                }
                            } else {
                                facing = 1;
                            }
                        } else if (activeTarget.fixture.kind == 24) {
                            facing = 3;
                        } else if (activeTarget.fixture.slotLayer == 4 || activeTarget.fixture.slotLayer == 1 || activeTarget.fixture.slotLayer == 3) {
                            facing = 0;
                        }
                    } else {
                        facing = 0;
                    }
                    if (steps == 0 && posX == goalNode.x && posY == goalNode.y) {
                        if (activeTarget == game.floors[floor].entrance) {
                            if (ArrayUtils.indexOf(game.floors[floor].wanderNodes, goalNode) != -1) {
                                facing = 3;
                            } else {
                                facing = 1;
                            }
                            handled = false;
                        } else if (activeTarget.fixture.kind != 36 && activeTarget.fixture.kind != 37) {
                            if (activeTarget.fixture.kind != 38) {
                                if (activeTarget.fixture.mode == 0 && role != 1) {
                                    if (activeTarget.stock != 0 && activeTarget.kind == 0) {
                                        if (activeTarget.fixture.slotLayer != 2) {
                                            facing = 0;
                                        } else if (current.x < activeTarget.x + Fixture.positionsB[activeTarget.direction & 1][2][0]) {
                                            facing = 0;
                                        } else {
                                            facing = 2;
                                        }
                                        removeCommand();
                                    } else {
                                        setState(2);
                                        clearCommands();
                                        if (activeTarget.stock == 0) {
                                            appendCommand(22, 97, 15, 0);
                                        }
                                        enqueue(11);
                                        enqueue(3);
                                    }
                                } else {
                                    removeCommand();
                                }
                                handled = true;
                            } else if (activeTarget.isReady()) {
                                for (int memberIndex = 0; memberIndex < activeTarget.occupants.size(); memberIndex++) {
                                    Unit member = (Unit) activeTarget.occupants.elementAt(memberIndex);
                                    if (activeTarget.canTarget(member)) {
                                        member.clearCommands();
                                        member.enqueue(15, activeTarget.direction != 0 && activeTarget.direction != 1 ? 1 : 2, 0);
                                        member.appendCommand(16, 14);
                                        member.enqueue(0, 10, 0);
                                        member.appendCommand(16, 26);
                                        member.enqueue(0, 20, 0);
                                        member.appendCommand(16, 25);
                                        int pick = Math.abs(random.nextInt()) % GameState.pairF.length;
                                        member.appendCommand(22, GameState.pairF[pick], 15, 0);
                                        member.enqueue(0, 10, 0);
                                        member.appendCommand(16, 14);
                                    }
                                }
                                Cell cell = nearestDoor(floor);
                                targetQueue.addElement(cell);
                                removeCommand();
                                handled = true;
                            } else {
                                handled = false;
                            }
                        } else {
                            if (activeTarget.isReady()) {
                                for (int memberIndex = 0; memberIndex < activeTarget.occupants.size(); memberIndex++) {
                                    Unit member = (Unit) activeTarget.occupants.elementAt(memberIndex);
                                    if (activeTarget.canTarget(member)) {
                                        member.setState(7);
                                    }
                                }
                                clearCommands();
                                setState(10);
                            }
                            handled = false;
                        }
                    } else {
                        if (activeTarget.fixture.kind == 25) {
                            if (ArrayUtils.indexOf(game.floors[floor].wanderNodes, goalNode) != -1) {
                                int firstX;
                                int firstY;
                                if (steps == 0) {
                                    firstX = goalNode.x;
                                    firstY = goalNode.y;
                                } else {
                                    firstX = goalNode.x + Profile.offsets[3][0] * 1;
                                    firstY = goalNode.y + Profile.offsets[3][1] * 1;
                                }
                                int endX;
                                int endY;
                                int secondY;
                                int secondX;
                                if (steps > 1) {
                                    int baseX = goalNode.x + Profile.offsets[3][0] * 1;
                                    endX = Profile.offsets[2][0] * (steps - 1) + baseX;
                                    int baseY = goalNode.y + Profile.offsets[3][1] * 1;
                                    int stepY = Profile.offsets[2][1];
                                    steps--;
                                    endY = baseY + steps * stepY;
                                    secondY = endY;
                                    secondX = endX;
                                } else {
                                    secondY = Integer.MAX_VALUE;
                                    secondX = Integer.MAX_VALUE;
                                    endY = firstY;
                                    endX = firstX;
                                }
                                if (posX != endX || posY != endY) {
                                    setState(2);
                                    insertCommand(14, firstX, firstY, 230, 0);
                                    if (secondX != Integer.MAX_VALUE) {
                                        insertCommand(14, secondX, secondY, 230, 1);
                                        enqueue2(17, 2, 2);
                                    } else {
                                        enqueue2(17, 3, 1);
                                    }
                                }
                            } else {
                                int anchorX = goalNode.x;
                                int targetX = Profile.offsets[1][0] * steps + anchorX;
                                int anchorY = goalNode.y;
                                int targetY = Profile.offsets[1][1] * steps + anchorY;
                                if (posX == targetX && posY == targetY) {
                                    facing = 1;
                                } else {
                                    setState(2);
                                    insertCommand(14, targetX, targetY, 230, 0);
                                    enqueue2(17, 1, 1);
                                }
                            }
                        } else if (activeTarget.fixture.kind != 24 && activeTarget.fixture.kind != 21 && activeTarget.fixture.kind != 22 && activeTarget.fixture.kind != 23) {
                            int side;
                            if (activeTarget.fixture.slotLayer != 2) {
                                side = 0;
                            } else if (current.x < activeTarget.x + Fixture.positionsB[activeTarget.direction & 1][2][0]) {
                                side = 0;
                            } else {
                                side = 2;
                            }
                            if (steps > 2) {
                                steps = 2;
                            }
                            int anchorX = goalNode.x;
                            int targetX = Profile.offsets[side][0] * steps + anchorX;
                            int anchorY = goalNode.y;
                            int targetY = Profile.offsets[side][1] * steps + anchorY;
                            if (posX == targetX && posY == targetY) {
                                if (activeTarget.fixture.mode == 0 && activeTarget.stock <= 0) {
                                    failCount++;
                                    clearCommands();
                                    enqueue(11);
                                    enqueue(3);
                                }
                            } else {
                                setState(2);
                                insertCommand(14, targetX, targetY, 230, 0);
                                enqueue2(17, side, 1);
                            }
                        } else {
                            if (steps > 2) {
                                steps = 2;
                            }
                            int targetX = goalNode.x + Profile.offsets[3][0] * steps;
                            int targetY = goalNode.y + steps * Profile.offsets[3][1];
                            if (posX != targetX || posY != targetY) {
                                setState(2);
                                insertCommand(14, targetX, targetY, 230, 0);
                                enqueue2(17, 3, 1);
                            }
                        }
                        handled = false;
                    }
                }
                if (handled) {
                    continue;
                }
            } else if (cmd[0] == 10) {
                GameScreen.stage = 270;
                if (activeTarget != null) {
                    GameScreen.stage = 280;
                    int linkIndex = activeTarget.spotIndexOf(goalNode);
                    activeTarget.finishUse(linkIndex, this);
                    removeCommand();
                    GameScreen.stage = 290;
                } else {
                    GameScreen.stage = 300;
                    clearCommands();
                    enqueue(3);
                    GameScreen.stage = 310;
                }
                GameScreen.stage = 320;
                continue;
            } else if (cmd[0] == 11) {
                GameScreen.stage = 330;
                if (!activeTarget.fixture.isFlagSet() && activeTarget.fixture.ownerId == profile.typeId) {
                    activeTarget.fixture.release();
                }
                activeTarget.release(this);
                removeCommand();
                GameScreen.stage = 340;
                continue;
            } else if (cmd[0] == 13) {
                GameScreen.stage = 350;
                if (activeTarget.fixture.mode == 0) {
                    GameScreen.stage = 360;
                    if (stateTicks == 0) {
                        GameScreen.stage = 370;
                        if (activeTarget.stock == 0) {
                            GameScreen.stage = 380;
                            showBalloon(97, 20, 0);
                            setState(2);
                            clearCommands();
                            enqueue(11);
                            enqueue(3);
                            GameScreen.stage = 390;
                        } else {
                            GameScreen.stage = 400;
                            int progress = game.cleanliness();
                            if (progress <= 0) {
                                progress = 1;
                            }
                            int difficulty = game.getDifficulty();
                            int factor = (activeTarget.appeal(true) + 1) / 100 + 1 + 0 + ((activeTarget.comfortFor(profile.baseHealth) + 1) / 100 + 1)
                                    + profile.getStatM();
                            if (difficulty == 2) {
                                factor += 2;
                            } else if (difficulty == 0) {
                                factor++;
                            }
                            int maxAmount = progress * factor / 100;
                            if (maxAmount <= 0) {
                                maxAmount = 1;
                            }
                            if (cargo.size() > 0) {
                                int size = cargo.size();
                                maxAmount += size <= 2 ? size : cargoBonusCap;
                            }
                            int amount = Math.abs(random.nextInt() % maxAmount) + 1;
                            if (game.staffByFloor[floor].length > 0) {
                                amount += Math.abs(random.nextInt() % game.staffByFloor[floor].length) + 1;
                            }
                            if (amount > activeTarget.stock) {
                                amount = activeTarget.stock;
                            }
                            int reward = activeTarget.priceFor(true);
                            profile.addHistory(activeTarget.product, amount, reward);
                            activeTarget.sell(amount);
                            cargo.addElement(new Purchase(this, activeTarget.product, amount, reward));
                            // carrying goods, the guest is on duty: once done choosing, it pays at a register before it leaves
                            onDuty = true;
                            heldItem = 19;
                            GameScreen.stage = 410;
                        }
                        GameScreen.stage = 420;
                    } else {
                        GameScreen.stage = 430;
                        int waitTime = ((Purchase) cargo.lastElement()).amount * 6 + 20;
                        if (stateTicks > waitTime) {
                            setState(2);
                            removeCommand();
                            enqueue(11);
                            enqueue(3);
                        }
                        GameScreen.stage = 440;
                    }
                    GameScreen.stage = 450;
                } else {
                    GameScreen.stage = 460;
                    clearCommands();
                    enqueue(11);
                    enqueue(3);
                    GameScreen.stage = 470;
                }
                GameScreen.stage = 480;
            } else if (cmd[0] == 7) {
                GameScreen.stage = 490;
                int cellIndex = Math.abs(random.nextInt() % game.floors[floor].wanderTargets.length);
                Cell cell = game.floors[floor].wanderTargets[cellIndex];
                int neighborIndex = Math.abs(random.nextInt() % cell.routePoints.length);
                RouteNode destination = cell.routePoints[neighborIndex];
                if (findRoute(current, destination)) {
                    GameScreen.stage = 500;
                    activeTarget = cell;
                    setState(2);
                    removeCommand();
                    if (game.getCareerStage() == 3) {
                        if (profile.level == 0) {
                            heldItem = 111;
                        } else {
                            heldItem = 110;
                        }
                    }
                    GameScreen.stage = 510;
                }
                GameScreen.stage = 520;
                continue;
            } else if (cmd[0] == 14) {
                GameScreen.stage = 530;
                int speed = cmd[3];
                if (stepToward(posX, posY, cmd[1], cmd[2], speed)) {
                    removeCommand();
                    GameScreen.stage = 540;
                    continue;
                }
                GameScreen.stage = 550;
            } else if (cmd[0] != 15) {
                if (cmd[0] == 16) {
                    GameScreen.stage = 590;
                    setState(cmd[1]);
                    removeCommand();
                    GameScreen.stage = 600;
                } else if (cmd[0] == 17) {
                    GameScreen.stage = 610;
                    facing = cmd[1];
                    removeCommand();
                    GameScreen.stage = 620;
                    continue;
                } else if (cmd[0] == 18) {
                    GameScreen.stage = 630;
                    game.floors[floor].clearRoom();
                    removeCommand();
                    GameScreen.stage = 640;
                    boolean occupied = false;
                    for (int roomIndex = 0; roomIndex < game.floors.length; roomIndex++) {
                        if (game.floors[roomIndex].open && game.floors[roomIndex].countUnits() > 0) {
                            occupied = true;
                            break;
                        }
                    }
                    GameScreen.stage = 650;
                    if (!occupied || game.cleanliness() >= 99) {
                        game.finishCleaning();
                    }
                    GameScreen.stage = 660;
                    continue;
                } else if (cmd[0] == 19) {
                    GameScreen.stage = 670;
                    Room room = game.floors[floor];
                    int output = game.cleaningStaff();
                    int remaining = 100 - game.cleanliness();
                    if (output <= 1) {
                        game.setCleanliness(100);
                    } else {
                        int share = remaining / output;
                        game.addCleanliness(share);
                    }
                    room.takeSeat((int) posX, (int) posY);
                    currentRoute = null;
                    removeCommand();
                    GameScreen.stage = 680;
                    continue;
                } else if (cmd[0] == 20) {
                    GameScreen.stage = 690;
                    removeCommand();
                    int hours = game.secondsOfDay() / 3600;
                    if (pendingActions.size() == 0 && hours >= 20) {
                        insertCommand(22, 105, 20, 0, 0);
                    }
                    if (facing == 2) {
                        appendCommand(14, (int) posX - 240, (int) posY + 120, profile.getLevelValue());
                        appendCommand(16, 0);
                    } else if (facing == 0) {
                        appendCommand(14, (int) posX + 240, (int) posY - 120, profile.getLevelValue());
                        appendCommand(16, 0);
                    } else {
                        enqueue(7);
                        appendCommand(1, profile.getLevelValue());
                    }
                    GameScreen.stage = 700;
                    continue;
                } else if (cmd[0] == 21) {
                    GameScreen.stage = 710;
                    addEffect(cmd[1], cmd[2], effectLengths[cmd[1]]);
                    removeCommand();
                    GameScreen.stage = 720;
                    continue;
                } else if (cmd[0] == 22) {
                    GameScreen.stage = 70;
                    showBalloon(cmd[1], cmd[2], cmd[3]);
                    removeCommand();
                    GameScreen.stage = 740;
                    continue;
                } else if (cmd[0] == 23) {
                    GameScreen.stage = 750;
                    activeTarget.addTakings(cmd[1]);
                    int incomeType = activeTarget.fixture.kind == 27 ? 3 : activeTarget.fixture.mode == 2 ? 3 : activeTarget.fixture.mode == 1 ? 2 : 0;
                    int base = cmd[1];
                    int income = base + game.state.values[40] * base / 100;
                    game.addIncome(incomeType, income);
                    removeCommand();
                    GameScreen.stage = 760;
                    continue;
                } else if (cmd[0] == 24) {
                    GameScreen.stage = 770;
                    int output = game.cleaningStaff();
                    game.floors[floor].takeSeat(cmd[1], cmd[2]);
                    int gain = game.getStoreLevel() + 4 + profile.sumBonusForType(0);
                    if (game.cleanliness() + gain >= 100 && output > 0) {
                        game.setCleanliness(99);
                    } else {
                        game.addCleanliness(gain);
                    }
                    currentRoute = null;
                    removeCommand();
                    GameScreen.stage = 780;
                    continue;
                } else if (cmd[0] == 25) {
                    GameScreen.stage = 790;
                    runAi();
                    GameScreen.stage = 800;
                    break;
                } else if (cmd[0] == 26) {
                    GameScreen.stage = 810;
                    int roomIndex = cmd[1];
                    int column = cmd[2];
                    int row = cmd[3];
                    cancelOrders();
                    targetQueue.addElement(game.floors[roomIndex].cells[row][column]);
                    removeCommand();
                    GameScreen.stage = 820;
                    continue;
                } else if (cmd[0] == 27) {
                    GameScreen.stage = 830;
                    game.items[cmd[1]].enabled = true;
                    game.items[cmd[1]].gain(1);
                    game.queueWindow(58, null, new int[]{cmd[1], profile.typeId, floor});
                    removeCommand();
                    GameScreen.stage = 840;
                    break;
                } else if (cmd[0] == 28) {
                    GameScreen.stage = 850;
                    game.items[cmd[1]].enabled = true;
                    game.items[cmd[1]].gain(1);
                    if (!game.hasWindow(58)) {
                        game.queueWindow(58, null, new int[]{cmd[1], profile.typeId, floor});
                    }
                    removeCommand();
                    GameScreen.stage = 860;
                    break;
                } else if (cmd[0] == 29) {
                    GameScreen.stage = 870;
                    bodyAtlas = cmd[1];
                    baseAtlas = cmd[2];
                    mode = MODE_FOUR;
                    removeCommand();
                    GameScreen.stage = 880;
                    continue;
                } else if (cmd[0] == 30) {
                    GameScreen.stage = 890;
                    int[] route = null;
                    if (game.floors[floor].countUnits() > 0) {
                        route = claimRoute(game.floors[floor], true);
                    }
                    GameScreen.stage = 900;
                    if (route == null) {
                        if (!findRoute(game.floors[floor].graph.nodeAt((int) posX, (int) posY), game.floors[floor].entrance.routePoints[0])) {
                            enqueue(18);
                            setState(0);
                        } else {
                            enqueue(18);
                            appendCommand(1, 330);
                            appendCommand(16, 0);
                        }
                        removeCommand();
                        break;
                    }
                    removeCommand();
                    GameScreen.stage = 910;
                    continue;
                } else if (cmd[0] == 31) {
                    GameScreen.stage = 920;
                    heldItem = cmd[1];
                    removeCommand();
                    GameScreen.stage = 930;
                    continue;
                } else if (cmd[0] == 32) {
                    GameScreen.stage = 935;
                    GameScreen.stage = 940;
                    if (profile.career.category == 1) {
                        game.triggerEffect(40);
                        game.queueWindow(25, null, new int[]{profile.typeId, cmd[1], cmd[2], cmd[3]});
                    }
                    GameScreen.stage = 950;
                    if (profile.career.effectValue >= 0 && !game.hasWindow(profile.career.effectValue)) {
                        game.queueWindow(profile.career.effectValue, null, new int[]{profile.typeId, headAtlas, baseAtlas, bodyAtlas});
                    }
                    GameScreen.stage = 960;
                    game.addTimedMessage(kairo.android.text.TextFormat.format(kairo.android.util.Lang.translate(""),
                            profile.getFullName() + "\t" + profile.career.id), profile.typeId, 76);
                    removeCommand();
                    GameScreen.stage = 970;
                } else if (cmd[0] == 33) {
                    GameScreen.stage = 980;
                    Career item = game.careers[cmd[1]];
                    profile.assignCareer(item);
                    item.stackable = true;
                    headAtlas = profile.getFrontLayer(false);
                    if (item.attack != -1) {
                        bodyAtlas = item.attack;
                    }
                    if (item.defense != -1) {
                        baseAtlas = item.defense;
                    }
                    mode = MODE_FIVE;
                    removeCommand();
                    GameScreen.stage = 990;
                } else if (cmd[0] == 34) {
                    GameScreen.stage = 1000;
                    if (game.state.values[53] == -1) {
                        for (int triggerIndex = 0; triggerIndex < game.requests.length; triggerIndex++) {
                            Request trigger = game.requests[triggerIndex];
                            if (trigger.mode == 2) {
                                trigger.tryTrigger(profile);
                            }
                        }
                    }
                    removeCommand();
                    GameScreen.stage = 1010;
                } else {
                    GameScreen.stage = 1020;
                    clearCommands();
                    GameScreen.stage = 1030;
                    break;
                }
                GameScreen.stage = 1040;
                continue;
            } else {
                GameScreen.stage = 560;
                cmd[2]--;
                if (cmd[2] > 0) {
                    GameScreen.stage = 570;
                } else {
                    facing = cmd[1];
                    removeCommand();
                    GameScreen.stage = 580;
                }
            }
            break;
        }
        GameScreen.stage = 1050;
    }


    public final void cancelOrders() {
        // In role 1, releaseTarget releases the selected cell first; the link at the end then only runs
        // if activeTarget survived, which happens when releaseTarget found no cell at all.
        if (role == 1) {
            releaseTarget();
        }
        targetQueue.removeAllElements();
        if (activeTarget != null) {
            activeTarget.release(this);
        }
        activeTarget = null;
    }

    public final void releaseTarget() {
        showBalloon(-1, -1, -1);
        int i = 0;
        // Integer.MAX_VALUE marks every slot as unset, so any real value later compared against it
        // wins.
        while (i < effectType.length) {
            effectType[i] = Integer.MAX_VALUE;
            effectValue[i] = Integer.MAX_VALUE;
            effectTimer[i] = Integer.MAX_VALUE;
            i++;
        }
        currentRoute = null;
        Cell target = activeTarget;
        // The cell is chosen here the same way as in the other order methods: targetQueue'
        // first element wins over activeTarget.
        if (targetQueue.size() > 0) {
            target = (Cell) targetQueue.firstElement();
        }
        if (target != null) {
            Fixture fixture = target.fixture;
            target.release(this);
            // Types 11, 12 and 7 go to stage 11 whatever the fixture. With no fixture and another
            // type, the cell is linked and cleared but its stage is left alone.
            if (target.kind == 11 || target.kind == 12 || target.kind == 7) {
                target.setStage(11);
            } else if (fixture != null) {
                if (fixture.kind == 36 || fixture.kind == 37 || fixture.kind == 38) {
                    target.setStage(0);
                    // The loop counter i is reused as an index here; -1 from indexOf means this
                    // unit was not listed, so nothing is removed.
                    i = target.occupants.indexOf(this);
                    if (i != -1) {
                        target.occupants.removeElementAt(i);
                    }
                    if (target.reserved != null) {
                        i = target.reserved.indexOf(this);
                        if (i != -1) {
                            target.reserved.removeElementAt(i);
                        }
                    }
                } else {
                    target.setStage(0);
                }
            }
            // Both references are dropped only when a cell was found, so calling releaseTarget again is
            // a no-op for the order state.
            activeTarget = null;
            targetQueue.removeAllElements();
            if (fixture != null && !fixture.locked) {
            }
        }
    }

    public final void abortOrder() {
        Cell target = activeTarget;
        if (targetQueue.size() > 0) {
            target = (Cell) targetQueue.firstElement();
        }
        // Only cells of type 7 or 12 are released; any other cell leaves activeTarget and
        // targetQueue untouched.
        if (target != null && (target.kind == 7 || target.kind == 12)) {
            target.release(this);
            target.setStage(11);
            activeTarget = null;
            targetQueue.removeAllElements();
        }
    }

    public final void resumeIdle() {
        Cell target = activeTarget;
        if (targetQueue.size() > 0) {
            target = (Cell) targetQueue.firstElement();
        }
        // Released only when the fixture is in mode 0 and the cell type is 13 or 5.
        if (target != null && target.fixture != null && target.fixture.mode == 0 && (target.kind == 13 || target.kind == 5)) {
            target.release(this);
            target.setStage(0);
            activeTarget = null;
            targetQueue.removeAllElements();
        }
    }

    public final void joinFormation() {
        Cell target = activeTarget;
        if (targetQueue.size() > 0) {
            target = (Cell) targetQueue.firstElement();
        }
        if (target != null && target.fixture != null) {
            // Unlike the other order methods, this one never clears activeTarget or
            // targetQueue, and it never calls release.
            if (target.fixture.kind == 36 || target.fixture.kind == 37) {
                target.setStage(0);
                // Hand the lead over to the next unit in line when this one was first
                if ((state == 7 || state == 8 || state == 9) && target.occupants.size() > 1 && target.occupants.firstElement() == this
                        && target.unitCount() != 0) {
                    // Index 1 is the unit directly behind this one, present because the size check
                    // above requires more than one unit.
                    Unit other = (Unit) target.occupants.elementAt(1);
                    if (other.state == 7 || other.state == 8 || other.state == 9) {
                        other.setState(2);
                        other.insertCommand(14, current.x, current.y, 230, 0);
                        // The second enqueue argument is 2 when the cell's stage is 0 or 1 and 1
                        // otherwise.
                        if (target.stage == 0 || target.stage == 1) {
                            other.enqueue(15, 2, 0, 1);
                        } else {
                            other.enqueue(15, 1, 0, 1);
                        }
                        other.enqueue2(16, 8, 2);
                    }
                }
            } else if (target.fixture.kind == 38) {
                target.setStage(0);
            }
        }
    }

    public final void retreat() {
        Cell target = activeTarget;
        if (targetQueue.size() > 0) {
            target = (Cell) targetQueue.firstElement();
        }
        if (target != null && target.fixture != null) {
            target.setStage(0);
            // Only in state 21 is the cell linked, and the target references are kept either way.
            if (state == 21) {
                target.release(this);
            }
        }
    }

    public final void reset() {
        // releaseTarget runs first so the cell is released while this unit's state and mode are still
        // those of the running order.
        releaseTarget();
        setState(0);
        clearCommands();
        heldItem = -1;
        active = false;
        failCount = 0;
        moveCount = 0;
        actionIndex = 0;
        mode = -1;
        phase = 0;
        pendingActions.removeAllElements();
        if (role == 1) {
            startShift(0, false);
        }
    }
}
