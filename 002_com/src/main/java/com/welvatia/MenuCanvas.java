/*
 * Shows the main menu as a 3-by-2 grid of icons cut from one sprite sheet, moves a highlight with
 * the keys, opens the chosen section and handles login. The constructor lays out the grid and then
 * calls doLogin. doLogin clears the session fields on the midlet and posts the stored account and
 * password. On success it copies the first returned record into the midlet and starts run on a new
 * thread. run polls for new mail every 50 seconds into midlet.noticeTable, keeping the request
 * within 10 stored entries, and starts a BlinkTask while anything is unread; BlinkTask flips
 * blinkState so paint alternates the mailbox icon.
 */
package com.welvatia;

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

	NbaMIDlet midlet = null;

	Command okCommand = null;

	Command exitCommand = null;

	Display display = null;

	Font font = null;

	int width = 0;

	int height = 0;

	int slotWidth = 0;

	int slotHeight = 0;

	int iconWidth = 0;

	int iconHeight = 0;

	int startX = 0;

	int startY = 0;

	int originX = 0;

	int originY = 0;

	int gapX = 0;

	int gapY = 0;

	int fontHeight = 0;

	/**
	 * A value of 3 draws the normal mailbox icon; BlinkTask swaps between 3 and 10, and paint
	 * treats any value other than 3 as the alternate frame.
	 */
	int blinkState = 3;

	/**
	 * Index 0..5 into menuItems and the grid: column is selected % 3 and row is selected / 3, so 4
	 * is the middle icon of the bottom row.
	 */
	int selected = 0;

	public boolean hasUnread = false;

	/**
	 * Loop condition for run; doLogin clears it first, so a polling thread from an earlier login
	 * ends after its current sleep, and sets it again only on success.
	 */
	public boolean threadRunning = false;

	public boolean blinking = false;

	public Image menuIcon = null;

	private String menuItems[] = { "NBA新闻", "NBA赛程", "在线评球", "短文邮局", "NBA直播间", "更多" };

	public MenuCanvas(NbaMIDlet midlet) {
		this.midlet = midlet;
		display = Display.getDisplay(this.midlet);
		width = getWidth();
		height = getHeight();

		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
				Font.SIZE_SMALL);
		fontHeight = font.getHeight();

		menuIcon = NbaMIDlet.loadImage("/menu.png");
		// menu.png is read as 4 columns by 2 rows: row 0 columns 0-2 are items 0-2, row 1 columns
		// 0-2 are items 3-5, row 1 column 3 is the alternate mailbox frame.
		iconWidth = menuIcon.getWidth() / 4;
		iconHeight = menuIcon.getHeight() / 2;
		slotWidth = iconWidth + 2;
		slotHeight = iconHeight + 2;
		// Four horizontal gaps surround three slots, and three vertical gaps surround the caption
		// and two slot rows; a 176-pixel width with 40-pixel icons gives slotWidth 42 and gapX
		// (176 - 126) / 4 = 12.
		gapX = (width - slotWidth * 3) / 4;
		gapY = (height - fontHeight - slotHeight * 2) / 3;
		startX = gapX;
		startY = gapY + fontHeight;
		// startX/startY is the slot corner used by the highlight rectangle; the icon itself sits
		// one pixel inside it.
		originX = startX + 1;
		originY = startY + 1;

		okCommand = new Command("确定", Command.OK, 1);
		exitCommand = new Command("退出", Command.EXIT, 0);
		this.addCommand(exitCommand);

		this.addCommand(okCommand);
		this.setCommandListener(this);
		// Session state is reset and login is attempted before midlet.loadingScreen.start runs.
		doLogin();

		this.midlet.loadingScreen.start();

	}

	public void paint(Graphics g) {

		g.setColor(0, 175, 239);
		g.fillRect(0, 0, width, height);

		g.setColor(0, 0, 0);

		// 显示标题：
		g.setFont(font);
		g.drawString(menuItems[selected], (width - font
				.stringWidth(menuItems[selected]))
				/ 2, originY - fontHeight - 7,
				Graphics.LEFT | Graphics.TOP);

		// 第一行：
		g.setClip(originX, originY, iconWidth, iconHeight);
		// Each icon is drawn by clipping to its slot and placing the whole sheet so the wanted
		// frame falls in the clip; here the sheet starts at the clip, showing column 0.
		g.drawImage(menuIcon, originX, originY, Graphics.LEFT | Graphics.TOP);

		g.setClip(originX + slotWidth + gapX, originY, iconWidth, iconHeight);
		// The sheet lands one iconWidth left of the clip (slotWidth is iconWidth + 2), so column 1
		// shows; the third icon shifts twice as far to show column 2.
		g.drawImage(menuIcon, originX + 2 + gapX, originY, Graphics.LEFT
				| Graphics.TOP);

		g.setClip(originX + slotWidth * 2 + gapX * 2, originY, iconWidth,
				iconHeight);
		g.drawImage(menuIcon, originX + 4 + gapX * 2, originY,
				Graphics.LEFT | Graphics.TOP);

		// 第二行：
		g.setClip(originX, originY + slotHeight + gapY, iconWidth, iconHeight);
		// The y offset 2 + gapY puts sheet row 1 into each second-row clip; when blinkState is not
		// 3 the sheet moves three icon widths left so column 3 shows instead.
		if (blinkState == 3) {
			g.drawImage(menuIcon, originX, originY + 2 + gapY, Graphics.LEFT
					| Graphics.TOP);
		} else {
			g.drawImage(menuIcon, originX - iconWidth * 3,
					originY + 2 + gapY, Graphics.LEFT | Graphics.TOP);
		}

		g.setClip(originX + slotWidth + gapX, originY + slotHeight + gapY,
				iconWidth, iconHeight);
		g.drawImage(menuIcon, originX + 2 + gapX,
				originY + 2 + gapY, Graphics.LEFT | Graphics.TOP);

		g.setClip(originX + slotWidth * 2 + gapX * 2, originY + slotHeight
				+ gapY, iconWidth, iconHeight);
		g.drawImage(menuIcon, originX + 4 + gapX * 2, originY + 2
				+ gapY, Graphics.LEFT | Graphics.TOP);

		// 绘制当前选择的节目
		g.setColor(0, 0, 0);

		// The clip is one pixel larger than the slot because drawRect covers width + 1 by height +
		// 1 pixels.
		g.setClip(startX + (selected % 3) * slotWidth + gapX * (selected % 3),
				startY + slotHeight * (selected / 3) + gapY * (selected / 3),
				slotWidth + 1, slotHeight + 1);

		g.drawRect(startX + (selected % 3) * slotWidth + gapX * (selected % 3),
				startY + slotHeight * (selected / 3) + gapY * (selected / 3),
				slotWidth, slotHeight);

	}

	protected void keyPressed(int key) {

		int handled = 0;

		// Digit keys 1-6 select the matching item and open it at once; any other key falls through
		// to game-action navigation.
		switch (key) {

		case Canvas.KEY_NUM1: // 1

			selected = 0;

			handled = 1;
			openSelected();

			break;

		case Canvas.KEY_NUM2: // 2

			selected = 1;

			handled = 1;
			openSelected();

			break;

		case Canvas.KEY_NUM3: // 3

			selected = 2;

			handled = 1;
			openSelected();

			break;

		case Canvas.KEY_NUM4: // 4

			selected = 3;

			handled = 1;
			openSelected();

			break;

		case Canvas.KEY_NUM5: // 5

			selected = 4;

			handled = 1;
			openSelected();

			break;

		case Canvas.KEY_NUM6: // 6

			selected = 5;

			handled = 1;
			openSelected();

			break;
		}

		if (handled == 0) {

			int gameKey = getGameAction(key);

			if (gameKey == Canvas.DOWN) {

				handled = 1;

				// From the bottom row DOWN moves to the top of the next column (3 to 1, 4 to 2),
				// and 5 wraps to 0.
				if (selected < 3) {

					selected += 3;

				} else if (selected == 5) {

					selected = 0;

				} else {

					selected -= 2;

				}

			} else if (gameKey == Canvas.UP) {

				handled = 1;

				// UP mirrors DOWN: 1 goes to 3, 2 goes to 4, and 0 wraps to 5.
				if (selected > 2) {

					selected -= 3;

				} else if (selected == 0) {

					selected = 5;

				} else {

					selected += 2;

				}

			} else if (gameKey == Canvas.RIGHT) {

				handled = 1;

				if (selected < 5) {

					selected++;

				} else {

					selected = 0;

				}

			} else if (gameKey == Canvas.LEFT) {

				handled = 1;

				if (selected > 0) {

					selected--;

				} else {

					selected = 5;

				}

			} else if (gameKey == Canvas.FIRE) {

				// FIRE leaves handled at 0, so no repaint follows.
				openSelected();

			}

		}

		if ((handled != 0) && (selected < 6)) {

			repaint();

		}

	}

	void openSelected() {
		// One not-logged-in alert is prepared up front for the cases that need a login; cases 3
		// and 5 skip the check.
		AlertScreen as = null;
		if(!midlet.loggedIn) {
			// 未登录时的提示
			as = new AlertScreen(midlet, "wap.xinghe.example");
			as.setTimeout(-2);
			as.setPreviousScreen(this);
			as.setDirection(-1);
			as.appendText("您尚未成功登录!");
		}
		switch (selected) {

		case 0:						//NBA新闻
			if(midlet.loggedIn) {
				midlet.noticeList = new ForumScreen(midlet,"NBA新闻", 7);
			} else {
				display.setCurrent(as);
				as = null;
			}
			
			break;
			
		case 1:							//NBA赛程
			if(midlet.loggedIn) {
				midlet.contentScreen = new ContentScreen(midlet, "NBA赛程", 13);
			} else {
				display.setCurrent(as);
				as = null;
			}
			break;

		case 2:							//在线评球
			if(midlet.loggedIn) {

				midlet.noticeList = new ForumScreen(midlet, "在线评球",14);

			} else {
				display.setCurrent(as);
				as = null;
				
			}

			break;

		case 3:						//短文邮局,不需要登录
			midlet.noticeList = new ForumScreen(midlet, "收件箱", 1);
			midlet.noticeList.showNoNewMail();
			// At 10 stored items a warning is shown that returns to the mail list; 10 is the same
			// limit run uses to size its fetch.
			if(midlet.noticeTable.size() >= 10) {
				as = new AlertScreen(midlet, "wap.xinghe.example");
				as.setTimeout(-2);
				as.setPreviousScreen(midlet.noticeList);
				as.setDirection(1);

				as.appendText("邮件箱已满,请删除部分邮件!");

				display.setCurrent(as);

				as = null;
			} else {
				display.setCurrent(midlet.noticeList);
			}

			break;

		case 4:								//NBA直播间
			if(midlet.loggedIn) {
				midlet.contentScreen = new ContentScreen(midlet, "NBA直播间", 9);
			} else {
				display.setCurrent(as);
				as = null;
				
			}

			break;

		case 5:							//更多
			midlet.moreList = new ForumScreen(midlet, "更多", 99);
			display.setCurrent(midlet.moreList);
			break;

		}

	}

	public void commandAction(Command c, Displayable d) {

		if (c == okCommand) {

			openSelected();

		} else if (c == exitCommand) {

			// A logged-in exit goes through a ContentScreen with code 20; without a login the
			// MIDlet is destroyed directly.
			if(midlet.loggedIn) {
				midlet.contentScreen = new ContentScreen(midlet, "退出", 20);
			} else {
				midlet.destroyApp(false);
			}

		}

	}
	
	public void doLogin() {
		// Runs on the caller's thread and blocks on the request; every session field is cleared
		// first so a failed attempt keeps nothing from an earlier login.
		midlet.splash = null;

		threadRunning = false;
		midlet.noticeList = null;
		midlet.detailList = null;
		midlet.contentScreen = null;
		midlet.actionForm = null;

		midlet.nickname = "";
		
		midlet.gender = "";
		midlet.sessionKey = "";
		midlet.socialStatus = "";
		
		midlet.statusText = "";
		midlet.city = "";
		midlet.dataCache = "";
		midlet.pendingUpload = "";
		midlet.sessionId = "";
		midlet.loggedIn = false;
		midlet.ready = false;
		if (midlet.account.length() != 0 && midlet.password.length() != 0) {
			StringBuffer postData = new StringBuffer();

			StringBuffer checkURL = new StringBuffer();
			checkURL.append(midlet.serverUrl);
			checkURL.append("/MoNbaLoginServlet");
			postData.append("[$FUNP_ID]");
			postData.append(midlet.account);
			postData.append("[$FUNP_PWD]");
			postData.append(midlet.password);

			String result = midlet.postRequest(checkURL.toString(), postData.toString());

			checkURL = null;
			postData = null;

			if (result.equals("-20001")) {// 网络不可用
				AlertScreen as = new AlertScreen(midlet, "wap.xinghe.example");
				as.setTimeout(-2);
				as.setDirection(-1);
				as.setPreviousScreen(this);
				as.setDirection(-1);

				as.appendText("登录失败:网络不可用!");

				display.setCurrent(as);
				as = null;
				threadRunning = false;
			} else {
				AlertScreen as = new AlertScreen(midlet, "wap.xinghe.example");
				as.setTimeout(-2);
				as.setPreviousScreen(this);
				// The result code is the single character after the 6-character [$RET] tag, so a
				// reply containing [$RET]0 yields 0.
				int indexId = result.indexOf("[$RET]");
				int RET = Integer.parseInt(result.substring(
						indexId + 6, indexId + 7));
				if (RET == 0) {
					selected = 0;
					midlet.loggedIn = true;
					indexId = result.indexOf("[$TYPE]");
					// Only the first record from [$TYPE] onward is used; its mail fields carry
					// profile values (title to nickname, link to sessionId, flag to gender) and
					// its body becomes the greeting.
					Vector notices = midlet.parseNotices(result.substring(indexId));
					result = null;
					MailItem mi = (MailItem) notices.elementAt(0); // 只取第一项
					notices = null;
					midlet.nickname = mi.getTitle();
					midlet.sessionKey = mi.getSender();
					midlet.statusText = mi.getContent();
					midlet.city = mi.getTime();
					midlet.dataCache = mi.getState();
					midlet.pendingUpload = mi.getType();
					midlet.sessionId = mi.getLink();


					midlet.gender = mi.getFlag();
					midlet.socialStatus = mi.getSubject();

					as.setDirection(0);

					as.appendText(mi.getBody());

					mi = null;

					display.setCurrent(as);
					as = null;
					threadRunning = true;
					new Thread(this).start();
				} else {
					if (RET == 5) {
						threadRunning = false;

						as.setDirection(-1);

						as.appendText("　对不起，系统正在处理积分，请稍后进入！");

						display.setCurrent(as);

						as = null;
					} else {
						// Highlights item 5, where the new-user message says account settings are
						// entered.
						selected = 5;
						threadRunning = false;

						as.setDirection(-1);

						as.appendText("您输入的星河号和密码有误,请重新输入!");// 帐号或口令有误

						display.setCurrent(as);

						as = null;
					}
				}
			}
		} else {
			selected = 5;
			AlertScreen as = new AlertScreen(midlet, "wap.xinghe.example");
			as.setTimeout(-2);
			as.setPreviousScreen(this);
			as.setDirection(1);

			as.appendText("　新用户请注意,请用手机访问wap.xinghe.example,下载星河社区注册新用户.在“更多”下“帐号设置”输入星河号和密码登录.");

			display.setCurrent(as);

			as = null;
		}

	}

	// 登录后定时拉取新邮件并检查是否有未读
	public void run() {
		while (threadRunning) {
			Vector notices;

			hasUnread = false;
			// With 7 items stored, the request asks for 3 rows; at 10 or more, no request is made,
			// but the unread scan still runs.
			int quota = 10 - midlet.noticeTable.size();

			if (quota > 0) {
				StringBuffer checkURL = new StringBuffer();
				StringBuffer postData = new StringBuffer();
				checkURL.append(midlet.serverUrl);
				checkURL.append("/MoNotListServlet");
				postData.append("[$FUNP_ID]");
				postData.append(midlet.account);
				postData.append("[$ROWS]");
				postData.append(quota);

				String result = midlet.postRequest(checkURL.toString(), postData.toString());

				checkURL = null;
				postData = null;

				if (!result.equals("-20001")) {
					try {
						int indexId = result.indexOf("[$RET]");
						int ret = Integer.parseInt(result.substring(
								indexId + 6, indexId + 7));
						if (ret == 0) { // 收到数据
							indexId = result.indexOf("[$TYPE]");
							notices = midlet.parseNotices(result.substring(indexId));
							result = null;
							int receivedCount = notices.size();

							for (int i = 0; i < receivedCount; ++i) {
								MailItem mi = (MailItem) notices.elementAt(i);
								// The id returned by addNotice keys the record in noticeTable.
								int notID = midlet.addNotice(mi);
								midlet.noticeTable.put(new Integer(notID), mi);
								mi = null;
							}
							notices = null;
						}
					} catch (Exception unreadable) {
						// A reply with no readable result code or records is skipped. The next pass
						// polls again.
					}
				}
			}

			Enumeration iter = midlet.noticeTable.keys();
			while (iter.hasMoreElements()) { // 检查所有消息是否未读
				Integer notID = (Integer) iter.nextElement();
				MailItem mi = (MailItem) midlet.noticeTable.get(notID);

				if (mi.getFlag().equals("0") || mi.getFlag().equals("")) {
					hasUnread = true;
					break;
				}

				mi = null;
			}

			iter = null;
			// hasUnread was cleared at the top of this pass, so it reflects only this pass;
			// BlinkTask stops once it is false.
			if (hasUnread) {
				startBlink();
			} 

			try {
				Thread.sleep(50000); // 每50秒刷新一次

			} catch (InterruptedException exception) {
			}
		}

	}

	public void startBlink() {
		// The check is skipped while a BlinkTask is still running.
		if (!blinking) {
			Runnable r = new BlinkTask();
			(new Thread(r)).start();
		}
	}

	private class BlinkTask implements Runnable { // 信箱标签闪烁：
		public void run() {
			blinking = true;
			// Ends on logout or when nothing is unread; frames flip once a second, and only while
			// the main menu is on screen.
			while (midlet.loggedIn && hasUnread) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException exception) {
				}
				
				if(display.getCurrent() != midlet.mainMenu) {
					continue;
				}
				if (hasUnread) {
					if (blinkState == 3) {
						blinkState = 10;
					} else {
						blinkState = 3;
					}
				} else {
					blinkState = 3;
				}

				repaint(originX + 1, originY + 1, slotWidth, height); // 只重画信箱图标所在的一列
			}

			// Restores the normal frame and clears blinking so startBlink can launch a new task
			// later.
			blinkState = 3;

			blinking = false;
		}
	}
}
