/*
 * Parses one tab separated line into rank, score and a private third number, then name and text,
 * which default to empty when their columns are missing.
 */
package app.shop;

final class RankEntry
{
	public int rank;
	public int score;
	private int extra;
	public String name;
	public String text;

	public RankEntry(String line)
	{
		String[] parts = kairo.android.util.Texts.split(line, "\t");
		this.rank = Integer.parseInt(parts[0]);
		this.score = Integer.parseInt(parts[1]);
		this.extra = Integer.parseInt(parts[2]);
		this.name = (3 < parts.length) ? parts[3] : "";
		this.text = (4 < parts.length) ? kairo.android.util.Texts.replace(parts[4], "<pid>", String.valueOf(67)) : "";
	}
}
