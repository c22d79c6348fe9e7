/*
 * Starts the client once, then runs each script that arrives from the network and answers the
 * commands of its screens. startApp restores the cached resource ids and the stored uid, starts
 * the network connection, and registers the MIDlet as the sink for incoming data. The network side
 * passes each decoded script to write, which runs it under the MIDlet's lock and keeps the slot it
 * returns for the next script. Commands, platform requests, login info in the record store, error
 * logging and alerts all go through this one instance.
 */
package com.multiby.client;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.ByteSink;
import unnamed.CanvasScreen;
import unnamed.NetworkManager;
import unnamed.NinePatch;
import unnamed.RecordStorage;
import unnamed.ResourceCache;

/**
 * The Lumora MIDlet: logs in, runs each script that the server sends, and answers the commands of its screens.
 */
public class Multiby extends MIDlet implements ByteSink, CommandListener {
    /**
     * Set by the constructor, so shutdown and other classes can reach the MIDlet through this
     * field only after it has been created.
     */
    public static Multiby instance;
    public static final RuntimeException invalidCommand = new RuntimeException("Invalid command");
    /**
     * Set by startLoading and polled from other threads, such as the tests' await, so it is
     * volatile to make the change visible there.
     */
    public volatile boolean awaitingResponse = false;
    /**
     * The slot current at the end of the last script, which becomes the starting slot of the next
     * one.
     */
    private int slot = 0;
    private boolean started = false;

    public Multiby() {
        instance = this;
    }

    protected void startApp() {
        // A MIDlet can be started again after a pause, and this guard keeps the network from being
        // set up twice.
        if (started) {
            return;
        }
        started = true;
        CanvasScreen.lastInputTime = System.currentTimeMillis();
        ResourceCache.instance.loadLoadedIds();
        // The uid is set before connect because the transport sends getUid as the first thing on a
        // new connection.
        NetworkManager.instance.setUid(NetworkManager.loadUid());
        NetworkManager.instance.connect();
        NetworkManager.instance.setSink(this);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    // Runs one script from the server, starting in the slot that the last one left current.
    public synchronized void write(byte[] script) {
        // Because the method is synchronized, scripts run one at a time, and taking the same lock
        // waits for the current script to end; for example, the value returned for slot 3 becomes
        // the starting slot of the next script.
        slot = NinePatch.runScript(new DataInputStream(new ByteArrayInputStream(script)), slot, NinePatch.getTargetGraphics(slot, null));
    }

    public void commandAction(Command c, Displayable d) {
        // The command's priority is used as the resource number. For example, a Command with
        // priority 7 requests resource 7 for the current owner id.
        NinePatch.sendRequest(ResourceCache.instance.getOwnerId(), c.getPriority());
    }

    public void startLoading() {
        awaitingResponse = true;
        NetworkManager.instance.resetProgress();
    }

    public byte[] getLoginInfo() {
        byte[] info = RecordStorage.instance.read("LOGIN_RMS", 1);
        // A missing record gives an empty array rather than null, so a first login sends empty
        // info.
        return info == null ? new byte[0] : info;
    }

    public void handlePayload(byte[] bytes) {
        // The payload overwrites record 1, so it becomes the info sent at the next login.
        RecordStorage.instance.write("LOGIN_RMS", 1, bytes);
    }

    // Asks the phone to open url + ext on a thread of its own; closes the client when num says so or the phone asks.
    public void handleRequest(final String url, final String ext, final int num) {
        new Thread() {
            public void run() {
                try {
                    // platformRequest returns true when the MIDlet must exit before the request
                    // can be handled. A nonzero num closes the client either way.
                    if (platformRequest(url + ext) || num != 0) {
                        shutdown();
                    }
                } catch (ConnectionNotFoundException e) {
                    // A URL the phone cannot handle is only logged, and the client keeps running.
                    logError("Mpr", e);
                }
            }
        }.start();
    }

    public static void logError(String tag, Throwable e) {
        System.out.println(tag + ": " + e);
        // The text is also stored, so the next login reports it as the last error.
        NetworkManager.storeLastError(tag + ": " + e);
    }

    public void showAlert(String title, String text, AlertType type, Throwable e) {
        // When there is an exception, its text goes on a new line after the message.
        Alert alert = new Alert(title, e == null ? text : text + "\n" + e, null, type);
        alert.setTimeout(Alert.FOREVER);
        Display display = Display.getDisplay(this);
        Displayable current = display.getCurrent();
        // MIDP rejects an Alert or null as the screen to return to, so in those cases the alert is
        // shown alone.
        if (current == null || current instanceof Alert) {
            display.setCurrent(alert);
        } else {
            display.setCurrent(alert, current);
        }
    }

    public void handleOutOfMemory(OutOfMemoryError e) {
        logError("OOM", e);
        showAlert("Out of memory", "Lumora ran out of memory", AlertType.ERROR, e);
    }

    public static Connection openConnection(String url) throws IOException {
        return Connector.open(url);
    }

    public static void shutdown() {
        // destroyApp does nothing, so notifyDestroyed is what ends the MIDlet.
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }
}
