/*
 * Shows /face.png centred on a white canvas until the first key press, or until three seconds
 * after the first paint, whichever comes first. Both paths call openMainScreen, which is
 * synchronized and guarded by finished, so the timer thread and the key handler cannot both start
 * the loading screen. It then builds the MenuCanvas on its own thread through run and stores it in
 * the MIDlet's mainMenu field.
 */
package com.welvatia;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashCanvas extends Canvas implements Runnable {
    int width;
    int height;
    Display display = null;
    NbaMIDlet midlet = null;
    Timer timer = new Timer();
    boolean finished = false;
    boolean scheduled = false;

    public SplashCanvas(NbaMIDlet midlet) {
        this.midlet = midlet;
        this.display = Display.getDisplay(this.midlet);
        // The size is read once here, and paint uses these values.
        this.width = this.getWidth();
        this.height = this.getHeight();
    }

    protected void keyPressed(int keyCode) {
        this.openMainScreen();
    }

    protected void paint(Graphics g) {
        System.gc();
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, this.width, this.height);

        try {
            // The image is reloaded on each paint; if it cannot be read, only the white fill
            // shows.
            Image e = Image.createImage("/face.png");
            g.drawImage(e, this.width / 2, this.height / 2, Graphics.HCENTER | Graphics.VCENTER);
        } catch (IOException ignored) {

        }

        if (!this.scheduled && !this.finished) {
            this.scheduled = true;
            this.timer.schedule(new TimerTask() {
                public void run() {
                    openMainScreen();
                }
            }, 3000L);
        }
    }

    // Runs once: shows the loading screen and builds the main menu on a background thread.
    final synchronized void openMainScreen() {
        if (!this.finished) {
            this.finished = true;
            if (this.timer != null) {
                this.timer.cancel();
            }

            this.midlet.loadingScreen.start();
            this.display.setCurrent(this.midlet.loadingScreen);
            Thread worker = new Thread(this);
            worker.start();
        }
    }

    public void run() {
        // Built on a separate thread, so the key handler or timer task returns while the menu is
        // constructed.
        this.midlet.mainMenu = new MenuCanvas(this.midlet);
    }
}
