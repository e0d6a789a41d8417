package app.shop;

import app.game.GameState;
import java.util.Random;
import java.util.Vector;
import kairo.android.ui.ButtonGroup;
import kairo.android.ui.KeyInput;
import kairo.android.ui.Sprite;
import app.model.Customer2;
import app.model.Fixture;
import app.model.Player;
import app.unit.Cell;
import app.unit.Room;
import app.unit.Unit;

/**
 * Main play screen. The code shown spawns customer units, moves the selection between grid cells,
 * switches modes on horizontal swipes and swaps the contents of two cells.
 */
public final class GameScreen extends ScoreFormBase {
    public static int originX;
    public static int originY;
    private static final int[][] LEVEL_HINTS = {{7, 8}, {14, 3}, {17, 3}, {14, 3}, {14, 3}, {0, 3}, {0, 0}, {0, 0}};
    public static int panelWidth = 240;
    public static int viewHeight = 215;
    private int lastTouchX;
    private int lastTouchY;
    private ShopScreen accountButton;
    private ShopScreen skillButton;
    private int touchStartX;
    private int idleTicks;
    private Vector pendingList;
    private int idleFrames;
    private int seedIndex;
    private ButtonGroup storeButtons;
    private Sprite sprite;
    private boolean paused;
    private boolean flashing;
    private int bounceTimer;
    private int shakeAngle;
    private int clickSeq;
    private Cell selectedTile;
    private int pendingLeft;
    private int pendingRight;
    private int queueShift;
    private int beamX;
    private int foodCost;
    public int mode;
    public Vector customers;
    public int storeId;
    public int speed;
    public int roomWord;
    public long elapsedTime;
    public int deliveryQueue;
    private boolean seated;
    private int cashX;
    private int cashY;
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
    private int dragFlags = 0;
    private int showId = -1;
    private int[] lastTouchTime = new int[2];
    private Vector movingCells = new Vector<>();
    private int[] touchPoint = new int[2];
    private int dragMode = 0;
    private int serveRetry = -1;
    private int throwAnim = -1;
    private GameState world = GameState.getInstance();
    private KeyInput keys = KeyInput.getInstance();
    private ControlList assets = ControlList.getInstance();

    public GameScreen() {
        super(2);
    }

    /**
     * Spawns a unit for one eligible customer and puts it on cell, sometimes with a companion
     * unit. Returns null when there are no customers or none passes the checks.
     */
    private Unit spawnUnit(Cell cell) {
        Unit unit = null;
        int customerCount = this.world.customers.size();
        if (customerCount != 0) {
            // The draw is skewed toward low indices: r in [0, n*n) maps to r*r / n^3, which is
            // always below n. For n = 4, index 0 gets 8 of 16 draws, index 1 gets 4, and indices 2
            // and 3 get 2 each.
            int randomValue = Math.abs(this.random.nextInt()) % (customerCount * customerCount);
            float scaledValue = 1.0F / (float) (customerCount * (customerCount * customerCount));
            int index = (int) (scaledValue * (float) (randomValue * randomValue));
            // Steps back one place so that the first pre-increment in the loop lands on the drawn
            // index itself.
            index = (index - 1 + this.world.customers.size()) % this.world.customers.size();

            // Tries each customer at most once, wrapping past the end. The first one that passes
            // every check is spawned and the loop stops.
            for (int i = 0; i < this.world.customers.size(); ++i) {
                ++index;
                index = (index + this.world.customers.size()) % this.world.customers.size();
                Customer2 customer = (Customer2) this.world.customers.elementAt(index);
                if (customer.active
                        && customer.requests.size() != 0
                        && this.world.indexMap[customer.category] >= customer.requiredLevel
                        && customer.starCount < customer.maxStarCount()
                        && customer.canAppear(true)) {
                    customer.markAppeared();
                    unit = new Unit(customer);
                    unit.mode2 = 0;
                    unit.setState(2);
                    unit.setCell(cell);
                    this.world.units.addElement(unit);
                    this.world.registerUnit(unit);
                    int n = customer.companionIndex;
                    if (n >= 0) {
                        Customer2 bodyguard = this.world.controllers[n];
                        // the companion comes along one time in ten
                        if (bodyguard.active && GameState.randomInt(10) == 0) {
                            Unit guardUnit = new Unit(bodyguard);
                            guardUnit.mode2 = 0;
                            guardUnit.setState(2);
                            bodyguard.markAppeared();
                            // Leader and companion point at each other through comboCount and
                            // leader. The companion is added to the world without setCell.
                            unit.comboCount = guardUnit;
                            guardUnit.leader = unit;
                            this.world.units.addElement(guardUnit);
                            this.world.registerUnit(guardUnit);
                        }
                    }
                    break;
                }
            }
        }

        return unit;
    }

