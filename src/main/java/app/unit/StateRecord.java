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

    /**
     * Defaults are -1 for status, phase and timer, and 0 for direction and floor. targets stays
     * null.
     */
    public StateRecord() {
        status = -1;
        direction = 0;
        floor = 0;
        phase = -1;
        timer = -1;
        label = "";
    }




    /**
     * phase always starts at -1 here. values is copied, so later changes to the caller's array do
     * not reach targets.
     */
    public StateRecord(int status, int direction, int floor, int timer, String label, int[] values) {
        this.status = status;
        this.direction = direction;
        this.floor = floor;
        phase = -1;
        this.timer = timer;
        this.label = label;
        targets = null;
        if (values != null) {
            targets = new int[values.length];
            System.arraycopy(values, 0, targets, 0, targets.length);
        }
    }

    public final void read(InputStream stream) {
        status = kairo.android.io.StreamUtil.readInt(stream);
        direction = kairo.android.io.StreamUtil.readInt(stream);
        floor = kairo.android.io.StreamUtil.readInt(stream);
        phase = kairo.android.io.StreamUtil.readInt(stream);
        timer = kairo.android.io.StreamUtil.readInt(stream);
        label = kairo.android.io.StreamUtil.readString(stream);
        targets = new int[kairo.android.io.StreamUtil.readInt(stream)];
        for (int i = 0; i < targets.length; i++) {
            targets[i] = kairo.android.io.StreamUtil.readInt(stream);
        }
    }

    public final void write(OutputStream stream) {
        kairo.android.io.StreamUtil.writeInt(stream, status);
        kairo.android.io.StreamUtil.writeInt(stream, direction);
        kairo.android.io.StreamUtil.writeInt(stream, floor);
        kairo.android.io.StreamUtil.writeInt(stream, phase);
        kairo.android.io.StreamUtil.writeInt(stream, timer);
        // A null label is written as "" and null targets as length 0, so reading back gives "" and
        // an empty array, not null.
        kairo.android.io.StreamUtil.writeString(stream, label == null ? "" : label);
        if (targets == null) {
            kairo.android.io.StreamUtil.writeInt(stream, 0);
            return;
        }
        kairo.android.io.StreamUtil.writeInt(stream, targets.length);
        for (int i = 0; i < targets.length; i++) {
            kairo.android.io.StreamUtil.writeInt(stream, targets[i]);
        }
    }
}
