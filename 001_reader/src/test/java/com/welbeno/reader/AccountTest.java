/*
 * Drives the account screens of EnglishMIDlet through the Emu harness. Play.loginForm starts the
 * MIDlet and presses a key on the splash. Play.login fills the form and waits past the connect
 * screen. Play.text gives the shown text screen as its title and lines joined by "|". The saved
 * helper reads back what a login or registration wrote to the "fesStore" record store, and the
 * @After hook ends each MIDlet so its timers stop before the next test. The last test calls the
 * notice parsing and record-store methods of the MIDlet directly.
 */
package com.welbeno.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

import harness.Emu;

/** The account screens of EnglishMIDlet: splash, 登录, 注册, 关闭. */
public class AccountTest {

    /**
     * Opens the store without creating it, so it expects an earlier login or registration to have
     * written it. Record 1 holds the account id and record 2 the password, as the tests below
     * check.
     */
    static String saved(int record) {
        RecordStoreHelper rs = new RecordStoreHelper();
        RecordStore st = rs.openStore("fesStore", false);
        String s = rs.readRecord(st, record);
        rs.closeStore(st);
        return s;
    }

    @After
    public void end() {
        Play.end();
    }

    @Test
    public void splashKeyOpensLoginFormOnce() throws Exception {
        EnglishMIDlet[] m = new EnglishMIDlet[1];
        LoginForm f = Play.loginForm(m);
        assertEquals("帐号设置", f.getTitle());
        // Firing the loader after the key has already opened the form must not build a second
        // form; the two assertSame checks prove the first one stays.
        m[0].splashScreen.startLoading(); // the splash timer firing after the key
        Emu.flush();
        assertSame(f, m[0].loginScreen);
        assertSame(f, Emu.current());
    }

    @Test
    public void loginShowsChapterAndSavesAccountForNextStart() throws Exception {
        EnglishMIDlet[] m = new EnglishMIDlet[1];
        Play.loginForm(m);
        ((LoginForm) Emu.current()).choiceGroup.setSelectedIndex(2, true);
        assertSame(m[0].taskScreen, Play.login(m[0], "10001", "111111"));
        assertTrue(Play.text(), Play.text().startsWith("第一节 花园|你推开生锈的铁门"));
        assertEquals("小明", m[0].displayName);
        // Friends and help text arrive after the chapter is shown, so they are awaited rather than
        // asserted at once.
        Emu.waitFor("friends, rules", 10000, () -> m[0].friends.size() == 1 && m[0].helpText.startsWith("游戏帮助"));
        assertEquals("10001", saved(1));
        // Destroying and starting again over the same record store stands for the next start of
        // the app.
        m[0].destroyApp(false);

        LoginForm next = Play.loginForm(m);
        assertEquals("10001", next.phoneTextField.getString());
        assertEquals("111111", next.passwordTextField.getString());
        assertEquals(2, next.choiceGroup.getSelectedIndex());
    }

    @Test
    public void loginMistakesShowTheirMessageAndStay() throws Exception {
        EnglishMIDlet[] m = new EnglishMIDlet[1];
        LoginForm f = Play.loginForm(m);
        // Each case is id, password, expected message: an empty id, a five-digit password, then a
        // wrong password.
        String[][] cases = {{"", "111111", "请输入您的云趣号!"}, {"10001", "11111", "请输入6位数字密码!"},
            {"10001", "111112", "您输入的星阅号和密码有误,请重新输入!"}};
        for (String[] c : cases) {
            Play.login(m[0], c[0], c[1]);
            // Play.text puts "|" between wrapped lines, so the separators are dropped before the
            // message is matched.
            assertTrue(Play.text(), Play.text().replace("|", "").endsWith(c[2]));
            // The message screen keeps the form as previousScreen, which is where dismissing it
            // returns.
            assertSame(f, ((MenuScreen) Emu.current()).previousScreen);
            // Only the prompts that start with 请 carry a 知道了 command.
            if (c[2].startsWith("请")) {
                Emu.command("知道了");
            } else {
                Emu.key(48); // the wrong-password notice has no command: a key closes it
            }
            assertSame(f, Emu.current());
        }
        // After all three failures no account is taken on.
        assertEquals("", m[0].userName);
    }

