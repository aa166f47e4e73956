/*
 * Drives one list screen whose commands, items and actions depend on the menu type passed to the
 * constructor: a notice mailbox, friend pickers and a friend list, a user list for friend
 * requests, forum and thread lists, task and mystery boxes, treasure cards, story titles and gift
 * lists. The constructor fills rows from the midlet's shared Vectors or notice table, and
 * keyPressed and commandAction branch on the same type. Network work runs on a separate thread
 * through startWorker and run. Screens hand off through midlet fields such as subMenu,
 * browseScreen, mailScreen and friendScreen, so several actions read another screen's selection
 * and need the right list stored there first. Server replies are checked for the failure string
 * "-20001" and otherwise give a one-digit status after the "[$RET]" tag.
 */
package com.welbeno.reader;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * A canvas list that is also its own command listener and its own background task; menuType is
 * only assigned in the constructor, so one instance keeps one behavior for its lifetime.
 */
public class MenuScreen2 extends MessageListCanvas implements CommandListener, Runnable {
    /**
     * Builds the commands and items for the given type. Types 20, 22, 40 and 41 call setCurrent
     * themselves, showing either this list or a dialog whose previous screen is this list. Type 21
     * does so only when actors is not empty. The other types leave showing the screen to the
     * caller.
     */
    public MenuScreen2(EnglishMIDlet midlet, String title, int type) {
        super(midlet, title);
        // Every later branch in keyPressed, commandAction and run, and the notice loading in
        // refreshList, keys off this value. A type not handled below gets no commands and no rows,
        // but still gets this listener.
        menuType = type;
        if (menuType == 1) {
            // 我的短文邮局
            primaryCommand = new Command("读邮件", Command.OK, 1);
            writeCommand = new Command("写邮件", Command.OK, 2);
            deleteCommand = new Command("删除", Command.OK, 3);
            clearCommand = new Command("清空", Command.OK, 3);
            backCommand = new Command("返回", Command.BACK, 0);
            addCommand(writeCommand);
            addCommand(primaryCommand);
            addCommand(deleteCommand);
            addCommand(clearCommand);
            addCommand(backCommand);
            // refreshList reads midlet.notices and writes midlet.menu.hasUnread, so both must be
            // set before a type-1 list is built.
            refreshList();
        } else if (menuType == 6 || menuType == 26) {
            // 写邮件/送礼物第一步
            primaryCommand = new Command("确定", Command.OK, 1);
            backCommand = new Command("返回", Command.BACK, 0);
            // Types 6 and 26 build the same friend picker; they differ only in the form opened on
            // OK and in the screen returned to on Back.
            addCommand(primaryCommand);
            addCommand(backCommand);
            // Initialize the friend list.
            PlayerInfo p;
            StringBuffer sb;
            int i, max = midlet.friends.size();
            for (i = 0; i < max; i++) {
                p = (PlayerInfo)midlet.friends.elementAt(i);
                sb = new StringBuffer();
                // Each label is item02 followed by item01 in brackets, so item02 "abc" with item01
                // "12" gives "abc[12]".
                sb.append(p.getItem02());
                sb.append("[");
                sb.append(p.getItem01());
                sb.append("]");
                // The key stored with each item is the friend's item01, and getSelectedKey
                // returns it later. Items follow the Vector order, so a list index is also an
                // index into friends.
                addItem(sb.toString(), 0, p.getItem01());
                sb = null;
            }
            p = null;
            sb = null;
        } else if (menuType == 16) {
            // 我的好友
            backCommand = new Command("返回", Command.BACK, 0);
            // In the friend list the detail command carries the delete label, and commandAction
            // treats detailCommand as delete for this type. FIRE sends nothing here, since type 16
            // is not in keyPressed's switch.
            detailCommand = new Command("删除", Command.OK, 1);
            addFriendCommand = new Command("加好友", Command.OK, 2);
            addCommand(detailCommand);
            addCommand(backCommand);
            addCommand(addFriendCommand);
            // Initialize the friend list.
            PlayerInfo p;
            StringBuffer sb;
            String t;
            int i, max = midlet.friends.size();
            for (i = 0; i < max; i++) {
                p = (PlayerInfo)midlet.friends.elementAt(i);
                sb = new StringBuffer();
                sb.append(p.getItem02());
                sb.append("[");
                sb.append(p.getItem01());
                sb.append("]");
                t = p.getItem06();
                if (t.equals("1")) {
                }
                addItem(sb.toString(), 0, p.getItem01());
                sb = null;
                t = null;
            }
            p = null;
            sb = null;
        } else if (menuType == 15) {
            // 交友信息
            backCommand = new Command("返回", Command.BACK, 1);
            primaryCommand = new Command("交友", Command.OK, 0);
            writeCommand = new Command("留言", Command.OK, 2);
            giftCommand = new Command("送礼", Command.OK, 3);
            addCommand(primaryCommand);
            addCommand(backCommand);
            addCommand(writeCommand);
            addCommand(giftCommand);
            // Initialize the friend list.
            PlayerInfo p;
            StringBuffer sb;
            // Rows come from midlet.userList rather than friends, but use the same label and key
            // scheme as the pickers above.
            int i, max = midlet.userList.size();
            if (max > 0) {
                for (i = 0; i < max; i++) {
                    p = (PlayerInfo)midlet.userList.elementAt(i);
                    sb = new StringBuffer();
                    sb.append(p.getItem02());
                    sb.append("[");
                    sb.append(p.getItem01());
                    sb.append("]");
                    addItem(sb.toString(), 0, p.getItem01());
                    p = null;
                    sb = null;
                }
            }
            p = null;
            sb = null;
        } else if (menuType == 34) {
            // 论坛列表
            midlet.groupCode = midlet.browseScreen.getSelectedKey();
            detailCommand = new Command("阅读", Command.OK, 1);
            primaryCommand = new Command("新帖", Command.OK, 2);
            backCommand = new Command("返回", Command.BACK, 3);
            addCommand(detailCommand);
            addCommand(primaryCommand);
            addCommand(backCommand);
            // run for type 34 loads the thread titles, appends them as rows and makes this list
            // current unless the request failed.
            startWorker();
        } else if (menuType == 12) {
            // 论坛
            primaryCommand = new Command("进入", Command.OK, 1);
            backCommand = new Command("返回", Command.BACK, 2);
            addCommand(primaryCommand);
            addCommand(backCommand);
            if (midlet.forumTitles.size() > 0) {
                PlayerInfo p;
                int i, max = midlet.forumTitles.size();
                for (i = 0; i < max; i++) {
                    p = (PlayerInfo)midlet.forumTitles.elementAt(i);
                    // Forum rows show item02 and are keyed by item01. run later reads forumTitles
                    // at the selected index, which works because rows follow the Vector order.
                    addItem(p.getItem02(), 0, p.getItem01());
                }
                p = null;
            }
        } else if (menuType == 20) {
            // 任务宝箱
            primaryCommand = new Command("确定", Command.OK, 1);
            backCommand = new Command("返回", Command.BACK, 2);
            addCommand(backCommand);
            addCommand(primaryCommand);
            if (midlet.cards.size() > 0) {
                PlayerInfo p;
                int i, max = midlet.cards.size();
                for (i = 0; i < max; i++) {
                    p = (PlayerInfo)midlet.cards.elementAt(i);
                    // Card rows follow midlet.cards order, which lets the type-21 give action
                    // index cards with this list's selection.
                    addItem(p.getItem02(), 0, p.getItem01());
                }
                p = null;
                display.setCurrent(this);
            } else {
                MenuScreen dialog = new MenuScreen(midlet, "wap.portal.example");
                dialog.setState(-2);
                dialog.setPreviousScreen(this);
                dialog.setSelection(0);
                dialog.addText("您的任务宝箱中暂时没有物品！");
                display.setCurrent(dialog);
                dialog = null;
            }
        } else if (menuType == 21) {
            // 藏宝卡
            primaryCommand = new Command("赠送", Command.OK, 1);
            detailCommand = new Command("详情", Command.OK, 1);
            backCommand = new Command("返回", Command.BACK, 2);
            addCommand(backCommand);
            addCommand(primaryCommand);
            addCommand(detailCommand);
            if (midlet.actors.size() > 0) {
                PlayerInfo p;
                int i, max = midlet.actors.size();
                for (i = 0; i < max; i++) {
                    p = (PlayerInfo)midlet.actors.elementAt(i);
                    // Rows follow midlet.actors order; the give action indexes actors with this
                    // list's selection.
                    addItem(p.getItem02(), 0, p.getItem01());
                }
                p = null;
                display.setCurrent(this);
            }
        } else if (menuType == 22) {
            // 剧情列表
            primaryCommand = new Command("确定", Command.OK, 1);
            backCommand = new Command("返回", Command.BACK, 2);
            addCommand(backCommand);
            addCommand(primaryCommand);
            if (midlet.titles.size() > 0) {
                PlayerInfo p;
                int i, max = midlet.titles.size();
                for (i = 0; i < max; i++) {
                    p = (PlayerInfo)midlet.titles.elementAt(i);
                    addItem(p.getItem02(), 0, p.getItem01());
                }
                p = null;
                display.setCurrent(this);
            } else {
                MenuScreen dialog = new MenuScreen(midlet, "wap.portal.example");
                dialog.setState(-2);
                dialog.setPreviousScreen(this);
                dialog.setSelection(0);
                dialog.addText("第2节后才有游戏全景！");
                display.setCurrent(dialog);
                dialog = null;
            }
        } else if (menuType == 40 || menuType == 41) {
            //我的礼品 / 送礼列表
            if (menuType == 41) {
                primaryCommand = new Command("确定", Command.OK, 1);
            } else {
                primaryCommand = new Command("赠送", Command.OK, 2);
                detailCommand = new Command("浏览", Command.OK, 1);
                addCommand(detailCommand);
            }
            backCommand = new Command("返回", Command.BACK, 2);
            addCommand(backCommand);
            addCommand(primaryCommand);
            if (midlet.gifts.size() > 0) {
                PlayerInfo p;
                int i, max = midlet.gifts.size();
                for (i = 0; i < max; i++) {
                    p = (PlayerInfo)midlet.gifts.elementAt(i);
                    addItem(p.getItem02(), 0, p.getItem01());
                }
                p = null;
                display.setCurrent(this);
            } else {
                MenuScreen dialog = new MenuScreen(midlet, "wap.portal.example");
                dialog.setState(-2);
                dialog.setPreviousScreen(this);
                dialog.setSelection(0);
                dialog.addText("你的神秘宝箱暂时没有物品!");
                display.setCurrent(dialog);
                dialog = null;
            }
        } else if (menuType == 98) {
            // 宝箱
            backCommand = new Command("返回", Command.BACK, 0);
            primaryCommand = new Command("确定", Command.OK, 1);
            addCommand(backCommand);
            addCommand(primaryCommand);
            // Both rows carry null keys; commandAction picks the box by row index alone, 0 for the
            // task box and 1 for the mystery box.
            addItem("任务宝箱", 0, null);
            addItem("神秘宝箱", 0, null);
        }
        // Set last, after every command for this type exists; commandAction compares c with these
        // fields by identity.
        setCommandListener(this);
    }

