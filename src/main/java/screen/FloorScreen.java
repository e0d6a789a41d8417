package screen;

import android.graphics.Bitmap;
import data.FloorType;
import data.Furniture;
import data.Incident;
import data.Notice;
import app.game.GameState;
import java.util.Random;
import java.util.Vector;
import kairo.android.core.Style;
import kairo.android.ui.Graphics;
import kairo.android.ui.GraphicsPool;
import kairo.android.ui.Image;
import kairo.android.ui.Sprite;
import kairo.android.ui.SpritePart;
import app.unit.Cell;
import model.Floor;
import model.Person;
import view.Preferences;
import view.Widgets;

public final class FloorScreen extends ScoreFormBase
{
	public static int stageTotal;
	// Last drawing step reached
	public static int stage;
	private static final int[][] OFFSET_TABLE = {{7, 8}, {14, 3}, {17, 3}, {14, 3}, {14, 3}, {0, 3}, {0, 0}, {0, 0}};
	public static int viewWidth = 240;
	public static int viewHeight = 215;
	private int selectTimer;
	private int selectCount;
	private MenuScreen menuScreen;
	private MenuScreen subMenuScreen;
	private int blinkCounter;
	private Vector pendingItems;
	private int dragStartX;
	private int dragStartY;
	private Image background;
	private Graphics surface;
	private int arrowFlash;
	public int mode;
	public int targetX;
	public int targetY;
	public int targetFloor;
	private int guideIndex;
	private int guideStep;
	private Random random = new Random();
	private int bannerTimer = -1;
	public int selectedIndex = 0;
	public int scrollOffset = 0;
	private int scrollSpeed = 0;
	// Horizontal offset of the sliding panels
	private int slideX = 0;
	private int slideY = 0;
	// Swipe direction of the floor view: 0, 1, or -1 for none
	private int currentParent = -1;
	private int previousMode = -1;
	private int nextMode = -1;
	private GameState world = GameState.getInstance();
	private GraphicsPool graphicsPool = GraphicsPool.getInstance();
	private ScreenManager screenManager = ScreenManager.getInstance();

