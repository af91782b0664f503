package sk.minotra;

import javax.microedition.lcdui.Graphics;

import sk.minotra.b.Rect;
import sk.minotra.b.RandomUtil;
import sk.minotra.d.GameCanvas;

/**
 * Represents a 3-card bonus minigame.
 * Player selects one card; a coin card adds its value to the pending win,
 * a type-2 card adds its value to the machine's total and starts the alert.
 * After the reveal the view scrolls back, then the pending win is paid out
 * (startCoinPayout) or the game advances.
 */
public final class BonusGame {

	// Bonus values
	private int[] coinValues = new int[]{ 100, 300, 500, 800 };
	private int[] multiplierValues = new int[]{ 3, 5 };

	// Timing
	private int timer = 0;

	// UI states
	public int phase = 0; // -1=feature intro, 0=pick, 1=reveal selected (2s), 2=reveal others, 3=scroll return
	public boolean active = false;

	public boolean timing = false;
	public boolean inputEnabled = false;

	/** Per-card type and value */
	public int[] cardTypes = new int[3]; // -1=unset, 0=empty, 1=coin, 2=mult
	public int[] cardValues = new int[3]; // coin value or multiplier
	public int selectedIndex = -1;

	// Card rendering positions: in screen-space, scroll added at draw
	private int[] cardX = new int[3];
	private int cardY = 0;
	private int[] frameIndex = new int[3];
	private int[] effectPlayed = new int[3];
	private int labelOffsetX = 0;
	private int labelOffsetY = 0;

	// Track revealed status for phase transitions
	public boolean[] revealed = new boolean[3];

	// Area for touch hit test
	private Rect[] cardAreas = new Rect[3];

	/**
	 * Must run before handleTouch, which reads cardAreas. Places three cards one gap apart around
	 * startX and resets all per-card state. Example: on a 240x320 screen with a 64 px sprite,
	 * startX = 120 - 8 = 112 and gap = 64 - 2 = 62, so the cards sit at 50, 112 and 174.
	 */
	public final void layoutCards() {
		int viewportW = Display.width;
		int viewportH = Display.height;
		// middle card sits slightly left of the screen center
		int startX = (viewportW >> 1) - (GameCanvas.revealSprite.getWidth() >> 3);
		// nudge right for small screens
		if (viewportW < 240 || viewportH < 320) {
			startX += (GameCanvas.revealSprite.getWidth() >> 4);
		}

		int gap = GameCanvas.revealSprite.getWidth() - (GameCanvas.revealSprite.getWidth() >> 5);
		// tune spacing and placement per screen size class
		if (viewportW < 480 || viewportH < 800) {
			if (viewportW >= 360 && viewportH >= 640) {
				if (viewportW >= 480) {
					gap += (GameCanvas.revealSprite.getWidth() >> 4);
				} else {
					startX += (GameCanvas.revealSprite.getWidth() >> 5);
				}
			} else if (viewportW >= 320 && viewportH >= 480) {
				if (viewportW >= 360) {
					gap += (GameCanvas.revealSprite.getWidth() >> 4);
				} else {
					startX += (GameCanvas.revealSprite.getWidth() >> 4);
				}
			} else if (viewportW >= 240 && viewportH >= 320) {
				if (viewportW >= 480) {
					gap += (GameCanvas.revealSprite.getWidth() >> 3);
				} else if (viewportW >= 352) {
					gap += (GameCanvas.revealSprite.getWidth() >> 3);
				}
			} else if (viewportW >= 176 && viewportH >= 220 && viewportW >= 240) {
				gap += (GameCanvas.revealSprite.getWidth() >> 4);
			}
		}

		cardX[0] = startX - gap;
		cardX[1] = startX;
		cardX[2] = startX + gap;
		cardY = (viewportH >> 1);
		for (int k = 0; k < 3; k++) {
			// Hit areas are sprite-sized rectangles centered on each card, without scrollX.
			cardAreas[k] = new Rect(cardX[k] - (GameCanvas.revealSprite.getWidth() >> 1), cardY - (GameCanvas.revealSprite.getHeight() >> 1), GameCanvas.revealSprite.getWidth(), GameCanvas.revealSprite.getHeight());
		}

		for (int k = 0; k < 3; k++) {
			cardTypes[k] = -1;
			cardValues[k] = -1;
			frameIndex[k] = 0;
			effectPlayed[k] = 0;
			revealed[k] = false;
		}

		selectedIndex = -1;
		// For a 64 px sprite this gives 8 + 4 + 1 = 13 px, then it is adjusted per size class
		// below.
		labelOffsetX = (GameCanvas.revealSprite.getWidth() >> 3) + (GameCanvas.revealSprite.getWidth() >> 4) + (GameCanvas.revealSprite.getWidth() >> 6);
		labelOffsetY = (GameCanvas.revealSprite.getHeight() >> 4);
	if (viewportW < 480 || viewportH < 800) {
		if (viewportW >= 360 && viewportH >= 640) {
			labelOffsetX -= (GameCanvas.revealSprite.getWidth() >> 6);
			labelOffsetY -= (GameCanvas.revealSprite.getHeight() >> 6);
		} else if (viewportW >= 320 && viewportH >= 480) {
			labelOffsetX -= (GameCanvas.revealSprite.getWidth() >> 6);
		} else if (viewportW < 240 || viewportH < 320) {
			// nudge right/up for small devices
			labelOffsetX += (GameCanvas.revealSprite.getWidth() >> 4);
			labelOffsetY -= (GameCanvas.revealSprite.getHeight() >> 4);
		}
	}
	}

