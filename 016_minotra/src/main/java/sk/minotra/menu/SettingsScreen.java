package sk.minotra.menu;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import sk.minotra.AssetCache;
import sk.minotra.ChatBubble;
import sk.minotra.GameConstants;
import sk.minotra.GameProgress;
import sk.minotra.GameSaver;
import sk.minotra.GameStats;
import sk.minotra.GameView;
import sk.minotra.StorageManager;
import sk.minotra.font.BitmapFont;
import sk.minotra.text.KeyState;
import sk.minotra.util.Rng;

/**
 * The poker table: Texas hold'em, the human in seat 0 and seven opponents in seats 1 to 7, each on
 * a ChatBubble. The human picks an action with left/right, sets the raise with up/down and confirms
 * with fire or the left soft key; the right soft key pauses, and pressed again returns to the menu.
 * The table is saved after every action, so "continue" in the menu restores the hand. Keys and the
 * update loop come on different threads, so each holds the table while it changes it.
 */
public final class SettingsScreen implements Screen {

	private static final int PREFLOP = 0;
	private static final int FLOP = 1;
	private static final int TURN = 2;
	private static final int RIVER = 3;
	private static final int HAND_OVER = 4;
	private static final int GAME_OVER = 5;

	private static final int FOLD = 0;
	private static final int CHECK = 1;
	private static final int CALL = 2;
	private static final int RAISE = 3;
	private static final int ALL_IN = 4;

	private static final int SEATS = 8;
	private static final int START_CHIPS = 1000;
	private static final int BIG_BLIND = 20;
	/** Time an opponent thinks, and the time a finished hand stays on the table, in ms. */
	private static final int THINK_TIME = 500;
	private static final int SHOW_TIME = 3000;

	/** Seat positions: 1-3 up the left side, 4 at the top, 5-7 down the right side. */
	private static final int[] SEAT_X = { 22, 0, 0, 0, 65, 130, 130, 130 };
	private static final int[] SEAT_Y = { 156, 100, 62, 24, 0, 24, 62, 100 };

	private GameView host;
	private ChatBubble[] seats = new ChatBubble[SEATS];
	private BitmapFont font;
	private BitmapFont goldFont;
	private Sprite cardSprite;
	private Sprite markSprite;
	private Sprite winSprite;
	private Sprite buttonSprite;
	private Image background;
	private Image cardBack;
	private Image potBox;
	private Image shadow;

	private int[] chips = new int[SEATS];
	/** Chips put in during the current betting round, and during the whole hand. */
	private int[] bets = new int[SEATS];
	private int[] paid = new int[SEATS];
	/** Two hole cards per seat, card = suit * 13 + rank, rank 0 is a two and 12 an ace. */
	private int[] holeCards = new int[SEATS * 2];
	private int[] board = new int[5];
	private int[] deck = new int[52];
	private byte[] folded = new byte[SEATS];
	private byte[] acted = new byte[SEATS];
	/** The last action of each seat in this round, -1 for none. */
	private byte[] lastAction = new byte[SEATS];
	/** The face and name each opponent seat shows. */
	private byte[] faces = new byte[SEATS];

	private int phase;
	private int dealer;
	private int turn;
	private int currentBet;
	private int minRaise;
	private int raiseTo;
	private int selectedAction;
	private int handNumber;
	private int deckPos;
	private int timer;
	/** Seats that won the last hand, one bit per seat, and the best hand shown (-1 if nobody showed). */
	private int winners;
	private int winningCategory;
	private int animation;
	private boolean paused;

	public SettingsScreen(GameView g) {
		System.out.println("\n \nSCREEN TABLE");
		host = g;
	}

