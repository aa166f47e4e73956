/*
 * Displays a title and a body of text one page at a time, with a tiled banner above and below the
 * title and a scroll bar on the right. appendText splits text on newlines and wraps each piece by
 * pixel width into lines. paint draws the page whose index is topLine, and scrollUp and scrollDown
 * step that index and repaint.
 */
package com.welvatia;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MessageCanvas extends Canvas {
	NbaMIDlet midlet = null;

	Display display = null;

	int width;

	int height;

	/**
	 * Page index, not line index: page p shows lines p * linesPerPage up to the next page's first
	 * line.
	 */
	int topLine;

	int linesPerPage;

	int titleHeight;

	int lineHeight;

	static Image bannerImage;

	int bannerHeight;

	int headerHeight;

	int bodyHeight;

	int scrollBarWidth = 4;

	int scrollBarHeight = 0;

	String title = "";

	int lineCount = 0;
	
	Vector lines = null;
	
	Font boldFont = null;

	Font font = null;

	// 标题栏上下的花边图片 (内嵌的 PNG 数据)
	static {
		byte[] data = {-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 96, 0, 0, 0, 2, 2, 3, 0, 0,
				0, -38, -54, 49, -6, 0, 0, 0, 6, 80, 76, 84, 69, -69, -69, -69, 106, 106, 106, 15, 59, -17, 122, 0, 0,
				0, 16, 73, 68, 65, 84, 120, -38, 99, 96, -64, 1, 24, 67, 113, 72, 0, 0, 8, 67, 0, 87, -24, 47, -109, 56,
				0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
		// Decoded once when the class loads and shared by every instance.
		bannerImage = Image.createImage(data, 0, data.length);
	}

	public MessageCanvas(NbaMIDlet midlet, String title) {     //显示具体内容界面,顶部标题由传入的字符串决定
		this.midlet = midlet;
		display = Display.getDisplay(midlet);
		this.title = title;
		lines = new Vector();
		width = getWidth();
		height = getHeight();
		boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
				Font.SIZE_SMALL);
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_SMALL);
		titleHeight = boldFont.getHeight();
		lineHeight = font.getHeight();
		bannerHeight = bannerImage.getHeight();
		headerHeight = titleHeight + bannerHeight * 2;
		bodyHeight = height - headerHeight;
		topLine = 0;
		scrollBarHeight = bodyHeight;
		// Pixels below the last whole line stay empty; a 170-pixel body with 16-pixel lines holds
		// 10 lines.
		linesPerPage = bodyHeight / lineHeight;
	}

	protected void paint(Graphics g) {

		System.gc();
		int pageNum = lines.size() / linesPerPage;
		if (lines.size() % linesPerPage > 0) {
			pageNum++;
		}

		// 绘制背景:

		g.setColor(191, 233, 255);

		g.fillRect(0, 0, width, height);

		g.setColor(189, 168, 255);

		g.fillRect(0, 0, width, headerHeight);

		int bannerWidth = bannerImage.getWidth(); // 一个图片的宽度

		// Rounds up so the last, partial banner copy reaches the right edge.
		int acc = width / bannerWidth; // 铺满宽度所需的图片数

		if (width % bannerWidth != 0)
			acc++;

		for (int i = 0; i < acc; i++) {
			g.drawImage(bannerImage, i * bannerWidth, 0, Graphics.LEFT
					| Graphics.TOP);

			g.drawImage(bannerImage, i * bannerWidth, headerHeight
					- bannerHeight, Graphics.LEFT | Graphics.TOP);

		}

		// 绘制标题头

		g.setColor(0, 0, 0);

		g.setFont(boldFont);

		g.drawString(title, (width - boldFont.stringWidth(title)) / 2,
				bannerHeight, Graphics.LEFT | Graphics.TOP);

		// 正文的背景色:

		g.setColor(191, 233, 255);

		g.clipRect(0, headerHeight, width, bodyHeight);

		// 正文内容:

		g.setColor(0, 0, 0);

		g.setFont(font);

		int lineCnt = lines.size();

		int lastLine = topLine * linesPerPage + linesPerPage;

		for (int i = topLine * linesPerPage; (i < lastLine) && (i < lineCnt); i++) { // 只绘制第topLine页的linesPerPage行
			g.drawString((String) lines.elementAt(i), 0, headerHeight
					+ (i - topLine * linesPerPage) * lineHeight, Graphics.LEFT
					| Graphics.TOP);
		}

		// 卷动条:

		g.setColor(233, 236, 238);

		g.fillRect(width - scrollBarWidth, headerHeight, scrollBarWidth,
				scrollBarHeight);

		if (pageNum > 1) {

			// 绘当前位置:

			g.setColor(86, 137, 191);

			// The thumb is one page's share of the bar, at least 1 pixel; on the last page it
			// stretches to the bottom, so 170 pixels over 3 pages gives 56, 56 and 58.
			int smallerHeight = scrollBarHeight / pageNum;

			if (smallerHeight == 0)
				smallerHeight = 1;

			if (topLine == (pageNum - 1)) {

				smallerHeight = scrollBarHeight - topLine * smallerHeight;

			}

			g.fillRect(width - scrollBarWidth, headerHeight + topLine
					* (scrollBarHeight / pageNum), scrollBarWidth,
					smallerHeight);
		}

		// 边框:

		g.setColor(128, 128, 128);

		g.drawRect(width - scrollBarWidth, headerHeight, scrollBarWidth,
				scrollBarHeight);

	}

	protected void keyPressed(int key) {

		int gameKey = getGameAction(key);

		if (gameKey == Canvas.DOWN) {

			scrollDown();

		} else if (gameKey == Canvas.UP) {

			scrollUp();

		}

	}

	public void appendText(String txt) {
		// 按换行符拆分后逐段折行
		int pos = txt.indexOf("\n");
		if (pos != -1) {
			String cur = null;
			// Text after the last newline is wrapped too; an empty piece, as between two adjacent
			// newlines, adds no line.
			while (pos != -1) {
				cur = txt.substring(0, pos);
				appendWrapped(cur);	
				txt = txt.substring(pos + 1);
				pos = txt.indexOf("\n");

			}
			appendWrapped(txt);
		} else
			appendWrapped(txt);
	}

	public void scrollUp() {

		if (topLine > 0) {

			topLine--;

			repaint();

		}

	}

	public void scrollDown() {

		int pageNum = lines.size() / linesPerPage;

		if (lines.size() % linesPerPage > 0) {

			pageNum++;

		}

		// Stops at the last page; with no lines pageNum is 0 and nothing moves.
		if (topLine < (pageNum - 1)) {

			topLine++;

			repaint();

		}

	}

	// 按可用宽度把一段文字折成多行
	private void appendWrapped(String str) {
		int length = 0;

		for (int i = 0; i < str.length(); i++) {
			// Character widths are summed until they pass the width left of the scroll bar; the
			// text before this character becomes a line and the scan restarts on the rest, since i
			// = -1 becomes 0 after the increment.
			length += font.substringWidth(str, i, 1);
			if (length > width - scrollBarWidth) {
				lines.addElement(str.substring(0, i));
				
				str = str.substring(i);
				length = 0;
				i = -1;

				continue;
			} else {
				// The remainder is added once the scan reaches its last character without
				// overflowing.
				if (i == str.length() - 1) {
					lines.addElement(str);
				}
			}
		}
	}

	public void clear() {

		if (lines != null) {
			lines = null;
			lines = new Vector();
			topLine = 0;
		}

	}

	public void setHeading(String title) {
		this.title = title;
	}

	public String getHeading() {
		return title;
	}

	public int getLinesPerPage() {
		return linesPerPage;
	}
	
	public int getLineCount(){
		return lines == null ? 0 : lines.size();
	}

}
