package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Turns a message from the server into the script that it carries.
 */
public final class MessageDecoder {
    private MessageDecoder() {
    }

    public static byte[] decode(byte[] message) throws ProtocolException {
        Inflater inflater = new Inflater();
        inflater.setInput(message);
        ByteArrayOutputStream script = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        try {
            while (!inflater.finished()) {
                int n = inflater.inflate(chunk);
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw new ProtocolException("Truncated message");
                }
                script.write(chunk, 0, n);
            }
        } catch (DataFormatException e) {
            throw new ProtocolException(e.getMessage());
        } finally {
            inflater.end();
        }
        return script.toByteArray();
    }
}