	public final void start() {
		AssetCache.loadImages(new int[] { AssetCache.IMG_MENU_BG, AssetCache.IMG_CARDBACK, AssetCache.IMG_POT_BOX_B, AssetCache.IMG_BG_SHADOW });
		background = AssetCache.images[AssetCache.IMG_MENU_BG];
		cardBack = AssetCache.images[AssetCache.IMG_CARDBACK];
		potBox = AssetCache.images[AssetCache.IMG_POT_BOX_B];
		shadow = AssetCache.images[AssetCache.IMG_BG_SHADOW];
		AssetCache.loadSprites(new int[] { AssetCache.SPR_ICON_1, AssetCache.SPR_CARDS, AssetCache.SPR_DSB, AssetCache.SPR_WIN });
		buttonSprite = AssetCache.sprites[AssetCache.SPR_ICON_1];
		cardSprite = AssetCache.sprites[AssetCache.SPR_CARDS];
		markSprite = AssetCache.sprites[AssetCache.SPR_DSB];
		winSprite = AssetCache.sprites[AssetCache.SPR_WIN];
		AssetCache.loadStrings(0);
		AssetCache.loadFonts(new int[] { 0, 1, 2, 3 });
		font = AssetCache.fonts[AssetCache.FNT_BLACK];
		goldFont = AssetCache.fonts[AssetCache.FNT_GOLD];

		GameSaver.pauseTimer();
		if (GameSaver.loaded) {
			restore(GameSaver.g);
			paused = GameStats.isPaused();
		} else {
			newGame();
		}
		for (int i = 0; i < SEATS; i++) {
			seats[i] = new ChatBubble(i == 0 ? 0 : 1, faces[i], SEAT_X[i], SEAT_Y[i], i < 4 ? 0 : 1, 0, i);
		}
		if (!host.isPaused()) {
			GameView.audio.stopAll();
			GameView.audio.play(1, -1);
		}
	}

	private void newGame() {
		// seven of the eight opponents, in a random order
		byte[] names = { 0, 1, 2, 3, 4, 5, 6, 7 };
		for (int i = 7; i > 0; i--) {
			int j = Rng.randomInt(i + 1);
			byte t = names[i];
			names[i] = names[j];
			names[j] = t;
		}
		for (int i = 0; i < SEATS; i++) {
			chips[i] = START_CHIPS;
			faces[i] = i == 0 ? 0 : names[i];
		}
		GameStats.resetStreak();
		GameStats.resetCombo();
		GameStats.clearPaused();
		dealer = Rng.randomInt(SEATS);
		handNumber = 0;
		startHand();
	}

	private boolean inGame(int seat) {
		return chips[seat] > 0 || paid[seat] > 0;
	}

	private boolean inHand(int seat) {
		return folded[seat] == 0 && inGame(seat);
	}

	/** A seat that can still bet: in the hand and not all-in. */
	private boolean canAct(int seat) {
		return folded[seat] == 0 && chips[seat] > 0;
	}

	private int nextSeat(int seat, boolean acting) {
		for (int i = 1; i <= SEATS; i++) {
			int s = (seat + i) % SEATS;
			if (acting ? canAct(s) : inHand(s)) {
				return s;
			}
		}
		return -1;
	}

	private void startHand() {
		for (int i = 0; i < SEATS; i++) {
			bets[i] = 0;
			paid[i] = 0;
			acted[i] = 0;
			lastAction[i] = -1;
			folded[i] = (byte) (chips[i] > 0 ? 0 : 1);
		}
		handNumber++;
		winners = 0;
		for (int i = 0; i < 52; i++) {
			deck[i] = i;
		}
		for (int i = 51; i > 0; i--) {
			int j = Rng.randomInt(i + 1);
			int t = deck[i];
			deck[i] = deck[j];
			deck[j] = t;
		}
		deckPos = 0;
		for (int i = 0; i < SEATS * 2; i++) {
			holeCards[i] = folded[i >> 1] == 0 ? deck[deckPos++] : -1;
		}
		for (int i = 0; i < 5; i++) {
			board[i] = deck[deckPos++];
		}
		dealer = nextSeat(dealer, false);
		int small = nextSeat(dealer, false);
		int big = nextSeat(small, false);
		put(small, BIG_BLIND / 2);
		put(big, BIG_BLIND);
		currentBet = BIG_BLIND;
		minRaise = BIG_BLIND;
		phase = PREFLOP;
		GameStats.recordShot();
		nextTurn(big);
	}

	private void put(int seat, int amount) {
		if (amount > chips[seat]) {
			amount = chips[seat];
		}
		chips[seat] -= amount;
		bets[seat] += amount;
		paid[seat] += amount;
	}

