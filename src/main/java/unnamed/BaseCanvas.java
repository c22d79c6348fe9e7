package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * The CPU of the virtual machine: a MIPS32 little-endian interpreter over memory, with branch delay slots.
 * code holds the registers ($0 to $31, then hi and lo); a syscall calls executeOpcode() with its number in $v0.
 */
public abstract class BaseCanvas extends GameCanvas {
    // The address that $ra holds when a run starts: returning to it ends the run.
    private static final int END_OF_RUN = -4;

    protected static final RuntimeException abortException = new RuntimeException("exit");

    public byte[] memory;
    public final int[] code = new int[34];
    public int repaintRequests = 0;
    protected final Object waitLock = new Object();

    protected BaseCanvas(boolean suppressKeyEvents) {
        super(suppressKeyEvents);
    }

    protected abstract void executeOpcode();

    public Graphics getGraphics() {
        return super.getGraphics();
    }

    // A paint that the program's own flush causes doesn't ask it to redraw (the paint sets repaintRequests again).
    // The paint comes later: waiting for it here, inside an event, would deadlock with a paint that waits for the event.
    public void flushGraphics() {
        repaintRequests = 0;
        repaint();
    }

    // Draws the off-screen buffer, as GameCanvas does.
    protected final void paintBuffer(Graphics g) {
        super.paint(g);
    }

    public final int readInt(int addr) {
        return (memory[addr] & 0xff) | (memory[addr + 1] & 0xff) << 8 | (memory[addr + 2] & 0xff) << 16 | memory[addr + 3] << 24;
    }

    public final void writeInt(int addr, int value) {
        memory[addr] = (byte) value;
        memory[addr + 1] = (byte) (value >> 8);
        memory[addr + 2] = (byte) (value >> 16);
        memory[addr + 3] = (byte) (value >> 24);
    }

    public final long readLong(int addr) {
        return (readInt(addr) & 0xffffffffL) | (long) readInt(addr + 4) << 32;
    }

    public final void writeLong(int addr, long value) {
        writeInt(addr, (int) value);
        writeInt(addr + 4, (int) (value >> 32));
    }

    // Readies a run: registers cleared, the stack below the middle of memory, $ra at the end of the run.
    protected final void beginEvent() {
        for (int i = 0; i < code.length; i++) {
            code[i] = 0;
        }
        code[29] = memory.length / 2;
        code[31] = END_OF_RUN;
    }

    // Calls the routine whose address is word 0 of memory, until it returns or exits.
    protected final void endEvent() {
        try {
            int entry = readInt(0);
            if (entry != 0) {
                execute(entry);
            }
        } catch (RuntimeException e) {
            if (e != abortException) {
                e.printStackTrace();
            }
        }
        synchronized (waitLock) {
            waitLock.notifyAll();
        }
    }

