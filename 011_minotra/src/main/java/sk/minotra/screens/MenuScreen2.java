/*
 * Runs a level-selection menu built around the calendar view in ConfigCache.calendarStore. enter()
 * loads images, sprites, fonts and config 5, lays out the calendar, and builds two scrolling
 * labels and a sliding panel; leave() clears the cache and unloads that config. A chosen key sets
 * the next screen and hides the panel, and update() swaps that screen in once the panel's state
 * reaches 0. Two static helpers handle substring replacement and clock-style time formatting.
 */
package sk.minotra.screens;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import sk.minotra.ConfigCache;
import sk.minotra.GameScreen;
import sk.minotra.GraphicsResources;
import sk.minotra.SolitaireGame;
import sk.minotra.input.KeyInput;
import sk.minotra.widget.RotatingSelector;
import sk.minotra.widget.ScrollingLabel;
import sk.minotra.widget.SlidingPanel;

public final class MenuScreen2 implements Screen {

	private GameScreen canvas;
	private ScrollingLabel topSprite;	
	private ScrollingLabel bottomSprite;	
	
	private SlidingPanel menu;
	
	/**
	 * Screen to switch to once the panel finishes hiding; it stays null until a back key or a
	 * valid select key sets it.
	 */
	private Screen currentScreen = null;
	
	public MenuScreen2(GameScreen canvas) {
		
		this.canvas = canvas;
		
	}

	public void enter() {	
		
		// images
		GraphicsResources.loadImages(new int[] {10, 14, 13, 16, 37});
		GraphicsResources.loadSprites(new int[] { 1 });	
		GraphicsResources.loadSprites(new int[] { 23, 24, 25 });
		
		
		// initialize resources
		GraphicsResources.loadFont(0);
		GraphicsResources.loadFont(2);
		GraphicsResources.loadFont(3);

		// calculate calendar offset
		int viewHeight = GameScreen.screenHeight - GraphicsResources.sizes_b[5] - ( GraphicsResources.sizes_b[8] << 1 );
		// Half the remaining view plus one sizes_b[8] margin; e.g. screenHeight 320, sizes_b[5] 40
		// and sizes_b[8] 10 give viewHeight 260 and height 140.
		int height = ( viewHeight >> 1 ) + GraphicsResources.sizes_b[8]; 
		
		
		ConfigCache.calendarStore.layout(height);
		ConfigCache.loadConfig(5);
		
		topSprite = new ScrollingLabel(GraphicsResources.images[16], 0);
		topSprite.setText(GraphicsResources.fonts[0], ConfigCache.calendarStore.getTitle());
		
		bottomSprite = new ScrollingLabel(GraphicsResources.images[16], GameScreen.screenHeight - GraphicsResources.sizes_b[5] -GraphicsResources.images[16].getHeight());
		bottomSprite.setText(GraphicsResources.fonts[0], ConfigCache.calendarStore.getLabel());
		
		menu = new SlidingPanel(GraphicsResources.sprites[1]);
		menu.setFrames(2 , 0);		
	}	
	
	public void leave() {
		
		GraphicsResources.clearCache();
		ConfigCache.unloadConfig(5);
	}

	public void onBack() {
		
		canvas.requestSceneChange(0);
		
	}

	public void update(long time) {
		
		menu.update();
		
		// switch to the next screen once the panel has finished sliding
		if( menu.getState() == 0 ) {
			// keyPressed sets currentScreen just before calling hide(), so this swaps to the
			// screen picked by that key.
			canvas.replaceScene(currentScreen);
		}
		
		((Canvas) canvas).repaint();
	}

	public void paint(Graphics g) {
		
		g.drawImage(GraphicsResources.images[10], GameScreen.screenWidth >> 1, GameScreen.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
		
		bottomSprite.paint(g);
		RotatingSelector.paintBackground(g);
		menu.paint(g);
		topSprite.paint(g);		
		
		ConfigCache.calendarStore.paint(g);
		
	}

	public void keyPressed(int keyCode) {

		if ( KeyInput.isBackKey(keyCode) ) {
			currentScreen = new GameMenu(canvas, 3);
			menu.hide();
			return;
		}
		
		if ( KeyInput.isSelectKey(keyCode) || KeyInput.matchesAction(5, keyCode) ) {

			// A negative value means no selectable entry, so the key is consumed and nothing
			// changes.
			int idx = ConfigCache.calendarStore.getValue();
			
			if( idx >= 0) {
				
				ConfigCache.configs[5].save();
				SolitaireGame.levelIndex = idx;
				ConfigCache.calendarState.startLevel();
				// Fully qualified because the imported GameScreen is the canvas type, not this
				// screen.
				currentScreen = new sk.minotra.screens.GameScreen(canvas);
				
				menu.hide();		
			}
			
			return;
		}
			
		// Any other key moves the calendar selection, and the bottom label is then refreshed to
		// match.
		ConfigCache.calendarStore.onKey(keyCode);
		bottomSprite.setText(GraphicsResources.fonts[0], ConfigCache.calendarStore.getLabel());
	}
	
	public MenuScreen2() {}
	
	/**
	 * Replaces every occurrence of target in s with newStr.
	 */
	public static String replace( String s, String target, String newStr)
	{
		int oldPos = 0;
        StringBuffer strBuff = new StringBuffer();

        while ( true ) {

	        // Searching resumes just past the last match, so replaced text is never rescanned;
	        // e.g. replace("a-b-c", "-", "+") yields "a+b+c".
	        int pos = s.indexOf(target, oldPos);

	        if ( pos >= 0 ) {            			
	        	
               strBuff.append(s.substring(oldPos, pos));
               strBuff.append(newStr);
               oldPos = pos + target.length();

	        } else {
        		break;
	        }
	    }

		strBuff.append(s.substring(oldPos));
		return strBuff.toString();
	}
	
	/**
	 * Formats a number of seconds as [h:]mm:ss.
	 */
	public static String formatTime(int time) {
		
		String result = "";
		int h = time / 3600;
		
		if ( h > 0 ) {
			result = Integer.toString(h) + ":";
		}
		
		// e.g. 3725 gives h 1, min 2 and sec 5, returning "1:02:05"; 59 gives "00:59" because the
		// hour part is omitted when it is zero.
		int min = (time % 3600) / 60;
		
		if (min > 9) {			
			result += Integer.toString(min) + ":";
			
		} else {
			
			if ( min > 0 ) {
				result += "0" + Integer.toString(min) + ":";
				
			} else {
				result += "00:";
			}
		}
		
		int sec = time % 60;
		
		if (sec > 9) {			
			result += Integer.toString(sec);
			
		} else {
			
			if ( sec > 0 ) {
				result += "0" + Integer.toString(sec);
				
			} else {
				result += "00";
			}
		}
		
		return result;		
	}
}
