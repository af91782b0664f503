/*
 * Keeps a static cache of the game's images, frame sprites and bitmap fonts, with one slot per id,
 * and loads each entry on demand from classpath resources. Each load method returns early if its
 * slot is already filled. Otherwise it builds a resource path from a prefix plus a file name
 * picked by a switch on the id, and stores the result. A failed load leaves the slot null, so a
 * later call tries again. updateSeason chooses a seasonal file-name suffix from the current date,
 * so it has to run before the seasonal ids are loaded. clearCache and releaseUnused drop
 * references so that later loads reload from the resources.
 */
package sk.minotra;

import java.util.Calendar;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import sk.minotra.font.BitmapFont;

public final class GraphicsResources
{

	/**
	 * Prefix for most resource paths. It is joined by plain concatenation, so it must end with '/'
	 * for names such as "rot.png" to resolve under it.
	 */
	private static String res_path = "/";

	/**
	 * Prefix used only for the background-style entries: the menu and game backgrounds, card
	 * backs, the cell outline and the blue card.
	 */
	private static String bg_path = "/";

	/**
	 * Suffix appended to seasonal file names such as footer, sidebar and game_bg. It stays
	 * "_spring" until updateSeason runs.
	 */
	private static String season_suffix = "_spring";

	/**
	 * Used only for season_bg (image 15) and season_items (sprite 5). updateSeason does not change
	 * it, so those assets follow whatever a caller assigns here.
	 */
	public static String season_art_suffix = "_spring";

	/**
	 * 0 spring, 1 summer, 2 autumn, 3 winter. updateSeason always sets it together with
	 * season_suffix.
	 */
	public static int season_id = 0;

	public final static int[] color_sheme = new int[] { -4859553, -7677126, -4150199, -2823186, -3085698, -11441,
			-1530522, -7084035, -8881295, -9209493, -10122620, -13157316 };

	/**
	 * Indexed by image id, so ids run from 0 to 37. A larger id throws
	 * ArrayIndexOutOfBoundsException at the first check in loadImageById.
	 */
	public static Image[] images = new Image[38];

	/**
	 * Indexed by sprite id. Only ids that have a case in loadSprites ever get filled.
	 */
	public static Sprite[] sprites = new Sprite[100];

	/**
	 * One slot per loadFont id, from 0 to 3.
	 */
	public static BitmapFont[] fonts = new BitmapFont[4];

	public static short[] sizes_a = new short[] { 21, 32, 3, 8, 1, 10 };

	public static short[] sizes_b = new short[] { 15, 2, 69, 21, 18, 19, 3, 3, 20, 3, 0, 2 };

	public static short[] sizes_c = new short[] { 12, 9, 10, 12, 12 };

	public static short[] sizes_d = new short[] { 10, 10, 2, 8, 4 };

	/**
	 * Maps today's date to a season: winter until March 20, spring until June 20, summer until
	 * September 22, autumn until December 20, then winter again. Images already cached keep the
	 * old suffix until their slot is cleared, because the loaders skip filled slots.
	 */
	public static void updateSeason()
	{
		final java.util.Calendar c = java.util.Calendar.getInstance();

		// DATE is the day of the month, starting at 1. MONTH uses the zero-based Calendar
		// constants the cases compare against.
		final int date = c.get(java.util.Calendar.DATE);
		final int month = c.get(java.util.Calendar.MONTH);
		switch (month)
		{
		case Calendar.JANUARY:
		case Calendar.FEBRUARY:
			season_suffix = "_winter";
			season_id = 3;
			break;
		case Calendar.MARCH:
			// For example, March 20 gives "_winter" with id 3, and March 21 gives "_spring" with
			// id 0.
			if (date < 21)
			{
				season_suffix = "_winter";
				season_id = 3;
			} else
			{
				season_suffix = "_spring";
				season_id = 0;
			}
			break;
		case Calendar.APRIL:
		case Calendar.MAY:
			season_suffix = "_spring";
			season_id = 0;
			break;
		case Calendar.JUNE:
			if (date < 21)
			{
				season_suffix = "_spring";
				season_id = 0;
			} else
			{
				season_suffix = "_summer";
				season_id = 1;
			}
			break;
		case Calendar.JULY:
		case Calendar.AUGUST:
			season_suffix = "_summer";
			season_id = 1;
			break;
		case Calendar.SEPTEMBER:
			// The autumn boundary is the 23rd rather than the 21st, so September 22 still gives
			// "_summer" with id 1.
			if (date < 23)
			{
				season_suffix = "_summer";
				season_id = 1;
			} else
			{
				season_suffix = "_autumn";
				season_id = 2;
			}
			break;
		case Calendar.OCTOBER:
		case Calendar.NOVEMBER:
			season_suffix = "_autumn";
			season_id = 2;
			break;
		case Calendar.DECEMBER:
			if (date < 21)
			{
				season_suffix = "_autumn";
				season_id = 2;
			} else
			{
				season_suffix = "_winter";
				season_id = 3;
			}
			break;
		// Any month value outside the twelve listed falls back to winter.
		default:
			season_suffix = "_winter";
			season_id = 3;
			break;
		}

	}

