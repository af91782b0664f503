/*
 * Runs a six-box pick-a-prize bonus screen on a two-row, three-column grid. layout places the
 * boxes from the screen size and the bonus sprite's dimensions, and must run before update or
 * paint, which read its positions, hit boxes and bounce distances. generatePrizes fills the boxes,
 * switches the player to the bonus screen and starts phase -1, and update then moves phase forward
 * on elapsed-time countdowns and per-box lid offsets. paint draws whatever the current phase and
 * those offsets describe, and moveSelection moves the cursor. The state is kept in public fields
 * and in MainGame statics shared with the rest of the game.
 */
package sk.minotra;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Layer;

import sk.minotra.util.Bounds;
import sk.minotra.util.RandomUtil;
import sk.minotra.game.MainGame;

/**
 * Holds prize tables, grid geometry and animation state for one bonus round; the public fields are
 * read and set from outside as well.
 */
public final class BonusGrid
{
  /**
   * Base cash prizes; with at most four cash boxes and duplicates redrawn, four cash boxes receive
   * all four amounts once each.
   */
  private int[] amounts = new int[]{100, 300, 500, 800};
  /**
   * Level multipliers applied to cash: levels 50 to 99 use index 1, 100 to 499 index 2, and 500 or
   * more index 3.
   */
  private double[] multipliers = new double[]{1.0, 1.5, 2.0, 4.0};
  /**
   * Bonus-count prizes; paint shows frame 1 for a value of 3 and frame 2 for any other bonus
   * value.
   */
  private int[] bonusCounts = new int[]{3, 5};
  /**
   * Caps per prize type; they sum to seven, so all six slots can always be filled, although a slot
   * may need several random draws.
   */
  private int maxEmptyPicks = 1;
  private int maxCashPicks = 4;
  private int maxBonusPicks = 2;
  
  // Bonus state
  public int timer = 0;
  /**
   * -1 is the opening countdown, 0 waits for a pick, 1 opens the chosen box, 2 raises every lid, 3
   * lowers them, and 4 scrolls the view away.
   */
  public int phase = 0;
  public boolean running = false;
  public boolean timing = false;
  public boolean revealed = false;
  // Prize types: 0 = empty, 1 = cash amount, 2 = bonus count
  public int[] types = new int[6];
  /**
   * Prize value per slot: a cash amount for type 1, a bonus count for type 2, and -1 after a
   * reset.
   */
  public int[] values = new int[6];
  /**
   * Cursor index into the grid: 0 to 2 is the top row and 3 to 5 the bottom row, left to right.
   */
  public int selected = -1;
  private int[] columnX = new int[6];
  private int[] rowY = new int[6];
  private int textOffsetX = 0;
  private int textOffsetY = 0;
  private int bounceLimit = 0;
  private int bounceStep = 0;
  /**
   * Vertical lid displacement per box in pixels. Lids are drawn this far up, and non-selected
   * contents this far down in phases 2 to 4.
   */
  private int[] offsets = new int[6];
  /**
   * Stays true until the selected box's lid has reached full height and its sound has played.
   * While it is false, the selected box is drawn without a lid.
   */
  private boolean selectionPending = true;
  public boolean[] opened = new boolean[6];
  private Bounds[] hitBoxes = new Bounds[6];
  