    private void execute(int pc) {
        int[] r = code;
        int npc = pc + 4;
        while (pc != END_OF_RUN) {
            int ins = readInt(pc);
            int rs = (ins >> 21) & 31, rt = (ins >> 16) & 31, rd = (ins >> 11) & 31, sa = (ins >> 6) & 31;
            int imm = (short) ins;
            int next = npc + 4;
            int addr = r[rs] + imm;
            long product;
            switch (ins >>> 26) {
            case 0:
                switch (ins & 63) {
                case 0: r[rd] = r[rt] << sa; break; // sll
                case 2: r[rd] = r[rt] >>> sa; break; // srl
                case 3: r[rd] = r[rt] >> sa; break; // sra
                case 4: r[rd] = r[rt] << r[rs]; break; // sllv
                case 6: r[rd] = r[rt] >>> r[rs]; break; // srlv
                case 7: r[rd] = r[rt] >> r[rs]; break; // srav
                case 8: next = r[rs]; break; // jr
                case 9: next = r[rs]; r[rd] = npc + 4; break; // jalr
                case 10: if (r[rt] == 0) r[rd] = r[rs]; break; // movz
                case 11: if (r[rt] != 0) r[rd] = r[rs]; break; // movn
                case 12: executeOpcode(); break; // syscall
                case 16: r[rd] = r[32]; break; // mfhi
                case 17: r[32] = r[rs]; break; // mthi
                case 18: r[rd] = r[33]; break; // mflo
                case 19: r[33] = r[rs]; break; // mtlo
                case 24: setHiLo((long) r[rs] * r[rt]); break; // mult
                case 25: setHiLo((r[rs] & 0xffffffffL) * (r[rt] & 0xffffffffL)); break; // multu
                case 26: // div
                    if (r[rt] != 0) {
                        r[33] = r[rs] / r[rt];
                        r[32] = r[rs] % r[rt];
                    }
                    break;
                case 27: // divu
                    if (r[rt] != 0) {
                        r[33] = (int) ((r[rs] & 0xffffffffL) / (r[rt] & 0xffffffffL));
                        r[32] = (int) ((r[rs] & 0xffffffffL) % (r[rt] & 0xffffffffL));
                    }
                    break;
                case 32: case 33: r[rd] = r[rs] + r[rt]; break; // add, addu
                case 34: case 35: r[rd] = r[rs] - r[rt]; break; // sub, subu
                case 36: r[rd] = r[rs] & r[rt]; break; // and
                case 37: r[rd] = r[rs] | r[rt]; break; // or
                case 38: r[rd] = r[rs] ^ r[rt]; break; // xor
                case 39: r[rd] = ~(r[rs] | r[rt]); break; // nor
                case 42: r[rd] = r[rs] < r[rt] ? 1 : 0; break; // slt
                case 43: r[rd] = (r[rs] ^ 0x80000000) < (r[rt] ^ 0x80000000) ? 1 : 0; break; // sltu
                case 52: if (r[rs] == r[rt]) throw new ArithmeticException("trap at " + pc); break; // teq
                default: throw new IllegalStateException("Bad instruction " + Integer.toHexString(ins) + " at " + pc);
                }
                break;
            case 1: // bltz, bgez, bltzal, bgezal
                if ((rt & 16) != 0) {
                    r[31] = npc + 4;
                }
                if ((r[rs] < 0) == ((rt & 1) == 0)) {
                    next = npc + (imm << 2);
                }
                break;
            case 3: r[31] = npc + 4; // jal, then as j
            case 2: next = (npc & 0xf0000000) | (ins & 0x3ffffff) << 2; break; // j
            case 4: if (r[rs] == r[rt]) next = npc + (imm << 2); break; // beq
            case 5: if (r[rs] != r[rt]) next = npc + (imm << 2); break; // bne
            case 6: if (r[rs] <= 0) next = npc + (imm << 2); break; // blez
            case 7: if (r[rs] > 0) next = npc + (imm << 2); break; // bgtz
            case 8: case 9: r[rt] = addr; break; // addi, addiu
            case 10: r[rt] = r[rs] < imm ? 1 : 0; break; // slti
            case 11: r[rt] = (r[rs] ^ 0x80000000) < (imm ^ 0x80000000) ? 1 : 0; break; // sltiu
            case 12: r[rt] = r[rs] & (imm & 0xffff); break; // andi
            case 13: r[rt] = r[rs] | (imm & 0xffff); break; // ori
            case 14: r[rt] = r[rs] ^ (imm & 0xffff); break; // xori
            case 15: r[rt] = imm << 16; break; // lui
            case 28:
                switch (ins & 63) {
                case 0: setHiLo(hiLo() + (long) r[rs] * r[rt]); break; // madd
                case 1: setHiLo(hiLo() + (r[rs] & 0xffffffffL) * (r[rt] & 0xffffffffL)); break; // maddu
                case 2: r[rd] = r[rs] * r[rt]; break; // mul
                case 4: setHiLo(hiLo() - (long) r[rs] * r[rt]); break; // msub
                case 5: setHiLo(hiLo() - (r[rs] & 0xffffffffL) * (r[rt] & 0xffffffffL)); break; // msubu
                case 32: r[rd] = Integer.numberOfLeadingZeros(r[rs]); break; // clz
                case 33: r[rd] = Integer.numberOfLeadingZeros(~r[rs]); break; // clo
                default: throw new IllegalStateException("Bad instruction " + Integer.toHexString(ins) + " at " + pc);
                }
                break;
            case 32: r[rt] = memory[addr]; break; // lb
            case 33: r[rt] = (short) readInt16(addr); break; // lh
            case 34: r[rt] = partial(addr, r[rt], true, false); break; // lwl
            case 35: r[rt] = readInt(addr); break; // lw
            case 36: r[rt] = memory[addr] & 0xff; break; // lbu
            case 37: r[rt] = readInt16(addr); break; // lhu
            case 38: r[rt] = partial(addr, r[rt], false, false); break; // lwr
            case 40: memory[addr] = (byte) r[rt]; break; // sb
            case 41: memory[addr] = (byte) r[rt]; memory[addr + 1] = (byte) (r[rt] >> 8); break; // sh
            case 42: partial(addr, r[rt], true, true); break; // swl
            case 43: writeInt(addr, r[rt]); break; // sw
            case 46: partial(addr, r[rt], false, true); break; // swr
            default: throw new IllegalStateException("Bad instruction " + Integer.toHexString(ins) + " at " + pc);
            }
            r[0] = 0;
            pc = npc;
            npc = next;
        }
    }

    private int readInt16(int addr) {
        return (memory[addr] & 0xff) | (memory[addr + 1] & 0xff) << 8;
    }

    private long hiLo() {
        return (long) code[32] << 32 | (code[33] & 0xffffffffL);
    }

    private void setHiLo(long value) {
        code[33] = (int) value;
        code[32] = (int) (value >> 32);
    }

    // An unaligned word: lwl/swl move bytes 0..k of the aligned word as the top of the register, lwr/swr bytes k..3 as its bottom.
    private int partial(int addr, int value, boolean left, boolean store) {
        int k = addr & 3, base = addr - k;
        for (int i = left ? 0 : k; i <= (left ? k : 3); i++) {
            int shift = 8 * (left ? 3 - k + i : i - k);
            if (store) {
                memory[base + i] = (byte) (value >>> shift);
            } else {
                value = value & ~(0xff << shift) | (memory[base + i] & 0xff) << shift;
            }
        }
        return value;
    }
}
