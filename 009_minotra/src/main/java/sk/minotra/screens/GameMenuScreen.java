/*
 * Runs the game's menus as one Screen whose current layout is picked by a numeric screen id:
 * showScreen builds the rectangles, labels and carousel settings for an id, update animates them
 * every tick, paint draws them, and keyPressed moves the cursor and chooses the next id. All
 * screens share the rects array, indexed by role, and the labels array, which buttons consume in
 * rect order. On most screens subState is also the index of the highlighted rect. A screen change
 * goes through slideTo, which slides the soft-key slots out. Update then calls showScreen, which
 * slides the slots back in and grows the new buttons and panel to full width. load must run first,
 * because it opens the save files, loads shared assets and creates the soft-key slots and text box
 * the other methods use; ids 7, 8, 21 and 26 hand control to other screens through
 * ld.replaceScreen.
 */
package sk.minotra.screens;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

import sk.minotra.Assets;
import sk.minotra.GameConfig;
import sk.minotra.GameData;
import sk.minotra.MainCanvas;
import sk.minotra.MidletHolder;
import sk.minotra.Resources;
import sk.minotra.font.BitmapFont;
import sk.minotra.ui.KeyInput;
import sk.minotra.ui.Rect;
import sk.minotra.ui.TextBox;

/**
 * Every menu screen shares this one set of fields instead of having its own object, so showScreen
 * clears them before each layout, and any new per-screen field needs resetting there too.
 */
public final class GameMenuScreen implements Screen {

	/**
	 * Canvas that owns this screen; used for repaint, scheduleCall, replaceScreen and the
	 * switching/painting handshake in showScreen.
	 */
	private MainCanvas ld;
	/**
	 * Id of the layout currently built; it is 0 until load runs showScreen, and it is assigned
	 * only at the end of showScreen, once the new layout exists.
	 */
	private int screenId;

	// image ids each menu screen needs loaded
	private static final int[][] screenItems = new int[][] { new int[0],
			new int[] { 10, 11, 12, 14, 13 }, // 1
			new int[] { 10, 11, 12, 14, 13 }, // 2
			new int[] { 10, 11, 14, 13, 16, 17, 18 }, // 3
			new int[] { 10, 11, 12, 14, 13 }, // 4
			new int[] { 10, 11, 12, 14, 13 }, // 5
			new int[] { 10, 11, 14, 13, 16, 17, 19 }, // 6
			new int[0], // 7
			new int[0], // 8
			new int[] { 10, 11, 14, 13 }, // 9
			new int[] { 10, 14, 13, 16 }, // 10
			new int[] { 10, 14, 13, 16 }, // 11
			new int[] { 10, 14, 13, 16 }, // 12
			new int[] { 10, 14, 13, 16 }, // 13
			new int[] { 10, 14, 13, 16, 3 }, // 14
			new int[] { 10, 11, 12, 14, 13 }, // 15
			new int[] { 10, 11, 12, 14, 13 }, // 16
			new int[] { 10, 11, 12, 14, 13 }, // 17
			new int[] { 10, 11, 12, 14, 13 }, // 18
			new int[] { 10, 11, 12, 14, 13 }, // 19
			new int[] { 10, 11, 12, 14, 13 }, // 20
			new int[0], // 21
			new int[] { 10, 11, 14, 13 }, // 22
			new int[] { 10, 11, 14, 13 }, // 23
			new int[] { 10, 11, 14, 13 }, // 24
			new int[] { 10, 14, 13, 16 }, // 25
			new int[0] }; // 26

	/**
	 * Id to build next: the constructor stores the requested start id here, slideTo overwrites it,
	 * and update passes it to showScreen once the soft-key slots have slid fully off screen.
	 */
	private int nextScreen;

	/**
	 * Per-tick step for the soft-key slots rects[0] and rects[1]. Positive slides them in,
	 * negative slides them out and ends in a screen change, and zero means at rest, which is also
	 * the only time paint draws the cursor.
	 */
	private int slideSpeed;

	/**
	 * Sprite frames drawn inside rects[0] and rects[1] by drawRects; a negative value draws
	 * nothing there, and showScreen sets both to -1.
	 */
	private int leftFrame;
	private int rightFrame;
	/**
	 * Exit motion for the buttons rects[5..8] and the carousel card rects[4]. keyPressed seeds it
	 * with +1 or -1 to pick the direction, update grows its magnitude, and showScreen puts it back
	 * to 0.
	 */
	private int scrollVelocity;
	/**
	 * Final width that growing rectangles widen toward in update, and the inner width used when
	 * laying out and drawing panel contents.
	 */
	private int panelWidth;
	/**
	 * Exit motion for the panel rects[2] and the text area rects[3]. keyPressed seeds it with +1
	 * or -1, and update enlarges it by an eighth of the panel width per tick.
	 */
	private int slideOffset;

	/**
	 * Carousel sheet: reelImage is cut into reelCols by reelRows equal cells, and reelIndex is the
	 * selected cell, or -1 when no carousel is shown.
	 */
	private Image reelImage;
	private int reelCols;
	private int reelRows;
	private int reelIndex;

	/**
	 * Horizontal size of the carousel card in 1/256 units; 256 draws it normally. The carousel
	 * screens start it at 1, and update adds 40 per tick until it clamps back to 256.
	 */
	private int scale;
	/**
	 * Horizontal pixel offset applied to carousel cells; a selection change sets it to plus or
	 * minus one card width, and update eases it back to 0.
	 */
	private int scrollOffset;
	/**
	 * Text scroll speed for screens 12 to 14; update applies it and removes a quarter of it each
	 * tick.
	 */
	private int flingVelocity;

	/**
	 * Cursor bob: phase moves by phaseStep each tick and reverses at 0 and phaseLimit, and paint
	 * offsets the cursor by phase >> 8 pixels.
	 */
	private int phase;
	private int phaseLimit;
	private int phaseStep;

	/**
	 * Stats filter for screen 11, cycling from -1 to 11; it is passed to getStat and picks the
	 * label string 75 + optionIndex.
	 */
	private int optionIndex;
	/**
	 * Grid spacing for screen 10: each gap is a fifth of the space left once four items (and,
	 * vertically, two arrows) are placed.
	 */
	private int columnGap;
	private int rowGap;
	/**
	 * First grid row shown on screen 10, from 0 to 4, so the 4x4 window covers items rowOffset*4
	 * to rowOffset*4+15.
	 */
	private int rowOffset;

	/**
	 * X of the status-bar text: the screen centre unless the marquee is running, when it moves by
	 * textScrollStep each tick.
	 */
	private int textX;
	/**
	 * Marquee step in pixels per tick, negative to move left, or 0 when the status text fits and
	 * is drawn centred.
	 */
	private int textScrollStep;
	/**
	 * X of the title-bar text, kept at the screen centre.
	 */
	private int labelX;

	/**
	 * Word-wrapping, scrollable text renderer for screens 12 to 14; layoutText also uses it to
	 * split short messages into label lines.
	 */
	private TextBox textBox;

	/**
	 * Layout rectangles by role: 0 and 1 are the soft-key slots, 2 the panel, 3 the text area
	 * inside it, 4 the carousel card, 5 to 8 the buttons, and 9 and 10 the strips beside the card.
	 * A null entry means the role is not on this screen.
	 */
	private Rect[] rects;
	/**
	 * Text for the current screen. Buttons take entries in rect-index order and skip null rects,
	 * while the panel, title bar and status bar read fixed positions.
	 */
	private String[] labels;

	/**
	 * Cursor position. On most screens it is the index into rects of the highlighted item (4 to
	 * 8), but on screen 10 it is the grid cell, 0 to 15.
	 */
	private int subState;

	/**
	 * Only records the start id; nothing is laid out until load, because the layout needs loaded
	 * assets.
	 */
	public GameMenuScreen(MainCanvas ld, int screenId) {
		// Eleven slots cover the rect roles 0 to 10.
		this.rects = new Rect[11];
		this.ld = ld;
		// Starts at 0, an id with no layout; the real id is set by the showScreen call in load.
		this.screenId = 0;
		this.nextScreen = screenId;
	}

	/**
	 * Opens the save files, loads shared assets and app properties, builds the soft-key slots and
	 * text box, then lays out the start screen and places the cursor. It must run before update,
	 * paint or keyPressed, since those index rects[0], rects[1] and textBox.
	 */
	@Override
	public final void load() {
		GameData.loadFile(0);
		// File 0 is loaded if present; otherwise it is reset to defaults and written, so it exists
		// from then on.
		if (GameData.files[0].exists()) {
			GameData.files[0].load();
		} else {
			GameData.files[0].reset();
			GameData.files[0].save();
		}

		GameData.loadFile(1);
		GameData.loadFile(2);
		GameData.loadFile(3);
		GameData.loadFile(5);
		GameData.loadFile(4);
		
		// Image 1 is drawn as the cursor, sprite 1 as the soft-key icons, sprite 0 as button caps
		// and sprite 2 as panel tiles throughout this screen.
		Assets.loadImages(new int[] { 1 });
		Assets.loadSprites(new int[] { 1, 0, 2, 26 });
		Assets.loadSprites(new int[] { 3, 4 });
		Assets.loadFont(0);

		String config;
		// Any exception while reading the property is treated as the property being absent (null).
		try {
			config = ((MIDlet) MidletHolder.instance).getAppProperty("C2M-BuySetup");
		} catch (Exception e) {
			config = null;
		}

		// Both flags are derived from the property through containsItem. busy together with a
		// non-null currentName adds the fourth main-menu button and the extra paragraph on screen
		// 13.
		MainCanvas.busy = MainCanvas.containsItem(config, "menu");
		MainCanvas.loaded = MainCanvas.containsItem(config, "exit");
		
		try {
			// Any language other than the four listed uses the en-GB property; screen 18 later
			// opens this value, and a failure here leaves it null.
			if (Resources.language == "pt") {
				MainCanvas.currentName = ((MIDlet) MidletHolder.instance)
						.getAppProperty("C2M-URL-pt-PT");
			} else if (Resources.language == "es") {
				MainCanvas.currentName = ((MIDlet) MidletHolder.instance)
						.getAppProperty("C2M-URL-es-ES");
			} else if (Resources.language == "fr") {
				MainCanvas.currentName = ((MIDlet) MidletHolder.instance)
						.getAppProperty("C2M-URL-fr-FR");
			} else if (Resources.language == "de") {
				MainCanvas.currentName = ((MIDlet) MidletHolder.instance)
						.getAppProperty("C2M-URL-de-DE");
			} else {
				MainCanvas.currentName = ((MIDlet) MidletHolder.instance)
						.getAppProperty("C2M-URL-en-GB");
			}
		} catch (Exception e) {
			MainCanvas.currentName = null;
		}

		// The soft-key slots sit at the bottom corners, as tall as the soft-key area (metrics[5])
		// and two icon widths wide, and start just beyond the left and right edges so they can
		// slide in.
		int screenBackgroundHeight = Assets.metrics[5];
		int frameWidth = 2 * ((Layer) Assets.sprites[1]).getWidth();
		rects[0] = new Rect(-frameWidth, MainCanvas.screenHeight
				- screenBackgroundHeight, frameWidth, screenBackgroundHeight);
		rects[1] = new Rect(MainCanvas.screenWidth, MainCanvas.screenHeight
				- screenBackgroundHeight, frameWidth, screenBackgroundHeight);

		textBox = new TextBox(Assets.fonts[0]);
		// (-lineHeight) >> 3 is a negative eighth rounded down: a line height of 12 gives -2,
		// pulling the lines closer together.
		textBox.setLineSpacing(-Assets.fonts[0].getLineHeight() >> 3);

		// showScreen assigns screenId, so the check below sees the start screen's id.
		showScreen(nextScreen);

		// If the start screen is 3, the cursor begins on the carousel card (rect 4); on any other
		// start screen it begins on the first button (rect 5).
		if (screenId == 3) {
			subState = 4;
		} else {
			subState = 5;
		}
	}

	/**
	 * Releases all assets and unloads every file that load opened; load must run again before this
	 * screen is used.
	 */
	@Override
	public final void unload() {
		Assets.unloadAll();

		GameData.unloadFile(0);
		GameData.unloadFile(5);
		GameData.unloadFile(4);
		GameData.unloadFile(1);
		GameData.unloadFile(2);
		GameData.unloadFile(3);
	}

