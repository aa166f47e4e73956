/*
 * Drives EnglishMIDlet's reading screen through the emulator. Each test starts from Play.fresh(),
 * presses keys and commands, then checks which screen is current and the task screen's page,
 * chapter and flag fields. Loading the next chapter goes through NextSceneScreen, which hands back
 * to the task screen once the chapter has arrived. The server's own record of the chapter is read
 * back through Play. The @After method ends the run, so each test begins from a new one.
 */
package com.welbeno.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import harness.Emu;

/** Reading in EnglishMIDlet: paging, 菜单, 继续 to the next chapter. */
public class ReadingTest {

    @After
    public void end() {
        // Ends the emulated run so the next test starts from a new one rather than this test's
        // screens and fields.
        Play.end();
    }

    @Test
    public void pagesChapterAndMenuComesBack() throws Exception {
        EnglishMIDlet m = Play.fresh();
        TaskScreen t = m.taskScreen; // chapter 1 of the seed book takes two pages
        // Key -2 moves one page forward and -1 one page back, so the index goes 0 to 1 and back to
        // 0.
        Emu.key(-2);
        assertEquals(1, t.pageIndex);
        Emu.key(-1);
        assertEquals(0, t.pageIndex);
        Emu.command("菜单");
        assertSame(m.menu, Emu.current());
        Emu.command("返回");
        assertSame(t, Emu.current());
    }

    @Test
    public void continueLoadsAndShowsNextChapter() throws Exception {
        EnglishMIDlet m = Play.fresh();
        // The trailing space is part of the command's label; 知道了 closes the notice and 跳过 passes
        // the task, which starts the chapter load.
        Emu.command("继续 ");
        Emu.command("知道了");
        Emu.command("跳过");
        assertTrue(Emu.current() instanceof NextSceneScreen);
        // The scene screen switches after about seven seconds, so the wait allows 12 s.
        Emu.waitFor("chapter 2 after the 7-s switch", 12000, () -> Emu.current() == m.taskScreen);
        assertTrue(Play.text(), Play.text().startsWith("第二节 小屋|花园尽头有一座小木屋"));
        assertEquals(2, m.currentChapter);
        assertEquals(2, Play.serverChapter(m.userName));
        // The loaded chapter leaves one entry in the title list and brings task 1 with a 5-minute
        // limit.
        assertTrue(m.titles.size() == 1 && m.taskId == 1 && m.taskMinutes == 5);
    }

    @Test
    public void failedReloadKeepsChapterAndLetsContinueAgain() throws Exception {
        EnglishMIDlet m = Play.fresh();
        String url = m.serverUrl;
        // Nothing listens on port 1 of the loopback address, so the chapter request fails at once.
        m.serverUrl = "http://127.0.0.1:1";
        Emu.command("继续 ");
        Emu.command("知道了");
        Emu.command("跳过");
        NextSceneScreen failed = m.nextScene;
        Emu.waitFor("network error", 10000, () -> Play.text().contains("网络暂不可用"));
        // The failure must clear refreshing and leave the chapter at 1, so that a second 继续 can
        // start another load.
        assertFalse(m.taskScreen.refreshing);
        assertEquals(1, m.currentChapter);
        // Calling the failed scene's switch directly returns to the task screen without changing
        // the chapter.
        failed.switchToScene();
        assertSame(m.taskScreen, Emu.current());
        m.serverUrl = url;
        Emu.command("继续 ");
        Emu.command("知道了");
        Emu.command("跳过");
        Play.nextScene(m, "第二节 小屋");
        assertTrue(Play.text(), Play.text().startsWith("第二节 小屋"));
        assertEquals(2, m.currentChapter);
    }

    @Test
    public void waitsEndOnceTheOtherThreadClearsTheFlag() throws Exception {
        EnglishMIDlet m = Emu.start(EnglishMIDlet.class);
        m.requestBusy = true;
        m.taskScreen.refreshing = true;
        Thread request = new Thread(m::waitForRequest);
        Thread second = new Thread(m::waitForRequest);
        Thread scene = new Thread(new NextSceneScreen(m)::switchToScene);
        request.start();
        second.start();
        scene.start();
        // The sleep lets the loops be compiled, so the test covers compiled loops that must still
        // see a write made by another thread.
        Thread.sleep(1000); // long enough for the JIT to compile the spinning loops
        m.requestBusy = false;
        m.taskScreen.refreshing = false;
        // Once both flags clear, one waiter leaves; the assertion below expects it to hold the
        // request again, so the other waits until requestBusy is cleared once more.
        Emu.waitFor("a request goes on", 3000, () -> !request.isAlive() || !second.isAlive());
        Thread.sleep(300);
        assertTrue("the other request waits for the first", request.isAlive() || second.isAlive());
        m.requestBusy = false;
        request.join(3000);
        second.join(3000);
        scene.join(3000);
        assertFalse("waitForRequest still spins", request.isAlive() || second.isAlive());
        assertFalse("switchToScene still spins", scene.isAlive());
    }
}
