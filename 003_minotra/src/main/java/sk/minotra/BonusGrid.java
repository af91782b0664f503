/*
 * Runs a six-card pick bonus round: three cards in each of two rows are dealt hidden values, the
 * player touches one to claim it, and then all the cards are turned over before the screen slides
 * away. layoutSlots fixes the card centres and hit rectangles from the screen and sprite sizes,
 * and generate deals the cards and moves the shared game into the bonus. update then advances a
 * timed state machine each frame, and handleTouch records the pick or shortens the current wait.
 * draw renders each state from the same arrays, shifted horizontally by GameAssets.slideOffset.
 */
package sk.minotra;

import javax.microedition.lcdui.Graphics;

import sk.minotra.util.Rect;
import sk.minotra.util.Rng;
import sk.minotra.game.GameAssets;

public final class BonusGrid {
/* members */
    /* config */
    private int[] prizeValues = {100, 300, 500, 800};
    /**
     * Indexed by bet band in generate: index 1 is used for betPerLine 50–99, index 2 for 100–499
     * and index 3 for 500 and above; below 50 the prize value is left unscaled.
     */
    private double[] prizeMultipliers = {1.0, 1.5, 2.0, 4.0};
    /**
     * Values a special card can carry; draw shows frame 3 for the value 3 and frame 4 for any
     * other.
     */
    private int[] specialValues = {3, 5};
    /**
     * Per-type caps used by generate's rejection loop; their sum (1 + 4 + 2 = 7) is at least the
     * six slots, so a type with room always remains and the dealing loop terminates.
     */
    private int zeroLimit = 1;
    private int oneLimit = 4;
    private int twoLimit = 2;

    /* timing and state */
    private int timer = 0;
    /**
     * Round phase: -1 is the delay before play, 0 awaits a pick, 1 reveals the picked card, 2
     * reveals the rest, 3 settles the cards back, and 4 slides the screen out.
     */
    public int state = 0;

    /* control flags */
    public boolean active = false;
    /**
     * Set once a pick lands; states 1–3 count their timers down only while it is true, and it is
     * cleared when leaving state 3.
     */
    public boolean hitRegistered = false;
    /**
     * Set when the opening delay ends and cleared when the slide-out finishes; handleTouch ignores
     * every touch while it is false.
     */
    public boolean running = false;

    /* layout data */
    public int[] types = new int[6];
    /**
     * Per-slot card type: 0 carries no value, 1 is a prize added to the win amount, and 2 is a
     * special value added to the gamble stake; -1 means not yet dealt.
     */
    public int[] values = new int[6];
    /**
     * Index of the picked slot, or -1 before any pick.
     */
    public int selected = -1;
    private int[] xPositions = new int[6];
    private int[] yPositions = new int[6];
    /**
     * Face-up progress of each card: 0 shows the back, 1 the plain front and 2 the front with its
     * symbol.
     */
    private int[] revealLevels = new int[6];
    /**
     * Ensures the picked card's effect is spawned only once per round.
     */
    private boolean resolved = false;

    /* visibility */
    public boolean[] revealed = new boolean[6];

