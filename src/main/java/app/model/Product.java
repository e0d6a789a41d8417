/*
 * Holds one product: static attributes parsed from a 41-column tab-separated row, plus battle
 * counters, bonuses and best-ever records that change during play. The stat getters add the owning
 * maker's values or optional bonuses to the base stats. addSales accumulates capped totals, feeds
 * experience into the maker and advances the maker one step when a slot threshold is reached. read
 * and write persist the changing part in one fixed field order, and both must stay in step.
 */
package app.model;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import kairo.android.util.StreamUtil;
import kairo.android.util.Texts;

public final class Product extends Entity {
	private static String[] colorNames = {"\u7ea2", "\u7eff", "\u84dd", "\u9ec4\u8272",
		"\u767d", "\u9ed1"};
	public String name;
	public Maker maker;
	public int index;
	public int strength;
	public int agility;
	public int intellect;
	public int vitality;
	public int wisdom;
	public int hp;
	public int maxHp;
	public boolean available;
	public int rarity;
	private int rawAttack;
	private int rawDefense;
	private int attackStat;
	private int defenseStat;
	private int magicStat;
	private int luckStat;
	public int rank;
	public int[] statBase;
	public int extraA;
	public int extraB;
	public int extraC;
	public int extraD;
	public int extraE;
	private int maxDamage;
	private int maxCombo;
	private int maxHeal;
	private int maxCrit;
	
	public int actionCount;
	public int hitCount;
	public int totalDamage;
	public int turnDamage;
	private int damageThisBattle;
	public int baseAgility;
	public int baseHit;
	public int baseEvade;
	public int status;
	public int baseHp;
	public int baseCrit;
	public int baseSpeed;
	public int bonusAttack;
	public int bonusDefense;
	public int bonusMagic;
	public int bonusLuck;
	/**
	 * Eight slots each, matching statBase; getTotalStats sums all three arrays index by index.
	 */
	public int[] equipBonus = new int[8];
	public int[] itemBonus = new int[8];
	public int moveCount;
	public int targetId;
	private int hitBonus;
	public int potential;
	public int extraF;
	public int extraG;
	public boolean friendly;
	public int[] extraList;
	public int expGained;
	
	public Product() {
		// moveCount is set before reset, and reset does not touch it, so a new product starts with
		// one move.
		moveCount = 1;
		reset();
	}
	
	/**
	 * Reads columns 0 to 40. reset runs first so that statBase exists before columns 19 to 26 are
	 * written into it.
	 */
	public Product(String s) {
		moveCount = 1;
		reset();
		String[] ss = Texts.split(s, "\t", true);
		index = Integer.parseInt(ss[0]);
		name = ss[1];
		int makerId = Integer.parseInt(ss[2]);
		// The Entity constructor sets game before this body runs. makerId must be a valid
		// index into stages.
		maker = game.makers[makerId];
		strength = Integer.parseInt(ss[3]);
		agility = Integer.parseInt(ss[4]);
		intellect = Integer.parseInt(ss[5]);
		vitality = Integer.parseInt(ss[6]);
		wisdom = Integer.parseInt(ss[7]);
		hp = Integer.parseInt(ss[8]);
		maxHp = Integer.parseInt(ss[9]);
		available = Integer.parseInt(ss[10]) == 1;
		rarity = Integer.parseInt(ss[11]);
		rawAttack = Integer.parseInt(ss[12]);
		rawDefense = Integer.parseInt(ss[13]);
		attackStat = Integer.parseInt(ss[14]);
		defenseStat = Integer.parseInt(ss[15]);
		magicStat = Integer.parseInt(ss[16]);
		luckStat = Integer.parseInt(ss[17]);
		rank = Integer.parseInt(ss[18]);
		statBase[0] = Integer.parseInt(ss[19]);
		statBase[1] = Integer.parseInt(ss[20]);
		statBase[2] = Integer.parseInt(ss[21]);
		statBase[3] = Integer.parseInt(ss[22]);
		statBase[4] = Integer.parseInt(ss[23]);
		statBase[5] = Integer.parseInt(ss[24]);
		statBase[6] = Integer.parseInt(ss[25]);
		statBase[7] = Integer.parseInt(ss[26]);
		extraA = Integer.parseInt(ss[27]);
		extraB = Integer.parseInt(ss[28]);
		extraC = Integer.parseInt(ss[29]);
		extraD = Integer.parseInt(ss[30]);
		extraE = Integer.parseInt(ss[31]);
		targetId = Integer.parseInt(ss[32]);
		hitBonus = Integer.parseInt(ss[33]);
		extraF = Integer.parseInt(ss[34]);
		extraG = Integer.parseInt(ss[35]);
		friendly = Integer.parseInt(ss[36]) == 1;
		
		// Columns 37 to 40 fill the four extraList slots in order.
		extraList = new int[4];
		int ssx = 37;
		for (int i = 0; i < extraList.length; i++) {
			extraList[i] = Integer.parseInt(ss[ssx++]);
		}
	}
	
