/*
 * Shows a centered image on a white background and moves on at the first key press or three
 * seconds after the first paint. proceed connects the MIDlet's host link, makes it the current
 * screen and builds the main menu canvas on a new thread.
 */
package com.zalnevan;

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
    boolean started = false;
    boolean scheduled = false;

    public SplashCanvas(NbaMIDlet midlet) {
        this.midlet = midlet;
        display = Display.getDisplay(this.midlet);
        width = getWidth();
        height = getHeight();
    }

    protected void keyPressed(int keyCode) {
        proceed();
    }

    protected void paint(Graphics g) {
        System.gc();
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, width, height);
        try {
            g.drawImage(Image.createImage("/face.png"), width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
        } catch (IOException e) {
        }
        // Leave the splash screen automatically after three seconds.
        if (!scheduled && !started) {
            // The flag keeps later repaints from scheduling more timer tasks.
            scheduled = true;
            timer.schedule(new TimerTask() {

                public void run() {
                    proceed();
                }
            }, 3000L);
        }
    }

    /**
     * Synchronized because the timer thread and key events can both call it; started lets only the
     * first call act.
     */
    final synchronized void proceed() {
        if (!started) {
            started = true;
            if (timer != null) {
                // Cancelling drops a pending three-second task when a key came first.
                timer.cancel();
            }
            midlet.hostLink.connect();
            display.setCurrent(midlet.hostLink);
            (new Thread(this)).start();
        }
    }

    public void run() {
        // Until this finishes, mainScreen stays null.
        midlet.mainScreen = new MenuCanvas(midlet);
    }
}
