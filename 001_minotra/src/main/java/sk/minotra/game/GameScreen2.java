/*
 * Runs the title screen, a four-row menu, a scrolling text page, an about page, two dialogs and a
 * 48-cell level board, all as one Screen whose body is picked by screenId. tick advances the
 * animations, paint draws the frame, and the pointer methods change state. A screen change goes
 * through changeScreen, and updateSlide later swaps screenId and calls setupScreen to rebuild that
 * screen's texts and rectangles. Board progress is read from and written to ConfigStore store 1.
 * start must run before tick or paint because it loads every font, image and sprite and builds the
 * layouts they use.
 */
package sk.minotra.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

import sk.minotra.HudLayout;
import sk.minotra.GameTables;
import sk.minotra.MainCanvas;
import sk.minotra.MainMidlet;
import sk.minotra.SpriteFrames;
import sk.minotra.ConfigStore;
import sk.minotra.GameResources;
import sk.minotra.font.BitmapFont;
import sk.minotra.b.BonusesListener;
import sk.minotra.b.Settings;
import sk.minotra.data.HintData;
import sk.minotra.util.Rect;
import sk.minotra.engine.TextWrapper;

/**
 * One instance serves every screen listed in screenId; the constructor's autoNext and autoPrev
 * flags make the board start by running a timed cell-unlock sequence.
 */
public final class GameScreen2 implements Screen {
   
   /**
    * Owning canvas. Its pause flag gates every tick and tap, it receives repaint requests, and on
    * screen 7 it is handed a new GameScreen.
    */
   private MainCanvas loader;
   /**
    * Only element 0 is ever created: the bobbing button drawn on the title screen and on an open
    * level panel.
    */
   private Rect[] buttons;
   private Rect[] menuItems;
   /**
    * Bottom-left (0) and bottom-right (1) corner buttons, each the size of arrowImage; which
    * pageSprite frame each shows depends on the screen.
    */
   private Rect[] navButtons = new Rect[2];
   /**
    * Text rectangle rebuilt by setupScreen for each screen: the scrolling viewport on screen 2,
    * the two about lines on 3, the dialog text on 4 and 6, and the level panel on the board.
    */
   private Rect scrollArea;
   /**
    * Twelve on-screen slots for one board page; slot s shows cell s + pageIndex * 12.
    */
   private Rect[] boardCells;
   /**
    * Drawn arrow positions: up and down on the scrolling text screen, left and right page arrows
    * on the board.
    */
   private Rect[] pageArrows = new Rect[2];
   /**
    * Tap targets for the same arrows, made larger than the drawn arrows by setupScreen and
    * layoutBoard.
    */
   private Rect[] scrollButtons = new Rect[2];
   private TextWrapper scrollText;
   private BitmapFont smallFont;
   private BitmapFont largeFont;
   private Image background;
   private Image titleImage;
   private Image logoImage;
   private Image arrowImage;
   private Image buttonImage;
   private Image itemImage;
   private Image starImage;
   private Sprite pageSprite;
   private Sprite scrollSprite;
   private Sprite headerSprite;
   private Sprite cellSprite;
   private Sprite numberSprite;
   private String startLabel;
   private String menuTitle;
   private String aboutTitle;
   private String helpTitle;
   private String boardTitle;
   private String cellPrefix;
   private String hintLabel;
   private String hintFooter;
   private String variantOneText;
   private String variantTwoText;
   private String bestLabel;
   /**
    * Per-screen text lines whose count and meaning are set by setupScreen for the current
    * screenId.
    */
   private String[] lines;
   /**
    * Current screen: 0 title, 1 menu, 2 scrolling text, 3 about, 4 and 6 dialogs, 5 board;
    * reaching 7 hands control to a GameScreen.
    */
   private int screenId;
   /**
    * Menu row last tapped; it travels through changeScreen as nextSelection and start resets it to
    * 0.
    */
   private int selectedIndex = -1;
   private int titleY;
   /**
    * Board page on show, from 0 to pageCount - 1.
    */
   private int pageIndex;
   private int pageCount;
   /**
    * Selected board cell, 0 to 47; it bobs sideways on the board and is what select opens.
    */
   private int currentCell;
   private int[] cellValues;
   private boolean[] cellMarked;
   private int gridX;
   private int gridY;
   private int gridHeight;
   private int gridGap;
   private int variant = 0;
   private int hintCount = 0;
   private int bestScore = 0;
   private int nextScreen = 0;
   private int nextSelection = 0;
   private int markCount = 0;
   /**
    * Highest unlocked cell after loadProgress, or the cell just unlocked by an automatic sequence;
    * -1 while that sequence is between cells. paint gives this cell the highlighted frame.
    */
   private int lastLocked = 0;
   private byte[] markPattern;
   /**
    * Pixels per tick that the scrolling text moves, positive toward the end; drag events add to it
    * and tick applies and decays it.
    */
   private int scrollVelocity = 0;
   /**
    * -1 when no drag is in progress; any other value marks a drag started by a press inside the
    * text area.
    */
   private int dragStartY = -1;
   private boolean[] cellLocked;
   /**
    * Once set, the next completed transition quits the MIDlet instead of setting up a screen.
    */
   private boolean startRequested = false;
   /**
    * Set when the open panel's button is pressed; when the panel has closed the screen changes to
    * 7, and board taps are ignored from then on.
    */
   private boolean levelFinished = false;
   private boolean paused = false;
   /**
    * Sideways bob of the current cell between -cellOffsetLimit and +cellOffsetLimit; paint uses
    * half of it.
    */
   private int cellOffset = 0;
   private int cellOffsetDir = -1;
   private int cellOffsetStep = 0;
   private int cellOffsetLimit = 0;
   /**
    * Horizontal offset of the whole screen body during a transition; 0 at rest.
    */
   private int slideX = 0;
   /**
    * Bounce distance used by the screen, panel and page animations; computed once in start.
    */
   private int slideStep = 0;
   /**
    * The three transition phases as updateSlide runs them: slidingIn is a one-tick bounce,
    * slidingBack slides the screen off to the left, slidingOut brings the next screen in from the
    * right.
    */
   private boolean slidingOut = false;
   private boolean slidingBack = false;
   private boolean slidingIn = false;
   /**
    * Level panel offset: screenWidth when waiting off the right edge, 0 when shown, -screenWidth
    * after closing.
    */
   private int panelX = 0;
   private boolean panelOpening = false;
   private boolean panelClosing = false;
   private boolean panelOpen = false;
   /**
    * True while a level panel is open on the board; taps and drawing then go to the panel.
    */
   private boolean boardActive = false;
   /**
    * Constructor-given modes that run the timed unlock sequences in tick; board taps are ignored
    * while either is set.
    */
   private boolean autoNext = false;
   private boolean autoPrev = false;
   /**
    * Milliseconds left before the next step of an automatic sequence fires.
    */
   private int autoTimer = 0;
   /**
    * Current step of the automatic sequence; 5 means finished.
    */
   private int autoStep = 0;
   private int menuBob = 0;
   private int menuBobStep = 0;
   private int menuBobLimit = 0;
   private int menuBobDir = 1;
   private int arrowBob = 0;
   private int arrowBobStep = 0;
   private int arrowBobLimit = 0;
   private int arrowBobDir = 1;
   private boolean exitPending = false;
   /**
    * Menu row that currently bobs; tick walks it from 0 to 3 and back.
    */
   private int menuSelection = 0;
   private int menuSelDir = 1;
   private int menuTimer = 0;
   /**
    * Horizontal offset of the board cells, arrows and title during a page change.
    */
   private int boardSlideX = 0;
   /**
    * -1 when idle, otherwise the phase 0 to 4 of updateBoardSlide.
    */
   private int boardSlideState = -1;
   private boolean boardSlidingLeft = false;
   private boolean boardSlidingRight = false;
   /**
    * Page most recently set by changePage; followCurrentPage compares the current cell's page with
    * it.
    */
   private int lastPage = 0;

   /**
    * Only stores the arguments; resources are loaded in start. initProgress makes sure the
    * progress store exists, and Settings.initialized is static, so the sound setting is copied
    * from the sound manager only the first time any instance is built.
    */
   public GameScreen2(MainCanvas loader, int screenId, int currentCell, boolean autoNext, boolean autoPrev) {
      this.loader = loader;
      this.screenId = screenId;
      this.currentCell = currentCell;
      this.autoNext = autoNext;
      this.autoPrev = autoPrev;
      initProgress();
      if(!Settings.initialized) {
         if(MainCanvas.soundManager.isSoundOn()) {
            Settings.soundEnabled = true;
         } else {
            Settings.soundEnabled = false;
         }

         Settings.initialized = true;
      }

   }

   /**
    * Records the unlock of currentCell in storage: the scores listener is told to unlock the cell
    * and store 1 is saved, creating the store first if it is missing.
    */
   private void saveProgress() {
      ConfigStore.openStore(1);
      if(!ConfigStore.stores[1].exists()) {
         ConfigStore.stores[1].create();
      }

      // Only cells on the 48-cell board are touched, and the listener is changed only while it
      // still reports the cell as locked.
      if(currentCell < 48) {
         if(ConfigStore.scoresListener.isLocked(currentCell)) {
            ConfigStore.scoresListener.unlock(currentCell);
         }
      }

      ConfigStore.stores[1].save();
      ConfigStore.closeStore(1);
   }

