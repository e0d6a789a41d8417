/*
 * Advances one unit by one game tick. update applies global guards, bumps the per-state counter
 * count and the long counter frameIndex, then branches on mode2 (0 to 4) and on state, usually
 * ending with runScript. Units cooperate through a shared Cell in activeTarget: a mode-0 unit
 * steps through states 10, 11 and 12 and moves the Cell's occupants to states 8, 9 and 14, while
 * occupants in states 8 and 14 clear that unit's hasTarget pause. All units share the static world
 * and random; late-hour checks reset long-running units, and each unit is copied onto any
 * follower.
 */
package app.unit;

import app.game.GameState;
import app.model.DropChance;
import app.model.LevelConfig;
import app.model.Profile;
import app.shop.GameScreen;
import java.util.Random;
import java.util.Vector;

/**
 * Instances read and write each other's fields directly, including private ones such as hasTarget
 * as well as the public state, count and facing, which Java allows between instances of one class.
 */
public final class Unit {
   /**
    * Game world shared by every unit; update reads its time, flags, rooms, dispensers, discard
    * piles and counter grid, and reports income, events and happiness changes to it. It must be
    * set before the first update, since nothing here checks it for null.
    */
   private static GameState world;
   /**
    * Single random source for every unit. Several rolls use random.nextInt() % n without Math.abs,
    * which gives results in -(n-1)..n-1, so a test such as "== 0" passes about one time in n.
    */
   private static Random random;
   public static int sharedValue;
   /**
    * Values for the mode field, chosen by the chatter logic in states 36 and 38; MODE_THREE also
    * triggers the facing spin after runScript in mode 4.
    */
   private static int MODE_NONE = 0;
   private static int MODE_ONE = 1;
   private static int MODE_TWO = 2;
   private static int MODE_THREE = 3;
   public static float scale = 1.0F;
   /**
    * Base tick count divided by the Cell's rate to get the delivery interval in state 11; with its
    * initial 30 and the rate capped at 30 when state 11 is entered, that interval comes out at 1
    * or more.
    */
   public static int defaultDelay = 30;
   /**
    * Divided by the Cell's rate and added to the end-of-unloading deadline in state 11; at rate 10
    * it adds 2 ticks, at rate 4 it adds 5.
    */
   private static int baseOffset = 20;
   private static int GRID_HEIGHT = 16;
   /**
    * Fixed tick allowance added to the end-of-unloading deadline in state 11, on top of the
    * per-request interval and the rate-based offset.
    */
   private static int GRID_BASE = Unit._COL_COUNT + (Unit.GRID_HEIGHT - Unit._ROW_STEP * Unit._ATTACK_ROWS - (Unit._COL_COUNT - Unit._ROW_STEP) * Unit._SKILL_ROWS);
   private static int defaultLimit = 100;
   /**
    * Amount taken from the Cell in the latest loading round of state 13; set to 0 when loading
    * stops because the Cell is full or has nothing left.
    */
   public int ammo;
   /**
    * Together with active, lets a mode-1 unit skip its whole update: when active is false and
    * finished is true, update returns before any state logic, the late-hour reset or the follower
    * copy.
    */
   public boolean finished;
   /**
    * Must be 0, and phase must have run out, before a state-38 unit in drop 102 makes a new
    * chatter choice; nothing in update changes it.
    */
   public int cooldown;
   /**
    * Service length in ticks, computed on the first tick of state 20 and compared with count on
    * later ticks; also copied into the Cell's serviceDuration.
    */
   public int duration;
   private int stepCount;
   private int stepTotal;
   /**
    * Cells scanned in state 11 to find the one whose stop matches a delivered request, and in
    * state 12 to total the level values of those that have a pendingName.
    */
   private Vector pendingActions;
   /**
    * Pause flag: while true, update returns right after the state-17 guard, so neither count nor
    * frameIndex advances. A mode-0 unit sets it on itself when its Cell is not ready; occupants
    * clear it through frontUnit() in states 8 and 14.
    */
   private boolean hasTarget;
   private int waitCount;
   /**
    * Read as a fatigue amount: pathIndex / 50 is subtracted from every gap in state 12, and a
    * value above 500 during state 10 sets flag 13 once, guarded by flags[77].
    */
   private int pathIndex;
   /**
    * Ticks spent in state 21; after more than 2000 the unit picks an item and the counter restarts
    * at 0.
    */
   private int idleCount;
   /**
    * Chatter mode (MODE_NONE to MODE_THREE) chosen in states 36 and 38; phase counts down the
    * ticks until the next choice is made.
    */
   private int mode;
   private int phase;
   /**
    * Long tick counter that drives the late-hour resets: past 2400 (or 4800 for a mode-0 unit
    * whose Cell's pendingName.typeId is 24) the unit is reset and frameIndex goes back to 0.
    */
   private int frameIndex;
   public Profile home;
   public int mode2;
   public int cityIndex;
   public float posX;
   public float posY;
   /**
    * Direction index in 0..3, set from the Cell kind, from a partner's relative grid position, or
    * by the mode-4 spin; copied to the follower every tick.
    */
   public int facing;
   public int state;
   /**
    * Per-state tick counter, bumped once per unpaused update before the state logic runs; states
    * test it against fixed tick numbers, and some branches zero or decrement it directly.
    */
   public int count;
   public boolean active;
   public int status;
   public int subStatus;
   public int waitTicks;
   public int energy;
   public int priority;
   public PathNode current;
   public PathNode remember;
   public PathNode anchorC;
   public Cell activeTarget;
   /**
    * Cells queued for the unit to head to next; state 12 adds a free cell picked from the city's
    * discard pile here before enqueuing command 3.
    */
   public Vector deferred;
   /**
    * ElevatorRequest list, delivered one request per interval in state 11 and emptied when
    * unloading ends.
    */
   public Vector cargo;
   /**
    * When set, update returns before counting or any state logic, so this unit only changes
    * through other code such as another unit's follower copy.
    */
   public Unit leader;
   /**
    * Receives this unit's state, count, target, city, facing, active flag and position at the end
    * of every update that gets that far.
    */
   public Unit follower;
   private Vector pendingQueue = new Vector<>();
   public Vector visitList = new Vector<>();
   public int[][] layout;