	/**
	 * On resume this calls ld.scheduleCall(0) unless screen 1 is showing; on screen 1 the same
	 * call is made instead when the left soft key is chosen.
	 */
	@Override
	public final void resume() {
		if (screenId != 1) {
			ld.scheduleCall(0);
		}
	}

	/**
	 * Starts a screen change. A negative slideSpeed makes update slide the soft-key slots out by a
	 * sixth of their width per tick, and once they are off screen update calls
	 * showScreen(targetScreen). With a slot width of 40 the step is -6, so the slide takes 7
	 * ticks.
	 */
	private void slideTo(int targetScreen) {
		slideSpeed = -(rects[0].width / 6);
		nextScreen = targetScreen;
	}

	/**
	 * Rebuilds all per-screen state for nextId: it holds off painting, swaps images, resets the
	 * shared fields, lays out rects and labels for that id, then sets screenId and lets painting
	 * resume. Ids 7, 8, 21 and 26 instead replace this screen with another Screen.
	 */
	private void showScreen(int nextId) {
		int bottomMenuHeight;
		int y;
		int topPanelHeight;
		int availableHeight;

		// Raises switching and polls every 5 ms until ld.painting goes false, so the rebuild below
		// starts only after the current paint ends; the flag is cleared at the end of this method.
		ld.switching = true;
		while (ld.painting) {
			try {
				Thread.sleep(5L);
			} catch (InterruptedException localInterruptedException) {
			}
		}

		// Releases images the new screen does not list, then loads the ones it does; ids 7, 8, 21
		// and 26 list none.
		Assets.releaseUnusedImages(screenItems[nextId]);
		Assets.loadImages(screenItems[nextId]);

		// y is the vertical centre of the space between the header images 11 and 12 at the top and
		// the footer image 13. On a 320-pixel screen with a 60-pixel header and a 40-pixel footer,
		// availableHeight is 220 and y is 60 + 110 = 170.
		bottomMenuHeight = 0;
		topPanelHeight = 0;
		if (Assets.images[11] != null) {
			bottomMenuHeight += Assets.images[11].getHeight();

			// Image 12 counts only when image 11 exists, matching paint, which draws 12 directly
			// below 11.
			if (Assets.images[12] != null) {
				bottomMenuHeight += Assets.images[12].getHeight();
			}
		}
		if (Assets.images[13] != null) {
			topPanelHeight += Assets.images[13].getHeight();
		}
		availableHeight = MainCanvas.screenHeight - topPanelHeight
				- bottomMenuHeight;
		y = bottomMenuHeight + (availableHeight / 2);

		// Parks the soft-key slots off screen and sets a positive step of a sixth of the slot
		// width, so update slides them back in.
		rects[0].x = -rects[0].width;
		rects[1].x = MainCanvas.screenWidth;
		slideSpeed = rects[0].width / 6;
		scrollVelocity = 0;
		slideOffset = 0;

		// Drops all per-screen rects; only the soft-key slots 0 and 1 survive a screen change.
		for (int k = 2; k < rects.length; k++) {
			rects[k] = null;
		}

		leftFrame = -1;
		rightFrame = -1;
		scrollVelocity = 0;
		slideOffset = 0;

		reelImage = null;
		reelCols = 0;
		reelRows = 0;
		reelIndex = -1;

		// The card is full size by default; the carousel screens set scale to 1 so that the card
		// grows in.
		scale = 256;
		scrollOffset = 0;

		// The bob amplitude follows the cursor image width: a width of 16 gives step 64 and limit
		// 512, so phase >> 8 swings between 0 and 2 pixels over 16 ticks.
		phase = 0;
		phaseStep = Assets.images[1].getWidth() << 2;
		phaseLimit = phaseStep << 3;

		labels = null;
		textScrollStep = 0;
		textX = MainCanvas.screenWidth >> 1;

		labelX = MainCanvas.screenWidth >> 1;

		// Per-id layout. The button screens create rects 1.5 tiles wide and set panelWidth to 11
		// tiles, so update widens them into place over the next ticks.
		switch (nextId) {
		case 1:
			layoutText(y, Resources.strings.get(24));
			break;
		// Four buttons are laid out when busy is set and currentName is non-null; otherwise there
		// are three, and rects[8] stays null. keyPressed checks rects[8] to decide where the
		// cursor wraps.
		case 2: {
			panelWidth = 11 * ((Layer) Assets.sprites[0]).getWidth();
			int columnWidth = 3 * ((Layer) Assets.sprites[0]).getWidth() / 2;
			int componentHeight = ((Layer) Assets.sprites[0]).getHeight();
			// Shift binds looser than subtraction, so this is (screenWidth - columnWidth) / 2,
			// which centres the column.
			int columnLeft = MainCanvas.screenWidth - columnWidth >> 1;

			if ((MainCanvas.busy) && (MainCanvas.currentName != null)) {
				// Centres n rows of height h with 2-pixel gaps, a total of n*h + 2*(n-1). With h =
				// 20 and four rows the total is 86, so the first row starts 43 above y and each
				// following row is 22 lower.
				int startY = y
						- (4 * componentHeight + 2 * 3) / 2;
				rects[5] = new Rect(columnLeft, startY, columnWidth,
						componentHeight);
				int row2Y = startY + (componentHeight + 2);
				rects[6] = new Rect(columnLeft, row2Y, columnWidth,
						componentHeight);
				int row3Y = row2Y + (componentHeight + 2);
				rects[7] = new Rect(columnLeft, row3Y, columnWidth,
						componentHeight);
				int row4Y = row3Y + (componentHeight + 2);
				rects[8] = new Rect(columnLeft, row4Y, columnWidth,
						componentHeight);
			} else {
				int startY = y
						- (3 * componentHeight + 2 * 2) / 2;
				rects[5] = new Rect(columnLeft, startY, columnWidth,
						componentHeight);
				int row2Y = startY + (componentHeight + 2);
				rects[6] = new Rect(columnLeft, row2Y, columnWidth,
						componentHeight);
				int row3Y = row2Y + (componentHeight + 2);
				rects[7] = new Rect(columnLeft, row3Y, columnWidth,
						componentHeight);
				rects[8] = null;
			}

			// labels[3] is set even with three buttons; drawRects hands labels only to non-null
			// buttons, so it is then never drawn.
			labels = new String[4];
			labels[0] = Resources.strings.get(1);
			labels[1] = Resources.strings.get(2);
			labels[2] = Resources.strings.get(3);
			labels[3] = Resources.strings.get(4);
			break;
		}
		case 3: {
			if (GameData.gameCalendar.getState() == 4) {
				GameData.gameCalendar.setState(0);
			}
			// The card and the label row below it form one block of label height + 2 + card
			// height, centred on a point half a title-bar image above y.
			int labelY = y
					- (Assets.images[16].getHeight() >> 1);
			Sprite label = Assets.sprites[26];
			Image card = Assets.images[17];

			int totalHeight = label.getHeight() + 2
					+ card.getHeight();
			int totalTop = labelY
					- totalHeight / 2;

			// The card slot is 9/7 of the card image width. This width sets both the spacing
			// between carousel cells in paint and how far a selection change slides.
			int cardWidth = 9 * card.getWidth() / 7;
			rects[4] = new Rect(MainCanvas.screenWidth - cardWidth >> 1,
					totalTop, cardWidth, card.getHeight());

			// rects[9] and rects[10] span the screen strips to the left and right of the card, at
			// the card's height.
			rects[9] = new Rect(0, rects[4].y, rects[4].x,
					rects[4].height);
			rects[10] = new Rect(rects[4].right(),
					rects[4].y,
					MainCanvas.screenWidth - rects[4].right(),
					rects[4].height);

			int rowY = totalTop + (rects[4].height + 2);
			panelWidth = label.getWidth();
			// The two label buttons sit at the outer thirds of a span three labels wide, centred
			// on screen, leaving a label-width gap. Their width already equals panelWidth, so
			// update does not grow them.
			int rowX = MainCanvas.screenWidth - 3 * panelWidth >> 1;

			rects[5] = new Rect(rowX, rowY, panelWidth, label.getHeight());
			rects[6] = new Rect(rowX + (panelWidth << 1), rowY, panelWidth,
					label.getHeight());

			scrollOffset = 0;
			// Starting scale at 1 makes update grow the card from a sliver to full width, taking 7
			// ticks at 40 per tick.
			scale = 1;
			reelImage = Assets.images[18];
			// The mode sheet has three cells in one row; the selection follows GameConfig.mode,
			// and its name is string 5 + mode.
			reelCols = 3;
			reelRows = 1;
			reelIndex = GameConfig.mode;

			labels = new String[1];
			labels[0] = Resources.strings.get(5 + reelIndex);
			break;
		}
		// Options screen: three buttons whose labels come from refreshOptions, which reflects the
		// current menu and vibration settings.
		case 4: {
			Layer panelImage = Assets.sprites[0];

			panelWidth = 11 * panelImage.getWidth();
			int panelWidthHalf = 3 * panelImage.getWidth() / 2;
			int panelHeight = panelImage.getHeight();
			int panelX = MainCanvas.screenWidth - panelWidthHalf >> 1;
			int rowBtnY = y - (3 * panelHeight + 2 * 2)
					/ 2;

			rects[5] = new Rect(panelX, rowBtnY, panelWidthHalf, panelHeight);
			rects[6] = new Rect(panelX, rowBtnY + (panelHeight + 2),
					panelWidthHalf, panelHeight);
			rects[7] = new Rect(panelX, rowBtnY + 2 * (panelHeight + 2),
					panelWidthHalf, panelHeight);

			labels = new String[3];
			refreshOptions();
			break;
		}
		case 5: {
			int newRowY = y
					- (3 * ((Layer) Assets.sprites[0]).getHeight() + 2 * 2)
					/ 2;
			panelWidth = 11 * ((Layer) Assets.sprites[0]).getWidth();
			int panelWidthHalf = 3 * ((Layer) Assets.sprites[0]).getWidth() / 2;

			int panelX = MainCanvas.screenWidth - panelWidthHalf >> 1;

			rects[5] = new Rect(panelX, newRowY, panelWidthHalf,
					((Layer) Assets.sprites[0]).getHeight());
			rects[6] = new Rect(panelX, newRowY
					+ (((Layer) Assets.sprites[0]).getHeight() + 2), panelWidthHalf,
					((Layer) Assets.sprites[0]).getHeight());
			rects[7] = new Rect(panelX, newRowY
					+ 2 * (((Layer) Assets.sprites[0]).getHeight() + 2),
					panelWidthHalf, ((Layer) Assets.sprites[0]).getHeight());

			labels = new String[3];
			labels[0] = Resources.strings.get(15);
			labels[1] = Resources.strings.get(16);
			labels[2] = Resources.strings.get(17);
			break;
		}
		// Team carousel: laid out like the mode carousel, but with a 4x3 sheet of 12 cells, no
		// label row beneath and names from string 75 + teamIndex.
		case 6: {
			int panelY = y
					- (Assets.images[16].getHeight() >> 1);
			Image card = Assets.images[17];
			int cardWidth = 9 * card.getWidth() / 7;
			// The card is centred on panelY here, because no label row shares the block.
			int cardY = panelY - (card.getHeight() / 2);

			rects[4] = new Rect(MainCanvas.screenWidth - cardWidth >> 1, cardY, cardWidth,
					card.getHeight());
			rects[9] = new Rect(0, rects[4].y, rects[4].x,
					rects[4].height);
			rects[10] = new Rect(rects[4].right(),
					rects[4].y,
					MainCanvas.screenWidth - rects[4].right(),
					rects[4].height);

			scrollOffset = 0;
			scale = 1;
			reelImage = Assets.images[19];
			reelCols = 4;
			reelRows = 3;
			reelIndex = GameConfig.teamIndex;

			labels = new String[1];
			labels[0] = Resources.strings.get(75 + reelIndex);
			break;
		}
		// Ids 7, 8, 21 and 26 hand control to another Screen; this method still finishes and
		// records the id.
		case 7:
			ld.replaceScreen(new HighScoreScreen(ld));
			break;
		case 8:
			ld.replaceScreen(new MapScreen(ld));
			break;
		// Slot picker: slotCount + 1 buttons, at most four. The height sum uses slotCount gaps, so
		// with slotCount 2 the three rows take 3h + 4 pixels.
		case 9: {
			panelWidth = 11 * ((Layer) Assets.sprites[0]).getWidth();
			int panelWidthHalf = 3 * ((Layer) Assets.sprites[0]).getWidth() / 2;
			int panelHeight = ((Layer) Assets.sprites[0]).getHeight();
			
			int panelX = MainCanvas.screenWidth - panelWidthHalf >> 1;
			int rowBtnY = y
					- ((GameData.settings.slotCount + 1) * panelHeight + (GameData.settings.slotCount << 1))
					/ 2;

			rects[5] = new Rect(panelX, rowBtnY, panelWidthHalf, panelHeight);
			rects[6] = new Rect(panelX, rowBtnY + (panelHeight + 2),
					panelWidthHalf, panelHeight);
			
			// The third and fourth buttons exist only when there are enough slots, and keyPressed
			// on screen 9 walks the cursor around the null ones.
			if (GameData.settings.slotCount > 1) {
				rects[7] = new Rect(panelX, rowBtnY
						+ (panelHeight + 2) + (panelHeight + 2), panelWidthHalf,
						panelHeight);
			}
			if (GameData.settings.slotCount > 2) {
				rects[8] = new Rect(panelX, rowBtnY
						+ (panelHeight + 2) + (panelHeight + 2) + (panelHeight + 2),
						panelWidthHalf, panelHeight);
			}

			labels = new String[4];
			labels[0] = Resources.strings.get(91);
			labels[1] = Resources.strings.get(92);
			labels[2] = Resources.strings.get(93);
			labels[3] = Resources.strings.get(94);
			break;
		}
		case 10: {
			layoutPanel(y, Assets.panelColumns[1], Assets.panelRows[1]);

			Layer arrowSprite = Assets.sprites[3];

			Layer itemSprite = Assets.sprites[4];

			// The gaps split the leftover width into five equal parts, two at the edges and three
			// between items: a 200-pixel panel with 40-pixel items gives columnGap 8.
			columnGap = (panelWidth - (itemSprite.getWidth() << 2))
					/ 5;

			// rects[2].height is already final here, because layoutPanel sets the full height and
			// only the width grows.
			rowGap = (rects[2].height - (itemSprite.getHeight() << 2) - (arrowSprite
					.getHeight() << 1))
					/ 5;

			// scrollLabel fills labels[1], the item name, and also decides whether the status bar
			// scrolls.
			labels = new String[2];
			labels[0] = Resources.strings.get(8);
			scrollLabel(0);

			// Here subState is the grid cell, not a rect index, and it starts at the top-left
			// item.
			subState = 0;
			rowOffset = 0;
			break;
		}
		// The stats view starts with optionIndex -1, whose label is string 74; paint draws the
		// figures themselves.
		case 11:
			layoutPanel(y, Assets.panelColumns[3], Assets.panelRows[3]);

			optionIndex = -1;
			labels = new String[2];
			labels[0] = Resources.strings.get(9);
			labels[1] = Resources.strings.get(75 + optionIndex);
			break;
		case 12: {
			layoutTextBox(y);

			labels = new String[1];
			labels[0] = Resources.strings.get(15);
			String text = Resources.strings.get(105);
			textBox.setText(text, rects[3].width);
			break;
		}
		case 13: {
			layoutTextBox(y);

			labels = new String[1];
			labels[0] = Resources.strings.get(16);

			String text = Resources.strings.get(107);
			// The extra paragraph appears under the same condition as the fourth main-menu button.
			if ((MainCanvas.busy) && (MainCanvas.currentName != null)) {
				text = text + "\n\n" + Resources.strings.get(108);
			}
			textBox.setText(text, rects[3].width);
			break;
		}
		// Laid out like layoutTextBox, but the text area starts two font lines plus 2 pixels
		// lower, leaving room for the name and version lines that paint draws beside image 3.
		case 14: {
			Layer lineSprite = Assets.sprites[3];
			Image buttonFrame = Assets.images[16];
			BitmapFont font = Assets.fonts[0];
			int panelY = y + (buttonFrame.getHeight() >> 1);

			layoutPanel(panelY, Assets.panelColumns[0], Assets.panelRows[0]);

			rects[3] = new Rect(rects[2].centerX() - (panelWidth >> 1) + 10,
					rects[2].y + 10
							+ (font.getLineHeight() << 1)
							+ 2, panelWidth - 10 - 10
							- lineSprite.getWidth(), rects[2].height - 10
							- 10 - (font.getLineHeight() << 1)
							- 2);

			// labels[0] is the title, labels[1] the MIDlet name and labels[2] "v" plus the MIDlet
			// version, the last two read from application properties.
			labels = new String[3];

			labels[0] = Resources.strings.get(17);
			labels[1] = ((MIDlet) MidletHolder.instance).getAppProperty("MIDlet-Name");
			labels[2] = "v"
					+ ((MIDlet) MidletHolder.instance).getAppProperty("MIDlet-Version");

			String text = Resources.strings.get(18) + "\n";
			text = text + ((MIDlet) MidletHolder.instance).getAppProperty("MIDlet-Vendor");

			text = text + "\n" + Resources.strings.get(19) + "\n";
			text = text + "publisher.example";
			text = text + "\n\n" + Resources.strings.get(20) + "\n";
			text = text + "support@publisher.example\n";
			text = text + "\u00a9 Sample Publisher Co., 2013.";

			textBox.setText(text, rects[3].width);
			break;
		}
		case 15:
			layoutText(y, Resources.strings.get(25));
			break;
		case 16:
			layoutText(y, Resources.strings.get(89));
			break;
		case 17:
			layoutText(y, Resources.strings.get(90));
			break;
		case 18:
			layoutText(y, Resources.strings.get(26));
			break;
		case 19:
			layoutText(y, Resources.strings.get(28));
			break;
		case 20:
			layoutText(y, Resources.strings.get(31));
			break;
		case 21:
			ld.replaceScreen(new GameScreen(ld));
			break;
		// A four-button menu whose third label shows the current MainCanvas.menu state; keyPressed
		// rewrites that label in place when it is toggled.
		case 22: {
			panelWidth = 11 * ((Layer) Assets.sprites[0]).getWidth();
			int panelWidthHalf = 3 * ((Layer) Assets.sprites[0]).getWidth() / 2;

			int panelHeight = ((Layer) Assets.sprites[0]).getHeight();
			int panelX = MainCanvas.screenWidth - panelWidthHalf >> 1;

			int rowBtnY = y
					- (4 * panelHeight + 2 * 3) / 2;

			rects[5] = new Rect(panelX, rowBtnY, panelWidthHalf,
					panelHeight);
			rects[6] = new Rect(panelX, rowBtnY + (panelHeight + 2),
					panelWidthHalf, panelHeight);
			rects[7] = new Rect(panelX, rowBtnY + 2 * (panelHeight + 2),
					panelWidthHalf, panelHeight);
			rects[8] = new Rect(panelX, rowBtnY + 3 * (panelHeight + 2),
					panelWidthHalf, panelHeight);

			labels = new String[4];
			labels[0] = Resources.strings.get(21);
			labels[1] = Resources.strings.get(22);

			labels[2] = (MainCanvas.menu.isEnabled()) ? Resources.strings.get(10) : Resources.strings.get(11);

			labels[3] = Resources.strings.get(23);
			break;
		}
		case 23:
			layoutText(y, Resources.strings.get(29));
			break;
		case 24:
			layoutText(y, Resources.strings.get(30));
			break;
		// Entering the result screen deletes the save file of the current mode (file 1, 2 or 3 for
		// modes 0, 1 and 2) before laying out the panel.
		case 25: {
			switch (GameConfig.mode) {
			case 0:
				if (GameData.files[1].exists()) {
					GameData.files[1].delete();
				}
				break;
			case 1:
				if (GameData.files[2].exists()) {
					GameData.files[2].delete();
				}
				break;
			case 2:
				if (GameData.files[3].exists()) {
					GameData.files[3].delete();
				}
				break;
			}

			int panelY = y
					+ (Assets.images[16].getHeight() >> 1);

			layoutPanel(panelY, Assets.panelColumns[4], Assets.panelRows[4]);
			break;
		}
		case 26:
			ld.replaceScreen(new ExitScreen(ld));
			break;
		}

		// Recorded last, after the layout is complete.
		screenId = nextId;

		// Requests garbage collection after the old layout and images have been dropped.
		System.gc();

		ld.switching = false;
	}

