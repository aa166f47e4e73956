/*
 * A list screen whose whole behaviour is chosen by the mode number passed to the constructor. The
 * constructor picks the commands and fills the rows, and commandAction, keyPressed and run() each
 * branch on the same mode. State is shared through fields on the midlet, mainly listItems,
 * threadItems, noticeTable, noticeList and loadingScreen. Wherever a worker thread is started, the
 * loading screen is started and shown first, and run() or its helpers stop it. Server replies are
 * read as tagged text: a one-digit status follows "[$RET]", and the part from "[$TYPE]" on is
 * handed to midlet.parseNotices.
 */
package com.welvatia;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Implementing Runnable lets the single run() method serve every mode. Each thread started from
 * this class runs whichever branch matches the current mode.
 */
public class ForumScreen extends MailListCanvas implements CommandListener,
		Runnable {
	/**
	 * The handlers compare commands by reference, so each field must hold the exact instance that
	 * was added to the screen. A field stays null in modes that never create it; mode 6 and mode
	 * 99, for example, have no secondaryCommand.
	 */
	Command primaryCommand = null, secondaryCommand = null, backCommand = null;

	Command writeCommand = null, deleteCommand = null;

	// 1 mail list, 6 friend picker, 7 NBA news, 14 forum threads,
	// 15 thread users, 16 friend list, 99 settings menu
	int mode = -1;

	/**
	 * Mode 1 fills its rows from noticeTable through refreshList. Modes 7, 14, 15 and 16 fill
	 * theirs on a worker thread, mode 6 reads midlet.listItems, and mode 99 adds six fixed rows.
	 * Any other mode gets no commands and no rows, but it still registers the listener.
	 */
	public ForumScreen(NbaMIDlet midlet, String caption, int mode) {
		super(midlet, caption);
		this.mode = mode;
		if (mode == 1) {
			primaryCommand = new Command("\u8bfb\u90ae\u4ef6", Command.OK, 1);
			writeCommand = new Command("\u5199\u90ae\u4ef6", Command.OK, 2);
			deleteCommand = new Command("\u5220\u9664", Command.OK, 3);
			backCommand = new Command("\u8fd4\u56de", Command.BACK, 0);
			addCommand(writeCommand);
			addCommand(primaryCommand);
			addCommand(deleteCommand);
			addCommand(backCommand);
			// While the constructor runs, display.getCurrent() is not this screen, so refreshList
			// rebuilds the rows without calling refresh().
			refreshList();
		} else if (mode == 7 || mode == 15) {
			// In mode 15 keyPressed maps FIRE to secondaryCommand, so FIRE opens the profile
			// ContentScreen rather than starting the add-friend request.
			if (mode == 15) {
				secondaryCommand = new Command("\u8d44\u6599", Command.OK, 1);
				primaryCommand = new Command("\u4ea4\u53cb", Command.OK, 2);
				addCommand(secondaryCommand);
			} else {
				primaryCommand = new Command("\u9605\u8bfb", Command.OK, 1);
			}
			backCommand = new Command("\u8fd4\u56de", Command.BACK, 2);
			addCommand(primaryCommand);
			addCommand(backCommand);

			// Modes 7, 14 and 15 show midlet.loadingScreen while run() fetches the list off the UI
			// thread. run() stops the loading screen and shows this screen when it finishes.
			midlet.loadingScreen.start();
			display.setCurrent(midlet.loadingScreen);
			new Thread(this).start();
		} else if (mode == 6) {
			primaryCommand = new Command("\u786e\u5b9a", Command.OK, 1);
			backCommand = new Command("\u8fd4\u56de", Command.BACK, 0);
			addCommand(primaryCommand);
			addCommand(backCommand);
			// Mode 6 fills the list at once from midlet.listItems, so that vector must be filled
			// before this constructor runs.
			int size = midlet.listItems.size();
			String type = null, label = null;
			for (int i = 0; i < size; i++) {
				MailItem m = (MailItem) midlet.listItems.elementAt(i);
				StringBuffer sb = new StringBuffer();
				sb.append(m.getSender());
				sb.append("[");
				sb.append(m.getTitle());
				sb.append("]");
				type = m.getType();

				// Each row reads "sender[title]" followed by one of two fixed suffixes. For
				// example, sender "a", title "b" and type "1" give "a[b]" plus the first suffix,
				// and any other type gives the second one.
				if (type.equals("1"))
					sb.append("\u5728\u7ebf");
				else
					sb.append("\u79bb\u7ebf");

				type = null;

				label = m.getContent();
				// A content value of exactly "1" gives row kind 1, and anything else gives kind 2.
				// The title goes in the third argument, the slot that refreshList fills with the
				// noticeTable key.
				if (label.equals("1"))
					this.addItem(sb.toString(), 1, m.getTitle());
				else
					this.addItem(sb.toString(), 2, m.getTitle());
			}

			type = null;
			label = null;
		} else if (mode == 99) {
			backCommand = new Command("\u8fd4\u56de", Command.BACK, 0);
			primaryCommand = new Command("\u786e\u5b9a", Command.OK, 1);
			addCommand(backCommand);
			addCommand(primaryCommand);
			// The switch in commandAction maps these rows by position, 0 to 5. Reordering or
			// inserting rows means reordering those cases as well.
			addItem("\u661f\u4e91\u4ea4\u53cb", 0, null);
			addItem("\u5e10\u53f7\u8bbe\u7f6e", 0, null);
			addItem("\u91cd\u65b0\u767b\u5f55", 0, null);
			addItem("\u53d6\u56de\u5bc6\u7801", 0, null);
			addItem("\u6211\u7684\u8d44\u6599", 0, null);
			addItem("\u4f7f\u7528\u5e2e\u52a9", 0, null);
		} else if (mode == 14) {
			secondaryCommand = new Command("\u9605\u8bfb", Command.OK, 1);
			primaryCommand = new Command("\u65b0\u5e16", Command.OK, 2);
			backCommand = new Command("\u8fd4\u56de", Command.BACK, 3);
			addCommand(secondaryCommand);
			addCommand(primaryCommand);
			addCommand(backCommand);
			midlet.loadingScreen.start();
			display.setCurrent(midlet.loadingScreen);
			new Thread(this).start();
		} else if (mode == 16) {
			backCommand = new Command("\u8fd4\u56de", Command.BACK, 0);
			secondaryCommand = new Command("\u8d44\u6599", Command.OK, 1);
			this.addCommand(secondaryCommand);
			this.addCommand(backCommand);
			// Mode 16 starts run() without showing midlet.loadingScreen. run() stops the loading
			// screen when the fetch ends.
			new Thread(this).start();
		}
		setCommandListener(this);
	}

	protected void keyPressed(int key) {
		// The base class handles the key first, so any selection change it makes is in place
		// before the FIRE branch acts on it.
		super.keyPressed(key);
		if (this.getGameAction(key) == FIRE) {
			// Modes that appear in neither case list ignore FIRE. Passing null as the displayable
			// works because commandAction never reads that argument.
			switch (mode) {
			case 1:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 99:
				commandAction(primaryCommand, null);
				break;
			case 14:
			case 15:
			case 16:
				commandAction(secondaryCommand, null);
				break;
			default:
				break;
			}
		}
	}

	public void commandAction(Command command, Displayable d) {
		if (mode == 1) {
			if (command == primaryCommand) {
				if (getSelectedIndex() >= 0) {
					midlet.contentScreen = new ContentScreen(midlet, "\u77ed\u6587\u90ae\u5c40",
							1);
					display.setCurrent(midlet.contentScreen);
				}
			} else if (command == writeCommand) {
				// The order of checks matters. A user who is not logged in gets an alert, and if
				// midlet.ready is true a different alert is shown. Only when both checks pass does
				// the worker start, and in mode 1 that worker runs fetchFriends, which builds the
				// mode 6 friend picker.
				if (!midlet.loggedIn) {
					AlertScreen cs = new AlertScreen(midlet, "portal.nebula.example");
					cs.setTimeout(-2);
					cs.setPreviousScreen(this);
					cs.setDirection(-1);
					cs.appendText("\u60a8\u5c1a\u672a\u6210\u529f\u767b\u5f55!");
					display.setCurrent(cs);
					cs = null;
					return;
				} else if (midlet.ready) {
					AlertScreen cs = new AlertScreen(midlet, "portal.nebula.example");
					cs.setTimeout(-2);
					cs.setPreviousScreen(this);
					cs.setDirection(1);
					cs.appendText("\u60a8\u7684\u661f\u4e91\u53f7\u5df2\u8fc7\u6709\u6548\u671f,\u8bf7\u53ca\u65f6\u5145\u503c!");

					display.setCurrent(cs);
					cs = null;
					return;
				}
				midlet.loadingScreen.start();
				display.setCurrent(midlet.loadingScreen);
				new Thread(this).start();
			} else if (command == deleteCommand) {
				if (getSelectedIndex() >= 0) {
					// The row index and id come from midlet.noticeList, not from this screen's own
					// selection. The selected id is parsed as the integer key used in noticeTable;
					// refreshList stores that key as the row's third argument.
					int idx = midlet.noticeList
							.getSelectedIndex();

					int mailId = Integer.parseInt(midlet.noticeList.getSelectedId());
					midlet.deleteNotice(mailId);
					midlet.noticeTable.remove(new Integer(mailId));
					midlet.noticeList.removeItem(idx);
					AlertScreen cs = new AlertScreen(midlet, "portal.nebula.example");
					cs.setTimeout(AlertScreen.TIMEOUT_MS);
					// refreshList rebuilds the rows from noticeTable after the key has been
					// removed. It also re-clamps the selection, so deleting the last row moves the
					// selection up by one.
					refreshList();
					cs.setPreviousScreen(this);
					cs.setDirection(0);
					cs.appendText("\u8be5\u90ae\u4ef6\u5df2\u7ecf\u88ab\u5220\u9664!");
					display.setCurrent(cs);
					cs = null;
				}
			} else if (command == backCommand) {
				display.setCurrent(midlet.mainMenu);
			}
		} else if (mode == 6) {
			if (command == primaryCommand) {
				if (getSelectedIndex() >= 0) {
					midlet.actionForm = new ForumActionForm(
							midlet, "\u5199\u90ae\u4ef6", 13);
				}
			} else {
				// Any command other than primaryCommand returns to the main menu. It also empties
				// listItems, so the next mode 6 screen does not show stale friends.
				display.setCurrent(midlet.mainMenu);
				midlet.listItems = new Vector<MailItem>();
			}
		} else if (mode == 7) {
			if (command == backCommand) {
				// Leaving the news list empties listItems and drops the midlet's reference to this
				// list.
				midlet.listItems = new Vector<MailItem>();
				midlet.noticeList = null;
				display.setCurrent(midlet.mainMenu);
			} else if (command == primaryCommand && getSelectedIndex() >= 0) {
				if (midlet.ready) {
					AlertScreen cs = new AlertScreen(midlet, "portal.nebula.example");
					cs.setTimeout(-2);
					cs.setPreviousScreen(this);
					cs.setDirection(1);
					cs.appendText("\u60a8\u7684\u661f\u4e91\u53f7\u5df2\u8fc7\u6709\u6548\u671f,\u8bf7\u53ca\u65f6\u5145\u503c!");
					display.setCurrent(cs);
					cs = null;
					return;
				}
				midlet.loadingScreen.start();
				display.setCurrent(midlet.loadingScreen);
				// The loading screen is shown before the ContentScreen is built. This handler
				// itself never sets that ContentScreen as current.
				midlet.contentScreen = new ContentScreen(midlet, "NBA\u65b0\u95fb",
						8);

			}
		} else if (mode == 14) {
			if (command == backCommand) {
				if (mode == 14) {
					midlet.threadItems = new Vector();
					display.setCurrent(midlet.mainMenu);
					midlet.noticeList = null;
				}
			} else if (command == primaryCommand) {
				if (mode == 14) {
					midlet.actionForm = new ForumActionForm(
							midlet, "\u65b0\u5e16", 7);
				}
			} else if (command == secondaryCommand) {
				if (getSelectedIndex() >= 0 && mode == 14) {
					midlet.loadingScreen.start();
					display.setCurrent(midlet.loadingScreen);
					midlet.contentScreen = new ContentScreen(
							midlet, "\u661f\u4e91\u8bba\u575b", 10);
				}
			}
		} else if (mode == 16) {
			if (command == backCommand) {
				midlet.listItems = new Vector<MailItem>();
				// Mode 16 returns to midlet.actionForm instead of the main menu, and it clears
				// listItems and noticeList on the way out.
				display.setCurrent(midlet.actionForm);
				midlet.noticeList = null;
			} else if (command == secondaryCommand) {
				if (getSelectedIndex() >= 0) {
					midlet.contentScreen = new ContentScreen(midlet,
							"\u597d\u53cb\u8d44\u6599", 16);
					display.setCurrent(midlet.contentScreen);
				}
			}
		} else if (mode == 99) {
			if (command == backCommand) {
				display.setCurrent(midlet.mainMenu);
				midlet.moreList = null;
			} else {
				// With no selection (-1), or any index outside 0 to 5, no case matches and the
				// command does nothing.
				int index = getSelectedIndex();

				switch (index) {
				case 0:
					if (midlet.loggedIn) {
						midlet.actionForm = new ForumActionForm(
								midlet, "\u661f\u4e91\u4ea4\u53cb", 15);
						display.setCurrent(midlet.actionForm);
					} else {
						AlertScreen cs2 = new AlertScreen(midlet,
								"portal.nebula.example");
						cs2.setTimeout(-2);
						cs2.setPreviousScreen(this);
						cs2.setDirection(-1);
						cs2.appendText("\u60a8\u5c1a\u672a\u6210\u529f\u767b\u5f55!");
						display.setCurrent(cs2);
						cs2 = null;
					}
					break;
				case 1:
					midlet.loginScreen = new LoginScreen(
							midlet, "\u5e10\u53f7\u8bbe\u7f6e");
					display.setCurrent(midlet.loginScreen);
					break;
				case 2:
					// The worker thread runs the mode 99 branch of run(), which stops the loading
					// screen itself when it finishes.
					midlet.loadingScreen.start();
					display.setCurrent(midlet.loadingScreen);
					// run() in mode 99 logs out, reloads the saved login and then stops the
					// loading screen.
					new Thread(this).start();
					break;
				case 3:
					midlet.actionForm = new ForumActionForm(
							midlet, "\u53d6\u56de\u5bc6\u7801", 14);
					display.setCurrent(midlet.actionForm);
					break;
				case 4:
					if (midlet.loggedIn) {
						midlet.contentScreen = new ContentScreen(
								midlet, "\u6211\u7684\u8d44\u6599", 7);
						display.setCurrent(midlet.contentScreen);
					} else {
						AlertScreen cs2 = new AlertScreen(midlet,
								"portal.nebula.example");
						cs2.setTimeout(-2);
						cs2.setPreviousScreen(this);
						cs2.setDirection(-1);
						cs2.appendText("\u60a8\u5c1a\u672a\u6210\u529f\u767b\u5f55!");
						display.setCurrent(cs2);
						cs2 = null;
					}
					break;
				case 5:
					midlet.contentScreen = new ContentScreen(
							midlet, "\u4f7f\u7528\u5e2e\u52a9", 99);
					display.setCurrent(midlet.contentScreen);
					break;
				}
			}
		} else if (mode == 15) {
			if (command == backCommand) {
				if (mode == 15) {
					midlet.listItems = new Vector<MailItem>();
					// Back from the thread user list returns to midlet.contentScreen and drops
					// midlet.threadUserList.
					display.setCurrent(midlet.contentScreen);
					midlet.threadUserList = null;
				}
			} else if (command == primaryCommand) {
				if (getSelectedIndex() >= 0 && mode == 15) {
					// A selection exists at this point, so run() takes its add-friend branch
					// rather than fetching the list again.
					midlet.loadingScreen.start();
					display.setCurrent(midlet.loadingScreen);
					new Thread(this).start();
				}
			} else if (command == secondaryCommand) {
				if (getSelectedIndex() >= 0 && mode == 15) {
					midlet.userProfileScreen = new ContentScreen(
							midlet, "\u661f\u4e91\u4ea4\u53cb", 15);
					display.setCurrent(midlet.userProfileScreen);
				}
			}
		}
	}

	/**
	 * Posts a tagged body of the form "[$TAG]value" to the servlet for this mode. On status 0 it
	 * replaces listItems (modes 7 and 15) or threadItems (mode 14).
	 */
	void fetchList() {
		String response = "";
		StringBuffer actionBuf = new StringBuffer(midlet.serverUrl);
		StringBuffer postBuf = new StringBuffer();
		// Each mode posts to its own servlet. Mode 7 sends only the account, and mode 15 sends the
		// thread id followed by the account.
		if (mode == 7) {
			actionBuf.append("/MoGetNbanewsListServlet");
			postBuf.append("[$FUNP_ID]");
			postBuf.append(midlet.account);
			response = midlet.postRequest(actionBuf.toString(), postBuf
					.toString());
		} else if (mode == 14) {
			actionBuf.append("/MoNbaThreadTitleListServlet");
			postBuf.append("[$GROUP_CD]").append("XX");
			response = midlet.postRequest(actionBuf.toString(), postBuf
					.toString());
		} else if (mode == 15) {
			actionBuf.append("/MoThreadUserListServlet");
			postBuf.append("[$THREAD_ID]").append(
					midlet.noticeList.getSelectedId());
			postBuf.append("[$FUNP_ID]").append(midlet.account);
			response = midlet.postRequest(actionBuf.toString(), postBuf
					.toString());

		}

		actionBuf = null;
		postBuf = null;
		// On the "-20001" reply nothing is parsed, and listItems and threadItems keep their
		// previous contents.
		if (response.equals("-20001"))
			return;

		int pos = response.indexOf("[$RET]");

		// The status is the single character right after the six-character tag. For
		// "...[$RET]0[$TYPE]...", with the tag at p, substring(p+6, p+7) gives "0". Only one digit
		// is ever read.
		int result = Integer.parseInt(response.substring(pos + 6, pos + 7));
		if (result == 0) {
			if (mode == 7 || mode == 15) {
				pos = response.indexOf("[$TYPE]");
				// The substring starts at the "[$TYPE]" tag itself, and the tag is included in
				// what parseNotices receives.
				midlet.listItems = midlet.parseNotices(response
						.substring(pos));
			} else if (mode == 14) {
				pos = response.indexOf("[$TYPE]");
				midlet.threadItems = midlet.parseNotices(response
								.substring(pos));
			}
		}

	}

	/**
	 * Fetches the friend list into midlet.listItems. Mode 1 then builds a friend picker screen,
	 * and mode 16 fills this screen.
	 */
	void fetchFriends() {
		StringBuffer httpBody = new StringBuffer();
		httpBody.append("[$FUNP_ID]");
		httpBody.append(midlet.account);
		String host = midlet.serverUrl + "/MoFriendListServlet";

		String res = midlet.postRequest(host, httpBody.toString());
		host = null;
		httpBody = null;
		// On this reply the method stops the loading screen and shows a modal alert. listItems is
		// left unchanged and midlet.noticeList is not shown.
		if (res.equals("-20001")) {
			midlet.loadingScreen.stop();
			AlertScreen cs = new AlertScreen(midlet, "\u661f\u4e91\u4ff1\u4e50\u90e8");
			cs.setTimeout(-2);
			if (mode == 1) {
				cs.setPreviousScreen(this);
			} else {
				// In mode 1 the alert returns to this screen. Otherwise it returns to
				// midlet.actionForm.
				cs.setPreviousScreen(midlet.actionForm);
			}
			cs.setDirection(-1);
			cs.appendText("\u8fde\u63a5\u7f51\u7edc\u5931\u8d25!");
			display.setCurrent(cs);
			cs = null;
		} else {
			String label = null;
			int pos = res.indexOf("[$RET]");
			int status = Integer.parseInt(res.substring(pos + 6, pos + 7));

			// On a non-zero status listItems keeps whatever it held before.
			if (status == 0) {
				pos = res.indexOf("[$TYPE]");
				midlet.listItems = midlet.parseNotices(res.substring(pos));
			}

			MailItem item = null;
			String type = null;
			// After this assignment midlet.noticeList points at the new friend picker rather than
			// the mail list. It is that picker which gets shown at the end of the method.
			if (mode == 1) {
				// The mode 6 constructor reads listItems, so it must run after the parse above.
				midlet.noticeList = new ForumScreen(
						midlet, "\u6211\u7684\u597d\u53cb", 6);

			} else if (mode == 16) {
				// These rows use the same format and kinds as the mode 6 constructor.
				int size = midlet.listItems.size();

				for (int i = 0; i < size; i++) {
					item = (MailItem) midlet.listItems.elementAt(i);
					StringBuffer sb = new StringBuffer();
					sb.append(item.getSender());
					sb.append("[");
					sb.append(item.getTitle());
					sb.append("]");
					type = item.getType();
					if (type.equals("1"))
						sb.append("\u5728\u7ebf");
					else
						sb.append("\u79bb\u7ebf");

					type = null;
					label = item.getContent();
					if (label.equals("1"))
						addItem(sb.toString(), 1, item.getTitle());
					else
						addItem(sb.toString(), 2, item.getTitle());
				}
				item = null;
				label = null;
			}
			midlet.loadingScreen.stop();
			// In mode 16 whatever midlet.noticeList holds is shown. For the rows filled above to
			// appear, the caller must have stored this screen in that field.
			display.setCurrent(midlet.noticeList);
		}
	}

	public void refreshList() {
		// The selection and top row are saved before clear() so that they can be restored
		// afterwards.
		int idx = selectedIndex;
		int top = topIndex;
		clear();
		if (mode == 1) {
			int rsNumbers = midlet.noticeTable.size();
			// The saved selection is clamped to the new row count. With idx 5 and 3 rows it
			// becomes 2. With an empty table it becomes -1. With idx -1 and 3 rows, the next check
			// raises it to 0.
			selectedIndex = (idx > (rsNumbers - 1)) ? (rsNumbers - 1) : idx;
			if (rsNumbers > 0 && selectedIndex < 0)
				selectedIndex = 0;
			// The top row is kept too, but never below the selection.
			if (rsNumbers > 0)
				topIndex = (top > selectedIndex) ? selectedIndex : top;

			// Rows come out in whatever order noticeTable.keys() yields, and each row's third
			// argument is its table key as a string.
			Enumeration enume = midlet.noticeTable.keys();
			boolean hasPending = false;
			Integer index = null;
			while (enume.hasMoreElements()) {
				index = (Integer) enume.nextElement();
				MailItem m = (MailItem) midlet.noticeTable.get(index);
				String label = m.getContent();
				// Only the first six characters of the content are shown. For example, "abcdefgh"
				// becomes "abcdef".
				if (label.length()>6) {
					label = label.substring(0,6);
				}
				// A flag of "0" or an empty flag gives row kind 3 and counts as pending; any other
				// flag gives kind 4. If even one pending row exists, mainMenu.hasUnread is set.
				if (m.getFlag().equals("0")|| m.getFlag().equals("")) {
					addItem(label, 3,index.toString());
					hasPending = true;
				} else {
					addItem(label, 4,index.toString());
				}
			}
			index = null;
			midlet.mainMenu.hasUnread = hasPending;
		}
		// refresh() repaints only when this screen is the one on display.
		if (display.getCurrent() == this)
			refresh();
	}

	public void run() {
		// Modes 1 and 16 both fetch friends. Mode 1 then builds a separate picker, while mode 16
		// fills this screen.
		if (mode == 1 || mode == 16) {
			fetchFriends();
		} else if (mode == 99) {
			// Logout is attempted only if the user is logged in. The saved login is then reloaded
			// and doLogin is called before the loading screen is stopped.
			if (midlet.loggedIn)
				midlet.logout(midlet.account);

			midlet.loadSavedLogin();
			midlet.mainMenu.doLogin();
			midlet.loadingScreen.stop();

		} else if (mode == 7 || mode == 15) {
			// a selection in the thread user list means "add as friend"
			if (mode == 15 && getSelectedIndex() >= 0) {
				StringBuffer actionBuf = new StringBuffer(midlet.serverUrl);
				actionBuf.append("/MoAddFriendServlet");
				StringBuffer postBuf = new StringBuffer();
				postBuf.append("[$FUNP_ID]").append(midlet.account);
				postBuf.append("[$OFUNP_ID]").append(getSelectedId());
				String host = actionBuf.toString();
				String body = postBuf.toString();
				String res = midlet.postRequest(host, body);
				host = null;
				body = null;
				actionBuf = null;
				postBuf = null;
				// The loading screen stops as soon as the reply arrives, before the alert is
				// built.
				midlet.loadingScreen.stop();

				int type = 0;

				AlertScreen cs = new AlertScreen(midlet, "\u661f\u4e91\u4ea4\u53cb");

				// Every outcome returns to midlet.threadUserList.
				cs.setPreviousScreen(midlet.threadUserList);
				// On "-20001" a modal failure alert is shown. Status 0 gives a timed alert with
				// direction 0, and statuses 1 to 3 each give their own modal alert. Any other
				// status shows an alert with no text and no timeout set.
				if (res.equals("-20001")) {
					cs.setTimeout(-2);
					cs.setDirection(-1);
					cs.appendText("\u7f51\u7edc\u4e0d\u53ef\u7528!");
				} else {
					int pos = res.indexOf("[$RET]");
					type = Integer.parseInt(res.substring(pos + 6, pos + 7));

					if (type == 0) {
						cs.setTimeout(AlertScreen.TIMEOUT_MS);
						cs.setDirection(0);
						cs.appendText("\u5df2\u6210\u529f\u6dfb\u52a0\u8be5\u597d\u53cb\uff01");
					} else if (type == 1) {
						cs.setTimeout(-2);
						cs.setDirection(-1);
						cs.appendText("\u60a8\u8f93\u5165\u7684\u661f\u4e91\u53f7\u5e76\u4e0d\u5b58\u5728!");
					} else if (type == 2) {
						cs.setTimeout(-2);
						cs.setDirection(-1);
						cs.appendText("\u60a8\u7684\u4ea4\u53cb\u8bf7\u6c42\u88ab\u5bf9\u65b9\u62d2\u7edd!");
					} else if (type == 3) {
						cs.setTimeout(-2);
						cs.setDirection(-1);
						cs.appendText("\u6ce8\u610f\uff0c\u6dfb\u52a0\u597d\u53cb\u5931\u8d25!");
					}
				}

				display.setCurrent(cs);
				cs = null;
			} else {
				// count stays -1, so the loop is skipped, unless mode is 7 or 15.
				int count = -1;

				// If fetchList returns early, the rows are built from whatever listItems held
				// before the fetch.
				fetchList();
				if (mode == 7 || mode == 15) {
					count = midlet.listItems.size();
				}

				for (int i = 0; i < count; i++) {
					if (mode == 7 || mode == 15) {
						MailItem m = (MailItem) midlet.listItems.elementAt(i);
						if (mode == 15) {
							StringBuffer sb = new StringBuffer(m.getSender());
							sb.append("[");
							sb.append(m.getTitle());
							sb.append("]");
							String type = m.getType();
							if (type.equals("1"))
								sb.append("\u5728\u7ebf");
							else
								sb.append("\u79bb\u7ebf");

							type = null;
							this.addItem(sb.toString(), 0, m.getTitle());
						} else {
							this.addItem(m.getSender(), 0, m.getTitle());
						}
					}
				}

				// The loading screen is stopped only after the list is filled, just before this screen is
				// shown.
				midlet.loadingScreen.stop();

				display.setCurrent(this);
			}
		} else if (mode == 14) {
			// Mode 14 builds its rows from threadItems, each with the sender as the label and the
			// title as the third argument.
			fetchList();
			int count = -1;
			if (mode == 14) {
				count = midlet.threadItems.size();
			}

			for (int i = 0; i < count; i++) {
				if (mode == 14) {
					MailItem m = (MailItem) midlet.threadItems
							.elementAt(i);
					this.addItem(m.getSender(), 0, m.getTitle());
				}
			}

			midlet.loadingScreen.stop();

			display.setCurrent(this);
		}

	}
}
