package com.welvatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import harness.Emu;

/** The start, the menu keys and 退出 with no saved account (RMS stays empty in this class). */
public class StartTest {
    @Test
    public void splashLoadingThenMenuWithNewUserNotice() throws Exception {
        NbaMIDlet m = Emu.start(NbaMIDlet.class);
        assertTrue(Emu.current() instanceof SplashCanvas);
        Emu.waitFor("loading", 5000, () -> Emu.current() == m.loadingScreen || m.mainMenu != null); // brief with no login to post
        AlertScreen a = Emu.waitFor("notice", 5000, () -> Emu.current() instanceof AlertScreen ? (AlertScreen) Emu.current() : null);
        assertTrue(a.lines.toString().contains("新用户请注意"));
        assertEquals(m.mainMenu, a.previousScreen);
    }

    @Test
    public void menuKeysArrowsAndOkPickTheSixEntries() throws Exception {
        NbaMIDlet m = Emu.start(NbaMIDlet.class);
        Emu.key(53);
        Nba.ack();
        for (int key : new int[] {49, 50, 51, 53}) {
            Emu.key(key);
            assertEquals("您尚未成功登录!", Nba.alert());
            AlertScreen a = (AlertScreen) Emu.current();
            Nba.ack();
            assertSame(m.mainMenu, Emu.current());
            assertThrows(IllegalStateException.class, () -> a.autoCloseTimer.schedule(new TimerTask() {
                public void run() {
                }
            }, 0)); // 知道了 lets its timer and thread go
        }
        Emu.key(52);
        assertEquals("收件箱", Nba.shown(ForumScreen.class).title);
        Emu.command("返回");
        Emu.key(54);
        assertEquals("更多", Nba.shown(ForumScreen.class).title);
        Emu.command("返回");
        // arrows wrap around the 3x2 grid; 确定 and FIRE open the highlighted entry
        Emu.key(Canvas.KEY_NUM7); // no 7th entry: the highlight stays and the menu still paints
        m.mainMenu.paint(javax.microedition.lcdui.Image.createImage(176, 208).getGraphics());
        int[] arrows = {-4, -1, -3, -2, -4}; // RIGHT 5->0, UP 0->5, LEFT 5->4, DOWN 4->2, RIGHT 2->3
        int[] then = {0, 5, 4, 2, 3};
        for (int i = 0; i < arrows.length; i++) {
            Emu.key(arrows[i]);
            assertEquals(then[i], m.mainMenu.selected);
        }
        Emu.key(-5);
        assertEquals("收件箱", Nba.shown(ForumScreen.class).title);
        Emu.command("返回");
        Emu.command("确定");
        assertEquals("收件箱", Nba.shown(ForumScreen.class).title);
    }

    @Test
    public void exitWithoutLoginEndsAtOnce() throws Exception {
        Emu.start(NbaMIDlet.class);
        Emu.key(53);
        Nba.ack();
        NbaMIDlet m = (NbaMIDlet) Emu.midlet;
        Emu.access().commandAction(m.mainMenu.exitCommand, m.mainMenu); // 退出
        assertTrue(Emu.destroyed);
    }
}
