package com.welvatia;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import harness.Emu;

/** Test steps through NbaMIDlet's own screens (not a test itself). */
final class Nba {
    static NbaMIDlet m;

    private Nba() {
    }

    /** Saves the account as 帐号设置 does, starts the MIDlet anew (optionally at another server) and leaves the splash. */
    static NbaMIDlet launch(String account, String password, String url) throws Exception {
        if (m != null && m.mainMenu != null) m.mainMenu.threadRunning = false; // the last run's poller ends
        NbaMIDlet old = Emu.start(NbaMIDlet.class);
        old.splash.finished = true;
        RecordStoreUtil s = new RecordStoreUtil();
        RecordStore r = s.openStore("fesStore", true);
        if (s.hasRecord(r, 1)) {
            s.updateRecord(r, 1, account);
            s.updateRecord(r, 2, password);
        } else {
            s.addRecord(r, account);
            s.addRecord(r, password);
        }
        s.closeStore(r);
        old.destroyApp(true);
        m = Emu.start(NbaMIDlet.class);
        if (url != null) m.serverUrl = url;
        Emu.key(53);
        return m;
    }

    /** Logs in as 10001 and acknowledges the welcome text: the main menu shows. */
    static NbaMIDlet menu() throws Exception {
        launch("10001", "111111", null);
        ack();
        return m;
    }

    /** Waits until a screen of this class (not the loading canvas) shows. */
    static <T> T shown(Class<T> c) throws Exception {
        return Emu.waitFor(c.getSimpleName(), 5000, () -> {
            Displayable d = Emu.current();
            return c.isInstance(d) ? c.cast(d) : null;
        });
    }

    static String text() throws Exception {
        return String.join("", ((MessageCanvas) Emu.current()).lines);
    }

    static String alert() throws Exception {
        shown(AlertScreen.class);
        return text();
    }

    static void ack() throws Exception {
        if (shown(AlertScreen.class).ackCommand != null) Emu.command("知道了"); else Emu.key(-5);
    }

    static String rows() throws Exception {
        return ((MailListCanvas) Emu.current()).items.toString();
    }

    static void type(String text) throws Exception {
        shown(TextBox.class).setString(text);
        Emu.command("发送");
    }

    static void fill(String... values) throws Exception {
        Form f = shown(Form.class);
        for (int i = 0; i < values.length; i++) ((TextField) f.get(i)).setString(values[i]);
    }

    /** Picks row n (1-based) of the 更多 list and opens it. */
    static void more(int n) throws Exception {
        Emu.key(54);
        Emu.key(48 + n);
        Emu.command("确定");
    }
}