	/**
	 * Draws fresh card contents, switches the machine to state 2 / subState 6, clears every hold
	 * flag and starts the 100 ms intro.
	 */
	public final void startRound() {
		// randomize card contents
		for (int i = 0; i < 3; i++) {
			cardTypes[i] = -1;
			cardValues[i] = -1;
			frameIndex[i] = 0;
			effectPlayed[i] = 0;
			revealed[i] = false;
		}

		int czero = 0;
		int ccoin = 0;
		int cmult = 0;
		int[] coinBase = new int[3];
		for (int i = 0; i < 3; i++) {
		boolean accepted;
			do {
				accepted = true;
				// choose a random type out of 0=empty, 1=coin, 2=mult
				cardTypes[i] = RandomUtil.nextInt(3);
				if (cardTypes[i] == 2) {
					// limit mult to at most 2 occurrences
					if (cmult < 2) {
						cmult++;
						int index = RandomUtil.nextInt(multiplierValues.length);

						cardValues[i] = multiplierValues[index];
						// avoid duplicates of multiplier values
						for (int t = 0; t < i; t++) {
							if (cardTypes[t] == 2 && cardValues[t] == cardValues[i]) {
								int index2;
								do {
									index2 = RandomUtil.nextInt(multiplierValues.length);
									cardValues[i] = multiplierValues[index2];
								} while (cardValues[t] == cardValues[i]);
							}
						}
					} else {
						accepted = false;
					}
				} else if (cardTypes[i] == 1) {
					// limit coins to at most 2 occurrences
					if (ccoin < 2) {
						ccoin++;
						int index = RandomUtil.nextInt(coinValues.length);

						cardValues[i] = coinValues[index];
						// avoid duplicates of coin values
						for (int t = 0; t < i; t++) {
							if (cardTypes[t] == 1 && coinBase[t] == cardValues[i]) {
								int index2;
								do {
									index2 = RandomUtil.nextInt(coinValues.length);
									cardValues[i] = coinValues[index2];
								} while (coinBase[t] == cardValues[i]);
							}
						}
						coinBase[i] = cardValues[i];
						// scale coin values with the bet
						if (GameCanvas.machine.bet >= 50) {
							if (GameCanvas.machine.bet < 100) {
								cardValues[i] = (int) (cardValues[i] * 1.5);
							} else if (GameCanvas.machine.bet < 500) {
								cardValues[i] <<= 1;

							} else {
								cardValues[i] <<= 2;
							}
						}
					} else {
						accepted = false;
					}
				} else if (cardTypes[i] == 0) {
					// limit empty cards to at most 1 occurrence
					if (czero < 1) {
						czero++;
					} else {
						accepted = false;
					}
				}
			} while (!accepted);
		}

		selectedIndex = -1;
		// switch main game state to the bonus state
		GameCanvas.machine.state = 2;
		GameCanvas.machine.subState = 6;

		// start with the intro phase
		phase = -1;
		this.timer = 100;

		GameCanvas.machine.holdBit0 = false;
		GameCanvas.machine.holdBit8 = false;
		GameCanvas.machine.holdBit1 = false;
		GameCanvas.machine.holdBit2 = false;
		GameCanvas.machine.holdBit3 = false;
		GameCanvas.machine.holdBit4 = false;
		GameCanvas.machine.holdBit5 = false;
		GameCanvas.machine.holdBit6 = false;
		GameCanvas.machine.holdBit7 = false;

		GameCanvas.animator.start(250);
	}