	/**
	 * Puts both path prefixes back to the root. Cached entries keep the files they were loaded
	 * from until cleared.
	 */
	public static void resetPaths()
	{
		res_path = "/";
		bg_path = "/";
	}

	/**
	 * Returns null instead of throwing when the resource is missing or cannot be decoded, because
	 * every Throwable is caught here. Callers test for null or pass the null on to create_sprite.
	 */
	private static Image load_image(String path)
	{
		Image i = null;
		try
		{
			i = Image.createImage(path);
		} catch (final Throwable err)
		{

		}
		return i;
	}

	/**
	 * w and h are the number of frame columns and rows, not pixel sizes. For example, a 520×240
	 * sheet with w=13 and h=4 gives 40×60 frames. A null image throws inside the try and comes
	 * back as a null sprite.
	 */
	private static Sprite create_sprite(Image i, int w, int h)
	{
		Sprite s = null;
		try
		{
			final int tw = i.getWidth() / w;
			final int th = i.getHeight() / h;
			s = new Sprite(i, tw, th);
		} catch (final Exception err)
		{

		}

		return s;
	}

	/**
	 * Loads at most one image into images[id]. Because of the early return, a seasonal or path
	 * change only takes effect after the slot is cleared.
	 */
	public static void loadImageById(int id)
	{
		if (images[id] != null)
			return;
		String path = null;
		switch (id)
		{
		case 0:
			path = res_path + "rot.png";
			break;
		case 1:
			path = res_path + "hand.png";
			break;
		case 2:
			path = res_path + "l.png";
			break;
		case 3:
			path = res_path + "lm.png";
			break;
		case 4:
			path = res_path + "s.png";
			break;
		case 5:
			path = res_path + "lang_en.png";
			break;
		case 6:
			path = res_path + "lang_de.png";
			break;
		case 7:
			path = res_path + "lang_fr.png";
			break;
		case 8:
			path = res_path + "lang_es.png";
			break;
		case 9:
			path = res_path + "lang_pt.png";
			break;
		case 10:
			path = bg_path + "menu_bg.png";
			break;
		case 11:
			path = res_path + "menu_logo.png";
			break;
		case 12:
			path = res_path + "menu_title.png";
			break;
		case 13:
			path = res_path + "footer" + season_suffix + ".png";
			break;
		case 14:
			path = res_path + "sidebar" + season_suffix + ".png";
			break;
		case 15:
			path = res_path + "season_bg" + season_art_suffix + ".png";
			break;
		case 16:
			path = res_path + "header.png";
			break;
		case 17:
			path = res_path + "slider_frame.png";
			break;
		case 18:
			path = res_path + "slider_gamemode.png";
			break;
		case 19:
			path = res_path + "slider_gametype.png";
			break;
		// For ids 33 to 35, the seasonal file is chosen only while
		// ConfigCache.settings.soundEnabled is true. Otherwise the plain file is used.
		case 33:
			if (ConfigCache.settings.soundEnabled)
				path = bg_path + "game_bg" + season_suffix + ".png";
			else
				path = bg_path + "game_bg.png";
			break;
		case 34:
			if (ConfigCache.settings.soundEnabled)
				path = bg_path + "card_back" + season_suffix + ".png";
			else
				path = bg_path + "card_back.png";
			break;
		case 35:
			if (ConfigCache.settings.soundEnabled)
				path = bg_path + "cell_outline" + season_suffix + ".png";
			else
				path = bg_path + "cell_outline.png";
			break;
		case 36:
			path = bg_path + "card_blue.png";
			break;
		case 37:
			path = res_path + "calendar_select.png";
			break;
		}
		// Ids with no case, 20 to 32 here, leave path null, so their slot is left untouched.
		if (path != null)
			images[id] = load_image(path);

	}

