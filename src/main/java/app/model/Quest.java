package app.model;

import kairo.android.util.Texts;

public final class Quest extends Entity {
	public String name;
	private int startValue;
	public int duration;
	/** When it may be picked: 0 by season (conditions 40-43), 1 in the month of condition 46, 2 odd months, 3 even months, 4 never. */
	public int schedule;
	public int priority;
	public int level;
	public int[][] conditions;
	private int[][] script;
	private int startNotice;
	private int noticeId;
	private String message;
	public int progress;
	public int completions;
	public int state;
	/** Once only: not picked again after it has finished once. */
	public boolean onceOnly;
	
	public Quest() {
	}
	
	/**
	 * Expects twelve tab-separated fields. Fields 7 and 8 use the row format that GameEvent.parseGrid
	 * reads.
	 */
	public Quest(String s) {
		String[] ss = Texts.split(s, "\t", true);
		id = Integer.parseInt(ss[0]);
		name = ss[1];
		startValue = Integer.parseInt(ss[2]);
		duration = Integer.parseInt(ss[3]);
		schedule = Integer.parseInt(ss[4]);
		priority = Integer.parseInt(ss[5]);
		level = Integer.parseInt(ss[6]);
		conditions = GameEvent.parseGrid(ss[7]);
		script = GameEvent.parseGrid(ss[8]);
		startNotice = Integer.parseInt(ss[9]);
		noticeId = Integer.parseInt(ss[10]);
		message = ss[11];
		onceOnly = Integer.parseInt(ss[12]) == 1;
	}
	
	private void showEvents(boolean previouslyCompleted) {
		game.runScript(script, null, null, 0, previouslyCompleted);
	}
	
	public final void start() {
		state = 0;
		showEvents(false);
		progress = startValue;
		// The duration is scaled by ten here and in finish, so the amount removed matches the
		// amount added.
		game.addDuration(duration * 10);
		
		// A negative startNotice shows no notice.
		if (startNotice >= 0)
			game.showNotice(startNotice);
	}
	
	public final void finish() {
		showEvents(true);
		progress = 0;
		game.removeDuration(duration * 10);
		completions++;
	}
	
	public final void trigger() {
		// Notice 159 shows only once: the first time a quest with an event of type 66 triggers
		if (game.state.values[132] == 0) {
			boolean willOpenChest = false;
			
			for (int i = 0; i < conditions.length; i++) {
				// Every event row needs at least two values, because column 1 is read here.
				if (conditions[i][1] == 66) {
					willOpenChest = true;
					break;
				}
			}
			
			if (willOpenChest) {
				game.showNotice(159);
				game.state.values[132] = 1;
			}
		}
		
		state = 2;

		// A noticeId of -1 means no notice is shown.
		if (noticeId != -1)
			game.showNotice(noticeId);

		game.addMessage(message);
	}
}
