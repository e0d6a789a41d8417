/*
 * Holds one fixture record: definition fields parsed from a tab-separated text line, plus runtime
 * state (use counts, position, size, per-slot flags and counters) saved and restored in binary.
 * read and write share one field order and width per field, so a change to one needs the same
 * change to the other. draw renders the part chosen by spriteId and skin, then adds an overlay for
 * a few kinds. countAvailable and countUsable count game products whose column for slotLayer is
 * set. The shared game from Entity is fetched in initDefaults if still unset, and the drawing,
 * counting and window methods all go through it.
 */
package app.model;

import app.game.GameState;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import kairo.android.ui.SpritePart;
import kairo.android.ui.Graphics;

public final class Fixture extends Entity {

    /**
     * symbolIndex holds indexes into this array, read through symbolAt, and its length sizes
     * symbolIndex, symbolCounts, itemIds and usedCounts in initDefaults.
     */
    private static final String[] symbols = {"×", "△", "  ", "○", "◎"};
    public static final String[] labels = {"店内前面", "墙边", "窗边", "店内后面", "店内中间"};
    /**
     * Each step along a row adds 6 to the first value and 3 to the second; each next row starts 6
     * lower and 3 higher.
     */
    private static final int[][][] slotTable = {
            {{30, 0}, {36, 3}, {42, 6}, {48, 9}, {54, 12}, {60, 15}},
            {{24, 3}, {30, 6}, {36, 9}, {42, 12}, {48, 15}, {54, 18}},
            {{18, 6}, {24, 9}, {30, 12}, {36, 15}, {42, 18}, {48, 21}},
            {{12, 9}, {18, 12}, {24, 15}, {30, 18}, {36, 21}, {42, 24}},
            {{6, 12}, {12, 15}, {18, 18}, {24, 21}, {30, 24}, {36, 27}},
            {{0, 15}, {6, 18}, {12, 21}, {18, 24}, {24, 27}, {30, 30}}
    };
    public static final int[][][] positionsA = {{{24, 15}, {36, 21}}, {{6, 24}, {18, 30}}};
    public static final int[][][] offsetsA = {{{-24, 12}, {-24, 12}}, {{-24, 12}, {-24, 12}}};
    public static final int[][][] positionsB = {{{24, 15}, {36, 21}, {48, 3}, {60, 9}},
            {{6, 24}, {18, 30}, {30, 12}, {42, 18}}};
    public static final int[][][] offsetsB = {
            {{-24, 12}, {-24, 12}, {24, -12}, {24, -12}},
            {{-24, 12}, {-24, 12}, {24, -12}, {24, -12}}};
    public static final int[][][] positionsC = {{{24, 15}}, {{6, 24}}};
    public static final int[][][] offsetsC = {{{-24, 12}}, {{-24, 12}}};
    public static final int[][][] positionsD = {{{18, 18}}, {{6, 24}}};
    public static final int[][][] offsetsD = {{{-24, 12}}, {{-24, 12}}};
    public static final int[][][] positionsE = {{{6, 12}}, {{-6, 18}}};
    public static final int[][][] offsetsE = {{{-24, 12}}, {{-24, 12}}};
    public static final int[][][] positionsF = {{{42, 6}, {54, 12}}, {{26, 14}, {38, 18}}};
    public static final int[][] offsetsF = {{24, -12}, {24, -12}};
    public static final int[][][] positionsG = {{{-6, 0}, {24, 15}}, {{-24, 9}, {6, 24}}};
    public static final int[][][] offsetsG = {{{-24, 12}, {-24, 12}}, {{-24, 12}, {-24, 12}}};
    public static final int[][] cellsA = {{54, 12}, {42, 18}};
    public static final int[][] cellsB = {{42, 18}};
    public static final int[][] cellsC = {{54, 12}};
    public static final int[][] cellsD = {{24, 12}, {24, 12}};
    public static final int[][] cellsE = {{54, 24}};
    public static final int[][] cellsF = {{24, 12}};
    public static final int[][] cellsG = {{36, 9}, {24, 18}};
    public static final int[] cellSizeDefault = {42, 18};
    public static final String[] typeNames = {"货架", "挂衣架", "手推车", "陈列橱窗"};
    public static final int[] spriteIdsA = {22, 23};
    public static final int[] spriteIdsB = {20, 21};
    public static final int[] spriteIdsC = {24, 25};
    public static final int[] spriteIdsD = {34, 35};
    public static final int[] spriteIdsE = {26, 27};
    public static final int[] spriteIdsF = {28, 29};
    public static final int[] spriteIdsG = {30, 31};
    /**
     * Changed only through incrementUse and decrementUse, which return the new value, and saved by
     * write; nothing bounds it, so it can go negative.
     */
    public int useCount;
    public int variant;
    public int posX;
    public int posY;
    public int width;
    public int height;
    public int depth;
    public int layer;
    /**
     * Window ids per slot, parsed from the third comma list; markUsed passes one to queueWindow on
     * the first use of its slot. read leaves it alone, so it keeps its parsed length of five.
     */
    private int[] itemIds;
    /**
     * Per-slot use counts: five zeros at construction, replaced with the saved length by read, and
     * checked by markUsed to decide whether a window is queued.
     */
    private int[] usedCounts;
    public int[] stats;
    /**
     * Each entry must be 0 to 4 for symbolAt to index symbols.
     */
    public int[] symbolIndex;
    public int[] symbolCounts;
    /**
     * Eight zeros at construction; read replaces it with whatever length was saved.
     */
    public int[] slotFlags;
    public int kind;
    public int behavior;
    public String title;
    public int skin;
    public int spriteId;
    public boolean visible;
    public String label;
    public int price;
    public int level;
    public int rarity;
    public boolean locked;
    public int mode;
    public int cost;
    public int slotLayer;
    public int capacity;
    public int minX;
    public int minY;
    public int maxX;
    public int maxY;
    public int rotation;
    public int durability;
    public int wear;
    public int worth;
    public int queueLimit;
    /**
     * Passed to game.releaseMenu by release; it is parsed from the text line but not saved by
     * write.
     */
    private int targetMenu;
    public int maxSlots;
    public int rentPrice;
    public int dailyFee;
    public int repairCost;
    public int refreshTime;
    public int bonusA;
    public int bonusB;
    public int bonusC;
    public int yieldMax;
    public int ownerId;
    public boolean active;
    public int score;
    public int bonus;
    public int unlockLevel;
    public int[] extraValues;