   /**
    * Advances one frame; delta is the elapsed milliseconds and only feeds the menu and
    * automatic-sequence timers. Nothing moves and no repaint is asked for while the loader is
    * paused.
    */
   public final void tick(long delta) {
      if(!this.loader.isPaused()) {
         // While the pause dialog is up only a transition already in progress keeps moving; all
         // other animation freezes.
         if(this.paused) {
            if(this.slidingOut || this.slidingBack || this.slidingIn) {
               this.updateSlide();
               ((Canvas)this.loader).repaint();
            }

            return;
         } else if(!this.slidingOut && !this.slidingBack && !this.slidingIn) {
            switch(this.screenId) {
            case 0:
               this.updateMenuBob();
               break;
            case 1:
               this.updateMenuBob();
               this.menuTimer += delta;
               // the highlighted menu item walks up and down once a second
               if(this.menuTimer >= 1000) {
                  // The bob restarts from 0 on each change so the newly highlighted row starts
                  // centred; the row walks 0, 1, 2, 3, 2, 1, 0, 1 and so on.
                  this.menuTimer = 0;
                  this.menuBob = 0;
                  if(this.menuSelDir > 0) {
                     this.menuSelection++;
                     if(this.screenId == 1 && this.menuSelection >= 3) {
                        this.menuSelDir = -1;
                        this.menuBob = 0;
                        this.menuBobDir = 1;
                     }
                  } else if(this.menuSelDir < 0) {
                     this.menuSelection--;
                     if(this.screenId == 1 && this.menuSelection <= 0) {
                        this.menuSelDir = 1;
                        this.menuBob = 0;
                        this.menuBobDir = 1;
                     }
                  }
               }
               break;
            case 2:
               // Negative velocity scrolls back toward the start. While a finger is down the
               // velocity is applied once and cleared, so each drag event moves the text by its
               // own distance; after release it decays by screenHeight / 64 per tick, e.g. 5 px at
               // 320, so -20 moves 20 + 15 + 10 + 5 = 50 px.
               if(this.scrollVelocity < 0) {
                  this.scrollText.setOffset(this.scrollText.getOffset() + this.scrollVelocity);
                  if(this.dragStartY > -1) {
                     this.scrollVelocity = 0;
                  } else {
                     this.scrollVelocity += MainCanvas.screenHeight >> 6;
                     if(this.scrollVelocity > 0) {
                        this.scrollVelocity = 0;
                     }
                  }
               }

               // Forward scrolling works the same way, but the new offset is clamped to the text
               // height minus the viewport height, or to 0 when the text fits.
               if(this.scrollVelocity > 0) {
                  int offset = this.scrollText.getOffset() + this.scrollVelocity;
                  int maxOffset;
                  if((maxOffset = this.scrollText.getTotalHeight() - this.scrollArea.height) < 0) {
                     maxOffset = 0;
                  }

                  if(offset > maxOffset) {
                     offset = maxOffset;
                  }

                  this.scrollText.setOffset(offset);
                  if(this.dragStartY > -1) {
                     this.scrollVelocity = 0;
                  } else {
                     this.scrollVelocity -= MainCanvas.screenHeight >> 6;
                     if(this.scrollVelocity < 0) {
                        this.scrollVelocity = 0;
                     }
                  }
               }

               // Backward scrolling has no clamp of its own, so a negative offset is pulled back
               // to 0 here.
               if(this.scrollText.getOffset() < 0) {
                  this.scrollText.setOffset(0);
               }
               break;
            case 5:
               // Board without an automatic sequence: with a panel open only the panel and the
               // start button animate; otherwise page slides, the current-cell bob and the
               // page-arrow bob run.
               if(!this.autoNext && !this.autoPrev) {
                  if(this.boardActive) {
                     if(this.panelOpening || this.panelClosing || this.panelOpen) {
                        this.updatePanel();
                     }

                     this.updateMenuBob();
                  } else {
                     if(this.boardSlidingLeft || this.boardSlidingRight) {
                        this.updateBoardSlide();
                     }

                     this.updateCellOffset();
                     if(this.arrowBobStep == 0) {
                        // Arrow bob step is screenHeight / 320, at least 1, with a limit of four
                        // steps, e.g. 2 px and ±8 px at 640; both are computed on first use only.
                        this.arrowBobStep = MainCanvas.screenHeight / 320;
                        if(this.arrowBobStep < 1) {
                           this.arrowBobStep = 1;
                        }

                        this.arrowBobLimit = this.arrowBobStep << 2;
                     }

                     // Moves the arrows between -limit and +limit, reversing at either end.
                     if(this.arrowBobDir < 0) {
                        this.arrowBob -= this.arrowBobStep;
                        if(this.arrowBob < -this.arrowBobLimit) {
                           this.arrowBob = -this.arrowBobLimit;
                        }

                        if(this.arrowBob == -this.arrowBobLimit) {
                           this.arrowBobDir = 1;
                        }
                     } else if(this.arrowBobDir > 0) {
                        this.arrowBob += this.arrowBobStep;
                        if(this.arrowBob > this.arrowBobLimit) {
                           this.arrowBob = this.arrowBobLimit;
                        }

                        if(this.arrowBob == this.arrowBobLimit) {
                           this.arrowBobDir = -1;
                        }
                     }
                  }
               } else if(!this.boardSlidingLeft && !this.boardSlidingRight) {
                  if(this.autoNext) {
                     // steps to the next cell, unlocking it, then opens its panel
                     if(this.autoNext && this.autoStep < 5) {
                        // Each step fires when the 500 ms timer runs out; a step that sets
                        // autoTimer to 0 lets the next one fire on the following tick.
                        this.autoTimer -= delta;
                        if(this.autoTimer <= 0) {
                           this.autoTimer = 500;
                           switch(this.autoStep) {
                           case 0:
                              // On the highest unlocked cell the highlight is cleared first (step
                              // 1), except on the last cell 47 where there is nothing to advance
                              // to; from any other cell the sequence advances at once.
                              if(this.currentCell == this.lastLocked) {
                                 if(this.currentCell == 47) {
                                    this.autoStep = 5;
                                    this.autoNext = false;
                                 } else {
                                    this.autoStep = 1;
                                 }
                              } else {
                                 this.autoStep = 2;
                              }
                              break;
                           case 1:
                              this.lastLocked = -1;
                              this.autoStep = 2;
                              break;
                           case 2:
                              // Advances one cell, starting a page slide when the cell crosses a
                              // 12-cell boundary, e.g. 11 to 12; cells that are already unlocked
                              // skip the unlock step.
                              if(this.currentCell + 1 < 48) {
                                 ++this.currentCell;
                                 this.followCurrentPage();
                              }

                              if(this.cellLocked[this.currentCell]) {
                                 this.autoStep = 3;
                              } else {
                                 this.autoStep = 4;
                              }

                              this.autoTimer = 0;
                              break;
                           case 3:
                              // Unlocks the new cell, highlights it and writes the unlock to store
                              // 1 through saveProgress.
                              this.cellLocked[this.currentCell] = false;
                              this.lastLocked = this.currentCell;
                              this.saveProgress();
                              this.autoStep = 4;
                              break;
                           case 4:
                              // Opens the new cell's panel: setupScreen builds its texts and
                              // showPanel starts it sliding in from the right.
                              this.boardActive = true;
                              this.setupScreen();
                              this.showPanel();
                              this.autoStep = 5;
                              this.autoNext = false;
                           }
                        }
                     }
                  } else if(this.autoPrev) {
                     // unlocks the next cell without opening its panel
                     if(this.autoPrev && this.autoStep < 5) {
                        this.autoTimer -= delta;
                        if(this.autoTimer <= 0) {
                           this.autoTimer = 500;
                           switch(this.autoStep) {
                           case 0:
                              // Runs only from the highest unlocked cell below 47; from anywhere
                              // else the selection jumps to that cell and the sequence ends
                              // without unlocking.
                              if(this.currentCell == this.lastLocked) {
                                 if(this.currentCell != 47) {
                                    this.autoStep = 1;
                                 } else {
                                    this.autoStep = 5;
                                    this.autoPrev = false;
                                 }
                              } else {
                                 this.currentCell = this.lastLocked;
                                 this.autoStep = 5;
                                 this.autoPrev = false;
                              }
                              break;
                           case 1:
                              this.lastLocked = -1;
                              this.autoStep = 2;
                              break;
                           case 2:
                              if(this.currentCell + 1 < 48) {
                                 ++this.currentCell;
                                 this.followCurrentPage();
                              }

                              if(this.cellLocked[this.currentCell]) {
                                 this.autoStep = 3;
                              } else {
                                 this.autoStep = 5;
                                 this.autoPrev = false;
                              }

                              this.autoTimer = 0;
                              break;
                           case 3:
                              // The lock is checked again before unlocking; step 4 then ends the
                              // sequence 250 ms later without opening a panel.
                              if(this.cellLocked[this.currentCell]) {
                                 this.cellLocked[this.currentCell] = false;
                                 this.lastLocked = this.currentCell;
                                 this.saveProgress();
                              }

                              this.autoStep = 4;
                              this.autoTimer = 250;
                              break;
                           case 4:
                              this.autoStep = 5;
                              this.autoPrev = false;
                           }
                        }
                     }
                  }

                  // The cell bob and any panel animation keep running during a sequence.
                  this.updateCellOffset();
                  if(this.panelOpening || this.panelClosing || this.panelOpen) {
                     this.updatePanel();
                  }
               } else {
                  this.updateBoardSlide();
               }
            }
         } else {
            this.updateSlide();
         }

         ((Canvas)this.loader).repaint();
      }
   }

   /**
    * Places the panel just past the right edge and starts the slide-in that updatePanel performs.
    */
   private void showPanel() {
      this.panelX = MainCanvas.screenWidth;
      this.panelClosing = false;
      this.panelOpening = true;
      this.panelOpen = false;
   }

   /**
    * Moves the level panel one step per tick. Opening slides it left by a quarter of the width,
    * e.g. 60 px at 240 so four ticks from 240 to 0; panelOpen then makes a one-tick bounce of
    * slideStep before it settles. goBack and select set panelClosing together with panelOpen, so
    * the bounce runs first and then the panel slides out to -screenWidth.
    */
   private void updatePanel() {
      if(this.panelOpen) {
         if(this.panelX == 0) {
            this.panelX += this.slideStep;
         } else {
            this.panelX = 0;
            this.panelOpen = false;
         }
      } else if(this.panelOpening) {
         if(this.panelX != 0) {
            this.panelX -= MainCanvas.screenWidth >> 2;
            if(this.panelX < 0) {
               this.panelX = 0;
            }

            if(this.panelX == 0) {
               this.panelOpening = false;
               this.panelOpen = true;
            }
         }
      } else if(this.panelClosing) {
         if(this.panelX != -MainCanvas.screenWidth) {
            this.panelX -= MainCanvas.screenWidth >> 2;
            if(this.panelX < -MainCanvas.screenWidth) {
               this.panelX = -MainCanvas.screenWidth;
            }
         } else if(this.panelX == -MainCanvas.screenWidth) {
            // Fully closed: the board takes taps again, or, when the panel's button was pressed,
            // the screen moves to 7 through a normal transition.
            this.panelClosing = false;
            this.boardActive = false;
            if(this.levelFinished) {
               this.changeScreen(7, this.selectedIndex);
            }
         }
      }

   }

