/*
 * Runs the game on a MIDP GameCanvas: its own thread updates each stacked screen at most every 40
 * ms, paint draws them bottom to top, and filtered key events go to GameHost and the top screen.
 * The first screen is made in the first paint whose display matches the design orientation. While
 * the orientation differs, paint shows a centred image on black and keys are ignored.
 */
package sk.minotra;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

import sk.minotra.core.GameHost;
import sk.minotra.screens.Screen;
import sk.minotra.engine.Engine;

// Main game canvas: game loop, screen stack and key handling
public final class MainCanvas extends GameCanvas implements Runnable {

	public static int screenWidth = 0;
	public static int screenHeight = 0;
	private static int defaultWidth = 0;
	private static int defaultHeight = 0;

	private static Thread thread; // game thread
	private Vector screens; // screen stack
	private long lastFrameTime; // last frame timestamp
	private boolean paused; // paused flag
	private boolean transitioning; // set while the screen has the wrong orientation
	private boolean started; // started flag
	public static Engine engine; // engine instance

	// FPS counter: frames per second, accumulated time, frame count, last update time
	private static int fps;
	private static long fpsElapsed;
	private static int frameCount;
	private static long lastUpdateTime;

	static {
		// Design resolution
		screenWidth = 0;
		screenHeight = 0;
		defaultWidth = 0;
		defaultHeight = 0;
		// The design size is parsed from this string: the text before "x" gives width 320 and the
		// text after it gives height 240. A parse failure leaves all four sizes at 0.
		String apiProp = "320x240";
		try {
			screenWidth = defaultWidth = Integer.valueOf(apiProp.substring(0, apiProp.indexOf("x"))).intValue();
			screenHeight = defaultHeight = Integer.valueOf(apiProp.substring(apiProp.indexOf("x") + 1)).intValue();
		} catch (Exception e) {
			// use defaults
		}
		fps = 0;
		fpsElapsed = 0;
		frameCount = 0;
		lastUpdateTime = 0;
	}

	public MainCanvas() {
		// Passing false keeps key events unsuppressed. The thread starts before the remaining
		// fields are set, and the loop only repaints until paint sets started.
		super(false);
		MainCanvas canvas = this;
		canvas.screens = new Vector();
		canvas.setFullScreenMode(true);
		thread = new Thread(canvas);
		thread.start();
		canvas.paused = false;
		canvas.started = false;
		canvas.lastFrameTime = 0L;
		GameHost.canvas = canvas;
		canvas.transitioning = false;
		canvas.engine = new Engine(2);
		canvas.engine.configure(Settings.primaryEngineOption, Settings.secondaryEngineOption, Settings.tertiaryEngineOption);
	}

	/**
	 * The paused flag makes repeated calls deliver pause only once. The top screen is paused
	 * only when the stack holds one.
	 */
	public final void hideNotify() {
		if (this.paused) {
			return;
		}
		this.paused = true;
		this.engine.pause();
		if (this.screens.size() > 0) {
			((Screen) this.screens.lastElement()).pause();
		}
	}

	/**
	 * Mirrors hideNotify: it acts only when paused, then resumes the top screen and requests a
	 * repaint.
	 */
	public final void showNotify() {
		if (!this.paused) {
			return;
		}
		this.paused = false;
		if (this.screens.size() > 0) {
			((Screen) this.screens.lastElement()).resume();
		}
		this.repaint();
	}

	public final boolean isPaused() {
		return this.paused;
	}

	public final void run() {
		// The loop ends once thread refers to another Thread, for example after a newer MainCanvas
		// is constructed.
		while (Thread.currentThread() == thread) {
			Thread.yield();
			long now;
			// Frames run at most once every 40 ms, and the loop spins with yield between them.
			if ((now = System.currentTimeMillis()) - this.lastFrameTime >= 40L) {
				// Counting starts only after the first normal update sets lastUpdateTime. Once the
				// summed time reaches 1000 ms, the frame count becomes fps and both counters
				// reset.
				if (lastUpdateTime != 0L) {
					fpsElapsed += now - lastUpdateTime;
					frameCount++;
					if (fpsElapsed >= 1000L) {
						fps = frameCount;
						frameCount = 0;
						fpsElapsed = 0L;
					}
				}
				if (!this.started) {
					this.repaint();
					this.lastFrameTime = now;
				} else if (this.transitioning) {
					this.repaint();
				} else {
					// A gap of more than 2000 ms since the last update is handled as an
					// interruption: the screens get a pause and resume cycle before updating.
					if (now - this.lastFrameTime > 2000L && this.lastFrameTime != 0L) {
						this.hideNotify();
						this.showNotify();
					}
					// Every stacked screen gets the elapsed milliseconds, not only the top one.
					for(int i = 0, n = this.screens.size(); i < n; ++i) {
						((Screen) this.screens.elementAt(i)).update(now - this.lastFrameTime);
					}
					this.lastFrameTime = System.currentTimeMillis();
					lastUpdateTime = this.lastFrameTime;
				}
			}
		}
	}