    /**
     * Leaves kind at Integer.MAX_VALUE and spriteId and skin at 0, so draw shows part 0 with no
     * overlay.
     */
    public Fixture() {
        slotFlags = new int[8];
        initDefaults();
    }

    /**
     * Columns come in a fixed order: 23 scalar fields, 8 stats, three comma lists, then 16 more
     * fields, 50 in all. Fewer columns throw ArrayIndexOutOfBoundsException and a non-number
     * throws NumberFormatException.
     */
    public Fixture(String line) {
        slotFlags = new int[8];
        // initDefaults must run before parsing, because it allocates stats and the three arrays
        // the comma lists are written into.
        initDefaults();
        String[] parts = kairo.android.util.Texts.split(line, "\t", true);
        int index = 0;
        kind = Integer.parseInt(parts[index++]);
        behavior = Integer.parseInt(parts[index++]);
        title = parts[index++];
        skin = Integer.parseInt(parts[index++]);
        spriteId = Integer.parseInt(parts[index++]);
        // Flag columns count as true only for exactly 1; 0, 2 or -1 all give false.
        visible = Integer.parseInt(parts[index++]) == 1;
        label = parts[index++];
        price = Integer.parseInt(parts[index++]);
        level = Integer.parseInt(parts[index++]);
        rarity = Integer.parseInt(parts[index++]);
        locked = Integer.parseInt(parts[index++]) == 1;
        mode = Integer.parseInt(parts[index++]);
        cost = Integer.parseInt(parts[index++]);
        slotLayer = Integer.parseInt(parts[index++]);
        capacity = Integer.parseInt(parts[index++]);
        minX = Integer.parseInt(parts[index++]);
        minY = Integer.parseInt(parts[index++]);
        maxX = Integer.parseInt(parts[index++]);
        maxY = Integer.parseInt(parts[index++]);
        rotation = Integer.parseInt(parts[index++]);
        durability = Integer.parseInt(parts[index++]);
        wear = Integer.parseInt(parts[index++]);
        worth = Integer.parseInt(parts[index++]);
        stats[0] = Integer.parseInt(parts[index++]);
        stats[1] = Integer.parseInt(parts[index++]);
        stats[2] = Integer.parseInt(parts[index++]);
        stats[3] = Integer.parseInt(parts[index++]);
        stats[4] = Integer.parseInt(parts[index++]);
        stats[5] = Integer.parseInt(parts[index++]);
        stats[6] = Integer.parseInt(parts[index++]);
        stats[7] = Integer.parseInt(parts[index++]);
        String csv = parts[index++];
        // Each comma list must hold at least five entries, one per symbol; entries past the fifth
        // are ignored, and the list is split again on every pass.
        for (int i = 0; i < symbolIndex.length; i++) {
            symbolIndex[i] = Integer.parseInt(kairo.android.util.Texts.split(csv, ",", true)[i]);
        }
        csv = parts[index++];
        for (int i = 0; i < symbolCounts.length; i++) {
            symbolCounts[i] = Integer.parseInt(kairo.android.util.Texts.split(csv, ",", true)[i]);
        }
        csv = parts[index++];
        for (int i = 0; i < itemIds.length; i++) {
            itemIds[i] = Integer.parseInt(kairo.android.util.Texts.split(csv, ",", true)[i]);
        }
        queueLimit = Integer.parseInt(parts[index++]);
        targetMenu = Integer.parseInt(parts[index++]);
        int slots = Integer.parseInt(parts[index++]);
        // -1 in the data becomes Integer.MAX_VALUE; any other value is kept as given.
        maxSlots = slots == -1 ? Integer.MAX_VALUE : slots;
        rentPrice = Integer.parseInt(parts[index++]);
        dailyFee = Integer.parseInt(parts[index++]);
        repairCost = Integer.parseInt(parts[index++]);
        refreshTime = Integer.parseInt(parts[index++]);
        bonusA = Integer.parseInt(parts[index++]);
        bonusB = Integer.parseInt(parts[index++]);
        bonusC = Integer.parseInt(parts[index++]);
        yieldMax = Integer.parseInt(parts[index++]);
        ownerId = Integer.parseInt(parts[index++]);
        active = Integer.parseInt(parts[index++]) == 1;
        score = Integer.parseInt(parts[index++]);
        bonus = Integer.parseInt(parts[index++]);
        unlockLevel = Integer.parseInt(parts[index++]);
        // Columns after the 50 fixed ones become extraValues, e.g. 52 columns give two; with
        // exactly 50, extraValues stays null.
        int remaining = parts.length - index;
        if (remaining > 0) {
            extraValues = new int[remaining];
            for (int i = 0; i < remaining; i++) {
                extraValues[i] = Integer.parseInt(parts[index++]);
            }
        }
    }

