/*
 * Shows the current month as a Monday-first grid where each day carries a value from 0 to 11 and a
 * best score, and lets the key handler move a selection across it. init must run first: it reads
 * the date, sizes the per-day arrays and shuffles the day values. layout then sizes and centres
 * the framed box from weekRows, and draw paints it using the bounds and offsets that layout
 * stored. load and save read and write the same stream layout, and load keeps stored values only
 * when they belong to the current month and year. recordScore, getSelectedValue and
 * getSelectedLabel all work on the selected day.
 */
package sk.minotra;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import sk.minotra.config.Page;
import sk.minotra.font.BitmapFont;
import sk.minotra.util.KeyInput;
import sk.minotra.util.RandomSource;
import sk.minotra.util.Rect;

public final class CalendarView
implements Page
{
	/**
	 * Zero-based day of the month under the cursor; handleKey keeps it between 0 and
	 * daysInMonth[month]-1.
	 */
	private int selectedDay;
  /**
   * Grid column of the 1st of the month, where Monday is column 0 and Sunday is column 6.
   */
  private int firstWeekday;
  /**
   * Grid cell of today, computed as firstWeekday plus the zero-based date; cells up to it count as
   * reached.
   */
  private int todayIndex;
	private int month;
  private int year;
	private int[] daysInMonth;
	private int weekRows;
  /**
   * Value from 0 to 11 for each day, set by init or replaced by load.
   */
  private int[] dayOrder;
  /**
   * Best score for each day, or -1 while none has been recorded.
   */
  private int[] bestScores;
  private int offsetX, offsetY;
  private Rect bounds;
	
	public final void init()
	{
	  Calendar calendar = Calendar.getInstance();
	  month = calendar.get(Calendar.MONTH);
    year  = calendar.get(Calendar.YEAR);
    daysInMonth = new int[] { 31,28,31,30,31,30,31,31,30,31,30,31 };
    if( year % 4 == 0 ) daysInMonth[1]++;
    // Both per-day arrays take the length of the current month, so load and save handle exactly
    // one score/value pair per day of it.
    dayOrder   = new int[daysInMonth[month]];
    bestScores = new int[daysInMonth[month]];
	  selectedDay = calendar.get(Calendar.DATE) -1;

    calendar.set( Calendar.DATE, 1 );
    // DAY_OF_WEEK runs from Sunday=1, so a Sunday gives 1-2 = -1, and the next line wraps that to
    // column 6.
    firstWeekday = calendar.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY; // Start day Monday
    if( firstWeekday < 0 ) firstWeekday += 7;
    // Example: a month starting on Wednesday (column 2) with 31 days gives (2+31)/7+1 = 4+1 = 5
    // rows.
    weekRows = ( firstWeekday + daysInMonth[month] ) / 7 + 1;

    todayIndex = firstWeekday + selectedDay;
    
    // The values are consecutive and wrap at 12 from a random start, so with start 10 they run 10,
    // 11, 0, 1 and so on. The loop below then swaps each slot with a randomly chosen slot.
    int index = RandomSource.nextInt( 12 );
    for( int i=0; i < dayOrder.length; i++ )
    {
      bestScores[i] = -1;
      dayOrder[i] = index;
      if( ++index >= 12 ) index = 0;
    }
    for( int i=0; i < dayOrder.length; i++ )
    {
      int tmp = RandomSource.nextInt( dayOrder.length );
      index = dayOrder[tmp];
      dayOrder[tmp] = dayOrder[i];
      dayOrder[i] = index;
    }
	}

  /**
   * The parameter top is the vertical centre of the box. The grid has 7 columns and weekRows+1
   * rows, the extra row holding the weekday headers, and each cell adds 2 pixels of spacing.
   */
  public final void layout( int top )
  {
    Sprite titleFrame = Assets.sprites[23];
    Sprite selectionFrame = Assets.sprites[25];
    Sprite borderFrame = Assets.sprites[24];
    int gridWidth  = 7 * ( selectionFrame.getWidth()  + 2 );
    int gridHeight = (weekRows+1) * ( selectionFrame.getHeight() + 2 );
    // The box size is rounded up to whole border tiles plus one. For example, a 150-pixel grid
    // with 16-pixel tiles gives (150/16+1)*16 = 160.
    int bWidth  = ( gridWidth  / borderFrame.getWidth()  + 1 ) * borderFrame.getWidth();
    int bHeight = ( ( gridHeight + titleFrame.getHeight() ) / borderFrame.getHeight() + 1 ) * borderFrame.getHeight();
    bounds = new Rect( (MainCanvas.screenWidth - bWidth) >> 1, top - (bHeight >> 1), bWidth, bHeight );
    // The offsets centre the grid inside the box in the area below the title strip.
    offsetX = (bounds.width - gridWidth ) >> 1;
    offsetY = ( bounds.height - titleFrame.getHeight() - gridHeight ) >> 1;
  }

  public final void recordScore( int score )
  {
    // Only a higher score replaces the stored one, so the first score of 0 or more replaces the
    // initial -1.
    if( bestScores[selectedDay] < score )
      bestScores[selectedDay] = score;
  }

  public final String getTitle()
  {
    return Resources.texts.get(122+month) + " " + year;
  }

  public final int getSelectedValue()
  {
     // A selected day after today yields -1 in place of its value.
     if( firstWeekday + selectedDay > todayIndex ) return -1;
     return dayOrder[selectedDay];
  }
	
	public final String getSelectedLabel()
	{
     if( firstWeekday + selectedDay > todayIndex ) return "?";
     // Future days read "?". Other days show the text entry offset by the day's value, with " -
     // score" appended once a score of 0 or more exists.
     String label = Resources.texts.get(75+dayOrder[selectedDay]);
     if( bestScores[selectedDay] >= 0 )
        label += " - " + bestScores[selectedDay];
     return label;
  }
  
  public final void draw( Graphics painter )
  {
    Sprite titleFrame = Assets.sprites[23];
    Sprite borderFrame = Assets.sprites[24];
    Sprite dayFrame = Assets.sprites[25];
    BitmapFont bfHeader = Assets.fonts[0];
    BitmapFont bfOld = Assets.fonts[2];
    BitmapFont bfNew = Assets.fonts[3];
    
    // The title strip is a left cap (frame 0), repeated middle tiles (frame 1) and a right cap
    // (frame 2). The middle loop stops one tile early so the right cap sits flush with
    // bounds.right().
    titleFrame.setPosition( bounds.x, bounds.y );
    titleFrame.setFrame(0);
    titleFrame.paint(painter);
    titleFrame.setFrame(1);
    for( int i = bounds.x + titleFrame.getWidth();
             i + titleFrame.getWidth() < bounds.right() ;
             i += titleFrame.getWidth() )
    { titleFrame.setPosition( i, bounds.y );
      titleFrame.paint(painter); }
    titleFrame.setPosition( bounds.right() - titleFrame.getWidth(), bounds.y );
    titleFrame.setFrame(2);
    titleFrame.paint(painter);
    
    // The border is drawn as a 3x3 tile set: frames 0-2 form the top row, frames 3-5 the repeated
    // middle rows and frames 6-8 the bottom row.
    borderFrame.setPosition( bounds.x, bounds.y + titleFrame.getHeight() );
    borderFrame.setFrame(0);
    borderFrame.paint(painter);
    borderFrame.setFrame(1);
    for( int i = bounds.x + borderFrame.getWidth();
             i + borderFrame.getWidth() < bounds.right() ;
             i += borderFrame.getWidth() )
    { borderFrame.setPosition( i, bounds.y + titleFrame.getHeight() );
      borderFrame.paint(painter); }
    borderFrame.setPosition( bounds.right() - borderFrame.getWidth(), bounds.y + titleFrame.getHeight() );
    borderFrame.setFrame(2);
    borderFrame.paint(painter);
    
    // j is declared outside the loop because its final value is the y position of the bottom
    // border row.
    int j;
    for( j = bounds.y + titleFrame.getHeight() + borderFrame.getHeight();
             j + borderFrame.getHeight() < bounds.bottom();
             j += borderFrame.getHeight() )
    { borderFrame.setPosition( bounds.x, j );
      borderFrame.setFrame(3);
      borderFrame.paint(painter);
      borderFrame.setFrame(4);
      for( int i = bounds.x + borderFrame.getWidth();
               i + borderFrame.getWidth() < bounds.right() ;
               i += borderFrame.getWidth() )
      { borderFrame.setPosition( i, j );
        borderFrame.paint(painter); }
      borderFrame.setPosition( bounds.right() - borderFrame.getWidth(), j );
      borderFrame.setFrame(5);
      borderFrame.paint(painter);
    }
    borderFrame.setPosition( bounds.x, j );
    borderFrame.setFrame(6);
    borderFrame.paint(painter);
    borderFrame.setFrame(7);
    for( int i = bounds.x + borderFrame.getWidth();
             i + borderFrame.getWidth() < bounds.right() ;
             i += borderFrame.getWidth() )
    { borderFrame.setPosition( i, j );
      borderFrame.paint(painter); }
    borderFrame.setPosition( bounds.right() - borderFrame.getWidth(), j );
    borderFrame.setFrame(8);
    borderFrame.paint(painter);
    
    Calendar ccalendar = Calendar.getInstance();
    ccalendar.set( Calendar.DATE, 1 );
    // Setting the time to noon before stepping back firstWeekday whole days to the Monday that
    // starts the first row keeps each later 24-hour step on the intended date when a day has 23 or
    // 25 hours.
    ccalendar.set( Calendar.HOUR_OF_DAY, 12 );
    ccalendar.setTime( new Date( ccalendar.getTime().getTime() - firstWeekday * 24 * 3600 * 1000 ) );

    int dx = bounds.x + offsetX;
    int dy = bounds.y + titleFrame.getHeight() + offsetY;
    dayFrame.setFrame( 0 );
    // The header row uses frame 0 and places the text entry 115+k centred in each cell.
    for( int k = 0; k < 7; k++ )
    { dayFrame.setPosition( dx, dy );
      dayFrame.paint(painter);
      bfHeader.drawString( painter, Resources.texts.get(115+k),
          dx + (dayFrame.getWidth()  >> 1),
          dy + (dayFrame.getHeight() >> 1),
          Graphics.HCENTER|Graphics.VCENTER );
      dx += dayFrame.getWidth() + 2;
    }
    
    for( int i=0; i < weekRows; i++ )
    {
      dx = bounds.x + offsetX;
      dy += dayFrame.getHeight() + 2;
      for( int k=0; k < 7; k++ )
      {
        int index = k + i*7;
        int day   = ccalendar.get( Calendar.DATE );
        int month = ccalendar.get( Calendar.MONTH );
        dayFrame.setPosition( dx, dy );
        // A cell in this month that has a score uses frame 3. Other cells use frame 1 in columns
        // 0-5 and frame 2 in the Sunday column. The month test comes first, so bestScores is
        // indexed only for cells inside the month.
        dayFrame.setFrame( month == this.month && bestScores[index-firstWeekday] >= 0 ? 3 : (k<6 ? 1 : 2) );
        dayFrame.paint(painter);
        // Only days of this month get a number. Cells up to today use font 3 and later cells use
        // font 2.
        if( this.month == month )
        (todayIndex >= index ? bfNew : bfOld).drawString( painter, Integer.toString(day),
            dx + (dayFrame.getWidth()  >> 1),
            dy + (dayFrame.getHeight() >> 1),
            Graphics.HCENTER|Graphics.VCENTER );
        ccalendar.setTime( new Date( ccalendar.getTime().getTime() + 24L * 3600 * 1000 ) );
        // The selection image is drawn over the cell whose grid index equals firstWeekday plus
        // selectedDay.
        if( index == firstWeekday + selectedDay )
           painter.drawImage( Assets.images[37],
           dx + (dayFrame.getWidth()  >> 1),
           dy + (dayFrame.getHeight() >> 1),
           Graphics.HCENTER|Graphics.VCENTER );
        dx += dayFrame.getWidth() + 2;
      }
    }
  }

  public final void handleKey( int key )
  {
    if( KeyInput.isAction( 3, key ) )
    { // Left
      selectedDay--;
      if( selectedDay < 0 ){ selectedDay = 0; return; }
      return;
    }
    if( KeyInput.isAction( 4, key ) )
    { // Right
      selectedDay++;
      if( selectedDay > daysInMonth[month]-1 ){ selectedDay = daysInMonth[month]-1; return; }
      return;
    }
    if( KeyInput.isAction( 1, key ) )
    { // Up
      selectedDay -= 7;
      // Up and down move by a week and undo the move if it would leave the month. Example: from
      // day index 3, Up gives -4, which is put back to 3.
      if( selectedDay < 0 ){ selectedDay += 7; return; }
      return;
    }
    if( KeyInput.isAction( 2, key ) )
    { // Down
      selectedDay += 7;
      if( selectedDay > daysInMonth[month]-1 ){ selectedDay -= 7; return; }
      return;
    }
  }

  public final void load( DataInputStream input )
  throws IOException
  {
    int read_Year = input.readInt();

    int read_Month = input.readInt();

    // If the stored month or year differs from the current ones, the method returns early. The
    // values from init stay, and the rest of the record is left unread.
    if( month != read_Month
     || year  != read_Year ) return;
    selectedDay = input.readInt();
    
    // The pair count comes from the current month's length, which matches what save wrote for that
    // same month.
    for( int i=0; i < dayOrder.length; i++ )
    {
      bestScores[i] = input.readInt();
      dayOrder[i] = input.readInt();
    }
  }

  public final void save( DataOutputStream output )
  throws IOException
  {
    // Layout: year, month and selected day, then a score/value pair for each day. load reads these
    // in the same order.
    output.writeInt( year );
    output.writeInt( month );
    output.writeInt( selectedDay );

    for( int i=0; i < dayOrder.length; i++ )
    {
      output.writeInt( bestScores[i] );
      output.writeInt( dayOrder[i] );
    }
  }
}
