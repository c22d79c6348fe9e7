/*
 * Holds a byte array key, fixed at construction, as a ByteSource.
 */
package unnamed;

public final class ByteSinkImpl implements ByteSource
{
    public final byte[] key;

    public ByteSinkImpl(byte[] key) {
        this.key = key;
    }
}