	private int toCall(int seat) {
		int n = currentBet - bets[seat];
		return n < chips[seat] ? n : chips[seat];
	}

	/** Whether the action is open to the seat now. */
	private boolean allowed(int seat, int action) {
		int call = currentBet - bets[seat];
		switch (action) {
			case CHECK: return call <= 0;
			case CALL: return call > 0 && chips[seat] > call;
			case RAISE: return chips[seat] + bets[seat] > currentBet + minRaise;
			case ALL_IN: return chips[seat] > 0;
		}
		return true;
	}

	/** Carries out a seat's action; raiseTo is the total bet a raise goes to. */
	private void act(int seat, int action) {
		switch (action) {
			case FOLD:
				folded[seat] = 1;
				break;
			case CALL:
				put(seat, toCall(seat));
				break;
			case RAISE:
			case ALL_IN:
				put(seat, action == RAISE ? raiseTo - bets[seat] : chips[seat]);
				if (bets[seat] > currentBet) {
					if (bets[seat] - currentBet >= minRaise) {
						minRaise = bets[seat] - currentBet;
					}
					currentBet = bets[seat];
					for (int i = 0; i < SEATS; i++) {
						acted[i] = 0;
					}
				}
				break;
		}
		acted[seat] = 1;
		lastAction[seat] = (byte) action;
		if (seat == 0) {
			GameStats.incrementTaps();
			if (action == FOLD) {
				GameStats.resetCombo();
			}
		}
		int left = 0;
		for (int i = 0; i < SEATS; i++) {
			if (inHand(i)) {
				left++;
			}
		}
		if (left == 1) {
			endHand();
		} else {
			nextTurn(seat);
		}
		save();
	}

	/** Passes the turn on from the seat, or closes the betting round when everybody has matched. */
	private void nextTurn(int seat) {
		for (int i = 1; i <= SEATS; i++) {
			int s = (seat + i) % SEATS;
			if (canAct(s) && (acted[s] == 0 || bets[s] < currentBet)) {
				int others = 0;
				for (int j = 0; j < SEATS; j++) {
					if (j != s && canAct(j)) {
						others++;
					}
				}
				// the last seat able to bet has nobody left to bet against once it has matched
				if (others > 0 || bets[s] < currentBet) {
					turn = s;
					timer = THINK_TIME;
					if (s == 0) {
						selectedAction = allowed(0, CHECK) ? CHECK : CALL;
						if (!allowed(0, selectedAction)) {
							selectedAction = FOLD;
						}
						raiseTo = currentBet + minRaise;
					}
					return;
				}
			}
		}
		for (int i = 0; i < SEATS; i++) {
			bets[i] = 0;
			acted[i] = 0;
			lastAction[i] = -1;
		}
		currentBet = 0;
		minRaise = BIG_BLIND;
		phase++;
		if (phase == HAND_OVER) {
			endHand();
		} else {
			nextTurn(dealer);
		}
	}

