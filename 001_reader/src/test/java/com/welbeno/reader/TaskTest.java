/*
 * Tests what 继续 does on EnglishMIDlet's task screen and the two task forms it can open, 取物任务 and
 * 过关任务. The helpers press commands, type into the first field of the current InputForm, and match
 * notice text with its line breaks removed. Each test starts from Play.fresh(), where chapter 1
 * carries an item task, and steps through notices with 知道了. Timers are ended early by setting
 * their remaining seconds to 0, so the next tick fires.
 */
package com.welbeno.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Test;

import harness.Emu;

/** The checks on 继续 and the tasks they open: 取物任务 and 过关任务. */
public class TaskTest {

    @After
    public void end() {
        Play.end();
    }

    /**
     * Fills the form's first field, which must be a TextField on an InputForm, then submits it
     * with 确定.
     */
    static void answer(String text) throws Exception {
        ((TextField) ((InputForm) Emu.current()).get(0)).setString(text);
        Emu.command("确定");
    }

    static void says(String text) throws Exception {
        // Play.text() marks line breaks with |, so they are removed before matching a notice that
        // may wrap.
        assertTrue(Play.text(), Play.text().replace("|", "").contains(text));
    }

    /** Presses 继续, checks the notice and goes back to the chapter through 知道了 (and 返回 on a task form). */
    static void continueSays(String text) throws Exception {
        Emu.command("继续 ");
        says(text);
        Emu.command("知道了");
        // A task notice leaves a task form behind it, and 返回 closes that form to reach the chapter
        // again.
        if (Emu.current() instanceof InputForm) {
            Emu.command("返回");
        }
    }

    @Test
    public void continueChecksRunInTheirOrder() throws Exception {
        EnglishMIDlet m = Play.fresh();
        assertTrue(m.trialMode && m.chapterLimit == 4 && m.itemKey == 1);
        // Every condition starts true and is then cleared one at a time, so each notice shows the
        // check that wins once the earlier ones are off: trial expiry, game state 1, game state 2,
        // the running countdown, a required task, an optional task, then the refresh in progress.
        m.currentChapter = 4; // the trial limit: reading stops at chapter 4
        m.gameState = 1;
        m.taskScreen.countdownRunning = true;
        m.taskId = 1;
        m.taskScreen.refreshing = true;
        continueSays("您的服务已过期,请及时充值");
        m.currentChapter = 1;
        continueSays("本游戏未完,待续!");
        m.gameState = 2;
        continueSays("游戏大结局！");
        m.gameState = 0;
        continueSays("原地停留2分钟，现在还剩30秒。");
        m.taskScreen.countdownRunning = false;
        continueSays("新任务到，本任务必须执行");
        m.taskId = 0;
        continueSays("新任务到，本任务可执行可跳过");
        m.itemKey = 0;
        continueSays("正在取数据，请稍候!");
        // The refresh notice returns straight to the task screen with no task form behind it.
        assertSame(m.taskScreen, Emu.current());
    }

    @Test
    public void itemKeyRightAnswerAddsCardAndGoesOn() throws Exception {
        EnglishMIDlet m = Play.fresh();
        Emu.command("继续 ");
        Emu.command("知道了");
        assertEquals("取物任务", Emu.current().getTitle());
        // 7 is the right answer to chapter 1's item task.
        answer("7");
        says("你在花坛下挖出了一把铜钥匙");
        Emu.command("知道了");
        Play.nextScene(m, "第二节 小屋");
        assertTrue(Play.text(), Play.text().startsWith("第二节 小屋"));
        // The card can arrive after the chapter text, so the list size is polled for up to 5 s.
        Emu.waitFor("card added", 5000, () -> m.cards.size() == 1);
        assertEquals("铜钥匙", ((PlayerInfo) m.cards.elementAt(0)).getItem02());
    }

