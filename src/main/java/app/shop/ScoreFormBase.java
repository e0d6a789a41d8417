/*
 * Base form for score and settings screens, holding the shared singletons that initialize()
 * fetches and that the other instance methods need. Its static helpers turn amounts into comma
 * grouped strings whose currency depends on game.clock.values[17] and on Lang.isLocalized().
 * splitYenMarkup() uses formatMoney() to replace the tagged amounts in a message. getSetting() and
 * setSetting() pick a game value from the upper 16 bits of the key, and drawDialog() computes a
 * dialog layout in a reused array.
 */
package app.shop;

import java.io.IOException;

import app.game.GameState;
import app.view.Card;
import app.view.InputHandler;
import app.view.Renderer;
import app.view.Widgets;
import kairo.android.ui.Input;
import kairo.android.ui.IApplication;
import kairo.android.ui.Sound;

public class ScoreFormBase extends kairo.android.form.Form
{
	protected IApplication application;
	protected GameState game;
	protected Input input;
	protected Engine engine;
	protected Widgets widgets;
	private InputHandler inputHandler;

	private int updateCount;
	private int tickCount;
	private int selectedIndex;

	protected ShopScreen question;
	private int animTick;

	private int[] layout;

	protected ScoreFormBase(int id)
	{
		super(id);
	}

	/**
	 * Builds the string from the last digit backwards, putting a comma before each group of three;
	 * for example, -1234567 gives "-1,234,567", and 1000 gives "1,000" because the comma goes in
	 * when pos reaches 3.
	 */
	private static String formatGrouped(long value)
	{
		boolean negative = (value < 0);
		String digits = String.valueOf(Math.abs(value));
		String result = "";
		int pos = 0;

		for (int i = digits.length() - 1; i >= 0; --i)
		{
			if (pos > 0 && pos % 3 == 0)
				result = "," + result;

			result = digits.charAt(i) + result;
			++pos;
		}

		if (negative)
			result = "-" + result;

		return result;
	}

	public static String formatText(String text)
	{
		return kairo.android.util.Lang.translate(text);
	}

	public static String formatMoney(String unit, long amount)
	{
		// values[17] == 1 switches the money display to dollars
		boolean dollarMode = (GameState.getInstance().clock.values[17] == 1);
		boolean negative = (amount < 0);

		// When the unit is in ten-thousands, dollar mode shows amount / 10 with one decimal and
		// "k", so 12345 becomes "$1,234.5k". Without localization, the amount times 10 is shown as
		// thousands, so 1234 becomes "¥12,340k". If localized and not in dollar mode, the code
		// falls through to the generic end and returns, for example, "1,234万元".
		if (unit.equals("万元") || unit.equals("万"))
		{
			if (dollarMode)
			{
				if (negative)
					amount = -1 * amount;

				// The sign was removed above, so the remainder digit is never negative.
				return (negative ? "-" : "") + "$" + formatGrouped(amount / 10) + "." + (amount % 10) + "k";
			}

			if (!kairo.android.util.Lang.isLocalized())
				return "¥" + formatGrouped(amount * 10) + "k";
		}

		if (unit.equals("\\"))
		{
			// In dollar mode the amount is divided by 100 with the sign kept outside, so -12345
			// becomes "-$123".
			if (dollarMode)
				return (negative ? "-" : "") + "$" + formatGrouped((negative ? -1 * amount : amount) / 100);
			if (kairo.android.util.Lang.isLocalized())
				return (negative ? "-" : "") + "\\" + formatGrouped(negative ? -1 * amount : amount);

			return "¥" + formatGrouped(amount);
		}

		if (unit.equals("元"))
		{
			// In dollar mode the amount is divided by 100, and integer division drops cents, so
			// 199 becomes "$1". Localized text falls through and ends with "元".
			if (dollarMode)
			{
				amount = negative ? -1 * amount : amount;
				return (negative ? "-" : "") + "$" + formatGrouped(amount / 100);
			}
			if (!kairo.android.util.Lang.isLocalized())
				return  "¥" + formatGrouped(amount);
		}

		// Any other unit keeps its suffix; dollar mode only divides by 100, so 12345 with "P"
		// gives "123P".
		if (dollarMode)
			return formatGrouped(amount / 100) + unit;

		return formatGrouped(amount) + unit;

	}

	public static String formatPair(String key, String value)
	{
		return kairo.android.text.TextFormat.format(key, value);
	}