    protected void keyPressed(int keyCode) {
        // The parent's handling runs first. After it, FIRE is turned into the command a soft key
        // would send, passed with a null Displayable, which commandAction never reads.
        super.keyPressed(keyCode);
        if (getGameAction(keyCode) == Canvas.FIRE) {
            // Types 16, 26 and 41 are not listed, so FIRE sends nothing for them. Types 15, 34 and
            // 40 send detailCommand, and the other listed types send primaryCommand.
            switch (menuType) {
                case 1:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 20:
                case 21:
                case 22:
                case 98: {
                    commandAction(primaryCommand, null);
                }
                break;
                case 15:
                case 34:
                case 40: {
                    commandAction(detailCommand, null);
                }
                break;
            }
        }
    }

    /**
     * Branches first on menuType, then on which command arrived, comparing c by identity with this
     * instance's Command fields; the Displayable argument is not read.
     */
    public void commandAction(Command c, Displayable s) {
        if (menuType == 1) {
            // My notices
            if (c == primaryCommand) {
                // Read the selected notice.
                if (getSelectedIndex() >= 0) {
                    midlet.detailScreen = new DetailScreen(midlet, "短文邮局", 1);
                    display.setCurrent(midlet.detailScreen);
                }
            } else if (c == writeCommand) {
                // The type-6 friend picker returns to midlet.mailScreen on Back, which must hold
                // this mailbox.
                midlet.subMenu = new MenuScreen2(midlet, "我的好友", 6);
                display.setCurrent(midlet.subMenu);
            } else if (c == deleteCommand) {
                if (getSelectedIndex() >= 0) {
                    // Index and key are read from midlet.mailScreen rather than this, so that
                    // field must reference this mailbox. The key is a notices table key as text,
                    // so "17" deletes notice 17 and removes the entry keyed by Integer 17.
                    int currentSelected = midlet.mailScreen.getSelectedIndex();
                    // Delete the notice.
                    int r = Integer.parseInt(midlet.mailScreen.getSelectedKey());
                    midlet.deleteNotice(r);
                    midlet.notices.remove(new Integer(r));
                    midlet.mailScreen.setSelectedIndex(currentSelected);
                    MenuScreen dialog = new MenuScreen(midlet, "wap.portal.example");
                    dialog.setState(MenuScreen.DELAY_MS);
                    // refreshList rebuilds from the smaller table and clamps the restored index.
                    // With 3 notices and row 2 selected, a delete leaves 2 notices and row 1
                    // selected.
                    refreshList();
                    dialog.setPreviousScreen(this);
                    dialog.setSelection(0);
                    dialog.addText("该邮件已经被删除!");
                    display.setCurrent(dialog);
                    dialog = null;
                }
            } else if (c == clearCommand) {
                // Records are deleted from storage first. The in-memory table is then emptied, and
                // refreshList runs with size 0, which leaves the selection at -1.
                clearNotices();
                MenuScreen dialog = new MenuScreen(midlet, "wap.portal.example");
                dialog.setState(MenuScreen.DELAY_MS);
                midlet.notices.clear();
                refreshList();
                dialog.setPreviousScreen(this);
                dialog.setSelection(0);
                dialog.addText("邮件全部被清空!");
                display.setCurrent(dialog);
                dialog = null;
            } else if (c == backCommand) {
                // Clears the midlet's reference to this mailbox after leaving it for the main
                // menu.
                display.setCurrent(midlet.menu);
                midlet.mailScreen = null;
            }
        } else if (menuType == 6 || menuType == 26) {
            // Write notice (1st step)/gift notice
            if (c == primaryCommand) {
                // Only OK with a selected friend creates a form: type 13 for a letter and 23 for a
                // gift letter. This method does not itself make the form current.
                if (getSelectedIndex() >= 0) {
                    if (menuType == 6) {
                        midlet.inputForm = new InputForm(midlet, "写邮件", 13);
                    } else if (menuType == 26) {
                        midlet.inputForm = new InputForm(midlet, "礼物邮件", 23);
                    }
                }
            } else {
                // Any command other than OK acts as Back. Type 6 returns to the mailbox. Type 26
                // returns to midlet.subMenu, where type 98 stores the gift list that opens this
                // picker, and clears giftCardScreen.
                if (menuType == 6) {
                    display.setCurrent(midlet.mailScreen);
                    midlet.subMenu = null;
                } else if (menuType == 26) {
                    display.setCurrent(midlet.subMenu);
                    midlet.giftCardScreen = null;
                }
            }
        } else if (menuType == 16) {
            // 我的好友
            if (c == backCommand) {
                // Back leaves for the main menu and drops subMenu, the field that holds this
                // friend list.
                display.setCurrent(midlet.menu);
                midlet.subMenu = null;
            } else if (c == addFriendCommand) {
                // 加入好友
                midlet.inputForm = new InputForm(midlet, "加入好友", 15);
                display.setCurrent(midlet.inputForm);
            } else if (c == detailCommand) {
                // 删除好友
                if (getSelectedIndex() >= 0) {
                    // Both the lookup and the removal use midlet.subMenu's selection, so that
                    // field must hold this list. The id is saved before removeElementAt shifts the
                    // later friends down.
                    targetFriendId = ((PlayerInfo)midlet.friends.elementAt(midlet.subMenu.getSelectedIndex())).getItem01();
                    midlet.friends.removeElementAt(midlet.subMenu.getSelectedIndex());
                    midlet.subMenu = null;
                    // The list is rebuilt from the shortened friends Vector, and the confirmation
                    // returns to the new screen. startWorker below still runs on this old
                    // instance, whose type 16 makes run send the delete request for
                    // targetFriendId.
                    midlet.subMenu = new MenuScreen2(midlet, "我的好友", 16);
                    MenuScreen ms = new MenuScreen(midlet, "wap.portal.example");
                    ms.setState(MenuScreen.DELAY_MS);
                    ms.setSelection(0);
                    ms.setPreviousScreen(midlet.subMenu);
                    ms.addText("删除好友的请求已发出!");
                    display.setCurrent(ms);
                    ms = null;
                    startWorker();
                }
            }
        } else if (menuType == 15) {
            // 交友 - Friend make
            if (c == backCommand) {
                // Back returns to midlet.detailScreen, clears friendScreen and sets suspended to
                // false on that detail screen.
                display.setCurrent(midlet.detailScreen);
                midlet.friendScreen = null;
                midlet.detailScreen.suspended = false;
            } else if (c == primaryCommand) {
                // 交友
                if (getSelectedIndex() >= 0) {
                    MenuScreen ms = new MenuScreen(midlet, "wap.portal.example");
                    ms.setState(MenuScreen.DELAY_MS);
                    ms.setSelection(0);
                    // The confirmation leads back to midlet.friendScreen, the field that this
                    // type's Back clears.
                    ms.setPreviousScreen(midlet.friendScreen);
                    ms.addText("交友信息已发出!");
                    display.setCurrent(ms);
                    ms = null;
                    // targetFriendId must be set before startWorker. run for type 15 with a
                    // selection posts it as the other party of the friend request.
                    targetFriendId = getSelectedKey();
                    // Send the request.
                    startWorker();
                }
            } else if (c == writeCommand) {
                // 留言
                if (getSelectedIndex() >= 0) {
                    // Creates the message form, type 16, for the selected user.
                    midlet.inputForm = new InputForm(midlet, "留言", 16);
                }
            } else if (c == giftCommand) {
                // 送礼
                if (getSelectedIndex() >= 0) {
                    // The type-41 gift list makes itself, or the empty-box dialog, current from
                    // its constructor; its Back returns to friendScreen.
                    midlet.giftScreen = new MenuScreen2(midlet, "礼品列表", 41);
                }
            }
        } else if (menuType == 34) {
            // Threads
            if (c == backCommand) {
                // Back releases the thread list and the subMenu reference before returning to the
                // forum list, then requests a collection.
                threadList = null;
                midlet.subMenu = null;
                display.setCurrent(midlet.browseScreen);
                System.gc();
            } else if (c == primaryCommand) {
                // groupCode is set again from the forum list's current selection before the form is
                // created.
                midlet.groupCode = midlet.browseScreen.getSelectedKey();
                midlet.inputForm = new InputForm(midlet, "新帖", 7);
            } else if (c == detailCommand) {
                if (getSelectedIndex() >= 0) {
                    // groupCode is refreshed from the forum list, then the loading screen is
                    // shown, and only then is the type-10 DetailScreen created.
                    midlet.groupCode = midlet.browseScreen.getSelectedKey();
                    midlet.connectScreen.startLoading();
                    display.setCurrent(midlet.connectScreen);
                    midlet.detailScreen = new DetailScreen(midlet, "漫聊论坛", 10);
                }
            }
        } else if (menuType == 12) {
            // Forum
            if (c == backCommand) {
                display.setCurrent(midlet.menu);
                midlet.browseScreen = null;
                System.gc();
            } else if (c == primaryCommand) {
                if (getSelectedIndex() >= 0) {
                    // The loading screen is shown before the worker starts. run for type 12 builds
                    // the type-34 thread list in subMenu, and that list's constructor starts its
                    // own worker to fetch the titles.
                    midlet.connectScreen.startLoading();
                    display.setCurrent(midlet.connectScreen);
                    this.startWorker();
                }
            }
        } else if (menuType == 22) {
            // 剧情地图
            if (c == backCommand) {
                display.setCurrent(midlet.menu);
                midlet.subMenu = null;
            } else if (c == primaryCommand) {
                if (getSelectedIndex() >= 0) {
                    midlet.connectScreen.startLoading();
                    display.setCurrent(midlet.connectScreen);
                    // titles is indexed by this list's selection, which lines up because the
                    // items were added in titles order.
                    PlayerInfo item = (PlayerInfo)midlet.titles.elementAt(this.getSelectedIndex());
                    // The detail screen is titled with the story row's item02 and created as type
                    // 30 while the loading screen is up.
                    midlet.detailScreen = new DetailScreen(midlet, item.getItem02(), 30);
                    item = null;
                }
            }
        } else if (menuType == 21) {
            // 藏宝卡
            if (c == backCommand) {
                // Back returns to the task box held in subMenu, or to the main menu when subMenu
                // is null; targetMenu, which holds this list, is cleared either way.
                if (midlet.subMenu == null) {
                    display.setCurrent(midlet.menu);
                } else {
                    display.setCurrent(midlet.subMenu);
                }
                midlet.targetMenu = null;
            } else if (c == primaryCommand) {
                if (getSelectedIndex() >= 0) {
                    // The checks run in order, and the first that holds picks the message: a
                    // running countdown, then a timed type-1 task that is no longer running, then
                    // a timed type-0 task still running. Only when none holds is the selected card
                    // tried against the task item.
                    if (midlet.taskScreen.countdownRunning) {
                        // 原地停留
                        MenuScreen dialog = new MenuScreen(midlet, "wap.portal.example");
                        dialog.setState(-2);
                        dialog.setSelection(-1);
                        dialog.setPreviousScreen(this);
                        dialog.setSelection(-1);
                        // The text combines midlet.chanceMax with the countdown's remaining
                        // seconds from taskScreen.
                        dialog.addText("原地停留" + midlet.chanceMax + "分钟，现在还剩" +
                                       midlet.taskScreen.countdownSeconds + "秒。");
                        display.setCurrent(dialog);
                        dialog = null;
                    } else if (midlet.taskMinutes > 0 && midlet.taskType == 1
                               && midlet.taskScreen.taskRunning != true) {
                        MenuScreen dialog = new MenuScreen(midlet, "wap.portal.example");
                        dialog.setState(-2);
                        dialog.setPreviousScreen(this);
                        dialog.setSelection(1);
                        dialog.addText("本次任务时间已经用完，请操作“继续”重新开始本任务!");
                        display.setCurrent(dialog);
                        dialog = null;
                    } else if (midlet.taskMinutes > 0 && midlet.taskType == 0 &&
                               midlet.taskScreen.taskRunning == true) {
                        MenuScreen dialog = new MenuScreen(midlet, "wap.portal.example");
                        dialog.setState(-2);
                        dialog.setPreviousScreen(this);
                        dialog.setSelection(1);
                        dialog.addText("快去完成你的任务，不要在这停留!");
                        display.setCurrent(dialog);
                        dialog = null;
                    } else {
                        // The task item comes from the task box list held in midlet.subMenu, and
                        // the card from this list. The card matches when its item01 equals
                        // the task item's item03, both trimmed; for example " K1" and "K1 " match.
                        PlayerInfo item = (PlayerInfo)midlet.cards.elementAt(midlet.subMenu.getSelectedIndex());
                        // productId is the task item's item01 as a number. run for type 21 sends
                        // it, so it must be set before startWorker.
                        productId = Integer.parseInt(item.getItem01());
                        String p = item.getItem03();
                        String t = item.getItem04(), u = item.getItem05();
                        // item04 is the text shown on a match and item05 the text shown on a
                        // mismatch; both are also stored on the midlet.
                        midlet.giftResult = t;
                        midlet.giftMessage = u;
                        item = (PlayerInfo)midlet.actors.elementAt(this.getSelectedIndex());
                        String selectedCardName = item.getItem01();
                        MenuScreen dialog = new MenuScreen(midlet, "wap.portal.example");
                        dialog.setState(-2);
                        dialog.setPreviousScreen(this);
                        dialog.setSelection(1);
                        if (selectedCardName.trim().compareTo(p.trim()) == 0) {
                            // A matching card for another product id is refused; only
                            // taskProductId completes the task.
                            if (productId != midlet.taskProductId) {
                                dialog.addText("这是以后的任务，现在不需执行！");
                            } else {
                                // A timed type-1 task that is still running counts as done in
                                // time: its flag is cleared and its timer cancelled before the
                                // success text is added.
                                if (midlet.taskMinutes > 0 && midlet.taskType == 1 &&
                                    midlet.taskScreen.taskRunning == true) {
                                    midlet.taskScreen.taskRunning = false;
                                    if (midlet.taskScreen.taskTimer != null) {
                                        midlet.taskScreen.taskTimer.cancel();
                                    }
                                    midlet.taskScreen.taskTimer = null;
                                    dialog.addText("真不错，在规定时间内完成了该任务!");
                                }
                                // After a match the give and detail soft-key commands are removed,
                                // leaving Back.
                                removeCommand(primaryCommand);
                                removeCommand(detailCommand);
                                dialog.addText(t);
                                // midlet.subMenu is still needed here for the index, so it is set
                                // to null only after this removal, made before the worker can replace the list.
                                midlet.cards.removeElementAt(midlet.subMenu.getSelectedIndex());
                                // The worker posts the card removal for productId; on status 0 it
                                // replaces midlet.cards with the list the server sends back.
                                startWorker();
                                // The dialog now leads to a new NextSceneScreen, whose animation
                                // starts here, and sceneIndex restarts at 0.
                                midlet.nextScene = new NextSceneScreen(midlet);
                                midlet.nextScene.startAnimation();
                                dialog.setPreviousScreen(midlet.nextScene);
                                midlet.sceneIndex = 0;
                                midlet.targetMenu = null;
                                midlet.subMenu = null;
                            }
                        } else {
                            dialog.addText(u);
                        }
                        display.setCurrent(dialog);
                        dialog = null;
                        item = null;
                        p = null;
                        t = null;
                        u = null;
                    }
                }
            } else if (c == detailCommand) {
                if (getSelectedIndex() >= 0) {
                    midlet.detailScreen = new DetailScreen(midlet, "资料", 21);
                    display.setCurrent(midlet.detailScreen);
                }
            }
        } else if (menuType == 20) {
            // 任务宝箱
            if (c == backCommand) {
                // Back returns to midlet.browseScreen and drops this list from subMenu.
                display.setCurrent(midlet.browseScreen);
                midlet.subMenu = null;
            } else if (c == primaryCommand) {
                if (getSelectedIndex() >= 0) {
                    // The type-21 constructor makes itself current only when actors is not empty.
                    // With no actors, the display stays as it is.
                    midlet.targetMenu = new MenuScreen2(midlet, "赠送对象", 21);
                }
            }
        } else if (menuType == 40 || menuType == 41) {
            if (c == backCommand) {
                if (menuType == 40) {
                    // Type 40 goes back to browseScreen and clears subMenu; type 41 goes back to
                    // friendScreen and clears giftScreen.
                    display.setCurrent(midlet.browseScreen);
                    midlet.subMenu = null;
                } else {
                    display.setCurrent(midlet.friendScreen);
                    midlet.giftScreen = null;
                }
            } else if (c == primaryCommand) {
                if (getSelectedIndex() >= 0) {
                    if (menuType == 40) {
                        // Giving from the type-40 gift list picks a friend with a type-26 picker.
                        // Giving from type 41 opens gift form type 33 instead.
                        midlet.giftCardScreen = new MenuScreen2(midlet, "我的好友", 26);
                        display.setCurrent(midlet.giftCardScreen);
                    } else {
                        midlet.inputForm = new InputForm(midlet, "礼物邮件", 33);
                    }
                }
            } else if (c == detailCommand) {
                if (getSelectedIndex() >= 0) {
                    // Browsing shows the loading screen and lets the worker fetch the gift's three
                    // pictures.
                    midlet.connectScreen.startLoading();
                    display.setCurrent(midlet.connectScreen);
                    startWorker();
                }
            }
        } else if (menuType == 98) {
            // 宝箱
            if (c == backCommand) {
                display.setCurrent(midlet.menu);
                midlet.browseScreen = null;
            } else {
                // Any command other than Back lands here. Row 0 builds the task box (type 20) and
                // row 1 the mystery box (type 40), each stored in subMenu; any other index does
                // nothing.
                int index = getSelectedIndex();
                if (index == 0) {
                    midlet.subMenu = new MenuScreen2(midlet, "任务宝箱", 20);
                } else if (index == 1) {
                    midlet.subMenu = new MenuScreen2(midlet, "神秘宝箱", 40);
                }
            }
        }
    }

