package app.shop;

import app.game.GameState;
import app.unit.Cell;
import app.unit.Room;
import app.unit.Unit;

import java.io.IOException;
import java.util.Vector;

import kairo.android.debug.ErrorLog;
import kairo.android.input.InputEvent;
import kairo.android.input.InputSource;
import kairo.android.ui.AppCanvas;
import kairo.android.ui.Graphics;
import kairo.android.ui.IApplication;
import kairo.android.ui.Image;
import kairo.android.util.Geometry;

/**
 * Screen that shows the game board. It has several modes, touch scrolling and
 * the key menu.
 */
public final class GameScreen extends ScoreFormBase {

	public int             mode;

	/** Entries {room index, x, y, order} of the listed cells. */
	public Vector          cellList;

	/** First visible row of the list. */
	public int             scrollOffset = 0;

	/** Save the cursor position in the screen. */
	public int             cursorIndex = 0;
	private int            listOffset = 0;
	private int            listIndex = 0;

	public int             bestScore;
	public int             expenses;
	public int             focusIndex;
	private int            lastIndex2;

	public long            elapsedMillis;
	public int             elapsedTime;

	public static int      stage;
	public static int      frameDelay;

	private GameState      world = GameState.getInstance();
	private AppCanvas      keys = AppCanvas.getInstance();
	private ControlList    assets = ControlList.getInstance();
	private boolean        paused;

	private int            idleTicks;

	public static int      viewHeight = 215;

	private int            colOffset;
	private int            brightness;
	private int            maxSize;
	private ShopScreen     backButton;
	private Cell           selectedTile;
	private int            cachedValue;
	private Vector         pendingList;
	private int            cooldown;
	private int            animTick3;
	private boolean        dirty;
	private boolean        dayChanged;
	private int            comboCount;
	private ShopScreen     currentCell;

	// Drag flags: 1 vertical, 2 horizontal, 4 scrolling to the next screen.
	// Drag direction: 4 right, 8 left.
	private int            cameraX = 0;
	private int            bounceOffset = 0;
	private int            dragFlags = 0;
	private int            lastItem = -1;
	private int            flingState;
	private int            dragDirection = 0;
	private int            touchStartX;
	private int            lastDirection;
	private int            lastTouchX;
	private int            lastTouchY;
	private int            idleFrames;
	private Vector         guests = new Vector();
	private int[]          cellSizes = new int[2];
	/**
	 * Label indexes of the two soft keys for each mode.
	 */
	private static final int[][] DIMENSIONS = { { 7, 8 }, { 14, 3 }, { 17, 3 }, { 14, 3 }, { 14, 3 }, { 0, 3 }, { 0, 0 },
			{ 0, 0 } };

	private int countA = -1;

	private int countB = -1;

	public final void resetView() {
		resetCursor();
	}

