/*
 * Describes one floor type parsed from a 15-column tab-separated row: name, map key, level range,
 * price, rewards, a range, sort order and three bonuses. Static tables of map file names, region
 * names and region type codes are shared by all instances. Only id and enabled are persisted:
 * write stores an int and then a boolean, and read must take them in that same order.
 */
package app.model;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import kairo.android.util.StreamUtil;
import kairo.android.util.Texts;

public final class FloorType extends Entity {
	public static final String[] mapFiles = new String[] {"map_06.map", "map_04_f.map",
		"map_06_f.map", "map_01_f.map", "map_02_f.map", "map_03_f.map",
		"map_05_f.map", "map_08_f.map", "map_09_f.map", "map_10.map",
		"map_07.map"};
	public static final String[] regionNames = new String[] {"活动会场", "无"};
	public static final int[] regionTypes = new int[] {1, 2, 11, 15, 12};
	public String name;
	private String mapKey;
	public boolean enabled;
	public int levelFrom;
	public int levelTo;
	public int price;
	public int rewardGold;
	public int rewardExp;
	public int rangeMin;
	public int rangeMax;
	public int sortOrder;
	/** Daily modifiers that every piece on a floor of this type gets: appeal (13), comfort (5), price (12). */
	public int appealBonus;
	public int comfortBonus;
	public int priceBonus;
	
	public FloorType() {
	}
	
	public FloorType(String s) {
		String[] ss = Texts.split(s, "\t", true);
		id = Integer.parseInt(ss[0]);
		name = ss[1];
		mapKey = ss[2];
		// Only 1 enables the floor type; any other number disables it.
		enabled = Integer.parseInt(ss[3]) == 1;
		levelFrom = Integer.parseInt(ss[4]);
		levelTo = Integer.parseInt(ss[5]);
		price = Integer.parseInt(ss[6]);
		rewardGold = Integer.parseInt(ss[7]);
		rewardExp = Integer.parseInt(ss[8]);
		rangeMin = Integer.parseInt(ss[9]);
		rangeMax = Integer.parseInt(ss[10]);
		sortOrder = Integer.parseInt(ss[11]);
		appealBonus = Integer.parseInt(ss[12]);
		comfortBonus = Integer.parseInt(ss[13]);
		priceBonus = Integer.parseInt(ss[14]);
	}
	
	/**
	 * Restores just the two saved fields; every other field keeps what the row constructor or the
	 * defaults gave it, so read does not rebuild the rest of the record.
	 */
	public final void read(InputStream is) {
		id = StreamUtil.readInt(is);
		enabled = StreamUtil.readBoolean(is);
	}
	
	public final void write(OutputStream os) throws IOException {
		StreamUtil.writeInt(os, id);
		StreamUtil.writeBoolean(os, enabled);
	}
}
