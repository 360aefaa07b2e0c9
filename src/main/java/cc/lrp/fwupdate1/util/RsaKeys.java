/*
 * Builds an RSA private key from hexadecimal modulus and exponent text and decrypts with it in a
 * single step.
 */
package cc.lrp.fwupdate1.util;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPrivateKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public final class RsaKeys 
{
	private static String ALGORITHM = "RSA";


	/**
	 * Both strings are parsed as base 16, so "010001" gives 65537; a "0x" prefix would not parse.
	 */
	public static final PrivateKey buildPrivateKey ( String modulus, String exponent ) 
	throws NoSuchAlgorithmException, InvalidKeySpecException
	{
		BigInteger modulusBi = new BigInteger(modulus, 16);
		BigInteger exponentBi = new BigInteger(exponent, 16);
		RSAPrivateKeySpec privKeySpec = new RSAPrivateKeySpec(modulusBi, exponentBi);
		KeyFactory keyFact = KeyFactory.getInstance(ALGORITHM);
		return keyFact.generatePrivate(privKeySpec);
	}


	/**
	 * A new Cipher is made on each call, using the provider's default mode and padding for RSA.
	 * doFinal takes the whole input, so it must be a single ciphertext block no longer than the
	 * modulus.
	 */
	public static final byte [ ] decrypt ( byte encrypted[], PrivateKey privKey) 
	throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
	{
		Cipher cipher = Cipher.getInstance ( ALGORITHM );

		cipher.init ( Cipher.DECRYPT_MODE, privKey );
		return cipher.doFinal ( encrypted );
	}
}
