/*
 * Tests 短文邮局. The poller in MenuCanvas.run fetches notices from the server into m.notices and the
 * noticeStore record store. Tests post mail straight to the server with post or ask, log in, and
 * wait for that poll. pollers finds the poller threads by their stacks, poll interrupts them to
 * cut the sleep short, and stored reads the store's records raw. paintsSelection draws the shown
 * list off screen to check that its rows are painted.
 */
package com.welbeno.reader;

import static com.welbeno.reader.MainMenuTest.ask;
import static com.welbeno.reader.MainMenuTest.login;
import static com.welbeno.reader.MainMenuTest.rows;
import static com.welbeno.reader.MainMenuTest.send;
import static com.welbeno.reader.MainMenuTest.text;
import static com.welbeno.reader.MainMenuTest.waitServer;
import static com.welbeno.reader.MainMenuTest.waitText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

import harness.Emu;

/** 短文邮局: the notice poller, the inbox and its commands. */
public class MailTest {
    /** The notice poller threads (MenuCanvas.run). */
    static List<Thread> pollers() {
        // Scans the stack of every live thread for a frame in MenuCanvas.run.
        List<Thread> l = new ArrayList<>();
        for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement s : e.getValue()) {
                if (s.getClassName().equals(MenuCanvas.class.getName()) && s.getMethodName().equals("run")) {
                    l.add(e.getKey());
                }
            }
        }
        return l;
    }

    /** Runs the poller's next round now instead of after its 20-s sleep. */
    static void poll() {
        // exitStopsMidletAndPoller uses the same interrupt to check that a poller ends once the
        // MIDlet is destroyed.
        for (Thread t : pollers()) {
            t.interrupt();
        }
    }

    /** The notice records in RMS, in wire format. */
    static List<String> stored() throws Exception {
        // Opening with create set lets an empty store read as no records.
        RecordStore rs = RecordStore.openRecordStore("noticeStore", true);
        List<String> l = new ArrayList<>();
        // Ids run from 1 below getNextRecordID; deleted ids throw and are skipped. With ids 1 to 3
        // and 2 deleted, the list holds records 1 and 3, in id order.
        for (int id = 1; id < rs.getNextRecordID(); id++) {
            try {
                l.add(new String(rs.getRecord(id)));
            } catch (javax.microedition.rms.InvalidRecordIDException gone) {
                // deleted
            }
        }
        rs.closeRecordStore();
        return l;
    }

    static String post(String from, String to, String text) throws Exception {
        // Sends mail from one account to another as a third client would, without the reader's
        // screens.
        return ask("MoGamePostMessage", "[$SFUNP_ID]" + from + "[$RFUNP_ID]" + to + "[$NOT_CONT]" + text);
    }

    @After
    public void exit() {
        new MainMenuTest().exit();
    }

    @Test
    public void mailFromOneAccountIsReadAndAnswered() throws Exception {
        EnglishMIDlet sender = login("10002", "222222", 1);
        Emu.key('6');
        Emu.command("写邮件");
        assertEquals("[小明[10001]]", rows());
        Emu.command("确定");
        String url = sender.serverUrl;
        // With the failing address the send must report the network and not success; the address
        // is restored before the retry.
        sender.serverUrl = "http://127.0.0.1:1";
        send("明天见");
        assertEquals("网络不可用,请稍后再试!", waitText("网络不可用")); // not reported as sent
        Emu.command("知道了");
        sender.serverUrl = url;
        Emu.command("确定");
        send("明天见");
        assertEquals("发送成功!", waitText("发送成功"));
        // The sender is ended before the receiver logs in, since the harness shows one MIDlet at a
        // time.
        exit();

        EnglishMIDlet m = login("10001", "111111", 1);
        Emu.waitFor("notice polled", 5000, () -> m.notices.size() == 1);
        assertTrue(stored().get(0).contains("[$ITEM04]明天见"));
        Emu.waitFor("mail icon blinking", 3000, () -> m.menu.cursorFrame == 10);
        Emu.key('6');
        MenuScreen2 inbox = (MenuScreen2) Emu.current();
        assertEquals("[明天见]", rows());
        assertEquals(3, ((Integer) inbox.types.elementAt(0)).intValue()); // new
        Emu.command("读邮件");
        // The detail text is the body, then the sender and time lines, joined without separators.
        assertTrue(text().startsWith("明天见发送人:阿芳时　间:"));
        assertTrue(stored().get(0).contains("[$ITEM08]1[$ITEM09]")); // read flag stored
        Emu.command("返回");
        assertSame(inbox, Emu.current());
        assertEquals(4, ((Integer) inbox.types.elementAt(0)).intValue()); // read
        assertFalse(m.menu.hasUnread);
        Emu.command("读邮件");
        Emu.command("回复");
        send("好的");
        assertEquals("发送成功!", waitText("发送成功"));
        // The reply reaches 10002's inbox on the server.
        waitServer("MoNotList", "[$FUNP_ID]10002[$ROWS]9", "[$ITEM04]好的");
        Emu.key(MainMenuTest.FIRE);
        Emu.command("删除");
        assertEquals("该邮件已经被删除!", text());
        // Deleting the mail also removes its record from the store.
        assertEquals(0, stored().size());
        Emu.command("知道了");
        assertEquals("[]", rows());
    }

    @Test
    public void inboxHoldsTenAndDeleteMakesRoom() throws Exception {
        for (int i = 1; i <= 11; i++) {
            if (i == 1) {
                // The MIDlet is started before the first post, and all eleven are on the server
                // before login.
                Emu.start(EnglishMIDlet.class);
            }
            post("10002", "10001", "mail" + i);
        }
        EnglishMIDlet m = login("10001", "111111", 1);
        // One poll brings ten of the eleven, so the box is full on opening.
        Emu.waitFor("ten notices", 5000, () -> m.notices.size() == 10);
        Emu.key('6');
        assertEquals("邮件箱已满,请删除部分邮件!", text());
        Emu.command("知道了");
        assertEquals(10, ((MessageListCanvas) Emu.current()).messages.size());
        Emu.key('0'); // the tenth becomes the top row
        Emu.command("删除");
        assertEquals("该邮件已经被删除!", text());
        Emu.key(MainMenuTest.FIRE);
        assertEquals(9, stored().size());
        // The list of nine left after the deletion must still paint its selection band.
        assertTrue("the shortened list draws its rows", paintsSelection());
        Emu.command("返回");
        poll(); // the poll asked for 10 rows; the eleventh is fetched only now
        // After the extra poll the eleventh fills the freed place, bringing the count back to ten.
        Emu.waitFor("eleventh notice", 5000, () -> m.notices.size() == 10);
        assertTrue(String.join("", stored()).contains("mail11"));
        Emu.key('6');
        // The box is full again, so the full notice shows first and is dismissed.
        Emu.command("知道了");
        Emu.command("清空");
        assertEquals("邮件全部被清空!", text());
        assertEquals(0, stored().size());
        assertEquals(0, m.notices.size());
    }

    /** Whether the list shown now paints its selection band. */
    static boolean paintsSelection() throws Exception {
        // Paints the canvas into an image of its own size and checks each pixel. Masking with
        // 0xffffff drops alpha so that only RGB is compared with the band colour.
        MessageListCanvas l = (MessageListCanvas) Emu.current();
        int w = l.getWidth(), h = l.getHeight();
        Image img = Image.createImage(w, h);
        l.paint(img.getGraphics());
        int[] px = new int[w * h];
        img.getRGB(px, 0, w, 0, 0, w, h);
        for (int p : px) {
            if ((p & 0xffffff) == 0x1e396c) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void removingARowKeepsTheSelectionOnItsRow() throws Exception {
        EnglishMIDlet m = Emu.start(EnglishMIDlet.class);
        // A list built directly, without the menu, to test selection alone.
        MessageListCanvas l = new MessageListCanvas(m, "t");
        l.addItem("a", 0, "a");
        l.addItem("b", 0, "b");
        l.addItem("c", 0, "c");
        // Removing the last row with row 0 selected keeps "a"; removing a row above the selection
        // shifts it to keep "b"; emptying the list and adding "d" selects the new row.
        l.removeItem(2); // the last, with the first selected
        assertEquals("a", l.getSelectedKey());
        l.setSelectedIndex(1);
        l.removeItem(0); // a row above the selection
        assertEquals("b", l.getSelectedKey());
        l.removeItem(0); // the only row
        l.addItem("d", 0, "d");
        assertEquals("d", l.getSelectedKey());
    }

    @Test
    public void giftMailOpensAttachment() throws Exception {
        Emu.start(EnglishMIDlet.class);
        // Gift 2 is posted as mail before login, so the first poll brings it.
        ask("MoGamePostGift", "[$SFUNP_ID]10002[$RFUNP_ID]10001[$NOT_CONT]gift[$GIFT_ID]2");
        EnglishMIDlet m = login("10001", "111111", 1);
        Emu.waitFor("notice polled", 5000, () -> m.notices.size() == 1);
        Emu.key('6');
        Emu.command("读邮件");
        Emu.command("附件");
        assertEquals("幸运星: 折了一整晚的幸运星,祝你天天好运.", waitText("幸运星"));
        // Opening 附件 loads the third image buffer.
        assertTrue(m.imageDataThird.length > 0);
        DetailScreen mail = m.detailScreen;
        Emu.command("返回");
        assertSame(mail, Emu.current());
        // Deleting from the detail screen removes the stored record too.
        Emu.command("删除");
        assertEquals(0, stored().size());
    }
}
