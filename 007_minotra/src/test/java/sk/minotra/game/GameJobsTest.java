package sk.minotra.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import sk.minotra.Enemy;
import sk.minotra.GameMidlet;
import sk.minotra.Launcher;
import sk.minotra.MainCanvas;
import sk.minotra.Pickups;
import sk.minotra.Profile;
import sk.minotra.Resources;
import sk.minotra.Vehicle;
import sk.minotra.util.KeyInput;

/**
 * The jobs of the traffic racer, driven through MainCanvas's keys in the headless emulator. The
 * canvas's own loop is stopped, so each test steps the screen (update, then paint) itself, 40 ms
 * at a time. Each test starts a new GameScreen, as the first paint of the MIDlet does. The quit
 * test ends the MIDlet and runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameJobsTest {
	static final int FIRE = 53, UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	static MainCanvas canvas;
	static GameScreen screen;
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
				"--resizableDevice", "240", "300", "sk.minotra.GameMidlet", "--propertiesjad",
				"src/main/resources/game.jad" });
		for (int i = 0; i < 100 && canvas == null; i++) {
			Thread.sleep(50);
			if (org.microemu.MIDletBridge.getMIDletAccess() != null) {
				canvas = (MainCanvas) org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
			}
		}
		g = Image.createImage(240, 300).getGraphics();
		Field dispatcher = javax.microedition.lcdui.Display.class.getDeclaredField("eventDispatcher");
		Field lock = org.microemu.device.ui.EventDispatcher.class.getDeclaredField("serviceRepaintsLock");
		dispatcher.setAccessible(true);
		lock.setAccessible(true);
		repaintLock = lock.get(dispatcher.get(javax.microedition.lcdui.Display.getDisplay(GameMidlet.instance)));
		// A thread other than the loop's own ends MainCanvas.run.
		set(null, MainCanvas.class, "gameThread", new Thread());
		Thread.sleep(200);
	}

	/**
	 * A new GameScreen on the canvas, started as MainCanvas.paint starts the first one, with the
	 * first car and track selected as in a new VM.
	 */
	static void fresh() throws Exception {
		GameScreen.carIndex = 0;
		GameScreen.skinIndex = 0;
		screen = new GameScreen(canvas);
		KeyInput.reset();
		screen.init();
		((Vector) get(canvas, "screenStack")).setElementAt(screen, 0);
	}

	static void step(int n) {
		for (int i = 0; i < n; i++) {
			synchronized (repaintLock) {
				screen.update(40);
				canvas.paint(g);
			}
		}
	}

	static void press(int key) {
		synchronized (repaintLock) {
			canvas.keyPressed(key);
		}
		step(1);
	}

	static void release(int key) {
		synchronized (repaintLock) {
			canvas.keyReleased(key);
		}
		step(1);
	}

	static void key(int key) {
		press(key);
		release(key);
	}

	static int state() throws Exception {
		return ((Integer) get(screen, "state")).intValue() * 10 + ((Integer) get(screen, "substate")).intValue();
	}

	/** Steps until the screen is in state/substate (as state * 10 + substate). */
	static void until(int stateAndSub) throws Exception {
		for (int i = 0; i < 400 && state() != stateAndSub; i++) {
			step(1);
		}
		assertEquals(stateAndSub, state());
		step(12); // the panels and the header finish sliding
	}

	static int intOf(String field) throws Exception {
		return ((Integer) get(screen, field)).intValue();
	}

	static Object get(Object owner, String field) throws Exception {
		Field f = (owner == null ? GameScreen.class : owner.getClass()).getDeclaredField(field);
		f.setAccessible(true);
		return f.get(owner);
	}

	static void set(Object owner, Class type, String field, Object value) throws Exception {
		Field f = type.getDeclaredField(field);
		f.setAccessible(true);
		f.set(owner, value);
	}

	/** A new screen, the logo cut short and the first language chosen: the main menu. */
	static void toMenu() throws Exception {
		fresh();
		until(2);
		key(FIRE);
		until(3);
		key(FIRE);
		until(10);
	}

	/** From the main menu into the shop, with the first car and the first track. */
	static void toShop() throws Exception {
		toMenu();
		key(FIRE); // PLAY is selected when the menu opens
		until(14);
	}

	/** Through the tutorial (keys 4, 6 and 8, then a key to cut the wait) into the race. */
	static Launcher toRace() throws Exception {
		toShop();
		key(FIRE);
		until(14);
		key(FIRE);
		until(24);
		key(LEFT);
		key(RIGHT);
		key(DOWN);
		step(20);
		key(FIRE);
		until(20);
		return (Launcher) get(screen, "car");
	}

	static Vehicle[] rivals() throws Exception {
		return (Vehicle[]) get(null, "rivals");
	}

	/** Takes every rival off the road; a rival with index -1 is neither moved nor respawned. */
	static void noTraffic() throws Exception {
		for (int i = 0; i < 3; i++) {
			rivals()[i].index = -1;
		}
		Enemy[] walkers = (Enemy[]) get(screen, "pedestrians");
		for (int i = 0; i < walkers.length; i++) {
			set(walkers[i], Enemy.class, "isOn", Boolean.FALSE);
		}
	}

	/** Lets the car crash into a rival put just over its front and steps to the results. */
	static void crash(Launcher car) throws Exception {
		Vehicle rival = rivals()[0];
		rival.index = 0;
		rival.side = 1;
		rival.offsetY = 0;
		rival.box.x = car.hitBox.x;
		rival.box.y = car.hitBox.y - 10;
		step(1);
		assertTrue(GameScreen.crashed);
		until(21);
	}

	@Test
	public void aLogoIsCutShortByAKey() throws Exception {
		fresh();
		until(2);
		assertTrue(intOf("countdown") > 2000);
		key(FIRE);
		step(3);
		assertEquals(3, state());
	}

	@Test
	public void bLanguageIsChosenOnTheGrid() throws Exception {
		fresh();
		until(2);
		key(FIRE);
		until(3);
		key(LEFT); // nothing to the left of the first box
		assertEquals(0, intOf("menuIndex"));
		key(RIGHT);
		key(DOWN);
		assertEquals(3, intOf("menuIndex"));
		key(FIRE);
		until(10);
		assertEquals("it", Resources.language);
		assertEquals("PLAY", ((String[]) get(screen, "menuLabels"))[2]);
	}

	@Test
	public void cMenuSelectionWraps() throws Exception {
		toMenu();
		assertEquals(2, intOf("selection"));
		key(DOWN);
		assertEquals(0, intOf("selection"));
		key(UP);
		key(UP);
		assertEquals(1, intOf("selection"));
		key(SOFT_RIGHT); // the quit prompt, and back
		until(13);
		key(SOFT_RIGHT);
		until(10);
	}

	@Test
	public void dHelpScrollsWhileAKeyIsHeld() throws Exception {
		toMenu();
		key(DOWN);
		key(FIRE);
		until(11);
		int max = intOf("menuScrollMax");
		assertTrue("the help text is longer than its panel", max > 24);
		press(DOWN);
		step(1);
		assertEquals(24, intOf("menuScroll"));
		step(200);
		assertEquals(max, intOf("menuScroll"));
		release(DOWN);
		press(UP);
		step(200);
		release(UP);
		assertEquals(0, intOf("menuScroll"));
		key(SOFT_RIGHT);
		until(10);
	}

	@Test
	public void eAboutShowsNameAndVersionOfTheJad() throws Exception {
		toMenu();
		key(UP);
		key(FIRE);
		until(12);
		sk.minotra.util.TextBlock text = (sk.minotra.util.TextBlock) get(screen, "textBlock");
		assertEquals("TRAFFIC RACER", text.getLine(0));
		assertEquals("VERSION 1.0.0", text.getLine(1));
		key(SOFT_RIGHT);
		until(10);
	}

	@Test
	public void fShopBrowsesCarsAndTracks() throws Exception {
		toShop();
		sk.minotra.LevelSelector shop = (sk.minotra.LevelSelector) get(screen, "levelSelector");
		assertEquals(0, shop.mode);
		key(LEFT); // no car before the first
		step(12);
		assertEquals(0, shop.selectedIndex);
		for (int i = 0; i < 4; i++) {
			key(RIGHT);
			step(12);
		}
		assertEquals(3, shop.selectedIndex);
		assertEquals(3, GameScreen.carIndex);
		key(FIRE); // car 4 is not owned and not affordable: nothing happens
		step(12);
		assertEquals(14, state());
		assertEquals(0, shop.mode);
		for (int i = 0; i < 3; i++) {
			key(LEFT);
			step(12);
		}
		key(FIRE); // an owned car leads on to the tracks
		until(14);
		assertEquals(1, shop.mode);
		key(RIGHT);
		step(12);
		assertEquals(1, shop.secondIndex);
		assertEquals(1, GameScreen.skinIndex);
		key(SOFT_RIGHT); // back to the cars, then to the menu
		until(14);
		assertEquals(0, shop.mode);
		key(SOFT_RIGHT);
		until(10);
	}

	@Test
	public void gShopSellsACarAndATrackForCoins() throws Exception {
		toShop();
		Profile.coins = 1500;
		GameScreen.coinsShown = 1500;
		sk.minotra.LevelSelector shop = (sk.minotra.LevelSelector) get(screen, "levelSelector");
		key(RIGHT);
		step(12);
		key(FIRE);
		assertTrue(Profile.carsOwned[1]);
		assertEquals(500, Profile.coins);
		step(40); // the balance shown counts down to the new one
		assertEquals(500, GameScreen.coinsShown);
		key(RIGHT);
		step(12);
		key(FIRE); // 2500 is more than 500
		assertFalse(Profile.carsOwned[2]);
		key(LEFT);
		step(12);
		key(FIRE);
		until(14);
		key(RIGHT);
		step(12);
		key(FIRE);
		assertTrue(Profile.tracksOwned[1]);
		assertEquals(400, Profile.coins);
		key(FIRE); // an owned track starts the race on it, after the tutorial
		until(24);
		assertEquals(1, GameScreen.carIndex);
		assertEquals(1, GameScreen.skinIndex);
		assertEquals(1, shop.secondIndex);
	}

	@Test
	public void hTutorialAsksForLeftRightAndBrakeThenRaces() throws Exception {
		toShop();
		key(FIRE);
		until(14);
		key(FIRE);
		until(24);
		assertTrue(GameScreen.paused);
		key(DOWN); // the brake is not the first step
		assertEquals(0, intOf("pedalTarget"));
		key(LEFT);
		assertEquals(1, intOf("pedalTarget"));
		key(RIGHT);
		assertEquals(2, intOf("pedalTarget"));
		key(DOWN);
		assertEquals(-1, intOf("pedalTarget"));
		step(20);
		assertTrue("the done message shows", ((Boolean) get(screen, "gameOver")).booleanValue());
		key(FIRE);
		until(20);
		assertFalse(GameScreen.paused);
	}

	@Test
	public void hTutorialEnteredAgainStartsAtItsFirstStep() throws Exception {
		toShop();
		key(FIRE);
		until(14);
		key(FIRE);
		until(24);
		key(LEFT);
		key(RIGHT);
		key(DOWN);
		key(SOFT_RIGHT); // back to the shop at once
		until(14);
		key(FIRE);
		until(24);
		assertEquals(0, intOf("pedalTarget"));
		step(150);
		assertEquals("the tutorial waits for its steps again", 24, state());
		assertFalse(((Boolean) get(screen, "gameOver")).booleanValue());
	}

	@Test
	public void iRaceSteersAndBrakes() throws Exception {
		Launcher car = toRace();
		noTraffic();
		int x = car.posX;
		press(LEFT);
		step(10);
		release(LEFT);
		step(10);
		assertTrue(car.posX < x - 20);
		step(60);
		int speed = car.speed;
		assertTrue("the car speeds up by itself", speed > 100);
		press(DOWN);
		step(5);
		int braked = car.speed;
		assertTrue(braked <= speed - 40);
		release(DOWN);
		step(10);
		assertTrue("and again once the brake is let go", car.speed > braked);
	}

	@Test
	public void jRaceScoresBySpeedAndDoubleInOncomingLanes() throws Exception {
		Launcher car = toRace();
		noTraffic();
		int before = intOf("distanceScore");
		for (int i = 0; i < 100; i++) {
			car.speed = 90; // below 100 scores nothing
			step(1);
		}
		assertEquals(before, intOf("distanceScore"));
		for (int i = 0; i < 170; i++) {
			car.speed = 150;
			step(1);
		}
		int ownLanes = intOf("distanceScore") - before;
		assertEquals(10, ownLanes, 1);
		press(LEFT);
		step(30);
		release(LEFT);
		step(20);
		assertTrue(car.hitBox.centerX() < 100);
		before = intOf("distanceScore");
		for (int i = 0; i < 170; i++) {
			car.speed = 150;
			step(1);
		}
		assertEquals(2 * ownLanes, intOf("distanceScore") - before, 1);
	}

	/** A rival just behind the car, in its lane, held in place for one update. */
	static Vehicle rivalBehind(Launcher car, int side) throws Exception {
		Vehicle rival = rivals()[0];
		rival.index = 0;
		rival.side = side;
		rival.moving = false;
		rival.drifting = false;
		rival.busy = false;
		rival.box.x = car.hitBox.x;
		rival.offsetY = side == 1 ? GameScreen.speedStep(car.speed) : Vehicle.topBound();
		int move = side == 1 ? 0 : Vehicle.topBound() + GameScreen.speedStep(car.speed);
		rival.box.y = car.hitBox.bottom() + 3 - move;
		return rival;
	}

	@Test
	public void kNearMissPaysTwentyOrFortyInTheOncomingLanes() throws Exception {
		Launcher car = toRace();
		noTraffic();
		car.speed = 100;
		Vehicle rival = rivalBehind(car, 1);
		int before = intOf("distanceScore");
		step(1);
		assertFalse(GameScreen.crashed);
		assertTrue(rival.busy);
		assertEquals(before + 20, intOf("distanceScore"), 1);
		before = intOf("distanceScore");
		rivalBehind(car, 1).busy = true; // paid once only
		step(1);
		assertEquals(before, intOf("distanceScore"), 1);
		car.speed = 100;
		rivalBehind(car, 0);
		before = intOf("distanceScore");
		step(1);
		assertEquals(before + 40, intOf("distanceScore"), 1);
	}

	@Test
	public void lCoinsArePickedUpAfterTheirWait() throws Exception {
		Launcher car = toRace();
		noTraffic();
		Pickups coin = (Pickups) get(screen, "pickups");
		coin.timer = 500;
		coin.rect.x = car.hitBox.x;
		coin.rect.y = car.hitBox.y + 10;
		step(1);
		assertEquals(0, ((Integer) get(null, "coinsScore")).intValue());
		coin.timer = 0;
		coin.rect.y = car.hitBox.y + 10;
		step(1);
		assertEquals(coin.value, ((Integer) get(null, "coinsScore")).intValue());
		assertTrue("the coin respawns and waits again", coin.timer > 0);
	}

	/** Puts walker i, standing, on the car's front. */
	static void walkerOnCar(Launcher car, int i) throws Exception {
		Enemy walker = ((Enemy[]) get(screen, "pedestrians"))[i];
		set(walker, Enemy.class, "isOn", Boolean.TRUE);
		set(walker, Enemy.class, "animOn", Boolean.FALSE);
		set(walker, Enemy.class, "posX", Integer.valueOf(car.hitBox.centerX()));
		set(walker, Enemy.class, "posY", Integer.valueOf(car.hitBox.y + 8));
	}

	@Test
	public void mPedestriansHitInQuickSuccessionPayMore() throws Exception {
		Launcher car = toRace();
		noTraffic();
		car.speed = 150;
		int[] total = { 1, 2, 4 }; // hits 1 and 2 pay 1, hit 3 pays 2
		for (int i = 0; i < 3; i++) {
			walkerOnCar(car, i);
			step(1);
			assertEquals(total[i], intOf("nearMissScore"));
		}
		assertTrue("each hit slows the car", car.speed < 150);
		noTraffic();
		step(60); // the series ends
		walkerOnCar(car, 3);
		step(1);
		assertEquals(5, intOf("nearMissScore"));
	}

	@Test
	public void nCrashEndsTheRaceAndBanksTheBonus() throws Exception {
		Launcher car = toRace();
		noTraffic();
		int coins = Profile.coins;
		Vehicle rival = rivalBehind(car, 1);
		rival.box.y = car.hitBox.y + 30; // touching from behind is no crash
		step(1);
		assertFalse(GameScreen.crashed);
		set(screen, GameScreen.class, "distanceScore", Integer.valueOf(98765));
		crash(car);
		assertTrue(GameScreen.raceOver);
		assertEquals(98765, Profile.bestScores[0]);
		assertEquals(coins + 9876 + ((Integer) get(null, "coinsScore")).intValue() + intOf("nearMissScore"),
				Profile.coins);
	}

	@Test
	public void oResultsCanBeSkippedThenRaceAgainOrShop() throws Exception {
		Launcher car = toRace();
		noTraffic();
		crash(car);
		key(SOFT_RIGHT); // no way out while the results count
		assertEquals(21, state());
		assertTrue(intOf("phase") < 4);
		key(FIRE);
		assertEquals(4, intOf("phase"));
		assertEquals(Profile.coins, GameScreen.coinsShown);
		step(20);
		key(FIRE);
		until(20);
		assertFalse(GameScreen.raceOver);
		assertEquals(0, intOf("distanceScore"));
		noTraffic();
		crash(car);
		step(250);
		assertEquals(5, intOf("phase"));
		key(SOFT_RIGHT);
		until(14);
		assertEquals(0, ((sk.minotra.LevelSelector) get(screen, "levelSelector")).mode);
	}

	@Test
	public void oResultsFinishAfterARaceStartedRightAfterABuy() throws Exception {
		toShop();
		Profile.coins = 1200;
		GameScreen.coinsShown = 1200;
		key(FIRE);
		until(14);
		key(RIGHT);
		step(12);
		key(RIGHT);
		step(12);
		GameScreen.paused = false; // the tutorial was played before
		key(FIRE); // buys track 2, and the next key races on it before the balance has counted down
		key(FIRE);
		until(20);
		Launcher car = (Launcher) get(screen, "car");
		noTraffic();
		crash(car);
		step(250);
		assertEquals(Profile.coins, GameScreen.coinsShown);
		assertEquals("the results go on by themselves", 5, intOf("phase"));
	}

	@Test
	public void pPauseStopsTheRaceUntilResumed() throws Exception {
		Launcher car = toRace();
		noTraffic();
		key(SOFT_RIGHT);
		until(22);
		assertEquals(1, intOf("selection"));
		int road = intOf("roadScrollA");
		step(10);
		assertEquals(road, intOf("roadScrollA"));
		key(FIRE);
		until(20);
		step(2);
		assertTrue(road != intOf("roadScrollA"));
	}

	@Test
	public void qRaceIsQuitFromThePauseMenu() throws Exception {
		toRace();
		noTraffic();
		key(SOFT_RIGHT);
		until(22);
		key(UP);
		key(FIRE);
		until(23);
		key(SOFT_RIGHT); // no, back to the pause menu
		until(22);
		key(FIRE);
		until(23);
		key(SOFT_LEFT);
		until(10);
		assertEquals(2, intOf("selection"));
	}

	@Test
	public void rProfileIsKeptAfterARestart() throws Exception {
		toShop();
		Profile.coins = 2600;
		GameScreen.coinsShown = 2600;
		Profile.bestScores[0] = 4321;
		key(RIGHT);
		step(12);
		key(RIGHT);
		step(12);
		key(FIRE);
		assertTrue(Profile.carsOwned[2]);
		// A new VM starts from the defaults, then the new screen reads the stored profile.
		Profile.coins = 0;
		Profile.carsOwned[2] = false;
		Profile.bestScores[0] = -1;
		fresh();
		assertEquals(100, Profile.coins);
		assertTrue(Profile.carsOwned[2]);
		assertEquals(4321, Profile.bestScores[0]);
		assertEquals(-1, Profile.bestScores[2]);
	}

	@Test
	public void yCanvasHiddenBeforeItsFirstScreenShowsAgain() throws Exception {
		Object stack = get(canvas, "screenStack");
		set(canvas, MainCanvas.class, "screenStack", new Vector());
		try {
			canvas.hideNotify();
			assertTrue(canvas.isPaused());
			canvas.showNotify();
			assertFalse(canvas.isPaused());
		} finally {
			set(canvas, MainCanvas.class, "screenStack", stack);
		}
	}

	@Test
	public void zQuitPromptEndsTheMidlet() throws Exception {
		toMenu();
		key(SOFT_RIGHT);
		until(13);
		key(SOFT_RIGHT); // no, back to the menu
		until(10);
		key(SOFT_RIGHT);
		until(13);
		key(SOFT_LEFT);
		assertNotSame(GameMidlet.instance, org.microemu.MIDletBridge.getCurrentMIDlet());
	}
}
