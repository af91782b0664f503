/*
 * Runs a three-stage startup menu: a timed title splash, a two-column grid of six flags that picks
 * the language, and a prompt whose two keys switch sound on or off, after which it hands the
 * canvas a GameScreen. update drives both the per-stage logic and the sideways slide transitions,
 * using slideX, slidingIn, slidingOut and paused; paint and keyPressed read the same fields, so
 * everything stage-specific moves together. Each stage's resources are loaded only once the
 * previous stage has slid fully off the left edge. init must run before update or paint, because
 * it builds the background and loads the splash images.
 */
package sk.minotra.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;

import sk.minotra.GameCanvas;
import sk.minotra.MenuLayout;
import sk.minotra.Resources;
import sk.minotra.config.Settings;
import sk.minotra.font.Font;
import sk.minotra.util.Input;
import sk.minotra.util.Rect;
import sk.minotra.util.TextBlock;

public final class LanguageMenu implements Scene
{

   /**
    * Only stores the canvas and sets up empty slot and button tables, with the wobble starting
    * leftward; nothing is loaded until init.
    */
   public LanguageMenu(GameCanvas gcanvas)
   {
      state = 0;
      slots = new Rect[6];
      offsetX = 0;
      bounceDir = -1;
      bounceStep = 0;
      bounceRange = 0;
      buttonRects = new Rect[2];
      slideX = 0;
      slideStep = 0;
      slidingIn = false;
      slidingOut = false;
      paused = false;
      canvas = gcanvas;
   }

   public final void release()
   {
      // Frees only the fonts; the stage changes in update free images and sprites as they go.
      Resources.freeFonts();
   }

   public final void init()
   {
      Resources.loadFont(0);
      font = Resources.fonts[0];
      Resources.loadImages(new int[] {
         4, 1
      });
      titleImage = Resources.images[1];
      background = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
      Graphics gr = background.getGraphics();
      // fill the background by repeating the strip across the whole width
      for(int i = 0; i < GameCanvas.screenWidth; i++)
         gr.drawImage(Resources.images[4], i, 0, Graphics.TOP | Graphics.LEFT);

      Resources.loadSprite(2);
      cursorSprite = Resources.sprites[2];
      LanguageMenu menu = this;
      // The splash starts one full screen to the right so it slides in. slideStep is the small
      // settle nudge: a 120th of the width and at least 1, e.g. 2 pixels on a 240-wide screen.
      slideX = GameCanvas.screenWidth;
      if(menu.slideStep == 0)
      {
         menu.slideStep = GameCanvas.screenWidth / 120;
         if(menu.slideStep < 1)
            menu.slideStep = 1;
      }
      menu.slidingIn = true;
      menu.slidingOut = false;
      menu.paused = false;
      MenuLayout.layout(true);
      MenuLayout.layoutLower();
      MenuLayout.layoutUpper();
      state = 0;
      // The splash stays 2000 ms once it has slid in; keyPressed can cut this to 100.
      timer = 2000L;
   }

   public final void suspend()
   {
   }

   public final void resume()
   {
   }

