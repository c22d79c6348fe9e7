package unnamed;

public interface Processor {
    public void configure(boolean flag, ByteSource source);

    public int convert(byte[] input, int inputOffset, byte[] output, int outputOffset);
}
