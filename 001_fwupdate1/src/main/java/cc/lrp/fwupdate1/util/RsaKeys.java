package cc.lrp.fwupdate1.util;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPrivateKeySpec;

import javax.crypto.Cipher;

/**
 * RSA key process
 */
public final class RsaKeys {
	private static String ALGORITHM = "RSA";

	public static PrivateKey buildPrivateKey(String module, String exp) throws NoSuchAlgorithmException, InvalidKeySpecException {
		// Both values are parsed as hexadecimal; non-hex text throws NumberFormatException, which
		// is unchecked.
		BigInteger mod = new BigInteger(module, 16);
		BigInteger e = new BigInteger(exp, 16);
		
		RSAPrivateKeySpec privKeySpec = new RSAPrivateKeySpec(mod, e);
		
		KeyFactory keyFac = KeyFactory.getInstance(ALGORITHM);

		return(keyFac.generatePrivate(privKeySpec));
	}

	public static byte[] decrypt(byte[] raw, PrivateKey key) throws LocalizedException {
		try {
			// Plain "RSA" leaves the mode and padding to the provider default. Any failure, such
			// as input longer than the modulus, is wrapped.
			Cipher c = Cipher.getInstance(ALGORITHM);
			c.init(Cipher.DECRYPT_MODE, key);
			return c.doFinal(raw);
		} catch (Exception ex) {
			throw new LocalizedException(ex);
		}
	}
	
}
