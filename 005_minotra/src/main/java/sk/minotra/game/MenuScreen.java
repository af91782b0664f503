/*
 * Runs the game's menu pages from one Screen object, with the integer screenId choosing the page:
 * main menu, difficulty choice, a scrollable text page, a name-and-version page, message dialogs,
 * a paged level grid and an in-game menu. show loads fonts, images and sprites through
 * ResourceLoader and works out the layout, and buildLabels then fills labels, text boxes and level
 * data for the current screenId. Taps in pointerPressed lead to activateItem, mostly for the right
 * soft key, or to confirmItem for list items, level cells and the left key. Both call
 * startTransition; update counts it down and then rebuilds labels for the new screenId, replaces
 * the scene with a GameScreen for ids 11 to 14, or quits. Level progress comes from SaveManager
 * stores 5 to 7, and deleteSaveSlot clears stores 1 to 4, one per difficulty. busyDepth and
 * updating make update and pointerPressed return early while loading or save access is in
 * progress.
 */
package sk.minotra.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

import sk.minotra.X;
import sk.minotra.FrameTable;
import sk.minotra.GameFlags;
import sk.minotra.MainCanvas;
import sk.minotra.ResourceLoader;
import sk.minotra.SaveManager;
import sk.minotra.font.BitmapFont;
import sk.minotra.text.Rect;
import sk.minotra.text.WrappedText;

public final class MenuScreen implements Screen {
	private BitmapFont	font;
	private BitmapFont	smallFont;
	private BitmapFont	selectedFont;

	private MainCanvas			canvas;
	private Image				backgroundImage;
	private Image				headerImage;
	private Image				logoImage;
	private Image				titleImage;
	private Image				rowImage;
	private Image				scoreIcon;
	private Sprite				buttonSprite;
	private Sprite				arrowSprite;
	private Sprite				itemSprite;
	private Sprite				starSprite;
	private Sprite				cellSprite;
	private Rect				panelRect;
	/**
	 * Index 0 is the left soft key and index 1 the right one; both are laid out in show, and paint
	 * draws only index 1 except on screens 5, 8, 9 and 10.
	 */
	private Rect[]				softButtons		= new Rect[2];
	private Rect				textRect;
	/**
	 * Where the level-select page arrows are drawn; the touch zones for paging are the larger
	 * scrollButtons.
	 */
	private Rect[]				pageArrows		= new Rect[2];
	private Rect[]				scrollButtons	= new Rect[2];
	private Rect[]				extraButtons	= new Rect[2];
	private Rect[]				itemRects;
	private Rect[]				levelCells;

	/**
	 * Page currently shown: 0 main menu, 1 difficulty, 3 scrollable text, 4 name and version, 5
	 * and 8 to 10 dialogs, 6 level select, 7 in-game menu. The values 11 to 14 exist only as
	 * transition targets that start a GameScreen.
	 */
	private int					screenId;
	private int					headerOffset;
	private int					headerBaseY;
	private int					centerY;
	private int					logoHeight;
	private int					contentWidth;
	private int					contentHeight;
	/**
	 * Vertical position of the level-select row image; it slides between scrollMin (the negative
	 * row height, fully above the screen) and 0.
	 */
	private int					scrollOffset;
	private int					scrollMin;

	private int					pageIndex;
	private int					pageCount;
	private int					currentLevel;
	private int					gridX;
	private int					gridY;
	private int					gridHeight;
	private int					itemGapX;
	private int					itemGapY;
	private int					difficulty;

	private int					selectedIndex	= -1;
	private boolean				selectedPressed;
	/**
	 * Set for the whole of show, so update and pointerPressed ignore calls while resources and
	 * layout are incomplete.
	 */
	private boolean				updating;
	/**
	 * Nesting counter raised around layout, label building and save-store access; update and
	 * pointerPressed do nothing while it is nonzero, so every increment needs its matching
	 * decrement.
	 */
	private int					busyDepth		= 0;

	/**
	 * Always four entries after buildLabels; only menu screens use all four, the text and dialog
	 * screens keep their text in labels[0].
	 */
	private String[]			labels;
	private WrappedText			textBox;
	private int					indentWidth		= 0;
	private int					indent			= 0;

	/**
	 * Pending text scroll in pixels for screen 3; positive moves the text up. It is applied in
	 * update and, once the drag ends, decays toward 0.
	 */
	private int					dragOffset		= 0;
	/**
	 * Y where a drag on the text panel began, or -1 when no drag is active; while it is set,
	 * update applies dragOffset once and zeroes it instead of letting it decay.
	 */
	private int					dragStartY		= -1;
	/**
	 * Decides where the back key on the text page returns: true goes to the main menu, false to
	 * the in-game menu.
	 */
	private boolean				resumeFlag;
	/**
	 * Per-level index into FrameTable.frames for the star drawn on a cell, or -1 when the cell
	 * shows its number.
	 */
	private int[]				levelStars;
	private boolean				exitRequested	= false;

	private boolean[]			pressed			= new boolean[2];
	/**
	 * Passed to each GameScreen built in update; confirmItem sets it true for a fresh start and
	 * activateItem sets it false when resuming from the in-game menu.
	 */
	private boolean				fromMenu		= true;
	/**
	 * Toggles 0 and 1 on screen 3 so the text scroll and the repaint happen on every second update
	 * only.
	 */
	private int					frameSkip		= 0;
	/**
	 * Updates left before the queued transition takes effect; 0 means none is pending.
	 */
	private int					transitionTimer	= 0;
	private int					nextScreen		= 0;
	private int					nextSelection	= 0;
	private boolean[]			levelLocked;
	private int[]				scores;
	private int blinkTimer=0;
	private boolean blinkOn=true;
	/**
	 * The first MenuScreen built copies the sound system's enabled state into GameFlags once;
	 * later instances skip this because soundChecked stays set. loadSaves runs first so the three
	 * progress stores exist before any page reads them.
	 */
	public MenuScreen(MainCanvas canvas, int screenId, int difficultyIndex, int currentLevel) {
		System.out.println("\n \nSCREEN MENU");
		this.canvas = canvas;
		this.screenId = screenId;
		this.difficulty = difficultyIndex;
		this.currentLevel = currentLevel;
		loadSaves();
		
		
		if(!GameFlags.soundChecked){
			if(MainCanvas.sound.isEnabled()){
				GameFlags.soundEnabled=true;
			}else{
				GameFlags.soundEnabled=false;
			}
			GameFlags.soundChecked=true;
		}
	}