   /**
    * Runs the transition that changeScreen starts by setting slidingIn and slidingBack: a one-tick
    * bounce of slideStep, then the screen slides left a quarter width per tick until fully off.
    * The screen is then switched, and the new one slides in from the right through slidingOut,
    * ending with another bounce through slidingIn. start begins directly at the slidingOut phase.
    */
   private void updateSlide() {
      if(this.slidingIn) {
         if(this.slideX == 0) {
            this.slideX += this.slideStep;
         } else {
            this.slideX = 0;
            this.slidingIn = false;
         }

      } else if(this.slidingOut) {
         if(this.slideX != 0) {
            this.slideX -= MainCanvas.screenWidth >> 2;
            if(this.slideX < 0) {
               this.slideX = 0;
            }

            if(this.slideX == 0) {
               this.slidingOut = false;
               this.slidingIn = true;
            }
         }

      } else {
         if(this.slidingBack) {
            if(this.slideX != -MainCanvas.screenWidth) {
               this.slideX -= MainCanvas.screenWidth >> 2;
               if(this.slideX < -MainCanvas.screenWidth) {
                  this.slideX = -MainCanvas.screenWidth;
               }

               // After a level was chosen the slide waits one extra tick fully off screen with
               // exitPending set, so paint shows its message before the switch.
               if(this.slideX == -MainCanvas.screenWidth && this.levelFinished) {
                  this.exitPending = true;
                  return;
               }
            } else if(this.slideX == -MainCanvas.screenWidth) {
               // fully slid out: switch to the next screen
               this.slidingBack = false;
               // The board repaints the shared background with a per-page tile, so leaving or
               // entering it resets the background to the first tile.
               if(this.screenId == 5 || this.nextScreen == 5) {
                  Graphics backgroundGraphics = this.background.getGraphics();

                  for(int column = 0; column < MainCanvas.screenWidth; ++column) {
                     backgroundGraphics.drawImage(GameResources.images[4], column, 0, 20);
                  }
               }

               this.screenId = this.nextScreen;
               this.selectedIndex = this.nextSelection;
               // Screen 7 gives the loader a new GameScreen for currentCell instead of setting up
               // a screen here.
               if(this.screenId == 7) {
                  this.loader.setScreen(new GameScreen(this.loader, this.currentCell));
                  ((Canvas)this.loader).repaint();
               } else if(this.startRequested) {
                  MainMidlet.quit();
               } else {
                  this.setupScreen();
               }

               // The new screen starts one width to the right and slides in.
               this.slidingOut = true;
               this.slideX = MainCanvas.screenWidth;
            }
         }

      }
   }

   /**
    * Bobs the current cell; the step is screenHeight / 320, at least 1, and the limit is three
    * steps, e.g. 1 px and ±3 px at 320. paint halves the value.
    */
   private void updateCellOffset() {
      if(this.cellOffsetStep == 0) {
         this.cellOffsetStep = MainCanvas.screenHeight / 320;
         if(this.cellOffsetStep < 1) {
            this.cellOffsetStep = 1;
         }

         this.cellOffsetLimit = this.cellOffsetStep * 3;
      }

      if(this.cellOffsetDir < 0) {
         this.cellOffset -= this.cellOffsetStep;
         if(this.cellOffset < -this.cellOffsetLimit) {
            this.cellOffset = -this.cellOffsetLimit;
         }

         if(this.cellOffset == -this.cellOffsetLimit) {
            this.cellOffsetDir = 1;
         }
      } else if(this.cellOffsetDir > 0) {
         this.cellOffset += this.cellOffsetStep;
         if(this.cellOffset > this.cellOffsetLimit) {
            this.cellOffset = this.cellOffsetLimit;
         }

         if(this.cellOffset == this.cellOffsetLimit) {
            this.cellOffsetDir = -1;
         }
      }

   }

   /**
    * Same bob for the highlighted menu row and the start button, with the step and limit computed
    * once on first use.
    */
   private void updateMenuBob() {
      if(this.menuBobStep == 0) {
         this.menuBobStep = MainCanvas.screenHeight / 320;
         if(this.menuBobStep < 1) {
            this.menuBobStep = 1;
         }

         this.menuBobLimit = this.menuBobStep * 3;
      }

      if(this.menuBobDir < 0) {
         this.menuBob -= this.menuBobStep;
         if(this.menuBob < -this.menuBobLimit) {
            this.menuBob = -this.menuBobLimit;
         }

         if(this.menuBob == -this.menuBobLimit) {
            this.menuBobDir = 1;
         }
      } else if(this.menuBobDir > 0) {
         this.menuBob += this.menuBobStep;
         if(this.menuBob > this.menuBobLimit) {
            this.menuBob = this.menuBobLimit;
         }

         if(this.menuBob == this.menuBobLimit) {
            this.menuBobDir = -1;
         }
      }

   }

   /**
    * Records the target screen and selection and starts the transition; the target takes effect
    * only once updateSlide has slid the current screen off. Taps are ignored meanwhile because
    * every handler checks the three slide flags.
    */
   private void changeScreen(int screen, int selection) {
      this.nextScreen = screen;
      this.nextSelection = selection;
      this.slidingOut = false;
      this.slidingBack = true;
      this.slidingIn = true;
   }