    // returns reachable cell based on direction
    private Cell findNeighbor(Room map, int x, int y, int dir) {
        Cell cell2 = null;
        // set when the search has to wrap around within the same row or column
        boolean flag = true;
        boolean flag2 = false;
        if (dir == 2) {
            boolean wrapColumn;
            // Decides whether the current unit has any qualifying cell below it in its own column.
            // With no current unit, the search moves on to the next column instead of wrapping.
            if (this.world.currentUnit != null) {
                int column = this.world.currentUnit.translateX;
                int row = this.world.currentUnit.translateY + 1;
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
            // First choice: the nearest qualifying cell below y in the same column.
            for (int row = y + 1; row < map.cells.length; row++) {
                if (map.cells[row][x].state != 2 && map.cells[row][x].flags != 16 && isCellFree(map, x, row)) {
                    cell2 = map.cells[row][x];
                    if (cell2.linked != null)
                        cell2 = cell2.linked;
                    break;
                }
            }
            if (cell2 != null)
                return cell2;
            if (!wrapColumn) {
                // Second choice: the next column to the right, wrapping to column 0, searched
                // below row y.
                int column = (x + 1 + map.cells[y].length) % map.cells[y].length;
                for (int row = y + 1; row < map.cells.length; row++) {
                    if (map.cells[row][column].state != 2 && map.cells[row][column].flags != 16 && isCellFree(map, column, row)) {
                        cell2 = map.cells[row][column];
                        if (cell2.linked != null)
                            cell2 = cell2.linked;
                        break;
                    }
                }
            } else {
                // Second choice: the same column again from the top, skipping the start row.
                for (int row = 0; row < map.cells.length; row++) {
                    if (map.cells[row][x].state != 2 && map.cells[row][x].flags != 16 && isCellFree(map, x, row) && row != y) {
                        cell2 = map.cells[row][x];
                        if (cell2.linked != null)
                            cell2 = cell2.linked;
                        break;
                    }
                }
            }
            if (cell2 == null) {
                int column = x;
                int row = y;
                // Last resort: scans down column by column to the right. When a column runs off
                // the bottom, the scan moves to the next column at row 0, because row-- undoes the
                // reset before the next row++. It gives up and returns null when the column comes
                // back to x.
                while (true) {
                    row++;
                    if (row >= map.cells.length) {
                        row = 0;
                    } else if (map.cells[row][column].state != 2 && map.cells[row][column].flags != 16 && isCellFree(map, column, row)) {
                        cell2 = map.cells[row][column];
                        if (cell2.linked != null)
                            cell2 = cell2.linked;
                    } else {
                        continue;
                    }
                    if (cell2 != null)
                        return cell2;
                    column++;
                    if (column >= map.cells[row].length)
                        column = 0;
                    row--;
                    if (column == x)
                        return cell2;
                }
            }
            return cell2;
        }
        if (dir == 0) {
            // Mirror of the downward case. flag2 stays false without a current unit, so the search
            // then tries the column to the left.
            if (this.world.currentUnit != null) {
                int column = this.world.currentUnit.translateX;
                int row = this.world.currentUnit.translateY - 1;
                while (true) {
                    if (row < 0) {
                        flag2 = true;
                        break;
                    }
                    if (map.cells[row][column].state != 2 && map.cells[row][column].flags != 16 && isCellFree(map, column, row)) {
                        break;
                    }
                    row--;
                }
            }
            for (int row = y - 1; row >= 0; row--) {
                if (map.cells[row][x].state != 2 && map.cells[row][x].flags != 16 && isCellFree(map, x, row)) {
                    cell2 = map.cells[row][x];
                    if (cell2.linked != null)
                        cell2 = cell2.linked;
                    break;
                }
            }
            if (cell2 == null) {
                if (!flag2) {
                    // Previous column, wrapping to the last one, searched above row y.
                    int column = (x - 1 + map.cells[y].length) % map.cells[y].length;
                    for (int row = y - 1; row >= 0; row--) {
                        if (map.cells[row][column].state != 2 && map.cells[row][column].flags != 16 && isCellFree(map, column, row)) {
                            cell2 = map.cells[row][column];
                            if (cell2.linked != null)
                                cell2 = cell2.linked;
                            break;
                        }
                    }
                } else {
                    for (int row = map.cells.length - 1; row >= 0; row--) {
                        if (map.cells[row][x].state != 2 && map.cells[row][x].flags != 16 && isCellFree(map, x, row) && row != y) {
                            cell2 = map.cells[row][x];
                            if (cell2.linked != null)
                                cell2 = cell2.linked;
                            break;
                        }
                    }
                }
                if (cell2 == null) {
                    int column = x;
                    int row = y;
                    // Scans upward column by column to the left. Each new column starts from the
                    // bottom row, because row++ restores the length before the next row--. The
                    // scan stops once the column returns to x.
                    while (true) {
                        row--;
                        if (row < 0) {
                            row = map.cells.length - 1;
                        } else if (map.cells[row][column].state != 2 && map.cells[row][column].flags != 16 && isCellFree(map, column, row)) {
                            cell2 = map.cells[row][column];
                            if (cell2.linked != null)
                                cell2 = cell2.linked;
                        } else {
                            continue;
                        }
                        if (cell2 != null)
                            return cell2;
                        column--;
                        if (column < 0)
                            column = map.cells[row].length - 1;
                        row++;
                        if (column == x)
                            break;
                    }
                    return cell2;
                }
            }
            return cell2;
        }
        if (dir == 1) {
            // flag keeps its initial true only when a current unit exists and has no qualifying
            // cell to its right in its row.
            if (this.world.currentUnit != null) {
                int row = this.world.currentUnit.translateY;
                for (int column = this.world.currentUnit.translateX + 1; column < map.cells[row].length; column++) {
                    if (map.cells[row][column].state != 2 && map.cells[row][column].flags != 16 && isCellFree(map, column, row)) {
                        flag = false;
                        break;
                    }
                }
            } else {
                flag = false;
            }
            for (int column = x + 1; column < map.cells[y].length; column++) {
                if (map.cells[y][column].state != 2 && map.cells[y][column].flags != 16 && isCellFree(map, column, y)) {
                    cell2 = map.cells[y][column];
                    if (cell2.linked != null)
                        cell2 = cell2.linked;
                    break;
                }
            }
            if (cell2 != null)
                return cell2;
            if (!flag) {
                // Next row down, wrapping to row 0, searched to the right of column x.
                int row = (y + 1 + map.cells.length) % map.cells.length;
                for (int column = x + 1; column < map.cells[row].length; column++) {
                    if (map.cells[row][column].state != 2 && map.cells[row][column].flags != 16 && isCellFree(map, column, row)) {
                        cell2 = map.cells[row][column];
                        if (cell2.linked != null)
                            cell2 = cell2.linked;
                        break;
                    }
                }
            } else {
                for (int column = 0; column < map.cells[y].length; column++) {
                    if (map.cells[y][column].state != 2 && map.cells[y][column].flags != 16 && isCellFree(map, column, y) && column != x) {
                        cell2 = map.cells[y][column];
                        if (cell2.linked != null)
                            cell2 = cell2.linked;
                        break;
                    }
                }
            }
            if (cell2 == null) {
                int row = y;
                int column = x;
                // Scans rows left to right, starting after x in row y. Setting column to -1 makes
                // the next row start at column 0. The scan stops when it gets back to row y
                // without checking that row again.
                while (true) {
                    column++;
                    if (column < map.cells[row].length) {
                        if (map.cells[row][column].state != 2 && map.cells[row][column].flags != 16 && isCellFree(map, column, row)) {
                            cell2 = map.cells[row][column];
                            if (cell2.linked != null)
                                cell2 = cell2.linked;
                        } else {
                            continue;
                        }
                    }
                    if (cell2 != null)
                        return cell2;
                    row++;
                    if (row >= map.cells.length)
                        row = 0;
                    column = -1;
                    if (row == y)
                        break;
                }
                return cell2;
            }
            return cell2;
        }
        if (dir == 3) {
            // Same rule as above for the leftward direction. flag2 is set when nothing qualifies
            // to the left of the current unit.
            if (this.world.currentUnit != null) {
                int row = this.world.currentUnit.translateY;
                int column = this.world.currentUnit.translateX - 1;
                while (true) {
                    if (column < 0) {
                        flag2 = true;
                        break;
                    }
                    if (map.cells[row][column].state != 2 && map.cells[row][column].flags != 16 && isCellFree(map, column, row)) {
                        break;
                    }
                    column--;
                }
            }
            for (int column = x - 1; column >= 0; column--) {
                if (map.cells[y][column].state != 2 && map.cells[y][column].flags != 16 && isCellFree(map, column, y)) {
                    cell2 = map.cells[y][column];
                    if (cell2.linked != null)
                        cell2 = cell2.linked;
                    break;
                }
            }
            if (cell2 == null) {
                if (!flag2) {
                    // Row above, wrapping to the last row, searched to the left of column x.
                    int row = (y - 1 + map.cells.length) % map.cells.length;
                    for (int column = x - 1; column >= 0; column--) {
                        if (map.cells[row][column].state != 2 && map.cells[row][column].flags != 16 && isCellFree(map, column, row)) {
                            cell2 = map.cells[row][column];
                            if (cell2.linked != null)
                                cell2 = cell2.linked;
                            break;
                        }
                    }
                } else {
                    for (int column = map.cells[y].length - 1; column >= 0; column--) {
                        if (map.cells[y][column].state != 2 && map.cells[y][column].flags != 16 && isCellFree(map, column, y) && column != x) {
                            cell2 = map.cells[y][column];
                            if (cell2.linked != null)
                                cell2 = cell2.linked;
                            break;
                        }
                    }
                }
                if (cell2 == null) {
                    int row = y;
                    int column = x;
                    // Scans rows right to left, moving up and wrapping to the bottom row. Setting
                    // column to the row length makes the next pre-decrement start at the last
                    // column. The scan stops back at row y.
                    while (true) {
                        if (--column >= 0) {
                            if (map.cells[row][column].state != 2 && map.cells[row][column].flags != 16 && isCellFree(map, column, row)) {
                                cell2 = map.cells[row][column];
                                if (cell2.linked != null)
                                    cell2 = cell2.linked;
                            } else {
                                continue;
                            }
                        }
                        if (cell2 != null)
                            return cell2;
                        if (--row < 0)
                            row = map.cells.length - 1;
                        column = map.cells[row].length;
                        if (row == y)
                            break;
                    }
                    return cell2;
                }
            }
            return cell2;
        }
        return null;
    }

    // handles horizontal swipe gestures, choosing the mode to switch to
    private void onSwipe(float dx) {
        // Modes 0, 2 and 5 form a ring. A left swipe goes 0→5→2→0 and a right swipe goes 0→2→5→0.
        // The target mode goes into throwAnim for a left swipe or serveRetry for a right swipe,
        // and the other field is set to -1. Entering mode 5 re-sorts the selectable units, and
        // entering mode 2 rebuilds the cell list. A dx of exactly 0 changes nothing.
        if (this.mode == 0) {
            if (dx < 0.0F) {
                this.serveRetry = -1;
                this.throwAnim = 5;
                sortSelectableUnits();
            } else if (dx > 0.0F) {
                this.serveRetry = 2;
                this.throwAnim = -1;
                buildCellList();
            }
        } else if (this.mode == 2) {
            if (dx < 0.0F) {
                this.serveRetry = -1;
                this.throwAnim = 0;
            } else if (dx > 0.0F) {
                this.serveRetry = 5;
                this.throwAnim = -1;
                sortSelectableUnits();
            }
        } else if (this.mode == 5) {
            if (dx < 0.0F) {
                this.serveRetry = -1;
                this.throwAnim = 2;
                buildCellList();
            } else if (dx > 0.0F) {
                this.serveRetry = 0;
                this.throwAnim = -1;
            }
        }
        // Keeps only the low two bits of dragMode and then sets 8 for a left swipe or 4 for a
        // right one. This runs in every mode, including modes outside the ring.
        if (dx < 0.0F) {
            this.dragFlags |= 2;
            this.dragMode &= 3;
            this.dragMode |= 8;
        } else if (dx > 0.0F) {
            this.dragFlags |= 2;
            this.dragMode &= 3;
            this.dragMode |= 4;
        }

    }

    /**
     * When cell2 has no children, cell1's content and player move onto cell2 and cell1 is left
     * empty. Otherwise the two cells trade content and players. Afterwards every controller
     * re-inserts both cells and listeners are notified.
     */
    private void swapCells(Cell cell1, Cell cell2) {
        int index = 0;
        if (cell2.children == null) {
            cell1.detach();
            cell2.detach();
            cell1.unlink();
            cell1.clearState();
            cell1.attach(cell2, true);
            cell2.refresh();
            // Read before clearOwner runs on cell1.
            Player player2 = cell1.player;
            cell1.clearOwner();
            cell1.setFixture((Fixture) null);
            cell2.player = player2;
            if (cell2.player != null)
                cell2.player.update();
        } else {
            cell1.detach();
            cell2.detach();

            cell1.unlink();
            cell2.unlink();

            cell1.clearState();
            cell2.clearState();

            // Both players are captured before either cell's owner is cleared, so each can be
            // handed to the other cell.
            Player playerA = cell1.player;
            Player playerB = cell2.player;

            // Follows the three-step swap pattern through temp: cell1 to temp, cell2 to cell1,
            // temp to cell2. Reordering these attach calls would lose one cell's content.
            Cell temp = new Cell();
            temp.content = cell1.content;
            cell1.attach(temp, false);
            cell1.clearOwner();

            cell2.attach(cell1, true);
            cell2.clearOwner();

            temp.attach(cell2, true);

            cell1.refresh();
            cell2.refresh();

            cell2.player = playerA;
            if (cell2.player != null)
                cell2.player.update();

            cell1.player = playerB;
            if (cell1.player != null)
                cell1.player.update();
        }

        // Runs for both branches, so every controller sees the new contents of both cells.
        for (; index < this.world.controllers.length; index++) {
            this.world.controllers[index].insertSorted(cell1);
            this.world.controllers[index].insertSorted(cell2);
        }

        this.world.notifyListeners(24);
    }

}
