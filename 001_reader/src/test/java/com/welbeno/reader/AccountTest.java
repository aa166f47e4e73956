package com.welbeno.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

import harness.Emu;

/** Account jobs of EnglishMIDlet: splash, 登录, 注册, 关闭 (issue 4, jobs 1-4). */
public class AccountTest {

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
        assertSame(m[0].noticeTimers, Play.login(m[0], "10001", "111111"));
        assertTrue(Play.text(), Play.text().startsWith("第一节 花园|你推开生锈的铁门"));
        assertEquals("小明", m[0].displayName);
        Emu.waitFor("friends, rules", 10000, () -> m[0].friends.size() == 1 && m[0].helpText.startsWith("游戏帮助"));
        assertEquals("10001", saved(1));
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
        String[][] cases = {{"", "111111", "请输入您的云趣号!"}, {"10001", "11111", "请输入6位数字密码!"},
            {"10001", "111112", "您输入的星阅号和密码有误,请重新输入!"}};
        for (String[] c : cases) {
            Play.login(m[0], c[0], c[1]);
            assertTrue(Play.text(), Play.text().replace("|", "").endsWith(c[2]));
            assertSame(f, ((MenuScreen) Emu.current()).previousScreen);
            if (c[2].startsWith("请")) {
                Emu.command("知道了");
            } else {
                Emu.key(48); // the wrong-password notice has no command: a key closes it
            }
            assertSame(f, Emu.current());
        }
        assertEquals("", m[0].userName);
    }

    @Test
    public void registerLogsInWithNewIdAndWelcome() throws Exception {
        EnglishMIDlet[] m = new EnglishMIDlet[1];
        LoginForm f = Play.loginForm(m);
        Emu.command("注册");
        InputForm r = (InputForm) Emu.current();
        Emu.command("确定");
        assertTrue(Play.text(), Play.text().endsWith("昵称不能为空且不能超过10个字!"));
        Emu.command("知道了");
        assertSame(r, Emu.current());
        r.nicknameField.setString("新读者");
        r.passwordField.setString("654321");
        Emu.command("确定");
        Emu.waitFor("welcome", 10000, () -> Play.text().contains("你的星阅号是"));
        String id = m[0].userName;
        assertTrue(Play.text(), Play.text().contains("你的星阅号是" + id + ",密码是:654321."));
        assertTrue(id.length() > 0 && !id.equals("10001") && !id.equals("10002"));
        assertEquals(id, saved(1));
        assertEquals("654321", saved(2));
        Emu.command("知道了");
        assertSame(m[0].noticeTimers, Emu.current());
        assertTrue(Play.text(), Play.text().startsWith("第一节 花园"));
    }

    @Test
    public void closeEndsTheMidlet() throws Exception {
        EnglishMIDlet[] m = new EnglishMIDlet[1];
        Play.loginForm(m);
        Emu.command("关闭");
        assertTrue(Emu.destroyed);
    }
}
