/*
 * Carries messages over one socket, using a reader thread of its own. run opens the connection,
 * sends the uid as UTF, logs in through HttpTransport, and then reads frames of an int length
 * followed by that many bytes. Each frame is decrypted, decoded and handed to the sink for as long
 * as NetworkManager still holds this transport. write queues a message and send drains the queue
 * once the output stream exists, encrypting each message through NetworkManager's buffer. When the
 * connection fails, run closes it and asks for a reconnect after 3 seconds.
 */
package unnamed;

import com.multiby.client.Multiby;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.StreamConnection;

/**
 * The transport on one socket: the uid, then messages as int n + n bytes both ways.
 */
public final class TcpTransport
implements Runnable,
SinkHolder {
    private ByteSink sink;
    private final String url;
    /**
     * Holds messages written before the connection opens, and any message whose write failed,
     * until send succeeds.
     */
    private final Vector queue = new Vector();
    private StreamConnection connection;
    private DataOutputStream os;
    private DataInputStream is;

    public TcpTransport(String url) {
        this.url = url;
    }

    public void connect() {
        new Thread(this).start();
    }

    public void setSink(ByteSink sink) {
        this.sink = sink;
    }

    public ByteSink getSink() {
        return this.sink;
    }

    public void write(byte[] data) {
        this.queue.addElement(data);
        this.send();
    }

    // Sends what is queued once connected; a sent key exchange turns encryption on.
    private synchronized void send() {
        // Until run has opened the output stream, a write only adds to the queue.
        if (this.os == null) {
            return;
        }
        try {
            while (!this.queue.isEmpty()) {
                byte[] payload = (byte[])this.queue.elementAt(0);
                // Until setEncrypted(true) is called, encrypt returns the bytes unchanged, as
                // CryptoTest checks.
                byte[] encrypted = NetworkManager.instance.getBuffer().encrypt(payload);
                this.os.writeInt(encrypted.length);
                this.os.write(encrypted);
                this.os.flush();
                // The flag is set only after the key exchange has been written, so that message
                // goes out plain and every later one is encrypted.
                if (payload.length > 0 && payload[0] == MessageFactory.KEY_EXCHANGE) {
                    NetworkManager.instance.getBuffer().setEncrypted(true);
                }
                // A message is removed only after it has been written, so one that fails stays at
                // the head of the queue.
                this.queue.removeElementAt(0);
            }
        }
        catch (IOException e) {
            Multiby.logError("TCw", e);
            this.close();
        }
    }

    // Closes the streams too: the connection stays open while a stream of it is open.
    private void close() {
        try {
            this.connection.close();
            if (this.is != null) {
                this.is.close();
            }
            if (this.os != null) {
                this.os.close();
            }
        }
        catch (IOException e) {
        }
    }

    public void run() {
        try {
            this.connection = (StreamConnection)Multiby.openConnection(this.url);
            this.is = this.connection.openDataInputStream();
            // Holding the lock keeps send from writing before the uid, which must be the first
            // thing on the stream.
            synchronized (this) {
                this.os = this.connection.openDataOutputStream();
                this.os.writeUTF(NetworkManager.instance.getUid());
            }
            HttpTransport.login(this);
            // Once NetworkManager has switched to another transport, for example after a
            // reconnect, this loop ends and the old socket is closed.
            while (NetworkManager.instance.getTransport() == this) {
                // A negative length throws here, and the catch below treats that like any other
                // failure and reconnects.
                byte[] b = new byte[this.is.readInt()];
                NetworkManager.instance.readInto(this.is, b);
                NetworkManager.instance.touch();
                this.sink.write(MessageDecoder.decode(NetworkManager.instance.getBuffer().decrypt(b)));
            }
            this.close();
        }
        catch (OutOfMemoryError e) {
            // Running out of memory raises an alert and does not reconnect.
            Multiby.instance.handleOutOfMemory(e);
        }
        catch (Exception e) {
            Multiby.logError("TCex", e);
            // The connection is still null when Connector.open itself failed.
            if (this.connection != null) {
                this.close();
            }
            NetworkManager.instance.reconnect(this, 3000L);
        }
    }
}
