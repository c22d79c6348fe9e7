import static org.junit.Assert.fail;

import com.multiby.client.Multiby;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import unnamed.CanvasScreen;
import unnamed.NinePatch;

/**
 * Starts the server stand-in on scripts of the test's, and the client in MicroEmulator's Headless launcher.
 */
public abstract class ClientTest {
    protected static LumoraServer server;
    protected static File folder;
    /**
     * Resources served by run are numbered from 100, past the small ids that the tests serve by
     * hand.
     */
    private static int next = 100;

    // Scripts come as name, text pairs.
    protected static void startClient(boolean tcp, String... scripts) throws Exception {
        folder = Files.createTempDirectory("scripts").toFile();
        for (int i = 0; i < scripts.length; i += 2) {
            script(scripts[i], scripts[i + 1]);
        }
        server = new LumoraServer(folder);
        // The ports are read back through httpPort and tcpPort, so the JAD can only be written
        // after start.
        server.start(0, 0);
        File jad = new File(folder, "lumora.jad");
        Files.write(jad.toPath(), ("X-Multiby-IsTcp: " + tcp + "\nX-Multiby-HttpUrl: " + httpUrl()
                + "\nX-Multiby-TcpUrl: " + tcpUrl() + "\nX-Multiby-ClientUid: 0123456789abcdef\n").getBytes());
        // Headless.main keeps running the MIDlet, so it gets a thread of its own; the system class
        // loader makes the client's statics the same ones the test reads.
        new Thread(() -> Headless.main(new String[] {"--appclassloader", "system", "com.multiby.client.Multiby",
                "--propertiesjad", jad.getPath()})).start();
        // The constructor sets instance, so this returns once the MIDlet exists.
        await(() -> Multiby.instance != null);
    }

    // Serves the script as the next resource and asks for it, as a command would; waits until it shows a screen.
    protected static void run(String text) throws Exception {
        int resource = next++;
        script(String.valueOf(resource), text);
        // Owner 0, with the resource id where a command would put its priority.
        NinePatch.sendRequest(0, resource);
        await(() -> !Multiby.instance.awaitingResponse);
        // The script ends (it holds the MIDlet) and its setCurrent, queued on the display's thread, goes before what follows.
        synchronized (Multiby.instance) {
        }
        AtomicBoolean shown = new AtomicBoolean();
        // callSerially runs only after the display events queued before it.
        Display.getDisplay(Multiby.instance).callSerially(() -> shown.set(true));
        await(shown::get);
    }

    private static int programs = 0;

    protected static void startAtLogin() throws Exception {
        startClient(false, "login", "b4 b1 b24");
        await(() -> current() instanceof Form);
    }

    // Serves the program as a script would: a CanvasScreen (4), the program in slot 1 (110), loaded and started (111), shown (24).
    protected static CanvasScreen load(Program p) throws Exception {
        String name = "program" + programs++ + ".bin";
        Files.write(folder.toPath().resolve(name), p.bytes());
        run("b4 b0 b110 b1 b0 @" + name + " b111 b1 b24");
        return (CanvasScreen) current();
    }

    // The words that the program kept from 1000 on.
    protected static int[] kept(CanvasScreen vm, int count) {
        int[] words = new int[count];
        for (int k = 0; k < count; k++) {
            // Words are 4 bytes apart, so k = 2 reads address 1008.
            words[k] = vm.readInt(1000 + 4 * k);
        }
        return words;
    }

    protected static String httpUrl() {
        return "http://localhost:" + server.httpPort() + "/";
    }

    protected static String tcpUrl() {
        return "socket://localhost:" + server.tcpPort();
    }

    protected static void script(String name, String text) throws Exception {
        Files.write(new File(folder, name + ".txt").toPath(), text.getBytes("UTF-8"));
    }

    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms for up to 20 seconds.
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out; the stand-in printed " + server.printed.subList(Math.max(0, server.printed.size() - 20), server.printed.size()));
            }
        }
    }

    // How many lines that the stand-in printed start so.
    protected static long count(String start) {
        // Streaming over a list is not atomic, so it is read under the list's lock.
        synchronized (server.printed) {
            return server.printed.stream().filter(line -> line.startsWith(start)).count();
        }
    }

    protected static boolean printed(String start) {
        return count(start) > 0;
    }

    // Asks the display that the client made, without making one: two first calls of Display.getDisplay at once make two.
    protected static Displayable current() {
        DisplayAccess display = MIDletBridge.getMIDletAccess(Multiby.instance).getDisplayAccess();
        // Null until the client has a display.
        return display == null ? null : display.getCurrent();
    }
}