   /**
    * Draws one frame. The pause dialog replaces everything else. Otherwise music track 0 is
    * restarted in a loop whenever sound is on but it is not playing, and then the background, the
    * screen body and last its corner buttons are drawn.
    */
   public final void paint(Graphics graphics) {
      if(this.paused) {
         this.drawBackground(graphics);
         this.drawScreenDialog(graphics);
         String text = GameResources.texts[0].get(133);
         this.smallFont.drawText(graphics, text.toCharArray(), HudLayout.centerX, HudLayout.centerY - (this.smallFont.getLineHeight() >> 1), 17);
         this.drawNavButton(graphics, 0, 7);
      } else {
         if(Settings.soundEnabled) {
            if(!MainCanvas.soundManager.isPlaying(0)) {
               MainCanvas.soundManager.stopAll();
               MainCanvas.soundManager.play(0, -1);
            }
         }

         this.drawBackground(graphics);
         switch(this.screenId) {
         case 0:
            // Title image centred horizontally and moved by slideX; the corner buttons do not
            // slide and show pageSprite frames 1 and 0.
            graphics.drawImage(this.titleImage, this.slideX + (MainCanvas.screenWidth >> 1) - (this.titleImage.getWidth() >> 1), this.titleY, 20);
            graphics.drawImage(this.arrowImage, this.navButtons[0].x, this.navButtons[0].y, 20);
            this.pageSprite.setFrame(1);
            this.pageSprite.setPosition(this.navButtons[0].centerX() - (this.pageSprite.getWidth() >> 1), this.navButtons[0].centerY() - (this.pageSprite.getHeight() >> 1));
            this.pageSprite.paint(graphics);
            this.drawStartButton(graphics);
            graphics.drawImage(this.arrowImage, this.navButtons[1].x, this.navButtons[1].y, 20);
            this.pageSprite.setFrame(0);
            this.pageSprite.setPosition(this.navButtons[1].centerX() - (this.pageSprite.getWidth() >> 1), this.navButtons[1].centerY() - (this.pageSprite.getHeight() >> 1));
            this.pageSprite.paint(graphics);
            break;
         case 1:
            this.drawScreenFrame(graphics, false);
            this.drawTitle(graphics);

            // Four menu rows; only the row in menuSelection bobs, by half of menuBob.
            for(int item = 0; item < 4; ++item) {
               int bob = item == this.menuSelection?this.menuBob >> 1:0;
               graphics.drawImage(this.itemImage, this.slideX + this.menuItems[item].x + bob, this.menuItems[item].y, 20);
               if(this.lines[item] != null) {
                  this.smallFont.drawText(graphics, this.lines[item].toCharArray(), this.slideX + this.menuItems[item].centerX() + bob, this.menuItems[item].centerY() - (this.smallFont.getLineHeight() >> 1), 17);
               }
            }
            break;
         case 2:
            this.drawScreenFrame(graphics, true);
            this.drawTitle(graphics);
            if(this.scrollText != null) {
               // Clipping to the viewport cuts off partly visible lines at its edges; the clip is
               // reset to the full screen afterwards.
               graphics.setClip(this.slideX + this.scrollArea.x, this.scrollArea.y, this.scrollArea.width, this.scrollArea.height);
               int lineCount;
               if((lineCount = this.scrollText.getLineCount()) > 0) {
                  for(int line = 0; line < lineCount; ++line) {
                     int lineY;
                     // only lines that reach into the visible area are drawn
                     if((lineY = this.scrollArea.y + line * this.largeFont.getLineHeight() - this.scrollText.getOffset()) + this.largeFont.getLineHeight() >= this.scrollArea.y && lineY <= this.scrollArea.bottom()) {
                        this.largeFont.drawText(graphics, this.scrollText.getLine(line).toCharArray(), this.slideX + this.scrollArea.centerX(), lineY, 17);
                     }
                  }
               }

               graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            }

            this.drawArrows(graphics);
            break;
         case 3:
            this.drawScreenFrame(graphics, true);
            this.drawTitle(graphics);
            // The logo is centred on the lower area and raised by one small-font line, with the
            // two about lines drawn below it at scrollArea.
            int logoY = HudLayout.lowerCenterY - (this.logoImage.getHeight() >> 1) - this.smallFont.getLineHeight();
            graphics.drawImage(this.logoImage, this.slideX + (MainCanvas.screenWidth >> 1) - (this.logoImage.getWidth() >> 1), logoY, 20);
            if(this.lines[0] != null) {
               this.largeFont.drawText(graphics, this.lines[0].toCharArray(), this.slideX + this.scrollArea.centerX(), this.scrollArea.y, 17);
            }

            if(this.lines[1] != null) {
               this.largeFont.drawText(graphics, this.lines[1].toCharArray(), this.slideX + this.scrollArea.centerX(), this.scrollArea.y + this.largeFont.getLineHeight(), 17);
            }
            break;
         case 4:
         case 6:
            this.drawScreenDialog(graphics);
            if(this.scrollText != null) {
               // Dialog text is drawn line by line from the top of the area that setupScreen
               // centred on the top button row.
               int textY = this.scrollArea.y;

               for(int line = 0; line < this.scrollText.getLineCount(); ++line) {
                  this.smallFont.drawText(graphics, this.scrollText.getLine(line).toCharArray(), this.slideX + this.scrollArea.centerX(), textY, 17);
                  textY += this.smallFont.getLineHeight();
               }
            }
            break;
         case 5:
            this.drawScreenFrame(graphics, true);
            this.drawTitle(graphics);
            int numberShift;
            // numberShift and smallShift nudge the cell number and star by screen size:
            // numberShift is 2 on screens at least 360 by 640, else 1; smallShift is 1 unless the
            // screen is at least 480 by 640.
            if(MainCanvas.screenWidth >= 480 && MainCanvas.screenHeight >= 640) {
               numberShift = 2;
            } else if(MainCanvas.screenWidth >= 360 && MainCanvas.screenHeight >= 640) {
               numberShift = 2;
            } else {
               numberShift = 1;
            }

            int smallShift;
            if(MainCanvas.screenWidth < 480 || MainCanvas.screenHeight < 640) {
               smallShift = 1;
            } else {
               smallShift = 0;
            }

            // Draws the 12 slots of the current page; e.g. page 2 slot 5 is cell 29 with the label
            // 30. All cells move with boardSlideX while pages slide, and only currentCell bobs.
            for(int slot = 0; slot < 12; ++slot) {
               int cell = slot + this.pageIndex * 12;
               int offset;
               if(cell == this.currentCell) {
                  offset = this.cellOffset >> 1;
               } else {
                  offset = 0;
               }

               if(!this.cellLocked[cell]) {
                  boolean highlighted = false;
                  // The cell in lastLocked gets the highlighted frame, except when it is cell 47
                  // and already marked.
                  if(cell == this.lastLocked && (!this.cellMarked[cell] || this.lastLocked != 47)) {
                     highlighted = true;
                  }

                  if(highlighted) {
                     // Frames come from the cell's type in GameTables: highlighted 8, 6, 7, normal
                     // 2, 0, 1 and locked 5, 3, 4 for types 0, 1 and 2, with frame 0 for any other
                     // type.
                     switch(GameTables.getType(cell)) {
                     case 0:
                        this.cellSprite.setFrame(8);
                        break;
                     case 1:
                        this.cellSprite.setFrame(6);
                        break;
                     case 2:
                        this.cellSprite.setFrame(7);
                        break;
                     default:
                        this.cellSprite.setFrame(0);
                     }

                     this.cellSprite.setPosition(this.slideX + this.boardSlideX + this.boardCells[slot].x + offset, this.boardCells[slot].y);
                     this.cellSprite.paint(graphics);
                     String label = (new StringBuffer()).append(cell + 1).append("").toString();
                     this.smallFont.drawText(graphics, label.toCharArray(), this.slideX + this.boardSlideX + this.boardCells[slot].centerX() + (numberShift * 3) + offset, this.boardCells[slot].centerY() + (this.boardCells[slot].height >> 2) - (this.smallFont.getLineHeight() >> 1) - numberShift + smallShift, 17);
                  } else {
                     switch(GameTables.getType(cell)) {
                     case 0:
                        this.cellSprite.setFrame(2);
                        break;
                     case 1:
                        this.cellSprite.setFrame(0);
                        break;
                     case 2:
                        this.cellSprite.setFrame(1);
                        break;
                     default:
                        this.cellSprite.setFrame(0);
                     }

                     this.cellSprite.setPosition(this.slideX + this.boardSlideX + this.boardCells[slot].x + offset, this.boardCells[slot].y);
                     this.cellSprite.paint(graphics);
                     String label = (new StringBuffer()).append(cell + 1).append("").toString();
                     this.smallFont.drawText(graphics, label.toCharArray(), this.slideX + this.boardSlideX + this.boardCells[slot].centerX() + (numberShift * 3) + offset, this.boardCells[slot].centerY() + (this.boardCells[slot].height >> 2) - (this.smallFont.getLineHeight() >> 1) - (numberShift * 3) + smallShift, 17);
                     // A star is drawn only on unlocked, non-highlighted cells that are marked.
                     if(this.cellMarked[cell]) {
                        graphics.drawImage(this.starImage, this.slideX + this.boardSlideX + this.boardCells[slot].centerX() + (this.starImage.getWidth() >> 3) + offset, this.boardCells[slot].y + (this.boardCells[slot].height >> 2) - (this.starImage.getHeight() >> 3) - smallShift, 17);
                     }
                  }
               } else {
                  // Locked cells show only the locked frame, without a number.
                  switch(GameTables.getType(cell)) {
                  case 0:
                     this.cellSprite.setFrame(5);
                     break;
                  case 1:
                     this.cellSprite.setFrame(3);
                     break;
                  case 2:
                     this.cellSprite.setFrame(4);
                     break;
                  default:
                     this.cellSprite.setFrame(0);
                  }

                  this.cellSprite.setPosition(this.slideX + this.boardSlideX + this.boardCells[slot].x + offset, this.boardCells[slot].y);
                  this.cellSprite.paint(graphics);
               }
            }

            // With a panel open the start button and panel are drawn over the board; otherwise the
            // page arrows show unless a level was chosen.
            if(this.boardActive) {
               this.drawStartButton(graphics);
            }

            if(!boardActive && !levelFinished) {
               drawArrows(graphics);
            }

            if(boardActive) {
               drawLevelPanel(graphics);
            }
         }

         // Corner buttons: frame 4 on the right goes back on every screen here except the title,
         // and the dialogs also show frame 7 on the left.
         switch(this.screenId) {
         case 1:
            this.drawNavButton(graphics, 1, 4);
            break;
         case 2:
         case 3:
            this.drawNavButton(graphics, 1, 4);
            break;
         case 4:
         case 6:
            this.drawNavButton(graphics, 0, 7);
            this.drawNavButton(graphics, 1, 8);
            break;
         case 5:
            // After a level was chosen and the board has slid off, message text 12 replaces the
            // buttons, in the large font on screens of at least 240 by 320.
            if(this.exitPending) {
               HudLayout.paintTopButtons(graphics, 0, false);
               if(MainCanvas.screenWidth >= 240 && MainCanvas.screenHeight >= 320) {
                  String text = GameResources.texts[0].get(12);
                  this.largeFont.drawText(graphics, text.toCharArray(), MainCanvas.screenWidth >> 1, this.scrollArea.centerY() - (this.largeFont.getLineHeight() >> 1), 17);
               } else {
                  String text = GameResources.texts[0].get(12);
                  this.smallFont.drawText(graphics, text.toCharArray(), MainCanvas.screenWidth >> 1, this.scrollArea.centerY() - (this.smallFont.getLineHeight() >> 1), 17);
               }
            } else if(!this.autoNext && !this.autoPrev) {
               // The left button opens the current cell and is hidden when that cell is locked, a
               // panel is open or a level was chosen; both buttons are hidden during automatic
               // sequences.
               if(!this.boardActive && !this.levelFinished && !this.cellLocked[this.currentCell]) {
                  this.drawNavButton(graphics, 0, 7);
               }

               this.drawNavButton(graphics, 1, 4);
            }
         }

      }
   }

   private void drawBackground(Graphics graphics) {
      graphics.drawImage(this.background, 0, 0, 20);
   }

   /**
    * Hidden during any transition and any panel animation, so it only shows once things are at
    * rest; it bobs sideways by half of menuBob.
    */
   private void drawStartButton(Graphics graphics) {
      if(!this.slidingOut && !this.slidingBack && !this.slidingIn && !this.panelOpening && !this.panelClosing && !this.panelOpen) {
         graphics.drawImage(this.buttonImage, this.buttons[0].x + (this.menuBob >> 1), this.buttons[0].y, 20);
         this.smallFont.drawText(graphics, this.startLabel.toCharArray(), this.buttons[0].centerX() + (this.menuBob >> 1), this.buttons[0].centerY() - (this.smallFont.getLineHeight() >> 1), 17);
      }

   }

   /**
    * Picks the header text by screen; screens 0, 4 and 6 get an empty title. On the board the page
    * number is appended, e.g. page index 1 gives the board title followed by 2, and it moves with
    * the page slide.
    */
   private void drawTitle(Graphics graphics) {
      String title = "";
      if(this.screenId == 1) {
         title = this.menuTitle;
      } else if(this.screenId == 3) {
         title = this.aboutTitle;
      } else if(this.screenId == 2) {
         title = this.helpTitle;
      } else if(this.screenId == 5) {
         title = this.boardTitle;
      }

      // The baseline moves down 2 px on screens of at least 480 by 640 and 1 px on screens of at
      // least 240 by 320.
      int titleTextY = HudLayout.innerCenterY - (this.smallFont.getLineHeight() >> 1);
      if(MainCanvas.screenWidth >= 480 && MainCanvas.screenHeight >= 640) {
         titleTextY += 2;
      } else if(MainCanvas.screenWidth >= 240 && MainCanvas.screenHeight >= 320) {
         ++titleTextY;
      }

      if(this.screenId != 5) {
         this.smallFont.drawText(graphics, title.toCharArray(), this.slideX + (MainCanvas.screenWidth >> 1), titleTextY, 17);
      } else {
         this.smallFont.drawText(graphics, (new StringBuffer()).append(this.boardTitle).append(" ").append(this.pageIndex + 1).toString().toCharArray(), this.slideX + this.boardSlideX + (MainCanvas.screenWidth >> 1), titleTextY, 17);
      }

   }

   private void drawScreenFrame(Graphics graphics, boolean withContent) {
      // Both frame painters pass slideX plus boardSlideX so HudLayout draws the frame in step with
      // the screen body.
      HudLayout.paintPanels(graphics, this.slideX + this.boardSlideX, withContent);
   }

   private void drawScreenDialog(Graphics graphics) {
      HudLayout.paintTopButtons(graphics, this.slideX + this.boardSlideX, true);
   }

