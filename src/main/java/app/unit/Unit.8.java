package app.unit;

import app.game.GameState;
import app.model.Customer2;
import app.model.EventTrigger;
import app.model.ItemData;
import app.model.LayoutTable;
import app.shop.GameScreen;
import java.util.Random;
import java.util.Vector;

// This file holds one section of the Unit class, the part that runs the unit's queued command script.
// The remaining members of the class are declared in its other sections.
public final class Unit {
    private static GameState world;
    private static Random random;
    public static int sharedValue;
    private static int MODE_NONE = 0;
    private static int MODE_THREE = 3;
    private static int MODE_FOUR = 4;
    private static int MODE_FIVE = 5;
    private static int MAX_ALPHA = 230;
    public static int defaultDelay = 30;
    private static int[] FRAME_OFFSETS = {};
    public int extra;
    public boolean flag;
    public int cooldown;
    private int pathIndex;
    private int failCount;
    private Vector pendingActions;
    private int actionIndex;
    private int moveCount;
    private int[] currentRoute;
    private int reserved;
    private int mode;
    private int phase;
    private int[] costs;
    public Customer2 home;
    public int mode2;
    public int cityIndex;
    public float posX;
    public float posY;
    public int facing;
    public int state;
    public int count;
    public boolean active;
    public int animFrame;
    public int altImageId;
    public int delay;
    public int actionId;
    public int param;
    public Stack current;
    public Stack nextNode;
    public Stack anchorC;
    public Card activeTarget;
    public Vector finishedTargets;
    public Vector cargo;
    public Unit leader;
    public Unit follower;
    public Vector path = new Vector<>();
    public int[][] commands;

