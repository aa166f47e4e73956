/*
 * Checks the rules under NbaMIDlet's screens: list selection after removals, the reply codes of
 * login and add-friend, the [$TYPE]/[$ITEMnn] record parser, notices kept in RMS across restarts,
 * and the fallbacks on empty lists and network failure. Server replies are forced in one of two
 * ways. DEAD is a loopback port with nothing listening. canned() starts one local HTTP server,
 * shared by every test, that answers each servlet with a fixed string.
 */
package com.welvatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.stream.IntStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import harness.Emu;

/** The rules the screens rest on: login and friend codes, the record parser, notice storage, error paths. */
public class RulesTest {
    /**
     * Port 1 on loopback refuses the connection, so requests fail at once.
     */
    static final String DEAD = "http://127.0.0.1:1";
    /**
     * Replies keyed by servlet name; an entry stays set for later tests that use the canned
     * server.
     */
    static final Map<String, String> replies = new HashMap<>();
    /**
     * Base URL of the canned server, null until the first call starts it.
     */
    static String canned;

    /** A server that answers each servlet with a fixed reply ("[$RET]1" if none is set). */
    static synchronized String canned(String servlet, String reply) throws Exception {
        replies.put(servlet, reply);
        if (canned == null) {
            // Port 0 lets the system pick a free port, which is read back below to build the URL.
            HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            s.createContext("/", ex -> {
                // The request body is drained before the reply is sent.
                ex.getRequestBody().readAllBytes();
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                // The servlet name is the path without its leading slash. The reply is written
                // with writeUTF, a two-byte length followed by modified UTF-8, and the response
                // length matches those bytes.
                new DataOutputStream(b).writeUTF(replies.getOrDefault(ex.getRequestURI().getPath().substring(1), "[$RET]1"));
                ex.sendResponseHeaders(200, b.size());
                ex.getResponseBody().write(b.toByteArray());
                ex.close();
            });
            s.start();
            canned = "http://127.0.0.1:" + s.getAddress().getPort();
        }
        return canned;
    }

    @Test
    public void removingARowKeepsTheSelectionOnItsRow() throws Exception {
        NbaMIDlet m = Emu.start(NbaMIDlet.class);
        MailListCanvas l = new MailListCanvas(m, "t");
        l.addItem("a", 0, "a");
        l.addItem("b", 0, "b");
        l.addItem("c", 0, "c");
        // Trace: rows a, b, c with a selected; removing c leaves a. Index 5 clamps to row 1, b.
        // Removing a, above it, moves the selection to row 0, so b stays. Removing b empties the
        // list, and the next row added becomes selected.
        l.removeItem(2); // the last, with the first selected
        assertEquals("a", l.getSelectedId());
        l.setSelectedIndex(5); // past the end: the last row
        assertEquals("b", l.getSelectedId());
        l.removeItem(0); // a row above the selection
        assertEquals("b", l.getSelectedId());
        l.removeItem(0); // the only row
        l.addItem("d", 0, "d");
        assertEquals("d", l.getSelectedId());
    }

    @Test
    public void loginCodes() throws Exception {
        NbaMIDlet m = Nba.launch("10001", "000000", null);
        assertEquals("您输入的星河号和密码有误,请重新输入!", Nba.alert());
        // A failed login leaves 更多 highlighted, so 帐号设置 is one step away.
        assertEquals(5, m.mainMenu.selected); // 更多, for 帐号设置
        assertFalse(m.loggedIn);
        m = Nba.launch("10001", "111111", canned("MoNbaLoginServlet", "[$RET]5"));
        assertEquals("　对不起，系统正在处理积分，请稍后进入！", Nba.alert());
        assertFalse(m.loggedIn);
        m = Nba.launch("10001", "111111", DEAD);
        assertEquals("登录失败:网络不可用!", Nba.alert());
        assertFalse(m.loggedIn);
    }

    @Test
    public void friendCodes() throws Exception {
        Nba.menu();
        Nba.more(1);
        Nba.fill("99999");
        Emu.command("确定");
        assertEquals("您输入的示例号并不存在!", Nba.alert()); // RET 1
        Nba.ack();
        Nba.fill("10001");
        Emu.command("确定");
        assertEquals("请输入对方的示例号!", Nba.alert()); // one's own number is not sent
        Nba.ack();
        Nba.m.serverUrl = canned("MoAddFriendServlet", "[$RET]2");
        Nba.fill("10002");
        Emu.command("确定");
        assertEquals("您的交友请求被对方拒绝!", Nba.alert());
    }