    public void clearNotices() {
        try {
            // Every record id from the enumeration is deleted, then the store is closed. An
            // exception at any step ends the method with no report, and the type-1 clear action
            // still empties midlet.notices afterwards.
            RecordStoreHelper store = new RecordStoreHelper();
            RecordStore rs = store.openStore("noticeStore", true);
            RecordEnumeration el = store.enumerateRecords(rs);
            int index;
            while (el.hasNextElement()) {
                index = el.nextRecordId();
                store.deleteRecord(rs, index);
            }
            store.closeStore(rs);
            el = null;
            store = null;
            rs = null;
        } catch (Exception ex) {
        }
    }

    /**
     * Gives false when the request failed; its network dialog is then shown, and leads back to
     * this list.
     */
    boolean loadThreadTitles() {
        int idx;
        String ret = "";
        StringBuffer url = new StringBuffer(midlet.serverUrl);
        StringBuffer params = new StringBuffer();
        if (menuType == 34) {
            // Get the thread titles.
            url.append("/MoThreadTitleListServlet");
            // The request goes to serverUrl plus the thread title servlet, with the forum key
            // after the tag, so key "5" sends "[$GROUP_CD]5".
            params.append("[$GROUP_CD]");
            params.append(midlet.browseScreen.getSelectedKey());
            ret = midlet.postRequest(url.toString(), params.toString());
        }
        url = null;
        // The loading screen's timers are stopped whether or not the request succeeded.
        midlet.connectScreen.stopTimers();
        if (ret.equals("-20001")) {
            // 请求失败，网络或服务不可用
            MenuScreen dialog = new MenuScreen(midlet, "wap.portal.example");
            dialog.setState(-2);
            dialog.setPreviousScreen(this);
            dialog.setSelection(-1);
            dialog.addText("网络不可用,请稍后再试!");
            display.setCurrent(dialog);
            dialog = null;
        } else {
            // The status is the single character after the six-character "[$RET]" tag, so in
            // "[$RET]0[$TYPE]..." the substring from idx+6 to idx+7 is "0".
            idx = ret.indexOf("[$RET]");
            if (Integer.parseInt(ret.substring(idx + 6, idx + 7)) == 0) {
                // On status 0 threadList becomes the records parsed from the "[$TYPE]" tag onward;
                // any other status keeps the list held before.
                threadList = midlet.parseRecords(ret.substring(ret.indexOf("[$TYPE]")));
            }
        }
        return !ret.equals("-20001");
    }

