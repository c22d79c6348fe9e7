/*
 * A transform set up with a direction flag and a ByteSource, then applied between arrays.
 */
package unnamed;

public interface Processor {
    public void configure(boolean forEncryption, ByteSource source);

    public int convert(byte[] input, int inputOffset, byte[] output, int outputOffset);
}
