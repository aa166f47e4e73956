/*
 * Draws a scrollable list of text entries under a header made of two tiled image strips around a
 * centred title, with a highlighted selection and a scrollbar. Entries live in three parallel
 * vectors (text, an icon count and a lookup key), which addItem and removeItem keep index-aligned.
 * Number keys jump to one of the first ten entries, and the up and down game actions step the
 * selection and shift topIndex. Those two steps also set movedUp or movedDown, which paint reads
 * while wrapping long entries and then clears.
 */
package com.welbeno.reader;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MessageListCanvas extends Canvas {

	int screenWidth;
	int screenHeight;

	int boldFontHeight;
	int normalFontHeight;

	int headerHeight;
	int listHeight;
	int iconHeight;

	int selectedIndex = 0;
	int visibleRows;

	int topIndex = 0;
	/**
	 * Becomes 1 only through setNoNewMessages and then picks the alternate empty-list text; clear
	 * does not reset it.
	 */
	int noNewMessages = 0;

	int scrollbarWidth = 4;
	int scrollTrackHeight = 0;

	Vector messages = null;
	Vector types = null;
	Vector keys = null;
	String title;


	EnglishMIDlet midlet = null;
	Display display = null;

	Font boldFont;
	Font normalFont;

	/**
	 * While either flag is set, paint decrements visibleRows for each wrapped row that still fits
	 * the list height.
	 */
	boolean movedUp = false;
	boolean movedDown = false;

	/**
	 * Static, so all instances share it, and each constructor replaces it; only its width and
	 * height are read.
	 */
	static Image tileImage;

	byte[] pngBytes = {
		//标准16byte PNG文件头
		(byte)0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A, 0, 0, 0, 0x0D, 0x49, 0x48, 0x44, 0x52,
		//宽96像素 高2像素 2位色深 调色板
		0, 0, 0, 0x60, 0, 0, 0, 0x02, 0x02, 0x03, 0, 0, 0, (byte)0xDA, (byte)0xCA, 0x31,
		(byte)0xFA, 0, 0, 0, 0x06, 0x50, 0x4C, 0x54, 0x45, (byte)0xBB, (byte)0xBB, (byte)0xBB, 0x6A, 0x6A, 0x6A, 0x0F, 0x3B,
		(byte)0xEF, 0x7A, 0, 0, 0, 0x10, 0x49, 0x44, 0x41, 0x54, 0x78, (byte)0xDA, 0x63, 0x60, (byte)0xC0, 0x01, 0x18, 0x43,
		0x71, 0x48, 0, 0, 0x08, 0x43, 0, 0x57, (byte)0xE8, 0x2F, (byte)0x93, 0x38, 0, 0, 0, 0, 0x49, 0x45, 0x4E, 0x44,
		(byte)0xAE, 0x42, 0x60, (byte)0x82
	};

	public MessageListCanvas(EnglishMIDlet midlet,String title) {
		this.midlet = midlet;
		this.display = Display.getDisplay(midlet);
		this.title = title;

		screenWidth = getWidth();
		screenHeight = getHeight();

		tileImage = Image.createImage(pngBytes, 0, pngBytes.length);

		boldFont = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_SMALL);
		normalFont = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);

		boldFontHeight = boldFont.getHeight();
		normalFontHeight = normalFont.getHeight();

		iconHeight = tileImage.getHeight();
		// The bold title row sits between a tile strip at the top and another at the bottom of the
		// header.
		headerHeight = boldFontHeight + iconHeight * 2;
		listHeight = screenHeight - headerHeight;

		scrollTrackHeight = listHeight;

		messages = new Vector();
		types = new Vector();
		keys = new Vector();

		// Whole rows only, for example a listHeight of 280 with 13-pixel rows gives 21.
		visibleRows = listHeight / normalFontHeight;
	}

	protected void paint(Graphics g) {
		// Clear the screen
		System.gc();
		g.setColor(0xbfe9ff);
		g.fillRect(0, 0, screenWidth, screenHeight);

		// Draw Header Background
		g.setColor(0xbda8ff);
		g.fillRect(0, 0, screenWidth, headerHeight);

		int width = tileImage.getWidth();
		// This is ceiling division, so a partial tile covers the right edge: a 240-pixel screen
		// with 100-pixel tiles needs 3.
		int iterations = screenWidth/width;
		if (screenWidth%width != 0) {
			iterations++;
		}

		// Draw tiled images on the header background
		for (int i=0;i<iterations;i++) {
			try {
				g.drawImage(Image.createImage(pngBytes, 0, pngBytes.length),width * i,0,Graphics.TOP|Graphics.LEFT);
				g.drawImage(Image.createImage(pngBytes, 0, pngBytes.length),width * i,headerHeight-iconHeight,Graphics.TOP|Graphics.LEFT);
			} catch (Exception e) {}
		}

		// Draw Title
		g.setFont(boldFont);
		g.setColor(0x00000000);
		// Centred horizontally, with its top edge just under the upper tile strip.
		g.drawString(title, (screenWidth-boldFont.stringWidth(title))/2, iconHeight, Graphics.TOP|Graphics.LEFT);
		g.setFont(normalFont);

		// Draw list contents

		g.clipRect(0,headerHeight,screenWidth,screenHeight-headerHeight);

		// Shows a centred placeholder and skips the list and the scrollbar; the text changes once
		// noNewMessages is 1.
		if (messages == null || messages.size() == 0) {
			String text ="没有内容!";
			if (noNewMessages == 1) {
				text = "您没有新邮件!";
				g.drawString(text, (screenWidth-normalFont.stringWidth(text))/2, (screenHeight-headerHeight)/2, Graphics.TOP|Graphics.LEFT);
			} else {
				g.drawString(text, (screenWidth-normalFont.stringWidth(text))/2, (screenHeight-headerHeight)/2, Graphics.TOP|Graphics.LEFT);
			}
			return;
		}

		int rowCount = 0;
		int rows = 0;
		int rowIndex1=0;
		int size = messages.size();
		// Draws entries from topIndex on, up to visibleRows + 1 of them; rowCount is the number of
		// screen rows already used, so each entry starts below the rows of the wrapped entry
		// before it.
		for (int i=topIndex;i<=topIndex + visibleRows && i<size;i++) {
			int offset = 0;
			int count;
			count = ((Integer)types.elementAt(i)).intValue();
			// Offset is the width of the icon column: 13 when count is 3 or more, 12 when it is 1
			// or 2, and 0 when there is no icon.
			if (count >= 3) {
				offset = 13;
			} else if (count > 0) {
				offset = 12;
			}
			String message = (String)messages.elementAt(i);

			// Entries without an icon get a 1-based number, so "abc" at index 4 is drawn as "5
			// abc".
			if (count == 0) {
				message = Integer.toString(i+1) + " " + message;
			}
			int length = normalFont.stringWidth(message);
			// Rows the entry wraps to, rounded up: text width over the width left after the icon
			// column and scrollbar. With screenWidth 240, offset 12 and a 4-pixel bar, the usable
			// width is 224, so 448 px of text gives 2 rows and 449 gives 3.
			rows = (length % (screenWidth - offset - scrollbarWidth) == 0) ? length / (screenWidth - offset - scrollbarWidth) : (length / (screenWidth - offset - scrollbarWidth)) + 1;

			if (i == selectedIndex) {
				g.setColor(0x1e396c);
				g.fillRect(0, headerHeight + (normalFontHeight * rowCount), screenWidth-scrollbarWidth, normalFontHeight * rows);
				g.setColor(0xffffff);
			} else {
				g.setColor(0x00000000);
			}

			if (count > 0) {
				// The clip is limited to one icon cell, so only one frame of the sprite strip
				// shows through.
				g.setClip(0,headerHeight + (normalFontHeight * rowCount),offset,14);
				if (count >= 3) {
					try {
						// The strip is shifted left to pick the frame: count 4 gives x = -24 - 13
						// = -37, exposing strip columns 37 to 49.
						g.drawImage(Image.createImage("/menu3.png"), -24 - (offset*(count-3)), headerHeight + (normalFontHeight * rowCount), Graphics.TOP|Graphics.LEFT);
					} catch (Exception e) {}
				} else {
					try {
						// Count 1 draws at x 0 and count 2 at x -12.
						g.drawImage(Image.createImage("/menu3.png"), 0 - (offset*(count-1)), headerHeight + (normalFontHeight * rowCount), Graphics.TOP|Graphics.LEFT);
					} catch (Exception e) {}
				}
				// Restores the list-area clip for the text and the scrollbar.
				g.setClip(0,headerHeight,screenWidth,listHeight);
			}

			boolean newLine = true;
			int toDraw = rowCount + 1;
			int c = offset;
			char[] chars = message.toCharArray();
			// c is the x position of the current character, found by adding the previous
			// character's width. A character that would cross into the scrollbar starts a new row,
			// and j-- makes the loop place it again at offset.
			for (int j=0,len=chars.length;j<len;j++) {
				if (newLine == true) {
					c = offset;
				} else {
					c = c + normalFont.charWidth(chars[j-1]);
				}
				if (c + normalFont.charWidth(chars[j]) > screenWidth-scrollbarWidth) {
					// Wrap onto the next row and retry this character
					j--;
					newLine = true;
					toDraw++;
					rowCount++;
					if (rowIndex1 + rows <= listHeight/normalFontHeight) {
						rowIndex1++;
						if (movedUp || movedDown) {
							visibleRows--;
						}
					}
				} else {
					newLine = false;
					g.drawChar(chars[j],c,headerHeight + (normalFontHeight * (toDraw - 1)),Graphics.TOP|Graphics.LEFT);
				}
			}

			// Draw the scroll bar
			g.setColor(0xe9eceE);
			// This sits inside the entry loop, so the track and thumb are redrawn after each
			// entry, over any text that reached the bar column.
			g.fillRect(screenWidth-scrollbarWidth, headerHeight, scrollbarWidth, scrollTrackHeight);
			if (messages.size() > 1) {
				g.setColor(0x5689BF);
				// The thumb height is the track height divided by the entry count, and the last
				// entry takes the remainder: a 280 track with 3 entries gives 93, and selecting
				// index 2 puts the thumb at 186 with height 94.
				int scrollBarHeight = (scrollTrackHeight / messages.size());
				if (selectedIndex == messages.size()-1) {
					scrollBarHeight = scrollTrackHeight-(selectedIndex*scrollBarHeight);
				}
				g.fillRect(screenWidth-scrollbarWidth, headerHeight + (selectedIndex * (scrollTrackHeight / messages.size())),scrollbarWidth, scrollBarHeight);
			}
			g.setColor(0x808080);
			g.drawRect(screenWidth-scrollbarWidth, headerHeight, scrollbarWidth, scrollTrackHeight);

			rowCount++;
		}
		// Cleared so that later repaints not caused by a key step leave visibleRows alone.
		movedUp = movedDown = false;

	}

	protected void keyPressed(int keyCode) {

		boolean processed = true;
		// KEY_NUM1 to KEY_NUM9 select indexes 0 to 8, and KEY_NUM0 selects index 9.
		switch (keyCode) {

			case KEY_NUM1:
				processed = true;
				selectItem(0);
				break;
			case KEY_NUM2:
				processed = true;
				selectItem(1);
				break;
			case KEY_NUM3:
				processed = true;
				selectItem(2);
				break;
			case KEY_NUM4:
				processed = true;
				selectItem(3);
				break;
			case KEY_NUM5:
				processed = true;
				selectItem(4);
				break;
			case KEY_NUM6:
				processed = true;
				selectItem(5);
				break;
			case KEY_NUM7:
				processed = true;
				selectItem(6);
				break;
			case KEY_NUM8:
				processed = true;
				selectItem(7);
				break;
			case KEY_NUM9:
				processed = true;
				selectItem(8);
				break;
			case KEY_NUM0:
				processed = true;
				selectItem(9);
				break;
			default:
				processed = false;
		}

		if (!processed) {
			// Only keys other than the digits reach here, so arrow and joystick keys are mapped
			// through game actions.
			int action = getGameAction(keyCode);
			switch (action) {
				case UP:
					selectPrevious();
					break;
				case DOWN:
					selectNext();
					break;
				default:
			}
		}
	}

	/**
	 * An index past the end is ignored. Otherwise the chosen entry also becomes the top row and
	 * the whole screen repaints.
	 */
	private void selectItem(int index) {
		if (index >= messages.size()) {
			return;
		}
		selectedIndex = index;
		topIndex = selectedIndex;
		repaint();
	}

	//
	// Select previous message
	//
	public void selectPrevious() {
		movedUp = true;
		if (selectedIndex > 0) {
			// Selection moves through entries
			selectedIndex--;
			if (selectedIndex < topIndex) {
				// Need to scroll up
				int length = normalFont.stringWidth((String)messages.elementAt(selectedIndex));
				// This row estimate uses the full width minus the scrollbar, with no icon offset,
				// so it can differ from the count paint uses.
				int rows = (length % (screenWidth - scrollbarWidth) == 0) ? length / (screenWidth - scrollbarWidth) : (length / (screenWidth - scrollbarWidth)) + 1;
				topIndex -= rows;
				topIndex = topIndex < 0 ? 0 : topIndex;
			}
			// Restores the full row capacity that paint may have reduced, then repaints only the
			// area below the header.
			visibleRows = listHeight / normalFontHeight;
			repaint(0,headerHeight,screenWidth,screenHeight-headerHeight);
		}
	}

	//
	// Select next message
	//
	public void selectNext() {
		movedDown = true;
		if (selectedIndex < messages.size()-1) {
			// Selection moves through entries
			selectedIndex++;
			if (selectedIndex >= topIndex + visibleRows) {
				// Need to scroll down
				int length = normalFont.stringWidth((String)messages.elementAt(selectedIndex));
				int rows = (length % (screenWidth - scrollbarWidth) == 0) ? length / (screenWidth - scrollbarWidth) : (length / (screenWidth - scrollbarWidth)) + 1;
				topIndex += rows;
				// Capped so the newly selected entry is never scrolled above the top row.
				topIndex = topIndex > selectedIndex ? selectedIndex : topIndex;

			}
			visibleRows = listHeight / normalFontHeight;
			repaint(0,headerHeight,screenWidth,screenHeight-headerHeight);
		}
	}

	/**
	 * The count is stored in types and decides in paint whether the entry gets a number prefix or
	 * an icon frame.
	 */
	public void addItem(String item, int count, String key) {
		messages.addElement(item);
		types.addElement(new Integer(count));
		keys.addElement(key);
	}

	public void removeItem(int index) {
		if (index >= 0 && index < messages.size()) {
			// Removing an entry above the selection, or the selected last entry, pulls the
			// selection back by one, so it stays on its entry or on the new last one, never below 0.
			if (index < selectedIndex || (selectedIndex == messages.size()-1 && selectedIndex > 0)) {
				selectedIndex--;
			}
			messages.removeElementAt(index);
			types.removeElementAt(index);
			keys.removeElementAt(index);
		}
	}

	/**
	 * Looks up keys with equals; if keys repeat, removeItemByKey removes only the first match.
	 */
	public boolean hasItem(String key) {
		return keys.contains(key);
	}

	public void removeItemByKey(String key) {
		int index = keys.indexOf(key);
		if (index != -1) {
			removeItem(index);
		}
	}

	public int getCount() {
		return messages.size();
	}

	/**
	 * Returns -1 for an empty list, even though selectedIndex stays at 0.
	 */
	public int getSelectedIndex() {
		if (messages.size() == 0) {
			return -1;
		}
		return selectedIndex;
	}

	public String getSelectedKey() {
		// Vector.elementAt throws ArrayIndexOutOfBoundsException when the list is empty.
		return (String)keys.elementAt(selectedIndex);
	}

	public void setSelectedIndex (int index) {
		// Clamps into the range 0 to size inclusive and does not repaint.
		if (index > messages.size()) {
			selectedIndex = messages.size();
		} else if (index < 0) {
			selectedIndex = 0;
		} else {
			selectedIndex = index;
		}
	}

	public void refresh() {
		// Repaints below the header only, so a title set through setHeaderTitle shows on the next
		// full paint.
		repaint(0,headerHeight,screenWidth,screenHeight-headerHeight);
	}

	public void setHeaderTitle(String title) {
		this.title = title;
	}

	public void setNoNewMessages() {
		noNewMessages = 1;
	}

	/**
	 * Replaces all three vectors with empty ones, so existing references to the old vectors no
	 * longer affect the list.
	 */
	public void clear() {
		messages = null;
		types = null;
		keys = null;
		messages = new Vector();
		types = new Vector();
		keys = new Vector();
		// noNewMessages is left unchanged.
		selectedIndex = 0;
		topIndex = 0;
	}
}
