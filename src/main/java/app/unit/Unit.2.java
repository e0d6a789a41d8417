/*
 * Drives one game unit: it draws the unit's sprite layers from the frame tables in Customer2 and
 * the image sets of the GameState singleton, steps its float position toward a target, and keeps a
 * four-column command table whose row count is cooldown. runAi picks the unit's next activity in a
 * fixed order: follow or drop a claimed route when away from home, else claim a route, target an
 * event cell, visit a home neighbour node, or walk a random run of same-flagged edges. The shared
 * statics world and random are set lazily in initialize, so at least one unit must be initialized
 * before any static draw helper runs. runAi also writes progress markers into GameScreen.stage as
 * it goes.
 */
package app.unit;

import app.game.GameState;
import app.model.Customer2;
import app.shop.GameScreen;
import java.util.Random;
import java.util.Vector;
import kairo.android.math.geom.Vec2;
import kairo.android.ui.Graphics;

/**
 * The raw Vector fields take elements through addElement, which is what produces the unchecked
 * warnings suppressed here.
 */
@SuppressWarnings("unchecked")
public final class Unit {
    /**
     * GameState singleton fetched in initialize; the static draw helpers dereference it, so they
     * need an initialized unit to exist first.
     */
    private static GameState world;
    private static Random random;
    private static int MODE_THREE = 3;

    private static int CHANCE_THRESHOLD = 100;
    /**
     * Shared scratch vector that inRange overwrites and normalizes on every call, so its contents
     * only mean something within one call and across all units at once.
     */
    private static Vec2 EMPTY_TILE = new Vec2((byte) 0);

    /**
     * Each row holds mode, node, steps and value; appendCommand writes row cooldown, and
     * insertCommand needs at least cooldown + 2 rows because it copies row cooldown into the next
     * one.
     */
    public int[][] commands;
    /**
     * Count of filled command rows, which is also the index of the next free row.
     */
    public int cooldown;

    private int pathIndex;
    private Vector cargo;
    /**
     * Holds a reference to one row of a Room's routes array: [1] is a barracks index and [2], [3]
     * are node coordinates; claimRoute compares rows by reference to spot a route another unit
     * already holds.
     */
    private int[] currentRoute;
    /**
     * costs, colCache and effectTimer are parallel four-slot arrays; a slot counts as free when
     * its costs entry is Integer.MAX_VALUE or negative.
     */
    private int[] costs;
    private int[] colCache;
    private int[] effectTimer;
    public Customer2 home;
    /**
     * Index into world.barracks of the room the unit is in; stepBack and stepForward move it by
     * one and runAi compares it with homeIndex.
     */
    public int cityIndex;
    public float posX;
    public float posY;
    public int direction;
    public int state;
    public int count;
    public boolean active;
    public int delay;
    public int animFrame;
    public int actionId;
    public int delay2;
    public int energy;
    public int altImageId;
    public PathNode current;
    public PathNode nextNode;
    public PathNode anchorC;
    public Cell targetCell;
    public Vector pendingActions;
    public Vector finishedTargets;
    public int homeIndex;
    public Unit linkedUnit;


    /**
     * Draws a front-facing unit in layers: an overlay behind (types 0 and 3), the body, gold, the
     * icon, then an overlay in front (types 1 and 2, or overlays 110/111). The phase is index /
     * increment, so increment must be nonzero; for example index 13 and increment 4 give phase 3,
     * so body and gold use frame 3 % 4 = 3 and the overlay and icon bob down 3 % 2 = 1 pixel.
     */
    public static void drawBox(Graphics g, int x, int y, int bodyIndex, int goldIndex, int iconIndex, int iconOverlayIndex, int type, int boxType, int index, int increment) {
        int body = Customer2.bodyFrames[type];
        int gold = Customer2.goldFrames[type];
        // Box frames take priority; held frames apply only when boxType is not 1 and an overlay is
        // present.
        if(boxType == 1) {
        gold = Customer2.goldBoxFrames[type];
        } else if(iconOverlayIndex != -1) {
            gold = Customer2.goldHeldFrames[type];
        }
        int icon = Customer2.iconFrames[type];
        if(iconOverlayIndex != -1 && (type == 0 || type == 3) && iconOverlayIndex != 110 && iconOverlayIndex != 111) {
            world.buttonA.images[iconOverlayIndex].draw(g, x, y + (index / increment % 2), world.buttonA.offsets, type);
        }
        // Boxed units (boxType 1) have no body layer.
        if(boxType != 1) {
            GameState.drawBatch(g, x, y, world.buttonD.images[body], world.buttonD.offsets[bodyIndex], index / increment % 4);
        }

        GameState.drawBatch(g, x, y, world.buttonE.images[gold], world.buttonE.offsets[goldIndex], index / increment % 4);
        GameState.drawBatch(g, x, y + (index / increment % 2), world.buttonF.images[icon], world.buttonF.offsets[iconIndex], 0);
        // Overlays 110 and 111 are always drawn in front, with their own animation frame.
        if((iconOverlayIndex != -1 && (type == 1 || type == 2)) || iconOverlayIndex == 110 || iconOverlayIndex == 111) {
            if(iconOverlayIndex != 110 && iconOverlayIndex != 111) {
                world.buttonA.images[iconOverlayIndex].draw(g, x, y + (index / increment % 2), world.buttonA.offsets, type);
            } else {
                world.buttonA.images[iconOverlayIndex].drawFrame(g, x, y + (index / increment % 2), world.buttonA.offsets, index / increment % 2, type);
            }
        }
    }


