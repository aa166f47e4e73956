/*
 * Shows a full-screen wait screen with a title header, a message and a progress bar that a
 * background thread advances. start() resets progress and launches a thread running run(), which
 * adds progressStep every 150 ms and wraps to zero at barMaxWidth, repainting only the area below
 * the header. stop() clears running, so the loop ends at its next check; setMessage changes the
 * text on the next paint.
 */
package com.welvatia;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LoadingCanvas extends Canvas implements Runnable {

	NbaMIDlet midlet = null;

	String title = "";
	String message = "连线中,请稍候...";

	int canvasWidth;
	int canvasHeight;

	int titleFontHeight;
	int textFontHeight;
	int imageHeight;

	int headerHeight; // 标题栏背景高度
	int progressStep = 4; // 进度增长刻度
	int margin = 4; // 背景边框
	int barMaxWidth; // 背景总宽度，随着progressStep变化
	int barHeight = 16;

	int progress;

	Font titleFont;
	Font textFont;

	static Image headerImage;
	static {
		byte[] data = new byte[] { (byte) 137, 80, 78, 71, 13, 10, 26, 10,
				(byte) 0, (byte) 0, (byte) 0, (byte) 13, (byte) 73, (byte) 72,
				(byte) 68, (byte) 82, (byte) 0, (byte) 0, (byte) 0, (byte) 96,
				(byte) 0, (byte) 0, (byte) 0, (byte) 2, (byte) 2, (byte) 3,
				(byte) 0, (byte) 0, (byte) 0, (byte) 218, (byte) 202, (byte) 49,
				(byte) 250, (byte) 0, (byte) 0, (byte) 0, (byte) 6, (byte) 80,
				(byte) 76, (byte) 84, (byte) 69, (byte) 187, (byte) 187,
				(byte) 187, (byte) 106, (byte) 106, (byte) 106, (byte) 15,
				(byte) 59, (byte) 239, (byte) 122, (byte) 0, (byte) 0,
				(byte) 0, (byte) 16, (byte) 73, (byte) 68, (byte) 65,
				(byte) 84, (byte) 120, (byte) 218, (byte) 99, (byte) 96,
				(byte) 192, (byte) 1, (byte) 24, (byte) 67, (byte) 113,
				(byte) 72, (byte) 0, (byte) 0, (byte) 8, (byte) 67, (byte) 0,
				(byte) 87, (byte) 232, (byte) 47, (byte) 147, (byte) 56,
				(byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 73, (byte) 69,
				(byte) 78, (byte) 68, (byte) 174, (byte) 66, (byte) 96,
				(byte) 130 };

		// Decoded once when the class loads, from the inline bytes; paint tiles it along the top
		// and bottom edges of the header.
		headerImage = Image.createImage(data, 0, data.length);
	}

	boolean running = false;
	Thread animator = null;

	public LoadingCanvas(NbaMIDlet midlet, String title) {
		this.midlet = midlet;
		this.title = title;

		canvasWidth = getWidth();
		canvasHeight = getHeight();

		titleFont = Font.getFont(Font.FONT_STATIC_TEXT, Font.STYLE_BOLD,
				Font.SIZE_SMALL);
		titleFontHeight = titleFont.getHeight();

		textFont = Font.getFont(Font.FONT_STATIC_TEXT, Font.STYLE_PLAIN,
				Font.SIZE_SMALL);
		textFontHeight = textFont.getHeight();
		imageHeight = headerImage.getHeight();
		// The header holds the title line plus one image strip above it and one below it.
		headerHeight = titleFontHeight + imageHeight * 2;
		// Rounds down to a multiple of progressStep so that stepping lands exactly on the maximum;
		// a 178-pixel-wide canvas gives (178 - 8 - 4) / 4 * 4 = 41 * 4 = 164.
		barMaxWidth = ((canvasWidth - margin * 2 - 4) / progressStep)
				* progressStep;

	}

	protected void paint(Graphics g) {
		System.gc();

		// 背景
		g.setColor(0xbfe9ff);
		g.fillRect(0, 0, canvasWidth, canvasHeight);
		g.setColor(0xbda8ff);
		g.fillRect(0, 0, canvasWidth, headerHeight);
		int iw = headerImage.getWidth();
		// Ceiling division so that a partial tile covers the right edge; a width of 176 with a
		// 96-pixel image gives 1 + 1 = 2 tiles.
		int repeatCount = canvasWidth / iw;
		if (canvasWidth % iw != 0)
			repeatCount++;

		for (int t = 0; t < repeatCount; t++) {
			g.drawImage(headerImage, t * iw, 0, Graphics.TOP | Graphics.LEFT);
			g.drawImage(headerImage, t * iw, headerHeight - imageHeight,
					Graphics.TOP | Graphics.LEFT);
		}

		// 标题
		g.setFont(titleFont);
		g.setColor(0x000000);
		g.drawString(title, (canvasWidth - titleFont.stringWidth(title)) / 2,
				imageHeight, Graphics.TOP | Graphics.LEFT);

		// 等待提示
		g.setFont(textFont);
		// The clip keeps the message and bar out of the header, matching the region that
		// setProgress repaints.
		g.clipRect(0, headerHeight, canvasWidth, canvasHeight - headerHeight);
		String s = message;

		g
				.drawString(
						s,
						(canvasWidth - textFont.stringWidth(s)) / 2,
						(canvasHeight - headerHeight - textFontHeight - barHeight) / 2,
						Graphics.TOP | Graphics.LEFT);

		// 背景
		g.fillRect(margin, ((canvasHeight - headerHeight - textFontHeight - barHeight) / 2)
				+ 3 * textFontHeight, barMaxWidth + 4, barHeight);

		// 进度条
		s = null;
		// The bar sits three text lines below the message's top, inset 2 pixels inside the frame
		// drawn just above in the text colour; its width is progress, from 0 to barMaxWidth.
		g.setColor(0xbdbdbd);
		g.fillRect(margin + 2, ((canvasHeight - headerHeight - textFontHeight - barHeight) / 2)
				+ 3 * textFontHeight + 2, progress, barHeight - 4);
	}

	public void setMessage(String m) {
		this.message = m;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int value) {
		progress = value;
		// Only the area below the header is redrawn, so each animation step leaves the title strip
		// alone.
		repaint(0, headerHeight, canvasWidth, canvasHeight - headerHeight);
	}

	public void start() {
		// The guard keeps a second animator from starting while one is running.
		if (!running) {
			progress = 0;
			running = true;
			animator = new Thread(this);
			animator.start();
		}
	}

	public void stop() {
		// The thread is not interrupted; it sees the flag at its next loop check, up to 150 ms
		// later.
		running = false;
	}

	/** of Runnable */
	public void run() {
		// With barMaxWidth 164, progress reaches 164 after 41 steps and drops back to 0 on the
		// next pass.
		while (running) {
			// A thread still sleeping from before a stop() and a new start() leaves the bar to the
			// new one.
			if (animator != Thread.currentThread())
				return;
			/** for loading progress */
			if (getProgress() >= barMaxWidth)
				setProgress(0);
			else
				setProgress(getProgress() + progressStep);
			try {
				// An interrupt only cuts this pause short; the loop carries on while running stays
				// true.
				Thread.sleep(150);
			} catch (InterruptedException ie) {
			}
			;
		}
		running = false;
	}
}
