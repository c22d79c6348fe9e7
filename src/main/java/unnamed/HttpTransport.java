/*
 * Sends queued messages to the server as repeated HTTP POSTs on its own thread and hands each
 * decoded reply message to the sink. write appends to a shared queue and wakes the thread. run
 * sends the head of the queue, or an empty ping when nothing is queued, and drops that head only
 * after its reply has been read. Each request carries the uid, a length and the payload passed
 * through the manager's shared buffer, which also decrypts replies. The thread stops once the
 * manager holds a different transport.
 */
package unnamed;

import com.multiby.client.Multiby;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.AlertType;

public final class HttpTransport
implements Runnable,
SinkHolder {
    private ByteSink sink;
    private final String url;
    private final Object lock = new Object();
    /**
     * Shared between callers of write and the sending thread; its elements are byte arrays, and
     * only run removes them.
     */
    private final Vector queue = new Vector();
    private static final byte[] EMPTY = new byte[0];

    public HttpTransport(String url) {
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
        synchronized (this.lock) {
            this.lock.notifyAll();
        }
    }

    // Queues the login, with the stored cached ids, and the last error when there is one.
    static void login(SinkHolder transport) {
        try {
            byte[] cachedIds = RecordStorage.instance.read("CACHE", -1);
            if (cachedIds == null) {
                // Four zero bytes read as an id count of zero in the format that saveLoadedIds
                // writes.
                cachedIds = new byte[]{0, 0, 0, 0};
            }
            transport.write(MessageFactory.createLogin(Multiby.instance.getLoginInfo(), cachedIds));
            String lastError = NetworkManager.loadLastError();
            if (lastError != null && lastError.length() > 0) {
                transport.write(MessageFactory.createLogMessage("Last login error: " + lastError));
            }
        }
        catch (IOException e) {
            Multiby.logError("HCtcp", e);
        }
    }

    public void run() {
        try {
            long lastConnect = 0L;
            HttpTransport.login(this);
            do {
                synchronized (this.lock) {
                    try {
                        this.lock.wait(500L);
                    }
                    catch (InterruptedException e) {
                    }
                }
                // Keeps sending while messages are queued or a reply is awaited, and otherwise
                // sends a keep-alive ping once 60 seconds have passed since the last request.
                while (!this.queue.isEmpty() || Multiby.instance.awaitingResponse || System.currentTimeMillis() - lastConnect > 60000L) {
                    // More than 30 minutes (1800000 ms) since the last user input ends the MIDlet
                    // instead of polling further.
                    if (System.currentTimeMillis() - CanvasScreen.lastInputTime > 1800000L) {
                        Multiby.instance.notifyDestroyed();
                        return;
                    }
                    // With nothing queued but a reply pending, waits up to a second for a write,
                    // so that a real message goes out instead of a ping.
                    if (this.queue.isEmpty() && Multiby.instance.awaitingResponse) {
                        synchronized (this.lock) {
                            try {
                                this.lock.wait(1000L);
                            }
                            catch (InterruptedException e) {
                            }
                        }
                    }
                    lastConnect = System.currentTimeMillis();
                    boolean isPing = true;
                    byte[] payload = EMPTY;
                    if (this.queue.size() > 0) {
                        isPing = false;
                        // Peeked, not removed: a request that fails before its reply is read stays
                        // at the head and is sent again on the next pass.
                        payload = (byte[])this.queue.elementAt(0);
                    }
                    HttpConnection connection = null;
                    DataOutputStream os = null;
                    try {
                        connection = (HttpConnection)Multiby.openConnection(this.url);
                        connection.setRequestMethod("POST");
                        os = connection.openDataOutputStream();
                        os.writeUTF(NetworkManager.instance.getUid());
                        byte[] encrypted = NetworkManager.instance.getBuffer().encrypt(payload);
                        os.writeInt(encrypted.length);
                        os.write(encrypted);
                        os.flush();
                        // Checked on the bytes just sent, so the shared buffer's flag is set only
                        // after the key exchange message has left; later requests and replies are
                        // handled with the flag set.
                        if (encrypted.length > 0 && encrypted[0] == MessageFactory.KEY_EXCHANGE) {
                            NetworkManager.instance.getBuffer().setEncrypted(true);
                        }
                        if (connection.getResponseCode() == HttpConnection.HTTP_OK) {
                            DataInputStream is = connection.openDataInputStream();
                            try {
                                // Replies are length-prefixed blocks, read until the stream fails.
                                // Reaching the end is the normal exit, and it marks the queued
                                // message as delivered.
                                while (true) {
                                    byte[] b = new byte[is.readInt()];
                                    NetworkManager.instance.readInto(is, b);
                                    this.sink.write(MessageDecoder.decode(NetworkManager.instance.getBuffer().decrypt(b)));
                                }
                            }
                            catch (IOException inner) {
                                if (!isPing) {
                                    this.queue.removeElementAt(0);
                                }
                                is.close();
                            }
                        } else {
                            // A non-200 answer is only logged, and the message stays queued.
                            Multiby.logError("HCrc", new RuntimeException("rc:" + connection.getResponseCode()));
                        }
                    }
                    catch (SecurityException e) {
                        Multiby.logError("HCse", e);
                        Multiby.instance.showAlert("Network is required", "Please restart Lumora and allow network connection", AlertType.ERROR, e);
                    }
                    catch (Exception e) {
                        Multiby.logError("HCex", e);
                    }
                    finally {
                        try {
                            if (os != null) {
                                os.close();
                            }
                            if (connection != null) {
                                connection.close();
                            }
                        }
                        catch (IOException e) {
                        }
                    }
                }
            } while (NetworkManager.instance.getTransport() == this);
        }
        catch (OutOfMemoryError e) {
            Multiby.instance.handleOutOfMemory(e);
        }
    }
}