    // Steps the position toward (toX, toY); returns true once it has arrived.
    private boolean inRange(float fromX, float fromY, float toX, float toY, int speed) {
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
            EMPTY_TILE.set(diffX, diffY);
            EMPTY_TILE.normalize();
            float normX;
            // Purely horizontal moves divide by 80 instead of 100, so speed 100 moves 1.25 per
            // call sideways but 1.0 along any other direction's unit vector.
            if(diffY == 0) {
            normX = EMPTY_TILE.x * (speed / 80f);
            } else {
                normX = EMPTY_TILE.x * (speed / 100f);
            }
            float normY = EMPTY_TILE.y * (speed / 100f);
            posX += normX;
            posY += normY;
            // The four checks run in order and later ones win on an axis: diff (5, 0) matches 1
            // and then 0, ending at 0; diff (0, 5) matches 1 and then 2, ending at 2.
            if(diffX >= 0 && diffY >= 0) {
                direction = 1;
            }
            if(diffX <= 0 && diffY <= 0) {
                direction = 3;
            }
            if(diffX >= 0 && diffY <= 0) {
                direction = 0;
            }
            if(diffX <= 0 && diffY >= 0) {
                direction = 2;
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
    private boolean moveToNode(Room city, int indexX, int indexY, boolean random) {
        PathNode node = city.map.nodeAt(indexX, indexY);
        boolean hasRoute = findRoute(current, node);
        if(hasRoute) {
            targetCell = null;
            if(random) {
                moveTo(1, 330);
                // Coin flip on the parity of a random int.
                if((Math.abs(Unit.random.nextInt())) % 2 == 0) {
                    int iconIndex = Math.abs(Unit.random.nextInt()) % GameState.iconPool.length;
                    moveToRegion(22, GameState.iconPool[iconIndex], 20, 0);
                }
                enqueue(19);
                moveTo(0, 20);
                moveTo(30, 20);

            } else {
                cancelOrders();
                clearCommands();
                setState(34);
                moveTo(1, this.home.getMoveTime());
                int iconIndex = Math.abs(Unit.random.nextInt()) % GameState.iconPool.length;
                // The delay is 5 plus a random remainder below 30.
                int time = Math.abs(Unit.random.nextInt()) % 30 + 5;
                moveToRegion(22, GameState.iconPool[iconIndex], 20, time);
                enqueueWith(0, 60, 0);
                enqueueWith(24, node.x, node.y);
                moveTo(16, 1);
                enqueue(25);
            }
        }
        return hasRoute;
    }

    /**
     * Tries route rows 1 and then 0 of the room, skipping rows whose place is Integer.MAX_VALUE
     * and, unless attacking, rows another unit in world.cells already points to. In a room whose
     * owner is not homeIndex, the first usable row is taken at once and the room's cell is queued
     * as a pending target. In a home-owned room, the row is taken only if moveToNode finds a
     * route; otherwise claim is called on that node and the next row is tried. Returns the taken
     * row, or null.
     */
    private int[] claimRoute(Room current, boolean attacking) {
        if(current.routeCount() > 0) {
            for(int i = 1; i >= 0; i--) {
                int place = current.routes[i][1];
                int indexX = current.routes[i][2];
                int indexY = current.routes[i][3];

                if(place == Integer.MAX_VALUE) {
                    continue;
                }

                // A route already taken by another unit is skipped unless attacking.
                boolean isInUse = false;
                if(!attacking) {
                    for(int j = 0; j < world.cells.length; j++) {
                        for(int k = 0; k < world.cells[j].length; k++) {
                            Unit other = world.cells[j][k];
                            // The break only leaves the inner loop, but once isInUse is true it
                            // stays true for the rest of the scan.
                            if(other != this && other.currentRoute == current.routes[i]) {
                                isInUse = true;
                                break;
                            }
                        }
                    }
                }

                if(isInUse == true) {
                    continue;
                }

                if(current.owner != this.homeIndex) {
                    cancelOrders();
                    clearCommands();
                    this.pendingActions.addElement(current.cell);
                    enqueue(3);
                    this.currentRoute = current.routes[i];
                    return current.routes[i];
                } else {
                    boolean hasRoute = moveToNode(current, indexX, indexY, attacking);
                    if(hasRoute) {
                        this.currentRoute = current.routes[i];
                        return current.routes[i];
                    } else {
                        current.claim(indexX, indexY);
                    }
                }
            }
        }

        return null;
    }

    // Shifts the queued commands down and inserts a new one at insertIndex.
    private void insertCommand(int mode, int node, int steps, int value, int insertIndex) {
        // Shifts rows from cooldown down to insertIndex up by one; with cooldown 3 and insertIndex
        // 1 it copies 3→4, 2→3 and 1→2, then writes row 1, and cooldown becomes 4.
        for(int i = cooldown; i >= insertIndex; i--) {
            this.commands[i + 1][0] = this.commands[i][0];
            this.commands[i + 1][1] = this.commands[i][1];
            this.commands[i + 1][2] = this.commands[i][2];
            this.commands[i + 1][3] = this.commands[i][3];
        }
        this.commands[insertIndex][0] = mode;
        this.commands[insertIndex][1] = node;
        this.commands[insertIndex][2] = steps;
        this.commands[insertIndex][3] = value;
        cooldown++;
    }

    /**
     * Despite its name, this draws nothing: it issues commands built from the attacked cell's
     * count and icon, a mode-0 entry with 40, and then attack (sub-kind 0) and defense (sub-kind
     * 2), each only when positive.
     */
    private void drawStatusBars(Cell attackedCell) {
        if(attackedCell.getCount(true) > 0) {
            moveTo(23, attackedCell.getCount(true));
        }

        int iconEnum = attackedCell.getIcon();
        if(iconEnum != -1) {
            moveToRegion(22, iconEnum, 20, 20);
        }

         enqueueWith(0, 40, 0);
         int attack = attackedCell.getAttack();
         if(attack > 0) {
            enqueueWith(21, 0, attack);
         }
         int defense = attackedCell.getDefense();
         if(defense > 0) {
            enqueueWith(21, 2, defense);
         }
    }

    /**
     * Shifts by facing, with (9, -6) for facing 0 and (13, -6) for facing 1; other facings are
     * drawn unshifted. targetCell must be non-null.
     */
    private void drawImage(Graphics g, int x, int y, int frame) {
         if(targetCell.facing == 0) {
            x += 9;
             y -= 6;
        } else if(targetCell.facing == 1) {
            x += 13;
             y -= 6;
        }
        world.buttonA.images[25].drawFrame(g, x, y, world.buttonA.offsets, frame, 0);
    }

    /**
     * Always uses the small frame tables at entry 2, whatever the unit type; type picks the gold
     * offset and frame picks the icon offset.
     */
    private static void drawIcon(Graphics g, int x, int y, int type, int frame) {
        int gold = Customer2.goldSmallFrames[2];
        int icon = Customer2.iconSmallFrames[2];

        GameState.drawBatch(g, x, y, world.buttonE.images[gold], world.buttonE.offsets[type], 0);

        GameState.drawBatch(g, x, y, world.buttonF.images[icon], world.buttonF.offsets[frame], 0);
    }

    /**
     * Side view. When the target cell is on layer 0 and has an owner, its owner marker is drawn 24
     * pixels up. On odd index values the marker rises one more pixel and the icon loses its
     * one-pixel downward shift, so both bob upward together.
     */
    private void drawLayers(Graphics g, int x, int y, int body, int gold, int iconBg, int type, int iconType, int index) {
        if(targetCell != null && targetCell.zone.layer == 0 && targetCell.owner != null) {
            world.buttonA.images[23].draw(g, x, y - 24 - index % 2, world.buttonA.offsets, targetCell.owner.frame);
        }

        int body2 = Customer2.bodyFrames[type];
        int gold2 = Customer2.goldSideFrames[type];
        int icon2 = Customer2.iconSideFrames[type];
        if(iconType == 1) {
            gold2 = Customer2.goldSideBoxFrames[type];
        }

        if (iconType != 1) {
            GameState.drawBatch(g, x, y, world.buttonD.images[body2], world.buttonD.offsets[body], 0);
        }

        GameState.drawBatch(g, x, y, world.buttonE.images[gold2], world.buttonE.offsets[gold], index % 2);

        GameState.drawBatch(g, x, y + 1 - (index % 2), world.buttonF.images[icon2], world.buttonF.offsets[iconBg], 0);
    }

    /**
     * Held frames override box frames when both conditions hold, because the iconType check runs
     * second; gold and icon bob one pixel every 8 index ticks (0–7 level, 8–15 down).
     */
    private static void drawFull(Graphics g, int x, int y, int body, int gold, int icon, int iconType, int type, int boxType, int index) {
        int body2 = Customer2.bodyFrames[type];
        int gold2 = Customer2.goldFrames[type];
        if(boxType == 1) {
            gold2 = Customer2.goldBoxFrames[type];
        }
        if(iconType != -1) {
            gold2 = Customer2.goldHeldFrames[type];
        }

        if (boxType != 1) {
            GameState.drawBatch(g, x, y, world.buttonD.images[body2], world.buttonD.offsets[body], 0);
        }

        GameState.drawBatch(g, x, y + (index / 8 % 2), world.buttonE.images[gold2], world.buttonE.offsets[gold], 0);

        int icon2 = Customer2.iconFrames[type];
        GameState.drawBatch(g, x, y + (index / 8 % 2), world.buttonF.images[icon2], world.buttonF.offsets[icon], 0);
    }

    // Appends a command; every column is written only when mode is set.
    private void appendCommand(int mode, int node, int steps, int value) {
        // cooldown advances even when mode is Integer.MAX_VALUE, leaving that row's earlier
        // contents in place.
        if(mode != Integer.MAX_VALUE) {
            this.commands[cooldown][0] = mode;
        }
        if(mode != Integer.MAX_VALUE) {
            this.commands[cooldown][1] = node;
        }
        if(mode != Integer.MAX_VALUE) {
            this.commands[cooldown][2] = steps;
        }
        if(mode != Integer.MAX_VALUE) {
            this.commands[cooldown][3] = value;
        }
        cooldown++;
    }

    /**
     * Slides the highlight one pixel diagonally per three frames: with facing 0 and frame 9, the
     * position is (x + 10 - 3, y - 6 + 3) = (x + 7, y - 3). Image frame 1 is always drawn.
     */
    private void drawHighlight(Graphics g, int x, int y, int frame) {
        if(targetCell.facing == 0) {
            x = x + 15 - 5 - frame / 3;
             y = y - 9 + 3 + frame / 3;
        } else if(targetCell.facing == 1) {
            x = x + 11 + 2 - frame / 3;
             y = y - 8 - 2 + frame / 3;
        }
        world.buttonA.images[25].drawFrame(g, x, y, world.buttonA.offsets, 1, 0);
    }

    /**
     * Returns the occupant of the given room. If there is none, it searches backward from
     * cityIndex - 1 for the nearest active occupied room, then forward from the unit's own
     * cityIndex + 1. Returns null only if no such room exists.
     */
    private Cell findUnitAt(int cityIndex) {
        Cell attackedCell = world.barracks[cityIndex].occupant;
        if(attackedCell == null) {
            for(int i = cityIndex - 1; i >= 0; i--) {
                if(world.barracks[i].active && world.barracks[i].occupant != null) {
                    attackedCell = world.barracks[i].occupant;
                    break;
                }
            }

            if(attackedCell == null) {
                for(int i = this.cityIndex + 1; i < world.barracks.length; i++) {
                    if(world.barracks[i].active && world.barracks[i].occupant != null) {
                        attackedCell = world.barracks[i].occupant;
                        break;
                    }
                }
            }
        }
        return attackedCell;
    }

    private void addQueuedAction(int action, int node, int target) {
        // The first free slot takes the action; if all four slots hold values that are 0 or more
        // and not MAX_VALUE, the action is dropped.
        for(int i = 0; i < costs.length; i++) {
            if(costs[i] == Integer.MAX_VALUE || costs[i] < 0) {
                costs[i] = action;
                colCache[i] = node;
                effectTimer[i] = target;
                break;
            }
        }
    }

    /**
     * Resets the per-unit fields to sentinels (-1, or position -100, -100) and creates the shared
     * statics the first time. All four action slots start free by holding Integer.MAX_VALUE.
     */
    private void initialize() {
        if(world == null) {
            world = GameState.getInstance();
        }
        if(Unit.random == null) {
            Unit.random = new Random();
        }
        this.posX = -100;
        this.posY = -100;
        this.home = null;
        this.cityIndex = 1;
        this.count = -1;
        this.state = 0;
        this.energy = -1;
        this.pathIndex = -1;
        this.altImageId = -1;
        this.animFrame = -1;
        this.delay = -1;
        this.actionId = -1;
        this.delay2 = -1;
        this.finishedTargets = new Vector<>();
        this.pendingActions = new Vector<>();
        this.costs = new int[4];
        this.colCache = new int[4];
        this.effectTimer = new int[4];
        for(int i = 0; i < costs.length; i++){
            costs[i] = Integer.MAX_VALUE;
            colCache[i] = 0;
            effectTimer[i] = -1;
        }
        this.homeIndex = 1;
        this.cargo = new Vector<>();
    }

    /**
     * Moves to the previous room and places the unit on that room's prev node; cityIndex must stay
     * within world.barracks, since nothing here bounds it. stepForward mirrors this with next.
     */
    private void stepBack() {
        cityIndex--;
        current = world.barracks[cityIndex].prev;
        posX = current.x;
        posY = current.y;
        direction = 1;
        setState(30);
    }

    private void stepForward() {
        cityIndex++;
        current = world.barracks[cityIndex].next;
        posX = current.x;
        posY = current.y;
        direction = 1;
        setState(30);
    }

    /**
     * Picks an active, occupied room uniformly by counting down a random index. With such rooms at
     * 0, 2 and 5 and index 1, room 0 brings the index to 0 and room 2 brings it to -1, so 2 is
     * returned. With fewer than two such rooms, it returns 1.
     */
    private static int nextRandom() {
        int iterator = 0;
        for(int i = 0; i < world.barracks.length; i++) {
            if(world.barracks[i].active && world.barracks[i].occupant != null) {
                iterator++;
             }
        }
        if(iterator > 1) {
             int index = Math.abs(Unit.random.nextInt()) % iterator;
             for(int i = 0; i < world.barracks.length; i++) {
                 if(world.barracks[i].active && world.barracks[i].occupant != null) {
                    if(--index < 0) {
                        return i;
                        }
                }
              }
        }
        return 1;
    }

    /**
     * Drops current orders and targets the cell of the nearest occupied room found by findUnitAt.
     */
    private void queueNearestUnit() {
        clearCommands();
        cancelOrders();
        Cell closestCell = findUnitAt(cityIndex);
        pendingActions.addElement(closestCell);
        enqueue(3);
    }

    /**
     * Chooses the unit's next activity and issues commands for it, returning as soon as one branch
     * succeeds. GameScreen.stage records the branch reached, so its last value shows how far the
     * latest call got.
     */
    private void runAi() {
        GameScreen.frameDelay = 1600;
        GameScreen.stage = 10;
        // Away from home, the unit follows its claimed route if there is one, otherwise it queues
        // its home room's cell and sets state 2.
        if(cityIndex != homeIndex) {
            GameScreen.stage = 20;
            if(currentRoute != null) {
                GameScreen.stage = 30;
                int u = currentRoute[1];
                int indexX = currentRoute[2];
                int indexY = currentRoute[3];
                boolean pass = false;
                // Checks that the route row names a valid room and set coordinates before indexing
                // barracks.
                if(u >= 0 && u < world.barracks.length && indexX != Integer.MAX_VALUE && indexY != Integer.MAX_VALUE) {
                    pass = moveToNode(world.barracks[u], indexX, indexY, false);
                }
                // A route that can no longer be reached is dropped, so a later call takes the
                // head-home branch.
                if(!pass) {
                    currentRoute = null;
                }
                GameScreen.stage = 40;
            } else {
                GameScreen.stage = 50;
                Cell homeCell = world.barracks[homeIndex].cell;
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
                clearTargets();
                setState(16);
                GameScreen.stage = 80;
                return;
            } else {
                if(current.edges.length == 0) {
                    clearTargets();
                    setState(16);
                    GameScreen.stage = 90;
                    return;
                }
             }

            GameScreen.stage = 100;
            // The threshold is statTable row 9 at setting 45. While getDifficulty is at or below
            // it and the world is not complete, the unit first tries to claim a home route, then a
            // route in any other room whose cells row is empty; nodes of kind 5 or 6 never claim.
            int itemLevel = world.settings.values[45];
            int difficulty = Customer2.statTable[9][itemLevel];
            GameScreen.stage = 110;
            int currentEnergy = world.getDifficulty();
            if(currentEnergy <= difficulty && !world.isComplete()) {
                 int[] stats;
                 if(cityIndex != homeIndex) {
                     stats = null;
                 } else if(current.kind != 6 && current.kind != 5) {
                     stats = claimRoute(world.barracks[homeIndex], false);
                     if(stats == null) {
                         for(int i = 0; i < world.barracks.length; i++) {
                             if(i != homeIndex && world.cells[i].length <= 0) {
                                 stats = claimRoute(world.barracks[i], false);
                                 if(stats != null) {
                                     break;
                                }
                             }
                         }
                     }
                 } else {
                     stats = null;
                 }

                 // A successful claim has already issued its commands.
                 if(stats != null) {
                     return;
                 }
            }
            GameScreen.stage = 120;

            // action is drawn from 0 to frequency + storyFrequency - 1. With frequency 30 and
            // storyFrequency 10, values 10–39 lead to the event branch and 0–9 lead to the
            // neighbour branch, but only when the home has a special item.
            int itemFrequency = world.settings.values[48];
            int frequency = Customer2.statTable[7][itemFrequency];
            int storyOffset = world.settings.values[46];
            int storyFrequency;
            if(world.activeCount <= 10) {
                storyFrequency = Customer2.statTable[11][storyOffset];
            } else {
                storyFrequency = Customer2.statTable[12][storyOffset];
            }
            GameScreen.stage = 130;
            int action = Math.abs(random.nextInt()) % (frequency + storyFrequency);
            // With no events, or with leftover cargo, cargo is emptied and action is forced to 0;
            // action 0 takes the neighbour branch when storyFrequency is positive and the home has
            // a special item.
            if(world.events.size() == 0 || cargo.size() > 0) {
                cargo.removeAllElements();
                action = 0;
            }
            GameScreen.stage = 140;
            boolean upgrading = home.hasSpecialItem();
            GameScreen.stage = 150;
            if(action >= storyFrequency || !upgrading) {
                GameScreen.stage = 210;
             // Prefers the first free event cell (busy 0) in a room whose owner differs from
             // cityIndex.
             for(int i = 0; i < world.events.size(); i++) {
                 Cell cell = (Cell) world.events.elementAt(i);
                 if(cell.room.owner != this.cityIndex && cell.busy == 0) {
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
            Cell agroCell = null;
             // This loop only runs if no free cell with a different owner was found, so every free
             // cell here has owner equal to cityIndex, every difference is 0, and the first free
             // cell wins.
             for(int i = 0; i < world.events.size(); i++) {
                 Cell cell = (Cell) world.events.elementAt(i);
                 if(cell.busy == 0) {
                    if(agroCell == null || (cell.room.owner - this.cityIndex < agroCell.room.owner - this.cityIndex)) {
                     agroCell = cell;
                    }
                }
            }
            GameScreen.stage = 230;
            if(agroCell != null) {
                pendingActions.addElement(agroCell);
                clearCommands();
                setState(1);
                enqueue(3);
                agroCell.setTimer(15);
                GameScreen.stage = 240;
                return;
            }
            GameScreen.stage = 250;
        } else {
            GameScreen.stage = 160;
            // Picks a random neighbour node of the home room. The flag named safe becomes true if
            // this unit or any home unit is on that node or anchored to it, and idx counts home
            // units whose current or anchor node is kind 9.
            if(world.barracks[homeIndex].neighbors.length > 0) {
                GameScreen.stage = 170;
                int index = Math.abs(random.nextInt()) % world.barracks[homeIndex].neighbors.length;
                PathNode neighborNode = world.barracks[homeIndex].neighbors[index];

                boolean safe;
                int idx;
                if(this.current == neighborNode) {
                 idx = 0;
                 safe = true;
                 } else {
                    safe = false;
                    idx = 0;
                    for(int i = 0; i < world.cells[homeIndex].length; i++) {
                        Unit aoe = world.cells[homeIndex][i];
                        if(aoe.current != null && aoe.anchorC != null) {
                            if(aoe.current == neighborNode || aoe.anchorC == neighborNode) {
                                safe = true;
                            }

                            if(aoe.current.kind == 9 || aoe.anchorC.kind == 9) {
                                idx++;
                            }
                        }
                    }
                 }

                GameScreen.stage = 180;

                 // The unit goes only to an unoccupied neighbour while fewer than two kind-9 units
                 // exist and a route exists; the unsigned parity test still splits evenly between
                 // sub-kinds 1 and 2.
                 if(safe == false && idx < 2 && findRoute(this.current, neighborNode)) {
                    cancelOrders();
                    clearCommands();
                    setState(2);
                    moveTo(1, this.home.getMoveTime());
                    if(Unit.random.nextInt() % 2 == 0) {
                        enqueueWith(15, 1, 0);
                    } else {
                        enqueueWith(15, 2, 0);
                    }
                    moveTo(16, 17);
                    enqueueWith(0, 300, 0);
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
        PathNode start = this.current;
        // The remainder is taken before Math.abs, so the index always falls within the edge array.
        int nodeIndex = Math.abs(random.nextInt() % start.edges.length);
         EdgeNode neighborEdge = start.edges[nodeIndex];
        GameScreen.stage = 270;
         PathNode endNode;
         if(neighborEdge.slots[0] == start) {
             endNode = neighborEdge.slots[1];
         } else {
             endNode = neighborEdge.slots[0];
        }

        GameScreen.stage = 280;
        // Walk along edges of the same kind until the distance runs out or the path is blocked.
        EdgeNode previousEdge = neighborEdge;
        // Each step stops the whole call, with no commands issued, if endNode is an entry or exit
        // node of the room or has kind 7. It then follows an edge with the first edge's flags
        // other than the one just used, and moves only onto kind-0 nodes; otherwise the walk ends
        // at the current endNode.
        while(distance > 0) {
            Room room = world.barracks[cityIndex];
            boolean invulnerable = false;
            if(ArrayUtils.indexOf(room.entryNodes, endNode) != -1) {
                invulnerable = true;
            }
            if(ArrayUtils.indexOf(room.exitNodes, endNode) != -1) {
                invulnerable = true;
            }

            if(endNode.kind == 7) {
                invulnerable = true;
             }

            if(invulnerable) {
                return;
            }

             EdgeNode edge = null;
             for(int i = 0; i < endNode.edges.length; i++) {
                 EdgeNode eq = endNode.edges[i];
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
            if(!world.isComplete() && (currentEnergy <= difficulty || currentEnergy != 100 && index < 8)) {
                GameScreen.stage = 310;
                setState(34);
                moveTo(1, 150);
                int iconIndex = Math.abs(random.nextInt()) % GameState.iconPool.length;
                int time = Math.abs(random.nextInt()) % 30 + 5;
                moveToRegion(22, GameState.iconPool[iconIndex], 20, time);
                enqueueWith(0, 60, 0);
                enqueueWith(24, endNode.x, endNode.y);
                
                // A further 3-in-100 roll adds a mode-21 entry with sub-kind 0 and value 1.
                int eponaFrequencyRandom = Math.abs(random.nextInt()) % 100;
                if(eponaFrequencyRandom < 3) {
                    enqueueWith(21, 0, 1);
                }
                moveTo(16, 1);
                enqueue(25);
                GameScreen.stage = 320;
            } else {
                GameScreen.stage = 330;
                setState(2);
                moveTo(1, 150);
                moveTo(16, 17);
                moveTo(0, 40);
                enqueue(25);
                GameScreen.stage = 340;
            }
            GameScreen.stage = 350;

        }
        GameScreen.stage = 360;
        GameScreen.stage = 370;
        }
    }
}