    /* hit areas */
    private Rect[] areas = new Rect[6];

/* methods */
    public final void layoutSlots() {
        // Card centres are spaced one card width plus an eighth apart; with a 64-pixel card the
        // spacing is 72, and on a shrunk tier it becomes 70 and the centre column shifts left by
        // 2.
        int cx = MainCanvas.width >> 1;
        int spacing = GameAssets.cardSprite.getWidth() + (GameAssets.cardSprite.getWidth() >> 3);
        // Only two size bands shrink the layout: at least 360x640 but smaller than 480x800, and at
        // least 240x320 but smaller than 320x480. Screens in between, or smaller than 240x320,
        // keep the full spacing.
        if (MainCanvas.width < 480 || MainCanvas.height < 800) {
            if (MainCanvas.width >= 360 && MainCanvas.height >= 640) {
                cx -= GameAssets.cardSprite.getWidth() >> 5;
                spacing -= GameAssets.cardSprite.getWidth() >> 5;
            } else {
                if (MainCanvas.width < 320 || MainCanvas.height < 480) {
                    if (MainCanvas.width >= 240 && MainCanvas.height >= 320) {
                        cx -= GameAssets.cardSprite.getWidth() >> 5;
                        spacing -= GameAssets.cardSprite.getWidth() >> 5;
                    }
                }
            }
        }
        xPositions[0] = cx - spacing;
        xPositions[1] = cx;
        xPositions[2] = cx + spacing;
        // The bottom row reuses the top row's three columns, so slots 0–2 sit above slots 3–5.
        xPositions[3] = xPositions[0];
        xPositions[4] = xPositions[1];
        xPositions[5] = xPositions[2];
        // The top-row centre is three quarters of a card height above the panel's middle, and the
        // bottom-row centre is three eighths of a card height below it. With an 80-pixel card that
        // gives -60 and +30, so the rows are 90 pixels apart and leave a 10-pixel gap.
        yPositions[0] = GameAssets.panelY + (GameAssets.panelImage.getHeight() >> 1) - GameAssets.cardSprite.getHeight() + (GameAssets.cardSprite.getHeight() >> 2);
        yPositions[1] = yPositions[0];
        yPositions[2] = yPositions[0];
        yPositions[3] = GameAssets.panelY + (GameAssets.panelImage.getHeight() >> 1) + (GameAssets.cardSprite.getHeight() >> 2) + (GameAssets.cardSprite.getHeight() >> 3);
        yPositions[4] = yPositions[3];
        yPositions[5] = yPositions[3];
        if (!GameAssets.topAligned) {
            // center the grid vertically in the space left above the bars
            int offset = (MainCanvas.height - GameAssets.bottomBarImage.getHeight() - GameAssets.statusBar.height) >> 1;
            for (int i = 0; i < 6; ++i) {
                yPositions[i] += offset;
            }
        }
        for (int i = 0; i < 6; ++i) {
            // Hit rectangles are built from the unshifted centres and do not include slideOffset,
            // so they match the drawn cards only while that offset is zero.
            areas[i] = new Rect(
                    xPositions[i] - (GameAssets.cardSprite.getWidth() >> 1),
                    yPositions[i] - (GameAssets.cardSprite.getHeight() >> 1),
                    GameAssets.cardSprite.getWidth(),
                    GameAssets.cardSprite.getHeight());
        }
        // Clears any previous deal so that draw and handleTouch see no values until generate runs.
        for (int i = 0; i < 6; ++i) {
            types[i] = -1;
            values[i] = -1;
            revealed[i] = false;
        }
        selected = -1;
        for (int i = 0; i < 6; ++i) {
            revealLevels[i] = 0;
        }
        resolved = false;
    }