	/** Pays out every pot, records the hand and finds out whether the game is over. */
	private void endHand() {
		phase = HAND_OVER;
		turn = -1;
		winningCategory = -1;
		int contenders = 0;
		for (int i = 0; i < SEATS; i++) {
			if (inHand(i)) {
				contenders++;
			}
		}
		int[] value = new int[SEATS];
		for (int i = 0; i < SEATS; i++) {
			value[i] = inHand(i) && contenders > 1 ? handValue(i) : 0;
		}
		winners = 0;
		// each level of what the seats put in is a pot, shared by the best hands that paid into it
		int done = 0;
		while (true) {
			int level = Integer.MAX_VALUE;
			for (int i = 0; i < SEATS; i++) {
				if (inHand(i) && paid[i] > done && paid[i] < level) {
					level = paid[i];
				}
			}
			if (level == Integer.MAX_VALUE) {
				break;
			}
			int pot = 0;
			int best = -1;
			int mask = 0;
			for (int i = 0; i < SEATS; i++) {
				pot += Math.max(0, Math.min(paid[i], level) - done);
				if (inHand(i) && paid[i] >= level) {
					if (value[i] > best) {
						best = value[i];
						mask = 0;
					}
					if (value[i] == best) {
						mask |= 1 << i;
					}
				}
			}
			share(pot, mask);
			done = level;
		}
		// what nobody left in the hand matched goes back to the contender who paid most
		int rest = 0;
		for (int i = 0; i < SEATS; i++) {
			rest += Math.max(0, paid[i] - done);
		}
		if (rest > 0) {
			share(rest, winners);
		}
		if (contenders > 1) {
			int best = 0;
			for (int i = 0; i < SEATS; i++) {
				if ((winners & (1 << i)) != 0 && value[i] > best) {
					best = value[i];
				}
			}
			winningCategory = best >> 20;
		}
		if ((winners & 1) != 0) {
			GameStats.recordHit();
			for (int i = 0; i < GameConstants.levelThresholds.length; i++) {
				if (GameStats.hitCount >= GameConstants.levelThresholds[i]) {
					GameStats.unlockAchievement(i + 1);
				}
			}
		} else if (paid[0] > 0 || folded[0] == 0) {
			GameStats.recordMiss();
			GameStats.resetStreakB();
		}
		int opponents = 0;
		for (int i = 1; i < SEATS; i++) {
			if (chips[i] > 0) {
				opponents++;
			} else if (paid[i] > 0 && (winners & 1) != 0) {
				// the human took the last chips of this opponent
				GameStats.unlockAchievement(9);
			}
		}
		if (chips[0] == 0 || opponents == 0) {
			phase = GAME_OVER;
			if (opponents == 0) {
				GameStats.unlockAchievement(10);
			}
		}
		GameStats.updateBestStreak();
		GameStats.updateBestLevel();
		GameStats.resumeTimer();
		timer = SHOW_TIME;
	}

	private void share(int pot, int mask) {
		int count = 0;
		for (int i = 0; i < SEATS; i++) {
			if ((mask & (1 << i)) != 0) {
				count++;
			}
		}
		// odd chips go to the first winners after the dealer
		for (int i = 1, place = 0; i <= SEATS && count > 0; i++) {
			int s = (dealer + i) % SEATS;
			if ((mask & (1 << s)) != 0) {
				int won = pot / count + (place++ < pot % count ? 1 : 0);
				chips[s] += won;
				winners |= 1 << s;
				if (s == 0) {
					GameStats.addScore(won);
					GameStats.addStreak(won);
				}
			}
		}
	}

	/** The best five of the seat's seven cards: category << 20, then five ranks of four bits. */
	private int handValue(int seat) {
		return bestFive(new int[] { holeCards[seat * 2], holeCards[seat * 2 + 1], board[0], board[1], board[2], board[3], board[4] });
	}

	/** The best value of any five of five to seven cards. */
	static int bestFive(int[] cards) {
		int best = 0;
		int[] five = new int[5];
		for (int mask = 0; mask < (1 << cards.length); mask++) {
			int n = 0;
			for (int i = 0; i < cards.length; i++) {
				if ((mask & (1 << i)) != 0 && n++ < 5) {
					five[n - 1] = cards[i];
				}
			}
			if (n == 5) {
				best = Math.max(best, rankFive(five));
			}
		}
		return best;
	}

