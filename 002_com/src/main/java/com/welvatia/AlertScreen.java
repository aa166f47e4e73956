/*
 * Shows a titled message over a MessageCanvas base: a tiled banner header, one frame of a cursor
 * image strip, the wrapped text lines and a scrollbar. Callers set the previous screen and, if
 * needed, the timeout before showing it. With the default timeout, the first paint schedules a
 * three-second close task, and any key press closes the alert at once. Both paths end in goBack,
 * which cancels the timer and restores the previous screen. A timeout of -2 instead adds an OK
 * command whose handler also calls goBack.
 */
package com.welvatia;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AlertScreen extends MessageCanvas implements CommandListener {
    /**
     * goBack passes this to display.setCurrent, so it is set through setPreviousScreen before the
     * alert can close.
     */
    Displayable previousScreen = null;
    Command ackCommand = null;
    Timer autoCloseTimer = new Timer();
    /**
     * Set on the first paint so that later repaints do not schedule the close task again.
     */
    boolean autoCloseScheduled = false;
    static final int TIMEOUT_MS = 3000;
    static final int DIR_LEFT = -1;
    static final int DIR_NONE = 0;
    static final int DIR_RIGHT = 1;
    /**
     * Holds a DIR_ constant; paint draws a cursor frame only for -1, 0 and 1.
     */
    int slide = 0;
    int timeout = TIMEOUT_MS;
    /**
     * Width used to centre the cursor frame; totalHeight is that frame's height in pixels.
     */
    int cursorWidth = 23;
    int totalHeight = 23;
    /**
     * Text rows that the cursor frame covers; scrollDown and the scrollbar add them to the scroll
     * range.
     */
    int visibleRows = 0;
    int scrollOffset = 0;
    static Image cursorImage = null;
    static int headerHeight2 = 0;

    static {
        cursorImage = NbaMIDlet.loadImage("/menu2.png");
        headerHeight2 = cursorImage.getHeight() + 2;
    }

    public AlertScreen(NbaMIDlet midlet, String title) {
        super(midlet, title);
        // Rounds up: with a lineHeight of 16, 23 / 16 is 1 remainder 7, so visibleRows becomes 2.
        if (this.totalHeight % super.lineHeight == 0) {
            this.visibleRows = this.totalHeight / super.lineHeight;
        } else {
            this.visibleRows = this.totalHeight / super.lineHeight + 1;
        }

    }

    protected void keyPressed(int keyCode) {
        // Under the default timeout any key dismisses the alert; other timeouts pass keys to
        // MessageCanvas.
        if (this.timeout == TIMEOUT_MS) {
            this.autoCloseTimer.cancel();
            this.goBack();
        } else {
            super.keyPressed(keyCode);
        }

    }

    public void scrollUp() {
        if (this.scrollOffset > 0) {
            --this.scrollOffset;
            this.repaint();
        }

    }

    public void scrollDown() {
        // The last reachable offset is lines.size() + visibleRows - linesPerPage: 10 lines, 2 rows
        // and 8 lines per page stop at offset 4.
        if (this.scrollOffset + super.linesPerPage < super.lines.size() + this.visibleRows) {
            ++this.scrollOffset;
            this.repaint();
        }

    }

    void goBack() {
        // Cancelling stops a pending close task from firing after the user has already left.
        this.autoCloseTimer.cancel();
        super.display.setCurrent(this.previousScreen);
    }

    public void commandAction(Command cmd, Displayable disp) {
        this.goBack();
    }

    void setDirection(int direction) {
        this.slide = direction;
    }

    // A timeout of -2 keeps the alert open until the user acknowledges it.
    void setTimeout(int timeout) {
        this.timeout = timeout;
        if (timeout == -2) {
            this.ackCommand = new Command("\u77e5\u9053\u4e86", Command.OK, 1);
            this.addCommand(this.ackCommand);
            // The listener is this, so the OK command reaches commandAction and then goBack.
            this.setCommandListener(this);
        }

    }

    void setPreviousScreen(Displayable screen) {
        this.previousScreen = screen;
    }

    protected void paint(Graphics g) {
        System.gc();
        // The countdown starts on the first paint, not at construction, and the task runs on the
        // timer thread.
        if (this.timeout == TIMEOUT_MS && !this.autoCloseScheduled) {
            this.autoCloseScheduled = true;
            this.autoCloseTimer.schedule(new TimerTask() {
                public void run() {
                    goBack();
                }
            }, TIMEOUT_MS);
        }

        g.setColor(255, 255, 255);
        g.fillRect(0, 0, super.width, super.height);
        g.setColor(189, 168, 255);
        g.fillRect(0, 0, super.width, super.lineHeight + 2);
        int i = MessageCanvas.bannerImage.getWidth();
        // Rounds the tile count up so the banner reaches the right edge: width 176 with 40px tiles
        // gives 4 remainder 16, so 5 tiles.
        int k = super.width / i;
        if (super.width % i != 0) {
            ++k;
        }

        for (int j = 0; j < k; ++j) {
            g.drawImage(MessageCanvas.bannerImage, j * i, 0, Graphics.LEFT | Graphics.TOP);
            // The second tile row sits at the bottom of the header band.
            g.drawImage(MessageCanvas.bannerImage, j * i, super.headerHeight - super.bannerHeight, Graphics.LEFT | Graphics.TOP);
        }

        g.setColor(0, 0, 0);
        g.setFont(super.boldFont);
        g.drawString(super.title, (super.width - super.boldFont.stringWidth(super.title)) / 2, super.bannerHeight, Graphics.LEFT | Graphics.TOP);
        g.setColor(255, 255, 255);
        g.clipRect(0, super.headerHeight, super.width, super.height - super.headerHeight);
        // The cursor image is a strip of three 29px frames; the slide value picks the frame.
        g.setClip((super.width - this.cursorWidth) / 2, super.headerHeight, 29, 23);
        if (this.slide == 0) {
            // Subtracting scrollOffset * lineHeight makes the cursor frame scroll with the text.
            g.drawImage(cursorImage, (super.width - this.cursorWidth) / 2, super.headerHeight - this.scrollOffset * super.lineHeight, Graphics.LEFT | Graphics.TOP);
        } else if (this.slide == -1) {
            g.drawImage(cursorImage, (super.width - this.cursorWidth) / 2 - 29, super.headerHeight - this.scrollOffset * super.lineHeight, Graphics.LEFT | Graphics.TOP);
        } else if (this.slide == 1) {
            g.drawImage(cursorImage, (super.width - this.cursorWidth) / 2 - 58, super.headerHeight - this.scrollOffset * super.lineHeight, Graphics.LEFT | Graphics.TOP);
        }

        g.setClip(0, super.headerHeight, super.width, super.bodyHeight);
        g.setColor(0, 0, 0);
        g.setFont(super.font);
        int m;
        int n;
        String line;
        // Several lines are drawn left-aligned and a single line is centred; with no lines the
        // loop draws nothing.
        if (super.lines.size() != 1) {
            k = super.lines.size();

            for (m = 0; m < k; ++m) {
                n = super.lineHeight * (m + 1);
                line = (String) super.lines.elementAt(m);
                g.drawString(line, 0, headerHeight2 + n - this.scrollOffset * super.lineHeight, Graphics.LEFT | Graphics.TOP);
            }
        } else {
            k = 0;
            m = super.lineHeight;
            line = (String) super.lines.elementAt(k);
            g.drawString(line, (super.width - super.font.stringWidth(line)) / 2, headerHeight2 + m - this.scrollOffset * super.lineHeight, Graphics.LEFT | Graphics.TOP);
            line = null;
        }

        g.setColor(233, 236, 238);
        g.fillRect(super.width - super.scrollBarWidth, super.headerHeight, super.scrollBarWidth, super.scrollBarHeight);
        // Counts scroll positions, one more than the largest offset scrollDown allows; the thumb
        // is drawn only when there is more than one.
        k = super.lines.size() + this.visibleRows - super.linesPerPage + 1;
        if (k > 1) {
            g.setColor(86, 137, 191);
            m = super.scrollBarHeight / k;
            // The last position stretches the thumb to the bottom to absorb the division
            // remainder: a 100px bar with 3 positions gives 33px thumbs, so at offset 2 the thumb
            // starts at 66 and is 34px tall.
            if (this.scrollOffset == k - 1) {
                m = super.scrollBarHeight - this.scrollOffset * m;
            }

            g.fillRect(super.width - super.scrollBarWidth, super.headerHeight + this.scrollOffset * (super.scrollBarHeight / k), super.scrollBarWidth, m);
        }

        g.setColor(128, 128, 128);
        g.drawRect(super.width - super.scrollBarWidth, super.headerHeight, super.scrollBarWidth, super.scrollBarHeight);
    }
}