    public final void generate() {
        // Resets the same per-slot state as layoutSlots, so a new deal can follow a finished round
        // without calling layoutSlots again.
        for (int i = 0; i < 6; ++i) {
            types[i] = -1;
            values[i] = -1;
            revealed[i] = false;
            revealLevels[i] = 0;
        }
        resolved = false;
        int zeroCount = 0;
        int oneCount = 0;
        int twoCount = 0;
        for (int i = 0; i < 6; ++i) {
            boolean ok;
            do {
                ok = true;
                // Rejection sampling: a type whose cap is already reached sets ok to false and the
                // slot is rolled again, so the deal never holds more than one type 0, four type 1
                // or two type 2 cards.
                types[i] = Rng.randomInt(3);
                if (types[i] == 2) {
                    if (twoCount < twoLimit) {
                        ++twoCount;
                        int rnd = Rng.randomInt(specialValues.length);
                        values[i] = specialValues[rnd];
                        // Re-rolls a special value that repeats an earlier one; the check does not
                        // restart after a re-roll, which is enough while at most one earlier
                        // special can exist.
                        for (int j = 0; j < i; ++j) {
                            if (types[j] == 2 && values[j] == values[i]) {
                                do {
                                    rnd = Rng.randomInt(specialValues.length);
                                    values[i] = specialValues[rnd];
                                } while (values[j] == values[i]);
                            }
                        }
                    } else {
                        ok = false;
                    }
                } else if (types[i] == 1) {
                    if (oneCount < oneLimit) {
                        ++oneCount;
                        int rnd = Rng.randomInt(prizeValues.length);
                        values[i] = prizeValues[rnd];
                        // Scales the prize by the bet band; for example, a 300 prize at a bet of
                        // 75 becomes (int)(300 * 1.5) = 450, and at a bet of 600 it becomes 1200.
                        if (GameAssets.game.betPerLine >= 50) {
                            if (GameAssets.game.betPerLine < 100) {
                                values[i] = (int)(values[i] * prizeMultipliers[1]);
                            } else if (GameAssets.game.betPerLine < 500) {
                                values[i] = (int)(values[i] * prizeMultipliers[2]);
                            } else {
                                values[i] = (int)(values[i] * prizeMultipliers[3]);
                            }
                        }
                        // Keeps prize values distinct across the deal: after a re-roll, j is set
                        // to -1 so the loop's ++j restarts the comparison at slot 0 against every
                        // earlier prize. Four base values and a cap of four prize cards leave a
                        // distinct value available.
                        for (int j = 0; j < i; ++j) {
                            if (types[j] == 1 && values[j] == values[i]) {
                                do {
                                    rnd = Rng.randomInt(prizeValues.length);
                                    values[i] = prizeValues[rnd];
                                    if (GameAssets.game.betPerLine >= 50) {
                                        if (GameAssets.game.betPerLine < 100) {
                                            values[i] = (int)(values[i] * prizeMultipliers[1]);
                                        } else if (GameAssets.game.betPerLine < 500) {
                                            values[i] = (int)(values[i] * prizeMultipliers[2]);
                                        } else {
                                            values[i] = (int)(values[i] * prizeMultipliers[3]);
                                        }
                                    }
                                } while (values[j] == values[i]);
                                j = -1;
                            }
                        }
                    } else {
                        ok = false;
                    }
                } else if (types[i] == 0) {
                    if (zeroCount < zeroLimit) {
                        ++zeroCount;
                    } else {
                        ok = false;
                    }
                }
            } while (!ok);
        }
        selected = -1;
        // Moves the shared game into the bonus and clears every held or lit control, so no
        // base-game button stays active during the round.
        GameAssets.game.gameState = 2;
        GameAssets.game.subState = 6;
        // Starts the round in the delay state with 100 ms to wait before the cards accept a pick.
        state = -1;
        timer = 100;
        GameAssets.game.betUpHeld = false;
        GameAssets.game.betDownHeld = false;
        GameAssets.game.spinButtonOn = false;
        GameAssets.game.linesButtonOn = false;
        GameAssets.game.betDownOn = false;
        GameAssets.game.betUpOn = false;
        GameAssets.game.collectOn = false;
        GameAssets.game.highOn = false;
        GameAssets.game.lowOn = false;
        GameAssets.transition.start(250);
    }

