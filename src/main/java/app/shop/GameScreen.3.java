package app.shop;

import data.Facility;
import app.game.GameState;
import java.util.Random;
import java.util.Vector;
import kairo.android.ui.Panel;
import kairo.android.ui.Surface;
import kairo.android.ui.UiManager;
import kairo.core.app.DebugFlags;
import app.unit.ArrayUtils;
import app.unit.Cell;
import app.unit.Item;
import app.unit.Room;
import app.unit.StateRecord;
import app.unit.Unit;

/**
 * Main play screen. updateFrame runs one tick. Modes 0, 2 and 5 take list input and run the full
 * simulation; modes 1, 3 and 4 move a cell cursor and hold placed cells and moving units still.
 */
public final class GameScreen extends ScoreFormBase {

    // Last frame step reached by updateFrame.
    public static int frameStep;
    /**
     * Overwritten as each stage is entered, so if an exception escapes it holds the last stage
     * reached.
     */
    public static int stepId;

    private static final int[][] DIMENSIONS = {
            {7, 8},
            {14, 3},
            {17, 3},
            {14, 3},
            {14, 3},
            {0, 3},
            {0, 0},
            {0, 0}
    };

    public static int viewHeight = 215;

    private int keyRepeatTicks;
    private int keyRepeatCount;
    private Message currentCell;
    private Message backButton;
    private int animTick3;
    private Vector pendingResults;
    private int idleFrames;
    private Panel occupiedCells;
    private Surface focusedItem;
    private boolean dirty;
    private boolean dayChanged;
    private int lastDirection;
    private int dragFlags;
    private int flingState;
    private int maxRow;
    private int maxSize;
    private int cachedValue;
    private int comboCount;
    public int mode;
    public Vector cellList;
    public int elapsedTime;
    public int bestScore;
    public int expenses;
    public long elapsedMillis;
    public int stepCount;
    private boolean paused;
    private int idleTicks;
    private int colOffset;
    private Random random = new Random();
    private int lastIndex = -1;
    public int scrollOffset = 0;
    public int focusIndex = 0;
    private int listOffset = 0;
    private int cursorIndex = 0;
    private int listIndex = 0;
    private int lastX = 0;
    private int lastY = 0;
    private int lastItemCount = 0;
    private int lastItem = -1;
    private Vector guests = new Vector<>();
    private int countA = -1;
    private int countB = -1;
    private GameState world = GameState.getInstance();
    private UiManager keys = UiManager.getInstance();
    private Stage assets = Stage.getInstance();