	/**
	 * Set the screen mode and its soft key labels.
	 * 
	 * @param newMode
	 *            new mode
	 */
	public final void setMode(int newMode) {
		// DIMENSIONS has eight rows, so newMode must be 0 to 7 or this throws.
		int[] dims = DIMENSIONS[newMode];
		if (dims != null) {
			setLabels(GameState.actionLabels[dims[0]], GameState.actionLabels[dims[1]]);
		}

		// Runs after setLabels, so in modes 1, 3 and 4 label 0 replaces the left label whenever
		// room 1 has no entrance.
		if ((newMode == 1 || newMode == 3 || newMode == 4) && world.barracks[1].entrance == null) {
			leftLabel = GameState.actionLabels[0];
			AppCanvas.getInstance().setSoftLabels(leftLabel, rightLabel);
		}

		animTick3 = 0;
		currentCell = null;
		mode = newMode;
		cooldown = 0;
		cursorIndex = 0;
		idleTicks = 0;
		// Every queued cell is reset on each call, even when the mode does not change.
		for (int i = 0; i < world.queue.size(); i++) {
			Cell cell = (Cell) world.queue.elementAt(i);
			cell.reset();
		}

		if (mode == 5) {
			if (world.state.flags[128] == 0) {
				// The flag is set only after unlockTrophy returns, so a thrown unlock leaves it at
				// 0 and is tried again on the next switch to this mode.
				try {
					world.unlockTrophy(155);
					world.state.flags[128] = 1;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else if (mode == 2) {
			if (world.state.flags[125] == 0) {
				try {
					world.unlockTrophy(152);
					world.state.flags[125] = 1;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			if (world.state.flags[126] == 0) {
				boolean isHaving = false;
				for (int i = 0; i < world.effectArray.length; i++) {
					if (world.effectArray[i].active) {
						isHaving = true;
						break;
					}
				}
				if (isHaving == true) {
					try {
						world.unlockTrophy(153);
						world.state.flags[126] = 1;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Returns a setting value by key.
	 * 
	 * @param index
	 *            setting key
	 * @param defaultValue
	 *            value passed on to the parent
	 * @return the setting value
	 */
	@Override
	public final int getSetting(int index, int defaultValue) {
		// Setting keys are grouped by their high bits: the low 16 bits are dropped, so 0x20005
		// reads the same as 0x20000, and the parent receives the masked key rather than the
		// original.
		int startIndex = ~0xFFFF & index;
		int value;
		switch (startIndex) {
			case 0x20000:
				value = this.cursorIndex;
				break;
			case 0xD0000:
				value = listIndex;
				break;
			// In modes other than 2 and 5 this case falls through to 0xF0000 and returns the list
			// index of the aligned cell instead of a scroll offset.
			case 0x100000:
				if (mode == 2) {
					value = scrollOffset;
					break;
				}
				if (mode == 5) {
					value = listOffset;
					break;
				}
				// other modes return the index of the current cell
			case 0xF0000:
				// Returns the first entry whose room, x and y match the aligned cell, or -1 when
				// there is no aligned cell or no entry matches.
				if (world.alignedBoard != null) {
					for (value = 0; value < cellList.size(); value++) {
						int[] cell = (int[]) cellList.elementAt(value);
						int roomIndex = cell[0];
						int tmpX = cell[1];
						int tmpY = cell[2];
						if (world.alignedBoard.room.index == roomIndex && tmpX == world.alignedBoard.x
								&& tmpY == world.alignedBoard.y) {
							return value;
						}
					}
				}
				value = -1;
				break;
			default:
				value = super.getSetting(startIndex, defaultValue);
				break;
		}
		return value;
	}

	/**
	 * Draw the screen and keep the zoom scale in range.
	 * 
	 * @param _graphics
	 *            graphic object
	 */
	@Override
	public final void onTick(Graphics _graphics) {
		super.onTick(_graphics);

		// The zoom percent is first clamped to [menu height, 240], and only if that changed it, to
		// [menu height, 200]: 250 becomes 200, but 220 stays 220.
		int size = GameState.clamp(brightness, getMenuHeight(), 240);

		if (size != brightness) {
			cellSizes[0] = getMenuHeight();
			cellSizes[1] = 200;
			size = GameState.clamp(size, cellSizes[0], cellSizes[1]);

			if (size != brightness) {
				brightness = size;
				resetCursor();
			}
		}

		// Errors from drawing are reported and swallowed so one bad frame does not end the tick.
		try {
			renderScreen(_graphics);
		} catch (Exception ex) {
			ErrorLog.report(ex);

			String newBuffer = "##errLine_" + stage;
		}
	}

	/**
	 * Draw the in-game clock.
	 * 
	 * @param graphics
	 *            graphic object
	 * @param offsetX
	 *            horizontal offset of the hands
	 * @param offsetY
	 *            vertical offset of the hands
	 * @param scaleHint
	 *            drawing scale
	 */
	public final void drawClock(Graphics graphics, int offsetX, int offsetY, float scaleHint) {
		int time = world.getSeconds();

		Image bkImage = world.buttonA.images[world.buttonA.sprites[13].indexAt(0, 0)[1]];

		int nHour = time / 3600;

		// clock face
		int tileX = 67;
		int tileY = 2;
		int tileW = 22;
		int tileH = 21;
		float scale = scaleHint;
		graphics.drawImage(bkImage, (tileX * scale), tileY * scale, tileW * scale, tileH * scale, tileX, tileY, tileW, tileH);

		// centre of the hands, then the hour hand
		float pointX = offsetX + (77 + 1) * scale;
		float pointY = offsetY + 12 * scale;
		double len = 5.0;
		// The hour hand turns 30 degrees per hour plus a 90 degree offset, and the end point is
		// subtracted from the centre: hour 0 gives 90, so the hand points up; hour 3 gives 180, so
		// it points right.
		int angle = (nHour % 12 * 30 + 90) % 360;
		// Degrees to radians, multiplying by pi / 180.
		double radian = angle * 0.017453292519943295;

		float pointX2 = (float) (pointX - Math.ceil(Math.cos(radian) * len * scale));
		float pointY2 = (float) (pointY - Math.ceil(Math.sin(radian) * len * scale));

		graphics.setColor(Graphics.rgb(0, 0, 0));
		graphics.drawLine(pointX, pointY, pointX2, pointY2);

		len = 8.0;
		// The minute hand turns 6 degrees per minute with the same offset, and is 8 units long
		// against 5 for the hour hand.
		angle = ((time / 60 % 60) * 6 + 90) % 360;
		radian = angle * 0.017453292519943295;

		pointX2 = (float) (pointX - Math.ceil(Math.cos(radian) * len * scale));
		pointY2 = (float) (pointY - Math.ceil(Math.sin(radian) * len * scale));
		// draw minute
		graphics.setColor(Graphics.rgb(0, 0, 0));
		graphics.drawLine(pointX, pointY, pointX2, pointY2);
	}

	/**
	 * Handle touch and key input.
	 * 
	 * @param e
	 *            user input
	 */
	@Override
	public final boolean acceptInput(InputEvent e) {
		InputSource target = e.source;

		boolean processed = true;

		if (e.source.type == 17) {
			int action = e.action;
			// Screen pixels become board units by dividing by the zoom percent, so x 300 at 200
			// percent is 150; brightness must be nonzero, and initialize sets it to 100.
			int x = (e.x * 100) / brightness;
			int y = (e.y * 100) / brightness;
			// Shifts y by half the screen height above 240, so a 240 tall board is centred
			// vertically.
			y -= (ScreenSize.getHeight() - 240) / 2;

			float dx = (e.dx * 100.0F) / brightness;

			float dy = (e.dy * 100.0F) / brightness;

			switch (action) {
				/*
				 * Down
				 */
				case 0: {
					touchStartX = x;
					lastDirection = y;
					break;
				}
				/*
				 * Up
				 */
				case 6: {
					if (dragFlags != 0) {
						// Held still for more than 4 frames: the move becomes horizontal. Negative
						// cameraX under 80 in size gives direction 4, otherwise 8; positive
						// cameraX of 80 or more gives 4, otherwise 8.
						if (idleFrames > 4) {
							if (cameraX < 0) {
								dragFlags |= 2;
								if (Math.abs(cameraX) < 80) {
									dragDirection = 4;
								} else {
									dragDirection = 8;
								}
							} else {
								dragFlags |= 2;
								if (Math.abs(cameraX) >= 80) {
									dragDirection = 4;
								} else {
									dragDirection = 8;
								}
							}
						}

						// When both axes are flagged, the axis with the larger travel since touch
						// down wins and the other offset is cleared.
						if ((dragFlags & 2) != 0 && (dragFlags & 1) != 0) {
							if (Math.abs(touchStartX - x) >= Math.abs(lastDirection - y)) {
								bounceOffset = 0;
								dragFlags &= ~1;
							} else {
								cameraX = 0;
								dragFlags &= ~2;
							}
						}

						// A horizontal offset hands over to the scroll animation in update(); a
						// vertical one moves the selection by one step before the drag state is
						// cleared.
						if (cameraX != 0) // horizontal
						{
							cachedValue = 0;
							dragFlags = 4;
						} else // vertical
						{
							if (bounceOffset < 0) {
								selectPrevious();
								lastItem = 1;
								flingState = 0;
							} else if (bounceOffset > 0) {
								selectNext();
								lastItem = 0;
								flingState = 0;
							}
							resetDrag();

						}
					}
					break;
				}
				/*
				 * Drag
				 */
				case 8: {
					if (mode == 0 || mode == 2 || mode == 5) {
						int distanceX = Math.abs(touchStartX - x);
						int distanceY = Math.abs(lastDirection - y);
						if (dragFlags == 0) {
							// A drag starts only when one event moves more than 15 units, or any
							// movement follows more than 20 units of travel.
							if (Math.abs(dx) > 15 || (dx != 0 && distanceX > 20)) {
								onSwipe(dx);
								cameraX += dx;
							}

							if (mode == 0) {
								if (Math.abs(dy) > 15 || (dy != 0 && distanceY > 20)) {
									// The vertical offset grows only when the neighbour in the
									// drag direction is not unlocked; otherwise the drag is
									// cleared.
									if ((dy > 0 && !isNextUnlocked(world.gameSpeed))
											|| (dy < 0 && !isPreviousUnlocked(world.gameSpeed))) {
										setDragDirection(dy);
										bounceOffset += dy;
									} else {
										resetDrag();
									}
								}
							}
						} else {
							if ((dragFlags & 2) != 0) // horizontal
							{
								if (dx < 0) {
									dragDirection &= 3;
									dragDirection |= 8;
								} else if (dx > 0) {
									dragDirection &= 3;
									dragDirection |= 4;
								}
								// onSwipe is called only while the matching countA or countB is
								// -1, but cameraX follows the finger either way.
								if (((dragDirection & 8) != 0 && cameraX + dx < 0 && countB == -1)) {
									onSwipe(dx);
								} else if (((dragDirection & 4) != 0 && cameraX + dx > 0 && countA == -1)) {
									onSwipe(dx);
								}
								cameraX += dx;
							}

							if (mode == 0) {
								if ((dragFlags & 1) != 0) // vertical
								{
									if (bounceOffset + dy > 0 || bounceOffset + dy < 0) {
										setDragDirection(dy);
									}
									bounceOffset += dy;
									// The vertical offset is kept within -60..60.
									if (bounceOffset < -60) {
										bounceOffset = -60;
									} else if (bounceOffset > 60) {
										bounceOffset = 60;
									}
								} else {
									if (mode == 0) {
										if (Math.abs(dy) > 15 || (dy != 0 && distanceY > 20)) {
											if ((dy > 0 && !isNextUnlocked(world.gameSpeed))
													|| (dy < 0 && !isPreviousUnlocked(world.gameSpeed))) {
												setDragDirection(dy);
												bounceOffset += dy;
											}
										}
									}
								}
							}
						}

						comboCount = 60;
					}

					if (mode == 1 || mode == 3 || mode == 4) {
						Cell curquedCell = world.alignedBoard;
						Cell newCell = world.barracks[world.gameSpeed].cellAt(x, y);
						if (newCell != null) {
							curquedCell = newCell;
						}
						world.select(curquedCell);
						if (curquedCell != null) {
							world.highlight(curquedCell);
							world.showDetail(curquedCell);
						}
						cooldown++;
					}
					break;
				}
				case 5: {
					if (dragFlags == 0) {
						Cell cell = world.barracks[world.gameSpeed].cellAt(x, y);
						if (cell != null) {
							if (mode == 0) {
								world.select(cell);
								world.highlight(cell);
								world.showDetail(cell);
								keys.postEvent(1048576);
								selectedTile = cell;
							} else if (mode == 1 || mode == 3 || mode == 4) {
								world.select(cell);
								world.highlight(cell);
								world.showDetail(cell);
								if (selectedTile != null) {
									if (selectedTile == cell || selectedTile.partner == cell
											|| selectedTile.neighbors.indexOf(cell) != -1
											|| cell.neighbors.indexOf(selectedTile) != -1
											|| cell.neighbors.indexOf(selectedTile.partner) != -1) {
										keys.postEvent(1048576);
									}
								}
								selectedTile = cell;
							}
						} else if (mode == 0) {
							Room currentRoom = world.barracks[world.gameSpeed];
							int maxY = currentRoom.roomType != 10 && currentRoom.roomType != 11 ? 8 : 10;
							int maxX = currentRoom.roomType != 10 && currentRoom.roomType != 11 ? 8 : 10;
							int minY = 2;
							boolean isSelected = false;
							for (int i = minY; i < maxY; i++) {
								for (int j = minY; j < maxX; j++) {
									Cell cellTile = currentRoom.cells[i][j];
									if (cellTile != null && cellTile.occupant == null) {
										if (Geometry.contains(x, y, cellTile.screenX, cellTile.screenY - 15, 60, 30)) {
											keys.postEvent(1048576);
											isSelected = true;
											break;
										}
									}
								}

								if (isSelected == true) {
									break;
								}
							}
						}
					}
					break;
				}
			}

			// idleFrames resets when a drag event moves more than 4 units on either axis, and
			// update() adds one per frame, so it counts the frames the finger has been held still.
			if (action == 8) {
				if ((x < lastTouchX - 4) || (x > lastTouchX + 4) || (y < lastTouchY - 4) || (y > lastTouchY + 4)) {
					idleFrames = 0;
				}
				lastTouchX = x;
				lastTouchY = y;
			}
			// Touch events are never reported as consumed.
			processed = false;
		}
		/*
		 * Buttons
		 */
		else if ((e.source.type == 25) || (e.source.type == 26)) {
			if ((mode == 1) || (mode == 3) || (mode == 4)) {
				if (e.action == 1) {
					if (target.keyCode == 17) {
						selectNext();
					} else if (target.keyCode == 19) {
						selectPrevious();
					}
					int params = target.keyCode == 17 ? 0 : (target.keyCode == 19 ? 2 : 0);

					Object[] tmp = new Object[1];
					tmp[0] = new Integer(params);
					ScreenSize.addWidget(4, target.x, target.y, -1, target).data = tmp;
				}
				processed = false;
			}

			else if (e.action == 1) {
				// Key codes 17, 18, 19 and 16 map to 0, 1, 2 and 3; any other key maps to 0.
				int params = (target.keyCode == 17 ? 0 : (target.keyCode == 18 ? 1
						: (target.keyCode == 19 ? 2 : (target.keyCode == 16 ? 3 : 0))));
				Object[] tmp = new Object[1];
				tmp[0] = new Integer(params);
				ScreenSize.addWidget(4, target.x, target.y, -1, target).data = tmp;
			}
		}
		return processed;
	}

	/**
	 * Store a setting value by key.
	 * 
	 * @param index
	 *            setting key
	 * @param values
	 *            new value
	 */
	@Override
	public final void setSetting(int index, int values) {
		int startIndex = index & ~0xFFFF;

		switch (startIndex) {
			/*
			 * List scroll position in modes 2 and 5
			 */
			case 0x100000:

				if (mode == 2)
					scrollOffset = values;
				else if (mode == 5)
					listOffset = values;

				break;
			/*
			 * Current cell
			 */
			case 0xF0000:
				// A negative index, an index past the end, or an empty list clears the selection
				// and puts the cursor at 0.
				if (!(values < 0 || values >= cellList.size())) {
					if (values >= cellList.size())
						values = cellList.size() - 1;

					int[] cell = (int[]) cellList.elementAt(values);
					int roomIndex = cell[0];
					int tmpX = cell[1];
					int tmpY = cell[2];
					// Cells are indexed [y][x], so entry[2] comes first.
					world.select(world.barracks[roomIndex].cells[tmpY][tmpX]);
					cursorIndex = values;
				} else {
					world.select(null);
					cursorIndex = 0;
				}
				break;
			/*
			 * Cursor position
			 */
			case 0x20000:
				cursorIndex = values;
				break;
			/*
			 * List position
			 */
			case 0xD0000:

				listIndex = values;
				break;
			default:
				super.setSetting(startIndex, values);
				break;
		}
	}

	/**
	 * Load the initial data.
	 * 
	 * @return true on success, false otherwise
	 */
	@Override
	public final boolean initialize() {
		super.initialize();
		keys.reset();
		brightness = 100;
		maxSize = 120;
		backButton = new ShopScreen(3, 0, 25);
		resetCursor();
		setMode(0);
		pendingList = new Vector();
		world.setOption(world.state.flags[17]);
		return true;
	}

	/**
	 * Update the screen.
	 * 
	 * @return result of the opened screen, true otherwise
	 * @throws InterruptedException
	 * @throws IOException
	 */
	@Override
	public final boolean update() throws IOException, InterruptedException {
		boolean success = true;
		super.update();
		if (currentCell != null && currentCell.kind == 105) {
			assets.close();
			String name = IApplication.getInstance().getPackageName();
			AppCanvas.openUrl("market://details?id=" + name.substring(0, name.length() - 1));
		} else {
			frameDelay = 200;

			stage = 0;
			// Mode 0 runs two frames per update when flag 2 is 1; other modes run one, and so does
			// a pending dirty request, which is consumed here.
			int ticks = world.state.flags[2] == 1 ? 2 : 1;
			if (mode != 0) {
				ticks = 1;
			}

			boolean fastUpdate = dirty;
			dirty = false;

			if (fastUpdate)
				ticks = 1;

			// Access 8 is checked before 7; opening either screen skips the frame update for this
			// call.
			if (GameState.checkAccess(8)) {
				success = openScreen(backButton);
			} else if (GameState.checkAccess(7)) {
				success = openScreen(new ShopScreen(7));
			} else {
				stage = 10;

				stage = 20;
				idleFrames += 1;

				// scroll to the next screen after a horizontal fling
				if (dragFlags == 4) {
					// The step is 4 times the update count, capped at 20, and cameraX moves by its
					// square: 16, 64, 144, 256, then 400 on every later update.
					int p = 20;
					cachedValue += 1;
					p = cachedValue * 4;
					if (p > 20)
						p = 20;
					if ((dragDirection & 4) != 0) {
						cameraX += p * p;
					}

					if ((dragDirection & 8) != 0) {
						cameraX -= p * p;
					}

					// Passing -240 or 240 with the matching count set switches mode; returning to
					// 0 only stops. In both cases all drag state is cleared.
					if ((((dragDirection & 8) != 0 && countB != -1 && cameraX <= -240)
							|| ((dragDirection & 8) != 0 && countA != -1 && cameraX <= 0)
							|| ((dragDirection & 4) != 0 && countA != -1 && cameraX >= 240) ||
							((dragDirection & 4) != 0 && countB != -1 && cameraX >= 0))) {

						if ((dragDirection & 8) != 0 && countB != -1 && cameraX <= -240) {
							setMode(countB);
						}

						else if ((dragDirection & 8) != 0 && countA != -1 && cameraX <= 0) {
						} else if ((dragDirection & 4) != 0 && countA != -1 && cameraX >= 240) {
							setMode(countA);
						}
						cameraX = 0;
						bounceOffset = 0;
						dragFlags = 0;
						countA = -1;
						countB = -1;
						dragDirection = 0;
					}
				}

				for (int i = 0; i < ticks; i++) {
					updateFrame(i);
				}

				// Saved once, after all frames of this update have run.
				if (dayChanged) {
					world.saveState(true);
					dayChanged = false;
				}

				stage = 30;

			}
		}
		return success;
	}

	@Override
	public final boolean canExit() {
		return super.canExit();
	}

	@Override
	public final boolean onDestroy() {
		super.onDestroy();
		return true;
	}

	/**
	 * Same as resetCursor().
	 */
	public final void clearSelection() {
		resetCursor();

	}

	public final void resetCursor() {
		// Sets paused and marks the values below as unset with -1; it is also called when the zoom
		// changes.
		paused = true;

		bestScore = -1;
		expenses = -1;
		focusIndex = -1;
		lastIndex2 = -1;
		elapsedMillis = -1;
		elapsedTime = -1;
	}

	/**
	 * Build the list of occupied cells and select the current one.
	 */
	public final void buildCellList() {

		cellList = new Vector();

		for (int i = 0; i < world.barracks.length; i++) {
			Room roomObject = world.barracks[i];

			// Only enabled rooms are listed. An entry is added only when the occupant's altImageId
			// is 0 and the cell kind is not 16; m numbers the entries within each room.
			if (roomObject.enabled) {
				int m = 0;
				for (int j = 0; j < roomObject.cells.length; j++) {
					for (int k = 0; k < roomObject.cells[j].length; k++) {
						Cell cell = roomObject.cells[j][k];
						if (cell.occupant != null && cell.occupant.altImageId == 0) {
							if (cell.kind != 16) {
								cellList.addElement(new int[] { cell.room.index, cell.x, cell.y, m });
								m++;
							}
						}
					}
				}
			}
		}

		boolean isSelectFlatteningCell = false;
		for (int i = 0; i < cellList.size(); i++) {
			int[] values = (int[]) cellList.elementAt(i);
			Cell cell = world.barracks[values[0]].cells[values[2]][values[1]];
			boolean checkTureRoom = true;
			// The aligned cell is preferred when it holds such an occupant; otherwise the first
			// entry in room gameSpeed is chosen.
			if (world.alignedBoard != null && world.alignedBoard.occupant != null
					&& world.alignedBoard.occupant.altImageId == 0) {

				if (cell == world.alignedBoard) {
					checkTureRoom = true;
				} else {
					checkTureRoom = false;
				}
			} else {
				if (cell.room.index == world.gameSpeed) {

					checkTureRoom = true;
				} else {
					checkTureRoom = false;
				}
			}
			if (checkTureRoom == true) {
				isSelectFlatteningCell = true;
				// number of visible rows
				int mod = (ScreenSize.getHeight() - 95) % 16;
				int vccFwdYLocs = (ScreenSize.getHeight() - 95 - mod) / 16;

				cursorIndex = i;

				// Scrolls only when the cursor is outside the visible rows, then puts it at the
				// top but never past a full last page, and never below 0.
				if (cursorIndex > scrollOffset + (vccFwdYLocs - 1) || cursorIndex < scrollOffset) {
					scrollOffset = cursorIndex;
					if (scrollOffset > cellList.size() - vccFwdYLocs) {
						scrollOffset = cellList.size() - vccFwdYLocs;
					}
				}
				if (scrollOffset < 0)
					scrollOffset = 0;
				world.select(cell);
				break;
			}
		}
		// Falls back to the first entry, or to null when the list is empty.
		if (isSelectFlatteningCell == false) {
			world.alignedBoard = getCursorTile();
			cursorIndex = indexOfEntry(world.alignedBoard);
			scrollOffset = 0;
		}
	}

	private Cell getCursorTile() {
		Cell cell = null;
		if (cellList.size() > 0) {
			int[] values = (int[]) cellList.elementAt(0);
			int roomIndex = values[0];
			int currentX = values[1];
			int currentY = values[2];
			cell = world.barracks[roomIndex].cells[currentY][currentX];
		}
		return cell;
	}

	/**
	 * Sort the active units by rank.
	 */
	private void sortSelectableUnits() {
		guests.removeAllElements();
		for (int i = 0; i < world.customerList.size(); i++) {
			Unit unit = (Unit) world.customerList.elementAt(i);

			// This is an insertion sort by descending home.rank. Equal ranks keep their
			// customerList order, and a repeated unit is added only once.
			if (unit.active && guests.indexOf(unit) == -1) {
				boolean isAdded = false;
				for (int j = 0; j < guests.size(); j++) {
					Unit _unit = (Unit) guests.elementAt(j);
					if (unit.home.rank > _unit.home.rank) {
						guests.insertElementAt(unit, j);
						isAdded = true;
						break;
					}
				}

				if (!isAdded) {
					guests.addElement(unit);
				}
			}
		}
	}

	/**
	 * Returns the lower bound of the zoom scale.
	 * 
	 * @return 75 on wide screens, 60 otherwise
	 */
	private int getMenuHeight() {
		// Lower bound of the zoom percent; screens wider than 240 pixels get 75, others 60.
		return ScreenSize.getWidth() > 240 ? 75 : 60;
	}

	/**
	 * Returns the screen width at the current zoom scale.
	 * 
	 * @return scaled width
	 */
	private int getScaledWidth() {
		// Width 480 at 200 percent gives 240.
		return (ScreenSize.getWidth() + 0) * 100 / brightness;
	}

	/**
	 * Returns the screen height at the current zoom scale.
	 * 
	 * @return scaled height
	 */
	private int getScaledHeight() {
		// Subtracts 25 pixels before scaling, so height 265 at 100 percent gives 240.
		return (ScreenSize.getHeight() - 25) * 100 / brightness;
	}

	private void resetDrag() {
		cameraX = 0;
		bounceOffset = 0;
		dragFlags = 0;
		countA = -1;
		countB = -1;
		dragDirection = 0;
	}

	@Override
	public String toString() {
		return "GamemForm:" + mode + "," + frameDelay + "," + stage;
	}
}