	/**
	 * Restores defaults: extras B to E become -1, while counters and records become 0. It
	 * allocates a new statBase but leaves the bonus fields, equipBonus, itemBonus, moveCount and
	 * index unchanged.
	 */
	private void reset() {
		name = "";
		maker = null;
		hp = 0;
		maxHp = 0;
		available = false;
		rarity = 0;
		rawAttack = 0;
		rawDefense = 0;
		attackStat = 0;
		defenseStat = 0;
		magicStat = 0;
		luckStat = 0;
		rank = 0;
		statBase = new int[8];
		extraA = 0;
		extraB = -1;
		extraC = -1;
		extraD = -1;
		extraE = -1;
		maxDamage = 0;
		maxCombo = 0;
		maxHeal = 0;
		maxCrit = 0;
		actionCount = 0;
		hitCount = 0;
		totalDamage = 0;
		turnDamage = 0;
		damageThisBattle = 0;
		status = 0;
	}
	
	/**
	 * Returns the count after the change, so a count of 2 becomes 3 and 3 is returned.
	 */
	public final int incrementActionCount() {
		return ++actionCount;
	}
	
	/**
	 * There is no lower bound, so the count can go below zero.
	 */
	public final int decrementActionCount() {
		return --actionCount;
	}
	
	/**
	 * With addBonus false only the stored stat is returned. With true the matching bonus is added,
	 * so attackStat 40 and bonusAttack 5 give 45. The defense, magic and luck getters below follow
	 * the same pattern.
	 */
	public final int getAttackTotal(boolean addBonus) {
		int tot = attackStat;
		if (addBonus) {
			tot += bonusAttack;
		}
		return tot;
	}
	
	public final int getDefenseTotal(boolean addBonus) {
		int tot = defenseStat;
		if (addBonus) {
			tot += bonusDefense;
		}
		return tot;
	}
	
	public final int getMagicTotal(boolean addBonus) {
		int tot = magicStat;
		if (addBonus) {
			tot += bonusMagic;
		}
		return tot;
	}
	
	public final int getLuckTotal(boolean addBonus) {
		int tot = luckStat;
		if (addBonus) {
			tot += bonusLuck;
		}
		return tot;
	}

	/**
	 * Keeps the highest value seen. The combo, heal and crit methods below do the same.
	 */
	public final void updateMaxDamage(int dmg) {
		if (dmg > maxDamage) {
			maxDamage = dmg;
		}
	}

	public final void updateMaxCombo(int combo) {
		if (combo > maxCombo) {
			maxCombo = combo;
		}
	}

	public final void updateMaxHeal(int healAmt) {
		if (healAmt > maxHeal) {
			maxHeal = healAmt;
		}
	}

	public final void updateMaxCrit(int dmg) {
		if (dmg > maxCrit) {
			maxCrit = dmg;
		}
	}

