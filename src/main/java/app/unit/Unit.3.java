/*
 * Moves one unit through a multi-floor building. chooseNextDestination takes a queued cell from
 * route or picks one from the customer's destinations, turns it into a waypoint on the current
 * floor, runs findPath, and then hands off to setAction, setActionWithParam, enterCell or the
 * stair and lift helpers. Trips to another floor use route as a stack: the final cell is pushed
 * first and the stairs or elevator cell becomes the immediate target, so later calls pop back
 * toward the goal. failCount, visitCount and visited persist between calls and decide when the
 * unit stops choosing new places.
 */
package app.unit;

import app.game.GameState;
import app.model.Customer2;
import app.shop.GameScreen;
import java.util.Random;
import java.util.Vector;

public final class Unit {
    /**
     * Static, so every unit reads the same floors, unit arrays, facilities, lift and clock through
     * it.
     */
    private static GameState world;
    /**
     * Static source for every roll in chooseNextDestination: the give-up chance, the destination
     * pick, the entrance choice and the lift-or-stairs decision.
     */
    private static Random random;
    public static int instanceCount;
    public boolean finished;
    public int counter;
    private int timer;
    /**
     * Has two ranges. Small values count failed attempts: the destination list is consulted only
     * while it is at most 5, and a path failure at 5 stops the unit. The value 100 marks a
     * decision to stop choosing list destinations.
     */
    private int failCount;
    /**
     * Cells with visitOnce that this unit set out for while mode2 was 0; checked so that neither
     * they nor same-typed cells of nonzero category are picked again.
     */
    private Vector visited;
    /**
     * Number of destinations accepted from the customer's list; it raises the give-up chance, and
     * while it is 0 only cells with allowFirst qualify.
     */
    private int visitCount;
    public Customer2 customer;
    /**
     * Compared with 0 and 1 throughout: 0 enables the gate exit, list picks and visited
     * bookkeeping, while 1 uses assigned slots, exitBuilding and onPathFailed.
     */
    public int mode2;
    public int floor;
    public float x;
    public float y;
    public int facing;
    public int state;
    public boolean onDuty;
    public int amount;
    public int points;
    public int action_id;
    public int kind;
    /**
     * currentPoint is where path searches start; startPoint and targetPoint are reset together
     * with it by clearTarget and returnToPath.
     */
    public Waypoint currentPoint;
    public Waypoint startPoint;
    public Waypoint targetPoint;
    public Cell targetCell;
    /**
     * Cells still to reach, consumed from the end. On a floor change the final cell is pushed and
     * the stairs or elevator cell is used at once, so firstElement names the overall goal.
     */
    public Vector route;
    /**
     * Holds ElevatorRequest entries whose stop is compared with cell ids; whether it is empty
     * decides typeId 39 eligibility and what an on-duty unit does once list picks stop.
     */
    public Vector requests;
    /**
     * A non-null partner keeps typeId 62 cells out of the list pick.
     */
    public Unit partner;
    public Vector path = new Vector<>();

    /**
     * Drops the target cell and all three waypoints but leaves path and route untouched.
     */
    private void clearTarget() {
        this.targetCell = null;
        this.startPoint = null;
        this.targetPoint = null;
        this.currentPoint = null;
    }

    /**
     * Puts the unit back on the waypoint graph at the waypoint nearest its truncated position,
     * discards any pending path, and walks there.
     */
    private void returnToPath() {
        Waypoint nearest = world.floors[this.floor].grid.nearestWaypoint((int) this.x, (int) this.y);
        this.path.removeAllElements();
        this.currentPoint = nearest;
        this.targetPoint = nearest;
        this.startPoint = nearest;
        int currentX = (int) this.x;
        int currentY = (int) this.y;
        int targetX = this.targetPoint.x;
        int targetY = this.targetPoint.y;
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
        walkTo(14, this.targetPoint.x, this.targetPoint.y, this.customer.getLevelValue());
        setAction(40);
        // mode2 1 gets status 25 and every other mode gets status 3.
        if (this.mode2 == 1) {
            setStatus(25);
        } else {
            setStatus(3);
        }
    }

