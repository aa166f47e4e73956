/*
 * Drives the forum of a logged-in reader with the MainMenuTest helpers. Key '5' opens the group
 * list, FIRE opens a group, and a digit key picks a row of the MenuScreen2 thread list. openThread
 * is the shared path to the thread whose replies mention 铜牌好难找. Tests also post straight to the
 * server with ask. They point serverUrl at port 1 of the local host to make a load fail, then
 * restore it. MainMenuTest.exit ends the MIDlet after each test.
 */
package com.welbeno.reader;

import static com.welbeno.reader.MainMenuTest.FIRE;
import static com.welbeno.reader.MainMenuTest.ask;
import static com.welbeno.reader.MainMenuTest.login;
import static com.welbeno.reader.MainMenuTest.rows;
import static com.welbeno.reader.MainMenuTest.send;
import static com.welbeno.reader.MainMenuTest.text;
import static com.welbeno.reader.MainMenuTest.waitServer;
import static com.welbeno.reader.MainMenuTest.waitText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import harness.Emu;

/** 漫聊论坛: groups, threads, the thread view and its 交友 screen. */
public class ForumTest {
    @After
    public void exit() {
        new MainMenuTest().exit();
    }

    /** Opens 漫聊论坛, the first group and its first thread. */
    static DetailScreen openThread(EnglishMIDlet m) throws Exception {
        Emu.key('5');
        assertEquals("[读书漫谈, 在线评球]", rows());
        Emu.key(FIRE);
        Emu.waitFor("thread list", 5000, () -> Emu.current() == m.subMenu);
        // The thread is found by title because new threads go to the top, as readReplyAndNewThread
        // shows, so its row can move.
        int row = ((MenuScreen2) Emu.current()).messages.indexOf("花坛边的铜牌你们找到了吗?");
        // Rows are zero-based and keys start at '1', so row 2 is key '3'.
        Emu.key('1' + row);
        Emu.key(FIRE);
        waitText("铜牌好难找");
        return m.detailScreen;
    }

    @Test
    public void readReplyAndNewThread() throws Exception {
        EnglishMIDlet m = login("10001", "111111", 1);
        DetailScreen thread = openThread(m);
        assertTrue(text().contains("阿芳[10002]"));
        Emu.command("跟帖");
        send("我也找到了");
        // The notice shows at once, before the reply appears in the thread.
        assertEquals("跟帖创建中!", text());
        Emu.key(FIRE);
        assertSame(thread, Emu.current());
        assertTrue(waitText("我也找到了").contains("小明[10001]"));
        Emu.command("返回");
        MenuScreen2 threads = m.subMenu;
        Emu.command("新帖");
        send("谁见过小狐狸?");
        // Posting a thread builds a new MenuScreen2, so the wait is for a list other than the old
        // one.
        Emu.waitFor("rebuilt thread list", 5000, () -> Emu.current() instanceof MenuScreen2 && Emu.current() != threads);
        assertEquals("谁见过小狐狸?", m.subMenu.messages.elementAt(0));
        // The old screen still holds the old rows, so the new list has exactly one more.
        assertEquals(threads.messages.size() + 1, m.subMenu.messages.size());
    }

    @Test
    public void failedLoadsSayNetworkThenFill() throws Exception {
        EnglishMIDlet m = login("10001", "111111", 1);
        String url = m.serverUrl;
        m.serverUrl = "http://127.0.0.1:1";
        Emu.key('5');
        Emu.key(FIRE);
        waitText("网络不可用");
        // The empty list arrives after the dialog; the pause lets it come, and the check proves it
        // did not take the dialog's place.
        Thread.sleep(300);
        assertTrue("the empty list replaced the dialog", text().contains("网络不可用"));
        Emu.command("知道了");
        assertEquals("[]", rows());
        Emu.command("返回");
        m.serverUrl = url;
        Emu.key(FIRE);
        Emu.waitFor("thread list", 5000, () -> Emu.current() == m.subMenu);
        Emu.key('1' + ((MenuScreen2) Emu.current()).messages.indexOf("花坛边的铜牌你们找到了吗?"));
        // Only the thread load fails here; the thread list has already loaded with the working
        // address.
        m.serverUrl = "http://127.0.0.1:1";
        Emu.key(FIRE);
        waitText("网络不可用");
        // Restored before 知道了, so the reload it starts fills the thread.
        m.serverUrl = url;
        Emu.command("知道了");
        waitText("铜牌好难找");
    }

    @Test
    public void threadUsersTakeFriendsMessagesAndGifts() throws Exception {
        EnglishMIDlet m = login("10002", "222222", 1);
        String id = MainMenuTest.register();
        // A reply from the new account makes it one of the thread's users, third in the 交友 list.
        ask("MoReplyThreadl", "[$FUNP_ID]" + id + "[$GROUP_CD]01[$THREAD_ID]1[$REPLY_CONT]hi");
        DetailScreen thread = openThread(m);
        Emu.command("交友");
        assertEquals("[小明[10001], 阿芳[10002], 小红[" + id + "]]", rows());
        Emu.key('3');
        Emu.command("交友");
        assertEquals("交友信息已发出!", text());
        // The request lands as the new id in 10002's friend list on the server.
        waitServer("MoFriendList", "[$FUNP_ID]10002", "[$ITEM01]" + id);
        Emu.key(FIRE);
        Emu.command("留言");
        send("你好");
        assertEquals("发送成功!", waitText("发送成功"));
        Emu.key(FIRE);
        Emu.command("送礼");
        assertEquals("[幸运星, 巧克力]", rows());
        Emu.key('2');
        Emu.command("确定");
        send("巧克力");
        waitText("发送成功");
        Emu.key(FIRE);
        assertEquals("[幸运星]", rows());
        // The gift leaves the box on the server only after the send, so the server is polled until
        // it is gone.
        Emu.waitFor("gift posted and deleted", 5000, () -> !ask("MoBookGetGiftCard", "[$BOOK_NO]02[$FUNP_ID]10002").contains("巧克力"));
        String inbox = ask("MoNotList", "[$FUNP_ID]" + id + "[$ROWS]9");
        assertTrue(inbox.contains("[$ITEM03]你好") && inbox.contains("[$ITEM03]礼物:巧克力"));
        Emu.command("返回");
        Emu.command("返回");
        assertSame(thread, Emu.current());
        ask("MoReplyThreadl", "[$FUNP_ID]10001[$GROUP_CD]01[$THREAD_ID]1[$REPLY_CONT]refreshed");
        waitText("refreshed"); // the view refreshes again after 交友
    }

    @Test
    public void giftListWhenBoxIsEmptySaysSo() throws Exception {
        EnglishMIDlet m = login("10001", "111111", 1);
        openThread(m);
        Emu.command("交友");
        m.gifts.removeAllElements(); // no account of the seed data has an empty gift box
        Emu.command("送礼");
        assertEquals("你的神秘宝箱暂时没有物品!", text());
    }
}
