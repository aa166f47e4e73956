/*
 * Draws a paged text view: a header with a banner row above and below a centred title, a list area
 * holding as many body lines as fit, and a scroll indicator on the right. Text enters through
 * addText, which splits it at line breaks and hands each piece to addWrappedLine, which cuts it to
 * the page width and appends it to lines. pageIndex selects which slice of lines paint shows, and
 * the up and down keys move it through nextPage and prevPage. Subclasses reuse these fields and
 * may override wrapping, paging and painting.
 */
package com.welbeno.reader;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shared canvas base used by paged content screens.
 */
public class PagedTextCanvas extends Canvas {
   EnglishMIDlet midlet = null;
   Display display = null;
   Font titleFont;
   Font bodyFont;
   int screenWidth;
   int screenHeight;
   int titleHeight;
   int bodyHeight;
   int bannerHeight;
   int headerHeight;
   int listAreaHeight;
   int spare;
   /**
    * Zero-based page shown; paint draws lines from index pageIndex * linesPerPage.
    */
   int pageIndex;
   /**
    * Must be above zero, because nextPage and paint divide by it.
    */
   int linesPerPage;
   int scrollBarWidth = 4;
   int scrollBarHeight = 0;
   String title = "";
   Vector lines = null;
   /**
    * Static, so every instance shares it; each constructor overwrites it, and it is used here only
    * for its width and height.
    */
   static Image bannerImage;
   /**
    * Encoded image data, decoded by Image.createImage in the constructor and again for every
    * banner tile painted.
    */
   byte[] bannerBytes = new byte[]{
      -119,
      80,
      78,
      71,
      13,
      10,
      26,
      10,
      0,
      0,
      0,
      13,
      73,
      72,
      68,
      82,
      0,
      0,
      0,
      96,
      0,
      0,
      0,
      2,
      2,
      3,
      0,
      0,
      0,
      -38,
      -54,
      49,
      -6,
      0,
      0,
      0,
      6,
      80,
      76,
      84,
      69,
      -69,
      -69,
      -69,
      106,
      106,
      106,
      15,
      59,
      -17,
      122,
      0,
      0,
      0,
      16,
      73,
      68,
      65,
      84,
      120,
      -38,
      99,
      96,
      -64,
      1,
      24,
      67,
      113,
      72,
      0,
      0,
      8,
      67,
      0,
      87,
      -24,
      47,
      -109,
      56,
      0,
      0,
      0,
      0,
      73,
      69,
      78,
      68,
      -82,
      66,
      96,
      -126
   };

   /** Builds one paged screen with a tiled title banner. */
   public PagedTextCanvas(EnglishMIDlet midlet, String title) {
      this.midlet = midlet;
      this.display = Display.getDisplay(midlet);
      this.title = title;
      this.lines = new Vector();
      this.screenWidth = this.getWidth();
      this.screenHeight = this.getHeight();
      bannerImage = Image.createImage(this.bannerBytes, 0, this.bannerBytes.length);
      this.titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
      this.bodyFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      this.titleHeight = this.titleFont.getHeight();
      this.bodyHeight = this.bodyFont.getHeight();
      this.bannerHeight = bannerImage.getHeight();
      // The header holds one banner row above the title line and one below it.
      this.headerHeight = this.titleHeight + this.bannerHeight * 2;
      this.listAreaHeight = this.screenHeight - this.headerHeight;
      this.scrollBarHeight = this.listAreaHeight;
      // Counts whole lines only; e.g. a 180-pixel list area with 14-pixel lines gives 12 lines and
      // leaves 12 pixels blank.
      this.linesPerPage = this.listAreaHeight / this.bodyHeight;
   }

