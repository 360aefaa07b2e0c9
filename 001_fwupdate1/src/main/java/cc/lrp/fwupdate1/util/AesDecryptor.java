package cc.lrp.fwupdate1.util;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES decryption wrapper.
 */
public final class AesDecryptor {
	/**
	 * Initialised once in the constructor and reused, so every decryptChunk call continues the
	 * same decryption stream.
	 */
	private Cipher c;

    /**
     * JCE transformation names.
     */
	public static final String[] TRANSFORMATIONS = {
	    "AES/ECB/NOPADDING",
	    "AES/ECB/PKCS5PADDING",
	    "AES/CBC/NOPADDING",
	    "AES/CBC/PKCS5PADDING",
    };
	
    /**
     * @param cryptoKey AES key
     * @param cryptoIv initialisation vector
     * @param jceProvider not used
     * @param txMode JCE transformation name
     */
	public AesDecryptor(byte[] cryptoKey, byte[] cryptoIv, int jceProvider, String txMode) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
		// The key length selects the AES variant and must be 16, 24 or 32 bytes.
		c = Cipher.getInstance(txMode);
		SecretKeySpec key = new SecretKeySpec(cryptoKey, "AES");
		c.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(cryptoIv));
	}
	
	public final byte[] decryptChunk(byte[] encryptedData) {
		// update returns only complete decrypted blocks and keeps leftover bytes for the next
		// call; it returns null when no block is complete yet.
		byte[] decryptedData = c.update(encryptedData);
		return decryptedData;
	}

}