    @Test
    public void recordParser() throws Exception {
        NbaMIDlet m = Emu.start(NbaMIDlet.class);
        // Records end with [~]; within one, [$TYPE] gives the code and ITEM01 to ITEM10 give
        // title, sender, content, time, state, type, link, flag, subject and body, in that order.
        Vector v = m.parseNotices("[$TYPE]01[$ITEM01]a[$ITEM02]b[$ITEM03]c[$ITEM04]d[$ITEM05]e[$ITEM06]f[$ITEM07]g"
                + "[$ITEM08]0[$ITEM09]i[$ITEM10]j[~][$TYPE]02[$ITEM01]x[$ITEM02][$ITEM03][$ITEM04][$ITEM05][$ITEM06]"
                + "[$ITEM07][$ITEM08][$ITEM09][$ITEM10]z[~]");
        assertEquals(2, v.size());
        MailItem a = (MailItem) v.elementAt(0);
        assertEquals("01 a b c d e f g 0 i j", a.getCode() + " " + a.getTitle() + " " + a.getSender() + " " + a.getContent()
                + " " + a.getTime() + " " + a.getState() + " " + a.getType() + " " + a.getLink() + " " + a.getFlag()
                + " " + a.getSubject() + " " + a.getBody());
        MailItem b = (MailItem) v.elementAt(1);
        // Empty items become empty strings, hence the double space where the sender is.
        assertEquals("02 x  z", b.getCode() + " " + b.getTitle() + " " + b.getSender() + " " + b.getBody());
        assertTrue(m.parseNotices("[$TYPE]").isEmpty()); // an empty list from the server
    }

    @Test
    public void storedNoticesAndTheirReadFlagSurviveARestart() throws Exception {
        NbaMIDlet m = Nba.launch("10002", "222222", null);
        MailItem mail = (MailItem) m.parseNotices("[$TYPE]01[$ITEM01]10001[$ITEM02]1[$ITEM03]你好[$ITEM04]你好啊"
                + "[$ITEM05]2026-01-01 10:00[$ITEM06]10001[$ITEM07]小明[$ITEM08][$ITEM09]图[$ITEM10]附[~]").elementAt(0);
        // Adding the same notice twice keeps two rows.
        m.addNotice(mail);
        m.addNotice(mail);
        // The restart reloads the notices from RMS, and both show as unread, level 3.
        Nba.launch("10002", "222222", null);
        Nba.ack();
        Emu.key(52);
        assertEquals("[你好, 你好]", Nba.rows());
        assertEquals("[3, 3]", ((MailListCanvas) Emu.current()).levels.toString());
        Emu.command("读邮件");
        assertTrue(Nba.text().startsWith("你好啊昵称:小明漫连号:10001时间:2026-01-01 10:00"));
        // Opening the first mail stored its read state, which the next restart shows as level 4.
        Nba.launch("10002", "222222", null);
        Nba.ack();
        Emu.key(52);
        assertEquals("[4, 3]", ((MailListCanvas) Emu.current()).levels.toString()); // the first row was read
        for (Object o : Nba.m.noticeTable.values()) { // added, and added then updated: sections 09 and 10 kept
            assertEquals("图 附", ((MailItem) o).getSubject() + " " + ((MailItem) o).getBody());
        }
        MailListCanvas list = (MailListCanvas) Emu.current();
        Emu.key(50); // the second row, which key 2 also makes the top row
        Emu.command("删除");
        Emu.key(-5);
        assertEquals("[你好]", Nba.rows());
        // Paints the list into an offscreen 176x208 image and scans its pixels for 0x1E396C, as a
        // sign that the selected row is still painted after the removal.
        Image shot = Image.createImage(176, 208);
        list.paint(shot.getGraphics());
        int[] px = new int[176 * 208];
        shot.getRGB(px, 0, 176, 0, 0, 176, 208);
        assertTrue(IntStream.of(px).anyMatch(p -> (p & 0xFFFFFF) == 0x1E396C)); // the selected row still shows
    }

    @Test
    public void newsReadOnAnEmptyListStaysOnTheList() throws Exception {
        NbaMIDlet m = Nba.menu();
        // RET 0 with an empty record list gives a list with no rows.
        m.serverUrl = canned("MoGetNbanewsListServlet", "[$RET]0[$TYPE]");
        Emu.key(49);
        ForumScreen list = Nba.shown(ForumScreen.class);
        assertEquals("[]", Nba.rows());
        // 阅读 with no row to open leaves the list showing.
        Emu.command("阅读");
        assertSame(list, Emu.current());
    }

    @Test
    public void networkFailureInTheLiveRoomGoesBackToTheMenu() throws Exception {
        NbaMIDlet m = Nba.menu();
        m.serverUrl = DEAD;
        Emu.key(53);
        assertEquals("网络不可用!", Nba.alert());
        Emu.command("知道了");
        // Dismissing the network error returns to the main menu, not to a half-loaded live room.
        assertSame(m.mainMenu, Emu.current());
    }
}