   /**
    * Lays out the open panel from top to bottom: cell name, the type's header sprite, the wrapped
    * description, the mark pattern for type 1 and the best line at the bottom. The height left
    * after the fixed items is split into five equal gaps, e.g. a 200 px area holding 150 px of
    * items gives 10 px gaps. The text uses panelX but not slideX, so it follows the panel.
    */
   private void drawLevelPanel(Graphics graphics) {
      if(this.boardActive) {
         HudLayout.paintMenu(graphics, this.slideX + this.boardSlideX + this.panelX, false);
         int centerX = this.panelX + this.scrollArea.centerX();
         int spacing = (this.scrollArea.height - (this.largeFont.getLineHeight() << 1) - this.headerSprite.getHeight() - this.smallFont.getLineHeight() - this.numberSprite.getHeight()) / 5;
         int textY = this.scrollArea.y;
         if(this.lines[0] != null) {
            this.largeFont.drawText(graphics, this.lines[0].toCharArray(), centerX, textY, 17);
         }

         int headerY = textY + (this.largeFont.getLineHeight() + spacing);
         this.headerSprite.setFrame(SpriteFrames.variantFrames[this.variant]);
         this.headerSprite.setPosition(centerX - (this.headerSprite.getWidth() >> 1), headerY);
         this.headerSprite.paint(graphics);
         if(this.variant == 1) {
            // For type 1 the count is drawn as the number followed by X, centred on the header,
            // nudged left by 1/32 of its width and placed near its vertical middle.
            int countX = centerX - (this.smallFont.measureText((new StringBuffer()).append(this.markCount).append("X").toString().toCharArray()) >> 1) - (this.headerSprite.getWidth() >> 5);
            int countY = headerY + (this.headerSprite.getHeight() >> 1) - (this.headerSprite.getHeight() >> 4) - (this.headerSprite.getHeight() >> 6);
            this.smallFont.drawText(graphics, (new StringBuffer()).append(this.markCount).append("X").toString().toCharArray(), countX, countY, 20);
         }

         // The description starts half a gap below the header, or for type 2 a quarter gap above
         // the header's bottom edge.
         int lineY = headerY + (this.headerSprite.getHeight() + spacing);
         if(this.variant == 2) {
            lineY -= spacing + (spacing >> 2);
         } else {
            lineY -= spacing >> 1;
         }

         // Type 1 in the small font with two or more lines moves up another half gap onto the
         // header's bottom; type 2 in the small font with at most two lines moves down half a
         // line.
         if(this.variant == 1) {
            if(MainCanvas.screenWidth >= 240 && MainCanvas.screenHeight >= 320 && this.scrollText.getLineHeight() == this.smallFont.getLineHeight() && this.scrollText.getLineCount() >= 2) {
               lineY -= spacing >> 1;
            }
         } else if(this.variant == 2 && this.scrollText.getLineHeight() == this.smallFont.getLineHeight() && this.scrollText.getLineCount() <= 2) {
            lineY += this.smallFont.getLineHeight() >> 1;
         }

         if(this.scrollText != null) {
            for(int line = 0; line < this.scrollText.getLineCount(); ++line) {
               // The font is inferred from the wrapper's line height, matching whichever font
               // setupScreen chose for the screen size.
               if(this.scrollText.getLineHeight() == this.smallFont.getLineHeight()) {
                  this.smallFont.drawText(graphics, this.scrollText.getLine(line).toCharArray(), centerX, lineY, 17);
                  lineY += this.smallFont.getLineHeight();
               } else {
                  this.largeFont.drawText(graphics, this.scrollText.getLine(line).toCharArray(), centerX, lineY, 17);
                  lineY += this.largeFont.getLineHeight();
               }
            }
         }

         if(this.variant == 1) {
            // The mark pattern is a row of number sprites centred on the panel, each byte choosing
            // a frame through SpriteFrames.pieceFrames.
            int patternX = centerX - (this.numberSprite.getWidth() * this.markPattern.length >> 1);

            for(int index = 0; index < this.markPattern.length; ++index) {
               this.numberSprite.setFrame(SpriteFrames.pieceFrames[this.markPattern[index]]);
               this.numberSprite.setPosition(patternX, lineY);
               this.numberSprite.paint(graphics);
               patternX += this.numberSprite.getWidth();
            }
         }

         if(this.lines[2] != null) {
            // The best line and its star are measured as one block and centred, with a gap of 1/8
            // star width between the text and the star.
            int bestY = this.scrollArea.bottom() - this.largeFont.getLineHeight();
            int bestWidth = this.largeFont.measureText(this.lines[2].toCharArray()) + this.starImage.getWidth() + (this.starImage.getWidth() >> 3);
            this.largeFont.drawText(graphics, this.lines[2].toCharArray(), centerX - (bestWidth >> 1), bestY, 20);
            int starX = centerX + (bestWidth >> 1) - this.starImage.getWidth();
            int starY = bestY + ((this.largeFont.getLineHeight() >> 1) - (this.starImage.getHeight() >> 1));
            graphics.drawImage(this.starImage, starX, starY, 20);
         }

      }
   }

   /**
    * Screen 2 shows the up arrow only when scrolled down and the down arrow only while more text
    * lies below. The board shows each page arrow only when a page exists in that direction, both
    * bobbing outward by arrowBob.
    */
   private void drawArrows(Graphics graphics) {
      switch(this.screenId) {
      case 2:
         if(this.scrollText.getOffset() > 0) {
            this.scrollSprite.setFrame(0);
            this.scrollSprite.setPosition(this.slideX + this.pageArrows[0].x, this.pageArrows[0].y);
            this.scrollSprite.paint(graphics);
         }

         if(this.scrollText.getOffset() < this.scrollText.getTotalHeight() - this.scrollArea.height) {
            this.scrollSprite.setFrame(1);
            this.scrollSprite.setPosition(this.slideX + this.pageArrows[1].x, this.pageArrows[1].y);
            this.scrollSprite.paint(graphics);
         }
         break;
      case 5:
         if(this.pageIndex > 0) {
            graphics.drawImage(this.arrowImage, this.slideX + this.pageArrows[0].x - this.arrowBob, this.pageArrows[0].y, 20);
            this.pageSprite.setFrame(5);
            this.pageSprite.setPosition(this.slideX + this.pageArrows[0].x - this.arrowBob, this.pageArrows[0].y);
            this.pageSprite.paint(graphics);
         }

         if(this.pageIndex < this.pageCount - 1) {
            graphics.drawImage(this.arrowImage, this.slideX + this.pageArrows[1].x + this.arrowBob, this.pageArrows[1].y, 20);
            this.pageSprite.setFrame(6);
            this.pageSprite.setPosition(this.slideX + this.pageArrows[1].x + this.arrowBob, this.pageArrows[1].y);
            this.pageSprite.paint(graphics);
         }
      }

   }

   /**
    * Draws the corner background and centres the given pageSprite frame on it; these buttons never
    * slide with the screen.
    */
   private void drawNavButton(Graphics graphics, int button, int frame) {
      graphics.drawImage(this.arrowImage, this.navButtons[button].x, this.navButtons[button].y, 20);
      this.pageSprite.setFrame(frame);
      this.pageSprite.setPosition(this.navButtons[button].centerX() - (this.pageSprite.getWidth() >> 1), this.navButtons[button].centerY() - (this.pageSprite.getHeight() >> 1));
      this.pageSprite.paint(graphics);
   }

   // slides the board out, swaps the page and slides the new page in
   private void updateBoardSlide() {
      // Next page: state 0 bounces right by slideStep for one tick, 1 slides left a quarter width
      // per tick until fully off, 2 jumps to the right edge and switches the page, 3 slides back
      // to 0, 4 bounces again and ends. At 240 px each slide takes four 60 px ticks.
      if(boardSlidingLeft) {
         if(boardSlideState == 0) {
            if(boardSlideX == 0) {
               boardSlideX += slideStep;
            } else {
               boardSlideX = 0;
               boardSlideState = 1;
            }

            // Returning here keeps the bounce tick from also starting the slide.
            return;
         }

         if(boardSlideState == 1) {
            if(boardSlideX != -MainCanvas.screenWidth) {
               boardSlideX -= MainCanvas.screenWidth >> 2;
               if(boardSlideX < -MainCanvas.screenWidth) {
                  boardSlideX = -MainCanvas.screenWidth;
               }
            }

            if(boardSlideX == -MainCanvas.screenWidth) {
               boardSlideState = 2;
            }
         } else if(boardSlideState == 2) {
            boardSlideX = MainCanvas.screenWidth;
            // The page and its background change while the board cells are fully off screen.
            this.changePage(1);
            boardSlideState = 3;
         } else if(boardSlideState == 3) {
            if(boardSlideX != 0) {
               boardSlideX -= MainCanvas.screenWidth >> 2;
               if(boardSlideX < 0) {
                  boardSlideX = 0;
               }
            }

            if(boardSlideX == 0) {
               boardSlideState = 4;
            }
         } else if(boardSlideState == 4) {
            if(boardSlideX == 0) {
               boardSlideX += slideStep;
            } else {
               boardSlideX = 0;
               boardSlideState = -1;
               boardSlidingLeft = false;
            }
         }
      } else if(boardSlidingRight) {
         // Previous page mirrors this: the board leaves to the right and the new page enters from
         // the left.
         if(boardSlideState == 0) {
            if(boardSlideX == 0) {
               boardSlideX -= slideStep;
            } else {
               boardSlideX = 0;
               boardSlideState = 1;
            }

            return;
         }

         if(boardSlideState == 1) {
            if(boardSlideX != MainCanvas.screenWidth) {
               boardSlideX += MainCanvas.screenWidth >> 2;
               if(boardSlideX > MainCanvas.screenWidth) {
                  boardSlideX = MainCanvas.screenWidth;
               }
            }

            if(boardSlideX == MainCanvas.screenWidth) {
               boardSlideState = 2;
            }
         } else if(boardSlideState == 2) {
            boardSlideX = -MainCanvas.screenWidth;
            this.changePage(-1);
            boardSlideState = 3;
         } else if(boardSlideState == 3) {
            if(boardSlideX != 0) {
               boardSlideX += MainCanvas.screenWidth >> 2;
               if(boardSlideX > 0) {
                  boardSlideX = 0;
               }
            }

            if(boardSlideX == 0) {
               boardSlideState = 4;
            }
         } else if(boardSlideState == 4) {
            if(boardSlideX == 0) {
               boardSlideX -= slideStep;
            } else {
               boardSlideX = 0;
               boardSlideState = -1;
               boardSlidingRight = false;
            }
         }
      }

   }

   private void slideToNextPage() {
      // Ignored while a page slide runs, so repeated taps cannot stack page changes.
      if(!boardSlidingLeft && !boardSlidingRight) {
         boardSlidingRight = false;
         boardSlidingLeft = true;
         boardSlideState = 0;
      }

   }

   private void slideToPrevPage() {
      if(!boardSlidingLeft && !boardSlidingRight) {
         boardSlidingLeft = false;
         boardSlidingRight = true;
         boardSlideState = 0;
      }

   }

   /**
    * Direction 0 jumps to the page of currentCell, e.g. cell 29 gives page 2; a negative or
    * positive direction moves one page and stops at the first or last. The page is then stored in
    * lastPage and the background is repainted with that page's tile, images 4 to 7, with every
    * page beyond 2 using image 7.
    */
   private void changePage(int direction) {
      if(direction == 0) {
         this.pageIndex = this.currentCell / 12;
      } else if(direction < 0) {
         if(this.pageIndex > 0) {
            --this.pageIndex;
         }
      } else if(direction > 0 && this.pageIndex < this.pageCount - 1) {
         ++this.pageIndex;
      }

      this.lastPage = this.pageIndex;
      Graphics backgroundGraphics = this.background.getGraphics();

      // each page has its own background tile
      for(int column = 0; column < MainCanvas.screenWidth; ++column) {
         if(this.pageIndex == 0) {
            backgroundGraphics.drawImage(GameResources.images[4], column, 0, 20);
         } else if(this.pageIndex == 1) {
            backgroundGraphics.drawImage(GameResources.images[5], column, 0, 20);
         } else if(this.pageIndex == 2) {
            backgroundGraphics.drawImage(GameResources.images[6], column, 0, 20);
         } else {
            backgroundGraphics.drawImage(GameResources.images[7], column, 0, 20);
         }
      }

   }