	/**
	 * Sets the grid item name (string 42 + next). If the last label plus 10 pixels is wider than
	 * the screen minus metrics[5], it starts a marquee at the right edge moving metrics[1] pixels
	 * left per tick; otherwise it centres the text and stops scrolling.
	 */
	private void scrollLabel(int next) {
		labels[1] = Resources.strings.get(next + 42);
		if (Assets.fonts[0].stringWidth(labels[(labels.length - 1)]) + 10 > MainCanvas.screenWidth
				- Assets.metrics[5]) {
			textX = MainCanvas.screenWidth;
			textScrollStep = -Assets.metrics[1];
		} else {
			textX = (MainCanvas.screenWidth >> 1);
			textScrollStep = 0;
		}
	}

	/**
	 * Rebuilds the three option labels from live state, so it must run after every toggle to keep
	 * the buttons in step; labels must already hold at least three entries.
	 */
	private void refreshOptions() {
		labels[0] = (MainCanvas.menu.isEnabled()) ? Resources.strings.get(10) : Resources.strings.get(11);

		labels[1] = (GameData.settings.vibration) ? Resources.strings.get(12) : Resources.strings.get(13);

		labels[2] = Resources.strings.get(14);
	}

	/**
	 * Lays out a panel centred half a title-bar image below baseY, with a text area inset 10
	 * pixels on each side and narrowed on the right by a scrollbar arrow width. The text area is
	 * placed from the final panelWidth rather than the panel's current narrow width, so it fits
	 * once update has widened the panel.
	 */
	private void layoutTextBox(int baseY) {
		int panelY = baseY + (Assets.images[16].getHeight() >> 1);

		Layer lineSprite = Assets.sprites[3];

		layoutPanel(panelY, Assets.panelColumns[0], Assets.panelRows[0]);

		rects[3] = new Rect(rects[2].centerX() - (panelWidth >> 1)
				+ 10, rects[2].y + 10, panelWidth
				- 10 - 10 - lineSprite.getWidth(), rects[2].height
				- 10 - 10);
	}

	/**
	 * Wraps the text to the panel width minus 10 pixels of margin per side and stores the lines as
	 * labels. It then grows the panel by one tile height per line and moves it up by half that,
	 * keeping it centred on baseY: three lines with 16-pixel tiles add 48 and lift the panel 24.
	 */
	private void layoutText(int baseY, String text) {
		layoutPanel(baseY, Assets.panelColumns[2], Assets.panelRows[2]);

		labels = textBox.wrap(text, panelWidth - 10 - 10);

		int panelHeight = labels.length * ((Layer) Assets.sprites[2]).getHeight();
		rects[2].height += panelHeight;
		rects[2].y -= panelHeight >> 1;
	}

	/**
	 * Sets panelWidth to columns tiles and creates rects[2] only two tiles wide, centred
	 * horizontally, with a height of rows tiles centred on baseY. Update then widens it one tile
	 * per tick up to panelWidth.
	 */
	private void layoutPanel(int baseY, int columns, int rows) {
		Layer textPanel = Assets.sprites[2];

		panelWidth = columns * textPanel.getWidth();
		int panelWidth2 = 2 * textPanel.getWidth();
		int panelHeight = rows * textPanel.getHeight();

		rects[2] = new Rect(MainCanvas.screenWidth - panelWidth2 >> 1,
				baseY - (panelHeight >> 1), panelWidth2, panelHeight);
	}

