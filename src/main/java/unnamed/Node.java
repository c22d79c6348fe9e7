package unnamed;

import java.math.BigInteger;

/**
 * A big non-negative number.
 */
public final class Node {
    private final BigInteger value;

    public Node(byte[] magnitude) {
        this(new BigInteger(1, magnitude));
    }

    private Node(BigInteger value) {
        this.value = value;
    }

    public Node modPow(Node exponent, Node modulus) {
        return new Node(value.modPow(exponent.value, modulus.value));
    }

    public int byteLength() {
        return (value.bitLength() + 7) / 8;
    }

    // The number in length bytes, big-endian.
    public byte[] toBytes(int length) {
        byte[] raw = value.toByteArray();
        byte[] out = new byte[length];
        int n = Math.min(raw.length, length);
        System.arraycopy(raw, raw.length - n, out, length - n, n);
        return out;
    }
}