    public final void update(long dt) {
        if (active) {
            if (state == -1) {
                if (!running) {
                    // The delay counts down only while not running; once it expires, the round
                    // starts running and its start is reported through GameAssets.bonusStarted.
                    timer = (int)(timer - dt);
                    if (timer <= 0) {
                        state = 0;
                        running = true;
                        GameAssets.bonusStarted = true;
                    }
                }
            } else if (state == 0) {
                if (running) {
                    // Raised on every frame while waiting, not just once.
                    GameAssets.bonusAwaitingPick = true;
                }
            } else if (state == 1) {
                // After a pick, handleTouch sets the timer to 2000 ms; when it runs out, state 2
                // gets 1500 ms.
                if (running && hitRegistered) {
                    timer = (int)(timer - dt);
                    if (timer <= 0) {
                        state = 2;
                        timer = 1500;
                    }
                }
                // The picked card advances one step per update: first it is marked revealed, then
                // its level rises to 1 and then to 2. On the following update the effect for its
                // type is spawned once; type 0 spawns none.
                for (int i = 0; i < 6; ++i) {
                    if (selected == i) {
                        if (!revealed[i]) {
                            revealed[i] = true;
                        } else if (revealLevels[i] < 2) {
                            ++revealLevels[i];
                            if (revealLevels[i] > 2) {
                                revealLevels[i] = 2;
                            }
                        } else if (!resolved) {
                            resolved = true;
                            if (types[selected] == 1) {
                                GameAssets.spawnEffect(areas[selected].centerX(), areas[selected].centerY(), 3);
                            } else if (types[selected] == 2) {
                                GameAssets.spawnEffect(areas[selected].centerX(), areas[selected].centerY(), 4);
                            }
                        }
                    }
                }
            } else if (state == 2) {
                if (running && hitRegistered) {
                    timer = (int)(timer - dt);
                    if (timer <= 0) {
                        state = 3;
                        timer = 250;
                    }
                }
                // Turns over every card with the same per-update steps, so cards not picked become
                // revealed and then rise to level 2 on later frames.
                for (int i = 0; i < 6; ++i) {
                    if (!revealed[i]) {
                        revealed[i] = true;
                    } else if (revealLevels[i] < 2) {
                        ++revealLevels[i];
                        if (revealLevels[i] > 2) {
                            revealLevels[i] = 2;
                        }
                    }
                }
            } else if (state == 3) {
                // When the 250 ms of state 3 run out, state 4 and the screen transition begin
                // together.
                if (running && hitRegistered) {
                    timer = (int)(timer - dt);
                    if (timer <= 0) {
                        hitRegistered = false;
                        state = 4;
                        GameAssets.transition.start(250);
                    }
                }
                // Steps each card's level back down toward 0 by one per update, so the cards drop
                // back to the plain back frame.
                for (int i = 0; i < 6; ++i) {
                    if (revealLevels[i] > 0) {
                        --revealLevels[i];
                        if (revealLevels[i] < 0) {
                            revealLevels[i] = 0;
                        }
                    }
                }
            } else if (state == 4 && running) {
                // The slide moves slideOffset down by slideSpeed each frame and clamps at
                // slideTarget, so it only finishes if the offset starts above the target.
                if (GameAssets.slideOffset != GameAssets.slideTarget) {
                    GameAssets.slideOffset -= GameAssets.slideSpeed;
                    if (GameAssets.slideOffset < GameAssets.slideTarget) {
                        GameAssets.slideOffset = GameAssets.slideTarget;
                    }
                    if (GameAssets.slideOffset == GameAssets.slideTarget) {
                        running = false;
                        active = false;
                        GameAssets.game.visible = true;
                        // Ends the bonus by handing control back to the game: a positive win goes
                        // to the cash-out, and anything else goes through resumeGame.
                        if (GameAssets.game.winAmount > 0) {
                            GameAssets.game.startCashOut();
                        } else {
                            resumeGame();
                        }
                        GameAssets.bonusFinished = true;
                    }
                }
            }
        }
    }

    /**
     * Picks how the base game continues after a bonus with no cash win. A special pick (bonusMode
     * or a positive gamble stake) leads to the collect flow with the auto-spin flags set.
     * Otherwise the game returns to idle if credits plus the win are positive, and reaches game
     * over if they are not.
     */
    public static void resumeGame() {
        if (GameAssets.game.bonusMode || GameAssets.game.gambleStake > 0) {
            GameAssets.game.autoSpinFlag = true;
            GameAssets.game.autoSpinFlag2 = false;
            GameAssets.game.holdsEnabled = false;
            GameAssets.game.startCollect();
        } else if (GameAssets.game.credits + GameAssets.game.winAmount > 0) {
            GameAssets.game.resetToIdle();
        } else {
            GameAssets.game.displayedWin = 0;
            GameAssets.game.displayedCredits = 0;
            GameAssets.game.holdsEnabled = false;
            GameAssets.gameOver();
        }
    }

