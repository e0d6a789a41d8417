/*
 * Runs the shop's main play screen as a single form. update() first moves any pending horizontal
 * fling. It then calls updateFrame once per tick, or twice in mode 0 when values[2] is 1, and
 * saves after a month change. onTick clamps the zoom and calls renderScreen, while acceptInput
 * turns touches and buttons into posted keys, cursor moves and drag offsets. updateFrame handles
 * keys by mode; in the list modes 0, 2 and 5 it also rebuilds the world's per-frame totals from
 * placed cells, staff and customers, then calls updateHourly, which moves the clock and runs the
 * events tied to an hour, day, month or year. renderScreen paints the current floor into an
 * offscreen buffer through depth-keyed records, then slides the product list, guest list and stats
 * panels by slideX while previousMode or nextMode names the mode a swipe leads to, and all
 * simulation state lives in the GameState singleton.
 */
package app.shop;

import app.game.GameState;
import java.util.Random;
import java.util.Vector;
import kairo.android.ui.ButtonGroup;
import kairo.android.ui.Input;
import kairo.android.ui.Sprite;
import app.model.Profile;
import app.model.Fixture;
import app.model.Product;
import app.unit.Cell;
import app.unit.Room;
import app.unit.Unit;
import kairo.android.text.TextFormat;
import kairo.android.util.Lang;
import kairo.android.ui.Graphics;
import kairo.android.ui.Image;
import kairo.android.ui.Panel;
import kairo.android.ui.Surface;
import kairo.core.app.DebugFlags;
import app.unit.ArrayUtils;
import app.unit.RouteGraph;
import app.unit.StateRecord;
import app.view.Widgets;
import kairo.android.input.TouchSpec;
import kairo.android.form.Form;
import app.model.StageEvent;
import app.model.FloorType;
import app.model.Maker;
import app.model.Request;
import app.model.Quest;
import app.model.Contest;
import java.io.IOException;
import kairo.android.input.InputEvent;
import kairo.android.input.Touch;
import kairo.android.ui.IApplication;
import kairo.android.util.Geometry;
import android.graphics.Bitmap;
import app.game.GameState.Notice;
import kairo.android.core.Style;
import kairo.android.ui.GraphicsPool;
import kairo.android.ui.SpritePart;

/**
 * Main play screen. updateFrame runs one tick. Modes 0, 2 and 5 take list input and run the full
 * simulation; modes 1, 3 and 4 move a cell cursor and hold placed cells and moving units still.
 * updateHourly drives the shop's clock and its daily, monthly and yearly events. The screen draws
 * the floor, the product list, the guest panel and the stats panel; swipes switch floors and modes.
 */
public final class GameScreen extends ScoreFormBase {
    public static int originX;
    public static int originY;
    /**
     * Shared view size in board units, 240 by 215 by default. renderScreen and the panel drawers
     * overwrite it with a scaled or screen size for the length of one drawing step and put the
     * saved values back afterwards. Code that reads it during a draw therefore sees the size of
     * the panel being drawn at that moment.
     */
    public static int viewWidth = 240;
    public static int viewHeight = 215;
    /**
     * Board position of the previous drag event. acceptInput compares each new drag position with
     * it and clears stillFrames when the finger has moved more than 4 units on either axis.
     */
    private int lastTouchX;
    private int lastTouchY;
    private ShopScreen accountButton;
    private ShopScreen skillButton;
    /**
     * Board position of the last touch-down. Drag starts measure their distance from this point,
     * and on release a gesture flagged on both axes keeps whichever axis moved further from it.
     */
    private int touchStartX;
    /**
     * Age of the selector arrows in frames. setMode sets it to 0 and updateFrame counts it up,
     * parking it at Integer.MAX_VALUE once it passes 100. drawSelector draws nothing for that
     * value, so the arrows show for about 100 frames after each mode change.
     */
    private int selectorTicks;
    /**
     * Queue of int[] {type, id} results, created in initialize. updateFrame takes at most one
     * entry per list-mode frame from the front: type 1 opens the message built by
     * Message.fromResult(id), and type 0 queues window id with state.texts[0] as its text.
     */
    private Vector pendingList;
    /**
     * Frames since the finger last moved more than 4 units during a drag. update() adds one every
     * tick and acceptInput resets it on movement. A release after more than 4 still frames turns
     * the gesture into a horizontal fling, whose direction depends on how far slideX has
     * travelled.
     */
    private int stillFrames;
    private int seedIndex;
    private ButtonGroup storeButtons;
    private Sprite sprite;
    /**
     * Set by redrawHeader. The next drawHeader paints the whole header background and its fixed
     * labels once and clears the flag; after that only changed fields are repainted.
     */
    private boolean headerStale;
    private boolean flashing;
    private int bounceTimer;
    private int shakeAngle;
    private int clickSeq;
    /**
     * Cell hit by the previous tap. In modes 1, 3 and 4, a tap on this cell again, on its head, or
     * on a cell linked to it through head or children posts the OK key. Tapping the cursor cell
     * twice therefore confirms it.
     */
    private Cell tappedCell;
    private int pendingLeft;
    private int pendingRight;
    private int queueShift;
    private int beamX;
    private int foodCost;
    /**
     * Current screen mode, 0 to 7, changed through setMode so the soft keys, counters and cells
     * are reset together. Modes 0, 2 and 5 are the swipeable list screens that run the simulation.
     * Modes 1, 3 and 4 move a cell cursor over the floor while the floor holds still.
     */
    public int mode;
    public Vector customers;
    public int storeId;
    public int speed;
    public int roomWord;
    public int deliveryQueue;
    private boolean seated;
    private int cashX;
    private int cashY;
    /**
     * Source of the customer pick in spawnUnit, and of the passer-by spawn roll and profile choice
     * in updateHourly.
     */
    private Random random = new Random();
    private int lastSample = -1;
    public int doneCount = 0;
    public int totalCount = 0;
    private int sourceId = 0;
    private int targetId = 0;
    private int cutAnim = 0;
    private int repeatDir = 0;
    private int throwVx = 0;
    private int throwVy = 0;
    /**
     * Nonzero while a touch gesture is in progress: bit 1 marks a vertical gesture, bit 2 a
     * horizontal one, and the value 4 alone marks a fling that update() is running. List cursor
     * keys, the OK key in modes 2 and 5, row touch regions and taps all require it to be 0.
     */
    private int dragFlags = 0;
    private int showId = -1;
    private int[] lastTouchTime = new int[2];
    private Vector movingCells = new Vector<>();
    private int[] touchPoint = new int[2];
    /**
     * The shared game state. Nearly every value this screen reads or changes lives there,
     * including the floors, units, clock, cursor cell and the state value arrays.
     */
    private GameState world = GameState.getInstance();
    /**
     * Key state. updateFrame queries it with isPressed and isRepeating, and acceptInput uses it to
     * post the OK key code 1048576 after taps.
     */
    private Input input = Input.getInstance();
    /**
     * Form manager. It is asked which form is current, so that input, the popup, the floor banner
     * and the selector are handled only while this screen is on top.
     */
    private Engine engine = Engine.getInstance();

    /**
     * Passes 2 to ScoreFormBase. The screen's own fields, including zoom, are set up in
     * initialize, which must run before update or any drawing.
     */
    public GameScreen() {
        super(2);
    }

    /**
     * Puts one customer into the shop at the given cell and returns its unit. It returns null when
     * characters is empty or no profile passes the checks. The start index is skewed toward the
     * front of characters, then each profile is tried once in order from there, wrapping; the
     * first that qualifies is used, and one time in ten its companion profile comes along.
     */
    private Unit spawnUnit(Cell cell) {
        Unit unit = null;
        // customerCount is n in the skew below. With n at 0 the whole body is skipped and null is
        // returned.
        int customerCount = this.world.characters.length;
        if (customerCount != 0) {
            // randomValue r lies between 0 and n² - 1, and the start index is r²/n³, which stays
            // below n and favours low indices. With n = 4: r = 7 gives 49/64 = 0, r = 10 gives
            // 100/64 = 1, and the top value r = 15 gives 225/64 = 3.
            int randomValue = Math.abs(this.random.nextInt()) % (customerCount * customerCount);
            float scaledValue = 1.0F / (float) (customerCount * (customerCount * customerCount));
            int index = (int) (scaledValue * (float) (randomValue * randomValue));
            // Moved back one place because the loop increments before it reads, so its first look
            // lands on the skewed index itself.
            index = (index - 1 + this.world.characters.length) % this.world.characters.length;

            // Visits every profile exactly once. The modulo keeps the index inside characters as
            // it wraps past the end.
            for (int i = 0; i < this.world.characters.length; ++i) {
                ++index;
                index = (index + this.world.characters.length) % this.world.characters.length;
                Profile customer = this.world.characters[index];
                // A profile qualifies when it is active and has items, the indexMap entry at its
                // baseIndexI has reached its level, it has fewer units in the store than
                // maxStarCount(), and hasActiveEntry(true) holds.
                if (customer.active
                        && customer.items.size() != 0
                        && this.world.indexMap[customer.baseIndexI] >= customer.level
                        && customer.inStoreCount < customer.maxStarCount()
                        && customer.hasActiveEntry(true)) {
                    // The profile is marked as appeared before its unit is built. State 2 and
                    // startVisit(cell) begin the visit, and the unit is both added to units and
                    // registered with the world.
                    customer.markAppeared();
                    unit = new Unit(customer);
                    unit.role = 0;
                    unit.setState(2);
                    unit.startVisit(cell);
                    this.world.units.addElement(unit);
                    this.world.registerUnit(unit);
                    // totalR holds the index of a companion profile, or a negative value for none.
                    int companionIndex = customer.totalR;
                    if (companionIndex >= 0) {
                        Profile companion = this.world.characters[companionIndex];
                        // the companion comes along one time in ten
                        if (companion.active && GameState.randomBelow(10) == 0) {
                            Unit companionUnit = new Unit(companion);
                            companionUnit.role = 0;
                            companionUnit.setState(2);
                            companion.markAppeared();
                            // Leader and companion point at each other through follower and
                            // leader. The companion is added to the world without startVisit.
                            unit.follower = companionUnit;
                            companionUnit.leader = unit;
                            this.world.units.addElement(companionUnit);
                            this.world.registerUnit(companionUnit);
                        }
                    }
                    // Only one main customer is spawned per call, so the scan stops after the
                    // first success.
                    break;
                }
            }
        }

        return unit;
    }

    // returns reachable cell based on direction
    private Cell findNeighbor(Room map, int x, int y, int dir) {
        // Direction 0 searches decreasing rows, 1 increasing columns, 2 increasing rows and 3
        // decreasing columns of cells[row][column]. A cell qualifies when its state is not 2, its
        // flags are not 16 and isCellFree holds, and a qualifying cell with a head is returned as
        // that head. Each direction tries the straight line from (x, y) first, then a neighbouring
        // or wrapped line chosen by a pre-check on the cursor, then a walk over later lines, and
        // returns null when all of these miss.
        Cell found = null;
        // set when the search has to wrap around within the same row or column
        boolean wrapForward = true;
        boolean wrapBackward = false;
        if (dir == 2) {
            boolean wrapColumn;
            // wrapColumn is true when the cursor's own column has no qualifying cell below the
            // cursor. The callers in updateFrame pass the cursor's column and row as x and y, so
            // with a cursor a false value means the straight search below succeeds. The
            // neighbouring-column branch therefore matters mainly when there is no cursor.
            if (this.world.cursorCell != null) {
                int column = this.world.cursorCell.col;
                int row = this.world.cursorCell.row + 1;
                while (true) {
                    if (row >= map.cells.length) {
                        wrapColumn = true;
                        break;
                    }
                    if (map.cells[row][column].state != 2 && map.cells[row][column].flags != 16 && isCellFree(map, column, row)) {
                        wrapColumn = false;
                        break;
                    }
                    row++;
                }
            } else {
                wrapColumn = false;
            }
            // Straight search: column x from row y + 1 down to the last row.
            for (int row = y + 1; row < map.cells.length; row++) {
                if (map.cells[row][x].state != 2 && map.cells[row][x].flags != 16 && isCellFree(map, x, row)) {
                    found = map.cells[row][x];
                    if (found.head != null)
                        found = found.head;
                    break;
                }
            }
            if (found != null)
                return found;
            // Example: with the cursor on the bottom row, wrapColumn is true and column x is
            // searched again from row 0, skipping row y, so the cursor wraps to the topmost
            // qualifying cell of its own column. Otherwise the next column to the right, wrapping
            // from the last column to 0, is searched below row y.
            if (!wrapColumn) {
                int column = (x + 1 + map.cells[y].length) % map.cells[y].length;
                for (int row = y + 1; row < map.cells.length; row++) {
                    if (map.cells[row][column].state != 2 && map.cells[row][column].flags != 16 && isCellFree(map, column, row)) {
                        found = map.cells[row][column];
                        if (found.head != null)
                            found = found.head;
                        break;
                    }
                }
            } else {
                for (int row = 0; row < map.cells.length; row++) {
                    if (map.cells[row][x].state != 2 && map.cells[row][x].flags != 16 && isCellFree(map, x, row) && row != y) {
                        found = map.cells[row][x];
                        if (found.head != null)
                            found = found.head;
                        break;
                    }
                }
            }
            // Final walk: it continues down column x, and each time it passes the bottom it moves
            // one column right (wrapping) and rescans that column from row 0. It gives up when the
            // walk comes back round to column x and returns null.
            if (found == null) {
                int column = x;
                int row = y;
                while (true) {
                    row++;
                    if (row >= map.cells.length) {
                        row = 0;
                    } else if (map.cells[row][column].state != 2 && map.cells[row][column].flags != 16 && isCellFree(map, column, row)) {
                        found = map.cells[row][column];
                        if (found.head != null)
                            found = found.head;
                    } else {
                        continue;
                    }
                    if (found != null)
                        return found;
                    column++;
                    if (column >= map.cells[row].length)
                        column = 0;
                    row--;
                    if (column == x)
                        return found;
                }
            }
            return found;
        }
        if (dir == 0) {
            // Mirror of the downward case. wrapBackward stays false without a current unit, so the search
            // then tries the column to the left.
            if (this.world.cursorCell != null) {
                int column = this.world.cursorCell.col;
                int row = this.world.cursorCell.row - 1;
                while (true) {
                    if (row < 0) {
                        wrapBackward = true;
                        break;
                    }
                    if (map.cells[row][column].state != 2 && map.cells[row][column].flags != 16 && isCellFree(map, column, row)) {
                        break;
                    }
                    row--;
                }
            }
            // Straight search upward in column x, from row y - 1 to row 0.
            for (int row = y - 1; row >= 0; row--) {
                if (map.cells[row][x].state != 2 && map.cells[row][x].flags != 16 && isCellFree(map, x, row)) {
                    found = map.cells[row][x];
                    if (found.head != null)
                        found = found.head;
                    break;
                }
            }
            if (found == null) {
                if (!wrapBackward) {
                    // Column to the left of x, wrapping from column 0 to the row's last column,
                    // searched upward from row y - 1.
                    int column = (x - 1 + map.cells[y].length) % map.cells[y].length;
                    for (int row = y - 1; row >= 0; row--) {
                        if (map.cells[row][column].state != 2 && map.cells[row][column].flags != 16 && isCellFree(map, column, row)) {
                            found = map.cells[row][column];
                            if (found.head != null)
                                found = found.head;
                            break;
                        }
                    }
                } else {
                    // Wrapped search: column x from the bottom row upward, skipping row y itself.
                    // Starting from the top row, this returns the lowest qualifying cell of the
                    // same column.
                    for (int row = map.cells.length - 1; row >= 0; row--) {
                        if (map.cells[row][x].state != 2 && map.cells[row][x].flags != 16 && isCellFree(map, x, row) && row != y) {
                            found = map.cells[row][x];
                            if (found.head != null)
                                found = found.head;
                            break;
                        }
                    }
                }
                // Final walk: it continues up column x, and each time it passes row 0 it moves one
                // column left (wrapping to the last column) and rescans from the bottom row. It
                // stops once column x comes round again.
                if (found == null) {
                    int column = x;
                    int row = y;
                    while (true) {
                        row--;
                        if (row < 0) {
                            row = map.cells.length - 1;
                        } else if (map.cells[row][column].state != 2 && map.cells[row][column].flags != 16 && isCellFree(map, column, row)) {
                            found = map.cells[row][column];
                            if (found.head != null)
                                found = found.head;
                        } else {
                            continue;
                        }
                        if (found != null)
                            return found;
                        column--;
                        if (column < 0)
                            column = map.cells[row].length - 1;
                        row++;
                        if (column == x)
                            break;
                    }
                    return found;
                }
            }
            return found;
        }
        if (dir == 1) {
            // wrapForward keeps its initial true only when a current unit exists and has no qualifying
            // cell to its right in its row.
            if (this.world.cursorCell != null) {
                int row = this.world.cursorCell.row;
                for (int column = this.world.cursorCell.col + 1; column < map.cells[row].length; column++) {
                    if (map.cells[row][column].state != 2 && map.cells[row][column].flags != 16 && isCellFree(map, column, row)) {
                        wrapForward = false;
                        break;
                    }
                }
            } else {
                wrapForward = false;
            }
            // Straight search: row y from column x + 1 to the end of the row.
            for (int column = x + 1; column < map.cells[y].length; column++) {
                if (map.cells[y][column].state != 2 && map.cells[y][column].flags != 16 && isCellFree(map, column, y)) {
                    found = map.cells[y][column];
                    if (found.head != null)
                        found = found.head;
                    break;
                }
            }
            if (found != null)
                return found;
            if (!wrapForward) {
                // Next row down, wrapping from the last row to row 0, searched rightward from
                // column x + 1. This branch runs when the cursor's row still has a qualifying cell
                // to its right, or when there is no cursor.
                int row = (y + 1 + map.cells.length) % map.cells.length;
                for (int column = x + 1; column < map.cells[row].length; column++) {
                    if (map.cells[row][column].state != 2 && map.cells[row][column].flags != 16 && isCellFree(map, column, row)) {
                        found = map.cells[row][column];
                        if (found.head != null)
                            found = found.head;
                        break;
                    }
                }
            } else {
                // Wrapped search: the whole of row y from column 0, skipping column x. Starting
                // from the rightmost cell, this returns the leftmost qualifying cell of the same
                // row.
                for (int column = 0; column < map.cells[y].length; column++) {
                    if (map.cells[y][column].state != 2 && map.cells[y][column].flags != 16 && isCellFree(map, column, y) && column != x) {
                        found = map.cells[y][column];
                        if (found.head != null)
                            found = found.head;
                        break;
                    }
                }
            }
            // Final walk: the rest of row y to the right, then each following row from column 0,
            // wrapping past the last row, until row y is reached again.
            if (found == null) {
                int row = y;
                int column = x;
                while (true) {
                    column++;
                    if (column < map.cells[row].length) {
                        if (map.cells[row][column].state != 2 && map.cells[row][column].flags != 16 && isCellFree(map, column, row)) {
                            found = map.cells[row][column];
                            if (found.head != null)
                                found = found.head;
                        } else {
                            continue;
                        }
                    }
                    if (found != null)
                        return found;
                    row++;
                    if (row >= map.cells.length)
                        row = 0;
                    column = -1;
                    if (row == y)
                        break;
                }
                return found;
            }
            return found;
        }
        if (dir == 3) {
            // Same rule as above for the leftward direction. wrapBackward is set when nothing qualifies
            // to the left of the current unit.
            if (this.world.cursorCell != null) {
                int row = this.world.cursorCell.row;
                int column = this.world.cursorCell.col - 1;
                while (true) {
                    if (column < 0) {
                        wrapBackward = true;
                        break;
                    }
                    if (map.cells[row][column].state != 2 && map.cells[row][column].flags != 16 && isCellFree(map, column, row)) {
                        break;
                    }
                    column--;
                }
            }
            // Straight search: row y leftward from column x - 1 to column 0.
            for (int column = x - 1; column >= 0; column--) {
                if (map.cells[y][column].state != 2 && map.cells[y][column].flags != 16 && isCellFree(map, column, y)) {
                    found = map.cells[y][column];
                    if (found.head != null)
                        found = found.head;
                    break;
                }
            }
            if (found == null) {
                if (!wrapBackward) {
                    // Row above, wrapping from row 0 to the last row, searched leftward from
                    // column x - 1.
                    int row = (y - 1 + map.cells.length) % map.cells.length;
                    for (int column = x - 1; column >= 0; column--) {
                        if (map.cells[row][column].state != 2 && map.cells[row][column].flags != 16 && isCellFree(map, column, row)) {
                            found = map.cells[row][column];
                            if (found.head != null)
                                found = found.head;
                            break;
                        }
                    }
                } else {
                    // Wrapped search: row y from its last column leftward, skipping column x.
                    for (int column = map.cells[y].length - 1; column >= 0; column--) {
                        if (map.cells[y][column].state != 2 && map.cells[y][column].flags != 16 && isCellFree(map, column, y) && column != x) {
                            found = map.cells[y][column];
                            if (found.head != null)
                                found = found.head;
                            break;
                        }
                    }
                }
                // Final walk: the rest of row y to the left, then each earlier row from its last
                // column, wrapping past row 0, until row y comes round again.
                if (found == null) {
                    int row = y;
                    int column = x;
                    while (true) {
                        if (--column >= 0) {
                            if (map.cells[row][column].state != 2 && map.cells[row][column].flags != 16 && isCellFree(map, column, row)) {
                                found = map.cells[row][column];
                                if (found.head != null)
                                    found = found.head;
                            } else {
                                continue;
                            }
                        }
                        if (found != null)
                            return found;
                        if (--row < 0)
                            row = map.cells.length - 1;
                        column = map.cells[row].length;
                        if (row == y)
                            break;
                    }
                    return found;
                }
            }
            return found;
        }
        // Any other direction code gives no cell.
        return null;
    }

    // handles horizontal swipe gestures, choosing the mode to switch to
    private void onSwipe(float dx) {
        // Modes 0, 2 and 5 form a ring. A left swipe goes 0→5→2→0 and a right swipe goes 0→2→5→0.
        // The target mode goes into nextMode for a left swipe or previousMode for a right swipe,
        // and the other field is set to -1. Entering mode 5 re-sorts the selectable units, and
        // entering mode 2 rebuilds the cell list. A dx of exactly 0 changes nothing.
        if (this.mode == 0) {
            if (dx < 0.0F) {
                this.previousMode = -1;
                this.nextMode = 5;
                buildGuestList();
            } else if (dx > 0.0F) {
                this.previousMode = 2;
                this.nextMode = -1;
                buildCellList();
            }
        } else if (this.mode == 2) {
            if (dx < 0.0F) {
                this.previousMode = -1;
                this.nextMode = 0;
            } else if (dx > 0.0F) {
                this.previousMode = 5;
                this.nextMode = -1;
                buildGuestList();
            }
        } else if (this.mode == 5) {
            if (dx < 0.0F) {
                this.previousMode = -1;
                this.nextMode = 2;
                buildCellList();
            } else if (dx > 0.0F) {
                this.previousMode = 0;
                this.nextMode = -1;
            }
        }
        // Keeps only the low two bits of dragDirection and then sets 8 for a left swipe or 4 for a
        // right one. This runs in every mode, including modes outside the ring.
        if (dx < 0.0F) {
            // Bit 2 marks the gesture as horizontal. Later drag events in acceptInput then take
            // the horizontal branch, which calls onSwipe again only when the pending mode for the
            // new direction is unset.
            this.dragFlags |= 2;
            this.dragDirection &= 3;
            this.dragDirection |= 8;
        } else if (dx > 0.0F) {
            this.dragFlags |= 2;
            this.dragDirection &= 3;
            this.dragDirection |= 4;
        }

    }

