/*
 * Base for block-based digests: input bytes collect in a buffer whose length is the block size,
 * and each full block goes to the subclass's processBlock. finish pads the message, then calls
 * appendLength and finalizeBlock; digest reads the result, and reset clears the shared count and
 * buffer so the object can be reused.
 */
package unnamed;

public abstract class BlockDigest {
    public long byteCount = 0L;
    public int bufferPos = 0;
    public byte[] buffer = new byte[4];

    public abstract int getDigestLength();

    public void updateByte(byte b) {
        this.buffer[this.bufferPos++] = b;
        if (this.bufferPos == this.buffer.length) {
            this.processBlock(this.buffer, 0);
            this.bufferPos = 0;
        }
        ++this.byteCount;
    }

    public void updateBytes(byte[] data, int offset, int length) {
        // Tops up a partly filled buffer one byte at a time first, so that whole blocks are read
        // straight from data only when the buffer is empty.
        while (this.bufferPos != 0 && length > 0) {
            this.updateByte(data[offset]);
            ++offset;
            --length;
        }
        // The strict comparison always keeps at least one byte back, so a final exact block goes
        // through updateByte. With a 4-byte buffer and 10 bytes from empty, two blocks are
        // processed directly and the last 2 bytes are buffered.
        while (length > this.buffer.length) {
            this.processBlock(data, offset);
            offset += this.buffer.length;
            length -= this.buffer.length;
            this.byteCount += this.buffer.length;
        }
        while (length > 0) {
            this.updateByte(data[offset]);
            ++offset;
            --length;
        }
    }

    public abstract int digest(byte[] out, int outOffset);

    // Pads the message and appends its length in bits.
    public void finish() {
        // Taken before padding, because the padding bytes added below also raise byteCount.
        long bitCount = this.byteCount << 3;
        this.updateByte((byte)-128);
        // Zero fill stops when the buffer wraps to position 0, so appendLength always starts on an
        // empty block.
        while (this.bufferPos != 0) {
            this.updateByte((byte)0);
        }
        this.appendLength(bitCount);
        this.finalizeBlock();
    }

    public void reset() {
        this.byteCount = 0L;
        this.bufferPos = 0;
        for (int i = 0; i < this.buffer.length; ++i) {
            this.buffer[i] = 0;
        }
    }

    public abstract void processBlock(byte[] data, int offset);

    public abstract void appendLength(long bitLength);

    public abstract void finalizeBlock();
}
