/*
 * Holds one image with a table of source rectangles and draws frames by tiling them; it also
 * provides a static interpreter for server command streams. A patch is loaded from bytes as a
 * region count, six shorts per region, then the image data. drawFrame treats nine regions as a 3x3
 * grid: corners at the corners, edges tiled along the sides, the center filling the inside, with
 * partial pieces covering whatever whole tiles leave. runScript reads one-byte commands that fill
 * ResourceCache slots, build screens and images, manage cached resource records and drive
 * NetworkManager, tracking a current slot and drawing target as it goes.
 */
package unnamed;

import com.multiby.client.Multiby;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class NinePatch {
    public Image image;
    /**
     * Each row holds source x, source y, width, height, and x and y offsets that are subtracted
     * from the draw position.
     */
    public short[][] regions;

    public void drawTile(Graphics g, int x, int y, byte region) {
        // Copies the region untransformed, with its top-left at the given point minus the region's
        // offsets.
        g.drawRegion(this.image, this.regions[region][0], this.regions[region][1], this.regions[region][2], this.regions[region][3], 0, x - this.regions[region][4], y - this.regions[region][5], Graphics.TOP | Graphics.LEFT);
    }

    public NinePatch(byte[] bytes) throws IOException {
        this.load(new ByteArrayInputStream(bytes));
    }

    public NinePatch() {
    }

    private void load(InputStream is) {
        DataInputStream dis = new DataInputStream(is);
        try {
            // The first byte is the region count; each region then takes six big-endian shorts.
            this.regions = new short[dis.read()][6];
            for (int i = 0; i < this.regions.length; ++i) {
                for (int j = 0; j < 6; ++j) {
                    this.regions[i][j] = dis.readShort();
                }
            }
            // Everything after the table is image data; for a byte-array stream, available gives
            // the remaining length.
            byte[] buffer = new byte[dis.available()];
            dis.readFully(buffer);
            this.image = Image.createImage(buffer, 0, buffer.length);
        }
        catch (Throwable e) {
            // Any failure, checked or not, propagates unchanged out of load, which is why the
            // constructor declares IOException.
            throw NinePatch.rethrow(e);
        }
    }

    public void drawFrame(Graphics g, int x, int y, int width, int height, boolean transparent) {
        // The remainder of width over the center tile width, or a full tile when it divides
        // evenly: width 50 with 8-wide tiles gives 2, and width 48 gives 8.
        int middleWidth = width % this.regions[4][2];
        if (middleWidth == 0) {
            middleWidth = this.regions[4][2];
        }
        int middleHeight = height % this.regions[4][3];
        if (middleHeight == 0) {
            middleHeight = this.regions[4][3];
        }
        // Indices follow the grid: 0, 2, 6 and 8 are the corners, 1 and 7 the top and bottom
        // edges, 3 and 5 the left and right edges, and 4 the center.
        this.drawTile(g, x, y, (byte)0);
        this.drawTile(g, x + width - this.regions[2][2], y, (byte)2);
        this.drawTile(g, x, y + height - this.regions[6][3], (byte)6);
        this.drawTile(g, x + width - this.regions[8][2], y + height - this.regions[8][3], (byte)8);
        int i = x + this.regions[0][2];
        // Whole edge tiles stop two tile widths short of the right side. With 8-wide pieces and
        // width 50 they land at x+8, 16, 24 and 32, ending at x+40.
        while (i < x + width - 2 * this.regions[1][2]) {
            this.drawTile(g, i, y, (byte)1);
            this.drawTile(g, i, y + height - this.regions[7][3], (byte)7);
            i += this.regions[1][2];
        }
        i = y + this.regions[0][3];
        while (i < y + height - 2 * this.regions[3][3]) {
            this.drawTile(g, x, i, (byte)3);
            this.drawTile(g, x + width - this.regions[5][2], i, (byte)5);
            i += this.regions[3][3];
        }
        // Partial top-edge piece of middleWidth, placed just left of the right corner; in the
        // 50-wide example it covers x+40 to x+42, where the 8-wide corner begins.
        g.drawRegion(this.image, this.regions[1][0], this.regions[1][1], middleWidth, this.regions[1][3], 0, x + width - middleWidth - this.regions[1][2] - this.regions[1][4], y - this.regions[1][5], Graphics.TOP | Graphics.LEFT);
        // The same partial piece for the bottom edge, aligned to the frame's bottom.
        g.drawRegion(this.image, this.regions[7][0], this.regions[7][1], middleWidth, this.regions[7][3], 0, x + width - middleWidth - this.regions[7][2] - this.regions[7][4], y + height - this.regions[7][3] - this.regions[7][5], Graphics.TOP | Graphics.LEFT);
        // Partial left and right edge pieces of middleHeight fill the gap above the bottom corners
        // in the same way.
        g.drawRegion(this.image, this.regions[3][0], this.regions[3][1], this.regions[3][2], middleHeight, 0, x - this.regions[3][4], y + height - middleHeight - this.regions[3][3] - this.regions[3][5], Graphics.TOP | Graphics.LEFT);
        g.drawRegion(this.image, this.regions[5][0], this.regions[5][1], this.regions[5][2], middleHeight, 0, x + width - this.regions[5][2] - this.regions[5][4], y + height - middleHeight - this.regions[5][3] - this.regions[5][5], Graphics.TOP | Graphics.LEFT);
        // Transparent frames skip the center, so whatever lies beneath stays visible.
        if (!transparent) {
            int j = y + this.regions[0][3];
            // Whole center tiles come first; then a row of partial-height pieces, a column of
            // partial-width pieces and one corner piece cover the remainder.
            while (j < y + height - 2 * this.regions[4][3]) {
                int k = x + this.regions[0][2];
                while (k < x + width - 2 * this.regions[4][2]) {
                    this.drawTile(g, k, j, (byte)4);
                    k += this.regions[4][2];
                }
                j += this.regions[4][3];
            }
            for (i = x + this.regions[0][2]; i < x + width - 2 * this.regions[4][2]; i += this.regions[4][2]) {
                g.drawRegion(this.image, this.regions[4][0], this.regions[4][1], this.regions[4][2], middleHeight, 0, i - this.regions[4][4], y + height - middleHeight - this.regions[4][3] - this.regions[4][5], Graphics.TOP | Graphics.LEFT);
            }
            for (i = y + this.regions[0][3]; i < y + height - 2 * this.regions[4][3]; i += this.regions[4][3]) {
                g.drawRegion(this.image, this.regions[4][0], this.regions[4][1], middleWidth, this.regions[4][3], 0, x + width - middleWidth - this.regions[4][2] - this.regions[4][4], i, Graphics.TOP | Graphics.LEFT);
            }
            g.drawRegion(this.image, this.regions[4][0], this.regions[4][1], middleWidth, middleHeight, 0, x + width - middleWidth - this.regions[4][2] - this.regions[4][4], y + height - middleHeight - this.regions[4][3] - this.regions[4][5], Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws a one-row strip: left and right caps, whole middle tiles, then a remainder piece.
     */
    public void drawHorizontal(Graphics g, int x, int y, int width) {
        this.drawTile(g, x, y, (byte)0);
        this.drawTile(g, x + width - this.regions[2][2], y, (byte)2);
        int i = x + this.regions[0][2];
        // Unlike drawFrame, the bound is inclusive and is based on twice the right cap's width.
        while (i <= x + width - (this.regions[2][2] << 1)) {
            this.drawTile(g, i, y, (byte)1);
            i += this.regions[1][2];
        }
        // The remainder is width modulo the middle tile width, placed right-aligned against the
        // right cap; nothing is drawn when it divides evenly.
        if (width % this.regions[1][2] != 0) {
            g.drawRegion(this.image, this.regions[1][0], this.regions[1][1], width % this.regions[1][2], this.regions[1][3], 0, x + width - this.regions[2][2] - width % this.regions[1][2], y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Executes the command stream sent by the server against the resource slots
     * and returns the slot that is current when the stream ends.
     */
    public static int runScript(DataInputStream dis, int requesterId, Graphics graphics) {
        // requesterId is the current slot that most commands act on, and graphics is the current
        // drawing target; both can change as commands run.
        try {
            // Runs until the stream is drained, a 107 command returns, or an exception stops it;
            // exceptions are logged, and the current slot is still returned.
            while (dis.available() > 0) {
                dispatch : switch (dis.read()) {
                    case 116: {
                        // 116 persists the uid to record storage, while 115 only sets it for this
                        // session.
                        String uid = dis.readUTF();
                        NetworkManager.storeUid(uid);
                        break;
                    }
                    case 115: {
                        String uid = dis.readUTF();
                        NetworkManager.instance.setUid(uid);
                        break;
                    }
                    // Adds a command built from two strings and two shorts to the current slot's
                    // displayable and routes its events to the MIDlet.
                    case 0: {
                        ((Displayable)ResourceCache.instance.getObject(requesterId)).addCommand(new Command(dis.readUTF(), dis.readUTF(), dis.readShort(), dis.readShort()));
                        ((Displayable)ResourceCache.instance.getObject(requesterId)).setCommandListener(Multiby.instance);
                        break;
                    }
                    case 1: {
                        ((Form)ResourceCache.instance.getObject(requesterId)).append(dis.readUTF());
                        break;
                    }
                    case 108: {
                        // Requests a resource for an owner; like 117, this resets every cache slot
                        // through setOwnerId.
                        short ownerId = dis.readShort();
                        short resourceId = dis.readShort();
                        NinePatch.sendRequest(ownerId, resourceId);
                        break;
                    }
                    case 117: {
                        // Setting the owner clears all byte and object slots, so later commands
                        // refer to fresh slots.
                        Multiby.instance.startLoading();
                        ResourceCache.instance.setOwnerId(dis.readShort());
                        break;
                    }
                    case 100: {
                        // One byte selects the byte slot whose contents are parsed into the
                        // current slot.
                        int resourceId = dis.read();
                        ResourceCache.instance.putObject(requesterId, new Animation(ResourceCache.instance.getBytes(resourceId)));
                        break;
                    }
                    case 101: {
                        int resourceId = dis.read();
                        ResourceCache.instance.putObject(requesterId, new NinePatch(ResourceCache.instance.getBytes(resourceId)));
                        break;
                    }
                    case 107: {
                        return requesterId;
                    }
                    case 121: {
                        // Throws after shutdown, so the outer handler logs it and processing ends.
                        Multiby.shutdown();
                        throw Multiby.invalidCommand;
                    }
                    case 24: {
                        // Shows the current slot; if it holds a canvas, that canvas's graphics
                        // becomes the drawing target.
                        Multiby.instance.awaitingResponse = false;
                        Displayable displayable = (Displayable)ResourceCache.instance.getObject(requesterId);
                        Display.getDisplay(Multiby.instance).setCurrent(displayable);
                        Thread.yield();
                        if (!(displayable instanceof CanvasScreen)) break;
                        graphics = ((CanvasScreen)displayable).getGraphics();
                        break;
                    }
                    case 102:
                    case 103: {
                        break;
                    }
                    case 110: {
                        // Sub-mode 0 keeps bytes in memory only, 1 also persists them under a
                        // record id, and 2 loads a stored record into the slot.
                        int cacheId = dis.read();
                        switch (dis.read()) {
                            case 0: {
                                byte[] data = new byte[dis.readInt()];
                                dis.readFully(data);
                                ResourceCache.instance.putBytes(cacheId, data);
                                break dispatch;
                            }
                            case 1: {
                                int resource = dis.readInt();
                                byte[] data = new byte[dis.readInt()];
                                dis.readFully(data);
                                // Empty data is not put in memory but is still written to the
                                // store, and on success it unmarks the id.
                                if (data.length > 0) {
                                    ResourceCache.instance.putBytes(cacheId, data);
                                }
                                // The loaded-id set is updated and saved only when the write
                                // succeeds; a failed write asks the server to send the resource
                                // again.
                                if (RecordStorage.instance.write("CACHE", resource, data)) {
                                    if (data.length > 0) {
                                        ResourceCache.instance.markLoaded(resource);
                                    } else {
                                        ResourceCache.instance.unmarkLoaded(resource);
                                    }
                                    ResourceCache.instance.saveLoadedIds();
                                    break dispatch;
                                }
                                NetworkManager.instance.write(MessageFactory.createResourceRequest(resource));
                                break dispatch;
                            }
                            case 2: {
                                ResourceCache.instance.putBytes(cacheId, RecordStorage.instance.read("CACHE", dis.readInt()));
                                break dispatch;
                            }
                        }
                        break;
                    }
                    case 113: {
                        // Switches the current slot. The drawing target follows if the new slot
                        // holds a mutable image or a canvas; otherwise the old target stays.
                        requesterId = dis.read();
                        graphics = NinePatch.getTargetGraphics(requesterId, graphics);
                        break;
                    }
                    case 109: {
                        NetworkManager.instance.write(MessageFactory.createRefresh());
                        break;
                    }
                    case 4: {
                        // 0 makes a canvas and 1 a form in the current slot; any other value
                        // leaves the slot as it is but still refreshes the target.
                        switch (dis.read()) {
                            case 0: {
                                ResourceCache.instance.putObject(requesterId, new CanvasScreen());
                                break;
                            }
                            case 1: {
                                ResourceCache.instance.putObject(requesterId, new Form("Form"));
                                break;
                            }
                        }
                        graphics = NinePatch.getTargetGraphics(requesterId, graphics);
                        break;
                    }
                    case 5: {
                        switch (dis.read()) {
                            case 0: {
                                try {
                                    byte[] bytes = ResourceCache.instance.getBytes(dis.read());
                                    ResourceCache.instance.putObject(requesterId, Image.createImage(bytes, 0, bytes.length));
                                }
                                catch (Exception e) {
                                    Multiby.logError("Dcic", e);
                                    ResourceCache.instance.putObject(requesterId, null);
                                }
                                break dispatch;
                            }
                            case 1: {
                                short width = dis.readShort();
                                short height = dis.readShort();
                                Image image = Image.createImage(width, height);
                                ResourceCache.instance.putObject(requesterId, image);
                                // A new blank image is mutable, so it becomes the drawing target.
                                graphics = image.getGraphics();
                                break dispatch;
                            }
                            case 2: {
                                // Copies the image from another slot into an immutable image.
                                ResourceCache.instance.putObject(requesterId, Image.createImage((Image)ResourceCache.instance.getObject(dis.read())));
                                break dispatch;
                            }
                            // Every sub-case leaves the outer switch, so none falls through into
                            // the key exchange case.
                            default: {
                                break dispatch;
                            }
                        }
                    }
                    case 114: {
                        // Reads the server's exponent and modulus, each with a short length
                        // prefix, installs them as the public key, then sends a new session key
                        // wrapped with that key. HttpTransport sets the encrypted flag once this
                        // message has been sent.
                        byte[] exponent = new byte[dis.readShort()];
                        dis.read(exponent);
                        byte[] remoteModulus = new byte[dis.readShort()];
                        dis.read(remoteModulus);
                        NetworkManager.instance.getBuffer().setPublicKey(exponent, remoteModulus);
                        byte[] encrypted = NetworkManager.instance.getBuffer().wrapKey(NetworkManager.instance.getBuffer().createSessionKey());
                        NetworkManager.instance.write(MessageFactory.createKeyExchange(encrypted));
                        break;
                    }
                    case 118: {
                        String url = dis.readUTF();
                        boolean tcp = dis.read() == 1;
                        // Stores the new URL and mode and reconnects at once.
                        NetworkManager.instance.switchUrl(url, tcp);
                        break;
                    }
                    case 119: {
                        String url = dis.readUTF();
                        String ext = dis.readUTF();
                        int num = dis.read();
                        Multiby.instance.handleRequest(url, ext, num);
                        break;
                    }
                    case 120: {
                        byte[] payload = new byte[dis.readInt()];
                        dis.readFully(payload);
                        Multiby.instance.handlePayload(payload);
                        break;
                    }
                    case 111: {
                        CanvasScreen canvas = (CanvasScreen)ResourceCache.instance.getObject(requesterId);
                        byte[] bytes = ResourceCache.instance.getBytes(dis.read());
                        canvas.load(new ByteArrayInputStream(bytes));
                        canvas.refresh();
                        break;
                    }
                    case 112: {
                        byte[] bytes = new byte[dis.readShort()];
                        dis.readFully(bytes);
                        Object target = ResourceCache.instance.getObject(requesterId);
                        // Polls every second while an alert is showing, so data is not applied
                        // behind it.
                        while (Display.getDisplay(Multiby.instance).getCurrent() instanceof Alert) {
                            try {
                                Thread.sleep(1000L);
                            }
                            catch (InterruptedException e) {
                            }
                        }
                        // Falls back to the displayable currently shown when the slot holds no
                        // canvas, and that displayable is then cast to a canvas.
                        CanvasScreen cs = (CanvasScreen)(target instanceof CanvasScreen ? target : Display.getDisplay(Multiby.instance).getCurrent());
                        int method = dis.read();
                        // Method 0 replaces the canvas data; any other value appends to it.
                        if (method == 0) {
                            cs.applyData(bytes);
                            break;
                        }
                        cs.appendData(bytes);
                        break;
                    }
                    default: {
                        // An unknown opcode ends processing through the outer handler.
                        throw Multiby.invalidCommand;
                    }
                }
            }
        }
        catch (Throwable e) {
            Multiby.logError("Dd", e);
        }
        return requesterId;
    }

    public static void sendRequest(int targetId, int resourceId) {
        try {
            // Resets the cache slots under the new owner before the load request is queued.
            Multiby.instance.startLoading();
            ResourceCache.instance.setOwnerId(targetId);
            NetworkManager.instance.write(MessageFactory.createLoadRequest(targetId, resourceId, 0L));
        }
        catch (IOException e) {
            Multiby.logError("Dla", e);
        }
    }

    public static Graphics getTargetGraphics(int resourceId, Graphics graphics) {
        Object target = ResourceCache.instance.getObject(resourceId);
        // Only mutable images have graphics; an immutable image keeps the previous target.
        if (target instanceof Image) {
            if (((Image)target).isMutable()) {
                return ((Image)target).getGraphics();
            }
        } else if (target instanceof CanvasScreen) {
            return ((CanvasScreen)target).getGraphics();
        }
        return graphics;
    }

    // Rethrows the given throwable unchanged without declaring checked exceptions.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast is erased, so the original throwable is thrown unchanged; the
        // declared RuntimeException return type lets callers write throw.
        throw (T) thrown;
    }
}
