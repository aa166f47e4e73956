/*
 * Shows a titled canvas with a tiled banner, one frame of the /menu2.png strip and the text lines
 * from PagedTextCanvas, scrolled one line at a time, with a scroll bar on the right. While state
 * equals DELAY_MS, its starting value, the first paint schedules a timer task that returns to
 * previousScreen after three seconds, and any key returns at once. setState(-2) instead adds an OK
 * command that returns to previousScreen.
 */
package com.welbeno.reader;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuScreen
  extends PagedTextCanvas
  implements CommandListener
{
  Displayable previousScreen = null;
  Command okCommand = null;
  Timer timer = new Timer();
  // Set once the dismiss task is scheduled, so later paints add no second one.
  boolean scheduled = false;
  static final int NO_STATE = -1;
  static final int NEXT_STATE = 1;
  static final int FIRST_ITEM = 0;
  static Image menuImage = null;
  static final int DELAY_MS = 3000;
  int selection = 0;
  /**
   * Starts equal to DELAY_MS, a value that also serves as the state that turns on timed dismissal
   * and key dismissal.
   */
  int state = DELAY_MS;
  int itemWidth = 23;
  int itemHeight = 23;
  /**
   * Height of /menu2.png plus two pixels; it is added to each text row's y position so the text
   * starts below the image frame.
   */
  static int menuImageHeight = 0;
  int pageCount = 0;
  int scrollOffset = 0;
  
  static
  {
    menuImage = EnglishMIDlet.loadImage("/menu2.png");
    menuImageHeight = menuImage.getHeight() + 2;
  }
  
  public MenuScreen(EnglishMIDlet midlet, String title)
  {
    super(midlet, title);
    // pageCount is itemHeight divided by bodyHeight, rounded up: the number of text lines taken by
    // the menu image. With bodyHeight 15, 23/15 gives 1 remainder 8, so pageCount is 2. These
    // extra lines count toward scrolling in nextPage and in the scroll bar.
    if (itemHeight % bodyHeight == 0) {
      pageCount = (itemHeight / bodyHeight);
    } else {
      pageCount = (itemHeight / bodyHeight + 1);
    }
  }
  
  protected void keyPressed(int keyCode)
  {
    // Any key dismisses the timed screen; in other states the key goes to the PagedTextCanvas
    // handler.
    if (state == DELAY_MS)
    {
      timer.cancel();
      showPrevious();
    }
    else
    {
      super.keyPressed(keyCode);
    }
  }
  
  public void prevPage()
  {
    if (scrollOffset > 0)
    {
      scrollOffset -= 1;
      repaint();
    }
  }
  
  public void nextPage()
  {
    // Scrolls while the last visible line is before lines.size() + pageCount. With 10 lines,
    // pageCount 2 and 8 lines per page, scrollOffset stops at 4.
    if (scrollOffset + linesPerPage < lines.size() + pageCount)
    {
      scrollOffset += 1;
      repaint();
    }
  }
  
  void showPrevious()
  {
    // However the screen is left, by key, by 知道了 or by its own timeout, its timer ends.
    timer.cancel();
    display.setCurrent(previousScreen);
  }
  
  public void commandAction(Command c, Displayable d)
  {
    showPrevious();
  }
  
  void setSelection(int selection)
  {
    this.selection = selection;
  }
  
  void setState(int state)
  {
    this.state = state;
    // The OK command goes back to previousScreen.
    if (state == -2)
    {
      this.okCommand = new Command("知道了", Command.OK, 1);
      addCommand(this.okCommand);
      setCommandListener(this);
    }
  }
  
  void setPreviousScreen(Displayable displayable)
  {
    previousScreen = displayable;
  }
  
  protected void paint(Graphics g)
  {
    System.gc();
    if (state == DELAY_MS && !scheduled) {
      scheduled = true;
      timer.schedule(new TimerTask()
      {
        public void run()
        {
          showPrevious();
        }
      }, DELAY_MS);
    }
    g.setColor(255, 255, 255);
    g.fillRect(0, 0, screenWidth, screenHeight);
    g.setColor(189, 168, 255);
    g.fillRect(0, 0, screenWidth, bodyHeight + 2);
    int tileWidth = bannerImage.getWidth();
    // Tiles needed to cover the width, rounded up: a 176-pixel screen with 40-pixel tiles needs 4,
    // plus 1 for the 16 pixels left over.
    int count = screenWidth / tileWidth;
    if (screenWidth % tileWidth != 0) {
      count++;
    }
    for (int i = 0; i < count; i++) {
      try
      {
        g.drawImage(Image.createImage(bannerBytes, 0, bannerBytes.length), i * tileWidth, 0, Graphics.TOP | Graphics.LEFT);
        
        g.drawImage(Image.createImage(bannerBytes, 0, bannerBytes.length), i * tileWidth, headerHeight - bannerHeight, Graphics.TOP | Graphics.LEFT);
      }
      catch (Exception e) {}
    }
    g.setColor(0, 0, 0);
    g.setFont(titleFont);
    g.drawString(title, (screenWidth - titleFont.stringWidth(title)) / 2, bannerHeight, Graphics.TOP | Graphics.LEFT);
    
    g.setColor(255, 255, 255);
    
    g.clipRect(0, headerHeight, screenWidth, screenHeight - headerHeight);
    // Each frame of /menu2.png is 29 pixels wide
    g.setClip((screenWidth - itemWidth) / 2, headerHeight, 29, 23);
    if (selection == 0) {
      try
      {
        g.drawImage(Image.createImage("/menu2.png"), (screenWidth - itemWidth) / 2, headerHeight - scrollOffset * bodyHeight, Graphics.TOP | Graphics.LEFT);
      }
      catch (Exception e) {}
    } else if (selection == -1) {
      try
      {
        g.drawImage(Image.createImage("/menu2.png"), (screenWidth - itemWidth) / 2 - 29, headerHeight - scrollOffset * bodyHeight, Graphics.TOP | Graphics.LEFT);
      }
      catch (Exception e) {}
    } else if (selection == 1) {
      try
      {
        g.drawImage(Image.createImage("/menu2.png"), (screenWidth - itemWidth) / 2 - 58, headerHeight - scrollOffset * bodyHeight, Graphics.TOP | Graphics.LEFT);
      }
      catch (Exception e) {}
    }
    // setClip replaces the earlier clip, so text drawing is limited to the list area below the
    // header.
    g.setClip(0, headerHeight, screenWidth, listAreaHeight);
    
    g.setColor(0, 0, 0);
    g.setFont(bodyFont);
    // A single line is centred; several lines are left-aligned, one per bodyHeight step.
    if (lines.size() != 1)
    {
      int size = lines.size();
      for (int i = 0; i < size; i++) {
        g.drawString((String)lines.elementAt(i), 0, menuImageHeight + bodyHeight * (i + 1) - scrollOffset * bodyHeight, Graphics.TOP | Graphics.LEFT);
      }
    }
    else
    {
      String text = (String)lines.elementAt(0);
      g.drawString(text, (screenWidth - bodyFont.stringWidth(text)) / 2, menuImageHeight + bodyHeight - scrollOffset * bodyHeight, Graphics.TOP | Graphics.LEFT);
      text = null;
    }
    g.setColor(233, 236, 238);
    g.fillRect(screenWidth - scrollBarWidth, headerHeight, scrollBarWidth, scrollBarHeight);
    // last is the number of scroll positions. The thumb is scrollBarHeight / last tall, and at the
    // final position it takes the remainder so it reaches the bottom: with height 100 and last 3,
    // offsets 0 and 1 get 33 pixels and offset 2 gets 100 - 66 = 34.
    int last = lines.size() + pageCount - linesPerPage + 1;
    if (last > 1)
    {
      g.setColor(86, 137, 191);
      int h = scrollBarHeight / last;
      if (scrollOffset == last - 1) {
        h = scrollBarHeight - scrollOffset * h;
      }
      g.fillRect(screenWidth - scrollBarWidth, headerHeight + scrollOffset * (scrollBarHeight / last), scrollBarWidth, h);
    }
    g.setColor(128, 128, 128);
    g.drawRect(screenWidth - scrollBarWidth, headerHeight, scrollBarWidth, scrollBarHeight);
  }
}