    /**
     * In state -1 only the background is drawn, so the cards first appear once the opening delay
     * ends.
     */
    public final void draw(Graphics g) {
        GameAssets.drawBackground(g, GameAssets.bonusBackground, true);
        if (state == 0) {
            for (int i = 0; i < 6; ++i) {
                GameAssets.cardSprite.setFrame(1);
                GameAssets.cardSprite.setPosition(GameAssets.slideOffset + xPositions[i] - (GameAssets.cardSprite.getWidth() >> 1), yPositions[i] - (GameAssets.cardSprite.getHeight() >> 1));
                GameAssets.cardSprite.paint(g);
            }
        } else if (state == 1) {
            // In state 1 every card except the picked one keeps its back; the picked one shows
            // level 1 as a plain front, and level 2 adds the highlight and its symbol.
            for (int i = 0; i < 6; ++i) {
                if (selected != i || !revealed[i] || revealLevels[i] == 0) {
                    GameAssets.cardSprite.setFrame(1);
                    GameAssets.cardSprite.setPosition(GameAssets.slideOffset + xPositions[i] - (GameAssets.cardSprite.getWidth() >> 1), yPositions[i] - (GameAssets.cardSprite.getHeight() >> 1));
                    GameAssets.cardSprite.paint(g);
                } else if (revealLevels[i] == 1) {
                    GameAssets.cardSprite.setFrame(0);
                    GameAssets.cardSprite.setPosition(GameAssets.slideOffset + xPositions[i] - (GameAssets.cardSprite.getWidth() >> 1), yPositions[i] - (GameAssets.cardSprite.getHeight() >> 1));
                    GameAssets.cardSprite.paint(g);
                } else if (revealLevels[i] == 2) {
                    GameAssets.cardSprite.setFrame(0);
                    GameAssets.cardSprite.setPosition(GameAssets.slideOffset + xPositions[i] - (GameAssets.cardSprite.getWidth() >> 1), yPositions[i] - (GameAssets.cardSprite.getHeight() >> 1));
                    GameAssets.cardSprite.paint(g);
                    // Anchor 3 combines HCENTER and VCENTER, so the highlight is centred on the
                    // card centre rather than placed by its corner.
                    g.drawImage(GameAssets.highlightImage, GameAssets.slideOffset + xPositions[i], yPositions[i], 3);
                    if (types[i] == 1) {
                        // Symbol frames: 2 for a prize, 3 for a special with value 3, 4 for any
                        // other special, and 5 for type 0; frames 0 and 1 are the plain front and
                        // the back.
                        GameAssets.cardSprite.setFrame(2);
                    } else if (types[i] == 2) {
                        if (values[i] == 3) {
                            GameAssets.cardSprite.setFrame(3);
                        } else {
                            GameAssets.cardSprite.setFrame(4);
                        }
                    } else {
                        GameAssets.cardSprite.setFrame(5);
                    }
                    GameAssets.cardSprite.setPosition(GameAssets.slideOffset + xPositions[i] - (GameAssets.cardSprite.getWidth() >> 1), yPositions[i] - (GameAssets.cardSprite.getHeight() >> 1));
                    GameAssets.cardSprite.paint(g);
                    if (types[i] == 1) {
                        // Anchor 17 combines HCENTER and TOP, so the prize amount is centred
                        // horizontally and starts half a line above the card centre.
                        GameAssets.fontDigits.drawText(g, new StringBuffer().append(values[i]).append("").toString().toCharArray(), GameAssets.slideOffset + xPositions[i], yPositions[i] - (GameAssets.fontDigits.getLineHeight() >> 1), 17);
                    }
                }
            }
        } else if (state == 2 || state == 3 || state == 4) {
            for (int i = 0; i < 6; ++i) {
                // The picked card is skipped while still unrevealed, which can happen for one
                // frame if a touch jumps straight to a later state.
                if (!revealed[i]) {
                    boolean draw = true;
                    if (selected == i) {
                        draw = false;
                    }
                    if (draw) {
                        GameAssets.cardSprite.setFrame(1);
                        GameAssets.cardSprite.setPosition(GameAssets.slideOffset + xPositions[i] - (GameAssets.cardSprite.getWidth() >> 1), yPositions[i] - (GameAssets.cardSprite.getHeight() >> 1));
                        GameAssets.cardSprite.paint(g);
                    }
                } else if (revealLevels[i] == 0) {
                    GameAssets.cardSprite.setFrame(1);
                    GameAssets.cardSprite.setPosition(GameAssets.slideOffset + xPositions[i] - (GameAssets.cardSprite.getWidth() >> 1), yPositions[i] - (GameAssets.cardSprite.getHeight() >> 1));
                    GameAssets.cardSprite.paint(g);
                } else if (revealLevels[i] == 1) {
                    GameAssets.cardSprite.setFrame(0);
                    GameAssets.cardSprite.setPosition(GameAssets.slideOffset + xPositions[i] - (GameAssets.cardSprite.getWidth() >> 1), yPositions[i] - (GameAssets.cardSprite.getHeight() >> 1));
                    GameAssets.cardSprite.paint(g);
                } else if (revealLevels[i] == 2) {
                    GameAssets.cardSprite.setFrame(0);
                    GameAssets.cardSprite.setPosition(GameAssets.slideOffset + xPositions[i] - (GameAssets.cardSprite.getWidth() >> 1), yPositions[i] - (GameAssets.cardSprite.getHeight() >> 1));
                    GameAssets.cardSprite.paint(g);
                    // From state 2 on, only the picked card keeps the highlight, which marks it
                    // among the revealed cards.
                    if (selected == i) {
                        g.drawImage(GameAssets.highlightImage, GameAssets.slideOffset + xPositions[i], yPositions[i], 3);
                    }
                    if (types[i] != 1) {
                        if (types[i] == 2) {
                            if (values[i] == 3) {
                                GameAssets.cardSprite.setFrame(3);
                            } else {
                                GameAssets.cardSprite.setFrame(4);
                            }
                        } else if (types[i] == 0) {
                            GameAssets.cardSprite.setFrame(5);
                        } else {
                            GameAssets.cardSprite.setFrame(2);
                        }
                    } else {
                        GameAssets.cardSprite.setFrame(2);
                    }
                    GameAssets.cardSprite.setPosition(GameAssets.slideOffset + xPositions[i] - (GameAssets.cardSprite.getWidth() >> 1), yPositions[i] - (GameAssets.cardSprite.getHeight() >> 1));
                    GameAssets.cardSprite.paint(g);
                    if (types[i] == 1) {
                        GameAssets.fontDigits.drawText(g, new StringBuffer().append(values[i]).append("").toString().toCharArray(), GameAssets.slideOffset + xPositions[i], yPositions[i] - (GameAssets.fontDigits.getLineHeight() >> 1), 17);
                    }
                }
            }
        }
    }

