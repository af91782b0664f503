/*
 * Draws a three-page statistics panel whose labels and sprites are read from AssetCache at
 * construction. layout must run before paint, because it stores the rectangles and the wrapper
 * object that paint checks for, adjusts the panel width and returns to page 0. nextPage,
 * previousPage and reset move between pages 0 and 2. Page 0 shows the level, score, five counters
 * and total time from GameStats. Page 1 shows ten flags beside the given lines, and page 2 shows
 * two tiered flag lists with thresholds. Each paint ends with a page number and two navigation
 * buttons.
 */
package sk.minotra;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import sk.minotra.font.BitmapFont;
import sk.minotra.text.Rect;
import sk.minotra.text.TextWrapper;

public final class InfoPanel {

	private BitmapFont font = null;
	private BitmapFont smallFont = null;
	
	/**
	 * selectedSprite and normalSprite draw the navigation buttons by frame. On checkSprite, frame
	 * 0 marks a set flag and frame 1 an unset one.
	 */
	private Sprite selectedSprite = null;
	private Sprite normalSprite = null;
	private Sprite checkSprite = null;
	private Rect pageAnchor = null;
	private Rect panel = null;
	private Rect[] buttons = null;
	private TextWrapper callback = null;
	/**
	 * Kept between 0 and 2 by nextPage and previousPage.
	 */
	private int page = 0;
	
	private String levelLabel = null;
	private String unitLabel = null;
	private String statLabel0 = null;
	private String statLabel1 = null;
	private String statLabel2 = null;
	private String statLabel3 = null;
	private String statLabel4 = null;
	private String timeLabel = null;
	private String helpText = null;
	private String soundLabel = null;
	private String vibrationLabel = null;
	
	/**
	 * Page 1 reads entries 1 to 10, so the array needs at least 11 elements.
	 */
	private String[] lines = null;
	private String secondsSuffix = null;
	private String minutesSuffix = null;
	
	
	public InfoPanel(BitmapFont font, BitmapFont smallFont, String[] lines) {
		this.font = font;
		this.smallFont = smallFont;
		this.lines = lines;
		
		// These sprites must be loaded before the AssetCache.sprites slots below are read. The
		// indices here must match the ones read.
		AssetCache.loadSprites(new int[] { 3, 4, 2 });
		
		selectedSprite = AssetCache.sprites[3];
		normalSprite = AssetCache.sprites[4];
		checkSprite = AssetCache.sprites[2];
			
		levelLabel = AssetCache.strings[0].get(110);
		unitLabel = AssetCache.strings[0].get(111);
		statLabel0 = AssetCache.strings[0].get(112);
		statLabel1 = AssetCache.strings[0].get(113);
		statLabel2 = AssetCache.strings[0].get(114);
		statLabel3 = AssetCache.strings[0].get(115);
		statLabel4 = AssetCache.strings[0].get(117);
		timeLabel = AssetCache.strings[0].get(118);
		helpText = AssetCache.strings[0].get(119);
		soundLabel = AssetCache.strings[0].get(120);
		vibrationLabel = AssetCache.strings[0].get(121);	
		secondsSuffix = AssetCache.strings[0].get(35);
		minutesSuffix = AssetCache.strings[0].get(34);
	}


