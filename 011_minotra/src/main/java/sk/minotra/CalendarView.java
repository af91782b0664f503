/*
 * Builds a one-month calendar grid for the current month in which each day carries a value from 0
 * to 11 and a best score, lets the player move a selection over it, and draws it as a framed
 * board. initMonth must run first, since it sizes the per-day arrays that layout, paint, the key
 * handler and load all index; layout must run before paint because paint reads the bounds it
 * computes. recordScore, getValue and getLabel act on the selected day, and days after today
 * report -1 or "?". save and load keep the selection and per-day data, and load accepts them only
 * when the stored year and month match the current ones.
 */
package sk.minotra;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;

import sk.minotra.font.BitmapFont;
import sk.minotra.config.Persistable;
import sk.minotra.input.KeyInput;
import sk.minotra.util.Rng;
import sk.minotra.util.Rect;

public final class CalendarView implements Persistable {
   /**
    * Offsets of the cell grid inside bounds, centred by layout.
    */
   private int boardY;
   private int boardX;
   /**
    * Zero-based day of the month under the selection cursor; its grid cell is firstWeekday +
    * selected.
    */
   private int selected;
   /**
    * Column of the 1st in a Monday-first week, 0 to 6.
    */
   private int firstWeekday;
   /**
    * Grid cell of today, fixed by initMonth; cells past it are treated as future days.
    */
   private int todayIndex;
   private int month;
   private int year;
   private int[] daysInMonth;
   private int weekRows;
   /**
    * Per-day value in 0..11, returned by getValue and used to pick the day's label text.
    */
   private int[] dayValues;
   /**
    * Per-day best score; -1 means none recorded, which paint and getLabel both test with >= 0.
    */
   private int[] bestScores;
   private Rect bounds;