   public final void update(long delta)
   {
      // While the canvas is paused nothing moves, not even a slide, and no repaint is requested.
      if(canvas.isPaused())
         return;
      if(!slidingIn && !slidingOut && !paused)
      {
         switch(state)
         {
         // The sound prompt only waits for keys.
         case 2: // '\002'
            break;

         case 1: // '\001'
            // the selected flag wobbles left and right
            LanguageMenu menu = this;
            if(bounceStep == 0)
            {
               // Wobble speed scales with screen height, at least 1 pixel per update, and the
               // swing is three steps each way: at height 320 the selected flag moves 1 pixel per
               // update between -3 and +3.
               menu.bounceStep = GameCanvas.screenHeight / 320;
               if(menu.bounceStep < 1)
                  menu.bounceStep = 1;
               menu.bounceRange = menu.bounceStep * 3;
            }
            if(menu.bounceDir < 0)
            {
               menu.offsetX -= menu.bounceStep;
               // Clamping makes offsetX land exactly on the bound, which the equality test below
               // needs in order to reverse direction.
               if(menu.offsetX < -menu.bounceRange)
                  menu.offsetX = -menu.bounceRange;
               if(menu.offsetX == -menu.bounceRange)
                  menu.bounceDir = 1;
            } else
            if(menu.bounceDir > 0)
            {
               menu.offsetX += menu.bounceStep;
               if(menu.offsetX > menu.bounceRange)
                  menu.offsetX = menu.bounceRange;
               if(menu.offsetX == menu.bounceRange)
                  menu.bounceDir = -1;
            }
            break;

         default:
            // Only the splash counts down; when its time is up it starts the same slide-out as
            // startSlideOut.
            if(timer > 0L)
            {
               timer -= delta;
            } else
            {
               slidingIn = false;
               slidingOut = true;
               paused = true;
            }
            break;
         }
      } else
      {
         LanguageMenu menu = this;
         // paused is a two-update settle: a slideX of 0 is nudged by slideStep, and on the next
         // update it is snapped back to 0 and paused is cleared. It runs after every slide-in and
         // before every slide-out, because startSlideOut sets paused along with slidingOut.
         if(paused)
            if(menu.slideX == 0)
            {
               menu.slideX += menu.slideStep;
            } else
            {
               menu.slideX = 0;
               menu.paused = false;
            }
         else
         if(menu.slidingIn)
         {
            if(menu.slideX != 0)
            {
               // Moves a quarter of the width per update, clamped at 0, so a slide-in takes four
               // updates; reaching 0 hands over to the settle step.
               menu.slideX -= GameCanvas.screenWidth >> 2;
               if(menu.slideX < 0)
                  menu.slideX = 0;
               if(menu.slideX == 0)
               {
                  menu.slidingIn = false;
                  menu.paused = true;
               }
            }
         } else
         if(menu.slidingOut)
            if(menu.slideX != -GameCanvas.screenWidth)
            {
               // Slides off to the left at the same quarter-width rate; only once fully off screen
               // does the switch below set up the next stage.
               menu.slideX -= GameCanvas.screenWidth >> 2;
               if(menu.slideX < -GameCanvas.screenWidth)
                  menu.slideX = -GameCanvas.screenWidth;
            } else
            if(menu.slideX == -GameCanvas.screenWidth)
            {
               menu.slidingOut = false;
               LanguageMenu menu1 = menu;
               switch(menu.state)
               {
               case 0: // '\0'
                  // Leaving the splash frees the loaded images, which is why titleImage is
                  // dropped, then loads what the flag grid and its buttons need.
                  Resources.freeImages();
                  menu1.titleImage = null;
                  Resources.loadSprite(1);
                  menu1.flagSprite = Resources.sprites[1];
                  menu1.selected = 0;
                  Resources.loadTexts(0);
                  Resources.loadImages(new int[] {
                     8
                  });
                  menu1.buttonImage = Resources.images[8];
                  Resources.loadSprites(new int[] {
                     6, 7
                  });
                  LanguageMenu menu2 = menu1;
                  if(menu1.buttonRects == null)
                     menu2.buttonRects = new Rect[2];
                  // Button 0 sits in the bottom-left corner and button 1 in the bottom-right, each
                  // the size of the button image.
                  menu2.buttonRects[0] = new Rect(0, GameCanvas.screenHeight - menu2.buttonImage.getHeight(), menu2.buttonImage.getWidth(), menu2.buttonImage.getHeight());
                  menu2.buttonRects[1] = new Rect(GameCanvas.screenWidth - menu2.buttonImage.getWidth(), GameCanvas.screenHeight - menu2.buttonImage.getHeight(), menu2.buttonImage.getWidth(), menu2.buttonImage.getHeight());

                  // lay the six flags out in two columns of three rows
                  int i = ((Layer) (menu1.flagSprite)).getWidth();
                  int j = ((Layer) (menu1.flagSprite)).getHeight();
                  // k splits the width left after two flags into three equal gaps (left, middle,
                  // right), e.g. textWidth 200 and flags 50 wide give 33; l is a quarter of
                  // footerHeight less three flag widths and is the gap above each row.
                  int k = (MenuLayout.textWidth - (i << 1)) / 3;
                  int l = MenuLayout.footerHeight - i * 3 >> 2;
                  int x = MenuLayout.textX + k;
                  int x2 = x + i + k;
                  int y = MenuLayout.footerX + l;
                  // Slots fill row by row, so even indices are the left column and odd ones the
                  // right; selectButton and LANGUAGE_CODES rely on this order.
                  int k1 = 0;
                  for(int i1 = 0; i1 < 3; i1++)
                  {
                     menu1.slots[k1] = new Rect(x, y, i, j);
                     menu1.slots[k1 + 1] = new Rect(x2, y, i, j);
                     y += l + j;
                     k1 += 2;
                  }

                  menu1.state = 1;
                  break;

               case 1: // '\001'
                  // Texts are loaded again after the language change made in keyPressed; text 3 is
                  // then wrapped to the panel width less a sixteenth and 2 pixels, e.g. 186 for a
                  // width of 200.
                  Resources.freeSprites();
                  Resources.loadTexts(0);
                  String text = Resources.texts[0].getString(3);
                  menu1.textBlock = new TextBlock(menu1.font);
                  menu1.textBlock.wrap(text, MenuLayout.textWidth - (MenuLayout.textWidth >> 4) - 2);
                  menu1.selected = 0;
                  menu1.state = 2;
                  break;

               case 2: // '\002'
                  // The last stage replaces this scene with the game screen; slidingIn and slideX
                  // are still reset below.
                  menu1.canvas.setScene(new GameScreen(menu1.canvas, 0, -1, false, false));
                  break;
               }
               // Every stage change, including the last, is followed by a slide-in from the right
               // edge.
               menu.slidingIn = true;
               menu.slideX = GameCanvas.screenWidth;
            }
      }
      ((Canvas) (canvas)).repaint();
   }

