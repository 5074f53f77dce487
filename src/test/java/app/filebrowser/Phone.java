/*
 * Keeps one app per test JVM: start() launches it once, and later calls only return the existing
 * context. The other helpers press keys and wait, either on the context's busy counter or by
 * polling the display, since screen changes land a moment after the call.
 */
package app.filebrowser;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Alert;

/** Starts the program headless in MicroEmulator, once per test JVM, and presses its keys. */
final class Phone {
    /**
     * Emulated file system root under the temporary home; null until the first start().
     */
    static File root;

    /**
     * user.home is set before the emulator starts so its settings and file system live in a fresh
     * temporary directory. The system class loader makes the app share classes and statics with
     * the tests. The app then gets up to 5 s to build its first screen.
     */
    static AppContext start() throws Exception {
        if (AppContext.getInstance() == null) {
            File home = Files.createTempDirectory("phone").toFile();
            System.setProperty("user.home", home.getPath());
            root = new File(home, ".microemulator/filesystem");
            org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--impl", "org.microemu.cldc.file.FileSystem", "--appclassloader", "system", "app.cn.uc.application.app.WebClient" });
            for (int i = 0; i < 100 && (AppContext.getInstance() == null || AppContext.getInstance().lcdDisplay.getCurrent() == null); i++) {
                Thread.sleep(50);
            }
        }
        return AppContext.getInstance();
    }

    static void keys(int... codes) throws Exception {
        for (int code : codes) {
            // Each press is followed by idle(), so the next key sees the result of the last.
            AppContext.getInstance().keyPressed(code);
            idle();
        }
    }

    /** Waits for the workers of the screens to end. */
    static void idle() throws Exception {
        // The first sleep gives a worker time to raise busy before it is checked; then up to 4 s
        // more.
        Thread.sleep(30);
        for (int i = 0; i < 200 && AppContext.getInstance().busy > 0; i++) {
            Thread.sleep(20);
        }
    }

    /** The screen shown once it is of the kind asked for (the display changes a moment later). */
    static Object shown(Class<?> kind) throws Exception {
        Object d = null;
        // Gives up after about 1 s and returns whatever is current, so callers must check the kind
        // themselves.
        for (int i = 0; i < 50 && !kind.isInstance(d = AppContext.getInstance().lcdDisplay.getCurrent()); i++) {
            Thread.sleep(20);
        }
        return d;
    }

    /** The text of the alert shown now, or null. */
    static String alert() throws Exception {
        Object d = shown(Alert.class);
        return d instanceof Alert ? ((Alert) d).getString() : null;
    }

    /** Back on the first window, with every other window closed. */
    static void home() throws Exception {
        dismiss();
        while (AppContext.getInstance().getCurrentWindow().type != 0) {
            AppContext.getInstance().getCurrentWindow().close();
        }
    }

    static void dismiss() throws Exception {
        AppContext c = AppContext.getInstance();
        // Making the context current replaces any alert or list on top; the sleep lets the display
        // switch.
        c.lcdDisplay.setCurrent(c);
        Thread.sleep(50);
    }
}
