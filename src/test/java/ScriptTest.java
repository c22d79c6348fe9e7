/*
 * Runs scripts through a single client that logs in over HTTP once for the whole class. The tests
 * cover screen slots, commands, loading requests, the resource cache, images made from cached
 * bytes, uid storage, login payloads and error reporting. ClientTest.run serves each script as a
 * new numbered resource and waits until its screen is shown. The client and the cache carry over
 * from one test to the next.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.multiby.client.Multiby;

import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import unnamed.NetworkManager;
import unnamed.NinePatch;
import unnamed.RecordStorage;
import unnamed.ResourceCache;

public class ScriptTest extends ClientTest {
    @BeforeClass
    public static void login() throws Exception {
        // The login screen holds a single line of text, "Login".
        startClient(false, "login", "b4 b1\nb1 \"Login\"\nb24\n");
        // Copies the sample image and nine-patch into the served folder, so scripts can include
        // them with @name.
        Files.copy(Paths.get("stubs/sample/pic.png"), folder.toPath().resolve("pic.png"));
        Files.copy(Paths.get("stubs/sample/frame.9"), folder.toPath().resolve("frame.9"));
        await(() -> current() instanceof Form);
    }

    private static String line(int item) {
        return ((StringItem) ((Form) current()).get(item)).getText();
    }

    /**
     * Reconnecting with no delay makes the client log in again, and the server prints a login line
     * that a test can wait for.
     */
    private static void relogin() {
        NetworkManager.instance.reconnect(NetworkManager.instance.getTransport(), 0);
    }

    @Test
    public void screensGoIntoSlotsAndTheCurrentOneIsShown() throws Exception {
        run("b113 b3 b4 b1 b1 \"Third\" b24");
        assertEquals("Third", line(0));
        // Checks identity, so the object held in slot 3 is the very screen being displayed.
        assertTrue(ResourceCache.instance.getObject(3) == current());
    }

    @Test
    public void aChosenCommandAsksForItsResource() throws Exception {
        script("7", "b4 b1 b1 \"Seven\" b24");
        run("b4 b1 b0 \"Go\" \"Go on\" s1 s7 b24");
        Form form = (Form) current();
        // Priority 7 becomes resource 7 through Multiby.commandAction, so choosing the command
        // loads script "7".
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(new Command("Go", Command.SCREEN, 7), form);
        await(() -> current() != form);
        assertEquals("Seven", line(0));
        // Owner 0 is the owner before any script has set one, and the request goes out encrypted.
        assertTrue(printed("load request: owner 0, resource 7, 0 (encrypted)"));
    }

    @Test
    public void loadingSetsTheOwnerAndSendsRequestsUntilTheEnd() throws Exception {
        script("9", "b4 b1 b1 \"Nine\" b24");
        run("b117 s5 b109 b108 s5 s9 b107 b121");
        await(() -> printed("load request: owner 5, resource 9"));
        assertTrue(printed("refresh"));
        await(() -> "Nine".equals(line(0)));
        assertEquals(5, ResourceCache.instance.getOwnerId());
    }

    @Test
    public void theCacheKeepsStoresDeletesAndReadsBackResources() throws Exception {
        run("b110 b1 b0 i3 b1 b2 b3 b110 b2 b1 i42 i2 b7 b8 b110 b3 b1 i43 i1 b9 b110 b3 b1 i43 i0 b110 b4 b2 i42 b4 b1 b24");
        // Checks that the bytes were kept in memory and that the record for id 43 was deleted from
        // storage.
        assertEquals(3, ResourceCache.instance.getBytes(1).length);
        assertEquals(8, ResourceCache.instance.getBytes(4)[1]);
        assertNull(RecordStorage.instance.read("CACHE", 43));
        relogin();
        await(() -> {
            synchronized (server.printed) {
                // The pattern matches 42 anywhere in the list of cached ids that the next login
                // reports, whatever ids come with it.
                return server.printed.stream().anyMatch(line -> line.matches("login: .* cached ids \\[(\\d+, )*42(, \\d+)*\\]"));
            }
        });
    }

    @Test
    public void imagesAndShapesAreMadeFromCachedBytes() throws Exception {
        run("b110 b1 b1 i40 @pic.png b110 b2 b1 i41 @frame.9 b110 b7 b0 i2 b1 b2"
                + " b113 b3 b5 b0 b1 b113 b4 b101 b2 b113 b5 b5 b1 s48 s48 b113 b6 b5 b2 b5 b113 b8 b100 b2 b113 b9 b5 b0 b7"
                + " b113 b0 b4 b1 b24");
        // Checks the image from the sample PNG and the nine-patch from the sample frame file,
        // which has 9 regions.
        assertEquals(16, ((Image) ResourceCache.instance.getObject(3)).getWidth());
        assertEquals(9, ((NinePatch) ResourceCache.instance.getObject(4)).regions.length);
        // One image must come out mutable and another immutable, and the object in slot 9 must be
        // null.
        assertTrue(((Image) ResourceCache.instance.getObject(5)).isMutable());
        assertFalse(((Image) ResourceCache.instance.getObject(6)).isMutable());
        assertNotNull(ResourceCache.instance.getObject(8));
        assertNull(ResourceCache.instance.getObject(9));
    }

    @Test
    public void aStoredUidIsUsedAtTheNextStartAndAGivenOneNow() throws Exception {
        run("b116 \"stored-uid\" b115 \"this-run\" b4 b1 b24");
        // The id given for this run is used at once, while the stored one only takes effect at the
        // next start.
        assertEquals("this-run", NetworkManager.instance.getUid());
        assertEquals("stored-uid", NetworkManager.loadUid());
    }

    @Test
    public void aPayloadIsTheNextLoginsInfo() throws Exception {
        // The five bytes after i5 become the login info, which the server prints as "hello".
        run("b120 i5 b104 b101 b108 b108 b111 b119 \"\" \"\" b0 b4 b1 b24");
        relogin();
        await(() -> printed("login: uid " + NetworkManager.instance.getUid() + ", info hello"));
    }

    @Test
    public void anUnknownCommandEndsTheScriptAndIsReported() throws Exception {
        run("b4 b1 b24 b99 b1 \"never\"");
        // The form is empty because the script stopped at the unknown command, before the text
        // could be added.
        assertEquals(0, ((Form) current()).size());
        relogin();
        // The error is tagged Dd and is sent with the next login as the last error.
        await(() -> printed("log: Last login error: Dd: java.lang.RuntimeException: Invalid command"));
    }
}