   /** Paints the header, body lines, and scroll indicator. */
   protected void paint(Graphics g) {
      int size = 0;
      System.gc();
      // Rounds the page count up, so a last partial page still counts.
      int pageCount = this.lines.size() / this.linesPerPage;
      if (this.lines.size() % this.linesPerPage > 0) {
         ++pageCount;
      }

      g.setColor(191, 233, 255);
      g.fillRect(0, 0, this.screenWidth, this.screenHeight);
      g.setColor(189, 168, 255);
      g.fillRect(0, 0, this.screenWidth, this.headerHeight);
      int bannerWidth = bannerImage.getWidth();
      // Rounds up so the banner reaches the right edge; e.g. a 100-pixel screen with 30-pixel
      // tiles needs 4 tiles, the last one cut off.
      int tileCount = this.screenWidth / bannerWidth;
      if (this.screenWidth % bannerWidth != 0) {
         ++tileCount;
      }

      for (int tile = 0; tile < tileCount; ++tile) {
         try {
            g.drawImage(Image.createImage(this.bannerBytes, 0, this.bannerBytes.length), tile * bannerWidth, 0, Graphics.TOP | Graphics.LEFT);
            // The second row sits at the bottom of the header, directly above the list area.
            g.drawImage(Image.createImage(this.bannerBytes, 0, this.bannerBytes.length), tile * bannerWidth, this.headerHeight - this.bannerHeight, Graphics.TOP | Graphics.LEFT);
         } catch (Exception e) {
         }
      }

      g.setColor(0, 0, 0);
      g.setFont(this.titleFont);
      // The title is placed just below the top banner row.
      g.drawString(this.title, (this.screenWidth - this.titleFont.stringWidth(this.title)) / 2, this.bannerHeight, Graphics.TOP | Graphics.LEFT);
      g.setColor(191, 233, 255);
      // Clipping to the list area keeps body text out of the header; the clip stays in place for
      // the rest of paint.
      g.clipRect(0, this.headerHeight, this.screenWidth, this.listAreaHeight);
      g.setColor(0, 0, 0);
      g.setFont(this.bodyFont);
      size = this.lines.size();
      int first = this.pageIndex * this.linesPerPage;

      // Draws at most linesPerPage lines and stops early on a shorter last page.
      for(int index = first; index < first + this.linesPerPage && index < size; ++index) {
         g.drawString((String)this.lines.elementAt(index), 0, this.headerHeight + this.bodyHeight * (index - first), Graphics.TOP | Graphics.LEFT);
      }

      g.setColor(233, 236, 238);
      g.fillRect(this.screenWidth - this.scrollBarWidth, this.headerHeight, this.scrollBarWidth, this.scrollBarHeight);
      // The thumb appears only when there is more than one page.
      if (pageCount > 1) {
         g.setColor(86, 137, 191);
         int thumbHeight = this.scrollBarHeight / pageCount;
         if (thumbHeight == 0) {
            thumbHeight = 1;
         }

         if (this.pageIndex == pageCount - 1) {
            // The last page takes the remaining height so the thumb reaches the bottom; e.g.
            // height 180 with 7 pages gives 25 per page, and page 6 gets 180 - 150 = 30.
            thumbHeight = this.scrollBarHeight - this.pageIndex * thumbHeight;
         }

         g.fillRect(this.screenWidth - this.scrollBarWidth, this.headerHeight + this.pageIndex * (this.scrollBarHeight / pageCount), this.scrollBarWidth, thumbHeight);
      }

      g.setColor(128, 128, 128);
      g.drawRect(this.screenWidth - this.scrollBarWidth, this.headerHeight, this.scrollBarWidth, this.scrollBarHeight);
   }

   /** Maps the down and up game actions to paging. */
   protected void keyPressed(int keyCode) {
      int action = this.getGameAction(keyCode);
      if (action == DOWN) {
         this.nextPage();
      } else if (action == UP) {
         this.prevPage();
      }
   }

   /** Appends wrapped text, split at line breaks, to the internal paged line buffer. */
   public void addText(String text) {
      // Blank segments between consecutive line breaks add no line, since addWrappedLine adds
      // nothing for empty text; a subclass override of addWrappedLine is the one called.
      int lineBreak = text.indexOf("\n");
      if (lineBreak != -1) {
         while(lineBreak != -1) {
            this.addWrappedLine(text.substring(0, lineBreak));
            text = text.substring(lineBreak + 1);
            lineBreak = text.indexOf("\n");
         }

         this.addWrappedLine(text);
      } else {
         this.addWrappedLine(text);
      }

   }

   /** Moves to the previous page. */
   public void prevPage() {
      if (this.pageIndex > 0) {
         --this.pageIndex;
         this.repaint();
      }
   }

   /** Moves to the next page. */
   public void nextPage() {
      int pageCount = this.lines.size() / this.linesPerPage;
      if (this.lines.size() % this.linesPerPage > 0) {
         ++pageCount;
      }

      if (this.pageIndex < pageCount - 1) {
         ++this.pageIndex;
         this.repaint();
      }
   }

   /** Wraps text to fit the available page width before appending it. */
   public void addWrappedLine(String text) {
      int width = 0;
      // Lines wrap to the screen width minus the scroll bar, e.g. 176 - 4 = 172 pixels.
      int maxWidth = this.screenWidth - this.scrollBarWidth;

      for (int index = 0; index < text.length(); ++index) {
         width += this.bodyFont.substringWidth(text, index, 1);
         // Once the width passes the limit, the text before this character becomes a line and
         // scanning restarts at that character; index = -1 becomes 0 after the increment.
         if (width > maxWidth) {
            this.lines.addElement(text.substring(0, index));
            text = text.substring(index);
            width = 0;
            index = -1;
         } else if (index == text.length() - 1) {
            this.lines.addElement(text);
         }
      }

   }

   /** Resets the line buffer and triggers its collection. */
   public void clearLines() {
      // pageIndex is left unchanged; callers set it when loading new text.
      if (this.lines != null) {
         this.lines = null;
         this.lines = new Vector();
         System.gc();
      }

   }

   /** Sets title. */
   public void setTitle(String title) {
      this.title = title;
   }

   /** Gets title. */
   public String getTitle() {
      return this.title;
   }

   /** Gets lines per page. */
   public int getLinesPerPage() {
      return this.linesPerPage;
   }

   /** Gets line count. */
   public int getLineCount() {
      // Returns 0 instead of failing when lines is null.
      return this.lines == null ? 0 : this.lines.size();
   }
}
