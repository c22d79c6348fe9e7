import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Hand-assembles a MIPS32 program for the VM: the handler table at 0 (word 0: main), code from 4096.
 */
final class Program {
    /**
     * MIPS register numbers: $v0 holds the syscall number, and $t0 is scratch.
     */
    static final int ZERO = 0, V0 = 2, T0 = 8, T1 = 9, T2 = 10, SP = 29, RA = 31;
    private final ByteBuffer image = ByteBuffer.allocate(16384).order(ByteOrder.LITTLE_ENDIAN);
    private final ByteArrayOutputStream resources = new ByteArrayOutputStream();
    private int at = 4096;

    static int i(int op, int rs, int rt, int imm) {
        // The mask keeps a negative immediate, such as -4, from spilling into rt.
        return op << 26 | rs << 21 | rt << 16 | imm & 0xffff;
    }

    static int r(int rs, int rt, int rd, int sa, int funct) {
        return rs << 21 | rt << 16 | rd << 11 | sa << 6 | funct;
    }

    int here() {
        return at;
    }

    // Main starts here.
    Program main() {
        image.putInt(0, at);
        return this;
    }

    Program word(int w) {
        image.putInt(at, w);
        at += 4;
        return this;
    }

    Program li(int reg, int value) {
        // lui, then ori: 0x12345678 loads as lui 0x1234, ori 0x5678; ori does not sign-extend, so
        // any 32-bit value loads.
        return word(i(15, 0, reg, value >>> 16)).word(i(13, reg, reg, value));
    }

    Program sw(int rt, int off, int base) {
        return word(i(43, base, rt, off));
    }

    Program lw(int rt, int off, int base) {
        return word(i(35, base, rt, off));
    }

    // A syscall, with its arguments at 0($sp) on.
    Program sys(int n, int... args) {
        for (int k = 0; k < args.length; k++) {
            li(T0, args[k]).sw(T0, 4 * k, SP);
        }
        // Word 12 is the syscall instruction; each argument goes through $t0 on its way to the
        // stack.
        return li(V0, n).word(12);
    }

    // Keeps the word at off($sp), where syscalls answer, at addr.
    Program keep(int off, int addr) {
        return lw(T0, off, SP).sw(T0, addr, ZERO);
    }

    Program ret() {
        // jr $ra, then a nop for the branch delay slot.
        return word(r(RA, 0, 0, 0, 8)).word(0);
    }

    Program data(int addr, String text) {
        // NUL-terminated, with one byte per character for ASCII text.
        byte[] bytes = (text + "\0").getBytes();
        for (int k = 0; k < bytes.length; k++) {
            image.put(addr + k, bytes[k]);
        }
        return this;
    }

    Program resource(byte[] bytes) throws IOException {
        DataOutputStream out = new DataOutputStream(resources);
        out.writeInt(bytes.length);
        out.write(bytes);
        return this;
    }

    // What readResources reads: an int, the memory size, a name, then int length + bytes a resource, the image first.
    byte[] bytes() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0);
        // 262144 bytes = 256 KiB of VM memory.
        out.writeInt(262144);
        out.writeUTF("test");
        // The whole 16 KiB image, unused space included.
        out.writeInt(image.capacity());
        out.write(image.array());
        resources.writeTo(out);
        return bytes.toByteArray();
    }
}