	/**
	 * Runs once per tick: scrolls text on screens 12 to 14, advances the marquee, animates every
	 * rect, finishes a slide-out by calling showScreen, bobs the cursor and requests a repaint.
	 */
	public final void update(long dt) {
		boolean needsRepaint = false;

		switch (screenId) {
		case 12:
		case 13:
		case 14:
			// A negative fling scrolls up and loses a quarter of its speed each tick, stopping
			// once it rises above -4.
			if (flingVelocity < 0) {
				textBox.setScroll(textBox.getScroll() + flingVelocity);
				flingVelocity -= flingVelocity / 4;
				if (flingVelocity > -4) {
					flingVelocity = 0;
				}
				needsRepaint = true;
			}
			// A positive fling scrolls down, clamped so the text cannot scroll past its last line,
			// and decays the same way. Starting at 20, the speed goes 15, 12, 9, 7, 6, 5, 4 and
			// then 0, because 4 minus a quarter gives 3, which is under 4.
			if (flingVelocity > 0) {
				int offset = textBox.getScroll() + flingVelocity;

				int maxOffset = textBox.getContentHeight() - rects[3].height;
				if (maxOffset < 0) {
					maxOffset = 0;
				}
				if (offset > maxOffset) {
					offset = maxOffset;
				}
				textBox.setScroll(offset);

				flingVelocity -= flingVelocity / 4;
				if (flingVelocity < 4) {
					flingVelocity = 0;
				}
				needsRepaint = true;
			} else if (KeyInput.isHeld(1)) {
				// Holding game action 1 or 2 scrolls half a line per tick. Only the downward path
				// clamps here, to content height minus text-area height and never below 0.
				textBox.setScroll(textBox.getScroll() - (textBox.getLineHeight() >> 1));
				needsRepaint = true;
			} else if (KeyInput.isHeld(2)) {
				int offset = textBox.getScroll() + (textBox.getLineHeight() >> 1);

				int maxOffset = textBox.getContentHeight() - rects[3].height;
				if (maxOffset < 0) {
					maxOffset = 0;
				}
				if (offset > maxOffset) {
					offset = maxOffset;
				}
				textBox.setScroll(offset);
				needsRepaint = true;
			}
			break;
		}

		// Once the text has fully left the left edge, it jumps right by its width plus half a
		// screen. That is where drawStatusBar draws the trailing copy, so the loop looks
		// continuous.
		if (textScrollStep != 0) {
			textX += textScrollStep;

			int labelWidth = Assets.fonts[0].stringWidth(labels[(labels.length - 1)]);
			if (textX + labelWidth < 0) {
				textX += labelWidth + (MainCanvas.screenWidth >> 1);
			}
		}

		// Walks rects from the highest index down, so index 0 is handled last in the tick; its
		// slide-out may call showScreen and rebuild rects.
		for (int k = rects.length - 1; k >= 0; k--) {
			if (rects[k] != null) {
				switch (k) {
				case 2:
					// The panel widens by one tile per tick around its centre until it reaches
					// panelWidth: starting at two 16-pixel tiles (32), ten columns reach 160 after
					// 8 ticks.
					if (rects[k].width < panelWidth) {
						int center = rects[k].centerX();

						rects[k].width += ((Layer) Assets.sprites[2]).getWidth();
						if (rects[k].width > panelWidth) {
							rects[k].width = panelWidth;
						}

						rects[k].x = (center - (rects[k].width >> 1));
					}

					// While leaving, the panel and text area move by slideOffset, which grows by
					// an eighth of the panel width each tick the panel is still on screen. The
					// sign set by keyPressed picks the direction.
					if (slideOffset != 0) {
						if ((rects[k].x <= MainCanvas.screenWidth)
								&& (rects[k].right() >= 0)) {
							rects[k].x += slideOffset;
							if (rects[3] != null) {
								rects[3].x += slideOffset;
							}
							slideOffset += slideOffset < 0 ? -rects[k].width >> 3
									: rects[k].width >> 3;
						}
					}
					break;
				case 5:
				case 6:
				case 7:
				case 8:
					// Buttons widen by two tiles per tick: with 10-pixel tiles, 15 becomes 35, 55,
					// 75, 95 and clamps at 110 on the fifth tick.
					if (rects[k].width < panelWidth) {
						int center = rects[k].centerX();

						rects[k].width += ((Layer) Assets.sprites[0]).getWidth() << 1;
						if (rects[k].width > panelWidth) {
							rects[k].width = panelWidth;
						}

						rects[k].x = (center - (rects[k].width >> 1));
					}

					// Each visible button moves by the shared velocity, and the velocity grows by
					// a sixteenth of a button width after every button, visible or not.
					// Lower-index buttons, handled later in this loop, therefore move faster
					// within the same tick.
					if (scrollVelocity != 0) {
						if ((rects[k].x <= MainCanvas.screenWidth)
								&& (rects[k].right() >= 0)) {
							rects[k].x += scrollVelocity;
						}
						scrollVelocity += scrollVelocity < 0 ? -rects[k].width >> 4
								: rects[k].width >> 4;
					}
					break;
				case 4:
					// The card grows by 40/256 of its width per tick until full size: 1, 41, 81 …
					// 241, then 281 clamped to 256, seven ticks in all.
					if (scale < 256) {
						scale += 40;
					}
					if (scale > 256) {
						scale = 256;
					}
					// While leaving, the card steps by a quarter of (width minus offset) and the
					// offset changes by half a width each tick; the sign of scrollVelocity sets
					// the direction.
					if (scrollVelocity != 0) {
						if ((rects[k].x <= MainCanvas.screenWidth)
								&& (rects[k].right() >= 0)) {
							if (scrollVelocity > 0) {
								rects[k].x += rects[k].width - scrollOffset >> 2;
								scrollOffset -= rects[k].width >> 1;
							} else if (scrollVelocity < 0) {
								rects[k].x -= rects[k].width + scrollOffset >> 2;
								scrollOffset += rects[k].width >> 1;
							}
						}
					} else if (scrollOffset > 0) {
						// When not leaving, a selection slide eases back: scrollOffset moves a
						// quarter card width toward 0 each tick, so a full-width offset settles in
						// four ticks.
						scrollOffset -= rects[k].width >> 2;
						if (scrollOffset < 0) {
							scrollOffset = 0;
						}
					} else if (scrollOffset < 0) {
						scrollOffset += rects[k].width >> 2;
						if (scrollOffset > 0) {
							scrollOffset = 0;
						}
					}
					break;
				case 0:
					// Slide-in moves the left slot right and the right slot left; once the left
					// slot passes x = 0, both snap into their corners.
					if (slideSpeed > 0) {
						rects[0].x += slideSpeed;
						rects[1].x -= slideSpeed;

						if (rects[0].x > 0) {
							rects[0].x = 0;
							rects[1].x = (MainCanvas.screenWidth - rects[1].width);
							slideSpeed = 0;
						}
					} else if (slideSpeed < 0) {
						// Slide-out moves the slots apart. Once the right slot is past the right
						// edge, both are parked off screen and the pending screen is built.
						rects[0].x += slideSpeed;
						rects[1].x -= slideSpeed;

						if (rects[1].x > MainCanvas.screenWidth) {
							rects[0].x = -rects[0].width;
							rects[1].x = MainCanvas.screenWidth;
							slideSpeed = 0;

							showScreen(nextScreen);
						}
					}
					break;
				}
			}
		}

		// Bounces phase between 0 and phaseLimit; the check runs after the step, so phase reaches
		// both ends.
		phase += phaseStep;
		if ((phase <= 0) || (phase >= phaseLimit)) {
			phaseStep = -phaseStep;
		}

		// OR-ing with true makes this repaint every tick, whatever needsRepaint holds.
		if ((needsRepaint | true)) {
			((Canvas) ld).repaint();
		}
	}

