package unnamed;

import com.multiby.client.Multiby;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The screen that runs a program from the server, and keeps the time of the last input.
 */
public class CanvasScreen extends VirtualMachineCanvas {
    public static long lastInputTime = System.currentTimeMillis();

    public CanvasScreen() {
        super(Multiby.instance);
    }

    public void load(InputStream in) {
        readResources(in);
    }

    // Starts the program; once its main has run, a paint asks it to redraw.
    public void refresh() {
        startVm();
        repaintRequests = 1;
    }

    public void applyData(byte[] b) {
        postData(b);
    }

    public void appendData(byte[] b) {
        postDataAndWait(b);
    }

    // A paint that the flush caused (repaintRequests 0) lets the next one ask; one that asked leaves that to its flush.
    public void paint(Graphics g) {
        paintBuffer(g);
        int requests = repaintRequests;
        super.paint(g);
        if (requests == 0) {
            repaintRequests = 1;
        }
    }

    public void keyPressed(int keyCode) {
        lastInputTime = System.currentTimeMillis();
        super.keyPressed(keyCode);
    }

    public void keyReleased(int keyCode) {
        lastInputTime = System.currentTimeMillis();
        super.keyReleased(keyCode);
    }

    public void pointerPressed(int x, int y) {
        lastInputTime = System.currentTimeMillis();
        super.pointerPressed(x, y);
    }

    public void pointerDragged(int x, int y) {
        lastInputTime = System.currentTimeMillis();
        super.pointerDragged(x, y);
    }

    public void pointerReleased(int x, int y) {
        lastInputTime = System.currentTimeMillis();
        super.pointerReleased(x, y);
    }
}
