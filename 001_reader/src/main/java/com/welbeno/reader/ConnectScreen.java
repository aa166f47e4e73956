/*
 * Runs a two-phase screen driven by three java.util.Timer threads. startLoading puts it in state
 * 0, where a spinner and a ten-cell progress bar repaint every 500 and 2000 milliseconds. activate
 * switches to state 1, which shows an 80-pixel scene animation above a 90-pixel-wide column of
 * paged text and adds a back command. That command shows the screen given to setNextScreen and
 * calls finish, which moves to state 2. The timer threads and paint share the counters and the
 * state field; stopTimers ends the two loading timers, and finish ends the scene timer.
 */
package com.welbeno.reader;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Connection screen: shows a progress animation while connecting, then an
 * animated scene image above paged text with a back command.
 */
public class ConnectScreen extends PagedTextCanvas implements CommandListener {
   EnglishMIDlet midlet2 = null;
   Displayable nextScreen = null;
   Display display2 = null;
   String title = "";
   /**
    * Message centred near the top of the loading view; setStatusText replaces it.
    */
   String statusText = "连线中,请稍候...";
   Command backCommand = null;
   /**
    * A timer field is null while its timer is not running; startLoading and activate create a
    * timer only when its field is null, and finish or stopTimers cancel it and set the field back
    * to null.
    */
   Timer animTimer = null;
   Timer progressTimer = null;
   Timer spinTimer = null;
   int screenWidth2;
   int screenHeight2;
   int titleFontHeight;
   int bodyFontHeight;
   int margin;
   int listTop;
   int barCellWidth = 4;
   int barMargin = 4;
   int barWidth;
   int barHeight = 16;
   String progressText;
   /**
    * Number of filled bar cells, from 0 to 10; advanceProgress keeps it in that range.
    */
   int progressStep = 0;
   int progressOffset;
   Font titleFont;
   Font bodyFont2;
   int imageFrame = 0;
   int animFrame = 0;
   int animCounter = 0;
   int progressPercent = 0;
   int spinCounter = 0;
   /**
    * connect.png is read as a strip of frames, each frameWidth pixels wide; each scene image is
    * read as a strip of two square frames, sceneSize pixels on a side.
    */
   String connectImagePath = "/connect.png";
   int frameWidth = 40;
   int sceneSize = 80;
   /**
    * 0 while loading, 1 while showing text, 2 after finish; key paging and the back command act
    * only in state 1.
    */
   int state = 0;
   /**
    * Fill colour for each progress cell, indexed by cell number; since progressStep never exceeds
    * 10, only the first ten entries are read.
    */
   int[] barColors = new int[]{
      15980288,
      15516416,
      15052032,
      14454784,
      14123009,
      13857536,
      13592321,
      13457921,
      12929537,
      12597505,
      14362625,
      14163713,
      13965057,
      14680064,
      15728640,
      16384000,
      16449536,
      16515072,
      16580608,
      16711680
   };
   /**
    * Set by the first back command in state 1 so that a repeated command neither switches screens
    * nor finishes twice; activate clears it.
    */
   boolean commandHandled = false;

   /** Builds the connect canvas. */
   public ConnectScreen(EnglishMIDlet midlet, String title) {
      super(midlet, title);
      this.midlet2 = midlet;
      this.title = title;
      this.display2 = Display.getDisplay(midlet);
      this.screenWidth2 = this.getWidth();
      this.screenHeight2 = this.getHeight();
      this.titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
      this.titleFontHeight = this.titleFont.getHeight();
      this.bodyFont2 = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      this.bodyFontHeight = this.bodyFont2.getHeight();
      // listTop starts one title line down; paint sets it to 80 once the text state is drawn,
      // which moves the area that setProgressOffset repaints.
      this.listTop = this.titleFontHeight;
      // Ten cells fit inside the 4-pixel margins and a 2-pixel inner border on each side; on a
      // 176-pixel screen (176 - 8 - 4) / 10 = 16, so the bar is 160 pixels wide and its outline
      // 164.
      this.barCellWidth = (this.screenWidth2 - 2 * this.barMargin - 4) / 10;
      this.barWidth = 10 * this.barCellWidth;
   }

   /** Sets the screen displayed when the back command is used. */
   void setNextScreen(Displayable screen) {
      this.nextScreen = screen;
   }

