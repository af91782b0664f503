package sk.minotra;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

import sk.minotra.game.Screen;
import sk.minotra.scene.LanguageSelectScene;
import sk.minotra.sound.SoundPlayer;
import sk.minotra.text.KeyState;

/**
 * The main canvas of the game. Handles the game loop,
 * handles interaction and displays scenes and other
 * graphic things. All interaction with the phone/emulator
 * is done through this class.
 */
public final class MainCanvas extends GameCanvas implements Runnable {
	/** the y coordinate of the last pointer press */
	public static int pointerY = 0;
	/** size of the screen */
	public static int screenWidth = 0, screenHeight = 0;
	/** size of the screen the game was built for */
	private static int baseWidth = 0, baseHeight = 0;
	/** the thread running the game loop */
	private static Thread gameThread;
	/** the active scenes */
	private Vector scenes = new Vector();
	/** the last frame */
	private long lastFrameTime;
	/** if the application is currently paused*/
	private boolean paused,
	/** if the device's screen is resizing 
	 * if this variable is set to true, game's rendering 
	 * is paused and only the splash is displayed **/
		resizing,
	/** if we are currently switching scenes 
	 * if this variable is set to true, the game's surface is not painted **/
		switching,
	/** if we have passed the initial splash */
		started;
	/** the game's one sound player **/
	public static SoundPlayer sound;
	
	/** 
	 * Constructor. Starts the game loop.
	 */
	public MainCanvas() {
		// Key events are not suppressed, so the platform calls keyPressed and keyReleased.
		super(false);
		super.setFullScreenMode(true);
		gameThread = new Thread(this);
		gameThread.start();
		paused = false;
		switching = false;
		started = false;
		lastFrameTime = 0; 
		KeyState.canvas = this;
		resizing = false;
		sound = new SoundPlayer(2);
		sound.load(Sfx.NAMES, Sfx.MIME_TYPES, Sfx.FLAGS);
	}
	
	/**
	 * Switches the last scene with the scene provided
	 * @param s The new scene
	 */
	public final void switchScene(Screen s){
		/* don't switch to null */
		if (s == null) return;
		/* don't switch if there are no scenes at all */
		if (scenes.size() == 0) return;
		/* no interaction is possible during scene switching */
		KeyState.resetKeys();
		/* turn on the switching flag - game's surface is not rendered */
		switching = true;
		/* unload the last scene - remove from vector - force GC */
		((Screen) scenes.lastElement()).hide();
		scenes.removeElement(scenes.lastElement());
		// The old scene is unloaded and dropped before the new one loads, so its resources can be
		// reclaimed first.
		System.gc();
		
		/* load the new scene - add to vector */
		s.show();
		// The scene is added only after load() returns. Meanwhile paint() draws nothing because
		// switching is set.
		scenes.addElement(s);
		/* save time. since we changed screens, there is 
		 * quite a long pause since the last update */
		lastFrameTime = System.currentTimeMillis(); 
		/* turn off switching flag - allow rendering again */
		switching = false;
	}

	/**
	 * Called by the phone/emulator when the application is hidden
	 */
	public final void hideNotify(){
		/* don't pause if already paused */
		if (paused) return;
		paused = true;
		/* release resources */
		sound.stopAll();
		if (scenes.size() > 0) ((Screen) scenes.lastElement()).pause();
	}
	
	/**
	 * Called by the phone/emulator when the application is shown
	 */
	public final void showNotify(){
		/* don't unpause if already unpaused */
		if (!paused) return;
		paused = false;
		if (scenes.size() > 0) ((Screen) scenes.lastElement()).resume();
		/* order a manual repaint */
		repaint();
	}
	
	/**
	 * @return true if the application is paused.
	 */
	public final boolean isPaused(){
		return paused;
	}

