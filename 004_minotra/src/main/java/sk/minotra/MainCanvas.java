/*
 * Drives the game as a full-screen canvas. A background thread started in the constructor ticks
 * about every 40 ms and updates every screen on a stack. paint draws those screens from bottom to
 * top, and only the top screen receives key input. The first paint in the expected orientation
 * loads resources and pushes the intro screen, and replaceScreen swaps the top screen after that.
 * Focus events are routed to hideNotify and showNotify, which stop the engine and hide or show the
 * active screen. While the clip shows an orientation other than the initial one, paint draws only
 * a rotation image and input is ignored.
 */
package sk.minotra;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

import net.rim.device.api.system.GlobalEventListener;
import net.rim.device.api.system.KeyListener;
import net.rim.device.api.ui.Keypad;
import net.rim.device.api.ui.UiApplication;

import sk.minotra.input.Keys;
import sk.minotra.menu.IntroScreen;
import sk.minotra.menu.Screen;
import sk.minotra.engine.SceneManager;

public final class MainCanvas extends GameCanvas implements Runnable, GlobalEventListener, KeyListener {
	
	/**
	 * Public static drawing size, overwritten from the graphics clip on each paint and swapped
	 * back while a rotation is pending.
	 */
	public static int screenWidth = 0;
	public static int screenHeight = 0;
	/**
	 * Size parsed at class load; paint compares each clip against it to detect an orientation
	 * change.
	 */
	private static int initialWidth = 0;
	private static int initialHeight = 0;

	static {
		// The part before 'x' becomes the width (320) and the part after it becomes the height
		// (240). A parse failure leaves the remaining sizes at 0, and with both initial sizes at 0
		// neither orientation test in paint can match.
		String rect = "320x240";
		try {
			screenWidth = initialWidth = Integer.valueOf(rect.substring(0, rect.indexOf("x"))).intValue();
			screenHeight = initialHeight = Integer.valueOf(rect.substring(rect.indexOf("x") + 1)).intValue();			
		} catch (Exception ex) {}
	}

  /**
   * The run loop continues only while this static field is its own thread, so constructing another
   * canvas replaces it and ends the earlier loop.
   */
  private static Thread gameThread = null;
	
	/**
	 * Screens in draw order: element 0 is painted first, and the last element is the active one
	 * that gets key input and is swapped by replaceScreen.
	 */
	private Vector screenStack = new Vector();
	
  /**
   * run passes the time since this value to each update, and replaceScreen resets it so the new
   * screen starts with a small delta.
   */
  private long lastFrameTime = 0;

  private boolean paused = false;
  private boolean rotationPending = false;
  /**
   * painting and switching form a hand-off: paint returns at once while switching is set, and
   * replaceScreen spins while painting is set.
   */
  private boolean painting = false;
  private boolean switching = false;
  /**
   * Set by the first paint outside rotation mode; until then run only requests repaints.
   */
  private boolean started = false;
	
  public static SceneManager engine = null;
	
