package unnamed;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES on one 16-byte block at a time, keyed by a ByteSinkImpl.
 */
public final class AesProcessor implements Processor {
    private Cipher cipher;

    public void configure(boolean forEncryption, ByteSource source) {
        try {
            cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(forEncryption ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(((ByteSinkImpl) source).key, "AES"));
        } catch (Exception e) {
            throw new IllegalStateException(e.toString());
        }
    }

    public int convert(byte[] input, int inputOffset, byte[] output, int outputOffset) {
        try {
            return cipher.doFinal(input, inputOffset, 16, output, outputOffset);
        } catch (Exception e) {
            throw new IllegalStateException(e.toString());
        }
    }
}
