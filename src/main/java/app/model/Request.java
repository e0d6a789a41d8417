/*
 * Loads a request from a tab-separated row and moves it through states 0 to 3. tryTrigger checks
 * the conditions grid against a target chosen by mode, and activate moves the request to state 1
 * and queues its event. start moves it to state 2. complete then checks the actions grid and calls
 * finish, which moves it to 3. Mode 2 targets the character given as a customer, mode 1 a floor
 * found by a rotating search, and other modes check conditions with no argument. readState and
 * writeState carry six progress fields in the same order.
 */
package app.model;

import app.game.GameState;
import app.unit.Room;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import kairo.android.util.StreamUtil;
import kairo.android.util.Texts;

public final class Request extends Entity {
    public boolean active;
    public boolean completed;
    private String label;
    private String description;
    public int targetIndex;
    public int mode;
    public int delay;
    public int weight;
    private int[] slotIds;
    public boolean limited;
    private int[][] conditions;
    private int[][] actions;
    private int eventId;
    /**
     * Lifecycle value: 0 before triggering, 1 after activate, 2 after start, 3 after finish.
     * tryTrigger only proceeds at 0.
     */
    public int state;
    private int slotIndex;
    /**
     * Counts finish calls, whether or not they succeed. Limited requests refuse to trigger once it
     * is above 0, and activate queues its event only while it is 0.
     */
    private int triggerCount;
    private int noticeId;
    private int endNoticeId;
    /**
     * A one-element array shared by every Request. Each call sets element 0 just before passing it
     * to checkConditions.
     */
    private static int[] argBuffer = new int[1];

    public Request() {
        this.active = false;
        this.completed = false;
    }

    public Request(String data) {
        this.active = false;
        this.completed = false;
        // Columns 0 to 13 are id, label, description, target index, mode, delay, weight, a comma
        // list of slot ids, the limited flag, conditions, actions, notice id, end notice id and
        // event id.
        String[] fields = Texts.split(data, "\t", true);
        this.id = Integer.parseInt(fields[0]);
        this.label = fields[1];
        this.description = fields[2];
        this.description = this.description.replace('\r', '\n');
        this.targetIndex = Integer.parseInt(fields[3]);
        this.mode = Integer.parseInt(fields[4]);
        this.delay = Integer.parseInt(fields[5]);
        this.weight = Integer.parseInt(fields[6]);
        String[] slots = Texts.split(fields[7], ",", true);
        this.slotIds = new int[slots.length];
        for (int i = 0; i < slots.length; i++) {
            this.slotIds[i] = Integer.parseInt(slots[i]);
        }
        // Any nonzero number sets limited, not only 1.
        this.limited = Integer.parseInt(fields[8]) != 0;
        this.conditions = GameEvent.parseGrid(fields[9]);
        this.actions = GameEvent.parseGrid(fields[10]);
        this.noticeId = Integer.parseInt(fields[11]);
        this.endNoticeId = Integer.parseInt(fields[12]);
        this.eventId = Integer.parseInt(fields[13]);
        // game is filled from GameState.getInstance when still null, so the methods below can use
        // it.
        if (game == null) {
            game = GameState.getInstance();
        }
        this.active = false;
        this.state = 0;
    }

    public final void showNotice() {
        if (this.noticeId >= 0) {
            game.showNotice(this.noticeId);
        }
    }

    public final void readState(InputStream stream) {
        this.active = StreamUtil.readBoolean(stream);
        this.targetIndex = StreamUtil.readInt(stream);
        this.state = StreamUtil.readInt(stream);
        this.triggerCount = StreamUtil.readInt(stream);
        this.slotIndex = StreamUtil.readInt(stream);
        this.completed = StreamUtil.readBoolean(stream);
    }

    public final void writeState(OutputStream stream) throws IOException {
        StreamUtil.writeBoolean(stream, this.active);
        StreamUtil.writeInt(stream, this.targetIndex);
        StreamUtil.writeInt(stream, this.state);
        StreamUtil.writeInt(stream, this.triggerCount);
        StreamUtil.writeInt(stream, this.slotIndex);
        StreamUtil.writeBoolean(stream, this.completed);
    }

