/*
 * Holds one unit's position, path nodes, targets and command queue, builds that queue when the
 * unit enters play or starts a turn, and writes and reads the whole unit to a binary stream.
 * playAnimation and beginTurn queue orders through moveTo and moveToRegion, and both of those pass
 * four ints to pushCommand. save and load must agree field by field in order and width, and the
 * mode2 value read near the start decides which trailing sections follow. The static game and rand
 * are shared by all units, and load uses game to turn saved indices and coordinates back into live
 * barracks nodes, cells, controllers and units.
 */
package app.unit;

import app.game.GameState;
import app.model.Customer2;
import app.model.Player;
import kairo.android.io.BinaryIO;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;
import java.util.Vector;

// 单位：状态、命令队列与存档读写
public final class Unit {
	/**
	 * Shared by every unit, and set elsewhere before any instance method runs; barracks,
	 * controllers, enemies and items are all reached through it.
	 */
	private static GameState game;
	/**
	 * Shared random source for the picks in setHome, playAnimation and beginTurn.
	 */
	private static Random rand;
	public static int globalCounter;

	public boolean active;
	public float posX;
	public float posY;
	/**
	 * current, nextNode and anchorNode are saved as x,y pairs and looked up again in
	 * barracks[cityIndex].nodeMap on load; a pair of Integer.MAX_VALUE stands for null.
	 */
	public PathNode current;
	public PathNode nextNode;
	public PathNode anchorNode;
	public int delay;
	/**
	 * Saved as three bytes (owner index, col, row), with -1 in each byte when there is no target.
	 */
	public Cell activeTarget;
	/**
	 * load appends to this vector without creating it, so it must already exist before load runs.
	 */
	public Vector<Cell> finishedTargets;

	// 移动路径节点队列
	public Vector<PathNode> path = new Vector<>();
	/**
	 * save writes only the first commandCount rows, each prefixed with its own length.
	 */
	public int[][] commands;
	public int commandCount;

	// costs 中 -1 表示空位
	private int[] costs;
	/**
	 * colCache and effectTimer are indexed in step with costs; save and load move the three values
	 * of a slot together.
	 */
	private int[] colCache;
	private int[] effectTimer;

	public Customer2 home;
	public int mode2;
	public int cityIndex;
	public int facing;
	public int state;
	public int count;
	public int animFrame;
	public int altImageId;
	public int actionId;
	public int energy;
	private int pathIndex;
	public int delay2;
	/**
	 * Present in the save data only when mode2 is 0.
	 */
	public Vector<ElevatorRequest> pendingActions;
	/**
	 * Saved in modes 0 and 1 as one packed int per cell.
	 */
	private Vector<Cell> targetCells;
	private int mode;
	private int phase;
	private int frameIndex;
	public int ammo;
	public boolean target2;
	public int bonus;
	private int slotIndex;
	private int[] currentRoute;

	private boolean hasTarget;

	private int failCount;

	/**
	 * Passes Integer.MAX_VALUE for the two unused arguments, which marks this command as the short
	 * form.
	 */
	public final void moveTo(int x, int y) {
		pushCommand(x, y, Integer.MAX_VALUE, Integer.MAX_VALUE);
	}

	private int actionIndex;
	private int countdown;

	/**
	 * save writes all three values as shorts, so they must stay within -32768..32767 to survive a
	 * save and load.
	 */
	public final void setRange(int x, int y, int y2) {
		energy = x;
		pathIndex = y;
		delay2 = y2;
	}

	public final void moveToRegion(int x, int y, int y2, int y3) {
		pushCommand(x, y, y2, y3);
	}

	public final void drawRect(int x, int y, int width, int height, int color) {
		fillRect(x, y, width, height, color);
	}

	/**
	 * Places the unit on the first entrance node of barracks[homeIndex], so homeIndex must be set
	 * before the call, then drops old orders and commands before queueing the new sequence.
	 */
	public final void playAnimation(int elementId, boolean code) {
		current = game.barracks[homeIndex].entrance.nodes[0];
		posX = current.x;
		posY = current.y;
		facing = 2;
		active = true;
		cityIndex = homeIndex;
		cancelOrders();
		clearCommands();
		enqueue(0, elementId, 0);

		// Random value in 5..24; for example, a draw of 37 gives 37 % 20 + 5 = 22, used as the
		// fourth argument of the region command.
		int tempValue = Math.abs(rand.nextInt()) % 20 + 5;
		// When code is true the second argument is the fixed 61; otherwise one entry of
		// GameState.extraActions is picked at random.
		if (code) {
			moveToRegion(22, 61, 20, tempValue);
		} else {
			int r = Math.abs(rand.nextInt()) % GameState.extraActions.length;
			moveToRegion(22, GameState.extraActions[r], 20, tempValue);
		}
		moveTo(16, 2);
		enqueue(25);
	}