  /**
   * Recomputes all geometry and resets every slot to closed and empty, with the cursor on slot 0.
   */
  public final void layout()
  {
    int centerX = DisplayInfo.screenWidth >> 1;
    // Column pitch is the sprite width plus one eighth of it; for example, a 64-pixel sprite on a
    // 240-pixel screen gives 72 and columns at 48, 120 and 192.
    int columnSpacing = ((Layer)MainGame.bonusLayer).getWidth() + (((Layer)MainGame.bonusLayer).getWidth() >> 3);
    columnX[0] = centerX - columnSpacing;
    columnX[1] = centerX;
    columnX[2] = centerX + columnSpacing;
    columnX[3] = columnX[0];
    columnX[4] = columnX[1];
    columnX[5] = columnX[2];
    int rowShift = ((Layer)MainGame.bonusLayer).getHeight() >> 2;
    int lowerRowShift = 0;
    // True unless the screen is at least 480x800 or at least 360x640; those larger screens keep
    // the default shift of a quarter sprite height.
    if((DisplayInfo.screenWidth < 480 || DisplayInfo.screenHeight < 800) && (DisplayInfo.screenWidth < 360 || DisplayInfo.screenHeight < 640))
    {
      if(DisplayInfo.screenWidth >= 320 && DisplayInfo.screenHeight >= 480)
      {
        // 320x480 and up: rows move up by an extra h/32, so a 64-pixel sprite's shift goes from 16
        // to 18.
        rowShift += ((Layer)MainGame.bonusLayer).getHeight() >> 5;
      }
      else if(DisplayInfo.screenWidth >= 240 && DisplayInfo.screenHeight >= 320)
      {
        lowerRowShift = ((Layer)MainGame.bonusLayer).getHeight() >> 4;
      }
      else
      {
        // Smallest screens: the top row moves down by h/8 and the bottom row moves up by h/8.
        // Below 220 pixels of height the top-row shift returns to h/4, while the bottom-row
        // adjustment stays.
        rowShift -= ((Layer)MainGame.bonusLayer).getHeight() >> 3;
        lowerRowShift = 0 - (((Layer)MainGame.bonusLayer).getHeight() >> 3);
        if(DisplayInfo.screenHeight < 220) rowShift = ((Layer)MainGame.bonusLayer).getHeight() >> 2;
      }
    }

    // Centres the two rows on the plate's middle. With h = 64 and a shift of 16, rows sit 60 above
    // and 52 below it, so the rows are 2h - h/4 + lowerRowShift = 112 apart.
    rowY[0] = MainGame.gridTop + (MainGame.plate.getHeight() >> 1) - ((Layer)MainGame.bonusLayer).getHeight() + (((Layer)MainGame.bonusLayer).getHeight() >> 2) + (((Layer)MainGame.bonusLayer).getHeight() >> 4) - rowShift;
    rowY[1] = rowY[0];
    rowY[2] = rowY[0];
    rowY[3] = MainGame.gridTop + (MainGame.plate.getHeight() >> 1) + ((Layer)MainGame.bonusLayer).getHeight() + (((Layer)MainGame.bonusLayer).getHeight() >> 4) - rowShift + lowerRowShift;
    rowY[4] = rowY[3];
    rowY[5] = rowY[3];
    if(!MainGame.fixedLayout)
    {
      // When the layout is not fixed, both rows move down by half the height left after the header
      // and footer.
      int verticalOffset = (DisplayInfo.screenHeight - MainGame.header.getHeight() - MainGame.footer.height) >> 1;

      for(int i = 0; i < 6; ++i)
        rowY[i] += verticalOffset;
    }

    for(int i = 0; i < 6; ++i)
    {
      // Sprite-sized rectangle centred on each box; update passes its corner to playSound.
      hitBoxes[i] = new Bounds(columnX[i] - (((Layer)MainGame.bonusLayer).getWidth() >> 1), rowY[i] - (((Layer)MainGame.bonusLayer).getHeight() >> 1), ((Layer)MainGame.bonusLayer).getWidth(), ((Layer)MainGame.bonusLayer).getHeight());
    }

    for(int i = 0; i < 6; ++i)
    {
      types[i] = -1;
      values[i] = -1;
      opened[i] = false;
    }

    selected = -1;
    // The cursor ends on slot 0.
    selected = 0;
    textOffsetX = 1;
    // Pulls prize text up by an eighth of the sprite height so it sits on the open box's contents.
    textOffsetY = -(((Layer)MainGame.bonusLayer).getHeight() >> 3) + 1;

    for(int i = 0; i < 6; ++i)
    {
      offsets[i] = 0;
    }

    // Half-open lift height, h/2 - h/8 - h/32; for h = 64 this is 22. The selected lid rises to
    // twice this, and bounceStep (16 here) is the per-update step.
    bounceLimit = (((Layer)MainGame.bonusLayer).getHeight() >> 1) - (((Layer)MainGame.bonusLayer).getHeight() >> 3) - (((Layer)MainGame.bonusLayer).getHeight() >> 5);
    bounceStep = ((Layer)MainGame.bonusLayer).getHeight() >> 2;
    ((Layer)MainGame.bonusLayer).getHeight();
    ((Layer)MainGame.bonusLayer).getHeight();
    // Re-arms the one-time sound and lid removal for the next pick.
    selectionPending = true;
  }
  