	/**
	 * Draws the background and header, then, by screen id, the bars, rects and extras. Screens
	 * that leave the switch with break also get the bobbing cursor at rects[subState]; those that
	 * return do not.
	 */
	public final void paint(Graphics g) {
		if (Assets.images[10] != null) {
			g.drawImage(Assets.images[10], 0, 0, 20);
		}

		// Image 12 is centred below image 11, shifted left by a quarter of image 14's width and
		// kept on screen.
		if (Assets.images[11] != null) {
			g.drawImage(Assets.images[11], 0, 0, 20);

			if (Assets.images[12] != null) {
				int logoY = 0
						+ Assets.images[11].getHeight();
				int logoX = MainCanvas.screenWidth
						- Assets.images[12].getWidth() >> 1;

				if (Assets.images[14] != null) {
					logoX -= Assets.images[14].getWidth()
							>> 2;
				}

				if (logoX < 0) {
					logoX = 0;
				}
				g.drawImage(Assets.images[12], logoX, logoY, 20);
			}

		}

		switch (screenId) {
		// Screen 3 draws its status bar and then shares the rest of its drawing with screens 4, 5
		// and 9.
		case 3:
			drawStatusBar(g, labels[0]);
			/* FALLTHROUGH */
		case 4:
		case 5:
		case 9:
			drawSoftKeyBar(g);
			drawRects(g);
			drawRightSoftKey(g);
			break;
		case 6:
			drawStatusBar(g, labels[0]);
			drawSoftKeyBar(g);
			drawRects(g);
			drawRightSoftKey(g);
			break;
		// The main menu shows sprite frame 3 in the right slot instead of the usual right soft-key
		// frame.
		case 2: {
			drawSoftKeyBar(g);
			drawRects(g);

			Sprite manSprite = Assets.sprites[1];
			manSprite.setFrame(3);
			manSprite.setPosition(
					rects[1].centerX() - (manSprite.getWidth() >> 1),
					rects[1].centerY() - (manSprite.getHeight() >> 1));
			manSprite.paint(g);
			break;
		}
		case 7:
		case 21:
			break;
		case 1:
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
		case 23:
		// Message screens show frame 2 in the left slot and frame 1 in the right, and draw no
		// cursor.
		case 24: {
			drawSoftKeyBar(g);
			drawRects(g);

			Sprite manSprite = Assets.sprites[1];
			manSprite.setFrame(2);
			manSprite.setPosition(
					rects[0].centerX() - (manSprite.getWidth() >> 1),
					rects[0].centerY() - (manSprite.getHeight() >> 1));
			manSprite.paint(g);

			manSprite.setFrame(1);
			manSprite.setPosition(
					rects[1].centerX() - (manSprite.getWidth() >> 1),
					rects[1].centerY() - (manSprite.getHeight() >> 1));
			manSprite.paint(g);
			return;
		}
		case 20:
			drawSoftKeyBar(g);
			drawRects(g);
			drawLeftSoftKey(g);
			return;
		case 8:
			break;
		// Stats rows are clipped to the panel, with labels left-aligned and numbers right-aligned
		// 10 pixels inside the final panel width; anchors 20 and 24 are TOP|LEFT and TOP|RIGHT.
		case 11: {
			drawStatusBar(g, labels[1]);
			drawSoftKeyBar(g);
			drawTitleBar(g, labels[0]);
			drawRects(g);

			g.setClip(rects[2].x, rects[2].y, rects[2].width,
					rects[2].height);

			int offY = rects[2].y + 10;
			int leftX = rects[2].centerX() - (panelWidth >> 1)
					+ 10;
			int rightX = rects[2].centerX()
					+ (panelWidth >> 1) - 10;

			int goalsTaken = GameData.settings.getStat(0, optionIndex);
			int goalsSaved = GameData.settings.getStat(1, optionIndex);

			BitmapFont font = Assets.fonts[0];

			font.drawString(g, Resources.strings.get(32), leftX, offY, 20);
			font.drawString(g,
					Integer.toString(goalsTaken), rightX, offY, 24);

			offY += font.getLineHeight();
			font.drawString(g, Resources.strings.get(33), leftX, offY, 20);
			font.drawString(g,
					Integer.toString(goalsSaved), rightX, offY, 24);

			// Averages are drawn only when their divisor is positive, so stat 3 is divided by stat
			// 0 and stat 5 by stat 1 without a zero divisor; the time stats go through
			// HighScoreScreen.formatTime.
			if (goalsTaken > 0) {
				offY += font.getLineHeight();
				font.drawString(g, Resources.strings.get(34), leftX, offY, 20);
				font.drawString(g,
						Integer.toString(GameData.settings.getStat(2, optionIndex)),
						rightX, offY, 24);

				offY += font.getLineHeight();
				font.drawString(g, Resources.strings.get(35), leftX, offY, 20);
				font.drawString(g,
						Integer.toString(GameData.settings.getStat(3, optionIndex) / goalsTaken),
						rightX, offY, 24);

				if (goalsSaved > 0) {
					offY += font.getLineHeight();
					font.drawString(g, Resources.strings.get(36), leftX, offY, 20);
					font.drawString(g,
							HighScoreScreen.formatTime(GameData.settings
									.getStat(4, optionIndex)), rightX, offY,
							24);

					offY += font.getLineHeight();
					font.drawString(g, Resources.strings.get(37), leftX, offY, 20);
					font.drawString(g,
							HighScoreScreen.formatTime(GameData.settings
									.getStat(5, optionIndex) / goalsSaved),
							rightX, offY, 24);
				}
			}

			g.setClip(0, 0, MainCanvas.screenWidth,
					MainCanvas.screenHeight);
			drawRightSoftKey(g);
			return;
		}
		case 10: {
			drawStatusBar(g, labels[1]);
			drawSoftKeyBar(g);
			drawTitleBar(g, labels[0]);
			drawRects(g);

			g.setClip(rects[2].x, rects[2].y, rects[2].width,
					rects[2].height);

			// The 4x4 window is centred on the panel: a block of four heights plus three gaps, so
			// the first row starts two item heights and 1.5 gaps above the centre.
			Sprite itemSprite = Assets.sprites[4];
			int itemY = rects[2].centerY() - (itemSprite.getHeight() << 1)
					- rowGap - (rowGap >> 1);
			for (int row = 0; row < 4; row++) {
				int itemX = rects[2].centerX() - (itemSprite.getWidth() << 1)
						- columnGap - (columnGap >> 1);

				for (int col = 0; col < 4; col++) {
					itemSprite.setPosition(itemX, itemY);
					// The item index is col + 4*row + 4*rowOffset; locked items use frame 1.
					if (GameData.settings
							.isUnlocked(col + (row << 2) + (rowOffset << 2))) {
						itemSprite.setFrame(0);
					} else {
						itemSprite.setFrame(1);
					}
					itemSprite.paint(g);

					// The cursor cell gets a 2-pixel outline, drawn as two nested rectangles.
					if (col + (row << 2) == subState) {
						g.setColor(16493592);
						for (int k = 0; k < 2; k++) {
							g.drawRect(itemX + k, itemY + k,
									itemSprite.getWidth() - (k << 1) - 2,
									itemSprite.getHeight() - (k << 1) - 2);
						}
					}

					itemX += itemSprite.getWidth() + columnGap;
				}

				itemY += itemSprite.getHeight() + rowGap;
			}

			Sprite arrowSprite = Assets.sprites[3];
			// A top arrow, rotated by sprite transform 3 (TRANS_ROT180), appears when earlier rows
			// exist; a bottom arrow appears while rowOffset is below its maximum of 4.
			if (rowOffset > 0) {
				arrowSprite.setTransform(3);
				arrowSprite.setPosition(rects[2].centerX()
						- (arrowSprite.getWidth() >> 1), rects[2].y
						+ (rowGap >> 1));
				arrowSprite.setFrame(0);
				arrowSprite.paint(g);
			}

			if (rowOffset < 4) {
				arrowSprite.setTransform(0);
				arrowSprite.setPosition(rects[2].centerX()
						- (arrowSprite.getWidth() >> 1), rects[2].bottom()
						- (rowGap >> 1) - arrowSprite.getHeight());
				arrowSprite.setFrame(0);
				arrowSprite.paint(g);
			}

			g.setClip(0, 0, MainCanvas.screenWidth,
					MainCanvas.screenHeight);
			drawRightSoftKey(g);
			return;
		}
		case 13:
			drawSoftKeyBar(g);
			drawTitleBar(g, labels[0]);
			drawRects(g);
			drawRightSoftKey(g);
			break;
		case 12:
			drawSoftKeyBar(g);
			drawTitleBar(g, labels[0]);
			drawRects(g);
			drawRightSoftKey(g);
			break;
		case 14: {
			drawSoftKeyBar(g);
			drawTitleBar(g, labels[0]);
			drawRects(g);

			g.setClip(rects[2].x, rects[2].y, rects[2].width,
					rects[2].height);

			// Image 3 sits at the left of the text area, with the MIDlet name and version lines to
			// its right, one font line apart.
			Image image = Assets.images[3];

			g.drawImage(image, rects[3].x, 
					rects[2].y + 10, 20);

			BitmapFont font = Assets.fonts[0];

			font.drawString(g, labels[1],
					rects[3].x + image.getWidth() + 5,
					rects[2].y + 10, 20);

			font.drawString(
					g,
					labels[2],
					rects[3].x + image.getWidth() + 5,
					rects[2].y + 10
							+ font.getLineHeight(), 20);

			g.setClip(0, 0, MainCanvas.screenWidth,
					MainCanvas.screenHeight);
			drawRightSoftKey(g);
			return;
		}
		case 22:
			drawSoftKeyBar(g);
			drawRects(g);
			drawRightSoftKey(g);
			break;
		// Score and time straddle the panel centre: anchors 36 and 40 (BOTTOM|LEFT, BOTTOM|RIGHT)
		// put the first row just above y, and 20 and 24 put the second just below.
		case 25: {
			drawSoftKeyBar(g);
			drawTitleBar(g, Resources.strings.get(75 + GameConfig.teamIndex));
			drawRects(g);

			g.setClip(rects[2].x, rects[2].y, rects[2].width,
					rects[2].height);

			int y = rects[2].centerY();
			int leftLabel = rects[2].centerX() - (panelWidth >> 1)
					+ 10;
			int rightValue = rects[2].centerX()
					+ (panelWidth >> 1) - 10;

			BitmapFont textFont;
			(textFont = Assets.fonts[0]).drawString(g, Resources.strings.get(87), leftLabel, y, 36);
			textFont.drawString(g, Integer.toString(GameConfig.score),
					rightValue, y, 40);

			textFont.drawString(g, Resources.strings.get(88), leftLabel, y, 20);
			textFont.drawString(g, HighScoreScreen.formatTime(GameConfig.timeMillis
					/ 1000), rightValue, y, 24);

			g.setClip(0, 0, MainCanvas.screenWidth,
					MainCanvas.screenHeight);
			drawLeftSoftKey(g);
			return;
		}
		case 26:
			break;
		}

		// The cursor is drawn only when no slide is running, near the lower-right of the selected
		// rect and offset by the bob.
		if ((slideSpeed == 0) && (rects[subState] != null)) {
			g.drawImage(Assets.images[1], rects[subState].right()
					- rects[subState].width / 5 + (phase >> 8),
					rects[subState].bottom()
							- rects[subState].height / 3
							+ (phase >> 8), 20);
		}
	}

	/**
	 * Tiles image 13 leftward from the right edge until x = 0 is covered, so any partial tile
	 * lands at the left. Without that image, a one-pixel line and a palette-coloured block fill
	 * the metrics[5] height instead. Image 14 is then anchored to the bottom-right corner.
	 */
	private static void drawSoftKeyBar(Graphics g) {
		if (Assets.images[13] != null) {
			int tileWidth = Assets.images[13].getWidth();
			for (int k = MainCanvas.screenWidth - tileWidth; k + tileWidth >= 0; k -= tileWidth) {
				g.drawImage(Assets.images[13], k,
						MainCanvas.screenHeight
								- Assets.images[13].getHeight(), 20);
			}
		} else {
			int barHeight = Assets.metrics[5];
			int barY = MainCanvas.screenHeight - barHeight;

			g.setColor(16777215);
			g.fillRect(0, barY, MainCanvas.screenWidth, 1);

			g.setColor(Assets.colors[(Assets.colorOffset + 4)]);
			g.fillRect(0, barY + 1, MainCanvas.screenWidth, barHeight - 1);
		}

		if (Assets.images[14] != null) {
			g.drawImage(Assets.images[14], MainCanvas.screenWidth,
					MainCanvas.screenHeight, 40);
		}
	}

	/**
	 * Tiles image 16 across the top, vertically centred at half its height so it spans y = 0 to
	 * its full height, and centres the title on it.
	 */
	private void drawTitleBar(Graphics g, String title) {
		Image barImage = Assets.images[16];
		int barHeight = barImage.getHeight() >> 1;

		for (int x = 0; x < MainCanvas.screenWidth; x += barImage.getWidth()) {
			g.drawImage(barImage, x, barHeight, 6);
		}

		Assets.fonts[0].drawString(g, title, labelX, barHeight, 3);
	}

	/**
	 * Draws the same bar as drawTitleBar, placed directly above the soft-key area.
	 */
	private void drawStatusBar(Graphics g, String title) {
		Image barImage = Assets.images[16];
		int topY = MainCanvas.screenHeight
				- Assets.metrics[5] - barImage.getHeight();
		int barHeight = barImage.getHeight() >> 1;

		int barY = topY + barHeight;

		for (int x = 0; x < MainCanvas.screenWidth; x += barImage.getWidth()) {
			g.drawImage(barImage, x, barY, 6);
		}

		BitmapFont font = Assets.fonts[0];
		// Text that fits is centred on textX. Scrolling text is left-anchored at textX, and a
		// second copy follows half a screen after its end once that end has passed the screen
		// centre.
		if (textScrollStep == 0) {
			font.drawString(g, title, textX, barY, 3);
		} else {
			font.drawString(g, title, textX, barY, 6);

			int labelWidth = font.stringWidth(labels[(labels.length - 1)]);
			if (textX + labelWidth < MainCanvas.screenWidth >> 1) {
				font.drawString(g, labels[(labels.length - 1)], textX
						+ labelWidth + (MainCanvas.screenWidth >> 1), barY, 6);
			}
		}

		// On screen 11, two arrow frames flank the title, each 4 pixels outside half the width of
		// string 84.
		if (screenId == 11) {
			Sprite lineSprite = Assets.sprites[3];
			lineSprite.setTransform(7);

			int textHalf = Assets.fonts[0].stringWidth(Resources.strings
					.get(84)) >> 1;
			int lineSpacing = 4;
			int lineX = (MainCanvas.screenWidth >> 1) - textHalf
					- lineSpacing - lineSprite.getWidth();
			int lineY = barY
					- (lineSprite.getHeight() >> 1);

			lineSprite.setPosition(lineX, lineY);
			lineSprite.setFrame(0);
			lineSprite.paint(g);

			lineX = (MainCanvas.screenWidth >> 1) + textHalf
					+ lineSpacing;

			lineSprite.setPosition(lineX, lineY);
			lineSprite.setFrame(1);
			lineSprite.paint(g);
		}
	}

