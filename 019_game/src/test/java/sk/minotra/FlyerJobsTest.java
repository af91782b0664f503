package sk.minotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import sk.minotra.game.GameScene;
import sk.minotra.util.KeyInput;
import sk.minotra.util.Rect;

/**
 * The jobs of the fly-through-the-gaps game, driven through GameCanvas's keys in the headless
 * emulator. The canvas's own loop is stopped, so each test steps the scene (update, then paint)
 * itself, 40 ms at a time. Each test starts a new GameScene, as the canvas does. The quit test ends
 * the MIDlet and runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FlyerJobsTest {
	static final int FIRE = 53, UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	static GameCanvas canvas;
	static GameScene scene;
	static Graphics g;
	/**
	 * MicroEmulator's event dispatcher drops its pending paint under this lock, not under the one
	 * its put holds, so a repaint from the test thread could meet a half-dropped paint. Stepping
	 * holds it too.
	 */
	static Object repaintLock;

	@BeforeClass
	public static void startMidlet() throws Exception {
		org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
				"--resizableDevice", "240", "320", "sk.minotra.MidletHolder", "--propertiesjad",
				"src/main/resources/game.jad" });
		for (int i = 0; i < 100 && canvas == null; i++) {
			Thread.sleep(50);
			if (org.microemu.MIDletBridge.getMIDletAccess() != null) {
				canvas = (GameCanvas) org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
			}
		}
		g = Image.createImage(240, 320).getGraphics();
		Field dispatcher = javax.microedition.lcdui.Display.class.getDeclaredField("eventDispatcher");
		Field lock = org.microemu.device.ui.EventDispatcher.class.getDeclaredField("serviceRepaintsLock");
		dispatcher.setAccessible(true);
		lock.setAccessible(true);
		repaintLock = lock.get(dispatcher.get(javax.microedition.lcdui.Display.getDisplay(MidletHolder.instance)));
		stopLoop();
	}

	/** A thread other than the loop's own ends GameCanvas.run. */
	static void stopLoop() throws Exception {
		set(null, GameCanvas.class, "gameThread", new Thread());
		Thread.sleep(100);
	}

	/** A new GameScene on the canvas, reset as the canvas resets it. */
	static void fresh() throws Exception {
		scene = new GameScene(canvas);
		KeyInput.reset();
		scene.reset();
		set(canvas, GameCanvas.class, "scene", scene);
	}

	static void step(int n) {
		for (int i = 0; i < n; i++) {
			synchronized (repaintLock) {
				scene.update(40);
				canvas.paint(g);
			}
		}
	}

	static void key(int key) {
		synchronized (repaintLock) {
			canvas.keyPressed(key);
		}
		step(1);
		synchronized (repaintLock) {
			canvas.keyReleased(key);
		}
		step(1);
	}

	static int state() throws Exception {
		return intOf("scene") * 10 + intOf("subState");
	}

	/** Steps until the scene is in scene/subState (as scene * 10 + subState). */
	static void until(int sceneAndSub) throws Exception {
		for (int i = 0; i < 500 && state() != sceneAndSub; i++) {
			step(1);
		}
		assertEquals(sceneAndSub, state());
	}

	static int intOf(String field) throws Exception {
		return ((Integer) get(scene, field)).intValue();
	}

	static Object get(Object owner, String field) throws Exception {
		Field f = owner.getClass().getDeclaredField(field);
		f.setAccessible(true);
		return f.get(owner);
	}

	static void set(Object owner, Class type, String field, Object value) throws Exception {
		Field f = type.getDeclaredField(field);
		f.setAccessible(true);
		f.set(owner, value);
	}

	static String text(int id) {
		return Resources.texts[0].get(id);
	}

	/** A new scene, the logo cut short, English and sound on: the main menu. */
	static void toMenu() throws Exception {
		fresh();
		until(2);
		key(FIRE);
		until(3);
		key(FIRE);
		until(4);
		key(SOFT_LEFT);
		until(10);
	}

	/** From the main menu through the character select into a run, once the countdown is over. */
	static void toRun() throws Exception {
		toMenu();
		key(FIRE); // Play is selected when the menu opens
		until(14);
		key(FIRE);
		until(20);
		until(21);
	}

	/**
	 * n updates of level flight, no gravity and no speed, with all five gaps lined up with the car
	 * before each one, so that every obstacle that passes gives a point.
	 */
	static void flyLevel(int n) throws Exception {
		Rect player = (Rect) get(scene, "player");
		int[] obstacleY = (int[]) get(scene, "obstacleY");
		set(scene, GameScene.class, "accel", Integer.valueOf(0));
		set(scene, GameScene.class, "velocityY", Integer.valueOf(0));
		for (int i = 0; i < n; i++) {
			for (int j = 0; j < 5; j++) {
				obstacleY[j] = player.centerY();
			}
			step(1);
		}
	}

	/** Updates until the first obstacle has passed the car, then until more obstacles have. */
	static int passes(int more) throws Exception {
		Rect player = (Rect) get(scene, "player");
		int first = (((int[]) get(scene, "obstacleX"))[0] - player.right()) / intOf("scrollSpeed") + 10;
		return first + more * intOf("obstacleSpacing") / intOf("scrollSpeed");
	}

	@Test
	public void j01_chooseLanguage() throws Exception {
		fresh();
		until(2);
		key(FIRE); // cuts the logo short
		until(3);
		key(RIGHT);
		key(DOWN);
		assertEquals(3, intOf("languageIndex"));
		key(LEFT);
		key(UP);
		assertEquals(0, intOf("languageIndex"));
		key(UP); // the grid does not wrap: the cursor stays on the first language
		key(LEFT);
		assertEquals(0, intOf("languageIndex"));
		key(RIGHT); // de
		key(FIRE);
		until(4);
		assertEquals("de", Resources.language);
		assertEquals("Ton einschalten?", get(scene, "headerText"));
		key(SOFT_LEFT);
		until(10);
		assertEquals("Spielen", ((String[]) get(scene, "menuItems"))[0]);
	}

	@Test
	public void j02_soundPrompt() throws Exception {
		fresh();
		until(2);
		key(FIRE);
		until(3);
		key(FIRE);
		until(4);
		key(SOFT_RIGHT);
		until(10);
		assertFalse(Settings.soundOn);
		assertFalse(GameCanvas.sound.isEnabled());
		toMenu(); // left soft key: sound on
		assertTrue(Settings.soundOn);
		assertTrue(GameCanvas.sound.isEnabled());
		assertEquals("en", Resources.language);
	}

	@Test
	public void j03_menuHelpScrolls() throws Exception {
		toMenu();
		key(DOWN);
		key(FIRE);
		until(11);
		assertEquals(text(8), get(scene, "headerText"));
		assertTrue(intOf("scrollMax") > 0);
		key(DOWN);
		int down = intOf("scrollPos");
		assertTrue(down > 0);
		key(UP);
		assertTrue(intOf("scrollPos") < down);
		for (int i = 0; i < 100; i++) {
			key(DOWN);
		}
		assertEquals(intOf("scrollMax"), intOf("scrollPos"));
		key(SOFT_RIGHT);
		until(10);
	}

	@Test
	public void j04_menuSoundToggle() throws Exception {
		toMenu();
		key(DOWN);
		key(DOWN);
		key(FIRE);
		assertFalse(Settings.soundOn);
		assertFalse(GameCanvas.sound.isEnabled());
		Settings.soundOn = true;
		Settings.load();
		assertFalse(Settings.soundOn); // saved
		key(FIRE);
		assertTrue(Settings.soundOn);
		assertEquals(10, state());
	}

	@Test
	public void j05_menuAbout() throws Exception {
		toMenu();
		key(UP); // wraps to the last item
		assertEquals(3, intOf("selected"));
		key(FIRE);
		until(12);
		String[] hints = (String[]) get(scene, "menuHints");
		assertEquals("FLY THROUGH THE GAPS", hints[0]);
		assertEquals(text(17) + " 1.0.0", hints[1]);
		key(FIRE); // only the right soft key goes back
		assertEquals(12, state());
		key(SOFT_RIGHT);
		until(10);
	}

	@Test
	public void j06_chooseCharacter() throws Exception {
		toMenu();
		key(FIRE);
		until(14);
		key(DOWN);
		key(RIGHT);
		key(DOWN);
		key(DOWN); // the last row already
		assertEquals(5, intOf("lane"));
		key(SOFT_LEFT);
		until(20);
		Rect player = (Rect) get(scene, "player");
		assertEquals(Resources.sprites[7].getHeight(), player.height);
		until(21);
	}

	@Test
	public void j07_jumpAndScore() throws Exception {
		toRun();
		Rect player = (Rect) get(scene, "player");
		int y = player.y;
		key(FIRE);
		assertTrue(player.y < y);
		int first = passes(0), third = passes(2);
		flyLevel(first);
		assertEquals(1, intOf("score"));
		flyLevel(third - first);
		assertEquals(3, intOf("score"));
		assertEquals(21, state());
	}

	@Test
	public void j08_hitEndsRunResults() throws Exception {
		Settings.bestScore = 0;
		Settings.bestRank = 0;
		toRun();
		flyLevel(passes(11));
		assertEquals(12, intOf("score"));
		int[] obstacleY = (int[]) get(scene, "obstacleY");
		int[] obstacleX = (int[]) get(scene, "obstacleX");
		Rect player = (Rect) get(scene, "player");
		for (int i = 0; i < 5; i++) {
			obstacleY[i] = player.y - 200; // the lower post stands in the way
		}
		for (int i = 0; i < 100 && !((Boolean) get(scene, "gameOver")).booleanValue(); i++) {
			step(1);
		}
		int left = obstacleX[0];
		step(1);
		assertEquals(left, obstacleX[0]); // the world stops
		set(scene, GameScene.class, "accel", Integer.valueOf(20));
		until(22); // the car falls to the ground
		key(FIRE); // ignored until the footer shows
		assertEquals(22, state());
		for (int i = 0; i < 200 && intOf("endStage") <= 2; i++) {
			step(1);
		}
		assertEquals(12, intOf("displayedScore"));
		assertEquals(12, intOf("bestScore"));
		assertEquals(12, Settings.bestScore);
		assertEquals(1, Settings.bestRank);
		assertEquals(1, intOf("badgeIndex"));
		assertEquals(text(21), get(scene, "headerText"));
		key(FIRE); // retry
		until(20);
		assertEquals(0, intOf("score"));
	}

	@Test
	public void j09_resultsToCharacterSelect() throws Exception {
		toRun();
		set(scene, GameScene.class, "velocityY", Integer.valueOf(0));
		until(22); // no jump: the car falls to the ground
		for (int i = 0; i < 200 && intOf("endStage") <= 2; i++) {
			step(1);
		}
		key(SOFT_RIGHT);
		until(14);
	}

	@Test
	public void j10_inGameMenu() throws Exception {
		toRun();
		key(SOFT_RIGHT);
		until(23);
		assertEquals(text(9) + " " + text(15), ((String[]) get(scene, "menuItems"))[0] + " "
				+ ((String[]) get(scene, "menuHints"))[0]);
		key(FIRE); // sound off
		assertFalse(Settings.soundOn);
		key(FIRE);
		assertTrue(Settings.soundOn);
		key(DOWN);
		key(FIRE);
		until(24); // help
		key(SOFT_RIGHT);
		until(23);
		key(SOFT_RIGHT); // back to the run, through the countdown
		until(20);
		key(SOFT_RIGHT);
		until(23);
		key(UP);
		key(FIRE);
		until(25);
		assertEquals(text(14), get(scene, "headerText"));
		key(SOFT_RIGHT); // no
		until(23);
		key(FIRE);
		until(25);
		key(SOFT_LEFT); // yes
		until(10);
	}

	@Test
	public void j11_systemPause() throws Exception {
		toRun();
		// as the emulator pauses and resumes the MIDlet when its window is iconified and restored
		org.microemu.MIDletBridge.getMIDletAccess().pauseApp();
		assertTrue(canvas.isSuspended());
		assertEquals(23, state()); // the run is parked in the game menu
		Rect player = (Rect) get(scene, "player");
		int y = player.y;
		step(20);
		assertEquals(y, player.y);
		org.microemu.MIDletBridge.getMIDletAccess().startApp();
		Thread.sleep(300);
		assertFalse(canvas.isSuspended());
		assertTrue(((Boolean) get(scene, "paused")).booleanValue());
		assertEquals(text(19), get(scene, "headerText"));
		key(SOFT_RIGHT); // only OK or 5 resume
		assertTrue(((Boolean) get(scene, "paused")).booleanValue());
		key(FIRE);
		assertFalse(((Boolean) get(scene, "paused")).booleanValue());
		assertEquals(23, state());
		key(SOFT_RIGHT);
		until(20);
	}

	@Test
	public void j12_bestScoreKeptAfterRestart() throws Exception {
		Settings.bestScore = 0;
		Settings.bestRank = 0;
		toRun();
		flyLevel(passes(21));
		assertEquals(22, intOf("score"));
		set(scene, GameScene.class, "accel", Integer.valueOf(20));
		until(22);
		// A new start of the MIDlet: the statics are those of a new VM, and a new canvas starts.
		Settings.bestScore = 0;
		Settings.bestRank = 0;
		canvas = new GameCanvas();
		stopLoop();
		scene = (GameScene) get(canvas, "scene");
		assertEquals(22, Settings.bestScore);
		assertEquals(2, Settings.bestRank);
		toRun();
		assertEquals(22, intOf("bestScore"));
	}

	@Test
	public void j13_quit() throws Exception {
		toMenu();
		key(SOFT_RIGHT);
		until(13);
		assertEquals(text(12), get(scene, "headerText"));
		key(SOFT_RIGHT); // no
		until(10);
		key(SOFT_RIGHT);
		until(13);
		key(SOFT_LEFT); // yes
		Thread.sleep(500);
		assertNotSame(MidletHolder.instance, org.microemu.MIDletBridge.getCurrentMIDlet());
	}
}
