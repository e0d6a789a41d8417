/*
 * Turns one tab-separated row into an item and applies it. The string constructor fills the
 * fields. execute switches on type to raise a value on a character, fixture or product picked by
 * args[0], or to call a game-wide action. It then shows a one-time type notice and the item's own
 * notice. gain and decrementStack keep the owned count, and trigger queues window 48 while
 * triggered is false. readState and writeState carry only four fields, so every other field keeps
 * the value the object already holds.
 */
package app.model;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import kairo.android.util.StreamUtil;
import kairo.android.util.Texts;

/**
 * An item, one row of item.txt; execute applies its effect by type. Only id, triggered, enabled
 * and stack (the count owned) are saved.
 */
public final class Effect extends Entity {
    public String name;
    /**
     * Selects the branch in execute. Types 0 to 43 have cases; any other value only reaches the
     * item notice at the end.
     */
    public int type;
    public String description;
    /**
     * Added to the chosen value in execute, or handed to addStock, unlockFloors or
     * raiseStaffLevels. The caps in execute bound the result only from above.
     */
    public int amount;
    /**
     * Shown at the end of every execute when zero or more; a negative value means no item notice.
     * The no-argument constructor leaves it 0, so such an object shows notice 0.
     */
    private int noticeId;
    /**
     * Read from column 6 of the row and reset to 0 by resetDefaults; execute does not read it.
     */
    public int index;
    /**
     * Read from column 7; none of the methods shown here read it.
     */
    public int limit;
    /**
     * While true, trigger does nothing. trigger sets it to true, and writeState saves it.
     */
    public boolean triggered;
    /**
     * Maps each type to the array that args[0] indexes in execute, and lines up with its cases.
     * Entries 2 to 7 are 1 (game.characters), 9 to 23 are 2 (game.fixtures) and 25 to 39 are 3
     * (game.products). Every other entry is 0, where execute does not read args. The 45 entries
     * cover types 0 to 44.
     */
    public static final int[] effectTypes = new int[]{0, 0, 1, 1, 1, 1, 1, 1, 0, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 0, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 0, 0, 0, 0, 0};
    /**
     * Not read by execute; readState restores it and writeState saves it.
     */
    public boolean enabled;
    /**
     * Count owned. gain adds to it and decrementStack lowers it, stopping at 0.
     */
    public int stack;

    /**
     * Leaves name and description null and type, amount, noticeId and limit at 0, so execute on
     * such an object runs the type 0 case.
     */
    public Effect() {
        this.resetDefaults();
    }

    /**
     * Columns 0 to 8 are id, name, type, description, amount, notice id, index, limit and the
     * triggered flag. A non-numeric cell throws NumberFormatException, and fewer than nine cells
     * throw ArrayIndexOutOfBoundsException. resetDefaults runs first so the row's index and
     * triggered values replace the defaults.
     */
    public Effect(String data) {
        this.resetDefaults();
        String[] parts = Texts.split(data, "\t", true);
        this.id = Integer.parseInt(parts[0]);
        this.name = parts[1];
        this.type = Integer.parseInt(parts[2]);
        this.description = parts[3];
        this.amount = Integer.parseInt(parts[4]);
        this.noticeId = Integer.parseInt(parts[5]);
        this.index = Integer.parseInt(parts[6]);
        this.limit = Integer.parseInt(parts[7]);
        // Only the number 1 makes triggered true; 0, 2 or any other number leaves it false, so
        // trigger will queue its window.
        this.triggered = Integer.parseInt(parts[8]) == 1;
    }

    /**
     * A stack of 0 means none owned. triggered true keeps trigger from queuing a window until
     * something sets it false.
     */
    private void resetDefaults() {
        this.triggered = true;
        this.enabled = true;
        this.index = 0;
        this.stack = 0;
    }

    public final void applyNow() {
        // Builds args with a single element, so this suits types that read at most args[0]. Type 7
        // also reads args[1] and needs execute with two elements.
        this.applyWithIndex(0);
    }

    public final void applyWithIndex(int idx) {
        this.execute(new int[]{idx});
    }

    /**
     * Reads id, triggered, enabled and stack in the same order writeState writes them. A change to
     * one side must be matched on the other, or every later value is read from the wrong bytes.
     * Name, type and amount are not touched.
     */
    public final void readState(InputStream stream) {
        this.id = StreamUtil.readInt(stream);
        this.triggered = StreamUtil.readBoolean(stream);
        this.enabled = StreamUtil.readBoolean(stream);
        this.stack = StreamUtil.readInt(stream);
    }