	/**
	 * panel is changed in place, so the caller's Rect is altered. The width changes run in order
	 * and add up: small-screen widening, then language widening, then shrinking on screens larger
	 * than their matched size.
	 */
	public final void layout(Rect pageAnchor, Rect panel, Rect[] buttons, TextWrapper callback) {
		this.pageAnchor = pageAnchor;
		this.panel = panel;
		this.buttons = buttons;
		this.callback = callback;
		
		// At 176 px wide or less the panel grows by 4. Otherwise, under 200 px tall, it grows by
		// two and a half button widths; for example, 20 px buttons add 40 + 10 = 50.
		if (GameView.screenWidth <= 176) {
			panel.width += 4;
			panel.x = (GameView.screenWidth >> 1) - (panel.width >> 1);
		} else if (GameView.screenHeight < 200) {
			panel.width += (buttons[0].width << 1) + (buttons[0].width >> 1);
			panel.x = (GameView.screenWidth >> 1) - (panel.width >> 1);
		}
		
		// compareTo gives 0 only for exactly "it", and in that case the centre also moves 1 px
		// right.
		if (AssetCache.language.compareTo("it") == 0) {
			panel.width += 3;
			panel.x = (GameView.screenWidth >> 1) - (panel.width >> 1) + 1;				
		}
				
		// Picks the largest listed size whose width and height the screen both meet; anything
		// below 176x200 stays at 128.
		int standardScreenWidth = 128;
		if (GameView.screenWidth >= 480 && GameView.screenHeight >= 640) {
			standardScreenWidth = 480;
		} else if (GameView.screenWidth >= 360 && GameView.screenHeight >= 640) {
			standardScreenWidth = 360;
		} else if (GameView.screenWidth >= 320 && GameView.screenHeight >= 480) {
			standardScreenWidth = 320;
		} else if (GameView.screenWidth >= 240 && GameView.screenHeight >= 320) {
			standardScreenWidth = 240;
		} else if (GameView.screenWidth >= 176 && GameView.screenHeight >= 200) {
			standardScreenWidth = 176;
		}
		
		// Shrink the panel on screens larger than the matched standard size
		if (GameView.screenWidth <= GameView.screenHeight) {
			if (GameView.screenWidth > standardScreenWidth) {
				int delta = GameView.screenWidth - standardScreenWidth;
				panel.width -= delta - (delta >> 2);
				panel.x = (GameView.screenWidth >> 1) - (panel.width >> 1);
			}
		} else {
			if (GameView.screenHeight > standardScreenWidth) {
				int delta = GameView.screenHeight - standardScreenWidth;
				panel.width -= delta - (delta >> 2);
				panel.x = (GameView.screenWidth >> 1) - (panel.width >> 1);
			}
		}
		
		page = 0;
	}
	
	
	public final void reset() {
		page = 0;
	}	
	
	
	public final void nextPage() {
		if (page < 2) {
			page++;
		}
	}
	
	
	public final void previousPage() {
		if (page > 0) {
			page--;
		}
	}
	
	
	public final void paint(Graphics g) {
		// Nothing is drawn until layout has set a non-null callback.
		if (callback != null) {
			int gap = 0;
			// On screens of at least 240x320, labels and values are inset by two font spacings;
			// otherwise they sit at the panel edges.
			if (GameView.screenWidth >= 240 && GameView.screenHeight >= 320) {
				gap = font.getSpacing() * 2;
			}				
			
			// The content is linesCount normal lines plus one small line, centred on the panel.
			// Example: 13 lines of 12 px plus a 10 px small line is 166, so drawing starts 83 px
			// above the centre.
			int linesCount = 14;
			if (GameView.screenHeight < 220) {
				linesCount = 12;
			} else if (GameView.screenHeight < 320) {
				linesCount = 13;
			}
			int panelHeight = font.getLineHeight() * linesCount + smallFont.getLineHeight();
			int y = panel.getCenterY() - (panelHeight >> 1);
	
			if (page == 0) {
				// The level is shown as bestLevel + 1, so 0 displays as 1.
				String levelStr = levelLabel + " " + (GameStats.bestLevel + 1);
				int w = smallFont.measureText(levelStr.toCharArray());
				smallFont.drawText(g, levelStr.toCharArray(), panel.getCenterX() - (w >> 1), y, Graphics.TOP | Graphics.LEFT);
				y += smallFont.getLineHeight() + (font.getLineHeight() >> 1);
				
				String cityStr = GameStats.score + " " + unitLabel;
				w = smallFont.measureText(cityStr.toCharArray());
				smallFont.drawText(g, cityStr.toCharArray(), panel.getCenterX() - (w >> 1), y, Graphics.TOP | Graphics.LEFT);
				y += smallFont.getLineHeight() + font.getLineHeight() * 2;
				
				// The arrays are paired by index: each label is drawn left-aligned at labelX, and
				// its value right-aligned at valueX on the same line.
				String[] statLabels = { statLabel0, statLabel1, statLabel2, statLabel3, statLabel4 };
				int[] stats = { GameStats.hitCount, GameStats.missCount, GameStats.shotCount, GameStats.tapCount, GameStats.bestStreak };
				
				int labelX = panel.x + gap;
				int valueX = panel.getRight() - gap;
				for (int i = 0; i < statLabels.length; i++) {
					String labelStr = statLabels[i] + ":";
					font.drawText(g, labelStr.toCharArray(), labelX, y, Graphics.TOP | Graphics.LEFT);
					
					String statStr = stats[i] + "";
					font.drawText(g, statStr.toCharArray(), valueX, y, Graphics.TOP | Graphics.RIGHT);
					y += font.getLineHeight();
				}
				
				y += font.getLineHeight() * 2;
					
				String timeLabelStr = timeLabel + ":";
				w = font.measureText(timeLabelStr.toCharArray());
				font.drawText(g, timeLabelStr.toCharArray(), panel.getCenterX() - (w >> 1), y, Graphics.TOP | Graphics.LEFT);
				y += font.getLineHeight();
				
				// totalPoints holds milliseconds, shown as seconds. Minutes and seconds are zero-padded, hours are not.
				// Example: 3725 gives 1, 02, 05.
				int ss = GameStats.totalPoints / 1000;
				// Hours are not wrapped, so a total of 108000 seconds shows 30 hours.
				int hh = ss / 3600;
				int mm = (ss / 60) % 60;
				ss = ss % 60;
					
				// Strings 30, 31 and 32 of table 0 follow the hours, minutes and seconds in turn.
				String time = hh + " " + AssetCache.strings[0].get(30) + " " + (mm < 10 ? "0" : "") + mm + " " + AssetCache.strings[0].get(31) + " " + (ss < 10 ? "0" : "") + ss + " " + AssetCache.strings[0].get(32);
				w = font.measureText(time.toCharArray());
				font.drawText(g, time.toCharArray(), panel.getCenterX() - (w >> 1), y, Graphics.TOP | Graphics.LEFT);
			} else if (page == 1) {
				String infoStr = helpText;
				int w = smallFont.measureText(infoStr.toCharArray());
				smallFont.drawText(g, infoStr.toCharArray(), panel.getCenterX() - (w >> 1), y, Graphics.TOP | Graphics.LEFT);
				y += smallFont.getLineHeight();
				
				// Gaps shrink on shorter screens in the same three bands as linesCount: under 220,
				// under 320 and the rest.
				if (GameView.screenHeight < 220) {
					y += font.getLineHeight() - (font.getLineHeight() >> 2);
				} else if (GameView.screenHeight < 320) {
					y += font.getLineHeight() + (font.getLineHeight() >> 2);
				} else {
					y += font.getLineHeight() * 2;
				}
				
				String soundStr = soundLabel + ":";
				w = font.measureText(soundStr.toCharArray());
				font.drawText(g, soundStr.toCharArray(), panel.getCenterX() - (w >> 1), y, Graphics.TOP | Graphics.LEFT);
				y += font.getLineHeight();
				
				if (GameView.screenHeight < 220) {
					y += (font.getLineHeight() >> 2) + (font.getLineHeight() >> 3);
				} else if (GameView.screenHeight < 320) {
					y += font.getLineHeight() - (font.getLineHeight() >> 2);
				} else {
					y += font.getLineHeight();
				}
				
				// The flags run from achievement10 down to achievement1, so lines[1] sits beside
				// achievement10 and lines[10] beside achievement1.
				boolean[] sound = { GameStats.achievement10, GameStats.achievement9, GameStats.achievement8, GameStats.achievement7, GameStats.achievement6, GameStats.achievement5, GameStats.achievement4, GameStats.achievement3, GameStats.achievement2, GameStats.achievement1 };
				
				int labelX = panel.x + gap;
				// Checks align to the panel's right edge less the inset and are centred vertically
				// on each text line.
				int checkX = panel.getRight() - checkSprite.getWidth() - gap;
				
				for (int i = 0; i < sound.length; i++) {
					String lineStr = lines[i + 1];
					font.drawText(g, lineStr.toCharArray(), labelX, y, Graphics.TOP | Graphics.LEFT);
					
					if (sound[i]) {
						checkSprite.setFrame(0);
					} else {
						checkSprite.setFrame(1);
					}
					
					checkSprite.setPosition(checkX, y + (font.getLineHeight() >> 1) - (checkSprite.getHeight() >> 1));
					checkSprite.paint(g);
					
					y += font.getLineHeight();
				}
			} else if (page == 2) {
				// Pages 1 and 2 share the same header text and spacing.
				String infoStr = helpText;
				int w = smallFont.measureText(infoStr.toCharArray());
				smallFont.drawText(g, infoStr.toCharArray(), panel.getCenterX() - (w >> 1), y, Graphics.TOP | Graphics.LEFT);
				y += smallFont.getLineHeight();
				
				if (GameView.screenHeight < 220) {
					y += font.getLineHeight() - (font.getLineHeight() >> 2);
				} else if (GameView.screenHeight < 320) {
					y += font.getLineHeight() + (font.getLineHeight() >> 2);
				} else {
					y += font.getLineHeight() * 2;
				}
				
				String vibrationStr = vibrationLabel + ":";
				w = font.measureText(vibrationStr.toCharArray());
				font.drawText(g, vibrationStr.toCharArray(), panel.getCenterX() - (w >> 1), y, Graphics.TOP | Graphics.LEFT);
				y += font.getLineHeight() * 2;
				
				// Each flag is paired by index with comboThresholds[i] and the string 35 suffix;
				// the second list uses streakThresholds with string 34. The threshold arrays need
				// at least 5 and 3 entries.
				boolean[] vibration = { GameStats.comboTier1, GameStats.comboTier2, GameStats.comboTier3, GameStats.comboTier4, GameStats.comboTier5 };
				
				int labelX = panel.x + gap;
				int checkX = panel.getRight() - checkSprite.getWidth() - gap;
				
				for (int i = 0; i < vibration.length; i++) {
					String lineStr = GameStats.comboThresholds[i] + " " + secondsSuffix;
					font.drawText(g, lineStr.toCharArray(), labelX, y, Graphics.TOP | Graphics.LEFT);
					
					if (vibration[i]) {
						checkSprite.setFrame(0);
					} else {
						checkSprite.setFrame(1);
					}
					
					checkSprite.setPosition(checkX, y + (font.getLineHeight() >> 1) - (checkSprite.getHeight() >> 1));
					checkSprite.paint(g);
					
					y += font.getLineHeight();
				}
				
				if (GameView.screenHeight < 220) {
					y += font.getLineHeight() >> 1;
				} else if (GameView.screenHeight < 320) {
					y += font.getLineHeight() - (font.getLineHeight() >> 2);
				} else {
					y += font.getLineHeight();
				}
				
				vibration = new boolean[] { GameStats.streakTier1, GameStats.streakTier2, GameStats.streakTier3 };
				
				labelX = panel.x + gap;
				checkX = panel.getRight() - checkSprite.getWidth() - gap;
				
				for (int i = 0; i < vibration.length; i++) {
					String lineStr = GameStats.streakThresholds[i] + " " + minutesSuffix;
					font.drawText(g, lineStr.toCharArray(), labelX, y, Graphics.TOP | Graphics.LEFT);
					
					if (vibration[i]) {
						checkSprite.setFrame(0);
					} else {
						checkSprite.setFrame(1);
					}
					
					checkSprite.setPosition(checkX, y + (font.getLineHeight() >> 1) - (checkSprite.getHeight() >> 1));
					checkSprite.paint(g);
					
					y += font.getLineHeight();
				}
			}
			
			// The page number sits at the anchor's top-right, inset by 1/32 of the anchor width; a
			// 256 px anchor gives an 8 px inset.
			String pageNumberText = (page + 1) + "/3";
			int distanceFromNavigation = (pageAnchor.width >> 5);
			int x = pageAnchor.getRight() - distanceFromNavigation;
			y = pageAnchor.y + distanceFromNavigation;
			font.drawText(g, pageNumberText.toCharArray(), x, y, Graphics.TOP | Graphics.RIGHT);
					
			// Button 0 (frame 2) is drawn selected when an earlier page exists, and button 1
			// (frame 3) when a later one exists. On page 0 only the second is selected, and on
			// page 2 only the first.
			if (page > 0) {
				drawButton(g, 0, 2, true);
			} else {
				drawButton(g, 0, 2, false);
			}
			
			if (page < 2) {
				drawButton(g, 1, 3, true);
			} else {
				drawButton(g, 1, 3, false);					
			}
		}
	}
	
	
	/**
	 * Both sprites are shared by the two buttons, so frame and position are set again before each
	 * paint, with the button rect's x and y as the top-left corner.
	 */
	private void drawButton(Graphics g, int button, int frame, boolean selected) {
		if (selected) {	
			selectedSprite.setFrame(frame);
			selectedSprite.setPosition(buttons[button].x, buttons[button].y);
			selectedSprite.paint(g);
		} else {
			normalSprite.setFrame(frame);
			normalSprite.setPosition(buttons[button].x, buttons[button].y);
			normalSprite.paint(g);
		}
	}
}