    /**
     * Returns false when called with input for a screen that is not current, or when an event
     * starts; otherwise it returns true or the result of showMessage. Throws InterruptedException
     * from the pause before exiting.
     */
    private boolean updateFrame(int inputCode) throws InterruptedException {
        boolean result = true;
        frameStep = 210;

        stepId = 0;
        // lastItem times out on the frame flingState first exceeds 4.
        if (mode == 0 && lastItem != -1) {
            this.flingState++;
            if (this.flingState > 4) {
                lastItem = -1;
                onItemTimeout();
            }
        }

        stepId = 10;
        // While a message is pending and inputCode > 0, the frame returns before the clock
        // advances. With inputCode 0, type 105 posts the exit notice, sleeps 2000 ms and exits.
        // The finally clears currentCell in every case, so any other type is dropped after one
        // frame and the frame carries on.
        if (currentCell != null) {
            if (inputCode > 0) {
                return result;
            }
            try {
                if (currentCell.type == 105) {
                    UiManager.post(GameState.exitNotice);
                    Thread.sleep(2000L);
                    this.assets.exitGame();
                    return result;
                }
            } finally {
                currentCell = null;
            }
        }
        // Reached only when no pending message ended the frame early.
        world.advanceClock(world.clockStep());

        stepId = 20;
        // The modulo keeps these counters non-negative: MAX_VALUE - 1 plus 1 equals MAX_VALUE,
        // which wraps to 0 before the int could overflow.
        animTick3 = (animTick3 + 1) % Integer.MAX_VALUE;
        this.colOffset = (this.colOffset + 1) % Integer.MAX_VALUE;
        // Step 2 moves to 3 once colOffset reaches 20, about 20 frames after the reset made on
        // entering step 2.
        if (world.popupStep() == 2 && this.colOffset >= 20) {
            world.setPopupStep(3);
        }
        // MAX_VALUE is a saturation sentinel. Once the count passes 100 it is pinned there and no
        // longer incremented.
        if (this.idleTicks != Integer.MAX_VALUE) {
            this.idleTicks = (this.idleTicks + 1) % Integer.MAX_VALUE;
            if (this.idleTicks > 100) {
                this.idleTicks = Integer.MAX_VALUE;
            }
        }

        stepId = 30;
        // Whole hours since midnight; for example, 45000 seconds gives hour 12.
        int currentHour = world.secondsOfDay() / 3600;
        boolean active = false;
        // When throttled, the event-type check happens only on hours divisible by 3 (0, 3, ...,
        // 21). Between 07:00 and 20:59 a positive state.values[30] enables blinking regardless.
        // blinkFrame cycles 0 to 39.
        if (!world.throttled || world.throttled && currentHour % 3 == 0) {
            int eventType = world.currentEventType();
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

        stepId = 40;
        stepId = 50;
        // With input pending for another screen, every later step, simulation included, is skipped
        // this frame.
        if (inputCode > 0 && this.assets.currentScreen() != this) {
            result = false;
        } else {
            if (--lastIndex >= 0) {
                lastIndex--;
            }

            stepId = 60;
            if (mode == 0 || mode == 2 || mode == 5) {
                if (inputCode == 0) {
                    stepId = 70;
                    if (mode == 0) {
                        stepId = 80;
                        if (this.keys.isPressed(131072)) {
                            stepId = 90;
                            onUpKey();
                        } else if (this.keys.isPressed(524288)) {
                            stepId = 110;
                            onDownKey();
                        } else if (this.keys.isPressed(262144)) {
                            stepId = 130;
                            if (mode == 0) {
                                setMode(5);
                                refreshGuestList();
                            } else if (mode == 5) {
                                setMode(2);
                                refreshCellList();
                            } else if (mode == 2) {
                                setMode(0);
                            }
                            stepId = 140;
                        } else if (this.keys.isPressed(65536)) {
                            stepId = 150;
                            if (mode == 5) {
                                setMode(0);
                            } else if (mode == 2) {
                                setMode(5);
                            } else {
                                setMode(2);
                                refreshCellList();
                            }
                            stepId = 160;
                        } else if (this.keys.isPressed(1048576)) {
                            // Popup steps run 0, 1, 2, 3, then -1, where -1 means no popup.
                            // Reaching step 2 resets colOffset so the automatic 2-to-3 advance
                            // above restarts its 20-frame count. Mode 1 is entered only when there
                            // is no popup.
                            stepId = 170;
                            int season2 = world.popupStep();
                            if (season2 != -1) {
                                season2++;
                                if (season2 > 3) {
                                    colOffset = 0;
                                    season2 = -1;
                                }
                                if (season2 == 2) {
                                    colOffset = 0;
                                }
                                world.setPopupStep(season2);
                            } else {
                                if (world.state.values[8] == 0) {
                                    world.showTip(46);
                                }
                                setMode(1);
                            }
                            // Default cursor scan. Each row is read from the left, skipping cells
                            // in state 2. The first other cell decides that row: if it passes the
                            // test it becomes the cursor, otherwise the row is abandoned. The scan
                            // stops at the first row that yields a cursor, and if none does
                            // cursorCell stays null. Because && binds tighter than ||, the test is
                            // facility == null || (operating && no occupant && width <= 2 && col
                            // <= 9). This runs whether the popup step advanced or mode 1 was
                            // entered.
                            if (world.cursorCell == null) {
                                stepId = 800;
                                Room room = world.barracks[world.currentRoom];
                                for (int roomRow = 0; roomRow < room.cells.length; roomRow++) {
                                    int roomCol = 0;
                                    while (roomCol < room.cells[roomRow].length) {
                                        Cell property = room.cells[roomRow][roomCol];
                                        if (property.state == 2) {
                                            roomCol++;
                                            continue;
                                        }
                                        if (property.facility == null || property.facility.operating && property.occupant == null && property.width <= 2 && property.col <= 9) {
                                            world.setCursorCell(property);
                                        }
                                        break;
                                    }
                                    if (world.cursorCell != null) {
                                        break;
                                    }
                                }
                                stepId = 810;
                            }
                            stepId = 180;
                        }

                        stepId = 190;
                        // debugOverlay and debugOverlayText are flipped together, so they stay in
                        // step.
                        if (DebugFlags.debugEnabled && this.keys.isPressed(128)) {
                            DebugFlags.debugOverlay = !DebugFlags.debugOverlay;
                            DebugFlags.debugOverlayText = !DebugFlags.debugOverlayText;
                        }
                        if (DebugFlags.debugEnabled && this.keys.isPressed(256)) {
                            DebugFlags.debugPanel = !DebugFlags.debugPanel;
                        }
                        if (DebugFlags.debugEnabled && this.keys.isPressed(512)) {
                            DebugFlags.debugGrid = !DebugFlags.debugGrid;
                        }
                        if (DebugFlags.debugEnabled && this.keys.isPressed(2)) {
                            DebugFlags.debugLog = !DebugFlags.debugLog;
                        }
                        // Commands 8 and 7 end the frame before any simulation runs.
                        if (GameState.isCommand(8)) {
                            return showMessage(backButton);
                        }
                        if (GameState.isCommand(7)) {
                            return showMessage(new Message(7));
                        }
                        stepId = 200;
                    } else if (mode == 2) {
                        stepId = 210;
                        // Rows are 16 px high below 95 px of chrome. For a height of 320, (225 -
                        // 1) / 16 gives 14 rows.
                        int lineWidth = (Screen.height() - 95) % 16;
                        int rowHeight = 16;
                        int namelistHeight = (Screen.height() - 95 - lineWidth) / rowHeight;
                        // Finds the current cursor by scanning backwards and takes the entry
                        // before it. If the cursor is first or not listed, selection wraps to the
                        // last entry and the view scrolls so the last page is shown. On an empty
                        // list the cursor is cleared and the negative scrollOffset is clamped to 0
                        // below.
                        if (this.keys.isRepeating(131072) && lastItemCount == 0) {
                            Cell previousPosition = world.cursorCell;
                            Cell selectedRoom = null;
                            boolean found = false;
                            stepId = 220;
                            for (int roomNoOfSelectedRoom = cellList.size() - 1; roomNoOfSelectedRoom >= 0; roomNoOfSelectedRoom--) {
                                // Each entry is an int[] whose [0] is a room index; its cell is
                                // looked up with [2] as the first array index and [1] as the
                                // second.
                                int[] positionArray = (int[]) cellList.elementAt(roomNoOfSelectedRoom);
                                int roomIndex2 = positionArray[0];
                                int row = positionArray[1];
                                int col = positionArray[2];
                                if (found) {
                                    selectedRoom = world.barracks[roomIndex2].cells[col][row];
                                    break;
                                } else {
                                    if (world.barracks[roomIndex2].cells[col][row] == previousPosition) {
                                        found = true;
                                    }
                                }
                            }
                            if (selectedRoom != null) {
                                world.setCursorCell(selectedRoom);
                                focusIndex--;
                            } else {
                                int[] positionArray;
                                if (cellList.size() - 1 >= 0) {
                                    positionArray = (int[]) cellList.elementAt(cellList.size() - 1);
                                    selectedRoom = world.barracks[positionArray[0]].cells[positionArray[2]][positionArray[1]];
                                }
                                world.setCursorCell(selectedRoom);
                                focusIndex = indexOfCell(world.cursorCell);
                                scrollOffset = cellList.size() - namelistHeight;
                            }
                            if (focusIndex - scrollOffset < 0) {
                                scrollOffset--;
                            }
                            if (scrollOffset < 0) {
                                scrollOffset = 0;
                            }
                            stepId = 230;
                        } else if (this.keys.isRepeating(524288) && lastItemCount == 0) {
                            stepId = 240;
                            // Away from the last entry, selection moves to the entry after the
                            // cursor, or to firstListedCell() if the cursor is not in the list.
                            // From the last entry it wraps to the first and scrolls back to the
                            // top.
                            if (focusIndex != cellList.size() - 1) {
                                Cell previousPosition = world.cursorCell;
                                Cell selectedRoom = null;
                                boolean found = false;
                                for (int roomNoOfSelectedRoom = 0; roomNoOfSelectedRoom < cellList.size(); roomNoOfSelectedRoom++) {
                                    int[] positionArray = (int[]) cellList.elementAt(roomNoOfSelectedRoom);
                                    int roomIndex2 = positionArray[0];
                                    int row = positionArray[1];
                                    int col = positionArray[2];
                                    if (found) {
                                        selectedRoom = world.barracks[roomIndex2].cells[col][row];
                                        break;
                                    } else {
                                        if (world.barracks[roomIndex2].cells[col][row] == previousPosition) {
                                            found = true;
                                        }
                                    }
                                }
                                if (selectedRoom != null) {
                                    world.setCursorCell(selectedRoom);
                                    focusIndex++;
                                } else {
                                    selectedRoom = firstListedCell();
                                    world.setCursorCell(selectedRoom);
                                    focusIndex = indexOfCell(world.cursorCell);
                                }
                            } else {
                                Cell selectedRoom = firstListedCell();
                                world.setCursorCell(selectedRoom);
                                focusIndex = indexOfCell(world.cursorCell);
                                scrollOffset = 0;
                            }
                            // Keeps the focus inside the window by making it the bottom row when
                            // needed. With 14 rows and focusIndex 20, scrollOffset becomes 7 and
                            // rows 7 to 20 are shown.
                            if (scrollOffset < focusIndex - (namelistHeight - 1)) {
                                scrollOffset = focusIndex - (namelistHeight - 1);
                            }
                            if (scrollOffset < 0) {
                                scrollOffset = 0;
                            }
                            stepId = 250;
                        } else if (this.keys.isPressed(262144)) {
                            stepId = 260;
                            setMode(0);
                            // On returning to mode 0, the cursor is kept only if it lies in the
                            // current room.
                            if (world.cursorCell != null && world.currentRoom != world.cursorCell.room.index) {
                                world.setCursorCell(null);
                            }
                            stepId = 270;
                        } else if (this.keys.isPressed(65536)) {
                            stepId = 280;
                            setMode(5);
                            refreshGuestList();
                            focusIndex = 0;
                            scrollOffset = 0;
                            stepId = 290;
                        } else if (this.keys.isPressed(1048576) && lastItemCount == 0) {
                            stepId = 300;
                            int season2 = world.popupStep();
                            if (season2 != -1) {
                                season2++;
                                if (season2 > 3) {
                                    colOffset = 0;
                                    season2 = -1;
                                }
                                if (season2 == 2) {
                                    colOffset = 0;
                                }
                                world.setPopupStep(season2);
                            } else {
                                // Cells with status 16 cannot be opened. Tip 99 is shown only
                                // once, with state.values[70] as the flag.
                                if (world.cursorCell != null && world.cursorCell.status != 16) {
                                    if (world.state.values[70] == 0) {
                                        world.showTip(99);
                                        world.state.values[70] = 1;
                                    }
                                    this.currentCell = new Message(20);
                                    return showMessage(this.currentCell);
                                }
                            }
                            stepId = 310;
                        }

                        stepId = 320;
                        // The end clamp must run before the zero clamp. A list shorter than the
                        // window gives a negative offset here, which the next check lifts to 0.
                        if (scrollOffset + namelistHeight > cellList.size()) {
                            scrollOffset = cellList.size() - namelistHeight;
                        }
                        if (scrollOffset < 0) {
                            scrollOffset = 0;
                        }
                        if (GameState.isCommand(17)) {
                            if (lastItemCount == 0 && world.cursorCell != null && world.cursorCell.status != 16) {
                                return showMessage(new Message(22));
                            }
                        }
                        stepId = 330;
                        if (GameState.isCommand(3)) {
                            setMode(0);
                            if (world.cursorCell != null && world.currentRoom != world.cursorCell.room.index) {
                                world.setCursorCell(null);
                            }
                        }
                        stepId = 340;
                    } else if (mode == 5) {
                        stepId = 350;
                        // Rows are 18 px high below 70 px of chrome. For a height of 320, (250 -
                        // 16) / 18 gives 13 rows. namelistHeight must be at least 1, since it is a
                        // divisor below.
                        int lineWidth = (Screen.height() - 18 - 52) % 18;
                        int rowHeight = 18;
                        int namelistHeight = (Screen.height() - 18 - 52 - lineWidth) / rowHeight;
                        // The guest list is rebuilt every frame, so cursorIndex can now be past
                        // the end and is clamped first. On an empty list cursorIndex ends at -1
                        // with listOffset 0. On a non-empty list a negative cursor becomes 0,
                        // which keeps the elementAt(cursorIndex) below in range.
                        refreshGuestList();
                        if (cursorIndex >= guests.size()) {
                            cursorIndex = guests.size() - 1;
                            if (listOffset > guests.size() / namelistHeight) {
                                listOffset--;
                            }
                            if (cursorIndex < 0) {
                                cursorIndex = guests.size() - 1;
                                listOffset = 0;
                                if (guests.size() > namelistHeight) {
                                    listOffset = guests.size() - namelistHeight;
                                }
                            } else {
                                if (cursorIndex - listOffset < 0) {
                                    listOffset--;
                                }
                            }
                        } else if (cursorIndex < 0 && guests.size() > 0) {
                            cursorIndex = 0;
                        }
                        stepId = 360;

                        // Moving up from the first guest wraps to the last and shows the final
                        // page.
                        if (this.keys.isRepeating(131072) && lastItemCount == 0) {
                            stepId = 370;
                            cursorIndex--;
                            if (cursorIndex < 0) {
                                cursorIndex = guests.size() - 1;
                                listOffset = 0;
                                if (guests.size() > namelistHeight) {
                                    listOffset = guests.size() - namelistHeight;
                                }
                            } else {
                                if (cursorIndex - listOffset < 0) {
                                    listOffset--;
                                }
                                if (listOffset < 0) {
                                    listOffset = 0;
                                }
                            }
                            stepId = 380;
                        } else if (this.keys.isRepeating(524288) && lastItemCount == 0) {
                            stepId = 390;
                            if (guests.size() == 0) {
                                listOffset = 0;
                                cursorIndex = -1;
                            } else {
                                // Adding size before the modulo wraps the last index to 0. When
                                // the new cursor falls below the window, the offset is set so the
                                // cursor is the bottom row; with 13 rows, cursor 15 gives offset
                                // 3.
                                cursorIndex = (cursorIndex + 1 + guests.size()) % guests.size();
                                if (cursorIndex - listOffset >= namelistHeight) {
                                    listOffset = cursorIndex - (namelistHeight - 1);
                                } else {
                                    listOffset = 0;
                                }
                            }
                            stepId = 400;
                        } else if (this.keys.isPressed(262144)) {
                            stepId = 410;
                            // The guest list is emptied whenever mode 5 is left.
                            guests.removeAllElements();
                            setMode(2);
                            refreshCellList();
                            stepId = 420;
                        } else if (this.keys.isPressed(65536)) {
                            stepId = 430;
                            guests.removeAllElements();
                            setMode(0);
                            stepId = 440;
                        } else if (this.keys.isPressed(1048576) && lastItemCount == 0) {
                            stepId = 450;
                            int season2 = world.popupStep();
                            if (season2 != -1) {
                                stepId = 460;
                                season2++;
                                if (season2 > 3) {
                                    colOffset = 0;
                                    season2 = -1;
                                }
                                if (season2 == 2) {
                                    colOffset = 0;
                                }
                                world.setPopupStep(season2);
                                stepId = 470;
                            } else {
                                stepId = 480;
                                if (guests.size() > 0) {
                                    Message message = new Message(24);

                                    message.subject = ((Unit) guests.elementAt(cursorIndex)).profile;
                                    return showMessage(message);
                                }
                                stepId = 490;
                            }
                            stepId = 500;
                        }
                        stepId = 510;
                        if (GameState.isCommand(3)) {
                            guests.removeAllElements();
                            setMode(0);
                        }
                        stepId = 520;
                    }
                }
                // A value of 5 rebuilds the guest list; a value of 2 re-clamps the cell list
                // scroll with the mode 2 geometry.
                if (countA == 5 || countB == 5) {
                    refreshGuestList();
                }

                if (countA == 2 || countB == 2) {
                    int lineWidth = (Screen.height() - 95) % 16;
                    int rowHeight = 16;
                    int namelistHeight = (Screen.height() - 95 - lineWidth) / rowHeight;
                    if (scrollOffset + namelistHeight > cellList.size()) {
                        scrollOffset = cellList.size() - namelistHeight;
                    }
                    if (scrollOffset < 0) {
                        scrollOffset = 0;
                    }
                }

                stepId = 530;
                // Only the first matching event starts in a frame, and returning false skips the
                // rest of this frame's simulation. Type 2 events are checked even when already
                // done. Events with no conditions never start here.
                if (DebugFlags.eventsEnabled) {
                    stepId = 540;
                    for (int roomIndex = 0; roomIndex < world.events.length; roomIndex++) {
                        if (world.events[roomIndex] != null && (world.events[roomIndex].type == 2 ||
                                !world.isEventDone(world.events[roomIndex].id)) &&
                                world.events[roomIndex].conditions.length > 0 &&
                                world.checkConditions(world.events[roomIndex].conditions, null)) {
                            world.startEvent(world.events[roomIndex].id, world.events, null);
                            return false;
                        }
                    }
                    stepId = 550;
                }

                stepId = 560;
                // state.values[9] guards this so it fires once. Progress is saved before the
                // notice and message are shown.
                if (world.state.values[9] == 0 && world.state.values[4] >= 15 && world.state.values[5] >= 3) {
                    world.state.values[9] = 1;
                    world.achievements.values[12] = 1;
                    world.saveProgress();
                    world.postNotice(101, world.state.texts[0] + "\t16", null);
                    return showMessage(new Message(10));
                }

                stepId = 570;
                // Only the head result is handled per frame. Type 1 shows a message and type 0
                // posts a notice; any other type is left at the head.
                if (this.pendingResults.size() > 0) {
                    int[] vLastResult;
                    if (this.pendingResults.size() == 0) {
                        vLastResult = null;
                    } else {
                        vLastResult = (int[]) this.pendingResults.firstElement();
                    }
                    int resultType = vLastResult[0];
                    if (resultType == 1) {
                        showMessage(Message.fromResult(vLastResult[1]));
                        this.pendingResults.removeElementAt(0);
                    } else if (resultType == 0) {
                        world.postNotice(vLastResult[1], world.state.texts[0], null);
                        this.pendingResults.removeElementAt(0);
                    }
                }
                stepId = 580;
                // Removing an entry shifts the later ones down by one, so i and the loop bound are
                // both stepped back to revisit the same index. For example, removing index 2 of 5
                // moves the old index 3 to 2 and leaves 4 entries. A record with triggerHour set
                // waits until that hour, then clears it to -1 and starts counting delay in that
                // same frame. state.values[16] is set to the record's variant before spawn is
                // called.
                int timeMinutes = world.scheduled.size();
                for (int i = 0; i < timeMinutes; i++) {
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
                        timeMinutes--;
                    }
                }

                stepId = 590;
                stepId = 600;
                // All per-frame totals and maxima are accumulated with += or compared against
                // below, so they must be zeroed first. Maxima starting at 0 means negative stats
                // never become a maximum.
                Item.frameTotal = 0;
                Unit.frameTotal = 0;
                world.totalHumanAttack = 0;
                world.totalHumanDefense = 0;
                world.totalAnimalAttack = 0;
                world.totalAnimalDefense = 0;
                world.maxHumanAttack = 0;
                world.maxHumanDefense = 0;
                world.maxAnimalAttack = 0;
                world.maxAnimalDefense = 0;
                // The previous total is kept for the per-unit comparison after the loop.
                int previousIncome = world.totalIncome;
                world.totalIncome = 0;
                stepId = 610;
                for (int i = 0; i < world.categoryTotals.length; ++i) {
                    world.categoryTotals[i] = 0;
                }
                stepId = 620;
                for (int i = 0; i < world.roomCategoryTotals.length; ++i)
                    for (int j = 0; j < world.roomCategoryTotals[i].length; ++j)
                        world.roomCategoryTotals[i][j] = 0;

                stepId = 630;
                DebugFlags.frameCounter = 0L;
                DebugFlags.frameCounterTotal = 0L;

                for (int i = 0; i < world.frameFlags.length; i++) {
                    world.frameFlags[i] = false;
                }
                world.soundSourceTotal = 0;
                int uUnit = 0;
                // Every placed cell is updated before its values are read. Only operating
                // facilities add to the stat totals, income and categories. Only ready cells with
                // itemType 0 and a status other than 16 add to the sound total.
                for (int i = 0; i < world.placedCells.size(); i++) {
                    Cell property = (Cell) world.placedCells.elementAt(i);
                    property.update();
                    if (property.facility != null) {
                        if (property.facility.itemType == 0 && property.isReady() && property.status != 16) {
                            world.soundSourceTotal += property.soundLevel;
                        }
                        if (property.facility.operating) {
                            int uHumanAttack = property.humanAttack();
                            int uHumanDef = property.humanDefense();
                            int uAnimalAttack = property.animalAttack();
                            int uAnimalDef = property.animalDefense();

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

                            world.totalIncome += property.income(true);

                            for (int j = 0; j < world.categoryTotals.length; ++j) {
                                int roomRobbery = property.categoryValue(j);

                                world.roomCategoryTotals[property.room.index][j] += roomRobbery;
                                world.categoryTotals[j] += roomRobbery;
                            }
                            uUnit++;
                        }
                    }
                }

                // Compares the average per operating unit from the previous frame with this
                // frame's average, using integer division. For example, 600 over 3 units is 200
                // and 700 over 4 is 175, which gives applyDecrease(25). With no operating units
                // now, the whole previous average is applied as a decrease. activeUnitCount is
                // stored afterwards as next frame's divisor; a zero divisor is skipped or treated
                // as 0.
                if (uUnit == 0) {
                    if (world.activeUnitCount != 0) {
                        world.applyDecrease(previousIncome / world.activeUnitCount);
                    }
                } else {
                    int oncome_u = (world.activeUnitCount != 0 ? previousIncome / world.activeUnitCount : 0);
                    int income = (uUnit != 0 ? world.totalIncome / uUnit : 0);
                    if (oncome_u > income) {
                        world.applyDecrease(oncome_u - income);
                    } else {
                        world.applyIncrease(income - oncome_u);
                    }
                }
                world.activeUnitCount = uUnit;

                stepId = 640;
                // fadeTo == MAX_VALUE marks sound 10 as started here. The first frame with a sound
                // source while it plays sets fades of 74 to 80, which also clears the marker so
                // this runs once.
                boolean hmusicplaying = world.isPlaying(world.sounds[10]);
                if (world.soundSourceTotal == 0) {
                    if (!hmusicplaying) {
                        world.sounds[10].fadeTo = Integer.MAX_VALUE;
                        world.playSound(world.sounds[10]);
                    }
                } else {
                    if (hmusicplaying && world.sounds[10].fadeTo == Integer.MAX_VALUE) {
                        world.sounds[10].fadeFrom = 74;
                        world.sounds[10].fadeTo = 80;
                    }
                }

                stepId = 650;
                if (world.ambience != null) world.ambience.update();

                stepId = 660;
                for (int i = 0; i < world.ambientObjects.length; i++) {
                    world.ambientObjects[i].update();
                }

                stepId = 670;
                for (int i = 0; i < world.gridObjects.length; i++) {
                    for (int j = 0; j < world.gridObjects[i].length; j++) {
                        world.gridObjects[i][j].update();
                    }
                }

                stepId = 680;
                world.maxStrength = 0;
                world.maxSpeed = 0;
                world.maxService = 0;
                world.maxStamina = 0;
                for (int i = 0; i < world.staffByRoom.length; i++) {
                    for (int j = 0; j < world.staffByRoom[i].length; j++) {
                        world.staffByRoom[i][j].update();

                        int aet = world.staffByRoom[i][j].profile.strength();
                        int trd = world.staffByRoom[i][j].profile.speed();
                        int hav = world.staffByRoom[i][j].profile.service();
                        int yog = world.staffByRoom[i][j].profile.stamina();

                        if (aet > world.maxStrength) {
                            world.maxStrength = aet;
                        }
                        if (trd > world.maxSpeed) {
                            world.maxSpeed = trd;
                        }
                        if (hav > world.maxService) {
                            world.maxService = hav;
                        }
                        if (yog > world.maxStamina) {
                            world.maxStamina = yog;
                        }
                    }
                }

                stepId = 690;
                for (int i = 0; i < world.countByKind.length; i++) {
                    world.countByKind[i] = 0;
                }
                world.activeVisitorCount = 0;
                stepId = 700;
                // Walked from the end because units whose timeLeft reached 0 are removed during
                // the loop; entries not yet visited keep their indices. The profile is released
                // before the unit is removed. Only surviving active units are counted, and
                // unit.kind must be a valid index into countByKind.
                for (int i = world.guestUnits.size() - 1; i >= 0; i--) {
                    Unit unit = (Unit) world.guestUnits.elementAt(i);

                    unit.update();

                    if (unit.timeLeft == 0) {
                        unit.profile.release();
                        world.removeUnit(unit);
                        world.guestUnits.removeElement(unit);
                    } else {
                        if (unit.active) {
                            world.countByKind[unit.kind]++;
                            world.activeVisitorCount++;
                        }
                    }
                }
                stepId = 710;
                // Walked from the end so that shrinking a row leaves the entries still to be
                // visited at the same indices. Only units that are both finished and inactive are
                // removed.
                for (int i = world.staffByRoom.length - 1; i >= 0; i--) {
                    for (int j = world.staffByRoom[i].length - 1; j >= 0; j--) {
                        Unit unit = world.staffByRoom[i][j];
                        if (unit.finished && !unit.active) {
                            world.removeUnit(world.staffByRoom[i][j]);
                            world.staffByRoom[i] = ArrayUtils.without(world.staffByRoom[i], world.staffByRoom[i][j]);
                        }
                    }
                }

                stepId = 720;
                for (int i = 0; i < world.overlayObjects.length; i++) {
                    world.overlayObjects[i].update();
                }

                stepId = 730;
                for (int i = 0; i < world.particles.length; ++i) {
                    world.particles[i].update();
                }
                stepId = 740;
                updateAfterFrame();

                stepId = 750;
                // state.values[53] is used as a store index; -1 skips the banner.
                if (mode == 0 || mode == 2 || mode == 5) {
                    if (world.state.values[53] != -1) {
                        world.stores[world.state.values[53]].banner.animate();
                    }
                    world.refreshStatus();
                }
                stepId = 760;
            } else if (mode == 1 || mode == 3 || mode == 4) {
                stepId = 770;
                if (inputCode == 0) {
                    stepId = 780;
                    Room room = world.barracks[world.currentRoom];
                    stepId = 790;
                    // The cursor is re-picked when there is none or it lies in another room, using
                    // the same scan as in mode 0.
                    if (world.cursorCell == null || world.currentRoom != world.cursorCell.room.index) {
                        stepId = 800;
                        world.setCursorCell(null);
                        for (int roomRow = 0; roomRow < room.cells.length; roomRow++) {
                            int roomCol = 0;
                            while (roomCol < room.cells[roomRow].length) {
                                Cell property = room.cells[roomRow][roomCol];
                                if (property.state == 2) {
                                    roomCol++;
                                    continue;
                                }
                                if (property.facility == null || property.facility.operating && property.occupant == null && property.width <= 2 && property.col <= 9) {
                                    world.setCursorCell(property);
                                }
                                break;
                            }
                            if (world.cursorCell != null) {
                                break;
                            }
                        }
                        stepId = 810;
                    }
                    stepId = 820;
                    // keyRepeatCount counts consecutive held frames. Below 20 the cursor moves
                    // only on multiples of 5 (5, 10, 15); from 20 on it moves every second frame,
                    // so a long hold speeds up.
                    if (this.keys.isRepeating(131072)) {
                        stepId = 830;
                        keyRepeatTicks = (keyRepeatTicks + 1) % Integer.MAX_VALUE;
                        keyRepeatCount++;
                        boolean moveNow;
                        if (keyRepeatCount < 20) {
                            moveNow = keyRepeatCount % 5 == 0;
                        } else {
                            moveNow = keyRepeatCount % 2 == 0;
                        }
                        if (moveNow) {
                            Cell next = findNeighborCell(room, world.cursorCell.col, world.cursorCell.row, 0);
                            if (next != null) {
                                world.setCursorCell(next);
                                world.selectCell(next);
                                world.scrollToCell(next);
                            }
                        }
                        stepId = 840;
                    } else if (this.keys.isRepeating(524288)) {
                        stepId = 850;
                        keyRepeatTicks = (keyRepeatTicks + 1) % Integer.MAX_VALUE;
                        Cell next = findNeighborCell(room, world.cursorCell.col, world.cursorCell.row, 2);
                        if (next != null) {
                            world.setCursorCell(next);
                            world.selectCell(next);
                            world.scrollToCell(next);
                        }
                        stepId = 860;
                    } else if (this.keys.isRepeating(262144)) {
                        stepId = 870;
                        keyRepeatTicks = (keyRepeatTicks + 1) % Integer.MAX_VALUE;
                        keyRepeatCount++;
                        boolean moveNow;
                        if (keyRepeatCount < 20) {
                            moveNow = keyRepeatCount % 5 == 0;
                        } else {
                            moveNow = keyRepeatCount % 2 == 0;
                        }
                        if (moveNow) {
                            Cell next = findNeighborCell(room, world.cursorCell.col, world.cursorCell.row, 1);
                            if (next != null) {
                                world.setCursorCell(next);
                                world.selectCell(next);
                                world.scrollToCell(next);
                            }
                        }
                        stepId = 880;
                    } else if (this.keys.isRepeating(65536)) {
                        stepId = 890;
                        keyRepeatTicks = (keyRepeatTicks + 1) % Integer.MAX_VALUE;
                        keyRepeatCount++;
                        boolean moveNow;
                        if (keyRepeatCount < 20) {
                            moveNow = keyRepeatCount % 5 == 0;
                        } else {
                            moveNow = keyRepeatCount % 2 == 0;
                        }
                        if (moveNow) {
                            Cell next = findNeighborCell(room, world.cursorCell.col, world.cursorCell.row, 3);
                            if (next != null) {
                                world.setCursorCell(next);
                                world.selectCell(next);
                                world.scrollToCell(next);
                            }
                        }
                        stepId = 900;
                    } else if (this.keys.isPressed(1048576)) {
                        stepId = 910;
                        keyRepeatCount = 0;
                        if (world.cursorCell != null) {
                            stepId = 920;
                            Facility facility = world.cursorCell.facility;
                            if (world.cursorCell.status != 16) {
                                if (mode == 1) {
                                    stepId = 930;
                                    if (facility == null) {
                                        setMode(0);
                                        return showMessage(new Message(11));
                                    }
                                    return showMessage(new Message(22));
                                }
                                if (mode == 3) {
                                    stepId = 940;
                                    // Sizes are compared by area, not shape, so a 2x1 cell can
                                    // take the place of a 1x2 one.
                                    if (world.movingCell.width * world.movingCell.height != world.cursorCell.width * world.cursorCell.height) {
                                        return showMessage(Message.text("\u573a\u5730\u5927\u5c0f\u4e0d\u5408\u9002\u3002"));
                                    }
                                    stepId = 950;
                                    // Counts how many of the two cells hold facility type 36 or
                                    // 37, giving 0 to 2. The move is refused when the target holds
                                    // one of these and registerCount() is no greater than that
                                    // count.
                                    int registers;
                                    if (world.cursorCell.facility != null && (world.cursorCell.facility.typeId == 36 || world.cursorCell.facility.typeId == 37)) {
                                        registers = 1;
                                    } else {
                                        registers = 0;
                                    }
                                    if (world.movingCell.facility != null && (world.movingCell.facility.typeId == 36 || world.movingCell.facility.typeId == 37)) {
                                        registers++;
                                    }
                                    // Choosing the moving cell itself does nothing and stays in
                                    // mode 3.
                                    if (world.movingCell != world.cursorCell) {
                                        if (!world.cursorCell.isReady()) {
                                            return showMessage(Message.text("\u6b63\u5728\u7f6e\u5907\u3002"));
                                        }
                                        if (world.cursorCell.facility != null) {
                                            if (world.cursorCell.facility.typeId == 36 || world.cursorCell.facility.typeId == 37) {
                                                if (world.registerCount() <= registers) {
                                                    return showMessage(Message.text("\u65e0\u6cd5\u632a\u52a8\u6536\u6b3e\u673a\u3002"));
                                                }
                                                if (world.cursorCell.customerCount() > 0 || world.cursorCell.queue.size() > 0) {
                                                    return showMessage(Message.text("\u6709\u5ba2\u4eba\u7684\u65f6\u5019\n\u65e0\u6cd5\u632a\u52a8\u6536\u6b3e\u673a\u3002"));
                                                }
                                            }
                                            if (world.cursorCell.facility.typeId == 36 && (world.cursorCell.customerCount() > 0 || world.cursorCell.queue.size() > 0)) {
                                                return showMessage(Message.text("\u6709\u5ba2\u4eba\u7684\u65f6\u5019\n\u65e0\u6cd5\u632a\u52a8\u670d\u52a1\u67dc\u53f0\u3002"));
                                            }
                                        }
                                        moveFacility(world.movingCell, world.cursorCell);
                                        world.movingCell = null;
                                        setMode(0);
                                    }
                                    stepId = 960;
                                } else if (mode == 4) {
                                    stepId = 970;
                                    if (world.cursorCell.status != 16 && world.cursorCell.facility != null) {
                                        stepId = 980;
                                        // Item kinds 25 to 27 are refused on every facility.
                                        // Facilities whose itemType is not 0 also refuse types 36
                                        // to 38, and refuse kind 9 when usableSlots is 0.
                                        if (world.selectedItem.kind == 25 || world.selectedItem.kind == 26 || world.selectedItem.kind == 27) {
                                            return showMessage(Message.text("\u6b64\u8bbe\u5907\u4e0d\u53ef\u4f7f\u7528\u7269\u54c1"));
                                        }
                                        if (world.cursorCell.facility.itemType != 0) {
                                            if (world.cursorCell.facility.typeId == 36 || world.cursorCell.facility.typeId == 37 || world.cursorCell.facility.typeId == 38) {
                                                return showMessage(Message.text("\u6b64\u8bbe\u5907\u4e0d\u53ef\u4f7f\u7528\u7269\u54c1"));
                                            }
                                            if (world.selectedItem.kind == 9 && world.cursorCell.facility.usableSlots == 0) {
                                                return showMessage(Message.text("\u6b64\u8bbe\u5907\u4e0d\u53ef\u4f7f\u7528\u7269\u54c1"));
                                            }
                                        }
                                        // The item is consumed after message 29 is queued. At a
                                        // count of 0 the screen returns to mode 0 and shows
                                        // message 26.
                                        Message message = new Message(29);
                                        message.item = world.selectedItem;
                                        message.target = world.cursorCell;
                                        showMessage(message);
                                        world.selectedItem.consume();
                                        if (world.selectedItem.count == 0) {
                                            setMode(0);
                                            showMessage(new Message(26));
                                        }
                                        stepId = 990;
                                    }
                                    stepId = 1000;
                                }
                            }
                        } else {
                            world.selectCell((Cell) null);
                        }
                        stepId = 1010;
                    } else if (GameState.isCommand(14)) {
                        // -1 means no direction held. The next held frame raises it to 0, which is
                        // divisible by 5, so the cursor moves at once. After a confirm the count
                        // is 0, so the first held frame gives 1 and does not move.
                        keyRepeatCount = -1;
                        // Steps to the next unlocked room, wrapping past the end. For example,
                        // with 4 rooms, current 3, room 0 locked and room 1 unlocked, it lands on
                        // 1. At least one room must be unlocked or the loop never ends. If only
                        // the current room is unlocked, the loop returns to it and the cursor is
                        // kept.
                        int nextRoom = world.currentRoom;
                        do {
                            nextRoom++;
                            nextRoom = (nextRoom + world.barracks.length) % world.barracks.length;
                        } while (!world.barracks[nextRoom].unlocked);
                        if (nextRoom != world.currentRoom) {
                            world.setCursorCell(null);
                            world.currentRoom = nextRoom;
                        }
                        lastIndex = 100;
                        world.selectCell((Cell) null);
                    } else if (GameState.isCommand(3)) {
                        // Cancelling in mode 4 shows message 26 before returning to mode 0.
                        if (mode == 4) {
                            showMessage(new Message(26));
                        }
                        keyRepeatCount = -1;
                        setMode(0);
                        world.selectCell((Cell) null);
                    } else {
                        keyRepeatCount = -1;
                    }
                    stepId = 1020;
                    stepId = 1030;
                }
                stepId = 1040;
                // Runs every frame in modes 1, 3 and 4, so cells stay stopped with animations
                // reset and units stay still while the cursor is used.
                for (int i = 0; i < world.placedCells.size(); i++) {
                    Cell property = (Cell) world.placedCells.elementAt(i);
                    property.setRunning(false);
                    property.resetAnimation();
                    property.updateStatic();
                }
                stepId = 1050;
                for (int i = 0; i < world.movingUnits.size(); i++) {
                    Unit unit = (Unit) world.movingUnits.elementAt(i);
                    unit.setMoving(false);
                    unit.setAnimating(false);
                }
                stepId = 1060;
            }

            stepId = 1070;
        }
        return result;
    }

}