	public int homeIndex;

	public Unit leader;

	public Unit follower;

	/**
	 * count restarts on every call, but frameIndex restarts only when the state actually changes,
	 * so setState(3) while already in state 3 keeps the current frame.
	 */
	public final void setState(int newState) {
		count = 0;
		if (newState != state) {
			frameIndex = 0;
		}
		state = newState;
	}

	/**
	 * Chooses animFrame and altImageId in tiers: first the controller's defaults, then any slot
	 * field that is not -1, and only when no slot field applied, a random history entry whose -1
	 * fields fall back to the defaults.
	 */
	public final void setHome(Customer2 controller) {
		home = controller;
		animFrame = home.getAnimFrame(false);
		altImageId = home.getAltImageId(false);
		boolean hasOverride = false;
		if (home.slot != null) {
			if (home.slot.animFrame != -1) {
				animFrame = home.slot.animFrame;
				hasOverride = true;
			}
			if (home.slot.altImageId != -1) {
				altImageId = home.slot.altImageId;
				hasOverride = true;
			}
		}
		if (!hasOverride && home.history.size() > 0) {
			int r = Math.abs(rand.nextInt()) % home.history.size();
			// Each history element is an Object[] whose first item is the Player.
			Player info = (Player) ((Object[]) home.history.elementAt(r))[0];
			if (info.animFrame != -1) {
				animFrame = info.animFrame;
			} else {
				animFrame = home.getAnimFrame(false);
			}
			if (info.altImageId != -1) {
				altImageId = info.altImageId;
			} else {
				altImageId = home.getAltImageId(false);
			}
		}
		// delay is taken from the controller regardless of which look was chosen above.
		delay = home.getDisplayRank(false);
	}

	/**
	 * cityIndex is redrawn first, then the commands are queued in a fixed order; the controller
	 * command is added only when controller is non-null, and a random regional action is added
	 * with even odds.
	 */
	public final void beginTurn(Cell controller) {
		cityIndex = nextRandom();
		
		// In game mode 3, actionId depends only on whether home.level is 0.
		if (game.getMode() == 3) {
			if (home.level == 0) {
				actionId = 111;
			} else {
				actionId = 110;
			}
		}
		
		enqueue(5);
		moveTo(1, home.getLevelValue());
		enqueue(10);
		enqueue(9);
		enqueue(8);
		moveTo(1, home.getLevelValue());
		if (controller != null) {
			moveToRegion(26, controller.owner.index, controller.col, controller.row);
		}
		enqueue(3);
		
		if (Math.abs(rand.nextInt()) % 2 == 0) {
			int type = game.getRegion();
			int r = Math.abs(rand.nextInt()) % GameState.regionActions[type].length;
			// Random value in 10..49, the fourth argument of the regional command.
			int tempValue = Math.abs(rand.nextInt()) % 40 + 10;
			moveToRegion(22, GameState.regionActions[type][r], 20, tempValue);
		}
	}

