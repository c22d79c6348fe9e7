/*
 * Starts the client, then has it request scripts 3 and 4, whose first byte is 118 and which carry
 * the TCP URL and then the HTTP URL. The counted server lines must show one TCP connection and a
 * new key exchange after each switch.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import unnamed.NinePatch;

public class SwitchTest extends ClientTest {
    @Test
    public void script118MovesTheClientBetweenHttpAndTcp() throws Exception {
        startClient(false, "login", "b4 b1 b24");
        await(() -> count("key exchange") == 1);
        script("3", "b118 \"" + tcpUrl() + "\" b1");
        script("4", "b118 \"" + httpUrl() + "\" b0");
        NinePatch.sendRequest(0, 3);
        await(() -> count("tcp connection") == 1 && count("key exchange") == 2);
        NinePatch.sendRequest(0, 4);
        await(() -> count("login: uid") == 3 && count("key exchange") == 3);
        // One TCP connection line in all means that switching back to HTTP opens no further
        // socket.
        assertEquals(1, count("tcp connection: uid"));
    }
}