	/**
	 * Runs once per frame: finishes a pending transition, moves the text page scroll, times the
	 * level-select blink, slides the row image, and then repaints. On screen 3 the repaint happens
	 * only every other call.
	 */
	public final void update(long deltaTime) {
		if (canvas.isPaused()) {
			return;
		}
		// These flags are raised while show, buildLabels or save access runs; skipping the frame
		// keeps update from reading half-built layout.
		if (updating || busyDepth != 0) {
			return;
		}

		// Counts down from the 3 set by startTransition, so the pressed look of the tapped item or
		// key stays visible for a few frames before the page changes.
		if (transitionTimer > 0) {
			transitionTimer--;
			if (transitionTimer <= 0) {
				transitionTimer = 0;
				clearPressed();
				if (selectedPressed) {
					selectedPressed = false;
				}

				// The new id is stored before the checks below, so ids 11 to 14 leave this screen
				// for a GameScreen. For any other id the page is rebuilt with buildLabels, unless
				// an exit was requested.
				screenId = nextScreen;
				selectedIndex = nextSelection;
				// GameScreen mode 3 with level -1 is used for the tutorial target; ids 11 to 13
				// pass modes 0 to 2 together with the chosen level.
				if (screenId == 14) {
					canvas.switchScene(new GameScreen(canvas, 3, -1, fromMenu));
					canvas.repaint();
				} else if (screenId == 11) {
					canvas.switchScene(new GameScreen(canvas, 0, this.currentLevel, fromMenu));
					canvas.repaint();
				} else if (screenId == 12) {
					canvas.switchScene(new GameScreen(canvas, 1, this.currentLevel, fromMenu));
					canvas.repaint();
				} else if (screenId == 13) {
					canvas.switchScene(new GameScreen(canvas, 2, this.currentLevel, fromMenu));
					canvas.repaint();
				} else if (exitRequested) {
					X.quit();
				} else {
					buildLabels();
				}
			}
		}

		if (screenId == 3) {
			if (frameSkip == 0) {

				// A negative offset scrolls the text down. With no finger on the panel the offset
				// shrinks by a sixty-fourth of the screen height per applied step: on a 320-pixel
				// screen, -17 becomes -12, -7, -2 and then 0.
				if (dragOffset < 0) {
					textBox.setScrollOffset((textBox.getScrollOffset() + dragOffset));
					if (dragStartY > -1) {
						dragOffset = 0;
					} else {
						dragOffset = (dragOffset + (MainCanvas.screenHeight >> 6));
						if (dragOffset > 0) {
							dragOffset = 0;
						}
					}

				}
				// The positive case is clamped to the last scroll position, the text height minus
				// the visible rect height and never below 0. Example: text 300 high in a 100-pixel
				// rect allows offsets up to 200.
				if (dragOffset > 0) {

					int newOffset = textBox.getScrollOffset() + dragOffset;
					int maxOffset = textBox.getHeight() - textRect.height;

					if (maxOffset < 0) {
						maxOffset = 0;
					}
					if (newOffset > maxOffset) {
						newOffset = maxOffset;
					}
					textBox.setScrollOffset(newOffset);

					if (dragStartY > -1) {
						dragOffset = 0;
					} else {
						dragOffset = (dragOffset - (MainCanvas.screenHeight >> 6));
						if (dragOffset < 0) {
							dragOffset = 0;
						}
					}
				}
				// The negative branch above has no lower clamp, so this pulls the scroll back to
				// the top.
				if (textBox.getScrollOffset() < 0) {
					textBox.setScrollOffset(0);
				}
			}
		}else if (screenId == 6) {
			// blinkOn flips once blinkTimer has gathered 375 units of deltaTime; drawCell reads it
			// to flash the current level's cell.
			blinkTimer += deltaTime;
			if (blinkTimer >= 375) {
				blinkTimer = 0;
				blinkOn = !blinkOn;
			}
		}

		// The row image slides by a quarter of its height per update, at least 1 pixel: a 40-pixel
		// row goes from -40 to 0 in four updates.
		int speed = rowImage.getHeight() >> 2;
		if (speed < 1) {
			speed = 1;
		}
		// The level-select page brings the row in toward 0, and every other page pushes it back
		// out toward scrollMin.
		if (screenId == 6) {
			if (scrollOffset != 0) {
				scrollOffset += speed;
				if (scrollOffset > 0) {
					scrollOffset = 0;
				}
			}
		} else if (scrollOffset != scrollMin) {
			scrollOffset -= speed;
			if (scrollOffset < scrollMin) {
				scrollOffset = scrollMin;
			}
		}
		// When frameSkip was 1 it is reset and the call returns before repainting; otherwise it
		// becomes 1 and the repaint below runs.
		if (screenId == 3) {
			if (frameSkip != 0) {
				frameSkip = 0;
				return;
			}
			frameSkip++;
		}
		canvas.repaint();
	}

	private void clearPressed() {
		for (int i = 0; i < pressed.length; i++) {
			if (pressed[i]) {
				pressed[i] = false;
			}
		}
	}

	// the screen switch happens a few updates later
	private void startTransition(int targetScreen, int targetSelection) {
		// pointerPressed rejects taps while transitionTimer is nonzero, so a second tap cannot
		// replace the queued target.
		nextScreen = targetScreen;
		nextSelection = targetSelection;
		transitionTimer = 3;
	}