	/**
	 * The dollar mode is not used here. Without localization the unit is dropped, except that
	 * units containing 万 become thousands, so 12 with "万" gives "120k".
	 */
	public static String formatAmount(String unit, long amount)
	{
		if (kairo.android.util.Lang.isLocalized())
			return formatGrouped(amount) + unit;

		if (unit.contains("万"))
			return formatGrouped(amount * 10) + "k";

		return formatGrouped(amount);
	}

	public static String formatLabel(String text, String value)
	{
		return kairo.android.text.TextFormat.format(kairo.android.util.Lang.translate(text), value);
	}

	public static String[] splitYenMarkup(String text, String valueList)
	{
		// Returns {text, valueList}. Only one tag kind is handled per call, chosen in the order
		// <YEN>, <MANYEN>, <CMANYEN>, <COKUYEN>.
		boolean foundManYenTag = (text.indexOf("<MANYEN>") != -1);
		boolean foundCManYenTag = (text.indexOf("<CMANYEN>") != -1);
		boolean foundYenTag = (text.indexOf("<YEN>") != -1);
		boolean foundCOkuYenTag = (text.indexOf("<COKUYEN>") != -1);

		if (!foundManYenTag && !foundCManYenTag && !foundYenTag && !foundCOkuYenTag)
			return new String[] { text, valueList };

		String yenMarkerClose;
		String yenMarkerOpen;
		String yenSuffix;
		boolean shortFormat;

		if (foundYenTag)
		{
			yenMarkerOpen = "<YEN>";
			yenMarkerClose = "</YEN>";
			yenSuffix = "元";
			shortFormat = false;
		}
		else if (foundManYenTag)
		{
			yenMarkerOpen = "<MANYEN>";
			yenMarkerClose = "</MANYEN>";
			yenSuffix = "万元";
			shortFormat = false;
		}
		else if (foundCManYenTag)
		{
			yenMarkerOpen = "<CMANYEN>";
			yenMarkerClose = "</CMANYEN>";
			yenSuffix = "万元";
			shortFormat = true;
		}
		else
		{
			yenMarkerOpen = "<COKUYEN>";
			yenMarkerClose = "</COKUYEN>";
			yenSuffix = "亿元";
			shortFormat = true;
		}

		String newValues;
		String resultText;

		// The short tag formats always take the inline path, even when a value list is given.
		if (valueList == null || valueList.length() <= 0 || shortFormat)
		{
			// amounts are written inline after the opening tag
			String[] segments = kairo.android.util.Texts.split(text, yenMarkerOpen, false);
			String updatedText = "";

			for (int i = 1; i < segments.length; i++)
			{
				String digits = "";
				int pos = 0;

				while (pos < segments[i].length())
				{
					if (segments[i].substring(pos, pos + 1).compareTo("<") == 0)
						break;

					digits += segments[i].substring(pos, pos + 1);
					pos++;
				}

				if (digits.length() > 0)
				{
					// A segment without digits is left unchanged, and non-digit text before '<'
					// makes parseLong throw NumberFormatException.
					long value = Long.parseLong(digits);

					// The comparison is by reference and holds because yenMarkerOpen was assigned
					// this same literal above.
					if (yenMarkerOpen == "<COKUYEN>")
					{
						if (GameState.getInstance().clock.values[17] == 0)
						{
							// In yen mode the count is not formatted and only gets the suffix, so
							// "3" becomes "3亿元".
							segments[i] = kairo.android.util.Texts.replace(segments[i], digits, digits + "亿元");
							continue;
						}

						if (GameState.getInstance().clock.values[17] != 0)
						{
							// Otherwise the count is converted to ten-thousands, so 3 becomes
							// 30000 formatted as 万元, which in dollar mode is "$3,000.0k";
							// yenSuffix also stays 万元 for later segments.
							value *= 10000;
							yenSuffix = "万元";
						}
					}

					segments[i] = kairo.android.util.Texts.replace(segments[i], digits, "<999>");
					segments[i] = kairo.android.util.Texts.replace(segments[i], "<999>", formatMoney(yenSuffix, value));
				}
			}

			// Joins the segments back in order, so the text before the first tag is kept.
			for (int i = 0; i < segments.length; i++)
				updatedText += segments[i];

			resultText = updatedText;
			newValues = valueList;
		}
		else
		{
			// "<n>" after the opening tag refers to the n-th tab separated value
			String[] values = kairo.android.util.Texts.split(valueList, "\t", false);
			String[] yenSegments = kairo.android.util.Texts.split(text, yenMarkerOpen, false);

			// Example: text "Cost <YEN><1></YEN>" with valueList "a\t12000" returns {"Cost <1>",
			// "a\t¥12,000"} when not localized and in the default mode. The text keeps its "<n>"
			// markers.
			for (int i = 1; i < yenSegments.length; i++)
			{
				int pos = 0;

				while (pos < yenSegments[i].length())
				{
					// Stops just after a '<' that is followed by a digit or ends the segment, so
					// closing tags such as "</YEN>" are skipped.
					if (yenSegments[i].substring(pos, pos + 1).compareTo("<") == 0 && (pos + 1 >= yenSegments[i].length() || Character.isDigit(yenSegments[i].charAt(pos + 1))))
					{
						++pos;
						break;
					}

					pos++;
				}

				String digits = "";

				while (pos < yenSegments[i].length())
				{
					if (yenSegments[i].substring(pos, pos + 1).compareTo(">") == 0)
					{
						pos++;
						break;
					}

					digits += yenSegments[i].substring(pos, pos + 1);
					pos++;
				}

				if (digits.length() > 0)
				{
					// The index counts from 0 into the tab separated values; an index past the end
					// throws ArrayIndexOutOfBoundsException.
					int index = Integer.parseInt(digits);
					// Commas are removed before parsing, so a value that is already grouped, such
					// as "12,000", is read as 12000.
					values[index] = formatMoney(yenSuffix, Long.parseLong(kairo.android.util.Texts.replace(values[index], ",", "")));
				}
			}

			String finalText = "";
			// Joins the values with tabs again, keeping their count and order.
			for (int i = 0; i < values.length; i++)
			{
				finalText += values[i];

				if (i != values.length - 1)
					finalText += "\t";
			}

			newValues = finalText;
			resultText = text;
		}

		// Both paths strip the tags, so the returned text carries no tag markup.
		resultText = kairo.android.util.Texts.replace(resultText, yenMarkerOpen, "");
		resultText = kairo.android.util.Texts.replace(resultText, yenMarkerClose, "");

		return new String[] { resultText, newValues };
	}

