package app.unit;

import app.model.Customer2;
import app.model.Fixture;
import java.util.Vector;

public final class Unit {

    // --- Static state ---
    public static int instanceCount;

    private Vector     pendingActions;
    private int        actionIndex;
    public int         actionId;
    public int         delay;
    public Customer2   home;
    public int         mode2;
    public float       posX;
    public int         state;
    private int[]      currentRoute;
    private int        moveCount;
    public boolean     active;
    public int         altImageId;
    private int        mode;

    private int        phase;

    /**
     * advance resets costs, colCache and effectTimer together in one loop bounded by costs.length,
     * so the other two arrays must be at least as long as costs.
     */
    private int[]      costs;
    private int[]      colCache;
    private int[]      effectTimer;

    private int failCount;
    public Stack current;
    public Card activeTarget;
    /**
     * When this vector is non-empty, its first element is the card that advance, abortOrder,
     * resumeIdle, joinFormation and retreat act on, ahead of activeTarget.
     */
    public Vector finishedTargets;

    public final void cancelOrders() {
        // In mode2 1, advance releases the selected card first; the link at the end then only runs
        // if activeTarget survived, which happens when advance found no card at all.
        if (mode2 == 1) {
            advance();
        }
        finishedTargets.removeAllElements();
        if (activeTarget != null) {
            activeTarget.linkUnit(this);
        }
        activeTarget = null;
    }

    public final void advance() {
        setRange(-1, -1, -1);
        int i = 0;
        // Integer.MAX_VALUE marks every slot as unset, so any real value later compared against it
        // wins.
        while (i < costs.length) {
            costs[i] = Integer.MAX_VALUE;
            colCache[i] = Integer.MAX_VALUE;
            effectTimer[i] = Integer.MAX_VALUE;
            i++;
        }
        currentRoute = null;
        Card target = activeTarget;
        // The card is chosen here the same way as in the other order methods: finishedTargets'
        // first element wins over activeTarget.
        if (finishedTargets.size() > 0) {
            target = (Card) finishedTargets.firstElement();
        }
        if (target != null) {
            Fixture fixture = target.fixture;
            target.linkUnit(this);
            // Types 11, 12 and 7 go to stage 11 whatever the fixture. With no fixture and another
            // type, the card is linked and cleared but its stage is left alone.
            if (target.type == 11 || target.type == 12 || target.type == 7) {
                target.setStage(11);
            } else if (fixture != null) {
                if (fixture.kind == 36 || fixture.kind == 37 || fixture.kind == 38) {
                    target.setStage(0);
                    // The loop counter i is reused as an index here; -1 from indexOf means this
                    // unit was not listed, so nothing is removed.
                    i = target.units.indexOf(this);
                    if (i != -1) {
                        target.units.removeElementAt(i);
                    }
                    if (target.reserved != null) {
                        i = target.reserved.indexOf(this);
                        if (i != -1) {
                            target.reserved.removeElementAt(i);
                        }
                    }
                } else {
                    target.setStage(0);
                }
            }
            // Both references are dropped only when a card was found, so calling advance again is
            // a no-op for the order state.
            activeTarget = null;
            finishedTargets.removeAllElements();
            if (fixture != null && !fixture.locked) {
            }
        }
    }

    public final void abortOrder() {
        Card target = activeTarget;
        if (finishedTargets.size() > 0) {
            target = (Card) finishedTargets.firstElement();
        }
        // Only cards of type 7 or 12 are released; any other card leaves activeTarget and
        // finishedTargets untouched.
        if (target != null && (target.type == 7 || target.type == 12)) {
            target.linkUnit(this);
            target.setStage(11);
            activeTarget = null;
            finishedTargets.removeAllElements();
        }
    }

    public final void resumeIdle() {
        Card target = activeTarget;
        if (finishedTargets.size() > 0) {
            target = (Card) finishedTargets.firstElement();
        }
        // Released only when the fixture is in mode 0 and the card type is 13 or 5.
        if (target != null && target.fixture != null && target.fixture.mode == 0 && (target.type == 13 || target.type == 5)) {
            target.linkUnit(this);
            target.setStage(0);
            activeTarget = null;
            finishedTargets.removeAllElements();
        }
    }

    public final void joinFormation() {
        Card target = activeTarget;
        if (finishedTargets.size() > 0) {
            target = (Card) finishedTargets.firstElement();
        }
        if (target != null && target.fixture != null) {
            // Unlike the other order methods, this one never clears activeTarget or
            // finishedTargets, and it never calls linkUnit.
            if (target.fixture.kind == 36 || target.fixture.kind == 37) {
                target.setStage(0);
                // Hand the lead over to the next unit in line when this one was first
                if ((state == 7 || state == 8 || state == 9) && (Unit) target.units.firstElement() == this && target.unitCount() != 0
                        && target.units.size() > 1) {
                    // Index 1 is the unit directly behind this one, present because the size check
                    // above requires more than one unit.
                    Unit other = (Unit) target.units.elementAt(1);
                    if (other.state == 7 || other.state == 8 || other.state == 9) {
                        other.setState(2);
                        other.drawRect(14, current.x, current.y, 230, 0);
                        // The second enqueue argument is 2 when the card's stage is 0 or 1 and 1
                        // otherwise.
                        if (target.stage == 0 || target.stage == 1) {
                            other.enqueue(15, 2, 0, 1);
                        } else {
                            other.enqueue(15, 1, 0, 1);
                        }
                        other.enqueue2(16, 8, 2);
                    }
                }
            } else if (target.fixture.kind == 38) {
                target.setStage(0);
            }
        }
    }

    public final void retreat() {
        Card target = activeTarget;
        if (finishedTargets.size() > 0) {
            target = (Card) finishedTargets.firstElement();
        }
        if (target != null && target.fixture != null) {
            target.setStage(0);
            // Only in state 21 is the card linked, and the target references are kept either way.
            if (state == 21) {
                target.linkUnit(this);
            }
        }
    }

    public final void reset() {
        // advance runs first so the card is released while this unit's state and mode are still
        // those of the running order.
        advance();
        setState(0);
        clearCommands();
        actionId = -1;
        active = false;
        failCount = 0;
        moveCount = 0;
        actionIndex = 0;
        mode = -1;
        phase = 0;
        pendingActions.removeAllElements();
        if (mode2 == 1) {
            playAnimation(0, false);
        }
    }

}