  /**
   * Randomly assigns a type and value to every slot, redrawing a slot whenever its type has used
   * up its cap, then enters the bonus screen's countdown.
   */
  public final void generatePrizes()
  {
    for(int i = 0; i < 6; ++i)
    {
      types[i] = -1;
      values[i] = -1;
      opened[i] = false;
      offsets[i] = 0;
    }

    selectionPending = true;
    int emptyCount = 0;
    int cashCount = 0;
    int bonusCount = 0;

    for(int slot = 0; slot < 6; ++slot)
    {
      boolean accepted;
      do
      {
        accepted = true;
        // Draws a type in 0 to 2. A draw over its cap sets accepted to false and the slot is drawn
        // again.
        types[slot] = RandomUtil.nextInt(3);
        if(types[slot] == 2)
        {
          if(bonusCount < maxBonusPicks)
          {
            ++bonusCount;
            int pick = RandomUtil.nextInt(bonusCounts.length);
            values[slot] = bonusCounts[pick];

            // Two bonus boxes must differ. With only two bonus values, the second bonus box always
            // gets the value the first did not.
            for(int other = 0; other < slot; ++other)
            {
              if(types[other] == 2 && values[other] == values[slot])
              {
                do
                {
                  pick = RandomUtil.nextInt(bonusCounts.length);
                  values[slot] = bonusCounts[pick];
                }
                while(values[other] == values[slot]);
              }
            }
          }
          else
          {
            accepted = false;
          }
        }
        else if(types[slot] == 1)
        {
          if(cashCount < maxCashPicks)
          {
            ++cashCount;
            int pick = RandomUtil.nextInt(amounts.length);
            values[slot] = amounts[pick];
            // Level scaling truncates to int. For example, 300 at level 120 becomes 600, and 800
            // at level 60 becomes 1200, which paint then draws with the large font.
            if(MainGame.player.level >= 50)
            {
              if(MainGame.player.level < 100)
              {
                values[slot] = (int)((double)values[slot] * multipliers[1]);
              }
              else if(MainGame.player.level < 500)
              {
                values[slot] = (int)((double)values[slot] * multipliers[2]);
              }
              else
              {
                values[slot] = (int)((double)values[slot] * multipliers[3]);
              }
            }

            // A cash value equal to an earlier cash slot is redrawn, with the level scaling
            // applied again, and the check starts over until it differs from every earlier slot.
            for(int other = 0; other < slot; ++other)
            {
              if(types[other] == 1 && values[other] == values[slot])
              {
                do
                {
                  pick = RandomUtil.nextInt(amounts.length);
                  values[slot] = amounts[pick];
                  if(MainGame.player.level >= 50)
                  {
                    if(MainGame.player.level < 100)
                    {
                      values[slot] = (int)((double)values[slot] * multipliers[1]);
                    }
                    else if(MainGame.player.level < 500)
                    {
                      values[slot] = (int)((double)values[slot] * multipliers[2]);
                    }
                    else
                    {
                      values[slot] = (int)((double)values[slot] * multipliers[3]);
                    }
                  }
                }
                while(values[other] == values[slot]);
                // Resetting to -1 makes the loop's increment restart the scan at slot 0, so the
                // redrawn value is checked against every earlier slot again.
                other = -1;
              }
            }
          }
          else
          {
            accepted = false;
          }
        }
        else if(types[slot] == 0)
        {
          if(emptyCount < maxEmptyPicks)
          {
            ++emptyCount;
          }
          else
          {
            accepted = false;
          }
        }
      }
      while(!accepted);
    }

    selected = -1;
    selected = 0;
    // Switches the player to the bonus screen with a 100-unit countdown in phase -1.
    MainGame.player.screenMode = 2;
    MainGame.player.screenSub = 6;
    phase = -1;
    timer = 100;
    // Clearing every input flag means no press recorded before the bonus screen is acted on as a
    // pick.
    MainGame.player.pointerPressed = false;
    MainGame.player.pointerDragged = false;
    MainGame.player.upPressed = false;
    MainGame.player.downPressed = false;
    MainGame.player.leftPressed = false;
    MainGame.player.rightPressed = false;
    MainGame.player.firePressed = false;
    MainGame.player.leftSoftPressed = false;
    MainGame.player.rightSoftPressed = false;
    MainGame.pauser.pause(250);
  }