	/** Categories: 0 high card, 1 pair, 2 two pair, 3 three of a kind, 4 straight, 5 flush, 6 full house, 7 four of a kind, 8 straight flush. */
	static int rankFive(int[] cards) {
		int[] count = new int[13];
		boolean flush = true;
		for (int i = 0; i < 5; i++) {
			count[cards[i] % 13]++;
			flush &= cards[i] / 13 == cards[0] / 13;
		}
		// ranks ordered by how often they occur, then by rank
		int order = 0;
		int[] groups = new int[5];
		for (int c = 4; c > 0; c--) {
			for (int r = 12; r >= 0; r--) {
				if (count[r] == c) {
					groups[order++] = c;
				}
			}
		}
		int kickers = 0;
		for (int c = 4; c > 0; c--) {
			for (int r = 12; r >= 0; r--) {
				for (int k = 0; k < count[r] && count[r] == c; k++) {
					kickers = (kickers << 4) | r;
				}
			}
		}
		int straightHigh = -1;
		if (order == 5) {
			int high = kickers >> 16;
			int low = kickers & 15;
			if (high - low == 4) {
				straightHigh = high;
			} else if (high == 12 && ((kickers >> 12) & 15) == 3) {
				// the wheel: ace, five, four, three, two
				straightHigh = 3;
			}
		}
		int category;
		if (straightHigh >= 0 && flush) {
			category = 8;
		} else if (groups[0] == 4) {
			category = 7;
		} else if (groups[0] == 3 && groups[1] == 2) {
			category = 6;
		} else if (flush) {
			category = 5;
		} else if (straightHigh >= 0) {
			category = 4;
		} else if (groups[0] == 3) {
			category = 3;
		} else if (groups[0] == 2 && groups[1] == 2) {
			category = 2;
		} else if (groups[0] == 2) {
			category = 1;
		} else {
			category = 0;
		}
		if (straightHigh >= 0) {
			kickers = straightHigh << 16;
		}
		return (category << 20) | kickers;
	}

	/** An opponent's choice: the stronger its cards, the more it bets; weak cards fold to a bet. */
	private void opponentAct(int seat) {
		int strength;
		int shown = phase == PREFLOP ? 0 : phase + 2;
		if (shown == 0) {
			int a = holeCards[seat * 2] % 13;
			int b = holeCards[seat * 2 + 1] % 13;
			strength = (a == b ? 40 + a * 4 : (a + b) * 2) + (holeCards[seat * 2] / 13 == holeCards[seat * 2 + 1] / 13 ? 6 : 0);
		} else {
			// the best five of the cards the seat sees: its own two and the board so far
			int[] known = new int[shown + 2];
			for (int i = 0; i < known.length; i++) {
				known[i] = i < 2 ? holeCards[seat * 2 + i] : board[i - 2];
			}
			int best = bestFive(known);
			strength = (best >> 20) * 25 + ((best >> 16) & 15) * 2;
		}
		strength += Rng.randomInt(30) - 10;
		int call = currentBet - bets[seat];
		int action;
		if (strength > 70 && allowed(seat, RAISE)) {
			action = RAISE;
			raiseTo = currentBet + minRaise * (1 + Rng.randomInt(3));
			if (raiseTo > chips[seat] + bets[seat]) {
				action = ALL_IN;
			}
		} else if (call <= 0) {
			action = CHECK;
		} else if (strength > 35 || call * 10 < chips[seat] && strength > 20) {
			action = allowed(seat, CALL) ? CALL : ALL_IN;
		} else {
			action = FOLD;
		}
		act(seat, action);
	}

	public final synchronized void update(long delta) {
		if (host.isPaused()) {
			return;
		}
		if (!paused) {
			GameStats.addPoints(0, (int) delta * 1000);
			animation++;
			timer -= delta;
			if (timer <= 0) {
				if (phase == HAND_OVER) {
					startHand();
					save();
				} else if (phase < HAND_OVER && turn > 0) {
					opponentAct(turn);
				}
			}
		}
		((Canvas) host).repaint();
	}

	public final synchronized void handleKey(int keyCode) {
		if (host.isPaused()) {
			return;
		}
		boolean confirm = KeyState.isPressed(5) || KeyState.isHeld(-6);
		if (KeyState.isHeld(-7)) {
			if (paused || phase == GAME_OVER) {
				host.setScreen(new MenuScreen(host));
			} else {
				pause();
			}
			return;
		}
		if (paused) {
			if (confirm) {
				paused = false;
				GameStats.clearPaused();
				GameStats.resumeTimer();
			}
			return;
		}
		if (phase == GAME_OVER) {
			if (confirm) {
				host.setScreen(new MenuScreen(host));
			}
		} else if (phase == HAND_OVER) {
			if (confirm) {
				timer = 0;
			}
		} else if (turn == 0) {
			if (KeyState.isPressed(3) || KeyState.isPressed(4)) {
				int step = KeyState.isPressed(3) ? 4 : 1;
				do {
					selectedAction = (selectedAction + step) % 5;
				} while (!allowed(0, selectedAction));
			} else if (KeyState.isPressed(1) && selectedAction == RAISE && raiseTo + BIG_BLIND < chips[0] + bets[0]) {
				raiseTo += BIG_BLIND;
			} else if (KeyState.isPressed(2) && selectedAction == RAISE && raiseTo - BIG_BLIND >= currentBet + minRaise) {
				raiseTo -= BIG_BLIND;
			} else if (confirm) {
				act(0, selectedAction);
			}
		}
	}