	@Override
	public int getSetting(int key, int index)
	{
		int result = 0;
		// Only the upper 16 bits select the setting, and an unknown key returns 0.
		int subKey = key & 0xFFFF0000;

		switch (subKey)
		{
			case 393216:
				result = game.state.values[1];
				break;

			case 524288:
				result = game.clock.values[3];
				break;

			case 589824:
				result = game.clock.values[4];
				break;

			case 458752:
				result = game.state.values[2];
				break;

			case 655360:
				result = game.clock.values[17];
				break;

			case 720896:
				result = game.clock.values[16];
				break;
		}

		return result;
	}

	@Override
	public void onTick(kairo.android.ui.Graphics graphics)
	{
		// Wraps at Integer.MAX_VALUE so the counter stays non-negative.
		tickCount = (tickCount + 1) % Integer.MAX_VALUE;
	}

	public boolean acceptInput(kairo.android.input.InputEvent event)
	{
		return true;
	}

	/**
	 * Centres the dialog in a 240 by 240 area. The returned array is reused and overwritten by the
	 * next call. Indices 0 to 3 are top, right, bottom and left. Indices 4 to 7 are the inner top,
	 * right, bottom and left, inset by sideInset on both sides, topInset at the top and bottomInset
	 * at the bottom. For 200 by 170, the outer box is top 51, left 20, right 220, bottom 205.
	 */
	protected final int[] drawDialog(kairo.android.ui.Graphics graphics, int width, int height, String title, int sideInset, int topInset, int bottomInset)
	{
		if (layout == null)
			layout = new int[8];

		game.drawDialog(graphics, width, height, 0, title);

		if (GameState.showsArrows(this))
		{
			// The animation step advances only on calls that draw arrows, and each debug flag
			// controls one arrow.
			animTick = (animTick + 1) % Integer.MAX_VALUE;

			if (kairo.core.app.DebugFlags.isEnabled(4, 1))
			{
				int offsetY = (240 - height) / 2 + 7;
				int arrowX = 34 - animTick % 20 / 5;
				Widgets.drawArrow(graphics, 1, arrowX, offsetY, game.uiSprite.parts[4], 3, 16);
			}

			if (kairo.core.app.DebugFlags.isEnabled(4, 2))
			{
				int offsetY = (240 - height) / 2 + 7;
				int arrowX = 203 + animTick % 20 / 5;
				Widgets.drawArrow(graphics, 1, arrowX, offsetY, game.uiSprite.parts[4], 1, 18);
			}
		}

		layout[0] = 240 / 2 - height / 2 + 16;
		layout[3] = 240 / 2 - width / 2;
		layout[1] = layout[3] + width;
		layout[2] = layout[0] + height - 16;

		// The inner box is inset from the outer one; for 200 by 170 with side 10, top 5 and bottom
		// 5, it spans left 30, right 210, top 56 and bottom 200.
		layout[7] = layout[3] + sideInset;
		layout[5] = layout[1] - sideInset;
		layout[4] = layout[0] + topInset;
		layout[6] = layout[2] - bottomInset;

		if (kairo.core.app.DebugFlags.isEnabled(4, 4))
			game.drawFrame(graphics, layout[7], layout[4], layout[5], layout[6]);

		return layout;
	}