  /**
   * Advances the current phase by one step. elapsed is subtracted from the int timer, and the
   * compound assignment narrows the long.
   */
  public final void update(long elapsed)
  {
    if(!running) return;
    
    // The opening countdown ends by moving to phase 0, marking the grid revealed and telling
    // MainGame the bonus is ready.
    if(phase == -1)
    {
      if(!revealed)
      {
        timer -= elapsed;
        if(timer <= 0)
        {
          phase = 0;
          revealed = true;
          MainGame.bonusReady = true;
          return;
        }
      }
    }
    else if(phase == 0)
    {
      if(revealed)
      {
        // Once revealed, this is set again on every update while phase stays 0.
        MainGame.roundEnding = true;
        return;
      }
    }
    else if(phase == 1)
    {
      // Countdowns in phases 1 to 3 run only while both revealed and timing are set, but the lid
      // animation below runs regardless.
      if(revealed && timing)
      {
        timer -= elapsed;
        if(timer <= 0)
        {
          phase = 2;
          timer = 1500;
        }
      }

      for(int i = 0; i < 6; ++i)
      {
        // The selected box first becomes opened, then its lid rises by bounceStep up to 2 x
        // bounceLimit (for 22 and 16: 16, 32, 44). After that, one sound plays: 3 for cash, 4 for
        // a bonus, and none for an empty box.
        if(selected == i)
        {
          if(!opened[i])
          {
            opened[i] = true;
          }
          else if(offsets[i] != bounceLimit << 1)
          {
            offsets[i] += bounceStep;
            if(offsets[i] > bounceLimit << 1)
            {
              offsets[i] = bounceLimit << 1;
            }
          }
          else if(selectionPending)
          {
            selectionPending = false;
            if(types[selected] == 1)
            {
              MainGame.playSound(hitBoxes[selected].getX(), hitBoxes[selected].getY(), 3);
            }
            else if(types[selected] == 2)
            {
              MainGame.playSound(hitBoxes[selected].getX(), hitBoxes[selected].getY(), 4);
            }
          }
        }
      }
    }
    else if(phase == 2)
    {
      if(revealed && timing)
      {
        timer -= elapsed;
        if(timer <= 0)
        {
          phase = 3;
          timer = 250;
        }
      }

      // Every box opens and moves toward bounceLimit. The selected box, already at twice that,
      // overshoots on the first step and is clamped straight down to bounceLimit.
      for(int i = 0; i < 6; ++i)
      {
        if(!opened[i])
        {
          opened[i] = true;
        }
        else if(offsets[i] != bounceLimit)
        {
          offsets[i] += bounceStep;
          if(offsets[i] > bounceLimit)
          {
            offsets[i] = bounceLimit;
          }
        }
      }
    }
    else if(phase == 3)
    {
      if(revealed && timing)
      {
        timer -= elapsed;
        if(timer <= 0)
        {
          // Stopping timing freezes later countdowns; phase 4 relies only on the scroll position.
          timing = false;
          phase = 4;
          MainGame.pauser.pause(250);
        }
      }

      // Lids drop by bounceStep per update, clamped at 0, so 22 takes two steps.
      for(int i = 0; i < 6; ++i)
      {
        if(offsets[i] != 0)
        {
          offsets[i] -= bounceStep;
          if(offsets[i] < 0)
          {
            offsets[i] = 0;
          }
        }
      }
    }
    else if(phase == 4)
    {
      // Scrolls left by scrollStep and clamps at the target. If scrollX starts below the target,
      // the first step clamps it straight there.
      if(revealed && MainGame.scrollX != MainGame.targetScrollX)
      {
        MainGame.scrollX -= MainGame.scrollStep;
        if(MainGame.scrollX < MainGame.targetScrollX)
        {
          MainGame.scrollX = MainGame.targetScrollX;
        }

        // On arrival, the bonus closes, the round is flagged done, and play either moves to the
        // player's next round while spins remain, or hands over to advance.
        if(MainGame.scrollX == MainGame.targetScrollX)
        {
          revealed = false;
          running = false;
          MainGame.player.roundDone = true;
          if(MainGame.player.spinsLeft > 0)
          {
            MainGame.player.nextRound();
          }
          else
          {
            advance();
          }

          MainGame.redrawRequested = true;
        }
      }
    }
  }
  