	/**
	 * Adds dmg to three running totals and caps each at 2147483646, one below Integer.MAX_VALUE.
	 */
	public final void addSales(int dmg) {
		totalDamage += dmg;
		if (totalDamage >= 2147483646) {
			totalDamage = 2147483646;
		}
		turnDamage += dmg;
		if (turnDamage >= 2147483646) {
			turnDamage = 2147483646;
		}
		damageThisBattle += dmg;
		if (damageThisBattle >= 2147483646) {
			damageThisBattle = 2147483646;
		}
		// The maker's experience only grows while it stays within int range
		if (maker.exp + dmg < 2147483647 && maker.exp + dmg > 0) {
			maker.exp += dmg;
		}
		// If steps remain and exp has reached the threshold of the current step, the maker moves
		// to the next step. For example, step 2 with slots[2] of 500 and exp of 520 activates step
		// 3. Only one step is taken per call.
		if (maker.step < maker.slots.length && maker.exp >= maker.slots[maker.step]) {
			maker.activate(maker.step + 1);
		}
	}
	
	public final void incrementHitCount() {
		hitCount++;
	}

	/**
	 * hitBonus applies only while the current target matches this product's targetId.
	 */
	public final int getHitRate() {
		// Starts from baseHit plus the maker's fourth value, so 80 + 5 gives 85. With a matching
		// campaign and a hitBonus of 10 the result is 95.
		int res = baseHit + 0 + maker.fourth;
		if (game.runningCampaign() == targetId) {
			res += hitBonus;
		}
		return res;
	}

	public final int getEvadeRate() {
		// Base evade plus the maker's fifth value, with no target condition.
		return baseEvade + 0 + maker.fifth;
	}

	public final int getAgilityTotal() {
		// Base agility plus the maker's chance value.
		return baseAgility + 0 + maker.chance;
	}
	
	public final int getCritRate() {
		// Integer division drops fractions: rawAttack 130 gives 130*5/100 = 6, which is then added
		// to baseCrit.
		return rawAttack * 5 / 100 + baseCrit;
	}
	
	public final int getSpeedRate() {
		// Same rule on rawDefense: 130 gives 6, which is added to baseSpeed.
		return rawDefense * 5 / 100 + baseSpeed;
	}
	
	public final int getHpBonusTotal() {
		// Half of hp, rounded down, plus baseHp, so hp 51 contributes 25.
		return hp * 50 / 100 + baseHp;
	}
	
	/**
	 * The maker must not be completed and this product must have status 0.
	 */
	public final boolean isActionReady() {
		return !maker.completed && status == 0;
	}
	
	public final int getRawAttack() {
		return rawAttack;
	}
	
	public final int getRawDefense() {
		return rawDefense;
	}
	
	public final int[] getTotalStats() {
		// Builds a fresh array on each call. All three source arrays need at least eight entries.
		int[] eq = new int[8];
		for (int i = 0; i < eq.length; i++) {
			eq[i] = statBase[i] + itemBonus[i] + equipBonus[i];
		}
		return eq;
	}
	
	public final int getRemainingExp() {
		// Normally returns maxHp - expGained. Once that falls below 5% of maxHp it returns maxHp*5
		// instead, so maxHp 1000 and expGained 980 give 20, which is below 50, and 5000 is
		// returned.
		int res = maxHp - expGained;
		if (res < maxHp * 5 / 100) {
			return maxHp * 5;
		}
		return res;
	}

	public final void resetTurnDamage() {
		turnDamage = 0;
	}

	/**
	 * equipBonus is what the piece showing this outfit adds: its eight fixture stats (all 0 while
	 * no placed piece shows it). Called after the outfit has moved to another piece.
	 */
	public final void update() {
		// Only the first cell holding this product is copied, and the loop stops there.
		equipBonus = new int[8];
		for (int i = 0; i < game.placedCells.size(); i++) {
			app.unit.Cell cell = (app.unit.Cell) game.placedCells.elementAt(i);
			// The match is by object reference, not by index or id.
			if (cell != null && cell.product == this) {
				for (int j = 0; j < equipBonus.length; j++) {
					equipBonus[j] = cell.stat(j);
				}
				return;
			}
		}
	}
	