    /**
     * Moves the content of cell1 onto cell2, or exchanges the two when cell2 has a children
     * vector. It then re-sorts both cells into every character profile, keeps pending deliveries
     * with their shelves, and notifies listeners with event 24. The only caller is the mode 3 OK
     * handler, after its size, readiness and register checks have passed.
     */
    private void swapCells(Cell cell1, Cell cell2) {
        int index = 0;
        // With no children vector on cell2 this is a one-way move: cell1's content and product go
        // to cell2, and cell1 is left with no owner and no fixture.
        if (cell2.children == null) {
            // Both cells are detached, and cell1's units dismissed and state cleared, before
            // anything moves, so no unit or state stays tied to the old placement.
            cell1.detach();
            cell2.detach();
            cell1.dismissUnits();
            cell1.clearState();
            cell1.moveTo(cell2, true);
            cell2.refresh();
            // The product is read before clearOwner and setFixture(null) empty cell1, then
            // attached to cell2 and updated.
            Product player2 = cell1.product;
            cell1.clearOwner();
            cell1.setFixture(null);
            cell2.product = player2;
            if (cell2.product != null)
                cell2.product.update();
        } else {
            cell1.detach();
            cell2.detach();

            cell1.dismissUnits();
            cell2.dismissUnits();

            cell1.clearState();
            cell2.clearState();

            // Both products are read before any move, and are put back crosswise only after both
            // cells have been refreshed.
            Product playerA = cell1.product;
            Product playerB = cell2.product;

            // Full swap as a three-way rotation through a scratch cell that starts with cell1's
            // fixture: cell1 into temp, cell2 into cell1, then temp into cell2. The move into the
            // scratch cell passes false where the moves into real cells pass true.
            Cell temp = new Cell();
            temp.fixture = cell1.fixture;
            cell1.moveTo(temp, false);
            cell1.clearOwner();

            cell2.moveTo(cell1, true);
            cell2.clearOwner();

            temp.moveTo(cell2, true);

            cell1.refresh();
            cell2.refresh();

            cell2.product = playerA;
            if (cell2.product != null)
                cell2.product.update();

            cell1.product = playerB;
            if (cell1.product != null)
                cell1.product.update();
        }

        // Every character profile re-inserts both cells with insertSorted, so each cell takes its
        // new place in the profile's sorted structure.
        for (; index < this.world.characters.length; index++) {
            this.world.characters[index].insertSorted(cell1);
            this.world.characters[index].insertSorted(cell2);
        }
        // A delivery under way goes with its shelf.
        int pending1 = this.world.orders.indexOf(cell1);
        int pending2 = this.world.orders.indexOf(cell2);
        if (pending1 != -1)
            this.world.orders.setElementAt(cell2, pending1);
        if (pending2 != -1)
            this.world.orders.setElementAt(cell1, pending2);

        // Event 24 goes to the world's listeners once both cells and the order queue are settled.
        this.world.notifyListeners(24);
    }

    /**
     * Step of the code section now running (see section).
     * Overwritten as each stage is entered, so if an exception escapes it holds the last stage
     * reached.
     */
    public static int stage;
    /**
     * Frame counter advanced by updateFrame and reset by setMode. Blinking highlights, bobbing
     * balloons, the popup arrow, the selector arrows and the spawn cadence in updateHourly all
     * take their phase from it by division or modulo.
     */
    private int blinkCounter;
    private int shownMinute;// minute last drawn in the header
    private int readyTimer;
    /** Entries {room index, x, y, order} of the listed cells. */
    public Vector cellList;
    public int shownYear;// year last drawn in the header
    public int shownMonth;// month last drawn in the header
    public int shownHour;// hour last drawn in the header
    public long shownMoney;// money last drawn in the header
    public int elapsedTime;
    private int slideTicks;// slide-in counter of the status panel
    /**
     * Bits 1 and 2 hold the sign of a vertical drag, and bits 4 and 8 that of a horizontal one (4
     * right, 8 left). setDragDirection rewrites only the low pair and onSwipe only the high pair,
     * while the release handler and resetDrag replace the whole value.
     */
    private int dragDirection = 0;

