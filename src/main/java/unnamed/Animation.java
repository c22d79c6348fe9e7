package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A bitmap font and a sprite strip: region i draws character ' ' + i, or frame i.
 */
public class Animation extends NinePatch {
    public byte frame;
    public byte repeat;

    public Animation(byte[] bytes) throws IOException {
        super(bytes);
    }

    private Animation(Image image, short[][] regions) {
        this.image = image;
        this.regions = regions;
    }

    public byte[] toBytes(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            int region = s.charAt(i) - ' ';
            if (region >= 0 && region < regions.length) {
                out.write(region);
            }
        }
        return out.toByteArray();
    }

    public int measure(byte[] b, int off, int len) {
        int width = 0;
        for (int i = off; i < off + len; i++) {
            width += regions[b[i] & 0xff][2];
        }
        return width;
    }

    public void drawBytes(Graphics g, byte[] b, int off, int len, int x, int y, int anchor) {
        x = left(x, measure(b, off, len), anchor);
        y = top(y, anchor);
        for (int i = off; i < off + len; i++) {
            drawTile(g, x, y, b[i]);
            x += regions[b[i] & 0xff][2];
        }
    }

    // Draws the text with a rectangle in colour around it.
    public void drawString(Graphics g, byte[] b, int x, int y, int anchor, int colour) {
        int width = measure(b, 0, b.length);
        g.setColor(colour);
        g.drawRect(left(x, width, anchor) - 1, top(y, anchor) - 1, width + 1, regions[0][3] + 1);
        drawBytes(g, b, 0, b.length, x, y, anchor);
    }

    private static int left(int x, int width, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            return x - width / 2;
        }
        return (anchor & Graphics.RIGHT) != 0 ? x - width : x;
    }

    private int top(int y, int anchor) {
        return (anchor & Graphics.BOTTOM) != 0 ? y - regions[0][3] : y;
    }

    // A new Animation on the same image whose region n is this one's frames[i][0], each listed frames[i][1] times.
    public Animation createSequence(int[][] frames) {
        int count = 0;
        for (int i = 0; i < frames.length; i++) {
            count += frames[i][1];
        }
        short[][] sequence = new short[count][];
        count = 0;
        for (int i = 0; i < frames.length; i++) {
            for (int j = 0; j < frames[i][1]; j++) {
                sequence[count++] = regions[frames[i][0]];
            }
        }
        return new Animation(image, sequence);
    }
}