  private UiApplication uiApp = null;

  
	public MainCanvas() {
		super(false);
		super.setFullScreenMode(true);

    gameThread = new Thread(this);
		gameThread.start();
		
		paused = painting = switching = started = false;
		
		lastFrameTime = 0;

    // Keys keeps a static reference to this canvas.
    Keys.canvas = this;

    rotationPending = false;
    engine = new SceneManager(2);
		engine.init(EngineSetup.entries, EngineSetup.types, EngineSetup.settings);
		
		uiApp = UiApplication.getUiApplication();
		// Global events reach eventOccurred, and raw device keys reach keyDown and keyUp, which
		// turn them into canvas key codes.
		uiApp.addGlobalEventListener(this);
		uiApp.addKeyListener(this);
	}

  
  /** Handles application focus events */
  public final void eventOccurred(long guid, int data0, int data1, Object object0, Object object1) {
    // Only this event id is handled: data0 of 1 hides, 2 shows, and any other value is ignored.
    if (guid == 5961289116197897667L) {
      if (data0 == 1) {
        hideNotify();
      } else if (data0 == 2) {
        showNotify();
      }
    }
  }

  
  /** Key input */
  public final boolean keyChar(char key, int status, int time) {
    // Returning false leaves the character event unconsumed.
    return false;
  }
  public final boolean keyDown(int keyCode, int time) {
    // The select key is forwarded as keyPressed(4098) and key 27 as itself, and both return true
    // to consume the event. Any other key returns false.
    if (Keys.isSelectKey(Keypad.key(keyCode))) {
      keyPressed(4098);
      return true;
    } else if (Keypad.key(keyCode) == 27) {
      keyPressed(27);
      return true;
    }
    return false;
  }
  public final boolean keyRepeat(int keyCode, int time) {
    return false;
  }
  public final boolean keyStatus(int keyCode, int time) {
    return false;
  }
  public final boolean keyUp(int keyCode, int time) {
    // Uses the same tests as keyDown, so a press consumed there is matched by keyReleased with the
    // same code.
    if (Keys.isSelectKey(Keypad.key(keyCode))) {
      keyReleased(4098);
      return true;
    } else if (Keypad.key(keyCode) == 27) {
      keyReleased(27);
      return true;
    }
    return false;
  }
  
  
  /**
   * Calls onRemove on the active screen and removes it, then
   * calls onAdd on the given screen, which is then set as active.
   */
	public final void replaceScreen(Screen screen) {
		// With an empty stack this does nothing, so it only works after the first paint has pushed
		// the intro screen.
		if (screen == null || screenStack.size() == 0) return;
		
    Keys.reset();		
    // switching is set before the stack changes, so paint returns early instead of drawing a
    // half-swapped stack. The loop then waits for any paint in progress to clear painting.
    switching = true;
		while (painting) System.out.println("wait");
		
		((Screen)screenStack.lastElement()).onRemove();
		screenStack.removeElement(screenStack.lastElement());
    // The old screen is removed and a collection is requested before the new screen's onAdd runs.
    System.gc();
		
		screen.onAdd();
		screenStack.addElement(screen);	

		// Resetting the frame time keeps run's 2000 ms stall check from firing because of the time
		// spent in onRemove and onAdd.
		lastFrameTime = System.currentTimeMillis();
		
		switching = false;
	}
	
  
	/**
	 * Stops the engine and hides the active screen.
	 */
	public final void hideNotify() {
		// The paused flag makes repeated hide/show calls no-ops. lastElement() throws on an empty
		// Vector, so the active screen is hidden only once the first paint has pushed one.
		if (paused) return;
		paused = true;
		
		engine.stop();
		
		if (screenStack.size() > 0) ((Screen)screenStack.lastElement()).onHide(); // Hide current screen
	}
	
	
	/**
	 * Shows the active screen again.
	 */
	public final void showNotify() {
		if (!paused) return;
    paused = false;

    if (screenStack.size() > 0) ((Screen)screenStack.lastElement()).onShow(); // Show current screen

    // Requests a repaint at once instead of waiting for the next loop tick.
    repaint();
	}


	public final boolean isPaused() {
		return paused;
	}

	
	public final void run() {
		long currentTime = 0;
		
		lastFrameTime = System.currentTimeMillis();		
		while (Thread.currentThread() == gameThread) {
			Thread.yield();
			
			/** Run a frame every 40 milliseconds */
			if ((currentTime = System.currentTimeMillis()) - lastFrameTime >= 40) {
				// Before the first real paint, run requests a repaint once per 40 ms and advances
				// lastFrameTime so no delta builds up.
				if (!started) {
					repaint();
					lastFrameTime = currentTime;
					continue;
				}
				
				// lastFrameTime is not advanced here, so a repaint is requested on every pass. If
				// the rotation lasts over 2000 ms, the stall check below then hides and shows the
				// active screen.
				if (rotationPending) {
					repaint();
					continue;
				}
				
				// After a long stall, hide and show the active screen again
				if (!switching && !paused && (currentTime - lastFrameTime) > 2000) {
					hideNotify();
					showNotify();
				}				
				
				try {
					Thread.sleep(5);
				} catch (Exception e) {}
				
				// Update all screens, from a copy taken under the stack's lock, as a key's
				// replaceScreen may change the stack meanwhile.
				Object[] screens;
				synchronized (screenStack) {
					screens = new Object[screenStack.size()];
					screenStack.copyInto(screens);
				}
				// Every screen gets the same delta; for example, a tick at 1045 after a frame at
				// 1000 passes 45.
				for (int i = 0; i < screens.length; i++) {
					((Screen)screens[i]).update(currentTime - lastFrameTime);
				}
				
				// Update current time
				if (currentTime > lastFrameTime)
					lastFrameTime = currentTime;
			}
		}
	}


