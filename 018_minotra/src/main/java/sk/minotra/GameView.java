/*
 * Hosts the game on a full-screen canvas whose own thread ticks every screen about every 40 ms and
 * keeps repainting while it waits to start or while the device is held in the other orientation.
 * Screens sit in a vector. All of them are updated and painted in order, but only the last one
 * gets keys and pause/resume calls, and setScreen swaps that last one. The first screen is created
 * by the first paint in the starting orientation, so setScreen does nothing before then. Platform
 * key and global events are folded into keyPressed/keyReleased and hideNotify/showNotify, with
 * letter keys remapped to keypad characters.
 */
package sk.minotra;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

import net.rim.device.api.system.GlobalEventListener;
import net.rim.device.api.system.KeyListener;
import net.rim.device.api.ui.Keypad;
import net.rim.device.api.ui.UiApplication;

import sk.minotra.input.InputHelper;
import sk.minotra.screens.MainScreen;
import sk.minotra.screens.Screen;
import sk.minotra.sound.SoundManager;

public final class GameView extends GameCanvas implements Runnable, GlobalEventListener, KeyListener {

	/**
	 * Rewritten from the clip on every paint; while the orientation differs they hold swapped
	 * values.
	 */
	public static int screenWidth = 0;
	public static int screenHeight = 0;
	/**
	 * The run loop continues only while this field is its own thread, so constructing another
	 * GameView ends the earlier loop.
	 */
	private static Thread loopThread;
	public static SoundManager soundManager;
	private UiApplication uiApplication;
	private long lastElapsedTime;
	/**
	 * Set by paint when the orientation differs from the initial one; it blocks input and screen
	 * updates.
	 */
	private boolean transitioning;
	private boolean paused;
	private Vector screens = new Vector();	
	/**
	 * Fixed once by the static initializer and used only to detect a change of orientation.
	 */
	private static int initialWidth = 0;
	private static int initialHeight = 0;
	/**
	 * True while setScreen replaces the top screen; paint draws nothing and the stall check is
	 * skipped.
	 */
	private boolean switching;
	private boolean started;

	static {

		// Split around the 'x', so "320x240" gives width 320 and height 240; if parsing failed
		// both stay 0 and paint never sees an orientation change.
		String resolution = "320x240";
		try {
			screenWidth = initialWidth = Integer.valueOf(resolution.substring(0, resolution.indexOf("x")));
			screenHeight = initialHeight = Integer.valueOf(resolution.substring(resolution.indexOf("x") + 1));
		} catch (Exception e) {
		}
	}

	public GameView() {
		super(false);
		setFullScreenMode(true);
		// The loop only repaints until paint sets started, so starting it before the other fields
		// are set leaves it waiting for the first paint.
		loopThread = new Thread(this);
		loopThread.start();
		paused = false;
		switching = false;
		started = false;
		lastElapsedTime = 0;
		InputHelper.canvas = this;
		transitioning = false;
		// Static so screens can reach it; hideNotify stops it.
		soundManager = new SoundManager(2);
		soundManager.load(SoundIds.soundNames, SoundIds.soundTypes, SoundIds.soundParams);
		(uiApplication = UiApplication.getUiApplication()).addGlobalEventListener(this);
		uiApplication.addKeyListener(this);
	}

	public final void eventOccurred(long guid, int data0, int data1, Object object0, Object object1) {
		// Only events with this id are handled; data0 of 1 hides, 2 shows, any other value is
		// ignored.
		if (guid == 5961289116197897667L)
			if (data0 == 1) {
				hideNotify();
				return;
			} else if (data0 == 2) {
				showNotify();
				return;
			}
		return;
	}

	public final boolean keyDown(int keyCode, int time) {
		boolean isConsumed_ = false;
		// Fire and escape are forwarded as fixed codes and reported consumed; every other key
		// returns false and is left to the platform.
		if (InputHelper.isFireKey(Keypad.key(keyCode))) {
			keyPressed(4098);
			isConsumed_ = true;
		} else if (Keypad.key(keyCode) == Keypad.KEY_ESCAPE) {
			keyPressed(27);
			isConsumed_ = true;
		}
		return isConsumed_;
	}

	public final boolean keyUp(int keyCode, int time) {
		boolean isConsumed_ = false;
		// Mirrors keyDown so each forwarded press gets a matching release.
		if (InputHelper.isFireKey(Keypad.key(keyCode))) {
			keyReleased(4098);
			isConsumed_ = true;
		} else if (Keypad.key(keyCode) == Keypad.KEY_ESCAPE) {
			keyReleased(27);
			isConsumed_ = true;
		}
		return isConsumed_;
	}