	/**
	 * Advances the phase machine by one step; nothing happens until active is true.
	 */
	public final void update(long dt) {
		if (!active) {
			return;
		}

		if (phase == -1) {
			if (!inputEnabled) {
				// Counts down only while input is still disabled; timer is an int, so dt is
				// narrowed by the compound assignment.
				timer -= dt;
				if (timer <= 0) {
					// intro finished - allow player selection
					this.phase = 0;
					inputEnabled = true;
					GameCanvas.bonusOpen = true;
					return;
				}
			}
			return;
		} else if (phase == 0) {
			// player selection phase
			//  if selected, transit to reveal phase 1
			if (inputEnabled) {
				// Raised on every update while the game waits for a pick.
				GameCanvas.bonusWait = true;
			}
			return;
		} else if (phase == 1) {
			// reveal selected card for 2 seconds
			if (inputEnabled && timing) {
				this.timer -= dt;
				if (timer <= 0) {
					// reveal other cards
					phase = 2;
					this.timer = 2000;
				}
			}
			// animate selected card only (frame advance + effect once on reveal)

			for (int i = 0; i < 3; i++) {
				if (selectedIndex == i) {
					if (!revealed[i]) {
						frameIndex[i]++;
						// Frames advance one per update call, not by dt, so the flip speed follows
						// the update rate. The index is clamped to the last frame, and reaching
						// that frame marks the card revealed.
						if (frameIndex[i] > GameCanvas.spinSprite.getFrameSequenceLength() - 1) {
							frameIndex[i] = GameCanvas.spinSprite.getFrameSequenceLength() - 1;
						}
						if (frameIndex[i] == GameCanvas.spinSprite.getFrameSequenceLength() - 1) {
							revealed[i] = true;
						}
					} else {
						// effectPlayed switches paint from the blank reveal frame to the card
						// face. It is set on the update after the reveal, and only coin and
						// multiplier cards spawn an effect.
						if (effectPlayed[i] == 0) {
							effectPlayed[i]++;

							if (cardTypes[selectedIndex] == 1) {
								GameCanvas.spawnEffect(cardAreas[selectedIndex].getX() + labelOffsetX, cardAreas[selectedIndex].getY() + labelOffsetY, 3);

							} else if (cardTypes[selectedIndex] == 2) {
								GameCanvas.spawnEffect(cardAreas[selectedIndex].getX(), cardAreas[selectedIndex].getY(), 4);
							}
						}
					}
				}
			}

			return;
		} else if (phase == 2) {
			// reveal other cards animation
			if (inputEnabled && timing) {
				this.timer -= dt;
				if (timer <= 0) {
					// Clearing timing stops the countdown before the scroll phase.
					timing = false;
					phase = 3;
					GameCanvas.animator.start(250);

				}
			}
			// animate all remaining cards
			for (int i = 0; i < 3; i++) {
				if (!revealed[i]) {
					frameIndex[i]++;
					if (frameIndex[i] > GameCanvas.spinSprite.getFrameSequenceLength() - 1) {
						frameIndex[i] = GameCanvas.spinSprite.getFrameSequenceLength() - 1;
					}
					if (frameIndex[i] == GameCanvas.spinSprite.getFrameSequenceLength() - 1) {
						revealed[i] = true;
					}
				} else {
					// Cards forced to revealed by a tap skip the flip frames. This still sets
					// effectPlayed, so paint shows their face.
					if (effectPlayed[i] == 0) {
						effectPlayed[i]++;
					}
				}
			}
			return;
		} else if (phase == 3) {
			// scroll return to base
			if (inputEnabled) {
				// The scroll only moves downward by scrollStep and is clamped at scrollTarget.
				// Finalization runs once, on the step that lands on the target.
				if (GameCanvas.scrollX != GameCanvas.scrollTarget) {
					GameCanvas.scrollX -= GameCanvas.scrollStep;
					if (GameCanvas.scrollX < GameCanvas.scrollTarget) {
						GameCanvas.scrollX = GameCanvas.scrollTarget;
					}

					if (GameCanvas.scrollX == GameCanvas.scrollTarget) {
						// done returning — finalize
						inputEnabled = false;
						active = false;

						// Pays out through the machine when the coin card left a positive
						// pendingWin; otherwise advance() picks the next state. bonusFinished is
						// raised only after that call returns.
						GameCanvas.machine.bonusPending = true;
						// continue with payout via common helper
						if (GameCanvas.machine.pendingWin > 0) {
							GameCanvas.machine.startCoinPayout();
						} else {
							advance();
						}

						GameCanvas.bonusFinished = true;
					}
				}
			}
			return;
		}

	}