	public final void paint(Graphics graphics2D) {
		screenHeight = graphics2D.getClipHeight();
		screenWidth = graphics2D.getClipWidth();
		// This fires when the orientation differs from the design size; with 320x240 it fires for
		// a portrait clip such as 240x320.
		if ((defaultWidth < defaultHeight && screenWidth > screenHeight) || (defaultWidth > defaultHeight && screenWidth < screenHeight)) {
			this.transitioning = true;
			Graphics gfx = graphics2D;
			graphics2D.setClip(0, 0, screenWidth, screenHeight);
			gfx.setColor(0);
			gfx.fillRect(0, 0, screenWidth, screenHeight);
			// The first such paint only loads the image. Later repaints draw it, centred by anchor
			// 3 (HCENTER|VCENTER).
			if (ImageRes.images[0] == null) {
				ImageRes.load(0);
			} else {
				gfx.drawImage(ImageRes.images[0], screenWidth / 2, screenHeight / 2, 3);
			}
			// The swap leaves the statics in design orientation, so a 240x320 clip ends as
			// screenWidth 320 and screenHeight 240.
			int previousHeight = screenHeight;
			screenHeight = screenWidth;
			screenWidth = previousHeight;
			return;
		}
		this.transitioning = false;
		if (!this.started) {
			this.started = true;
			Screen screen = new Screen(this);
			MainCanvas mainCanvas = this;
			// GameHost is initialised before the first screen, and the screen is pushed only after
			// its own init.
			GameHost.init();
			screen.init();
			mainCanvas.screens.addElement(screen);
		}
		if (this.screens.size() > 0) {
			graphics2D.setColor(0);
			graphics2D.fillRect(0, 0, screenWidth, screenHeight);
			graphics2D.setColor(16777215);
			graphics2D.setClip(0, 0, screenWidth, screenHeight);
			// Screens paint bottom to top over a black fill, so the top screen draws last.
			for(int i = 0, n = this.screens.size(); i < n; ++i) {
				((Screen) this.screens.elementAt(i)).paint(graphics2D);
			}
		}
	}

	public final void keyPressed(int keyCode) {
		if (this.transitioning) {
			return;
		}
		// A fixed set of key codes is remapped, for example 102 becomes 52. A second set is
		// dropped before GameHost or any screen sees it.
		if (keyCode == 102) {
			keyCode = 52;
		} else if (keyCode == 104) {
			keyCode = 54;
		} else if (keyCode == 103) {
			keyCode = 53;
		} else if (keyCode == 116) {
			keyCode = 50;
		} else if (keyCode == 98) {
			keyCode = 56;
		} else if (keyCode == 117) {
			keyCode = 42;
		} else {
			if (
				keyCode == 112 ||
				keyCode == 114 ||
				keyCode == 97 ||
				keyCode == 106 ||
				keyCode == 118 ||
				keyCode == 100 ||
				keyCode == 108 ||
				keyCode == 107 ||
				keyCode == 109 ||
				keyCode == 121 ||
				keyCode == 110) {
				return;
			}
		}
		// GameHost sees the key before the top screen does.
		GameHost.keyPressed(keyCode);
		if (this.screens.size() > 0) {
			((Screen) this.screens.lastElement()).keyPressed(keyCode);
			return;
		}
	}

	public final void keyReleased(int keyCode) {
		if (this.transitioning) {
			return;
		}
		if (keyCode == 102) {
			keyCode = 52;
		} else if (keyCode == 104) {
			keyCode = 54;
		} else if (keyCode == 103) {
			keyCode = 53;
		} else if (keyCode == 116) {
			keyCode = 50;
		} else if (keyCode == 98) {
			keyCode = 56;
		} else if (keyCode == 117) {
			keyCode = 42;
		} else {
			if (
				keyCode == 112 ||
				keyCode == 114 ||
				keyCode == 97 ||
				keyCode == 106 ||
				keyCode == 118 ||
				keyCode == 100 ||
				keyCode == 108 ||
				keyCode == 107 ||
				keyCode == 109 ||
				keyCode == 121 ||
				keyCode == 110) {
				return;
			}
		}
		// The release goes to the top screen first and to GameHost last, the reverse of
		// keyPressed.
		MainCanvas mainCanvas = this;
		if (mainCanvas.screens.size() > 0) {
			((Screen) mainCanvas.screens.lastElement()).keyReleased(keyCode);
		}
		GameHost.keyReleased(keyCode);
	}
}