   private void startSlideOut()
   {
      slidingIn = false;
      slidingOut = true;
      paused = true;
   }

   public final void paint(Graphics g)
   {
      int ix = 0;
      switch(state)
      {
      case 0: // '\0'
         drawBackground(g);
         Graphics gr = g;
         LanguageMenu menu = this;
         MenuLayout.drawUpper(gr, menu.slideX, true);
         // The title is centred horizontally and its vertical centre is placed at lowerHeight,
         // both shifted by slideX.
         gr.drawImage(menu.titleImage, menu.slideX + (GameCanvas.screenWidth >> 1), MenuLayout.lowerHeight - (menu.titleImage.getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
         break;

      case 1: // '\001'
         drawBackground(g);
         Graphics gr1 = g;
         LanguageMenu menu1 = this;
         MenuLayout.drawFrame(gr1, menu1.slideX);
         for(int i = 0; i < 6; i++)
         {
            // Only the selected flag gets the wobble offset.
            if(i == menu1.selected)
               ix = menu1.offsetX;
            else
               ix = 0;
            // FRAME_ORDER maps each slot to its sprite frame, so slot i shows frame FRAME_ORDER[i]
            // while choosing LANGUAGE_CODES[i].
            menu1.flagSprite.setFrame(FRAME_ORDER[i]);
            menu1.flagSprite.setPosition(menu1.slideX + menu1.slots[i].x + ix, menu1.slots[i].y);
            menu1.flagSprite.paint(gr1);
         }

         drawButtons(g);
         break;

      case 2: // '\002'
         drawBackground(g);
         Graphics gr2 = g;
         LanguageMenu menu2 = this;
         if(menu2.textBlock != null)
         {
            MenuLayout.drawLower(gr2, menu2.slideX, true);
            final int lines = menu2.textBlock.getLineCount();
            if(lines >= 1)
            {
               // The first line starts half the block's height above lowerHeight, centring the
               // block on it; each following line is one font height lower.
               int y = MenuLayout.lowerHeight - (menu2.textBlock.getHeight() >> 1);
               for(int l = 0; l < lines; l++)
               {
                  menu2.font.drawChars(gr2, menu2.textBlock.getLine(l).toCharArray(), menu2.slideX + (GameCanvas.screenWidth >> 1), y, Graphics.TOP | Graphics.HCENTER);
                  y += menu2.font.getHeight();
               }

            }
         }
         drawButtons(g);
         break;
      }
   }

   private void drawBackground(Graphics g)
   {
      g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
   }

   private void drawButtons(Graphics g)
   {
      // The grid shows only button 0; the prompt shows both, with cursor frames 7 and 8 drawn on
      // them.
      switch(state)
      {
      case 1: // '\001'
         drawButton(g, 0, 7);
         break;

      case 2: // '\002'
         drawButton(g, 0, 7);
         drawButton(g, 1, 8);
         break;
      }
   }

   private void drawButton(Graphics g, int id, int frame)
   {
      // Buttons ignore slideX, so they stay in place while the stage slides.
      g.drawImage(buttonImage, buttonRects[id].x, buttonRects[id].y, Graphics.TOP | Graphics.LEFT);
      cursorSprite.setFrame(frame);
      // Subtracting half the cursor's size from the rectangle's centre centres the frame on the
      // button.
      cursorSprite.setPosition(buttonRects[id].centerX() - (((Layer) (cursorSprite)).getWidth() >> 1), buttonRects[id].centerY() - (((Layer) (cursorSprite)).getHeight() >> 1));
      cursorSprite.paint(g);
   }

   public final void keyPressed(int key)
   {
      // Keys are ignored during any slide or settle, so a second press cannot start another
      // transition.
      if(slidingIn || slidingOut || paused)
         return;
      switch(state)
      {
      case 0: // '\0'
      default:
         // On the splash a confirm press only shortens the remaining time to 100 ms; update then
         // starts the slide-out.
         if(Input.isActionPressed(5) || Input.isKeyPressed(-21))
            if(timer > 100L)
               timer = 100L;
         break;

      case 1: // '\001'
         if(Input.isActionPressed(5) || Input.isKeyPressed(-21))
         {
            // The language is applied at once, before the grid slides out.
            Resources.setLanguage(LANGUAGE_CODES[selected]);
            startSlideOut();
         } else
         if(Input.isActionPressed(3))
            selectButton(0);
         else
         if(Input.isActionPressed(4))
            selectButton(1);
         else
         if(Input.isActionPressed(1))
            selectButton(2);
         else
         if(Input.isActionPressed(2))
            selectButton(3);
         break;

      case 2: // '\002'
         if(Input.isKeyPressed(-21))
         {
            // Either answer marks the settings as configured and applies the sound choice to the
            // player right away.
            Settings.configured = true;
            Settings.soundEnabled = true;
            GameCanvas.soundPlayer.setSoundOn(true);
            startSlideOut();
         } else
         if(Input.isKeyPressed(-22))
         {
            Settings.configured = true;
            Settings.soundEnabled = false;
            GameCanvas.soundPlayer.setSoundOn(false);
            startSlideOut();
         }
         break;
      }
   }

   public final void hide()
   {
   }

   private void selectButton(int dir)
   {
      switch(dir)
      {
      case 0: // '\0'
         // Left works only from the right column (odd index) and right only from the left column
         // (even); e.g. from 3, left goes to 2 and right does nothing.
         if(selected > 0 && selected % 2 == 1)
            selected--;
         break;

      case 1: // '\001'
         if(selected % 2 == 0)
            selected++;
         break;

      case 2: // '\002'
         // Up and down move by 2, one whole row, and stop at the top row (0, 1) and the bottom row
         // (4, 5).
         if(selected > 1)
            selected -= 2;
         break;

      case 3: // '\003'
         if(selected < 4)
            selected += 2;
         break;
      }
   }

   private GameCanvas canvas;
   /**
    * Remaining splash time in milliseconds, reduced by each update's delta.
    */
   private long timer;
   /**
    * 0 is the splash, 1 the flag grid and 2 the sound prompt; update advances it only after a
    * slide-out completes.
    */
   private int state;
   private Sprite flagSprite;
   private static String LANGUAGE_CODES[] = {
      "en", "de", "fr", "it", "es", "pt"
   };
   private static final int FRAME_ORDER[] = {
      0, 1, 2, 5, 3, 4
   };
   private Rect slots[];
   /**
    * Index into slots, LANGUAGE_CODES and FRAME_ORDER, kept in 0 to 5 by selectButton.
    */
   private int selected;
   private int offsetX;
   private int bounceDir;
   private int bounceStep;
   private int bounceRange;
   private Rect buttonRects[];
   private Image background;
   private Image titleImage;
   private Image buttonImage;
   private Sprite cursorSprite;
   private Font font;
   private TextBlock textBlock;
   /**
    * Horizontal offset of the stage: screenWidth while off to the right, 0 at rest, -screenWidth
    * once gone to the left.
    */
   private int slideX;
   private int slideStep;
   private boolean slidingIn;
   private boolean slidingOut;
   private boolean paused;

}
