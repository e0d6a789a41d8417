/*
 * Holds one moving unit's state: a route of LoaderK nodes found per city through world.fixtures, a
 * queue of command rows in commands counted by cooldown, and a queue of timed effects kept in
 * three parallel arrays. Integer.MAX_VALUE marks empty slots in both queues and fills the unused
 * arguments of the enqueue overloads. The world and random fields are static and shared by every
 * unit, so they must be set before methods that use them run. findRoute sets current and nextNode,
 * and clearQueue relies on current being set when it compares it with the position.
 */
package app.unit;

import app.game.GameState;
import app.model.Customer2;
import java.util.Random;
import java.util.Vector;

public final class Unit {
    /**
     * Nodes of the route from findRoute, read from the end; the node taken as current is usually
     * removed, so the end holds the next step.
     */
    public Vector path = new Vector();
    private static GameState world;

    private static Random random;


    private int pathIndex;
    /**
     * Rows of four ints; the first cooldown rows are queued commands, and emptied slots hold
     * Integer.MAX_VALUE.
     */
    public int[][] commands;
    /**
     * Count of queued rows in commands; clearCommands and removeCommand use it as the queue
     * length.
     */
    public int cooldown;
    public int animFrame;

    /**
     * Effect queue kept in step with colCache and effectTimer: costs picks the kind (0 world
     * effect, 1 progress, 2 money), colCache holds the value passed and effectTimer the countdown;
     * MAX_VALUE marks an empty entry.
     */
    private int[] costs;
    private int[] colCache;
    private int[] effectTimer;
    public Customer2 home;
    /**
     * Set to 1 by assignZone, which makes findRoute use the first spawn point, reject a null
     * destination and keep going straight where it can.
     */
    public int mode2;
    public int cityIndex;
    public float posX;
    public float posY;


    public int altImageId;
    public Unit follower;
    public int delay;
    public int actionId;
    public int energy;
    public int delay2;
    public LoaderK current;
    public LoaderK nextNode;
    public LoaderK anchorC;
    public Vector finishedTargets;
    public int homeIndex;






    // Counts down the first queued effect; once it is due it is either applied and the queue
    // shifted up, or just cleared.
    public final void popCommand(boolean execute) {
        int i = 0;
        // Only the head is checked; an empty head stops all countdown.
        if (this.costs[0] != Integer.MAX_VALUE) {
            int[] timers = this.effectTimer;
            timers[0] = timers[0] - 1;
            // Due only once the timer drops below zero, so a timer of 2 fires on the third call.
            if (this.effectTimer[0] < 0) {
                if (execute) {
                    if (this.costs[0] == 0) {
                        world.applyEffect(this.colCache[0]);
                    }// if
                    else if (this.costs[0] == 1) {
                        this.home.addProgress(this.colCache[0]);
                    }// if
                    else if (this.costs[0] == 2) {
                        this.home.addMoney(this.colCache[0]);
                    }// if/else

                    // Every entry moves up one slot and the last is blanked, keeping the queue
                    // packed from index 0.
                    while (true) {
                        int i2 = i + 1;
                        if (i2 >= this.costs.length) {
                            this.costs[this.costs.length - 1] = Integer.MAX_VALUE;
                            this.colCache[this.colCache.length - 1] = Integer.MAX_VALUE;
                            this.effectTimer[this.effectTimer.length - 1] = Integer.MAX_VALUE;
                            return;
                        }  // if
                        this.costs[i] = this.costs[i2];
                        this.colCache[i] = this.colCache[i2];
                        this.effectTimer[i] = this.effectTimer[i2];
                        i = i2;
                    }  // while
                } else {
                    // Without execute the due head is blanked but nothing shifts, so the head
                    // reads as empty and later calls do nothing.
                    this.costs[0] = Integer.MAX_VALUE;
                    this.colCache[0] = Integer.MAX_VALUE;
                    this.effectTimer[0] = Integer.MAX_VALUE;
                }// if/else
            } //if
        }// if
    }// popCommand






