/*
 * Starts the client over TCP with a login script that shows a form, and checks the form's text,
 * one key exchange and one connection under uid 0123456789abcdef. The server then closes its
 * sockets, and the client must reconnect, exchange keys again and log in a second time.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

import unnamed.MessageFactory;
import unnamed.NetworkManager;

public class TcpTest extends ClientTest {
    @Test
    public void logsInOverTcpAndReconnectsWhenTheSocketCloses() throws Exception {
        startClient(true, "login", "b4 b1 b1 \"Over TCP\" b24");
        await(() -> current() instanceof Form);
        assertEquals("Over TCP", ((StringItem) ((Form) current()).get(0)).getText());
        await(() -> count("key exchange") == 1);
        assertEquals(1, count("tcp connection: uid 0123456789abcdef"));

        // The connections are dropped from the server's side, so the client has to notice the
        // close by itself.
        server.closeSockets();
        // a message written while the client reconnects goes out on the new socket
        await(() -> NetworkManager.instance.getTransport() == null);
        NetworkManager.instance.write(MessageFactory.createLogMessage("while reconnecting"));
        await(() -> count("key exchange") == 2 && printed("log: while reconnecting"));
        assertEquals(2, count("login: uid"));
    }
}
