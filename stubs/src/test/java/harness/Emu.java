/*
 * Runs a MIDlet under MicroEmulator with no window, using an in-memory record store and a
 * PortalServer that is started once with port 0 and whose port goes into the Server-URL attribute.
 * start must come first, because it sets the shared static midlet that access, current, command
 * and key all use. flush waits up to five seconds for the display's event queue to run a queued
 * marker, and it does nothing once notifyDestroyed has set destroyed.
 */
package harness;

import java.io.InputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.DisplayComponent;
import org.microemu.device.ui.CommandUI;
import org.microemu.util.MemoryRecordStoreManager;

import portal.PortalServer;

import static org.junit.Assert.fail;

/** Test helper: MicroEmulator without a window, pointed (Server-URL) at the stubs/ server started in-process. */
public final class Emu {
    public static PortalServer server;
    public static MIDlet midlet;
    public static volatile boolean destroyed;

    private Emu() {
    }

    static synchronized void init() throws Exception {
        if (server != null) {
            return;
        }
        server = PortalServer.start(0);
        EmulatorContext ctx = new EmulatorContext() {
            final DisplayComponent dc = new NoUiDisplayComponent();
            final InputMethod im = new J2SEInputMethod();
            final DeviceDisplay dd = new J2SEDeviceDisplay(this);
            final FontManager fm = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return dc; }
            public InputMethod getDeviceInputMethod() { return im; }
            public DeviceDisplay getDeviceDisplay() { return dd; }
            public FontManager getDeviceFontManager() { return fm; }
            public InputStream getResourceAsStream(String n) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(n);
            }
            public boolean platformRequest(String url) { return false; }
        };
        Common common = new Common(ctx) {
            {
                jad.getMainAttributes().putValue("Server-URL", "http://127.0.0.1:" + server.port());
            }
            public void notifyDestroyed(MIDletContext c) {
                destroyed = true;
            }
        };
        common.setRecordStoreManager(new MemoryRecordStoreManager());
        common.setDevice(DeviceImpl.create(ctx, Emu.class.getClassLoader(), DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
    }

    /** Builds the MIDlet and runs its own startApp, as the emulator does. */
    public static <T extends MIDlet> T start(Class<T> type) throws Exception {
        init();
        destroyed = false;
        MIDletBridge.setThreadMIDletContext(null);
        T m = type.newInstance();
        midlet = m;
        MIDletBridge.setCurrentMIDlet(m);
        MIDletBridge.getMIDletAccess(m).startApp();
        flush();
        return m;
    }

    public static DisplayAccess access() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    public static Displayable current() throws InterruptedException {
        flush();
        return access().getCurrent();
    }

    /** Waits until the event queue has run what is in it now. */
    public static void flush() throws InterruptedException {
        if (destroyed) {
            return; // the MIDlet called notifyDestroyed: it has no display any more
        }
        CountDownLatch l = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(l::countDown);
        l.await(5, TimeUnit.SECONDS);
    }

    /** Presses the soft key or menu entry with this label on the current screen. */
    public static void command(String label) throws InterruptedException {
        Displayable d = current();
        for (Object o : access().getCurrentUI().getCommandsUI()) {
            Command c = ((CommandUI) o).getCommand();
            if (c.getLabel().equals(label)) {
                access().commandAction(c, d);
                flush();
                return;
            }
        }
        fail("no command " + label + " on " + d);
    }

    public static void key(int code) throws InterruptedException {
        access().keyPressed(code);
        access().keyReleased(code);
        flush();
    }

    /** Polls until the condition gives true or a non-null value. */
    public static <T> T waitFor(String what, long ms, Callable<T> c) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            T v = c.call();
            if (v != null && !Boolean.FALSE.equals(v)) {
                return v;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + "; showing " + current());
            }
            Thread.sleep(50);
        }
    }
}
