package app.model;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import kairo.android.util.StreamUtil;
import kairo.android.util.Texts;

/**
 * An effect loaded from data. execute applies it by type, and only id, triggered, enabled and
 * stack are saved.
 */
public final class Effect extends Entity {
    public String message;
    public int type;
    public String extra;
    public int amount;
    private int soundId;
    public int index;
    public int limit;
    public boolean triggered;
    public static final int[] effectTypes = new int[]{0, 0, 1, 1, 1, 1, 1, 1, 0, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 0, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 0, 0, 0, 0, 0};
    public boolean enabled;
    public int stack;

    public Effect() {
        this.resetDefaults();
    }

    /**
     * Nine tab-separated columns. Defaults are set first, so enabled starts true and stack 0,
     * while index is overwritten by column 6.
     */
    public Effect(String data) {
        this.resetDefaults();
        String[] parts = Texts.split(data, "\t", true);
        this.id = Integer.parseInt(parts[0]);
        this.message = parts[1];
        this.type = Integer.parseInt(parts[2]);
        this.extra = parts[3];
        this.amount = Integer.parseInt(parts[4]);
        this.soundId = Integer.parseInt(parts[5]);
        this.index = Integer.parseInt(parts[6]);
        this.limit = Integer.parseInt(parts[7]);
        // Only the exact value 1 keeps triggered true; any other value lets trigger() open its
        // window once.
        this.triggered = Integer.parseInt(parts[8]) == 1;
    }

    /**
     * triggered defaults to true, so an effect built without data never opens the window in
     * trigger().
     */
    private void resetDefaults() {
        this.triggered = true;
        this.enabled = true;
        this.index = 0;
        this.stack = 0;
    }

    public final void applyNow() {
        this.applyWithIndex(0);
    }

    /**
     * Wraps the index in a one-element array. args[0] indexes the controller, fixture or enemy
     * that the type changes.
     */
    public final void applyWithIndex(int idx) {
        this.execute(new int[]{idx});
    }

