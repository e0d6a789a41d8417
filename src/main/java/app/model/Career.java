/*
 * Holds one career record built from a tab-separated data row: its texts, icon, combat stats,
 * bonuses, level requirement and a list of effect ids. The row constructor reads columns 0 to 23
 * in a fixed order. Prices, the usage counters and tradable are left at their defaults for other
 * code to fill.
 */
package app.model;

import kairo.android.util.Texts;

public final class Career extends Entity {
	public String title;
	public String description;
	public int iconIndex;
	public boolean tradable = true;
	public int attack;
	public int defense;
	public int speed;
	public int luck;
	public int magic;
	public int weight;
	private int rarity;
	public int usableBy;
	public int category;
	public int level;
	public int durability;
	private int requiredLevel;
	public boolean stackable;
	private int bonusAttack;
	private int bonusDefense;
	public int bonusHp;
	public int bonusMp;
	public int[] effectIds;
	public int effectValue;
	public int effectTime;
	public int sellPrice;
	public int buyPrice;
	/** Characters that ever took this career, and those holding it now (Profile.assignCareer). */
	public int usageCount;
	public int activeUses;
	
	public Career() {
	}
	
	/**
	 * Any non-numeric column makes Integer.parseInt throw NumberFormatException, so one bad cell
	 * aborts the whole record.
	 */
	public Career(String s) {
		String[] ss = Texts.split(s, "\t", true);
		id = Integer.parseInt(ss[0]);
		title = ss[1];
		description = ss[2];
		iconIndex = Integer.parseInt(ss[3]);
		attack = Integer.parseInt(ss[4]);
		defense = Integer.parseInt(ss[5]);
		speed = Integer.parseInt(ss[6]);
		luck = Integer.parseInt(ss[7]);
		magic = Integer.parseInt(ss[8]);
		weight = Integer.parseInt(ss[9]);
		rarity = Integer.parseInt(ss[10]);
		usableBy = Integer.parseInt(ss[11]);
		category = Integer.parseInt(ss[12]);
		level = Integer.parseInt(ss[13]);
		durability = Integer.parseInt(ss[14]);
		requiredLevel = Integer.parseInt(ss[15]);
		// Only the value 1 counts as stackable; 0, 2 or -1 all give false.
		stackable = Integer.parseInt(ss[16]) == 1;
		bonusAttack = Integer.parseInt(ss[17]);
		bonusDefense = Integer.parseInt(ss[18]);
		bonusHp = Integer.parseInt(ss[19]);
		bonusMp = Integer.parseInt(ss[20]);
		// Column 21 holds the effect ids as a comma list, so "3,7" gives effectIds {3, 7}.
		String[] ssx = Texts.split(ss[21], ",", true);
		effectIds = new int[ssx.length];
		for (int i = 0; i < ssx.length; i++) {
			effectIds[i] = Integer.parseInt(ssx[i]);
		}
		effectValue = Integer.parseInt(ss[22]);
		effectTime = Integer.parseInt(ss[23]);
	}
}