   /** Handles paging while the text state is active. */
   protected void keyPressed(int keyCode) {
      // Paging is ignored while loading and after finish.
      int action = this.getGameAction(keyCode);
      if (this.state == 1) {
         if (action == DOWN) {
            this.nextPage();
         } else if (action == UP) {
            this.prevPage();
         }
      }
   }

   /** Returns to the screen set by setNextScreen. */
   public void commandAction(Command command, Displayable displayable) {
      // Any command that reaches this listener counts as back; it is removed before the switch, so
      // it cannot fire again from this screen.
      if (this.state == 1) {
         if (!this.commandHandled) {
            this.commandHandled = true;
            if (this.backCommand != null) {
               this.removeCommand(this.backCommand);
               this.backCommand = null;
            }

            // nextScreen must already have been set with setNextScreen; it is shown before finish
            // cancels the scene timer.
            this.display2.setCurrent(this.nextScreen);
            this.finish();
         }
      }
   }

   /** Draws either the loading state or the scene image with its text. */
   protected void paint(Graphics g) {
      System.gc();
      g.setColor(0, 0, 0);
      g.fillRect(0, 0, this.screenWidth2, this.screenHeight2);
      // State 0 draws the loader and returns; states 1 and 2 both draw the scene and the text.
      if (this.state == 0) {
         // Three spinner frames cycle with spinCounter, so each frame stays for one 500 ms spin
         // tick.
         this.imageFrame = this.spinCounter % 3;
         // Shows a 40 by 50 window, centred horizontally; the strip is shifted left by imageFrame
         // * 40, so for frame 2 it starts 80 pixels left of the window and only its third frame
         // shows.
         g.setClip((this.screenWidth2 - this.frameWidth) / 2, this.screenHeight2 / 4, this.frameWidth, 50);

         try {
            // The image is loaded again from the resource on every repaint; if loading fails, the
            // spinner is simply left blank.
            g.drawImage(Image.createImage(this.connectImagePath), (this.screenWidth2 - this.frameWidth) / 2 - this.imageFrame * this.frameWidth, this.screenHeight2 / 4, Graphics.TOP | Graphics.LEFT);
         } catch (IOException e) {
         }

         g.setClip(0, 0, this.screenWidth2 + 1, this.screenHeight2 + 1);
         g.setFont(this.bodyFont2);
         g.setColor(255, 255, 255);
         g.drawString(this.statusText, (this.screenWidth2 - this.bodyFont2.stringWidth(this.statusText)) / 2, this.screenHeight2 / 8, Graphics.TOP | Graphics.LEFT);
         g.setColor(255, 255, 255);
         // Bar outline top, e.g. on a 208-pixel screen with 14-pixel lines: (208 - 14 - 16) / 2 +
         // 42 = 131.
         g.drawRect(this.barMargin, (this.screenHeight2 - this.bodyFontHeight - this.barHeight) / 2 + 3 * this.bodyFontHeight, this.barWidth + 4, this.barHeight);

         // Cells fill from left to right, each inset 2 pixels inside the outline.
         for (int cell = 0; cell < this.progressStep; ++cell) {
            g.setColor(this.barColors[cell]);
            g.fillRect(this.barMargin + 2 + this.barCellWidth * cell, (this.screenHeight2 - this.bodyFontHeight - this.barHeight) / 2 + 3 * this.bodyFontHeight + 2, this.barCellWidth, this.barHeight - 4);
         }

         g.setColor(255, 255, 255);
         // The percentage starts at the horizontal centre of the screen, drawn over the bar.
         g.drawString(this.progressText, this.screenWidth2 / 2, (this.screenHeight2 - this.bodyFontHeight - this.barHeight) / 2 + 3 * this.bodyFontHeight + 2, Graphics.TOP | Graphics.LEFT);
         return;
      }

      System.gc();
      // The number of animation frames depends on which scene images are large enough to be present
      if (this.midlet2.imageDataSecond.length < 1000 && this.midlet2.imageDataThird.length < 1000) {
         this.animFrame = this.animCounter % 2;
      } else if (this.midlet2.imageDataSecond.length > 1000 && this.midlet2.imageDataThird.length < 1000) {
         // Every other case, including a length of exactly 1000 in either array, falls through to
         // six frames, which reads the third image.
         this.animFrame = this.animCounter % 4;
      } else {
         this.animFrame = this.animCounter % 6;
      }

      // Frames 0 and 1 come from imageData, 2 and 3 from imageDataSecond, 4 and 5 from
      // imageDataThird; an odd frame shifts its strip left by one sceneSize to show the strip's
      // second half.
      g.setClip((this.screenWidth2 - this.sceneSize) / 2, 0, this.sceneSize, this.sceneSize);
      if (this.animFrame == 0 || this.animFrame == 1) {
         int column = this.animFrame % 2;
         try {
            g.drawImage(Image.createImage(this.midlet2.imageData, 0, this.midlet2.imageData.length), (this.screenWidth2 - this.sceneSize) / 2 - column * this.sceneSize, 0, Graphics.TOP | Graphics.LEFT);
         } catch (Exception e) {
         }
      }

      if (this.animFrame == 2 || this.animFrame == 3) {
         int column = this.animFrame % 2;
         try {
            g.drawImage(Image.createImage(this.midlet2.imageDataSecond, 0, this.midlet2.imageDataSecond.length), (this.screenWidth2 - this.sceneSize) / 2 - column * this.sceneSize, 0, Graphics.TOP | Graphics.LEFT);
         } catch (Exception e) {
         }
      }

      if (this.animFrame == 4 || this.animFrame == 5) {
         int column = this.animFrame % 2;
         try {
            g.drawImage(Image.createImage(this.midlet2.imageDataThird, 0, this.midlet2.imageDataThird.length), (this.screenWidth2 - this.sceneSize) / 2 - column * this.sceneSize, 0, Graphics.TOP | Graphics.LEFT);
         } catch (Exception e) {
         }
      }

      g.setClip(0, 0, this.screenWidth2 + 1, this.screenHeight2 + 1);
      // Text starts directly below the 80-pixel scene, matching the list height of screenHeight -
      // 80 that activate sets.
      this.listTop = 80;
      g.setFont(this.bodyFont2);
      g.setColor(255, 255, 255);
      int size = super.lines.size();
      int first = super.pageIndex * super.linesPerPage;

      for (int index = first; index < first + super.linesPerPage && index < size; ++index) {
         // Lines are centred as a 90-pixel column, the width addWrappedLine wraps to; the
         // inherited header and scroll bar are not drawn here.
         g.drawString((String)super.lines.elementAt(index), (this.screenWidth2 - 90) / 2, this.listTop + this.bodyFontHeight * (index - first), Graphics.TOP | Graphics.LEFT);
      }
   }

