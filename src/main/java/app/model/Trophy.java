/*
 * Holds one tab-separated row of trophy text and ids. Both text getters pass through localize,
 * which swaps a fixed amount text for a dollar text on ids 34 to 37 when game.clock.values[17] is
 * 1. showNotice shows its notice when the id is zero or more.
 */
package app.model;

import kairo.android.util.Texts;

public final class Trophy extends Entity {
    private String primaryText;
    private String secondaryText;
    public int triggerIndex;
    private int noticeId;
    public int lineIndex;
    public boolean hidden;
    public int savedSlot;
    public int savedIndex;
    public boolean enabled;

    public Trophy() {
    }

    public Trophy(String data) {
        // Columns 0 to 6 are id, two texts, trigger index, notice id, line index and the hidden
        // flag; hidden is true only for the number 1. savedSlot and savedIndex start at -1, and
        // enabled stays false.
        String[] parts = Texts.split(data, "\t", true);
        this.id = Integer.parseInt(parts[0]);
        this.primaryText = parts[1];
        this.secondaryText = parts[2];
        this.triggerIndex = Integer.parseInt(parts[3]);
        this.noticeId = Integer.parseInt(parts[4]);
        this.lineIndex = Integer.parseInt(parts[5]);
        this.hidden = Integer.parseInt(parts[6]) == 1;
        this.savedSlot = -1;
        this.savedIndex = -1;
    }

    // Swaps yuan amounts for dollar amounts when that display option is set.
    private String localize(String text) {
        if (game.clock.values[17] == 1) {
            // Any other id, or any other option value, returns the text unchanged. Texts.replace
            // swaps only the exact amount text given for each id.
            if (this.id == 34) {
                text = Texts.replace(text, "100\u4e07\u5143", "$10,000");
            } else if (this.id == 35) {
                text = Texts.replace(text, "1000\u4e07\u5143", "$100,000");
            } else if (this.id == 36) {
                text = Texts.replace(text, "1\u4ebf\u5143", "$1,000,000");
            } else if (this.id == 37) {
                text = Texts.replace(text, "10\u4ebf\u5143", "$10,000,000");
            }
        }
        return text;
    }

    public final void showNotice() {
        if (this.noticeId >= 0) {
            game.showNotice(this.noticeId);
        }
    }

    public final String getPrimaryText() {
        return this.localize(this.primaryText);
    }

    public final String getSecondaryText() {
        return this.localize(this.secondaryText);
    }
}
