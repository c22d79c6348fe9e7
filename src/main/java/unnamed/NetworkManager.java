/*
 * Singleton that owns the connection. It builds a TCP or HTTP transport from app properties,
 * forwards sink and write calls to whichever transport is current, and replaces that transport on
 * reconnect while keeping its sink. It also holds the shared encryption buffer, stores the uid and
 * the last error in record stores, and tracks read progress. A watchdog thread, started on the
 * first connect, warns the user when a reply has been awaited with no network activity for over a
 * minute.
 */
package unnamed;

import com.multiby.client.Multiby;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.AlertType;

public final class NetworkManager implements Runnable, SinkHolder {
    private String uid = "";
    private final Buffer buffer = new Buffer();
    public static final NetworkManager instance = new NetworkManager();
    private SinkHolder transport;
    private long lastActivity = 0L;
    private int expectedLength = 0;
    private int bytesRead = 0;
    private boolean isTcp;
    private String tcpUrl;
    private String httpUrl;
    private Thread worker;

    public synchronized void connect() {
        // The watchdog thread is started only once and survives reconnects; only the transport is
        // replaced.
        if (this.worker == null) {
            this.worker = new Thread(this);
            this.worker.start();
        }
        // Each new transport starts unencrypted, so every connect needs a fresh key exchange.
        this.buffer.setEncrypted(false);
        this.lastActivity = System.currentTimeMillis();
        if (this.isTcp) {
            this.transport = new TcpTransport(this.tcpUrl);
        } else {
            this.transport = new HttpTransport(this.httpUrl);
        }
        this.transport.connect();
    }

    private NetworkManager() {
        // Any value other than true, in any letter case and ignoring surrounding spaces, selects
        // HTTP.
        this.isTcp = Multiby.instance.getAppProperty("X-Multiby-IsTcp").toLowerCase().trim().equals("true");
        this.tcpUrl = Multiby.instance.getAppProperty("X-Multiby-TcpUrl");
        this.httpUrl = Multiby.instance.getAppProperty("X-Multiby-HttpUrl");
        this.worker = null;
    }

    public void switchUrl(String url, boolean isTcp) {
        this.isTcp = isTcp;
        if (isTcp) {
            this.tcpUrl = url;
        } else {
            this.httpUrl = url;
        }
        this.reconnect(this.transport, 0L);
    }

    public synchronized void reconnect(SinkHolder currentTransport, long delay) {
        // The identity check drops stale requests: once one caller has replaced the transport, a
        // second reconnect for the old transport does nothing.
        if (this.transport == currentTransport) {
            ByteSink sink = this.transport.getSink();
            // Clearing the field first also makes the old HTTP transport's thread stop at its loop
            // check.
            this.transport = null;
            try {
                // The sleep holds this object's monitor, so write, setSink and getSink calls wait
                // until the new transport is in place.
                Thread.sleep(delay);
            }
            catch (InterruptedException e) {
            }
            this.connect();
            // The old transport's sink moves to the new one, so decoded messages keep reaching the
            // same receiver.
            this.transport.setSink(sink);
        }
    }

    public synchronized void setSink(ByteSink sink) {
        this.transport.setSink(sink);
    }

    public synchronized ByteSink getSink() {
        return this.transport.getSink();
    }

    public synchronized void write(byte[] buffer) {
        this.transport.write(buffer);
    }

    public SinkHolder getTransport() {
        return this.transport;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return this.uid;
    }

    public static void storeUid(String uid) {
        RecordStorage.instance.open("UID_RMS");
        RecordStorage.instance.write("UID_RMS", 1, uid.getBytes());
        RecordStorage.instance.close("UID_RMS");
    }

    public static String loadUid() {
        String uid = Multiby.instance.getAppProperty("X-Multiby-ClientUid");
        // A missing property, or this fixed value, falls back to record 1 of UID_RMS as written by
        // storeUid.
        if (uid == null || uid.equals("0123456789abcdef")) {
            RecordStorage.instance.open("UID_RMS");
            byte[] stored = RecordStorage.instance.read("UID_RMS", 1);
            RecordStorage.instance.close("UID_RMS");
            if (stored != null) {
                uid = new String(stored);
            }
        }
        return uid;
    }

    public static String loadLastError() {
        RecordStorage.instance.open("LAST_ERROR_RMS");
        byte[] stored = RecordStorage.instance.read("LAST_ERROR_RMS", 1);
        RecordStorage.instance.close("LAST_ERROR_RMS");
        if (stored != null) {
            return new String(stored);
        }
        return null;
    }

    public static void storeLastError(String error) {
        RecordStorage.instance.open("LAST_ERROR_RMS");
        RecordStorage.instance.write("LAST_ERROR_RMS", 1, error.getBytes());
        RecordStorage.instance.close("LAST_ERROR_RMS");
    }

    public Buffer getBuffer() {
        return this.buffer;
    }

    protected void readInto(InputStream inputStream, byte[] target) throws IOException {
        this.expectedLength = target.length;
        this.bytesRead = 0;
        while (this.bytesRead < this.expectedLength) {
            // Refreshed on every chunk, so a long download that is still moving does not trip the
            // watchdog.
            this.lastActivity = System.currentTimeMillis();
            // Reads at most 1024 bytes per call; assuming full reads, 2500 bytes arrive as 1024,
            // 1024, then 452.
            int count = inputStream.read(target, this.bytesRead, this.expectedLength - this.bytesRead < 1024 ? this.expectedLength - this.bytesRead : 1024);
            // A negative count means the stream ended before the target was filled.
            if (count < 0) {
                throw new EOFException();
            }
            this.bytesRead += count;
        }
    }

    public void touch() {
        this.lastActivity = System.currentTimeMillis();
    }

    public int getExpectedLength() {
        return this.expectedLength;
    }

    public int getBytesRead() {
        return this.bytesRead;
    }

    public void resetProgress() {
        this.bytesRead = 0;
        this.expectedLength = 0;
    }

    public void run() {
        // Nothing ever notifies this local lock, so both waits are plain timed pauses, with a
        // check every 5 seconds.
        Object lock = new Object();
        while (true) {
            synchronized (lock) {
                try {
                    lock.wait(5000L);
                }
                catch (InterruptedException e) {
                }
                // Warns only when a reply is awaited and no activity has been seen for over 60
                // seconds.
                if (!Multiby.instance.awaitingResponse || System.currentTimeMillis() - this.lastActivity <= 60000L) continue;
                Multiby.instance.showAlert("You\u2019re experiencing network difficulties", "See if you can improve your network, and run Lumora once you\u2019re connected again", AlertType.WARNING, null);
                // After a warning, waits two minutes before checking again so the alert does not
                // repeat every few seconds.
                try {
                    lock.wait(120000L);
                }
                catch (InterruptedException e) {
                }
            }
        }
    }
}