	private String actionName(int action) {
		return action < 0 ? "" : AssetCache.strings[0].get(50 + action);
	}

	public final void paint(Graphics g) {
		g.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
		g.drawImage(background, GameView.screenWidth >> 1, 0, Graphics.TOP | Graphics.HCENTER);
		boolean showdown = phase >= HAND_OVER && winningCategory >= 0;
		for (int i = 0; i < SEATS; i++) {
			ChatBubble seat = seats[i];
			boolean won = phase >= HAND_OVER && (winners & (1 << i)) != 0;
			if (i == 0) {
				String key = turn == 0 && !paused ? actionName(selectedAction) : actionName(lastAction[0]);
				int amount = selectedAction == CALL ? toCall(0) : chips[0] + bets[0];
				seat.drawDialog(g, chips[0], won, key, "", amount, turn == 0, raiseTo);
				if (turn == 0 && selectedAction == RAISE) {
					seat.drawCursor(g, 0, true, seat.getSideX(1), seat.getScreenY() - 9);
					seat.drawCursor(g, 1, true, seat.getSideX(1), seat.getScreenY() + 9);
				}
			} else {
				seat.drawOption(g, chips[i], !inHand(i), actionName(lastAction[i]), turn == i || won);
			}
			if (inGame(i) && folded[i] == 0) {
				for (int c = 0; c < 2; c++) {
					int x = c == 0 ? seat.getSlotX() : seat.getSlotRightX();
					if (i == 0 || showdown) {
						cardSprite.setFrame(holeCards[i * 2 + c]);
						cardSprite.setPosition(x, seat.getIconY());
						cardSprite.paint(g);
					} else {
						g.drawImage(cardBack, x, seat.getIconY(), Graphics.TOP | Graphics.LEFT);
					}
				}
			}
			int mark = i == dealer ? 0 : -1;
			if (phase == PREFLOP && mark < 0) {
				int small = nextSeat(dealer, false);
				mark = i == small ? 1 : i == nextSeat(small, false) ? 2 : -1;
			}
			if (mark >= 0) {
				markSprite.setFrame(mark);
				markSprite.setPosition(seat.getPointerX() - (markSprite.getWidth() >> 1), seat.getPointerY());
				markSprite.paint(g);
			}
			if (won) {
				winSprite.setFrame(animation % winSprite.getFrameSequenceLength());
				winSprite.setPosition(seat.getCheckX(), seat.getCheckY());
				winSprite.paint(g);
			}
		}
		// the board: three cards after the flop, four after the turn, five after the river
		int cx = GameView.screenWidth >> 1;
		int shown = phase == PREFLOP ? 0 : phase >= HAND_OVER ? (showdown ? 5 : 0) : phase + 2;
		int x = cx - ((5 * (cardSprite.getWidth() + 2)) >> 1);
		for (int i = 0; i < shown; i++) {
			cardSprite.setFrame(board[i]);
			cardSprite.setPosition(x + i * (cardSprite.getWidth() + 2), 70);
			cardSprite.paint(g);
		}
		int pot = 0;
		for (int i = 0; i < SEATS; i++) {
			pot += paid[i];
		}
		g.drawImage(potBox, cx, 92, Graphics.TOP | Graphics.HCENTER);
		drawCentered(g, goldFont, "" + pot, 94);
		drawCentered(g, font, AssetCache.strings[0].get(36) + " " + handNumber, 48);
		if (phase >= HAND_OVER) {
			String name = "";
			for (int i = 0; i < SEATS; i++) {
				if ((winners & (1 << i)) != 0) {
					name = i == 0 ? AssetCache.strings[0].get(33) : GameConstants.playerNames[faces[i]];
				}
			}
			drawCentered(g, goldFont, name + " " + AssetCache.strings[0].get(38), 110);
			if (showdown) {
				drawCentered(g, font, AssetCache.strings[0].get(60 + winningCategory), 122);
			}
			if (phase == GAME_OVER) {
				drawCentered(g, goldFont, AssetCache.strings[0].get(chips[0] > 0 ? 41 : 42), 136);
			}
		}
		buttonSprite.setFrame(7);
		buttonSprite.setPosition(0, GameView.screenHeight - buttonSprite.getHeight());
		buttonSprite.paint(g);
		buttonSprite.setFrame(8);
		buttonSprite.setPosition(GameView.screenWidth - buttonSprite.getWidth(), GameView.screenHeight - buttonSprite.getHeight());
		buttonSprite.paint(g);
		if (paused) {
			g.drawImage(shadow, cx, 0, Graphics.TOP | Graphics.HCENTER);
			drawCentered(g, goldFont, AssetCache.strings[0].get(40), 80);
			drawCentered(g, font, AssetCache.strings[0].get(43), 96);
		}
	}

