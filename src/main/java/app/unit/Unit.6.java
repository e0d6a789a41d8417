/*
 * Draws one unit per frame: paint first shifts the anchor when the unit is one half of a
 * leader/follower pair, then branches on the numeric state to draw layered body, head and
 * held-item sprites, stacked cargo icons, speech bubbles and progress gauges. All sprite banks and
 * drawing helpers come from the shared static world, and t is the tick count within the current
 * state. After the state drawing, a unit with no leader also draws facility-side animation for
 * states 4 to 6 and at most one pop-up effect described by the effect arrays. Every exception
 * inside paint is caught and printed, so a bad index only loses the rest of this unit's frame.
 */
package app.unit;

import app.game.GameState;
import java.util.Vector;
import kairo.android.ui.Graphics;
import kairo.android.ui.SpriteFrame;
import app.model.Customer2;
import model.EffectFrames;
import app.model.Player;
import app.shop.GameScreen;

public final class Unit
{
	/**
	 * Shared by all units; every sprite bank (buttonA to buttonH), the item images and the drawing
	 * helpers used by paint are reached through it, so it must hold a GameState before any paint
	 * call, or the outer catch swallows the resulting exception.
	 */
	private static GameState world;

	/**
	 * Values compared against slotBonus in states 5, 6, 36 and 38 to pick an extra overlay or a
	 * different draw routine; they are not final, so they are ordinary mutable statics.
	 */
	private static int MODE_NONE = 0;
	private static int MODE_ONE = 1;
	private static int MODE_TWO = 2;
	private static int MODE_THREE = 3;
	private static int MODE_FOUR = 4;
	private static int MODE_FIVE = 5;

	/**
	 * Divided by target.speed in state 11 to space the rising cargo icons, e.g. speed 1.5 starts a
	 * new icon every 20 ticks.
	 */
	public static int defaultDelay = 30;
	/**
	 * Divided by target.speed in state 11 to extend how long a finished icon stays at the top.
	 */
	private static int baseOffset = 20;

	private static int ROW_STEP = 2;
	private static int COL_COUNT = 6;
	private static int ATTACK_ROWS = 3;
	private static int SKILL_ROWS = 2;
	private static int FIRST_ROW = 1;
	private static int GRID_HEIGHT = 16;

	/**
	 * With the values shown this is 6 + (16 - 6 - 8) = 8, the elapsed tick at which a state 11
	 * icon has risen the full GRID_HEIGHT: 3 px per tick for 2 ticks, 2 px per tick until tick 6
	 * (total 14), then 1 px per tick, reaching 16 at tick 8.
	 */
	private static int GRID_BASE = COL_COUNT
			+ (GRID_HEIGHT - (ROW_STEP) * ATTACK_ROWS - (COL_COUNT - ROW_STEP) * SKILL_ROWS);

	/**
	 * Divisor of the state 20 progress gauge (t * 1000 / bonus); zero throws, and the outer catch
	 * then drops the rest of the frame.
	 */
	public int bonus;
	/**
	 * Read only in the bubble branch, where state 21 uses it instead of t as the elapsed time.
	 */
	private int mode;
	/**
	 * Compared with the MODE_* values to choose state-specific variants.
	 */
	private int slotBonus;

	// Pop-up effect shown above the unit: kind, value and remaining time
	private int[] effectType;
	private int[] effectValue;
	/**
	 * Only element 0 of each effect array is read; an effectType of Integer.MAX_VALUE means no
	 * effect. paint treats the timer as time left, and each effect kind turns it into elapsed time
	 * by subtracting it from that kind's own length (24, 50, 24, 54, 40 or 20).
	 */
	private int[] effectTimer;

	/**
	 * Its y and x fields are read by effects 1 and 2 as current values on a 0 to 100 scale.
	 */
	public Customer2 profile;
	/**
	 * Layer mode: 1 swaps the body index to slotIndexX and skips the buttonE base layer; it also
	 * takes part in the visibility test at the top of paint.
	 */
	public int mode2;
	/**
	 * Direction 0 to 3, used as the index into the per-direction Customer2 tables and to choose
	 * pair offsets and draw order.
	 */
	public int facing;
	/**
	 * Key for the dispatch in paint; it is also copied into GameScreen.stage on every paint.
	 */
	public int state;
	/**
	 * Per-state counter read by states 4, 5, 6, 26 and 27 to pick frames or offsets.
	 */
	public int count;
	/**
	 * altImageId, animFrame and delay index the atlases of buttonE, buttonF and buttonG for the
	 * base, body and head layers, with -1 meaning unset; actionId is a buttonA frame drawn as a
	 * held item, -1 for none.
	 */
	public int animFrame, altImageId, delay, actionId;
	/**
	 * Compared with current by identity in state 34 to choose between two drawings.
	 */
	public Anchor anchorC;
	public Anchor current;
	/**
	 * Facility the unit is working with; its speed, direction, position, customer, player and rows
	 * drive many states, and most of them read it without a null check.
	 */
	public Facility target;
	/**
	 * Holds ElevatorRequest entries; state 3 reads only the last one, state 11 all of them.
	 */
	public Vector cargo;
	/**
	 * Pair links: paint pushes a unit with a follower one way and a unit with a leader the
	 * opposite way, and only a unit with no leader draws the facility animation and the pop-up
	 * effect, so a pair shows them once.
	 */
	public Unit leader;
	public Unit follower;

