/*
 * Encrypts the data bytes of a buffer with AES in CBC mode, using the key bytes given to
 * setBaseData and a zero IV; setBaseData must be called before encrypt.
 */
package net.quaritor.comm.misc;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES (CBC, PKCS5 padding, zero IV) keyed by the base data set before each use.
 */
public class SymmetricAlgorithm {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int BLOCK_SIZE = 16;

    private byte[] baseData;

    public void setBaseData(byte[] baseData) {
        // Copies the array, so later changes by the caller do not alter the key.
        this.baseData = baseData.clone();
    }

    public byte[] encrypt(SotiDataBuffer data) throws Exception {
        final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(baseData, "AES"), new IvParameterSpec(new byte[BLOCK_SIZE]));
        // Only the first getLength() bytes are encrypted, because the backing array can be longer
        // than the data.
        return cipher.doFinal(data.getArray(), 0, data.getLength());
    }
}
