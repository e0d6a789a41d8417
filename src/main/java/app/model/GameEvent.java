/*
 * Event record parsed from a six-column tab-separated row. Its condition and script columns become
 * jagged int grids through parseGrid. The static lines array is shared by all events and is filled
 * by splitting one text block on newlines.
 */
package app.model;

import kairo.android.util.Texts;

public final class GameEvent extends Entity {
	private String label;
	public int typeId;
	public int messageId;
	public int[][] conditions;
	public int[][] script;
	
	public static String[] lines;
	
	public GameEvent() {
	}
	
	public GameEvent(String s) {
		String[] ss = Texts.split(s, "\t", true);
		id = Integer.parseInt(ss[0]);
		label = ss[1];
		typeId = Integer.parseInt(ss[2]);
		messageId = Integer.parseInt(ss[3]);
		conditions = parseGrid(ss[4]);
		script = parseGrid(ss[5]);
	}
	
	// Rows are separated by '&', values within a row by ','
	public static int[][] parseGrid(String s) {
		int[][] res;
		// Null or empty input gives a zero-row grid rather than null, so callers can take .length
		// without a null check; "1,2&3" gives {{1,2},{3}}.
		if (s != null && s.length() != 0) {		
			String[] rws = Texts.split(s, "&", true);
			
			res = new int[rws.length][];
			
			for (int k = 0; k < rws.length; k++) {
				String[] cls = Texts.split(rws[k], ",", true);
				
				res[k] = new int[cls.length];
				
				for (int l = 0; l < cls.length; l++) {
					res[k][l] = Integer.parseInt(cls[l]);
				}
			}
		} else {
			res = new int[0][];
		}
		return res;
	}
	
	public static void setLines(String text) {
		lines = Texts.split(text, "\n", true);
	}
}