    /**
     * The shared game is set only if nothing has set it yet. kind starts at
     * Integer.MAX_VALUE, which matches none of the kinds draw checks; the line constructor
     * overwrites it.
     */
    private void initDefaults() {
        if (game == null) {
            game = GameState.getInstance();
        }
        kind = Integer.MAX_VALUE;
        title = "";
        locked = false;
        stats = new int[8];
        symbolIndex = new int[symbols.length];
        symbolCounts = new int[symbols.length];
        itemIds = new int[symbols.length];
        usedCounts = new int[symbols.length];
    }

    /**
     * Only mode 0 counts; any other mode returns 0. slotLayer 0 to 3 picks which of extraB to
     * extraE must differ from -1, and any other layer counts nothing. onlyExhausted keeps only
     * products with actionCount 0 or less, so countAvailable(true) + countUsable() equals
     * countAvailable(false): with three matching products at actionCount 0, 2 and -1 these give 2,
     * 1 and 3.
     */
    public final int countAvailable(boolean onlyExhausted) {
        int count = 0;
        if (mode == 0) {
            for (int i = 0; i < game.products.length; i++) {
                Product product = game.products[i];
                if (!onlyExhausted || product.actionCount <= 0) {
                    if (slotLayer == 0) {
                        if (product.extraB != -1 && product.available) {
                            count++;
                        }
                    } else if (slotLayer == 1) {
                        if (product.extraC != -1 && product.available) {
                            count++;
                        }
                    } else if (slotLayer == 2) {
                        if (product.extraD != -1 && product.available) {
                            count++;
                        }
                    } else if (slotLayer == 3) {
                        if (product.extraE != -1 && product.available) {
                            count++;
                        }
                    }
                }
            }
        }
        return count;
    }