	public static void advance() {
		// A multiplier pick, seen as payingOut or a positive wonTotal, goes to the machine bonus
		// with auto mode off. Otherwise the game ends when credits plus pendingWin is zero or
		// less, else it returns to idle.
		if (GameCanvas.machine.payingOut || GameCanvas.machine.wonTotal > 0) {
			GameCanvas.machine.bonusRequested = true;
			GameCanvas.machine.bonusQueued = false;
			GameCanvas.machine.autoMode = false;
			GameCanvas.machine.startBonus();
		} else {
			if (GameCanvas.machine.credits + GameCanvas.machine.pendingWin <= 0) {
				GameCanvas.machine.displayCredits = 0;
				GameCanvas.machine.displayWin = 0;
				// stop auto when game over
				GameCanvas.machine.autoMode = false;
				GameCanvas.endGame();
			} else {
				GameCanvas.machine.returnToIdle();
			}
		}
	}

	public final void paint(Graphics g) {
		// draw background (static)
		int cx = GameCanvas.scrollX + (Display.width >> 1);
		int cy = Display.height >> 1;
		GameCanvas.drawBackground(g, cx, cy, true, false, GameCanvas.backgroundFrame);

		// draw intro text above the cards
		if (phase == 0) {
			String introText = GameCanvas.introText;
			// compute text offset to avoid drifting at different screens
			int txtOffset = (GameCanvas.revealSprite.getHeight() >> 1) + (GameCanvas.revealSprite.getHeight() >> 3) + (GameCanvas.revealSprite.getHeight() >> 4);
			// tuned nudges for smaller devices
			if (Display.width >= 360 && Display.height >= 640) {
				// keep default tuned offset for 360+ devices
			} else if (Display.width >= 320 && Display.height >= 480) {
				txtOffset -= GameCanvas.font.getHeight() >> 3;
			} else if (Display.width >= 240 && Display.height >= 320) {
				if (Display.height >= 400) {
					txtOffset += GameCanvas.font.getHeight() >> 2;
				} else {
					txtOffset -= GameCanvas.font.getHeight() >> 2;
				}
			} else if (Display.width >= 176 && Display.height >= 220) {
				if (Display.height >= 300) {
					txtOffset += GameCanvas.font.getHeight() + (GameCanvas.font.getHeight() >> 1);
				} else if (Display.height >= 287) {
					txtOffset += GameCanvas.font.getHeight() + (GameCanvas.font.getHeight() >> 2);
				} else if (Display.height >= 260) {
					txtOffset += GameCanvas.font.getHeight();

				} else if (Display.height >= 240) {
					txtOffset += GameCanvas.font.getHeight();
				} else if (Display.height >= 224) {
					txtOffset += (GameCanvas.font.getHeight() >> 1) + (GameCanvas.font.getHeight() >> 2);
				} else {
					txtOffset += GameCanvas.font.getHeight() >> 1;
				}
			} else {
				txtOffset += GameCanvas.font.getHeight() >> 1;
			}

			GameCanvas.font.drawString(g, introText.toCharArray(), cx, cy - txtOffset, Graphics.HCENTER | Graphics.TOP);
		} else if (phase == 1 || phase == 2) {
			// reveal phases: draw the reward message below the cards
			int textPad = 0;

			String actionMessage;

			// build action message based on revealed card type
			if (cardTypes[selectedIndex] == 1) {
				// coin reward message
				actionMessage = GameCanvas.bonusWord + " " + cardValues[selectedIndex] + " " + GameCanvas.coinWord + "!";
			} else if (cardTypes[selectedIndex] == 2) {
				// multiplier message
				actionMessage = GameCanvas.bonusWord + " " + cardValues[selectedIndex] + " " + GameCanvas.multiplierWord + "!";
			} else {
				// empty card message
				actionMessage = GameCanvas.noMatchText + "!";
			}

			// small devices nudges
			if ((Display.width < 480 || Display.height < 800) && !(Display.width >= 360 && Display.height >= 640)) {
				if (Display.width >= 320 && Display.height >= 480) {
					textPad -= GameCanvas.font.getHeight() >> 2;
				} else if (Display.width >= 240 && Display.height >= 320) {
					if (Display.height >= 400) {
						textPad += GameCanvas.font.getHeight() >> 1;
					} else {
						textPad -= GameCanvas.font.getHeight() >> 1;
					}
				} else if (Display.width >= 176 && Display.height >= 220) {
					if (Display.height >= 300) {
						textPad += GameCanvas.font.getHeight() >> 1;
					} else if (Display.height >= 287) {
						textPad += GameCanvas.font.getHeight() >> 2;
					} else if (Display.height < 260) {
						textPad -= (GameCanvas.font.getHeight() >> 1) + 1;
					}
				} else {
					textPad -= (GameCanvas.font.getHeight() >> 1) + 1;
				}
			}

			// if message is long, split into two lines
			if (GameCanvas.font.stringWidth(actionMessage.toCharArray()) > GameCanvas.textLimit - (GameCanvas.textLimit >> 2)) {
				// split into two lines: find first space then second space
				int sp1 = actionMessage.indexOf(" ");
				// sp2 is the second space in the whole message, so a coin or multiplier message
				// with a one-word bonus word breaks after the value.
				int sp2 = sp1 + 1 + actionMessage.substring(sp1 + 1, actionMessage.length()).indexOf(" ");
				String l1 = actionMessage.substring(0, sp2);
				String l2 = actionMessage.substring(sp2 + 1, actionMessage.length());
				GameCanvas.font.drawString(g, l1.toCharArray(), cx, cy + GameCanvas.revealSprite.getHeight() - (GameCanvas.revealSprite.getHeight() >> 2) + textPad, Graphics.HCENTER | Graphics.TOP);
				GameCanvas.font.drawString(g, l2.toCharArray(), cx, cy + GameCanvas.revealSprite.getHeight() - (GameCanvas.revealSprite.getHeight() >> 2) + GameCanvas.font.getHeight() + textPad - 1, Graphics.HCENTER | Graphics.TOP);
			} else {
				GameCanvas.font.drawString(g, actionMessage.toCharArray(), cx, cy + GameCanvas.revealSprite.getHeight() - (GameCanvas.revealSprite.getHeight() >> 2) + (GameCanvas.font.getHeight() >> 2) + textPad, Graphics.HCENTER | Graphics.TOP);
			}
		}
		if (phase == 0) {
			// pick phase: draw cards face-down
			for (int i = 0; i < 3; i++) {
				GameCanvas.spinSprite.setFrame(0);
				GameCanvas.spinSprite.setPosition(GameCanvas.scrollX + cardX[i] - (GameCanvas.spinSprite.getWidth() >> 1), cardY - (GameCanvas.spinSprite.getHeight() >> 1));
				GameCanvas.spinSprite.paint(g);
			}
		} else if (phase == 1) {
			// reveal animation and per-card drawing for selected/others
			for (int i = 0; i < 3; i++) {
				if (selectedIndex == i) {
					if (!revealed[i]) {
						GameCanvas.spinSprite.setFrame(frameIndex[i]);
						GameCanvas.spinSprite.setPosition(GameCanvas.scrollX + cardX[i] - (GameCanvas.spinSprite.getWidth() >> 1), cardY - (GameCanvas.spinSprite.getHeight() >> 1));
						GameCanvas.spinSprite.paint(g);
					} else {
						if (effectPlayed[i] == 0) {
							GameCanvas.revealSprite.setFrame(0);
							GameCanvas.revealSprite.setPosition(GameCanvas.scrollX + cardX[i] - (GameCanvas.revealSprite.getWidth() >> 1), cardY - (GameCanvas.revealSprite.getHeight() >> 1));
							GameCanvas.revealSprite.paint(g);

						} else {
							if (cardTypes[i] == 1) {
								GameCanvas.revealSprite.setFrame(4);
							} else if (cardTypes[i] == 2) {
								// A multiplier of 3 uses frame 1 and any other multiplier uses
								// frame 2. A coin uses frame 4 and an empty card frame 3, while
								// frame 0 is the blank face shown until effectPlayed is set.
								if (cardValues[i] == 3) {
									GameCanvas.revealSprite.setFrame(1);
								} else {
									GameCanvas.revealSprite.setFrame(2);
								}
							} else {
								GameCanvas.revealSprite.setFrame(3);
							}
							GameCanvas.revealSprite.setPosition(GameCanvas.scrollX + cardX[i] - (GameCanvas.revealSprite.getWidth() >> 1), cardY - (GameCanvas.revealSprite.getHeight() >> 1));
							GameCanvas.revealSprite.paint(g);
							// If the revealed card is a coin, show its value on the card
							if (cardTypes[i] == 1) {
								String valStr = cardValues[i] + "";
								GameCanvas.smallFont.drawString(g, valStr.toCharArray(), GameCanvas.scrollX + cardX[i] + labelOffsetX, cardY - (GameCanvas.smallFont.getHeight() >> 1) + labelOffsetY, Graphics.HCENTER | Graphics.TOP);
							}
						}
					}
				} else {
					GameCanvas.spinSprite.setFrame(0);
					GameCanvas.spinSprite.setPosition(GameCanvas.scrollX + cardX[i] - (GameCanvas.spinSprite.getWidth() >> 1), cardY - (GameCanvas.spinSprite.getHeight() >> 1));
					GameCanvas.spinSprite.paint(g);
				}
			}
		} else if (phase == 2 || phase == 3) {
			// reveal other cards visually
			for (int i = 0; i < 3; i++) {

				if (!revealed[i]) {
					GameCanvas.spinSprite.setFrame(frameIndex[i]);
					GameCanvas.spinSprite.setPosition(GameCanvas.scrollX + cardX[i] - (GameCanvas.spinSprite.getWidth() >> 1), cardY - (GameCanvas.spinSprite.getHeight() >> 1));
					GameCanvas.spinSprite.paint(g);
				} else {
					if (effectPlayed[i] == 0) {
						GameCanvas.revealSprite.setFrame(0);
						GameCanvas.revealSprite.setPosition(GameCanvas.scrollX + cardX[i] - (GameCanvas.revealSprite.getWidth() >> 1), cardY - (GameCanvas.revealSprite.getHeight() >> 1));
						GameCanvas.revealSprite.paint(g);
					} else {
						if (cardTypes[i] == 1) {
							GameCanvas.revealSprite.setFrame(4);
						} else if (cardTypes[i] == 2) {
							if (cardValues[i] == 3) {
								GameCanvas.revealSprite.setFrame(1);
							} else {
								GameCanvas.revealSprite.setFrame(2);
							}
						} else if (cardTypes[i] == 0) {
							GameCanvas.revealSprite.setFrame(3);
						} else {
							// An unset type (-1) draws the coin face here.
							GameCanvas.revealSprite.setFrame(4);
						}
						GameCanvas.revealSprite.setPosition(GameCanvas.scrollX + cardX[i] - (GameCanvas.revealSprite.getWidth() >> 1), cardY - (GameCanvas.revealSprite.getHeight() >> 1));
						GameCanvas.revealSprite.paint(g);
						// If this revealed card is a coin, show the coin amount on top
						if (cardTypes[i] == 1) {
							String valStr = cardValues[i] + "";
							GameCanvas.smallFont.drawString(g, valStr.toCharArray(), GameCanvas.scrollX + cardX[i] + labelOffsetX, cardY - (GameCanvas.smallFont.getHeight() >> 1) + labelOffsetY, Graphics.HCENTER | Graphics.TOP);
						}
					}
				}
			}
		}
	}