	public final boolean keyChar(char arg0, int arg1, int arg2) {
		return false;
	}

	public final boolean keyRepeat(int arg0, int arg1) {
		return false;
	}

	public final boolean keyStatus(int arg0, int arg1) {
		return false;
	}

	public final void setScreen(Screen screen) {
		// At least one screen must exist, which only happens after the first paint has created
		// MainScreen; earlier calls and null are ignored.
		if ((screen == null) || (screens.size() == 0))
			return;

		InputHelper.reset();
		switching = true;
		// Locked on the vector so the update pass never sees the stack between the old top's exit
		// and the new screen's enter.
		synchronized (screens) {
			((Screen)screens.lastElement()).exit();
			screens.removeElement(screens.lastElement());
			System.gc();
			screen.enter();
			screens.addElement(screen);
		}
		// Restarting the clock keeps the switch time out of the next update's elapsed value and
		// out of the 2000 ms stall test.
		lastElapsedTime = System.currentTimeMillis();
		switching = false;
		return;
	}

	public final void hideNotify() {

		// The paused flag makes repeated hide calls stop sound and pause the top screen once;
		// showNotify resumes only after a hide.
		if (paused)
			return;

		paused = true;
		soundManager.stop();
		if (screens.size() > 0)
			((Screen)screens.lastElement()).pause();
	}

	public final void showNotify() {
		
		if (!paused)
			return;

		paused = false;
		if (screens.size() > 0)
			((Screen)screens.lastElement()).resume();
		repaint();
	}

	public final boolean isPaused() {
		return paused;
	}

	public final void run() {
		long currentTime = 0;
		lastElapsedTime = System.currentTimeMillis();
		while (Thread.currentThread() == loopThread) {
			Thread.yield();
			// A tick runs once at least 40 ms have passed and hands the full gap to update, so a
			// 55 ms gap passes 55.
			if ((currentTime = System.currentTimeMillis()) - lastElapsedTime >= 40L) {
				if (!started) {
					repaint();
					lastElapsedTime = currentTime;
					continue;
				}
				// The clock is not advanced here, so every pass repaints, and when the orientation
				// returns the whole rotation time counts toward the stall test and the first
				// update.
				if (transitioning) {
					repaint();
					continue;
				}
				// A long stall is treated like the application having been hidden and shown again
				if (!switching && !paused && (currentTime - lastElapsedTime > 2000)) {
					hideNotify();
					showNotify();
				}
				synchronized (screens) {
					int actorCount = screens.size();
					for (int actorIndex = 0; actorIndex < actorCount; actorIndex++) {
						((Screen)screens.elementAt(actorIndex)).update(currentTime - lastElapsedTime);
					}
				}
				// Only moves forward, so the next elapsed value is never negative.
				if (currentTime > lastElapsedTime)
					lastElapsedTime = currentTime;
			}
		}
	}

	public final void paint(Graphics g) {
		if (switching)
			return;
		int storedWidth = 0;
		screenHeight = g.getClipHeight();
		screenWidth = g.getClipWidth();
		// Orientation differs from the initial one: only the centred hint image is drawn
		if (((initialWidth < initialHeight) && (screenWidth > screenHeight))	|| ((initialWidth > initialHeight) && (screenWidth < screenHeight))) {
			transitioning = true;
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			// Image 0 is loaded on first need, so that frame is black only and later repaints draw
			// it centred.
			if (ImageCache.images[0] == null)
				ImageCache.load(0);
			else
				g.drawImage(ImageCache.images[0], screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);

			// Swapping restores the initial orientation's numbers: starting at 320x240, a rotated
			// clip of 240x320 leaves width 320 and height 240.
			storedWidth = screenWidth;
			screenWidth = screenHeight;
			screenHeight = storedWidth;
			return;
		} else {
			transitioning = false;
			if (!started) {
				started = true;
				Screen firstScreen = new MainScreen(this);
				InputHelper.reset();
				firstScreen.enter();
				screens.addElement(firstScreen);
			}
			// Screens paint on a black background with white set, in vector order, so the last one
			// ends up on top.
			if (screens.size() > 0) {
				g.setColor(0);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.setColor(0xFFFFFF);
				g.setClip(0, 0, screenWidth, screenHeight);
				int actorCount = screens.size();
				for (int actorIndex = 0; actorIndex < actorCount; actorIndex++) {
					((Screen)screens.elementAt(actorIndex)).paint(g);
				}

			}
			return;
		}
	}

