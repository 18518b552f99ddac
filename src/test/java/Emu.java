import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import javax.microedition.midlet.MIDlet;
import org.junit.runner.notification.RunNotifier;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.MIDletResourceInputStream;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.util.JadProperties;

/**
 * Runs the game's MIDlet in this JVM on MicroEmulator's headless 240x320 device, with the attributes
 * of target/holdem.jad and a memory record store. As a JUnit runner, {@code @RunWith(Emu.class)},
 * it loads the test class together with the game's classes in one loader that reads resources the
 * way MicroEmulator and phones do (a read fills the buffer, a skip skips all), so the test reads the
 * game's static fields directly. The runner starts the game before the class and stops it after: one
 * emulator per JVM, so one test class per JVM (surefire gives
 * each test class a fresh JVM).
 */
public final class Emu extends BlockJUnit4ClassRunner {
    /** MIDP key codes as MicroEmulator sends them; digits are '0'..'9' (48..57). */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7,
            STAR = '*', POUND = '#';
    /** How long tap() holds a key down and then waits after releasing it, in ms. */
    public static int holdMs = 60;
    /** While set, the game's resource streams read and skip at most 64 bytes a call, as a phone may. */
    public static volatile boolean shortReads;
    private static ClassLoader loader;
    private static MIDlet midlet;

    public Emu(Class<?> test) throws InitializationError {
        super(reload(test));
    }

    private static synchronized Class<?> reload(Class<?> test) throws InitializationError {
        try {
            if (loader == null) {
                URL tests = Emu.class.getProtectionDomain().getCodeSource().getLocation();
                URL game = new File(Emu.class.getClassLoader().getResource("MIDletMM.class").toURI())
                        .getParentFile().toURI().toURL();
                loader = new URLClassLoader(new URL[] {game, tests}, Emu.class.getClassLoader()) {
                    protected synchronized Class<?> loadClass(String name, boolean resolve)
                            throws ClassNotFoundException {
                        Class<?> c = findLoadedClass(name);
                        if (c == null && !name.equals("Emu") && !name.startsWith("Emu$")) {
                            try {
                                c = findClass(name);
                            } catch (ClassNotFoundException e) {
                                // not the game's or a test's: ask the parent
                            }
                        }
                        return c != null ? c : super.loadClass(name, resolve);
                    }

                    public InputStream getResourceAsStream(String name) {
                        InputStream in = super.getResourceAsStream(name);
                        if (in == null) {
                            return null;
                        }
                        return !shortReads ? new MIDletResourceInputStream(in)
                                : new FilterInputStream(new MIDletResourceInputStream(in)) {
                                    public int read(byte[] b, int off, int len) throws IOException {
                                        return super.read(b, off, Math.min(len, 64));
                                    }

                                    public long skip(long n) throws IOException {
                                        return super.skip(Math.min(n, 64));
                                    }
                                };
                    }
                };
            }
            return loader.loadClass(test.getName());
        } catch (Exception e) {
            throw new InitializationError(e);
        }
    }

    /** Starts MIDletMM before the test class's own set-up and stops it after the class. */
    protected Statement classBlock(RunNotifier notifier) {
        final Statement tests = super.classBlock(notifier);
        return new Statement() {
            public void evaluate() throws Throwable {
                start("MIDletMM");
                try {
                    tests.evaluate();
                } finally {
                    stop();
                }
            }
        };
    }

    private static synchronized MIDlet start(String midletClass) {
        if (loader == null) {
            throw new IllegalStateException("run the test class with @RunWith(Emu.class)");
        }
        if (midlet != null) {
            throw new IllegalStateException("one emulator per JVM: already started");
        }
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--resizableDevice", "240", "320"});
        try {
            Common common = (Common) MIDletBridge.getMicroEmulator();
            File jad = new File("target/holdem.jad");
            if (jad.isFile()) {
                JadProperties props = new JadProperties();
                try (InputStream in = new FileInputStream(jad)) {
                    props.read(in);
                }
                Field f = Common.class.getDeclaredField("jad");
                f.setAccessible(true);
                f.set(common, props);
            }
            Method m = Common.class.getDeclaredMethod("startMidlet", Class.class, MIDletAccess.class);
            m.setAccessible(true);
            m.invoke(common, loader.loadClass(midletClass), MIDletBridge.getMIDletAccess());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        if (m == null || !m.getClass().getName().equals(midletClass)) {
            throw new IllegalStateException(midletClass + " did not start (see the log above)");
        }
        midlet = m;
        sync();
        return m;
    }

    private static DisplayAccess display() {
        if (midlet == null) {
            throw new IllegalStateException("the game has not started");
        }
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Waits until the event thread has handled everything queued so far (keys, repaints). */
    public static void sync() {
        final CountDownLatch done = new CountDownLatch(1);
        display().getDisplay().callSerially(done::countDown);
        try {
            if (!done.await(10, TimeUnit.SECONDS)) {
                throw new AssertionError("event thread busy for 10 s");
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    public static void press(int key) {
        display().keyPressed(key);
        sync();
    }

    public static void release(int key) {
        display().keyReleased(key);
        sync();
    }

    /** Presses and releases each key in turn, holding each for holdMs and pausing holdMs after. */
    public static void tap(int... keys) {
        for (int k : keys) {
            press(k);
            pause(holdMs);
            release(k);
            pause(holdMs);
        }
    }

    public static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Polls cond every 20 ms; fails with "timed out ... waiting for WHAT" after ms. */
    public static void waitFor(String what, long ms, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + ms;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + ms + " ms waiting for " + what);
            }
            pause(20);
        }
    }

    /** Copy of the last frame the game painted (240x320), or null before the first paint. */
    public static BufferedImage screen() {
        sync();
        J2SEMutableImage img = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        if (img == null) {
            return null;
        }
        BufferedImage src = (BufferedImage) img.getImage();
        BufferedImage copy = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_RGB);
        copy.getGraphics().drawImage(src, 0, 0, null);
        return copy;
    }

    /** Calls the MIDlet's destroyApp(true), unless the game has already closed itself. */
    private static synchronized void stop() {
        if (midlet != null && MIDletBridge.getMIDletContext(midlet) != null) {
            try {
                MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
    }
}