    public void refreshList() {
        // The previous selection is kept and clamped to the new size. A saved 5 with 3 notices
        // gives 2. With no notices it becomes -1, and a negative index with notices present
        // becomes 0. The top row is kept too, but never below the selection.
        int saveIndex = selectedIndex;
        int saveTop = topIndex;
        clear();
        if (menuType == 1) {
            int size = midlet.notices.size();
            selectedIndex = (saveIndex > size - 1) ? size - 1 : saveIndex;
            if (size > 0) {
                if (selectedIndex < 0) {
                    selectedIndex = 0;
                }
                topIndex = (saveTop > selectedIndex) ? selectedIndex : saveTop;
            }
            // Load them.
            Enumeration en = midlet.notices.keys();
            Integer t;
            PlayerInfo p;
            String title;
            boolean hasNew = false;
            while (en.hasMoreElements()) {
                t = (Integer)en.nextElement();
                p = (PlayerInfo)midlet.notices.get(t);
                title = p.getItem03();
                // An item08 of "0" or "" counts as new: such items get flag 3 and set the main
                // menu's hasUnread. All other items get flag 4.
                if (!p.getItem08().equals("0") && !p.getItem08().equals("")) {
                    addItem(title, 4, t.toString());
                } else {
                    addItem(title, 3, t.toString());
                    hasNew = true;
                }
                title = null;
                t = null;
                p = null;
            }
            en = null;
            // The main menu's unread marker is true only if some row got flag 3 in this pass.
            midlet.menu.hasUnread = hasNew;
        }
        // Repaints only when this list is the current screen.
        if (display.getCurrent() == this) {
            refresh();
        }
    }