	/**
	 * Draws each non-null rect by role in index order, handing labels to buttons as it goes, then
	 * restores the full-screen clip.
	 */
	private void drawRects(Graphics g) {
		Sprite panelSprite = Assets.sprites[0];
		Sprite shadowSprite = Assets.sprites[1];
		BitmapFont textFont = Assets.fonts[0];

		// Counts the labels used by buttons; the panel at index 2 is drawn before any button, so
		// its text always starts at labels[0].
		int labelIndex = 0;
		for (int loopIndex = 0; loopIndex < rects.length; loopIndex++) {
			if (rects[loopIndex] != null) {
				switch (loopIndex) {
				case 0:
				case 1: {
					int frame = loopIndex == 0 ? leftFrame
							: rightFrame;
					if (frame >= 0) {
						shadowSprite.setFrame(frame);
						shadowSprite.setPosition(
								rects[loopIndex].centerX()
										- (shadowSprite.getWidth() >> 1),
								rects[loopIndex].centerY()
										- (shadowSprite.getHeight() >> 1));
						shadowSprite.paint(g);
					}
					break;
				}
				// The panel is a nine-slice of sprite 2: frames 0, 2, 6 and 8 are corners, 1 and 7
				// the top and bottom edges, 3 and 5 the sides, and 4 the fill. Edges and fill are
				// drawn under clips that exclude the corner areas, so partial tiles at the ends do
				// not overdraw the corners. The panel clip is restored before the corners and
				// after the fill.
				case 2: {
					g.setClip(rects[loopIndex].x, rects[loopIndex].y,
							rects[loopIndex].width,
							rects[loopIndex].height);

					Sprite frameSprite = Assets.sprites[2];
					Rect r = rects[loopIndex];

					Rect newClip = new Rect(g.getClipX(), g.getClipY(),
							g.getClipWidth(), g.getClipHeight());

					Rect oldClip = null;

					Sprite s = frameSprite;
					int sx0 = r.x + s.getWidth();
					int sx1 = r.right() - s.getWidth();
					int sy0 = r.y + s.getHeight();
					int sy1 = r.bottom() - s.getHeight();

					oldClip = new Rect(r.x + s.getWidth(),
							r.y, r.width - (s.getWidth() << 1),
							r.height);

					// Each stage runs only when the intersection yields a clip; the sides, corners
					// and fill are nested inside, so they are skipped too when it does not.
					if ((oldClip = newClip.intersection(oldClip)) != null) {
						Graphics g0 = g;
						g0.setClip(oldClip.x, oldClip.y,
								oldClip.width, oldClip.height);

						for (int sx = sx0; sx < sx1; sx += s.getWidth()) {
							s.setFrame(1);
							s.setPosition(sx, r.y);
							s.paint(g0);

							s.setFrame(7);
							s.setPosition(sx, sy1);
							s.paint(g0);
						}

						oldClip = new Rect(r.x, r.y + s.getHeight(),
								r.width, r.height - (s.getHeight() << 1));

						if ((oldClip = newClip.intersection(oldClip)) != null) {
							g0.setClip(oldClip.x, oldClip.y, oldClip.width,
									oldClip.height);

							for (int sy = sy0; sy < sy1; sy += s.getHeight()) {
								s.setFrame(3);
								s.setPosition(r.x, sy);
								s.paint(g0);
								s.setFrame(5);
								s.setPosition(sx1, sy);
								s.paint(g0);
							}

							g0.setClip(newClip.x, newClip.y, newClip.width,
									newClip.height);
							s.setFrame(0);
							s.setPosition(r.x, r.y);
							s.paint(g0);
							s.setFrame(2);
							s.setPosition(r.right()
									- s.getWidth(), r.y);
							s.paint(g0);
							s.setFrame(6);
							s.setPosition(r.x, r.bottom()
									- s.getHeight());
							s.paint(g0);
							s.setFrame(8);
							s.setPosition(
									r.right()
											- s.getWidth(),
									r.bottom()
											- s.getHeight());
							s.paint(g0);

							oldClip = new Rect(r.x
									+ s.getWidth(), r.y
									+ s.getHeight(), r.width
									- (s.getWidth() << 1), r.height
									- (s.getHeight() << 1));

							if ((oldClip = newClip.intersection(oldClip)) != null) {
								g0.setClip(oldClip.x, oldClip.y,
										oldClip.width, oldClip.height);

								for (int sx = sx0; sx < sx1; sx += s
										.getWidth()) {
									for (int sy = sy0; sy < sy1; sy += s
											.getHeight()) {
										s.setFrame(4);
										s.setPosition(sx, sy);
										s.paint(g0);
									}
								}

								g0.setClip(newClip.x, newClip.y,
										newClip.width, newClip.height);
							}
						}
					}

					// When there is a text area, the text box is drawn inside it (anchor 17,
					// TOP|HCENTER, on screen 13, otherwise 20, TOP|LEFT) with a scrollbar to its
					// right.
					if (rects[3] != null) {
						if (screenId == 13) {
							textBox.paint(g, rects[3], 17);
						} else {
							textBox.paint(g, rects[3], 20);
						}

						Rect box = rects[3];
						TextBox tb = textBox;

						// Scrollbar: arrow frames at the top and bottom of the text area, and
						// between them a 2-pixel frame around a thumb roughly half the track
						// height.
						int barX = box.right() + 5;
						int barTop = box.y;

						Sprite lineSprite = Assets.sprites[3];
						lineSprite.setFrame(1);
						lineSprite.setPosition(barX, barTop);
						lineSprite.paint(g);

						lineSprite.setFrame(0);
						lineSprite.setPosition(barX, barTop + box.height
								- lineSprite.getHeight());
						lineSprite.paint(g);

						int trackY = barTop + (lineSprite.getHeight() + 2);
						int trackWidth = lineSprite.getWidth();
						int trackHeight = box.height
								- (lineSprite.getHeight() << 1) - 2 - 2;

						g.setColor(7222688);

						int thumbHeight = (trackHeight >> 1) - 2;

						for (int k = 0; k < 2; k++) {
							g.drawRect(barX + k, trackY + k, trackWidth - (k << 1) - 1,
									trackHeight - (k << 1) - 1);
						}

						// The thumb offset is scroll * (track - thumb - 4) / (content - box). For
						// track 100, thumb 48, content 300 and box 100, a scroll of 100 puts the
						// thumb 24 pixels down; when the content is no taller than the box, no
						// thumb is drawn.
						int sbYOffset = tb.getContentHeight() - box.height;
						if (sbYOffset > 0) {
							g.fillRect(barX, trackY + 2 + tb.getScroll() * (trackHeight - thumbHeight - 2 - 2)
											/ sbYOffset, trackWidth,
									thumbHeight);
						}
					} else if ((labels != null) && (screenId != 10) && (screenId != 11)) {
						// Without a text area, the labels are stacked and centred in the panel:
						// three lines of height 12 start 12 above the centre. Screens 10 and 11
						// draw their panel contents in paint instead.
						int startY = rects[loopIndex].centerY()
								- ((labels.length - 1) * textFont
										.getLineHeight()) / 2;

						for (int k = labelIndex; k < labels.length; k++) {
							textFont.drawString(g, labels[k],
									rects[loopIndex].centerX(),
									startY, 3);

							startY += textFont.getLineHeight();
						}
					}
					break;
				}
				// Carousel: cell k is drawn k - reelIndex card widths from the card centre, and
				// cells wholly off screen are skipped. While idle, every cell takes scrollOffset;
				// while leaving, only the cells before (scrollVelocity > 0) or after (< 0) the
				// selection do.
				case 4: {
					Image reelFrame = Assets.images[17];

					int reelStepX = reelImage.getWidth() / reelCols;
					int reelStepY = reelImage.getHeight() / reelRows;

					for (int k = 0; k < reelCols * reelRows; k++) {
						int frameX = rects[loopIndex]
								.centerX() + (k - reelIndex) * rects[loopIndex].width;

						if ((scrollVelocity == 0) || (scrollVelocity > 0 && k < reelIndex)
								|| (scrollVelocity < 0 && k > reelIndex)) {
							frameX += scrollOffset;
						}

						if ((frameX - (reelFrame.getWidth() >> 1) >= MainCanvas.screenWidth)
								|| (frameX + (reelFrame.getWidth() >> 1) <= 0)) {
							continue;
						}

						int frameY = rects[loopIndex].centerY();

						// squeeze the card horizontally column by column while scale < 256
						if (scale != 256) {
							// The squeeze draws one-pixel columns, each clipped and showing the
							// image shifted so that successive columns sample spread-out source
							// columns: a 70-wide card at scale 128 gives 35 columns, each two
							// source columns on from the last.
							int scaledWidth = reelFrame.getWidth() * scale >> 8;
							if (scaledWidth < 1) {
								scaledWidth = 1;
							}
							int left = frameX - (scaledWidth >> 1);
							int step = (reelFrame.getWidth() - scaledWidth << 8) / scaledWidth;
							int shift = reelFrame.getWidth() - scaledWidth << 7;

							for (int x = 0; x < scaledWidth; x++) {
								g.setClip(left + x, 0, 1, MainCanvas.screenHeight);
								g.drawImage(reelFrame, frameX + (shift >> 8), frameY, 3);

								shift -= step;
							}
						} else {
							g.drawImage(reelFrame, frameX, frameY, 3);
						}

						// The cell's source rectangle in the sheet is column k % reelCols, row k /
						// reelCols; the cell is squeezed the same way as the card.
						int srcX = reelStepX * (k % reelCols);
						int srcY = reelStepY * (k / reelCols);
						int regionY = rects[4].centerY();

						if (scale != 256) {
							int scaledWidth = reelStepX * scale >> 8;
							if (scaledWidth < 1) {
								scaledWidth = 1;
							}
							int left = frameX - (scaledWidth >> 1);
							int step = (reelStepX - scaledWidth << 8) / scaledWidth;
							int shift = reelStepX - scaledWidth << 7;

							for (int x = 0; x < scaledWidth; x++) {
								g.setClip(left + x, 0, 1, MainCanvas.screenHeight);
								g.drawRegion(reelImage, srcX, srcY, reelStepX, reelStepY, 0,
										frameX + (shift >> 8), regionY, 3);

								shift -= step;
							}
						} else {
							g.drawRegion(reelImage, srcX, srcY, reelStepX, reelStepY, 0, frameX, regionY, 3);
						}
					}
					break;
				}
				case 5:
				case 6:
				case 7:
				case 8: {
					// On screen 3 the buttons are the two label sprites, frames 0 and 1, drawn
					// without text.
					if (screenId == 3) {
						Sprite card = Assets.sprites[26];

						card.setPosition(rects[loopIndex].centerX()
								- (card.getWidth() >> 1),
								rects[loopIndex].centerY()
										- (card.getHeight() >> 1));

						card.setFrame(loopIndex - 5);
						card.paint(g);
						break;
					}
					// Other buttons draw sprite 0 as a left cap, a repeated middle and a right
					// cap, clipped to the button's current width, and take the next label.
					g.setClip(rects[loopIndex].x, rects[loopIndex].y,
							rects[loopIndex].width,
							rects[loopIndex].height);

					Rect rect = rects[loopIndex];
					Sprite s = panelSprite;
					int sx0 = rect.x + s.getWidth();
					int sx1 = rect.right() - s.getWidth();

					s.setFrame(1);

					for (int sx = sx0; sx < sx1; sx += s.getWidth()) {
						s.setPosition(sx, rect.y);
						s.paint(g);
					}

					s.setFrame(0);
					s.setPosition(rect.x, rect.y);
					s.paint(g);

					s.setFrame(2);
					s.setPosition(rect.right()
							- s.getWidth(), rect.y);
					s.paint(g);

					textFont.drawString(g, labels[(labelIndex++)], rects[loopIndex].centerX(),
							rects[loopIndex].centerY(), 3);
					break;
				}
				}
			}
		}

		g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
	}

	/**
	 * Right soft-key icon: frame 0, centred in rects[1].
	 */
	private void drawRightSoftKey(Graphics g) {
		Sprite buttonSprite = Assets.sprites[1];
		buttonSprite.setFrame(0);
		buttonSprite.setPosition(
				rects[1].centerX() - (buttonSprite.getWidth() >> 1),
				rects[1].centerY() - (buttonSprite.getHeight() >> 1));
		buttonSprite.paint(g);
	}

	/**
	 * Left soft-key icon: frame 2, centred in rects[0].
	 */
	private void drawLeftSoftKey(Graphics g) {
		Sprite buttonSprite = Assets.sprites[1];
		buttonSprite.setFrame(2);
		buttonSprite.setPosition(
				rects[0].centerX() - (buttonSprite.getWidth() >> 1),
				rects[0].centerY() - (buttonSprite.getHeight() >> 1));
		buttonSprite.paint(g);
	}