    public final void finish(boolean success) {
        Coordinate coordinate;
        if (success && this.endNoticeId >= 0) {
            game.showNotice(this.endNoticeId);
        }
        // The character's request is cleared even on failure, so it can take another trigger.
        if (this.mode == 2) {
            game.characters[this.targetIndex].request = null;
        }
        if (success) {
            if (this.mode == 2) {
                coordinate = this.findCoordinate();
                // The coordinate's hint notice appears only the first time one of its triggers
                // succeeds.
                if (coordinate.count == 0 && coordinate.hintLevel >= 0) {
                    game.showNotice(coordinate.hintLevel);
                }
                // count rises on every success, so the hint shows only for the first.
                coordinate.count++;
                this.targetIndex = -1;
            }
            // On success slotIndex goes to -1; on failure it keeps the chosen floor or character.
            this.slotIndex = -1;
        }
        this.active = false;
        // State 3 makes tryTrigger return false from then on, because it needs state 0.
        this.state = 3;
        ++this.triggerCount;
    }

    public final boolean tryTrigger(Profile customer) {
        int rng;
        boolean valid = false;
        // Any of these ends the attempt without touching state: already active, limited and
        // finished before, or not at state 0.
        if (this.active || (this.limited && this.triggerCount > 0) || this.state != 0) {
            return false;
        }
        if (this.mode == 2) {
            Coordinate coordinate = this.findCoordinate();
            // The customer must be kind 0, have hasFlagE set, hold no request and not already be bound
            // to this coordinate.
            if (coordinate == null || customer.kind != 0 || !customer.hasFlagE || customer.request != null || customer.coordinate == coordinate) {
                return false;
            }
            // The customer qualifies only if its career id is none of the coordinate's rewards, its
            // stepCount or its maxAttempts.
            boolean usedItem = true;
            for (int i = 0; i < coordinate.rewards.length; i++) {
                if (customer.career.id != coordinate.rewards[i]) continue;
                usedItem = false;
                break;
            }
            if (usedItem) {
                if (customer.career.id == coordinate.stepCount) {
                    usedItem = false;
                }
                if (customer.career.id == coordinate.maxAttempts) {
                    usedItem = false;
                }
            }
            if (usedItem) {
                // The customer's typeId becomes both slotIndex and targetIndex, and activate,
                // complete and getName read those indexes.
                argBuffer[0] = customer.typeId;
                valid = game.checkConditions(this.conditions, argBuffer);
                if (valid) {
                    this.slotIndex = customer.typeId;
                    this.targetIndex = customer.typeId;
                }
            }
        } else if (this.mode == 1) {
            // Start at a random floor and try each one in turn, wrapping around.
            rng = GameState.randomBelow(game.floors.length);
            // Each floor is tried once, e.g. with 4 floors and a random start of 2 the order
            // is 2, 3, 0, 1. The first one whose conditions hold is kept.
            for (int i = 0; i < game.floors.length; i++) {
                argBuffer[0] = rng;
                valid = game.checkConditions(this.conditions, argBuffer);
                if (valid) {
                    this.slotIndex = rng;
                    break;
                }
                rng++;
                // With 4 floors, rng 3 becomes 4 and wraps to 0.
                rng = (game.floors.length + rng) % game.floors.length;
            }
        } else {
            // Other modes pass null as the argument array.
            valid = game.checkConditions(this.conditions, null);
        }
        if (valid) {
            this.activate();
        } else {
            this.active = false;
        }
        return valid;
    }

    public final int findTargetId() {
        // Returns column 2 of the first action row whose column 1 is 47, or -1 when there is none.
        for (int i = 0; i < this.actions.length; ++i) {
            if (this.actions[i][1] != 47) continue;
            return this.actions[i][2];
        }
        return -1;
    }