	private static void drawCentered(Graphics g, BitmapFont f, String s, int y) {
		f.drawText(g, s.toCharArray(), (GameView.screenWidth >> 1) - (f.measureText(s.toCharArray()) >> 1), y, Graphics.TOP | Graphics.LEFT);
	}

	/** Writes the table into the saved game, or clears the save once the game is over. */
	private void save() {
		StorageManager.loadStore(2);
		if (phase == GAME_OVER) {
			StorageManager.stores[2].clear();
			StorageManager.releaseStore(2);
			return;
		}
		StorageManager.releaseStore(2);
		GameProgress p = GameSaver.g;
		p.int01 = phase;
		p.int02 = dealer;
		p.int03 = turn;
		p.int04 = currentBet;
		p.int05 = minRaise;
		p.int06 = raiseTo;
		p.int07 = selectedAction;
		p.int08 = handNumber;
		p.int09 = deckPos;
		p.int10 = timer;
		p.int11 = winners;
		p.int12 = winningCategory;
		p.listA = chips;
		p.listB = bets;
		p.listC = paid;
		p.listD = deck;
		p.listE = holeCards;
		p.listF = board;
		p.bytesA = folded;
		p.bytesB = acted;
		p.bytesC = lastAction;
		p.bytesD = faces;
		int[] none = new int[0];
		byte[] nothing = new byte[0];
		p.pairKeys = p.pairValues = p.quadA = p.quadB = p.quadC = p.quadD = none;
		p.listG = p.listH = p.listI = p.listJ = p.tableA = p.tableB = p.tableC = p.tableD = none;
		p.bytesE = p.bytesF = p.bytesG = p.bytesH = p.bytesI = p.bytesJ = nothing;
		p.quintA = p.quintB = p.quintC = p.quintD = p.quintE = nothing;
		GameSaver.resumeTimer();
	}

	private void restore(GameProgress p) {
		phase = p.int01;
		dealer = p.int02;
		turn = p.int03;
		currentBet = p.int04;
		minRaise = p.int05;
		raiseTo = p.int06;
		selectedAction = p.int07;
		handNumber = p.int08;
		deckPos = p.int09;
		timer = p.int10;
		winners = p.int11;
		winningCategory = p.int12;
		chips = p.listA;
		bets = p.listB;
		paid = p.listC;
		deck = p.listD;
		holeCards = p.listE;
		board = p.listF;
		folded = p.bytesA;
		acted = p.bytesB;
		lastAction = p.bytesC;
		faces = p.bytesD;
	}

	public final void show() {
	}

	public final void hide() {
		save();
		GameStats.resumeTimer();
		AssetCache.releaseAll();
		GameView.audio.stopAll();
	}

	/** Pauses the game; it stays paused, saved, until the player goes on. */
	public final synchronized void pause() {
		paused = true;
		GameStats.setPaused(true);
		GameStats.resumeTimer();
		save();
		GameView.audio.stopAll();
	}

	public final void resume() {
	}
}
