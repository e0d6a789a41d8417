/*
 * Runs one elevator car as a four-state machine (idle, moving, boarding, unloading) that update()
 * advances by one tick per call. The car keeps a list of floor Rooms to stop at and a list of
 * riding Units. sortRequests orders the stops so that those ahead in the travel direction come
 * first, nearest first, and the moving state steers by the first one. Boarding lets riders whose
 * target floor has been reached get out, and takes in units waiting in the lanes of that floor's
 * elevator cell, adding their target floors as stops. read and write save the car, with stops and
 * riders stored as indexes into the shared GameState.
 */
package app.unit;

import app.game.GameState;
import app.model.Fixture;
import app.shop.GameScreen;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public final class ElevatorController {

    
    /**
     * Shared by every controller; the first constructor call sets it, and update, read and write
     * all look up floors and units through it.
     */
    private static GameState game;
    /**
     * Scratch list shared by all instances. sortRequests clears it on entry, builds the new order
     * in it, then copies that order back into requests.
     */
    private static Vector sortedQueue = new Vector();

    /**
     * In BOARDING this counts up and is capped at 3. That value is carried into UNLOADING, which
     * counts it back down to 0 before the car moves on.
     */
    public int moveCount;       // step counter while boarding and departing
    public int currentFloor;    // current floor located
    private int state;          //  IDLE      = 0;
                                //  MOVING    = 1;
                                //  BOARDING  = 2;
                                //  UNLOADING = 3;

    public Vector requests;     // floors to stop at
    public Vector riders;       // units boarded to this elevator
    /**
     * Tick countdown: 10 per floor while moving, and at least 40 while boarding.
     */
    private int delay;          // delay to perform actions
    
    /**
     * Set only by sortRequests, from the first stop in the list before sorting, and reset to none
     * when the car goes idle after unloading. The moving branch reads it to step one floor.
     */
    private int direction;

    /**
     * A new controller is idle on floor 1 with no direction. game is fetched once by the first
     * constructor and shared by all instances.
     */
    public ElevatorController() {
        if (game == null)
            game = GameState.getInstance();
        
        moveCount = 0; // timer

        currentFloor = 1;
        state = 0; // IDLE

        requests = new Vector();
        riders = new Vector();
        direction = 2; // none; 0 = up, 1 = down
    }

    /**
     * Clears moveCount. setStateWithCount below keeps a chosen count, so BOARDING's count of 3 can
     * carry into UNLOADING.
     */
    private void setState(int newState) {
        moveCount = 0;
        state     = newState;
    }

    private void setStateWithCount(int newState, int newMoveCount) {
        moveCount = newMoveCount;
        state     = newState;
    }

    /**
     * Leaves delay unchanged when there are no stops. Every caller that then switches to moving
     * has already checked that requests is non-empty, so moving always starts with 10.
     */
    private void updateDelay() {
        if (requests.size() > 0) {
            delay = 10;
        }
    }

    // requests are always sorted by going from down-up or up-down depending on the direction where the elevator is flowing
    // an outside request that is intersected by the direction of the elevator will always be attended before we hit requests that the elevator is going to.
    private void sortRequests() {
        // Cleared so that the first stop in the loop picks the direction. Until then both passes
        // below fall through and the stop is simply appended.
        direction = 2; // none
        sortedQueue.removeAllElements();

        for (int i = 0; i < requests.size(); i++) {
            Room stop = (Room) requests.elementAt(i);
            boolean inserted = false;
            // Example with the car on floor 5 and stops [3, 7, 1, 4]. 3 is appended and sets
            // direction to down. 7 matches neither pass and is appended: [3, 7]. 1 goes before 7,
            // the first stop behind the car and above it: [3, 1, 7]. 4 lies between the car and 3,
            // so it goes first: [4, 3, 1, 7].
            for (int n = 0; n < sortedQueue.size(); n++) {
                Room queued = (Room) sortedQueue.elementAt(n);

                if (direction == 1) {
                    if (stop.index > queued.index && stop.index < currentFloor) {
                        sortedQueue.insertElementAt(stop, n);
                        inserted = true;
                        break;
                    }
                }
                else {
                    if (stop.index < queued.index && stop.index > currentFloor) {
                        sortedQueue.insertElementAt(stop, n);
                        inserted = true;
                        break;
                    }
                }
            }

            if (!inserted) {
                if (direction != 2) { // direction already known
                    // Otherwise it goes before the first stop behind the car that lies further
                    // back than it: after every stop ahead, and in order among those behind.
                    for (int k = 0; k < sortedQueue.size(); k++) {
                        Room other = (Room) sortedQueue.elementAt(k);

                        if (direction == 1) {
                            if (stop.index < other.index && other.index > currentFloor) {
                                sortedQueue.insertElementAt(stop, k);
                                inserted = true;
                                break;
                            }
                        }
                        else {
                            if (stop.index > other.index && other.index < currentFloor) {
                                sortedQueue.insertElementAt(stop, k);
                                inserted = true;
                                break;
                            }
                        }
                    }

                    if (!inserted)
                        sortedQueue.addElement(stop);
                }
                else {
                    sortedQueue.addElement(stop);
                }
            }

            // determine sorting direction
            if (i == 0) {
                // A stop on the car's own floor counts as up.
                if (stop.index < currentFloor)
                    direction = 1; // down
                else
                    direction = 0; // up
            }
        }

        // clean and re-add to main sorting queue
        requests.removeAllElements();
        for (int j = 0; j < sortedQueue.size(); j++) {
            requests.addElement(sortedQueue.elementAt(j));
        }
    }

    
    
    
    /**
     * Called once per tick. It first runs the night check, then exactly one state branch.
     * GameScreen.stage is overwritten at each step, so it ends at 430 unless an early return
     * leaves it at 380 or 410.
     */
    public final void update() {
        // check units that still waiting in an elevator at night
        GameScreen.section = 3000;
        GameScreen.stage = 10;
        // Holds for the whole hour from 22:00 to 22:59, so the check repeats on every tick in that
        // hour.
        if (game.secondsOfDay() / 3600 == 22) {
            // true while no busy floor has units waiting
            GameScreen.stage = 20;
            boolean noneWaiting = true;
            for (int i = 0; i < game.floors.length; i++) {
                if (game.floors[i].elevatorStops) {
                    if (game.floors[i].elevator.unitCount() > 0) {
                        noneWaiting = false;
                    }
                }
            }

            GameScreen.stage = 30;
            if (noneWaiting == true) {
                GameScreen.stage = 40;
                // Units are reset only while this car carries no one and has no stops.
                if (riders.size() == 0 && requests.size() == 0) {
                    for (int i = 0; i < game.units.size(); i++) {
                        Unit u = (Unit) game.units.elementAt(i);
                        if (u.role == 0 || u.role == 1) {
                            if (u.leader != null) {
                                continue;
                            }

                            if (u.activeTarget != null) {
                                if (u.activeTarget.fixture != null) {
                                    // is in elevator
                                    if (u.activeTarget.fixture.kind == 24) {
                                        if (u.state == 30) {
                                            u.reset();
                                            System.out.println(i + "__D__" + u.role);
                                        } else if (u.state == 1) {

                                            // A unit in state 1 is reset only when placeInLane
                                            // returns -1 and it has no commands, or has a single
                                            // command whose first value is 9 or 0.
                                            if (u.activeTarget.placeInLane(0, u) == -1) {
                                                if (u.commandCount == 0 || (u.commandCount == 1 && (u.commands[0][0] == 9 || u.commands[0][0] == 0))) {

                                                    u.reset();
                                                    System.out.println("__E__" + u.role);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            GameScreen.stage = 50;
        }
        GameScreen.stage = 60;
        if (state == 1) {
            GameScreen.stage = 70;
            // MOVE STATE -------------------------------------------------------------------------------
            if (requests.size() == 0) {
                setState(0); // IDLE
            } else {
                // Stops are taken only on the tick where delay reaches exactly 0.
                delay--;
                if (delay == 0) {
                    if (requests.size() > 0) {
                        Room nextRoom = (Room) requests.firstElement();

                        // A stop one floor away is entered directly. From floor 1 to a stop on
                        // floor 4, the car reaches floor 2 after 10 ticks, floor 3 after 20, and
                        // enters floor 4 after 30, opening with delay 40.
                        if (Math.abs(currentFloor - nextRoom.index) == 1) {
                            // open elevator
                            currentFloor = nextRoom.index;
                            requests.removeElementAt(0);

                            delay = 40;
                            setState(2); // BOARDING

                            // sends a message to the riders
                            for (int i = 0; i < riders.size(); i++) {
                                Unit rider = (Unit) riders.elementAt(i);
                                rider.enqueue2(16, 30, 0);
                            }
                        } else {
                            // move one floor
                            if (direction == 0) {
                                currentFloor++; // up
                            } else if (direction == 1) {
                                currentFloor--;
                            }
                            // The stops are sorted again after each floor, so a stop added along
                            // the way and lying ahead of the car is taken in passing.
                            sortRequests();
                            updateDelay();
                        }
                    }
                }
            }
            GameScreen.stage = 80;
        } else if (state == 2) {
            GameScreen.stage = 90;
            // BOARDING
            Room room     = game.floors[currentFloor];
            Cell elevator = room.elevator;

            delay--;

            // Boarding lasts until delay drops below 0. Each boarding or exit raises delay through
            // the block below.
            if (delay < 0) { // finished
                GameScreen.stage = 100;
                setStateWithCount(3, moveCount); // UNLOADING
            } else {
                GameScreen.stage = 110;
                // Once moveCount reaches 3 it stays there, so the exit and boarding block runs on
                // every tick from the third boarding tick on.
                moveCount = (moveCount + 1) % Integer.MAX_VALUE;
                if (moveCount > 3)
                    moveCount = 3;
                if (moveCount == 3) {
                    GameScreen.stage = 120;
                    int max = 0;

                    // RIDERS ------------------------------------------------------------------------------
                    // riders whose target is on this floor get out
                    for (int i = riders.size() - 1; i >= 0; i--) {
                        GameScreen.stage = 130;
                        Unit unit = (Unit) riders.elementAt(i);

                        Cell targetCell = null;
                        Fixture fixture = null;

                        GameScreen.stage = 140;
                        GameScreen.stage = 150;
                        if (unit.targetQueue.size() > 0) {
                            targetCell = (Cell) unit.targetQueue.firstElement();
                        }

                        int targetFloor = -1;
                        GameScreen.stage = 160;
                        if (targetCell != null) {
                            fixture = targetCell.fixture;
                        }

                        GameScreen.stage = 170;
                        if (targetCell != null && fixture != null) {
                            targetFloor = targetCell.room.index;
                        }
                        else {
                            unit.clearCommands();
                            unit.releaseTarget();
                            unit.cancelOrders();
                            System.out.println("__C__" + unit.role);
                        }

                        GameScreen.stage = 180;
                        // A rider with no finished target, or no fixture on it, gets targetFloor
                        // -1. It has its orders cleared and leaves on this floor.
                        if (targetFloor == currentFloor || targetFloor == -1) {
                            riders.removeElement(unit);
                            unit.floor = currentFloor;

                            GameScreen.stage = 190;
                            unit.removeCommand();
                            GameScreen.stage = 200;
                            int x = elevator.screenX(Fixture.cellsE[0][0]);
                            int y = elevator.screenY(Fixture.cellsE[0][1]);
                            unit.current = game.floors[currentFloor].graph.nodeAt(x, y);
                            unit.setState(1);
                            unit.enqueue(0, i * 5, 0, 0);
                            unit.enqueue2(16, 2, 1);
                            unit.insertCommand(14, x, y, unit.profile.getLevelValue(), 2);
                            unit.enqueue(3, 3);
                            max++;
                            GameScreen.stage = 210;
                        }
                        GameScreen.stage = 220;
                    }

                    GameScreen.stage = 230;
                    if (requests.size() > 0)
                        requests.removeElement(game.floors[currentFloor]);
                    GameScreen.stage = 240;

                    // BOARDERS --------------------------------------------------------------
                    for (int lane = 0; lane < elevator.lanes.length; lane++) {
                        GameScreen.stage = 250;
                        int x     = elevator.screenX(Fixture.cellSizeDefault[0]);
                        int y     = elevator.screenY(Fixture.cellSizeDefault[1]);
                        Vector waiting = elevator.lanes[lane];
                        // max ends as the larger of the exit count and the longest lane, not their
                        // sum.
                        max = (waiting.size() > max) ? waiting.size() : max;
                        GameScreen.stage = 260;
                        for (int i = 0; i < waiting.size(); i++) {
                            GameScreen.stage = 270;
                            // passenger to load
                            Unit boarder = (Unit) waiting.elementAt(i);
                            GameScreen.stage = 280;
                            boarder.clearCommands();
                            boarder.enqueue(11, 0);
                            boarder.enqueue2(16, 2, 1);

                            boarder.insertCommand(14, x, y, boarder.profile.getLevelValue(), 2);
                            boarder.enqueue(15, 2, 0, 3);

                            boarder.enqueue(15, 1, 0, 4);
                            boarder.enqueue2(16, 1, 5);

                            boarder.enqueue(0, Integer.MAX_VALUE, 0, 6);
                            boarder.path.removeAllElements();


                            Cell target;

                            GameScreen.stage = 290;
                            if (boarder.targetQueue.size() > 0)
                                target = (Cell) boarder.targetQueue.firstElement();
                            else
                                target = boarder.activeTarget;

                            // without a target the unit does not board
                            if (target == null) {
                                boarder.cancelOrders();
                                boarder.clearCommands();
                                if (boarder.role == 1) {
                                    boarder.enqueue(25);
                                    boarder.setState(2);
                                } else {
                                    boarder.enqueue(3);
                                }
                                elevator.leaveLanes(boarder);
                                continue;
                            }

                            // request the target's floor
                            GameScreen.stage = 300;
                            // A floor is added only once, however many boarders want it.
                            int checkReq = requests.indexOf(target.room);
                            GameScreen.stage = 310;
                            if (checkReq == -1)
                                requests.addElement(target.room);
                            riders.addElement(boarder);
                            GameScreen.stage = 320;
                        }
                        GameScreen.stage = 330;
                    }

                    GameScreen.stage = 340;
                    if (max > 0) {
                        // With 2 riders getting out and a lane of 3 waiting, max is 3 and delay
                        // becomes 8*3+20 = 44. With max 0, delay keeps counting down from where it
                        // was.
                        delay = (8 * max) + 20;
                    }
                    GameScreen.stage = 350;
                }
                GameScreen.stage = 360;
            }
            GameScreen.stage = 370;
        } else if (state == 3) {
            GameScreen.stage = 380;
            // UNLOADING
            if (game.floors[currentFloor].elevator == null)
                return;

            GameScreen.stage = 390;
            if (requests.size() > 0) {
                // Entering with moveCount 3 from boarding, the car waits three ticks (2, 1, 0) and
                // then starts moving.
                moveCount = (moveCount - 1) % Integer.MAX_VALUE;
                if (moveCount < 0)
                    moveCount = 0;

                if (moveCount == 0) {
                    sortRequests();
                    updateDelay();
                    setState(1); // MOVE

                    // sends a message to the riders
                    for (int i = 0; i < riders.size(); i++) {
                        Unit rider = (Unit) riders.elementAt(i);
                        rider.enqueue2(16, 30, 0);
                    }
                }
            } else {
                // With no stops left the car idles on this floor and loses its direction, so the
                // next sort picks a new one.
                setState(0); // IDLE
                direction = 2; // none
            }
            GameScreen.stage = 400;
        }

        // IDLE
        else if (state == 0) {
            GameScreen.stage = 410;
            if (game.floors[currentFloor].elevator == null)
                return;

            Cell elevator = game.floors[currentFloor].elevator;

            // there are units waiting at the elevator on this floor
            if (elevator.unitCount() > 0) {
                delay = 40;
                setStateWithCount(2, moveCount); // BOARDING
            }

            // catch requests from the other floors
            else {
                // Floors without an elevator cell are skipped, and so is the cell on the car's
                // current floor. Any other floor with waiting units is added as a stop.
                for (int l = 0; l < game.floors.length; l++) {
                    Room floor = game.floors[l];
                    if (floor.elevator == null || floor.elevator == elevator)
                        continue;

                    if (requests.indexOf(floor) == -1 && floor.elevator.unitCount() > 0) { // unit waiting
                        requests.addElement(floor);
                    }
                }

                if (requests.size() > 0) {
                    sortRequests();
                    updateDelay();
                    setState(1); // MOVE
                }
            }
            GameScreen.stage = 420;
        }
        GameScreen.stage = 430;
    }

    /**
     * Only adds and sorts the stop; the state is left as it is. An idle car picks the stop up on
     * its next update.
     */
    public final void addRequest(Room room) {
        if (requests.indexOf(room) == -1) {
            requests.addElement(room);
            sortRequests();
        }
    }

    /**
     * Reads what write stores, in the same order: five shorts, then the stop count and floor
     * indexes, then the rider count and unit indexes. The entries are appended without clearing
     * the lists, and the indexes are resolved through game.floors and game.units. So the game must
     * already hold those, and the controller should be new.
     */
    public final void read(InputStream stream) {
        short count = 0;

        moveCount = kairo.android.util.StreamUtil.readShort(stream);
        currentFloor = kairo.android.util.StreamUtil.readShort(stream);
        state = kairo.android.util.StreamUtil.readShort(stream);
        delay = kairo.android.util.StreamUtil.readShort(stream);
        direction = kairo.android.util.StreamUtil.readShort(stream);

        count = kairo.android.util.StreamUtil.readShort(stream);
        for (int i = 0; i < count; i++) {
            short floorIndex = kairo.android.util.StreamUtil.readShort(stream);
            // Requests are stored as Room.index and looked up by index in floors. This
            // round-trips only while floors[f].index equals f.
            requests.addElement(game.floors[floorIndex]);
        }

        count = kairo.android.util.StreamUtil.readShort(stream);
        for (int i1 = 0; i1 < count; i1++) {
            short unitIndex = kairo.android.util.StreamUtil.readShort(stream);
            // A rider is stored as its index in game.units, or -1 when not found there.
            // Entries of -1 are skipped on read.
            if (unitIndex != -1)
                riders.addElement(game.units.elementAt(unitIndex));
        }
    }

    /**
     * Each value is cast to short, so any value above 32767 would not round-trip.
     */
    public final void write(OutputStream stream) {
        kairo.android.util.StreamUtil.writeShort(stream, (short) moveCount);
        kairo.android.util.StreamUtil.writeShort(stream, (short) currentFloor);
        kairo.android.util.StreamUtil.writeShort(stream, (short) state);
        kairo.android.util.StreamUtil.writeShort(stream, (short) delay);
        kairo.android.util.StreamUtil.writeShort(stream, (short) direction);

        kairo.android.util.StreamUtil.writeShort(stream, (short) requests.size());
        for (int i = 0; i < requests.size(); i++) {
            Room floor = (Room) requests.elementAt(i);
            kairo.android.util.StreamUtil.writeShort(stream, (short) floor.index);
        }

        kairo.android.util.StreamUtil.writeShort(stream, (short) riders.size());
        for (int i1 = 0; i1 < riders.size(); i1++) {
            Unit rider = (Unit) riders.elementAt(i1);
            // Stays -1 when the rider is no longer in game.units.
            int unitIndex = -1;

            for (int k1 = 0; k1 < game.units.size(); k1++) {
                if (rider == game.units.elementAt(k1)) {
                    unitIndex = k1;
                    break;
                }
            }

            kairo.android.util.StreamUtil.writeShort(stream, (short) unitIndex);
        }
    }
}
