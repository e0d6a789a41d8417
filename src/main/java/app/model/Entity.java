/*
 * Base for data records: an id that starts at -1, a flag word, and a static game-state reference
 * that every construction refreshes.
 */
package app.model;

import app.game.GameState;

public class Entity {
	protected static GameState game;
	public int id;
	public int flags;
	
	public Entity() {
		game = GameState.getInstance();

		id = -1;
		flags = 0;
	}
	
	public final boolean isFlagSet() {
		return (flags & 0x1) != 0;
	}
	
	public final void setFlag() {
		flags |= 0x1;
	}
}