    public final void writeState(OutputStream stream) throws IOException {
        StreamUtil.writeInt(stream, this.id);
        StreamUtil.writeBoolean(stream, this.triggered);
        StreamUtil.writeBoolean(stream, this.enabled);
        StreamUtil.writeInt(stream, this.stack);
    }

    // Applies the effect; each type shows its notice only the first time it is used.
    public final void execute(int[] args) {
        // Each case changes its target first, then checks a flag in game.state.values. While the
        // flag is 0, the type notice is shown and the flag is set to 1, so later uses skip that
        // notice. The notice id is always the flag index plus 27: type 0 uses flag 83 and notice
        // 110, and type 43 uses flag 124 and notice 151. Types 9 and 25 have no flag.
        switch (this.type) {
            case 0: {
                // Type 0 changes nothing else; once flag 83 is set, only the item notice below
                // remains.
                if (game.state.values[83] != 0) break;
                game.showNotice(110);
                game.state.values[83] = 1;
                break;
            }
            case 1: {
                if (game.state.values[84] != 0) break;
                game.showNotice(111);
                game.state.values[84] = 1;
                break;
            }
            case 2: {
                // For types 2 to 7, args[0] indexes game.characters. An empty args or an index
                // outside the array throws ArrayIndexOutOfBoundsException.
                Profile profile = game.characters[args[0]];
                profile.bonusA += this.amount;
                // The cap works only upward. bonusA 990 plus amount 20 gives 1010, which is cut to
                // 999; a negative amount lowers it with no floor.
                if (profile.bonusA > 999) {
                    profile.bonusA = 999;
                }
                if (game.state.values[85] != 0) break;
                game.showNotice(112);
                game.state.values[85] = 1;
                break;
            }
            case 3: {
                Profile profile = game.characters[args[0]];
                profile.bonusB += this.amount;
                if (profile.bonusB > 999) {
                    profile.bonusB = 999;
                }
                if (game.state.values[86] != 0) break;
                game.showNotice(113);
                game.state.values[86] = 1;
                break;
            }
            case 4: {
                Profile profile = game.characters[args[0]];
                profile.bonusC += this.amount;
                if (profile.bonusC > 999) {
                    profile.bonusC = 999;
                }
                if (game.state.values[87] != 0) break;
                game.showNotice(114);
                game.state.values[87] = 1;
                break;
            }
            case 5: {
                Profile profile = game.characters[args[0]];
                profile.bonusD += this.amount;
                if (profile.bonusD > 999) {
                    profile.bonusD = 999;
                }
                if (game.state.values[88] != 0) break;
                game.showNotice(115);
                game.state.values[88] = 1;
                break;
            }
            case 6: {
                Profile profile = game.characters[args[0]];
                // Unlike types 2 to 5, no cap is applied here; any limit is up to addFatigue.
                profile.addFatigue(this.amount);
                if (game.state.values[89] != 0) break;
                game.showNotice(116);
                game.state.values[89] = 1;
                break;
            }
            case 7: {
                Profile profile = game.characters[args[0]];
                // Type 7 also reads args[1] as an index into talents, so callers must pass two
                // arguments. Stat sums are recomputed after the item is added.
                profile.addTalent(game.talents[args[1]]);
                game.sumStaffTalent();
                if (game.state.values[90] != 0) break;
                game.showNotice(117);
                game.state.values[90] = 1;
                break;
            }
            case 8: {
                // Type 8 ignores args and passes amount straight on.
                game.addStock(this.amount);
                if (game.state.values[91] != 0) break;
                game.showNotice(118);
                game.state.values[91] = 1;
                break;
            }
            case 9: {
                // Type 9 uses the larger cap: worth 999,999,990 plus 50 becomes 1,000,000,000. It
                // has no flag, so only the item notice follows.
                Fixture fixture = game.fixtures[args[0]];
                fixture.worth += this.amount;
                if (fixture.worth > 1000000000) {
                    fixture.worth = 1000000000;
                }
                break;
            }
            case 10: {
                Fixture fixture = game.fixtures[args[0]];
                // Types 10 to 23 raise a field of a fixture in game.fixtures, each capped at
                // 999.
                fixture.posX += this.amount;
                if (fixture.posX > 999) {
                    fixture.posX = 999;
                }
                if (game.state.values[92] != 0) break;
                game.showNotice(119);
                game.state.values[92] = 1;
                break;
            }
            case 11: {
                Fixture fixture = game.fixtures[args[0]];
                fixture.posY += this.amount;
                if (fixture.posY > 999) {
                    fixture.posY = 999;
                }
                if (game.state.values[93] != 0) break;
                game.showNotice(120);
                game.state.values[93] = 1;
                break;
            }
            case 12: {
                Fixture fixture = game.fixtures[args[0]];
                fixture.width += this.amount;
                if (fixture.width > 999) {
                    fixture.width = 999;
                }
                if (game.state.values[94] != 0) break;
                game.showNotice(121);
                game.state.values[94] = 1;
                break;
            }
            case 13: {
                Fixture fixture = game.fixtures[args[0]];
                fixture.height += this.amount;
                if (fixture.height > 999) {
                    fixture.height = 999;
                }
                if (game.state.values[95] != 0) break;
                game.showNotice(122);
                game.state.values[95] = 1;
                break;
            }
            case 14: {
                Fixture fixture = game.fixtures[args[0]];
                fixture.depth += this.amount;
                if (fixture.depth > 999) {
                    fixture.depth = 999;
                }
                if (game.state.values[96] != 0) break;
                game.showNotice(123);
                game.state.values[96] = 1;
                break;
            }
            case 15: {
                Fixture fixture = game.fixtures[args[0]];
                fixture.layer += this.amount;
                if (fixture.layer > 999) {
                    fixture.layer = 999;
                }
                if (game.state.values[97] != 0) break;
                game.showNotice(124);
                game.state.values[97] = 1;
                break;
            }
            case 16: {
                Fixture fixture = game.fixtures[args[0]];
                // Types 16 to 23 raise slotFlags[type - 16], so type 16 uses entry 0 and type 23
                // uses entry 7.
                fixture.slotFlags[0] = fixture.slotFlags[0] + this.amount;
                if (fixture.slotFlags[0] > 999) {
                    fixture.slotFlags[0] = 999;
                }
                if (game.state.values[98] != 0) break;
                game.showNotice(125);
                game.state.values[98] = 1;
                break;
            }
            case 17: {
                Fixture fixture = game.fixtures[args[0]];
                fixture.slotFlags[1] = fixture.slotFlags[1] + this.amount;
                if (fixture.slotFlags[1] > 999) {
                    fixture.slotFlags[1] = 999;
                }
                if (game.state.values[99] != 0) break;
                game.showNotice(126);
                game.state.values[99] = 1;
                break;
            }
            case 18: {
                Fixture fixture = game.fixtures[args[0]];
                fixture.slotFlags[2] = fixture.slotFlags[2] + this.amount;
                if (fixture.slotFlags[2] > 999) {
                    fixture.slotFlags[2] = 999;
                }
                if (game.state.values[100] != 0) break;
                game.showNotice(127);
                game.state.values[100] = 1;
                break;
            }
            case 19: {
                Fixture fixture = game.fixtures[args[0]];
                fixture.slotFlags[3] = fixture.slotFlags[3] + this.amount;
                if (fixture.slotFlags[3] > 999) {
                    fixture.slotFlags[3] = 999;
                }
                if (game.state.values[101] != 0) break;
                game.showNotice(128);
                game.state.values[101] = 1;
                break;
            }
            case 20: {
                Fixture fixture = game.fixtures[args[0]];
                fixture.slotFlags[4] = fixture.slotFlags[4] + this.amount;
                if (fixture.slotFlags[4] > 999) {
                    fixture.slotFlags[4] = 999;
                }
                if (game.state.values[102] != 0) break;
                game.showNotice(129);
                game.state.values[102] = 1;
                break;
            }
            case 21: {
                Fixture fixture = game.fixtures[args[0]];
                fixture.slotFlags[5] = fixture.slotFlags[5] + this.amount;
                if (fixture.slotFlags[5] > 999) {
                    fixture.slotFlags[5] = 999;
                }
                if (game.state.values[103] != 0) break;
                game.showNotice(130);
                game.state.values[103] = 1;
                break;
            }
            case 22: {
                Fixture fixture = game.fixtures[args[0]];
                fixture.slotFlags[6] = fixture.slotFlags[6] + this.amount;
                if (fixture.slotFlags[6] > 999) {
                    fixture.slotFlags[6] = 999;
                }
                if (game.state.values[104] != 0) break;
                game.showNotice(131);
                game.state.values[104] = 1;
                break;
            }
            case 23: {
                Fixture fixture = game.fixtures[args[0]];
                fixture.slotFlags[7] = fixture.slotFlags[7] + this.amount;
                if (fixture.slotFlags[7] > 999) {
                    fixture.slotFlags[7] = 999;
                }
                if (game.state.values[105] != 0) break;
                game.showNotice(132);
                game.state.values[105] = 1;
                break;
            }
            case 24: {
                // Type 24 ignores args. It shows a fixed message, spends 100 coins and refreshes
                // the floors.
                game.showMessage("\u6e05\u6d01\u5ea6\u5df2\u8fbe\u5230100%");
                // setCleanliness gets the fixed value 100, and refresh runs before the flag check.
                game.setCleanliness(100);
                game.refresh();
                if (game.state.values[106] != 0) break;
                game.showNotice(133);
                game.state.values[106] = 1;
                break;
            }
            case 25: {
                // For types 25 to 39, args[0] indexes game.products.
                Product player = game.products[args[0]];
                // Types 25 to 39 raise a field of a product in game.products. Only base HP
                // uses the larger cap.
                player.baseHp += this.amount;
                // Type 25 has no flag, so only the item notice follows it.
                if (player.baseHp > 1000000000) {
                    player.baseHp = 1000000000;
                }
                break;
            }
            case 26: {
                Product player = game.products[args[0]];
                player.baseCrit += this.amount;
                if (player.baseCrit > 999) {
                    player.baseCrit = 999;
                }
                if (game.state.values[107] != 0) break;
                game.showNotice(134);
                game.state.values[107] = 1;
                break;
            }
            case 27: {
                Product player = game.products[args[0]];
                player.baseSpeed += this.amount;
                if (player.baseSpeed > 999) {
                    player.baseSpeed = 999;
                }
                if (game.state.values[108] != 0) break;
                game.showNotice(135);
                game.state.values[108] = 1;
                break;
            }
            case 28: {
                Product player = game.products[args[0]];
                player.bonusAttack += this.amount;
                if (player.bonusAttack > 999) {
                    player.bonusAttack = 999;
                }
                if (game.state.values[109] != 0) break;
                game.showNotice(136);
                game.state.values[109] = 1;
                break;
            }
            case 29: {
                Product player = game.products[args[0]];
                player.bonusDefense += this.amount;
                if (player.bonusDefense > 999) {
                    player.bonusDefense = 999;
                }
                if (game.state.values[110] != 0) break;
                game.showNotice(137);
                game.state.values[110] = 1;
                break;
            }
            case 30: {
                Product player = game.products[args[0]];
                player.bonusMagic += this.amount;
                if (player.bonusMagic > 999) {
                    player.bonusMagic = 999;
                }
                if (game.state.values[111] != 0) break;
                game.showNotice(138);
                game.state.values[111] = 1;
                break;
            }
            case 31: {
                Product player = game.products[args[0]];
                player.bonusLuck += this.amount;
                if (player.bonusLuck > 999) {
                    player.bonusLuck = 999;
                }
                if (game.state.values[112] != 0) break;
                game.showNotice(139);
                game.state.values[112] = 1;
                break;
            }
            case 32: {
                Product player = game.products[args[0]];
                // Types 32 to 39 raise itemBonus[type - 32], so type 32 uses entry 0 and type 39
                // uses entry 7.
                player.itemBonus[0] += this.amount;
                if (player.itemBonus[0] > 999) {
                    player.itemBonus[0] = 999;
                }
                if (game.state.values[113] != 0) break;
                game.showNotice(140);
                game.state.values[113] = 1;
                break;
            }
            case 33: {
                Product player = game.products[args[0]];
                player.itemBonus[1] += this.amount;
                if (player.itemBonus[1] > 999) {
                    player.itemBonus[1] = 999;
                }
                if (game.state.values[114] != 0) break;
                game.showNotice(141);
                game.state.values[114] = 1;
                break;
            }
            case 34: {
                Product player = game.products[args[0]];
                player.itemBonus[2] += this.amount;
                if (player.itemBonus[2] > 999) {
                    player.itemBonus[2] = 999;
                }
                if (game.state.values[115] != 0) break;
                game.showNotice(142);
                game.state.values[115] = 1;
                break;
            }
            case 35: {
                Product player = game.products[args[0]];
                player.itemBonus[3] += this.amount;
                if (player.itemBonus[3] > 999) {
                    player.itemBonus[3] = 999;
                }
                if (game.state.values[116] != 0) break;
                game.showNotice(143);
                game.state.values[116] = 1;
                break;
            }
            case 36: {
                Product player = game.products[args[0]];
                player.itemBonus[4] += this.amount;
                if (player.itemBonus[4] > 999) {
                    player.itemBonus[4] = 999;
                }
                if (game.state.values[117] != 0) break;
                game.showNotice(144);
                game.state.values[117] = 1;
                break;
            }
            case 37: {
                Product player = game.products[args[0]];
                player.itemBonus[5] += this.amount;
                if (player.itemBonus[5] > 999) {
                    player.itemBonus[5] = 999;
                }
                if (game.state.values[118] != 0) break;
                game.showNotice(145);
                game.state.values[118] = 1;
                break;
            }
            case 38: {
                Product player = game.products[args[0]];
                player.itemBonus[6] += this.amount;
                if (player.itemBonus[6] > 999) {
                    player.itemBonus[6] = 999;
                }
                if (game.state.values[119] != 0) break;
                game.showNotice(146);
                game.state.values[119] = 1;
                break;
            }
            case 39: {
                Product player = game.products[args[0]];
                player.itemBonus[7] += this.amount;
                if (player.itemBonus[7] > 999) {
                    player.itemBonus[7] = 999;
                }
                if (game.state.values[120] != 0) break;
                game.showNotice(147);
                game.state.values[120] = 1;
                break;
            }
            case 40: {
                // Takes the index after values[5], wrapping; adding the length keeps the result
                // non-negative. With 5 levels, values[5] = 4 gives (4 + 1 + 5) % 5 = 0, and
                // values[5] = -1 gives (-1 + 1 + 5) % 5 = 0.
                int resetIdx = (game.state.values[5] + 1 + game.economyByMonth.length) % game.economyByMonth.length;
                game.setBestEconomy(resetIdx);
                if (game.state.values[121] != 0) break;
                game.showNotice(148);
                game.state.values[121] = 1;
                break;
            }
            case 41: {
                // Same wrap as type 40, but taken over weatherByMonth's own length.
                int resetIdx2 = (game.state.values[5] + 1 + game.weatherByMonth.length) % game.weatherByMonth.length;
                game.setBestWeather(resetIdx2);
                if (game.state.values[122] != 0) break;
                game.showNotice(149);
                game.state.values[122] = 1;
                break;
            }
            case 42: {
                // Type 42 hands amount to unlockFloors and does not read args.
                game.unlockFloors(this.amount);
                if (game.state.values[123] != 0) break;
                game.showNotice(150);
                game.state.values[123] = 1;
                break;
            }
            case 43: {
                // Type 43 hands amount to raiseStaffLevels and does not read args.
                game.raiseStaffLevels(this.amount);
                if (game.state.values[124] != 0) break;
                game.showNotice(151);
                game.state.values[124] = 1;
                break;
            }
        }
        // The item's own notice is shown after every type, including types with no case.
        if (this.noticeId >= 0) {
            // A noticeId below zero skips this, so an item with -1 shows only its type notice, if
            // any.
            game.showNotice(this.noticeId);
        }
    }

    /**
     * Keeps stack from going negative: 0 becomes -1 and is reset to 0, while 3 becomes 2.
     */
    public final void decrementStack() {
        --this.stack;
        if (this.stack < 0) {
            this.stack = 0;
        }
    }

    public final void gain(int count) {
        // count is added with no cap or sign check, so a zero or negative count still builds and
        // may queue the message.
        this.stack += count;
        // The item's name fills the template's <0> slot.
        String msg = kairo.android.text.TextFormat.format("\u5f97\u5230\u4e86<co=000080><0></co> !", this.name);
        // hasMessage looks for the same text, so gaining the same item again while its message is
        // pending adds no second line. The item id goes along with the text.
        if (!game.hasMessage(msg)) {
            game.addMessage(msg, this.id);
        }
    }

    public final void trigger() {
        // The first call while triggered is false sets it and queues window 48 with the item id as
        // its only argument. Later calls do nothing until triggered is false again, for example
        // after readState loads false.
        if (!this.triggered) {
            this.triggered = true;
            game.queueWindow(48, null, new int[]{this.id});
        }
    }
}
