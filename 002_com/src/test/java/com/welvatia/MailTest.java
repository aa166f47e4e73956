/*
 * Sends mail between the two seed accounts and checks both the failure paths and the inbox state
 * the receiver sees. switchTo logs in as another account through 帐号设置, after which the menu's
 * poller fills noticeTable. levels() reads the list's per-row markers, where 3 means unread and 4
 * read. Each send is first made to fail, by a dead address or a canned refusal, then retried from
 * the same text box.
 */
package com.welvatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import harness.Emu;

/** 短文邮局: a mail from 10001 小明 reaches 10002 阿芳's inbox, is read, answered and deleted. */
public class MailTest {
    static void switchTo(String account, String password) throws Exception {
        Emu.command("返回");
        Nba.more(2); // 帐号设置
        Nba.fill(account, password);
        Emu.command("登录");
        Nba.ack();
    }

    static String levels() throws Exception {
        return Nba.shown(ForumScreen.class).levels.toString();
    }

    @Test
    public void mailTravelsBetweenAccounts() throws Exception {
        NbaMIDlet m = Nba.menu();
        Emu.key(52);
        assertEquals("[]", Nba.rows());
        Emu.command("写邮件");
        Nba.shown(ForumScreen.class);
        assertEquals("[阿芳[10002]离线]", Nba.rows());
        Emu.command("确定");
        String url = m.serverUrl;
        m.serverUrl = RulesTest.DEAD;
        Nba.type("今晚一起看球");
        assertEquals("网络不可用!", Nba.alert()); // not reported as sent
        Nba.ack();
        m.serverUrl = url;
        Emu.command("发送"); // the text is still there
        assertEquals("发送成功!", Nba.alert());
        Emu.key(-5);
        switchTo("10002", "222222");
        // The receiver's mail arrives through the poller, so the stored notice count is awaited
        // before the inbox is opened.
        Emu.waitFor("polled notice", 5000, () -> m.noticeTable.size() == 1);
        Emu.key(52);
        assertEquals("[今晚一起看球]", Nba.rows());
        assertEquals("[3]", levels()); // unread
        Emu.command("读邮件");
        assertTrue(Nba.text().startsWith("今晚一起看球昵称:小明漫连号:10001时间:"));
        Emu.command("返回");
        assertEquals("[4]", levels()); // read
        Emu.command("读邮件");
        Emu.command("回复");
        m.serverUrl = RulesTest.canned("MoPostMessageServlet", "[$RET]1");
        Nba.type("好的");
        assertEquals("发送失败!", Nba.alert()); // the server refused it
        Nba.ack();
        m.serverUrl = url;
        Emu.command("发送");
        assertEquals("发送成功!", Nba.alert());
        Emu.key(-5);
        Emu.command("删除");
        assertEquals("该邮件已经被删除!", Nba.alert());
        Emu.key(-5);
        assertEquals("[]", Nba.rows());
        // Deleting the mail also removes it from storage, so no notice reloads.
        assertTrue(m.loadNotices().isEmpty());
        switchTo("10001", "111111");
        Emu.waitFor("the reply polled", 5000, () -> m.noticeTable.size() == 1);
        Emu.key(52);
        assertEquals("[好的]", Nba.rows());
    }
}
