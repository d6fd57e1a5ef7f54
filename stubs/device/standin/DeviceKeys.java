/*
 * Stand-in for the device's secret: the RSA private key (PKCS#8) that matches
 * tw.com.fensavia.streaminglib.RxPublicKey, used by the stand-in device to decrypt the AES
 * session key of the key exchange (request 0x0E).
 */
package standin;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

/** Stand-in device's RSA private key, the pair of the app's RxPublicKey. */
public final class DeviceKeys {
	private static final String PRIVATE_KEY =
			"MIICeAIBADANBgkqhkiG9w0BAQEFAASCAmIwggJeAgEAAoGBAKPcdV9KQ02Q7HnH" +
			"zU/JeMmVN3mIxL8w8kHk/mD7hI7R31uo4WRxqCnLLyLlOY65spRy3RENmxjblYQm" +
			"uHjJOKuxZ0h3wNGXKm/xJ2xkqMG4fqqnbDCX1+dtdEHNRfNAFf4x6IqWp8YX/Bas" +
			"mSGTMCZUFf4aILYU9ywjmi8qYbr3AgMBAAECgYBRw1gnz7kMk8ODssCOTvQ/9f6D" +
			"3Mx7sFM5sSeDQg2vbCa9KGQrSBFGpXWkPmf9gUiMDVKkxzq8aRlOozmKP7HQIBQA" +
			"tzFysytQ9OK6XT5BK+aSbWiF/horDxSl43CVj2gKzkLAf+HImWjVYUyox50xlkkX" +
			"PsaVvGMgWiTMbgbILQJBAOn4byg8+GTKQi3f2ycOs3xJD81YtVMKNKqXnWcx+bAq" +
			"bRhFUyEyFwMriY+FxC4rEhfTnVLs/5zEd0r1RKhAYdUCQQCzSiClLwdYHcEAXu/h" +
			"1COU/T3p1MPiRzCOuCN+7vFSqIjZvuhTFEGAf6F+ZdkWvHYbJdHhOpMC1QGwBoMQ" +
			"vQObAkEA4sfF3meyj+cn3FVFk4cBW+9pXK2mG5Yh1FRe4h6jmSiWU9cmK1/kxFLX" +
			"5ABRVjqzL9sSe8VyQV6BDmvLn5W//QJBAI0ZZJG7bkM5v1/EV3NZ2dryZlx1NugI" +
			"8L0RS9YkxEUyH+mF5h8kDNzNFVJ9YxkSnryEyiVATNxouJhIt7NfncsCQQCafu6J" +
			"ZFC0gtmoVyV2yLEvSxaZx7Qj3GIMSIPVBYZ5MM89ypBH66Z8jSkA4Ech/KXJRYeY" +
			"ey2/LQIzm5X4qu3N";

	private DeviceKeys() {
	}

	public static PrivateKey privateKey() {
		try {
			byte[] encoded = Base64.getDecoder().decode(PRIVATE_KEY);
			return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(encoded));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