	/**
	 * Reads fields in exactly the order save writes them; setHome runs first, and the animFrame,
	 * altImageId and delay read right after it replace what setHome picked.
	 */
	public final void load(InputStream data) {
		try {
			short ctrlIdx = BinaryIO.readShort(data);
			setHome(game.controllers[ctrlIdx]);
			mode2 = BinaryIO.readByte(data);
			cityIndex = BinaryIO.readByte(data);
			homeIndex = BinaryIO.readByte(data);
			posX = BinaryIO.readFloat(data);
			posY = BinaryIO.readFloat(data);
			facing = BinaryIO.readByte(data);
			state = BinaryIO.readShort(data);
			count = BinaryIO.readInt(data);
			active = BinaryIO.readBoolean(data);
			animFrame = BinaryIO.readShort(data);
			altImageId = BinaryIO.readShort(data);
			delay = BinaryIO.readShort(data);
			actionId = BinaryIO.readShort(data);
			energy = BinaryIO.readShort(data);
			pathIndex = BinaryIO.readShort(data);
			delay2 = BinaryIO.readShort(data);

			int x = BinaryIO.readInt(data);
			int y = BinaryIO.readInt(data);
			// Either coordinate equal to Integer.MAX_VALUE means the node was null when saved; the
			// lookup uses barracks[cityIndex], so cityIndex must already be read.
			if (x != Integer.MAX_VALUE && y != Integer.MAX_VALUE) {
				current = game.barracks[cityIndex].nodeMap.nodeAt(x, y);
			}
			x = BinaryIO.readInt(data);
			y = BinaryIO.readInt(data);
			if (x != Integer.MAX_VALUE && y != Integer.MAX_VALUE) {
				nextNode = game.barracks[cityIndex].nodeMap.nodeAt(x, y);
			}
			x = BinaryIO.readInt(data);
			y = BinaryIO.readInt(data);
			if (x != Integer.MAX_VALUE && y != Integer.MAX_VALUE) {
				anchorNode = game.barracks[cityIndex].nodeMap.nodeAt(x, y);
			}

			// Target
			byte homeIdx = BinaryIO.readByte(data);
			byte colIdx = BinaryIO.readByte(data);
			byte rowIdx = BinaryIO.readByte(data);
			// Only col and row are tested for -1; homeIdx is read in both cases so that the stream
			// stays aligned.
			if (colIdx != -1 && rowIdx != -1) {
				activeTarget = game.barracks[homeIdx].cells[rowIdx][colIdx];
			}

			// Finished targets
			byte targets = BinaryIO.readByte(data);
			for (int i = 0; i < targets; i++) {
				byte homeI = BinaryIO.readByte(data);
				byte colI = BinaryIO.readByte(data);
				byte rowI = BinaryIO.readByte(data);
				Cell target = game.barracks[homeI].cells[rowI][colI];
				finishedTargets.addElement(target);
			}

			// Path nodes
			byte targetCount = BinaryIO.readByte(data);
			// Nodes missing from the node map are dropped, so the restored path can be shorter
			// than the saved one.
			path = new Vector<PathNode>();
			for (int i = 0; i < targetCount; i++) {
				short nodeX = BinaryIO.readShort(data);
				short nodeY = BinaryIO.readShort(data);
				PathNode node = game.barracks[cityIndex].nodeMap.nodeAt(nodeX, nodeY);
				if (node != null)
					path.addElement(node);
			}

			failCount = BinaryIO.readInt(data);
			hasTarget = BinaryIO.readBoolean(data);

			// Commands
			short checkCount = BinaryIO.readShort(data);
			if (checkCount > commands.length) {
				commands = new int[128][4];
			}
			for (int i = 0; i < checkCount; i++) {
				short count = BinaryIO.readShort(data);
				int[] info = new int[count];
				for (int j = 0; j < count; j++) {
					info[j] = BinaryIO.readInt(data);
				}
				// Each saved command is replayed through moveToRegion, so commands are appended in
				// their saved order and each row needs at least four ints.
				moveToRegion(info[0], info[1], info[2], info[3]);
			}

			// Only the first bCount slots are overwritten; slots beyond that keep the values they
			// already had.
			byte bCount = BinaryIO.readByte(data);
			for (int i = 0; i < bCount; i++) {
				costs[i] = BinaryIO.readByte(data);
				colCache[i] = BinaryIO.readInt(data);
				effectTimer[i] = BinaryIO.readInt(data);
			}

			// From here the layout depends on mode2: mode 0 adds requests, leader and follower
			// links and countdown; 0, 1 and 4 add mode and phase; 0 and 1 add target cells; 1 adds
			// ammo fields; 1 and 3 add route data.
			if (mode2 == 0) {
				byte barracksCount = BinaryIO.readByte(data);
				for (int i = 0; i < barracksCount; i++) {
					short requestedController = BinaryIO.readShort(data);
					short requestedAction = BinaryIO.readShort(data);
					int requestedTarget = BinaryIO.readInt(data);
					Player requsetedControler2 = game.enemies[requestedController];
					// A request naming an enemy slot that is now null is read but skipped.
					if (requsetedControler2 != null) {
						ElevatorRequest pendingRequest = new ElevatorRequest(this, requsetedControler2, requestedAction, requestedTarget);
						pendingActions.addElement(pendingRequest);
					}
				}
				short leadIdx = BinaryIO.readShort(data);
				// An index outside game.items, such as the -1 that save writes for no leader,
				// leaves the link unchanged.
				if (leadIdx >= 0 && leadIdx < game.items.size()) {
					leader = (Unit) game.items.elementAt(leadIdx);
				}
				short flwIdx = BinaryIO.readShort(data);
				if (flwIdx >= 0 && flwIdx < game.items.size()) {
					follower = (Unit) game.items.elementAt(flwIdx);
				}
				actionIndex = BinaryIO.readByte(data);
				countdown = BinaryIO.readInt(data);
			}
			if (mode2 == 0 || mode2 == 1 || mode2 == 4) {
				mode = BinaryIO.readByte(data);
				phase = BinaryIO.readShort(data);
			}
			if (mode2 == 0 || mode2 == 1) {
				short counter = BinaryIO.readShort(data);
				for (int i = 0; i < counter; i++) {
					int encoded = BinaryIO.readInt(data);
					// Unpacks save's layout, with bits 16-23 as barracks, bits 8-15 as col and
					// bits 0-7 as row; 0x00020503 gives barracks 2, col 5, row 3, read as
					// cells[3][5].
					Cell requestedTarget = game.barracks[(encoded >> 16) & 0xFF].cells[encoded & 0xFF][(encoded >> 8) & 0xFF];
					targetCells.addElement(requestedTarget);
				}
			}
			if (mode2 == 1) {
				ammo = BinaryIO.readInt(data);
				target2 = BinaryIO.readBoolean(data);
				bonus = BinaryIO.readInt(data);
				slotIndex = BinaryIO.readInt(data);
			}
			if (mode2 == 1 || mode2 == 3) {
				int nodeCount = BinaryIO.readInt(data);
				if (nodeCount != Integer.MAX_VALUE) {
					BinaryIO.readInt(data);
					int aIndex = BinaryIO.readInt(data);
					int aRowCol = BinaryIO.readInt(data);
					int aCol = BinaryIO.readInt(data);
					if (aIndex != Integer.MAX_VALUE && aIndex >= 0) {
						currentRoute = game.barracks[aIndex].findRoute(aRowCol, aCol);
					}
				}
			}

			// Mode 3 takes delay and look from controller 2's base values; mode 1 uses frame 80 or
			// 81 by home.level, no alternate image, and getDisplayRank(true).
			if (mode2 == 3) {
				delay = game.controllers[2].baseDelay;
				animFrame = game.controllers[2].baseAnimFrame;
				altImageId = game.controllers[2].baseAltImageId;
			} else if (mode2 == 1) {
				if (home.level == 0) {
					animFrame = 80;
				} else {
					animFrame = 81;
				}
				altImageId = -1;
				delay = home.getDisplayRank(true);
			}
		} catch (Exception ex) {
			throw ex;
		}
	}