    @Test
    public void registerLogsInWithNewIdAndWelcome() throws Exception {
        EnglishMIDlet[] m = new EnglishMIDlet[1];
        LoginForm f = Play.loginForm(m);
        Emu.command("注册");
        InputForm r = (InputForm) Emu.current();
        // Confirming the empty form shows the nickname rule and keeps the form.
        Emu.command("确定");
        assertTrue(Play.text(), Play.text().endsWith("昵称不能为空且不能超过10个字!"));
        Emu.command("知道了");
        assertSame(r, Emu.current());
        r.nicknameField.setString("新读者");
        r.passwordField.setString("654321");
        Emu.command("确定");
        // The welcome comes only after the server answers the registration.
        Emu.waitFor("welcome", 10000, () -> Play.text().contains("你的星阅号是"));
        String id = m[0].userName;
        assertTrue(Play.text(), Play.text().contains("你的星阅号是" + id + ",密码是:654321."));
        // The new id must differ from the seeded accounts 10001 and 10002.
        assertTrue(id.length() > 0 && !id.equals("10001") && !id.equals("10002"));
        assertEquals(id, saved(1));
        assertEquals("654321", saved(2));
        Emu.command("知道了");
        assertSame(m[0].taskScreen, Emu.current());
        assertTrue(Play.text(), Play.text().startsWith("第一节 花园"));
    }

    @Test
    public void closeEndsTheMidlet() throws Exception {
        EnglishMIDlet[] m = new EnglishMIDlet[1];
        Play.loginForm(m);
        Emu.command("关闭");
        assertTrue(Emu.destroyed);
    }

    @Test
    public void noticeRecordsRoundTripThroughRmsAndParseNotices() throws Exception {
        EnglishMIDlet m = Emu.start(EnglishMIDlet.class);
        // Records end at [~]; the trailing "tail" has no [~], so it yields no record, which leaves
        // two.
        java.util.Vector v = m.parseRecords("[$TYPE]01[$ITEM01]7[$ITEM02][$ITEM03]你好[$ITEM04]正文\n第二行[$ITEM05]12:00"
            + "[$ITEM06]10002[$ITEM07]阿芳[$ITEM08]1[$ITEM09]0[$ITEM10][~][$TYPE]02[$ITEM01]8[$ITEM02][$ITEM03]x[$ITEM04]"
            + "[$ITEM05][$ITEM06][$ITEM07][$ITEM08][$ITEM09][$ITEM10]附件[~]tail");
        assertEquals(2, v.size());
        PlayerInfo n = (PlayerInfo) v.elementAt(0);
        // The second record, whose ITEM04 to ITEM09 are empty, is refused with -1, yet it keeps
        // its ITEM10 attachment.
        assertEquals(-1, m.saveNotice((PlayerInfo) v.elementAt(1)));
        assertEquals("附件", ((PlayerInfo) v.elementAt(1)).getItem10());
        int id = m.saveNotice(n);
        PlayerInfo back = m.getNotice(id);
        // Every field comes back as parsed except ITEM08, sent as 1 and read back as 0.
        String[] want = {"01", "7", "", "你好", "正文\n第二行", "12:00", "10002", "阿芳", "0", "0", ""};
        String[] got = {back.getType(), back.getItem01(), back.getItem02(), back.getItem03(), back.getItem04(), back.getItem05(),
            back.getItem06(), back.getItem07(), back.getItem08(), back.getItem09(), back.getItem10()};
        assertEquals(java.util.Arrays.asList(want), java.util.Arrays.asList(got));
        // updateNotice writes n as it stands, so its ITEM08 of 1 is now kept.
        m.updateNotice(id, n);
        assertEquals("1", m.getNotice(id).getItem08());
        // loadNotices is keyed by the Integer record id that saveNotice returned.
        assertEquals("阿芳", ((PlayerInfo) m.loadNotices().get(new Integer(id))).getItem07());
    }
}