   /** Sets the status message shown while connecting. */
   public void setStatusText(String text) {
      this.statusText = text;
   }

   /** Gets progress offset. */
   public int getProgressOffset() {
      return this.progressOffset;
   }

   /** Sets progress offset. */
   public void setProgressOffset(int offset) {
      this.progressOffset = offset;
      // Repaints only the part of the screen below listTop, not the whole canvas.
      this.repaint(0, this.listTop, this.screenWidth2, this.screenHeight2 - this.listTop);
   }

   /** Starts loading. */
   public void startLoading() {
      this.state = 0;
      this.progressOffset = 0;
      // progressStep starts at 10 so the first progress tick, which runs at once, takes the reset
      // branch and shows an empty bar at 00%.
      this.progressStep = 10;
      this.progressText = "00%";
      this.progressPercent = 0;
      this.setProgressOffset(0);
      // Because timers are created only when absent, calling startLoading again resets the bar
      // without adding a second timer.
      if (this.progressTimer == null) {
         this.progressTimer = new Timer();
         this.progressTimer.schedule(new TimerTask() {
            /** Advances the progress bar. */
            public void run() {
               ConnectScreen.this.advanceProgress();
            }
         }, 0L, 2000L);
      }

      if (this.spinTimer == null) {
         this.spinTimer = new Timer();
         this.spinTimer.schedule(new TimerTask() {
            /** Advances the connect animation frames while the loader is visible. */
            public void run() {
               ConnectScreen.this.tickSpin();
            }
         }, 0L, 500L);
      }
   }

   /** Moves to the previous page. */
   public void prevPage() {
      if (super.pageIndex > 0) {
         --super.pageIndex;
         this.repaint();
      }
   }