    @Test
    public void wrongItemAnswersUseChancesThenStayCountdown() throws Exception {
        EnglishMIDlet m = Play.fresh();
        Emu.command("继续 ");
        // The item task grants two chances.
        says("你有2次完成任务的机会,现在机会还剩2次!");
        Emu.command("知道了");
        answer("3");
        says("对不起，本任务你还有1次机会.");
        Emu.command("知道了");
        answer("3");
        // The second wrong answer uses the last chance and starts a two-minute stay.
        says("给你的机会都已用完，现在罚你原地停留2分钟。");
        Emu.command("知道了");
        assertSame(m.taskScreen, Emu.current());
        Emu.waitFor("countdown", 5000, () -> m.taskScreen.countdownRunning);
        Emu.command("继续 ");
        says("原地停留2分钟，现在还剩1");
        Emu.command("知道了");
        m.taskScreen.countdownSeconds = 0; // the next tick ends the two minutes
        Emu.waitFor("stay over", 5000, () -> Play.text().contains("停留时间到了，请继续！"));
        Emu.command("知道了");
        // After the stay, 继续 offers the item task again with both chances restored.
        continueSays("你有2次完成任务的机会,现在机会还剩2次!");
    }

    @Test
    public void answerTaskTimeRunsOut() throws Exception {
        EnglishMIDlet m = Play.fresh();
        Emu.command("继续 ");
        Emu.command("知道了");
        // Skipping the item task loads chapter 2, whose task has a five-minute limit.
        Emu.command("跳过");
        Play.nextScene(m, "第二节 小屋");
        Emu.command("继续 ");
        says("你必须在5分钟内完成该任务.");
        Emu.command("知道了");
        assertEquals("过关任务", Emu.current().getTitle());
        answer("1");
        says("密码不对,门纹丝不动.");
        Emu.command("知道了");
        m.taskScreen.taskSeconds = 0; // the next tick ends the five minutes
        // The time-up notice is appended to the text that still shows the wrong-answer message.
        Emu.waitFor("time up", 5000, () -> Play.text().contains("本次任务时间已用完！"));
        says("密码不对,门纹丝不动.");
        Emu.command("知道了");
        // The right answer is refused once the time has run out; only 继续 restarts the task and its
        // five minutes.
        answer("128");
        says("本次任务时间已经用完，请操作“继续”重新开始本任务!");
        Emu.command("知道了");
        continueSays("你必须在5分钟内完成该任务.");
    }

    @Test
    public void answerTaskInTimeBringsGiftThenGiveTaskOpensMenu() throws Exception {
        EnglishMIDlet m = Play.fresh();
        int gifts = m.gifts.size();
        Emu.command("继续 ");
        Emu.command("知道了");
        Emu.command("跳过");
        Play.nextScene(m, "第二节 小屋");
        Emu.command("继续 ");
        Emu.command("知道了");
        // The answer is sent only once the task timer runs, so the in-time branch is taken.
        Emu.waitFor("task timer", 5000, () -> m.taskScreen.taskRunning);
        answer("128");
        says("真不错，在规定时间内完成了该任务!咔嗒一声,门开了!");
        Emu.command("知道了");
        Play.nextScene(m, "第三节 吊桥");
        // The gift for finishing in time is announced on chapter 3 and adds one entry to m.gifts.
        says("送你一个神秘礼品，它已放在你的神秘宝箱中！");
        assertEquals(gifts + 1, m.gifts.size());
        // Key 48 leaves the gift notice and brings the chapter text back.
        Emu.key(48);
        assertTrue(Play.text(), Play.text().startsWith("第三节 吊桥"));
        Emu.command("继续 ");
        Emu.command("知道了");
        // Chapter 3's task is a give task; 返回 declines it and leaves the chapter showing.
        says("任务内容老园丁在等他的铜钥匙");
        Emu.command("返回");
        assertSame(m.taskScreen, Emu.current());
        Emu.command("继续 ");
        Emu.command("知道了");
        // 执行 on the give task opens the menu instead of an answer form.
        Emu.command("执行");
        assertSame(m.menu, Emu.current());
    }
}
