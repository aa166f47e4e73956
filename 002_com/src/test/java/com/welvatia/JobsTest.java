/*
 * Walks NbaMIDlet's main-menu entries end to end against the server at serverUrl, logged in as the
 * seed account 10001 小明. Each test restarts the MIDlet through Nba.launch or Nba.menu, which first
 * write the account to RMS, so no test depends on another's screens. Server-side data such as
 * friends, threads and nicknames does carry over between tests. Digit keys 49 to 54 pick menu
 * entries 1 to 6, -5 is FIRE and dismisses alerts, and Nba.more(n) opens row n of the 更多 list.
 * Network results are awaited by polling the current screen.
 */
package com.welvatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.TimerTask;

import org.junit.Test;

import harness.Emu;

/** The menu's screens from NbaMIDlet's start, logged in with the stand-in's seed account 10001 小明. */
public class JobsTest {
    @Test
    public void savedAccountLogsInAndShowsTheWelcome() throws Exception {
        // With the account and password saved, the start logs in without a form and greets by
        // nickname with the new-mail count.
        NbaMIDlet m = Nba.launch("10001", "111111", null);
        assertEquals("欢迎你,小明! 你有0封新邮件等待收取.", Nba.alert());
        assertTrue(m.loggedIn);
        Nba.ack();
        assertSame(m.mainMenu, Emu.current());
        // The menu opens with its first entry highlighted.
        assertEquals(0, m.mainMenu.selected);
    }

    @Test
    public void news() throws Exception {
        Nba.menu();
        Emu.key(49);
        Nba.shown(ForumScreen.class);
        assertEquals("[蓝鲸队三连胜, 火凤队新秀首秀, 全明星投票开启]", Nba.rows());
        // In a list a digit key selects that row, so 2 picks the second headline.
        Emu.key(50);
        Emu.command("阅读");
        Nba.shown(ContentScreen.class);
        assertEquals("火凤队新秀首秀火凤队的新秀中锋在首秀中拿下12分10个篮板.", Nba.text());
    }

    @Test
    public void schedule() throws Exception {
        Nba.menu();
        Emu.key(50);
        Nba.shown(ContentScreen.class);
        assertTrue(Nba.text().startsWith("本周赛程:周二 19:30 蓝鲸队 - 火凤队"));
        Emu.command("返回");
        assertSame(Nba.m.mainMenu, Emu.current());
    }

    @Test
    public void forumReadReplyUsersAddFriendRefreshAndNewThread() throws Exception {
        NbaMIDlet m = Nba.menu();
        Emu.key(51);
        Nba.shown(ForumScreen.class);
        assertEquals("[今晚谁能赢?]", Nba.rows());
        Emu.command("阅读");
        Nba.shown(ContentScreen.class);
        assertTrue(Nba.text().endsWith("蓝鲸队主场状态火热,我看好蓝鲸."));
        // 跟帖 opens a text box; the reply is posted and the thread is shown again with the reply at
        // its end.
        Emu.command("跟帖");
        Nba.type("我也看好");
        Emu.waitFor("thread with the reply", 5000, () -> Emu.current() instanceof ContentScreen && Nba.text().endsWith("我也看好"));
        Emu.command("交友");
        Nba.shown(ForumScreen.class);
        // The first row is 10002, online or offline depending on other tests, followed by the
        // logged-in 小明.
        assertTrue(Nba.rows(), Nba.rows().matches("\\[.+\\[10002\\](离|在)线, 小明\\[10001\\]在线\\]"));
        Emu.command("资料");
        assertTrue(Nba.text().startsWith("漫连号:10002"));
        Emu.command("返回");
        // 交友 adds the highlighted user; FIRE then dismisses the alert back to the user list.
        Emu.command("交友"); // 阿芳, row 1
        assertEquals("已成功添加该好友！", Nba.alert());
        Emu.key(-5);
        assertSame(m.threadUserList, Emu.current());
        Emu.command("返回");
        Emu.command("刷新");
        Emu.waitFor("refreshed thread", 5000, () -> Emu.current() == m.contentScreen && Nba.text().endsWith("我也看好"));
        Emu.command("返回");
        Emu.command("新帖");
        Nba.type("谁是本周最佳?");
        // New threads are listed first.
        Emu.waitFor("list with the new thread", 5000, () -> Emu.current() instanceof ForumScreen
                && Nba.rows().equals("[谁是本周最佳?, 今晚谁能赢?]"));
    }