	/**
	 * Draws the background, then the content for screenId, then the soft keys for that page. It
	 * also restarts music track 0 whenever it is not playing, stopping other sound first.
	 */
	public final void paint(Graphics graphics) {
		if(!MainCanvas.sound.isPlaying(0)){
			MainCanvas.sound.stopAll();
			MainCanvas.sound.play(0, -1);
		}
		
		graphics.drawImage(backgroundImage, 0, 0, 20);
		switch (screenId) {
			// menu
			case 0:
			case 1:
	
			// The three list pages draw four item sprites from itemRects; the tapped item uses
			// sprite frame 1 and selectedFont, the rest frame 0 and font.
			case 7: {
				drawHeader(graphics);
				drawTitleImage(graphics);
				Graphics g = graphics;
				MenuScreen menu = this;
				int itemCount = 0;
				switch (menu.screenId) {
					// menu
					case 0:
						itemCount = 4;
						break;
					// difficulty
					case 1:
						itemCount = 4;
						break;

					case 7:
						itemCount = 4;
						break;
					default:
						break;
				}
				// On screens smaller than 176x220 the item sprites move down 1 pixel, but the
				// labels keep their positions.
				int offsetY = 0;
				if(MainCanvas.screenWidth < 176 || MainCanvas.screenHeight < 220){
					offsetY = 1;
				}
				for (int i = 0; i < itemCount; i++) {
					if (i == menu.selectedIndex && menu.selectedPressed) {
						menu.itemSprite.setFrame(1);
					} else {
						menu.itemSprite.setFrame(0);
					}
					menu.itemSprite.setPosition(menu.itemRects[i].x, menu.itemRects[i].y+offsetY);
					menu.itemSprite.paint(g);
					if (menu.labels[i] != null) {
						if (i == menu.selectedIndex && menu.selectedPressed) {
							// Labels are centred on the item rect; the text is raised by half of
							// font's line height for both fonts.
							menu.selectedFont.drawText(g, menu.labels[i].toCharArray(), menu.itemRects[i].getCenterX(),
									menu.itemRects[i].getCenterY() - (menu.font.getLineHeight() >> 1), 0x11);
						} else {
							menu.font.drawText(g, menu.labels[i].toCharArray(), menu.itemRects[i].getCenterX(), menu.itemRects[i].getCenterY()
									- (menu.font.getLineHeight() >> 1), 0x11);
						}
					}
				}
				break;
			}
		

			// scrollable text page
			case 3:
				drawHeader(graphics);
				Graphics g=graphics;
				MenuScreen menu=this;

				drawTitleImage(g);
				if (menu.textBox != null) {

					// The clip includes indentWidth beyond the text rect, so lines are cut off at
					// the panel edges while the text scrolls.
					g.setClip(menu.textRect.x, menu.textRect.y, menu.textRect.width + menu.indentWidth, menu.textRect.height);

					// Each line i sits at i line heights below the rect top, minus the scroll
					// offset; only lines that overlap the rect are drawn. Text no taller than one
					// line is not drawn.
					int lines = menu.textBox.getHeight() / menu.smallFont.getLineHeight();

					if (menu.textBox.getHeight() > menu.smallFont.getLineHeight()) {
						for (int i = 0; i < lines; i++) {
							int y = menu.textRect.y + (i * menu.smallFont.getLineHeight()) - menu.textBox.getScrollOffset();
							if (y + menu.smallFont.getLineHeight() >= menu.textRect.y && y <= menu.textRect.getBottom()) {
								menu.smallFont.drawText(g, menu.textBox.getLine(i).toCharArray(), menu.textRect.x, y, 20);
							}
						}
					}
					// The clip is reset to the whole screen before the scrollbar, which lies
					// outside textRect.
					g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);

					MenuScreen menu2=menu;
					Graphics g2 = g;
					// The scrollbar frame is shadowWidth nested outlines, each 1 pixel further in.
					// Example: indentWidth 8 and a 100-pixel rect give shadowWidth 2, track 96 and
					// thumb 24.
					int shadowWidth = menu2.indentWidth >> 2;
					if (shadowWidth < 1) {
						shadowWidth = 1;
					}
					int trackHeight = menu2.textRect.height - (shadowWidth << 1);
					int thumbHeight = trackHeight >> 2;

					int trackX = menu2.textRect.getRight() + menu2.indent + menu2.indentWidth;
					int trackY = menu2.textRect.getCenterY() - (trackHeight >> 1);

					g2.setColor(0x693A24);
					for (int i = 0; i < shadowWidth; i++) {
						g2.drawRect(trackX + i, trackY + i, menu2.indentWidth - (i << 1) - 1, trackHeight - (i << 1) - 1);
					}

					int maxScroll = menu2.textBox.getHeight() - menu2.textRect.height;
					if (maxScroll > 0) {
						int offset = menu2.textBox.getScrollOffset();
						if (offset < 0) {
							offset = 0;
						}
						// The thumb moves over the track minus its own height and both frame
						// edges. In the example above that is 96 - 24 - 4 = 68 pixels, so at the
						// last scroll position the thumb starts 70 pixels down and ends 2 pixels
						// above the track bottom.
						g2.fillRect(trackX, trackY + shadowWidth + (offset * (trackHeight - thumbHeight - (shadowWidth << 1))) / maxScroll,
								menu2.indentWidth, thumbHeight);
					}
				}
				break;

			// name and version
			case 4:
				drawHeader(graphics);
				Graphics g3=graphics;
				MenuScreen menu3=this;
				drawTitleImage(g3);
				// The logo is centred on the panel's middle using logoHeight, the combined height
				// of logo and text from buildLabels; the two text lines are then drawn at the
				// bottom of that block.
				g3.drawImage(menu3.logoImage, (MainCanvas.screenWidth >> 1) - (menu3.logoImage.getWidth() >> 1), menu3.panelRect.getCenterY()
						- (menu3.logoHeight >> 1), 20);
				if (menu3.textBox != null) {
					menu3.font.drawText(g3, menu3.textBox.getLine(0).toCharArray(), menu3.textRect.getCenterX(), menu3.textRect.y, 17);
					menu3.smallFont.drawText(g3, menu3.textBox.getLine(1).toCharArray(), menu3.textRect.getCenterX(), menu3.textRect.y
							+ menu3.font.getLineHeight(), 17);
				}
				break;
			case 5:
				
			case 8:
			
			case 9:
			case 10:
				drawHeader(graphics);
				g=graphics;
				menu=this;
				drawTitleImage(g);
				if (menu.textBox != null) {
					// Dialog text is laid out by buildLabels into a rect centred in the panel.
					menu.textBox.paint(g, menu.textRect, 0x11);
				}

				break;
			// level select
			case 6: {
				Graphics g4=graphics;
				MenuScreen menu4=this;
				// Anchor 0x11 (TOP|HCENTER) places the row image centred horizontally with its top
				// at scrollOffset, so it slides in together with the level label and score.
				g4.drawImage(menu4.rowImage, MainCanvas.screenWidth >> 1, menu4.scrollOffset, 0x11);
				int rowCenterY = menu4.scrollOffset + (menu4.rowImage.getHeight() >> 2);
				// The label and score fit into contentWidth centred on the screen, and then each
				// screen-size tier moves both edges. With a 380-pixel title image, the 360x640
				// tier moves them 3 pixels inward, the 176x220 tier 12 pixels outward, and smaller
				// screens 18 pixels inward.
				int contentLeft = (MainCanvas.screenWidth >> 1) - (menu4.contentWidth >> 1);
				int contentRight = (MainCanvas.screenWidth >> 1) + (menu4.contentWidth >> 1);

				if(MainCanvas.screenWidth >= 480 && MainCanvas.screenHeight >= 800){
					
				}else{
					if(MainCanvas.screenWidth >= 360 && MainCanvas.screenHeight >= 640){
						contentLeft+= (((menu4.titleImage.getWidth()*100/380)  >> 5 ));
						contentRight-= (( (menu4.titleImage.getWidth()*100/380) >> 5 ));
					}else if (MainCanvas.screenWidth >= 320 && MainCanvas.screenHeight >= 480) {
						
					}else if (MainCanvas.screenWidth >= 176 && MainCanvas.screenHeight >= 220) {
						contentLeft-= (( ((menu4.titleImage.getWidth()*100/380)  ) >> 3));
						contentRight+= (( ((menu4.titleImage.getWidth()*100/380)  ) >> 3));
					}else{
						contentLeft+= (( ((menu4.titleImage.getWidth()*100/380)  ) >> 3)+( ((menu4.titleImage.getWidth()*100/380) ) >> 4));
						contentRight-= (( ((menu4.titleImage.getWidth()*100/380)  ) >> 3)+( ((menu4.titleImage.getWidth()*100/380) ) >> 4));
					}
				}
				
				String levelLabel = ResourceLoader.texts[0].get(17) + " " + (menu4.currentLevel + 1);
				menu4.font.drawText(g4, levelLabel.toCharArray(), contentLeft, rowCenterY - (menu4.font.getLineHeight() >> 1), 0x14);

				// The score is shown for unlocked levels and for any level with a score above 0.
				// It is right-aligned to contentRight with a quarter-icon gap after the icon: a
				// 30-pixel score and a 16-pixel icon start the icon 50 pixels left of
				// contentRight.
				if (menu4.scores[menu4.currentLevel] > 0 || !menu4.levelLocked[menu4.currentLevel]) {
					String scoreText = menu4.scores[menu4.currentLevel] + "";
					int textWidth = menu4.font.measureText(scoreText.toCharArray());
					int scoreX = contentRight - (textWidth + (menu4.scoreIcon.getWidth() >> 2) + menu4.scoreIcon.getWidth());
					g4.drawImage(menu4.scoreIcon, scoreX, rowCenterY - (menu4.scoreIcon.getHeight() >> 1), 0x14);
					scoreX += menu4.scoreIcon.getWidth() + (menu4.scoreIcon.getWidth() >> 2);
					menu4.font.drawText(g4, scoreText.toCharArray(), scoreX, rowCenterY - (menu4.font.getLineHeight() >> 1), 0x14);
				}

				drawLevelGrid(graphics);

				Graphics g5=graphics;
				MenuScreen menu5=this;
				switch (menu5.screenId) {
					case 6:
					
						// Arrows are drawn only when paging that way is possible, matching the
						// pageIndex checks in pointerPressed.
						if (menu5.pageIndex > 0) {
							menu5.arrowSprite.setFrame(0);
							menu5.arrowSprite.setPosition(menu5.pageArrows[0].x, menu5.pageArrows[0].y);
							menu5.arrowSprite.paint(g5);
						}
						if (menu5.pageIndex < menu5.pageCount - 1) {
							menu5.arrowSprite.setFrame(1);
							menu5.arrowSprite.setPosition(menu5.pageArrows[1].x, menu5.pageArrows[1].y);
							menu5.arrowSprite.paint(g5);
						}
						break;
					default:
						break;
				}
				break;
			}
		}

		Graphics g=graphics;
		MenuScreen menu=this;