   /** Moves to the next page. */
   public void nextPage() {
      // Rounds the page count up; e.g. 25 lines at 9 per page give 2 pages with 7 lines left over,
      // so 3 pages, and pageIndex stops at 2.
      int pageCount = super.lines.size() / super.linesPerPage;
      if (super.lines.size() % super.linesPerPage > 0) {
         ++pageCount;
      }

      if (super.pageIndex < pageCount - 1) {
         ++super.pageIndex;
         this.repaint();
      }
   }

   /** Switches from the loading state to the text state and adds the back command. */
   public void activate() {
      this.commandHandled = false;
      this.state = 1;
      this.animCounter = 0;
      System.gc();
      // The text area is everything below the 80-pixel scene; e.g. a 208-pixel screen with
      // 14-pixel lines gives 128 / 14 = 9 lines per page.
      super.listAreaHeight = this.screenHeight2 - 80;
      super.linesPerPage = super.listAreaHeight / this.bodyFontHeight;
      super.pageIndex = 0;
      // Each activation creates a new back command; commandAction removes it again.
      this.backCommand = new Command("返回", Command.BACK, 0);
      this.addCommand(this.backCommand);
      this.setCommandListener(this);
      if (this.animTimer == null) {
         this.animTimer = new Timer();
         this.animTimer.schedule(new TimerTask() {
            /** Advances the scene animation. */
            public void run() {
               ConnectScreen.this.tickAnimation();
            }
         }, 0L, 200L);
      }
   }

   /** Wraps text to a width of 90 pixels into the visible body lines. */
   public void addWrappedLine(String text) {
      // Overrides the base wrapper, so addText inherited from PagedTextCanvas wraps to 90 pixels
      // here rather than to the screen width.
      int width = 0;
      int maxWidth = 90;

      for (int index = 0; index < text.length(); ++index) {
         width += this.bodyFont2.substringWidth(text, index, 1);
         // Once the running width passes 90, the text before this character becomes a line and
         // scanning restarts at the character that overflowed; index = -1 becomes 0 after the loop
         // increment. With 12-pixel characters, seven fit (84) and the eighth makes 96, so the
         // first seven form the line.
         if (width > maxWidth) {
            super.lines.addElement(text.substring(0, index));
            text = text.substring(index);
            width = 0;
            index = -1;
         } else if (index == text.length() - 1) {
            // The remainder is added when its last character fits; empty text adds no line.
            super.lines.addElement(text);
         }
      }
   }

   /** Halts the animation timer and leaves the text state. */
   public void finish() {
      if (this.animTimer != null) {
         this.animTimer.cancel();
         this.animTimer = null;
      }

      // State 2 stops key paging and the back command, while paint goes on drawing the scene view.
      this.state = 2;
   }

   /** Stops timers. */
   public void stopTimers() {
      // Leaves animTimer running; finish cancels that one.
      if (this.progressTimer != null) {
         this.progressTimer.cancel();
         this.progressTimer = null;
      }

      if (this.spinTimer != null) {
         this.spinTimer.cancel();
         this.spinTimer = null;
      }

      System.gc();
   }

   /** Advances progress. */
   public void advanceProgress() {
      // Cycles through eleven bar states, 0 to 10 cells, one per 2-second tick; after 100% the
      // next tick returns to 00%, and progressOffset grows by one cell width per step.
      if (this.progressStep > 9) {
         this.progressStep = 0;
         this.progressPercent = 0;
         this.progressText = "00%";
         this.setProgressOffset(0);
      } else {
         ++this.progressStep;
         this.progressPercent += 10;
         this.progressText = this.progressPercent + "%";
         this.setProgressOffset(this.progressOffset + this.barCellWidth);
      }
   }

   /** Tick animation. */
   public void tickAnimation() {
      ++this.animCounter;
      this.repaint();
      // Wrapping keeps the counter bounded; paint uses it only modulo 2, 4 or 6.
      if (this.animCounter > 10000) {
         this.animCounter = 0;
      }
   }

   /** Ticks spin. */
   public void tickSpin() {
      ++this.spinCounter;
      this.repaint();
      // Wrapping keeps the counter bounded; paint uses it only modulo 3.
      if (this.spinCounter > 10000) {
         this.spinCounter = 0;
      }
   }
}