    /**
     * Only the first use of a slot calls queueWindow; later uses just count. slot must be
     * within both usedCounts and itemIds, and after read, usedCounts takes its length from the
     * stream.
     */
    public final void markUsed(int slot) {
        if (usedCounts[slot] == 0) {
            game.queueWindow(itemIds[slot], title, null);
        }
        usedCounts[slot]++;
    }

    /**
     * Restores only the runtime state that write saves, in the same order and widths, including
     * Entity's flags; the definition fields keep whatever the constructor set.
     */
    public final void read(InputStream in) {
        kind = kairo.android.util.StreamUtil.readInt(in);
        flags = kairo.android.util.StreamUtil.readInt(in);
        visible = kairo.android.util.StreamUtil.readBoolean(in);
        useCount = kairo.android.util.StreamUtil.readInt(in);
        variant = kairo.android.util.StreamUtil.readInt(in);
        // Position and size are stored as 16-bit values.
        posX = kairo.android.util.StreamUtil.readShort(in);
        posY = kairo.android.util.StreamUtil.readShort(in);
        width = kairo.android.util.StreamUtil.readShort(in);
        height = kairo.android.util.StreamUtil.readShort(in);
        depth = kairo.android.util.StreamUtil.readShort(in);
        layer = kairo.android.util.StreamUtil.readShort(in);
        // Lengths come as a signed byte: a saved length above 127 reads back negative and new
        // int[len] throws NegativeArraySizeException.
        byte len = kairo.android.util.StreamUtil.readByte(in);
        slotFlags = new int[len];
        for (int i = 0; i < len; i++) {
            slotFlags[i] = kairo.android.util.StreamUtil.readShort(in);
        }
        len = kairo.android.util.StreamUtil.readByte(in);
        usedCounts = new int[len];
        for (int i = 0; i < len; i++) {
            usedCounts[i] = kairo.android.util.StreamUtil.readShort(in);
        }
    }

    public final void write(OutputStream out) throws IOException {
        kairo.android.util.StreamUtil.writeInt(out, kind);
        kairo.android.util.StreamUtil.writeInt(out, flags);
        kairo.android.util.StreamUtil.writeBoolean(out, visible);
        kairo.android.util.StreamUtil.writeInt(out, useCount);
        kairo.android.util.StreamUtil.writeInt(out, variant);
        // The short cast keeps the low 16 bits, so a value such as 40000 reads back as -25536;
        // positions, sizes, flags and counts must stay within -32768 to 32767.
        kairo.android.util.StreamUtil.writeShort(out, (short) posX);
        kairo.android.util.StreamUtil.writeShort(out, (short) posY);
        kairo.android.util.StreamUtil.writeShort(out, (short) width);
        kairo.android.util.StreamUtil.writeShort(out, (short) height);
        kairo.android.util.StreamUtil.writeShort(out, (short) depth);
        kairo.android.util.StreamUtil.writeShort(out, (short) layer);
        // The byte cast must match readByte in read; as noted there, lengths above 127 do not
        // survive the round trip.
        kairo.android.util.StreamUtil.writeByte(out, (byte) slotFlags.length);
        for (int i = 0; i < slotFlags.length; i++) {
            kairo.android.util.StreamUtil.writeShort(out, (short) slotFlags[i]);
        }
        kairo.android.util.StreamUtil.writeByte(out, (byte) usedCounts.length);
        for (int i = 0; i < usedCounts.length; i++) {
            kairo.android.util.StreamUtil.writeShort(out, (short) usedCounts[i]);
        }
    }

