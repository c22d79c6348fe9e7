/*
 * Checks Buffer against the JDK's RSA and AES implementations. A session key wrapped with a
 * generated public key must unwrap with the private key under PKCS#1. Traffic must pass unchanged
 * before encryption is switched on, and match AES/ECB/PKCS5Padding in both directions afterwards.
 * Bytes that do not decrypt, or do not decode, must raise ProtocolException from MessageDecoder.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

import unnamed.Buffer;
import unnamed.MessageDecoder;
import unnamed.ProtocolException;

public class CryptoTest {
    /**
     * Runs a single doFinal with a fresh JDK cipher in the given mode.
     */
    private static byte[] jdk(String transformation, int mode, java.security.Key key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(mode, key);
        return cipher.doFinal(data);
    }

    @Test
    public void theKeyExchangeAndTrafficAgreeWithTheJdksRsaAndAes() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        RSAPublicKey publicKey = (RSAPublicKey) pair.getPublic();
        Buffer buffer = new Buffer();
        // BigInteger.toByteArray can add a leading zero sign byte, and Buffer is given the bytes
        // with that byte in place.
        buffer.setPublicKey(publicKey.getPublicExponent().toByteArray(), publicKey.getModulus().toByteArray());
        byte[] key = buffer.createSessionKey();
        byte[] unwrapped = jdk("RSA/ECB/PKCS1Padding", Cipher.DECRYPT_MODE, pair.getPrivate(), buffer.wrapKey(key));
        assertArrayEquals(key, unwrapped);

        byte[] message = "a message of more than one block".getBytes();
        // Before setEncrypted, encrypt returns the message as it is.
        assertArrayEquals(message, buffer.encrypt(message));
        buffer.setEncrypted(true);
        SecretKeySpec aes = new SecretKeySpec(unwrapped, "AES");
        // The message is 32 bytes, two AES blocks, so PKCS5 adds a third block and the ciphertext
        // is 48 bytes.
        assertArrayEquals(message, jdk("AES/ECB/PKCS5Padding", Cipher.DECRYPT_MODE, aes, buffer.encrypt(message)));
        assertArrayEquals(message, buffer.decrypt(jdk("AES/ECB/PKCS5Padding", Cipher.ENCRYPT_MODE, aes, message)));
    }

    @Test
    public void aMessageThatDoesNotDecryptIsNotTakenForAScript() throws Exception {
        Buffer buffer = new Buffer();
        buffer.createSessionKey();
        buffer.setEncrypted(true);
        SecretKeySpec other = new SecretKeySpec(new byte[16], "AES");
        // Fifteen bytes are not a whole AES block, and the second message is real ciphertext made
        // under a key other than the session key.
        byte[][] bad = {new byte[15], jdk("AES/ECB/PKCS5Padding", Cipher.ENCRYPT_MODE, other, new byte[] {120, -100, 3, 0})};
        for (byte[] message : bad) {
            try {
                // Either decrypt or decode has to throw, because fail() runs if both return.
                MessageDecoder.decode(buffer.decrypt(message));
                fail();
            } catch (ProtocolException expected) {
            }
        }
        try {
            // Three plain bytes are also rejected by decode on its own.
            MessageDecoder.decode(new byte[] {1, 2, 3});
            fail();
        } catch (ProtocolException expected) {
        }
    }
}