   private void followCurrentPage() {
      // Starts a one-page slide when currentCell lies on another page than the one last shown,
      // e.g. cell 12 after page 0; the automatic sequences advance one cell at a time, so one page
      // at a time keeps up with them.
      int page = this.currentCell / 12;
      if(this.lastPage != page) {
         if(this.lastPage < page) {
            this.slideToNextPage();
         } else if(this.lastPage > page) {
            this.slideToPrevPage();
         }
      }

   }

   /**
    * Handles a tap, ignored while the loader is paused or a transition runs. With the pause dialog
    * up only the left corner button responds, rebuilding the screen and restarting the music.
    */
   public final void onPointerPressed(int x, int y) {
      if(!this.loader.isPaused()) {
         if(!this.slidingOut && !this.slidingBack && !this.slidingIn) {
            if(this.paused) {
               if(this.navButtons[0].contains(x, y)) {
                  if(this.paused) {
                     this.paused = false;
                     this.setupScreen();
                     if(Settings.soundEnabled) {
                        MainCanvas.soundManager.stopAll();
                        MainCanvas.soundManager.play(0, -1);
                     }
                  }
               }
            } else {
               switch(this.screenId) {
               case 0:
                  // Title: the centre button opens the board, the left button opens the menu, and
                  // the right one goes back, which leads to dialog screen 4.
                  if(this.buttons[0].contains(x, y)) {
                     this.changeScreen(5, this.selectedIndex);
                  }

                  if(this.navButtons[0].contains(x, y)) {
                     this.changeScreen(1, 0);
                  }

                  if(this.navButtons[1].contains(x, y)) {
                     this.goBack();
                  }
                  break;
               case 1:
                  // Tapping a row makes it the bobbing row and restarts the one-second cycle from
                  // it, pointing the cycle away from the end row that was tapped, then acts on it
                  // through select.
                  for(int item = 0; item < 4; ++item) {
                     if(this.menuItems[item].contains(x, y)) {
                        this.selectedIndex = item;
                        this.menuTimer = 0;
                        this.menuBob = 0;
                        this.menuSelection = item;
                        if(item == 0) {
                           this.menuSelDir = 1;
                        } else if(this.screenId == 1 && item == 3) {
                           this.menuSelDir = -1;
                        }

                        this.select();
                        break;
                     }
                  }

                  if(this.navButtons[1].contains(x, y)) {
                     this.goBack();
                  }
                  break;
               case 5:
                  // Board taps are ignored during automatic sequences and once a level was chosen.
                  if(!this.autoNext && !this.autoPrev && !this.levelFinished) {
                     if(this.navButtons[1].contains(x, y)) {
                        this.goBack();
                     }

                     if(!this.boardActive) {
                        if(!this.boardSlidingLeft && !this.boardSlidingRight) {
                           // The page buttons return at once so the same tap cannot also hit a
                           // cell.
                           if(this.scrollButtons[0].contains(x, y)) {
                              if(this.pageIndex > 0) {
                                 this.slideToPrevPage();
                              }

                              return;
                           }

                           if(this.scrollButtons[1].contains(x, y)) {
                              if(this.pageIndex < this.pageCount - 1) {
                                 this.slideToNextPage();
                              }

                              return;
                           }

                           // first tap selects a cell, a second tap on it opens it
                           for(int slot = 0; slot < 12; ++slot) {
                              if(this.boardCells[slot].contains(x, y)) {
                                 if(this.currentCell != slot + this.pageIndex * 12) {
                                    this.currentCell = slot + this.pageIndex * 12;
                                    break;
                                 }

                                 this.select();
                                 break;
                              }
                           }
                        }

                        // The left button opens currentCell without tapping the cell a second
                        // time.
                        if(this.navButtons[0].contains(x, y)) {
                           this.select();
                        }
                     } else if(this.buttons[0].contains(x, y)) {
                        this.select();
                     }
                  }
                  break;
               case 2:
                  if(this.navButtons[1].contains(x, y)) {
                     this.goBack();
                  }

                  // Arrow taps move the text by one small-font line height, clamped to 0 and to
                  // the text height minus the viewport height.
                  if(this.scrollButtons[0].contains(x, y)) {
                     if(this.scrollText.getOffset() > 0) {
                        this.scrollText.setOffset(this.scrollText.getOffset() - this.smallFont.getLineHeight());
                        if(this.scrollText.getOffset() < 0) {
                           this.scrollText.setOffset(0);
                        }
                     }
                  } else if(this.scrollButtons[1].contains(x, y)) {
                     if(this.scrollText.getOffset() < this.scrollText.getTotalHeight() - this.scrollArea.height) {
                        int offset = this.scrollText.getOffset() + this.smallFont.getLineHeight();
                        int maxOffset;
                        if((maxOffset = this.scrollText.getTotalHeight() - this.scrollArea.height) < 0) {
                           maxOffset = 0;
                        }

                        if(offset > maxOffset) {
                           offset = maxOffset;
                        }

                        this.scrollText.setOffset(offset);
                        if(this.scrollText.getOffset() < 0) {
                           this.scrollText.setOffset(0);
                        }
                     }
                  } else if(this.dragStartY == -1 && x > HudLayout.contentX && x < HudLayout.contentRight && y > HudLayout.lowerY && y < HudLayout.lowerBottom) {
                     this.dragStartY = y;
                  }
                  break;
               case 3:
                  if(this.navButtons[1].contains(x, y)) {
                     this.goBack();
                  }
                  break;
               case 4:
                  if(this.navButtons[0].contains(x, y)) {
                     // On screen 4 the left button sets startRequested and targets this same
                     // screen, so the MIDlet quits when the slide finishes.
                     this.startRequested = true;
                     this.changeScreen(this.screenId, this.selectedIndex);
                  }

                  if(this.navButtons[1].contains(x, y)) {
                     this.goBack();
                  }
                  break;
               case 6:
                  if(this.navButtons[0].contains(x, y)) {
                     // On screen 6 the left button wipes the saved data through select.
                     this.select();
                  }

                  if(this.navButtons[1].contains(x, y)) {
                     this.goBack();
                  }
               }

            }
         }
      }
   }

   /**
    * On screen 2 during a drag, adds the pointer's upward movement since the last event to
    * scrollVelocity, e.g. moving from y 200 to 180 adds 20, which scrolls 20 px forward on the
    * next tick. Leaving the content area ends the drag, though this last movement still counts.
    * MainCanvas.lastPointerY is static and updated here.
    */
   public final void onPointerDragged(int x, int y) {
      if(!this.loader.isPaused()) {
         if(!this.slidingOut && !this.slidingBack && !this.slidingIn) {
            if(this.screenId == 2) {
               if(this.dragStartY > -1) {
                  if(x < HudLayout.contentX || x > HudLayout.contentRight || y < HudLayout.lowerY || y > HudLayout.lowerBottom) {
                     this.dragStartY = -1;
                  }

                  this.scrollVelocity += MainCanvas.lastPointerY - y;
                  MainCanvas.lastPointerY = y;
               }

            }
         }
      }
   }

   /**
    * On screen 2 ends any drag, so the remaining velocity starts to decay instead of being cleared
    * on each tick.
    */
   public final void confirmSelection() {
      if(!this.loader.isPaused()) {
         if(!this.slidingOut && !this.slidingBack && !this.slidingIn) {
            if(this.screenId == 2) {
               if(this.dragStartY != -1) {
                  this.dragStartY = -1;
               }

            }
         }
      }
   }

   /**
    * Releases every shared resource and stops sound; start must run again before this screen can
    * paint.
    */
   public final void stop() {
      GameResources.clearAll();
      MainCanvas.soundManager.stopAll();
   }