   /**
    * Meant to run once per tick per unit. The early returns (paused, led, or an inactive finished
    * mode-1 unit) also skip the late-hour reset and the follower copy at the end.
    */
   public final void update() {
      // GameScreen.stage and frameDelay are only written in this method, never read, so they
      // record how far the tick got without changing which branch runs; each mode sets its own
      // frameDelay value.
      GameScreen.frameDelay = 1100;
      GameScreen.stage = 10;
      // Runs before the pause check, so a mode-3 unit in state 17 is returned to state 0, with
      // commands and orders dropped, as soon as flags[49] is 0, even while hasTarget is set.
      if (this.mode2 == 3 && world.state.flags[49] == 0 && this.state == 17) {
         this.clearCommands();
         this.cancelOrders();
         this.setState(0);
      }

      if (this.hasTarget) {
         return;
      }

      GameScreen.stage = 20;
      if (this.leader != null) {
         return;
      }

      GameScreen.stage = 30;
      // Wraps to 0 instead of overflowing: at Integer.MAX_VALUE - 1 the sum is MAX_VALUE and the
      // remainder is 0.
      this.count = (this.count + 1) % Integer.MAX_VALUE;
      this.frameIndex = (this.frameIndex + 1) % Integer.MAX_VALUE;
      this.popCommand(true);
      GameScreen.stage = 40;
      this.tickDelay(true);
      GameScreen.stage = 50;
      // Whole hours of game time, for example 80000 seconds gives 22; used only by the late-hour
      // resets after the mode logic.
      int hour = world.getTimeSeconds() / 3600;
      // Mode 2 has no state logic of its own and only runs the script.
      if (this.mode2 == 2) {
         GameScreen.stage = 60;
         GameScreen.frameDelay = 1200;
         GameScreen.stage = 10;
         this.runScript();
         GameScreen.stage = 20;
         GameScreen.stage = 70;
      } else if (this.mode2 == 1) {
         GameScreen.stage = 80;
         if (!this.active && this.finished) {
            return;
         }

         GameScreen.frameDelay = 1500;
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
               // On count 1, a lone occupant of a Cell with more than one waypoint that is not
               // standing on the first waypoint walks there instead of running its script: state
               // 2, a drawRect to the waypoint, then commands 15 and 16. The position test
               // truncates posX and posY to grid cells.
               if (this.count == 1 && this.activeTarget.occupants.size() == 1 && this.activeTarget.waypoints.length > 1 && ((int)this.posX != this.activeTarget.waypoints[0].column || (int)this.posY != this.activeTarget.waypoints[0].row)) {
                  this.setState(2);
                  this.drawRect(14, this.activeTarget.waypoints[0].column, this.activeTarget.waypoints[0].row, this.home.getLevelValue(), 0);
                  this.enqueue(15, 2, 0, 1);
                  this.enqueue2(16, 8, 2);
               } else {
                  GameScreen.stage = 40;
                  // With nothing counted at the Cell, the occupant goes straight to state 14,
                  // where it may leave.
                  if (this.activeTarget.count() == 0) {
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
               if (this.activeTarget.count() != 0) {
                  this.activeTarget.frontUnit().hasTarget = false;
               }

               GameScreen.stage = 290;
               this.runScript();
               GameScreen.stage = 300;
            } else if (this.state == 9) {
               GameScreen.stage = 60;
               if (this.count == 1) {
                  int waiting = this.activeTarget.countFor(this);
                  if (world.gameSpeed == this.cityIndex && waiting == 0) {
                     world.playEvent(10);
                  }
               } else {
                  // Speed grows with the Cell's rate but never drops below 1, so the thresholds
                  // are reached within 10 and 20 ticks. Example: rate 12 gives speed 2; progress
                  // reaches 10 at count 5 and 20 at count 10, so random setRange rolls happen on
                  // counts 5 to 9 and the unit moves to state 14 from count 10.
                  float speed = this.activeTarget.rate / 6.0F;
                  if (speed < 1.0F) {
                     speed = 1.0F;
                  }

                  int progress = (int)(speed * (float)this.count);
                  if (progress >= 10) {
                     if (progress < 20) {
                        // Only a unit whose energy is -1 gets the random range, about half the
                        // time per tick, since nextInt() % 2 is 0 for every even value, negative
                        // or not.
                        if (this.energy == -1 && random.nextInt() % 2 == 0) {
                           int index = Math.abs(random.nextInt()) % GameState.defaultIds.length;
                           this.setRange(GameState.defaultIds[index], 15, 5);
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
               // On count 0 or 1 an empty Cell (remaining at most 0) is entered at once and the
               // unit leaves with state 1 and command 25; otherwise it faces by Cell kind (0 for
               // kinds 0 and 1, 3 for others) and the Cell takes stance 13.
               if (this.count <= 1) {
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
               } else if (this.count >= 24 && (this.count - 24) % 22 == 0) {
                  // Stops loading, with ammo reset to 0, once the Cell has nothing left to give or
                  // is already filled to capacity.
                  if (this.activeTarget.remaining <= 0 || this.activeTarget.filled == this.activeTarget.capacity) {
                     this.ammo = 0;
                     this.activeTarget.enter(this);
                     this.activeTarget.setStance(0);
                     this.setState(1);
                     this.enqueue(25);
                     break states;
                  }

                  if (this.activeTarget.filled != this.activeTarget.capacity) {
                     // Load per round is statA / 10 + 1, cut to the room left and then to what
                     // remains. Example: a total of 45 gives 5; with filled 8 of capacity 10 it
                     // drops to 2; with remaining 1 it drops to 1, and ammo holds that 1.
                     int amount = this.home.getTotalStatA() / 10 + 1;
                     if (this.activeTarget.filled + amount > this.activeTarget.capacity) {
                        amount = this.activeTarget.capacity - this.activeTarget.filled;
                     }

                     if (this.activeTarget.remaining - amount < 0) {
                        amount = this.activeTarget.remaining;
                     }

                     this.activeTarget.spend(amount);
                     this.activeTarget.filled += amount;
                     this.ammo = amount;
                  }
               }

               GameScreen.stage = 90;
               GameScreen.stage = 290;
               this.runScript();
               GameScreen.stage = 300;
            } else if (this.state == 16) {
               GameScreen.stage = 100;
               // Handled identically in modes 0 and 1: pick a target, then run the script.
               this.pickTarget();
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
                     if (waiting != 0 || this.activeTarget.occupants.size() <= 1 && this.activeTarget.waitingQueue.size() <= 0) {
                        this.activeTarget.setStance(0);
                        this.activeTarget.occupants.removeElement(this);
                        this.setState(1);
                        this.enqueue(25);
                        this.activeTarget = null;
                     }
                  } else if (waiting == 0) {
                     // When lanes held entries and countFor is 0, a paused front unit is released
                     // and this occupant follows its phase: front state 10 gives 7, 11 gives 8 and
                     // 12 gives 9, with count restarted at 0. Any other front state leaves this
                     // unit in state 14 but still skips runScript this tick.
                     Unit front = this.activeTarget.frontUnit();
                     if (front != null && front.hasTarget) {
                        front.hasTarget = false;
                        this.count = 0;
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
                  if (this.count == 1) {
                     GameScreen.stage = 160;
                     this.activeTarget.setStance(7);
                     int level = this.activeTarget.computeLevel();
                     int rate = world.customerRates[this.activeTarget.customer.kind] / 10;
                     // Service time is level * 100 / rate, where rate is the customer kind's entry
                     // divided by 10 and floored at 30. Example: level 6 with an entry of 450
                     // gives 600 / 45 = 13 ticks; an entry of 200 gives 20, raised to 30, so 600 /
                     // 30 = 20 ticks.
                     this.duration = level * 100 / (rate < 30 ? 30 : rate);
                     this.activeTarget.serviceDuration = this.duration;
                     GameScreen.stage = 170;
                  } else {
                     // Waits until count passes duration; breaking out also skips runScript on
                     // these ticks.
                     if (this.count <= this.duration) {
                        break states;
                     }

                     GameScreen.stage = 180;
                     // Refills the Cell (filled to capacity, remaining to 30) only when it is
                     // neither closed nor reserved and its stop detail is not in mode 1; a missing
                     // stop or detail counts as not mode 1.
                     if (this.activeTarget.closedState == 0 && this.activeTarget.reservedState == 0 && (this.activeTarget.stop == null || this.activeTarget.stop.detail == null || this.activeTarget.stop.detail.mode != 1)) {
                        this.activeTarget.filled = this.activeTarget.capacity;
                        this.activeTarget.remaining = 30;
                     }

                     // Queues the way out: commands that return to the current node, then command
                     // 25. Event 90 is posted only when pendingName.level is 0 and the Cell is not
                     // reserved, carrying customer kind, Cell index, city and this unit's group
                     // index.
                     this.activeTarget.enter(this);
                     this.moveTo(16, 2);
                     this.pushAction(14, this.current.column, this.current.row, this.home.getLevelValue());
                     this.moveTo(16, 1);
                     this.enqueue(25);
                     if (this.activeTarget.pendingName.level == 0 && this.activeTarget.reservedState == 0) {
                        world.postEvent(90, null, new int[]{this.activeTarget.customer.kind, this.activeTarget.index, this.activeTarget.cityIndex, world.indexOfGroup(this)});
                     }

                     this.activeTarget.setStance(0);
                     this.activeTarget.setRange(0, Integer.MAX_VALUE, 26);
                     this.activeTarget.setServing(true);
                     world.rooms[this.cityIndex].setActive(true);
                     GameScreen.stage = 190;
                  }

                  GameScreen.stage = 200;
               } else if (this.state == 21) {
                  GameScreen.stage = 210;
                  this.idleCount = (this.idleCount + 1) % Integer.MAX_VALUE;
                  if (this.idleCount > 2000) {
                     GameScreen.stage = 220;
                     // Requires at least one job in home.jobs, since an empty list would make this
                     // modulo throw ArithmeticException. The search starts at a random job and
                     // tries each job once, wrapping around.
                     int jobIndex = Math.abs(random.nextInt()) % this.home.jobs.size();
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
                     for (int tries = 0; tries < this.home.jobs.size(); ++tries) {
                        LevelConfig config = ((Job)this.home.jobs.elementAt(jobIndex)).config;
                        int totalWeight = 0;
                        for (int slot = 0; slot < config.itemIds.length; ++slot) {
                           totalWeight += config.weights[slot];
                        }

                        if (totalWeight != 0) {
                           int roll = Math.abs(random.nextInt()) % totalWeight;
                           int cumulative = 0;

                           for (int slot = 0; slot < config.itemIds.length; ++slot) {
                              int itemId = config.itemIds[slot];
                              if (world.dispensers[itemId].available) {
                                 lastAvailable = itemId;
                              }

                              if (roll < config.weights[slot] + cumulative) {
                                 if (world.dispensers[itemId].available) {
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
                        jobIndex = (jobIndex + 1 + this.home.jobs.size()) % this.home.jobs.size();
                     }

                     GameScreen.stage = 240;
                     if (foundItem == Integer.MAX_VALUE || rolledItem == Integer.MAX_VALUE) {
                        foundItem = lastAvailable;
                     }

                     // A rolled item sends the unit to state 35 with command 21 at the dispenser's
                     // cost, then moveTo(0, 54) and moveTo(27, item); otherwise the Cell goes to
                     // stance 0, a found item gets moveTo(28, item), and the unit leaves with
                     // commands 11 and 25 in state 1.
                     if (rolledItem != Integer.MAX_VALUE) {
                        this.setState(35);
                        this.enqueue(21, 3, world.dispensers[rolledItem].cost);
                        this.moveTo(0, 54);
                        this.moveTo(27, rolledItem);
                     } else {
                        if (foundItem != Integer.MAX_VALUE) {
                           this.activeTarget.setStance(0);
                           this.moveTo(28, foundItem);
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
                  // Leaves once count passes 54, the same number queued with moveTo(0, 54) when
                  // state 35 was entered.
                  if (this.count > 54) {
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
         // Mode-1 late reset needs hour 22 or later, frameIndex over 2400 and world.activeCount at
         // most 0.
         if (hour >= 22 && this.frameIndex > 2400 && world.activeCount <= 0) {
            this.reset();
            this.frameIndex = 0;
         }
      } else if (this.mode2 == 0) {
         GameScreen.stage = 100;
         GameScreen.frameDelay = 1400;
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
                  if (this.count <= 1) {
                     if (!this.hasTarget) {
                        break states;
                     }

                     this.activeTarget.tick();
                     // Sets flag 13 once when pathIndex is over 500; flags[77] records that it has
                     // been set.
                     if (this.pathIndex > 500 && world.state.flags[77] == 0) {
                        world.setFlag(13);
                        world.state.flags[77] = 1;
                     }
                  } else {
                     // Same speed formula as state 9. Once progress reaches 10, a Cell with no
                     // occupants pauses this unit (hasTarget, count 0) and skips runScript;
                     // otherwise the Cell gets stance 6, this unit moves to state 11 and every
                     // occupant the Cell contains goes to state 8.
                     float speed = this.activeTarget.rate / 6.0F;
                     if (speed < 1.0F) {
                        speed = 1.0F;
                     }

                     if ((int)(speed * (float)this.count) >= 10) {
                        if (this.activeTarget.occupants.size() == 0) {
                           this.hasTarget = true;
                           this.count = 0;
                           break states;
                        }

                        this.activeTarget.setStance(6);
                        this.activeTarget.tick();
                        // Capping the rate at 30 keeps the state-11 interval, defaultDelay / rate,
                        // at 1 or more with defaultDelay at its initial 30.
                        if (this.activeTarget.rate > 30.0F) {
                           this.activeTarget.rate = 30.0F;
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
                  int interval = (int)((float)defaultDelay / this.activeTarget.rate);
                  if (this.cargo.size() > 0) {
                     // Delivery ticks are counts 1, 1 + interval, 1 + 2 * interval and so on. With
                     // no occupants, or a first occupant not in state 7, 8 or 14, the unit pauses
                     // and decrements count, so after release the same delivery tick comes round
                     // again, because update does not advance count while paused.
                     if ((this.count - 1) % interval == 0) {
                        if (this.activeTarget.occupants.size() == 0) {
                           this.hasTarget = true;
                           --this.count;
                           break states;
                        }

                        Unit first = (Unit)this.activeTarget.occupants.firstElement();
                        if (first.state != 8 && first.state != 14 && first.state != 7) {
                           this.hasTarget = true;
                           --this.count;
                           break states;
                        }

                        // Maps the tick to a request index: with interval 3, counts 1, 4, 7 give
                        // 0, 1, 2. With interval 1, count / interval would start at 1, so count -
                        // 1 is used instead. The tick after the last request (step equal to cargo
                        // size) only copies the Cell's running totals to its shown ones.
                        int step = this.count / interval;
                        if (interval == 1) {
                           step = this.count - 1;
                        }

                        if (step >= 0) {
                           if (step < this.cargo.size()) {
                              ElevatorRequest request = (ElevatorRequest)this.cargo.elementAt(step);
                              int riders = request.fromFloor;
                              // Example: fromFloor 3 and toFloor 5 give 3 riders and a fare of 15;
                              // if the occupants' strength totals 1700 or more it becomes 120 and
                              // flag 165 is set once.
                              int fare = request.toFloor * request.fromFloor;
                              int totalStrength = 0;

                              for (int index = 0; index < this.activeTarget.occupants.size(); ++index) {
                                 totalStrength += ((Unit)this.activeTarget.occupants.elementAt(index)).home.getStrength();
                              }

                              if (totalStrength >= 1700) {
                                 fare *= 8;
                                 if (!world.hasFlag(165)) {
                                    world.setFlag(165);
                                 }
                              }

                              // The price bonus is a percentage of the fare, rounded down to a
                              // multiple of 100 by the integer divisions. Example: at 20 percent a
                              // fare of 120 gains 24, then 24 / 100 * 100 = 0; a fare of 1000
                              // gains 200, which stays 200. The same income goes to both addIncome
                              // and addExpense, and flags[40] must be a valid index into
                              // priceChangePercents.
                              int income = fare + GameState.priceChangePercents[world.state.flags[40]] * fare / 100 / 100 * 100;
                              this.activeTarget.addGuests(riders);
                              this.activeTarget.addSales(income);
                              world.addIncome(1, (long)income);
                              world.addExpense((long)income);
                              world.addReputation((long)riders);
                              request.stop.addVisit(riders);
                              Cell matching = null;

                              // Finds the first pending Cell sharing the request's stop; if none
                              // matches, no delivery is recorded.
                              for (int index = 0; index < this.pendingActions.size(); ++index) {
                                 Cell candidate = (Cell)this.pendingActions.elementAt(index);
                                 if (candidate.stop == request.stop) {
                                    matching = candidate;
                                    break;
                                 }
                              }

                              if (matching != null) {
                                 matching.recordDelivery(riders, request.toFloor);
                              }

                              // Events play only for the city that equals world.gameSpeed; the
                              // event index follows step and stays at the last of the six from
                              // step 5 on.
                              if (this.cityIndex == world.gameSpeed) {
                                 int[] events = new int[]{11, 12, 13, 14, 15, 16};
                                 int eventIndex = step >= events.length ? events.length - 1 : step;
                                 world.playEvent(events[eventIndex]);
                              }
                           } else if (step == this.cargo.size()) {
                              this.activeTarget.shownTotal = this.activeTarget.total;
                              this.activeTarget.shownCount = this.activeTarget.runningCount;
                           }
                        }
                     }

                     GameScreen.stage = 50;
                     // Unloading ends once count passes the last delivery tick, (size - 1) *
                     // interval, plus GRID_BASE, baseOffset / rate and 2. Example: 3 requests at
                     // rate 10 end after count exceeds 6 + GRID_BASE + 2 + 2.
                     if ((this.cargo.size() - 1) * interval + GRID_BASE + (int)((float)baseOffset / this.activeTarget.rate) + 2 < this.count) {
                        this.activeTarget.shownTotal = this.activeTarget.total;
                        this.activeTarget.shownCount = this.activeTarget.runningCount;
                        Vector requests = this.cargo;
                        int chain = 0;

                        // Sums fromFloor * toFloor over all requests and keeps the total in
                        // home.bestChain when it is at least the stored value. Example: requests
                        // (3, 5) and (2, 4) give 15 + 8 = 23.
                        for (int index = requests.size() - 1; index >= 0; --index) {
                           ElevatorRequest request = (ElevatorRequest)requests.elementAt(index);
                           chain += request.fromFloor * request.toFloor;
                        }

                        if (chain >= this.home.bestChain) {
                           this.home.bestChain = chain;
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

                  int progress = (int)(speed * (float)this.count);
                  GameScreen.stage = 80;
                  // Since speed is at least 1, count of 20 or more already gives progress of at
                  // least 20, so the progress tests never hold this back; the branch runs on every
                  // tick from count 20 while the state stays 12.
                  if (progress >= 10 && progress != 10 && this.count >= 20) {
                     int levelJ = 0;
                     int levelL = 0;
                     int levelI = 0;
                     int levelK = 0;

                     // Totals the four level values over pending cells that have a pendingName;
                     // cells without one add nothing.
                     for (int index = 0; index < this.pendingActions.size(); ++index) {
                        Cell cell = (Cell)this.pendingActions.elementAt(index);
                        if (cell.pendingName != null) {
                           levelI += cell.getLevelI();
                           levelJ += cell.getLevelJ();
                           levelK += cell.getLevelK();
                           levelL += cell.getLevelL();
                        }
                     }

                     // Each gap is the summed level minus fatigue (pathIndex / 50) minus the
                     // matching home stat, clamped to 0..10. Example: level 30, pathIndex 120
                     // (fatigue 2) and stat 15 give 13, clamped to 10; a stat of 35 gives -7,
                     // clamped to 0.
                     int fatigue = this.pathIndex / 50;
                     int gapI = levelI - fatigue - this.home.getStatI();
                     int gapJ = levelJ - fatigue - this.home.getStatJ();
                     int gapK = levelK - fatigue - this.home.getStatK();
                     int gapL = levelL - fatigue - this.home.getStatL();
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
                        skillSum += ((Unit)this.activeTarget.occupants.elementAt(index)).home.getSkill(4);
                     }

                     // Reward is the four clamped gaps plus each occupant's skill 4 plus 1, so it
                     // is at least 1 whenever those skills are non-negative; it is queued with
                     // addQueuedAction(1, reward, 50).
                     int reward = gapSum + skillSum + 1;
                     if (reward > 0) {
                        this.addQueuedAction(1, reward, 50);
                     }

                     // Releases the Cell: this unit leaves its waitingQueue, the Cell goes to
                     // stance 0 and is reset, and every contained occupant goes to state 14 to
                     // decide whether to leave.
                     this.activeTarget.waitingQueue.removeElement(this);
                     this.activeTarget.setStance(0);
                     this.activeTarget.reset();

                     for (int index = 0; index < this.activeTarget.occupants.size(); ++index) {
                        Unit occupant = (Unit)this.activeTarget.occupants.elementAt(index);
                        if (this.activeTarget.contains(occupant)) {
                           occupant.setState(14);
                        }
                     }

                     // before hour 22, one time in three, pick a free cell from the pile to head for next
                     int hourNow = world.getTimeSeconds() / 3600;
                     // nextInt() % 3 is 0 for about a third of all ints, negative or not. A picked
                     // cell is used only if it is free and its status is not 16; otherwise the
                     // unit falls back to queueNearestUnit.
                     int chance = random.nextInt() % 3;
                     Cell nextCell;
                     boolean useNext;
                     if (hourNow < 22 && world.discardPiles[this.cityIndex].size() > 0 && chance == 0) {
                        int pick = Math.abs(random.nextInt()) % world.discardPiles[this.cityIndex].size();
                        nextCell = (Cell)world.discardPiles[this.cityIndex].elementAt(pick);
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
                        this.deferred.addElement(nextCell);
                        this.enqueue(3);
                     } else {
                        this.queueNearestUnit();
                     }

                     this.enqueue(34, 0);
                     int recovering = 0;
                     int period;
                     // Period is 40 when flags[40] is 1 or 3 and 20 for every other value.
                     if (world.state.flags[40] != 0) {
                        if (world.state.flags[40] == 1) {
                           period = 40;
                        } else if (world.state.flags[40] == 3) {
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
                     if (world.state.flags[81] % period == 0) {
                        if (world.state.flags[81] != Integer.MAX_VALUE) {
                           if (world.state.flags[40] == 0) {
                              if (world.state.flags[129] < 20) {
                                 ++world.state.flags[129];
                                 ++world.state.flags[81];
                              } else {
                                 period = -1;
                              }
                           } else if (world.state.flags[40] == 1) {
                              if (world.state.flags[129] < 10) {
                                 ++world.state.flags[129];
                                 ++world.state.flags[81];
                              } else {
                                 period = -1;
                              }
                           } else if (world.state.flags[40] == 3) {
                              if (world.state.flags[129] > -10) {
                                 --world.state.flags[129];
                                 ++world.state.flags[81];
                              } else {
                                 period = -1;
                              }
                           } else if (world.state.flags[40] == 4) {
                              if (world.state.flags[129] > -20) {
                                 --world.state.flags[129];
                                 ++world.state.flags[81];
                              } else {
                                 period = -1;
                              }
                           } else if (world.state.flags[129] == 0) {
                              period = -1;
                           } else if (world.state.flags[129] > 0) {
                              --world.state.flags[129];
                              ++world.state.flags[81];
                           } else if (world.state.flags[129] < 0) {
                              ++world.state.flags[129];
                              ++world.state.flags[81];
                              recovering = 1;
                           }
                        }

                        // flags[130] follows the same bounds while advancing flags[82]; here a
                        // bound only stops the step, and period becomes -1 only in the toward-zero
                        // case when flags[130] is already 0.
                        if (world.state.flags[82] != Integer.MAX_VALUE) {
                           if (world.state.flags[40] == 0) {
                              if (world.state.flags[130] < 20) {
                                 ++world.state.flags[130];
                                 ++world.state.flags[82];
                              }
                           } else if (world.state.flags[40] == 1) {
                              if (world.state.flags[130] < 10) {
                                 ++world.state.flags[130];
                                 ++world.state.flags[82];
                              }
                           } else if (world.state.flags[40] == 3) {
                              if (world.state.flags[130] > -10) {
                                 --world.state.flags[130];
                                 ++world.state.flags[82];
                              }
                           } else if (world.state.flags[40] == 4) {
                              if (world.state.flags[130] > -20) {
                                 --world.state.flags[130];
                                 ++world.state.flags[82];
                              }
                           } else if (world.state.flags[130] == 0) {
                              period = -1;
                           } else if (world.state.flags[130] > 0) {
                              --world.state.flags[130];
                              ++world.state.flags[82];
                           } else if (world.state.flags[130] < 0) {
                              ++world.state.flags[130];
                              ++world.state.flags[82];
                              recovering = 1;
                           }
                        }

                        // Happiness moves by 10 while flags[81] / period is at most 20: up for
                        // flags[40] values other than 0 and 1, except value 2 with recovering set,
                        // which moves it down; down for 0 and 1. Each value is raised only while
                        // below 950 and lowered only while above 50.
                        if (period != -1 && world.state.flags[81] / period <= 20) {
                           if (world.state.flags[40] == 2) {
                              if (recovering == 0) {
                                 if (world.getHappinessA() < 950) {
                                    world.addHappinessA(10);
                                 }

                                 if (world.getHappinessB() < 950) {
                                    world.addHappinessB(10);
                                 }
                              } else {
                                 if (world.getHappinessA() > 50) {
                                    world.removeHappinessA(10);
                                 }

                                 if (world.getHappinessB() > 50) {
                                    world.removeHappinessB(10);
                                 }
                              }
                           } else if (world.state.flags[40] != 0 && world.state.flags[40] != 1) {
                              if (world.getHappinessA() < 950) {
                                 world.addHappinessA(10);
                              }

                              if (world.getHappinessB() < 950) {
                                 world.addHappinessB(10);
                              }
                           } else {
                              if (world.getHappinessA() > 50) {
                                 world.removeHappinessA(10);
                              }

                              if (world.getHappinessB() > 50) {
                                 world.removeHappinessB(10);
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
                  this.pickTarget();
                  GameScreen.stage = 110;
                  GameScreen.stage = 200;
                  this.runScript();
                  GameScreen.stage = 210;
               } else if (this.state == 18) {
                  GameScreen.stage = 120;
                  if (this.count == 1) {
                     GameScreen.stage = 130;
                     Unit partner = null;

                     // Looks for a unit in this city in state 17 standing on a type-9 node that
                     // has an edge with this unit's current node in either slot; the first match
                     // becomes the partner. With no partner the unit clears its queue, calls
                     // moveTo(16, 1) and queues command 3.
                     for (int index = 0; index < world.cells[this.cityIndex].length; ++index) {
                        Unit other = world.cells[this.cityIndex][index];
                        if (other.state == 17 && other.current.type == 9) {
                           boolean linked = false;

                           for (int edge = 0; edge < other.current.edges.length; ++edge) {
                              EdgeNode node = other.current.edges[edge];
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
                        this.moveTo(16, 1);
                        this.enqueue(3);
                     } else {
                        PathNode here = this.current;
                        PathNode there = partner.current;
                        int direction = 0;
                        // Direction from grid positions: 0 when the partner has the larger column
                        // and smaller row, 1 larger column and larger row, 2 smaller column and
                        // larger row, 3 smaller column and smaller row; equal columns or rows
                        // leave 0. The partner faces the opposite way: 0 and 2 swap, 1 and 3 swap.
                        if (here.column < there.column && here.row > there.row) {
                           direction = 0;
                        } else if (here.column < there.column && here.row < there.row) {
                           direction = 1;
                        } else if (here.column > there.column && here.row < there.row) {
                           direction = 2;
                        } else if (here.column > there.column && here.row > there.row) {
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
                        // random rangePairsA row with moveTo waits of 20 and 60, then moveTo(16,
                        // 1) and command 25. This unit waits 40 before its own line.
                        partner.clearCommands();
                        partner.setState(18);
                        int pair = Math.abs(random.nextInt()) % GameState.rangePairsA.length;
                        partner.pushAction(22, GameState.rangePairsA[pair][0], 15, 0);
                        partner.moveTo(0, 20);
                        partner.pushAction(22, GameState.rangePairsA[pair][1], 15, 0);
                        partner.moveTo(0, 60);
                        partner.moveTo(16, 1);
                        partner.enqueue(25);
                        this.moveTo(0, 40);
                        // gift is 0..5; gift 0 selects row 1 of rangePairsB, any other value row
                        // 0, and only a positive gift queues command 21 with that amount.
                        int gift = Math.abs(random.nextInt()) % 6 + 0;
                        int set = gift == 0 ? 1 : 0;
                        int line = Math.abs(random.nextInt()) % GameState.rangePairsB[set].length;
                        this.pushAction(22, GameState.rangePairsB[set][line], 15, 0);
                        this.moveTo(0, 20);
                        if (gift > 0) {
                           this.enqueue(21, 0, gift);
                        }

                        this.moveTo(0, 20);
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
                  Room room = world.rooms[this.cityIndex];
                  GameScreen.stage = 180;
                  // Room status 3 ends the event: range cleared, state 1, one command removed,
                  // then a positive drop bonus is queued, and a positive rollBonus result goes
                  // into slot 2 when a bonus was queued, else slot 0. Status 2 runs random
                  // chatter; any other status clears mode and phase.
                  if (room.status == 3) {
                     this.setRange(-1, -1, -1);
                     this.setState(1);
                     this.removeCommand();
                     int eventIndex = world.rooms[this.cityIndex].eventIndex;
                     DropChance drop = world.dropChances[eventIndex];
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
                  } else if (room.status == 2) {
                     // When phase runs out, about one time in 20 the unit plays a random stepIdsG
                     // line with a 0..99 value and takes MODE_TWO for 30 ticks; otherwise MODE_ONE
                     // for 1..20 ticks. phase then counts down once per tick.
                     if (this.phase <= 0) {
                        if (random.nextInt() % 20 == 0) {
                           int value = Math.abs(random.nextInt()) % 100;
                           int index = Math.abs(random.nextInt()) % GameState.stepIdsG.length;
                           this.setRange(GameState.stepIdsG[index], 30, value);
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
                  this.remember = null;
                  this.anchorC = null;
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
            if (this.activeTarget != null && this.activeTarget.pendingName != null && this.activeTarget.pendingName.typeId == 24) {
               lateShift = 1;
            }

            // Mode-0 late reset after hour 22: past 2400 frames, or 4800 when the Cell's
            // pendingName.typeId is 24; unlike modes 1 and 4, world.activeCount is not checked.
            if (lateShift == 0 && this.frameIndex > 2400 || lateShift == 1 && this.frameIndex > 4800) {
               this.reset();
               this.frameIndex = 0;
            }
         }
      } else if (this.mode2 == 3) {
         GameScreen.stage = 120;
         GameScreen.frameDelay = 1300;
         GameScreen.stage = 10;
         this.runScript();
         GameScreen.stage = 20;
         GameScreen.stage = 130;
         // Mode 3 resets past 2400 frames at any hour, once out of state 0: it queues command 18,
         // runs the script once more, then resets to state 0.
         if (this.frameIndex > 2400 && this.state != 0) {
            this.enqueue(18);
            this.runScript();
            this.reset();
            this.setState(0);
            this.frameIndex = 0;
         }
      } else if (this.mode2 == 4) {
         GameScreen.stage = 140;
         GameScreen.frameDelay = 1400;
         GameScreen.stage = 10;
         if (this.state == 38) {
            GameScreen.stage = 20;
            Room room = world.rooms[this.cityIndex];
            GameScreen.stage = 30;
            // Only room status 2 drives the chatter below; any other status clears mode and phase.
            if (room.status == 2) {
               GameScreen.stage = 40;
               DropChance drop = world.dropChances[room.eventIndex];
               if (drop.id == 102) {
                  GameScreen.stage = 50;
                  this.facing = 2;
                  // Choices are 0 (MODE_TWO, 16 ticks), 1 (MODE_ONE, 1..20 ticks) or 2
                  // (MODE_THREE), each pushing a stepIdsC line. MODE_THREE sets no phase, so the
                  // next tick chooses again, and that choice is forced to 0, so MODE_THREE never
                  // comes twice in a row.
                  if (this.phase <= 0 && this.cooldown == 0) {
                     int choice = Math.abs(random.nextInt()) % 3;
                     if (this.mode == MODE_THREE) {
                        choice = 0;
                     }

                     if (choice == 0) {
                        this.count = 0;
                        this.mode = MODE_TWO;
                        this.phase = 16;
                        int line = Math.abs(random.nextInt()) % GameState.stepIdsC.length;
                        this.pushAction(22, GameState.stepIdsC[line], 15, 0);
                     } else if (choice == 1) {
                        this.count = 0;
                        this.mode = MODE_ONE;
                        this.phase = Math.abs(random.nextInt()) % 20 + 1;
                        int line = Math.abs(random.nextInt()) % GameState.stepIdsC.length;
                        this.pushAction(22, GameState.stepIdsC[line], 15, 0);
                     } else {
                        this.count = 0;
                        this.mode = MODE_THREE;
                        int line = Math.abs(random.nextInt()) % GameState.stepIdsC.length;
                        this.pushAction(22, GameState.stepIdsC[line], 15, 6);
                        // MODE_THREE also pushes a move 18 columns and 9 rows from the current
                        // node: toward larger column and row when the unit stands on its node or
                        // posX is not past the node's column, otherwise toward smaller.
                        if (this.current.column == (int)this.posX && this.current.row == (int)this.posY || !((float)this.current.column < this.posX)) {
                           this.pushAction(14, this.current.column + 18, this.current.row + 9, 150);
                        } else {
                           this.pushAction(14, this.current.column - 18, this.current.row - 9, 150);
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
                     if (drop.id == 104 && world.counterGrid[this.cityIndex][0] == this && this.count % 20 == 0 && this.count % 30 != 0) {
                        int line = Math.abs(random.nextInt()) % GameState.stepIdsD.length;
                        this.pushAction(22, GameState.stepIdsD[line], 15, 0);
                        int reply = Math.abs(random.nextInt()) % GameState.stepIdsE.length;
                        world.counterGrid[this.cityIndex][1].pushAction(22, GameState.stepIdsE[reply], 15, 5);
                     }
                  } else if (this.count % 20 == 0 && this.count % 30 != 0) {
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

                     this.pushAction(22, lines[Math.abs(random.nextInt()) % lines.length], 15, 0);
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
            // Equals 3 - (count / 4 % 4), stepping 3, 2, 1, 0 every 4 ticks: counts 0..3 give 3,
            // 4..7 give 2, 8..11 give 1, 12..15 give 0. It runs after runScript, so it is the last
            // write to facing in this tick.
            this.facing = 4 - (this.count / 4 % 4 + 1);
         }

         GameScreen.stage = 140;
         GameScreen.stage = 150;
         // Mode-4 late reset needs hour 22 or later, a state other than 0, frameIndex over 2400
         // and world.activeCount at most 0.
         if (hour >= 22 && this.state != 0 && this.frameIndex > 2400 && world.activeCount <= 0) {
            this.reset();
            this.frameIndex = 0;
         }
      }

      GameScreen.stage = 160;
      if (this.follower != null) {
         // The follower copies state and count except in states 3, 10, 11, 12, 23, 24 and 27,
         // where it is held in state 1 at count 0; target, city, facing, active flag and position
         // are always copied.
         if (this.state != 3 && this.state != 10 && this.state != 11 && this.state != 12 && this.state != 23 && this.state != 24 && this.state != 27) {
            this.follower.state = this.state;
            this.follower.count = this.count;
         } else {
            this.follower.state = 1;
            this.follower.count = 0;
         }

         this.follower.activeTarget = this.activeTarget;
         this.follower.cityIndex = this.cityIndex;
         this.follower.facing = this.facing;
         this.follower.active = this.active;
         this.follower.posX = this.posX;
         this.follower.posY = this.posY;
      }

      GameScreen.stage = 170;
   }
}
