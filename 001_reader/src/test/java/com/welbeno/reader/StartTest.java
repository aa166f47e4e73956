/*
 * Starts EnglishMIDlet with no setup and checks that the splash shows first. The 帐号设置 login form
 * must follow within 5 s. Pausing and resuming through MIDletAccess must leave that form current.
 */
package com.welbeno.reader;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import harness.Emu;

public class StartTest {
    @Test
    public void splashThenLoginForm() throws Exception {
        EnglishMIDlet m = Emu.start(EnglishMIDlet.class);
        assertEquals(m.splashScreen, Emu.current());
        Form f = Emu.waitFor("login form", 5000, () -> Emu.current() instanceof LoginForm ? (Form) Emu.current() : null);
        assertEquals("帐号设置", f.getTitle());
        MIDletAccess a = MIDletBridge.getMIDletAccess(m);
        a.pauseApp();
        a.startApp();
        assertEquals("a resume keeps the screen", f, Emu.current());
    }
}
