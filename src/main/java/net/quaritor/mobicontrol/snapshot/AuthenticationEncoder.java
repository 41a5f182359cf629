package net.quaritor.mobicontrol.snapshot;

import com.google.inject.Inject;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Locale;

import net.quaritor.comm.Constants;
import net.quaritor.comm.misc.AlgSHA1;
import net.quaritor.comm.misc.SotiDataBuffer;
import net.quaritor.comm.misc.SymmetricAlgorithm;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.util.Assert;

/**
 * Implements encryption algorithm which is used for {@link AuthenticationInfo} snapshot item.
 * It uses AES encryption with site name as base key.
 *
 */
public class AuthenticationEncoder {
    private static final int KEY_LENGTH = 32;
    private static final int SALT_LENGTH = 8;
    private static final int BASE_PASSWORD_DATA = 16;

    public static final int SALT_LIMIT_VALUE = 256;

    private final SettingsStorage storage;
    private final byte[] salt;
    private final SymmetricAlgorithm algorithm;

    /**
     * Constructor.
     *
     * @param storage settings storage
     * @param algorithm algorithm for encryption
     */
    @Inject
    AuthenticationEncoder(final SettingsStorage storage, final SymmetricAlgorithm algorithm) {
        Assert.notNull(storage, "storage parameter can't be null.");
        this.storage = storage;
        salt = generateSalt();
        this.algorithm = algorithm;
    }

    /**
     * Encrypt list of strings and returns encrypted byte array.
     *
     * @param data strings to encrypt
     * @return encrypted data blob
     * @throws Exception
     */
    public byte[] encrypt(String[] data) throws Exception {
        SotiDataBuffer binaryData = new SotiDataBuffer();
        for (String s : data) {
            binaryData.writeString(s);
        }

        algorithm.setBaseData(initBasePassData());
        return algorithm.encrypt(binaryData);
    }
    /**
     * Init password data
     *
     * @return array of bytes with base password data
     * @throws UnsupportedEncodingException
     * @throws NoSuchAlgorithmException
     */
    private byte[] initBasePassData() throws UnsupportedEncodingException, NoSuchAlgorithmException {
        final String siteName = storage.getValue(Constants.FULL_SITE_NAME).getString("");
        byte[] buffer = siteName.toUpperCase(Locale.ENGLISH).getBytes("UTF-16LE");
        byte[] baseData = new byte[BASE_PASSWORD_DATA];
        System.arraycopy(buffer, 0, baseData, 0, (buffer.length > 8) ? 8 : buffer.length);
        System.arraycopy(salt, 0, baseData, 8, 8); // adding our "salt" part which is shared by current snapshot
        return transformPasswordForAes(baseData);
    }

    /**
     * Derive key material from the SHA-1 hash of the data, repeating the hash to fill the key length.
     *
     * @param data array of data bytes
     * @return key material of {@code KEY_LENGTH} bytes
     * @throws NoSuchAlgorithmException
     */
    private static byte[] transformPasswordForAes(final byte[] data) throws NoSuchAlgorithmException {
        final byte[] hashDigest = new AlgSHA1().getHash(data);
        byte[] keyMaterial = new byte[KEY_LENGTH];
        System.arraycopy(hashDigest, 0, keyMaterial, 0, hashDigest.length);
        if (hashDigest.length < keyMaterial.length) {
            System.arraycopy(hashDigest, 0, keyMaterial, hashDigest.length, keyMaterial.length - hashDigest.length);
        }
        return keyMaterial;
    }

    /**
     * Generate salt data.
     *
     * @return generated salt
     */
    private static byte[] generateSalt() {
        final byte[] salt  = new byte[SALT_LENGTH];
        final SecureRandom rnd = new SecureRandom();
        for (int i = 0; i < salt.length; i++) {
            salt[i] = (byte) rnd.nextInt(SALT_LIMIT_VALUE);
        }
        return salt;
    }

    /**
     * Getter
     *
     * @return salt value
     */
    public byte[] getSalt() {
        return salt;
    }
}
