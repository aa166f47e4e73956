/*
 * Draws a scrollable, multi-level list on a MIDP canvas. A header band holds a centred title
 * between two rows of tiled images, and below it the items are drawn with wrapped text, level
 * icons, a selection bar and a scrollbar. Items live in three parallel vectors (text, level, id)
 * that addItem, removeItem and clear keep aligned by index. Number keys jump to an item, and the
 * up/down game actions call scrollUp/scrollDown, which move selectedIndex and topIndex and set a
 * scroll flag that the next paint reads and clears. When the list is empty, paint shows a centred
 * message, which showNoNewMail switches to a two-line variant.
 */
package com.welvatia;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MailListCanvas extends Canvas
{
	int screenWidth; //屏幕宽
	int screenHeight; //屏幕高
	int titleHeight;  //标题高
	int lineHeight;  //列表项高    
	int headerHeight; //标题背景高
	int listHeight; //列表区域高
	int arrowImageHeight;//顶部背景图片高
	int selectedIndex = 0;//当前选项
	int visibleLineCount;//在列表显示的行数
	int topIndex  = 0;//列表中显示的第一项
	int noNewMailFlag = 0;//新邮件标志
	int scrollbarWidth = 4;//滚动条的宽度
	int scrollbarTrackHeight = 0;//滚动条的高度
	Vector items = null;//菜单项vector
	Vector levels  = null;//菜单层次vector  
	Vector ids = null;//菜单id vector
	String title;
	NbaMIDlet midlet = null;
	Display display = null;
	Font titleFont;  //标题字体
	Font itemFont;  //列表条目字体  
	boolean scrolledUp = false;
	boolean scrolledDown = false;
  
	static   Image tileImage; //顶部背景
	static {
		// The bytes are decoded once when the class loads; the resulting image's height sets the
		// header layout in the constructor, and its width sets the tiling in paint.
		byte[] ab = {
			(byte)0x89, 0x50, 0x4e, 0x47, 0xd, 0xa, 0x1a, 0xa, 
			0, 0, 0, 0xd, 
			0x49, 0x48, 0x44, 0x52, 0, 0, 0, 0x60, 
			0, 0, 0, 0x2, 
			2, 3, 0, 0, 
			0, (byte)0xda, (byte)0xca, 0x31, 
			(byte)0xfa, 0, 0, 0, 
			6, 0x50, 0x4c, 0x54, 
			0x45, (byte)0xbb, (byte)0xbb, (byte)0xbb, 
			0x6a, 0x6a, 0x6a, 0xf, 
			0x3b, (byte)0xef, 0x7a, 0, 
			0, 0, 0x10, 0x49, 
			0x44, 0x41, 0x54, 0x78, 
			(byte)0xda, 0x63, 0x60, (byte)0xc0, 
			1, 0x18, 0x43, 0x71, 
			0x48, 0, 0, 8, 
			0x43, 0, 0x57, (byte)0xe8, 
			0x2f, (byte)0x93, 0x38, 0, 
			0, 0, 0, 0x49, 
			0x45, 0x4e, 0x44, (byte)0xae, 
			0x42, 0x60, (byte)0x82
		};
		tileImage = Image.createImage(ab, 0, ab.length);
	}
	static Image iconImage = null; //条目左侧图片
	static {
		try {
			// If the resource cannot be read, the IOException is swallowed and iconImage stays
			// null.
			iconImage = Image.createImage("/menu3.png");
		} catch (IOException e) {			
		}
	}
	//MailListCanvas布局: MailListCanvas分为两部分. 顶部信息区, 列表区域. 


	public MailListCanvas(NbaMIDlet midlet, String title)
	{   
		this.midlet = midlet;
		this.display = Display.getDisplay(midlet);
		this.title = title;
		screenWidth = getWidth();
		screenHeight = getHeight();

		// create fonts,标题为加粗字体
		titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		itemFont  = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

		//calculate some dimensions based on fonts, etc
		// row height is the height of itemFont
		titleHeight = titleFont.getHeight();
		lineHeight  = itemFont.getHeight(); 
    
		arrowImageHeight = tileImage.getHeight();
		// The header holds the title plus one strip of the tile image above it and one below it.
		headerHeight = titleHeight + arrowImageHeight * 2;
		listHeight = screenHeight - headerHeight;
   
    scrollbarTrackHeight = listHeight; 
		items = new Vector();
		levels  = new Vector();
		ids = new Vector();
		// Integer division counts only full rows, so a 160-pixel list with 15-pixel lines gives 10
		// rows.
		visibleLineCount = listHeight/lineHeight;
	}
  
	protected void paint(Graphics g) {  
		int p0;
		int x, txtlen;
		System.gc();
		// 绘制整个背景为浅蓝色
		g.setColor(191, 233, 255);
		g.fillRect(0, 0, screenWidth, screenHeight);
    
    //绘制标题背景
    g.setColor(189, 168, 255); //设置背景颜色
    g.fillRect(0, 0, screenWidth, headerHeight);


		//draw the tile images across
		int dim = tileImage.getWidth();
		int cells;
		// Tiles are rounded up to cover the whole width: a 176-pixel screen with 50-pixel tiles
		// gives 176/50 = 3, remainder 26, so 4 tiles.
		cells = screenWidth / dim;

		if (screenWidth % dim != 0) { cells++; }

		for(int i = 0; i < cells; i++) {
      //填充上方的光条
			g.drawImage(tileImage, i * dim, 0, Graphics.TOP|Graphics.LEFT);
      //填充下方的光条
			g.drawImage(tileImage, i * dim, headerHeight - arrowImageHeight, Graphics.TOP|Graphics.LEFT);
		}

		/* render the text for the title bar */

    //设置标题文体
		g.setFont(titleFont);
		g.setColor(0,0,0);

		txtlen = titleFont.stringWidth(title);

		// A title wider than the screen gives a negative p0, so it starts past the left edge.
		p0 = (screenWidth - txtlen)/2;
		g.drawString(title, p0, arrowImageHeight, Graphics.TOP|Graphics.LEFT);

		g.setFont(itemFont);
		// Everything drawn after this is limited to the list area, so rows running past the bottom
		// are cut off.
		g.clipRect(0, headerHeight, screenWidth, screenHeight - headerHeight);

		/* render the items in the menu */
		int level = 0;
		int indent = 0;

		// a String and its array of chars to help iterate character by character through menu item text
		String item;
		int endEntry = 0;

		int rowNumber = 0; //the current row number for rendered text
		int lineFlag = 0;
		
		//判断是否有菜单项
		if (items == null || items.size() == 0) {
			String noContent = "没有内容!";
			String waitingMessage = "";
			if(noNewMailFlag == 1) {
				waitingMessage = "您没有新邮件，发";
				String waitingMessage2 = "邮件请点击操作";
				g.drawString(waitingMessage, (screenWidth - itemFont.stringWidth(waitingMessage))/2, //x
					(screenHeight - headerHeight)/2, //y
					Graphics.TOP | Graphics.LEFT);
				g.drawString(waitingMessage2, (screenWidth - itemFont.stringWidth(waitingMessage2))/2, //x
					(screenHeight - headerHeight)/2 + lineHeight, //y
					Graphics.TOP | Graphics.LEFT);
			}
			else {
				g.drawString(noContent, (screenWidth - itemFont.stringWidth(noContent))/2, //x
					(screenHeight - headerHeight)/2, //y
					Graphics.TOP | Graphics.LEFT);
			}
		}
		else {
			//有内容就绘制列表
			int totalItems = items.size(); //total number of menu items we are to render
			// The bound is inclusive, so one item beyond the visible row count is drawn and left
			// for the clip to trim.
			for(int i=topIndex; i <= topIndex + visibleLineCount && i < totalItems; i++) {          
				level = ((Integer)levels.elementAt(i)).intValue();
				// depending on level, set indent of menu item
				if (level >= 3) {
					indent = 13;
				} else if (level > 0) {
					indent = 12;
				} else {
					indent = 0;    
				}

				item = (String)items.elementAt(i);
        
				// 如果是第一级就在每一项前加上顺序号
				if (level == 0) {
          // Top-level items are numbered from 1, matching the number keys, which select index 0 to
          // 9.
          item = (i+1) + " " + item;
				}
        
				txtlen = itemFont.stringWidth(item);
				// 计算出字符串要占的行数
				int _lines = (txtlen % (screenWidth - indent + 1 - scrollbarWidth) == 0) ? 
        txtlen / (screenWidth - indent + 1 - scrollbarWidth) : 
          txtlen / (screenWidth - indent + 1 - scrollbarWidth) + 1;
        //当为选中项的时候填充为深蓝色
				if (i == selectedIndex) {
					g.setColor(30, 57, 108);
					// The highlight covers every wrapped row of the item and stops short of the
					// scrollbar column.
					g.fillRect(0, headerHeight + rowNumber * lineHeight, 
            screenWidth - scrollbarWidth, lineHeight * _lines);
					g.setColor(255, 255, 255);
				} else {
					g.setColor(0, 0, 0);
				}

				// draw the level indicator if appropriate
				if (level > 0) {
					// 设置剪切区域,防止图片超出限定区域
					g.setClip(0, headerHeight + rowNumber * lineHeight, indent, 14);
					if (level >= 3) {
						g.drawImage(
							iconImage, 
							-24 - (1 * indent * (level - 3)), 
							headerHeight + (rowNumber * lineHeight), 
							Graphics.TOP | Graphics.LEFT
							);
					} else {
						g.drawImage(
							iconImage, 
							0 - (1 * indent * (level - 1)), 
              headerHeight + (rowNumber * lineHeight), 
							Graphics.TOP|Graphics.LEFT
							);
					}
					// Restores the list-area clip so that the text is not cut to the icon slice.
					g.setClip(0, headerHeight, screenWidth, listHeight);
				}
        
				lineFlag = 1;
        
				x = indent;
        
				char[] chars = item.toCharArray();     
				int length = chars.length;
        
				// lineFlag 1 marks the start of a row, where x resets to indent; otherwise x
				// advances by the previous character's width. A character that would cross into
				// the scrollbar column moves drawing to the next row.
				for (int m=0; m < length; m++) {         
					if (lineFlag == 1) {
						x = indent;  
					}
					else {
						x += itemFont.charWidth(chars[m - 1]); 
					}
          
					// x 为要打印字符的起始位置, 当超过宽度范围时换行
					if ((x + itemFont.charWidth(chars[m])) > 
						(screenWidth - scrollbarWidth)) {

						lineFlag = 1;
						rowNumber++;
						m--;
            
						//显示不下时
						//由于循环体中存在自加，如果不自减m,会漏掉一个字符
						if ( (endEntry) + _lines <= listHeight/lineHeight) {
							endEntry++;            
							if (scrolledUp || scrolledDown) visibleLineCount--;
						}        

					} else {
						lineFlag = 0;
						g.drawChar(chars[m], x, 
							headerHeight + rowNumber * lineHeight, 
							Graphics.TOP|Graphics.LEFT);
          }
        }                
        //滚动条的颜色，填充灰色
        g.setColor(233, 236, 238);
        g.fillRect(screenWidth - scrollbarWidth, headerHeight, 
            scrollbarWidth, scrollbarTrackHeight);
        if(items.size() > 1){
          g.setColor(86, 137, 191);
          // For example, a 160-pixel track with 6 items gives a 26-pixel thumb; on the last item
          // it becomes 160-5*26 = 30 pixels so that it reaches the bottom.
          int thumbHeight = scrollbarTrackHeight / items.size(); 
          //修正滚动条的长度到下端，即最后一个项位于最底端
          if(selectedIndex == items.size() - 1){
            thumbHeight = scrollbarTrackHeight - 
              selectedIndex * (thumbHeight);
          }
          g.fillRect(screenWidth - scrollbarWidth, headerHeight + selectedIndex 
              * (scrollbarTrackHeight / items.size()), 
              scrollbarWidth, thumbHeight);
        }
        //绘制灰色边线
        g.setColor(128, 128, 128);
        g.drawRect(screenWidth - scrollbarWidth, headerHeight, 
            scrollbarWidth, scrollbarTrackHeight);
        // Moves the next item below the last row this item used.
        rowNumber++;
      }
      //重新设置滚动标志
		  item = null;
		  // The scroll flags last for one repaint and are cleared only when items were drawn.
		  scrolledUp = false;
      scrolledDown = false;
		}
	}
  
	protected void keyPressed(int keyCode) {
		// Handling arrows and numbers      
		// flag that is set to true if we take care of the keypress
		boolean keyPressedHandled = false;
			// Keys 1 to 9 select indexes 0 to 8, and key 0 selects index 9.
			switch (keyCode)
			{

			case Canvas.KEY_NUM1:
				keyPressedHandled = true;
        selectItem(0);
				break;

			case Canvas.KEY_NUM2:
				keyPressedHandled = true;
        selectItem(1);
				break;

			case Canvas.KEY_NUM3:
				keyPressedHandled = true;
        selectItem(2);
				break;

			case Canvas.KEY_NUM4:
				keyPressedHandled = true;
        selectItem(3);
				break;

			case Canvas.KEY_NUM5:
				keyPressedHandled = true;
        selectItem(4);
				break;

			case Canvas.KEY_NUM6:
				keyPressedHandled = true;
        selectItem(5);
				break;

			case Canvas.KEY_NUM7:
				keyPressedHandled = true;
        selectItem(6);
				break;

			case Canvas.KEY_NUM8:
				keyPressedHandled = true;
        selectItem(7);
				break;              

			case Canvas.KEY_NUM9:
				keyPressedHandled = true;
        selectItem(8);
				break;

			case Canvas.KEY_NUM0:
				keyPressedHandled = true;
        selectItem(9);
				break;
			}
		if (!keyPressedHandled) {
      // Game actions are checked only for keys that are not digits, so a digit never also scrolls.
      switch (getGameAction(keyCode)) {
      case Canvas.UP:
        scrollUp();
        break;
      case Canvas.DOWN:
        scrollDown();
        break;
      }
		}

	}
  
  //选定条目的函数
  private void selectItem(int num) {
    if (num < items.size()) {
        selectedIndex = num;
        // A jump also puts the chosen item at the top of the list; an index past the end is
        // ignored.
        topIndex  = selectedIndex;
        this.repaint();
    }
  }
  
  //向上滚动的函数
  public void scrollUp() {
    scrolledUp = true;
    if (selectedIndex > 0) {
      selectedIndex--;
      if (selectedIndex < topIndex) {
        // scroll up by the number of lines of the item
        int stringWidth = 
          itemFont.stringWidth((String)items.elementAt(selectedIndex));
        //计算该项的行数
        int _lines = 
        (stringWidth % (screenWidth - scrollbarWidth) == 0) ? 
          stringWidth / (screenWidth - scrollbarWidth) : 
          stringWidth / (screenWidth - scrollbarWidth) + 1;
        // The step back is the item's wrapped row count without indent or prefix: on a 176-pixel
        // screen, 172 pixels per row, so a 200-pixel item moves topIndex from 5 to 3.
        topIndex -= _lines;	
        topIndex= ((topIndex<0)?0:topIndex);
      }
      // Restores the full row count that paint may have reduced during the previous scroll.
      visibleLineCount = listHeight/lineHeight;
      // Only the list area is repainted; the header stays as drawn.
      this.repaint(0,headerHeight, screenWidth, screenHeight - headerHeight);
     }
  }
  
  //向下滚动的函数
  public void scrollDown() {
    scrolledDown = true;
    if (selectedIndex < items.size() - 1) {
      selectedIndex++;
      if (selectedIndex >= topIndex + visibleLineCount) {
        // scroll down by the number of lines of the item
        int stringWidth = 
          itemFont.stringWidth((String)items.elementAt(selectedIndex));
        //计算该项的行数
        int _lines = 
          (stringWidth % (screenWidth - scrollbarWidth) == 0) ? 
            stringWidth / (screenWidth - scrollbarWidth) : 
            stringWidth / (screenWidth - scrollbarWidth) + 1;
        topIndex += _lines;		
        // topIndex never passes the selection, so the selected item stays visible.
        topIndex= ((topIndex > selectedIndex) ? selectedIndex : topIndex);
      }
      visibleLineCount = listHeight/lineHeight;
      this.repaint(0,headerHeight, screenWidth, screenHeight - headerHeight);
     }
  }

	// add an item to the menu
	public void addItem(String item, int level, String id) {
		// The three vectors share an index, so each add must touch all three.
		items.addElement(item);
		levels.addElement(new Integer(level));
		ids.addElement(id);
	}

	// remove an item from the menu
	public void removeItem(int index) {
		// make sure index is in bounds
		if(index >= 0 && index < items.size()){
			// Removing an item above the selection, or the selected last item, moves the selection
			// back one, so it stays on its item or on the new last one. It never goes below 0.
			if (index < selectedIndex || (selectedIndex == items.size() - 1 && selectedIndex > 0)) {
				selectedIndex--;
			}
			// Removing at the same index in each vector keeps the text, level and id aligned.
			items.removeElementAt(index);
			levels.removeElementAt(index);
			ids.removeElementAt(index);
		}
	}

	public boolean containsId(String id){
		// Vector.contains compares with equals, so a different String object with the same text
		// matches.
		return ids.contains(id);
	}

	public void removeItemById(String id) {
		// With duplicate ids, only the first match is removed.
		int i = ids.indexOf(id);
		if (i != -1) {
			this.removeItem(i);
		}
	}

	public int getItemCount(){
		return items.size();
	}
	// return the index of the selected menu item
	public int getSelectedIndex() {
		// -1 tells callers the list is empty, because selectedIndex stays 0 in that case.
		if (items.size() == 0) {
			return -1;
		} else {
			return selectedIndex;
		}
	}


	public String getSelectedId() {
		// Requires a non-empty list; with no items, elementAt throws
		// ArrayIndexOutOfBoundsException.
		return (String)ids.elementAt(selectedIndex);
	}

	public void setSelectedIndex(int num) {
		// Clamps into range: 10 with 4 items gives 3, and a negative value or an empty list gives
		// 0. topIndex is not changed and nothing is repainted.
		if (num >= items.size()) {
			selectedIndex = (items.size() > 0) ? items.size() - 1 : 0;
		} else if (num < 0) {
			selectedIndex = 0;
		} else {
			selectedIndex = num;
		}
		return;
	}

	public void refresh(){
	  // Repaints the list area only, so a new title set with setMenuTitle appears after a full
	  // repaint.
	  this.repaint(0,headerHeight, screenWidth, screenHeight - headerHeight);
	}

	// set the title of the menu
	public void setMenuTitle(String title) {
		this.title = title;
	}

	public void showNoNewMail() {
		// Nothing here resets the flag, not even clear.
		noNewMailFlag = 1;
	}

	public void clear() {
		items = null;
		levels  = null;
		ids = null;
		
		// New empty vectors replace the old ones, and the selection and top row return to the
		// start.
		items = new Vector();
		levels  = new Vector();
		ids = new Vector();
		selectedIndex = 0;
		topIndex = 0;
	}
}