	public final void paint(Graphics g) {
		// Nothing is drawn while replaceScreen is changing the stack.
		if (switching) return;

    screenHeight = g.getClipHeight();
    screenWidth = g.getClipWidth();

		// Orientation differs from the initial one: show the rotation image only
		if ((initialWidth < initialHeight && screenWidth > screenHeight) || (initialWidth > initialHeight && screenWidth < screenHeight)) {
      // Example: an initial 320x240 with a 240x320 clip meets the second test, so only the
      // rotation image is drawn.
      rotationPending = true;
      g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0x00000000);
      g.fillRect(0, 0, screenWidth, screenHeight);
      // The first such paint only loads the image and leaves the frame black; the image is drawn
      // from the next paint on.
      if (Resources.images[0] == null) {
        Resources.loadImage(0);
      } else {
        g.drawImage(Resources.images[0], screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
      }
      // Swapping keeps the static sizes that others read in the initial orientation while the
      // rotation image is shown.
      int buffer = screenHeight;
      screenHeight = screenWidth;
      screenWidth = buffer;
			return;
		}

    rotationPending = false;

    if (!started) {
			// Runs once, on the first paint in the right orientation: resources are sized from
			// that clip height and the intro screen is pushed.
			Resources.init(screenHeight);
			started = true;

			Screen screen = new IntroScreen(this);
			
			Keys.reset();
			
			screen.onAdd();
			screenStack.addElement(screen);
		}
		
    if (screenStack.size() > 0) {
      // painting stays set across the draw so that replaceScreen waits. Screens paint over a black
      // fill, with white as the starting colour.
      painting = true;
	    g.setColor(0x00000000);
      g.fillRect(0, 0, screenWidth, screenHeight);
	    g.setColor(0x00FFFFFF);
	    g.setClip(0, 0, screenWidth, screenHeight);
    
	    Screen screen = null;
	    for (int i = 0, size = screenStack.size(); i < size; i++) {
	      screen = ((Screen)screenStack.elementAt(i));
	      screen.paint(g);
	    }
      painting = false;
    }
	}

	
	public final void keyPressed(int keyCode) {
    // Input is ignored while the rotation image is shown.
    if (rotationPending) return;
		
			// Letters are remapped to keypad codes: s, f, d, e and x become 4, 6, 5, 2 and 8,
			// while a and * become star. The listed characters and code 8 are dropped before Keys
			// or the screen see them.
			if ((keyCode == 's')) {
				keyCode = KEY_NUM4;
			} else if ((keyCode == 'f')) {
				keyCode = KEY_NUM6;
			} else if ((keyCode == 'd')) {
				keyCode = KEY_NUM5;
			} else if ((keyCode == 'e')) {
				keyCode = KEY_NUM2;
			} else if ((keyCode == 'x')) {
				keyCode = KEY_NUM8;
			} else if ((keyCode == 'a') || (keyCode == '*')) {
				keyCode = KEY_STAR;
      } else if ((keyCode == ' ') || (keyCode == 'j') || (keyCode == 'u') || (keyCode == 'k') || (keyCode == 'h') || (keyCode == 'n') || (keyCode == 'l') 
          || (keyCode == 'g') || (keyCode == 'c') || (keyCode == 'r') || (keyCode == 8)) {
        return;
			}
		// Keys records the press before the active screen's handler runs.
		Keys.press(keyCode);
		
		if (screenStack.size() > 0) {
			((Screen)screenStack.lastElement()).keyPressed(keyCode);
		}
	}

	
	public final void keyReleased(int keyCode) {
    if (rotationPending) return;
		
			if ((keyCode == 's')) {
				keyCode = KEY_NUM4;
			} else if ((keyCode == 'f')) {
				keyCode = KEY_NUM6;
			} else if ((keyCode == 'd')) {
				keyCode = KEY_NUM5;
			} else if ((keyCode == 'e')) {
				keyCode = KEY_NUM2;
			} else if ((keyCode == 'x')) {
				keyCode = KEY_NUM8;
			} else if ((keyCode == 'a') || (keyCode == '*')) {
				keyCode = KEY_STAR;
      } else if ((keyCode == ' ') || (keyCode == 'j') || (keyCode == 'u') || (keyCode == 'k') || (keyCode == 'h') || (keyCode == 'n') || (keyCode == 'l') 
          || (keyCode == 'g') || (keyCode == 'c') || (keyCode == 'r') || (keyCode == 8)) {
        return;
			}
		
		// The order is reversed from keyPressed: the screen's keyReleased, which takes no code,
		// runs before Keys.release.
		if (screenStack.size() > 0) {
			((Screen)screenStack.lastElement()).keyReleased();
		}
		
		Keys.release(keyCode);
	}

	
	public final void pointerPressed(int x, int y) {
    if (rotationPending) return;
		if (screenStack.size() > 0) {
			screenStack.lastElement();
		}
	}

	
	public final void pointerDragged(int x, int y) {
    if (rotationPending) return;
		if (screenStack.size() > 0) {
			screenStack.lastElement();
		}
	}
	

	public final void pointerReleased(int x, int y) {
    if (rotationPending) return;
		if (screenStack.size() > 0) {
			screenStack.lastElement();
		}
	}
	
}
