package com.welbeno.reader;

import javax.microedition.lcdui.Displayable;

import harness.Emu;

/** Steps of the reader's own screens that the account, reading and task tests share. */
final class Play {
    private Play() {
    }

    /** Starts the MIDlet and presses a key on the splash, which opens the login form. */
    static LoginForm loginForm(EnglishMIDlet[] out) throws Exception {
        out[0] = Emu.start(EnglishMIDlet.class);
        Emu.key(48);
        return Emu.waitFor("login form", 5000, () -> Emu.current() instanceof LoginForm ? (LoginForm) Emu.current() : null);
    }

    /** Fills the login form and presses 登录; waits for the next screen other than the loader. */
    static Displayable login(EnglishMIDlet m, String id, String pwd) throws Exception {
        LoginForm f = (LoginForm) Emu.current();
        f.phoneTextField.setString(id);
        f.passwordTextField.setString(pwd);
        Emu.command("登录");
        return Emu.waitFor("after login", 10000, () -> Emu.current() == m.connectScreen ? null : Emu.current());
    }

    /** Registers a fresh account through 注册 and dismisses the welcome: the reader is on chapter 1. */
    static EnglishMIDlet fresh() throws Exception {
        EnglishMIDlet[] m = new EnglishMIDlet[1];
        loginForm(m);
        Emu.command("注册");
        InputForm r = (InputForm) Emu.current();
        r.nicknameField.setString("读者");
        r.passwordField.setString("123456");
        Emu.command("确定");
        Emu.waitFor("welcome", 10000, () -> text().contains("你的星阅号是"));
        Emu.waitFor("second request group", 10000, () -> m[0].helpText.length() > 0);
        Emu.command("知道了");
        return m[0];
    }

    /** The title and lines of the text screen shown now, or its class name. */
    static String text() throws Exception {
        Displayable d = Emu.current();
        if (d instanceof PagedTextCanvas) {
            PagedTextCanvas p = (PagedTextCanvas) d;
            StringBuffer b = new StringBuffer(p.title);
            for (int i = 0; i < p.lines.size(); i++) {
                b.append('|').append(p.lines.elementAt(i));
            }
            return b.toString();
        }
        return d == null ? "" : d.getClass().getSimpleName() + ":" + d.getTitle();
    }

    /** On the NextSceneScreen: waits for the reload of the chapter with this title, then runs its 7-s switch at once. */
    static void nextScene(EnglishMIDlet m, String title) throws Exception {
        NextSceneScreen ns = Emu.waitFor("next scene", 5000, () -> Emu.current() instanceof NextSceneScreen ? (NextSceneScreen) Emu.current() : null);
        Emu.waitFor("reload", 10000, () -> title.equals(m.chapterTitle) && !m.taskScreen.refreshing);
        ns.switchToScene();
    }

    /** Ends the MIDlet a test started, so its timers and poller stop before the next one starts. */
    static void end() {
        if (Emu.midlet != null && !Emu.destroyed) {
            ((EnglishMIDlet) Emu.midlet).destroyApp(false);
        }
    }

    /** The chapter the stub server holds for an account. */
    static int serverChapter(String id) throws Exception {
        Object data = field(Emu.server, "data");
        Object account = ((java.util.Map) field(data, "accounts")).get(id);
        return ((Integer) field(account, "chapter")).intValue();
    }

    private static Object field(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