    public final Coordinate findCoordinate() {
        int coordinateId = -1;
        // Column 3 of the first action row tagged 45 indexes game.coordinates; with no such
        // row the result is null.
        for (int i = 0; i < this.actions.length; ++i) {
            if (this.actions[i][1] != 45) continue;
            coordinateId = this.actions[i][3];
            break;
        }
        return coordinateId == -1 ? null : game.coordinates[coordinateId];
    }

    public final int getSecondaryId() {
        // Same scan as findTargetId, but for tag 53.
        for (int i = 0; i < this.actions.length; ++i) {
            if (this.actions[i][1] != 53) continue;
            return this.actions[i][2];
        }
        return -1;
    }

    public final boolean tryAutoTrigger() {
        // Passes null as the customer. Mode 2 reads the customer's fields, so this call fits the
        // other modes.
        return this.tryTrigger(null);
    }

    public final void activate() {
        this.active = true;
        this.state = 1;
        // The event window is queued only on the first activation and only when eventId is zero or
        // more. Its arguments are the target index, three layer values of that character and the
        // request id.
        if (this.eventId >= 0 && this.triggerCount == 0) {
            int index = this.targetIndex;
            Profile controller = game.characters[this.targetIndex];
            game.queueWindow(this.eventId, null, new int[]{index, controller.getFrontLayer(false), controller.getBackLayer(false), controller.getMidLayer(false), this.id});
        }
        // eventMessages[11] is added once; while it is pending, further activations add nothing.
        if (!game.hasMessage(game.eventMessages[11])) {
            game.addMessage(game.eventMessages[11]);
        }
        if (this.mode == 2) {
            // Binding the request makes tryTrigger reject this character until finish clears it.
            game.characters[this.targetIndex].request = this;
        }
    }

    public final boolean complete() {
        boolean done = false;
        // Only an active request in state 2 is checked. On failure nothing changes, so it can be
        // checked again later.
        if (this.active && this.state == 2) {
            if (this.mode == 2) {
                argBuffer[0] = this.targetIndex;
                done = game.checkConditions(this.actions, argBuffer);
            } else if (this.mode == 1) {
                argBuffer[0] = this.slotIndex;
                done = game.checkConditions(this.actions, argBuffer);
            } else {
                done = game.checkConditions(this.actions, null);
            }
            if (done) {
                this.finish(true);
            }
        }
        return done;
    }

    public final String getName() {
        String name = this.label;
        // Mode 2 fills the label with the full name of the character at slotIndex, and mode 1 with
        // the room name at slotIndex. Other modes return the label unchanged.
        if (this.mode == 2) {
            name = kairo.android.text.TextFormat.format(name, game.characters[this.slotIndex].getFullName());
        } else if (this.mode == 1) {
            int room = this.slotIndex;
            name = kairo.android.text.TextFormat.format(name, Room.names[room]);
        }
        return name;
    }

    public final String getDescription() {
        int room;
        String desc = this.description;
        if (this.mode == 1) {
            room = this.slotIndex;
            desc = kairo.android.text.TextFormat.format(desc, Room.names[room]);
        }
        return desc;
    }

    public final int getTargetIndex() {
        int i;
        // Mode 1 returns slotIndex. Other modes scan actions in order and return column 3 of the
        // first row tagged 47 or 53, or column 2 of the first row tagged 49, else -1. For tag 47
        // this reads column 3, while findTargetId reads column 2.
        if (this.mode != 1) {
            for (i = 0; i < this.actions.length; ++i) {
                if (this.actions[i][1] == 47) {
                    return this.actions[i][3];
                }
                if (this.actions[i][1] == 53) {
                    return this.actions[i][3];
                }
                if (this.actions[i][1] != 49) continue;
                return this.actions[i][2];
            }
            return -1;
        }
        return this.slotIndex;
    }

    /**
     * Moves to state 2 so complete can succeed. A positive delay is deducted first, and mode 3
     * starts without a notice.
     */
    public final void start() {
        this.state = 2;
        if (this.delay > 0) {
            game.deductCash(4, this.delay);
        }
        if (this.mode != 3) {
            this.showNotice();
        }
    }
}