	public final void read(InputStream is) {
		index = StreamUtil.readShort(is);
		// flags is restored whole, so the bit tested by isFlagSet survives a save.
		flags = StreamUtil.readInt(is);
		available = StreamUtil.readBoolean(is);
		maxHp = StreamUtil.readInt(is);
		friendly = StreamUtil.readBoolean(is);
		maxDamage = StreamUtil.readShort(is);
		maxCombo = StreamUtil.readShort(is);
		maxHeal = StreamUtil.readShort(is);
		maxCrit = StreamUtil.readInt(is);
		hitCount = StreamUtil.readInt(is);
		totalDamage = StreamUtil.readInt(is);
		turnDamage = StreamUtil.readInt(is);
		damageThisBattle = StreamUtil.readInt(is);
		baseAgility = StreamUtil.readInt(is);
		baseHit = StreamUtil.readShort(is);
		baseEvade = StreamUtil.readShort(is);
		status = StreamUtil.readByte(is);
		baseHp = StreamUtil.readInt(is);
		baseCrit = StreamUtil.readShort(is);
		baseSpeed = StreamUtil.readShort(is);
		bonusAttack = StreamUtil.readShort(is);
		bonusDefense = StreamUtil.readShort(is);
		bonusMagic = StreamUtil.readShort(is);
		bonusLuck = StreamUtil.readShort(is);
		// The saved count decides how many itemBonus entries are read, and entries past it keep
		// their current values. The count must not exceed itemBonus.length, which is eight.
		int ssc = StreamUtil.readByte(is);
		for (int i = 0; i < ssc; i++) {
			itemBonus[i] = StreamUtil.readShort(is);
		}
		moveCount = StreamUtil.readByte(is);
	}
	
	/**
	 * Values cast to short or byte are truncated, so a maxDamage of 40000 is stored as -25536.
	 */
	public final void write(OutputStream os) throws IOException {
		StreamUtil.writeShort(os, (short) index);
		StreamUtil.writeInt(os, flags);
		StreamUtil.writeBoolean(os, available);
		StreamUtil.writeInt(os, maxHp);
		StreamUtil.writeBoolean(os, friendly);
		StreamUtil.writeShort(os, (short) maxDamage);
		StreamUtil.writeShort(os, (short) maxCombo);
		StreamUtil.writeShort(os, (short) maxHeal);
		StreamUtil.writeInt(os, maxCrit);
		StreamUtil.writeInt(os, hitCount);
		StreamUtil.writeInt(os, totalDamage);
		StreamUtil.writeInt(os, turnDamage);
		StreamUtil.writeInt(os, damageThisBattle);
		StreamUtil.writeInt(os, baseAgility);
		StreamUtil.writeShort(os, (short) baseHit);
		StreamUtil.writeShort(os, (short) baseEvade);
		StreamUtil.writeByte(os, (byte) status);
		StreamUtil.writeInt(os, baseHp);
		StreamUtil.writeShort(os, (short) baseCrit);
		StreamUtil.writeShort(os, (short) baseSpeed);
		StreamUtil.writeShort(os, (short) bonusAttack);
		StreamUtil.writeShort(os, (short) bonusDefense);
		StreamUtil.writeShort(os, (short) bonusMagic);
		StreamUtil.writeShort(os, (short) bonusLuck);
		// The slot count is written first so that read knows how many shorts follow.
		StreamUtil.writeByte(os, (byte) itemBonus.length);
		for (int i = 0; i < itemBonus.length; i++) {
			StreamUtil.writeShort(os, (short) itemBonus[i]);
		}
		StreamUtil.writeByte(os, (byte) moveCount);
	}
}