	/**
	 * Draws the floor into an off-screen buffer, copies it to g, then draws the sliding panels,
	 * notice banner, popups and arrows. Each block sets stage before it runs.
	 */
	private void renderScreen(Graphics g)
	{
		stageTotal = 100;
		stage = 0;
		// The buffer is the screen size times 100/60 plus one pixel, so a 480x800 screen gives
		// 801x1334. It is recreated only when that size changes, and rebuild() must follow any
		// recreation.
		int bufferWidth = Screen.getWidth() * 100 / 60 + 1;
		int bufferHeight = Screen.getHeight() * 100 / 60 + 1;
		if (background == null || background.getWidth() != bufferWidth || background.getHeight() != bufferHeight)
		{
			if (background != null)
			{
				// The surface comes from the background image, so it is disposed before the image
				// that backs it.
				surface.dispose();
				background.dispose();
			}
			background = Image.create(bufferWidth, bufferHeight, false, Bitmap.Config.RGB_565);
			surface = background.getGraphics();
			rebuild();
		}
		prepareFrame(g);
		stage = 10;
		Widgets.drawFrame(g, 17, 0, 25, Screen.getWidth(), Screen.getHeight() - 25, 0, Style.getInstance().current());
		if (mode == 0 || mode == 1 || mode == 3 || mode == 4 || mode == 2 || mode == 5)
		{
			// viewWidth and viewHeight are shared statics. They are switched to the play area
			// while the floor is drawn, and the saved values are put back before the panels read
			// them.
			int savedWidth = viewWidth;
			int savedHeight = viewHeight;
			Graphics offscreen = graphicsPool.obtain(surface);
			viewWidth = getAreaWidth();
			viewHeight = getAreaHeight();
			// Centres the 240-pixel-tall floor scene vertically on the buffer.
			offscreen.setTranslate(0, (Screen.getHeight() - 240) / 2);
			stage = 20;
			stage = 30;
			Floor floor = world.floors[world.currentFloor];
			FloorType floorType = world.floorTypes[floor.type];
			stage = 40;
			offscreen.save();
			// The clip top subtracts the current translate so the clip begins at buffer row 25,
			// below the 25-pixel header.
			offscreen.clipRect(0.0F, -offscreen.getTranslateY() + 25, viewWidth, viewHeight);
			int translateX = offscreen.getTranslateX();
			int translateY = offscreen.getTranslateY();
			offscreen.setColor(Graphics.rgb(255, 255, 255));
			offscreen.fillRect(0.0F, 25.0F, viewWidth, viewHeight);
			stage = 50;
			// The backdrop is drawn without the vertical centring, which is restored right after.
			offscreen.setTranslate(translateX, 0);
			// Each tinted draw is paired with a reset to blend (0, 255, 0). Without the reset,
			// later draws would inherit the tint.
			if (world.settings.values[1] == 1)
			{
				offscreen.setBlend(0, world.shade, 0);
			}
			if (world.currentFloor == 0)
			{
				GameState.drawPart(offscreen, 0, 25, world.backgroundSprite.parts[9], world.backgroundSprite.images[9], 0);
			}
			else if (world.currentFloor == 1)
			{
				int imageIndex = world.getSeason() == 3 ? 17 : 8;
				GameState.drawPart(offscreen, 0, 25, world.backgroundSprite.parts[9], world.backgroundSprite.images[imageIndex], 0);
			}
			else
			{
				GameState.drawPart(offscreen, 0, 25, world.backgroundSprite.parts[9], world.backgroundSprite.images[10], 0);
			}
			if (world.settings.values[1] == 1)
			{
				offscreen.setBlend(0, 255, 0);
			}
			offscreen.setTranslate(translateX, translateY);
			stage = 60;
			if (!world.tutorialMode && world.settings.values[1] == 1)
			{
				offscreen.setBlend(0, 196, 0);
			}
			int backgroundId = FloorType.backgroundIds[floorType.style];
			GameState.drawPart(offscreen, 0, 25, world.backgroundSprite.parts[1], world.backgroundSprite.images[backgroundId], 0);
			floor.drawLayout(offscreen);
			if (!world.tutorialMode && world.settings.values[1] == 1)
			{
				offscreen.setBlend(0, 255, 0);
			}
			stage = 70;
			if (world.settings.values[1] == 1)
			{
				offscreen.setBlend(0, world.shade, 0);
			}
			if (world.currentFloor == 1)
			{
				int imageIndex = world.currentFloor == 1 && world.getSeason() == 3 ? 16 : 3;
				GameState.drawPart(offscreen, 0, 25, world.backgroundSprite.parts[5], world.backgroundSprite.images[imageIndex], 0);
			}
			else if (world.floors[world.currentFloor].type != 9 && world.floors[world.currentFloor].type != 10 && world.floors[world.currentFloor].type != 11)
			{
				if (world.floors[world.currentFloor].actor == null)
				{
					if (world.currentFloor == 0)
					{
						GameState.drawPart(offscreen, 0, 25, world.backgroundSprite.parts[5], world.backgroundSprite.images[6], 0);
					}
					else
					{
						GameState.drawPart(offscreen, 0, 25, world.backgroundSprite.parts[5], world.backgroundSprite.images[7], 0);
					}
				}
				else
				{
					GameState.drawPart(offscreen, 0, 25, world.backgroundSprite.parts[5], world.backgroundSprite.images[13], 0);
				}
			}
			stage = 80;
			if (world.settings.values[1] == 1)
			{
				offscreen.setBlend(0, 255, 0);
			}
			// Records queued from here on are drawn together by drawRecords further down. They
			// must be cleared first or the previous frame's records would draw again. The third
			// addRecord argument is the sort depth.
			world.clearRecords();
			stage = 90;
			stage = 100;
			// Queue the furniture of every cell, sorted later by depth
			for (int column = 0; column < floor.cells.length; column++)
			{
				for (int row = 0; row < floor.cells[column].length; row++)
				{
					Cell cell = floor.cells[column][row];
					Furniture furniture = cell.furniture;
					// Every cell covered by a movable multi-cell piece draws the parent's
					// furniture, not its own.
					if (cell.parent != null && cell.parent.furniture != null && cell.parent.furniture.movable)
					{
						furniture = cell.parent.furniture;
					}
					// In mode 3 the moving cell and its children blink. They are hidden while
					// blinkCounter / 10 is even, for example counter 0 to 9 hidden and 10 to 19
					// drawn.
					if (furniture != null && (mode != 3 || cell != world.movingCell && cell.parent != world.movingCell || blinkCounter / 10 % 2 != 0))
					{
						// Packs floor index, row and column into one id, each field 8 bits wide.
						// Row and column must stay below 256 or the fields overlap. Floor 2, row
						// 3, column 5 gives 131845.
						int recordId = cell.floor.index << 16 | row << 8 | column;
						int depth = 0;
						if (cell.kind != 12 && cell.kind != 11)
						{
							if (cell.direction == 0)
							{
								depth = 4;
							}
							else if (cell.direction == 1)
							{
								depth = -4;
								if (cell.furniture.layer == 0)
								{
									depth = -2;
								}
							}
							if (cell.children.size() > 0 || cell.parent != null)
							{
								depth -= 2;
							}
						}
						else if (cell.direction == 0)
						{
							depth = 7;
						}
						else
						{
							depth = 2;
						}
						if (furniture.id != 25 && furniture.id != 26)
						{
							if (furniture.id == 20)
							{
								int sortDepth = depth + (cell.y - 7 - 5);
								world.addRecord(2, recordId, sortDepth, cell.direction, 0, cell.x, cell.y);
							}
							else if (furniture.id == 27)
							{
								if (cell.parent == null)
								{
									world.addRecord(2, recordId, 0, cell.direction, cell.currentFrame(), cell.x, cell.y);
								}
								else
								{
									world.addRecord(2, recordId, 0, cell.parent.direction, cell.currentFrame(), cell.parent.x, cell.parent.y);
								}
							}
							else if (cell.parent != null)
							{
								int sortDepth = depth + cell.y;
								if (cell.parent.kind == 7)
								{
									world.addRecord(2, recordId, sortDepth, cell.parent.direction, cell.currentFrame(), cell.parent.x, cell.parent.y);
								}
								else if (cell.parent.kind != 12 && cell.parent.kind != 11)
								{
									world.addRecord(2, recordId, sortDepth, cell.parent.direction, cell.currentFrame(), cell.parent.x, cell.parent.y);
								}
								else
								{
									world.addRecord(2, recordId, sortDepth, cell.parent.direction, cell.currentFrame(), cell.x, cell.y);
								}
							}
							else if (cell.children.size() > 0 && cell.direction == 0)
							{
								int sortDepth = depth + (cell.y - 7);
								int frame = cell.animFrame;
								world.addRecord(2, recordId, sortDepth, cell.direction, frame, cell.x, cell.y);
							}
							else if (furniture.id == 24)
							{
								int sortDepth = depth + (cell.y - 7);
								world.addRecord(8, recordId, sortDepth, 10, 0, cell.x, cell.y);
								// The second record sits 12 deeper so it draws over the first. Its
								// frame animates only on the beacon's floor.
								if (world.currentFloor == world.beacon.floorIndex)
								{
									sortDepth += 12;
									world.addRecord(8, recordId, sortDepth, 9, world.beacon.frame, cell.x, cell.y);
								}
								else
								{
									sortDepth += 12;
									world.addRecord(8, recordId, sortDepth, 9, 0, cell.x, cell.y);
								}
							}
							else
							{
								if (cell.furniture.id == 36)
								{
									depth += 2;
								}
								int frame = cell.animFrame;
								if (cell.direction == 1)
								{
									if (cell.furniture.id != 39 && cell.furniture.id != 43)
									{
										int sortDepth = depth + (cell.y + 6);
										world.addRecord(2, recordId, sortDepth, cell.direction, frame, cell.x, cell.y);
									}
									else
									{
										int sortDepth = depth + (cell.y + 3);
										world.addRecord(2, recordId, sortDepth, cell.direction, frame, cell.x, cell.y);
									}
								}
								else if (cell.children.size() > 0)
								{
									int sortDepth = depth + (cell.y - 15);
									world.addRecord(2, recordId, sortDepth, cell.direction, frame, cell.x, cell.y);
								}
								else
								{
									int sortDepth = depth + (cell.y - 7);
									world.addRecord(2, recordId, sortDepth, cell.direction, frame, cell.x, cell.y);
								}
							}
						}
						else
						{
							int sortDepth = depth + (cell.y + 7 - 5);
							world.addRecord(2, recordId, sortDepth, cell.direction, cell.currentFrame(), cell.x, cell.y);
						}
						// Integer.MAX_VALUE marks "none" here and for balloon ids and
						// weatherImage.
						if (furniture.id == 27 && cell.parent == null && floor.eventIndex != Integer.MAX_VALUE)
						{
							Incident incident = world.incidents[floor.eventIndex];
							if (incident.type == 101)
							{
								world.addRecord(5, recordId, 1, 43, 0, cell.x, cell.y);
								world.addRecord(5, recordId, 10, 48, 0, cell.x, cell.y);
							}
							else if (incident.type == 102)
							{
								world.addRecord(5, recordId, 10, 51, 0, cell.x, cell.y);
								world.addRecord(5, recordId, 10, 44, 0, cell.x, cell.y);
							}
							else if (incident.type == 103)
							{
								world.addRecord(5, recordId, 1, 46, 0, cell.x, cell.y);
								world.addRecord(5, recordId, 10, 44, 0, cell.x, cell.y);
								world.addRecord(5, recordId, 10, 47, 0, cell.x, cell.y);
								world.addRecord(5, recordId, 10, 45, 0, cell.x, cell.y);
							}
							else if (incident.type == 104)
							{
								world.addRecord(5, recordId, 1, 43, 0, cell.x, cell.y);
								world.addRecord(5, recordId, 5, 49, 0, cell.x, cell.y);
								world.addRecord(5, recordId, 10, 50, 0, cell.x, cell.y);
							}
							else if (incident.type == 105)
							{
								world.addRecord(5, recordId, 10, 52, 0, cell.x, cell.y);
							}
						}
						if (cell.balloonId != Integer.MAX_VALUE && cell.balloonTime > 0)
						{
							// The balloon bobs one pixel, alternating every 8 ticks of
							// blinkCounter.
							world.addRecord(0, cell.balloonId, 240, Integer.MAX_VALUE, cell.balloonId, cell.x + 30 + 5, cell.y - 15 + blinkCounter / 8 % 2);
						}
					}
				}
			}
			stage = 110;
			if (floor.actor != null && floor.actor.states[0] == 6)
			{
				// remaining counts up as the actor's timer runs down. Above 8 it holds frame 4,
				// otherwise it gives frames 0 to 4. A timer of 15 gives remaining 5, frame 2.
				int remaining = 20 - floor.actor.timers[0];
				int frame = remaining > 8 ? 4 : remaining / 2;
				world.addRecord(4, Integer.MAX_VALUE, 240, 90, frame, floor.actor.x + 30, floor.actor.y - 25);
			}
			stage = 120;
			for (int index = 0; index < world.people.size(); index++)
			{
				Person person = (Person) world.people.elementAt(index);
				if (person.floorIndex == world.currentFloor && person.state != 0)
				{
					Person anchor;
					int sortDepth;
					// A mounted person sorts by the mount's posY so rider and mount stay together
					// in depth order.
					if (person.mount != null)
					{
						anchor = person.mount;
						sortDepth = (int) anchor.posY;
					}
					else
					{
						sortDepth = (int) person.posY;
						anchor = person;
					}
					if (anchor.cell != null && anchor.cell.furniture != null)
					{
						if (anchor.cell.furniture.category != 8 && anchor.cell.furniture.id != 69)
						{
							if ((anchor.cell.furniture.id == 39 || anchor.cell.furniture.id == 43) && anchor.cell.getFirstOccupant() == anchor)
							{
								sortDepth += 5;
							}
						}
						else if (person.cell.getFirstOccupant() == anchor)
						{
							sortDepth += 7;
						}
					}
					if (person.mount != null)
					{
						if (person.direction == 0)
						{
							sortDepth++;
						}
						else if (person.direction == 2)
						{
							sortDepth += 0;
						}
						else if (person.direction == 3)
						{
							sortDepth += 0;
						}
						else if (person.direction == 1)
						{
							sortDepth++;
						}
					}
					if (person.partner != null)
					{
						if (person.direction == 0)
						{
							sortDepth += 0;
						}
						else if (person.direction == 2)
						{
							sortDepth++;
						}
						else if (person.direction == 3)
						{
							sortDepth++;
						}
						else if (person.direction == 1)
						{
							sortDepth += 0;
						}
					}
					world.addRecord(1, index, sortDepth, 0, person.frame, (int) person.posX, (int) person.posY);
					if (person.balloonId != -1 && person.balloonDelay <= 0)
					{
						world.addRecord(0, person.balloonId, (int) person.posY + 15, Integer.MAX_VALUE, person.balloonId, (int) person.posX, (int) person.posY - 23);
					}
				}
			}
			stage = 130;
			for (int group = 0; group < world.workers.length; group++)
			{
				for (int member = 0; member < world.workers[group].length; member++)
				{
					Person person = world.workers[group][member];
					if (person.floorIndex == world.currentFloor && person.state != 0)
					{
						// member must stay below 256 or it collides with the group bits.
						int recordId = group << 8 | member;
						if (person.cell != null && person.cell.furniture != null && person.cell.furniture.id == 36 && person.cell.occupants.indexOf(person) == 1)
						{
							world.addRecord(7, recordId, (int) person.posY - 7 - 4, 0, person.frame, (int) person.posX, (int) person.posY);
						}
						else
						{
							if (person.action != null && person.action.type == 7)
							{
								world.addRecord(7, recordId, (int) person.posY - 7, 0, person.frame, (int) person.posX, (int) person.posY);
							}
							if (person.state == 13)
							{
								world.addRecord(7, recordId, (int) person.posY, 0, person.frame, (int) person.posX, (int) person.posY);
								// For state 13 the pose runs frame/4 (poses 0 to 5) over the first
								// 24 frames. It then repeats a 22-frame phase cycle
								// cell.repeatCount times, mapping phases 0-3, 4-7, 8-11 and 12+ to
								// poses 6 to 9, and holds pose 10 afterwards. Frame 30 gives phase
								// 6, pose 7. Phase is negative before frame 24, but poses 7 and 8
								// are reached only from frame 24 on.
								int phase = (person.frame - 24) % 22;
								int pose;
								if (person.frame < 24)
								{
									pose = person.frame / 4;
								}
								else if (person.frame < person.cell.repeatCount * 22 + 24)
								{
									if (phase < 4)
									{
										pose = 6;
									}
									else if (phase < 8)
									{
										pose = 7;
									}
									else if (phase < 12)
									{
										pose = 8;
									}
									else
									{
										pose = 9;
									}
								}
								else
								{
									pose = 10;
								}
								if (pose == 7 || pose == 8)
								{
									int effectX = (int) person.posX + 13;
									// The effect rises one pixel per phase step. At phase 6 it
									// sits 16 pixels above posY.
									int effectY = (int) person.posY - 10 - phase;
									world.addRecord(11, recordId, (int) person.posY + 15, Integer.MAX_VALUE, person.effectFrame, effectX, effectY);
								}
							}
							else if (person.state == 21)
							{
								world.addRecord(7, recordId, (int) person.posY + 5, 0, person.frame, (int) person.posX, (int) person.posY);
							}
							else
							{
								world.addRecord(7, recordId, (int) person.posY, 0, person.frame, (int) person.posX, (int) person.posY);
							}
							if (person.balloonId != -1 && person.balloonDelay <= 0)
							{
								if (person.state == 21)
								{
									world.addRecord(0, person.balloonId, (int) person.posY + 15, Integer.MAX_VALUE, person.balloonId, (int) person.posX + 14,
											(int) person.posY - 43);
								}
								else
								{
									world.addRecord(0, person.balloonId, (int) person.posY + 15, Integer.MAX_VALUE, person.balloonId, (int) person.posX,
											(int) person.posY - 23);
								}
							}
						}
					}
				}
			}
			stage = 140;
			if (world.currentFloor == 1)
			{
				for (int index = 0; index < world.visitors.length; index++)
				{
					Person person = world.visitors[index];
					if (person.state != 0)
					{
						// Visitors are drawn only on floor 1 and are not filtered by floorIndex.
						world.addRecord(6, index, (int) person.posY, 0, person.frame, (int) person.posX, (int) person.posY);
					}
				}
			}
			stage = 150;
			for (int group = 0; group < world.companions.length; group++)
			{
				for (int member = 0; member < world.companions[group].length; member++)
				{
					Person person = world.companions[group][member];
					if (person.floorIndex == world.currentFloor && person.state != 0)
					{
						int recordId = group << 8 | member;
						// Companions use fixed depths instead of their position: 4 for the first
						// member of a group, 6 for the others.
						int sortDepth = 4;
						if (member != 0)
						{
							sortDepth = 6;
						}
						world.addRecord(10, recordId, sortDepth, 0, person.frame, (int) person.posX, (int) person.posY);
						if (person.balloonId != -1 && person.balloonDelay <= 0)
						{
							world.addRecord(0, person.balloonId, (int) person.posY + 15, Integer.MAX_VALUE, person.balloonId, (int) person.posX, (int) person.posY - 23);
						}
					}
				}
			}
			stage = 160;
			if (world.floors[world.currentFloor].hasAttendant)
			{
				Person attendant = world.attendants[world.currentFloor];
				int floorIndex = world.currentFloor;
				world.addRecord(9, floorIndex, (int) attendant.posY - 2, 0, attendant.frame, (int) attendant.posX, (int) attendant.posY);
				if (attendant.balloonId != -1 && attendant.balloonDelay <= 0)
				{
					world.addRecord(0, attendant.balloonId, (int) attendant.posY + 15, Integer.MAX_VALUE, attendant.balloonId, (int) attendant.posX, (int) attendant.posY - 23);
				}
			}
			stage = 170;
			world.drawRecords(offscreen);
			if (Preferences.getInstance().showOverlay)
			{
				world.floors[world.currentFloor].drawOverlay(offscreen);
			}
			stage = 180;
			if (world.currentFloor == 1)
			{
				if (world.settings.values[1] == 1)
				{
					offscreen.setBlend(0, world.shade, 0);
				}
				int imageIndex = world.currentFloor == 1 && world.getSeason() == 3 ? 18 : 4;
				GameState.drawPart(offscreen, 0, 25, world.backgroundSprite.parts[0], world.backgroundSprite.images[imageIndex], 0);
				if (world.settings.values[1] == 1)
				{
					offscreen.setBlend(0, 255, 0);
				}
			}
			stage = 190;
			if (world.currentFloor == 1)
			{
				// Whole hours from getTime(). A value of 75600 gives hour 21. The night tint
				// covers hours 20 through 6.
				int hour = world.getTime() / 3600;
				// Night tint
				if ((hour >= 20 || hour < 7) && world.settings.values[1] == 1)
				{
					offscreen.setBlend(1, 218, 255);
					SpritePart.setClip(0, 25, viewWidth, viewHeight);
					world.uiSprite.parts[101].draw(offscreen, 0.0F, 25.0F, world.uiSprite.images);
					SpritePart.clearClip();
					offscreen.setBlend(0, 255, 0);
				}
			}
			stage = 200;
			if (mode == 0)
			{
				int hour = world.getTime() / 3600;
				int weatherImage = Integer.MAX_VALUE;
				// In tutorial mode, weather shows only on hours divisible by 3.
				if (!world.tutorialMode || world.tutorialMode && hour % 3 == 0)
				{
					int weather = world.getWeather();
					if (weather == 3 || weather == 4)
					{
						weatherImage = 80;
						if (weather == 4)
						{
							weatherImage = 81;
						}
					}
				}
				// Between hours 7 and 20, a positive settings value 30 overrides any weather with
				// image 82.
				if (hour >= 7 && hour < 21 && world.settings.values[30] > 0)
				{
					weatherImage = 82;
				}
				if (weatherImage != Integer.MAX_VALUE)
				{
					GameState.drawPart(offscreen, 0, (215 - viewHeight) / 2, world.uiSprite.parts[91], world.uiSprite.images[weatherImage], world.tick / 4);
					// The second layer runs half of a 40-tick cycle ahead of the first: (tick +
					// 60) % 40 equals (tick + 20) % 40. Dividing by 4 gives frames 0 to 9.
					int shiftedTick = (world.tick + 20 + 40) % 40;
					GameState.drawPart(offscreen, 0, (215 - viewHeight) / 2, world.uiSprite.parts[91], world.uiSprite.images[weatherImage], shiftedTick / 4);
				}
			}
			stage = 210;
			// Highlight the cells where the selected furniture can be placed
			if (mode == 1 || mode == 3 || mode == 4)
			{
				offscreen.setBlend(1, 160, 85);
				for (int column = 0; column < floor.cells.length; column++)
				{
					for (int row = 0; row < floor.cells[column].length; row++)
					{
						Cell cell = floor.cells[column][row];
						// Placement highlights skip direction 2, kind 16, the selected cell and
						// child cells. They show empty cells, or cells whose furniture is movable
						// with tier at most 2 and grade at most 9.
						if (cell != null && cell.direction != 2 && cell.kind != 16
								&& (cell.furniture == null || cell.furniture.movable && cell.tier <= 2 && cell.grade <= 9) && cell != world.selectedCell && cell.parent == null)
						{
							int partIndex = 38;
							if (cell.children.size() > 0)
							{
								partIndex = 39;
							}
							world.uiSprite.parts[partIndex].draw(offscreen, cell.x, cell.y, world.uiSprite.images, cell.direction);
						}
					}
				}
				offscreen.setBlend(0, 255, 0);
			}
			if ((mode == 1 || mode == 3 || mode == 4) && world.selectedCell != null)
			{
				Cell selected = world.selectedCell;
				int partIndex = selected.children.size() > 0 ? 37 : 36;
				offscreen.setBlend(1, 160, 85);
				SpritePart part = world.uiSprite.parts[partIndex];
				float x = selected.x;
				float y = selected.y;
				Image[] images = world.uiSprite.images;
				// Each direction owns two frames and the blink picks between them, so direction 1
				// uses frames 2 and 3.
				int frameBase = selected.direction * 2;
				part.draw(offscreen, x, y, images, blinkCounter / 8 % 2 + frameBase);
				offscreen.setBlend(0, 255, 0);
				if (selected.direction == 0)
				{
					world.uiSprite.parts[26].draw(offscreen, selected.x + 30 + 10, selected.y - 25, world.uiSprite.images, blinkCounter / 8 % 2);
				}
				else
				{
					world.uiSprite.parts[26].draw(offscreen, selected.x + 30, selected.y - 25, world.uiSprite.images, blinkCounter / 8 % 2);
				}
			}
			stage = 220;
			// Room rows are drawn in untranslated buffer coordinates.
			offscreen.setTranslate(0, 0);
			// Progress rows of the occupied rooms
			if (mode != 1 && mode != 3 && mode != 4)
			{
				int row = 0;
				for (int index = 0; index < world.floorRooms[world.currentFloor].size(); index++)
				{
					Cell room = (Cell) world.floorRooms[world.currentFloor].elementAt(index);
					if (room.floor.index == world.currentFloor)
					{
						int size = room.occupants.size();
						if (size > 0)
						{
							int totalScore;
							// The score sum is taken only with two or more occupants. A single
							// occupant counts as 0, so the marker at 1700 needs at least two.
							if (size >= 2)
							{
								totalScore = 0;
								for (int occupant = 0; occupant < room.occupants.size(); occupant++)
								{
									totalScore = ((Person) room.occupants.elementAt(occupant)).profile.getScore() + totalScore;
								}
							}
							else
							{
								totalScore = 0;
							}
							if (room.kind == 6)
							{
								// Rows are 16 pixels apart starting at y 25. Only kind 6 rooms
								// take up a row.
								int rowY = row * 16 + 25;
								if (world.settings.values[1] == 1)
								{
									offscreen.setBlend(1, 192, 63);
								}
								world.uiSprite.parts[33].draw(offscreen, 120.0F, rowY, world.uiSprite.images, 0);
								if (world.settings.values[1] == 1)
								{
									offscreen.setBlend(0, 255, 0);
								}
								int stepValue = room.step == 1 ? 1 : room.stepCount;
								// gaugeFrame advances three times faster than the cycle and is
								// capped at cycle - 1. With cycle 30, animFrame 8 gives 21 and
								// animFrame 12 gives 33, capped to 29. animFrame 0 would give -1,
								// so it is clamped to 0.
								int cycle = (int) (Person.cycleLength / room.speed);
								int position = (room.animFrame - 1) % cycle;
								if (position < 0)
								{
									position = 0;
								}
								int gaugeFrame = position * 3;
								if (gaugeFrame > cycle - 1)
								{
									gaugeFrame = cycle - 1;
								}
								// The gauge is raised one pixel for the first third of the cycle.
								// A finished room (step equals stepCount) always shows the full,
								// unraised gauge.
								int offsetY = gaugeFrame <= cycle / 3 ? -1 : 0;
								if (room.step == room.stepCount)
								{
									gaugeFrame = cycle - 1;
									offsetY = 0;
								}
								world.drawGauge(offscreen, world.textSprite, 1, stepValue, room.step, 150, offsetY + rowY + 3, 4, gaugeFrame, cycle - 1);
								world.textSprite.parts[24].draw(offscreen, 151.0F, rowY + 2, world.textSprite.images, 0);
								if (room.elapsed == room.duration)
								{
									gaugeFrame = cycle - 1;
								}
								if (gaugeFrame < (cycle - 1) / 2)
								{
									GameState state = world;
									Sprite textSprite = world.textSprite;
									long duration = room.duration;
									long elapsed = room.elapsed;
									// Only the local copy is reduced, so the time gauge receives
									// cycle - 1 as its last frame.
									cycle--;
									state.drawTimeGauge(offscreen, textSprite, 8, Integer.MAX_VALUE, duration, elapsed, 25, 236, rowY + 3, 4, 0, cycle, true);
								}
								else
								{
									GameState state = world;
									Sprite textSprite = world.textSprite;
									long duration = room.duration;
									long elapsed = room.elapsed;
									cycle--;
									state.drawTimeGauge(offscreen, textSprite, 8, Integer.MAX_VALUE, duration, elapsed, 25, 236, rowY + 3, 4, gaugeFrame, cycle, true);
								}
								if (totalScore >= 1700)
								{
									world.uiSprite.parts[129].draw(offscreen, 87.0F, rowY + 1 + blinkCounter / 8 % 2, world.uiSprite.images, 0);
								}
								Person first = room.getFirstOccupant();
								if (first.partner != null)
								{
									first.partner.profile.drawFace(offscreen, 116, rowY + 2);
								}
								first.profile.drawFace(offscreen, 128, rowY + 2);
								row++;
							}
						}
					}
				}
			}
			// The pooled graphics is returned before the buffer is copied to the screen.
			graphicsPool.release(offscreen);
			g.setTranslate(0, 0);
			viewWidth = Screen.getWidth();
			viewHeight = Screen.getHeight();
			int slideOffset = 0;
			// While the view is swiped, the copied buffer is nudged 2 pixels in the swipe
			// direction.
			if (currentParent == 0)
			{
				slideOffset = 2;
			}
			else if (currentParent == 1)
			{
				slideOffset = -2;
			}
			g.save();
			g.clipRect(0.0F, 25.0F, viewWidth, viewHeight);
			Image buffer = background;
			slideOffset += 25;
			// Copies the buffer from row 25 onward into the area below the header.
			g.drawImage(buffer, 0.0F, slideOffset, viewWidth, viewHeight, 0, 25, viewWidth, viewHeight);
			if (currentParent == 0)
			{
				world.uiSprite.parts[131].draw(g, 0.0F, -75.0F, world.uiSprite.images, 1);
			}
			else if (currentParent == 1)
			{
				world.uiSprite.parts[131].draw(g, 0.0F, viewHeight + 100, world.uiSprite.images, 0);
			}
			if (mode == 0)
			{
				if (slideY > 0)
				{
					short[] frameRect = world.uiSprite.parts[131].getFrame(0);
					world.uiSprite.parts[131].draw(g, 0.0F, 25 - frameRect[3] + slideY, world.uiSprite.images, 1);
				}
				else if (slideY < 0)
				{
					short[] frameRect = world.uiSprite.parts[131].getFrame(1);
					SpritePart part = world.uiSprite.parts[131];
					int height = viewHeight;
					part.draw(g, 0.0F, frameRect[3] + height + slideY, world.uiSprite.images, 0);
				}
			}
			viewWidth = savedWidth;
			viewHeight = savedHeight;
			stage = 230;
			world.uiSprite.parts[57].draw(g, 0.0F, 25.0F, world.uiSprite.images, 0);
			GameState.drawNum(g, world.textSprite, 39, Integer.MAX_VALUE, world.getMoney(), Integer.MAX_VALUE, 53, 29, 4);
			stage = 240;
			stage = 250;
			if (!world.tutorialMode)
			{
				world.uiSprite.parts[27].draw(g, viewWidth - 52, 25.0F, world.uiSprite.images, 0);
			}
			stage = 260;
			if (mode == 1)
			{
				if (selectTimer <= 0)
				{
					world.drawHelp(g, 0, Screen.getHeight() - 22, world.helpTexts[0]);
				}
				else if (world.selectedCell != null && world.selectedCell.kind != 16 && world.currentHelp.textId != Integer.MAX_VALUE)
				{
					world.drawHelp(g, 0, Screen.getHeight() - 22, world.currentHelp);
				}
			}
			else if (mode == 3)
			{
				world.drawHelp(g, 0, Screen.getHeight() - 22, world.helpTexts[14]);
			}
			else if (mode == 4)
			{
				world.drawHelp(g, 0, Screen.getHeight() - 22, world.helpTexts[15]);
			}
			g.clipRect(0.0F, 25.0F, viewWidth, viewHeight);
			// Floor banner sliding in
			if (screenManager.getCurrent() == this && bannerTimer >= 0)
			{
				int bannerY;
				// The banner holds at y 25 while bannerTimer is above 18, then slides up one pixel
				// per tick. At bannerTimer 10 it is at y 17.
				if (100 - bannerTimer < 82)
				{
					bannerY = 25;
				}
				else
				{
					bannerY = 25 - (18 - bannerTimer) * 1;
				}
				world.uiSprite.parts[29].draw(g, 0.0F, bannerY, world.uiSprite.images, 0);
				if (world.currentFloor == 0)
				{
					GameState.drawNum(g, world.textSprite, 23, 20, 1L, 21, 30, bannerY + 2, 4);
				}
				else
				{
					GameState.drawNum(g, world.textSprite, 23, Integer.MAX_VALUE, world.currentFloor, 21, 30, bannerY + 2, 4);
				}
				int count = world.floorCounts[world.currentFloor];
				GameState.drawNum(g, world.textSprite, 8, Integer.MAX_VALUE, count, 22, 60, bannerY + 5, 4);
			}
			g.restore();
			stage = 270;
			g.setTranslate(translateX, translateY);
			viewWidth = savedWidth;
			viewHeight = savedHeight;
			g.restore();
			stage = 280;
		}
		// The current screen must be a ScoreFormBase or this cast throws. The listed menu ids hide
		// the lower panels.
		ScoreFormBase current = (ScoreFormBase) screenManager.getCurrent();
		int showPanels;
		if (current instanceof MenuScreen)
		{
			switch (((MenuScreen) current).menuId)
			{
				case 3:
				case 4:
				case 9:
				case 23:
				case 58:
				case 66:
					showPanels = 0;
					break;
				default:
					showPanels = 1;
					break;
			}
		}
		else
		{
			showPanels = 1;
		}
		if (mode == 2 || previousMode == 2 || nextMode == 2)
		{
			stage = 1000;
			int baseX = slideX;
			// While a transition leaves or enters mode 2, its panel sits one screen width (less
			// one pixel) to the left or right of slideX.
			int fromX = previousMode == 2 ? slideX - viewWidth + 1 : baseX;
			int panelX = nextMode == 2 ? slideX + viewWidth - 1 : fromX;
			int savedWidth = viewWidth;
			int savedHeight = viewHeight;
			viewWidth = Screen.getWidth();
			viewHeight = Screen.getHeight() - 25;
			int translateX = g.getTranslateX();
			int translateY = g.getTranslateY();
			g.setTranslate(panelX, 0);
			drawListPanel(g);
			g.setTranslate(translateX, translateY);
			viewWidth = savedWidth;
			viewHeight = savedHeight;
		}
		if (mode == 5 || previousMode == 5 || nextMode == 5)
		{
			stage = 1300;
			int baseX = slideX;
			int fromX = previousMode == 5 ? slideX - viewWidth + 1 : baseX;
			int panelX = nextMode == 5 ? slideX + viewWidth : fromX;
			int savedWidth = viewWidth;
			int savedHeight = viewHeight;
			viewWidth = Screen.getWidth();
			viewHeight = Screen.getHeight();
			int translateX = g.getTranslateX();
			int translateY = g.getTranslateY();
			g.setTranslate(panelX, 0);
			drawDetailPanel(g);
			g.setTranslate(translateX, translateY);
			viewWidth = savedWidth;
			viewHeight = savedHeight;
			stage = 1310;
			drawGuide(g, 2, this.guideIndex);
			stage = 1320;
			stage = 1330;
		}
		int panelHeight;
		if (showPanels == 1 && (mode == 0 || previousMode == 0 || nextMode == 0))
		{
			int translateX = g.getTranslateX();
			int translateY = g.getTranslateY();
			int savedWidth = viewWidth;
			int savedHeight = viewHeight;
			viewWidth = getAreaWidth();
			viewHeight = Screen.getHeight() - 240;
			int panelX = slideX;
			if (previousMode == 0)
			{
				panelX = slideX - viewWidth;
			}
			if (nextMode == 0)
			{
				panelX = slideX + viewWidth;
			}
			Notice notice = null;
			int bannerShift = 0;
			// settings value 53 of -1 means no notice. Anchor 0 shifts by -2 * slide and anchor 8
			// by 2 * slide - 24, so slide 5 gives -10 or -14. Any other anchor drops the notice
			// and uses a shift of -26.
			if (world.settings.values[53] != -1)
			{
				if (world.settings.values[53] != -1)
				{
					notice = world.notices[world.settings.values[53]];
					int slide = notice.banner.slide;
					if (notice.banner.anchor != 9)
					{
						if (notice.banner.anchor == 0)
						{
							bannerShift = -slide * 2;
						}
						else if (notice.banner.anchor == 8)
						{
							bannerShift = slide * 2 - 24;
						}
						else
						{
							notice = null;
						}
					}
					else
					{
						notice = null;
					}
				}
				if (notice != null)
				{
					g.setTranslate(panelX, Screen.getHeight() - (bannerShift + 240));
					drawStatusPanel(g);
					g.setTranslate(translateX, translateY);
				}
				else
				{
					bannerShift = -26;
				}
			}
			else
			{
				g.setTranslate(panelX, Screen.getHeight() - 240);
				drawStatusPanel(g);
				g.setTranslate(translateX, translateY);
				bannerShift = 0;
			}
			// The panel clip height shrinks or grows with the banner shift. A shift of -10 on an
			// 800-pixel screen gives 760.
			panelHeight = Screen.getHeight() - 50 - bannerShift;
			viewWidth = savedWidth;
			viewHeight = savedHeight;
		}
		else
		{
			panelHeight = 0;
		}
		if (mode == 0 || mode == 2 || mode == 5)
		{
			stage = 1340;
			int translateX = g.getTranslateX();
			int translateY = g.getTranslateY();
			int savedWidth = viewWidth;
			int savedHeight = viewHeight;
			// Popups are centred against the 215-pixel view height.
			g.setTranslate(0, (getAreaHeight() - 215) / 2);
			int popupId = world.settings.values[19];
			if (popupId != -1 && screenManager.getCurrent() == this)
			{
				drawPopup(g, popupId);
			}
			g.setTranslate(translateX, translateY);
			viewWidth = savedWidth;
			viewHeight = savedHeight;
		}
		if (showPanels == 1)
		{
			int translateX = g.getTranslateX();
			int translateY = g.getTranslateY();
			if (mode == 0 || mode == 2 || mode == 5)
			{
				g.save();
				SpritePart.clearClip();
				if (mode == 0 || previousMode == 0 || nextMode == 0)
				{
					int panelX = slideX;
					if (previousMode == 0)
					{
						panelX = slideX - viewWidth;
					}
					if (nextMode == 0)
					{
						panelX = slideX + viewWidth;
					}
					g.setTranslate(0, 0);
					int bannerY = Screen.getHeight() - 50;
					Notice notice = null;
					// Repeats the notice test above to place the banner. An anchor other than 0 or
					// 8 leaves it at the bottom minus 24.
					if (world.settings.values[53] != -1)
					{
						notice = world.notices[world.settings.values[53]];
						if (notice.banner.anchor != 9)
						{
							int bottom = Screen.getHeight() - 24;
							int slide = notice.banner.slide;
							if (notice.banner.anchor == 0)
							{
								bannerY = bottom + (24 - slide * 2);
							}
							else
							{
								bannerY = notice.banner.anchor == 8 ? bottom + slide * 2 : bottom;
							}
						}
						else
						{
							notice = null;
						}
					}
					if (screenManager.getCurrent() == this)
					{
						drawGuide(g, 1, this.guideIndex);
					}
					g.clipRect(panelX, 0.0F, viewWidth, panelHeight);
					world.drawPanel(g, panelX, panelHeight);
					g.restore();
					// The banner is drawn after restore so the panel clip does not cut it.
					if (notice != null)
					{
						notice.banner.draw(g, panelX, bannerY, notice.banner.slide);
					}
				}
				if (mode == 2 || previousMode == 2 || nextMode == 2)
				{
					int panelX = slideX;
					if (previousMode == 2)
					{
						panelX = slideX - viewWidth;
					}
					if (nextMode == 2)
					{
						panelX = slideX + viewWidth;
					}
					g.setTranslate(0, 0);
					int panelBottom = Screen.getHeight() - 50;
					g.clipRect(panelX, 0.0F, viewWidth, panelBottom);
					world.drawPanel(g, panelX, panelBottom);
					g.restore();
				}
				if (mode == 5 || previousMode == 5 || nextMode == 5)
				{
					int panelX = slideX;
					if (previousMode == 5)
					{
						panelX = slideX - viewWidth;
					}
					if (nextMode == 5)
					{
						panelX = slideX + viewWidth;
					}
					g.setTranslate(0, 0);
					int screenHeight = Screen.getHeight();
					g.clipRect(panelX, 0.0F, viewWidth, screenHeight);
					world.drawPanel(g, panelX, screenHeight);
					g.restore();
				}
				stage = 1350;
			}
			g.setTranslate(translateX, translateY);
		}
		// arrowFlash falls by one per frame until it reaches zero.
		if (arrowFlash > 0)
		{
			arrowFlash--;
		}
		// Scroll arrows, highlighted while arrowFlash runs
		if (arrowFlash <= 0 && mode != 1 && mode != 3 && mode != 4)
		{
			if (mode == 0 || mode == 2 || mode == 5)
			{
				int translateX = g.getTranslateX();
				int translateY = g.getTranslateY();
				g.setTranslate(0, 25);
				if (mode == 0)
				{
					Widgets.drawArrow(g, 26, 0, getAreaHeight() / 2, world.uiSprite.parts[132], 3, 16, Style.get(1));
					Widgets.drawArrow(g, 26, getAreaWidth(), getAreaHeight() / 2, world.uiSprite.parts[132], 1, 18, Style.get(1));
				}
				else
				{
					Widgets.drawArrow(g, 26, 0, getAreaHeight() / 2, world.uiSprite.parts[132], 3, 16, Style.get(1));
					Widgets.drawArrow(g, 26, getAreaWidth(), getAreaHeight() / 2, world.uiSprite.parts[132], 1, 18, Style.get(1));
				}
				if (mode == 0)
				{
					if (!isTopFloor(world.currentFloor))
					{
						Widgets.drawArrow(g, 26, getAreaWidth() / 2, 0, world.uiSprite.parts[132], 0, 17);
					}
					if (!isBottomFloor(world.currentFloor))
					{
						Widgets.drawArrow(g, 26, getAreaWidth() / 2, getAreaHeight(), world.uiSprite.parts[132], 2, 19);
					}
				}
				g.setTranslate(translateX, translateY);
			}
		}
		else
		{
			int translateX = g.getTranslateX();
			int translateY = g.getTranslateY();
			g.setTranslate(0, 25);
			if (mode == 0 || mode == 2 || mode == 5)
			{
				Widgets.drawArrow(g, 25, 0, getAreaHeight() / 2, world.uiSprite.parts[132], 3, 16, Style.get(1));
				Widgets.drawArrow(g, 25, getAreaWidth(), getAreaHeight() / 2, world.uiSprite.parts[132], 1, 18, Style.get(1));
			}
			if (mode == 0 || mode == 1 || mode == 3 || mode == 4)
			{
				if (!isTopFloor(world.currentFloor))
				{
					Widgets.drawArrow(g, 25, getAreaWidth() / 2, 0, world.uiSprite.parts[132], 0, 17);
				}
				if (!isBottomFloor(world.currentFloor))
				{
					Widgets.drawArrow(g, 25, getAreaWidth() / 2, getAreaHeight(), world.uiSprite.parts[132], 2, 19);
				}
			}
			g.setTranslate(translateX, translateY);
		}
	}
}
