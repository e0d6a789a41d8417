/*
 * Shows a two page high score dialog: page 0 shows game.getBestScore() and page 1 shows
 * game.getBestFunds(). initialize() must run before the other methods, because super.initialize()
 * fills the inherited game, input and engine fields and the background sprite is loaded here.
 * update() advances the frame counter that animates onTick(), switches page on input bits 65536
 * and 262144, and goes back on command 3. onDestroy() disposes of the sprite.
 */
package app.shop;

import java.util.Vector;

import app.game.GameState;
import app.view.Effect;
import app.view.Widgets;

public final class RankForm extends ScoreFormBase
{
	private static final int[][] MODE_LABELS = { { 0, 3 } };
	private int frame;
	private int page;
	private int selectedIndex2;

	private int mode;
	private kairo.android.ui.Sprite background;

	public RankForm()
	{
		super(3);
	}

	@Override
	public final int getSetting(int key, int extra)
	{
		return 0;
	}

	@Override
	public final void onTick(kairo.android.ui.Graphics graphics)
	{
		// Centres a 240 by 240 drawing area on the widget surface and moves it 13 pixels down, so
		// all coordinates below are relative to that area.
		graphics.setTranslate((widgets.getWidth() - 240) / 2 + 0, (widgets.getHeight() - 240) / 2 + 13);

		// The finally block resets the translation even if drawing throws, so later drawing is not
		// left shifted.
		try
		{

			kairo.android.ui.Font font = graphics.getFont();
			long displayScore = game.getBestScore();

			if (page == 1)
				displayScore = game.getBestFunds();

			if (mode == 0)
			{
				game.drawDialog(graphics, 200, 170, 0, "ハイスコア " + (page + 1) + "/" + 2);

				int arrowY = 42;
				// frame % 20 / 5 steps through 0 to 3, so the two arrows move up to 3 pixels
				// outward and back; for example, frame 7 puts the left arrow at x 43.
				Widgets.drawArrow(graphics, 1, 44 - frame % 20 / 5, arrowY, game.uiSprite.parts[4], 3, 16);
				Widgets.drawArrow(graphics, 1, frame % 20 / 5 + 200 - 7, arrowY, game.uiSprite.parts[4], 1, 18);

				String title = "最高通关得点";
				if (page == 1)
					title = "到15年的最高资金";

				graphics.setColor(kairo.android.ui.Graphics.rgb(60, 100, 200));
				graphics.drawString(title, 120.0F - font.stringWidth(title) / 2.0F, 59.0F);

				background.draw(graphics, 29.0F, 78.0F, 0);

				// The label under the background is chosen by page, so each page reads its own
				// entry of game.clock.texts.
				String storeName = game.clock.texts[page + 0];
				// frame / 2 % 15 runs both sprites through 15 animation frames, each shown for two
				// ticks.
				game.uiSprite.parts[97].draw(graphics, 48.0F, 147.0F, game.uiSprite.images, frame / 2 % 15);
				game.uiSprite.parts[99].draw(graphics, 191.0F, 147.0F, game.uiSprite.images, frame / 2 % 15);
				graphics.setColor(kairo.android.ui.Graphics.rgb(0, 0, 60));
				graphics.drawString(storeName, 120.0F - font.stringWidth(storeName) / 2.0F, 166.0F);
				graphics.setColor(kairo.android.ui.Graphics.rgb(60, 100, 200));
				graphics.drawString("高分榜", 58.0F, 186.0F);

				String displayText = "";

				// Page 0 shows points and ignores the dollar mode, while page 1 goes through
				// formatMoney and so follows it.
				if (page == 0)
					displayText = formatAmount("P", displayScore);
				else if (page == 1)
					displayText = formatMoney("元", displayScore);

				graphics.setColor(kairo.android.ui.Graphics.rgb(200, 100, 60));
				// Right aligned so the amount ends at x 186 whatever its width.
				graphics.drawString(displayText, 186 - font.stringWidth(displayText), 186.0F);
			}
		}
		finally
		{
			graphics.setTranslate(0, 0);
		}
	}

	@Override
	public final boolean acceptInput(kairo.android.input.InputEvent event)
	{
		kairo.android.input.Touch touch = event.source;

		switch (touch.type)
		{
			case 1:
			case 18:
				// Only action 0 spawns an effect; every path returns true, so the event always
				// counts as handled.
				switch (event.action)
				{
					case 0:
						Effect effect = this.widgets.spawnEffect(0, touch.x, touch.y, touch.button == 3 ? 2 : 3, touch);
						// The effect moves at speed 10, reversed to -10 when the key code is 16.
						effect.velocity = 10;
						if (touch.keyCode == 16)
							effect.velocity *= (-1);
						return true;

					default:
						return true;
				}
		}

		return true;
	}

	@Override
	public final void setSetting(int key, int index)
	{
	}

	@Override
	public final boolean initialize()
	{
		super.initialize();

		Vector list = new Vector();

		selectedIndex2 = -1;
		if (list.size() > 0)
			selectedIndex2 = (Integer) list.elementAt(GameState.randomBelow(list.size()));

		// The previous sprite is not disposed here; only onDestroy() releases it.
		background = new kairo.android.ui.Sprite("img.inf", "seb.inf");
		background.load(kairo.android.platform.RecordStore.read(1, 5));

		mode = 0;

		// MODE_LABELS has one row, so mode must stay 0 here.
		int[] labels = MODE_LABELS[mode];
		if (labels != null)
			setSoftLabels(GameState.actionLabels[labels[0]], GameState.actionLabels[labels[1]]);

		return true;
	}

	@Override
	public final boolean update()
	{
		// The modulo keeps the counter from becoming negative when it reaches Integer.MAX_VALUE.
		frame = (frame + 1) % Integer.MAX_VALUE;

		if (mode == 0)
		{
			if (input.isPressed(65536))
			{
				// Adding 2 before the modulo keeps the page non-negative, so page 0 wraps to 1.
				page = (page - 1 + 2) % 2;
			}
			else if (input.isPressed(262144))
			{
				page = (page + 1) % 2;
			}
			else if (GameState.isCommand(3))
			{
				return this.engine.goBack();
			}
		}

		return true;
	}

	@Override
	public final boolean canExit()
	{
		return true;
	}

	@Override
	public final boolean onDestroy()
	{
		if (background != null)
			background.dispose();
		// Clearing the field makes a second onDestroy() call skip the dispose.
		background = null;
		return true;
	}

	@Override
	public final String toString()
	{
		return "RankForm:" + mode;
	}
}