		// Second argument is the soft-key slot and third the button sprite frame; screens 5, 8, 9
		// and 10 also get the left key with frame 6.
		switch (menu.screenId) {
			case 0:
				menu.drawButton(g, 1, 7);
				break;
			case 1:
				menu.drawButton(g, 1, 2);
				break;
			case 2:
				menu.drawButton(g, 1, 2);
				break;
			case 3:
			case 4:
				menu.drawButton(g, 1, 2);
				break;
			case 5:
			
			case 8:
			case 9:
			case 10:
				menu.drawButton(g, 0, 6);
				menu.drawButton(g, 1, 3);
				break;
			case 6:
			
				menu.drawButton(g, 1, 2);
				break;
			case 7:
				menu.drawButton(g, 1, 2);
				break;
			default:
				break;
		}
	}
	/**
	 * True when width is at least 75% of height, computed in integer percent: 240x320 gives 75 and
	 * counts, 176x220 gives 80, 360x640 gives 56.
	 */
	private static boolean isWideScreen() {
		if (MainCanvas.screenWidth * 100 / MainCanvas.screenHeight >= 75) {
			return true;
		}
		return false;
	}
	/**
	 * Draws the header image centred at headerOffset, moved further down on tall screens: a
	 * quarter of the header height below 57% width-to-height and an eighth between 57% and 75%.
	 */
	private void drawHeader(Graphics g) {
		int headerShift = 0;
		if (isWideScreen()) {
			headerShift = 0;
		} else {
			boolean wide = MainCanvas.screenWidth * 100 / MainCanvas.screenHeight < 57;
			if (wide) {
				headerShift = headerImage.getHeight() >> 2;
			} else {
				headerShift = headerImage.getHeight() >> 3;
			}
		}
		g
				.drawImage(headerImage, (MainCanvas.screenWidth >> 1) - (headerImage.getWidth() >> 1), headerOffset + headerShift, 0x14);
	}

	private void drawTitleImage(Graphics g) {
		// Anchor 0x3 (HCENTER|VCENTER) centres the image on centerY, which is the same box that
		// show stores in panelRect.
		g.drawImage(titleImage, MainCanvas.screenWidth >> 1, centerY, 0x3);
	}

	/**
	 * Draws the 16 cells of the current page, numbers or stars on them, and the page counter. Cell
	 * i on page p stands for level i + 16p, so cell 5 on page 2 is level 37.
	 */
	private void drawLevelGrid(Graphics g) {
		
		// Numbers are raised by a sixteenth of the cell height, plus a thirty-second on screens
		// from 176x220 up to below 360x640 and another sixteenth on smaller ones. A 32-pixel cell
		// gives 2, 3 and 4 pixels.
		int starExtraOffset = (cellSprite.getHeight() >> 4);
		if(MainCanvas.screenWidth < 360 || MainCanvas.screenHeight < 640){
			if(MainCanvas.screenWidth >= 176 && MainCanvas.screenHeight >= 220){
				starExtraOffset += (cellSprite.getHeight() >> 5);
			}else{
				starExtraOffset += (cellSprite.getHeight() >> 4);
			}
		}
		
		
		for (int i = 0; i < 16; i++) {
			int levelIndex = i + (pageIndex << 4);
			// The current level uses main frame 1 so it blinks; locked cells get outline frame 2
			// and unlocked ones 3. Cells with a star skip the outline.
			if (levelIndex == currentLevel && !levelLocked[levelIndex]) {
				
				drawCell(g, levelCells[i].x, levelCells[i].y, 1, 3, levelStars[levelIndex] >= 0);
			} else if (levelIndex == currentLevel && levelLocked[levelIndex]) {
				drawCell(g, levelCells[i].x, levelCells[i].y, 1, 2, false);
			} else if (levelLocked[levelIndex]) {
				drawCell(g, levelCells[i].x, levelCells[i].y, 0, 2, false);
			} else {
				drawCell(g, levelCells[i].x, levelCells[i].y, 0, 3, levelStars[levelIndex] >= 0);
			}

			// Locked levels show their number. Unlocked ones show a star frame when levelStars is
			// 0 or more, otherwise the number in the highlight font. levelStars indexes
			// FrameTable.frames, and -1 means none.
			if (levelLocked[levelIndex]) {
				font.drawText(g, ((levelIndex + 1) + "").toCharArray(), levelCells[i].getCenterX(), levelCells[i].getCenterY()
						- (font.getLineHeight() >> 1) - starExtraOffset, 0x11);
			} else {
				if (levelStars[levelIndex] >= 0) {
					starSprite.setFrame(FrameTable.frames[levelStars[levelIndex]]);
					starSprite.setPosition(levelCells[i].getCenterX() - (starSprite.getWidth() >> 1), levelCells[i].getCenterY()
							- (starSprite.getHeight() >> 1));
					starSprite.paint(g);
				} else {
					selectedFont.drawText(g, ((levelIndex + 1) + "").toCharArray(), levelCells[i].getCenterX(), levelCells[i].getCenterY()
							- (font.getLineHeight() >> 1) - starExtraOffset, 0x11);
				}
			}
		}
		// The counter sits midway between the row image's full height and the grid top. Its x
		// comes from the width of "3/" plus pageCount, so it does not change with the current
		// page.
		int y =0+ rowImage.getHeight()+((gridY-rowImage.getHeight()) >> 1);
		String countText = 3 + "/" + pageCount;
		int x = (MainCanvas.screenWidth >> 1) + (font.measureText(countText.toCharArray()) >> 1);
		String pageText = (pageIndex + 1) + "/" + pageCount;
		font.drawText(g, pageText.toCharArray(), x, y - (font.getLineHeight() >> 1), 0x18);
	}

	/**
	 * Paints the cell body, then the outline frame on top unless a star will cover it. When
	 * blinkOn is false a main frame of 1 is painted as frame 0, which makes the current cell
	 * flash.
	 */
	private void drawCell(Graphics g, int x, int y, int mainFrame, int outlineFrame, boolean showStar) {
		boolean shouldPaint = true;
		if (mainFrame == 1 && !blinkOn) {
			shouldPaint = false;
		}

		if (shouldPaint) {
			cellSprite.setFrame(mainFrame);
		} else {
			cellSprite.setFrame(0);
		}

		cellSprite.setPosition(x, y);
		cellSprite.paint(g);

		if (!showStar) {
			cellSprite.setFrame(outlineFrame);
			cellSprite.setPosition(x, y);
			cellSprite.paint(g);
		}
	}

	/**
	 * Layers three sprites for a soft key: cell frame 1 as the base, cell frame 3 or 2 for pressed
	 * or released, then the icon. The released icon frame is buttonFrame + 11, so every icon needs
	 * its released version 11 frames later in the sprite strip.
	 */
	private void drawButton(Graphics g, int buttonIndex, int buttonFrame) {
		cellSprite.setFrame(1);
		cellSprite.setPosition(softButtons[buttonIndex].x, softButtons[buttonIndex].y);
		cellSprite.paint(g);
		if (pressed[buttonIndex]) {
			cellSprite.setFrame(3);
		} else {
			cellSprite.setFrame(2);
		}
		cellSprite.setPosition(softButtons[buttonIndex].x, softButtons[buttonIndex].y);
		cellSprite.paint(g);
		if (pressed[buttonIndex]) {
			buttonSprite.setFrame(buttonFrame);
		} else {
			buttonSprite.setFrame(buttonFrame + 11);
		}
		buttonSprite.setPosition(softButtons[buttonIndex].getCenterX() - (buttonSprite.getWidth() >> 1), softButtons[buttonIndex]
				.getCenterY()
				- (buttonSprite.getHeight() >> 1));
		buttonSprite.paint(g);
	}

	/**
	 * Shows the page that holds currentLevel, for example level 20 gives page 1, and restarts the
	 * blink with the cell visible.
	 */
	private void resetScrollPage() {
		pageIndex = currentLevel / 16;
		blinkTimer = 0;
		blinkOn=true;
	}

	/**
	 * Routes a tap by screenId into item selection, soft-key actions, drag start or level-grid
	 * handling. Pressed flags set here stay set until a transition completes or show runs again.
	 */
	public final void pointerPressed(int x, int y) {
		if (canvas.isPaused()) {
			return;
		}
		if (updating || busyDepth != 0) {
			return;
		}
		if (transitionTimer > 0) {
			return;
		}

		switch (screenId) {
			// menu
			case 0:
			case 1:
	
			case 7: {
				MenuScreen menu = this;
				int itemCount = 0;
				switch (menu.screenId) {
					case 0:
						itemCount = 4;
						break;
					case 1:
						itemCount = 4;
						break;
			
					case 7:
						itemCount = 4;
						break;
					default:
						break;
				}
				// check item rects
				for (int i = 0; i < itemCount; i++) {
					// A hit item is stored as selected and pressed, so paint shows its pressed
					// look during the transition that confirmItem queues.
					if (menu.itemRects[i].contains(x, y)) {
						menu.selectedIndex = i;
						menu.selectedPressed = true;
						menu.confirmItem();
						break;
					}
				}

				// check softkey
				if (menu.softButtons[1].contains(x, y)) {
					menu.pressed[1] = true;
					menu.activateItem();
					return;
				}
				break;
			}

			case 2: {

				break;
			}
			// scrollable text page
			case 3:
				MenuScreen menu=this;

				// The back key and the drag start are checked separately, so a single tap could do
				// both.
				if (menu.softButtons[1].contains(x, y)) {
					menu.pressed[1] = true;
					menu.activateItem();
				}
				// A drag starts only inside the panel minus a one-line margin on the left, top and
				// bottom and a two-line margin on the right, which keeps the scrollbar area free.
				if (menu.dragStartY == -1
						&& (x > menu.panelRect.x + menu.smallFont.getLineHeight() && x < menu.panelRect.getRight()
								- (menu.smallFont.getLineHeight() << 1)) && (y > menu.panelRect.y + menu.smallFont.getLineHeight() && y < menu.panelRect.getBottom()
								- menu.smallFont.getLineHeight())) {
					menu.dragStartY = y;
				}

				break;
			// name and version
			case 4:
				menu = this;
				if (menu.softButtons[1].contains(x, y)) {
					menu.pressed[1] = true;
					menu.activateItem();
				}

				break;
			case 5:
				menu = this;
				// The left key on the quit dialog sets exitRequested and re-targets the same
				// screen, so update ends in X.quit when the timer expires.
				if (menu.softButtons[0].contains(x, y)) {
					menu.pressed[0] = true;
					menu.exitRequested = true;
					menu.startTransition(menu.screenId, menu.selectedIndex);
				}
				if (menu.softButtons[1].contains(x, y)) {
					menu.pressed[1] = true;
					menu.activateItem();
				}
				break;

			case 8:
			
			case 9:
			case 10:
				menu = this;
				if (menu.softButtons[0].contains(x, y)) {
					menu.pressed[0] = true;
					menu.confirmItem();
				}
				if (menu.softButtons[1].contains(x, y)) {
					menu.pressed[1] = true;
					menu.activateItem();
				}
				break;

			// level select
			case 6:
				menu = this;
				if (menu.softButtons[1].contains(x, y)) {
					menu.pressed[1] = true;
					menu.activateItem();
				}

				// Paging uses the wide touch zones in scrollButtons; the break skips the cell
				// loop, so a paging tap never selects a level.
				if (menu.scrollButtons[0].contains(x, y)) {
					if (menu.pageIndex > 0 && menu.pageIndex > 0) {
						menu.pageIndex--;
					}
					break;
				}
				if (menu.scrollButtons[1].contains(x, y)) {
					if (menu.pageIndex < menu.pageCount - 1 && menu.pageIndex < menu.pageCount - 1) {
						menu.pageIndex++;
					}
					break;
				}

				for (int i = 0; i < 16; i++) {
					if (menu.levelCells[i].contains(x, y)) {
						// The first tap on another cell only makes it current; a tap on the cell
						// that is already current calls confirmItem, which starts the level if it
						// is unlocked.
						if (menu.currentLevel != i + (menu.pageIndex << 4)) {
							menu.currentLevel = i + (menu.pageIndex << 4);
							menu.resetScrollPage();
						} else {
							menu.confirmItem();
						}
						break;
					}
				}
				break;

			default:
				break;
		}
	}

	/**
	 * Adds pointer movement to dragOffset while a drag on the text page is active; update later
	 * turns dragOffset into scroll. Unlike pointerPressed it does not check canvas.isPaused.
	 */
	public final void pointerReleased(int x, int y) {
		if (updating || busyDepth != 0) {
			return;
		}

		switch (screenId) {
			case 3: {
				MenuScreen menu=this;

				// Each call adds the pointer travel since MainCanvas.pointerY and then updates
				// pointerY, so dragOffset grows when the finger moves up. Leaving the panel ends
				// the drag, but the offset gathered so far is still applied.
				if (menu.dragStartY > -1) {
					// The drag flag is cleared before the offset is added, so update treats this
					// last movement as momentum and lets it decay.
					if (x < menu.panelRect.x || x > menu.panelRect.getRight() || y < menu.panelRect.y || y > menu.panelRect.getBottom()) {
						menu.dragStartY = -1;
					}

					menu.dragOffset = (menu.dragOffset + (MainCanvas.pointerY - y));
					MainCanvas.pointerY = y;
				}
				break;
			}
		}
	}

	/**
	 * Ends any text-page drag, so update starts decaying the remaining dragOffset.
	 */
	public final void fire() {
		if (dragStartY != -1) {
			dragStartY = -1;
		}
	}

	/**
	 * Releases every ResourceLoader resource; show must run again before this screen is painted.
	 */
	public final void hide() {
		ResourceLoader.releaseAll();
		MainCanvas.sound.stopAll();
	}

	/**
	 * Loads resources, works out all layout that does not depend on screenId, then calls
	 * buildLabels and starts music track 0 unless the canvas is paused. update and paint use the
	 * images and sprites set here, so show must run before them.
	 */
	public final void show() {
		
		updating = true;
		selectedPressed = false;

		ResourceLoader.loadTexts(0);
		ResourceLoader.loadFonts(new int[] { 0, 1, 2 });
		font = ResourceLoader.fonts[0];
		smallFont = ResourceLoader.fonts[1];
		selectedFont = ResourceLoader.fonts[2];

		// Images and sprites are read from the ResourceLoader slots with the same indices as the
		// ones loaded.
		ResourceLoader.loadImages(new int[] { 3, 2, 1, 4, 5,  7 });
		backgroundImage = ResourceLoader.images[3];
		headerImage = ResourceLoader.images[2];
		logoImage = ResourceLoader.images[1];
		titleImage = ResourceLoader.images[4];
		rowImage = ResourceLoader.images[5];
		scoreIcon = ResourceLoader.images[7];

		ResourceLoader.loadSprites(new int[] { 2, 3, 4, 5, 10 });
		buttonSprite = ResourceLoader.sprites[2];
		arrowSprite = ResourceLoader.sprites[3];
		itemSprite = ResourceLoader.sprites[4];
		starSprite = ResourceLoader.sprites[5];
		cellSprite = ResourceLoader.sprites[10];

		selectedIndex = 0;
		
		MenuScreen menu=this;
		menu.busyDepth++;
		// The header sits a thirty-second of its height below the top, at least 1 pixel. centerY
		// is the midpoint between the header bottom and the soft-key row. Example: screen 320,
		// header 64, cell 40 give headerBaseY 66 and centerY 66 + 214 / 2 = 173.
		menu.headerOffset = menu.headerImage.getHeight() >> 5;
		if (menu.headerOffset < 1) {
			menu.headerOffset = 1;
		}
		menu.headerBaseY = menu.headerOffset + menu.headerImage.getHeight();
		menu.centerY = menu.headerBaseY + ((MainCanvas.screenHeight - menu.headerBaseY - menu.cellSprite.getHeight()) >> 1);
		// The four menu items are stacked without gaps and centred as a block on centerY.
		int itemX = (MainCanvas.screenWidth >> 1) - (menu.itemSprite.getWidth() >> 1);
		int itemsHeight = menu.itemSprite.getHeight() << 2;
		int itemY = menu.centerY - (itemsHeight >> 1);

		menu.itemRects = new Rect[4];
		for (int i = 0; i < 4; i++) {
			menu.itemRects[i] = new Rect(itemX, itemY + (i * menu.itemSprite.getHeight()), menu.itemSprite.getWidth(),
					menu.itemSprite.getHeight());
		}

		int buttonOffsetX = menu.cellSprite.getWidth() >> 3;
		int buttonBottomY = MainCanvas.screenHeight - menu.cellSprite.getHeight();
		
		
		
		// On screens of height 160 or less, or exactly 220, the soft keys move down by an eighth
		// of their height, so part of them lies below the screen edge.
		if(MainCanvas.screenHeight <= 160 || MainCanvas.screenHeight == 220){
			buttonBottomY += (menu.cellSprite.getHeight() >> 3);
		}
		
		
		menu.softButtons = new Rect[2];
		menu.softButtons[0] = new Rect(buttonOffsetX, buttonBottomY, menu.cellSprite.getWidth(), menu.cellSprite.getHeight());
		menu.softButtons[1] = new Rect(MainCanvas.screenWidth - menu.cellSprite.getWidth() - buttonOffsetX, buttonBottomY, menu.cellSprite.getWidth(),
				menu.cellSprite.getHeight());

		int arrowsY = MainCanvas.screenHeight - (MainCanvas.screenHeight >> 2) - menu.cellSprite.getHeight();

		menu.extraButtons = new Rect[2];
		menu.extraButtons[0] = new Rect(MainCanvas.screenWidth >> 2, arrowsY, menu.cellSprite.getWidth(), menu.cellSprite.getHeight());
		menu.extraButtons[1] = new Rect(MainCanvas.screenWidth - (MainCanvas.screenWidth >> 2) - menu.cellSprite.getWidth(), arrowsY, menu.cellSprite.getWidth(),
				menu.cellSprite.getHeight());

		// contentWidth removes 100/380 of the title image width as a margin: a 380-pixel image
		// gives 280. Screens under 320x480 lose another quarter of that margin, 25 pixels here.
		// contentHeight uses the same ratio on the height.
		menu.contentWidth = menu.titleImage.getWidth() - (menu.titleImage.getWidth()*100/380);
		if(MainCanvas.screenWidth < 320 || MainCanvas.screenHeight < 480){
			menu.contentWidth -= ((menu.titleImage.getWidth()*100/380) >> 2);
		}
		menu.contentHeight = menu.titleImage.getHeight() - (menu.titleImage.getHeight()*100/380);

		// panelRect matches the bounds where drawTitleImage draws the title image; text boxes and
		// the drag area are placed inside it.
		menu.panelRect = new Rect((MainCanvas.screenWidth >> 1) - (menu.titleImage.getWidth() >> 1), menu.centerY - (menu.titleImage.getHeight() >> 1),
				menu.titleImage.getWidth(), menu.titleImage.getHeight());
		// The row image starts hidden above the screen and only slides in on screen 6.
		menu.scrollMin = -menu.rowImage.getHeight();
		menu.scrollOffset = menu.scrollMin;

		// indentWidth is three quarters of a character width, at least 4, and serves as the
		// scrollbar width; indent is a quarter of it and separates the scrollbar from the text.
		menu.indentWidth = menu.font.getCharWidth() - (menu.font.getCharWidth() >> 2);
		if (menu.indentWidth < 4) {
			menu.indentWidth = 4;
		}
		menu.indent = menu.indentWidth >> 2;
		menu.clearPressed();
		menu.busyDepth--;
		menu.buildLabels();
		if (!canvas.isPaused()) {
			MainCanvas.sound.stopAll();
			MainCanvas.sound.play(0, -1);
		}
		updating = false;
	}

	/**
	 * Rebuilds labels and the screen-specific layout for screenId. update calls it after each
	 * transition that stays in the menu, and show calls it on entry.
	 */
	private void buildLabels() {
		busyDepth++;
		int rowCount = 4;
		labels = new String[rowCount];
		switch (screenId) {
			// menu
			case 0:
				labels[0] = ResourceLoader.texts[0].get(6);
				labels[1] = ResourceLoader.texts[0].get(14);
				labels[2] = ResourceLoader.texts[0].get(8);
				labels[3] = ResourceLoader.texts[0].get(9);
				break;

			// difficulty
			case 1:
				labels[0] = ResourceLoader.texts[0].get(30);
				labels[1] = ResourceLoader.texts[0].get(31);
				labels[2] = ResourceLoader.texts[0].get(32);
				labels[3] = ResourceLoader.texts[0].get(33);
				break;

			// scrollable text page
			case 3: {
				// Entering the text page clears any old drag, so the text starts without leftover
				// momentum.
				dragStartY = -1;
				dragOffset = 0;
				// The three texts are joined with blank lines; 144 is inserted as a plain number
				// between texts 106 and 1060.
				labels[0] = ResourceLoader.texts[0].get(105) + "\n\n\n";

				labels[0] += ResourceLoader.texts[0].get(106) + " " + 144 + " " + ResourceLoader.texts[0].get(1060) + "\n\n\n";
				labels[0] += ResourceLoader.texts[0].get(108);
				int imgW = titleImage.getWidth() >> 5;
				int imgH = titleImage.getHeight() >> 5;
				// The text box width is contentWidth minus the scrollbar width, its gap and a
				// thirty-second of the title width. Smaller screen tiers get part of that back.
				int boxWidth = contentWidth - imgW - indentWidth - indent;
				

				if(MainCanvas.screenWidth < 320 || MainCanvas.screenHeight < 480){
					if(MainCanvas.screenWidth >= 176 && MainCanvas.screenHeight >= 220){
						boxWidth+=indentWidth;
					}else{
						boxWidth+=(indentWidth<<1)+(indentWidth >> 1);
					}
				}
				
				int boxHeight = contentHeight - imgH;

				// The box is centred and then shifted left by half the scrollbar width. boxX is
				// taken before the 480x800 reduction below, so on those screens the box keeps its
				// left edge and narrows only on the right.
				int boxX = (MainCanvas.screenWidth >> 1) - (boxWidth >> 1) - (indentWidth >> 1);
				int boxY = panelRect.getCenterY() - (boxHeight >> 1);

				if(MainCanvas.screenWidth >= 480 && MainCanvas.screenHeight >= 800){
					boxWidth-=(indentWidth);
				}
				
				this.textBox = new WrappedText(smallFont);
				textBox.setText(labels[0], boxWidth);

				textRect = new Rect(boxX, boxY, boxWidth, boxHeight);
				break;
			}

			// name and version
			case 4: {
				this.labels[0] = ((MIDlet) X.instance).getAppProperty("MIDlet-Name").toUpperCase() + "\n"
						+ ResourceLoader.texts[0].get(20) + " "
						+ ((MIDlet) X.instance).getAppProperty("MIDlet-Version").toUpperCase();
				textBox = new WrappedText(font);
				textBox.setText(labels[0], (contentWidth + (contentWidth >> 5)));
				int labelTotalHeight = this.textBox.getHeight();

				// logoHeight is the height of logo plus text plus half a line, capped at
				// contentHeight. The text rect then takes the bottom of that block centred on the
				// panel, below the logo that paint draws at the block's top.
				logoHeight = (labelTotalHeight + logoImage.getHeight() + (font.getLineHeight() >> 1));
				if (logoHeight > contentHeight) {
					logoHeight = contentHeight;
				}
				int y = panelRect.getCenterY() + (logoHeight >> 1) - labelTotalHeight;
				
				textRect = new Rect((MainCanvas.screenWidth >> 1) - (contentWidth >> 1), y, contentWidth, labelTotalHeight);
				break;
			}

			// confirmation dialogs
			case 5:
			
			case 8:
			
			case 9:
			case 10:
			{
				// Every dialog shows one text from table 0, wrapped to contentWidth and centred
				// vertically in the panel.
				switch (screenId) {
					case 5:
						labels[0] = ResourceLoader.texts[0].get(2);
						break;
				
					case 8:
						labels[0] = ResourceLoader.texts[0].get(134);
						break;
				
					case 9:
						labels[0] = ResourceLoader.texts[0].get(16);
						break;
					case 10:
						labels[0] = ResourceLoader.texts[0].get(136);
						break;
				
					default:
						break;
				}

				textBox = new WrappedText(font);
				textBox.setText(labels[0], contentWidth);
				int labelTotalHeight = textBox.getHeight();
				int y = panelRect.getCenterY() - (labelTotalHeight >> 1);
				textRect = new Rect((MainCanvas.screenWidth >> 1) - (contentWidth >> 1), y, contentWidth, labelTotalHeight);
				break;
			}

			// level select
			case 6: {
				MenuScreen menu=this;
				int gridRows = 4;
				int gridCols = 4;
				// Space for 48 levels at 16 per page, so pageCount is 3.
				menu.levelCells = new Rect[gridCols * gridRows];
				menu.levelLocked = new boolean[48];
				menu.scores = new int[48];
				menu.levelStars = new int[48];

				menu.pageCount = 48 / (gridRows * gridCols);

				int topGap = menu.font.getLineHeight() << 1;
				// Cells are spaced a sixteenth of their size apart, at least 1 pixel. Example:
				// 40-pixel cells give 2-pixel gaps and a grid 4*40 + 3*2 = 166 wide.
				menu.itemGapX = (menu.cellSprite.getWidth() >> 4);
				menu.itemGapY = (menu.cellSprite.getHeight() >> 4);
				if (menu.itemGapX < 1) {
					menu.itemGapX = 1;
				}
				if (menu.itemGapY < 1) {
					menu.itemGapY = 1;
				}

				int gridWidth = gridCols * menu.cellSprite.getWidth() + (gridCols - 1) * menu.itemGapX;
				menu.gridHeight = gridRows * menu.cellSprite.getHeight() + (gridRows - 1) * menu.itemGapY;

				// The grid is centred horizontally and vertically between a two-line top gap and
				// the soft-key row; on screens where isWideScreen holds it moves down a further
				// quarter cell.
				menu.gridX = (MainCanvas.screenWidth >> 1) - (gridWidth >> 1);
				menu.gridY = topGap + ((MainCanvas.screenHeight - menu.gridHeight - topGap - menu.cellSprite.getHeight()) >> 1);
				
				boolean wide = isWideScreen();
				if (wide) {
					menu.gridY += (menu.cellSprite.getHeight() >> 2);
				}

				int cellWidth = menu.cellSprite.getWidth();
				int cellHeight = menu.cellSprite.getHeight();

				for (int i = 0; i < gridCols * gridRows; i++) {
					int cellX = menu.gridX + (i % gridCols) * (menu.cellSprite.getWidth() + menu.itemGapX);
					int cellY = menu.gridY + (i / gridCols) * (menu.cellSprite.getHeight() + menu.itemGapY);
					menu.levelCells[i] = new Rect(cellX, cellY, cellWidth, cellHeight);
				}

				int buttonWidth = menu.arrowSprite.getWidth();
				int buttonHeight = menu.arrowSprite.getHeight();
				// The page arrows sit about halfway into the margin left of the grid, 1 pixel from
				// the edge at minimum, with the right arrow mirrored; on screens of 240x320 and up
				// they move a further quarter arrow width outward.
				int buttonOffsetX = (menu.gridX >> 1) - (buttonWidth >> 2);
				
				if(MainCanvas.screenWidth >= 240 && MainCanvas.screenHeight >= 320){
					
					buttonOffsetX=buttonOffsetX-(buttonWidth >> 2);
				}
				
				if (buttonOffsetX < 1) {
					buttonOffsetX = 1;
				}
				int buttonY = menu.gridY + (menu.gridHeight >> 1) - (buttonHeight >> 1);

				
				menu.pageArrows[0] = new Rect(buttonOffsetX, buttonY, buttonWidth, buttonHeight);
				menu.pageArrows[1] = new Rect(MainCanvas.screenWidth - buttonWidth - buttonOffsetX, buttonY, buttonWidth, buttonHeight);

				// scrollHeight equals half the grid height, and scrollY centres that band
				// vertically on the grid. Each touch zone runs from the screen edge to a quarter
				// arrow width past its arrow.
				int scrollHeight = (4 * (menu.cellSprite.getHeight() + menu.itemGapY) - menu.itemGapY) >> 1;
				int scrollY = menu.gridY + scrollHeight - (scrollHeight >> 1);
				int scrollWidth = buttonOffsetX + buttonWidth + (buttonWidth >> 2);

				menu.scrollButtons[0] = new Rect(0, scrollY, scrollWidth, scrollHeight);
				menu.scrollButtons[1] = new Rect(MainCanvas.screenWidth - scrollWidth, scrollY, scrollWidth, scrollHeight);
				MenuScreen menu2=menu;
				menu2.busyDepth++;

				// Every level starts locked with no score and no star, so a store that fails to
				// load leaves this state apart from level 0.
				for (int i = 0; i < 48; i++) {
					menu2.levelLocked[i] = true;
					menu2.scores[i] = 0;
					menu2.levelStars[i] = -1;
				}

				// Difficulties 0 to 2 read store 5, 6 or 7 through progress0, progress1 or
				// progress2, creating the store if it does not exist; difficulty 3 unlocks
				// everything and reads no store.
				switch (menu2.difficulty) {
					case 0:
						SaveManager.select(5);
						if (!SaveManager.stores[5].exists()) {
							SaveManager.stores[5].create();
						}
						if (SaveManager.stores[5].load()) {
							for (int i = 0; i < 48; i++) {
								menu2.levelLocked[i] = SaveManager.progress0.isLocked(i);
								menu2.scores[i] = SaveManager.progress0.getScore(i);
								menu2.levelStars[i] = SaveManager.progress0.getBonus(i);
							}
						}
						SaveManager.release(5);
						break;
					case 1:
						SaveManager.select(6);
						if (!SaveManager.stores[6].exists()) {
							SaveManager.stores[6].create();
						}
						if (SaveManager.stores[6].load()) {
							for (int i = 0; i < 48; i++) {
								menu2.levelLocked[i] = SaveManager.progress1.isLocked(i);
								menu2.scores[i] = SaveManager.progress1.getScore(i);
								menu2.levelStars[i] = SaveManager.progress1.getBonus(i);
							}
						}
						SaveManager.release(6);
						break;
					case 2:
						SaveManager.select(7);
						if (!SaveManager.stores[7].exists()) {
							SaveManager.stores[7].create();
						}
						if (SaveManager.stores[7].load()) {
							for (int i = 0; i < 48; i++) {
								menu2.levelLocked[i] = SaveManager.progress2.isLocked(i);
								menu2.scores[i] = SaveManager.progress2.getScore(i);
								menu2.levelStars[i] = SaveManager.progress2.getBonus(i);
							}
						}
						SaveManager.release(7);
						break;
					case 3:
						for (int i = 0; i < 48; i++) {
							menu2.levelLocked[i] = false;
						}

						break;
					default:
						break;
				}
				// Level 0 is unlocked whatever the save says. Outside difficulty 3, currentLevel
				// becomes the highest unlocked level: with levels 0 to 6 open it is 6, on page 0.
				menu2.levelLocked[0] = false;
				if (menu2.difficulty != 3) {
					for (int i = 47; i >= 0; i--) {
						if (!menu2.levelLocked[i]) {
							menu2.currentLevel = i;
							break;
						}
					}
				}
				menu2.busyDepth--;

				menu.resetScrollPage();
				break;
			}

			// in-game menu
			case 7:
					// The in-game menu items are resume, restart, the text page and quit, matching
					// how confirmItem handles indices 0 to 3.
					labels[0] = ResourceLoader.texts[0].get(132);
					labels[1] = ResourceLoader.texts[0].get(135);
				
				labels[2] = ResourceLoader.texts[0].get(8);
				labels[3] = ResourceLoader.texts[0].get(15);
				break;

			default:
				break;
		}
		// Balances the increment at the start; every case above falls through to here, as none
		// returns early.
		busyDepth--;
	}

	/**
	 * Handles the right soft key as a back or resume action for each page, and is also used by
	 * confirmItem for the in-game menu's first item. The second argument to startTransition is the
	 * item that will be highlighted on the target page.
	 */
	private void activateItem() {
		switch (screenId) {
			// main menu
			case 0:
				startTransition(5, selectedIndex);
				break;
			// difficulty
			case 1:
				startTransition(0, 0);
				break;
		
			// scrollable text page
			case 3:
				// resumeFlag is set by the main menu and cleared by the in-game menu, so the text
				// page returns to the page it was opened from, with item 2 selected.
				if (resumeFlag) {
					
					startTransition(0, 2);
				} else {
					
					startTransition(7, 2);
				}
				break;
			// name and version
			case 4:
				startTransition(0, 3);
				break;

			// exit confirmation
			case 5:
				startTransition(0, selectedIndex);
				break;

			// level select
			case 6:
				// Back from level select returns to the difficulty list with the current
				// difficulty's row selected; in tutorial mode nothing happens.
				switch (difficulty) {
					case 0:
						startTransition(1, 0);
						break;
					case 1:
						startTransition(1, 1);
						break;
					case 2:
						startTransition(1, 2);
						break;
					default:
						break;
				}
				break;

			// in-game menu
			case 7:
				// Resuming keeps the current save, so fromMenu is false; ids 11 to 14 make update
				// build the GameScreen for the difficulty.
				fromMenu = false;
				switch (difficulty) {
					case 0:
						startTransition(11, selectedIndex);
						break;
					case 1:
						startTransition(12, selectedIndex);
						break;
					case 2:
						startTransition(13, selectedIndex);
						break;
					case 3:
						startTransition(14, selectedIndex);
						break;
				
					default:
						break;
				}
				canvas.repaint();
				break;

			// delete all scores confirmation
			case 8:
				startTransition(0, 1);
				break;

			case 9:
				startTransition(7, 3);
				break;

			case 10:
				
				startTransition(7, 1);
				break;

			default:
				break;
		}
	}

	/**
	 * Acts on the chosen item, level cell or left key for the current page, usually by queueing a
	 * transition; dialogs 8 to 10 also delete stores before moving on.
	 */
	private void confirmItem() {
		switch (screenId) {
			// main menu
			case 0:
				switch (selectedIndex) {
					
					case 0:
						startTransition(1, 0);
						break;
					case 1:
						// The pages reached from items 1 to 3 return to the main menu through
						// resumeFlag.
						resumeFlag=true;
						startTransition(8, selectedIndex);
						
						break;
					case 2:
						resumeFlag=true;
						startTransition(3, selectedIndex);
						
						break;
					case 3:
						resumeFlag=true;
						startTransition(4, selectedIndex);
						
						break;
					default:
						break;
				}
				break;
			case 1:
				switch (selectedIndex) {

					case 0:
						System.out.println("EASY");
						difficulty = 0;
						startTransition(6, selectedIndex);
						break;
					case 1:
						System.out.println("MEDIUM");
						difficulty = 1;
						startTransition(6, selectedIndex);
						break;
					case 2:
						System.out.println("HARD");
						difficulty = 2;
						startTransition(6, selectedIndex);
						break;
					case 3:
						System.out.println("TUTORIAL");
						
						difficulty = 3;
						// The tutorial drops its save store and starts at once through target 14,
						// without the level grid.
						deleteSaveSlot(difficulty);
						startTransition(14, selectedIndex);
						break;
					default:
						break;
				
				}
				break;
			case 2:

				break;

			// quit choice
			case 5:
				// Re-targets the same screen so the timer still runs before update calls X.quit.
				exitRequested = true;
				startTransition(screenId, selectedIndex);
				break;

			/** level select **/
			case 6:
				// Locked levels ignore the confirm. Starting a level deletes that difficulty's
				// save store first, so the game begins fresh with fromMenu true.
				if (!levelLocked[currentLevel]) {
					deleteSaveSlot(difficulty);
					int screen = 0;
					fromMenu = true;
					switch (difficulty) {
					case 0:
						screen = 11;
						startTransition(screen, selectedIndex);
						break;
					case 1:
						screen = 12;
						startTransition(screen, selectedIndex);
						break;
					case 2:
						screen = 13;
						startTransition(screen, selectedIndex);
						break;
					case 3:
						screen = 14;
						startTransition(screen, selectedIndex);
						break;
					default:
						break;
					}
				}
				break;
			// in-game menu
			case 7:
				switch (selectedIndex) {
				
					// Item 0 resumes the game just like the right soft key; items 1 and 3 open the
					// restart and quit dialogs.
					case 0:
						activateItem();
						break;
					case 1:
						startTransition(10, selectedIndex);
						break;
					case 2:
						resumeFlag=false;
						startTransition(3, selectedIndex);
						break;
					case 3:
						startTransition(9, selectedIndex);
						break;
					default:
						break;
				}
				break;

			case 8:
				
				// Deletes the three progress stores, then loadSaves creates them again with reset
				// progress, and the per-difficulty stores 1 to 4 are also removed.
				busyDepth++;
				SaveManager.select(5);
				SaveManager.stores[5].delete();
				SaveManager.release(5);
				SaveManager.select(6);
				SaveManager.stores[6].delete();
				SaveManager.release(6);
				SaveManager.select(7);
				SaveManager.stores[7].delete();
				SaveManager.release(7);
				busyDepth--;

				
				loadSaves();
				deleteSaveSlot(0);
				deleteSaveSlot(1);
				deleteSaveSlot(2);
				deleteSaveSlot(3);
				
				System.out.println("ALL SCORES AND SAVES DELETED!!!");
				startTransition(0, 1);
				break;
			case 9:

				// Quitting to the menu discards the current difficulty's save store.
				deleteSaveSlot(difficulty);
				startTransition(0, 0);
				break;
			case 10:
				// Restart deletes the current difficulty's store and then starts the same
				// difficulty fresh, as confirming a level does.
				deleteSaveSlot(difficulty);
				
				int screen = 0;
				fromMenu = true;
				switch (difficulty) {
				case 0:
					screen = 11;
					startTransition(screen, selectedIndex);
					break;
				case 1:
					screen = 12;
					startTransition(screen, selectedIndex);
					break;
				case 2:
					screen = 13;
					startTransition(screen, selectedIndex);
					break;
				case 3:
					screen = 14;
					startTransition(screen, selectedIndex);
					break;
				
				default:
					break;
				}
				break;

			default:
				break;
		}
	}

	public final void pause() {
		MainCanvas.sound.stopAll();
	}

	/**
	 * Restarts music track 0 and clears the pressed item look, but only when the canvas reports it
	 * is not paused.
	 */
	public final void resume() {
		if (!canvas.isPaused()) {
			selectedPressed = false;

			MainCanvas.sound.stopAll();
			MainCanvas.sound.play(0, -1);
		}
	}

	/**
	 * Deletes the store for a difficulty index: 0 to 2 map to stores 1 to 3 and are deleted only
	 * if they load, while 3 maps to store 4 and is deleted without loading. Other indices do
	 * nothing.
	 */
	private void deleteSaveSlot(int index) {
		busyDepth++;
		switch (index) {
			case 0:
				SaveManager.select(1);
				if (SaveManager.stores[1].load()) {
					SaveManager.stores[1].delete();
				}
				SaveManager.release(1);
				break;
			case 1:
				SaveManager.select(2);
				if (SaveManager.stores[2].load()) {
					SaveManager.stores[2].delete();
				}
				SaveManager.release(2);
				break;
			case 2:
				SaveManager.select(3);
				if (SaveManager.stores[3].load()) {
					SaveManager.stores[3].delete();
				}
				SaveManager.release(3);
				break;
			case 3:
				SaveManager.select(4);
				SaveManager.stores[4].delete();
				SaveManager.release(4);
				break;
			default:
				break;
		}
		busyDepth--;
	}

	/**
	 * Makes sure the progress stores 5, 6 and 7 exist, creating each missing one with reset
	 * progress and saving it; stores that already exist are left unchanged.
	 */
	private void loadSaves() {
		busyDepth++;
		SaveManager.select(5);
		if (!SaveManager.stores[5].exists()) {
			SaveManager.stores[5].create();
			SaveManager.progress0.reset();
			SaveManager.stores[5].save();
		}
		SaveManager.release(5);

		SaveManager.select(6);
		if (!SaveManager.stores[6].exists()) {
			SaveManager.stores[6].create();
			SaveManager.progress1.reset();
			SaveManager.stores[6].save();
		}
		SaveManager.release(6);

		SaveManager.select(7);
		if (!SaveManager.stores[7].exists()) {
			SaveManager.stores[7].create();
			SaveManager.progress2.reset();
			SaveManager.stores[7].save();
		}
		SaveManager.release(7);
		
		busyDepth--;
	}
}
