/*
 * Checked exception type, built with or without a message.
 */
package unnamed;

public class ProtocolException
extends Exception {
    public ProtocolException() {
    }

    public ProtocolException(String message) {
        super(message);
    }
}