    public void run() {
        int idx;
        // running is set on entry and cleared at the end and before the type-40 early return;
        // startWorker checks it before starting another thread.
        running = true;
        String ret;
        if (menuType == 15 || menuType == 34 || menuType == 12) {
            // Type 12 with a selection only builds the type-34 thread list in subMenu, titled with
            // the forum row's item02; that constructor starts its own worker.
            if (menuType == 12 && getSelectedIndex() >= 0) {
                // Load the thread title data.
                PlayerInfo temp = (PlayerInfo)midlet.forumTitles.elementAt(getSelectedIndex());
                midlet.subMenu = new MenuScreen2(midlet, temp.getItem02(), 34);
                temp = null;
            } else if (menuType != 15 || getSelectedIndex() < 0) {
                boolean loaded = loadThreadTitles();
                int count = -1;
                // count stays -1 for other types, so the loop does not run. For type 34 it is
                // threadList's size, which after a failed or non-zero reply is the list held
                // before.
                if (menuType == 34) {
                    count = threadList.size();
                }
                // Add these items to the list.
                PlayerInfo temp;
                for (int i = 0; i < count; i++) {
                    if (menuType == 34) {
                        temp = (PlayerInfo)threadList.elementAt(i);
                        addItem(temp.getItem02(), 0, temp.getItem01());
                        temp = null;
                    }
                }
                temp = null;
                midlet.connectScreen.stopTimers();
                // A failed request leaves its dialog on screen.
                if (loaded) {
                    display.setCurrent(this);
                }
            } else {
                StringBuffer url = new StringBuffer(midlet.serverUrl);
                url.append("/MoAddFriendServlet");
                StringBuffer params = new StringBuffer();
                // Parameters are tag-value pairs, so user "a" and target "b" send
                // "[$FUNP_ID]a[$OFUNP_ID]b".
                params.append("[$FUNP_ID]");
                params.append(midlet.userName);
                params.append("[$OFUNP_ID]");
                params.append(targetFriendId);
                ret = midlet.postRequest(url.toString(), params.toString());
                url = null;
                params = null;
                if (ret.equals("-20001")) {
                    // 请求失败，网络或服务不可用
                } else {
                    idx = ret.indexOf("[$RET]");
                    // On status 0 the friend list is reloaded; any other status leaves it alone.
                    if (Integer.parseInt(ret.substring(idx + 6, idx + 7)) == 0) {
                        midlet.taskScreen.loadFriends();
                    }
                }
                ret = null;
            }
        } else if (menuType == 21) {
            // 赠送牌
            StringBuffer url = new StringBuffer(midlet.serverUrl);
            url.append("/MoBookDelCardServlet");
            StringBuffer params = new StringBuffer();
            params.append("[$BOOK_NO]");
            params.append(midlet.bookNo);
            params.append("[$FUNP_ID]");
            params.append(midlet.userName);
            params.append("[$PRODUCT_ID]");
            params.append(productId);
            ret = midlet.postRequest(url.toString(), params.toString());
            url = null;
            params = null;
            if (ret.equals("-20001")) {
                // 网络不可用
            } else {
                idx = ret.indexOf("[$RET]");
                if (Integer.parseInt(ret.substring(idx + 6, idx + 7)) == 0) {
                    // 重新加载任务宝箱!!
                    midlet.cards.removeAllElements();
                    midlet.cards = midlet.parseRecords(ret.substring(ret.indexOf("[$TYPE]")));
                }
            }
        } else if (menuType == 40) {
            // 显示礼物图片
            midlet.imageData = null;
            midlet.imageDataSecond = null;
            midlet.imageDataThird = null;
            System.gc();
            String t = "";
            String p = "";
            PlayerInfo item;
            int j, max = midlet.gifts.size();
            for (j = 0; j < max; j++) {
                item = (PlayerInfo)midlet.gifts.elementAt(j);
                // The gift is found by matching its item01 to the selected key of
                // midlet.subMenu. With no match, t and p stay "".
                if (item.getItem01().compareTo(midlet.subMenu.getSelectedKey()) == 0) {
                    t = item.getItem04();
                    p = item.getItem03();
                    break;
                }
            }
            item = null;
            // Slots 0 to 2 are fetched in order, each into the image slot with the same number.
            for (int i = 0; i < 3; i++) {
                // Load or reload it.
                int retryCount = 0;
                // The path is the gift's trimmed item03 followed by the slot number: item03 "7"
                // gives ".../giftpic/70.png", "71.png" and "72.png".
                String icon = new StringBuffer().append("/funnies/data/download/giftpic/").append(p.trim()).append(i).append(".png").toString();
                // Each picture gets up to four attempts, with retryCount 0 through 3. Success
                // breaks out with retryCount at most 3, while four failures leave it at 4.
                while (retryCount <= 3) {
                    midlet.fetchImage(icon, i);
                    if (midlet.requestSucceeded) {
                        icon = null;
                        break;
                    }
                    retryCount++;
                }
                // After four failed attempts on any slot, the loading timers stop, a network
                // dialog leading to the main menu is shown, and the worker ends without fetching
                // the later slots.
                if (retryCount > 3) {
                    midlet.connectScreen.stopTimers();
                    MenuScreen dialog = new MenuScreen(midlet, "wap.portal.example");
                    dialog.setState(-2);
                    dialog.setSelection(-1);
                    dialog.setPreviousScreen(midlet.menu);
                    dialog.setSelection(-1);
                    dialog.addText("网络暂不可用，请在2-3分钟后重试!");
                    display.setCurrent(dialog);
                    dialog = null;
                    running = false;
                    return;
                }
            }
            // With all three pictures loaded, the loading screen is reused as a text page.
            midlet.connectScreen.stopTimers();
            midlet.connectScreen.activate();
            // The text page returns to the gift list and shows the gift's item04 text.
            midlet.connectScreen.setNextScreen(midlet.subMenu);
            midlet.connectScreen.clearLines();
            midlet.connectScreen.addText(t);
            display.setCurrent(midlet.connectScreen);
        } else if (menuType == 16) {
            // 删除好友
            ret = "";
            // Posts the delete request for targetFriendId, which the delete action saved before
            // the friend list was rebuilt.
            StringBuffer url = new StringBuffer(midlet.serverUrl);
            url.append("/MoDelFriendServlet");
            StringBuffer params = new StringBuffer();
            params.append("[$FUNP_ID]");
            params.append(midlet.userName);
            params.append("[$OFUNP_ID]");
            params.append(targetFriendId);
            ret = midlet.postRequest(url.toString(), params.toString());
            url = null;
            params = null;
            if (ret.equals("-20001")) {
                // 网络不可用
            } else {
                idx = ret.indexOf("[$RET]");
                Integer.parseInt(ret.substring(idx + 6, idx + 7));
            }
        }
        running = false;
    }

    /**
     * Each call starts a new thread on this instance unless running is set. A call made while a
     * worker runs does nothing, so no second request is queued.
     */
    public void startWorker() {
        if (!running) {
            Thread worker = new Thread(this);
            worker.start();
        }
    }

    // Members
    // Menus.
    Command primaryCommand = null;
    Command detailCommand = null;
    Command backCommand = null;
    Command addFriendCommand = null;
    Command writeCommand = null;
    Command deleteCommand = null;
    Command clearCommand = null;
    Command giftCommand = null;
    /**
     * Set from the task item when a card matches, then sent by run for type 21.
     */
    int productId = 0;
    /**
     * Set by the type-15 friend request and the type-16 delete action before startWorker; run
     * reads it for both.
     */
    String targetFriendId = "";
    int menuType = -1;
    boolean pendingFlag = false;
    /**
     * Starts empty, is replaced on a status-0 title reply and is set to null when the thread list
     * is left.
     */
    Vector threadList = new Vector();
    /**
     * Set by run on entry and cleared when it finishes; startWorker reads it.
     */
    boolean running = false;
}
