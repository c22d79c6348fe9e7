/*
 * Logs in over HTTP with the sample login script and checks four things. The login form must show,
 * the server must receive the uid from the JAD with empty info and no cached ids, and the uid the
 * server hands out must be stored and used in place of the JAD's. Finally, an error logged
 * afterwards must be sent with the next login.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.multiby.client.Multiby;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

import unnamed.NetworkManager;

public class HttpLoginTest extends ClientTest {
    @Test
    public void logsInGetsAUidShowsTheFormAndReportsTheLastError() throws Exception {
        startClient(false, "login", new String(Files.readAllBytes(new File("stubs/sample/login.txt").toPath()), "UTF-8"));
        await(() -> current() instanceof Form);
        assertEquals("Welcome to Lumora", ((StringItem) ((Form) current()).get(0)).getText());
        // The empty info comes from getLoginInfo returning no bytes, because no payload has been
        // stored yet.
        await(() -> printed("login: uid 0123456789abcdef, info , cached ids []"));
        // The uid from the server replaces the JAD's, both in storage and in the running client.
        assertNotEquals("0123456789abcdef", NetworkManager.loadUid());
        assertEquals(NetworkManager.loadUid(), NetworkManager.instance.getUid());

        Multiby.logError("Test", new RuntimeException("lost"));
        // Reconnecting with no delay forces a new login, which carries the stored error.
        NetworkManager.instance.reconnect(NetworkManager.instance.getTransport(), 0);
        await(() -> printed("log: Last login error: Test: java.lang.RuntimeException: lost"));
        // The new login is made with the uid that was stored.
        assertTrue(printed("login: uid " + NetworkManager.loadUid()));
    }
}
