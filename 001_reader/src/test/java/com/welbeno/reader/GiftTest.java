/*
 * Drives 随身行囊 through openBox, which presses '2' for the bag, a row key for the task box (1) or
 * gift box (2), then FIRE. Task cards are seeded on the server with MoBookAddCard before login,
 * and giving a card to an actor is checked both on screen and on the server. Gifts are browsed and
 * sent to a friend as mail. Each test ends its MIDlet through MainMenuTest.exit.
 */
package com.welbeno.reader;

import static com.welbeno.reader.MainMenuTest.FIRE;
import static com.welbeno.reader.MainMenuTest.ask;
import static com.welbeno.reader.MainMenuTest.login;
import static com.welbeno.reader.MainMenuTest.rows;
import static com.welbeno.reader.MainMenuTest.send;
import static com.welbeno.reader.MainMenuTest.text;
import static com.welbeno.reader.MainMenuTest.waitText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import harness.Emu;

/** 随身行囊: the task box (任务宝箱) and the gift box (神秘宝箱). */
public class GiftTest {
    @After
    public void exit() {
        new MainMenuTest().exit();
    }

    /** Opens 随身行囊 and the box in row 1 or 2. */
    static void openBox(char row) throws Exception {
        Emu.key('2');
        Emu.key(row);
        Emu.key(FIRE);
    }

    @Test
    public void taskBoxCardGivenToItsActor() throws Exception {
        Emu.start(EnglishMIDlet.class);
        // Card 101 is put in 10001's task box for book 02 before login; the box then lists it as
        // 铜钥匙.
        ask("MoBookAddCard", "[$BOOK_NO]02[$FUNP_ID]10001[$PRODUCT_ID]101");
        EnglishMIDlet m = login("10001", "111111", 3);
        openBox('1');
        assertEquals("[铜钥匙]", rows());
        Emu.key(FIRE);
        // FIRE on the card lists the actors it may be given to.
        assertEquals("[老园丁, 守门人, 小狐狸]", rows());
        MenuScreen2 actors = (MenuScreen2) Emu.current();
        // 守门人 in row 2 refuses the card, and the actor list stays open for 详情.
        Emu.key('2');
        Emu.command("赠送");
        assertEquals("对方看了看铜钥匙,摇摇头:这不是给我的.", text());
        Emu.command("知道了");
        Emu.command("详情");
        assertEquals("城堡吊桥的守门人,只认银哨子的声音.", text());
        Emu.command("返回");
        assertSame(actors, Emu.current());
        // 老园丁 in row 1 accepts the card, which then leaves the box on the server.
        Emu.key('1');
        Emu.command("赠送");
        assertEquals("老园丁接过铜钥匙,打开了花园的后门,吊桥就在眼前!", text());
        Emu.waitFor("card deleted", 5000, () -> !ask("MoBookGetCard", "[$BOOK_NO]02[$FUNP_ID]10001").contains("铜钥匙"));
        Emu.command("知道了");
        // A card that is accepted leads on to the next scene.
        assertSame(m.nextScene, Emu.current());
    }

    @Test
    public void cardOfALaterTaskIsRefused() throws Exception {
        Emu.start(EnglishMIDlet.class);
        // Card 102 belongs to a later task; giving it at chapter 3 is refused and the card stays
        // on the server.
        ask("MoBookAddCard", "[$BOOK_NO]02[$FUNP_ID]10002[$PRODUCT_ID]102");
        login("10002", "222222", 3);
        openBox('1');
        Emu.key(FIRE);
        Emu.key('2');
        Emu.command("赠送");
        assertEquals("这是以后的任务，现在不需执行！", text());
        assertTrue(ask("MoBookGetCard", "[$BOOK_NO]02[$FUNP_ID]10002").contains("银哨子"));
    }

    @Test
    public void giftBoxBrowseAndGiveToFriend() throws Exception {
        EnglishMIDlet m = login("10002", "222222", 1);
        openBox('2');
        assertEquals("[幸运星, 巧克力]", rows());
        MenuScreen2 box = (MenuScreen2) Emu.current();
        Emu.key('2');
        Emu.command("浏览");
        assertEquals("一盒夹心巧克力,甜到心里.", waitText("巧克力"));
        // 浏览 loads all three image buffers of the MIDlet.
        assertTrue(m.imageData.length > 0 && m.imageDataSecond.length > 0 && m.imageDataThird.length > 0);
        Emu.command("返回");
        assertSame(box, Emu.current());
        Emu.command("赠送");
        // 赠送 lists 10002's friends to pick the receiver.
        assertEquals("[小明[10001]]", rows());
        Emu.command("确定");
        send("请你吃巧克力");
        assertEquals("发送成功!", waitText("发送成功"));
        Emu.waitFor("gift posted and deleted", 5000, () -> !ask("MoBookGetGiftCard", "[$BOOK_NO]02[$FUNP_ID]10002").contains("巧克力"));
        // The gift reaches the receiver as mail whose subject is 礼物: plus the gift name, followed
        // by the note typed here.
        assertTrue(ask("MoNotList", "[$FUNP_ID]10001[$ROWS]9").contains("[$ITEM03]礼物:巧克力[$ITEM04]请你吃巧克力"));
        Emu.key(FIRE);
        assertEquals("[幸运星]", rows());
    }

    @Test
    public void emptyBoxesSaySo() throws Exception {
        Emu.start(EnglishMIDlet.class);
        // A freshly registered account has an empty task box.
        EnglishMIDlet m = login(MainMenuTest.register(), "333333", 1);
        openBox('1');
        assertEquals("您的任务宝箱中暂时没有物品！", text());
        Emu.command("知道了");
        Emu.command("返回");
        m.gifts.removeAllElements(); // no account of the seed data has an empty gift box
        Emu.key('2');
        Emu.key(FIRE);
        assertEquals("你的神秘宝箱暂时没有物品!", text());
    }
}
