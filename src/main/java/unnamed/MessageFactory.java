package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The messages that the client sends; each starts with its kind byte.
 */
public final class MessageFactory {
    public static final int LOGIN = 1;
    public static final int LOG = 2;
    public static final int RESOURCE_REQUEST = 3;
    public static final int LOAD_REQUEST = 4;
    public static final int REFRESH = 5;
    public static final int KEY_EXCHANGE = 104;

    private MessageFactory() {
    }

    private static final class Message extends DataOutputStream {
        Message(int kind) throws IOException {
            super(new ByteArrayOutputStream());
            writeByte(kind);
        }

        byte[] bytes() {
            return ((ByteArrayOutputStream) out).toByteArray();
        }
    }

    // Login: the login info (int length + bytes), then the stored cached ids (int count + ints).
    public static byte[] createLogin(byte[] info, byte[] cachedIds) throws IOException {
        Message m = new Message(LOGIN);
        m.writeInt(info.length);
        m.write(info);
        m.write(cachedIds);
        return m.bytes();
    }

    public static byte[] createLogMessage(String text) throws IOException {
        Message m = new Message(LOG);
        m.writeUTF(text);
        return m.bytes();
    }

    public static byte[] createResourceRequest(int resource) throws IOException {
        Message m = new Message(RESOURCE_REQUEST);
        m.writeInt(resource);
        return m.bytes();
    }

    public static byte[] createLoadRequest(int owner, int resource, long version) throws IOException {
        Message m = new Message(LOAD_REQUEST);
        m.writeInt(owner);
        m.writeInt(resource);
        m.writeLong(version);
        return m.bytes();
    }

    public static byte[] createRefresh() throws IOException {
        return new Message(REFRESH).bytes();
    }

    public static byte[] createKeyExchange(byte[] wrappedKey) throws IOException {
        Message m = new Message(KEY_EXCHANGE);
        m.writeShort(wrappedKey.length);
        m.write(wrappedKey);
        return m.bytes();
    }
}
