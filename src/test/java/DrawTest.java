/*
 * Tests drawing by running hand-assembled VM programs in the client and checking what they drew.
 * Each test builds a Program, serves it through ClientTest.load, and then paints the resulting
 * CanvasScreen into an off-screen image to sample pixels. The words a program kept from address
 * 1000 onwards are checked as well. Resources are built here as PNGs, or as region tables followed
 * by a PNG. The client logs in once for the whole class.
 */
import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.CanvasScreen;

public class DrawTest extends ClientTest {
    /**
     * Colours are ARGB with full alpha, the form in which Image.getRGB reports the pixels that are
     * compared.
     */
    static final int RED = 0xffff0000, GREEN = 0xff00ff00, BLUE = 0xff0000ff, YELLOW = 0xffffff00, GREY = 0xff808080;
    /**
     * 16 | 4 is Graphics.TOP | Graphics.LEFT in lcdui, which is 20.
     */
    static final int TOP_LEFT = 16 | 4, T0 = Program.T0;

    @BeforeClass
    public static void login() throws Exception {
        startAtLogin();
    }

    // A PNG with each region (x, y, w, h) in its colour.
    static byte[] png(int[][] regions, int[] colours) throws Exception {
        // The image is 64 by 16 with an alpha channel, so any pixel outside the listed regions
        // stays transparent.
        BufferedImage image = new BufferedImage(64, 16, BufferedImage.TYPE_INT_ARGB);
        for (int k = 0; k < regions.length; k++) {
            // The scan size is the region's width, so the fill array is laid out row by row.
            image.setRGB(regions[k][0], regions[k][1], regions[k][2], regions[k][3], fill(regions[k], colours[k]), 0, regions[k][2]);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    private static int[] fill(int[] region, int colour) {
        int[] rgb = new int[region[2] * region[3]];
        java.util.Arrays.fill(rgb, colour);
        return rgb;
    }

    // NinePatch's layout: the region count, 6 shorts a region (x, y, w, h, 0, 0), then the PNG.
    static byte[] regions(int[][] regions, int[] colours) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // write keeps only the low byte of the count, so a table can hold at most 255 regions.
        out.write(regions.length);
        for (int[] r : regions) {
            for (int v : new int[] {r[0], r[1], r[2], r[3], 0, 0}) {
                // DataOutputStream writes each short big-endian.
                out.writeShort(v);
            }
        }
        out.write(png(regions, colours));
        return bytes.toByteArray();
    }

    // Clears the screen to grey; main then draws and flushes.
    static Program screen() {
        Program p = new Program();
        p.main().sys(62, GREY).sys(44, 0, 0, 176, 176);
        return p;
    }

    // What the screen shows: the canvas painted into an image.
    static int[] pixels(CanvasScreen vm, int... xy) {
        // The image is 176 by 176, the same area that screen() clears.
        Image shown = Image.createImage(176, 176);
        vm.paint(shown.getGraphics());
        int[] rgb = new int[xy.length / 2];
        for (int k = 0; k < rgb.length; k++) {
            // Reads one pixel at each x, y pair into rgb[k].
            shown.getRGB(rgb, k, 1, xy[2 * k], xy[2 * k + 1], 1, 1);
        }
        return rgb;
    }

    static String hex(int[] rgb) {
        StringBuilder s = new StringBuilder();
        for (int v : rgb) {
            s.append(Integer.toHexString(v)).append(' ');
        }
        // trim removes the space that follows the last value.
        return s.toString().trim();
    }

    @Test
    public void shapesGoToTheScreenAndThroughSetTargetToImages() throws Exception {
        Program p = screen().sys(62, RED).sys(44, 10, 10, 5, 5).sys(62, BLUE).sys(36, 20, 10, 30, 10)
                .sys(71, 8, 8).keep(0, 1000).lw(T0, 1000, 0).sw(T0, 0, Program.SP).li(Program.V0, 21).word(12)
                .sys(62, GREEN).sys(44, 0, 0, 8, 8).sys(21, 0).lw(T0, 1000, 0).sw(T0, 0, Program.SP)
                .li(T0, 40).sw(T0, 4, Program.SP).sw(T0, 8, Program.SP).li(T0, TOP_LEFT).sw(T0, 12, Program.SP)
                .li(Program.V0, 35).word(12).sys(22, 0).keep(0, 1004).sys(70, 1).keep(0, 1008).sys(20).ret();
        p.resource(png(new int[][] {{0, 0, 3, 2}}, new int[] {RED}));
        CanvasScreen vm = load(p);
        // The points fall inside the red 5 by 5 square at 10,10, inside the blue shape at 20,10,
        // on the last green pixel at 47,47, and at 48,48 just past it, which is still grey.
        assertEquals("ffff0000 ff0000ff ff00ff00 ff808080",
                hex(pixels(vm, 12, 12, 25, 10, 47, 47, 48, 48)));
        assertEquals(176, vm.readInt(1004));
        assertEquals(2, vm.readInt(1008));
    }

    @Test
    public void ninePatchesDrawFramesTilesLinesAndParts() throws Exception {
        int[][] tiles = new int[9][];
        int[] colours = new int[9];
        for (int k = 0; k < 9; k++) {
            // Lays out a 3 by 3 grid of 6 by 4 tiles. For example, k = 5 gives x 12, y 4. The
            // centre (4) is blue, the corners (0, 2, 6, 8) are red, the top and bottom middles (1,
            // 7) are green, and the left and right middles (3, 5) are yellow.
            tiles[k] = new int[] {k % 3 * 6, k / 3 * 4, 6, 4};
            colours[k] = k == 4 ? BLUE : k % 2 == 0 ? RED : k == 1 || k == 7 ? GREEN : YELLOW;
        }
        Program p = screen().sys(80, 1).keep(0, 1000);
        // The handle that the first call is expected to return, as asserted on the word kept at
        // 1000.
        int np = 1;
        p.sys(84, np, 0, 0, 24, 20, 1).sys(84, np, 30, 0, 24, 20, 0).sys(93, np, 0, 8).keep(0, 1004)
                .sys(83, np, 60, 0, 4).sys(89, np, 0, 30, 24).sys(90, np, 70, 0, 3, 5)
                .sys(94, np, 1, 5, 7).sys(93, np, 1, 5).keep(0, 1008).sys(20).ret();
        p.resource(regions(tiles, colours));
        CanvasScreen vm = load(p);
        assertEquals(np, vm.readInt(1000));
        assertEquals(9, vm.readInt(1004));
        assertEquals(7, vm.readInt(1008));
        assertEquals("ffff0000 ffff0000 ff00ff00 ffffff00 ffffff00 ff0000ff ff808080 ff0000ff ff00ff00 ffff0000 ffffff00",
                hex(pixels(vm, 0, 0, 23, 0, 8, 0, 0, 13, 23, 13, 10, 10, 40, 10, 62, 2, 8, 31, 20, 31, 67, 5)));
    }

    @Test
    public void bitmapTextAndAnimationSequences() throws Exception {
        int[][] glyphs = new int[35][];
        int[] colours = new int[35];
        // Regions 0 to 32 are identical blue 2 by 5 cells taken from x 10. Region 33 is a red 3 by
        // 5 cell and region 34 is a green 2 by 5 cell, so the two glyphs that are checked can be
        // told apart by colour.
        for (int k = 0; k < 33; k++) {
            glyphs[k] = new int[] {10, 0, 2, 5};
            colours[k] = BLUE;
        }
        glyphs[33] = new int[] {0, 0, 3, 5};
        colours[33] = RED;
        glyphs[34] = new int[] {3, 0, 2, 5};
        colours[34] = GREEN;
        // data writes each string with a trailing NUL at the given address in the image.
        Program p = screen().data(2000, "AB").data(2100, "BA").data(2300, "!\"").data(2400, "\"");
        p.sys(81, 1).keep(0, 1000).sys(85, 1, 2000, 10, 40, TOP_LEFT).sys(85, 1, 2000, 50, 40, 17)
                .sys(85, 1, 2000, 100, 60, 8 | 32).sys(86, 1, 2100, 10, 70, TOP_LEFT, YELLOW)
                .sys(88, 1, 2000).keep(0, 1004).sys(91, 1, 3).keep(0, 1008)
                .sys(92, 1, 6, 3).sys(91, 1, 6).keep(0, 1012).sys(92, 1, 7, 2).sys(91, 1, 7).keep(0, 1016)
                .li(T0, 33).sw(T0, 2200, 0).li(T0, 1).sw(T0, 2204, 0).li(T0, 34).sw(T0, 2208, 0).li(T0, 2).sw(T0, 2212, 0)
                .sys(82, 1, 4, 2200).keep(0, 1020).sys(88, 2, 2300).keep(0, 1024).sys(85, 2, 2400, 120, 40, TOP_LEFT)
                .sys(20).ret();
        p.resource(regions(glyphs, colours));
        CanvasScreen vm = load(p);
        // These are the words kept at 1000 to 1024, in order.
        assertEquals("[1, 5, 16, 3, 2, 2, 4]", java.util.Arrays.toString(kept(vm, 7)));
        assertEquals("ffff0000 ff00ff00 ff808080 ffff0000 ff00ff00 ffff0000 ffffff00 ff00ff00 ffff0000 ff00ff00",
                hex(pixels(vm, 10, 40, 13, 40, 47, 42, 48, 42, 51, 42, 95, 55, 9, 69, 10, 70, 12, 70, 120, 40)));
    }

    @Test
    public void soundFollowsTheMuteRules() throws Exception {
        Program p = new Program();
        // a key plays the handle (0) of a sound that could not be made (no type 3), and the program goes on
        int onKey = p.here();
        p.lw(T0, 1024, 0).sw(T0, 0, Program.SP).li(T0, 1).sw(T0, 4, Program.SP).li(Program.V0, 111).word(12)
                .li(T0, 7).sw(T0, 1020, 0).ret();
        // Stores the key handler's address in word 4 of the handler table, next to main in word 0.
        p.main().sys(0, 0, 0).li(T0, onKey).sw(T0, 4, 0)
                .sys(113).keep(0, 1000).sys(112, 1).sys(113).keep(0, 1004).sys(100)
                .sys(111, 1, 1).sys(112, 0).sys(113).keep(0, 1008).sys(110, 1, 2).keep(0, 1012)
                .li(T0, 9).sw(T0, 1016, 0).sys(110, 1, 3).keep(0, 1024).ret();
        // Three bytes that no sound type can play.
        p.resource(new byte[] {1, 2, 3});
        CanvasScreen vm = load(p);
        // showNotify comes before the key press, so the canvas is shown when the key arrives.
        vm.showNotify();
        vm.keyPressed(53);
        // The key handler runs on another thread, so the test waits for the 7 it writes.
        await(() -> vm.readInt(1020) == 7);
        // The 9 at 1016 shows that main went on after the failed sound, and the 0 at 1024 is the
        // handle the failed sound left.
        assertEquals("[0, 1, 0, 2, 9, 7, 0]", java.util.Arrays.toString(kept(vm, 7)));
    }
}