	/**
	 * Loads the listed ids in order. Ids that are already loaded, or repeated, cost only the null
	 * check.
	 */
	public static void loadImages(int[] imagesList)
	{
		for (int j = 0; j < imagesList.length; j++)
		{
			loadImageById(imagesList[j]);

		}
	}

	/**
	 * Builds each listed sprite from its sheet and frame grid. The grid size is what create_sprite
	 * divides the image dimensions by.
	 */
	public static void loadSprites(int[] sprList)
	{
		Image i;
		String path;
		int w, h;

		for (int j = 0; j < sprList.length; j++)
		{
			final int id = sprList[j];

			// Skipping filled slots also means ids with no case stay null without any work.
			if (sprites[id] != null)
				continue;

			path = null;
			// These defaults matter only for ids that set a path, and every such case sets its own
			// w and h.
			w = 1;
			h = 1;
			switch (id)
			{
			case 0:
				path = res_path + "button.png";
				w = 3;
				h = 1;
				break;
			case 1:
				path = res_path + "icons.png";
				w = 6;
				h = 1;
				break;
			case 2:
				path = res_path + "dialog.png";
				w = 3;
				h = 3;
				break;
			case 3:
				path = res_path + "scroll_arrows.png";
				w = 2;
				h = 1;
				break;
			case 4:
				path = res_path + "achievement.png";
				w = 2;
				h = 1;
				break;
			case 5:
				path = res_path + "season_items" + season_art_suffix + ".png";
				w = 5;
				h = 1;
				break;
			case 6:
				path = res_path + "num_black.png";
				w = 9;
				h = 1;
				break;
			case 7:
				path = res_path + "num_gray.png";
				w = 9;
				h = 1;
				break;
			case 8:
				path = res_path + "is.png";
				w = 3;
				h = 1;
				break;
			case 9:
				// This sheet is the only multi-row grid besides dialog and calendar_bg. 13 columns
				// by 4 rows gives 52 equal frames.
				path = res_path + "cards_full.png";
				w = 13;
				h = 4;
				break;
			case 12:
				if (ConfigCache.settings.soundEnabled)
					path = res_path + "cell_icons" + season_suffix + ".png";
				else
					path = res_path + "cell_icons.png";
				w = 8;
				h = 1;
				break;
			case 13:
				path = res_path + "sidemenu_item.png";
				w = 2;
				h = 1;
				break;
			case 14:
				path = res_path + "sidemenu_icons.png";
				w = 4;
				h = 1;
				break;
			case 15:
				path = res_path + "season_numbers.png";
				w = 7;
				h = 1;
				break;
			case 16:
				path = res_path + "card_revolve.png";
				w = 18;
				h = 1;
				break;
			case 17:
				path = res_path + "firework_01.png";
				w = 4;
				h = 1;
				break;
			case 18:
				path = res_path + "firework_02.png";
				w = 4;
				h = 1;
				break;
			case 19:
				path = res_path + "firework_03.png";
				w = 4;
				h = 1;
				break;
			case 20:
				path = res_path + "firework_04.png";
				w = 12;
				h = 1;
				break;
			case 21:
				path = res_path + "firework_05.png";
				w = 12;
				h = 1;
				break;
			case 22:
				path = res_path + "firework_06.png";
				w = 12;
				h = 1;
				break;
			case 23:
				path = res_path + "calendar_top.png";
				w = 3;
				h = 1;
				break;
			case 24:
				path = res_path + "calendar_bg.png";
				w = 3;
				h = 3;
				break;
			case 25:
				path = res_path + "calendar_tab.png";
				w = 5;
				h = 1;
				break;
			case 26:
				path = res_path + "menu_icons.png";
				w = 2;
				h = 1;
				break;
			case 54:
				path = res_path + "hand_tap.png";
				w = 5;
				h = 1;
				break;
			case 55:
				path = res_path + "shadow_tap.png";
				w = 5;
				h = 1;
				break;
			case 56:
				path = res_path + "hand_grab.png";
				w = 4;
				h = 1;
				break;
			case 57:
				path = res_path + "shadow_grab.png";
				w = 4;
				h = 1;
				break;
			case 58:
				path = res_path + "hand_drum.png";
				w = 10;
				h = 1;
				break;
			case 59:
				path = res_path + "shadow_drum.png";
				w = 10;
				h = 1;
				break;
			case 60:
				path = res_path + "hand_packturn.png";
				w = 8;
				h = 1;
				break;
			case 61:
				path = res_path + "shadow_packturn.png";
				w = 8;
				h = 1;
				break;
			case 62:
				path = res_path + "hand_cardturn.png";
				w = 11;
				h = 1;
				break;
			case 63:
				path = res_path + "shadow_cardturn.png";
				w = 11;
				h = 1;
				break;

			}
			// A failed image load still stores null through create_sprite, so the id is retried on
			// the next call.
			if (path != null)
			{

				i = load_image(path);
				sprites[id] = create_sprite(i, w, h);

			}
		}

	}