    /**
     * Same four values in the same order as writeState. The id is stored so each record names its
     * effect.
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
        // A type's notice shows only while its flag is 0. The notice number is always the flag
        // number plus 27, e.g. type 0 uses flag 83 and notice 110. Flags follow the type but skip
        // types 9 and 25, so type 10 uses flag 92 and type 26 uses flag 107.
        switch (this.type) {
            case 0: {
                if (gameContext.state.values[83] != 0) break;
                gameContext.showNotice(110);
                gameContext.state.values[83] = 1;
                break;
            }
            case 1: {
                if (gameContext.state.values[84] != 0) break;
                gameContext.showNotice(111);
                gameContext.state.values[84] = 1;
                break;
            }
            case 2: {
                // Controller stats (types 2 to 5) are capped at 999 with no lower bound, so a
                // negative amount can take them below zero.
                Profile customer = gameContext.controllers[args[0]];
                customer.bonusA += this.amount;
                if (customer.bonusA > 999) {
                    customer.bonusA = 999;
                }
                if (gameContext.state.values[85] != 0) break;
                gameContext.showNotice(112);
                gameContext.state.values[85] = 1;
                break;
            }
            case 3: {
                Profile customer2 = gameContext.controllers[args[0]];
                customer2.bonusB += this.amount;
                if (customer2.bonusB > 999) {
                    customer2.bonusB = 999;
                }
                if (gameContext.state.values[86] != 0) break;
                gameContext.showNotice(113);
                gameContext.state.values[86] = 1;
                break;
            }
            case 4: {
                Profile customer3 = gameContext.controllers[args[0]];
                customer3.bonusC += this.amount;
                if (customer3.bonusC > 999) {
                    customer3.bonusC = 999;
                }
                if (gameContext.state.values[87] != 0) break;
                gameContext.showNotice(114);
                gameContext.state.values[87] = 1;
                break;
            }
            case 5: {
                Profile customer4 = gameContext.controllers[args[0]];
                customer4.bonusD += this.amount;
                if (customer4.bonusD > 999) {
                    customer4.bonusD = 999;
                }
                if (gameContext.state.values[88] != 0) break;
                gameContext.showNotice(115);
                gameContext.state.values[88] = 1;
                break;
            }
            case 6: {
                Profile customer5 = gameContext.controllers[args[0]];
                // The amount goes to addFatigue with no cap applied here.
                customer5.addFatigue(this.amount);
                if (gameContext.state.values[89] != 0) break;
                gameContext.showNotice(116);
                gameContext.state.values[89] = 1;
                break;
            }
            case 7: {
                Profile customer6 = gameContext.controllers[args[0]];
                // Type 7 also reads args[1] as an index into dropArray, so callers must pass two
                // arguments. Stat sums are recomputed after the item is added.
                customer6.addItem(gameContext.dropArray[args[1]]);
                gameContext.updateStatSums();
                if (gameContext.state.values[90] != 0) break;
                gameContext.showNotice(117);
                gameContext.state.values[90] = 1;
                break;
            }
            case 8: {
                // Type 8 adds stock, so no cap applies here.
                gameContext.addStock(this.amount);
                if (gameContext.state.values[91] != 0) break;
                gameContext.showNotice(118);
                gameContext.state.values[91] = 1;
                break;
            }
            case 9: {
                Fixture fixture = gameContext.effects[args[0]];
                fixture.worth += this.amount;
                // Worth and base HP (type 25) are capped at 1,000,000,000 and show no notice. The
                // cap is below Integer.MAX_VALUE (2,147,483,647), so adding up to 1,147,483,647 to
                // a capped value cannot overflow.
                if (fixture.worth > 1000000000) {
                    fixture.worth = 1000000000;
                }
                break;
            }
            case 10: {
                Fixture fixture2 = gameContext.effects[args[0]];
                // Types 10 to 23 raise a field of a fixture in gameContext.effects, each capped at
                // 999.
                fixture2.posX += this.amount;
                if (fixture2.posX > 999) {
                    fixture2.posX = 999;
                }
                if (gameContext.state.values[92] != 0) break;
                gameContext.showNotice(119);
                gameContext.state.values[92] = 1;
                break;
            }
            case 11: {
                Fixture fixture3 = gameContext.effects[args[0]];
                fixture3.posY += this.amount;
                if (fixture3.posY > 999) {
                    fixture3.posY = 999;
                }
                if (gameContext.state.values[93] != 0) break;
                gameContext.showNotice(120);
                gameContext.state.values[93] = 1;
                break;
            }
            case 12: {
                Fixture fixture4 = gameContext.effects[args[0]];
                fixture4.width += this.amount;
                if (fixture4.width > 999) {
                    fixture4.width = 999;
                }
                if (gameContext.state.values[94] != 0) break;
                gameContext.showNotice(121);
                gameContext.state.values[94] = 1;
                break;
            }
            case 13: {
                Fixture fixture5 = gameContext.effects[args[0]];
                fixture5.height += this.amount;
                if (fixture5.height > 999) {
                    fixture5.height = 999;
                }
                if (gameContext.state.values[95] != 0) break;
                gameContext.showNotice(122);
                gameContext.state.values[95] = 1;
                break;
            }
            case 14: {
                Fixture fixture6 = gameContext.effects[args[0]];
                fixture6.depth += this.amount;
                if (fixture6.depth > 999) {
                    fixture6.depth = 999;
                }
                if (gameContext.state.values[96] != 0) break;
                gameContext.showNotice(123);
                gameContext.state.values[96] = 1;
                break;
            }
            case 15: {
                Fixture fixture7 = gameContext.effects[args[0]];
                fixture7.layer += this.amount;
                if (fixture7.layer > 999) {
                    fixture7.layer = 999;
                }
                if (gameContext.state.values[97] != 0) break;
                gameContext.showNotice(124);
                gameContext.state.values[97] = 1;
                break;
            }
            case 16: {
                Fixture fixture8 = gameContext.effects[args[0]];
                // Types 16 to 23 use slotFlags index type minus 16, so type 23 changes
                // slotFlags[7].
                fixture8.slotFlags[0] = fixture8.slotFlags[0] + this.amount;
                if (fixture8.slotFlags[0] > 999) {
                    fixture8.slotFlags[0] = 999;
                }
                if (gameContext.state.values[98] != 0) break;
                gameContext.showNotice(125);
                gameContext.state.values[98] = 1;
                break;
            }
            case 17: {
                Fixture fixture9 = gameContext.effects[args[0]];
                fixture9.slotFlags[1] = fixture9.slotFlags[1] + this.amount;
                if (fixture9.slotFlags[1] > 999) {
                    fixture9.slotFlags[1] = 999;
                }
                if (gameContext.state.values[99] != 0) break;
                gameContext.showNotice(126);
                gameContext.state.values[99] = 1;
                break;
            }
            case 18: {
                Fixture fixture10 = gameContext.effects[args[0]];
                fixture10.slotFlags[2] = fixture10.slotFlags[2] + this.amount;
                if (fixture10.slotFlags[2] > 999) {
                    fixture10.slotFlags[2] = 999;
                }
                if (gameContext.state.values[100] != 0) break;
                gameContext.showNotice(127);
                gameContext.state.values[100] = 1;
                break;
            }
            case 19: {
                Fixture fixture11 = gameContext.effects[args[0]];
                fixture11.slotFlags[3] = fixture11.slotFlags[3] + this.amount;
                if (fixture11.slotFlags[3] > 999) {
                    fixture11.slotFlags[3] = 999;
                }
                if (gameContext.state.values[101] != 0) break;
                gameContext.showNotice(128);
                gameContext.state.values[101] = 1;
                break;
            }
            case 20: {
                Fixture fixture12 = gameContext.effects[args[0]];
                fixture12.slotFlags[4] = fixture12.slotFlags[4] + this.amount;
                if (fixture12.slotFlags[4] > 999) {
                    fixture12.slotFlags[4] = 999;
                }
                if (gameContext.state.values[102] != 0) break;
                gameContext.showNotice(129);
                gameContext.state.values[102] = 1;
                break;
            }
            case 21: {
                Fixture fixture13 = gameContext.effects[args[0]];
                fixture13.slotFlags[5] = fixture13.slotFlags[5] + this.amount;
                if (fixture13.slotFlags[5] > 999) {
                    fixture13.slotFlags[5] = 999;
                }
                if (gameContext.state.values[103] != 0) break;
                gameContext.showNotice(130);
                gameContext.state.values[103] = 1;
                break;
            }
            case 22: {
                Fixture fixture14 = gameContext.effects[args[0]];
                fixture14.slotFlags[6] = fixture14.slotFlags[6] + this.amount;
                if (fixture14.slotFlags[6] > 999) {
                    fixture14.slotFlags[6] = 999;
                }
                if (gameContext.state.values[104] != 0) break;
                gameContext.showNotice(131);
                gameContext.state.values[104] = 1;
                break;
            }
            case 23: {
                Fixture fixture15 = gameContext.effects[args[0]];
                fixture15.slotFlags[7] = fixture15.slotFlags[7] + this.amount;
                if (fixture15.slotFlags[7] > 999) {
                    fixture15.slotFlags[7] = 999;
                }
                if (gameContext.state.values[105] != 0) break;
                gameContext.showNotice(132);
                gameContext.state.values[105] = 1;
                break;
            }
            case 24: {
                // Type 24 ignores args. It shows a fixed message, spends 100 coins and refreshes
                // the barracks.
                gameContext.showMessage("\u6e05\u6d01\u5ea6\u5df2\u8fbe\u5230100%");
                gameContext.spendCoins(100);
                gameContext.updateBarracks();
                if (gameContext.state.values[106] != 0) break;
                gameContext.showNotice(133);
                gameContext.state.values[106] = 1;
                break;
            }
            case 25: {
                Player player = gameContext.enemies[args[0]];
                // Types 25 to 39 raise a field of an enemy in gameContext.enemies. Only base HP
                // uses the larger cap.
                player.baseHp += this.amount;
                if (player.baseHp > 1000000000) {
                    player.baseHp = 1000000000;
                }
                break;
            }
            case 26: {
                Player player2 = gameContext.enemies[args[0]];
                player2.baseCrit += this.amount;
                if (player2.baseCrit > 999) {
                    player2.baseCrit = 999;
                }
                if (gameContext.state.values[107] != 0) break;
                gameContext.showNotice(134);
                gameContext.state.values[107] = 1;
                break;
            }
            case 27: {
                Player player3 = gameContext.enemies[args[0]];
                player3.baseSpeed += this.amount;
                if (player3.baseSpeed > 999) {
                    player3.baseSpeed = 999;
                }
                if (gameContext.state.values[108] != 0) break;
                gameContext.showNotice(135);
                gameContext.state.values[108] = 1;
                break;
            }
            case 28: {
                Player player4 = gameContext.enemies[args[0]];
                player4.bonusAttack += this.amount;
                if (player4.bonusAttack > 999) {
                    player4.bonusAttack = 999;
                }
                if (gameContext.state.values[109] != 0) break;
                gameContext.showNotice(136);
                gameContext.state.values[109] = 1;
                break;
            }
            case 29: {
                Player player5 = gameContext.enemies[args[0]];
                player5.bonusDefense += this.amount;
                if (player5.bonusDefense > 999) {
                    player5.bonusDefense = 999;
                }
                if (gameContext.state.values[110] != 0) break;
                gameContext.showNotice(137);
                gameContext.state.values[110] = 1;
                break;
            }
            case 30: {
                Player player6 = gameContext.enemies[args[0]];
                player6.bonusMagic += this.amount;
                if (player6.bonusMagic > 999) {
                    player6.bonusMagic = 999;
                }
                if (gameContext.state.values[111] != 0) break;
                gameContext.showNotice(138);
                gameContext.state.values[111] = 1;
                break;
            }
            case 31: {
                Player player7 = gameContext.enemies[args[0]];
                player7.bonusLuck += this.amount;
                if (player7.bonusLuck > 999) {
                    player7.bonusLuck = 999;
                }
                if (gameContext.state.values[112] != 0) break;
                gameContext.showNotice(139);
                gameContext.state.values[112] = 1;
                break;
            }
            case 32: {
                Player player8 = gameContext.enemies[args[0]];
                // Types 32 to 39 use itemBonus index type minus 32, so type 39 changes
                // itemBonus[7].
                player8.itemBonus[0] += this.amount;
                if (player8.itemBonus[0] > 999) {
                    player8.itemBonus[0] = 999;
                }
                if (gameContext.state.values[113] != 0) break;
                gameContext.showNotice(140);
                gameContext.state.values[113] = 1;
                break;
            }
            case 33: {
                Player player9 = gameContext.enemies[args[0]];
                player9.itemBonus[1] += this.amount;
                if (player9.itemBonus[1] > 999) {
                    player9.itemBonus[1] = 999;
                }
                if (gameContext.state.values[114] != 0) break;
                gameContext.showNotice(141);
                gameContext.state.values[114] = 1;
                break;
            }
            case 34: {
                Player player10 = gameContext.enemies[args[0]];
                player10.itemBonus[2] += this.amount;
                if (player10.itemBonus[2] > 999) {
                    player10.itemBonus[2] = 999;
                }
                if (gameContext.state.values[115] != 0) break;
                gameContext.showNotice(142);
                gameContext.state.values[115] = 1;
                break;
            }
            case 35: {
                Player player11 = gameContext.enemies[args[0]];
                player11.itemBonus[3] += this.amount;
                if (player11.itemBonus[3] > 999) {
                    player11.itemBonus[3] = 999;
                }
                if (gameContext.state.values[116] != 0) break;
                gameContext.showNotice(143);
                gameContext.state.values[116] = 1;
                break;
            }
            case 36: {
                Player player12 = gameContext.enemies[args[0]];
                player12.itemBonus[4] += this.amount;
                if (player12.itemBonus[4] > 999) {
                    player12.itemBonus[4] = 999;
                }
                if (gameContext.state.values[117] != 0) break;
                gameContext.showNotice(144);
                gameContext.state.values[117] = 1;
                break;
            }
            case 37: {
                Player player13 = gameContext.enemies[args[0]];
                player13.itemBonus[5] += this.amount;
                if (player13.itemBonus[5] > 999) {
                    player13.itemBonus[5] = 999;
                }
                if (gameContext.state.values[118] != 0) break;
                gameContext.showNotice(145);
                gameContext.state.values[118] = 1;
                break;
            }
            case 38: {
                Player player14 = gameContext.enemies[args[0]];
                player14.itemBonus[6] += this.amount;
                if (player14.itemBonus[6] > 999) {
                    player14.itemBonus[6] = 999;
                }
                if (gameContext.state.values[119] != 0) break;
                gameContext.showNotice(146);
                gameContext.state.values[119] = 1;
                break;
            }
            case 39: {
                Player player15 = gameContext.enemies[args[0]];
                player15.itemBonus[7] += this.amount;
                if (player15.itemBonus[7] > 999) {
                    player15.itemBonus[7] = 999;
                }
                if (gameContext.state.values[120] != 0) break;
                gameContext.showNotice(147);
                gameContext.state.values[120] = 1;
                break;
            }
            case 40: {
                // Takes the index after values[5], wrapping; adding the length keeps the result
                // non-negative. With 5 levels, values[5] = 4 gives (4 + 1 + 5) % 5 = 0, and
                // values[5] = -1 gives (-1 + 1 + 5) % 5 = 0.
                int resetIdx = (gameContext.state.values[5] + 1 + gameContext.economyByMonth.length) % gameContext.economyByMonth.length;
                gameContext.resetLevel(resetIdx);
                if (gameContext.state.values[121] != 0) break;
                gameContext.showNotice(148);
                gameContext.state.values[121] = 1;
                break;
            }
            case 41: {
                // Same wrap as type 40, over baseTiers.
                int resetIdx2 = (gameContext.state.values[5] + 1 + gameContext.weatherByMonth.length) % gameContext.weatherByMonth.length;
                gameContext.resetTier(resetIdx2);
                if (gameContext.state.values[122] != 0) break;
                gameContext.showNotice(149);
                gameContext.state.values[122] = 1;
                break;
            }
            case 42: {
                gameContext.addBarracks(this.amount);
                if (gameContext.state.values[123] != 0) break;
                gameContext.showNotice(150);
                gameContext.state.values[123] = 1;
                break;
            }
            case 43: {
                gameContext.addCareers(this.amount);
                if (gameContext.state.values[124] != 0) break;
                gameContext.showNotice(151);
                gameContext.state.values[124] = 1;
                break;
            }
        }
        // The effect's own sound notice plays after every type, including types with no case.
        if (this.soundId >= 0) {
            gameContext.showNotice(this.soundId);
        }
    }

    public final void decrementStack() {
        // The stack never goes below 0.
        --this.stack;
        if (this.stack < 0) {
            this.stack = 0;
        }
    }

    public final void gain(int count) {
        this.stack += count;
        // The effect's message fills the template's <0> slot.
        String msg = kairo.android.text.TextFormat.format("\u5f97\u5230\u4e86<co=000080><0></co> !", this.message);
        // The stack grows even when the message is already listed; only the duplicate text is
        // skipped.
        if (!gameContext.containsEntry(msg)) {
            gameContext.addMessage(msg, this.id);
        }
    }

    public final void trigger() {
        // One-shot: window 48 opens only while triggered is false. The flag is saved, so it stays
        // set after loading.
        if (!this.triggered) {
            this.triggered = true;
            gameContext.createWindowAt(48, null, new int[]{this.id});
        }
    }
}
