/*
 * Builds the RSA public key from the Base64 X.509 text held in the class, decoding it again on
 * every call.
 */
package tw.com.fensavia.streaminglib;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * The device's RSA public key (1024 bits, X.509 encoding). StreamingRx encrypts the session's AES
 * key with it during the key exchange.
 */
public class RxPublicKey {
	private static final String PUBLIC_KEY =
			"MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCj3HVfSkNNkOx5x81PyXjJlTd5" +
			"iMS/MPJB5P5g+4SO0d9bqOFkcagpyy8i5TmOubKUct0RDZsY25WEJrh4yTirsWdI" +
			"d8DRlypv8SdsZKjBuH6qp2wwl9fnbXRBzUXzQBX+MeiKlqfGF/wWrJkhkzAmVBX+" +
			"GiC2FPcsI5ovKmG69wIDAQAB";

	public static PublicKey getRxPublicKey() throws InvalidKeySpecException, NoSuchAlgorithmException {
		// The basic java.util.Base64 decoder takes the joined string only if it has no line breaks
		// or spaces; otherwise it throws IllegalArgumentException.
		byte[] encoded = Base64.getDecoder().decode(PUBLIC_KEY);
		// KeyFactory throws InvalidKeySpecException if the decoded bytes are not an X.509 RSA
		// public key.
		return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
	}
}