	public final void handleTouch(int x, int y) {
		if (!inputEnabled) {
			return;
		}
		if (phase == 0) {
			for (int i = 0; i < 3; i++) {
				if (cardAreas[i].contains(x, y)) {
					// player selects card i

					selectedIndex = i;
					frameIndex[selectedIndex] = 0;
					effectPlayed[selectedIndex] = 0;

					if (cardTypes[selectedIndex] == 1) {
						// The reward is booked at touch time, before any reveal animation. Only
						// the first card whose area holds the point counts, since the method
						// returns at once.
						GameCanvas.machine.pendingWin += cardValues[selectedIndex];
					} else if (cardTypes[selectedIndex] == 2) {
						// A multiplier adds to wonTotal and sets payingOut, which makes advance()
						// start the machine bonus instead of returning to idle.
						GameCanvas.machine.wonTotal += cardValues[selectedIndex];
						GameCanvas.machine.payingOut = true;
						GameCanvas.machine.startAlertB();
					}

					this.phase = 1;
					this.timer = 2000;
					timing = true;
					return;
				}
			}
		} else if (phase == 1 || phase == 2) {
			// tapping during the reveal speeds it up
			if (phase == 2) {
				boolean all = true;
				for (int t = 0; t < 3; t++) {
					if (!revealed[t]) {
						all = false;
						break;
					}
				}
				if (all) {
					// bring to last tick so it ends next update
					if (this.timer > 100) {
						this.timer = 100;
					}
				} else {
					// finish the flip animation of all cards at once
					for (int p = 0; p < 3; p++) {
						if (!revealed[p]) {
							revealed[p] = true;
						}
					}
				}
			}
			if (phase == 1) {
				if (this.timer > 100) {
					this.timer = 100;
				}
			}

		}
	}
}