	/**
	 * Builds a digit-only font whose width table is picked by the image height. For example, a
	 * 15-pixel-high sheet gives every digit a width of 11. The height must be one of the five
	 * listed, because the call below reads sizes[0].
	 */
	private static BitmapFont create_number_font(Image i)
	{
		final char[] chars = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9' };
		short[] sizes = null;
		int h = i.getHeight();
		switch (h)
		{
		case 22:
			sizes = new short[] { 17, 17, 17, 17, 17, 17, 17, 17, 17, 17 };
			break;
		case 15:
			sizes = new short[] { 11, 11, 11, 11, 11, 11, 11, 11, 11, 11 };
			break;
		case 12:
			sizes = new short[] { 9, 9, 9, 9, 9, 9, 9, 9, 9, 9 };
			break;
		case 8:
			sizes = new short[] { 7, 7, 7, 7, 7, 7, 7, 7, 7, 7 };
			break;
		case 6:
			sizes = new short[] { 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 };
			break;
		}

		// Every digit in a table has the same width, so sizes[0] stands for the whole table.
		return new BitmapFont(i, chars, sizes, 0, (int) sizes[0]);

	}

	/**
	 * Loads font id 0 to 3 into fonts[id]. Ids 0 and 1 pick a width table by image height. Ids 2
	 * and 3 share create_number_font with different sheets. A missing image leaves the slot null.
	 */
	public static void loadFont(int id)
	{
		if (fonts[id] != null)
			return;
		Image i;
		BitmapFont f;
		char[] chars;
		short[] sizes;
		// Stays 0 for every font except the 12-pixel-high main font, which sets it to 1.
		int space = 0;
		switch (id)
		{
		case 0:
			i = load_image(res_path + "font_main.png");
			if (i != null)
			{
				chars = new char[] { 'A', 'Æ', 'B', 'C', 'D', 'Ð', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N',
						'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', 'Á', 'À', 'Ä', 'Å', 'Â', 'Ã', 'Ç',
						'Č', 'Ď', 'É', 'È', 'Ë', 'Ê', 'Í', 'Ì', 'Ï', 'Î', 'Ľ', 'Ň', 'Ñ', 'Ó', 'Ò', 'Ö', 'Ô', 'Õ', 'Ú',
						'Ù', 'Ü', 'Û', 'Ů', 'Ý', 'Ŕ', 'Ř', 'Ś', 'Š', 'Ť', 'Ž', 'ß', 'a', 'æ', 'b', 'c', 'd', 'ð', 'e',
						'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x',
						'y', 'z', 'á', 'à', 'ä', 'å', 'â', 'ã', 'ç', 'č', 'ď', 'é', 'è', 'ë', 'ê', 'í', 'ì', 'ï', 'î',
						'ľ', 'ň', 'ñ', 'ó', 'ò', 'ö', 'ô', 'õ', 'ú', 'ù', 'ü', 'û', 'ů', 'ý', 'ŕ', 'ř', 'ś', 'š', 'ť',
						'ž', 'ß', '&', '@', '\\', '%', '+', '=', '÷', '-', '.', ',', ':', '\'', '“', '!', '?', '¡', '¿',
						'_', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '|', '©', 'ę', '(', ')', '/' };
				sizes = null;
				int h = i.getHeight();
				// The image height selects the matching width table. Each table lists one width
				// per glyph, in the order of chars.
				switch (h)
				{
				case 12:
					space = 1;
					sizes = new short[] { 5, 8, 4, 5, 4, 4, 4, 4, 5, 3, 1, 3, 3, 4, 7, 4, 5, 4, 6, 5, 3, 5, 4, 5, 7, 5,
							5, 4, 5, 5, 5, 5, 5, 5, 5, 5, 4, 4, 4, 4, 4, 2, 2, 3, 3, 4, 4, 4, 5, 5, 5, 5, 5, 4, 4, 4, 4,
							4, 5, 5, 5, 3, 3, 5, 4, 4, 4, 7, 4, 4, 4, 4, 4, 3, 5, 4, 2, 2, 4, 1, 5, 4, 4, 4, 4, 3, 3, 3,
							4, 5, 7, 4, 4, 4, 4, 4, 4, 4, 4, 4, 3, 3, 6, 4, 4, 4, 4, 2, 2, 3, 3, 3, 4, 4, 4, 4, 4, 4, 4,
							4, 4, 4, 4, 4, 4, 3, 3, 3, 3, 4, 4, 4, 5, 7, 3, 6, 3, 4, 3, 2, 1, 1, 1, 1, 3, 1, 3, 1, 3, 5,
							4, 2, 4, 3, 4, 3, 4, 3, 4, 4, 1, 6, 0, 2, 2, 3 };
					break;
				case 14:
					sizes = new short[] { 7, 10, 6, 6, 6, 7, 6, 6, 7, 7, 2, 6, 7, 6, 9, 7, 7, 6, 8, 6, 5, 8, 7, 7, 10,
							6, 7, 6, 7, 7, 7, 8, 8, 7, 6, 6, 7, 6, 6, 6, 5, 3, 3, 6, 5, 6, 6, 6, 8, 8, 7, 7, 7, 6, 6, 7,
							7, 6, 7, 7, 7, 5, 6, 7, 6, 6, 6, 9, 6, 6, 6, 6, 6, 5, 6, 5, 3, 4, 6, 3, 8, 6, 6, 6, 6, 4, 4,
							4, 6, 6, 8, 6, 6, 6, 6, 6, 6, 6, 5, 6, 6, 6, 8, 6, 6, 6, 6, 3, 3, 6, 5, 5, 6, 5, 7, 6, 6, 7,
							6, 6, 6, 5, 6, 5, 6, 5, 5, 5, 5, 6, 6, 6, 8, 8, 4, 8, 5, 5, 6, 4, 3, 3, 2, 2, 5, 2, 4, 2, 4,
							7, 6, 4, 6, 5, 6, 5, 5, 6, 6, 6, 2, 8, 0, 3, 3, 4 };
					break;
				case 41:
					sizes = new short[] { 22, 32, 18, 20, 20, 22, 17, 18, 22, 20, 6, 17, 20, 17, 26, 19, 23, 18, 26, 20,
							16, 22, 20, 22, 31, 21, 22, 18, 22, 22, 22, 22, 22, 22, 20, 19, 20, 17, 17, 16, 17, 8, 8, 16,
							14, 17, 20, 19, 22, 23, 23, 23, 22, 19, 20, 20, 19, 20, 21, 20, 20, 16, 16, 21, 18, 18, 17,
							30, 17, 16, 18, 18, 18, 14, 17, 17, 8, 12, 17, 7, 26, 17, 18, 17, 18, 13, 13, 13, 17, 19, 27,
							19, 19, 17, 17, 17, 17, 18, 17, 17, 16, 16, 24, 18, 18, 18, 18, 10, 8, 16, 14, 11, 17, 17,
							19, 18, 18, 18, 18, 17, 17, 17, 17, 17, 18, 12, 14, 13, 14, 19, 17, 18, 22, 25, 13, 23, 17,
							16, 17, 10, 6, 8, 6, 5, 15, 7, 12, 7, 13, 22, 19, 11, 18, 16, 19, 17, 17, 18, 17, 17, 5, 25,
							18, 8, 8, 13 };
					break;
				case 42:
					// this sheet holds its glyphs in two rows, lowercase letters from the second
					final char[] copy = new char[chars.length + 1];
					// Index 66 is the first lowercase 'a' in chars. The '\n' put in just before it
					// starts the second row; BitmapFont takes no width for it, so the height-42
					// table keeps one width per glyph in the order of chars.
					System.arraycopy(chars, 0, copy, 0, 66);
					copy[66] = '\n';
					System.arraycopy(chars, 66, copy, 67, chars.length - 66);
					chars = copy;
					sizes = new short[] { 10, 15, 9, 10, 10, 11, 9, 9, 10, 10, 3, 9, 10, 8, 12, 10, 11, 9, 12, 10, 8,
							10, 9, 11, 15, 10, 10, 8, 10, 11, 11, 10, 10, 11, 10, 9, 9, 8, 8, 9, 9, 5, 4, 8, 8, 9, 10, 9,
							11, 11, 10, 10, 10, 10, 10, 9, 10, 10, 10, 10, 9, 8, 8, 11, 9, 9, 8, 14, 9, 8, 9, 9, 9, 7, 9,
							8, 5, 5, 9, 4, 13, 8, 9, 9, 9, 7, 7, 7, 9, 9, 13, 10, 9, 9, 8, 8, 8, 8, 8, 8, 8, 8, 11, 9, 9,
							10, 10, 5, 4, 8, 7, 6, 9, 8, 9, 9, 10, 9, 9, 9, 9, 9, 9, 8, 9, 7, 7, 7, 7, 9, 9, 8, 11, 12, 6,
							11, 8, 8, 9, 6, 3, 4, 4, 3, 7, 4, 7, 3, 7, 10, 10, 6, 9, 8, 10, 8, 9, 9, 9, 9, 2, 12, 9, 5, 5,
							6 };
					break;
				case 29:
					sizes = new short[] { 17, 24, 13, 15, 15, 16, 13, 14, 16, 15, 4, 13, 15, 13, 19, 15, 17, 13, 19, 15,
							12, 17, 15, 17, 24, 16, 16, 13, 16, 16, 17, 16, 17, 17, 15, 15, 15, 12, 13, 13, 12, 6, 6, 12,
							10, 13, 14, 15, 17, 17, 17, 17, 17, 15, 14, 14, 15, 14, 16, 15, 15, 12, 12, 16, 14, 13, 13,
							22, 13, 13, 14, 14, 14, 11, 13, 13, 6, 8, 13, 5, 20, 13, 14, 14, 14, 10, 10, 9, 13, 14, 21,
							15, 14, 13, 14, 13, 13, 14, 13, 13, 12, 13, 18, 14, 14, 14, 14, 7, 6, 12, 10, 9, 13, 13, 14,
							14, 14, 14, 14, 13, 13, 12, 13, 13, 13, 10, 11, 11, 11, 15, 12, 13, 17, 19, 10, 18, 12, 12,
							12, 8, 6, 6, 6, 4, 11, 5, 9, 5, 10, 16, 14, 8, 13, 13, 15, 12, 13, 14, 13, 13, 4, 18, 14, 6,
							6, 10 };
					break;
				}
				// The image height must be one of the listed cases, since sizes[0] is read here.
				f = new BitmapFont(i, chars, sizes, space, (int) sizes[0]);

				fonts[id] = f;

			}
			break;
		case 1:
			i = load_image(res_path + "font_num.png");
			if (i != null)
			{
				// The digits are followed by ':', so each table below has eleven equal widths.
				chars = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', ':' };
				sizes = null;
				int h = i.getHeight();
				switch (h)
				{
				case 18:
					sizes = new short[] { 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14 };
					break;
				case 12:
					sizes = new short[] { 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9 };
					break;
				case 9:
					sizes = new short[] { 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7 };
					break;
				case 7:
					sizes = new short[] { 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6 };
					break;
				case 5:
					sizes = new short[] { 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4 };
					break;
				}
				f = new BitmapFont(i, chars, sizes, space, (int) sizes[0]);
				fonts[id] = f;
			}
			break;
		case 2:
			i = load_image(res_path + "calendar_num1.png");
			if (i != null)
			{
				f = create_number_font(i);
				fonts[id] = f;
			}
			break;
		case 3:
			i = load_image(res_path + "calendar_num2.png");
			if (i != null)
			{
				f = create_number_font(i);
				fonts[id] = f;
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Drops every cached image, sprite and font reference, so each later load call reads its
	 * resource again.
	 */
	public static void clearCache()
	{
		int i;
		for (i = 0; i < images.length; i++)
			images[i] = null;

		for (i = 0; i < sprites.length; i++)
			sprites[i] = null;

		for (i = 0; i < fonts.length; i++)
			fonts[i] = null;

	}

	/**
	 * Frees the loaded images whose ids are not in the given list. Does
	 * <b>not</b> free the hand image.
	 */
	public static void releaseUnused(int[] needed)
	{
		// Each image slot is checked against the whole needed list. An empty list frees every
		// image except slot 1, and duplicate ids in the list make no difference.
		for (int i = 0; i < images.length; i++)
		{
			if (i == 1)
				continue;
			boolean release = true;
			for (int j = 0; j < needed.length; j++)
			{
				if (i == needed[j])
				{
					release = false;
					break;
				}
			}

			// Only image slots are cleared here. Sprites and fonts remain cached.
			if (release)
				images[i] = null;
		}

	}

}
