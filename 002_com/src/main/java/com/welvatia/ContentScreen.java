/*
 * Shows one read-only text page whose text and soft-key commands are chosen by the constructor's
 * mode. Modes 1, 7, 15, 16 and 99 fill the text at once, from a stored notice, the midlet's
 * account fields, a selected list item or fixed help text. Modes 8, 9, 10, 13 and 20 instead start
 * a thread whose run method reads the selected item or posts to a server path, parses the reply
 * and then shows this page. commandAction dispatches on the same mode, mostly returning to a
 * midlet screen and dropping the midlet's reference to this page. Mode 16 reuses run to post a
 * friend deletion.
 */
package com.welvatia;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public class ContentScreen extends MessageCanvas implements CommandListener, Runnable
{
    /**
     * The command fields stay null unless the active mode creates them, so commandAction's
     * reference comparisons only ever match commands this page actually added.
     */
    Command replyCommand;
    Command deleteCommand;
    Command backCommand;
    Command editCommand;
    Command friendCommand;
    Command refreshCommand;
    Command extraCommand;
    Command logoutCommand;
    /**
     * Selects what the constructor builds and how commandAction and run behave; it does not change
     * after the constructor assigns it.
     */
    int mode;
    StringBuffer childScreen;
    /**
     * Scratch buffer for one labelled line or one request body; most uses set it back to null once
     * its text has been taken.
     */
    StringBuffer textBuffer;
    /**
     * Server reply for modes 13 and 20 only; the other modes keep their reply in a local variable
     * of the same name inside run.
     */
    String responseText;
    /**
     * Record id parsed from the inbox list's selected id in mode 1; it is the key for loadNotice,
     * updateNotice, deleteNotice and noticeTable.
     */
    int itemIndex;
    /**
     * Row position of the selection in the inbox list in mode 1, used only to remove that row on
     * delete.
     */
    int dataIndex;
    String itemId;
    String itemNumber;
    String pendingValue;
    
    /**
     * Resets every field, then stores the mode and builds the matching commands and text. An
     * unrecognised mode leaves a page with no commands and no text, but the listener is still
     * registered.
     */
    public ContentScreen(final NbaMIDlet midlet, final String title, final int mode) {
        super(midlet, title);
        this.replyCommand = null;
        this.deleteCommand = null;
        this.backCommand = null;
        this.editCommand = null;
        this.friendCommand = null;
        this.refreshCommand = null;
        this.extraCommand = null;
        this.logoutCommand = null;
        this.mode = -1;
        this.childScreen = null;
        this.textBuffer = null;
        this.responseText = "";
        this.itemIndex = -1;
        this.dataIndex = -1;
        this.itemId = null;
        this.itemNumber = null;
        this.pendingValue = null;
        this.mode = mode;
        if (mode == 1) {
            this.replyCommand = new Command("回复", Command.OK, 1);
            this.deleteCommand = new Command("删除", Command.OK, 2);
            this.backCommand = new Command("返回", Command.BACK, 0);
            this.addCommand(this.replyCommand);
            this.addCommand(this.deleteCommand);
            this.addCommand(this.backCommand);
            // The list position and the selected id are both read before loading. parseInt throws
            // NumberFormatException if the selected id is not a decimal integer.
            this.dataIndex = midlet.noticeList.getSelectedIndex();
            this.itemIndex = Integer.parseInt(midlet.noticeList.getSelectedId());
            // loadNotice takes the parsed id, not the list position, and the page shows the time
            // first, then labelled lines from getLink, getType and getState.
            final MailItem loadNotice = midlet.loadNotice(this.itemIndex);
            this.itemId = loadNotice.getTitle();
            this.itemNumber = loadNotice.getType();
            this.appendText(loadNotice.getTime());
            (this.textBuffer = new StringBuffer("昵称:")).append(loadNotice.getLink());
            this.appendText(this.textBuffer.toString());
            (this.textBuffer = new StringBuffer("漫连号:")).append(loadNotice.getType());
            this.appendText(this.textBuffer.toString());
            (this.textBuffer = new StringBuffer("时间:")).append(loadNotice.getState());
            this.appendText(this.textBuffer.toString());
            this.textBuffer = null;
            // an unread message is marked as read and stored again
            if (loadNotice.getFlag().equals("0") || loadNotice.getFlag().equals("1")) {
                // Flags "0" and "1" both end as "1" and trigger the write-back; any other flag
                // leaves the stored notice untouched.
                loadNotice.setFlag("1");
                midlet.updateNotice(this.itemIndex, loadNotice);
                // The in-memory table entry is replaced under the same Integer key only after the
                // stored copy is updated, and then the list is refreshed.
                midlet.noticeTable.remove(new Integer(this.itemIndex));
                midlet.noticeTable.put(new Integer(this.itemIndex), loadNotice);
                midlet.noticeList.refreshList();
            }
        }
        else if (mode == 7) {
            this.backCommand = new Command("返回", Command.BACK, 0);
            this.editCommand = new Command("修改", Command.OK, 1);
            this.addCommand(this.backCommand);
            this.addCommand(this.editCommand);
            (this.textBuffer = new StringBuffer("漫连号:")).append(midlet.account);
            this.textBuffer.append("\n昵　称:");
            this.textBuffer.append(midlet.nickname);
            this.textBuffer.append("\n性　别:");
            this.textBuffer.append(midlet.gender);
            this.textBuffer.append("\n社会地位:");
            this.textBuffer.append(midlet.socialStatus);
            this.textBuffer.append("\n城　市:");
            this.textBuffer.append(midlet.city);
            this.appendText(this.textBuffer.toString());
            this.textBuffer = null;
        }
        else if (mode == 8 || mode == 10) {
            this.backCommand = new Command("返回", Command.BACK, 0);
            this.addCommand(this.backCommand);
            // Mode 8 gets only a back command; mode 10 also gets reply, friend-list and refresh
            // commands.
            if (mode == 10) {
                this.replyCommand = new Command("跟帖", Command.OK, 1);
                this.friendCommand = new Command("交友", Command.OK, 2);
                this.refreshCommand = new Command("刷新", Command.OK, 3);
                this.addCommand(this.replyCommand);
                this.addCommand(this.friendCommand);
                this.addCommand(this.refreshCommand);
            }
            // The constructor starts no loading screen for modes 8 and 10, yet run stops it; the
            // thread appends the text and then makes this page current.
            new Thread(this).start();
        }
        else if (mode == 9) {
            this.backCommand = new Command("返回", Command.BACK, 0);
            this.refreshCommand = new Command("刷新", Command.OK, 1);
            this.addCommand(this.backCommand);
            this.addCommand(this.refreshCommand);
            // The loading screen is shown before the thread starts; run later replaces it with
            // this page or with an alert.
            midlet.loadingScreen.start();
            super.display.setCurrent(midlet.loadingScreen);
            new Thread(this).start();
        }
        else if (mode == 13) {
            this.backCommand = new Command("返回", Command.BACK, 0);
            this.addCommand(this.backCommand);
            // Same flow as mode 9 but without a refresh command; any command returns to the main
            // menu.
            midlet.loadingScreen.start();
            super.display.setCurrent(midlet.loadingScreen);
            new Thread(this).start();
        }
        else if (mode == 15 || mode == 16) {
            this.backCommand = new Command("返回", Command.BACK, 0);
            this.addCommand(this.backCommand);
            MailItem selectedId;
            // Mode 15 reads the shared listItems vector at the thread-user list's selection. Mode
            // 16 reads it at the inbox list's selection and adds a delete command. listItems must
            // therefore hold the rows of whichever list the selection comes from.
            if (mode == 15) {
                selectedId = (MailItem)midlet.listItems.elementAt(midlet.threadUserList.getSelectedIndex());
            }
            else {
                selectedId = (MailItem)midlet.listItems.elementAt(midlet.noticeList.getSelectedIndex());
                this.deleteCommand = new Command("删除", Command.OK, 1);
                this.addCommand(this.deleteCommand);
            }
            (this.textBuffer = new StringBuffer("漫连号:")).append(selectedId.getTitle());
            this.textBuffer.append("\n昵　称:");
            this.textBuffer.append(selectedId.getSender());
            this.textBuffer.append("\n性　别:");
            this.textBuffer.append(selectedId.getContent());
            this.textBuffer.append("\n社会地位:");
            this.textBuffer.append(selectedId.getTime());
            this.textBuffer.append("\n城　市:");
            this.textBuffer.append(selectedId.getState());
            this.appendText(this.textBuffer.toString());
            this.textBuffer = null;
            selectedId = null;
        }
        else if (mode == 20) {
            // Mode 20 sends its request from run straight away; its single confirm command ends
            // the application in commandAction.
            this.editCommand = new Command("确定", Command.OK, 0);
            this.addCommand(this.editCommand);
            midlet.loadingScreen.start();
            super.display.setCurrent(midlet.loadingScreen);
            new Thread(this).start();
        }
        else if (mode == 99) {
            // Mode 99 appends fixed help text in one call, reading nothing from the midlet or the
            // network.
            final StringBuffer sb = new StringBuffer();
            sb.append("==功能简介==\n");
            sb.append("　漫连使者10000号是默认好友.可随时通过短文邮局向她寻求帮助.\n");
            sb.append("  功能如下:\n");
            sb.append("　NBA新闻:最新的NBA新闻，时刻掌握第一手的NBA信息.\n");
            sb.append("　NBA赛程:当月的NBA赛程.\n");
            sb.append("　在线评球:NBA直播间的专属论坛.\n");
            sb.append("　短文邮局:交流、咨询;\n");
            sb.append("　直播间:现场直播NBA比赛.\n");
            sb.append("　更多:包括漫连交友、帐号设置(设置登录的漫连号和密码),重新登录,取回密码,我的资料,游戏帮助.\n");
            sb.append("==使用规则==\n");
            sb.append("　无\n");
            sb.append("==操作方法==\n");
            sb.append("　进入功能/定位:数字键\n");
            sb.append("　菜单/确定:左软键\n");
            sb.append("　返回/取消:右软键\n");
            sb.append("==关于==\n");
            sb.append("　示例工作室版权所有\n");
            sb.append("　www.app.example\n");
            sb.append("　客服电话:000-00000000\n　客服邮箱:service@app.example\n");
            this.appendText(sb.toString());
            this.backCommand = new Command("返回", Command.BACK, 1);
            this.addCommand(this.backCommand);
        }
        this.setCommandListener(this);
    }
    
    @Override
    public void commandAction(final Command command, final Displayable displayable) {
        if (this.mode == 1) {
            if (command == this.replyCommand) {
                // Replying is refused first when not logged in, then when the midlet's ready flag
                // is set; only otherwise is a reply form created.
                if (!super.midlet.loggedIn) {
                    final AlertScreen alertScreen = new AlertScreen(super.midlet, "wap.app.example");
                    alertScreen.setTimeout(-2);
                    alertScreen.setPreviousScreen(this);
                    alertScreen.setDirection(-1);
                    alertScreen.appendText("您尚未成功登录!");
                    super.display.setCurrent(alertScreen);
                }
                else if (super.midlet.ready) {
                    final AlertScreen alertScreen2 = new AlertScreen(super.midlet, "wap.app.example");
                    alertScreen2.setTimeout(-2);
                    alertScreen2.setPreviousScreen(this);
                    alertScreen2.setDirection(1);
                    alertScreen2.appendText("您的漫连号已过有效期,请及时充值!");
                    super.display.setCurrent(alertScreen2);
                }
                else {
                    super.midlet.actionForm = new ForumActionForm(super.midlet, "回复", 1);
                }
            }
            else if (command == this.deleteCommand) {
                // Deletion runs in this order: stored record by id, table entry by id, then list
                // row by position. Only after the old row is removed is noticeList replaced by a
                // fresh inbox screen, which the alert returns to.
                super.midlet.deleteNotice(this.itemIndex);
                super.midlet.noticeTable.remove(new Integer(this.itemIndex));
                super.midlet.noticeList.removeItem(this.dataIndex);
                final AlertScreen alertScreen3 = new AlertScreen(super.midlet, "wap.app.example");
                alertScreen3.setTimeout(-2);
                super.midlet.noticeList = new ForumScreen(super.midlet, "收件箱", 1);
                alertScreen3.setPreviousScreen(super.midlet.noticeList);
                alertScreen3.setDirection(0);
                alertScreen3.appendText("该邮件已经被删除!");
                super.display.setCurrent(alertScreen3);
            }
            else if (command == this.backCommand) {
                // Every exit to another screen switches the display first and then clears the
                // midlet's contentScreen reference.
                super.display.setCurrent(super.midlet.noticeList);
                super.midlet.contentScreen = null;
            }
        }
        else if (this.mode == 7) {
            if (command == this.backCommand) {
                super.display.setCurrent(super.midlet.moreList);
                super.midlet.contentScreen = null;
            }
            else if (command == this.editCommand) {
                // Edit creates the profile form with action 12 and makes it current directly.
                super.midlet.actionForm = new ForumActionForm(super.midlet, "修改资料", 12);
                super.display.setCurrent(super.midlet.actionForm);
            }
        }
        else if (this.mode == 8 || this.mode == 10) {
            if (command == this.backCommand) {
                super.display.setCurrent(super.midlet.noticeList);
                super.midlet.contentScreen = null;
            }
            else if (command == this.replyCommand) {
                super.midlet.actionForm = new ForumActionForm(super.midlet, "跟帖", 8);
            }
            else if (command == this.friendCommand) {
                super.midlet.threadUserList = new ForumScreen(super.midlet, "漫连交友", 15);
            }
            else if (command == this.refreshCommand) {
                // Refresh starts and shows the loading screen itself, since the mode 10
                // constructor does not. It then builds a new page whose thread later makes that
                // page current.
                super.midlet.loadingScreen.start();
                super.display.setCurrent(super.midlet.loadingScreen);
                super.midlet.contentScreen = null;
                super.midlet.contentScreen = new ContentScreen(super.midlet, "漫连论坛", 10);
            }
        }
        else if (this.mode == 9) {
            if (command == this.backCommand) {
                super.display.setCurrent(super.midlet.mainMenu);
                super.midlet.contentScreen = null;
            }
            else if (command == this.refreshCommand) {
                super.midlet.loadingScreen.start();
                super.display.setCurrent(super.midlet.loadingScreen);
                super.midlet.contentScreen = null;
                // Mode 9 refresh replaces this page with a fresh mode 9 page, which posts its
                // request again.
                super.midlet.contentScreen = new ContentScreen(super.midlet, "NBA直播间", 9);
            }
        }
        else if (this.mode == 15) {
            // Any command in mode 15 returns to the thread-user list and clears userProfileScreen
            // rather than contentScreen.
            super.display.setCurrent(super.midlet.threadUserList);
            super.midlet.userProfileScreen = null;
        }
        else if (this.mode == 13) {
            super.display.setCurrent(super.midlet.mainMenu);
            super.midlet.contentScreen = null;
        }
        else if (this.mode == 16) {
            if (command == this.backCommand) {
                super.display.setCurrent(super.midlet.noticeList);
                super.midlet.contentScreen = null;
            }
            else {
                // Any command other than back, which here can only be delete, shows the loading
                // screen and runs the friend deletion on a new thread.
                super.midlet.loadingScreen.start();
                super.display.setCurrent(super.midlet.loadingScreen);
                new Thread(this).start();
            }
        }
        else if (this.mode == 20) {
            // Any command in mode 20 ends the application through destroyApp(false).
            super.midlet.destroyApp(false);
        }
        else if (this.mode == 99) {
            super.display.setCurrent(super.midlet.moreList);
            super.midlet.contentScreen = null;
        }
    }
    
    /**
     * Runs on a thread started by the constructor, or by commandAction in mode 16, and picks its
     * work by mode. Modes 1, 7, 15 and 99 reach no branch with work and return at once.
     */
    public void run() {
        if (this.mode == 8) {
            // Mode 8 needs no network: it appends the sender and content of the shared list item
            // at the inbox selection, hides the loading screen and shows this page.
            final MailItem mailItem = (MailItem)super.midlet.listItems.elementAt(super.midlet.noticeList.getSelectedIndex());
            this.appendText(mailItem.getSender());
            this.appendText(mailItem.getContent());
            super.midlet.loadingScreen.stop();
            super.display.setCurrent(this);
        }
        else if (this.mode == 9) {
            // Mode 9 posts with no body to serverUrl plus a fixed path, and the returned string
            // decides what follows.
            String responseText = "";
            final StringBuffer sb = new StringBuffer(super.midlet.serverUrl);
            sb.append("/MoGetNbaroomServlet");
            responseText = super.midlet.postRequest(sb.toString(), null);
            String substring = null;
            this.textBuffer = null;
            // The loading screen is stopped once, before branching, so either the alert or this
            // page replaces it.
            super.midlet.loadingScreen.stop();
            // "-20001" is returned when the network is unavailable
            if (responseText.equals("-20001")) {
                final AlertScreen alertScreen = new AlertScreen(super.midlet, "wap.app.example");
                alertScreen.setTimeout(-2);
                alertScreen.setPreviousScreen(super.midlet.mainMenu);
                alertScreen.setDirection(-1);
                alertScreen.appendText("网络不可用!");
                super.display.setCurrent(alertScreen);
                substring = null;
            }
            else {
                // the digit following "[$RET]" is the server's result code
                final int index = responseText.indexOf("[$RET]");
                // For a reply like "[$RET]0[$TYPE]…", indexOf gives 0 and substring(6, 7) is "0",
                // so the text from "[$TYPE]" on is parsed. Only the first parsed item's title is
                // appended. parseInt throws if that character is not a digit.
                if (Integer.parseInt(responseText.substring(index + 6, index + 7)) == 0) {
                    substring = responseText.substring(responseText.indexOf("[$TYPE]"));
                    final Vector notices = super.midlet.parseNotices(substring);
                    substring = null;
                    this.appendText(((MailItem)notices.elementAt(0)).getTitle());
                }
                // A non-zero result code appends nothing but still makes this page current.
                super.display.setCurrent(this);
            }
            substring = null;
        }
        else if (this.mode == 10) {
            String responseText = "";
            final StringBuffer sb = new StringBuffer(super.midlet.serverUrl);
            sb.append("/MoThreadContServlet");
            // Mode 10 sends the [$THREAD_ID] tag followed by the inbox list's selected id. The
            // reply is handled as in mode 9, except that a network failure returns to the inbox
            // list.
            this.textBuffer = new StringBuffer("[$THREAD_ID]");
            this.textBuffer.append(super.midlet.noticeList.getSelectedId());
            responseText = super.midlet.postRequest(sb.toString(), this.textBuffer.toString());
            String substring = null;
            this.textBuffer = null;
            super.midlet.loadingScreen.stop();
            if (responseText.equals("-20001")) {
                final AlertScreen alertScreen = new AlertScreen(super.midlet, "wap.app.example");
                alertScreen.setTimeout(-2);
                alertScreen.setPreviousScreen(super.midlet.noticeList);
                alertScreen.setDirection(-1);
                alertScreen.appendText("网络不可用!");
                super.display.setCurrent(alertScreen);
                substring = null;
            }
            else {
                final int index2 = responseText.indexOf("[$RET]");
                if (Integer.parseInt(responseText.substring(index2 + 6, index2 + 7)) == 0) {
                    substring = responseText.substring(responseText.indexOf("[$TYPE]"));
                    final Vector notices2 = super.midlet.parseNotices(substring);
                    substring = null;
                    this.appendText(((MailItem)notices2.elementAt(0)).getTitle());
                }
                super.display.setCurrent(this);
            }
            substring = null;
        }
        else if (this.mode != 13 && this.mode != 20) {
            if (this.mode == 16) {
                final MailItem mailItem2 = (MailItem)super.midlet.listItems.elementAt(super.midlet.noticeList.getSelectedIndex());
                String responseText = "";
                StringBuffer sb = new StringBuffer(super.midlet.serverUrl);
                sb.append("/MoDelFriendServlet");
                (this.textBuffer = new StringBuffer("[$FUNP_ID]")).append(super.midlet.account);
                this.textBuffer.append("[$OFUNP_ID]");
                this.textBuffer.append(mailItem2.getTitle());
                responseText = super.midlet.postRequest(sb.toString(), this.textBuffer.toString());
                sb = null;
                this.textBuffer = null;
                super.midlet.loadingScreen.stop();
                final AlertScreen alertScreen2 = new AlertScreen(super.midlet, "wap.app.example");
                if (responseText.equals("-20001")) {
                    alertScreen2.setTimeout(-2);
                    alertScreen2.setPreviousScreen(this);
                    alertScreen2.setDirection(-1);
                    alertScreen2.appendText("网络不可用!");
                    super.display.setCurrent(alertScreen2);
                }
                else {
                    final int index3 = responseText.indexOf("[$RET]");
                    // Codes 0, 1 and 2 each get an alert: success, unknown friend number, or
                    // failed operation. Any other code stops the loading screen without changing
                    // the display.
                    final int int1 = Integer.parseInt(responseText.substring(index3 + 6, index3 + 7));
                    if (int1 == 0) {
                        // On success noticeList is set to null, and the alert uses TIMEOUT_MS and
                        // leads to the midlet's actionForm rather than back to this page.
                        super.midlet.noticeList = null;
                        alertScreen2.setTimeout(AlertScreen.TIMEOUT_MS);
                        alertScreen2.setPreviousScreen(super.midlet.actionForm);
                        alertScreen2.setDirection(0);
                        alertScreen2.appendText("成功删除该好友!");
                        super.display.setCurrent(alertScreen2);
                    }
                    else if (int1 == 1) {
                        alertScreen2.setTimeout(-2);
                        alertScreen2.setPreviousScreen(this);
                        alertScreen2.setDirection(-1);
                        alertScreen2.appendText("好友漫连号不存在!");
                        super.display.setCurrent(alertScreen2);
                    }
                    else if (int1 == 2) {
                        alertScreen2.setTimeout(-2);
                        alertScreen2.setPreviousScreen(this);
                        alertScreen2.setDirection(-1);
                        alertScreen2.appendText("注意：操作失败!");
                        super.display.setCurrent(alertScreen2);
                    }
                }
            }
        }
        else {
            // Modes 13 and 20 share this branch and store the reply in the responseText field. The
            // local variable declared below shadows that field and only holds the parsed tail.
            final StringBuffer sb = new StringBuffer(super.midlet.serverUrl);
            if (this.mode == 13) {
                sb.append("/MoGetNbaplanServlet");
                this.responseText = super.midlet.postRequest(sb.toString(), null);
            }
            else if (this.mode == 20) {
                sb.append("/MoNbaLogoutServlet");
                (this.textBuffer = new StringBuffer("[$FUNP_ID]")).append(super.midlet.account);
                this.responseText = super.midlet.postRequest(sb.toString(), this.textBuffer.toString());
            }
            String responseText = null;
            if (this.responseText.equals("-20001")) {
                final AlertScreen alertScreen3 = new AlertScreen(super.midlet, "wap.app.example");
                alertScreen3.setTimeout(-2);
                // On network failure the alert returns to whatever page midlet.contentScreen
                // refers to at that moment, and promptScreen is cleared.
                alertScreen3.setPreviousScreen(super.midlet.contentScreen);
                alertScreen3.setDirection(-1);
                alertScreen3.appendText("对不起，网络不可用!");
                super.midlet.loadingScreen.stop();
                super.display.setCurrent(alertScreen3);
                responseText = null;
                super.midlet.promptScreen = null;
            }
            else {
                final int index4 = this.responseText.indexOf("[$RET]");
                if (Integer.parseInt(this.responseText.substring(index4 + 6, index4 + 7)) == 0) {
                    responseText = this.responseText.substring(this.responseText.indexOf("[$TYPE]"));
                    final Vector notices3 = super.midlet.parseNotices(responseText);
                    responseText = null;
                    this.appendText(((MailItem)notices3.elementAt(0)).getTitle());
                }
                else if (this.mode == 13) {
                    this.appendText("　对不起，未能取到NBA赛程规则！");
                }
                else if (this.mode == 20) {
                    this.appendText("　对不起，没有取得您的相关资料！");
                }
                super.midlet.loadingScreen.stop();
                super.display.setCurrent(this);
            }
        }
    }
}