   /**
    * Loads the texts, both fonts, images and sprites into the GameResources tables and builds
    * every layout; tick and paint read the fields set here. The screen then enters by sliding in
    * from the right.
    */
   public final void start() {
      GameResources.loadTexts(0);
      GameResources.loadFonts(new int[]{0, 1});
      this.smallFont = GameResources.fonts[0];
      this.largeFont = GameResources.fonts[1];
      GameResources.loadImages(new int[]{2, 1, 8, 9, 10, 12, 4, 5, 6, 7});
      this.background = Image.createImage(MainCanvas.screenWidth, MainCanvas.screenHeight);
      Graphics backgroundGraphics = this.background.getGraphics();

      // The background is filled by drawing image 4 at every x position along the top edge.
      for(int column = 0; column < MainCanvas.screenWidth; ++column) {
         backgroundGraphics.drawImage(GameResources.images[4], column, 0, 20);
      }

      this.titleImage = GameResources.images[2];
      this.logoImage = GameResources.images[1];
      this.arrowImage = GameResources.images[8];
      this.buttonImage = GameResources.images[9];
      this.itemImage = GameResources.images[10];
      this.starImage = GameResources.images[12];
      GameResources.loadSprites(new int[]{2, 4, 6, 7, 9, 8, 17});
      this.pageSprite = GameResources.sprites[2];
      this.scrollSprite = GameResources.sprites[4];
      this.headerSprite = GameResources.sprites[9];
      this.cellSprite = GameResources.sprites[8];
      this.numberSprite = GameResources.sprites[17];
      this.selectedIndex = 0;
      HudLayout.init(false);
      HudLayout.layoutButtons();
      HudLayout.layoutMenu();
      // The subtraction binds before the shift, so the title is centred in the height above the
      // bottom button row.
      this.titleY = (MainCanvas.screenHeight - this.arrowImage.getHeight() >> 1) - (this.titleImage.getHeight() >> 1);
      int itemX = (MainCanvas.screenWidth >> 1) - (this.itemImage.getWidth() >> 1);
      // The start button sits one arrow height plus 1/16 of it above the bottom edge.
      int buttonY = MainCanvas.screenHeight - this.arrowImage.getHeight() - (this.arrowImage.getHeight() >> 4);
      this.buttons = new Rect[1];
      this.buttons[0] = new Rect((MainCanvas.screenWidth >> 1) - (this.buttonImage.getWidth() >> 1), buttonY, this.buttonImage.getWidth(), this.buttonImage.getHeight());
      // Four rows with gaps of 5/16 row height, centred on the lower area and raised by 1/16 row;
      // e.g. 32 px rows give 10 px gaps and a 158 px menu.
      int itemGap = (this.itemImage.getHeight() >> 2) + (this.itemImage.getHeight() >> 4);
      int menuHeight = (this.itemImage.getHeight() << 2) + itemGap * 3;
      int menuY = HudLayout.lowerCenterY - (menuHeight >> 1) - (this.itemImage.getHeight() >> 4);
      this.menuItems = new Rect[4];

      for(int item = 0; item < 4; ++item) {
         this.menuItems[item] = new Rect(itemX, menuY + item * (this.itemImage.getHeight() + itemGap), this.itemImage.getWidth(), this.itemImage.getHeight());
      }

      if(this.navButtons == null) {
         this.navButtons = new Rect[2];
      }

      // Corner buttons fill the bottom-left and bottom-right corners at arrowImage size.
      this.navButtons[0] = new Rect(0, MainCanvas.screenHeight - this.arrowImage.getHeight(), this.arrowImage.getWidth(), this.arrowImage.getHeight());
      this.navButtons[1] = new Rect(MainCanvas.screenWidth - this.arrowImage.getWidth(), MainCanvas.screenHeight - this.arrowImage.getHeight(), this.arrowImage.getWidth(), this.arrowImage.getHeight());
      this.setupScreen();
      this.startLabel = GameResources.texts[0].get(6);
      this.menuTitle = GameResources.texts[0].get(7);
      this.aboutTitle = GameResources.texts[0].get(9);
      this.helpTitle = GameResources.texts[0].get(8);
      this.boardTitle = GameResources.texts[0].get(137);
      this.cellPrefix = GameResources.texts[0].get(17);
      this.bestLabel = GameResources.texts[0].get(138);
      this.hintLabel = GameResources.texts[0].get(139);
      this.hintFooter = GameResources.texts[0].get(140);
      // Screens smaller than 240 by 320 use other text ids for the two type descriptions.
      if(MainCanvas.screenWidth >= 240 && MainCanvas.screenHeight >= 320) {
         this.variantOneText = GameResources.texts[0].get(141);
         this.variantTwoText = GameResources.texts[0].get(142);
      } else {
         this.variantOneText = GameResources.texts[0].get(141000);
         this.variantTwoText = GameResources.texts[0].get(142000);
      }

      this.slideX = MainCanvas.screenWidth;
      if(this.slideStep == 0) {
         // The bounce distance is 1/120 of the width, at least 1, e.g. 2 px at 240, and is set
         // only once.
         this.slideStep = MainCanvas.screenWidth / 120;
         if(this.slideStep < 1) {
            this.slideStep = 1;
         }
      }

      // Enter through the slidingOut phase, from one width right to 0, followed by a bounce.
      this.slidingOut = true;
      this.slidingBack = false;
      this.slidingIn = false;
      this.boardActive = false;
      this.panelX = MainCanvas.screenWidth;
      this.panelClosing = false;
      this.panelOpening = false;
      this.panelOpen = false;
      if(Settings.soundEnabled) {
         MainCanvas.soundManager.stopAll();
         MainCanvas.soundManager.play(0, -1);
      }

   }

   /**
    * Rebuilds lines, scrollText and scrollArea for screenId. It is called from start, after each
    * completed transition, after unpausing and when a board panel opens. Text wraps to 7/8 of the
    * content width, e.g. 175 px of 200.
    */
   private void setupScreen() {
      int textWidth = HudLayout.contentWidth - (HudLayout.contentWidth >> 3);
      switch(this.screenId) {
      case 0:
      default:
         break;
      case 1:
         this.lines = new String[4];
         this.lines[0] = GameResources.texts[0].get(11);
         // The first menu row shows the sound label followed by the on or off text, matching
         // Settings.soundEnabled.
         if(Settings.soundEnabled) {
            this.lines[0] = (new StringBuffer()).append(this.lines[0]).append(" ").append(GameResources.texts[0].get(18)).toString();
         } else {
            this.lines[0] = (new StringBuffer()).append(this.lines[0]).append(" ").append(GameResources.texts[0].get(19)).toString();
         }

         this.lines[1] = GameResources.texts[0].get(8);
         this.lines[2] = GameResources.texts[0].get(14);
         this.lines[3] = GameResources.texts[0].get(9);
         break;
      case 2:
         // Drag state is cleared, and three text blocks are joined with blank lines and wrapped in
         // the large font.
         this.dragStartY = -1;
         this.scrollVelocity = 0;
         this.lines = new String[1];
         this.lines[0] = (new StringBuffer()).append(GameResources.texts[0].get(105)).append("\n\n").toString();
         this.lines[0] = (new StringBuffer()).append(this.lines[0]).append(GameResources.texts[0].get(106)).append("\n\n\n").toString();
         this.lines[0] = (new StringBuffer()).append(this.lines[0]).append(GameResources.texts[0].get(108)).toString();
         this.scrollText = new TextWrapper(this.largeFont);
         this.scrollText.wrapText(this.lines[0], textWidth);
         int arrowGap = this.scrollSprite.getHeight() >> 2;
         int areaX = HudLayout.centerX - (textWidth >> 1);
         // The viewport height is the content height minus three arrow heights, two arrow gaps and
         // 1/32 of the content width; it is centred on the lower area and shifted down by half a
         // gap.
         int areaHeight = HudLayout.contentHeight - (HudLayout.contentWidth >> 5) - this.scrollSprite.getHeight() * 3 - (arrowGap << 1);
         int areaY = HudLayout.lowerCenterY - (areaHeight >> 1) + (arrowGap >> 1);
         this.scrollArea = new Rect(areaX, areaY, textWidth, areaHeight);
         int arrowX = HudLayout.centerX - (this.scrollSprite.getWidth() >> 1);
         if(this.pageArrows == null) {
            this.pageArrows = new Rect[2];
         }

         this.pageArrows[0] = new Rect(arrowX, HudLayout.lowerY + (this.scrollSprite.getHeight() >> 1) + arrowGap, this.scrollSprite.getWidth(), this.scrollSprite.getHeight());
         this.pageArrows[1] = new Rect(arrowX, HudLayout.lowerBottom - this.scrollSprite.getHeight() - (this.scrollSprite.getHeight() >> 1), this.scrollSprite.getWidth(), this.scrollSprite.getHeight());
         // touch areas are twice the size of the arrows
         int touchHeight = this.pageArrows[0].height << 1;
         // The up touch area is shifted up by a quarter arrow height and the down one shifted down
         // by the same amount.
         int upY = this.pageArrows[0].centerY() - (touchHeight >> 1) - (this.pageArrows[0].height >> 2);
         int downY = this.pageArrows[1].centerY() - (touchHeight >> 1) + (this.pageArrows[0].height >> 2);
         int touchWidth = this.pageArrows[0].width << 1;
         int touchX = this.pageArrows[0].centerX() - (touchWidth >> 1);
         this.scrollButtons[0] = new Rect(touchX, upY, touchWidth, touchHeight);
         this.scrollButtons[1] = new Rect(touchX, downY, touchWidth, touchHeight);
         break;
      case 3:
         this.lines = new String[2];
         // The about lines come from the MIDlet-Name and MIDlet-Version application properties,
         // upper-cased.
         this.lines[0] = ((MIDlet)MainMidlet.instance).getAppProperty("MIDlet-Name").toUpperCase();
         this.lines[1] = (new StringBuffer()).append(GameResources.texts[0].get(20)).append(" ").append(((MIDlet)MainMidlet.instance).getAppProperty("MIDlet-Version").toUpperCase()).toString();
         int aboutHeight = this.smallFont.getLineHeight() + this.largeFont.getLineHeight();
         int blockHeight = this.logoImage.getHeight() + aboutHeight + this.smallFont.getLineHeight() * 3;
         // The about lines sit at the bottom of a block made of the logo, the two lines and three
         // small-font lines, centred on the lower area.
         int aboutY = HudLayout.lowerCenterY + (blockHeight >> 1) - aboutHeight;
         this.scrollArea = new Rect((MainCanvas.screenWidth >> 1) - (textWidth >> 1), aboutY, textWidth, aboutHeight);
         break;
      case 4:
      case 6:
         this.lines = new String[1];
         switch(this.screenId) {
         case 4:
            this.lines[0] = GameResources.texts[0].get(2);
            break;
         case 6:
            this.lines[0] = GameResources.texts[0].get(134);
         }

         // Dialog text is wrapped in the small font and centred vertically on
         // HudLayout.topButtonCenter.
         this.scrollText = new TextWrapper(this.smallFont);
         this.scrollText.wrapText(this.lines[0], textWidth);
         int dialogHeight = this.scrollText.getTotalHeight();
         int dialogY = HudLayout.topButtonCenter - (dialogHeight >> 1);
         this.scrollArea = new Rect((MainCanvas.screenWidth >> 1) - (textWidth >> 1), dialogY, textWidth, dialogHeight);
         break;
      case 5:
         // Board with a panel: builds the panel for currentCell from GameTables, with a name line,
         // the type, the best value, and for type 0 a hint count or for type 1 a mark count and
         // pattern.
         if(this.boardActive) {
            this.lines = new String[3];
            this.lines[0] = (new StringBuffer()).append(this.cellPrefix).append(" ").append(this.currentCell + 1).toString();
            this.variant = GameTables.getType(this.currentCell);
            this.bestScore = GameTables.getCost(this.currentCell);
            switch(this.variant) {
            case 0:
               this.hintCount = GameTables.getDiscount(this.currentCell);
               break;
            case 1:
               this.markCount = GameTables.getNextA(this.currentCell);
               this.markPattern = GameTables.getSlotsA(GameTables.getNextB(this.currentCell));
            }

            if(this.variant == 0) {
               this.lines[1] = (new StringBuffer()).append(this.hintLabel).append(" ").append(this.hintCount).append("\n").append(this.hintFooter).toString();
            } else if(this.variant == 1) {
               this.lines[1] = this.variantOneText;
            } else {
               this.lines[1] = this.variantTwoText;
            }

            this.lines[2] = (new StringBuffer()).append(this.bestLabel).append(": ").append(this.bestScore).toString();
            // Screens of at least 240 by 320 wrap in the small font to 9/8 of textWidth, smaller
            // ones in the large font to 5/4, e.g. 196 or 218 px for a 175 px textWidth.
            if(MainCanvas.screenWidth >= 240 && MainCanvas.screenHeight >= 320) {
               this.scrollText = new TextWrapper(this.smallFont);
               this.scrollText.wrapText(this.lines[1], textWidth + (textWidth >> 3));
            } else {
               this.scrollText = new TextWrapper(this.largeFont);
               this.scrollText.wrapText(this.lines[1], textWidth + (textWidth >> 2));
            }

            int panelHeight = HudLayout.menuHeight - (HudLayout.contentWidth >> 7);
            int panelY = HudLayout.menuCenter - (panelHeight >> 1);
            this.scrollArea = new Rect((MainCanvas.screenWidth >> 1) - (textWidth >> 1), panelY, textWidth, panelHeight);
         } else {
            // Board without a panel: lay out the grid, read progress and show the page of
            // currentCell; layoutBoard must run first because it creates the arrays loadProgress
            // fills.
            this.layoutBoard();
            this.loadProgress();
            this.changePage(0);
         }
      }

   }