	public final void keyPressed(int keyCode) {
		if (transitioning)
			return;
		// QWERTY letters are mapped to the phone keypad keys
		switch (keyCode) {
			// Each letter, in either case, and its own key all become that keypad character, so
			// 's', 'S' and '4' all give '4'; every other code passes through unchanged.
			default:
				if ((keyCode != 119) && (keyCode != '1') && (keyCode != 'W')) {
					if ((keyCode != 'e') && (keyCode != '2') && (keyCode != 'E')) {
						if ((keyCode != 'r') && (keyCode != '3') && (keyCode != 'R')) {
							if ((keyCode != 's') && (keyCode != '4') && (keyCode != 'S')) {
								if ((keyCode != 'd') && (keyCode != '5') && (keyCode != 'D')) {
									if ((keyCode != 'f') && (keyCode != '6') && (keyCode != 'F')) {
										if ((keyCode != 'z') && (keyCode != '7') && (keyCode != 'Z')) {
											if ((keyCode != 'x') && (keyCode != '8') && (keyCode != 'X')) {
												if ((keyCode != 'c') && (keyCode != '9') && (keyCode != 'C')) {
													if ((keyCode != 'a') && (keyCode != '*') && (keyCode != 'A')) {
														if ((keyCode != 'q') && (keyCode != '#') && (keyCode != 'Q')) {
															break;
														}
														keyCode = '#';
														break;
													}
													keyCode = '*';
													break;
												}
												keyCode = '9';
												break;
											}
											keyCode = '8';
											break;
										}
										keyCode = '7';
										break;
									}
									keyCode = '6';
									break;
								}
								keyCode = '5';
								break;
							}
							keyCode = '4';
							break;
						}
						keyCode = '3';
						break;
					}
					keyCode = '2';
					break;
				}
				keyCode = '1';
				break;
		}
		// The helper is updated before the screen here, while keyReleased tells the screen first
		// and the helper after.
		InputHelper.keyPressed(keyCode);
		if (screens.size() > 0) {
			((Screen)screens.lastElement()).keyPressed(keyCode);
		}
	}

	public final void keyReleased(int keyCode) {
		
		// Releases during a rotation are dropped like presses, so a key released then stays down
		// in the helper.
		if (transitioning)
			return;
		
		// QWERTY letters are mapped to the phone keypad keys
		switch (keyCode) {
		
			default:
				if ((keyCode != 119) && (keyCode != '1') && (keyCode != 'W')) {
					if ((keyCode != 'e') && (keyCode != '2') && (keyCode != 'E')) {
						if ((keyCode != 'r') && (keyCode != '3') && (keyCode != 'R')) {
							if ((keyCode != 's') && (keyCode != '4') && (keyCode != 'S')) {
								if ((keyCode != 'd') && (keyCode != '5') && (keyCode != 'D')) {
									if ((keyCode != 'f') && (keyCode != '6') && (keyCode != 'F')) {
										if ((keyCode != 'z') && (keyCode != '7') && (keyCode != 'Z')) {
											if ((keyCode != 'x') && (keyCode != '8') && (keyCode != 'X')) {
												if ((keyCode != 'c') && (keyCode != '9') && (keyCode != 'C')) {
													if ((keyCode != 'a') && (keyCode != '*') && (keyCode != 'A')) {
														if ((keyCode != 'q') && (keyCode != '#') && (keyCode != 'Q'))
														 break;		 
														 keyCode = '#';
														 break;
													}
													keyCode = '*';
													break;
												}
												keyCode = '9';
												break;
											}
											keyCode = '8';
											break;
										}
										keyCode = '7';
										break;
									}
									keyCode = '6';
									break;
								}
								keyCode = '5';
								break;
							}
							keyCode = '4';
							break;
						}
						keyCode = '3';
						break;
					}
					keyCode = '2';
					break;
				}
				keyCode = '1';
				break;
		}
		if (screens.size() > 0) {
			((Screen)screens.lastElement()).keyReleased(keyCode);
		}
		InputHelper.keyReleased(keyCode);
	}

	public final void pointerPressed(int x, int y) {
		if (transitioning)
			return;
		if (screens.size() > 0) {
			screens.lastElement();
		}
	}

	public final void pointerDragged(int x, int y) {
		if (transitioning)
			return;
		if (screens.size() > 0) {
			screens.lastElement();
		}
	}

	public final void pointerReleased(int x, int y) {
		if (transitioning)
			return;
		if (screens.size() > 0) {
			screens.lastElement();
		}
	}
}