	// ========== 存档序列化/反序列化 ==========

	public final void save(OutputStream out) throws IOException {
			// load uses this value as an index into game.controllers, so typeId must match that
			// index.
			BinaryIO.write(out, (short) home.typeId);
			BinaryIO.write(out, (byte) mode2);
			BinaryIO.write(out, (byte) cityIndex);
			BinaryIO.write(out, (byte) homeIndex);
			BinaryIO.write(out, posX);
			BinaryIO.write(out, posY);
			BinaryIO.write(out, (byte) facing);
			BinaryIO.write(out, (short) state);
			BinaryIO.write(out, count);
			BinaryIO.write(out, active);
			BinaryIO.write(out, (short) animFrame);
			BinaryIO.write(out, (short) altImageId);
			BinaryIO.write(out, (short) delay);
			BinaryIO.write(out, (short) actionId);
			BinaryIO.write(out, (short) energy);
			BinaryIO.write(out, (short) pathIndex);
			BinaryIO.write(out, (short) delay2);

			// A null node is written as two Integer.MAX_VALUE values, which load reads as absent.
			int x, y;
			if (current != null) {
				x = current.x;
				y = current.y;
			} else {
				x = Integer.MAX_VALUE;
				y = Integer.MAX_VALUE;
			}
			BinaryIO.write(out, x);
			BinaryIO.write(out, y);
			if (nextNode != null) {
				x = nextNode.x;
				y = nextNode.y;
			} else {
				x = Integer.MAX_VALUE;
				y = Integer.MAX_VALUE;
			}
			BinaryIO.write(out, x);
			BinaryIO.write(out, y);
			if (anchorNode != null) {
				x = anchorNode.x;
				y = anchorNode.y;
			} else {
				x = Integer.MAX_VALUE;
				y = Integer.MAX_VALUE;
			}
			BinaryIO.write(out, x);
			BinaryIO.write(out, y);

			// Three -1 bytes mark no target; load checks col and row for that marker.
			if (activeTarget != null) {
				byte homeIdx = (byte) activeTarget.owner.index;
				byte colIdx = (byte) activeTarget.col;
				byte rowIdx = (byte) activeTarget.row;
				BinaryIO.write(out, homeIdx);
				BinaryIO.write(out, colIdx);
				BinaryIO.write(out, rowIdx);
			} else {
				BinaryIO.write(out, (byte) -1);
				BinaryIO.write(out, (byte) -1);
				BinaryIO.write(out, (byte) -1);
			}

			BinaryIO.write(out, (byte) finishedTargets.size());
			for (int i = 0; i < finishedTargets.size(); i++) {
				Cell target = (Cell) finishedTargets.elementAt(i);
				byte homeIdx = (byte) target.owner.index;
				byte colIdx = (byte) target.col;
				byte rowIdx = (byte) target.row;
				BinaryIO.write(out, homeIdx);
				BinaryIO.write(out, colIdx);
				BinaryIO.write(out, rowIdx);
			}

			BinaryIO.write(out, (byte) path.size());
			for (int i = 0; i < path.size(); i++) {
				PathNode node = (PathNode) path.elementAt(i);
				BinaryIO.write(out, (short) node.x);
				BinaryIO.write(out, (short) node.y);
			}

			BinaryIO.write(out, failCount);
			BinaryIO.write(out, hasTarget);

			// Commands
			BinaryIO.write(out, (short) commandCount);
			for (int i = 0; i < commandCount; i++) {
				int[] command = commands[i];
				BinaryIO.write(out, (short) command.length);
				for (int j = 0; j < command.length; j++) {
					int commandInfo = command[j];
					BinaryIO.write(out, commandInfo);
				}
			}

			// Build costs
			int j = 0;
			for (int i = 0; i < costs.length; i++) {
				if (costs[0] == -1) {
					break;
				}
				j++;
			}
			// Writes the slot count, then for each slot the cost as a byte followed by the two int
			// fields.
			BinaryIO.write(out, (byte) j);
			for (int i = 0; i < j; i++) {
				BinaryIO.write(out, (byte) costs[i]);
				BinaryIO.write(out, colCache[i]);
				BinaryIO.write(out, effectTimer[i]);
			}

			if (mode2 == 0) {
				BinaryIO.write(out, (byte) pendingActions.size());
				for (int i = 0; i < pendingActions.size(); i++) {
					ElevatorRequest req = (ElevatorRequest) pendingActions.elementAt(i);
					BinaryIO.write(out, (short) req.player.id);
					BinaryIO.write(out, (short) req.fromFloor);
					BinaryIO.write(out, req.toFloor);
				}
				// A missing link is written as (short) Integer.MAX_VALUE, which is -1, and load's
				// range check then leaves the link unset.
				BinaryIO.write(out, (short) (leader != null ? game
						.indexOfGroup(leader) : Integer.MAX_VALUE));
				BinaryIO.write(out, (short) (follower != null ? game
						.indexOfGroup(follower) : Integer.MAX_VALUE));
				BinaryIO.write(out, (byte) actionIndex);
				BinaryIO.write(out, countdown);
			}
			if (mode2 == 0 || mode2 == 1 || mode2 == 4) {
				BinaryIO.write(out, (byte) mode);
				BinaryIO.write(out, (short) phase);
			}
			if (mode2 == 0 || mode2 == 1) {
				BinaryIO.write(out, (short) targetCells.size());
				for (int i = 0; i < targetCells.size(); i++) {
					Cell cell = (Cell) targetCells.elementAt(i);
					// For example, barracks 1, col 4, row 9 packs to 0x00010409.
					int tmpInt = cell.owner.index << 16 | cell.col << 8;
					tmpInt |= cell.row;
					BinaryIO.write(out, tmpInt);
				}
			}
			if (mode2 == 1) {
				BinaryIO.write(out, ammo);
				BinaryIO.write(out, target2);
				BinaryIO.write(out, bonus);
				BinaryIO.write(out, slotIndex);
			}
			if (mode2 == 1 || mode2 == 3) {
				// Integer.MAX_VALUE in place of a length marks that there is no route.
				if (currentRoute == null) {
					BinaryIO.write(out, Integer.MAX_VALUE);
				} else {
					BinaryIO.write(out, currentRoute.length);
					for (int i = 0; i < currentRoute.length; i++) {
						BinaryIO.write(out, currentRoute[i]);
					}
				}
			}
	}
}