    // Picks the next facility to head for and starts moving toward it; returns false when nothing was started.
    private boolean chooseNextDestination() {
        // cell comes from one of three sources: the end of route, a scan of customer.destinations,
        // or a facility search. The rest of the method turns it into a waypoint and a movement.
        Cell cell = null;
        try {
            GameScreen.frameDelay = 1800;
            // Each branch writes its own value into the static GameScreen.stage, so after the call
            // that value shows which checkpoint was reached last.
            GameScreen.stage = 10;
            GameScreen.stage = 20;
            // Queued cells take priority over a fresh pick. The popped cell is removed even when
            // it is then rejected for having no pendingName.
            if (this.route.size() > 0) {
                GameScreen.stage = 30;
                cell = (Cell) this.route.lastElement();
                this.route.removeElementAt(this.route.size() - 1);
                GameScreen.stage = 40;
                if (cell.pendingName == null) {
                    this.failCount++;
                    GameScreen.stage = 45;
                    return false;
                }
            } else {
                GameScreen.stage = 50;
                // With nothing queued, a mode2 0 unit on a type 12 waypoint heads for the floor's
                // gate through the type 19 waypoint. If no path exists it stops with action 16,
                // and either way the call reports true.
                if (this.currentPoint != null && this.currentPoint.type == 12 && this.mode2 == 0) {
                    GameScreen.stage = 60;
                    Cell gateCell = world.floors[this.floor].gate;
                    Waypoint gatePoint = world.floors[this.floor].findWaypoint(19);
                    GameScreen.stage = 70;
                    if (findPath(this.currentPoint, gatePoint)) {
                        GameScreen.stage = 80;
                        this.targetCell = gateCell;
                        setAction(2);
                        cancelOrders();
                        setActionWithParam(1, this.customer.getLevelValue());
                        GameScreen.stage = 90;
                    } else {
                        GameScreen.stage = 100;
                        stop();
                        setAction(16);
                        GameScreen.stage = 110;
                    }
                    GameScreen.stage = 120;
                    return true;
                }
                // Any other mode2 with an empty route ends here: the unit halts with action 1 and
                // status 25.
                if (this.mode2 != 0) {
                    GameScreen.stage = 320;
                    stop();
                    setAction(1);
                    setStatus(25);
                    GameScreen.stage = 330;
                    return true;
                }
                GameScreen.stage = 130;
                GameScreen.stage = 140;
                // Each visit raises the chance of giving up on further destinations.
                if (this.visitCount > 0) {
                    // progress is getProgress()*20/100 capped at 20, so getProgress() 50 gives 10.
                    // After 1 visit a roll of 80 to 99 gives up (20 percent), after 2 visits 50
                    // and up (50 percent), after 3 visits 20 and up (80 percent), after 4 visits
                    // 11 and up. From 5 visits on the unit always gives up by setting failCount to
                    // 100.
                    int roll = Math.abs(random.nextInt()) % 100;
                    int progress = (this.customer.getProgress() * 20) / 100;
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
                // A list pick happens only while world.getTime()/3600 is below 21, the customer
                // has destinations and failCount is at most 5. A getTime of 75599 still qualifies
                // and 75600 does not. Otherwise the on-duty and leaving logic in the else branch
                // runs.
                if (world.getTime() / 3600 < 21 && this.customer.destinations.size() != 0 && this.failCount <= 5) {
                    GameScreen.stage = 240;
                    // Java's remainder keeps the sign, so this holds only for multiples of 5,
                    // about one call in five. The unit may then head for a type 10 waypoint linked
                    // to another unit that is in state 17 at a type 9 point.
                    if (random.nextInt() % 5 == 0) {
                        for (int i = 0; i < world.units[this.floor].length; i++) {
                            Unit other = world.units[this.floor][i];
                            if (other.currentPoint != null && other.state == 17 && other.currentPoint.type == 9) {
                                Waypoint neighbor = null;
                                for (int linkIndex = 0; linkIndex < other.currentPoint.links.length; linkIndex++) {
                                    Link link = other.currentPoint.links[linkIndex];
                                    // A link has two ends; this takes whichever end is not the
                                    // other unit's point.
                                    Waypoint end = link.ends[0] == other.currentPoint ? link.ends[1] : link.ends[0];
                                    if (end.type == 10) {
                                        neighbor = end;
                                        break;
                                    }
                                }
                                // The first matching unit whose neighbor can be reached wins and
                                // the method returns true; later units are not examined.
                                if (neighbor != null && findPath(this.currentPoint, neighbor)) {
                                    leaveCell();
                                    cancelOrders();
                                    setAction(2);
                                    setActionWithParam(1, this.customer.getLevelValue());
                                    setActionWithParam(16, 18);
                                    return true;
                                }
                            }
                        }
                    }
                    GameScreen.stage = 250;
                    int size = this.customer.destinations.size();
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
                    Cell firstPick = (Cell) this.customer.destinations.elementAt(start);
                    int index = start;
                    while (true) {
                        cell = (Cell) this.customer.destinations.elementAt(index);
                        // A candidate is skipped when it is typeId 39 with no requests, typeId 62
                        // with a partner, typeId 38 at all, or lacks allowFirst on the first
                        // visit. A weight of 0 rejects the cell whatever the other checks said.
                        boolean skip = cell.pendingName.typeId == 39 && this.requests.size() == 0;
                        if (cell.pendingName.typeId == 62 && this.partner != null) {
                            skip = true;
                        }
                        if (cell.pendingName.typeId == 38) {
                            skip = true;
                        }
                        if (this.visitCount == 0 && !cell.pendingName.allowFirst) {
                            skip = true;
                        }
                        if (!skip) {
                            // visitOnce cells other than types 36 to 38 are rejected if their
                            // status is nonzero, if they are already in visited, or if a visited
                            // cell of nonzero category shares their typeId. Category 0 cells are
                            // also rejected when a request already stops at their id.
                            if (cell.pendingName.visitOnce && cell.pendingName.typeId != 36 && cell.pendingName.typeId != 37 && cell.pendingName.typeId != 38) {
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
                                        if (visitedCell.pendingName != null && visitedCell.pendingName.category != 0 && visitedCell.pendingName.typeId == cell.pendingName.typeId) {
                                            found = true;
                                            break;
                                        }
                                    }
                                    if (!found && cell.pendingName != null && cell.pendingName.category == 0) {
                                        for (int requestIndex = 0; requestIndex < this.requests.size(); requestIndex++) {
                                            if (((ElevatorRequest) this.requests.elementAt(requestIndex)).stop == cell.id) {
                                                found = true;
                                                break;
                                            }
                                        }
                                    }
                                    skip = found;
                                }
                            }
                            if (!skip) {
                                // typeId 27 cells are never chosen by this scan.
                                if (cell.pendingName.category == 0) {
                                    if (cell.active == 0 || !firstPick.isOpen() || firstPick.status == 16) {
                                        skip = true;
                                    }
                                } else if (cell.pendingName.typeId == 27) {
                                    skip = true;
                                }
                            }
                        }
                        if (cell.pendingName.weight == 0) {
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
                            // A typeId 60 pick ends the attempt as a failure without counting a
                            // visit.
                            if (cell.pendingName.typeId == 60) {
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
                        if (index >= this.customer.destinations.size()) {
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
                    if (!this.onDuty || this.requests.size() <= 0) {
                        if (this.onDuty && this.requests.size() == 0) {
                            GameScreen.stage = 190;
                            leaveCell();
                            stop();
                            finishRequests();
                            GameScreen.stage = 200;
                            return true;
                        }
                        GameScreen.stage = 210;
                        leaveCell();
                        stop();
                        setStatus(7);
                        setActionWithParam(1, this.customer.getLevelValue());
                        GameScreen.stage = 220;
                        return true;
                    }
                    GameScreen.stage = 170;
                    // The current floor is tried first, then the floors below from nearest
                    // downward, then the floors above from nearest upward. The first floor where
                    // chooseRandom returns a cell wins.
                    Cell nearby = chooseRandom(world.facilities[this.floor]);
                    if (nearby == null) {
                        for (int lower = this.floor - 1; lower >= 0; lower--) {
                            Cell found = chooseRandom(world.facilities[lower]);
                            if (found != null) {
                                cell = found;
                                break;
                            }
                        }
                        if (cell == null) {
                            for (int upper = this.floor + 1; upper < world.facilities.length; upper++) {
                                Cell found = chooseRandom(world.facilities[upper]);
                                if (found != null) {
                                    cell = found;
                                    break;
                                }
                            }
                        }
                    } else {
                        cell = nearby;
                    }
                    GameScreen.stage = 180;
                    GameScreen.stage = 230;
                }
                GameScreen.stage = 340;
            }
            GameScreen.stage = 350;
            Waypoint destination;
            // On the same floor the cell is mapped to one of its waypoints. On another floor the
            // route is extended and the stairs or elevator cell becomes the immediate target.
            if (cell.floor.index == this.floor) {
                GameScreen.stage = 360;
                // The slot branch below runs only for mode2 1 with a type 36, 37 or 38 cell whose
                // status is not 12. Everything else goes through the entrance rules.
                if (cell.pendingName.typeId != 36 && cell.pendingName.typeId != 37 && cell.pendingName.typeId != 37 && cell.pendingName.typeId != 38 || cell.status == 12 || this.mode2 != 1) {
                    if (cell == cell.floor.stairs) {
                        GameScreen.stage = 390;
                        // The first element of route is the final goal, so its floor decides
                        // between this floor's down exit and up exit.
                        destination = ((Cell) this.route.firstElement()).floor.index < this.floor ? cell.floor.downExit : cell.floor.upExit;
                        GameScreen.stage = 400;
                    } else if (cell == world.floors[this.floor].entrance && this.onDuty) {
                        GameScreen.stage = 410;
                        // An on-duty unit heading for the entrance picks one of the entrance
                        // points at random.
                        int pick = Math.abs(random.nextInt() % world.floors[this.floor].entrancePoints.length);
                        destination = world.floors[this.floor].entrancePoints[pick];
                        GameScreen.stage = 420;
                    } else if (this.mode2 == 1 && cell.pendingName.category == 0) {
                        GameScreen.stage = 430;
                        destination = cell.entrances[0];
                        GameScreen.stage = 440;
                    } else if (cell.pendingName.typeId == 62) {
                        GameScreen.stage = 450;
                        // customer.variant 0 uses the first entrance of a typeId 62 cell, and any
                        // other variant uses the second.
                        destination = this.customer.variant == 0 ? cell.entrances[0] : cell.entrances[1];
                        GameScreen.stage = 460;
                    } else if (cell.pendingName.typeId == 27) {
                        GameScreen.stage = 470;
                        destination = cell.entrances[0];
                        GameScreen.stage = 480;
                    } else {
                        GameScreen.stage = 490;
                        int pick = Math.abs(random.nextInt() % cell.entrances.length);
                        destination = cell.entrances[pick];
                        GameScreen.stage = 500;
                    }
                } else {
                    GameScreen.stage = 370;
                    // slotIndexOf(this) gives each unit its own slot in the cell; a slot with no
                    // links falls back to the first entrance.
                    int slotIndex = cell.slotIndexOf(this);
                    Waypoint slot = cell.slots[slotIndex];
                    destination = slot.links.length == 0 ? cell.entrances[0] : slot;
                    GameScreen.stage = 380;
                }
            } else {
                GameScreen.stage = 510;
                // special is 1 for typeIds 21, 22 and 23, which never take the lift. A failCount
                // from 1 to 99 has the same effect, so a unit that has already failed uses the
                // stairs.
                int special = cell.pendingName.typeId != 21 && cell.pendingName.typeId != 23 && cell.pendingName.typeId != 22 ? 0 : 1;
                GameScreen.stage = 520;
                int avoidLift = this.failCount < 100 && this.failCount > 0 ? 1 : special;
                GameScreen.stage = 530;
                // The lift is considered only when it exists, nothing else is queued and the
                // elevator's occupants plus riders fit its capacity: 3 plus 2 against capacity 5
                // qualifies, 6 does not. Even then nextInt is negative about half the time, which
                // still sends the unit to the stairs.
                int liftRoll = world.lift != null && this.route.size() == 0 && avoidLift == 0
                        && world.floors[this.floor].elevator.occupantCount() + world.lift.riders.size() <= world.floors[this.floor].elevator.pendingName.capacity ? random.nextInt() : -1;
                GameScreen.stage = 540;
                if (liftRoll < 0) {
                    GameScreen.stage = 550;
                    if (cell != cell.floor.stairs) {
                        // A target that is its own floor's stairs is not pushed.
                        this.route.addElement(cell);
                    }
                    // Going down uses this floor's downExit and going up its upExit; either way
                    // this floor's stairs cell becomes the target.
                    if (this.floor > cell.floor.index) {
                        destination = world.floors[this.floor].downExit;
                        for (int level = cell.floor.index; level > this.floor; level++) {
                            this.route.addElement(world.floors[level].stairs);
                        }
                    } else {
                        destination = world.floors[this.floor].upExit;
                        for (int level = cell.floor.index; level < this.floor; level--) {
                            this.route.addElement(world.floors[level].stairs);
                        }
                    }
                    cell = world.floors[this.floor].stairs;
                    GameScreen.stage = 560;
                } else {
                    GameScreen.stage = 570;
                    // The final cell is queued, and this floor's elevator becomes the target,
                    // approached through its first entrance.
                    this.route.addElement(cell);
                    cell = world.floors[this.floor].elevator;
                    destination = world.floors[this.floor].elevator.entrances[0];
                    GameScreen.stage = 580;
                }
            }
            GameScreen.stage = 590;
            // A null waypoint from any branch counts as one failure.
            if (destination == null) {
                this.failCount++;
                GameScreen.stage = 600;
                return false;
            }
            GameScreen.stage = 610;
            // The unit already stands on the chosen waypoint, so no walk is needed; depending on
            // the cell it enters the cell, takes the stairs or leaves.
            if (this.currentPoint == destination) {
                GameScreen.stage = 620;
                if (cell == world.floors[this.floor].entrance) {
                    GameScreen.stage = 630;
                    // Reaching the entrance while on duty ends the duty: mode2 1 calls
                    // exitBuilding, and other modes clear onDuty, stop and take status 7. An
                    // off-duty unit falls through to findPath.
                    if (this.onDuty) {
                        cancelOrders();
                        if (this.mode2 == 1) {
                            exitBuilding();
                        } else {
                            this.onDuty = false;
                            stop();
                            setStatus(7);
                            setActionWithParam(1, this.customer.getLevelValue());
                        }
                        GameScreen.stage = 640;
                        return true;
                    }
                    GameScreen.stage = 650;
                } else {
                    // Already standing at the elevator's entrance counts as a failure rather than
                    // entering it.
                    if (cell == world.floors[this.floor].elevator) {
                        this.failCount++;
                        GameScreen.stage = 660;
                        return false;
                    }
                    if (cell != world.floors[this.floor].stairs) {
                        GameScreen.stage = 890;
                        this.targetCell = cell;
                        this.targetPoint = destination;
                        cancelOrders();
                        enterCell(cell, destination);
                        GameScreen.stage = 900;
                        return true;
                    }
                    GameScreen.stage = 670;
                    // Type 5 points lead to goUpstairs and type 6 points to goDownstairs; any
                    // other waypoint at the stairs is a failure.
                    if (this.currentPoint.type == 5) {
                        GameScreen.stage = 680;
                        if (this.route.size() <= 0) {
                            GameScreen.stage = 710;
                            // With nothing queued, the unit must stand exactly on the point before
                            // climbing; otherwise it is walked onto it first and the call still
                            // reports true. It enters the stairs only if route is still empty
                            // after goUpstairs.
                            if (this.currentPoint.x == this.x && this.currentPoint.y == this.y) {
                                GameScreen.stage = 730;
                                cancelOrders();
                                goUpstairs();
                                if (this.route.size() == 0) {
                                    this.targetCell = null;
                                    enterCell(cell, this.currentPoint);
                                    GameScreen.stage = 740;
                                    return true;
                                }
                                GameScreen.stage = 750;
                            } else {
                                GameScreen.stage = 720;
                                walkToPoint(14, this.currentPoint.x, this.currentPoint.y, this.customer.getLevelValue(), 0);
                            }
                            GameScreen.stage = 760;
                            return true;
                        }
                        GameScreen.stage = 690;
                        // With a queued goal above this floor, the unit climbs and enters the
                        // stairs cell at once; a goal that is not above falls through to findPath.
                        if (((Cell) this.route.firstElement()).floor.index > this.floor) {
                            goUpstairs();
                            cancelOrders();
                            enterCell(cell, this.currentPoint);
                            GameScreen.stage = 700;
                            return true;
                        }
                    } else {
                        if (this.currentPoint.type != 6) {
                            GameScreen.stage = 880;
                            this.failCount++;
                            return false;
                        }
                        GameScreen.stage = 770;
                        if (this.route.size() <= 0) {
                            GameScreen.stage = 810;
                            if (this.currentPoint.x == this.x && this.currentPoint.y == this.y) {
                                GameScreen.stage = 830;
                                cancelOrders();
                                goDownstairs();
                                if (this.route.size() == 0) {
                                    this.targetCell = null;
                                    enterCell(cell, this.currentPoint);
                                    GameScreen.stage = 840;
                                    return true;
                                }
                                GameScreen.stage = 860;
                            } else {
                                GameScreen.stage = 820;
                                walkToPoint(14, this.currentPoint.x, this.currentPoint.y, this.customer.getLevelValue(), 0);
                            }
                            GameScreen.stage = 870;
                            return true;
                        }
                        GameScreen.stage = 780;
                        // Mirror of the upward case: only a queued goal below this floor triggers
                        // goDownstairs.
                        if (((Cell) this.route.firstElement()).floor.index < this.floor) {
                            goDownstairs();
                            cancelOrders();
                            enterCell(cell, this.currentPoint);
                            GameScreen.stage = 790;
                            return true;
                        }
                        GameScreen.stage = 800;
                    }
                }
                GameScreen.stage = 910;
            }
            GameScreen.stage = 920;
            // The search always starts from currentPoint, including when the checks above fell
            // through while the unit already stands on the destination.
            boolean pathFound = findPath(this.currentPoint, destination);
            GameScreen.stage = 930;
            if (pathFound) {
                GameScreen.stage = 940;
                // visited is recorded only once a path exists, so an unreachable visitOnce cell
                // can be tried again later.
                if (this.mode2 == 0 && cell.pendingName.visitOnce) {
                    this.visited.addElement(cell);
                }
                GameScreen.stage = 950;
                this.targetCell = cell;
                setAction(2);
                cancelOrders();
                int levelValue = this.customer.getLevelValue();
                // A typeId 20 target raises the parameter to at least 460: a level value of 300
                // becomes 460, and 500 stays 500.
                setActionWithParam(1, this.targetCell.pendingName.typeId == 20 && levelValue < 460 ? 460 : levelValue);
                // The indexOf check keeps the unit from being added twice to the cell's occupants.
                if (this.mode2 == 0 && (cell.pendingName.typeId == 36 || cell.pendingName.typeId == 37 || cell.pendingName.typeId == 37) && cell.occupants.indexOf(this) == -1) {
                    cell.occupants.addElement(this);
                }
                GameScreen.stage = 960;
            } else {
                GameScreen.stage = 970;
                // On failure, mode2 1 defers to onPathFailed. For mode2 0 and types 36 to 38, the
                // unit leaves occupants and drops targetCell and route; in states 10, 11, 23, 24
                // or 27 it also clears requests and sets action_id to -1.
                if (this.mode2 == 1) {
                    this.targetCell = cell;
                    onPathFailed();
                } else if (this.mode2 == 0) {
                    this.targetCell = cell;
                    if (this.targetCell != null && this.targetCell.pendingName != null && (this.targetCell.pendingName.typeId == 36 || this.targetCell.pendingName.typeId == 37 || this.targetCell.pendingName.typeId == 38)) {
                        if (this.state == 10 || this.state == 11 || this.state == 23 || this.state == 24 || this.state == 27) {
                            this.requests.removeAllElements();
                            this.action_id = -1;
                        }
                        this.targetCell.occupants.removeElement(this);
                        this.targetCell = null;
                        this.route.removeAllElements();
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
                stop();
                setAction(16);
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

}