    @Test
    public void liveRoomAndRefresh() throws Exception {
        Nba.menu();
        Emu.key(53);
        Nba.shown(ContentScreen.class);
        assertTrue(Nba.text().startsWith("直播间: 蓝鲸队 - 火凤队"));
        Object first = Emu.current();
        Emu.command("刷新");
        // 刷新 shows a new ContentScreen object, so a change of identity tells that the refresh has
        // arrived.
        Emu.waitFor("refreshed", 5000, () -> Emu.current() instanceof ContentScreen && Emu.current() != first);
        assertTrue(Nba.text().endsWith("人)"));
    }

    @Test
    public void moreFriendsByNumberViewAndDelete() throws Exception {
        Nba.menu();
        Nba.more(1);
        Nba.fill("10002");
        Emu.command("确定");
        assertEquals("已成功添加该好友！", Nba.alert());
        AlertScreen added = (AlertScreen) Emu.current();
        Thread.sleep(1000);
        // The alert closes itself back to the add-friend form; the later wait past 3 s from this
        // repaint checks that no further close fires once the user has moved on.
        Emu.access().repaint(); // painted once more while shown
        Emu.waitFor("the alert closing itself", 5000, () -> Emu.current() instanceof ForumActionForm);
        // Timer.schedule throws IllegalStateException on a cancelled timer, which shows that the
        // closed alert released it.
        assertThrows(IllegalStateException.class, () -> added.autoCloseTimer.schedule(new TimerTask() {
            public void run() {
            }
        }, 0)); // its timer and thread are let go
        Emu.command("查看好友");
        Nba.shown(ForumScreen.class);
        assertEquals("[阿芳[10002]离线]", Nba.rows());
        Thread.sleep(1500); // past 3 s after that paint: nothing takes the user back
        // 资料 opens the friend's profile, where 删除 removes the friend.
        Emu.command("资料");
        Emu.command("删除");
        assertEquals("成功删除该好友!", Nba.alert());
        Emu.key(-5);
        Emu.command("查看好友");
        Emu.waitFor("empty friend list", 5000, () -> Emu.current() instanceof ForumScreen && Nba.rows().equals("[]"));
    }

    @Test
    public void moreAccountSettingsSwitchesAccountsAndRelogin() throws Exception {
        NbaMIDlet m = Nba.menu();
        Nba.more(2);
        // Logging in from 帐号设置 switches the session to 10002.
        Nba.fill("10002", "222222");
        Emu.command("登录");
        assertTrue(Nba.alert().startsWith("欢迎你,")); // 10002's nickname may be edited by another test
        assertEquals("10002", m.account);
        Nba.ack();
        Nba.more(3); // 重新登录 with what is saved
        // Relogin goes through the network again, so the welcome is awaited rather than read at
        // once.
        Emu.waitFor("relogin", 5000, () -> Emu.current() instanceof AlertScreen && Nba.text().startsWith("欢迎你,"));
        assertTrue(m.loggedIn);
    }

    @Test
    public void morePasswordProfileEditAndHelp() throws Exception {
        Nba.launch("10002", "222222", null); // the one test that renames: 阿芳, not 小明 whom other tests greet
        Nba.ack();
        Nba.more(4);
        // The password form takes a phone number and a nickname; 发送 answers with the account's
        // number and password.
        Nba.fill("13900000002", "阿芳");
        Emu.command("发送");
        assertEquals("您的帐号是:10002密码是:222222", Nba.alert());
        Nba.ack();
        // Key 5 with 确定 opens row 5 of the same list, the way more() picks its rows, here the
        // profile.
        Emu.key(53);
        Emu.command("确定");
        assertTrue(Nba.text().contains("昵　称:阿芳"));
        Emu.command("修改");
        Nba.fill("芳芳");
        Emu.command("确定");
        assertEquals("资料修改成功!", Nba.alert());
        Emu.key(-5);
        // After 资料修改成功 the profile is shown again with the new nickname.
        assertTrue(Nba.text().contains("昵　称:芳芳性　别:女"));
        Emu.command("返回");
        // Row 6 opens the help text.
        Emu.key(54);
        Emu.command("确定");
        assertTrue(Nba.text().startsWith("==功能简介=="));
    }

    @Test
    public void exitLoggedInShowsGoodbyeThenEnds() throws Exception {
        NbaMIDlet m = Nba.menu();
        Emu.command("退出");
        Nba.shown(ContentScreen.class);
        assertTrue(Nba.text().startsWith("小明,再见!"));
        // Confirming the goodbye destroys the MIDlet and clears its running flag.
        Emu.access().commandAction(m.contentScreen.editCommand, m.contentScreen); // 确定
        assertTrue(Emu.destroyed);
        assertFalse(m.running);
    }
}
