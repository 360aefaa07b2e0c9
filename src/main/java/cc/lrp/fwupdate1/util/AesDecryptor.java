package cc.lrp.fwupdate1.util;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts with AES in one transformation from the list, using key and IV as given (ECB takes no
 * IV); the Cipher keeps state between calls.
 */
public final class AesDecryptor
{
	private final Cipher cipher;
	public static final String transformations [] = {"AES/ECB/NOPADDING", "AES/ECB/PKCS5PADDING", "AES/CBC/NOPADDING", "AES/CBC/PKCS5PADDING"};
	
	public AesDecryptor ( byte key [], byte iv [], String transformation ) 
	throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException
	{
		cipher = Cipher.getInstance ( transformation );
		if ( transformation.toUpperCase ().contains ( "/ECB/" ) )
			cipher.init ( Cipher.DECRYPT_MODE, new SecretKeySpec ( key, "AES" ) );
		else
			cipher.init ( Cipher.DECRYPT_MODE, new SecretKeySpec ( key, "AES" ), new IvParameterSpec ( iv ) );
	}


	/**
	 * Feeds one chunk into the running decryption; calls continue one stream, so use one instance
	 * per stream and thread.
	 */
	public final byte [] decrypt ( byte in [] )
	{
		// Input that does not fill a whole block is buffered and comes out with a later call.
		return cipher.update ( in );
	}
}