   private void goBack() {
      // Maps each screen to its parent and the row to select there. On the board an open panel
      // closes first instead of leaving, and nothing happens while the panel is moving.
      switch(this.screenId) {
      case 0:
         this.changeScreen(4, this.selectedIndex);
         break;
      case 1:
         this.changeScreen(0, this.selectedIndex);
         break;
      case 2:
         this.changeScreen(1, 1);
         break;
      case 3:
         this.changeScreen(1, 3);
         break;
      case 4:
         this.changeScreen(0, this.selectedIndex);
         break;
      case 5:
         if(!this.panelOpening && !this.panelClosing && !this.panelOpen) {
            if(this.boardActive) {
               // Setting panelOpen along with panelClosing makes updatePanel bounce once before
               // the panel slides out.
               this.panelClosing = true;
               this.panelOpen = true;
            } else {
               this.changeScreen(0, this.selectedIndex);
            }
         }
         break;
      case 6:
         this.changeScreen(1, 2);
      }

   }

   /**
    * Allocates the per-cell arrays for 48 cells in 4 pages and lays out a 3 by 4 grid of slots the
    * size of the cell sprite, centred on the lower area and raised by 1/8 cell height. Below 240
    * by 320 the rows overlap: the gap is -1/8 cell height, or -3/16 below 176 by 220, e.g. -5 or
    * -7 px for 40 px cells.
    */
   private void layoutBoard() {
      this.boardCells = new Rect[12];
      this.cellValues = new int[48];
      this.cellLocked = new boolean[48];
      this.cellMarked = new boolean[48];
      this.pageCount = 4;
      int cellWidth = this.cellSprite.getWidth();
      int cellHeight = this.cellSprite.getHeight();
      this.gridGap = 0;
      if(MainCanvas.screenWidth < 240 || MainCanvas.screenHeight < 320) {
         if(MainCanvas.screenWidth >= 176 && MainCanvas.screenHeight >= 220) {
            this.gridGap -= cellHeight >> 3;
         } else {
            this.gridGap -= (cellHeight >> 3) + (cellHeight >> 4);
         }
      }

      int gridWidth = cellWidth * 3;
      this.gridHeight = (cellHeight << 2) + 3 * this.gridGap;
      this.gridX = (MainCanvas.screenWidth >> 1) - (gridWidth >> 1);
      this.gridY = HudLayout.lowerCenterY - (this.gridHeight >> 1);
      this.gridY -= cellHeight >> 3;
      
      // 3 x 4 cells per page
      for(int slot = 0; slot < 12; ++slot) {
         // Slot s goes to column s % 3 and row s / 3; e.g. slot 7 is column 1, row 2.
         int cellX = this.gridX + slot % 3 * cellWidth;
         int cellY = this.gridY + slot / 3 * (cellHeight + this.gridGap);
         this.boardCells[slot] = new Rect(cellX, cellY, cellWidth, cellHeight);
      }

      int arrowWidth = this.arrowImage.getWidth();
      int arrowHeight = this.arrowImage.getHeight();
      // Page arrows sit half the content's left margin in from the edge, minus their width and
      // clamped to the screen. Their touch targets reach from the screen edge to the arrow's right
      // side, twice the arrow height and centred on the grid.
      int arrowX = (HudLayout.contentX >> 1) - arrowWidth;
      if(arrowX < 0) {
         arrowX = 0;
      }

      int arrowY = this.gridY + (this.gridHeight >> 1) - (arrowHeight >> 1);
      if(this.pageArrows == null) {
         this.pageArrows = new Rect[2];
      }

      this.pageArrows[0] = new Rect(arrowX, arrowY, arrowWidth, arrowHeight);
      this.pageArrows[1] = new Rect(MainCanvas.screenWidth - arrowWidth - arrowX, arrowY, arrowWidth, arrowHeight);
      int touchHeight = arrowHeight << 1;
      int touchY = this.gridY + (this.boardCells[11].bottom() - this.boardCells[0].y >> 1) - (touchHeight >> 1);
      int touchWidth = arrowX + arrowWidth;
      this.scrollButtons[0] = new Rect(0, touchY, touchWidth, touchHeight);
      this.scrollButtons[1] = new Rect(MainCanvas.screenWidth - touchWidth, touchY, touchWidth, touchHeight);
   }

   /**
    * Acts on the chosen item of the current screen. On the menu, row 0 toggles sound and rebuilds
    * its label without leaving the screen; the other rows change screen.
    */
   private void select() {
      switch(this.screenId) {
      case 1:
         switch(this.selectedIndex) {
         case 0:
            // toggles the sound
            if(Settings.soundEnabled) {
               if(Settings.soundEnabled) {
                  Settings.soundEnabled = false;
                  MainCanvas.soundManager.stopAll();
                  MainCanvas.soundManager.setSoundOn(false);
               }
            } else if(!Settings.soundEnabled) {
               Settings.soundEnabled = true;
               MainCanvas.soundManager.setSoundOn(true);
               MainCanvas.soundManager.play(0, -1);
            }

            this.lines[0] = GameResources.texts[0].get(11);
            if(Settings.soundEnabled) {
               this.lines[0] = (new StringBuffer()).append(this.lines[0]).append(" ").append(GameResources.texts[0].get(18)).toString();
            } else {
               this.lines[0] = (new StringBuffer()).append(this.lines[0]).append(" ").append(GameResources.texts[0].get(19)).toString();
            }

            return;
         case 1:
            this.changeScreen(2, this.selectedIndex);
            break;
         case 2:
            this.changeScreen(6, this.selectedIndex);
            break;
         case 3:
            this.changeScreen(3, this.selectedIndex);
         }
         break;
      case 4:
         this.startRequested = true;
         this.changeScreen(this.screenId, this.selectedIndex);
         break;
      case 5:
         // Locked cells cannot be opened. The first select opens the panel; a second one, once the
         // panel is at rest, chooses the level by closing the panel with levelFinished set.
         if(!this.cellLocked[this.currentCell]) {
            if(!this.boardActive) {
               this.boardActive = true;
               this.setupScreen();
               this.showPanel();
            } else if(!this.panelOpening && !this.panelClosing && !this.panelOpen) {
               this.levelFinished = true;
               this.panelClosing = true;
               this.panelOpen = true;
            }
         }
         break;
      case 6:
         // clears all saved data
         ConfigStore.openStore(1);
         // Deletes stores 1, 2 and 3, replaces the bonus and hint listeners with fresh ones and
         // recreates store 1 with reset scores through initProgress, then returns to the menu with
         // row 2 selected.
         ConfigStore.stores[1].delete();
         ConfigStore.closeStore(1);
         ConfigStore.openStore(2);
         ConfigStore.stores[2].delete();
         ConfigStore.closeStore(2);
         ConfigStore.openStore(3);
         ConfigStore.stores[3].delete();
         ConfigStore.closeStore(3);
         ConfigStore.bonusesListener = new BonusesListener();
         ConfigStore.tutorialsListener = new HintData();
         initProgress();
         this.changeScreen(1, 2);
      }

   }

   /**
    * Stops sound and shows the pause dialog; it stays until its left corner button is tapped,
    * since resume does nothing.
    */
   public final void pause() {
      MainCanvas.soundManager.stopAll();
      this.paused = true;
   }

   public final void resume() {
   }

   /**
    * Fills cellLocked, cellValues and cellMarked from store 1, defaulting to all locked, unscored
    * and unmarked when nothing loads. Cell 0 is always unlocked, so at least one cell can be
    * opened.
    */
   private void loadProgress() {
      this.lastLocked = 0;

      for(int cell = 0; cell < 48; ++cell) {
         this.cellLocked[cell] = true;
         this.cellValues[cell] = 0;
         this.cellMarked[cell] = false;
      }

      ConfigStore.openStore(1);
      if(!ConfigStore.stores[1].exists()) {
         ConfigStore.stores[1].create();
      }

      if(ConfigStore.stores[1].load()) {
         for(int cell = 0; cell < 48; ++cell) {
            this.cellLocked[cell] = ConfigStore.scoresListener.isLocked(cell);
            this.cellValues[cell] = ConfigStore.scoresListener.getScore(cell);
            this.cellMarked[cell] = ConfigStore.scoresListener.hasStar(cell);
         }
      }

      ConfigStore.closeStore(1);
      this.cellLocked[0] = false;

      // the highest unlocked cell
      for(int cell = 47; cell >= 0; --cell) {
         if(!this.cellLocked[cell]) {
            // The selection moves to that cell unless an automatic sequence keeps the cell given
            // to the constructor.
            if(!this.autoNext && !this.autoPrev) {
               this.currentCell = cell;
            }

            this.lastLocked = cell;
            break;
         }
      }

      // An automatic advance from the last cell has nowhere to go, so it is cancelled and the
      // selection falls back to the highest unlocked cell.
      if(this.autoNext && this.currentCell + 1 >= 48) {
         this.autoNext = false;
         this.currentCell = this.lastLocked;
      }

      // The unlock-only sequence is cancelled the same way, and also when the next cell is already
      // unlocked.
      if(this.autoPrev) {
         if(this.currentCell + 1 >= 48) {
            this.autoPrev = false;
            this.currentCell = this.lastLocked;
         } else if(!this.cellLocked[this.currentCell + 1]) {
            this.autoPrev = false;
            this.currentCell = this.lastLocked;
         }
      }

   }

   /**
    * Creates store 1 with reset scores when it does not exist yet; an existing store is left as it
    * is. It is static, so the constructor and the data wipe share it.
    */
   private static void initProgress() {
      ConfigStore.openStore(1);
      if(!ConfigStore.stores[1].exists()) {
         ConfigStore.stores[1].create();
         ConfigStore.scoresListener.reset();
         ConfigStore.stores[1].save();
      }

      ConfigStore.closeStore(1);
   }
}
