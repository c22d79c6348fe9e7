/*
 * Runs small programs in CanvasScreen, all built with the Program builder, after a single login
 * that the whole class shares. Each test emits code and data, loads it, and then drives it through
 * canvas events, server scripts, text input or its own syscalls. It then checks the words and
 * strings that the program left in the screen's memory. Handlers are hooked up by main, which
 * stores a code address in a memory slot. Results are read back with readInt, readLong, the string
 * helper or kept.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.multiby.client.Multiby;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import unnamed.CanvasScreen;

public class VmTest extends ClientTest {
    @BeforeClass
    public static void login() throws Exception {
        startAtLogin();
    }

    // A handler that keeps the event's first argument word (handler table + 28) at addr.
    static int keeper(Program p, int addr) {
        // The position is read before any word is emitted, so the returned start is the value that
        // callers store in a handler slot.
        int start = p.here();
        p.lw(Program.T0, 28, 0).sw(Program.T0, addr, 0).ret();
        return start;
    }

    @Test
    public void mainRunsAtLoadAndSetsItsHandlers() throws Exception {
        Program p = new Program();
        int onKey = keeper(p, 1000);
        // Both values are read without await, so this test needs main to have finished by the time
        // load returns.
        p.main().sys(0, 0, 0).li(Program.T0, onKey).sw(Program.T0, 4, 0).li(Program.T0, 77).sw(Program.T0, 1004, 0).ret();
        CanvasScreen vm = load(p);
        assertEquals(onKey, vm.readInt(4));
        assertEquals(77, vm.readInt(1004));
    }

    @Test
    public void eventsReachTheirHandlers() throws Exception {
        Program p = new Program();
        // slots[k] gets the handler that records at 1000 + 4k. Slot 4 reports at 1000 and slot 8
        // at 1004, up to slot 292, which reports at 1028.
        int[] slots = {4, 8, 12, 16, 20, 24, 284, 292};
        int[] handlers = new int[slots.length];
        for (int k = 0; k < slots.length; k++) {
            handlers[k] = keeper(p, 1000 + 4 * k);
        }
        int onTimer = p.here();
        p.li(Program.T0, 5).sw(Program.T0, 1100, 0).ret();
        p.main().sys(0, 0, 0);
        for (int k = 0; k < slots.length; k++) {
            p.li(Program.T0, handlers[k]).sw(Program.T0, slots[k], 0);
        }
        // onTimer is placed in no slot and only writes 5 at 1100, so the first wait shows that
        // sys(3, onTimer, 30) made it run.
        p.sys(3, onTimer, 30).ret();
        CanvasScreen vm = load(p);
        await(() -> vm.readInt(1100) == 5);
        vm.keyPressed(53);
        await(() -> vm.readInt(1000) == 53);
        // Both scripts reach the slot-8 handler at 1004. The second carries 43 and another byte
        // before b24, and it is asserted without await, so its store must already be visible when
        // run returns.
        run("b112 s4 b42 b0 b0 b0 b0 b24");
        await(() -> vm.readInt(1004) == 42);
        run("b112 s4 b43 b0 b0 b0 b1 b24");
        assertEquals(43, vm.readInt(1004));
        vm.pointerPressed(5, 6);
        await(() -> vm.readInt(1008) == 5);
        vm.keyReleased(54);
        await(() -> vm.readInt(1012) == 54);
        vm.pointerDragged(7, 8);
        await(() -> vm.readInt(1016) == 7);
        vm.pointerReleased(9, 10);
        await(() -> vm.readInt(1020) == 9);
        // Word 28 gets a new value before hideNotify and before each paint. A matching value at
        // 1024 or 1028 therefore shows that the handler ran after that write and does not come
        // from an earlier run.
        vm.writeInt(28, -1);
        vm.hideNotify();
        await(() -> vm.readInt(1024) == -1);
        vm.writeInt(28, -2);
        vm.paint(Image.createImage(10, 10).getGraphics());
        await(() -> vm.readInt(1028) == -2);
        vm.writeInt(28, -3);
        // The width grows by 10 and is then set back before the second paint, so the -3 at 1028
        // shows that the slot-292 handler still runs after a size change.
        vm.sizeChanged(vm.getWidth() + 10, vm.getHeight());
        vm.sizeChanged(vm.getWidth(), vm.getHeight());
        vm.paint(Image.createImage(10, 10).getGraphics());
        await(() -> vm.readInt(1028) == -3);
    }

    @Test
    public void syscallsDoTheirWork() throws Exception {
        // The inputs are three zero-ended strings: a plain word at 2000, a header name at 2100 and
        // a format with %d and %s at 2200.
        Program p = new Program().data(2000, "hello").data(2100, "X-Multiby-IsTcp").data(2200, "n=%d s=%s");
        long big = -7000000000L;
        // big goes in as two ints. (int) big is 1589934592 and big >> 32 is -2, since -2 ×
        // 4294967296 + 1589934592 = -7000000000. Every call from 100 to 108 takes 1 as its first
        // argument, the value that sys(100) is expected to leave at 1400.
        p.main().sys(8, 3000, 2000).sys(9, 3100, 2000, 3).sys(16, -5).keep(0, 1100).sys(5, 2100)
                .sys(6, 1200).sys(19, 0, 0, 3300, 2200, 1100, 2000).sys(4).sys(18, 1).sys(13, 0)
                .sys(25, 0, 0, (int) big, (int) (big >> 32), 3, 0).keep(8, 1300).keep(12, 1304)
                .sys(27, 0, 0, (int) big, (int) (big >> 32), 3, 0).keep(8, 1308).keep(12, 1312)
                .sys(100).keep(0, 1400).sys(102, 1, 2000, 6).sys(108, 1, 2100, 4, 0).sys(106, 1).keep(0, 1404)
                .sys(101, 1, 1).keep(0, 1408).sys(104, 1, 3400, 1).sys(105, 1, 2200, 1).sys(103, 1, 0)
                .sys(104, 1, 3500, 0).sys(107, 1).sys(106, 1).keep(0, 1412).sys(24, 1).sys(200)
                .sys(2, 0, 0, 2200, 1100, 2000).li(Program.T0, 9).sw(Program.T0, 1500, 0).ret();
        CanvasScreen vm = load(p);
        assertEquals("hello", string(vm, 3000));
        assertEquals("hel", string(vm, 3100));
        assertEquals(5, vm.readInt(1100));
        assertEquals("false", string(vm, 28));
        // The long at 1200 only has to lie within a minute of the test's own clock, so a slow run
        // still passes.
        assertTrue(Math.abs(vm.readLong(1200) - System.currentTimeMillis()) < 60000);
        // The %d takes 5, the word that sys(16, -5) left at 1100, and the %s takes the string at
        // 2000.
        assertEquals("n=5 s=hello", string(vm, 3300));
        // Java division truncates toward zero. big / 3 is -2333333333 and big % 3 is -1, since 3 ×
        // -2333333333 = -6999999999.
        assertEquals(big / 3, vm.readLong(1300));
        assertEquals(big % 3, vm.readLong(1308));
        assertEquals(1, vm.readInt(1400));
        assertEquals(2, vm.readInt(1404));
        assertEquals(6, vm.readInt(1408));
        assertEquals("hello", string(vm, 3400));
        assertEquals("n=%d s", string(vm, 3500));
        assertEquals(0, vm.readInt(1412));
        // 9 is stored at 1500 only after every syscall, so this shows that main ran to its end.
        assertEquals(9, vm.readInt(1500));
    }

    /**
     * Collects bytes from addr up to the first zero and decodes them with the platform's default
     * charset. A zero at addr gives an empty string, and with no zero past addr the loop runs off
     * memory and throws ArrayIndexOutOfBoundsException.
     */
    private static String string(CanvasScreen vm, int addr) {
        int end = addr;
        while (vm.memory[end] != 0) {
            end++;
        }
        return new String(vm.memory, addr, end - addr);
    }

    @Test
    public void textInputCopiesBackOnOkAndNotOnCancel() throws Exception {
        Program p = new Program().data(2000, "Name").data(3000, "old");
        int onKey = p.here();
        // The handler passes the label at 2000 and the buffer at 3000, which holds "old", together
        // with 20 and 0. The test expects the buffer to be overwritten only on OK.
        p.sys(7, 2000, 3000, 20, 0).ret();
        p.main().sys(0, 0, 0).li(Program.T0, onKey).sw(Program.T0, 4, 0).ret();
        CanvasScreen vm = load(p);
        // CANCEL has to come first. Once OK has run the buffer holds "typed", so a later CANCEL
        // could no longer show that it leaves "old" in place.
        for (int type : new int[] {Command.CANCEL, Command.OK}) {
            // callSerially queues the key press on the display's thread rather than running it on
            // the test thread.
            Display.getDisplay(Multiby.instance).callSerially(() -> vm.keyPressed(53));
            await(() -> current() instanceof TextBox);
            ((TextBox) current()).setString("typed");
            // This acts as if a command of the given type were chosen on the TextBox. The empty
            // label and priority 0 play no part in the check.
            MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(new Command("", type, 0), current());
            // The buffer is read only once the canvas is current again, after either command.
            await(() -> current() == vm);
            assertEquals(type == Command.OK ? "typed" : "old", string(vm, 3000));
        }
    }

    private static int reg(int funct, int rs, int rt, int rd) {
        return Program.r(rs, rt, rd, 0, funct);
    }

    @Test
    public void branchesAndJumpsRunTheirDelaySlots() throws Exception {
        final int t0 = 8, t1 = 9, t2 = 10, t3 = 11, t4 = 12, t5 = 13, v1 = 3;
        Program p = new Program();
        int sub = p.here();
        p.word(Program.i(9, 0, v1, 33)).ret();
        p.main().li(t0, -1).li(t1, 1)
                .word(Program.i(4, t1, t1, 2)).word(Program.i(9, 0, t2, 1)).word(Program.i(9, t2, t2, 100)).sw(t2, 1000, 0)
                .word(Program.i(5, t1, t1, 2)).word(Program.i(9, 0, t3, 2)).word(Program.i(9, t3, t3, 10)).sw(t3, 1004, 0)
                .word(Program.i(1, t0, 0, 2)).word(0).word(Program.i(9, 0, t4, 99)).sw(t4, 1008, 0)
                .word(Program.i(1, t0, 1, 2)).word(0).word(Program.i(9, 0, t5, 7)).sw(t5, 1012, 0)
                .word(Program.i(6, t1, 0, 2)).word(0).word(Program.i(9, 0, t4, 5)).sw(t4, 1016, 0)
                .word(Program.i(7, t1, 0, 2)).word(0).word(Program.i(9, 0, t4, 6)).sw(t4, 1020, 0)
                .sw(Program.RA, 1040, 0)
                .word(3 << 26 | sub >> 2).word(Program.i(9, 0, t5, 44)).sw(v1, 1024, 0).sw(t5, 1028, 0)
                .li(t2, sub).word(reg(9, t2, 0, 31)).word(0).sw(31, 1032, 0).sw(v1, 1036, 0)
                .lw(Program.RA, 1040, 0).ret();
        // The asserts line the nine kept words up with the stores from 1000 to 1032, 4 bytes
        // apart. The last word is only required to lie above sub.
        int[] words = kept(load(p), 9);
        assertEquals("[1, 12, 0, 7, 5, 5, 33, 44]", java.util.Arrays.toString(java.util.Arrays.copyOf(words, 8)));
        assertTrue(words[8] > sub);
    }

    @Test
    public void loadsAndStoresOfEverySize() throws Exception {
        final int t0 = 8, t1 = 9, t2 = 10;
        Program p = new Program();
        // The asserts read memory as little-endian. 0x80ff7f01 at 2000 is laid down as 01 7f ff
        // 80, so the byte at 2003 comes back as -128 and 128, and the halfword at 2002 as 0x80ff.
        p.main().li(t0, 0x80ff7f01).sw(t0, 2000, 0).li(t0, 0x44332211).sw(t0, 2004, 0)
                .word(Program.i(32, 0, t1, 2003)).sw(t1, 1000, 0)
                .word(Program.i(36, 0, t1, 2003)).sw(t1, 1004, 0)
                .word(Program.i(33, 0, t1, 2002)).sw(t1, 1008, 0)
                .word(Program.i(37, 0, t1, 2002)).sw(t1, 1012, 0)
                .word(Program.i(38, 0, t2, 2001)).word(Program.i(34, 0, t2, 2004)).sw(t2, 1016, 0)
                .li(t0, 0x0a0b0c0d).word(Program.i(46, 0, t0, 2201)).word(Program.i(42, 0, t0, 2204))
                .word(Program.i(40, 0, t0, 2300)).word(Program.i(41, 0, t0, 2306))
                .lw(t1, 2200, 0).sw(t1, 1020, 0).lw(t1, 2204, 0).sw(t1, 1024, 0)
                .lw(t1, 2300, 0).sw(t1, 1028, 0).lw(t1, 2304, 0).sw(t1, 1032, 0).ret();
        int[] words = kept(load(p), 9);
        assertEquals(-128, words[0]);
        assertEquals(128, words[1]);
        assertEquals((short) 0x80ff, words[2]);
        assertEquals(0x80ff, words[3]);
        assertEquals(0x1180ff7f, words[4]);
        assertEquals(0x0b0c0d00, words[5]);
        assertEquals(0x0a, words[6]);
        assertEquals(0x0d, words[7]);
        assertEquals(0x0c0d0000, words[8]);
    }

    @Test
    public void multiplyAndDivideSignedAndUnsigned() throws Exception {
        final int t0 = 8, t1 = 9, t2 = 10;
        Program p = new Program();
        p.main().li(t0, -6).li(t1, 4);
        int[] ops = {24, 25, 26, 27};
        for (int k = 0; k < ops.length; k++) {
            // Each entry of ops works on -6 and 4 and stores two words, at 1000 + 8k and at 1004 +
            // 8k.
            p.word(reg(ops[k], t0, t1, 0)).word(reg(18, 0, 0, t2)).sw(t2, 1000 + 8 * k, 0)
                    .word(reg(16, 0, 0, t2)).sw(t2, 1004 + 8 * k, 0);
        }
        p.word(Program.i(28, t0, t1, t2 << 11 | 2)).sw(t2, 1032, 0)
                .word(reg(24, t0, t1, 0)).word(28 << 26 | t1 << 21 | t1 << 16).word(reg(18, 0, 0, t2)).sw(t2, 1036, 0).ret();
        // The pairs follow from plain arithmetic. -6 × 4 is -24 with -1 above it. As unsigned,
        // 4294967290 × 4 = 3 × 4294967296 + 4294967272, which gives 3 and -24. -6 / 4 is -1
        // remainder -2, and 4294967290 / 4 is 1073741822 remainder 2. The final -8 is -24 plus 4 ×
        // 4.
        assertEquals("[-24, -1, -24, 3, -1, -2, 1073741822, 2, -24, -8]", java.util.Arrays.toString(kept(load(p), 10)));
    }

    @Test
    public void freedBlocksAreAllocatedAgainAndTheHeapSpansTheMemory() throws Exception {
        Program p = new Program();
        // The pointer kept at 1000 is put at SP, V0 is set to 15 and word 12 follows. The 8-byte
        // request after that is expected back at the same address, so this sequence releases the
        // first block.
        p.main().sys(14, 10).keep(0, 1000).sys(14, 20).keep(0, 1004)
                .lw(Program.T1, 1000, 0).sw(Program.T1, 0, Program.SP).li(Program.V0, 15).word(12)
                .sys(14, 8).keep(0, 1008).sys(14, 20).keep(0, 1012).sys(14, 120000).keep(0, 1016).ret();
        int[] words = kept(load(p), 5);
        // The second block lies above the first, so the first two requests are served upward from
        // the start of the heap.
        assertTrue(words[1] > words[0]);
        assertEquals(words[0], words[2]);
        // the exact fit at words[2] leaves the block after it in use
        assertTrue(words[3] > words[1]);
        // of 262144 bytes, the heap holds what is past the middle
        assertTrue(words[4] > words[3] && words[4] + 120000 <= 262144);
    }

    @Test
    public void aPaintThatTheProgramsOwnFlushCausesDoesNotAskForAnotherRedraw() throws Exception {
        Program p = new Program();
        int onRepaint = p.here();
        // The handler counts its runs at 1000 and then calls sys(20). If the paint that follows
        // from sys(20) ran the handler again, the count would keep rising.
        p.lw(Program.T0, 1000, 0).word(Program.i(9, Program.T0, Program.T0, 1)).sw(Program.T0, 1000, 0).sys(20).ret();
        p.main().sys(0, 0, 0).li(Program.T0, onRepaint).sw(Program.T0, 292, 0).ret();
        CanvasScreen vm = load(p);
        // The pause lets paints caused by loading finish, so before is a settled count.
        Thread.sleep(500);
        int before = vm.readInt(1000);
        vm.paint(Image.createImage(10, 10).getGraphics());
        await(() -> vm.readInt(1000) == before + 1);
        // A second pause gives any extra paint time to happen before the count is required to have
        // risen by exactly one.
        Thread.sleep(500);
        assertEquals(before + 1, vm.readInt(1000));
    }
}