	/*
	 * perform the game loop
	 */
	public final void run() {
		// Frames are at least 40 ms apart, so at most 25 updates run per second. Between frames
		// the loop only yields.
		lastFrameTime = System.currentTimeMillis();
		/* game loop */
		while (Thread.currentThread() == gameThread) {
			/* needed if single-threaded */
			Thread.yield();
			/* get the current time */
			long currentTime = System.currentTimeMillis();
			/* make sure the loop is not running too fast */
			if (currentTime - lastFrameTime < 40L) continue;
			
			/* do the rendering of the game, except for the splash */
			if (!started){
				/* the first scene is created by paint() 
				 * force a repaint, update time and get outta here */
				repaint(); 
				// Keeping the clock current here stops the first real update from receiving the
				// whole splash wait as its delta.
				lastFrameTime = currentTime;
				continue;
			}
			/* the screen is in the wrong orientation, 
			 * only the splash is rendered */
			if (resizing){
				/* display the splash from paint() */
				repaint(); 
				// lastFrameTime is not advanced while rotated. After the screen turns back, a
				// stall over 2000 ms triggers the hide/show cycle below.
				continue;
			}
			/* here goes everything else */
			if (!switching){
				long diff = currentTime - lastFrameTime;
				/* after a long stall, pause and resume the scenes */
				if (diff > 2000){
					// A gap over 2000 ms releases resources and calls hide() and show() on the top
					// scene.
					hideNotify();
					showNotify();
				}
			}
			/* update all the scenes */
			int size = scenes.size();
			// Every scene gets the elapsed milliseconds, always at least 40, not only the top one.
			for (int i = 0; i < size; i++) {
				((Screen) scenes.elementAt(i)).update(currentTime
						- lastFrameTime);
			}
			/* make sure the time is moving forward */
			if (currentTime > lastFrameTime){
				// lastFrameTime never moves backwards. If the clock does, the 40 ms check skips
				// frames until it catches up.
				lastFrameTime = currentTime;
			}
			
		
		}
	}
	
	public final void paint(Graphics g) {
		if (switching) return;
		
		screenHeight = g.getClipHeight(); 
		screenWidth = g.getClipWidth();
		// The base is 240x400, so a landscape clip counts as rotated. Square screens, or a 0x0
		// base, never count as rotated.
		if (((baseWidth < baseHeight && screenWidth > screenHeight)
				|| (baseWidth > baseHeight && screenWidth < screenHeight))) {
			
			resizing = true;
			/* screen orientation differs from the base one, 
			 * display the splash instead of the game */
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			// Image 0 is loaded on the first rotated paint and drawn on later ones. Anchor 3 is
			// HCENTER | VCENTER.
			if (ResourceLoader.images[0] == null) ResourceLoader.loadImage(0);
			else g.drawImage(ResourceLoader.images[0], screenWidth / 2, screenHeight / 2, 3);
			/* keep the dimensions in the base orientation */
			int tmp = screenHeight;
			// Swapped so the static size keeps the base orientation, e.g. a 400x240 clip is stored
			// as 240x400.
			screenHeight = screenWidth;
			screenWidth = tmp;
			return;
		}
		/* screen is in the base orientation, the game can be rendered */
		resizing = false;
		// The first scene is built on the first paint in base orientation, which is also when
		// run() starts updating.
		if (!started){
			started = true;
			Screen s = new LanguageSelectScene(this);
			KeyState.resetKeys();
			s.show();
			scenes.addElement(s);
		}
		/* draw the scenes */
		if (scenes.size() > 0) {
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(0xffffff);
			// Scenes draw in vector order, last on top, each starting with white colour and a
			// full-screen clip.
			g.setClip(0, 0, screenWidth, screenHeight);
			int size = scenes.size();
			for (int i = 0; i < size; i++) {
				((Screen) scenes.elementAt(i)).paint(g);
			}
		}
	}

	public final void keyPressed(int keyCode) {
		if (resizing) return;
		KeyState.pressKey(keyCode);
		if (scenes.size() > 0){
			scenes.lastElement();
		}
	}

	public final void keyReleased(int keyCode){
		if (resizing) return;
		if (scenes.size() > 0) scenes.lastElement();
		KeyState.releaseKey(keyCode);
	}
	
	public final void pointerPressed(int x, int y){
		if (resizing) return;
		pointerY = y;
		if (scenes.size() > 0) ((Screen) scenes.lastElement()).pointerPressed(x, y);
	}
	
	public final void pointerDragged(int x, int y){
		if (resizing) return;
		if (scenes.size() > 0) ((Screen) scenes.lastElement()).pointerReleased(x, y);
	}
	
	public final void pointerReleased(int x, int y){
		if (resizing) return;
		if (scenes.size() > 0) ((Screen) scenes.lastElement()).fire();
	}
	
	static {
		// Parses the base size as 240 by 400. If parsing fails, all sizes stay 0.
		try {
		String sc = "240x400";
			screenWidth = baseWidth = Integer.valueOf(sc.substring(0, sc
					.indexOf("x")));
			screenHeight = baseHeight = Integer.valueOf(sc.substring(sc
					.indexOf("x") + 1));
		} catch (Exception ex) {
		}
	}
}