    // variant 0/1: monthly profit graph, 2/3: date, weather and economy; 1 and 3 skip the slide-in
    private void drawStatusPanel(Graphics canvas, int variant) {
        // Colours for the frame, graph and highlight. Every position below is a fixed pixel inside
        // the 222 by 83 box at (11, 89).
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
        // Three nested rectangles, each inset by one pixel, form the border and the blue fill.
        canvas.setColor(colorLightGrey);
        canvas.fillRect(11.0F, 89.0F, 222.0F, 83.0F);
        canvas.setColor(colorPaleGrey);
        canvas.fillRect(12.0F, 90.0F, 220.0F, 81.0F);
        canvas.setColor(colorBlue);
        canvas.fillRect(13.0F, 91.0F, 218.0F, 79.0F);

        canvas.setClip(14.0F, 92.0F, 216.0F, 77.0F);
        // Background tiles repeat every 36 pixels from x 14, six of them, clipped to the inner
        // box.
        for (int i = 14; i < 216; i += 36) {
            world.uiSprite.parts[108].draw(canvas, (float) i, 92.0F, world.uiSprite.images, 0);
        }
        canvas.clearClip();
        if (variant == 0 || variant == 1) {
            // windowWidth drives the grow-in of the newest bar. It follows slideTicks, which a
            // month change and popup stepping reset, and variant 1 pins it at 20 so the bar is
            // drawn at full height at once.
            int windowWidth = this.slideTicks;
            if (variant == 1)
                windowWidth = 20;
            canvas.setColor(colorTeal);
            // Baseline at y 159. Bars are drawn upward from it by drawRows at y 159 - height.
            canvas.drawLine(13.0F, 159.0F, 231.0F, 159.0F);
            long maxProfit;
            // largest absolute monthly profit, at least 10000, scales the bars
            maxProfit = 10000;
            for (int i = 0; i < world.monthlyNets.length; i++) {

                long current = (world.monthlyNets[i] < 0) ? -world.monthlyNets[i] : world.monthlyNets[i];
                if (maxProfit < current)
                    maxProfit = current;
            }
            // This starts one before values[5] because the loop advances the month before using
            // it. The first column is therefore labelled values[5], e.g. 3, 4, ..., 11, 0, 1,
            // 2.
            int month = (world.state.values[5] + 11) % 12;
            // Twelve columns, each 13 pixels wide, from x 55, so the last one starts at x 198.
            for (int i = 0, x1 = 55; i < 12; i++, x1 += 13) {
                canvas.setColor(colorMist);
                canvas.fillRect(x1, 160.0F, 13.0F, 9.0F);
                // The fills alternate between the two fillColors entries column by column.
                canvas.setColor(fillColors[(i + 1) % 2]);
                canvas.fillRect(x1 + 1, 160.0F, 11.0F, 9.0F);

                month = (month + 1) % 12;
                world.textSprite.parts[33].draw(canvas, (float) x1, 161.0F, world.textSprite.images, month);
                // Column 0 gets a label but no bar. Columns past the end of monthlyNets get
                // neither a bar nor the highlight.
                if (i != 0 && i < world.monthlyNets.length) {
                    int sign = 0;
                    long num = world.monthlyNets[i];
                    if (num < 0) {
                        sign = 1;
                        num *= -1;
                    }
                    // Bar height scales to at most 48 px against the largest absolute profit. With
                    // maxProfit = 10000 and num = 5000 this gives 500 * 48 / 1000 = 24 px.
                    int height = (int) ((num * 1000 / maxProfit) * 48 / 1000);
                    // A nonzero month never shows as empty: any amount that rounds down to 0
                    // pixels is drawn 1 pixel high.
                    if (height == 0 && num > 0)
                        height = 1;
                    // The newest bar, and the amount it draws, grow linearly over the first 20
                    // ticks. At windowWidth 10, a 24-pixel bar is drawn 12 pixels high.
                    if (i == 11 && windowWidth < 20) {
                        height = height * windowWidth / 20;
                        num = num * windowWidth / 20;
                    }


                    // Negative months use frame 1 of part 45 and positive ones frame 0. The fill
                    // fraction is passed as thousandths of maxProfit.
                    if (sign == 1)
                        GameState.drawRows(canvas, x1 + 2, 159 - height, world.uiSprite.parts[45], world.uiSprite.images, 1, (int) (num * 1000 / maxProfit), 1000);
                    else
                        GameState.drawRows(canvas, x1 + 2, 159 - height, world.uiSprite.parts[45], world.uiSprite.images, 0, (int) (num * 1000 / maxProfit), 1000);
                    // The newest column gets a double outline. It is short (38 high from y 132)
                    // when its absolute profit is under 30 percent of maxProfit, and tall (61 from
                    // y 109) otherwise. Example: 2000 against 10000 is 20 percent, so the short
                    // box is drawn.
                    if (i == 11) {
                        long profit = world.monthlyNets[i];
                        if (profit < 0)
                            profit *= -1;
                        long percentage = profit * 100 / maxProfit;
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
            // An extra cell left of the columns, at x 42, shows image frame 12 of the same label
            // part.
            canvas.setColor(colorMist);
            canvas.fillRect(42.0F, 160.0F, 13.0F, 9.0F);
            canvas.setColor(fillColors[(12) % 2]);
            canvas.fillRect(43.0F, 160.0F, 11.0F, 9.0F);
            world.textSprite.parts[33].draw(canvas, 42.0F, 161.0F, world.textSprite.images, 12);
            canvas.setColor(GameState.colorTitle);
            canvas.drawString("今月利益", 20.0F, 94.0F, 1);

            // markOffset shifts this blinking rise mark one pixel to the right of where the rank
            // box draws it.
            int markOffset = 1;
            boolean isPlus = (world.rankRise() > 0);
            // This blinks, showing for 12 of every 16 values of slideTicks.
            if (isPlus == true)
                if (this.slideTicks / 4 % 4 != 0)
                    world.uiSprite.parts[73].draw(canvas, 70 + markOffset, 93.0F, world.uiSprite.images, 0);
            canvas.setColor(GameState.colorDark);
            // The translated currency format is used only with values[17] at 0. Otherwise the
            // amount is formatted with the "元" unit.
            if (Lang.isLocalized() && world.clock.values[17] == 0) {
                canvas.drawString(GameState.formatCurrency(world.monthlyNet()), 222.0F, 94.0F, 4);
            } else {
                canvas.drawString(formatMoney("元", world.monthlyNet()), 222.0F, 94.0F, 4);
            }
        } else if (variant == 2 || variant == 3) {
            int colorLime = Graphics.rgb(204, 255, 154);
            // scroll drives the slide of the weather and economy rows. It follows slideTicks, is
            // fixed at 20 for variant 3, and stops at 20 once the slide is complete.
            int scroll = this.slideTicks;
            if (variant == 3)
                scroll = 20;
            if (scroll > 20)
                scroll = 20;
            // Year and month indexes are 0-based in state values 4 and 5 and are shown 1-based.
            int year = world.state.values[4] + 1;
            int monthNumber = world.state.values[5] + 1;
            canvas.setColor(GameState.colorDark);
            canvas.drawString(TextFormat.format(Lang.translate("<0>年目 <1>月"), year + "\t" + monthNumber), 120.0F,
                    94.0F, 2);
            // The previous month index wraps, so month 0 looks back to month 11.
            int prevMonth = (world.state.values[5] - 1 + 12) % 12;
            int prevWeather = world.weatherByMonth[prevMonth];
            int weather = world.weatherByMonth[world.state.values[5]];
            canvas.setColor(colorLime);
            canvas.fillRect(160.0F, 116.0F, 58.0F, 20.0F);
            canvas.setColor(GameState.colorLabel);
            canvas.drawString("天気", 129.0F, 121.0F, 1);
            // last month's entry slides out upwards while this month's slides in
            int weatherY = scroll + 116;
            // weatherClip is the part of the old entry still visible. At scroll 5 the old entry is
            // drawn at y 121, clipped to 15 pixels. The new entry, drawn 20 pixels higher at 101,
            // then shows only its bottom 5 pixels inside the 116 to 136 clip.
            int weatherClip = 20 - scroll;
            if (weatherClip > 0) {
                canvas.setClip(0.0F, weatherY, viewWidth, weatherClip);
                world.uiSprite.parts[48].draw(canvas, 163.0F, weatherY, world.uiSprite.images, prevWeather);
                canvas.setColor(GameState.levelColors[prevWeather]);
                canvas.drawString(GameState.weatherNames[prevWeather], 186.0F, weatherY + 5, 1);
                canvas.clearClip();
            }
            // Shifting weatherY up by 20 keeps the new entry exactly one row above the old one, so
            // the new entry reaches y 116 just as scroll reaches 20.
            weatherY -= 20;
            canvas.setClip(0.0F, 116.0F, viewWidth, 20.0F);
            world.uiSprite.parts[48].draw(canvas, 163.0F, weatherY, world.uiSprite.images, weather);
            canvas.setColor(GameState.levelColors[weather]);
            canvas.drawString(GameState.weatherNames[weather], 186.0F, weatherY + 5, 1);
            canvas.clearClip();
            int prevEconomy = world.economyByMonth[prevMonth];
            int economy = world.economyByMonth[world.state.values[5]];
            canvas.setColor(colorLime);
            canvas.fillRect(55.0F, 116.0F, 70.0F, 20.0F);
            canvas.setColor(GameState.colorLabel);
            canvas.drawString("景気", 22.0F, 121.0F, 1);
            // The economy row on the left slides in step with the weather row, using the same
            // scroll value.
            int economyY = scroll + 116;
            int economyClip = 20 - scroll;
            if (economyClip > 0) {
                canvas.setClip(0.0F, economyY, viewWidth, economyClip);
                world.uiSprite.parts[47].draw(canvas, 57.0F, economyY, world.uiSprite.images, prevEconomy);
                canvas.setColor(GameState.levelColors[prevEconomy]);
                canvas.drawString(GameState.economyNames[prevEconomy], 86.0F, economyY + 5, 1);
                canvas.clearClip();
            }
            int currentY = economyY - 20;
            canvas.setClip(0.0F, 116.0F, viewWidth, 20.0F);
            world.uiSprite.parts[47].draw(canvas, 57.0F, currentY, world.uiSprite.images, economy);
            canvas.setColor(GameState.levelColors[economy]);
            canvas.drawString(GameState.economyNames[economy], 86.0F, currentY + 5, 1);
            canvas.clearClip();
            canvas.setColor(GameState.colorTitle);
            canvas.drawString("活动", 34.0F, 148.0F, 2);
            String eventName = null;
            int eventCount = 0;
            // Counts the open floors whose phase is 1, and takes the event name of the first one
            // found in floor order.
            for (int i = 0; i < world.floors.length; i++) {
                if (world.floors[i].open && world.floors[i].phase == 1) {
                    if (eventName == null) {
                        eventName = world.stageEvents[world.floors[i].eventIndex].name;
                    }
                    eventCount++;
                }
            }
            // With no such floor, a fixed text is shown. With more than one, the first name is
            // passed through the translated pattern that follows it with a suffix.
            if (eventCount == 0) {
                eventName = "今天没有计划";
            } else if (eventCount > 1) {
                eventName = TextFormat.format(Lang.translate("<0>等等"), eventName);
            }
            canvas.setColor(GameState.colorDark);
            canvas.drawString(eventName, 78.0F, 148.0F, 1);
        }
        // && binds before ||, so variant 0 shows the rank box only after slideTicks passes 20. The
        // other variants always show it.
        if (variant == 0 && this.slideTicks > 20 || (variant != 0)) {
            // cityRank() is the position shown in the box, and a value of 1 counts as first place.
            int levelPos = world.cityRank();
            int firstPlace = 1;
            boolean isPlus = (world.rankRise() > 0);
            // The box is hidden only in first place with no rise. Any other rank, or first place
            // with rankRise() above 0, shows it.
            if ((levelPos != firstPlace) || (levelPos == firstPlace && isPlus == true)) {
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
                // The box heading is the first entry of state.texts.
                canvas.drawString(world.state.texts[0],
                        120.0F, 38.0F, 2);
                canvas.drawString("今月 ", 75.0F, 66.0F, 1);
                GameState.drawNumber(canvas, world.textSprite, 23, Integer.MAX_VALUE, levelPos, Integer.MAX_VALUE, 130, 60, 2);
                canvas.drawString("位", 160.0F, 66.0F, 1);
                if (isPlus == true)
                    if (this.slideTicks / 4 % 4 != 0)
                        world.uiSprite.parts[73].draw(canvas, 70.0F, 64.0F, world.uiSprite.images, 0);

            }
        }

    }

    /**
     * The window popupId shown over the play screen (state value 19, -1 none): its text from
     * world.popupText(), wrapped to the panel, centred in the 215-pixel view, and a blinking
     * arrow while it waits for OK (step 1; step 2, its closing, ends by itself after 20 frames).
     * The month's status panel is drawn in the variant of its step.
     */
    private void drawPopup(Graphics canvas, int popupId) {
        // The status panel is drawn in the variant given by the popup step instead of as a text
        // window.
        if (popupId == GameState.STATUS_PANEL) {
            drawStatusPanel(canvas, world.popupStep());
            return;
        }
        // popupText is read before the -1 test. Either a missing id or missing text draws nothing.
        String text = world.popupText();
        if (popupId == -1 || text == null) {
            return;
        }
        // Wrapping: each paragraph is cut into rows no wider than 196 pixels. Each row starts as
        // the whole remainder and is shortened one character at a time until it fits.
        Vector rows = new Vector();
        String[] paragraphs = kairo.android.util.Texts.split(text, "\n", true);
        for (int i = 0; i < paragraphs.length; i++) {
            String rest = paragraphs[i];
            do {
                int n = rest.length();
                // n never drops below 1, so every row takes at least one character and the loop
                // advances even when a single character is wider than the limit. An empty
                // paragraph adds one empty row.
                while (n > 1 && canvas.getFont().stringWidth(rest.substring(0, n)) > 196) {
                    n--;
                }
                rows.addElement(rest.substring(0, n));
                rest = rest.substring(n);
            } while (rest.length() > 0);
        }
        // The box is as tall as the rows times (font size + 2), plus 20 of padding, and top
        // centres it in 215 pixels. Example: 3 rows at size 14 give 16-pixel lines, a height of 68
        // and a top of 73.
        int lineHeight = (int) canvas.getFont().getSize() + 2;
        int height = rows.size() * lineHeight + 20;
        int top = (215 - height) / 2;
        canvas.setColor(Graphics.rgb(119, 152, 255));
        canvas.fillRect(12.0F, (float) top, 216.0F, (float) height);
        canvas.setColor(Graphics.rgb(247, 249, 251));
        canvas.fillRect(14.0F, (float) (top + 2), 212.0F, (float) (height - 4));
        canvas.setColor(Graphics.rgb(0, 0, 0));
        for (int i = 0; i < rows.size(); i++) {
            canvas.drawString((String) rows.elementAt(i), 22.0F, (float) (top + 8 + i * lineHeight), 1);
        }
        // The down arrow blinks 8 frames on and 8 off, and is not drawn during step 2.
        if (world.popupStep() != 2 && blinkCounter / 8 % 2 == 0) {
            canvas.drawString("\u25bc", 218.0F, (float) (top + height - lineHeight), 4);
        }
    }

    /**
     * The translation is cleared so the selector is placed in screen coordinates, and it is
     * restored before returning. Integer.MAX_VALUE for ticks draws nothing.
     */
    private void drawSelector(Graphics canvas, int column, int ticks) {
        // The caller's translation is saved here and restored at the end, including when ticks
        // hides the selector.
        int x0 = canvas.getTranslateX();
        int y0 = canvas.getTranslateY();
        canvas.setTranslate(0, 0);
        if (ticks != Integer.MAX_VALUE) {
            int top;
            // The arrow row sits at y 45 in mode 0 and at y 27 in the other modes.
            if (mode == 0) {
                top = 45;
            } else {
                top = 27;
            }
            int scroll = -canvas.getTranslateY();
            world.uiSprite.parts[55].draw(canvas, 8.0F, (float) (top - scroll), world.uiSprite.images, column);
            // The two arrows step 0..2 px outward and back every 12 ticks. column * 13 matches the 13
            // px column width.
            world.uiSprite.parts[56].draw(canvas, (float) (column * 13 + 8 - blinkCounter % 12 / 4), (float) (top + 5 - scroll), world.uiSprite.images, 0);
            world.uiSprite.parts[56].draw(canvas, (float) (column * 13 + 8 + 12 + blinkCounter % 12 / 4), (float) (top + 5 - scroll), world.uiSprite.images, 1);
        }
        canvas.setTranslate(x0, y0);
    }

    /**
     * The cells are indexed [row][column]. A cell is free when it
     * has no occupant, or when the occupant is blocked with turn at most 2 and cost at most 9.
     */
    private static boolean isCellFree(Room room, int column, int row) {
        // A cell with no fixture is free. A cell with a fixture is free only when the fixture is
        // unlocked, the cell's direction is 2 or less, and its level is 9 or less. The placement
        // highlight in renderScreen applies the same test.
        if (room.cells[row][column].fixture != null && (room.cells[row][column].fixture.locked || room.cells[row][column].direction > 2 || room.cells[row][column].level > 9))
            return false;
        return true;
    }

    /**
     * Entries are {floor index, x, y}, and cells are matched by reference. Returns -1 when no
     * entry holds the cell.
     */
    private int indexOfEntry(Cell cell) {
        for (int p = 0; p < cellList.size(); p++) {
            int[] entry = (int[]) cellList.elementAt(p);
            int floor = entry[0];
            int x = entry[1];
            int y = entry[2];
            // Entries store the column before the row, so the lookup indexes cells[y][x]. The
            // search is linear in the length of the list.
            if (world.floors[floor].cells[y][x] == cell) {
                return p;
            }
        }
        return -1;
    }

    // direction bits: 0x1 for negative, 0x2 for positive; bits 0xc are kept
    private void setDragDirection(float direction) {
        if (direction < 0) {
            // Called only for vertical drags. Bit 1 of dragFlags marks the gesture vertical, and a
            // direction of exactly 0 leaves everything unchanged.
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
     * Draws the 25-pixel top header, repainting only the fields whose value changed since the last
     * call: year, month, hour, ten-minute slot and money. Each changed field is first erased by
     * copying its rectangle from the header backdrop image, then redrawn. The shown* fields
     * remember what is on screen, and redrawHeader sets them to -1 to force a full repaint.
     */
    private void drawHeader(Graphics canvas) {
        int translateX = canvas.getTranslateX();
        int translateY = canvas.getTranslateY();
        // The vertical translation is dropped so the header stays at the top whatever offset the
        // caller set; the horizontal one is kept.
        canvas.setTranslate(translateX, 0);

        if (headerStale) {
            headerStale = false;
            world.uiSprite.parts[13].draw(canvas, 0.0F, 0.0F, world.uiSprite.images, 0);
            world.textSprite.parts[12].draw(canvas, 23.0F, 5.0F, world.textSprite.images, 0);
            world.textSprite.parts[12].draw(canvas, 55.0F, 5.0F, world.textSprite.images, 1);
        }
        // background image used to erase the fields before they are redrawn
        Image backdrop = world.uiSprite.images[world.uiSprite.parts[13].indexAt(0, 0)[1]];
        int val;

        // Year and month are stored 0-based and drawn 1-based, right-aligned at x 21 and x 53.
        if (shownYear != (val = world.state.values[4])) {
            canvas.drawRegion(backdrop, 1.0F, 8.0F, 1, 8, 22, 10);
            GameState.drawNumber(canvas, world.textSprite, 9, Integer.MAX_VALUE, world.state.values[4] + 1, Integer.MAX_VALUE, 21, 8, 4);
            shownYear = val;
        }
        if (shownMonth != (val = world.state.values[5])) {
            canvas.drawRegion(backdrop, 33.0F, 4.0F, 33, 4, 22, 14);
            GameState.drawNumber(canvas, world.textSprite, 10, Integer.MAX_VALUE, world.state.values[5] + 1, Integer.MAX_VALUE, 53, 4, 4);
            shownMonth = val;
        }
        int seconds = world.secondsOfDay();
        val = seconds / 3600;
        int minutes = (seconds / 60 % 60 / 10) * 10;
        if (shownHour != val) {
            canvas.drawRegion(backdrop, 92.0F, 9.0F, 92, 9, 15, 9);
            GameState.drawClockField(canvas, world.textSprite, val, 92);
            shownHour = val;
        }
        if (shownMinute != minutes) {
            canvas.drawRegion(backdrop, 110.0F, 9.0F, 110, 9, 15, 9);
            GameState.drawClockField(canvas, world.textSprite, minutes, 110);
            shownMinute = minutes;
        }

        if (shownMoney != world.state.longValues[0]) {
            canvas.drawRegion(backdrop, 129.0F, 5.0F, 129, 5, 96, 14);
            if (world.clock.values[17] == 0) {
                world.drawFunds(canvas, world.textSprite, world.state.longValues[0], 224);
            } else {
                canvas.drawRegion(backdrop, 225.0F, 7.0F, 214, 7, 11, 11);
                canvas.drawString(formatMoney("元", world.state.longValues[0]), 234.0F, 7.0F, 4);
            }
            shownMoney = world.state.longValues[0];
        }
        canvas.setTranslate(translateX, translateY);
    }


    /**
     * Label indexes of the two soft keys for each mode.
     */
    private static final int[][] SOFT_KEY_LABELS = {
            {7, 8},
            {14, 3},
            {17, 3},
            {14, 3},
            {14, 3},
            {0, 3},
            {0, 0},
            {0, 0}
    };

    private int keyRepeatTicks;
    private int keyRepeatCount;
    private Panel occupiedCells;
    private Surface focusedItem;
    private boolean dirty;
    private boolean monthChanged;
    private int touchStartY;
    private int floorSwipeTicks;
    private int maxRow;
    private int maxSize;
    private int flingSteps;
    public int stepCount;
    private int bannerTimer = -1;
    /** First visible row of the list. */
    public int scrollOffset = 0;
    private int guestOffset = 0;
    private int guestIndex = 0;
    private int lastX = 0;
    private int lastY = 0;
    // Swipe direction of the floor view: 0, 1, or -1 for none
    private int floorSwipe = -1;
    private Vector guests = new Vector<>();

    /**
     * Returns false when called with input for a screen that is not current, or when an event
     * starts; otherwise it returns true or the result of openWindow. Throws InterruptedException
     * from the pause before exiting.
     */
    private boolean updateFrame(int inputCode) throws InterruptedException {
        boolean result = true;
        section = 210;

        stage = 0;
        // floorSwipe times out on the frame floorSwipeTicks first exceeds 4.
        if (mode == 0 && floorSwipe != -1) {
            this.floorSwipeTicks++;
            if (this.floorSwipeTicks > 4) {
                floorSwipe = -1;
                redrawHeader();
            }
        }

        stage = 10;
        if (currentCell != null) {
            if (inputCode > 0) {
                return result;
            }
            try {
                if (currentCell.kind == 105) {
                    Input.post(GameState.exitNotice);
                    Thread.sleep(2000L);
                    this.engine.exitGame();
                    return result;
                }
            } finally {
                currentCell = null;
            }
        }
        stage = 20;
        blinkCounter = (blinkCounter + 1) % Integer.MAX_VALUE;
        this.slideTicks = (this.slideTicks + 1) % Integer.MAX_VALUE;
        // Step 2 moves to 3 once slideTicks reaches 20, about 20 frames after the reset made on
        // entering step 2.
        if (world.popupStep() == 2 && this.slideTicks >= 20) {
            world.setPopupStep(3);
        }
        if (this.selectorTicks != Integer.MAX_VALUE) {
            this.selectorTicks = (this.selectorTicks + 1) % Integer.MAX_VALUE;
            if (this.selectorTicks > 100) {
                this.selectorTicks = Integer.MAX_VALUE;
            }
        }

        stage = 30;
        int currentHour = world.secondsOfDay() / 3600;
        boolean active = false;
        if (!world.tutorialMode || world.tutorialMode && currentHour % 3 == 0) {
            int eventType = world.getWeather();
            if (eventType == 3 || eventType == 4) {
                active = true;
            }
        }
        if (currentHour >= 7 && currentHour < 21 && world.state.values[30] > 0) {
            active = true;
        }
        if (active) {
            world.blinkFrame = (world.blinkFrame + 1) % 40;
        }

        stage = 40;
        stage = 50;
        if (inputCode > 0 && this.engine.getCurrentForm() != this) {
            result = false;
        } else {
            if (--bannerTimer >= 0) {
                bannerTimer--;
            }

            stage = 60;
            if (mode == 0 || mode == 2 || mode == 5) {
                if (inputCode == 0) {
                    stage = 70;
                    if (mode == 0) {
                        stage = 80;
                        if (this.input.isPressed(131072)) {
                            stage = 90;
                            selectNext();
                        } else if (this.input.isPressed(524288)) {
                            stage = 110;
                            selectPrevious();
                        } else if (this.input.isPressed(262144)) {
                            stage = 130;
                            if (mode == 0) {
                                setMode(5);
                                buildGuestList();
                            } else if (mode == 5) {
                                setMode(2);
                                buildCellList();
                            } else if (mode == 2) {
                                setMode(0);
                            }
                            stage = 140;
                        } else if (this.input.isPressed(65536)) {
                            stage = 150;
                            if (mode == 5) {
                                setMode(0);
                            } else if (mode == 2) {
                                setMode(5);
                            } else {
                                setMode(2);
                                buildCellList();
                            }
                            stage = 160;
                        } else if (this.input.isPressed(1048576)) {
                            // Popup steps run 0, 1, 2, 3, then -1, where -1 means no popup.
                            // Reaching step 2 resets slideTicks so the automatic 2-to-3 advance
                            // above restarts its 20-frame count. Mode 1 is entered only when there
                            // is no popup.
                            stage = 170;
                            int step = world.popupStep();
                            if (step != -1) {
                                step++;
                                if (step > 3) {
                                    slideTicks = 0;
                                    step = -1;
                                }
                                if (step == 2) {
                                    slideTicks = 0;
                                }
                                world.setPopupStep(step);
                            } else {
                                if (world.state.values[8] == 0) {
                                    world.showTip(46);
                                }
                                setMode(1);
                            }
                            if (world.cursorCell == null) {
                                stage = 800;
                                Room room = world.floors[world.currentFloor];
                                for (int roomRow = 0; roomRow < room.cells.length; roomRow++) {
                                    int roomCol = 0;
                                    while (roomCol < room.cells[roomRow].length) {
                                        Cell cell = room.cells[roomRow][roomCol];
                                        if (cell.state == 2) {
                                            roomCol++;
                                            continue;
                                        }
                                        if (cell.fixture == null || cell.fixture.active && cell.getFirstOccupant() == null && cell.width <= 2 && cell.col <= 9) {
                                            world.setCursorCell(cell);
                                        }
                                        break;
                                    }
                                    if (world.cursorCell != null) {
                                        break;
                                    }
                                }
                                stage = 810;
                            }
                            stage = 180;
                        }

                        stage = 190;
                        if (DebugFlags.debugEnabled && this.input.isPressed(128)) {
                            DebugFlags.debugOverlay = !DebugFlags.debugOverlay;
                            DebugFlags.debugOverlayText = !DebugFlags.debugOverlayText;
                        }
                        if (DebugFlags.debugEnabled && this.input.isPressed(256)) {
                            DebugFlags.debugPanel = !DebugFlags.debugPanel;
                        }
                        if (DebugFlags.debugEnabled && this.input.isPressed(512)) {
                            DebugFlags.debugGrid = !DebugFlags.debugGrid;
                        }
                        if (DebugFlags.debugEnabled && this.input.isPressed(2)) {
                            DebugFlags.debugLog = !DebugFlags.debugLog;
                        }
                        if (GameState.isCommand(8)) {
                            return openWindow(menuScreen);
                        }
                        if (GameState.isCommand(7)) {
                            return openWindow(new Message(7));
                        }
                        stage = 200;
                    } else if (mode == 2) {
                        stage = 210;
                        int rest = (ScreenSize.getHeight() - 95) % 16;
                        int rowHeight = 16;
                        int pageSize = (ScreenSize.getHeight() - 95 - rest) / rowHeight;
                        if (this.input.isRepeating(131072) && dragFlags == 0) {
                            Cell previous = world.cursorCell;
                            Cell selected = null;
                            boolean found = false;
                            stage = 220;
                            for (int entryIndex = cellList.size() - 1; entryIndex >= 0; entryIndex--) {
                                int[] entry = (int[]) cellList.elementAt(entryIndex);
                                int floor = entry[0];
                                int x = entry[1];
                                int y = entry[2];
                                if (found) {
                                    selected = world.floors[floor].cells[y][x];
                                    break;
                                } else {
                                    if (world.floors[floor].cells[y][x] == previous) {
                                        found = true;
                                    }
                                }
                            }
                            if (selected != null) {
                                world.setCursorCell(selected);
                                cursorIndex--;
                            } else {
                                int[] entry;
                                if (cellList.size() - 1 >= 0) {
                                    entry = (int[]) cellList.elementAt(cellList.size() - 1);
                                    selected = world.floors[entry[0]].cells[entry[2]][entry[1]];
                                }
                                world.setCursorCell(selected);
                                cursorIndex = indexOfEntry(world.cursorCell);
                                scrollOffset = cellList.size() - pageSize;
                            }
                            if (cursorIndex - scrollOffset < 0) {
                                scrollOffset--;
                            }
                            if (scrollOffset < 0) {
                                scrollOffset = 0;
                            }
                            stage = 230;
                        } else if (this.input.isRepeating(524288) && dragFlags == 0) {
                            stage = 240;
                            if (cursorIndex != cellList.size() - 1) {
                                Cell previous = world.cursorCell;
                                Cell selected = null;
                                boolean found = false;
                                for (int entryIndex = 0; entryIndex < cellList.size(); entryIndex++) {
                                    int[] entry = (int[]) cellList.elementAt(entryIndex);
                                    int floor = entry[0];
                                    int x = entry[1];
                                    int y = entry[2];
                                    if (found) {
                                        selected = world.floors[floor].cells[y][x];
                                        break;
                                    } else {
                                        if (world.floors[floor].cells[y][x] == previous) {
                                            found = true;
                                        }
                                    }
                                }
                                if (selected != null) {
                                    world.setCursorCell(selected);
                                    cursorIndex++;
                                } else {
                                    selected = firstListedCell();
                                    world.setCursorCell(selected);
                                    cursorIndex = indexOfEntry(world.cursorCell);
                                }
                            } else {
                                Cell selected = firstListedCell();
                                world.setCursorCell(selected);
                                cursorIndex = indexOfEntry(world.cursorCell);
                                scrollOffset = 0;
                            }
                            // Keeps the focus inside the window by making it the bottom row when
                            // needed. With 14 rows and cursorIndex 20, scrollOffset becomes 7 and
                            // rows 7 to 20 are shown.
                            if (scrollOffset < cursorIndex - (pageSize - 1)) {
                                scrollOffset = cursorIndex - (pageSize - 1);
                            }
                            if (scrollOffset < 0) {
                                scrollOffset = 0;
                            }
                            stage = 250;
                        } else if (this.input.isPressed(262144)) {
                            stage = 260;
                            setMode(0);
                            if (world.cursorCell != null && world.currentFloor != world.cursorCell.room.index) {
                                world.setCursorCell(null);
                            }
                            stage = 270;
                        } else if (this.input.isPressed(65536)) {
                            stage = 280;
                            setMode(5);
                            buildGuestList();
                            cursorIndex = 0;
                            scrollOffset = 0;
                            stage = 290;
                        } else if (this.input.isPressed(1048576) && dragFlags == 0) {
                            stage = 300;
                            int step = world.popupStep();
                            if (step != -1) {
                                step++;
                                if (step > 3) {
                                    slideTicks = 0;
                                    step = -1;
                                }
                                if (step == 2) {
                                    slideTicks = 0;
                                }
                                world.setPopupStep(step);
                            } else {
                                if (world.cursorCell != null && world.cursorCell.status != 16) {
                                    if (world.state.values[70] == 0) {
                                        world.showTip(99);
                                        world.state.values[70] = 1;
                                    }
                                    this.currentCell = new Message(20);
                                    return openWindow(this.currentCell);
                                }
                            }
                            stage = 310;
                        }

                        stage = 320;
                        if (scrollOffset + pageSize > cellList.size()) {
                            scrollOffset = cellList.size() - pageSize;
                        }
                        if (scrollOffset < 0) {
                            scrollOffset = 0;
                        }
                        if (GameState.isCommand(17)) {
                            if (dragFlags == 0 && world.cursorCell != null && world.cursorCell.status != 16) {
                                return openWindow(new Message(22));
                            }
                        }
                        stage = 330;
                        if (GameState.isCommand(3)) {
                            setMode(0);
                            if (world.cursorCell != null && world.currentFloor != world.cursorCell.room.index) {
                                world.setCursorCell(null);
                            }
                        }
                        stage = 340;
                    } else if (mode == 5) {
                        stage = 350;
                        // Rows are 18 px high below 70 px of chrome. For a height of 320, (250 -
                        // 16) / 18 gives 13 rows. pageSize must be at least 1, since it is a
                        // divisor below.
                        int rest = (ScreenSize.getHeight() - 18 - 52) % 18;
                        int rowHeight = 18;
                        int pageSize = (ScreenSize.getHeight() - 18 - 52 - rest) / rowHeight;
                        // The guest list is rebuilt every frame, so cursorIndex can now be past
                        // the end and is clamped first. On an empty list cursorIndex ends at -1
                        // with guestOffset 0. On a non-empty list a negative cursor becomes 0,
                        // which keeps the elementAt(cursorIndex) below in range.
                        buildGuestList();
                        if (guestIndex >= guests.size()) {
                            guestIndex = guests.size() - 1;
                            if (guestOffset > guests.size() / pageSize) {
                                guestOffset--;
                            }
                            if (guestIndex < 0) {
                                guestIndex = guests.size() - 1;
                                guestOffset = 0;
                                if (guests.size() > pageSize) {
                                    guestOffset = guests.size() - pageSize;
                                }
                            } else {
                                if (guestIndex - guestOffset < 0) {
                                    guestOffset--;
                                }
                            }
                        } else if (guestIndex < 0 && guests.size() > 0) {
                            guestIndex = 0;
                        }
                        stage = 360;

                        if (this.input.isRepeating(131072) && dragFlags == 0) {
                            stage = 370;
                            guestIndex--;
                            if (guestIndex < 0) {
                                guestIndex = guests.size() - 1;
                                guestOffset = 0;
                                if (guests.size() > pageSize) {
                                    guestOffset = guests.size() - pageSize;
                                }
                            } else {
                                if (guestIndex - guestOffset < 0) {
                                    guestOffset--;
                                }
                                if (guestOffset < 0) {
                                    guestOffset = 0;
                                }
                            }
                            stage = 380;
                        } else if (this.input.isRepeating(524288) && dragFlags == 0) {
                            stage = 390;
                            if (guests.size() == 0) {
                                guestOffset = 0;
                                guestIndex = -1;
                            } else {
                                guestIndex = (guestIndex + 1 + guests.size()) % guests.size();
                                if (guestIndex - guestOffset >= pageSize) {
                                    guestOffset = guestIndex - (pageSize - 1);
                                } else {
                                    guestOffset = 0;
                                }
                            }
                            stage = 400;
                        } else if (this.input.isPressed(262144)) {
                            stage = 410;
                            guests.removeAllElements();
                            setMode(2);
                            buildCellList();
                            stage = 420;
                        } else if (this.input.isPressed(65536)) {
                            stage = 430;
                            guests.removeAllElements();
                            setMode(0);
                            stage = 440;
                        } else if (this.input.isPressed(1048576) && dragFlags == 0) {
                            stage = 450;
                            int step = world.popupStep();
                            if (step != -1) {
                                stage = 460;
                                step++;
                                if (step > 3) {
                                    slideTicks = 0;
                                    step = -1;
                                }
                                if (step == 2) {
                                    slideTicks = 0;
                                }
                                world.setPopupStep(step);
                                stage = 470;
                            } else {
                                stage = 480;
                                if (guests.size() > 0) {
                                    Message message = new Message(24);

                                    message.profile = ((Unit) guests.elementAt(guestIndex)).profile;
                                    return openWindow(message);
                                }
                                stage = 490;
                            }
                            stage = 500;
                        }
                        stage = 510;
                        if (GameState.isCommand(3)) {
                            guests.removeAllElements();
                            setMode(0);
                        }
                        stage = 520;
                    }
                }
                if (previousMode == 5 || nextMode == 5) {
                    buildGuestList();
                }

                if (previousMode == 2 || nextMode == 2) {
                    int rest = (ScreenSize.getHeight() - 95) % 16;
                    int rowHeight = 16;
                    int pageSize = (ScreenSize.getHeight() - 95 - rest) / rowHeight;
                    if (scrollOffset + pageSize > cellList.size()) {
                        scrollOffset = cellList.size() - pageSize;
                    }
                    if (scrollOffset < 0) {
                        scrollOffset = 0;
                    }
                }

                stage = 530;
                if (DebugFlags.eventsEnabled) {
                    stage = 540;
                    for (int eventIndex = 0; eventIndex < world.conditionalEvents.length; eventIndex++) {
                        if (world.conditionalEvents[eventIndex] != null && (world.conditionalEvents[eventIndex].typeId == 2 ||
                                !world.isEventDone(world.conditionalEvents[eventIndex].id)) &&
                                world.conditionalEvents[eventIndex].conditions.length > 0 &&
                                world.checkConditions(world.conditionalEvents[eventIndex].conditions, null)) {
                            world.startEvent(world.conditionalEvents[eventIndex].id, world.conditionalEvents, null);
                            return false;
                        }
                    }
                    stage = 550;
                }

                stage = 560;
                if (world.state.values[9] == 0 && world.state.values[4] >= 15 && world.state.values[5] >= 3) {
                    world.state.values[9] = 1;
                    world.state.values[12] = 1;
                    world.saveState(false);
                    world.queueWindow(101, world.state.texts[0] + "\t16", null);
                    return openWindow(new Message(10));
                }

                stage = 570;
                if (this.pendingList.size() > 0) {
                    int[] head;
                    if (this.pendingList.size() == 0) {
                        head = null;
                    } else {
                        head = (int[]) this.pendingList.firstElement();
                    }
                    int resultType = head[0];
                    if (resultType == 1) {
                        openWindow(Message.fromResult(head[1]));
                        this.pendingList.removeElementAt(0);
                    } else if (resultType == 0) {
                        world.queueWindow(head[1], world.state.texts[0], null);
                        this.pendingList.removeElementAt(0);
                    }
                }
                stage = 580;
                int count = world.scheduled.size();
                for (int i = 0; i < count; i++) {
                    StateRecord record = (StateRecord) world.scheduled.elementAt(i);
                    if (record.triggerHour != -1) {
                        if (currentHour == record.triggerHour) {
                            record.triggerHour = -1;
                        } else {
                            continue;
                        }
                    }
                    record.delay--;
                    if (record.delay <= 0) {
                        world.scheduled.removeElementAt(i);
                        world.state.values[16] = record.variant;
                        world.spawn(world.lookupType(record.typeId), record.posX, record.posY, record.count, false);
                        i--;
                        count--;
                    }
                }

                stage = 590;
                stage = 600;
                RouteGraph.frameTotal = 0;
                Unit.instanceCount = 0;
                world.totalHumanAttack = 0;
                world.totalHumanDefense = 0;
                world.totalAnimalAttack = 0;
                world.totalAnimalDefense = 0;
                world.maxHumanAttack = 0;
                world.maxHumanDefense = 0;
                world.maxAnimalAttack = 0;
                world.maxAnimalDefense = 0;
                int previousIncome = world.totalIncome;
                world.totalIncome = 0;
                stage = 610;
                for (int i = 0; i < world.categoryTotals.length; ++i) {
                    world.categoryTotals[i] = 0;
                }
                stage = 620;
                for (int i = 0; i < world.roomCategoryTotals.length; ++i)
                    for (int j = 0; j < world.roomCategoryTotals[i].length; ++j)
                        world.roomCategoryTotals[i][j] = 0;

                stage = 630;
                DebugFlags.frameCounter = 0L;
                DebugFlags.frameCounterTotal = 0L;

                for (int i = 0; i < world.frameFlags.length; i++) {
                    world.frameFlags[i] = false;
                }
                world.soundSourceTotal = 0;
                int activeCount = 0;
                // Every placed cell is updated before its values are read. Only operating
                // facilities add to the stat totals, income and categories. Only ready cells with
                // fixture.mode 0 and a status other than 16 add to the sound total.
                for (int i = 0; i < world.placedCells.size(); i++) {
                    Cell cell = (Cell) world.placedCells.elementAt(i);
                    cell.update();
                    if (cell.fixture != null) {
                        if (cell.fixture.mode == 0 && cell.isReady() && cell.status != 16) {
                            world.soundSourceTotal += cell.level;
                        }
                        if (cell.fixture.active) {
                            int uHumanAttack = cell.humanAttack();
                            int uHumanDef = cell.humanDefense();
                            int uAnimalAttack = cell.animalAttack();
                            int uAnimalDef = cell.animalDefense();

                            world.totalHumanAttack += uHumanAttack;
                            world.totalHumanDefense += uHumanDef;
                            world.totalAnimalAttack += uAnimalAttack;
                            world.totalAnimalDefense += uAnimalDef;

                            if (uHumanAttack > world.maxHumanAttack) {
                                world.maxHumanAttack = uHumanAttack;
                            }
                            if (uHumanDef > world.maxHumanDefense) {
                                world.maxHumanDefense = uHumanDef;
                            }
                            if (uAnimalAttack > world.maxAnimalAttack) {
                                world.maxAnimalAttack = uAnimalAttack;
                            }
                            if (uAnimalDef > world.maxAnimalDefense) {
                                world.maxAnimalDefense = uAnimalDef;
                            }

                            world.totalIncome += cell.income(true);

                            for (int j = 0; j < world.categoryTotals.length; ++j) {
                                int value = cell.categoryValue(j);

                                world.roomCategoryTotals[cell.room.index][j] += value;
                                world.categoryTotals[j] += value;
                            }
                            activeCount++;
                        }
                    }
                }

                if (activeCount == 0) {
                    if (world.activeUnitCount != 0) {
                        world.applyDecrease(previousIncome / world.activeUnitCount);
                    }
                } else {
                    int previousAverage = (world.activeUnitCount != 0 ? previousIncome / world.activeUnitCount : 0);
                    int average = (activeCount != 0 ? world.totalIncome / activeCount : 0);
                    if (previousAverage > average) {
                        world.applyDecrease(previousAverage - average);
                    } else {
                        world.applyIncrease(average - previousAverage);
                    }
                }
                world.activeUnitCount = activeCount;

                stage = 640;
                boolean musicPlaying = world.isPlaying(world.sounds[10]);
                if (world.soundSourceTotal == 0) {
                    if (!musicPlaying) {
                        world.sounds[10].fadeTo = Integer.MAX_VALUE;
                        world.playSound(world.sounds[10]);
                    }
                } else {
                    if (musicPlaying && world.sounds[10].fadeTo == Integer.MAX_VALUE) {
                        world.sounds[10].fadeFrom = 74;
                        world.sounds[10].fadeTo = 80;
                    }
                }

                stage = 650;
                if (world.lift != null) world.lift.update();

                stage = 660;
                for (int i = 0; i < world.passersBy.length; i++) {
                    world.passersBy[i].update();
                }

                stage = 670;
                for (int i = 0; i < world.counterGrid.length; i++) {
                    for (int j = 0; j < world.counterGrid[i].length; j++) {
                        world.counterGrid[i][j].update();
                    }
                }

                stage = 680;
                world.maxStrength = 0;
                world.maxSpeed = 0;
                world.maxService = 0;
                world.maxStamina = 0;
                for (int i = 0; i < world.staffByFloor.length; i++) {
                    for (int j = 0; j < world.staffByFloor[i].length; j++) {
                        world.staffByFloor[i][j].update();

                        int unitStrength = world.staffByFloor[i][j].profile.strength();
                        int unitSpeed = world.staffByFloor[i][j].profile.speed();
                        int unitService = world.staffByFloor[i][j].profile.service();
                        int unitStamina = world.staffByFloor[i][j].profile.stamina();

                        if (unitStrength > world.maxStrength) {
                            world.maxStrength = unitStrength;
                        }
                        if (unitSpeed > world.maxSpeed) {
                            world.maxSpeed = unitSpeed;
                        }
                        if (unitService > world.maxService) {
                            world.maxService = unitService;
                        }
                        if (unitStamina > world.maxStamina) {
                            world.maxStamina = unitStamina;
                        }
                    }
                }

                stage = 690;
                for (int i = 0; i < world.countByKind.length; i++) {
                    world.countByKind[i] = 0;
                }
                world.activeVisitorCount = 0;
                stage = 700;
                // Walked from the end because units whose state reached 0 are removed during
                // the loop; entries not yet visited keep their indices. The profile is released
                // before the unit is removed. Only surviving active units are counted, and
                // unit.kind must be a valid index into countByKind.
                for (int i = world.customerList.size() - 1; i >= 0; i--) {
                    Unit unit = (Unit) world.customerList.elementAt(i);

                    unit.update();

                    if (unit.state == 0) {
                        unit.profile.release();
                        world.removeUnit(unit);
                        world.customerList.removeElement(unit);
                    } else {
                        if (unit.active) {
                            world.countByKind[unit.kind]++;
                            world.activeVisitorCount++;
                        }
                    }
                }
                stage = 710;
                for (int i = world.staffByFloor.length - 1; i >= 0; i--) {
                    for (int j = world.staffByFloor[i].length - 1; j >= 0; j--) {
                        Unit unit = world.staffByFloor[i][j];
                        if (unit.finished && !unit.active) {
                            world.removeUnit(world.staffByFloor[i][j]);
                            world.staffByFloor[i] = ArrayUtils.remove(world.staffByFloor[i], world.staffByFloor[i][j]);
                        }
                    }
                }

                stage = 720;
                for (int i = 0; i < world.overlayObjects.length; i++) {
                    world.overlayObjects[i].update();
                }

                stage = 730;
                for (int i = 0; i < world.particles.length; ++i) {
                    world.particles[i].update();
                }
                stage = 740;
                updateHourly();

                stage = 750;
                if (mode == 0 || mode == 2 || mode == 5) {
                    if (world.state.values[53] != -1) {
                        world.notices[world.state.values[53]].banner.animate();
                    }
                    world.refresh();
                }
                stage = 760;
            } else if (mode == 1 || mode == 3 || mode == 4) {
                stage = 770;
                if (inputCode == 0) {
                    stage = 780;
                    Room room = world.floors[world.currentFloor];
                    stage = 790;
                    if (world.cursorCell == null || world.currentFloor != world.cursorCell.room.index) {
                        stage = 800;
                        world.setCursorCell(null);
                        for (int roomRow = 0; roomRow < room.cells.length; roomRow++) {
                            int roomCol = 0;
                            while (roomCol < room.cells[roomRow].length) {
                                Cell cell = room.cells[roomRow][roomCol];
                                if (cell.state == 2) {
                                    roomCol++;
                                    continue;
                                }
                                if (cell.fixture == null || cell.fixture.active && cell.getFirstOccupant() == null && cell.width <= 2 && cell.col <= 9) {
                                    world.setCursorCell(cell);
                                }
                                break;
                            }
                            if (world.cursorCell != null) {
                                break;
                            }
                        }
                        stage = 810;
                    }
                    stage = 820;
                    if (this.input.isRepeating(131072)) {
                        stage = 830;
                        keyRepeatTicks = (keyRepeatTicks + 1) % Integer.MAX_VALUE;
                        keyRepeatCount++;
                        boolean moveNow;
                        if (keyRepeatCount < 20) {
                            moveNow = keyRepeatCount % 5 == 0;
                        } else {
                            moveNow = keyRepeatCount % 2 == 0;
                        }
                        if (moveNow) {
                            Cell next = findNeighbor(room, world.cursorCell.col, world.cursorCell.row, 0);
                            if (next != null) {
                                world.setCursorCell(next);
                                world.selectCell(next);
                                world.scrollToCell(next);
                            }
                        }
                        stage = 840;
                    } else if (this.input.isRepeating(524288)) {
                        stage = 850;
                        keyRepeatTicks = (keyRepeatTicks + 1) % Integer.MAX_VALUE;
                        Cell next = findNeighbor(room, world.cursorCell.col, world.cursorCell.row, 2);
                        if (next != null) {
                            world.setCursorCell(next);
                            world.selectCell(next);
                            world.scrollToCell(next);
                        }
                        stage = 860;
                    } else if (this.input.isRepeating(262144)) {
                        stage = 870;
                        keyRepeatTicks = (keyRepeatTicks + 1) % Integer.MAX_VALUE;
                        keyRepeatCount++;
                        boolean moveNow;
                        if (keyRepeatCount < 20) {
                            moveNow = keyRepeatCount % 5 == 0;
                        } else {
                            moveNow = keyRepeatCount % 2 == 0;
                        }
                        if (moveNow) {
                            Cell next = findNeighbor(room, world.cursorCell.col, world.cursorCell.row, 1);
                            if (next != null) {
                                world.setCursorCell(next);
                                world.selectCell(next);
                                world.scrollToCell(next);
                            }
                        }
                        stage = 880;
                    } else if (this.input.isRepeating(65536)) {
                        stage = 890;
                        keyRepeatTicks = (keyRepeatTicks + 1) % Integer.MAX_VALUE;
                        keyRepeatCount++;
                        boolean moveNow;
                        if (keyRepeatCount < 20) {
                            moveNow = keyRepeatCount % 5 == 0;
                        } else {
                            moveNow = keyRepeatCount % 2 == 0;
                        }
                        if (moveNow) {
                            Cell next = findNeighbor(room, world.cursorCell.col, world.cursorCell.row, 3);
                            if (next != null) {
                                world.setCursorCell(next);
                                world.selectCell(next);
                                world.scrollToCell(next);
                            }
                        }
                        stage = 900;
                    } else if (this.input.isPressed(1048576)) {
                        stage = 910;
                        keyRepeatCount = 0;
                        if (world.cursorCell != null) {
                            stage = 920;
                            Fixture facility = world.cursorCell.fixture;
                            if (world.cursorCell.status != 16) {
                                if (mode == 1) {
                                    stage = 930;
                                    if (facility == null) {
                                        setMode(0);
                                        return openWindow(new Message(11));
                                    }
                                    return openWindow(new Message(22));
                                }
                                if (mode == 3) {
                                    stage = 940;
                                    if (world.movingCell.width * world.movingCell.height != world.cursorCell.width * world.cursorCell.height) {
                                        return openWindow(Message.createFromText("\u573a\u5730\u5927\u5c0f\u4e0d\u5408\u9002\u3002"));
                                    }
                                    stage = 950;
                                    int registers;
                                    if (world.cursorCell.fixture != null && (world.cursorCell.fixture.kind == 36 || world.cursorCell.fixture.kind == 37)) {
                                        registers = 1;
                                    } else {
                                        registers = 0;
                                    }
                                    if (world.movingCell.fixture != null && (world.movingCell.fixture.kind == 36 || world.movingCell.fixture.kind == 37)) {
                                        registers++;
                                    }
                                    if (world.movingCell != world.cursorCell) {
                                        if (world.cursorCell.fixture != null && !world.cursorCell.isReady()) {
                                            return openWindow(Message.createFromText("\u6b63\u5728\u7f6e\u5907\u3002"));
                                        }
                                        if (world.cursorCell.fixture != null) {
                                            if (world.cursorCell.fixture.kind == 36 || world.cursorCell.fixture.kind == 37) {
                                                if (world.registerCount() <= registers) {
                                                    return openWindow(Message.createFromText("\u65e0\u6cd5\u632a\u52a8\u6536\u6b3e\u673a\u3002"));
                                                }
                                                if (world.cursorCell.customerCount() > 0 || world.cursorCell.queue.size() > 0) {
                                                    return openWindow(Message.createFromText("\u6709\u5ba2\u4eba\u7684\u65f6\u5019\n\u65e0\u6cd5\u632a\u52a8\u6536\u6b3e\u673a\u3002"));
                                                }
                                            }
                                            if (world.cursorCell.fixture.kind == 36 && (world.cursorCell.customerCount() > 0 || world.cursorCell.queue.size() > 0)) {
                                                return openWindow(Message.createFromText("\u6709\u5ba2\u4eba\u7684\u65f6\u5019\n\u65e0\u6cd5\u632a\u52a8\u670d\u52a1\u67dc\u53f0\u3002"));
                                            }
                                        }
                                        swapCells(world.movingCell, world.cursorCell);
                                        world.movingCell = null;
                                        setMode(0);
                                    }
                                    stage = 960;
                                } else if (mode == 4) {
                                    stage = 970;
                                    if (world.cursorCell.status != 16 && world.cursorCell.fixture != null) {
                                        stage = 980;
                                        // Item kinds 25 to 27 are refused on every facility.
                                        // Facilities whose fixture.mode is not 0 also refuse types 36
                                        // to 38, and refuse kind 9 when maxSlots is 0.
                                        if (world.selectedItem.type == 25 || world.selectedItem.type == 26 || world.selectedItem.type == 27) {
                                            return openWindow(Message.createFromText("\u6b64\u8bbe\u5907\u4e0d\u53ef\u4f7f\u7528\u7269\u54c1"));
                                        }
                                        if (world.cursorCell.fixture.mode != 0) {
                                            if (world.cursorCell.fixture.kind == 36 || world.cursorCell.fixture.kind == 37 || world.cursorCell.fixture.kind == 38) {
                                                return openWindow(Message.createFromText("\u6b64\u8bbe\u5907\u4e0d\u53ef\u4f7f\u7528\u7269\u54c1"));
                                            }
                                            if (world.selectedItem.type == 9 && world.cursorCell.fixture.maxSlots == 0) {
                                                return openWindow(Message.createFromText("\u6b64\u8bbe\u5907\u4e0d\u53ef\u4f7f\u7528\u7269\u54c1"));
                                            }
                                        }
                                        // The item is consumed before message 29 is queued. At a
                                        // count of 0 the screen returns to mode 0 and shows
                                        // message 26 under 29, to be read after it.
                                        Message message = new Message(29);
                                        message.item = world.selectedItem;
                                        message.target = world.cursorCell;
                                        world.selectedItem.decrementStack();
                                        if (world.selectedItem.stack == 0) {
                                            setMode(0);
                                            openWindow(new Message(26));
                                        }
                                        openWindow(message);
                                        stage = 990;
                                    }
                                    stage = 1000;
                                }
                            }
                        } else {
                            world.selectCell(null);
                        }
                        stage = 1010;
                    } else if (GameState.isCommand(14)) {
                        keyRepeatCount = -1;
                        int nextRoom = world.currentFloor;
                        do {
                            nextRoom++;
                            nextRoom = (nextRoom + world.floors.length) % world.floors.length;
                        } while (!world.floors[nextRoom].unlocked);
                        if (nextRoom != world.currentFloor) {
                            world.setCursorCell(null);
                            world.currentFloor = nextRoom;
                        }
                        bannerTimer = 100;
                        world.selectCell(null);
                    } else if (GameState.isCommand(3)) {
                        if (mode == 4) {
                            openWindow(new Message(26));
                        }
                        keyRepeatCount = -1;
                        setMode(0);
                        world.selectCell(null);
                    } else {
                        keyRepeatCount = -1;
                    }
                    stage = 1020;
                    stage = 1030;
                }
                stage = 1040;
                for (int i = 0; i < world.placedCells.size(); i++) {
                    Cell cell = (Cell) world.placedCells.elementAt(i);
                    cell.setRunning(false);
                    cell.resetAnimation();
                    cell.updateStatic();
                }
                stage = 1050;
                for (int i = 0; i < world.units.size(); i++) {
                    Unit unit = (Unit) world.units.elementAt(i);
                    unit.tickEffect(false);
                    unit.tickBalloon(false);
                }
                stage = 1060;
            }

            stage = 1070;
        }
        return result;
    }


    // Number of the code section now running (each sets its own); stage holds the step in it.
    public static int section=0;
    private int cooldown;
    private int cursorY;
    public int productIndex=0;
    private int scrollTarget=0;
    private int pendingIndex=-1;

    private boolean isPreviousLocked(int i)
    {
        if (i!=0&&world.floors[i-1].unlocked)
        {
            return false;
        }
        return true;
    }
    private void drawProductList(Graphics g)
    {
        final int listBottom=viewHeight+25;
        int popupId=world.state.values[19];
        boolean rowsTouchable=popupId==-1&&dragFlags==0;
        //======列表================================================================
        if(world.state.values[1]==1){
            g.setBlend(1,223,32);
        }
        final int headerFill=Graphics.rgb(0xFF, 0xD5, 0xCA);
        final int headerAccent=Graphics.rgb(0xFF, 0xBB, 0xAD);
        final int headerWhite=Graphics.rgb(0xFF, 0xFF, 0xFF);
        final int rowFill=Graphics.rgb(0xFF, 0xEF, 0xCF);
        g.setColor(rowFill);
        g.fillRect(27,41,107,viewHeight-50);
        g.fillRect(163,41,29,viewHeight-50);

        g.fillRect(221, 41, 18, viewHeight-50);
        g.setColor(Graphics.rgb(0xCB, 0xA8, 0x9F));
        g.drawRect(0,25,viewWidth-1, listBottom-1);
        g.drawRect(1,26, 1, listBottom-2);

        g.setColor(headerAccent);
        g.fillRect(2,26,237,15);
        g.setColor(headerFill);
        g.fillRect(2,26,25,15);

        g.fillRect(135,26,28,15);

        g.fillRect(193,26, 28, 15);
        if(world.state.values[1]==1){
            g.setBlend(0,255,0);
        }
        g.setColor(GameState.colorBrown);
        g.drawString("商品名",66,29,1);
        g.drawString("销售",137,29,1);
        g.drawString("陈列 ",166,29,1);
        g.drawString("仓库 ",196,29,1);
        if(world.state.values[1]==1){
            g.setBlend(1,223,32);
        }
        g.setColor(headerWhite);
        g.fillRect(3, 41,24, viewHeight-50);
        g.fillRect(135, 41,28, viewHeight-50);
        g.fillRect(193, 41,28, viewHeight-50);
        g.setColor(Graphics.rgb(241, 214, 181));
        g.drawLine(2,41,2,viewHeight+25-50-1);
        g.drawLine(27,41,27,viewHeight+25-50-1);
        g.drawLine(134,41,134,viewHeight+25-50-1);

        g.drawLine(163,41,163,viewHeight+25-50-1);
        g.drawLine(192,41,192,viewHeight+25-50-1);
        g.drawLine(221,41,221,viewHeight+25-50-1);
        if(world.state.values[1]==1){
            g.setBlend(0,255,0);
        }
        stage=1010;
        if(world.cursorCell==null){
            world.cursorCell=firstListedCell();
        }
        int listH=ScreenSize.getHeight()-95;
        int itemH=16;
        {
            int rest=listH%itemH;
            listH-=rest;
        }
        int pageSize=listH/itemH;
        //滚动条
        Widgets.drawWidget(
                g, 24,viewWidth - 10, 43, 4, listH,
                0x100000,
                TouchSpec.create(new int[]{cellList.size(), pageSize, 0xF0000}, 0x11)
        );
        stage=1020;
        int baseY=42;
        int itemCount=0;
        for (int itemIndex=scrollOffset;itemIndex<cellList.size();itemIndex++)
        {
            stage=1030;
            // Each entry is {room, column, row, type}. The grid is indexed row first, as
            // grid[row][column].
            int[] entry=(int[]) cellList.elementAt(itemIndex);
            if (itemCount>=pageSize)
            {
                break;
            }
            stage=1040;
            int roomIndex=entry[0];
            int column=entry[1];
            int row=entry[2];
            int type=entry[3];
            stage=1050;
            Cell cell = world.floors[roomIndex].cells[row][column];

            if (cell==world.cursorCell)
            {
                g.setColor(Graphics.rgb(249,145,156));
                g.fillRect(28,baseY,194,16);
                world.uiSprite.parts[6].draw(g,cooldown/4%2*-2+232,baseY+8,world.uiSprite.images);
            }
            if(rowsTouchable){
                Widgets.drawWidget(
                        g,11,28,baseY,194, 16, 0xF0000|itemIndex,
                        TouchSpec.create(17));
            }
            stage=1060;
            if(type==0)
            {
                if(roomIndex==0){
                    GameState.drawNumber(g,world.textSprite,1, 30, 1L, 29, 4 , baseY+1,1);
                }else {
                    GameState.drawNumber(g, world.textSprite,1, Integer.MAX_VALUE, roomIndex, 29, 9, baseY + 1, 1);
                }
            }
            stage=1070;

            world.uiSprite.parts[23].draw(g,30, baseY, world.uiSprite.images, cell.product.extraA);

            stage=1080;
            g.setColor(GameState.colorDark);
            if (cell.markers.size()>0)
            {
                g.setColor(GameState.colorBlue);
            }
            g.drawString(cell.product.name,48, baseY + 3,1);

            stage=1090;
            GameState.drawNumber(g, world.textSprite,8, Integer.MAX_VALUE, cell.rating, Integer.MAX_VALUE, 161, baseY+4, 4);
            // For kind 3 the amount bobs upward. phase = 15 - counts[0]. Below 5 it rises by phase, from
            // 5 to 9 by 10 - phase, and from 10 up not at all. For example, counts[0] of 12 and of 8
            // both lift it 3 pixels.
            if (cell.popupKinds[0]==3)
            {
                int amountY=baseY+4;
                int phase=15-cell.popupFrames[0];
                if (phase<5)
                {
                    amountY-=phase;
                }
                else if (phase<10)
                {
                    amountY-=10-phase;
                }
                GameState.drawNumber(g, world.textSprite,1 , 26, cell.popupAmounts[0], Integer.MAX_VALUE, 158, amountY, 1);
            }

            stage=1100;
            int stockDigits=8;
            if (cell.stock<=0&&cell.demand<=0)
            {
                stockDigits=32;
            }
            GameState.drawNumber(g, world.textSprite,stockDigits, Integer.MAX_VALUE, cell.stock, Integer.MAX_VALUE, 190, baseY+4, 4);
            stage=1110;
            int color1=Graphics.rgb(255,160,223);
            int color2=Graphics.rgb( 82, 255, 12 );
            int color3=Graphics.rgb( 23,187,0 );

            int barWidth=cell.stock*100/cell.capacity*26/100;

            if(world.state.values[1]==1){
                g.setBlend(1,223,32);
            }
            g.setColor(color1);
            g.fillRect(165, baseY+14,26,2);
            if (barWidth>0)
            {
                g.setColor(color2);
                g.drawLine(165,baseY+14,barWidth+165,baseY+14);
                g.setColor(color3);
                g.drawLine(165,baseY+15,barWidth+165,baseY+15);
            }
            if(world.state.values[1]==1){
                g.setBlend(0,255,0);
            }
            stage=1120;
            int demandDigits=8;
            if (cell.eta>=0)
            {
                demandDigits=1;
            }
            GameState.drawNumber(g, world.textSprite,demandDigits, Integer.MAX_VALUE, cell.demand, Integer.MAX_VALUE, 219, baseY+4, 4);
            stage=1130;
            if (cooldown%20<10){
                final int turn=world.daysPlayed();
                final int bonusA = cell.product.bonusAttack;
                final int bonusC = cell.product.bonusMagic;
                int icon=Integer.MAX_VALUE;
                if( cell.product.targetId==world.runningCampaign()){
                    icon=5;
                }else
                if (bonusA > 0) {
                    icon=3;
                }
                else if (bonusC > 0) {
                    icon=1;
                }
                else if (bonusA < 0||bonusC<0) {
                    icon=0;
                }
                if(icon!=Integer.MAX_VALUE){
                    world.uiSprite.parts[92].draw(g,26, baseY + 3, world.uiSprite.images, icon);
                }
            }

            stage=1140;
            if (cell.stock <= 0){
                world.uiSprite.parts[0].draw(g,109, baseY+3,world.uiSprite.images,0);
            }
            baseY+=16;
            itemCount++;
            stage=1150;
        }
        stage=1160;
        final int colorDarkGreen=Graphics.rgb(0x18, 0x76, 0x2B);
        final int colorMint=Graphics.rgb(0xA0, 0xFF, 0x8C);
        final int colorSage=Graphics.rgb(0xC8, 0xD2, 0xA4);
        final int colorWhite=Graphics.rgb(0xFF, 0xFF, 0xFE);
        final int colorDarkNavy=Graphics.rgb(0x0D, 0x20, 0x17);
        stage=1170;
        if(world.state.values[1]==1){
            g.setBlend(1,223,32);
        }
        g.setColor(colorDarkGreen);
        g.fillRect(0, listBottom - 51, viewWidth, 51);
        g.setColor(colorMint);
        g.fillRect(0, listBottom - 51, 239, 35);
        g.setColor(colorSage);
        g.fillRect( 53,listBottom - 51, 185, 35);
        g.setColor(colorWhite);
        final int rightColW = 64;
        final int colW1 = 117;
        final int colW2 = 117;
        final int startX = 54;
        g.fillRect(startX, listBottom-51+1, rightColW, 16);
        g.fillRect(startX, listBottom-51+18, rightColW, 16);
        g.fillRect(startX + rightColW + 3, listBottom-51+1, colW1, 16);
        g.fillRect(startX + rightColW + 3, listBottom-51+18, colW2, 16);
        g.setColor(colorDarkNavy);
        g.drawLine(0,listBottom - 16,240, listBottom - 16);
        if(world.state.values[1]==1){
            g.setBlend(0,255,0);
        }
        stage=1180;
        g.setColor(GameState.colorBlue);
        g.drawString("年销售",3, listBottom -48, 1);
        g.setColor(GameState.colorDark);
        if(world.cursorCell!=null)
        {
            g.drawString(GameState.formatNumber(world.cursorCell.sales),98, listBottom -48, 4);
        }
        g.drawString("个",113, listBottom -48, 4);
        stage=1190;
        g.setColor(GameState.colorDark);
        if(world.cursorCell!=null)
        {
            g.drawString(ScoreFormBase.formatMoney("元", world.cursorCell.takings),232, listBottom -48, 4);
        }else
        {
            g.drawString(ScoreFormBase.formatMoney("元", 0L),232, listBottom -48, 4);
        }
        stage=1200;
        g.setColor(GameState.colorBlue);
        g.drawString("价格",3, listBottom -31, 1);
        if(world.cursorCell!=null)
        {
            int oldPrice=world.cursorCell.priceFor(false);
            int newPrice=world.cursorCell.priceFor(true);
            int arrow=Integer.MAX_VALUE;
            if (newPrice>oldPrice)
            {
                arrow=1;
            }
            else if (newPrice<oldPrice)
            {
                arrow=0;
            }
            if (arrow!=Integer.MAX_VALUE)
            {
                world.uiSprite.parts[92].draw(g,29, listBottom -32, world.uiSprite.images, arrow);
            }
            GameState.formatNumber(newPrice);
            if (newPrice>oldPrice)
            {
                g.setColor(GameState.colorBlue);
            }else
            {
                g.setColor(GameState.colorDark);
            }
            g.drawString(ScoreFormBase.formatMoney("元", newPrice),113, listBottom -31, 4);
        }
        stage=1210;
        g.setColor(GameState.colorBlue);
        g.drawString("购入值",128, listBottom -31, 1);
        g.setColor(GameState.colorDark);
        if(world.cursorCell!=null)
        {
            g.drawString(ScoreFormBase.formatMoney("元", world.cursorCell.fixture.cost),232, listBottom -31, 4);
        }else
        {
            g.drawString(ScoreFormBase.formatMoney("元", 0L),232, listBottom -31, 4);
        }
        stage=1220;
        if (world.cursorCell!=null)
        {
            final Cell cell = world.cursorCell;
            if (cell.stock <= 0)
            {
                g.setColor(GameState.colorRed);
                g.drawString("断货中",238, listBottom-14,4);
            }else
            if (cell.quantity>0&&cell.eta>=0)
            {
                g.setColor(GameState.colorLight );
                g.drawString(
                        TextFormat.format("<0>小时后进货 <1>个",
                                cell.eta + "\t" + cell.quantity
                        ),
                        238, listBottom-14,4);
            }
            world.uiSprite.parts[104].draw(g,6, listBottom -16,world.uiSprite.images ,cell.product.maker.id);

            g.setColor(GameState.colorLight);

            g.drawString(
                    cell.product.maker.title,
                    24,listBottom-14,
                    1
            );
        }
        stage=1230;
        drawSelector(g, 0, selectorTicks);
        stage=1240;

        // This uses the popupId value read at the start of the method, not a fresh one.
        if (popupId!=-1) {
            Widgets.play(2);
        }
        stage=1250;
    }
    private boolean isNextLocked(int i)
    {
        if (i!=world.floors.length-1&&world.floors[i+1].unlocked)
        {
            return false;
        }
        return true;
    }
    private void drawGuestPanel(Graphics g)
    {
        section=400;
        try
        {
            stage=10;
            g.setClip(0,25,viewWidth,viewHeight);
            if(world.state.values[1]==1){
                g.setBlend(1,159,96);
            }
            int panelHeight=ScreenSize.getHeight()-25;
            GameState.drawFramesScaled(g,0,25, viewWidth,panelHeight,world.uiSprite.parts[28], 0,0, 0,-1,-1);
            g.clearClip();
            if(world.state.values[1]==1){
                g.setBlend(0,255,0);
            }
            stage=20;
            g.setColor(GameState.colorDark);
            g.drawString(TextFormat.format(Lang.translate("顾客 共<0>人"),String.valueOf(world.activeVisitorCount)),120,29,2);
            g.drawString("时髦度", 228, 29, 4);
            stage=30;
            if(world.state.values[1]==1){
                g.setBlend(1,159,96);
            }
            world.drawFrame(g, 9, 44, 230, viewHeight-18);
            if(world.state.values[1]==1){
                g.setBlend(0,255,0);
            }
            stage=40;
            int rowHeight=18;
            int rest=(ScreenSize.getHeight()-18-52)%rowHeight;
            int pageSize=(ScreenSize.getHeight()-18-52-rest)/rowHeight;
            if (guests.size() > 0)
            {
                stage=50;
                int itemCount=0;
                int rowY=52;
                while (itemCount < pageSize) {
                    stage=60;
                    int itemIndex=itemCount+guestOffset;
                    if (itemIndex>=guests.size())
                        break;
                    stage=70;
                    g.setColor(GameState.colorPink);
                    if (itemIndex==guestIndex)
                        g.fillRect(12,rowY-2, 214, rowHeight);
                    if (dragFlags==0)
                        Widgets.drawWidget(
                                g, 11,12,rowY-2, 214, rowHeight, 0xd0000|itemIndex,
                                TouchSpec.create(17));
                    stage=80;

                    Unit guest = (Unit) guests.elementAt(itemIndex);
                    stage=90;
                    g.setClip(0,rowY-4,240,20);
                    guest.profile.drawSlot(g,24,rowY+26,guest.facing);
                    g.clearClip();

                    stage=100;
                    g.setColor(GameState.colorDark);
                    String label=guest.profile.getLabel();
                    g.drawString(label,36,rowY+2,1);
                    g.drawString(guest.profile.titleText, 112, rowY+2, 1);

                    stage=110;
                    world.uiSprite.drawFrame(g,179, rowY+2, 34, 0);
                    GameState.drawRows( g, 179,rowY+2,
                            world.uiSprite.parts[34], world.uiSprite.images, 2,guest.profile.getFashion()*1000/100,1000);
                    stage=120;
                    itemCount++;
                    rowY+=rowHeight;
                }
                stage=130;
                stage=140;
            }else
            {
                stage=150;
                g.setColor(GameState.colorRed);
                g.drawString("没有客人", 120,54,2);
                stage=160;
            }
            Widgets.drawWidget(
                    g, 24,233,44, 0x3, viewHeight-18-44, 0x100000,
                    TouchSpec.create(new int[]{guests.size(), pageSize, 0xD0000}, 0x03)
            );
            stage=170;
            g.setColor(GameState.colorDark);
            g.drawString("点击查看信息", 120,viewHeight-18+2,2);
            stage=180;
            if(world.state.values[19]!=-1){
                Widgets.play(2);
            }
        }catch(Exception x){
            x.printStackTrace();
        }

    }
    private void drawStatsPanel(Graphics g)
    {
        g.setBlend(1,159,96);
        world.uiSprite.parts[54].draw(g,0,160+30,world.uiSprite.images,0);
        g.setBlend(0,255,0);

        // values[79] picks which six rooms are listed. It is nudged so the window contains
        // currentFloor: floor 6 needs at least 1, floor 7 needs 2, floor 1 needs at most 1, and floor
        // 0 needs 0.
        if(world.currentFloor==6&&world.state.values[79]<=0)
        {
            world.state.values[79]=1;
        }
        if(world.currentFloor==7&&world.state.values[79]<2)
        {
            world.state.values[79]=2;
        }
        if(world.currentFloor==1&&world.state.values[79]>1)
        {
            world.state.values[79]=1;
        }
        if(world.currentFloor==0&&world.state.values[79]>0)
        {
            world.state.values[79]=0;
        }
        int shown=0;
        for (int index=0;index<6;index++)
        {
            // For example, with 8 rooms, values[79] of 0 lists rooms 5 down to 0, 1 lists 6 to 1,
            // and 2 lists 7 to 2. Values outside 0 to 2 can push floorIndex out of range.
            int floorIndex=world.floors.length-1-(2-world.state.values[79])-index;
            Room floor=world.floors[floorIndex];
            if (floor.unlocked==false)
            {
                continue;
            }
            else
            {
                shown++;
            }

            int suffixPart;
            int digitPart;
            if (floorIndex==world.currentFloor)
            {
                world.textSprite.parts[40].draw(g,0,shown*8+183,world.textSprite.images,0);
                suffixPart=38;
                digitPart=36;
            }else
            {
                suffixPart=37;
                digitPart=35;
            }
            world.textSprite.parts[34].draw(g,1,shown*8+183,world.textSprite.images,floor.index);
            GameState.drawNumber(g, world.textSprite,digitPart, Integer.MAX_VALUE, world.activeCounts[floor.index], Integer.MAX_VALUE, 46,shown*8+184, 4);
            world.textSprite.parts[suffixPart].draw(g,52,shown*8+184,world.textSprite.images,0);
        }

        g.setColor(GameState.colorDark);
        g.drawString("今月收支", 77, 193);
        long net= world.monthlyNet();
        if( net<0 ) {
            g.setColor(GameState.colorRed );
        }
        g.drawString(ScoreFormBase.formatMoney("元",net),227,194,4);
        g.setColor(GameState.colorDark);
        g.drawString("品牌", 77, 193+16);
        GameState.drawNumber(g, world.textSprite,1, Integer.MAX_VALUE, world.brandScore(), Integer.MAX_VALUE, 147+2, 210, 4);
        int displayed=0;
        for (int i=0;i<world.placedCells.size();i++)
        {
            Cell cell = (Cell)world.placedCells.elementAt(i);
            if (cell.room.index==0 &&cell.kind != 7 && cell.kind != 12&& cell.kind != 11&& cell.kind != 16)
            {
                displayed+=cell.stock;
            }
        }

        g.drawString("陈列数", 77, 193+32);
        world.drawValue(g, world.textSprite,displayed);
        g.drawString("话题性", 77+87, 193+16);
        GameState.drawNumber(g, world.textSprite,1, Integer.MAX_VALUE, world.topicScore(), Integer.MAX_VALUE, 227, 210, 4);
        g.drawString("清洁度", 77+87, 193+32);
        GameState.drawNumber(g, world.textSprite,1, Integer.MAX_VALUE, world.cleanliness(), Integer.MAX_VALUE, 227, 210+16, 4);
    }
    //=======================================================================
    private void selectPrevious()
    {
        // At room 0 the clamp makes i equal currentFloor, so nothing changes.
        int i = world.currentFloor - 1;
        if (i < 0)
        {
            i = 0;
        }
        // Moving happens only into an unlocked room. It clears the selection and drag and sets
        // bannerTimer to 100.
        if(world.floors[i].unlocked)
        {

            if (i != world.currentFloor)
            {
                world.currentFloor = i;
                bannerTimer = 100;
                world.setCursorCell(null);
                resetDrag();
            }
        }
    }
    private void selectNext()
    {
        int i = world.currentFloor + 1;
        if (i >= 8)
        {
            i = 7;
        }
        if(world.floors[i].unlocked)
        {

            if (i != world.currentFloor)
            {
                world.currentFloor = i;
                bannerTimer = 100;
                world.setCursorCell(null);
                resetDrag();
            }
        }
        if(world.state.values[65]==0){
            try
            {
                world.startEvent(87, world.plainEvents, null);
            }catch(Exception x){
                x.printStackTrace();
            }
            world.state.values[65]=1;
        }
    }


    private int     focusedCell;
    private int     viewScale;
    private int     lastWeatherType;
    private Form    activeForm;
    public  int     screenWidth;
    public  int     screenHeight;
    public  long    lastTickTime;
    public  int     animationFrame;
    private int     levelTimer;
    private int     lastMessageIndex = -1;
    private int     autoSaveEnabled = 0;
    private int     eventCordonFlag = 0;
    private int     menuMode = 0;
    private int     screenX = 0;
    // [月, 年]
    private int[]   targetDate = new int[2];
    private Vector  entries = new Vector<>();
    private int     selectedIndex = -1;

    /**
     * 推进游戏时间并处理每小时的事件
     */
    private void updateHourly()
    {
        // section names this method. stage moves through 0..940 as each stage begins, so its last value
        // shows which stage was running.
        section = 300;
        stage = 0;
        int oldMonth = world.state.values[5];
        int oldHour = world.secondsOfDay() / 3600;
        int isNight = 0;
        stage = 10;
        int timeStep;
        if (oldHour >= 7 && oldHour < 9)
        {
            timeStep = GameState.TIME_STEP_07_09;
        }
        else if (oldHour >= 9 && oldHour < 12)
        {
            timeStep = GameState.TIME_STEP_09_12;
        }
        else if (oldHour >= 12 && oldHour < 17)
        {
            timeStep = GameState.TIME_STEP_12_17;
        }
        else if (oldHour >= 17 && oldHour < 20)
        {
            timeStep = GameState.TIME_STEP_17_20;
        }
        else if (oldHour >= 20 && oldHour < 22)
        {
            timeStep = GameState.TIME_STEP_20_22;
        }
        else
        {
            timeStep = GameState.TIME_STEP_DEFAULT;
            isNight = 1;
        }

        stage = 20;
        if ((isNight != 1 || world.activeVisitorCount <= 0) && (oldHour != 10 || world.storeOpen))
        {
            // ---- 时钟进位：天 -> 周 -> 月 -> 年 ----
            world.advanceClock(timeStep);
        }

        stage = 30;
        int year = world.state.values[4];
        int month = world.state.values[5];
        int hour = world.secondsOfDay() / 3600;
        if (month != oldMonth)
        {
            monthChanged = true;
            slideTicks = 0;
        }
        int activeUnits = 0;

        stage = 40;
        int unitCap = hour >= 7 && hour < 9 ? GameState.UNIT_CAP_07_09
                : hour >= 9 && hour < 12 ? GameState.UNIT_CAP_09_12
                : hour >= 12 && hour < 17 ? GameState.UNIT_CAP_12_17
                : hour >= 17 && hour < 20 ? GameState.UNIT_CAP_17_20
                : hour >= 20 && hour < 22 ? GameState.UNIT_CAP_20_22 : GameState.UNIT_CAP_22_00;

        stage = 50;
        for (int i = 0; i < world.passersBy.length; i++)
        {
            Unit unit = world.passersBy[i];
            if (unit != null && unit.state != 0)
            {
                activeUnits++;
            }
        }

        // 随机让新的客人进场
        stage = 60;
        if (activeUnits < unitCap && world.customerList.size() < 10
                && Math.abs(random.nextInt()) % 100 < GameState.SPAWN_CHANCE)
        {
            for (int i = 0; i < world.passersBy.length; i++)
            {
                Unit unit = world.passersBy[i];
                if (unit.state == 0)
                {
                    int index = Math.abs(random.nextInt()) % world.characters.length;
                    Profile customer;
                    while (true)
                    {
                        customer = world.characters[index];
                        if (customer.active)
                        {
                            break;
                        }
                        index++;
                        if (index >= world.characters.length)
                        {
                            index = 0;
                        }
                    }
                    if (customer != null)
                    {
                        unit.setProfile(customer);
                        unit.startWalk();
                        break;
                    }
                }
            }
        }

        stage = 70;
        if (hour >= 7 && hour <= 20)
        {
            int bonus = world.getTimeOfDayBonus();
            if (bonus != 0)
            {
                int interval = world.baseSpawnInterval() * 100 / bonus;
                if (interval != 0 && blinkCounter % interval == 0)
                {
                    spawnUnit(null);
                }
            }
        }

        // 夜间：没有客人时关店并召回
        stage = 80;
        if (isNight == 1)
        {
            stage = 90;
            int occupants = world.activeVisitorCount;
            for (int i = 0; i < world.floors.length; i++)
            {
                if (world.floors[i].built && world.floors[i].counter != null)
                {
                    occupants += world.floors[i].counter.customerCount();
                }
            }

            stage = 100;
            if (occupants == 0)
            {
                stage = 110;
                if (world.storeOpen)
                {
                    if (world.state.values[53] == -1)
                    {
                        world.setAlert(2);
                    }
                    world.storeOpen = false;
                    for (int i = 0; i < world.floors.length; i++)
                    {
                        Cell worker = world.floors[i].counter;
                        if (worker != null)
                        {
                            worker.applyEffect(3);
                        }
                    }
                }

                stage = 120;
                for (int i = 0; i < world.staffByFloor.length; i++)
                {
                    for (int j = 0; j < world.staffByFloor[i].length; j++)
                    {
                        Unit unit = world.staffByFloor[i][j];
                        if (unit.state != 0)
                        {
                            Cell target = unit.activeTarget;
                            if (target == null || target.fixture.kind != 24)
                            {
                                if (unit.targetQueue.size() > 0)
                                {
                                    target = (Cell) unit.targetQueue.firstElement();
                                }
                                if ((target == null || target.fixture.kind != 20) && unit.nextNode != null
                                        && unit.state != 30 && unit.state != 16 && unit.state != 40 && unit.active
                                        && (unit.state != 20 || unit.stateTicks < unit.duration * 70 / 100))
                                {
                                    unit.releaseTarget();
                                    unit.abortOrder();
                                    unit.resumeIdle();
                                    unit.retreat();
                                    unit.setState(2);
                                    unit.recall();
                                }
                            }
                        }
                    }
                }
                stage = 130;
            }
            stage = 140;
        }

        stage = 150;
        if (hour == 8)
        {
            for (int i = 0; i < world.staffByFloor.length; i++)
            {
                for (int j = 0; j < world.staffByFloor[i].length; j++)
                {
                    Unit unit = world.staffByFloor[i][j];
                    if (!unit.paused)
                    {
                        if (unit.state == 0)
                        {
                            unit.startShift(j * 10, false);
                        }
                        else
                        {
                            if (!unit.active)
                            {
                                unit.active = true;
                            }
                            Cell target = unit.activeTarget;
                            if (unit.targetQueue.size() > 0)
                            {
                                target = (Cell) unit.targetQueue.firstElement();
                            }
                            if (target != null && target.fixture != null && target.fixture.kind == 20)
                            {
                                unit.releaseTarget();
                                unit.appendCommand(16, 2);
                                unit.enqueue(25);
                            }
                            else if (target == null)
                            {
                                // A unit with no target goes back to its spot at its floor's counter.
                                world.toCounter(unit, i, j);
                            }
                        }
                    }
                }
            }
        }

        // 10 点开店
        stage = 160;
        if (hour == 10 && !world.storeOpen)
        {
            stage = 170;
            for (int i = 0; i < world.floors.length; i++)
            {
                Cell worker = world.floors[i].counter;
                if (worker != null)
                {
                    worker.addEffect(4, 30);
                    worker.addModifier(6, Integer.MAX_VALUE, 20);
                }
            }
            world.storeOpen = true;

            stage = 180;
            for (int i = 0; i < world.floors.length; i++)
            {
                if (world.floors[i].eventIndex != Integer.MAX_VALUE
                        && (world.floors[i].phase == 1 || world.floors[i].phase == 2))
                {
                    world.floors[i].freeSeats();
                }
            }
            stage = 190;
        }

        // 傍晚逐渐变暗
        stage = 200;
        if (hour >= 18 && hour < 20)
        {
            int minute = world.secondsOfDay() / 60 % 120;
            world.alphaLevel = 255 - (int) (minute * 1.0666667F);
        }

        // 清晨逐渐变亮
        stage = 210;
        if (hour == 7)
        {
            int minute = world.secondsOfDay() / 60 % 60;
            if (minute < 30)
            {
                world.alphaLevel = ((int) (minute * 4.266667F) + 128) % 256;
            }
        }

        stage = 220;
        if (hour >= 12)
        {
            stage = 230;
            for (int i = 0; i < world.floors.length; i++)
            {
                if (world.floors[i].eventIndex != Integer.MAX_VALUE && world.floors[i].phase == 1
                        && world.floors[i].visitCount > world.floors[i].capacity / 3)
                {
                    world.floors[i].setPhase(2);
                    world.floors[i].deadline = hour + 4;
                    if (world.floors[i].deadline > 21)
                    {
                        world.floors[i].deadline = 21;
                    }
                    // counterGrid rows are indexed in step with floors.
                    for (int j = 0; j < world.counterGrid[i].length; j++)
                    {
                        world.counterGrid[i][j].setState(38);
                    }
                }
            }

            stage = 240;
            for (int i = 0; i < world.floors.length; i++)
            {
                if (world.floors[i].built && world.floors[i].phase == 2
                        && hour >= world.floors[i].deadline)
                {
                    Room room = world.floors[i];
                    if (room.eventIndex != Integer.MAX_VALUE && room.phase == 2)
                    {
                        room.setPhase(3);
                        room.close();
                    }
                }
            }
            stage = 250;
        }

        // 整点处理
        stage = 260;
        if (hour != oldHour)
        {
            // 到货处理
            stage = 270;
            int arrived = 0;
            int iconId = 0;
            for (int i = world.orders.size() - 1; i >= 0; i--)
            {
                Cell order = (Cell) world.orders.elementAt(i);
                if (order != null)
                {
                    if (order.fixture == null)
                    {
                        world.orders.removeElementAt(i);
                        continue;
                    }
                    if (order.room == null)
                    {
                        world.orders.removeElementAt(i);
                        continue;
                    }
                    order.eta--;
                    if (order.eta <= 0)
                    {
                        order.eta = -1;
                        if (order.quantity <= 0)
                        {
                            order.dropOrder();
                        }
                        else if (!order.room.isInUse())
                        {
                            order.dropOrder();
                        }
                        else
                        {
                            arrived += order.quantity;
                            iconId = order.product != null ? order.product.extraA : -1;
                            order.stock += order.quantity;
                            if (order.stock > world.state.values[37])
                            {
                                world.addIncome(1, order.fixture.cost
                                        * (order.stock - world.state.values[37]));
                                order.stock = world.state.values[37];
                            }
                            order.quantity = 0;
                            world.orders.removeElementAt(i);
                        }
                    }
                }
            }

            stage = 280;
            if (arrived > 0)
            {
                world.addMessage(TextFormat.format(Lang.translate("\u8fdb\u4e86<co=0000FF><0>\u4e2a</co>\u5546\u54c1\u3002"),
                        String.valueOf(arrived)), iconId);
            }

            // 逐步应用数值调整，每次 10
            stage = 290;
            for (int i = world.adjustments.size() - 1; i >= 0; i--)
            {
                int[] adjustment = (int[]) world.adjustments.elementAt(i);
                if (adjustment[0] == 0)
                {
                    if (adjustment[1] > 0)
                    {
                        world.addBrand(10);
                        adjustment[1] -= 10;
                        if (adjustment[1] < 0)
                        {
                            adjustment[1] = 0;
                        }
                    }
                    else if (adjustment[1] < 0)
                    {
                        world.removeBrand(10);
                        adjustment[1] += 10;
                        if (adjustment[1] > 0)
                        {
                            adjustment[1] = 0;
                        }
                    }
                }
                else if (adjustment[0] == 2)
                {
                    if (adjustment[1] > 0)
                    {
                        world.addComfort(10);
                        adjustment[1] -= 10;
                        if (adjustment[1] < 0)
                        {
                            adjustment[1] = 0;
                        }
                    }
                    else if (adjustment[1] < 0)
                    {
                        world.removeComfort(10);
                        adjustment[1] += 10;
                        if (adjustment[1] > 0)
                        {
                            adjustment[1] = 0;
                        }
                    }
                }
                else if (adjustment[0] == 1)
                {
                    if (adjustment[1] > 0)
                    {
                        world.addTopicality(10);
                        adjustment[1] -= 10;
                        if (adjustment[1] < 0)
                        {
                            adjustment[1] = 0;
                        }
                    }
                    else if (adjustment[1] < 0)
                    {
                        world.removeTopicality(10);
                        adjustment[1] += 10;
                        if (adjustment[1] > 0)
                        {
                            adjustment[1] = 0;
                        }
                    }
                }
                if (adjustment[1] == 0)
                {
                    world.adjustments.removeElementAt(i);
                }
            }

            stage = 300;
            stage = 310;
            if (hour == 0)
            {
                stage = 320;
                levelTimer = 0;
                world.setNightPhase(0);

                stage = 330;
                for (int i = 0; i < world.floors.length; i++)
                {
                    if (world.floors[i].eventIndex != Integer.MAX_VALUE)
                    {
                        if (world.floors[i].phase == 3)
                        {
                            world.stageEvents[world.floors[i].eventIndex].savedState++;
                            world.floors[i].setEvent(Integer.MAX_VALUE);
                        }
                        else if (world.floors[i].phase == 0)
                        {
                            world.floors[i].setPhase(1);
                        }
                    }
                }

                stage = 340;
                for (int i = 0; i < world.requests.length; i++)
                {
                    Request trigger = world.requests[i];
                    if (trigger.state == 3 && !trigger.limited)
                    {
                        trigger.state = 0;
                    }
                }

                // 清除已失效的单位
                stage = 350;
                for (int i = 0; i < world.placedCells.size(); i++)
                {
                    Cell cell = (Cell) world.placedCells.elementAt(i);
                    if (cell.lanes != null)
                    {
                        for (int j = 0; j < cell.lanes.length; j++)
                        {
                            Vector column = cell.lanes[j];
                            for (int k = column.size() - 1; k >= 0; k--)
                            {
                                Unit unit = (Unit) column.elementAt(k);
                                if (unit != null && !unit.active)
                                {
                                    column.removeElementAt(k);
                                }
                            }
                        }
                    }
                    if (cell.queue != null)
                    {
                        Vector waiting = cell.queue;
                        for (int j = waiting.size() - 1; j >= 0; j--)
                        {
                            Unit unit = (Unit) waiting.elementAt(j);
                            if (unit != null && !unit.active)
                            {
                                waiting.removeElementAt(j);
                            }
                        }
                    }
                    if (cell.queue != null)
                    {
                        Vector staged = cell.queue;
                        for (int j = staged.size() - 1; j >= 0; j--)
                        {
                            Unit unit = (Unit) staged.elementAt(j);
                            if (unit != null && !unit.active)
                            {
                                staged.removeElementAt(j);
                            }
                        }
                    }
                }
            }
            else if (hour == 4)
            {
                stage = 360;
                if (world.getNightPhase() == 0)
                {
                    levelTimer = 0;
                    world.setNightPhase(1);
                }
                stage = 370;
            }
            else if (hour == 6)
            {
                stage = 380;
                if (world.getNightPhase() == 1)
                {
                    levelTimer = 0;
                    world.setNightPhase(2);
                }
                stage = 390;
            }
            else if (hour == 7)
            {
                stage = 400;
                int hasOpening = 0;
                for (int i = 0; i < world.floors.length; i++)
                {
                    if (world.floors[i].eventIndex != Integer.MAX_VALUE && world.floors[i].phase == 1)
                    {
                        hasOpening = 1;
                    }
                }

                stage = 410;
                if (hasOpening == 1)
                {
                    world.recalculatePriorities(true);
                    for (int i = 0; i < world.floors.length; i++)
                    {
                        world.floors[i].capacity = 0;
                        if (world.floors[i].eventIndex != Integer.MAX_VALUE
                                && world.floors[i].eventIndex != Integer.MAX_VALUE)
                        {
                            StageEvent quota = world.stageEvents[world.floors[i].eventIndex];
                            int delay = 0;
                            for (int j = 0; j < quota.limit; j++)
                            {
                                Unit unit = spawnUnit(world.floors[i].venue);
                                if (unit != null)
                                {
                                    unit.showBalloon(0, delay, 0);
                                    world.floors[i].capacity++;
                                }
                                delay += 5;
                            }
                        }
                    }
                }
                world.recalculatePriorities(false);
                stage = 420;
            }
            else if (hour == 8)
            {
                stage = 430;
                world.setNightPhase(-1);

                // 扣除每日维持费
                stage = 440;
                long laborCost = world.laborCost();
                long rentCost = world.rentCost();
                long utilityCost = world.utilityCost();
                long upkeepCost = world.upkeepCost();
                long total = laborCost + rentCost + utilityCost + upkeepCost;
                world.deductCash(1, laborCost);
                world.deductCash(2, rentCost);
                world.deductCash(3, utilityCost);
                world.deductCash(5, upkeepCost);
                // The notice is not re-shown while it is already showing. notices[2] is set to
                // span 12..52.
                if (!world.hasNotice(2))
                {
                    world.notices[2].start = 12;
                    world.notices[2].end = world.notices[2].start + 40;
                    world.notices[2].text = TextFormat.format(Lang.translate("\u6263\u9664\u4e86  <co=FF0000><0></co>\u7ef4\u6301\u8d39"),
                            ScoreFormBase.formatMoney("\u5143", total));
                    world.showNotice(2);
                }

                stage = 450;
                int finishedValue = 0;
                int finishedCount = 0;
                for (int i = 0; i < world.shopEvents.length; i++)
                {
                    Quest quest = world.shopEvents[i];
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
                stage = 460;
                if (world.state.values[78] == 0)
                {
                    Quest selected = null;
                    for (int i = 0; i < world.shopEvents.length; i++)
                    {
                        Quest quest = world.shopEvents[i];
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
                                season--;
                                int targetSeason = (season + 4) % 4;
                                if (world.getSeason() == targetSeason)
                                {
                                    selected = quest;
                                }
                            }
                            else if ((month % 2 != 0 || quest.schedule != 2) && (month % 2 != 1 || quest.schedule != 3))
                            {
                                if (quest.schedule == 1)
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
                                else if (quest.schedule == 4)
                                {
                                    continue;
                                }

                                if ((!quest.onceOnly || quest.completions <= 0) && selected != null)
                                {
                                    if (GameState.randomBelow(100) < selected.priority)
                                    {
                                        targetDate[0] = (month + 2 + 12) % 12;
                                        if (targetDate[0] <= 1)
                                        {
                                            targetDate[1] = year + 1;
                                        }
                                        else
                                        {
                                            targetDate[1] = year;
                                        }
                                        if (world.checkConditions(selected.conditions, targetDate)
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
                        world.state.values[78] = 1;
                    }
                }

                stage = 470;
                if (finishedCount == 0)
                {
                    if (world.getWeather() == 4)
                    {
                        if (world.state.values[53] == -1)
                        {
                            world.setAlert(3);
                        }
                    }
                    else if (world.state.values[53] == -1)
                    {
                        world.setAlert(2);
                    }
                }
                else
                {
                    if (finishedValue > 0 && world.state.values[53] == -1)
                    {
                        world.setAlert(4);
                    }
                    world.recalculatePriorities(false);
                }
                stage = 480;
            }
            else if (hour == 9)
            {
                stage = 490;
                int hasOpening = 0;
                for (int i = 0; i < world.floors.length; i++)
                {
                    if (world.floors[i].eventIndex != Integer.MAX_VALUE && world.floors[i].phase == 1)
                    {
                        hasOpening = 1;
                    }
                }
                if (hasOpening == 1 && world.customerList.size() > 5)
                {
                    world.queueWindow(63, null, null);
                }
                stage = 500;
            }
            else if (hour == 10)
            {
                stage = 510;
                for (int i = 0; i < world.products.length; i++)
                {
                    if (world.products[i].status == 1)
                    {
                        world.products[i].moveCount--;
                        if (world.products[i].moveCount < 0)
                        {
                            world.products[i].status = 2;
                        }
                    }
                }

                stage = 520;
                for (int i = 0; i < world.makers.length; i++)
                {
                    if (world.makers[i].status == 1)
                    {
                        world.makers[i].countdown--;
                        if (world.makers[i].countdown < 0)
                        {
                            world.makers[i].status = 2;
                        }
                    }
                }

                stage = 530;
                for (int i = 0; i < world.placedCells.size(); i++)
                {
                    Cell cell = (Cell) world.placedCells.elementAt(i);
                    if (cell != null && cell.fixture != null && cell.room != null)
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
                stage = 540;
                for (int i = 0; i < world.requests.length; i++)
                {
                    Request trigger = world.requests[i];
                    if (trigger.mode != 2 && (month % 4 == 0 || trigger.weight != 0)
                            && (month % 2 != 0 || trigger.weight != 2)
                            && (month % 2 != 1 || trigger.weight != 3) && trigger.weight != 4)
                    {
                        trigger.tryAutoTrigger();
                    }
                }
                stage = 550;
            }
            else if (hour == 16)
            {
                stage = 560;
                if (month == 2)
                {
                    stage = 570;
                    Contest reward = null;
                    for (int i = 0; i < world.contests.length; i++)
                    {
                        if (world.contests[i].enabled && !world.contests[i].pending)
                        {
                            reward = world.contests[i];
                            break;
                        }
                    }
                    if (reward != null)
                    {
                        world.queueWindow(61, reward.label, null);
                        Message message = new Message(68);
                        message.contest = reward;
                        openWindow(message);
                        world.queueWindow(62, null, null);
                    }
                    stage = 580;
                }
                else if (month == 3)
                {
                    stage = 590;
                    for (int i = 0; i < world.contests.length; i++)
                    {
                        if (world.contests[i].mode != 3)
                        {
                            world.contests[i].reset();
                        }
                    }
                    stage = 600;
                }
                else if (month == 11)
                {
                    stage = 610;
                    int ranked = 0;
                    for (int i = 0; i < world.contests.length; i++)
                    {
                        if (world.contests[i].mode != 3)
                        {
                            world.contests[i].updateRank(true);
                            if (world.contests[i].placed())
                            {
                                ranked++;
                            }
                        }
                    }
                    if (ranked == 0)
                    {
                        world.queueWindow(42, null, null);
                    }
                    else
                    {
                        world.queueWindow(41, "" + ranked, null);
                        openWindow(new ShopScreen(67));
                    }
                    stage = 620;
                }
            }
            else if (hour == 21)
            {
                stage = 630;
                for (int i = 0; i < world.shopEvents.length; i++)
                {
                    Quest quest = world.shopEvents[i];
                    if (quest.progress > 0)
                    {
                        quest.progress--;
                        if (quest.progress <= 0)
                        {
                            quest.finish();
                        }
                    }
                }
                if (world.state.values[17] == 4)
                {
                    if (world.getWeather() == 4)
                    {
                        if (world.state.values[53] == -1)
                        {
                            world.setAlert(3);
                        }
                    }
                    else if (world.state.values[53] == -1)
                    {
                        world.setAlert(2);
                    }
                }
                stage = 640;
            }
            else if (hour == 23)
            {
                // 施工倒计时结束后完成房间
                stage = 650;
                if (world.buildRoomIndex != Integer.MAX_VALUE && world.buildTarget != Integer.MAX_VALUE)
                {
                    world.buildDays--;
                    if (world.buildDays < 0)
                    {
                        Room room = world.floors[world.buildRoomIndex];
                        room.finishBuild(world.buildTarget);
                        room.built = true;
                        if (world.buildKind == 0)
                        {
                            world.queueWindow(57, Room.names[world.buildRoomIndex], null);
                            world.notices[9].start = 0;
                            world.showNotice(9);
                        }
                        else
                        {
                            world.queueWindow(59, Room.names[world.buildRoomIndex], null);
                            world.showNotice(13);
                        }
                        world.buildRoomIndex = Integer.MAX_VALUE;
                        world.buildTarget = Integer.MAX_VALUE;
                        world.buildKind = Integer.MAX_VALUE;
                        world.setPopup(null);
                    }
                }
                stage = 660;
            }

            // 订购汇总
            stage = 670;
            if (hour == 14 || hour == 22)
            {
                stage = 680;
                int orderIcon = 0;
                int ordered = 0;
                long cost = 0L;
                for (int i = 0; i < world.orders.size(); i++)
                {
                    Cell order = (Cell) world.orders.elementAt(i);
                    if (order.room.isInUse() && order.eta >= 18)
                    {
                        ordered += order.quantity;
                        cost += order.quantity * order.fixture.cost;
                        orderIcon = order.product != null ? order.product.extraA : -1;
                    }
                }
                if (ordered > 0)
                {
                    world.addMessage(TextFormat.format(Lang.translate("\u8ba2\u8d2d\u4e86 <co=FF0000><0></co>\u5546\u54c1"),
                            ScoreFormBase.formatMoney("\u5143", cost)), orderIcon);
                }
                stage = 690;
            }

            stage = 700;
            if (hour != 22)
            {
                for (int i = 0; i < world.requests.length; i++)
                {
                    Request trigger = world.requests[i];
                    if (trigger.mode != 2 && (trigger.state != 2 || trigger.mode != 3) && trigger.mode != 5)
                    {
                        trigger.complete();
                    }
                }
            }
            if (hour == 22)
            {
                for (int i = 0; i < world.requests.length; i++)
                {
                    Request trigger = world.requests[i];
                    if (trigger.state == 2 && trigger.mode == 3)
                    {
                        trigger.showNotice();
                        trigger.complete();
                    }
                    if (trigger.state == 2 && trigger.mode == 5)
                    {
                        trigger.showNotice();
                        trigger.complete();
                    }
                }
            }

            // 记录最近 12 次的数值，新值在前
            stage = 710;
            if (hour == 17)
            {
                stage = 720;
                if (world.cleanlinessSamples.length < 12)
                {
                    world.cleanlinessSamples = ArrayUtils.prepend(world.cleanlinessSamples, world.cleanliness());
                }
                else
                {
                    for (int i = world.cleanlinessSamples.length - 2; i >= 0; i--)
                    {
                        world.cleanlinessSamples[i + 1] = world.cleanlinessSamples[i];
                    }
                    world.cleanlinessSamples[0] = world.cleanliness();
                }
                stage = 730;
            }

            stage = 740;
            if (hour == 8 || hour == 17)
            {
                stage = 750;
                int level = world.state.values[41];
                int threshold = GameState.cleanlinessThresholds[level];
                if (world.cleanliness() < threshold && !world.isComplete())
                {
                    world.deductCash(4, 30000L);
                    if (world.cleaningStaff() > 0)
                    {
                        world.sendCleaners();
                    }
                    else
                    {
                        world.finishCleaning();
                    }
                }
                stage = 760;
            }

            stage = 770;
            if (month % 3 == 0)
            {
                stage = 780;
                if (hour == 0)
                {
                    world.state.values[78] = 0;
                }
                else if (hour == 1)
                {
                    stage = 790;
                    world.assignRanks(GameState.monthSeasons[month]);
                    stage = 800;
                }
            }

            stage = 810;
            if (month == 2)
            {
                if (hour == 1)
                {
                    // 税金结算
                    if (world.state.longValues[0] >= 10000000L)
                    {
                        int taxableStock = 0;
                        int taxedCount = 0;
                        for (int i = 0; i < world.placedCells.size(); i++)
                        {
                            Cell cell = (Cell) world.placedCells.elementAt(i);
                            if (cell != null && cell.fixture != null && cell.fixture.slotLayer == 0)
                            {
                                int extra = cell.quantity;
                                int stock = cell.stock + extra;
                                if (stock > 100)
                                {
                                    taxableStock += stock;
                                    taxedCount++;
                                }
                            }
                        }
                        if (taxedCount > 0)
                        {
                            if (world.state.values[135] == 0)
                            {
                                if (world.state.values[131] == 0)
                                {
                                    world.queueWindow(156, null, null);
                                    world.state.values[131] = 1;
                                }
                                world.state.values[135] = 1;
                            }
                            else
                            {
                                world.deductCash(4, taxableStock * 5000);
                                if (Lang.isLocalized() && world.clock.values[17] == 0)
                                {
                                    world.addMessage(TextFormat.format(Lang.translate("\u6263\u9664\u4e86<co=FF0000><0></co>\u7a0e\u91d1"),
                                            GameState.formatCurrency(taxableStock * 5000)));
                                }
                                else
                                {
                                    world.addMessage(TextFormat.format(Lang.translate("\u6263\u9664\u4e86<co=FF0000><0></co>\u7a0e\u91d1"),
                                            ScoreFormBase.formatMoney("\u5143", taxableStock * 5000)));
                                }
                                world.queueWindow(158, taxedCount + "\t" + taxableStock + "\t5000\t"
                                        + GameState.formatNumber(taxableStock * 5000), null);
                            }
                        }
                    }
                    else if (world.state.values[135] == 1)
                    {
                        world.queueWindow(157, null, null);
                    }
                }
            }
            else if (month == 3)
            {
                if (hour == 1)
                {
                    stage = 820;
                    world.setBoardLocked(false);
                    world.setMenuLocked(false);
                    world.drawWeather(month);
                    world.drawEconomy(month);
                    world.resetContests();
                    stage = 830;
                }
            }
            else if (month == 7)
            {
                stage = 840;
                if (hour == 19)
                {
                    // 选出销量最高的分类
                    stage = 850;
                    Maker best = null;
                    int bestSales = 0;
                    for (int i = 0; i < world.makers.length; i++)
                    {
                        Maker category = world.makers[i];
                        int sales = world.sumLedgerFor(category);
                        if (sales > bestSales)
                        {
                            bestSales = sales;
                            best = category;
                        }
                    }

                    stage = 860;
                    if (best != null)
                    {
                        stage = 870;
                        if (best.windowId != -1)
                        {
                            Profile customer = world.characters[best.customerIndex];
                            world.queueWindow(best.windowId, best.title, new int[]{best.customerIndex,
                                    customer.getFrontLayer(false), customer.getBackLayer(false), customer.getMidLayer(false)});
                        }

                        stage = 880;
                        Message message = new Message(38);
                        message.maker = best;
                        openWindow(message);
                        if (best.secondaryWindowId != -1)
                        {
                            Profile customer = world.characters[best.customerIndex];
                            world.queueWindow(best.secondaryWindowId, null, new int[]{best.customerIndex,
                                    customer.getFrontLayer(false), customer.getBackLayer(false), customer.getMidLayer(false)});
                        }
                        stage = 890;
                    }
                    stage = 900;
                }
                else if (hour == 20)
                {
                    world.easeAppeal();
                }
                stage = 910;
            }
            stage = 940;
        }
    }


	/** Save the cursor position in the screen. */
	public int             cursorIndex = 0;
	private int            zoom;
	private ShopScreen     menuScreen;
	private ShopScreen     currentCell;

	// Drag flags: 1 vertical, 2 horizontal, 4 scrolling to the next screen.
	// Drag direction: 4 right, 8 left.
	// Horizontal offset of the sliding panels
	private int            slideX = 0;
	private int            slideY = 0;
	private int[]          zoomBounds = new int[2];

	/**
	 * Set the screen mode and its soft key labels.
	 * 
	 * @param newMode
	 *            new mode
	 */
	public final void setMode(int newMode) {
		// SOFT_KEY_LABELS has eight rows, so newMode must be 0 to 7 or this throws.
		int[] labels = SOFT_KEY_LABELS[newMode];
		if (labels != null) {
			setSoftLabels(GameState.actionLabels[labels[0]], GameState.actionLabels[labels[1]]);
		}

		// Runs after setSoftLabels, so in modes 1, 3 and 4 label 0 replaces the left label whenever
		// room 1 has no entrance.
		if ((newMode == 1 || newMode == 3 || newMode == 4) && world.floors[1].entrance == null) {
			leftLabel = GameState.actionLabels[0];
			Input.getInstance().setSoftLabels(leftLabel, rightLabel);
		}

		blinkCounter = 0;
		currentCell = null;
		mode = newMode;
		cooldown = 0;
		cursorIndex = 0;
		selectorTicks = 0;
		for (int i = 0; i < world.placedCells.size(); i++) {
			Cell cell = (Cell) world.placedCells.elementAt(i);
			cell.reset();
		}

		if (mode == 5) {
			if (world.state.values[128] == 0) {
				try {
					world.unlockTrophy(155);
					world.state.values[128] = 1;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else if (mode == 2) {
			if (world.state.values[125] == 0) {
				try {
					world.unlockTrophy(152);
					world.state.values[125] = 1;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			if (world.state.values[126] == 0) {
				boolean anyActive = false;
				for (int i = 0; i < world.combinations.length; i++) {
					if (world.combinations[i].active) {
						anyActive = true;
						break;
					}
				}
				if (anyActive == true) {
					try {
						world.unlockTrophy(153);
						world.state.values[126] = 1;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Returns a setting value by key.
	 * 
	 * @param index
	 *            setting key
	 * @param defaultValue
	 *            value passed on to the parent
	 * @return the setting value
	 */
	@Override
	public final int getSetting(int index, int defaultValue) {
		int key = ~0xFFFF & index;
		int value;
		switch (key) {
			case 0x20000:
				value = this.cursorIndex;
				break;
			case 0xD0000:
				value = guestIndex;
				break;
			case 0x100000:
				if (mode == 2) {
					value = scrollOffset;
					break;
				}
				if (mode == 5) {
					value = guestOffset;
					break;
				}
				// other modes return the index of the current cell
			case 0xF0000:
				if (world.cursorCell != null) {
					for (value = 0; value < cellList.size(); value++) {
						int[] entry = (int[]) cellList.elementAt(value);
						int roomIndex = entry[0];
						int x = entry[1];
						int y = entry[2];
						if (world.cursorCell.room.index == roomIndex && x == world.cursorCell.x
								&& y == world.cursorCell.y) {
							return value;
						}
					}
				}
				value = -1;
				break;
			default:
				value = super.getSetting(key, defaultValue);
				break;
		}
		return value;
	}

	/**
	 * Draw the screen and keep the zoom scale in range.
	 * 
	 * @param graphics
	 *            graphic object
	 */
	@Override
	public final void onTick(Graphics graphics) {
		super.onTick(graphics);

		// The zoom percent is first clamped to [minimum zoom, 240], and only if that changed it, to
		// [minimum zoom, 200]: 250 becomes 200, but 220 stays 220.
		int size = GameState.clamp(zoom, getMinZoom(), 240);

		if (size != zoom) {
			zoomBounds[0] = getMinZoom();
			zoomBounds[1] = 200;
			size = GameState.clamp(size, zoomBounds[0], zoomBounds[1]);

			if (size != zoom) {
				zoom = size;
				redrawHeader();
			}
		}

		try {
			renderScreen(graphics);
		} catch (Exception ex) {
			DebugFlags.report(ex);
		}
	}

	/**
	 * Draw the in-game clock.
	 * 
	 * @param graphics
	 *            graphic object
	 * @param offsetX
	 *            horizontal offset of the hands
	 * @param offsetY
	 *            vertical offset of the hands
	 * @param scaleHint
	 *            drawing scale
	 */
	public final void drawClock(Graphics graphics, int offsetX, int offsetY, float scaleHint) {
		int seconds = world.secondsOfDay();

		Image backdrop = world.uiSprite.images[world.uiSprite.parts[13].indexAt(0, 0)[1]];

		int hour = seconds / 3600;

		// clock face
		int tileX = 67;
		int tileY = 2;
		int tileW = 22;
		int tileH = 21;
		float scale = scaleHint;
		graphics.drawImage(backdrop, (tileX * scale), tileY * scale, tileW * scale, tileH * scale, tileX, tileY, tileW, tileH);

		// centre of the hands, then the hour hand
		float pointX = offsetX + (77 + 1) * scale;
		float pointY = offsetY + 12 * scale;
		double len = 5.0;
		int angle = (hour % 12 * 30 + 90) % 360;
		double radian = angle * 0.017453292519943295;

		float pointX2 = (float) (pointX - Math.ceil(Math.cos(radian) * len * scale));
		float pointY2 = (float) (pointY - Math.ceil(Math.sin(radian) * len * scale));

		graphics.setColor(Graphics.rgb(0, 0, 0));
		graphics.drawLine(pointX, pointY, pointX2, pointY2);

		len = 8.0;
		angle = ((seconds / 60 % 60) * 6 + 90) % 360;
		radian = angle * 0.017453292519943295;

		pointX2 = (float) (pointX - Math.ceil(Math.cos(radian) * len * scale));
		pointY2 = (float) (pointY - Math.ceil(Math.sin(radian) * len * scale));
		// draw minute
		graphics.setColor(Graphics.rgb(0, 0, 0));
		graphics.drawLine(pointX, pointY, pointX2, pointY2);
	}

	/**
	 * Handle touch and key input.
	 * 
	 * @param e
	 *            user input
	 */
	@Override
	public final boolean acceptInput(InputEvent e) {
		Touch target = e.source;

		boolean processed = true;

		if (e.source.type == 17) {
			int action = e.action;
			// Screen pixels become board units by dividing by the zoom percent, so x 300 at 200
			// percent is 150; zoom must be nonzero, and initialize sets it to 100.
			int x = (e.x * 100) / zoom;
			int y = (e.y * 100) / zoom;
			y -= (ScreenSize.getHeight() - 240) / 2;

			float dx = (e.dx * 100.0F) / zoom;

			float dy = (e.dy * 100.0F) / zoom;

			switch (action) {
				/*
				 * Down
				 */
				case 0: {
					touchStartX = x;
					touchStartY = y;
					break;
				}
				/*
				 * Up
				 */
				case 6: {
					if (dragFlags != 0) {
						// Held still for more than 4 frames: the move becomes horizontal. Negative
						// slideX under 80 in size gives direction 4, otherwise 8; positive
						// slideX of 80 or more gives 4, otherwise 8.
						if (stillFrames > 4) {
							if (slideX < 0) {
								dragFlags |= 2;
								if (Math.abs(slideX) < 80) {
									dragDirection = 4;
								} else {
									dragDirection = 8;
								}
							} else {
								dragFlags |= 2;
								if (Math.abs(slideX) >= 80) {
									dragDirection = 4;
								} else {
									dragDirection = 8;
								}
							}
						}

						if ((dragFlags & 2) != 0 && (dragFlags & 1) != 0) {
							if (Math.abs(touchStartX - x) >= Math.abs(touchStartY - y)) {
								slideY = 0;
								dragFlags &= ~1;
							} else {
								slideX = 0;
								dragFlags &= ~2;
							}
						}

						if (slideX != 0) // horizontal
						{
							flingSteps = 0;
							dragFlags = 4;
						} else // vertical
						{
							if (slideY < 0) {
								selectPrevious();
								floorSwipe = 1;
								floorSwipeTicks = 0;
							} else if (slideY > 0) {
								selectNext();
								floorSwipe = 0;
								floorSwipeTicks = 0;
							}
							resetDrag();

						}
					}
					break;
				}
				/*
				 * Drag
				 */
				case 8: {
					if (mode == 0 || mode == 2 || mode == 5) {
						int distanceX = Math.abs(touchStartX - x);
						int distanceY = Math.abs(touchStartY - y);
						if (dragFlags == 0) {
							if (Math.abs(dx) > 15 || (dx != 0 && distanceX > 20)) {
								onSwipe(dx);
								slideX += dx;
							}

							if (mode == 0) {
								if (Math.abs(dy) > 15 || (dy != 0 && distanceY > 20)) {
									if ((dy > 0 && !isNextLocked(world.currentFloor))
											|| (dy < 0 && !isPreviousLocked(world.currentFloor))) {
										setDragDirection(dy);
										slideY += dy;
									} else {
										resetDrag();
									}
								}
							}
						} else {
							if ((dragFlags & 2) != 0) // horizontal
							{
								if (dx < 0) {
									dragDirection &= 3;
									dragDirection |= 8;
								} else if (dx > 0) {
									dragDirection &= 3;
									dragDirection |= 4;
								}
								// onSwipe is called only while the matching nextMode or previousMode is
								// -1, but slideX follows the finger either way.
								if (((dragDirection & 8) != 0 && slideX + dx < 0 && nextMode == -1)) {
									onSwipe(dx);
								} else if (((dragDirection & 4) != 0 && slideX + dx > 0 && previousMode == -1)) {
									onSwipe(dx);
								}
								slideX += dx;
							}

							if (mode == 0) {
								if ((dragFlags & 1) != 0) // vertical
								{
									if (slideY + dy > 0 || slideY + dy < 0) {
										setDragDirection(dy);
									}
									slideY += dy;
									if (slideY < -60) {
										slideY = -60;
									} else if (slideY > 60) {
										slideY = 60;
									}
								} else {
									if (mode == 0) {
										if (Math.abs(dy) > 15 || (dy != 0 && distanceY > 20)) {
											if ((dy > 0 && !isNextLocked(world.currentFloor))
													|| (dy < 0 && !isPreviousLocked(world.currentFloor))) {
												setDragDirection(dy);
												slideY += dy;
											}
										}
									}
								}
							}
						}

						arrowFlash = 60;
					}

					if (mode == 1 || mode == 3 || mode == 4) {
						Cell selected = world.cursorCell;
						Cell newCell = world.floors[world.currentFloor].cellAt(x, y);
						if (newCell != null) {
							selected = newCell;
						}
						world.setCursorCell(selected);
						if (selected != null) {
							world.selectCell(selected);
							world.scrollToCell(selected);
						}
						cooldown++;
					}
					break;
				}
				case 5: {
					if (dragFlags == 0 && (mode == 0 || mode == 2 || mode == 5) && world.popupStep() != -1) {
						// A tap anywhere steps the window shown, as OK does.
						input.postEvent(1048576);
						break;
					}
					if (dragFlags == 0) {
						Cell cell = world.floors[world.currentFloor].cellAt(x, y);
						if (cell != null) {
							if (mode == 0) {
								world.setCursorCell(cell);
								world.selectCell(cell);
								world.scrollToCell(cell);
								input.postEvent(1048576);
								tappedCell = cell;
							} else if (mode == 1 || mode == 3 || mode == 4) {
								world.setCursorCell(cell);
								world.selectCell(cell);
								world.scrollToCell(cell);
								if (tappedCell != null) {
									if (tappedCell == cell || tappedCell.head == cell
											|| tappedCell.children.indexOf(cell) != -1
											|| cell.children.indexOf(tappedCell) != -1
											|| cell.children.indexOf(tappedCell.head) != -1) {
										input.postEvent(1048576);
									}
								}
								tappedCell = cell;
							}
						} else if (mode == 0) {
							Room currentRoom = world.floors[world.currentFloor];
							int maxY = currentRoom.type != 10 && currentRoom.type != 11 ? 8 : 10;
							int maxX = currentRoom.type != 10 && currentRoom.type != 11 ? 8 : 10;
							int minY = 2;
							boolean isSelected = false;
							for (int i = minY; i < maxY; i++) {
								for (int j = minY; j < maxX; j++) {
									Cell cellTile = currentRoom.cells[i][j];
									if (cellTile != null && cellTile.getFirstOccupant() == null) {
										if (Geometry.contains(x, y, cellTile.x, cellTile.y - 15, 60, 30)) {
											input.postEvent(1048576);
											isSelected = true;
											break;
										}
									}
								}

								if (isSelected == true) {
									break;
								}
							}
						}
					}
					break;
				}
			}

			// stillFrames resets when a drag event moves more than 4 units on either axis, and
			// update() adds one per frame, so it counts the frames the finger has been held still.
			if (action == 8) {
				if ((x < lastTouchX - 4) || (x > lastTouchX + 4) || (y < lastTouchY - 4) || (y > lastTouchY + 4)) {
					stillFrames = 0;
				}
				lastTouchX = x;
				lastTouchY = y;
			}
			processed = false;
		}
		/*
		 * Buttons
		 */
		else if ((e.source.type == 25) || (e.source.type == 26)) {
			if ((mode == 1) || (mode == 3) || (mode == 4)) {
				if (e.action == 1) {
					if (target.keyCode == 17) {
						selectNext();
					} else if (target.keyCode == 19) {
						selectPrevious();
					}
					int direction = target.keyCode == 17 ? 0 : (target.keyCode == 19 ? 2 : 0);

					Object[] data = new Object[1];
					data[0] = new Integer(direction);
					ScreenSize.addWidget(4, target.x, target.y, -1, target).data = data;
				}
				processed = false;
			}

			else if (e.action == 1) {
				int direction = (target.keyCode == 17 ? 0 : (target.keyCode == 18 ? 1
						: (target.keyCode == 19 ? 2 : (target.keyCode == 16 ? 3 : 0))));
				Object[] data = new Object[1];
				data[0] = new Integer(direction);
				ScreenSize.addWidget(4, target.x, target.y, -1, target).data = data;
			}
		}
		return processed;
	}

	/**
	 * Store a setting value by key.
	 * 
	 * @param index
	 *            setting key
	 * @param value
	 *            new value
	 */
	@Override
	public final void setSetting(int index, int value) {
		int key = index & ~0xFFFF;

		switch (key) {
			/*
			 * List scroll position in modes 2 and 5
			 */
			case 0x100000:

				if (mode == 2)
					scrollOffset = value;
				else if (mode == 5)
					guestOffset = value;

				break;
			/*
			 * Current cell
			 */
			case 0xF0000:
				if (!(value < 0 || value >= cellList.size())) {
					if (value >= cellList.size())
						value = cellList.size() - 1;

					int[] entry = (int[]) cellList.elementAt(value);
					int roomIndex = entry[0];
					int x = entry[1];
					int y = entry[2];
					world.setCursorCell(world.floors[roomIndex].cells[y][x]);
					cursorIndex = value;
				} else {
					world.setCursorCell(null);
					cursorIndex = 0;
				}
				break;
			/*
			 * Cursor position
			 */
			case 0x20000:
				cursorIndex = value;
				break;
			/*
			 * List position
			 */
			case 0xD0000:

				guestIndex = value;
				break;
			default:
				super.setSetting(key, value);
				break;
		}
	}

	/**
	 * Load the initial data.
	 * 
	 * @return true on success, false otherwise
	 */
	@Override
	public final boolean initialize() {
		super.initialize();
		input.reset();
		zoom = 100;
		maxSize = 120;
		menuScreen = new ShopScreen(3, 0, 25);
		redrawHeader();
		setMode(0);
		pendingList = new Vector();
		world.setAlert(world.state.values[17]);
		return true;
	}

	/**
	 * Update the screen.
	 * 
	 * @return result of the opened screen, true otherwise
	 * @throws InterruptedException
	 * @throws IOException
	 */
	@Override
	public final boolean update() throws IOException, InterruptedException {
		boolean success = true;
		super.update();
		if (currentCell != null && currentCell.kind == 105) {
			engine.exitGame();
			String name = IApplication.getInstance().getPackageName();
			kairo.android.ui.IApplication.openUrl("market://details?id=" + name.substring(0, name.length() - 1));
		} else {
			section = 200;

			stage = 0;
			int ticks = world.state.values[2] == 1 ? 2 : 1;
			if (mode != 0) {
				ticks = 1;
			}

			boolean fastUpdate = dirty;
			dirty = false;

			if (fastUpdate)
				ticks = 1;

			if (GameState.isCommand(8)) {
				success = openWindow(currentCell = menuScreen);
			} else if (GameState.isCommand(7)) {
				success = openWindow(new ShopScreen(7));
			} else {
				stage = 10;

				stage = 20;
				stillFrames += 1;

				// scroll to the next screen after a horizontal fling
				if (dragFlags == 4) {
					// The step is 4 times the update count, capped at 20, and slideX moves by its
					// square: 16, 64, 144, 256, then 400 on every later update.
					int step = 20;
					flingSteps += 1;
					step = flingSteps * 4;
					if (step > 20)
						step = 20;
					if ((dragDirection & 4) != 0) {
						slideX += step * step;
					}

					if ((dragDirection & 8) != 0) {
						slideX -= step * step;
					}

					if ((((dragDirection & 8) != 0 && nextMode != -1 && slideX <= -240)
							|| ((dragDirection & 8) != 0 && previousMode != -1 && slideX <= 0)
							|| ((dragDirection & 4) != 0 && previousMode != -1 && slideX >= 240) ||
							((dragDirection & 4) != 0 && nextMode != -1 && slideX >= 0))) {

						if ((dragDirection & 8) != 0 && nextMode != -1 && slideX <= -240) {
							setMode(nextMode);
						}

						else if ((dragDirection & 8) != 0 && previousMode != -1 && slideX <= 0) {
						} else if ((dragDirection & 4) != 0 && previousMode != -1 && slideX >= 240) {
							setMode(previousMode);
						}
						slideX = 0;
						slideY = 0;
						dragFlags = 0;
						previousMode = -1;
						nextMode = -1;
						dragDirection = 0;
					}
				}

				for (int i = 0; i < ticks; i++) {
					updateFrame(i);
				}

				if (monthChanged) {
					world.saveState(true);
					monthChanged = false;
				}

				stage = 30;

			}
		}
		return success;
	}

	@Override
	public final boolean canExit() {
		return super.canExit();
	}

	@Override
	public final boolean onDestroy() {
		super.onDestroy();
		return true;
	}

	public final void redrawHeader() {
		// Sets headerStale and marks the values below as unset with -1; it is also called when the zoom
		// changes.
		headerStale = true;

		shownYear = -1;
		shownMonth = -1;
		shownHour = -1;
		shownMinute = -1;
		shownMoney = -1;
		elapsedTime = -1;
	}

	/**
	 * Build the list of occupied cells and select the current one.
	 */
	public final void buildCellList() {

		cellList = new Vector();

		for (int i = 0; i < world.floors.length; i++) {
			Room room = world.floors[i];

			// Only enabled rooms are listed. An entry is added only when the fixture's mode
			// is 0 and the cell kind is not 16; order numbers the entries within each room.
			if (room.unlocked) {
				int order = 0;
				for (int j = 0; j < room.cells.length; j++) {
					for (int k = 0; k < room.cells[j].length; k++) {
						Cell cell = room.cells[j][k];
						if (cell.fixture != null && cell.fixture.mode == 0 && cell.product != null) {
							if (cell.kind != 16) {
								cellList.addElement(new int[] { cell.room.index, cell.col, cell.row, order });
								order++;
							}
						}
					}
				}
			}
		}

		boolean found = false;
		for (int i = 0; i < cellList.size(); i++) {
			int[] entry = (int[]) cellList.elementAt(i);
			Cell cell = world.floors[entry[0]].cells[entry[2]][entry[1]];
			boolean matches = true;
			// The aligned cell is preferred when it holds such an occupant; otherwise the first
			// entry in room currentFloor is chosen.
			if (world.cursorCell != null && world.cursorCell.fixture != null
					&& world.cursorCell.fixture.mode == 0 && world.cursorCell.product != null) {

				if (cell == world.cursorCell) {
					matches = true;
				} else {
					matches = false;
				}
			} else {
				if (cell.room.index == world.currentFloor) {

					matches = true;
				} else {
					matches = false;
				}
			}
			if (matches == true) {
				found = true;
				// number of visible rows
				int rest = (ScreenSize.getHeight() - 95) % 16;
				int pageSize = (ScreenSize.getHeight() - 95 - rest) / 16;

				cursorIndex = i;

				if (cursorIndex > scrollOffset + (pageSize - 1) || cursorIndex < scrollOffset) {
					scrollOffset = cursorIndex;
					if (scrollOffset > cellList.size() - pageSize) {
						scrollOffset = cellList.size() - pageSize;
					}
				}
				if (scrollOffset < 0)
					scrollOffset = 0;
				world.setCursorCell(cell);
				break;
			}
		}
		if (found == false) {
			world.cursorCell = firstListedCell();
			cursorIndex = indexOfEntry(world.cursorCell);
			scrollOffset = 0;
		}
	}

	private Cell firstListedCell() {
		Cell cell = null;
		if (cellList.size() > 0) {
			int[] values = (int[]) cellList.elementAt(0);
			int roomIndex = values[0];
			int currentX = values[1];
			int currentY = values[2];
			cell = world.floors[roomIndex].cells[currentY][currentX];
		}
		return cell;
	}

	/**
	 * Sort the active units by rank.
	 */
	private void buildGuestList() {
		guests.removeAllElements();
		for (int i = 0; i < world.customerList.size(); i++) {
			Unit unit = (Unit) world.customerList.elementAt(i);

			if (unit.active && guests.indexOf(unit) == -1) {
				boolean isAdded = false;
				for (int j = 0; j < guests.size(); j++) {
					Unit listed = (Unit) guests.elementAt(j);
					if (unit.profile.level > listed.profile.level) {
						guests.insertElementAt(unit, j);
						isAdded = true;
						break;
					}
				}

				if (!isAdded) {
					guests.addElement(unit);
				}
			}
		}
	}

	/**
	 * Returns the lower bound of the zoom scale.
	 * 
	 * @return 75 on wide screens, 60 otherwise
	 */
	private int getMinZoom() {
		return ScreenSize.getWidth() > 240 ? 75 : 60;
	}

	/**
	 * Returns the screen width at the current zoom scale.
	 * 
	 * @return scaled width
	 */
	private int getScaledWidth() {
		return (ScreenSize.getWidth() + 0) * 100 / zoom;
	}

	/**
	 * Returns the screen height at the current zoom scale.
	 * 
	 * @return scaled height
	 */
	private int getScaledHeight() {
		return (ScreenSize.getHeight() - 25) * 100 / zoom;
	}

	private void resetDrag() {
		slideX = 0;
		slideY = 0;
		dragFlags = 0;
		previousMode = -1;
		nextMode = -1;
		dragDirection = 0;
	}

	@Override
	public String toString() {
		return "GamemForm:" + mode + "," + section + "," + stage;
	}

	private int selectCount;
	private int dragStartX;
	private int dragStartY;
	private Image background;
	private Graphics surface;
	private int arrowFlash;
	public int targetX;
	public int targetY;
	public int targetFloor;
	private int guideStep;
	private int scrollSpeed = 0;
	private int previousMode = -1;
	private int nextMode = -1;
	private GraphicsPool graphicsPool = GraphicsPool.getInstance();

	private void renderScreen(Graphics g)
	{
		section = 100;
		stage = 0;
		int bufferWidth = Screen.getWidth() * 100 / 60 + 1;
		int bufferHeight = Screen.getHeight() * 100 / 60 + 1;
		if (background == null || background.getWidth() != bufferWidth || background.getHeight() != bufferHeight)
		{
			if (background != null)
			{
				surface.dispose();
				background.dispose();
			}
			background = Image.create(bufferWidth, bufferHeight, false, Bitmap.Config.RGB_565);
			surface = background.getGraphics();
			redrawHeader();
		}
		drawHeader(g);
		stage = 10;
		Widgets.drawWidget(g, 17, 0, 25, ScreenSize.getWidth(), ScreenSize.getHeight() - 25, 0, Style.getInstance().current());
		if (mode == 0 || mode == 1 || mode == 3 || mode == 4 || mode == 2 || mode == 5)
		{
			int savedWidth = viewWidth;
			int savedHeight = viewHeight;
			Graphics offscreen = graphicsPool.obtain(surface);
			viewWidth = getScaledWidth();
			viewHeight = getScaledHeight();
			offscreen.setTranslate(0, (Screen.getHeight() - 240) / 2);
			stage = 20;
			stage = 30;
			Room floor = world.floors[world.currentFloor];
			FloorType floorType = world.floorTypes[floor.type];
			stage = 40;
			offscreen.save();
			offscreen.clipRect(0.0F, -offscreen.getTranslateY() + 25, viewWidth, viewHeight);
			int translateX = offscreen.getTranslateX();
			int translateY = offscreen.getTranslateY();
			offscreen.setColor(Graphics.rgb(255, 255, 255));
			offscreen.fillRect(0.0F, 25.0F, viewWidth, viewHeight);
			stage = 50;
			offscreen.setTranslate(translateX, 0);
			if (world.state.values[1] == 1)
			{
				offscreen.setBlend(0, world.alphaLevel, 0);
			}
			if (world.currentFloor == 0)
			{
				GameState.drawPart(offscreen, 0, 25, world.backgroundSprite.parts[9], world.backgroundSprite.images[9], 0);
			}
			else if (world.currentFloor == 1)
			{
				int imageIndex = world.getSeason() == 3 ? 17 : 8;
				GameState.drawPart(offscreen, 0, 25, world.backgroundSprite.parts[9], world.backgroundSprite.images[imageIndex], 0);
			}
			else
			{
				GameState.drawPart(offscreen, 0, 25, world.backgroundSprite.parts[9], world.backgroundSprite.images[10], 0);
			}
			if (world.state.values[1] == 1)
			{
				offscreen.setBlend(0, 255, 0);
			}
			offscreen.setTranslate(translateX, translateY);
			stage = 60;
			if (!world.tutorialMode && world.state.values[1] == 1)
			{
				offscreen.setBlend(0, 196, 0);
			}
			int backgroundId = FloorType.regionTypes[floorType.levelFrom];
			GameState.drawPart(offscreen, 0, 25, world.backgroundSprite.parts[1], world.backgroundSprite.images[backgroundId], 0);
			floor.drawLayout(offscreen);
			if (!world.tutorialMode && world.state.values[1] == 1)
			{
				offscreen.setBlend(0, 255, 0);
			}
			stage = 70;
			if (world.state.values[1] == 1)
			{
				offscreen.setBlend(0, world.alphaLevel, 0);
			}
			if (world.currentFloor == 1)
			{
				int imageIndex = world.currentFloor == 1 && world.getSeason() == 3 ? 16 : 3;
				GameState.drawPart(offscreen, 0, 25, world.backgroundSprite.parts[5], world.backgroundSprite.images[imageIndex], 0);
			}
			else if (world.floors[world.currentFloor].type != 9 && world.floors[world.currentFloor].type != 10 && world.floors[world.currentFloor].type != 11)
			{
				if (world.floors[world.currentFloor].elevator == null)
				{
					if (world.currentFloor == 0)
					{
						GameState.drawPart(offscreen, 0, 25, world.backgroundSprite.parts[5], world.backgroundSprite.images[6], 0);
					}
					else
					{
						GameState.drawPart(offscreen, 0, 25, world.backgroundSprite.parts[5], world.backgroundSprite.images[7], 0);
					}
				}
				else
				{
					GameState.drawPart(offscreen, 0, 25, world.backgroundSprite.parts[5], world.backgroundSprite.images[13], 0);
				}
			}
			stage = 80;
			if (world.state.values[1] == 1)
			{
				offscreen.setBlend(0, 255, 0);
			}
			world.clearRecords();
			stage = 90;
			stage = 100;
			// Queue the furniture of every cell, sorted later by depth
			for (int row = 0; row < floor.cells.length; row++)
			{
				for (int column = 0; column < floor.cells[row].length; column++)
				{
					Cell cell = floor.cells[row][column];
					Fixture furniture = cell.fixture;
					if (cell.head != null && cell.head.fixture != null && !cell.head.fixture.locked)
					{
						furniture = cell.head.fixture;
					}
					if (furniture != null && (mode != 3 || cell != world.movingCell && cell.head != world.movingCell || blinkCounter / 10 % 2 != 0))
					{
						// Packs floor index, column and row into one id, each field 8 bits wide.
						// Column and row must stay below 256 or the fields overlap. Floor 2, column
						// 3, row 5 gives 131845.
						int recordId = cell.room.index << 16 | column << 8 | row;
						int depth = 0;
						if (cell.kind != 12 && cell.kind != 11)
						{
							if (cell.direction == 0)
							{
								depth = 4;
							}
							else if (cell.direction == 1)
							{
								depth = -4;
								if (cell.fixture.layer == 0)
								{
									depth = -2;
								}
							}
							if (cell.children.size() > 0 || cell.head != null)
							{
								depth -= 2;
							}
						}
						else if (cell.direction == 0)
						{
							depth = 7;
						}
						else
						{
							depth = 2;
						}
						if (furniture.id != 25 && furniture.id != 26)
						{
							if (furniture.id == 20)
							{
								int sortDepth = depth + (cell.y - 7 - 5);
								world.addRecord(2, recordId, sortDepth, cell.direction, 0, cell.x, cell.y);
							}
							else if (furniture.id == 27)
							{
								if (cell.head == null)
								{
									world.addRecord(2, recordId, 0, cell.direction, cell.currentFrame(), cell.x, cell.y);
								}
								else
								{
									world.addRecord(2, recordId, 0, cell.head.direction, cell.currentFrame(), cell.head.x, cell.head.y);
								}
							}
							else if (cell.head != null)
							{
								int sortDepth = depth + cell.y;
								if (cell.head.kind == 7)
								{
									world.addRecord(2, recordId, sortDepth, cell.head.direction, cell.currentFrame(), cell.head.x, cell.head.y);
								}
								else if (cell.head.kind != 12 && cell.head.kind != 11)
								{
									world.addRecord(2, recordId, sortDepth, cell.head.direction, cell.currentFrame(), cell.head.x, cell.head.y);
								}
								else
								{
									world.addRecord(2, recordId, sortDepth, cell.head.direction, cell.currentFrame(), cell.x, cell.y);
								}
							}
							else if (cell.children.size() > 0 && cell.direction == 0)
							{
								int sortDepth = depth + (cell.y - 7);
								int frame = cell.animFrame;
								world.addRecord(2, recordId, sortDepth, cell.direction, frame, cell.x, cell.y);
							}
							else if (furniture.id == 24)
							{
								int sortDepth = depth + (cell.y - 7);
								world.addRecord(8, recordId, sortDepth, 10, 0, cell.x, cell.y);
								if (world.currentFloor == world.beacon.floorIndex)
								{
									sortDepth += 12;
									world.addRecord(8, recordId, sortDepth, 9, world.beacon.frame, cell.x, cell.y);
								}
								else
								{
									sortDepth += 12;
									world.addRecord(8, recordId, sortDepth, 9, 0, cell.x, cell.y);
								}
							}
							else
							{
								if (cell.fixture.kind == 36)
								{
									depth += 2;
								}
								int frame = cell.animFrame;
								if (cell.direction == 1)
								{
									if (cell.fixture.kind != 39 && cell.fixture.kind != 43)
									{
										int sortDepth = depth + (cell.y + 6);
										world.addRecord(2, recordId, sortDepth, cell.direction, frame, cell.x, cell.y);
									}
									else
									{
										int sortDepth = depth + (cell.y + 3);
										world.addRecord(2, recordId, sortDepth, cell.direction, frame, cell.x, cell.y);
									}
								}
								else if (cell.children.size() > 0)
								{
									int sortDepth = depth + (cell.y - 15);
									world.addRecord(2, recordId, sortDepth, cell.direction, frame, cell.x, cell.y);
								}
								else
								{
									int sortDepth = depth + (cell.y - 7);
									world.addRecord(2, recordId, sortDepth, cell.direction, frame, cell.x, cell.y);
								}
							}
						}
						else
						{
							int sortDepth = depth + (cell.y + 7 - 5);
							world.addRecord(2, recordId, sortDepth, cell.direction, cell.currentFrame(), cell.x, cell.y);
						}
						if (furniture.id == 27 && cell.head == null && floor.eventIndex != Integer.MAX_VALUE)
						{
							StageEvent incident = world.stageEvents[floor.eventIndex];
							if (incident.id == 101)
							{
								world.addRecord(5, recordId, 1, 43, 0, cell.x, cell.y);
								world.addRecord(5, recordId, 10, 48, 0, cell.x, cell.y);
							}
							else if (incident.id == 102)
							{
								world.addRecord(5, recordId, 10, 51, 0, cell.x, cell.y);
								world.addRecord(5, recordId, 10, 44, 0, cell.x, cell.y);
							}
							else if (incident.id == 103)
							{
								world.addRecord(5, recordId, 1, 46, 0, cell.x, cell.y);
								world.addRecord(5, recordId, 10, 44, 0, cell.x, cell.y);
								world.addRecord(5, recordId, 10, 47, 0, cell.x, cell.y);
								world.addRecord(5, recordId, 10, 45, 0, cell.x, cell.y);
							}
							else if (incident.id == 104)
							{
								world.addRecord(5, recordId, 1, 43, 0, cell.x, cell.y);
								world.addRecord(5, recordId, 5, 49, 0, cell.x, cell.y);
								world.addRecord(5, recordId, 10, 50, 0, cell.x, cell.y);
							}
							else if (incident.id == 105)
							{
								world.addRecord(5, recordId, 10, 52, 0, cell.x, cell.y);
							}
						}
						if (cell.balloonId != Integer.MAX_VALUE && cell.balloonTime > 0)
						{
							world.addRecord(0, cell.balloonId, 240, Integer.MAX_VALUE, cell.balloonId, cell.x + 30 + 5, cell.y - 15 + blinkCounter / 8 % 2);
						}
					}
				}
			}
			stage = 110;
			if (floor.elevator != null && floor.elevator.popupKinds[0] == 6)
			{
				int remaining = 20 - floor.elevator.popupFrames[0];
				int frame = remaining > 8 ? 4 : remaining / 2;
				world.addRecord(4, Integer.MAX_VALUE, 240, 90, frame, floor.elevator.x + 30, floor.elevator.y - 25);
			}
			stage = 120;
			for (int index = 0; index < world.customerList.size(); index++)
			{
				Unit person = (Unit) world.customerList.elementAt(index);
				if (person.floor == world.currentFloor && person.state != 0)
				{
					Unit anchor;
					int sortDepth;
					if (person.leader != null)
					{
						anchor = person.leader;
						sortDepth = (int) anchor.posY;
					}
					else
					{
						sortDepth = (int) person.posY;
						anchor = person;
					}
					if (anchor.activeTarget != null && anchor.activeTarget.fixture != null)
					{
						if (anchor.activeTarget.fixture.slotLayer != 8 && anchor.activeTarget.fixture.kind != 69)
						{
							if ((anchor.activeTarget.fixture.kind == 39 || anchor.activeTarget.fixture.kind == 43) && anchor.activeTarget.getFirstOccupant() == anchor)
							{
								sortDepth += 5;
							}
						}
						else if (person.activeTarget.getFirstOccupant() == anchor)
						{
							sortDepth += 7;
						}
					}
					if (person.leader != null)
					{
						if (person.facing == 0)
						{
							sortDepth++;
						}
						else if (person.facing == 2)
						{
							sortDepth += 0;
						}
						else if (person.facing == 3)
						{
							sortDepth += 0;
						}
						else if (person.facing == 1)
						{
							sortDepth++;
						}
					}
					if (person.follower != null)
					{
						if (person.facing == 0)
						{
							sortDepth += 0;
						}
						else if (person.facing == 2)
						{
							sortDepth++;
						}
						else if (person.facing == 3)
						{
							sortDepth++;
						}
						else if (person.facing == 1)
						{
							sortDepth += 0;
						}
					}
					world.addRecord(1, index, sortDepth, 0, person.stateTicks, (int) person.posX, (int) person.posY);
					if (person.balloonId != -1 && person.balloonDelay <= 0)
					{
						world.addRecord(0, person.balloonId, (int) person.posY + 15, Integer.MAX_VALUE, person.balloonId, (int) person.posX, (int) person.posY - 23);
					}
				}
			}
			stage = 130;
			for (int group = 0; group < world.staffByFloor.length; group++)
			{
				for (int member = 0; member < world.staffByFloor[group].length; member++)
				{
					Unit person = world.staffByFloor[group][member];
					if (person.floor == world.currentFloor && person.state != 0)
					{
						int recordId = group << 8 | member;
						if (person.activeTarget != null && person.activeTarget.fixture != null && person.activeTarget.fixture.kind == 36 && person.activeTarget.occupants.indexOf(person) == 1)
						{
							world.addRecord(7, recordId, (int) person.posY - 7 - 4, 0, person.stateTicks, (int) person.posX, (int) person.posY);
						}
						else
						{
							if (person.activeTarget != null && person.activeTarget.kind == 7)
							{
								world.addRecord(7, recordId, (int) person.posY - 7, 0, person.stateTicks, (int) person.posX, (int) person.posY);
							}
							if (person.state == 13)
							{
								world.addRecord(7, recordId, (int) person.posY, 0, person.stateTicks, (int) person.posX, (int) person.posY);
								// For state 13 the pose runs frame/4 (poses 0 to 5) over the first
								// 24 frames. It then repeats a 22-frame phase cycle
								// activeTarget.stepCount times, mapping phases 0-3, 4-7, 8-11 and 12+ to
								// poses 6 to 9, and holds pose 10 afterwards. Frame 30 gives phase
								// 6, pose 7. Phase is negative before frame 24, but poses 7 and 8
								// are reached only from frame 24 on.
								int phase = (person.stateTicks - 24) % 22;
								int pose;
								if (person.stateTicks < 24)
								{
									pose = person.stateTicks / 4;
								}
								else if (person.stateTicks < person.activeTarget.stepCount * 22 + 24)
								{
									if (phase < 4)
									{
										pose = 6;
									}
									else if (phase < 8)
									{
										pose = 7;
									}
									else if (phase < 12)
									{
										pose = 8;
									}
									else
									{
										pose = 9;
									}
								}
								else
								{
									pose = 10;
								}
								if (pose == 7 || pose == 8)
								{
									int effectX = (int) person.posX + 13;
									int effectY = (int) person.posY - 10 - phase;
									world.addRecord(11, recordId, (int) person.posY + 15, Integer.MAX_VALUE, pose - 7, effectX, effectY);
								}
							}
							else if (person.state == 21)
							{
								world.addRecord(7, recordId, (int) person.posY + 5, 0, person.stateTicks, (int) person.posX, (int) person.posY);
							}
							else
							{
								world.addRecord(7, recordId, (int) person.posY, 0, person.stateTicks, (int) person.posX, (int) person.posY);
							}
							if (person.balloonId != -1 && person.balloonDelay <= 0)
							{
								if (person.state == 21)
								{
									world.addRecord(0, person.balloonId, (int) person.posY + 15, Integer.MAX_VALUE, person.balloonId, (int) person.posX + 14,
											(int) person.posY - 43);
								}
								else
								{
									world.addRecord(0, person.balloonId, (int) person.posY + 15, Integer.MAX_VALUE, person.balloonId, (int) person.posX,
											(int) person.posY - 23);
								}
							}
						}
					}
				}
			}
			stage = 140;
			if (world.currentFloor == 1)
			{
				for (int index = 0; index < world.passersBy.length; index++)
				{
					Unit person = world.passersBy[index];
					if (person.state != 0)
					{
						world.addRecord(6, index, (int) person.posY, 0, person.stateTicks, (int) person.posX, (int) person.posY);
					}
				}
			}
			stage = 150;
			for (int group = 0; group < world.counterGrid.length; group++)
			{
				for (int member = 0; member < world.counterGrid[group].length; member++)
				{
					Unit person = world.counterGrid[group][member];
					if (person.floor == world.currentFloor && person.state != 0)
					{
						int recordId = group << 8 | member;
						int sortDepth = 4;
						if (member != 0)
						{
							sortDepth = 6;
						}
						world.addRecord(10, recordId, sortDepth, 0, person.stateTicks, (int) person.posX, (int) person.posY);
						if (person.balloonId != -1 && person.balloonDelay <= 0)
						{
							world.addRecord(0, person.balloonId, (int) person.posY + 15, Integer.MAX_VALUE, person.balloonId, (int) person.posX, (int) person.posY - 23);
						}
					}
				}
			}
			stage = 160;
			if (world.attendants[world.currentFloor] != null)
			{
				Unit attendant = world.attendants[world.currentFloor];
				int floorIndex = world.currentFloor;
				world.addRecord(9, floorIndex, (int) attendant.posY - 2, 0, attendant.stateTicks, (int) attendant.posX, (int) attendant.posY);
				if (attendant.balloonId != -1 && attendant.balloonDelay <= 0)
				{
					world.addRecord(0, attendant.balloonId, (int) attendant.posY + 15, Integer.MAX_VALUE, attendant.balloonId, (int) attendant.posX, (int) attendant.posY - 23);
				}
			}
			stage = 170;
			world.drawRecords(offscreen);
			if (DebugFlags.debugOverlay)
			{
				world.floors[world.currentFloor].drawOverlay(offscreen);
			}
			stage = 180;
			if (world.currentFloor == 1)
			{
				if (world.state.values[1] == 1)
				{
					offscreen.setBlend(0, world.alphaLevel, 0);
				}
				int imageIndex = world.currentFloor == 1 && world.getSeason() == 3 ? 18 : 4;
				GameState.drawPart(offscreen, 0, 25, world.backgroundSprite.parts[0], world.backgroundSprite.images[imageIndex], 0);
				if (world.state.values[1] == 1)
				{
					offscreen.setBlend(0, 255, 0);
				}
			}
			stage = 190;
			if (world.currentFloor == 1)
			{
				// Whole hours from secondsOfDay(). A value of 75600 gives hour 21. The night tint
				// covers hours 20 through 6.
				int hour = world.secondsOfDay() / 3600;
				// Night tint
				if ((hour >= 20 || hour < 7) && world.state.values[1] == 1)
				{
					offscreen.setBlend(1, 218, 255);
					SpritePart.setClip(0, 25, viewWidth, viewHeight);
					world.uiSprite.parts[101].draw(offscreen, 0.0F, 25.0F, world.uiSprite.images);
					SpritePart.clearClip();
					offscreen.setBlend(0, 255, 0);
				}
			}
			stage = 200;
			if (mode == 0)
			{
				int hour = world.secondsOfDay() / 3600;
				int weatherImage = Integer.MAX_VALUE;
				if (!world.tutorialMode || world.tutorialMode && hour % 3 == 0)
				{
					int weather = world.getWeather();
					if (weather == 3 || weather == 4)
					{
						weatherImage = 80;
						if (weather == 4)
						{
							weatherImage = 81;
						}
					}
				}
				if (hour >= 7 && hour < 21 && world.state.values[30] > 0)
				{
					weatherImage = 82;
				}
				if (weatherImage != Integer.MAX_VALUE)
				{
					GameState.drawPart(offscreen, 0, (215 - viewHeight) / 2, world.uiSprite.parts[91], world.uiSprite.images[weatherImage], world.blinkFrame / 4);
					int shiftedTick = (world.blinkFrame + 20 + 40) % 40;
					GameState.drawPart(offscreen, 0, (215 - viewHeight) / 2, world.uiSprite.parts[91], world.uiSprite.images[weatherImage], shiftedTick / 4);
				}
			}
			stage = 210;
			// Highlight the cells where the selected furniture can be placed
			if (mode == 1 || mode == 3 || mode == 4)
			{
				offscreen.setBlend(1, 160, 85);
				for (int row = 0; row < floor.cells.length; row++)
				{
					for (int column = 0; column < floor.cells[row].length; column++)
					{
						Cell cell = floor.cells[row][column];
						if (cell != null && cell.direction != 2 && cell.kind != 16
								&& (cell.fixture == null || !cell.fixture.locked && cell.direction <= 2 && cell.level <= 9) && cell != world.cursorCell && cell.head == null)
						{
							int partIndex = 38;
							if (cell.children.size() > 0)
							{
								partIndex = 39;
							}
							world.uiSprite.parts[partIndex].draw(offscreen, cell.x, cell.y, world.uiSprite.images, cell.direction);
						}
					}
				}
				offscreen.setBlend(0, 255, 0);
			}
			if ((mode == 1 || mode == 3 || mode == 4) && world.cursorCell != null)
			{
				Cell selected = world.cursorCell;
				int partIndex = selected.children.size() > 0 ? 37 : 36;
				offscreen.setBlend(1, 160, 85);
				SpritePart part = world.uiSprite.parts[partIndex];
				float x = selected.x;
				float y = selected.y;
				Image[] images = world.uiSprite.images;
				int frameBase = selected.direction * 2;
				part.draw(offscreen, x, y, images, blinkCounter / 8 % 2 + frameBase);
				offscreen.setBlend(0, 255, 0);
				if (selected.direction == 0)
				{
					world.uiSprite.parts[26].draw(offscreen, selected.x + 30 + 10, selected.y - 25, world.uiSprite.images, blinkCounter / 8 % 2);
				}
				else
				{
					world.uiSprite.parts[26].draw(offscreen, selected.x + 30, selected.y - 25, world.uiSprite.images, blinkCounter / 8 % 2);
				}
			}
			stage = 220;
			offscreen.setTranslate(0, 0);
			// Progress rows of the occupied rooms
			if (mode != 1 && mode != 3 && mode != 4)
			{
				int row = 0;
				for (int index = 0; index < world.floorRooms[world.currentFloor].size(); index++)
				{
					Cell room = (Cell) world.floorRooms[world.currentFloor].elementAt(index);
					if (room.room.index == world.currentFloor)
					{
						int size = room.occupants.size();
						if (size > 0)
						{
							int totalScore;
							if (size >= 2)
							{
								totalScore = 0;
								for (int occupant = 0; occupant < room.occupants.size(); occupant++)
								{
									totalScore = ((Unit) room.occupants.elementAt(occupant)).profile.getScore() + totalScore;
								}
							}
							else
							{
								totalScore = 0;
							}
							if (room.kind == 6)
							{
								int rowY = row * 16 + 25;
								if (world.state.values[1] == 1)
								{
									offscreen.setBlend(1, 192, 63);
								}
								world.uiSprite.parts[33].draw(offscreen, 120.0F, rowY, world.uiSprite.images, 0);
								if (world.state.values[1] == 1)
								{
									offscreen.setBlend(0, 255, 0);
								}
								int stepValue = room.step == 1 ? 1 : room.stepCount;
								int cycle = (int) (Unit.baseInterval / room.speed);
								int position = (room.animFrame - 1) % cycle;
								if (position < 0)
								{
									position = 0;
								}
								int gaugeFrame = position * 3;
								if (gaugeFrame > cycle - 1)
								{
									gaugeFrame = cycle - 1;
								}
								int offsetY = gaugeFrame <= cycle / 3 ? -1 : 0;
								if (room.step == room.stepCount)
								{
									gaugeFrame = cycle - 1;
									offsetY = 0;
								}
								world.drawGauge(offscreen, world.textSprite, 1, stepValue, room.step, 150, offsetY + rowY + 3, 4, gaugeFrame, cycle - 1);
								world.textSprite.parts[24].draw(offscreen, 151.0F, rowY + 2, world.textSprite.images, 0);
								if (room.elapsed == room.duration)
								{
									gaugeFrame = cycle - 1;
								}
								if (gaugeFrame < (cycle - 1) / 2)
								{
									Sprite textSprite = world.textSprite;
									long duration = room.duration;
									long elapsed = room.elapsed;
									cycle--;
									world.drawTimeGauge(offscreen, textSprite, 8, Integer.MAX_VALUE, duration, elapsed, 25, 236, rowY + 3, 4, 0, cycle, true);
								}
								else
								{
									Sprite textSprite = world.textSprite;
									long duration = room.duration;
									long elapsed = room.elapsed;
									cycle--;
									world.drawTimeGauge(offscreen, textSprite, 8, Integer.MAX_VALUE, duration, elapsed, 25, 236, rowY + 3, 4, gaugeFrame, cycle, true);
								}
								if (totalScore >= 1700)
								{
									world.uiSprite.parts[129].draw(offscreen, 87.0F, rowY + 1 + blinkCounter / 8 % 2, world.uiSprite.images, 0);
								}
								Unit first = room.getFirstOccupant();
								if (first.follower != null)
								{
									first.follower.profile.drawFace(offscreen, 116, rowY + 2);
								}
								first.profile.drawFace(offscreen, 128, rowY + 2);
								row++;
							}
						}
					}
				}
			}
			graphicsPool.release(offscreen);
			g.setTranslate(0, 0);
			viewWidth = Screen.getWidth();
			viewHeight = Screen.getHeight();
			int slideOffset = 0;
			if (floorSwipe == 0)
			{
				slideOffset = 2;
			}
			else if (floorSwipe == 1)
			{
				slideOffset = -2;
			}
			g.save();
			g.clipRect(0.0F, 25.0F, viewWidth, viewHeight);
			slideOffset += 25;
			g.drawImage(background, 0.0F, slideOffset, viewWidth, viewHeight, 0, 25, viewWidth, viewHeight);
			if (floorSwipe == 0)
			{
				world.uiSprite.parts[131].draw(g, 0.0F, -75.0F, world.uiSprite.images, 1);
			}
			else if (floorSwipe == 1)
			{
				world.uiSprite.parts[131].draw(g, 0.0F, viewHeight + 100, world.uiSprite.images, 0);
			}
			if (mode == 0)
			{
				if (slideY > 0)
				{
					short[] frameRect = world.uiSprite.parts[131].getFrameData(0);
					world.uiSprite.parts[131].draw(g, 0.0F, 25 - frameRect[3] + slideY, world.uiSprite.images, 1);
				}
				else if (slideY < 0)
				{
					short[] frameRect = world.uiSprite.parts[131].getFrameData(1);
					SpritePart part = world.uiSprite.parts[131];
					int height = viewHeight;
					part.draw(g, 0.0F, frameRect[3] + height + slideY, world.uiSprite.images, 0);
				}
			}
			viewWidth = savedWidth;
			viewHeight = savedHeight;
			stage = 230;
			world.uiSprite.parts[57].draw(g, 0.0F, 25.0F, world.uiSprite.images, 0);
			GameState.drawNumber(g, world.textSprite, 39, Integer.MAX_VALUE, world.getMoney(), Integer.MAX_VALUE, 53, 29, 4);
			stage = 240;
			stage = 250;
			if (!world.tutorialMode)
			{
				world.uiSprite.parts[27].draw(g, viewWidth - 52, 25.0F, world.uiSprite.images, 0);
				Widgets.drawWidget(g, 2, viewWidth - 52, 25, 52, 24, 1, null);
			}
			stage = 260;
			if (mode == 1)
			{
				if (keyRepeatTicks <= 0)
				{
					world.drawHelp(g, 0, Screen.getHeight() - 22, world.helpTexts[0]);
				}
				else if (world.cursorCell != null && world.cursorCell.kind != 16 && world.currentHelp.textId != Integer.MAX_VALUE)
				{
					world.drawHelp(g, 0, Screen.getHeight() - 22, world.currentHelp);
				}
			}
			else if (mode == 3)
			{
				world.drawHelp(g, 0, Screen.getHeight() - 22, world.helpTexts[14]);
			}
			else if (mode == 4)
			{
				world.drawHelp(g, 0, Screen.getHeight() - 22, world.helpTexts[15]);
			}
			g.clipRect(0.0F, 25.0F, viewWidth, viewHeight);
			// Floor banner sliding in
			if (engine.getCurrentForm() == this && bannerTimer >= 0)
			{
				int bannerY;
				if (100 - bannerTimer < 82)
				{
					bannerY = 25;
				}
				else
				{
					bannerY = 25 - (18 - bannerTimer) * 1;
				}
				world.uiSprite.parts[29].draw(g, 0.0F, bannerY, world.uiSprite.images, 0);
				if (world.currentFloor == 0)
				{
					GameState.drawNumber(g, world.textSprite, 23, 20, 1L, 21, 30, bannerY + 2, 4);
				}
				else
				{
					GameState.drawNumber(g, world.textSprite, 23, Integer.MAX_VALUE, world.currentFloor, 21, 30, bannerY + 2, 4);
				}
				int count = world.activeCounts[world.currentFloor];
				GameState.drawNumber(g, world.textSprite, 8, Integer.MAX_VALUE, count, 22, 60, bannerY + 5, 4);
			}
			g.restore();
			stage = 270;
			g.setTranslate(translateX, translateY);
			viewWidth = savedWidth;
			viewHeight = savedHeight;
			g.restore();
			stage = 280;
		}
		ScoreFormBase current = (ScoreFormBase) engine.getCurrentForm();
		int showPanels;
		if (current instanceof ShopScreen)
		{
			switch (((ShopScreen) current).kind)
			{
				case 3:
				case 4:
				case 9:
				case 23:
				case 58:
				case 66:
					showPanels = 0;
					break;
				default:
					showPanels = 1;
					break;
			}
		}
		else
		{
			showPanels = 1;
		}
		if (mode == 2 || previousMode == 2 || nextMode == 2)
		{
			stage = 1000;
			int baseX = slideX;
			int fromX = previousMode == 2 ? slideX - viewWidth + 1 : baseX;
			int panelX = nextMode == 2 ? slideX + viewWidth - 1 : fromX;
			int savedWidth = viewWidth;
			int savedHeight = viewHeight;
			viewWidth = Screen.getWidth();
			viewHeight = Screen.getHeight() - 25;
			int translateX = g.getTranslateX();
			int translateY = g.getTranslateY();
			g.setTranslate(panelX, 0);
			drawProductList(g);
			g.setTranslate(translateX, translateY);
			viewWidth = savedWidth;
			viewHeight = savedHeight;
		}
		if (mode == 5 || previousMode == 5 || nextMode == 5)
		{
			stage = 1300;
			int baseX = slideX;
			int fromX = previousMode == 5 ? slideX - viewWidth + 1 : baseX;
			int panelX = nextMode == 5 ? slideX + viewWidth : fromX;
			int savedWidth = viewWidth;
			int savedHeight = viewHeight;
			viewWidth = Screen.getWidth();
			viewHeight = Screen.getHeight();
			int translateX = g.getTranslateX();
			int translateY = g.getTranslateY();
			g.setTranslate(panelX, 0);
			drawGuestPanel(g);
			g.setTranslate(translateX, translateY);
			viewWidth = savedWidth;
			viewHeight = savedHeight;
			stage = 1310;
			drawSelector(g, 2, this.selectorTicks);
			stage = 1320;
			stage = 1330;
		}
		int panelHeight;
		if (showPanels == 1 && (mode == 0 || previousMode == 0 || nextMode == 0))
		{
			int translateX = g.getTranslateX();
			int translateY = g.getTranslateY();
			int savedWidth = viewWidth;
			int savedHeight = viewHeight;
			viewWidth = getScaledWidth();
			viewHeight = Screen.getHeight() - 240;
			int panelX = slideX;
			if (previousMode == 0)
			{
				panelX = slideX - viewWidth;
			}
			if (nextMode == 0)
			{
				panelX = slideX + viewWidth;
			}
			Notice notice = null;
			int bannerShift = 0;
			if (world.state.values[53] != -1)
			{
				if (world.state.values[53] != -1)
				{
					notice = world.notices[world.state.values[53]];
					int slide = notice.banner.slide;
					if (notice.banner.anchor != 9)
					{
						if (notice.banner.anchor == 0)
						{
							bannerShift = -slide * 2;
						}
						else if (notice.banner.anchor == 8)
						{
							bannerShift = slide * 2 - 24;
						}
						else
						{
							notice = null;
						}
					}
					else
					{
						notice = null;
					}
				}
				if (notice != null)
				{
					g.setTranslate(panelX, Screen.getHeight() - (bannerShift + 240));
					drawStatsPanel(g);
					g.setTranslate(translateX, translateY);
				}
				else
				{
					bannerShift = -26;
				}
			}
			else
			{
				g.setTranslate(panelX, Screen.getHeight() - 240);
				drawStatsPanel(g);
				g.setTranslate(translateX, translateY);
				bannerShift = 0;
			}
			panelHeight = Screen.getHeight() - 50 - bannerShift;
			viewWidth = savedWidth;
			viewHeight = savedHeight;
		}
		else
		{
			panelHeight = 0;
		}
		if (mode == 0 || mode == 2 || mode == 5)
		{
			stage = 1340;
			int translateX = g.getTranslateX();
			int translateY = g.getTranslateY();
			int savedWidth = viewWidth;
			int savedHeight = viewHeight;
			g.setTranslate(0, (getScaledHeight() - 215) / 2);
			int popupId = world.state.values[19];
			if (popupId != -1 && engine.getCurrentForm() == this)
			{
				drawPopup(g, popupId);
			}
			g.setTranslate(translateX, translateY);
			viewWidth = savedWidth;
			viewHeight = savedHeight;
		}
		if (showPanels == 1)
		{
			int translateX = g.getTranslateX();
			int translateY = g.getTranslateY();
			if (mode == 0 || mode == 2 || mode == 5)
			{
				g.save();
				SpritePart.clearClip();
				if (mode == 0 || previousMode == 0 || nextMode == 0)
				{
					int panelX = slideX;
					if (previousMode == 0)
					{
						panelX = slideX - viewWidth;
					}
					if (nextMode == 0)
					{
						panelX = slideX + viewWidth;
					}
					g.setTranslate(0, 0);
					int bannerY = Screen.getHeight() - 50;
					Notice notice = null;
					if (world.state.values[53] != -1)
					{
						notice = world.notices[world.state.values[53]];
						if (notice.banner.anchor != 9)
						{
							int bottom = Screen.getHeight() - 24;
							int slide = notice.banner.slide;
							if (notice.banner.anchor == 0)
							{
								bannerY = bottom + (24 - slide * 2);
							}
							else
							{
								bannerY = notice.banner.anchor == 8 ? bottom + slide * 2 : bottom;
							}
						}
						else
						{
							notice = null;
						}
					}
					if (engine.getCurrentForm() == this)
					{
						drawSelector(g, 1, this.selectorTicks);
					}
					g.clipRect(panelX, 0.0F, viewWidth, panelHeight);
					world.drawPanel(g, panelX, panelHeight);
					g.restore();
					if (notice != null)
					{
						notice.banner.draw(g, panelX, bannerY, notice.banner.slide);
					}
				}
				if (mode == 2 || previousMode == 2 || nextMode == 2)
				{
					int panelX = slideX;
					if (previousMode == 2)
					{
						panelX = slideX - viewWidth;
					}
					if (nextMode == 2)
					{
						panelX = slideX + viewWidth;
					}
					g.setTranslate(0, 0);
					int panelBottom = Screen.getHeight() - 50;
					g.clipRect(panelX, 0.0F, viewWidth, panelBottom);
					world.drawPanel(g, panelX, panelBottom);
					g.restore();
				}
				if (mode == 5 || previousMode == 5 || nextMode == 5)
				{
					int panelX = slideX;
					if (previousMode == 5)
					{
						panelX = slideX - viewWidth;
					}
					if (nextMode == 5)
					{
						panelX = slideX + viewWidth;
					}
					g.setTranslate(0, 0);
					int screenHeight = Screen.getHeight();
					g.clipRect(panelX, 0.0F, viewWidth, screenHeight);
					world.drawPanel(g, panelX, screenHeight);
					g.restore();
				}
				stage = 1350;
			}
			g.setTranslate(translateX, translateY);
		}
		if (arrowFlash > 0)
		{
			arrowFlash--;
		}
		// Scroll arrows, highlighted while arrowFlash runs
		if (arrowFlash <= 0 && mode != 1 && mode != 3 && mode != 4)
		{
			if (mode == 0 || mode == 2 || mode == 5)
			{
				int translateX = g.getTranslateX();
				int translateY = g.getTranslateY();
				g.setTranslate(0, 25);
				if (mode == 0)
				{
					Widgets.drawArrow(g, 26, 0, getScaledHeight() / 2, world.uiSprite.parts[132], 3, 16, Style.get(1));
					Widgets.drawArrow(g, 26, getScaledWidth(), getScaledHeight() / 2, world.uiSprite.parts[132], 1, 18, Style.get(1));
				}
				else
				{
					Widgets.drawArrow(g, 26, 0, getScaledHeight() / 2, world.uiSprite.parts[132], 3, 16, Style.get(1));
					Widgets.drawArrow(g, 26, getScaledWidth(), getScaledHeight() / 2, world.uiSprite.parts[132], 1, 18, Style.get(1));
				}
				if (mode == 0)
				{
					if (!isNextLocked(world.currentFloor))
					{
						Widgets.drawArrow(g, 26, getScaledWidth() / 2, 0, world.uiSprite.parts[132], 0, 17);
					}
					if (!isPreviousLocked(world.currentFloor))
					{
						Widgets.drawArrow(g, 26, getScaledWidth() / 2, getScaledHeight(), world.uiSprite.parts[132], 2, 19);
					}
				}
				g.setTranslate(translateX, translateY);
			}
		}
		else
		{
			int translateX = g.getTranslateX();
			int translateY = g.getTranslateY();
			g.setTranslate(0, 25);
			if (mode == 0 || mode == 2 || mode == 5)
			{
				Widgets.drawArrow(g, 25, 0, getScaledHeight() / 2, world.uiSprite.parts[132], 3, 16, Style.get(1));
				Widgets.drawArrow(g, 25, getScaledWidth(), getScaledHeight() / 2, world.uiSprite.parts[132], 1, 18, Style.get(1));
			}
			if (mode == 0 || mode == 1 || mode == 3 || mode == 4)
			{
				if (!isNextLocked(world.currentFloor))
				{
					Widgets.drawArrow(g, 25, getScaledWidth() / 2, 0, world.uiSprite.parts[132], 0, 17);
				}
				if (!isPreviousLocked(world.currentFloor))
				{
					Widgets.drawArrow(g, 25, getScaledWidth() / 2, getScaledHeight(), world.uiSprite.parts[132], 2, 19);
				}
			}
			g.setTranslate(translateX, translateY);
		}
	}
}
