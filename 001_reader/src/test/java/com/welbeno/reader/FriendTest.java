/*
 * Logs in as 10001, registers a new account on the server and works the friend list behind key
 * '3'. 加好友 takes a number in an InputForm and refuses one's own number, while 删除 removes the
 * selected row. Each change is awaited on the server with waitServer, and the reload on m.friends.
 */
package com.welbeno.reader;

import static com.welbeno.reader.MainMenuTest.FIRE;
import static com.welbeno.reader.MainMenuTest.ask;
import static com.welbeno.reader.MainMenuTest.login;
import static com.welbeno.reader.MainMenuTest.rows;
import static com.welbeno.reader.MainMenuTest.text;
import static com.welbeno.reader.MainMenuTest.waitServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.After;
import org.junit.Test;

import harness.Emu;

/** 我的好友: the friend list, 加好友 and 删除. */
public class FriendTest {
    @After
    public void exit() {
        new MainMenuTest().exit();
    }

    @Test
    public void addAndDeleteFriend() throws Exception {
        EnglishMIDlet m = login("10001", "111111", 1);
        String id = MainMenuTest.register();
        Emu.key('3');
        assertEquals("[阿芳[10002]]", rows());
        Emu.command("加好友");
        InputForm f = (InputForm) Emu.current();
        f.friendNumberField.setString("10001");
        Emu.command("确定");
        assertEquals("请输入对方的漫连号!", text()); // not one's own number
        Emu.command("知道了");
        f.friendNumberField.setString(id);
        Emu.command("确定");
        assertEquals("交友信息已发出!", text());
        waitServer("MoFriendList", "[$FUNP_ID]10001", "[$ITEM01]" + id + "[$ITEM02]小红");
        // The list reloads after the request; it holds two once the new friend arrives.
        Emu.waitFor("friends reloaded", 5000, () -> m.friends.size() == 2);
        Emu.key(FIRE);
        Emu.command("返回");
        Emu.key('3');
        assertEquals("[阿芳[10002], 小红[" + id + "]]", rows());
        Emu.key('1');
        Emu.command("删除");
        assertEquals("删除好友的请求已发出!", text());
        // After 阿芳 in row 1 is deleted, the server's answer starts with the new id's record.
        waitServer("MoFriendList", "[$FUNP_ID]10001", "[$RET]0[$TYPE]01[$ITEM01]" + id + "[$ITEM02]");
        assertFalse(ask("MoFriendList", "[$FUNP_ID]10001").contains("阿芳"));
        Emu.key(FIRE);
        assertEquals("[小红[" + id + "]]", rows());
    }
}
