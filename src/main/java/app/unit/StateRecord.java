/*
 * Holds one record of state fields together with an optional scheduled spawn, and saves it to a
 * stream and restores it. write and read handle the same twelve ints in the same order, then the
 * label, then a length-prefixed targets array, so any field added must go into both at the same
 * position. A record that is written and then read back never has a null label or null targets.
 */
package app.unit;

import java.io.InputStream;
import java.io.OutputStream;

// StateRecord
public final class StateRecord {
    public int status;
    public int direction;
    public int floor;
    public int phase;
    public int timer;
    public String label;
    public int[] targets;
    // A scheduled spawn (GameState.scheduled): waits for triggerHour (-1 none), then delay frames,
    // then spawns count of customer type typeId at (posX, posY) with state value 16 = variant.
    public int triggerHour = -1;
    public int delay;
    public int variant;
    public int typeId;
    public int posX;
    public int posY;
    public int count;

    public StateRecord() {
        status = -1;
        direction = 0;
        floor = 0;
        phase = -1;
        timer = -1;
        label = "";
    }




    /**
     * phase is always set to -1 here, and triggerHour keeps its default of -1.
     */
    public StateRecord(int status, int direction, int floor, int timer, String label, int[] values) {
        this.status = status;
        this.direction = direction;
        this.floor = floor;
        phase = -1;
        this.timer = timer;
        this.label = label;
        targets = null;
        // The values are copied, so later changes to the caller's array do not reach targets. A
        // null argument leaves targets null.
        if (values != null) {
            targets = new int[values.length];
            System.arraycopy(values, 0, targets, 0, targets.length);
        }
    }

    public final void read(InputStream stream) {
        status = kairo.android.util.StreamUtil.readInt(stream);
        direction = kairo.android.util.StreamUtil.readInt(stream);
        floor = kairo.android.util.StreamUtil.readInt(stream);
        phase = kairo.android.util.StreamUtil.readInt(stream);
        timer = kairo.android.util.StreamUtil.readInt(stream);
        triggerHour = kairo.android.util.StreamUtil.readInt(stream);
        delay = kairo.android.util.StreamUtil.readInt(stream);
        variant = kairo.android.util.StreamUtil.readInt(stream);
        typeId = kairo.android.util.StreamUtil.readInt(stream);
        posX = kairo.android.util.StreamUtil.readInt(stream);
        posY = kairo.android.util.StreamUtil.readInt(stream);
        count = kairo.android.util.StreamUtil.readInt(stream);
        label = kairo.android.util.StreamUtil.readString(stream);
        // The length is read first. A stored length of 0 gives an empty array rather than null.
        targets = new int[kairo.android.util.StreamUtil.readInt(stream)];
        for (int i = 0; i < targets.length; i++) {
            targets[i] = kairo.android.util.StreamUtil.readInt(stream);
        }
    }

    public final void write(OutputStream stream) {
        kairo.android.util.StreamUtil.writeInt(stream, status);
        kairo.android.util.StreamUtil.writeInt(stream, direction);
        kairo.android.util.StreamUtil.writeInt(stream, floor);
        kairo.android.util.StreamUtil.writeInt(stream, phase);
        kairo.android.util.StreamUtil.writeInt(stream, timer);
        kairo.android.util.StreamUtil.writeInt(stream, triggerHour);
        kairo.android.util.StreamUtil.writeInt(stream, delay);
        kairo.android.util.StreamUtil.writeInt(stream, variant);
        kairo.android.util.StreamUtil.writeInt(stream, typeId);
        kairo.android.util.StreamUtil.writeInt(stream, posX);
        kairo.android.util.StreamUtil.writeInt(stream, posY);
        kairo.android.util.StreamUtil.writeInt(stream, count);
        // A null label is written as an empty string, so read restores it as an empty label.
        kairo.android.util.StreamUtil.writeString(stream, label == null ? "" : label);
        // Null targets are stored as length 0, and read turns that into an empty array.
        if (targets == null) {
            kairo.android.util.StreamUtil.writeInt(stream, 0);
            return;
        }
        kairo.android.util.StreamUtil.writeInt(stream, targets.length);
        for (int i = 0; i < targets.length; i++) {
            kairo.android.util.StreamUtil.writeInt(stream, targets[i]);
        }
    }
}
