package unnamed;

import java.security.SecureRandom;

/**
 * The session's encryption: the server's RSA key, the AES session key wrapped in it, and AES on each message once on.
 */
public final class Buffer {
    private final SecureRandom random = new SecureRandom();
    private FlaggedPair publicKey;
    private ByteSinkImpl sessionKey;
    private boolean encrypted = false;

    public void setPublicKey(byte[] exponent, byte[] modulus) {
        this.publicKey = new FlaggedPair(false, new Node(modulus), new Node(exponent));
    }

    public byte[] createSessionKey() {
        byte[] key = new byte[16];
        random.nextBytes(key);
        this.sessionKey = new ByteSinkImpl(key);
        return key;
    }

    // RSA with PKCS#1 v1.5 padding, type 2: 00 02, non-zero random bytes, 00, the key.
    public byte[] wrapKey(byte[] key) {
        int length = publicKey.first.byteLength();
        byte[] block = new byte[length];
        block[1] = 2;
        for (int i = 2; i < length - key.length - 1; i++) {
            do {
                block[i] = (byte) random.nextInt();
            } while (block[i] == 0);
        }
        System.arraycopy(key, 0, block, length - key.length, key.length);
        return new Node(block).modPow(publicKey.second, publicKey.first).toBytes(length);
    }

    public void setEncrypted(boolean on) {
        this.encrypted = on;
    }

    // AES with the session key, PKCS#5 padded, while encryption is on.
    public byte[] encrypt(byte[] data) {
        if (!encrypted) {
            return data;
        }
        int pad = 16 - data.length % 16;
        byte[] out = new byte[data.length + pad];
        System.arraycopy(data, 0, out, 0, data.length);
        for (int i = data.length; i < out.length; i++) {
            out[i] = (byte) pad;
        }
        return run(true, out);
    }

    public byte[] decrypt(byte[] data) throws ProtocolException {
        if (!encrypted) {
            return data;
        }
        if (data.length == 0 || data.length % 16 != 0) {
            throw new ProtocolException("Bad block length");
        }
        byte[] plain = run(false, data);
        int pad = plain[plain.length - 1];
        if (pad < 1 || pad > 16) {
            throw new ProtocolException("Bad padding");
        }
        for (int i = plain.length - pad; i < plain.length; i++) {
            if (plain[i] != pad) {
                throw new ProtocolException("Bad padding");
            }
        }
        byte[] out = new byte[plain.length - pad];
        System.arraycopy(plain, 0, out, 0, out.length);
        return out;
    }

    private byte[] run(boolean forEncryption, byte[] data) {
        Processor processor = new AesProcessor();
        processor.configure(forEncryption, sessionKey);
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i += 16) {
            processor.convert(data, i, out, i);
        }
        return out;
    }
}