    public final void runScript() {
        int cargoBonusCap = 2;
        int defaultCost = 0;
        GameScreen.frameDelay = 1700;
        GameScreen.stage = 10;
        GameScreen.stage = 20;

        // Commands that finish at once fall through to the next one; the others end this frame.
        while (cooldown > 0) {
            GameScreen.stage = 30;
            int[] cmd = commands[0];
            GameScreen.stage = 40;
            if (cmd[0] == 0) {
                GameScreen.stage = 50;
                if (cmd[2] == 1) {
                    count = 0;
                }
                cmd[1]--;
                if (cmd[1] <= 0) {
                    removeCommand();
                    continue;
                }
            } else if (cmd[0] == 2) {
                GameScreen.stage = 60;
                if (inRange(posX, posY, nextNode.x, nextNode.y, home.getLevelValue())) {
                    GameScreen.stage = 70;
                    current = nextNode;
                    path.removeElement(current);
                    if (path.size() == 0) {
                        setState(0);
                        removeCommand();
                    } else {
                        nextNode = (Stack) path.lastElement();
                    }
                    GameScreen.stage = 80;
                }
                GameScreen.stage = 90;
            } else if (cmd[0] == 3) {
                GameScreen.stage = 100;
                if (!decideNextAction()) {
                    GameScreen.stage = 110;
                    cancelOrders();
                    failCount++;
                    GameScreen.stage = 120;
                } else {
                    GameScreen.stage = 130;
                    if (mode2 == 0 && costs[0] == Integer.MAX_VALUE) {
                        if (home.job != null) {
                            if (Math.abs(random.nextInt()) % 2 == 0) {
                                enqueue2(21, 4, 0);
                            } else {
                                setRange(96, 20, 0);
                            }
                        }
                        if (home.getProgress() > 80) {
                            enqueue2(21, 5, 0);
                        }
                    }
                    GameScreen.stage = 140;
                }
                GameScreen.stage = 150;
            } else if (cmd[0] == 5) {
                GameScreen.stage = 160;
                Card card = findUnitAt(cityIndex);
                int stackIndex = Math.abs(random.nextInt() % world.rooms[card.link.roomIndex].stacks.length);
                Stack destination = world.rooms[card.link.roomIndex].stacks[stackIndex];
                GameScreen.stage = 170;
                if (findRoute(current, destination)) {
                    activeTarget = card;
                    removeCommand();
                    if (posY > 240.0F) {
                        facing = 0;
                        enqueue(14, current.x, current.y, home.getLevelValue(), 0);
                        posX += (float) (Customer2.offsets[facing][0] * 5);
                        posY += (float) (Customer2.offsets[facing][1] * 5);
                    }
                }
                GameScreen.stage = 180;
            } else if (cmd[0] == 4) {
                GameScreen.stage = 190;
                current = null;
                int lane = Math.abs(random.nextInt() % world.rooms[cityIndex].lanes.length);
                GameScreen.stage = 195;
                Stack start = (Stack) world.rooms[cityIndex].lanes[lane].lastElement();
                GameScreen.stage = 200;
                Stack end = (Stack) world.rooms[cityIndex].lanes[lane].firstElement();
                GameScreen.stage = 205;
                posX = start.x;
                posY = start.y;
                if (findRoute(start, end)) {
                    setState(2);
                    if (posY > 240.0F) {
                        facing = 0;
                        enqueue(14, current.x, current.y, home.getLevelValue(), 1);
                        posX += (float) (Customer2.offsets[facing][0] * 5);
                        posY += (float) (Customer2.offsets[facing][1] * 5);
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
                            if (mode2 == 1) {
                                enqueue(25);
                            } else {
                                enqueue(3);
                            }
                        } else if (inRange(posX, posY, nextNode.x, nextNode.y, speed)) {
                            current = nextNode;
                            path.removeElement(nextNode);
                            if (mode2 == 5) {
                                if (path.size() == 0) {
                                    removeCommand();
                                } else {
                                    nextNode = (Stack) path.lastElement();
                                }
                            } else {
                                if (mode2 == 0 && !world.isComplete() && active && Math.abs(random.nextInt()) % 100 < 8) {
                                    Room room = world.rooms[cityIndex];
                                    if (room.findAt(current.x, current.y) == null) {
                                        int limit = 10 - world.getProgressPercent() / 10;
                                        if (room.countUnits() < limit) {
                                            room.placeAt(current.x, current.y);
                                        }
                                    }
                                    world.refresh();
                                }
                                if (path.size() != 0 && path.size() != 1) {
                                    nextNode = (Stack) path.lastElement();
                                } else {
                                    if (path.size() == 0) {
                                        nextNode = null;
                                        current = anchorC;
                                    } else if (path.size() == 1) {
                                        nextNode = (Stack) path.lastElement();
                                    }
                                    if (mode2 == 3) {
                                        if (path.size() == 0) {
                                            removeCommand();
                                        }
                                    } else if (mode2 == 4) {
                                        if (path.size() == 0) {
                                            removeCommand();
                                        }
                                    } else if (state == 34) {
                                        if (path.size() == 0) {
                                            removeCommand();
                                        }
                                    } else if (activeTarget == null && (anchorC.kindCode == 9 || anchorC.kindCode == 10)) {
                                        if (path.size() == 0) {
                                            removeCommand();
                                        }
                                    } else if (anchorC.kindCode == 19 && mode2 == 0) {
                                        if (path.size() == 0) {
                                            removeCommand();
                                            setState(1);
                                            connect(activeTarget, anchorC);
                                        }
                                    } else if (activeTarget == null) {
                                        if (path.size() == 0) {
                                            removeCommand();
                                            setState(1);
                                            enqueue(25);
                                        }
                                    } else if (activeTarget.cleared) {
                                        if (path.size() == 0) {
                                            failCount = 0;
                                            moveCount = 0;
                                            actionIndex = 0;
                                            mode = -1;
                                            phase = 0;
                                            pendingActions.removeAllElements();
                                            if (facing == 2 && (home.kind == 0 || home.kind == 2)) {
                                                float startX = posX;
                                                float startY = posY;
                                                float backX = startX - Customer2.offsets[facing][0] * 4;
                                                float backY = startY - Customer2.offsets[facing][1] * 4;
                                                clearCommands();
                                                moveToRegion(14, (int) backX, (int) backY, home.getLevelValue());
                                                moveTo(16, 0);
                                            } else {
                                                setState(0);
                                                clearCommands();
                                            }
                                        }
                                    } else if (activeTarget == world.rooms[cityIndex].entry) {
                                        if (path.size() == 0) {
                                            removeCommand();
                                            connect(activeTarget, current);
                                        }
                                    } else {
                                        if (mode2 == 1 && activeTarget.cardType == 12) {
                                            if (anchorC.edges.length > 1 && path.size() != 0) {
                                                break arrival;
                                            }
                                        } else if (mode2 == 1 && (activeTarget.template.typeCode == 36 || activeTarget.template.typeCode == 37 || activeTarget.template.typeCode == 38)) {
                                            if (path.size() != 0) {
                                                break arrival;
                                            }
                                        } else if (mode2 == 1 && activeTarget == world.rooms[cityIndex].mainCard) {
                                            if (path.size() != 0) {
                                                break arrival;
                                            }
                                        } else if (mode2 == 1 && activeTarget.cardType == 5) {
                                            if (path.size() != 0) {
                                                break arrival;
                                            }
                                        } else if (activeTarget.template.typeCode == 62) {
                                            if (path.size() != 0) {
                                                break arrival;
                                            }
                                        } else {
                                            if (activeTarget.template.typeCode == 21) {
                                                if (path.size() == 0) {
                                                    removeCommand();
                                                    if (anchorC == activeTarget.link.endStack) {
                                                        pickTarget2();
                                                    } else {
                                                        stepBack();
                                                    }
                                                    connect(activeTarget, current);
                                                }
                                                break arrival;
                                            }
                                            if (activeTarget.template.typeCode == 22) {
                                                if (path.size() == 0) {
                                                    removeCommand();
                                                    pickTarget2();
                                                    connect(activeTarget, current);
                                                }
                                                break arrival;
                                            }
                                            if (activeTarget.template.typeCode == 23) {
                                                if (path.size() == 0) {
                                                    removeCommand();
                                                    stepBack();
                                                    connect(activeTarget, current);
                                                }
                                                break arrival;
                                            }
                                            if (activeTarget.template.typeCode == 24) {
                                                if (path.size() != 0) {
                                                    break arrival;
                                                }
                                            } else if (activeTarget.template.typeCode == 27) {
                                                if (path.size() != 0) {
                                                    break arrival;
                                                }
                                            } else if (activeTarget == world.rooms[cityIndex].mainCard) {
                                                if (path.size() == 1 && !active) {
                                                    if (!home.hasActiveEntry(false)) {
                                                        clearCommands();
                                                        cancelOrders();
                                                        enqueue(20);
                                                        break arrival;
                                                    }
                                                    if (world.getElapsedSeconds() / 3600 >= 20) {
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
                                        int linkIndex = activeTarget.findLink(anchorC);
                                        int cost = linkIndex != -1 ? activeTarget.costAt(linkIndex) : defaultCost;
                                        path.removeAllElements();
                                        nextNode = null;
                                        current = anchorC;
                                        removeCommand();
                                        connect(activeTarget, current);
                                        if (activeTarget.template.limitValue != Integer.MAX_VALUE && cost > activeTarget.template.limitValue) {
                                            clearCommands();
                                            enqueue(3);
                                        } else if (activeTarget == world.rooms[cityIndex].mainCard) {
                                            if (current.kindCode == 2) {
                                                if (active) {
                                                    active = false;
                                                    if (world.getCareerStage() == 3) {
                                                        if (home.level == 0) {
                                                            actionId = 111;
                                                        } else {
                                                            actionId = 110;
                                                        }
                                                    }
                                                }
                                            } else if (!active) {
                                                active = true;
                                                home.incrementVisits();
                                                if (Math.abs(random.nextInt()) % 3 == 0) {
                                                    int duration = Math.abs(random.nextInt()) % 70 + 20;
                                                    int pick = Math.abs(random.nextInt()) % GameState.pairB.length;
                                                    moveToRegion(22, GameState.pairB[pick], 20, duration);
                                                }
                                            }
                                            if (activeTarget.cardType == 10) {
                                                if (activeTarget.timer < 20) {
                                                    activeTarget.timer += 20;
                                                }
                                            } else if (activeTarget.cardType != 1 && activeTarget.cardType == 2) {
                                                activeTarget.adjust(1, activeTarget.level);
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
                Stack from = current;
                int edgeIndex = 0;
                Stack other;
                // Find the first neighbour of the other kind (2 or 3).
                while (true) {
                    if (edgeIndex >= from.edges.length) {
                        other = null;
                        break;
                    }
                    EdgeNode edge = from.edges[edgeIndex];
                    if (edge.slots[0] == from) {
                        other = edge.slots[1];
                    } else {
                        other = edge.slots[0];
                    }
                    if ((other.kindCode == 3 || other.kindCode == 2) && from.kindCode != other.kindCode) {
                        break;
                    }
                    edgeIndex++;
                }
                path.removeAllElements();
                path.addElement(other);
                anchorC = other;
                nextNode = other;
                removeCommand();
                setState(2);
                GameScreen.stage = 250;
                continue;
            } else if (cmd[0] == 9) {
                GameScreen.stage = 260;
                int linkIndex = activeTarget.findLink(anchorC);
                boolean handled;
                if (linkIndex == -1) {
                    setState(2);
                    clearCommands();
                    enqueue(3);
                    handled = false;
                } else {
                    if ((activeTarget.template.typeCode == 36 || activeTarget.template.typeCode == 37) && mode2 == 0) {
                        moveCount++;
                    }
                    setState(1);
                    int steps = activeTarget.use(linkIndex, this);
                    if (activeTarget.template.stance != 2) {
                        if (activeTarget == world.rooms[cityIndex].mainCard) {
                            if (anchorC.kindCode == 2) {
                                if (steps > 1) {
                                    facing = 2;
                                } else {
                                    facing = 3;
                                }
                            } else {
                                facing = 1;
                            }
                        } else if (activeTarget.template.typeCode == 24) {
                            facing = 3;
                        } else if (activeTarget.template.category == 4 || activeTarget.template.category == 1 || activeTarget.template.category == 3) {
                            facing = 0;
                        }
                    } else {
                        facing = 0;
                    }
                    if (steps == 0 && posX == anchorC.x && posY == anchorC.y) {
                        if (activeTarget == world.rooms[cityIndex].mainCard) {
                            if (ArrayUtils.indexOf(world.rooms[cityIndex].stacks, anchorC) != -1) {
                                facing = 3;
                            } else {
                                facing = 1;
                            }
                            handled = false;
                        } else if (activeTarget.template.typeCode != 36 && activeTarget.template.typeCode != 37) {
                            if (activeTarget.template.typeCode != 38) {
                                if (activeTarget.template.stance == 0 && mode2 != 1) {
                                    if (activeTarget.charges != 0 && activeTarget.cardType == 0) {
                                        if (activeTarget.template.category != 2) {
                                            facing = 0;
                                        } else if (current.x < activeTarget.originX + LayoutTable.anchorOffsets[activeTarget.tier][2][0]) {
                                            facing = 0;
                                        } else {
                                            facing = 2;
                                        }
                                        removeCommand();
                                    } else {
                                        setState(2);
                                        clearCommands();
                                        if (activeTarget.charges == 0) {
                                            moveToRegion(22, 97, 15, 0);
                                        }
                                        enqueue(11);
                                        enqueue(3);
                                    }
                                } else {
                                    removeCommand();
                                }
                                handled = true;
                            } else if (activeTarget.isReady()) {
                                for (int memberIndex = 0; memberIndex < activeTarget.members.size(); memberIndex++) {
                                    Unit member = (Unit) activeTarget.members.elementAt(memberIndex);
                                    if (activeTarget.canTarget(member)) {
                                        member.clearCommands();
                                        member.enqueue(15, activeTarget.tier != 0 && activeTarget.tier != 1 ? 1 : 2, 0);
                                        member.moveTo(16, 14);
                                        member.enqueue(0, 10, 0);
                                        member.moveTo(16, 26);
                                        member.enqueue(0, 20, 0);
                                        member.moveTo(16, 25);
                                        int pick = Math.abs(random.nextInt()) % GameState.pairF.length;
                                        member.moveToRegion(22, GameState.pairF[pick], 15, 0);
                                        member.enqueue(0, 10, 0);
                                        member.moveTo(16, 14);
                                    }
                                }
                                Card card = findUnitAt(cityIndex);
                                finishedTargets.addElement(card);
                                removeCommand();
                                handled = true;
                            } else {
                                handled = false;
                            }
                        } else {
                            if (activeTarget.isReady()) {
                                for (int memberIndex = 0; memberIndex < activeTarget.members.size(); memberIndex++) {
                                    Unit member = (Unit) activeTarget.members.elementAt(memberIndex);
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
                        if (activeTarget.template.typeCode == 25) {
                            if (ArrayUtils.indexOf(world.rooms[cityIndex].stacks, anchorC) != -1) {
                                int firstX;
                                int firstY;
                                if (steps == 0) {
                                    firstX = anchorC.x;
                                    firstY = anchorC.y;
                                } else {
                                    firstX = anchorC.x + Customer2.offsets[3][0] * 1;
                                    firstY = anchorC.y + Customer2.offsets[3][1] * 1;
                                }
                                int endX;
                                int endY;
                                int secondY;
                                int secondX;
                                if (steps > 1) {
                                    int baseX = anchorC.x + Customer2.offsets[3][0] * 1;
                                    endX = Customer2.offsets[2][0] * (steps - 1) + baseX;
                                    int baseY = anchorC.y + Customer2.offsets[3][1] * 1;
                                    int stepY = Customer2.offsets[2][1];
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
                                    queueCommand(14, firstX, firstY, 230, 0);
                                    if (secondX != Integer.MAX_VALUE) {
                                        queueCommand(14, secondX, secondY, 230, 1);
                                        enqueue2(17, 2, 2);
                                    } else {
                                        enqueue2(17, 3, 1);
                                    }
                                }
                            } else {
                                int anchorX = anchorC.x;
                                int targetX = Customer2.offsets[1][0] * steps + anchorX;
                                int anchorY = anchorC.y;
                                int targetY = Customer2.offsets[1][1] * steps + anchorY;
                                if (posX == targetX && posY == targetY) {
                                    facing = 1;
                                } else {
                                    setState(2);
                                    queueCommand(14, targetX, targetY, 230, 0);
                                    enqueue2(17, 1, 1);
                                }
                            }
                        } else if (activeTarget.template.typeCode != 24 && activeTarget.template.typeCode != 21 && activeTarget.template.typeCode != 22 && activeTarget.template.typeCode != 23) {
                            int side;
                            if (activeTarget.template.category != 2) {
                                side = 0;
                            } else if (current.x < activeTarget.originX + LayoutTable.anchorOffsets[activeTarget.tier][2][0]) {
                                side = 0;
                            } else {
                                side = 2;
                            }
                            if (steps > 2) {
                                steps = 2;
                            }
                            int anchorX = anchorC.x;
                            int targetX = Customer2.offsets[side][0] * steps + anchorX;
                            int anchorY = anchorC.y;
                            int targetY = Customer2.offsets[side][1] * steps + anchorY;
                            if (posX == targetX && posY == targetY) {
                                if (activeTarget.template.stance == 0 && activeTarget.charges <= 0) {
                                    failCount++;
                                    clearCommands();
                                    enqueue(11);
                                    enqueue(3);
                                }
                            } else {
                                setState(2);
                                queueCommand(14, targetX, targetY, 230, 0);
                                enqueue2(17, side, 1);
                            }
                        } else {
                            if (steps > 2) {
                                steps = 2;
                            }
                            int targetX = anchorC.x + Customer2.offsets[3][0] * steps;
                            int targetY = anchorC.y + steps * Customer2.offsets[3][1];
                            if (posX != targetX || posY != targetY) {
                                setState(2);
                                queueCommand(14, targetX, targetY, 230, 0);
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
                    int linkIndex = activeTarget.findLink(anchorC);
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
                if (!activeTarget.template.isFixed() && activeTarget.template.ownerId == home.typeId) {
                    activeTarget.template.clearState();
                }
                activeTarget.activate(this);
                removeCommand();
                GameScreen.stage = 340;
                continue;
            } else if (cmd[0] == 13) {
                GameScreen.stage = 350;
                if (activeTarget.template.stance == 0) {
                    GameScreen.stage = 360;
                    if (count == 0) {
                        GameScreen.stage = 370;
                        if (activeTarget.charges == 0) {
                            GameScreen.stage = 380;
                            setRange(97, 20, 0);
                            setState(2);
                            clearCommands();
                            enqueue(11);
                            enqueue(3);
                            GameScreen.stage = 390;
                        } else {
                            GameScreen.stage = 400;
                            int progress = world.getProgressPercent();
                            if (progress <= 0) {
                                progress = 1;
                            }
                            int difficulty = world.getDifficulty();
                            int factor = (activeTarget.attackPower(true) + 1) / 100 + 1 + 0 + ((activeTarget.defenseAgainst(home.baseHealth) + 1) / 100 + 1)
                                    + home.getStatM();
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
                            if (world.cells[cityIndex].length > 0) {
                                amount += Math.abs(random.nextInt() % world.cells[cityIndex].length) + 1;
                            }
                            if (amount > activeTarget.charges) {
                                amount = activeTarget.charges;
                            }
                            int reward = activeTarget.rewardFor(true);
                            home.addHistory(activeTarget.assignment, amount, reward);
                            activeTarget.consume(amount);
                            cargo.addElement(new ElevatorRequest(this, activeTarget.assignment, amount, reward));
                            actionId = 19;
                            GameScreen.stage = 410;
                        }
                        GameScreen.stage = 420;
                    } else {
                        GameScreen.stage = 430;
                        int waitTime = ((ElevatorRequest) cargo.lastElement()).fromFloor * 6 + 20;
                        if (count > waitTime) {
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
                int cardIndex = Math.abs(random.nextInt() % world.rooms[cityIndex].cards.length);
                Card card = world.rooms[cityIndex].cards[cardIndex];
                int neighborIndex = Math.abs(random.nextInt() % card.neighbors.length);
                Stack destination = card.neighbors[neighborIndex];
                if (findRoute(current, destination)) {
                    GameScreen.stage = 500;
                    activeTarget = card;
                    setState(2);
                    removeCommand();
                    if (world.getCareerStage() == 3) {
                        if (home.level == 0) {
                            actionId = 111;
                        } else {
                            actionId = 110;
                        }
                    }
                    GameScreen.stage = 510;
                }
                GameScreen.stage = 520;
                continue;
            } else if (cmd[0] == 14) {
                GameScreen.stage = 530;
                int speed = cmd[3];
                if (inRange(posX, posY, cmd[1], cmd[2], speed)) {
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
                    world.rooms[cityIndex].clearRoom();
                    removeCommand();
                    GameScreen.stage = 640;
                    boolean occupied = false;
                    for (int roomIndex = 0; roomIndex < world.rooms.length; roomIndex++) {
                        if (world.rooms[roomIndex].opened && world.rooms[roomIndex].countUnits() > 0) {
                            occupied = true;
                            break;
                        }
                    }
                    GameScreen.stage = 650;
                    if (!occupied || world.getProgressPercent() >= 99) {
                        world.finishPhase();
                    }
                    GameScreen.stage = 660;
                    continue;
                } else if (cmd[0] == 19) {
                    GameScreen.stage = 670;
                    Room room = world.rooms[cityIndex];
                    int output = world.sumBarrackOutput();
                    int remaining = 100 - world.getProgressPercent();
                    if (output <= 1) {
                        world.spendCoins(100);
                    } else {
                        int share = remaining / output;
                        world.addCoins(share);
                    }
                    room.setSlot((int) posX, (int) posY);
                    currentRoute = null;
                    removeCommand();
                    GameScreen.stage = 680;
                    continue;
                } else if (cmd[0] == 20) {
                    GameScreen.stage = 690;
                    removeCommand();
                    int hours = world.getElapsedSeconds() / 3600;
                    if (pendingActions.size() == 0 && hours >= 20) {
                        queueCommand(22, 105, 20, 0, 0);
                    }
                    if (facing == 2) {
                        moveToRegion(14, (int) posX - 240, (int) posY + 120, home.getLevelValue());
                        moveTo(16, 0);
                    } else if (facing == 0) {
                        moveToRegion(14, (int) posX + 240, (int) posY - 120, home.getLevelValue());
                        moveTo(16, 0);
                    } else {
                        enqueue(7);
                        moveTo(1, home.getLevelValue());
                    }
                    GameScreen.stage = 700;
                    continue;
                } else if (cmd[0] == 21) {
                    GameScreen.stage = 710;
                    addQueuedAction(cmd[1], cmd[2], FRAME_OFFSETS[cmd[1]]);
                    removeCommand();
                    GameScreen.stage = 720;
                    continue;
                } else if (cmd[0] == 22) {
                    GameScreen.stage = 70;
                    setRange(cmd[1], cmd[2], cmd[3]);
                    removeCommand();
                    GameScreen.stage = 740;
                    continue;
                } else if (cmd[0] == 23) {
                    GameScreen.stage = 750;
                    activeTarget.setProgress(cmd[1]);
                    int incomeType = activeTarget.template.typeCode == 27 ? 3 : activeTarget.template.stance == 2 ? 3 : activeTarget.template.stance == 1 ? 2 : 0;
                    int base = cmd[1];
                    int income = base + world.state.values[40] * base / 100;
                    world.addIncome(incomeType, (long) income);
                    removeCommand();
                    GameScreen.stage = 760;
                    continue;
                } else if (cmd[0] == 24) {
                    GameScreen.stage = 770;
                    int output = world.sumBarrackOutput();
                    world.rooms[cityIndex].setSlot(cmd[1], cmd[2]);
                    int gain = world.getRound() + 4 + home.sumBonusForType(0);
                    if (world.getProgressPercent() + gain >= 100 && output > 0) {
                        world.spendCoins(99);
                    } else {
                        world.addCoins(gain);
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
                    finishedTargets.addElement(world.rooms[roomIndex].slotsGrid[row][column]);
                    removeCommand();
                    GameScreen.stage = 820;
                    continue;
                } else if (cmd[0] == 27) {
                    GameScreen.stage = 830;
                    world.dispensers[cmd[1]].label = true;
                    world.dispensers[cmd[1]].symbolAt(1);
                    world.createWindowAt(58, null, new int[]{cmd[1], home.typeId, cityIndex});
                    removeCommand();
                    GameScreen.stage = 840;
                    break;
                } else if (cmd[0] == 28) {
                    GameScreen.stage = 850;
                    world.dispensers[cmd[1]].label = true;
                    world.dispensers[cmd[1]].symbolAt(1);
                    if (!world.hasWindow(58)) {
                        world.createWindowAt(58, null, new int[]{cmd[1], home.typeId, cityIndex});
                    }
                    removeCommand();
                    GameScreen.stage = 860;
                    break;
                } else if (cmd[0] == 29) {
                    GameScreen.stage = 870;
                    animFrame = cmd[1];
                    altImageId = cmd[2];
                    mode = MODE_FOUR;
                    removeCommand();
                    GameScreen.stage = 880;
                    continue;
                } else if (cmd[0] == 30) {
                    GameScreen.stage = 890;
                    int[] targetCell = null;
                    if (world.rooms[cityIndex].countUnits() > 0) {
                        targetCell = findTargetCell(world.rooms[cityIndex], true);
                    }
                    GameScreen.stage = 900;
                    if (targetCell == null) {
                        if (!findRoute(world.rooms[cityIndex].board.cellAt((int) posX, (int) posY), world.rooms[cityIndex].entry.neighbors[0])) {
                            enqueue(18);
                            setState(0);
                        } else {
                            enqueue(18);
                            moveTo(1, 330);
                            moveTo(16, 0);
                        }
                        removeCommand();
                        break;
                    }
                    removeCommand();
                    GameScreen.stage = 910;
                    continue;
                } else if (cmd[0] == 31) {
                    GameScreen.stage = 920;
                    actionId = cmd[1];
                    removeCommand();
                    GameScreen.stage = 930;
                    continue;
                } else if (cmd[0] == 32) {
                    GameScreen.stage = 935;
                    GameScreen.stage = 940;
                    if (home.slot.tag == 1) {
                        world.triggerEffect(40);
                        world.createWindowAt(25, null, new int[]{home.typeId, cmd[1], cmd[2], cmd[3]});
                    }
                    GameScreen.stage = 950;
                    if (home.slot.windowId >= 0 && !world.hasWindow(home.slot.windowId)) {
                        world.createWindowAt(home.slot.windowId, null, new int[]{home.typeId, delay, altImageId, animFrame});
                    }
                    GameScreen.stage = 960;
                    world.addTimedMessage(kairo.android.util.TextFormat.format(kairo.android.util.TextTable.get(""),
                            home.getFullName() + "\t" + home.slot.index), home.typeId, 76);
                    removeCommand();
                    GameScreen.stage = 970;
                } else if (cmd[0] == 33) {
                    GameScreen.stage = 980;
                    ItemData item = world.itemData[cmd[1]];
                    home.removeEntry(item);
                    item.stackable = true;
                    delay = home.getDisplayRank(false);
                    if (item.attack != -1) {
                        animFrame = item.attack;
                    }
                    if (item.defense != -1) {
                        altImageId = item.defense;
                    }
                    mode = MODE_FIVE;
                    removeCommand();
                    GameScreen.stage = 990;
                } else if (cmd[0] == 34) {
                    GameScreen.stage = 1000;
                    if (world.state.values[53] == -1) {
                        for (int triggerIndex = 0; triggerIndex < world.entriesO.length; triggerIndex++) {
                            EventTrigger trigger = world.entriesO[triggerIndex];
                            if (trigger.mode == 2) {
                                trigger.tryTrigger(home);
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
}
