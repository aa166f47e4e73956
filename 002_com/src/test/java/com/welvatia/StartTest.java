package com.welvatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import harness.Emu;

public class StartTest {
    @Test
    public void splashLoadingThenMenuWithNewUserNotice() throws Exception {
        NbaMIDlet m = Emu.start(NbaMIDlet.class);
        assertTrue(Emu.current() instanceof SplashCanvas);
        Emu.waitFor("loading", 5000, () -> Emu.current() == m.server);
        AlertScreen a = Emu.waitFor("notice", 5000, () -> Emu.current() instanceof AlertScreen ? (AlertScreen) Emu.current() : null);
        assertTrue(a.lines.toString().contains("新用户请注意"));
        assertEquals(m.mainMenu, a.previousScreen);
    }
}