   public final void initMonth() {
      Calendar instance = Calendar.getInstance();
      // Calendar fields 2 and 1 are MONTH (0-based) and YEAR, so month indexes daysInMonth
      // directly.
      this.month = instance.get(2);
      this.year = instance.get(1);
      this.daysInMonth = new int[]{31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
      // February gains a day when the year divides by 4.
      if(this.year % 4 == 0) {
         ++this.daysInMonth[1];
      }

      this.dayValues = new int[this.daysInMonth[this.month]];
      this.bestScores = new int[this.daysInMonth[this.month]];
      // Field 5 is DAY_OF_MONTH; subtracting 1 makes the selection start on today as a 0-based
      // index.
      this.selected = instance.get(5) - 1;
      instance.set(5, 1);
      // weekday of the 1st, with Monday as 0
      this.firstWeekday = instance.get(7) - 2;
      // DAY_OF_WEEK counts Sunday as 1, so Sunday gives -1 here and wraps to 6.
      if(this.firstWeekday < 0) {
         this.firstWeekday += 7;
      }

      // Rows needed after the heading row: e.g. the 1st on a Saturday (5) with 31 days gives 36 /
      // 7 + 1 = 6; when the sum divides by 7 the last row holds only next-month dates.
      this.weekRows = (this.firstWeekday + this.daysInMonth[this.month]) / 7 + 1;
      this.todayIndex = this.firstWeekday + this.selected;
      // Values run consecutively from a random start, wrapping at 12, so over 31 days seven values
      // appear three times and the rest twice; the second loop then shuffles them by swapping each
      // day with a random one.
      int value = Rng.randomInt(12);

      int day;
      for(day = 0; day < this.dayValues.length; ++day) {
         this.bestScores[day] = -1;
         this.dayValues[day] = value;
         ++value;
         if(value >= 12) {
            value = 0;
         }
      }

      for(day = 0; day < this.dayValues.length; ++day) {
         int other = Rng.randomInt(this.dayValues.length);
         int swap = this.dayValues[other];
         this.dayValues[other] = this.dayValues[day];
         this.dayValues[day] = swap;
      }

   }

   public final void layout(int centerY) {
      Layer header = GraphicsResources.sprites[23];
      Layer cell = GraphicsResources.sprites[25];
      Layer border = GraphicsResources.sprites[24];
      // Each cell takes two extra pixels of spacing; the height adds one row for the weekday
      // headings.
      int gridWidth = (cell.getWidth() + 2) * 7;
      int gridHeight = (cell.getHeight() + 2) * (this.weekRows + 1);
      // Width and height round up to the next whole multiple of the border tile, always adding at
      // least one tile: e.g. a 154 pixel grid with 16 pixel tiles gives (9 + 1) * 16 = 160, and
      // boardX = (160 - 154) >> 1 = 3.
      int width = (gridWidth / border.getWidth() + 1) * border.getWidth();
      int contentHeight = gridHeight + header.getHeight();
      int height = (contentHeight / border.getHeight() + 1) * border.getHeight();
      // The board is centred horizontally on the screen and vertically on centerY.
      this.bounds = new Rect(GameScreen.screenWidth - width >> 1, centerY - (height >> 1), width, height);
      this.boardX = this.bounds.width - gridWidth >> 1;
      this.boardY = this.bounds.height - header.getHeight() - gridHeight >> 1;
   }

   public final void recordScore(int score) {
      // Keeps only the highest score for the selected day; the initial -1 lets any score of 0 or
      // more be stored.
      if(this.bestScores[this.selected] < score) {
         this.bestScores[this.selected] = score;
      }

   }

   public final String getTitle() {
      // Month names come from consecutive text entries starting at 122, indexed by the 0-based
      // month.
      return (new StringBuffer()).append(Text.strings.get(122 + this.month)).append(" ").append(this.year).toString();
   }

   public final int getValue() {
      // Returns -1 when the selected day lies after today, otherwise that day's value.
      return this.firstWeekday + this.selected > this.todayIndex?-1:this.dayValues[this.selected];
   }

   public final String getLabel() {
      if(this.firstWeekday + this.selected > this.todayIndex) {

         return "?";
      } else {
         // Day values 0 to 11 select text entries 75 to 86; a recorded best is appended after a
         // dash.
         String label = Text.strings.get(75 + this.dayValues[this.selected]);
         if(this.bestScores[this.selected] >= 0) {
            label = (new StringBuffer()).append(label).append(" - ").append(this.bestScores[this.selected]).toString();
         }

         return label;
      }
   }

   public final void paint(Graphics g) {
      // Header strip: left cap frame 0, middle tiles frame 1, right cap frame 2; tiling stops when
      // a tile would reach the right edge and the right cap is placed flush against it, so it can
      // overlap the last tile.
      Sprite header = GraphicsResources.sprites[23];
      header.setPosition(this.bounds.x, this.bounds.y);
      header.setFrame(0);
      header.paint(g);

      int x;
      for(header.setFrame(1), x = this.bounds.x + ((Layer)header).getWidth(); x + ((Layer)header).getWidth() < this.bounds.right(); x += ((Layer)header).getWidth()) {
         header.setPosition(x, this.bounds.y);
         header.paint(g);
      }

      header.setPosition(this.bounds.right() - ((Layer)header).getWidth(), this.bounds.y);
      header.setFrame(2);
      header.paint(g);
      // The body is a nine-slice border: frames 0-2 for the top row, 3-5 for each middle row, 6-8
      // for the bottom row at the y where the middle loop stopped.
      Sprite border = GraphicsResources.sprites[24];
      int top = this.bounds.y + ((Layer)header).getHeight();
      border.setPosition(this.bounds.x, top);
      border.setFrame(0);
      border.paint(g);

      for(border.setFrame(1), x = this.bounds.x + ((Layer)border).getWidth(); x + ((Layer)border).getWidth() < this.bounds.right(); x += ((Layer)border).getWidth()) {
         border.setPosition(x, top);
         border.paint(g);
      }

      border.setPosition(this.bounds.right() - ((Layer)border).getWidth(), top);
      border.setFrame(2);
      border.paint(g);

      int y;
      for(y = top + ((Layer)border).getHeight(); y + ((Layer)border).getHeight() < this.bounds.bottom(); y += ((Layer)border).getHeight()) {
         border.setPosition(this.bounds.x, y);
         border.setFrame(3);
         border.paint(g);

         for(border.setFrame(4), x = this.bounds.x + ((Layer)border).getWidth(); x + ((Layer)border).getWidth() < this.bounds.right(); x += ((Layer)border).getWidth()) {
            border.setPosition(x, y);
            border.paint(g);
         }

         border.setPosition(this.bounds.right() - ((Layer)border).getWidth(), y);
         border.setFrame(5);
         border.paint(g);
      }

      border.setPosition(this.bounds.x, y);
      border.setFrame(6);
      border.paint(g);

      for(border.setFrame(7), x = this.bounds.x + ((Layer)border).getWidth(); x + ((Layer)border).getWidth() < this.bounds.right(); x += ((Layer)border).getWidth()) {
         border.setPosition(x, y);
         border.paint(g);
      }

      border.setPosition(this.bounds.right() - ((Layer)border).getWidth(), y);
      border.setFrame(8);
      border.paint(g);
      Sprite cell = GraphicsResources.sprites[25];
      // headFont draws weekday names, pastFont day numbers up to today and otherFont later ones.
      BitmapFont headFont = GraphicsResources.fonts[0];
      BitmapFont otherFont = GraphicsResources.fonts[2];
      BitmapFont pastFont = GraphicsResources.fonts[3];
      // date shown in the first cell: the Monday on or before the 1st
      Calendar day;
      (day = Calendar.getInstance()).set(5, 1);
      // Noon (field 11 is HOUR_OF_DAY), so a 23 or 25 hour day at a daylight-saving change never
      // makes the 24 hour steps below skip or repeat a date.
      day.set(11, 12);
      day.setTime(new Date(day.getTime().getTime() - (long)(this.firstWeekday * 86400000)));
      int cellX = this.bounds.x + this.boardX;
      int cellY = this.bounds.y + ((Layer)header).getHeight() + this.boardY;
      cell.setFrame(0);

      int row;
      Sprite target;
      int cellIndex;
      int cellFrame;
      int column;
      // Heading row of seven cells labelled with text entries 115 to 121; the loop variable counts
      // columns here.
      for(row = 0; row < 7; ++row) {
         cell.setPosition(cellX, cellY);
         cell.paint(g);
         headFont.drawText(g, Text.strings.get(row + 115).toCharArray(), cellX + (((Layer)cell).getWidth() >> 1), cellY + (((Layer)cell).getHeight() >> 1), 3);
         cellX += ((Layer)cell).getWidth() + 2;
      }

      // day advances one cell at a time, so cells before the 1st and after the last day hold other
      // months' dates and get no number; only dates in this month index bestScores, where
      // cellIndex - firstWeekday equals the day of month minus 1.
      for(row = 0; row < this.weekRows; ++row) {
         cellX = this.bounds.x + this.boardX;
         cellY += ((Layer)cell).getHeight() + 2;

         for(column = 0; column < 7; ++column) {
            cellIndex = column + row * 7;
            int dayOfMonth = day.get(5);
            int dayMonth = day.get(2);
            cell.setPosition(cellX, cellY);
            // Scored days use frame 3; other cells use frame 1, or frame 2 in the last column.
            if(dayMonth == this.month && this.bestScores[cellIndex - this.firstWeekday] >= 0) {
               target = cell;
               cellFrame = 3;
            } else {
               target = cell;
               cellFrame = column < 6?1:2;
            }

            target.setFrame(cellFrame);
            cell.paint(g);
            if(this.month == dayMonth) {
               String number = Integer.toString(dayOfMonth);
               (this.todayIndex >= cellIndex?pastFont:otherFont).drawText(g, number.toCharArray(), cellX + (((Layer)cell).getWidth() >> 1), cellY + (((Layer)cell).getHeight() >> 1), 3);
            }

            day.setTime(new Date(day.getTime().getTime() + 86400000L));
            // The selection image is drawn over the cell after its number.
            if(cellIndex == this.firstWeekday + this.selected) {
               g.drawImage(GraphicsResources.images[37], cellX + (((Layer)cell).getWidth() >> 1), cellY + (((Layer)cell).getHeight() >> 1), 3);
            }

            cellX += ((Layer)cell).getWidth() + 2;
         }
      }

   }

   public final void onKey(int key) {
      // Action 3 moves back a day and action 4 forward a day, each clamped to the month.
      if(KeyInput.matchesAction(3, key)) {
         --this.selected;
         if(this.selected < 0) {
            this.selected = 0;
         }

      } else if(KeyInput.matchesAction(4, key)) {
         ++this.selected;
         if(this.selected > this.daysInMonth[this.month] - 1) {
            this.selected = this.daysInMonth[this.month] - 1;
         }

      } else if(KeyInput.matchesAction(1, key)) {
         // Actions 1 and 2 move a week; a move that would leave the month is undone, e.g. selected
         // 2 minus 7 gives -5 and returns to 2.
         this.selected -= 7;
         if(this.selected < 0) {
            this.selected += 7;
         }

      } else {
         if(KeyInput.matchesAction(2, key)) {
            this.selected += 7;
            if(this.selected > this.daysInMonth[this.month] - 1) {
               this.selected -= 7;
            }
         }

      }
   }

   /**
    * Must run after initMonth so the arrays have the current month's length. A record from another
    * month is read only up to its month field and the fresh values stay; the per-day layout
    * matches save, a best score then a value for each day.
    */
   public final void load(DataInputStream stream) throws IOException {
      int savedYear = stream.readInt();
      int savedMonth = stream.readInt();
      if(this.month == savedMonth && this.year == savedYear) {
         this.selected = stream.readInt();

         for(int day = 0; day < this.dayValues.length; ++day) {
            this.bestScores[day] = stream.readInt();
            this.dayValues[day] = stream.readInt();
         }

      }
   }

   /**
    * Writes year, month and selection, then one best score and value pair per day, the order load
    * reads them back in.
    */
   public final void save(DataOutputStream stream) throws IOException {
      stream.writeInt(this.year);
      stream.writeInt(this.month);
      stream.writeInt(this.selected);

      for(int day = 0; day < this.dayValues.length; ++day) {
         stream.writeInt(this.bestScores[day]);
         stream.writeInt(this.dayValues[day]);
      }

   }
}