    // Picks random route points where none are given, then finds a path and sets the first
    // two nodes of it as the current and next node.
    public final boolean findRoute(LoaderK source, LoaderK dest) {
        LoaderK start;
        LoaderK next;
        this.path.removeAllElements();
        if (source == null) {
            if (this.mode2 == 0) {
                // Math.abs of the remainder keeps the index within 0 to length-1 even when nextInt
                // is negative.
                int abs = Math.abs(random.nextInt() % world.barracks[this.cityIndex].spawnPoints.length);
                Cell spawn = world.barracks[this.cityIndex].spawnPoints[abs];
                start = spawn.routePoints[Math.abs(random.nextInt() % spawn.routePoints.length)];
            } else {
                Cell spawn = world.barracks[this.cityIndex].spawnPoints[0];
                start = spawn.routePoints[Math.abs(random.nextInt() % spawn.routePoints.length)];
            }
            // A start chosen here also moves the unit onto it.
            this.posX = (float) start.x;
            this.posY = (float) start.y;
        } else {
            start = source;
        }
        LoaderK target = dest;
        if (dest == null) {
            if (this.mode2 == 0) {
                int abs2 = Math.abs(random.nextInt() % world.barracks[this.cityIndex].spawnPoints.length);
                Cell spawn = world.barracks[this.cityIndex].spawnPoints[abs2];
                start = spawn.routePoints[Math.abs(random.nextInt() % spawn.routePoints.length)];
            } else {
                // In mode 1 a missing destination ends the call before any path search.
                return false;
            }
        }
        if (start == target) {
            return false;
        }
        world.fixtures[this.cityIndex].findPath(start, target, this.path, true);
        // A path of one node or none has no segment to walk.
        if (this.path.size() <= 1) {
            return false;
        }
        // The last node becomes current and the one before it the next step.
        LoaderK last = (LoaderK) this.path.lastElement();
        LoaderK previous = (LoaderK) this.path.elementAt(this.path.size() - 2);
        if (this.mode2 == 1 && this.nextNode != null) {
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
        this.anchorC = target;
        return true;
    }


    public final void clearQueue() {
        setState(2);
        // Removes this unit from the ratings of every cell in buckets and discardPiles; the break
        // stops the scan once the list has shrunk, so only the first occurrence per cell is
        // removed.
        for (int i = 0; i < world.buckets.length; i++) {
            for (int i2 = 0; i2 < world.buckets[i].size(); i2++) {
                Cell cell = (Cell) world.buckets[i].elementAt(i2);
                for (int i3 = 0; i3 < cell.ratings.size(); i3++) {
                    if (((Unit) cell.ratings.elementAt(i3)) == this) {
                        cell.ratings.removeElement(this);
                        break;
                    }
                }// for i3
            }// for i2
        }// for i
        for (int i4 = 0; i4 < world.discardPiles.length; i4++) {
            for (int i5 = 0; i5 < world.discardPiles[i4].size(); i5++) {
                Cell cell = (Cell) world.discardPiles[i4].elementAt(i5);
                for (int i6 = 0; i6 < cell.ratings.size(); i6++) {
                    if (((Unit) cell.ratings.elementAt(i6)) == this) {
                        cell.ratings.removeElement(this);
                        break;
                    }// if
                }//for i6
            }// for i5
        }// for i4
        // Old commands are cleared before the new moves and enqueue(3) are set up.
        clearCommands();
        cancelOrders();
        this.finishedTargets.addElement(world.barracks[this.cityIndex].tile);
        // Duration falls from 10 to 39, and the target is a random entry of GameState.pairI.
        int duration = Math.abs(random.nextInt()) % 30 + 10;
        int l = Math.abs(random.nextInt()) % GameState.pairI.length;
        moveToRegion(22, GameState.pairI[l], 20, duration);
        // The move back to the current node is added only when the truncated position differs from
        // it; its value is the home level value raised to at least 460, so 300 becomes 460.
        if (this.current.x != ((int) this.posX) || this.current.y != ((int) this.posY)) {
            int levelValue = this.home.getLevelValue();
            if (levelValue < 460) {
                levelValue = 460;
            }// if
            moveToRegion(14, this.current.x, this.current.y, levelValue);
        }// if
        enqueue(3);
    }// clearQueue



    /**
     * The one- and three-argument forms go to pushCommand, and the two- and four-argument forms go
     * to fillRect with their last argument passed fifth.
     */
    public final void enqueue(int i) {
        pushCommand(i, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    public final void enqueue(int i, int i2) {
        fillRect(i, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, i2);
    }

    public final void enqueue(int i, int i2, int i3) {
        pushCommand(i, i2, i3, Integer.MAX_VALUE);
    }

    public final void enqueue(int i, int i2, int i3, int i4) {
        fillRect(i, i2, i3, Integer.MAX_VALUE, i4);
    }



    /**
     * An energy of -1 turns the countdown off. delay2 drops only when z is true; at zero or below,
     * pathIndex drops each call and setRange(-1, -1, -1) runs once it is negative. With delay2 2,
     * pathIndex 1 and z true, the third call makes pathIndex -1.
     */
    public final void tickDelay(boolean z) {
        if (this.energy != -1) {
            if (z && this.delay2 > 0) {
                this.delay2--;
            }// if
            if (this.delay2 <= 0) {
                this.pathIndex--;
                if (this.pathIndex < 0) {
                    setRange(-1, -1, -1);
                }// if
            }// if
        }// if
    }// tickDelay


    /**
     * actionId stays -1 except in world mode 3, where home level 0 gives 111 and any other level
     * gives 110; commands 4 then 2 are queued in that order.
     */
    public final void hide() {
        this.cityIndex = nextRandom();
        this.actionId = -1;
        if (world.getMode() == 3) {
            if (this.home.level == 0) {
                this.actionId = 111;
            } else {
                this.actionId = 110;
            }// if/else
        }// if
        enqueue(4);
        enqueue(2);
    }// hide

    /**
     * Ties both cityIndex and homeIndex to the zone; frame 80 goes with home level 0 and 81 with
     * any other level, delay takes the home's display rank, and the home is marked inactive.
     */
    public final void assignZone(int i) {
        this.mode2 = 1;
        this.cityIndex = i;
        this.homeIndex = i;
        if (this.home.level == 0) {
            this.animFrame = 80;
        } else {
            this.animFrame = 81;
        }// if/else
        this.altImageId = -1;
        this.delay = this.home.getDisplayRank(true);
        this.home.active = false;
    }// assignZone




    /**
     * Like the four-argument enqueue but with the third slot empty too; i3 goes fifth to fillRect.
     */
    public final void enqueue2(int i, int i2, int i3) {
        fillRect(i, i2, Integer.MAX_VALUE, Integer.MAX_VALUE, i3);
    }







    /**
     * Only the first cooldown rows are blanked, then the count goes to zero; rows past it are left
     * as they are.
     */
    public final void clearCommands() {
        for (int i = 0; i < this.cooldown; i++) {
            for (int i2 = 0; i2 < this.commands[i].length; i2++) {
                this.commands[i][i2] = Integer.MAX_VALUE;
            }// for i2
        }// for i
        this.cooldown = 0;
    }// clearCommands


    /**
     * Rows shift up one, four columns each, then the last queued row is blanked and the count
     * drops. The loop reads row cooldown, so commands needs a row past the queued ones. With
     * cooldown 3, rows 1 to 3 move to 0 to 2, row 2 is blanked and cooldown becomes 2.
     */
    public final void removeCommand() {
        if (this.cooldown > 0) {
            for (int i = 0; i < this.cooldown; i++) {
                this.commands[i][0] = this.commands[i + 1][0];
                this.commands[i][1] = this.commands[i + 1][1];
                this.commands[i][2] = this.commands[i + 1][2];
                this.commands[i][3] = this.commands[i + 1][3];
            }// for i
            int[][] rows = this.commands;
            int count = this.cooldown;
            int[] lastRow = rows[count - 1];
            rows[count - 1][1] = Integer.MAX_VALUE;
            lastRow[0] = Integer.MAX_VALUE;
            this.commands[this.cooldown - 1][2] = Integer.MAX_VALUE;
            this.commands[this.cooldown - 1][3] = Integer.MAX_VALUE;
            this.cooldown--;
        }// if
    }// removeCommand


}// class
