package com.welbeno.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Test;

import harness.Emu;

/** Main-menu jobs 游戏全景, 高手排行, 游戏帮助, 退出游戏; helpers for the other main-menu tests. */
public class MainMenuTest {
    static final int FIRE = -5;

    /** Starts the MIDlet, puts the account at a chapter, logs in through the login form and opens the menu. */
    static EnglishMIDlet login(String id, String pwd, int chapter) throws Exception {
        EnglishMIDlet m = Emu.start(EnglishMIDlet.class);
        ask("MoBookUpdateChapter", "[$BOOK_NO]02[$CHAPTER]" + chapter + "[$FUNP_ID]" + id);
        LoginForm f = Emu.waitFor("login form", 5000, () -> Emu.current() instanceof LoginForm ? (LoginForm) Emu.current() : null);
        f.phoneTextField.setString(id);
        f.passwordTextField.setString(pwd);
        Emu.command("登录");
        Emu.waitFor("reading screen", 10000, () -> Emu.current() == m.taskScreen && m.menu.running);
        Emu.command("菜单");
        assertSame(m.menu, Emu.current());
        return m;
    }

    /** The text lines of the screen shown now, joined. */
    static String text() throws Exception {
        Displayable d = Emu.current();
        if (!(d instanceof PagedTextCanvas)) {
            return String.valueOf(d);
        }
        java.util.Vector lines = ((PagedTextCanvas) d).lines;
        synchronized (lines) { // the screen's timers may change it meanwhile
            return String.join("", lines);
        }
    }

    static String waitText(String part) throws Exception {
        return Emu.waitFor(part, 10000, () -> text().contains(part) ? text() : null);
    }

    /** The rows of the list canvas shown now. */
    static String rows() throws Exception {
        return ((MessageListCanvas) Emu.current()).messages.toString();
    }

    /** Types into the text box shown now and presses 发送. */
    static void send(String s) throws Exception {
        ((TextBox) Emu.current()).setString(s);
        Emu.command("发送");
    }

    /** Asks the stub server directly, as another client would. */
    static String ask(String servlet, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + Emu.server.port() + "/" + servlet + "Servlet").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream o = c.getOutputStream()) {
            o.write(body.getBytes("UTF-8"));
        }
        try (DataInputStream in = new DataInputStream(c.getInputStream())) {
            return in.readUTF();
        }
    }

    /** Registers a new account (password 333333) on the server; gives its id. */
    static String register() throws Exception {
        String r = ask("MoBookRegiste", "[$NICK]\\u5c0f\\u7ea2[$PWD]333333"); // 小红
        return r.substring(r.indexOf("[$ITEM01]") + 9, r.indexOf("[$ITEM02]"));
    }

    /** Waits until the server holds what a request then answers. */
    static String waitServer(String servlet, String body, String part) throws Exception {
        return Emu.waitFor(servlet + " " + part, 5000, () -> {
            String r = ask(servlet, body);
            return r.contains(part) ? r : null;
        });
    }

    @After
    public void exit() {
        if (Emu.midlet != null && !Emu.destroyed) {
            ((EnglishMIDlet) Emu.midlet).destroyApp(false);
        }
    }

    @Test
    public void panoramaRiddleGivesCard() throws Exception {
        login("10001", "111111", 2);
        Emu.key('1');
        assertEquals("[第一节 花园]", rows());
        Emu.command("确定");
        waitText("古井边的小狐狸说");
        Emu.command("任务");
        InputForm f = (InputForm) Emu.current();
        f.answerField.setString("14");
        Emu.command("确定");
        assertEquals("井水没有动静,再算一算.", text());
        Emu.command("知道了");
        Emu.command("任务");
        ((InputForm) Emu.current()).answerField.setString("15");
        Emu.command("确定");
        assertEquals("井底浮上来一只银哨子,已放进你的任务宝箱!", text());
        waitServer("MoBookGetCard", "[$BOOK_NO]02[$FUNP_ID]10001", "银哨子");
        Emu.command("知道了");
        Emu.command("任务");
        assertEquals("该任务已经完成!", text());
    }

    @Test
    public void panoramaCases() throws Exception {
        login("10002", "222222", 1);
        Emu.key('1');
        assertEquals("第2节后才有游戏全景！", text());
        exit();
        login("10002", "222222", 4);
        Emu.key('1');
        assertEquals("[第一节 花园, 第二节 小屋, 第三节 吊桥]", rows());
        Emu.key(FIRE);
        waitText("古井边");
        Emu.command("任务");
        assertEquals("该任务已经完成！", text()); // chapter 1's riddle can be solved up to chapter 3
        Emu.command("知道了");
        Emu.command("返回");
        Emu.key('2');
        Emu.key(FIRE);
        waitText("门牌一百二十八号");
        Emu.command("任务");
        assertEquals("本节无任务!", text());
    }

    @Test
    public void rankByArrowsAndFire() throws Exception {
        EnglishMIDlet m = login("10001", "111111", 3);
        Emu.key(-4);
        Emu.key(-4);
        Emu.key(-4);
        Emu.key(FIRE);
        assertTrue(waitText("高手排行").contains("小明[10001] 第3节"));
        Emu.command("返回");
        assertSame(m.menu, Emu.current());
    }

    @Test
    public void helpShowsRules() throws Exception {
        EnglishMIDlet m = login("10001", "111111", 1);
        Emu.key('7');
        assertTrue(text().startsWith("游戏帮助:1. 按\"继续\"阅读下一节."));
        Emu.command("返回");
        assertSame(m.menu, Emu.current());
    }

    @Test
    public void exitStopsMidletAndPoller() throws Exception {
        EnglishMIDlet m = login("10001", "111111", 1);
        Emu.key('8');
        assertTrue(Emu.destroyed);
        assertFalse(m.running);
        for (Thread t : MailTest.pollers()) {
            t.interrupt(); // wakes it from its 20-s sleep: it must end, not poll again
            t.join(2000);
            assertFalse(t.isAlive());
        }
    }
}