    /**
     * Draws the base part first, then any kind-specific overlay on top of it at the same x and y.
     */
    public final void draw(Graphics graphics, int x, int y) {
        // kind 25 is drawn clipped to a narrow column
        if (kind == 25) {
            SpritePart.setClip(x, 0, 52, 240);
        }
        GameState.drawPart(graphics, x, y, game.fixtureSprite.parts[spriteId],
                game.fixtureSprite.images[skin], 0);
        // Clearing right after the base part keeps the clip from cutting off the overlays and any
        // later drawing.
        if (kind == 25) {
            SpritePart.clearClip();
        }
        // Kinds 39, 53, 55, 51 and 69 each add one overlay part; kind 39 takes its part id from
        // spriteIdsF[0].
        if (kind == 39) {
            game.fixtureSprite.parts[spriteIdsF[0]].draw(graphics, x, y, game.fixtureSprite.images, 0);
        }
        if (kind == 53) {
            game.fixtureSprite.parts[36].draw(graphics, x, y, game.fixtureSprite.images, 0, 0);
        }
        if (kind == 55) {
            game.fixtureSprite.parts[53].draw(graphics, x, y, game.fixtureSprite.images, 0, 0);
        }
        if (kind == 51) {
            game.fixtureSprite.parts[37].draw(graphics, x, y, game.fixtureSprite.images, 0, 0);
        }
        if (kind == 69) {
            game.fixtureSprite.parts[57].draw(graphics, x, y, game.fixtureSprite.images, 0);
        }
    }

    /**
     * Frames of the same part that draw uses for the base sprite.
     */
    public final int[] getSpriteFrames() {
        return game.fixtureSprite.parts[spriteId].getFrames();
    }

    /**
     * Pre-increment, so the returned value already includes this use: a count of 0 becomes 1 and 1
     * is returned.
     */
    public final int incrementUse() {
        return ++useCount;
    }

    /**
     * symbolIndex[index] picks an entry of symbols; a value outside 0 to 4 throws
     * ArrayIndexOutOfBoundsException.
     */
    public final String symbolAt(int index) {
        return symbols[symbolIndex[index]];
    }

    public final int decrementUse() {
        return --useCount;
    }

    /**
     * Releases targetMenu on the game before calling Entity's setFlag.
     */
    public final void release() {
        game.releaseMenu(targetMenu);
        setFlag();
    }

    /**
     * Same filter as countAvailable(false), restricted to products whose actionCount is above 0.
     */
    public final int countUsable() {
        int count = 0;
        if (mode == 0) {
            for (int i = 0; i < game.products.length; i++) {
                Product product = game.products[i];
                if (slotLayer == 0) {
                    if (product.extraB != -1 && product.available && product.actionCount > 0) {
                        count++;
                    }
                } else if (slotLayer == 1) {
                    if (product.extraC != -1 && product.available && product.actionCount > 0) {
                        count++;
                    }
                } else if (slotLayer == 2) {
                    if (product.extraD != -1 && product.available && product.actionCount > 0) {
                        count++;
                    }
                } else if (slotLayer == 3) {
                    if (product.extraE != -1 && product.available && product.actionCount > 0) {
                        count++;
                    }
                }
            }
        }
        return count;
    }
}