  /**
   * Settles the player after the bonus. With no payout done and no pending wins, it returns to the
   * menu when credits plus spins are not positive, and otherwise ends the round; in all other
   * cases it requests a spin and shows results.
   */
  public static void advance()
  {
    if(!MainGame.player.payoutDone && MainGame.player.pendingWins <= 0)
    {
      if(MainGame.player.credits + MainGame.player.spinsLeft <= 0)
      {
        MainGame.player.roundWins = 0;
        MainGame.player.roundLosses = 0;
        MainGame.player.pendingBonus = false;
        MainGame.returnToMenu();
      }
      else
      {
        MainGame.player.endRound();
      }
    }
    else
    {
      MainGame.player.needsSpin = true;
      MainGame.player.resultShown = false;
      MainGame.player.pendingBonus = false;
      MainGame.player.showResults();
    }
  }
  
  /**
   * Draws the background and then the boxes for the current phase. Any other phase, including -1,
   * shows only the background.
   */
  public final void paint(Graphics graphics)
  {
    MainGame.drawFrame(graphics, MainGame.background, true, true);
    
    // Before a pick, every box shows a closed lid at rest, with the selection marker on the cursor
    // box.
    if(phase == 0)
    {
      for(int i = 0; i < 6; ++i)
      {
        MainGame.bonusLayer.setFrame(0);
        MainGame.bonusLayer.setPosition(MainGame.scrollX + columnX[i] - (((Layer)MainGame.bonusLayer).getWidth() >> 1), rowY[i] - (((Layer)MainGame.bonusLayer).getHeight() >> 1));
        MainGame.bonusLayer.paint(graphics);
        if(selected == i)
        {
          MainGame.drawSelection(graphics, MainGame.scrollX + columnX[i], rowY[i], MainGame.bonusLayer);
        }
      }
      return;
    }
    else if(phase == 1)
    {
      // Only the selected box animates. Once opened, its contents frame is drawn (4 cash, 1 or 2
      // bonus, 5 otherwise), then its lid raised by its offset until selectionPending clears.
      for(int i = 0; i < 6; ++i)
      {
        if(selected == i)
        {
          if(!opened[i])
          {
            MainGame.bonusLayer.setFrame(0);
            MainGame.bonusLayer.setPosition(MainGame.scrollX + columnX[i] - (((Layer)MainGame.bonusLayer).getWidth() >> 1), rowY[i] - (((Layer)MainGame.bonusLayer).getHeight() >> 1) - offsets[i]);
            MainGame.bonusLayer.paint(graphics);
          }
          else
          {
            if(types[i] == 1)
            {
              MainGame.bonusLayer.setFrame(4);
            }
            else if(types[i] == 2)
            {
              if(values[i] == 3)
              {
                MainGame.bonusLayer.setFrame(1);
              }
              else
              {
                MainGame.bonusLayer.setFrame(2);
              }
            }
            else
            {
              MainGame.bonusLayer.setFrame(5);
            }

            MainGame.bonusLayer.setPosition(MainGame.scrollX + columnX[i] - (((Layer)MainGame.bonusLayer).getWidth() >> 1), rowY[i] - (((Layer)MainGame.bonusLayer).getHeight() >> 1));
            MainGame.bonusLayer.paint(graphics);
            if(types[i] == 1)
            {
              if(values[i] < 1000)
              {
                // Anchor 17 is Graphics.HCENTER | Graphics.TOP. Values below 1000 use the small
                // font and larger values the large font.
                MainGame.smallFont.drawChars(graphics, (values[i] + "").toCharArray(), MainGame.scrollX + columnX[i] + textOffsetX, rowY[i] - (MainGame.smallFont.lineHeight() >> 1) + textOffsetY, 17);
              }
              else
              {
                MainGame.largeFont.drawChars(graphics, (values[i] + "").toCharArray(), MainGame.scrollX + columnX[i] + textOffsetX, rowY[i] - (MainGame.largeFont.lineHeight() >> 1) + textOffsetY, 17);
              }
            }

            boolean drawLid = true;
            if(selected == i && !selectionPending)
            {
              drawLid = false;
            }

            if(drawLid)
            {
              MainGame.bonusLayer.setFrame(0);
              MainGame.bonusLayer.setPosition(MainGame.scrollX + columnX[i] - (((Layer)MainGame.bonusLayer).getWidth() >> 1), rowY[i] - (((Layer)MainGame.bonusLayer).getHeight() >> 1) - offsets[i]);
              MainGame.bonusLayer.paint(graphics);
            }
          }
        }
        else
        {
          MainGame.bonusLayer.setFrame(0);
          MainGame.bonusLayer.setPosition(MainGame.scrollX + columnX[i] - (((Layer)MainGame.bonusLayer).getWidth() >> 1), rowY[i] - (((Layer)MainGame.bonusLayer).getHeight() >> 1));
          MainGame.bonusLayer.paint(graphics);
        }
      }
      return;
    }
    else if(phase != 2 && phase != 3 && phase != 4)
    {
      return;
    }

    // Phases 2 to 4 draw every box. A box not yet opened shows only its lid at its offset.
    for(int i = 0; i < 6; ++i)
    {
      if(!opened[i])
      {
        boolean drawLid = true;
        if(selected == i && !selectionPending)
        {
          drawLid = false;
        }

        if(drawLid)
        {
          MainGame.bonusLayer.setFrame(0);
          MainGame.bonusLayer.setPosition(MainGame.scrollX + columnX[i] - (((Layer)MainGame.bonusLayer).getWidth() >> 1), rowY[i] - (((Layer)MainGame.bonusLayer).getHeight() >> 1) - offsets[i]);
          MainGame.bonusLayer.paint(graphics);
        }
      }
      else
      {
        boolean drawContent = true;
        if(phase == 3)
        {
          // In phase 3, non-selected contents stay visible only while both slot 0 and slot 1 still
          // have nonzero offsets; the selected box's contents always show.
          if((offsets[0] != 0 && offsets[1] != 0) || selected == i)
          {
            drawContent = true;
          }
          else
          {
            drawContent = false;
          }
        }

        if(drawContent)
        {
          if(types[i] == 1)
          {
            MainGame.bonusLayer.setFrame(4);
          }
          else if(types[i] == 2)
          {
            if(values[i] == 3)
            {
              MainGame.bonusLayer.setFrame(1);
            }
            else
            {
              MainGame.bonusLayer.setFrame(2);
            }
          }
          else if(types[i] == 0)
          {
            MainGame.bonusLayer.setFrame(5);
          }
          else
          {
            // Here a type outside 0 to 2, such as the reset value -1, shows the cash frame.
            MainGame.bonusLayer.setFrame(4);
          }

          if(selected == i)
          {
            MainGame.bonusLayer.setPosition(MainGame.scrollX + columnX[i] - (((Layer)MainGame.bonusLayer).getWidth() >> 1), rowY[i] - (((Layer)MainGame.bonusLayer).getHeight() >> 1));
          }
          else
          {
            // Non-selected contents move down by the same offset the lid moves up, so the box
            // appears to split open.
            MainGame.bonusLayer.setPosition(MainGame.scrollX + columnX[i] - (((Layer)MainGame.bonusLayer).getWidth() >> 1), rowY[i] - (((Layer)MainGame.bonusLayer).getHeight() >> 1) + offsets[i]);
          }

          MainGame.bonusLayer.paint(graphics);
          if(types[i] == 1)
          {
            if(selected == i)
            {
              if(values[i] < 1000)
              {
                MainGame.smallFont.drawChars(graphics, (values[i] + "").toCharArray(), MainGame.scrollX + columnX[i] + textOffsetX, rowY[i] - (MainGame.smallFont.lineHeight() >> 1) + textOffsetY, 17);
              }
              else
              {
                MainGame.largeFont.drawChars(graphics, (values[i] + "").toCharArray(), MainGame.scrollX + columnX[i] + textOffsetX, rowY[i] - (MainGame.largeFont.lineHeight() >> 1) + textOffsetY, 17);
              }
            }
            else if(values[i] < 1000)
            {
              MainGame.smallFont.drawChars(graphics, (values[i] + "").toCharArray(), MainGame.scrollX + columnX[i] + textOffsetX, rowY[i] - (MainGame.smallFont.lineHeight() >> 1) + textOffsetY + offsets[i], 17);
            }
            else
            {
              MainGame.largeFont.drawChars(graphics, (values[i] + "").toCharArray(), MainGame.scrollX + columnX[i] + textOffsetX, rowY[i] - (MainGame.largeFont.lineHeight() >> 1) + textOffsetY + offsets[i], 17);
            }
          }
        }

        // The lid is drawn last so it covers the contents; the selected box loses its lid once its
        // pick has been resolved.
        boolean drawLid = true;
        if(selected == i && !selectionPending)
        {
          drawLid = false;
        }

        if(drawLid)
        {
          MainGame.bonusLayer.setFrame(0);
          MainGame.bonusLayer.setPosition(MainGame.scrollX + columnX[i] - (((Layer)MainGame.bonusLayer).getWidth() >> 1), rowY[i] - (((Layer)MainGame.bonusLayer).getHeight() >> 1) - offsets[i]);
          MainGame.bonusLayer.paint(graphics);
        }
      }
    }
  }
  
  /**
   * Moves the cursor on the 2x3 grid: 0 up, 1 down, 2 left, 3 right. Moves off the grid's edge and
   * unknown direction values leave the cursor unchanged.
   */
  public final void moveSelection(int direction)
  {
    if(direction == 0)
    {
      // Up only from the bottom row, so 4 becomes 1. The clamp also catches an out-of-range start.
      if(selected > 2)
      {
        selected -= 3;
        if(selected < 0)
        {
          selected = 0;
        }
      }
    }
    else if(direction == 1)
    {
      if(selected < 3)
      {
        selected += 3;
        if(selected > 5)
        {
          selected = 5;
        }
      }
    }
    else if(direction == 2)
    {
      // Left is blocked in the first column (0 and 3), so the cursor never wraps to the row above.
      if(selected != 0 && selected != 3)
      {
        --selected;
        if(selected < 0)
        {
          selected = 0;
        }
      }
    }
    else if(direction == 3 && selected != 2 && selected != 5)
    {
      ++selected;
      if(selected > 5)
      {
        selected = 5;
      }
    }

  }
}