    /**
     * Touches are ignored until the opening delay has set running and after the slide-out clears
     * it.
     */
    public final void handleTouch(int x, int y) {
        if (running) {
            if (state == 0) {
                for (int i = 0; i < 6; ++i) {
                    // The first rectangle containing the point wins. A prize adds to winAmount, a
                    // special adds to gambleStake, enables bonusMode and starts the big-win
                    // banner, and type 0 pays nothing; in every case the reveal starts with 2000
                    // ms on the timer.
                    if (areas[i].contains(x, y)) {
                        selected = i;
                        if (types[selected] == 1) {
                            GameAssets.game.winAmount += values[selected];
                        } else if (types[selected] == 2) {
                            GameAssets.game.gambleStake += values[selected];
                            GameAssets.game.bonusMode = true;
                            GameAssets.game.startBigWinBanner();
                        }
                        state = 1;
                        timer = 2000;
                        hitRegistered = true;
                        // Returning stops the scan so that one touch can claim only one card; a
                        // touch outside every card leaves the state at 0.
                        return;
                    }
                }
            } else if (state == 1 || state == 2 || state == 3) {
                // A touch during the reveal acts as a skip: in states 2 and 3 it first turns every
                // card over, and a later touch cuts the remaining wait to at most 100 ms.
                if (state == 2 || state == 3) {
                    boolean allRevealed = true;
                    for (int i = 0; i < 6; ++i) {
                        if (!revealed[i]) {
                            allRevealed = false;
                            break;
                        }
                    }
                    if (allRevealed) {
                        if (timer > 100) {
                            timer = 100;
                        }
                    } else {
                        for (int i = 0; i < 6; ++i) {
                            if (!revealed[i]) {
                                revealed[i] = true;
                            }
                        }
                    }
                } else if (timer > 100) {
                    timer = 100;
                }
            }
        }
    }
}
