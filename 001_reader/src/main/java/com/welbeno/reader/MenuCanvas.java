package com.welbeno.reader;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuCanvas extends Canvas implements CommandListener, Runnable {

	EnglishMIDlet midlet = null;
	Command okCommand = null, backCommand = null;
	Display display = null;
	Font font = null;
	
	int width = 0, height = 0;
	int cellPitchX = 0, cellPitchY = 0, frameWidth = 0, cellWidth = 16, cellHeight = 0;
	int startX = 0, startY = 0, itemX = 0, itemY = 0, gapX = 0, gapY = 0;
	int fontHeight = 0, cursorFrame = 5;
	int selectedIndex = 0;
	String text = "";
	
	public boolean hasUnread = false;
	
	public boolean running = false, blinking = false, ready = false;
	public boolean visible = true;
	
	public Image menuImage = null;

	private String[] menuItems = {"游戏全景", "随身行囊", "我的好友", "高手排行", "漫聊论坛", "短文邮局", "游戏帮助", "退出游戏"};
	
	public MenuCanvas(EnglishMIDlet midlet) {
		this.midlet = midlet;
		display = Display.getDisplay(midlet);
		width = getWidth();
		height = getHeight();
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		fontHeight = font.getHeight();
		
		menuImage = EnglishMIDlet.loadImage("/menu.png");
		// The sheet holds five frames across and two rows down. Frame k of a row is shown by
		// shifting the image left by k * frameWidth (plus 4) under a one-cell clip.
		frameWidth = menuImage.getWidth() / 5;
		cellHeight = menuImage.getHeight() / 2;
		cellPitchX = cellWidth + 2;
		cellPitchY = cellHeight + 2;
		// Five horizontal gaps share the space left beside four columns, one before each column
		// and one after the last. For example, width 176 and pitch 18 give (176 - 72) / 5 = 20,
		// with the remainder dropped.
		gapX = (width - 4 * cellPitchX) / 5;
		gapY = (height - fontHeight - 2 * cellPitchY) / 3;
		startX = gapX;
		startY = gapY + fontHeight;
		itemX = startX + 1;
		itemY = startY + 1;
		
		okCommand = new Command("确定", Command.HELP, 1);
		backCommand = new Command("返回", Command.CANCEL, 1);
		addCommand(backCommand);
		addCommand(okCommand);
		this.setCommandListener(this);		
	}			
	
	public void paint(Graphics g) {
		g.setColor(0, 0, 0);
        g.fillRect(0, 0, width, height);
    	
    	g.setColor(255, 255, 255);
		g.setFont(font);
		g.drawString(menuItems[selectedIndex], (width - font.stringWidth(menuItems[selectedIndex])) / 2, itemY - fontHeight - 7, Graphics.TOP | Graphics.LEFT);
		
		g.setClip(itemX, itemY, cellWidth, cellHeight);
		g.drawImage(menuImage, itemX - 4, itemY, Graphics.TOP | Graphics.LEFT);
		g.setClip(itemX + cellPitchX + gapX, itemY, cellWidth, cellHeight);
		g.drawImage(menuImage, itemX + cellPitchX + gapX - 4 - frameWidth, itemY, Graphics.TOP | Graphics.LEFT);
		g.setClip(itemX + 2 * cellPitchX + 2 * gapX, itemY, cellWidth, cellHeight);
		g.drawImage(menuImage, itemX + 2 * cellPitchX + 2 * gapX - 4 - 2 * frameWidth, itemY, Graphics.TOP | Graphics.LEFT);
		g.setClip(itemX + 3 * cellPitchX + 3 * gapX, itemY, cellWidth, cellHeight);
		g.drawImage(menuImage, itemX + 3 * cellPitchX + 3 * gapX - 4 - 3 * frameWidth, itemY, Graphics.TOP | Graphics.LEFT);

		g.setClip(itemX, itemY + cellPitchY + gapY, cellWidth, cellHeight);
		// The second row is drawn cellHeight higher than its clip, so the clip shows the lower
		// half of the sheet.
		g.drawImage(menuImage, itemX - 4, itemY + 2 + gapY, Graphics.TOP | Graphics.LEFT);
		g.setClip(itemX + cellPitchX + gapX, itemY + cellPitchY + gapY, cellWidth, cellHeight);
		if(cursorFrame == 5)
			g.drawImage(menuImage, itemX + cellPitchX + gapX - 4 - frameWidth, itemY + 2 + gapY, Graphics.TOP | Graphics.LEFT);
		else	// alternate frame while unread notices exist
			g.drawImage(menuImage, itemX + cellPitchX + gapX - 4 - 4 * frameWidth, itemY + 2 + gapY, Graphics.TOP | Graphics.LEFT);
		g.setClip(itemX + 2 * cellPitchX + 2 * gapX, itemY + cellPitchY + gapY, cellWidth, cellHeight);
		g.drawImage(menuImage, itemX + 2 * cellPitchX + 2 * gapX - 4 - 2 * frameWidth, itemY + 2 + gapY, Graphics.TOP | Graphics.LEFT);
		g.setClip(itemX + 3 * cellPitchX + 3 * gapX, itemY + cellPitchY + gapY, cellWidth, cellHeight);
		g.drawImage(menuImage, itemX + 3 * cellPitchX + 3 * gapX - 4 - 3 * frameWidth, itemY + 2 + gapY, Graphics.TOP | Graphics.LEFT);

    	g.setColor(255, 255, 255);		
    	// Index % 4 gives the column and index / 4 gives the row, matching the 4 x 2 grid drawn
    	// above.
    	g.setClip(startX + selectedIndex % 4 * cellPitchX + gapX * (selectedIndex % 4), startY + cellPitchY * (selectedIndex / 4) + gapY * (selectedIndex / 4), cellPitchX + 1, cellPitchY + 1);
    	g.drawRect(startX + selectedIndex % 4 * cellPitchX + gapX * (selectedIndex % 4), startY + cellPitchY * (selectedIndex / 4)+ gapY * (selectedIndex / 4), cellPitchX, cellPitchY);
	}

	protected void keyPressed(int keyCode){
		boolean updateView = false;
		
		switch (keyCode) {
		case Canvas.KEY_NUM1:
			selectedIndex = 0;
			updateView = true;
			performAction();
			break;
		case Canvas.KEY_NUM2:
			selectedIndex = 1;
			updateView = true;
			performAction();
			break;
		case Canvas.KEY_NUM3:
			selectedIndex = 2;
			updateView = true;
			performAction();
			break;
		case Canvas.KEY_NUM4:
			selectedIndex = 3;
			updateView = true;
			performAction();
			break;
		case Canvas.KEY_NUM5:
			selectedIndex = 4;
			updateView = true;
			performAction();
			break;
		case Canvas.KEY_NUM6:
			selectedIndex = 5;
			updateView = true;
			performAction();
			break;
		// Keys 7 and 8 leave updateView false, so the game action mapped to the same key code is
		// still looked up below.
		case Canvas.KEY_NUM7:
			selectedIndex = 6;
			performAction();
			break;
		case Canvas.KEY_NUM8:
			selectedIndex = 7;
			performAction();
			break;
		}
		if(!updateView) {
			int gameAction = getGameAction(keyCode);
				
			// Moving down from the bottom row goes to the top of the next column, so 5 becomes 2,
			// and 7 wraps to 0.
			if (gameAction == Canvas.DOWN) {
				updateView = true;
				if(selectedIndex < 4)
					selectedIndex += 4;
				else if(selectedIndex == 7)
					selectedIndex = 0;
				else
					selectedIndex -= 3;
			}				
			else if (gameAction == Canvas.UP) {
				updateView = true;
				// Moving up from the top row goes to the bottom of the previous column, so 1
				// becomes 4, and 0 wraps to 7.
				if(selectedIndex > 3)
					selectedIndex -= 4;
				else if(selectedIndex == 0)
					selectedIndex = 7;
				else
					selectedIndex += 3;
				
			}
			else if (gameAction == Canvas.RIGHT) {
				updateView = true;
				if(selectedIndex < 7)
					selectedIndex++;
				else
					selectedIndex = 0;
			}
			else if (gameAction == Canvas.LEFT) {
				updateView = true;
				if(selectedIndex > 0)
					selectedIndex--;
				else
					selectedIndex = 7;
			}
			else if (gameAction == Canvas.FIRE) {
				performAction();
			}
		}
		
		if (updateView && selectedIndex <= 7)
			repaint();
	}
	
	void performAction() {
		switch(selectedIndex) {
		case 0:	// 游戏全景
			midlet.subMenu = new MenuScreen2(midlet, "游戏全景", 22);
			break;
		case 1:	// 随身行囊
			midlet.browseScreen = new MenuScreen2(midlet, "随身行囊", 98);
			display.setCurrent(midlet.browseScreen);
			break;
		case 2:	// 我的好友
			midlet.subMenu = new MenuScreen2(midlet, "我的好友", 16);
			display.setCurrent(midlet.subMenu);
			break;
		case 3:	// 高手排行
			midlet.detailScreen = new DetailScreen(midlet, "高手排行", 14);
			break;
		case 4:	// 漫聊论坛
			midlet.browseScreen = new MenuScreen2(midlet, "漫聊论坛", 12);
			display.setCurrent(midlet.browseScreen);
			break;
		case 5:	// 收件箱
			midlet.mailScreen = new MenuScreen2(midlet, "收件箱", 1);
			midlet.mailScreen.setNoNewMessages();
			// When the store is at its 10-notice cap, a full-mailbox message is shown in place of
			// the inbox.
			if(midlet.notices.size() >= 10) {
				MenuScreen m = new MenuScreen(midlet, "wap.portal.example");
				m.setState(-2);
				m.setPreviousScreen(midlet.mailScreen);
				m.setSelection(1);
				m.addText("邮件箱已满,请删除部分邮件!");
				display.setCurrent(m);
				m = null;
				break;
			}
			display.setCurrent(midlet.mailScreen);
			break;
		case 6:	// 游戏帮助
			midlet.detailScreen = new DetailScreen(midlet, "游戏帮助", 99);
			display.setCurrent(midlet.detailScreen);
			break;
		case 7:	// 退出游戏
			midlet.destroyApp(false);
			break;
		}
	}

	public void commandAction(Command c, Displayable d) {
		if(c == okCommand)
			performAction();
		else if(c == backCommand) {
			display.setCurrent(midlet.taskScreen);
		}
	}

	public void startPolling() {
		running = true;
		(new Thread(this)).start();
	}

	public void run() {
		boolean newMessage = true;
		while(running) {
			if(!newMessage)
				return;	// 走人!
			// This is cleared before every poll and recomputed from the whole store.
			hasUnread = false;
			StringBuffer sb = new StringBuffer();
			StringBuffer sb2 = new StringBuffer();
			String check = "";
			// The notice store is capped at 10, so the request asks only for the free slots. The
			// inbox reports full at the same count.
			int rows = 10 - midlet.notices.size();
			if(rows > 0) {
				// The server is polled only while one of these two screens is current. Otherwise
				// the loop just sleeps.
				if(display.getCurrent() == midlet.menu || display.getCurrent() == midlet.taskScreen) {
					sb.append(midlet.serverUrl);
					sb.append("/MoNotListServlet");
					sb2.append("[$FUNP_ID]");
					sb2.append(midlet.userName);
					sb2.append("[$ROWS]");
					sb2.append(rows);
					
					check = midlet.postRequest(sb.toString(), sb2.toString());
					
					sb = null;
					sb2 = null;
					
					if(!check.equals("-20001")) {
						int pos = check.indexOf("[$RET]");
						// RET is read as the single character right after the six-character
						// "[$RET]" tag.
						int ret = Integer.parseInt(check.substring(pos + 6, pos + 7));
						
						if(ret == 0) {
					    	//-------- Message -------
					    	pos = check.indexOf("[$TYPE]");
					    	Vector messageResult = midlet.parseRecords(check.substring(pos));
					
					    	check = "";
					
					    	int amount = messageResult.size();
					    	if(amount > 0) {
					    		PlayerInfo info = null;
					    		Integer hash = null;
					    		
					    		for(int i = 0; i < amount; i++) {
					    			info = (PlayerInfo)messageResult.elementAt(i);
					    			int id = midlet.saveNotice(info);	// store the notice, returns its key
					    			hash = new Integer(id);
					    			midlet.notices.put(hash, info);
					    		}
					    	}
						}
					}
				}
			}
			
			// 看看有没有未读信件
	    	Enumeration notices = midlet.notices.keys();
	    	Integer id = null;
	    	PlayerInfo info = null;
	    	while(notices.hasMoreElements()) {
	    		id = (Integer)notices.nextElement();
	    		info = (PlayerInfo)midlet.notices.get(id);
				// An item08 of "0" or an empty item08 marks a notice as unread. One match is
				// enough.
				if(info.getItem08().equals("0") || info.getItem08().equals("")) {
					hasUnread = true;
					break;
				}
	    	}
	    	notices = null;
	    	info = null;
			if(hasUnread) {
				startBlink();
			}
			try {
				// The poll repeats every 20 seconds for as long as running stays true.
				Thread.sleep(20 * 1000);
			} catch(InterruptedException ie) {}
		}
	}
	
	public void startBlink() {
		// A blinker is started only if none is currently running.
		if(!blinking) {
			Thread t = new Thread(new CursorBlinker());
			t.start();
			t = null;
		}
	}	
	
	private class CursorBlinker implements Runnable {

		public CursorBlinker() {
		}

		public void run() {
			blinking = true;
			while(midlet.loggedIn && hasUnread) {
				try {
					Thread.sleep(1000);
				} catch(InterruptedException ie) {
				}
				// The frame is toggled only while menu is current. The loop still sleeps
				// and re-checks otherwise.
				if(display.getCurrent() != midlet.menu)
					continue;
				if(hasUnread) {
					if(cursorFrame == 5)
						cursorFrame = 10;
					else
						cursorFrame = 5;
				}
				else
					cursorFrame = 5;
				// This repaints only the second column, from its top cell down to the bottom of
				// the screen.
				repaint(itemX + cellPitchX + gapX + 1, itemY + 1, cellPitchX, height);
			}
			// The normal frame is restored once unread notices are gone or the app stops.
			cursorFrame = 5;
			blinking = false;
		}
	}	
}
