package com.welbeno.reader;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Transition screen between scenes.
 */
public class NextSceneScreen extends Canvas {
   int screenWidth;
   int screenHeight;
   Font font;
   Display display = null;
   EnglishMIDlet midlet = null;
   Timer timeoutTimer = null;
   Timer animTimer = null;
   boolean pending = false;
   /**
    * timeoutArmed and threadStarted are never reset here, so one instance arms the timeout and
    * starts the thread at most once.
    */
   boolean timeoutArmed = false;
   boolean paused = false;
   boolean threadStarted = false;
   int frameIndex = 0;
   int imageX = 36;
   int imageWidth = 36;
   int imageHeight = 36;
   Image[] frames = new Image[4];

   /** Builds the animated loading screen shown between scenes. */
   public NextSceneScreen(EnglishMIDlet midlet) {
      this.midlet = midlet;
      this.display = Display.getDisplay(this.midlet);
      this.screenWidth = this.getWidth();
      this.screenHeight = this.getHeight();
      this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

      try {
         for (int index = 0; index < 4; ++index) {
            this.frames[index] = Image.createImage("/next" + index + ".png");
         }

         this.imageWidth = this.frames[0].getWidth();
         this.imageHeight = this.frames[0].getHeight();
         // Frames start just past the left edge. If any frame fails to load, the default size of
         // 36 and x of 36 stay in place.
         this.imageX = -5;
      } catch (IOException e) {
      }

   }

   /** Starts the animation timer. */
   public void startAnimation() {
      if (this.animTimer == null) {
         this.animTimer = new Timer();
         this.animTimer.schedule(new TimerTask() {
            /** Advances the loading animation. */
            public void run() {
               NextSceneScreen.this.animateFrame();
            }
         }, 0L, 200L);
      }

   }

   /** Draws the moving animation frame and the loading message below it. */
   protected void paint(Graphics g) {
      String message = "正在载入下一场景";
      System.gc();
      g.setColor(0, 0, 0);
      g.fillRect(0, 0, this.screenWidth, this.screenHeight);
      // The frame's bottom edge sits at the vertical center, and the message is drawn 30 pixels
      // below the center.
      g.drawImage(this.frames[this.frameIndex], this.imageX, this.screenHeight / 2 - this.imageHeight, Graphics.TOP | Graphics.LEFT);
      g.setColor(255, 255, 255);
      g.setFont(this.font);
      g.drawString(message, (this.screenWidth - this.font.stringWidth(message)) / 2, this.screenHeight / 2 + 30, Graphics.TOP | Graphics.LEFT);
   }

   /** Shows the next scene, preceded by a gift notice if one is pending. */
   final void switchToScene() {
      // This runs on the timeout timer's thread, 7000 ms after the first animation tick.
      if (this.timeoutTimer != null) {
         this.timeoutTimer.cancel();
      }

      // Wait until the scene thread has finished refreshing
      while(this.midlet.taskScreen.refreshing) {
      }

      this.midlet.taskScreen.clearLines();
      this.midlet.taskScreen.setTitle(this.midlet.chapterTitle);
      this.midlet.taskScreen.addText(this.midlet.chapterText);
      this.midlet.taskScreen.pageIndex = 0;
      this.midlet.taskScreen.repaint();
      // The gift flag is cleared only after the notice screen is shown. A gift box (gifts) holding 8 items
      // selects the first message.
      if (this.midlet.giftPending) {
         MenuScreen menu = new MenuScreen(this.midlet, "mobile.example");
         menu.setState(MenuScreen.DELAY_MS);
         menu.setPreviousScreen(this.midlet.taskScreen);
         menu.setSelection(0);
         if (this.midlet.gifts.size() == 8) {
            menu.addText("神秘宝箱满了，你需要送走一些物品才能在后面再次得到礼物！");
         } else {
            menu.addText("送你一个神秘礼品，它已放在你的神秘宝箱中！");
         }

         this.display.setCurrent(menu);
         menu = null;
         this.midlet.giftPending = false;
      } else {
         this.display.setCurrent(this.midlet.taskScreen);
      }

      // Clearing nextScene makes any further animateFrame call return immediately.
      if (this.animTimer != null) {
         this.animTimer.cancel();
         this.animTimer = null;
         this.midlet.nextScene = null;
      }

   }

   /** 
    * Animation tick.
    */
   public void animateFrame() {
      // Acts only while this screen is current and is the MIDlet's nextScene.
      if (this.display.getCurrent() != this.midlet.nextScene) {
         return;
      } else {
         if (!this.timeoutArmed) {
            this.timeoutTimer = new Timer();
            this.timeoutTimer.schedule(new TimerTask() {
               /** Switches to the next scene after the delay. */
               public void run() {
                  NextSceneScreen.this.switchToScene();
               }

            }, 7000L);
            this.timeoutArmed = true;
         }

         if (!this.threadStarted) {
            // The flags are set before the thread starts so that it sees them from its first step.
            this.midlet.taskScreen.refreshing = false;
            ++this.midlet.currentChapter;
            this.midlet.taskScreen.syncPending = true;
            new Thread(this.midlet.taskScreen).start();
            this.threadStarted = true;
         }

         // One write, so paint never sees the index past the last of the four frames.
         this.frameIndex = (this.frameIndex + 1) % 4;
         // The frame moves 5 pixels per 200 ms tick and wraps once its right edge passes the
         // screen. With a 176-pixel screen and a 36-pixel frame, x resets after exceeding 140.
         this.imageX += 5;

         if (this.imageX + this.imageWidth > this.screenWidth) {
            this.imageX = -5;
         }

         // Only the horizontal band holding the moving frame is redrawn.
         this.repaint(0, this.screenHeight / 2 - this.imageHeight, this.screenWidth, this.imageHeight);
      }
   }
}