	/**
	 * sx and sy are the screen anchor and t the ticks spent in the current state; the anchor may
	 * be shifted for pairs before any drawing.
	 */
	public final void paint(Graphics g, int sx, int sy, int t)
	{
		try
		{
			// Both GameScreen fields are written on every call, so the last unit painted in a
			// frame decides their values.
			GameScreen.frameDelay = 1000;
			GameScreen.stage = state;
			// With mode2 0 all three atlas ids must be set; with mode2 1 only the body and head
			// ids are checked; any other mode2 always passes.
			if (mode2 == 0 ? altImageId != -1 && animFrame != -1 && delay != -1
					: mode2 != 1 || animFrame != -1 && delay != -1)
			{
				// Units walking in a pair are drawn slightly apart
				if (follower != null)
				{
					// A follower pushes this unit one way, a leader pushes the partner the
					// opposite way, so a pair facing 0 ends 10 px apart horizontally and 4 px
					// vertically.
					if (facing == 0)
					{
						sy -= 2;
						sx -= 5;
					} else if (facing == 2)
					{
						sy += 2;
						sx += 5;
					} else if (facing == 3)
					{
						sy += 2;
						sx -= 5;
					} else if (facing == 1)
					{
						sy -= 2;
						sx += 5;
					}
				}

				if (leader != null)
				{
					if (facing == 0)
					{
						sx += 5;
						sy += 2;
					} else if (facing == 2)
					{
						sx -= 5;
						sy -= 2;
					} else if (facing == 3)
					{
						sx += 5;
						sy -= 2;
					} else if (facing == 1)
					{
						sx -= 5;
						sy += 2;
					}
				}

				// States 0 and 30 draw nothing at all, including the facility animation and pop-up
				// effect, which sit inside this block.
				if (state != 30 && state != 0)
				{
					// States 2, 16 and 40 fall to drawBox with the last argument 4 in the else
					// below.
					if (state != 2 && state != 16 && state != 40)
					{
						if (state == 3)
						{
							int aframe = altImageId;
							int wframe = animFrame;
							int sframe = delay;
							int index = facing;
							int layers = mode2;

							Player player;
							ElevatorRequest elevator;
							// Only the last cargo entry matters: its fromFloor is the number of
							// stacked icons and its stop supplies the icon variant.
							if (cargo.size() > 0)
							{
								elevator = (ElevatorRequest) cargo.lastElement();
								player = elevator.stop;
								int startY;
								int startX;
								// Facing 0 and 3 draw the icon stack before the body so it is
								// hidden behind it; facing 1 and 2 draw it afterwards, in the loop
								// further down.
								if (index == 0)
								{
									startY = sy - 23;
									startX = sx;
								} else if (index == 3)
								{
									startY = sy - 23;
									startX = sx - 20;
								} else
								{
									startY = 0;
									startX = Integer.MAX_VALUE;
								}

								if (startX != Integer.MAX_VALUE)
								{
									// Icon i appears at t = 5i and rises 2 px per tick for 6 ticks
									// (12 px), and is hidden once the next icon has finished
									// rising, except the last, which stays. With fromFloor 3 and t
									// 12: icon 0 is hidden (12 - 5 >= 6), icon 1 sits 12 px up,
									// icon 2 sits 4 px up.
									for (int i = 0; i < elevator.fromFloor; i += 1)
									{
										if (i * 5 <= t
												&& (i + 1 >= elevator.fromFloor || t - (i + 1) * 5 < 6))
										{
											int dt = t - i * 5;
											dt = dt > 6 ? 6 : dt;
											world.buttonA.frames[23].draw(g, startX, startY
													- dt * 2, world.buttonA.atlas,
													player.extraA);
										}
									}
								}
							} else
							{
								// Without cargo both stay null; the second icon loop is behind the
								// same size check, so they are never dereferenced.
								player = null;
								elevator = null;
							}

							int baseIndex = Customer2.slotIndexA[index];
							int wIndex = Customer2.slotIndexW[index];
							int sIndex = Customer2.slotIndexC[index];
							int bodyIndex = layers == 1 ? Customer2.slotIndexX[index] : wIndex;

							if (layers != 1)
							{
								GameState.drawFrames(g, sx, sy, world.buttonE.frames[baseIndex],
										world.buttonE.atlas[aframe], 0);
							}
							// The body uses frame 0 until t reaches 8, then frame 1.
							GameState.drawFrames(g, sx, sy, world.buttonF.frames[bodyIndex],
									world.buttonF.atlas[wframe], t < 8 ? 0 : 1);
							GameState.drawFrames(g, sx, sy, world.buttonG.frames[sIndex],
									world.buttonG.atlas[sframe], 0);

							if (cargo.size() > 0)
							{
								int startX;
								int startY;
								if (index == 1)
								{
									startX = sx + 5;
									startY = sy - 21;
								} else if (index == 2)
								{
									startX = sx - 20 + 2;
									startY = sy - 21;
								} else
								{
									startX = Integer.MAX_VALUE;
									startY = Integer.MAX_VALUE;
								}

								if (startX != Integer.MAX_VALUE)
								{
									for (int i = 0; i < elevator.fromFloor; i += 1)
									{
										if (i * 5 <= t
												&& (i + 1 >= elevator.fromFloor || t - (i + 1) * 5 < 6))
										{
											int dt1 = t - i * 5;
											if (dt1 > 6)
											{
												dt1 = 6;
											}
											world.buttonA.frames[23].draw(g, startX, startY
													- dt1 * 2, world.buttonA.atlas,
													player.extraA);
										}
									}
								}
							}
						} else if (state == 10)
						{
							// Playback speed is target.speed / 6 floored at 1, so speed 12 runs
							// the frame animation at twice the tick rate and anything below 6 at
							// the plain rate.
							float speed = target.speed / 6.0F;
							drawFrame(g, sx, sy, (int) ((speed < 1.0F ? 1.0F : speed) * t), 0);
							drawLayers(g, sx, sy, altImageId, animFrame, delay,
									facing, mode2, 1);
						} else if (state == 7)
						{
							drawLayers(g, sx, sy, altImageId, animFrame, delay,
									facing, mode2, 0);
						} else if (state == 11)
						{
							drawBase(g, sx, sy, 0);

							drawTile(g, sx, sy, altImageId, animFrame, delay, -1,
									facing, mode2, t);
							for (int i = 0; i < cargo.size(); i += 1)
							{
								// Icons start at +20 px for facility direction 0 or 1 and at +4 px
								// otherwise.
								int x = target.direction != 0 && target.direction != 1 ? sx + 4 : sx + 20;
								int y = sy - 20;

								ElevatorRequest elevator = (ElevatorRequest) cargo
										.elementAt(i);
								// Icon i starts moving at tick i * dt, and the cast truncates the
								// spacing.
								int dt = (int) (defaultDelay / target.speed);
								if (i * dt < t)
								{
									int elapsed = t - dt * i;
									int drawY;
									// Rise curve: 3 px per tick for 2 ticks, 2 px per tick until
									// tick 6, then 1 px per tick; past GRID_HEIGHT the icon is
									// held at the top until GRID_BASE + baseOffset / speed (8 + 10
									// = 18 ticks at speed 2) and then hidden via the MAX_VALUE
									// marker.
									if (elapsed < ROW_STEP)
									{
										drawY = y - elapsed * ATTACK_ROWS;
									} else if (elapsed < COL_COUNT)
									{
										int tier = ATTACK_ROWS * ROW_STEP;
										drawY = y - ((elapsed - ROW_STEP) * SKILL_ROWS + tier);
									} else
									{
										drawY = y - (ATTACK_ROWS * ROW_STEP + SKILL_ROWS * (COL_COUNT - ROW_STEP)
												+ (elapsed - COL_COUNT) * FIRST_ROW);
										if (drawY < sy - 20 - GRID_HEIGHT)
										{
											if (elapsed < GRID_BASE + baseOffset / target.speed)
											{
												drawY = sy - 20 - GRID_HEIGHT;
											} else
											{
												drawY = Integer.MAX_VALUE;
											}
										}
									}

									if (drawY != Integer.MAX_VALUE)
									{
										world.enqueue(g, elevator.fromFloor,
												elevator.stop.extraA, x, drawY);
									}
								}
							}
						} else if (state == 8)
						{
							drawSprite(g, sx, sy, altImageId, animFrame, delay,
									facing, mode2, t);
						} else if (state == 12)
						{
							float speed = target.speed / 6.0F;
							int scaled = (int) ((speed < 1.0F ? 1.0F : speed) * t);

							// The same speed scaling as state 10; the first 10 scaled ticks show
							// the highlight over the layers, after that a still tile with the held
							// item.
							if (scaled < 10)
							{
								drawHighlight(g, sx, sy, scaled);

								drawLayers(g, sx, sy, altImageId, animFrame, delay,
										facing, mode2, 0);
							} else
							{
								drawTile(g, sx, sy, altImageId, animFrame, delay,
										actionId, facing, mode2, 0);
							}
						} else if (state == 9)
						{
							float speed = target.speed / 6.0F;

							// The first 10 scaled ticks show the layers, after that only the icon.
							if ((int) ((speed < 1.0F ? 1.0F : speed) * t) < 10)
							{
								drawLayers(g, sx, sy, altImageId, animFrame, delay,
										facing, mode2, 1);
							} else
							{
								drawIcon(g, sx, sy, animFrame, delay);
							}
						} else if (state == 13)
						{
							int wframe = animFrame;
							int sframe = delay;
							int index = facing;
							int bodyIndex = Customer2.relaxBodyIndex[index],
									tierIndex = Customer2.tierIndexK[index];

							world.buttonA.frames[35].draw(g, sx, sy, world.buttonA.atlas,
									index);
							// Frame timeline: frames 0 to 5 during the first 24 ticks (t / 4),
							// then target.rows cycles of 22 ticks showing 6, 7 and 8 for 4 ticks
							// each and 9 for 10, then frame 10 for good; e.g. t 30 gives cycle 6
							// and frame 7.
							int cycle = (t - 24) % 22;
							int f;
							if (t < 24)
							{
								f = t / 4;
							}
							else if (t < target.rows * 22 + 24)
							{
								if (cycle < 4)
								{
									f = 6;
								}
								else if (cycle < 8)
								{
									f = 7;
								}
								else if (cycle < 12)
								{
									f = 8;
								}
								else
								{
									f = 9;
								}
							}
							else
							{
								f = 10;
							}
							// The player's icon is drawn only on frames 7 and 8, at a different
							// position for each, and is mirrored for facing 3 and 2.
							if (target != null && target.player != null && (f == 7 || f == 8))
							{
								if (index == 0 || index == 1)
								{
									int sx1;
									int sy1;
									if (f == 7)
									{
										sx1 = sx + 4;
										sy1 = sy - 19;
									}
									else
									{
										sx1 = sx + 1;
										sy1 = sy - 24;
									}
									if (index == 0)
									{
										world.buttonA.frames[23].draw(g, sx1, sy1, world.buttonA.atlas, target.player.extraA);
									}
									else if (index == 1)
									{
										world.buttonA.frames[23].draw(g, sx1, sy1, world.buttonA.atlas, target.player.extraA);
									}
								}
								if (index == 3 || index == 2)
								{
									int sy1 = sy - 24;
									int sx1;
									if (f == 7)
									{
										sy1 = sy - 19;
										sx1 = sx - 22;
									}
									else
									{
										sx1 = sx - 19;
									}
									if (index == 3)
									{
										world.buttonA.frames[23].draw(g, sx1, sy1, world.buttonA.atlas, target.player.extraA);
									}
									else if (index == 2)
									{
										world.buttonA.frames[23].draw(g, sx1, sy1, world.buttonA.atlas, target.player.extraA);
									}
								}
							}
							GameState.drawFrames(g, sx, sy,
									world.buttonF.frames[bodyIndex],
									world.buttonF.atlas[wframe], f);
							GameState.drawFrames(g, sx, sy,
									world.buttonG.frames[tierIndex],
									world.buttonG.atlas[sframe], f);
						}
						else if (state == 20)
						{
							int wframe = animFrame;
							int sframe = delay;
							int index = facing;
							int bodyIndex = Customer2.eatBodyIndex[index],
									tierIndex = Customer2.slotStepJ[index];

							// A 15-phase loop advancing every 4 ticks, so one full cycle lasts 60
							// ticks, shared by body, overlay and head.
							GameState.drawFrames(g, sx, sy, world.buttonF.frames[bodyIndex],
									world.buttonF.atlas[wframe], t / 4 % 15);
							world.buttonF.frames[40].draw(g, sx, sy,
									world.buttonF.atlas,
									t / 4 % 15);

							GameState.drawFrames(g, sx, sy, world.buttonG.frames[tierIndex],
									world.buttonG.atlas[sframe], t / 4 % 15);

							int phase = t / 4 % 15;
							// The bubble uses frames 0 to 2 of every 5 phases and is hidden on the
							// other two; it moves closer after phase 5.
							int f = t / 4 % 5;
							if (f < 3)
							{
								int bubbleY;
								int bubbleX;
								if (phase >= 0 && phase <= 5)
								{
									bubbleY = sy - 31;
									bubbleX = sx - 11;
								} else
								{
									bubbleY = sy - 26;
									bubbleX = sx - 8;
								}

								world.buttonA.frames[119].draw(g, bubbleX, bubbleY, world.buttonA.atlas, f);
							}

							if (t > 0)
							{
								world.buttonA.drawIndexed(g, sx - 23, sy - 35, 34, 0);
								// Gauge fill is t / bonus on a 0 to 1000 scale, e.g. bonus 200 and
								// t 50 give 250.
								GameState.drawPart(g, sx - 23, sy - 35,
										world.buttonA.frames[34],
										world.buttonA.atlas, 2, t * 1000 / bonus,
										1000);
							}
						}
						else if (state != 21 && state != 35)
						{
							// States 21 and 35 go to the bubble branch at the end of this chain.
							if (state == 22)
							{
								int wframe = animFrame;
								int sframe = delay;
								int index = facing;
								int bodyIndex = Customer2.delayBodyIndex[index],
										sIndex = Customer2.tierIndexL[index];

								GameState.drawFrames(g, sx, sy,
										world.buttonF.frames[bodyIndex],
										world.buttonF.atlas[wframe], (t / 4) % 4);

								// The head bobs 1 px down every other 4-tick step.
								GameState.drawFrames(g, sx, sy + (t / 4) % 2,
										world.buttonG.frames[sIndex],
										world.buttonG.atlas[sframe], 0);
							} else if (state == 23)
							{
								drawFrame(g, sx, sy, t, 1);
								drawLayers(g, sx, sy, altImageId, animFrame, delay,
										facing, mode2, 1);
							} else if (state == 24)
							{
								drawHighlight(g, sx, sy, t);
								drawLayers(g, sx, sy, altImageId, animFrame, delay,
										facing, mode2, 1);
							} else if (state == 25)
							{
								drawIcon(g, sx, sy, animFrame, delay);
							} else if (state == 27)
							{
								int iconY;
								int iconX;
								// Icon position depends on facility direction 0 or 1 and is
								// lowered by count; other directions use the plain anchor.
								if (target.direction == 0)
								{
									iconY = sy - 24 + count;
									iconX = sx + 6;
								} else if (target.direction == 1)
								{
									iconY = sy - 24 + count;
									iconX = sx + 10;
								} else
								{
									iconY = sy;
									iconX = sx;
								}
								world.buttonA.frames[25].drawVariant(g, iconX, iconY, world.buttonA.atlas, 2, 0);
								drawBase(g, sx, sy, 1);
								drawTile(g, sx, sy, altImageId, animFrame, delay, -1,
										facing, mode2, t);
							} else if (state == 26)
							{
								// The drawing switches once count reaches 10.
								if (count < 10)
								{
									drawSprite(g, sx, sy, altImageId, animFrame, delay,
											facing, mode2, t);
								} else
								{
									drawLayers(g, sx, sy, altImageId, animFrame, delay,
											facing, mode2, 1);
								}
							} else if (state == 28)
							{
								drawLayers(g, sx, sy, altImageId, animFrame, delay,
										facing, mode2, 1);
							} else if (state == 29)
							{
								drawSprite(g, sx, sy, altImageId, animFrame, delay,
										facing, mode2, t);
							} else if (state == 31)
							{
								drawTile(g, sx, sy, altImageId, animFrame, delay,
										actionId, facing, mode2, t);
								// A follower uses its leader's facility, so both partners animate
								// the same one; the facility frame is 0 for t in 8 to 31, else 1.
								Facility facility = target;
								if (leader != null)
								{
									facility = leader.target;
								}
								if (facility != null)
								{
									int f = t >= 8 && t < 32 ? 0 : 1;
									world.buttonD.frames[37].drawVariant(g, facility.posX, facility.posY,
											world.buttonD.atlas, f, facility.direction);
								}
							} else if (state == 32)
							{
								Facility facility = target;
								// Dereferenced without a check, so state 32 needs a facility with
								// a customer, either on the leader or on this unit.
								Facility owner = leader != null ? leader.target : facility;
								int aframe = altImageId;
								int wframe = animFrame;
								int sframe = delay;
								int icon = owner.customer.iconIndex;
								int index = facing;
								int layers = mode2;
								// Lift alternates 0 and 1 every 8 ticks for the first 16 ticks,
								// then stays at 1; it raises the held icon and selects the body
								// and head frames.
								int lift = t / 8 % 2;
								if (t / 8 > 1)
								{
									lift = 1;
								}
								world.buttonA.frames[80].drawVariant(g, sx + 4, sy - 19 - lift,
										world.buttonA.atlas, lift, icon);
								int baseIndex = Customer2.slotIndexA[index];
								int wIndex = Customer2.slotIndexW[index];
								int sIndex = Customer2.raiseHeadIndex[index];
								int bodyIndex = layers == 1 ? Customer2.slotIndexX[index] : wIndex;
								if (layers != 1)
								{
									GameState.drawFrames(g, sx, sy, world.buttonE.frames[baseIndex],
											world.buttonE.atlas[aframe], 0);
								}
								GameState.drawFrames(g, sx, sy, world.buttonF.frames[bodyIndex],
										world.buttonF.atlas[wframe], lift);
								GameState.drawFrames(g, sx, sy, world.buttonG.frames[sIndex],
										world.buttonG.atlas[sframe], lift);
							} else if (state == 33)
							{
								int aframe = altImageId;
								int wframe = animFrame;
								int sframe = delay;
								int index = facing;
								int baseIndex = Customer2.slotIndexA[index],
										cargoIndex = Customer2.slotIndexD[index], wIndex = Customer2.tierIndexN[index];

								GameState.drawFrames(g, sx, sy, world.buttonE.frames[baseIndex],
										world.buttonE.atlas[aframe], 0);
								// Head before body for facing 0 and 3, after it for 1 and 2, to
								// keep depth order by direction.
								if (index == 0 || index == 3)
									GameState.drawFrames(g, sx, sy,
											world.buttonG.frames[wIndex],
											world.buttonG.atlas[sframe], 0);
								GameState.drawFrames(g, sx, sy,
										world.buttonF.frames[cargoIndex],
										world.buttonF.atlas[wframe], 0);
								if (index == 1 || index == 2)
									GameState.drawFrames(g, sx, sy,
											world.buttonG.frames[wIndex],
											world.buttonG.atlas[sframe], 0);
							} else if (state == 34)
							{
								if (anchorC == current)
								{
									int wframe = animFrame;
									int sframe = delay;
									int index = facing;
									int baseIndex = Customer2.slotStepB[index],
											cargoIndex = Customer2.slotStepI[index];

									GameState.drawFrames(g, sx, sy,
											world.buttonF.frames[baseIndex],
											world.buttonF.atlas[wframe], t / 8 % 2);
									GameState.drawFrames(g, sx, sy - t / 8 % 2,
											world.buttonG.frames[cargoIndex],
											world.buttonG.atlas[sframe], 0);
								}
								else
								{
									drawBox(g, sx, sy, altImageId, animFrame, delay,
											actionId, facing, mode2, t, 4);
								}
							} else if (state == 17)
							{
								int aframe = altImageId;
								int wframe = animFrame;
								int sframe = delay;
								int action = actionId;
								int index = facing;
								int layers = mode2;
								// Progress marker printed when drawing fails; later reused as the frame phase
								int step = 0;
								int baseIndex = Customer2.slotIndexA[index];
								int bodyIndex = Customer2.standBodyIndex[index];
								try
								{
									if (layers == 1)
									{
										bodyIndex = Customer2.altBodyIndex[index];
									}
									if (action != -1)
									{
										// step briefly holds the action body index before being
										// overwritten; the values 10 to 70 that follow mark
										// progress for the trace line in the catch.
										step = Customer2.actionBodyIndex[index];
										bodyIndex = step;
									}
									step = 10;
									// Phase runs 0 to 7, advancing every 10 ticks; only phase 0
									// turns the head aside, so it looks away for 10 of every 80
									// ticks, and facings outside 0 to 3 keep their own index.
									step = t / 10 % 8;
									int headDirection;
									if (index == 0)
									{
										headDirection = step == 0 ? 3 : 0;
									} else if (index == 3)
									{
										headDirection = step == 0 ? 0 : 3;
									} else if (index == 1)
									{
										headDirection = step != 0 ? 1 : 2;
									} else if (index != 2)
									{
										headDirection = index;
									} else if (step == 0)
									{
										headDirection = 1;
									} else
									{
										headDirection = 2;
									}
									step = 20;
									int headIndex = Customer2.slotIndexF[headDirection];
									step = 30;
									// The held item is drawn behind the body for facing 0 and 3
									// and in front for 1 and 2.
									if (action != -1 && (index == 0 || index == 3))
									{
										world.buttonA.frames[action].draw(g, sx, sy,
												world.buttonA.atlas, index);
									}
									step = 40;
									if (layers != 1)
									{
										GameState.drawFrames(g, sx, sy,
												world.buttonE.frames[baseIndex],
												world.buttonE.atlas[aframe], 0);
									}
									step = 50;
									GameState.drawFrames(g, sx, sy,
											world.buttonF.frames[bodyIndex],
											world.buttonF.atlas[wframe], 0);
									step = 60;
									GameState.drawFrames(g, sx, sy,
											world.buttonG.frames[headIndex],
											world.buttonG.atlas[sframe], 0);
									step = 70;
									if (action != -1 && (index == 1 || index == 2))
									{
										world.buttonA.frames[action].draw(g, sx, sy,
												world.buttonA.atlas, index);
									}
								} catch (Exception e)
								{
									// This inner catch keeps a state 17 failure local: the trace
									// is printed and painting still reaches the facility and
									// effect drawing below.
									System.out.println("trace:" + mode2 + "\t" + step
											+ "\t" + aframe + "\t" + baseIndex);
								}
							}
							else if (state == 4)
							{
								drawTile(g, sx, sy, altImageId, animFrame, delay, -1,
										facing, mode2, t);
							} else if (state == 5)
							{
								drawTile(g, sx, sy, altImageId, animFrame, delay, -1,
										facing, mode2, t);
								if (slotBonus == MODE_FIVE && t >= 72 && t < 96)
								{
									// Frame 118 plays over the head during t 72 to 95, with index
									// (t - 72) / 4 from 0 to 5.
									int index = (t - 72) / 4;
									world.buttonA.frames[118].draw(g, sx, sy - 20,
											world.buttonA.atlas, index);
								}
							} else if (state == 6)
							{
								drawTile(g, sx, sy, altImageId, animFrame, delay, -1,
										facing, mode2, t);
								if (slotBonus == MODE_FOUR && t >= 20)
								{
									// From t 20 an extra Customer2 drawing runs with the same
									// layer ids twice and its own clock starting at 0.
									Customer2
											.draw(g, sx, sy, altImageId, animFrame,
													delay, altImageId, animFrame, delay,
													facing, mode2, t - 20);
								}
							} else if (state == 36)
							{
								if (slotBonus != MODE_NONE)
								{
									if (slotBonus == MODE_ONE)
									{
										drawPose(g, sx, sy, altImageId, animFrame, delay,
												actionId, facing, mode2, t);
									} else
									{
										drawSprite(g, sx, sy, altImageId, animFrame, delay,
												facing, mode2, t);
									}
								} else
								{
									drawTile(g, sx, sy, altImageId, animFrame, delay,
											actionId, facing, mode2, t);
								}

							} else if (state == 37)
							{

								drawTile(g, sx, sy, altImageId, animFrame, delay,
										actionId, facing, mode2, t);
								world.buttonD.frames[57].draw(g, target.posX, target.posY,
										world.buttonD.atlas, target.direction);
							} else if (state == 39)
							{
								drawBox(g, sx, sy, altImageId, animFrame, delay, -1,
										facing, mode2, t, 2);
							} else if (state == 38)
							{
								// slotBonus values outside MODE_NONE to MODE_THREE draw nothing in
								// state 38; MODE_THREE passes a fixed 1 instead of t.
								if (slotBonus == MODE_ONE)
								{
									drawPose(g, sx, sy, altImageId, animFrame, delay,
											actionId, facing, mode2, t);
								} else if (slotBonus != MODE_NONE)
								{
									if (slotBonus == MODE_TWO)
									{
										drawSprite(g, sx, sy, altImageId, animFrame, delay,
												facing, mode2, t);
									} else if (slotBonus == MODE_THREE)
									{
										drawBox(g, sx, sy, altImageId, animFrame, delay,
												actionId, facing, mode2, 1, 4);
									}
								} else
								{
									drawTile(g, sx, sy, altImageId, animFrame, delay,
											actionId, facing, mode2, t);
								}
							} else
							{
								drawTile(g, sx, sy, altImageId, animFrame, delay,
										actionId, facing, mode2, t);

							}
						}
						else
						{
							int bubbleStyle;
							int dy;
							int dx;
							// Customer type 60 uses bubble style 2 anchored at (sx + 5, sy - 15);
							// others use style 1 at (sx - 6, sy - 22).
							if (target.customer.typeId == 60)
							{
								bubbleStyle = 2;
								dy = sy - 15;
								dx = sx + 5;
							}
							else
							{
								bubbleStyle = 1;
								dy = sy - 8 - 8 - 6;
								dx = sx - 13 - 8 + 15;
							}
							int showGauge;
							int elapsed;
							// State 21 takes its time from the mode field; state 35 stays at 0 and
							// hides the gauge.
							if (state == 21)
							{
								elapsed = mode;
								showGauge = 1;
							}
							else if (state == 35)
							{
								showGauge = 0;
								elapsed = 0;
							}
							else
							{
								showGauge = 1;
								elapsed = t;
							}
							int headFrame = delay;
							int headIndex = Customer2.slotIndexF[bubbleStyle];
							int direction = 0;
							int actionTime = -1;
							int m;
							int bob;
							// From elapsed 20 the frame direction alternates 1 and 2 and m
							// alternates 0 and 1 every 4 ticks, and actionTime steps every 20
							// ticks, capped at 2 (elapsed 45 gives 1, 65 gives 2); before 20 only
							// direction 0 is shown.
							if (elapsed >= 20)
							{
								direction = elapsed / 4 % 2 + 1;
								m = elapsed / 4 % 2;
								actionTime = (elapsed - 20) / 20;
								if (actionTime > 2)
								{
									actionTime = 2;
								}
								bob = m;
							}
							else
							{
								m = -1;
								bob = 0;
							}
							// Facility direction 0 and the other directions use separately tuned
							// offsets for the same set of parts.
							if (target.direction == 0)
							{
								world.buttonA.frames[52].draw(g, dx - 8 + 7, dy - 15 - 3,
										world.buttonA.atlas, direction);
								GameState.drawFrames(g, dx + 7, dy + bob - 3, world.buttonG.frames[headIndex],
										world.buttonG.atlas[headFrame], 0);
								if (m >= 0)
								{
									world.buttonA.frames[49].draw(g, dx - 16 + 6,
											dy - 13 - 3,
											world.buttonA.atlas, m);
								}
								if (actionTime >= 0)
								{
									world.buttonA.frames[51].draw(g, dx - 2 + 6,
											dy + 2 - 4,
											world.buttonA.atlas, actionTime);
								}
								if (showGauge == 1)
								{
									world.buttonA.drawIndexed(g, dx - 23, dy - 40, 34, 0);
									// Fill is elapsed * 50 / 100 out of 1000, so the bar is full
									// at elapsed 2000.
									GameState.drawPart(g, dx - 23, dy - 40,
											world.buttonA.frames[34],
											world.buttonA.atlas, 5, elapsed
													* 50 / 100,
											1000);
								}
							}
							else
							{
								world.buttonA.frames[52].draw(g, dx - 6 + 7, dy - 15 - 3,
										world.buttonA.atlas, direction);
								GameState.drawFrames(g, dx + 9, dy + bob - 3, world.buttonG.frames[headIndex],
										world.buttonG.atlas[headFrame], 0);
								if (m >= 0)
								{
									world.buttonA.frames[49].draw(g, dx - 8,
											dy - 13 - 4,
											world.buttonA.atlas, m);
								}
								if (actionTime >= 0)
								{
									world.buttonA.frames[51].draw(g, dx - 10 + 16,
											dy + 2 - 5,
											world.buttonA.atlas, actionTime);
								}
								if (showGauge == 1)
								{
									world.buttonA.drawIndexed(g, dx - 23, dy - 40, 34, 0);
									GameState.drawPart(g, dx - 23, dy - 40,
											world.buttonA.frames[34],
											world.buttonA.atlas, 5, elapsed
													* 50 / 100,
											1000);
								}
							}
						}
					} else
					{
						drawBox(g, sx, sy, altImageId, animFrame, delay,
								actionId, facing, mode2, t, 4);
					}

					// Only a unit without a leader draws these, so a pair shows the facility
					// animation and the pop-up effect once.
					if (leader == null)
					{
						if (state == 4)
						{
							// State 4 steps the facility frame 0 to 3 every 2 counts; state 6
							// plays the same frames in reverse, 3 down to 0.
							int f = count / 2 > 3 ? 3 : count / 2;
							if (target != null)
							{
								world.buttonD.frames[EffectFrames.frameByDirection[target.direction]].draw(g,
										target.posX, target.posY, world.buttonD.atlas, f);
							}
						}
						if (state == 5 && target != null)
						{
							world.buttonD.frames[EffectFrames.altFrameByDirection[target.direction]].draw(g,
									target.posX, target.posY, world.buttonD.atlas, count / 8 % 2);
							// Frame 117 over the head for t 20 to 51, index (t - 20) / 4 capped at
							// 3, e.g. t 35 gives 3.
							if (slotBonus == MODE_FIVE && t >= 20 && t < 52)
							{
								int f = (t - 20) / 4;
								int index = f > 3 ? 3 : f;
								world.buttonA.frames[117].draw(g, sx, sy - 20,
										world.buttonA.atlas, index);
							}
						}
						if (state == 6 && target != null)
						{
							int f = 3 - (count / 2 > 3 ? 3 : count / 2);
							world.buttonD.frames[EffectFrames.frameByDirection[target.direction]].draw(g,
									target.posX, target.posY, world.buttonD.atlas, f);
						}
						if (effectType[0] != Integer.MAX_VALUE)
						{
							if (effectType[0] == 0)
							{
								// The mark slides down 1 px per tick from 14 px higher over the
								// first 14 ticks, stepping frames 0 to 6, then holds frame 6; the
								// count is drawn inside it.
								int elapsed = 24 - effectTimer[0];
								int y = sy - 50;
								int f;
								if (elapsed < 14)
								{
									f = elapsed / 2;
									y += 14 - elapsed;
								} else
								{
									f = 6;
								}
								world.buttonA.frames[59].draw(g, sx, y, world.buttonA.atlas, f);
								world.drawCount(g, effectValue[0], 10, 3, sx + 4, y + 10, 1);
							} else if (effectType[0] == 1)
							{
								int elapsed = 50 - effectTimer[0];
								// Gain stays 0 for 10 ticks, grows linearly to effectValue over
								// the next 20, then stays full; a level over 100 wraps back by
								// 100. With y 90 and value 20, the level reaches 100 at tick 20
								// and ends at 10.
								int gain = elapsed <= 10 ? 0
										: elapsed < 30 ? effectValue[0] * (elapsed - 10) / 20 : effectValue[0];
								int level = profile.y + gain;
								// Moment the gauge passes 100 and the level-up mark appears
								int levelUpTime;
								if (level > 100)
								{
									// The tick at which gain first brings the level to 100: (100 -
									// y) / value * 20 + 10, matching the linear growth above.
									levelUpTime = (int) ((100.0F - profile.y) / effectValue[0] * 20.0F) + 10;
									level -= 100;
								} else if (level == 100)
								{
									levelUpTime = (int) ((100.0F - profile.y) / effectValue[0] * 20.0F) + 10;
								} else
								{
									levelUpTime = Integer.MAX_VALUE;
								}
								world.buttonA.drawIndexed(g, sx - 18, sy - 45, 83, 0);
								GameState.drawPart(g, sx - 18, sy - 45 + 14,
										world.buttonA.frames[83], world.buttonA.atlas, 1,
										level * 1000 / 100, 1000);
								if (elapsed < 44)
								{
									// The shown amount counts down over 30 ticks from tick 10 and
									// disappears at tick 44; e.g. value 30 at tick 25 shows 15.
									int remaining = effectValue[0];
									if (elapsed > 10)
									{
										remaining -= effectValue[0] * (elapsed - 10) / 30 <= 0 ? 0
												: effectValue[0] * (elapsed - 10) / 30;
									}
									if (remaining >= 0)
									{
										GameState.drawNumber(g, world.buttonH, 8, 27, remaining,
												Integer.MAX_VALUE, sx + 19 - 24, sy - 43, 1);
									}
								}
								if (elapsed >= levelUpTime && elapsed < levelUpTime + 16)
								{
									int f = (elapsed - levelUpTime) / 2;
									// The level-up mark plays 8 frames over 16 ticks, rising 2 and
									// 4 px on frames 1 and 2, back to 2 on frame 3, then resting;
									// sx is shifted only for this draw.
									int bounce = f < 2 ? 0 - f * 2 : f < 4 ? (f - 2) * 2 - 4 : 0;
									SpriteFrame frame = world.buttonA.frames[126];
									sx -= 27;
									frame.draw(g, sx, sy - 54 + bounce, world.buttonA.atlas, f % 2);
								}
							} else if (effectType[0] == 2)
							{
								int elapsed = 24 - effectTimer[0];
								// The sum is capped at 100 and divided into quarters for the
								// variant, e.g. 80 selects variant 3.
								int value = profile.x + effectValue[0];
								int capped = value > 100 ? 100 : value;
								world.buttonA.frames[127].drawVariant(g, sx, sy - 35,
										world.buttonA.atlas, elapsed / 4 % 2, capped / 25);
							} else if (effectType[0] == 3)
							{
								int elapsed = 54 - effectTimer[0];
								// From tick 4 the item image rises 1 px per tick to 12 px and
								// stays until tick 29; frames of 71 play during ticks 12 to 19
								// with elapsed rebased to 0 to 7, and since rebasing only happens
								// there, the 34 to 43 window still sees the original count.
								if (elapsed >= 4)
								{
									if (elapsed < 30)
									{
										int y = sy - 62;
										if (elapsed < 12)
										{
											y -= elapsed;
										} else
										{
											y -= 12;
										}
										world.drawImage(g, sx - 15, y, world.items[effectValue[0]]);
									}
									if (elapsed >= 12 && elapsed < 20)
									{
										elapsed -= 12;
										world.buttonA.frames[71].draw(g, sx, sy - 60,
												world.buttonA.atlas, elapsed);
									}
									if (elapsed >= 34 && elapsed < 44)
									{
										sx += 3;
										sy -= 40;
										world.drawEffect(g, sx, sy, 45);
									}
								}
							} else if (effectType[0] == 4)
							{
								// Blinks by switching frame every 4 ticks of remaining time.
								world.buttonA.frames[94].draw(g, sx, sy - 25,
										world.buttonA.atlas, effectTimer[0] / 4 % 2);
							} else if (effectType[0] == 5)
							{
								int elapsed = 40 - effectTimer[0];
								SpriteFrame frame = world.buttonA.frames[79];
								sx -= 12;
								// Loops through 10 frames, one every 4 ticks, shifted 12 px left.
								frame.draw(g, sx, sy - 25, world.buttonA.atlas, elapsed / 4 % 10);
							} else if (effectType[0] == 6)
							{
								int elapsed = 20 - effectTimer[0];
								sy -= 15;
								// The number starts 15 px above the anchor and rises 1 px per
								// tick.
								world.drawDigits(g, world.buttonH, 1, 0, effectValue[0],
										Integer.MAX_VALUE, sx, sy - elapsed, 2, true);
							}
						}
					}
				}
			}
		} catch (Exception e)
		{
			// Any failure outside state 17 ends this unit's paint for the frame; only the three
			// layer ids are printed.
			System.out.println("error" + mode2 + "\t" + delay + "\t" + animFrame);
		}
	}
}