	/**
	 * Handles one key per call, by screen id. On list screens, game actions 1 and 2 move subState
	 * between rect indices, and action 5 or the left soft key activates the item. Screen changes
	 * go through slideTo, with slideOffset or scrollVelocity set to the leaving direction, and a
	 * repaint is requested after every key.
	 */
	public final void keyPressed(int action) {
		switch (screenId) {
		case 7:
		case 21:
			break;
		// Either soft key leads to the main menu: the left one enables MainCanvas.menu and calls
		// scheduleCall(0), and the right one disables and stops it.
		case 1:
			if (KeyInput.isLeftSoftKey(action)) {
				MainCanvas.menu.setEnabled(true);
				ld.scheduleCall(0);
				subState = 5;
				slideOffset = -1;
				slideTo(2);
			} else if (KeyInput.isRightSoftKey(action)) {
				MainCanvas.menu.setEnabled(false);
				MainCanvas.menu.stop();
				subState = 5;
				slideOffset = -1;
				slideTo(2);
			}
			break;
		// Main menu: the cursor cycles through rects 5 to 7, and 8 when the fourth button exists;
		// the right soft key goes to screen 15.
		case 2:
			if (KeyInput.isRightSoftKey(action)) {
				scrollVelocity = 1;
				slideTo(15);
			} else
				switch (subState) {
				// Button 5 opens the mode carousel with the cursor on the card, button 6 the
				// options, button 7 screen 5, and button 8 screen 18.
				case 5:
					if (KeyInput.isGameAction(1, action)) {
						if (rects[8] != null) {
							subState = 8;
						} else {
							subState = 7;
						}
					}
					if (KeyInput.isGameAction(2, action)) {
						subState = 6;
					}
					if ((KeyInput.isGameAction(5, action)) || (KeyInput.isLeftSoftKey(action))) {
						subState = 4;
						slideTo(3);
						scrollVelocity = -1;
					}
					break;
				case 6:
					if (KeyInput.isGameAction(1, action)) {
						subState = 5;
					}
					if (KeyInput.isGameAction(2, action)) {
						subState = 7;
					}
					if ((KeyInput.isGameAction(5, action)) || (KeyInput.isLeftSoftKey(action))) {
						subState = 5;
						slideTo(4);
						scrollVelocity = -1;
					}
					break;
				case 7:
					if (KeyInput.isGameAction(1, action)) {
						subState = 6;
					}
					if (KeyInput.isGameAction(2, action)) {
						if (rects[8] != null) {
							subState = 8;
						} else {
							subState = 5;
						}
					}
					if ((KeyInput.isGameAction(5, action)) || (KeyInput.isLeftSoftKey(action))) {
						subState = 5;
						slideTo(5);
						scrollVelocity = -1;
					}
					break;
				case 8:
					if (KeyInput.isGameAction(1, action)) {
						subState = 7;
					}
					if (KeyInput.isGameAction(2, action)) {
						subState = 5;
					}
					if ((KeyInput.isGameAction(5, action)) || (KeyInput.isLeftSoftKey(action))) {
						slideTo(18);
						scrollVelocity = 1;
					}
					break;
				}
			break;
		// The left soft key goes to screen 26, which hands over to ExitScreen; the right one
		// returns to the main menu.
		case 15:
			if (KeyInput.isLeftSoftKey(action)) {
				slideOffset = 1;
				slideTo(26);
				subState = 8;
			} else if (KeyInput.isRightSoftKey(action)) {
				slideOffset = -1;
				slideTo(2);
			}
			break;
		// Either confirm key returns to the options screen.
		case 20:
			if ((KeyInput.isLeftSoftKey(action)) || (KeyInput.isGameAction(5, action))) {
				slideOffset = 1;
				slideTo(4);
			}
			break;
		// The left soft key continues from the current mode's saved data; the right one moves on
		// to screen 17.
		case 16:
			if (KeyInput.isLeftSoftKey(action)) {
				switch (GameConfig.mode) {
				case 0:
					GameData.calendar.startNew();
					GameData.files[1].load();
					slideTo(21);
					break;
				// Mode 1 goes straight to the game only when file 2 exists and otherwise goes to
				// screen 7; mode 2 likewise depends on file 3 and goes to screen 8 otherwise.
				case 1:
					GameData.quickplay.reset();
					GameData.files[5].load();
					if (GameData.files[2].exists()) {
						GameData.seasons.startNew();
						GameData.files[2].load();
						slideTo(21);
					} else {
						slideTo(7);
					}
					break;
				case 2:
					GameData.gameCalendar.setState(0);
					GameData.files[4].load();
					if (GameData.files[3].exists()) {
						GameData.gameSeasons.startNew();
						GameData.files[3].load();
						slideTo(21);
					} else {
						slideTo(8);
					}
					break;
				}
				slideOffset = -1;
			} else if (KeyInput.isRightSoftKey(action)) {
				slideOffset = -1;
				slideTo(17);
			}
			break;
		// The left soft key deletes the current mode's save (mode 2 also deletes file 4; mode 1
		// instead resets and rewrites file 5) and goes to screen 6, 7 or 8. The right soft key
		// returns to the mode carousel.
		case 17:
			if (KeyInput.isLeftSoftKey(action)) {
				switch (GameConfig.mode) {
				case 0:
					GameData.files[1].delete();
					slideTo(6);
					break;
				case 1:
					GameData.quickplay.reset();
					GameData.files[5].save();
					if (GameData.files[2].exists()) {
						GameData.files[2].delete();
					}
					slideTo(7);
					break;
				case 2:
					GameData.gameCalendar.setState(0);
					GameData.files[4].delete();
					if (GameData.files[3].exists()) {
						GameData.files[3].delete();
					}
					slideTo(8);
					break;
				}
				slideOffset = -1;
			} else if (KeyInput.isRightSoftKey(action)) {
				slideOffset = 1;
				slideTo(3);
			}
			break;
		// The left soft key opens currentName through the MIDlet holder; the right one returns to
		// the main menu.
		case 18:
			if (KeyInput.isLeftSoftKey(action)) {
				MidletHolder.instance.openUrl(MainCanvas.currentName);
			} else if (KeyInput.isRightSoftKey(action)) {
				slideOffset = -1;
				slideTo(2);
			}
			break;
		// Four-button menu: button 5 goes to screen 24, button 6 restarts the current mode's data
		// and returns to the game, button 7 toggles MainCanvas.menu and relabels itself, and
		// button 8 goes to screen 23. The right soft key returns to the game.
		case 22:
			if (KeyInput.isRightSoftKey(action)) {
				slideTo(21);
				scrollVelocity = -1;
			} else
				switch (subState) {
				case 5:
					if (KeyInput.isGameAction(1, action)) {
						subState = 8;
					}
					if (KeyInput.isGameAction(2, action)) {
						subState = 6;
					}
					if ((KeyInput.isGameAction(5, action)) || (KeyInput.isLeftSoftKey(action))) {
						slideTo(24);
						scrollVelocity = 1;
						subState = 4;
					}
					break;
				case 6:
					if (KeyInput.isGameAction(1, action)) {
						subState = 5;
					}
					if (KeyInput.isGameAction(2, action)) {
						subState = 7;
					}
					if ((KeyInput.isGameAction(5, action)) || (KeyInput.isLeftSoftKey(action))) {
						if (GameConfig.mode == 0) {
							GameData.calendar.restart();
						} else if (GameConfig.mode == 1) {
							GameData.seasons.restart();
						} else if (GameConfig.mode == 2) {
							GameData.gameSeasons.restart();
						}
						scrollVelocity = -1;

						slideTo(21);
					}
					break;
				case 7:
					if (KeyInput.isGameAction(1, action)) {
						subState = 6;
					}
					if (KeyInput.isGameAction(2, action)) {
						subState = 8;
					}
					if ((KeyInput.isGameAction(5, action)) || (KeyInput.isLeftSoftKey(action))) {
						if (MainCanvas.menu.isEnabled()) {
							MainCanvas.menu.setEnabled(false);
							MainCanvas.menu.stop();
							labels[2] = Resources.strings.get(11);
						} else {
							MainCanvas.menu.setEnabled(true);
							ld.scheduleCall(0);
							labels[2] = Resources.strings.get(10);
						}
					}
					break;
				case 8:
					if (KeyInput.isGameAction(1, action)) {
						subState = 7;
					}
					if (KeyInput.isGameAction(2, action)) {
						subState = 5;
					}
					if ((KeyInput.isGameAction(5, action)) || (KeyInput.isLeftSoftKey(action))) {
						slideTo(23);
						scrollVelocity = 1;
						subState = 4;
					}
					break;
				}
			break;
		// Game actions 3 and 4 cycle optionIndex through -1 to 11, wrapping at both ends, and
		// relabel the status bar.
		case 11:
			if (KeyInput.isRightSoftKey(action)) {
				subState = 6;
				slideTo(3);
				slideOffset = 1;
			} else if (KeyInput.isGameAction(3, action)) {
				optionIndex -= 1;
				if (optionIndex < -1) {
					optionIndex = 11;
				}
				labels[1] = Resources.strings.get(75 + optionIndex);
			} else if (KeyInput.isGameAction(4, action)) {
				optionIndex += 1;
				if (optionIndex > 11) {
					optionIndex = -1;
				}
				labels[1] = Resources.strings.get(75 + optionIndex);
			}
			break;
		// The left soft key saves the current mode's file, filling in default contents first if it
		// is absent, then returns to the mode carousel.
		case 23:
			if (KeyInput.isLeftSoftKey(action)) {
				switch (GameConfig.mode) {
				case 0:
					if (!GameData.files[1].exists()) {
						GameData.files[1].reset();
					}
					GameData.files[1].save();
					break;
				case 1:
					if (!GameData.files[2].exists()) {
						GameData.files[2].reset();
					}
					GameData.files[2].save();
					break;
				case 2:
					if (!GameData.files[3].exists()) {
						GameData.files[3].reset();
					}
					GameData.files[3].save();
					break;
				}
				slideOffset = 1;
				subState = 4;
				slideTo(3);
			} else if (KeyInput.isRightSoftKey(action)) {
				slideOffset = -1;
				slideTo(22);
				subState = 8;
			}
			break;
		// Slot picker: each button sets the calendar state to its slot (0 to 3) and opens the map,
		// and the cursor wraps past null buttons.
		case 9:
			if (KeyInput.isRightSoftKey(action)) {
				subState = 4;
				scrollVelocity = 1;
				slideTo(3);
			} else
				switch (subState) {
				case 5:
					// Moving up from the first button lands on the last button that exists.
					if (KeyInput.isGameAction(1, action)) {
						if (rects[8] != null) {
							subState = 8;
						} else if (rects[7] != null) {
							subState = 7;
						} else if (rects[6] != null) {
							subState = 6;
						}
					}
					if ((KeyInput.isGameAction(2, action)) && (rects[6] != null)) {
						subState = 6;
					}
					if ((KeyInput.isGameAction(5, action)) || (KeyInput.isLeftSoftKey(action))) {
						GameData.gameCalendar.setState(0);
						slideTo(8);
						scrollVelocity = -1;
					}
					break;
				case 6:
					if (KeyInput.isGameAction(1, action)) {
						subState = 5;
					}
					if (KeyInput.isGameAction(2, action)) {
						if (rects[7] != null) {
							subState = 7;
						} else {
							subState = 5;
						}
					}
					if ((KeyInput.isGameAction(5, action)) || (KeyInput.isLeftSoftKey(action))) {
						GameData.gameCalendar.setState(1);
						slideTo(8);
						scrollVelocity = -1;
					}
					break;
				case 7:
					if (KeyInput.isGameAction(1, action)) {
						subState = 6;
					}
					if (KeyInput.isGameAction(2, action)) {
						if (rects[8] != null) {
							subState = 8;
						} else {
							subState = 5;
						}
					}
					if ((KeyInput.isGameAction(5, action)) || (KeyInput.isLeftSoftKey(action))) {
						GameData.gameCalendar.setState(2);
						slideTo(8);
						scrollVelocity = -1;
					}
					break;
				case 8:
					if (KeyInput.isGameAction(1, action)) {
						subState = 7;
					}
					if (KeyInput.isGameAction(2, action)) {
						subState = 5;
					}
					if ((KeyInput.isGameAction(5, action)) || (KeyInput.isLeftSoftKey(action))) {
						GameData.gameCalendar.setState(3);
						slideTo(8);
						scrollVelocity = -1;
					}
					break;
				}
			break;
		// The text screens react only to the right soft key, which returns to screen 5; update
		// handles their scrolling.
		case 12:
		case 13:
		case 14:
			if (KeyInput.isRightSoftKey(action)) {
				slideTo(5);
				slideOffset = 1;
			}
			break;
		// Confirming the result: mode 0 returns to the team carousel. Mode 1 records the score,
		// updates the totals, saves files 0 and 5 and shows the high scores. Mode 2 advances or
		// repeats the calendar depending on getResult, saves file 4 and shows the map.
		case 25:
			if ((KeyInput.isLeftSoftKey(action)) || (KeyInput.isGameAction(5, action))) {
				slideOffset = 1;
				if (GameConfig.mode == 0) {
					subState = 4;
					slideTo(6);
				} else if (GameConfig.mode == 1) {
					GameData.quickplay.addScore(GameConfig.score);
					GameData.settings.gamesPlayed += 1;
					GameData.settings.totalScore += GameConfig.score;

					GameData.files[0].save();
					GameData.files[5].save();

					slideTo(7);
				} else if (GameConfig.mode == 2) {
					if (GameConfig.getResult() == 1) {
						GameData.gameCalendar.advance();
					} else {
						GameData.gameCalendar.repeat();
					}
					if (!GameData.files[4].exists()) {
						GameData.files[4].reset();
					}
					GameData.files[4].save();
					
					slideTo(8);
				}
			}
			break;
		// Grid moves: actions 3 and 4 step one item, crossing rows and scrolling the window at its
		// edges, and actions 1 and 2 step one row, scrolling instead of leaving the window. The
		// item is subState + 4*rowOffset, kept within 0 to 31.
		case 10:
			if (KeyInput.isRightSoftKey(action)) {
				subState = 5;
				slideTo(3);
				slideOffset = 1;
				break;
			} else if (KeyInput.isGameAction(3, action)) {
				// Stepping back from the first cell scrolls up a row and lands on the end of the
				// top row: from rowOffset 1 and subState 0 (item 4), it becomes rowOffset 0 and
				// subState 3, item 3. At item 0 it stays put.
				subState -= 1;
				if (subState < 0) {
					subState = 0;
					rowOffset -= 1;
					if (rowOffset < 0) {
						rowOffset = 0;
					} else {
						subState = 3;
					}
				}
			} else if (KeyInput.isGameAction(4, action)) {
				// Stepping forward works the same way: from subState 15 at rowOffset 0 (item 15),
				// it gives rowOffset 1 and subState 12, item 16; at item 31 it stays put.
				subState += 1;
				if (subState > 15) {
					subState = 15;
					rowOffset += 1;
					if (rowOffset > 4) {
						rowOffset = 4;
					} else {
						subState = 12;
					}
				}
			} else if (KeyInput.isGameAction(1, action)) {
				subState -= 4;
				if (subState < 0) {
					subState += 4;
					rowOffset -= 1;
					if (rowOffset < 0) {
						rowOffset = 0;
					}
				}
			} else if (KeyInput.isGameAction(2, action)) {
				subState += 4;
				if (subState > 15) {
					subState -= 4;
					rowOffset += 1;
					if (rowOffset > 4) {
						rowOffset = 4;
					}
				}
			}

			// Refreshes the item name and marquee for the current item after every key on this
			// screen.
			scrollLabel(subState + (rowOffset << 2));
			break;
		// Team carousel: actions 3 and 4 move the selection within 0 to 11, start a slide only
		// when it changed, and store it in GameConfig.teamIndex; confirming starts a new calendar
		// and the game.
		case 6:
			if (KeyInput.isRightSoftKey(action)) {
				subState = 4;
				slideTo(3);
				scrollVelocity = 1;
			} else
				switch (subState) {
				case 4:
					if (KeyInput.isGameAction(3, action)) {
						reelIndex -= 1;
						if (reelIndex < 0) {
							reelIndex = 0;
						}
						if (reelIndex != GameConfig.teamIndex) {
							// The offset of one card width starts the cells where they were, and
							// update eases them into the new position.
							scrollOffset = (-rects[4].width);
						}
						GameConfig.teamIndex = reelIndex;

						labels[0] = Resources.strings.get(75 + reelIndex);
					} else if (KeyInput.isGameAction(4, action)) {
						int max = reelCols * reelRows;
						reelIndex += 1;
						if (reelIndex > max - 1) {
							reelIndex = (max - 1);
						}
						if (reelIndex != GameConfig.teamIndex) {
							scrollOffset = (rects[4].width);
						}
						GameConfig.teamIndex = reelIndex;

						labels[0] = Resources.strings.get(75 + reelIndex);
					} else if ((KeyInput.isGameAction(5, action)) || (KeyInput.isLeftSoftKey(action))) {
						GameData.calendar.startNew();

						scrollVelocity = -1;

						slideTo(21);
					}
					break;
				}
			break;
		// The left soft key records the result for the team and score, saves settings and shows
		// result screen 25; the right one returns to screen 22.
		case 24:
			if (KeyInput.isLeftSoftKey(action)) {
				GameData.settings.addResult(GameConfig.teamIndex, GameConfig.score);

				GameData.files[0].save();

				slideOffset = 1;

				slideTo(25);
			} else if (KeyInput.isRightSoftKey(action)) {
				slideOffset = -1;
				slideTo(22);
				subState = 5;
			}
			break;
		// Options: button 5 toggles MainCanvas.menu, button 6 toggles vibration and saves file 0,
		// and button 7 goes to screen 19; both toggles call refreshOptions to update the labels.
		case 4:
			if (KeyInput.isRightSoftKey(action)) {
				subState = 6;
				slideTo(2);
				scrollVelocity = 1;
			} else
				switch (subState) {
				case 5:
					if (KeyInput.isGameAction(1, action)) {
						subState = 7;
					}
					if (KeyInput.isGameAction(2, action)) {
						subState = 6;
					}
					if ((KeyInput.isGameAction(5, action)) || (KeyInput.isLeftSoftKey(action))) {
						if (MainCanvas.menu.isEnabled()) {
							MainCanvas.menu.setEnabled(false);
							MainCanvas.menu.stop();
						} else {
							MainCanvas.menu.setEnabled(true);
							ld.scheduleCall(0);
						}
						refreshOptions();
					}
					break;
				case 6:
					if (KeyInput.isGameAction(1, action)) {
						subState = 5;
					}
					if (KeyInput.isGameAction(2, action)) {
						subState = 7;
					}
					if ((KeyInput.isGameAction(5, action)) || (KeyInput.isLeftSoftKey(action))) {
						if (GameData.settings.vibration) {
							GameData.settings.vibration = false;
						} else {
							GameData.settings.vibration = true;
						}

						GameData.files[0].save();

						refreshOptions();
					}
					break;
				case 7:
					if (KeyInput.isGameAction(1, action)) {
						subState = 6;
					}
					if (KeyInput.isGameAction(2, action)) {
						subState = 5;
					}
					if ((KeyInput.isGameAction(5, action)) || (KeyInput.isLeftSoftKey(action))) {
						scrollVelocity = -1;

						slideTo(19);
					}
					break;
				}
			break;
		// Mode carousel: on the card (4), actions 3 and 4 change GameConfig.mode, and confirming
		// chooses the next screen from the save files that exist. Actions 1 and 2 move between the
		// card and the two label buttons 5 and 6, which open screens 10 and 11.
		case 3:
			if (KeyInput.isRightSoftKey(action)) {
				subState = 5;
				slideTo(2);
				scrollVelocity = 1;
			} else
				switch (subState) {
				case 4:
					if (KeyInput.isGameAction(1, action)) {
						subState = 6;
					} else if (KeyInput.isGameAction(2, action)) {
						subState = 5;
					} else if (KeyInput.isGameAction(3, action)) {
						reelIndex -= 1;
						if (reelIndex < 0) {
							reelIndex = 0;
						}
						if (reelIndex != GameConfig.mode) {
							scrollOffset = (-rects[4].width);
						}

						GameConfig.mode = reelIndex;

						labels[0] = Resources.strings.get(5 + reelIndex);
					} else if (KeyInput.isGameAction(4, action)) {
						int max = reelCols * reelRows;
						reelIndex += 1;
						if (reelIndex > max - 1) {
							reelIndex = (max - 1);
						}
						if (reelIndex != GameConfig.mode) {
							scrollOffset = (rects[4].width);
						}

						GameConfig.mode = reelIndex;

						labels[0] = Resources.strings.get(5 + reelIndex);
					} else if ((KeyInput.isGameAction(5, action)) || (KeyInput.isLeftSoftKey(action))) {
						// Mode 0 goes to screen 16 if file 1 exists, else resets quickplay and
						// picks a team. Mode 1 goes to 16 if file 2 exists, else loads or creates
						// file 5 and shows the high scores. Mode 2 goes to 16 if file 3 or 4
						// exists, to the slot picker when slots exist, and otherwise straight to
						// the map.
						if (GameConfig.mode == 0) {
							if (GameData.files[1].exists()) {
								slideTo(16);
							} else {
								GameData.quickplay.reset();
								slideTo(6);
							}
							scrollVelocity = -1;
						} else if (GameConfig.mode == 1) {
							scrollVelocity = -1;
							if (GameData.files[2].exists()) {
								slideTo(16);
							} else {
								GameData.quickplay.reset();
								if (GameData.files[5].exists()) {
									GameData.files[5].load();
								} else {
									GameData.files[5].reset();
									GameData.files[5].save();
								}
								slideTo(7);
							}
						} else if (GameConfig.mode == 2) {
							scrollVelocity = -1;
							if (GameData.files[3].exists()) {
								slideTo(16);
							} else if (GameData.files[4].exists()) {
								slideTo(16);
							} else if (GameData.settings.slotCount > 0) {
								subState = 5;
								slideTo(9);
							} else {
								GameData.gameCalendar.setState(0);
								slideTo(8);
							}
						}
					}
					break;
				case 5:
					if ((KeyInput.isGameAction(1, action)) || (KeyInput.isGameAction(2, action))) {
						subState = 4;
					} else if ((KeyInput.isGameAction(3, action)) || (KeyInput.isGameAction(4, action))) {
						subState = 6;
					} else if ((KeyInput.isGameAction(5, action)) || (KeyInput.isLeftSoftKey(action))) {
						slideTo(10);
						scrollVelocity = -1;
					}
					break;
				case 6:
					if ((KeyInput.isGameAction(1, action)) || (KeyInput.isGameAction(2, action))) {
						subState = 4;
					} else if ((KeyInput.isGameAction(3, action)) || (KeyInput.isGameAction(4, action))) {
						subState = 5;
					} else if ((KeyInput.isGameAction(5, action)) || (KeyInput.isLeftSoftKey(action))) {
						slideTo(11);
						scrollVelocity = -1;
					}
					break;
				}
			break;
		// Buttons 5, 6 and 7 open the text screens 12, 13 and 14.
		case 5:
			if (KeyInput.isRightSoftKey(action)) {
				subState = 7;
				slideTo(2);
				scrollVelocity = 1;
			} else
				switch (subState) {
				case 5:
					if (KeyInput.isGameAction(1, action)) {
						subState = 7;
					}
					if (KeyInput.isGameAction(2, action)) {
						subState = 6;
					}
					if ((KeyInput.isGameAction(5, action)) || (KeyInput.isLeftSoftKey(action))) {
						slideTo(12);
						scrollVelocity = -1;
					}
					break;
				case 6:
					if (KeyInput.isGameAction(1, action)) {
						subState = 5;
					}
					if (KeyInput.isGameAction(2, action)) {
						subState = 7;
					}
					if ((KeyInput.isGameAction(5, action)) || (KeyInput.isLeftSoftKey(action))) {
						slideTo(13);
						scrollVelocity = -1;
					}
					break;
				case 7:
					if (KeyInput.isGameAction(1, action)) {
						subState = 6;
					}
					if (KeyInput.isGameAction(2, action)) {
						subState = 5;
					}
					if ((KeyInput.isGameAction(5, action)) || (KeyInput.isLeftSoftKey(action))) {
						slideTo(14);
						scrollVelocity = -1;
					}
					break;
				}
			break;
		// The left soft key resets the settings, saves file 0 and deletes every other save file
		// that exists, then shows screen 20; the right one returns to the options.
		case 19:
			if (KeyInput.isLeftSoftKey(action)) {
				GameData.settings.reset();

				GameData.files[0].save();

				if (GameData.files[5].exists()) {
					GameData.files[5].delete();
				}
				if (GameData.files[4].exists()) {
					GameData.files[4].delete();
				}
				if (GameData.files[2].exists()) {
					GameData.files[2].delete();
				}
				if (GameData.files[1].exists()) {
					GameData.files[1].delete();
				}
				if (GameData.files[3].exists()) {
					GameData.files[3].delete();
				}
				slideOffset = -1;
				slideTo(20);
			} else if (KeyInput.isRightSoftKey(action)) {
				slideOffset = 1;
				slideTo(4);
			}
			break;
		default:
			break;
		}
		((Canvas) ld).repaint();
	}
}