	@Override
	public void setSetting(int key, int value)
	{
		int subKey = key & 0xFFFF0000;

		Sound sound = Sound.getInstance();

		switch (subKey)
		{
			case 720896:
				// The value is stored first; -1 is passed on as the orientation and any other
				// value restores the default orientation, after which the header, engine and input
				// panel are redrawn.
				game.clock.values[16] = value;

				if (value == -1)
					application.setOrientation(-1);
				else
					application.setOrientation(application.getDefaultOrientation());

				game.playScreen.redrawHeader();
				engine.refresh();

				if (input.getPanel() != null)
					input.getPanel().setDirty(true);
				break;

			// The cached displayed amount is set to -1 because its text depends on the money mode.
			case 655360:
				game.clock.values[17] = value;
				game.playScreen.shownMoney = -1;
				engine.refresh();
				break;

			case 589824:
				// The volume is value * 51, so 5 gives 255 and 0 mutes channel 1; sounds[19] plays
				// only when the value actually changes.
				if (game.clock.values[4] != value)
				{
					game.clock.values[4] = value;
					sound.setVolume(1, game.clock.values[4] * 51);
					sound.setMuted(1, game.clock.values[4] == 0);
					sound.apply();
					sound.play(game.sounds[19].id);
				}
				break;

			case 524288:
				if (game.clock.values[3] != value)
				{
					// Same scaling for channel 0, but without playing a sound.
					game.clock.values[3] = value;
					sound.setVolume(0, game.clock.values[3] * 51);
					sound.setMuted(0, game.clock.values[3] == 0);
					sound.apply();
				}
				break;

			case 458752:
				game.state.values[2] = value;
				break;

			case 393216:
				game.state.values[1] = value;
				// Cursor mode is on only when the value is 1.
				input.setCursorMode(value == 1);
				game.playScreen.redrawHeader();
				engine.refresh();
				break;

			case 65536:
				// The value is a bit position, so 3 sets the mask to 8.
				input.setKeyMask(1 << value);
				break;
		}
	}

	@Override
	public boolean initialize()
	{
		// Subclasses call this before using game, input, engine or widgets, which stay null until
		// then.
		application = IApplication.getInstance();
		game = GameState.getInstance();
		input = Input.getInstance();
		engine = Engine.getInstance();
		widgets = Card.widgets;
		inputHandler = Card.inputHandler;

		selectedIndex = -1;
		input.reset();

		Renderer.getInstance().setWidgets(widgets);

		return true;
	}

	protected final boolean openQuestion(String text, String buttons)
	{
		// Keeps the created screen in question so subclasses can read its result after
		// openWindow().
		this.question = ShopScreen.create(text, buttons);
		return openWindow(this.question);
	}

	@Override
	public boolean update() throws IOException, InterruptedException
	{
		updateCount = (updateCount + 1) % Integer.MAX_VALUE;
		return true;
	}

	@Override
	public boolean canExit()
	{
		return true;
	}

	@Override
	public boolean onDestroy()
	{
		Renderer.getInstance().setWidgets(widgets);
		return true;
	}

	protected final boolean isActive()
	{
		// True only while this form is the engine's current form and the application is in the
		// foreground.
		return (this == Engine.getInstance().getCurrentForm()) && this.application.isForeground();
	}
}
