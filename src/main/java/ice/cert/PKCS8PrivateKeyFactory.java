package ice.cert;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Decrypts password-protected PKCS#8 private keys; the last one made is the factory in use.
 */
public class PKCS8PrivateKeyFactory {

	private static PKCS8PrivateKeyFactory factory;

	private final char[] password;

	public PKCS8PrivateKeyFactory(byte[] password) {
		this.password = password == null ? new char[0] : new String(password).toCharArray();
		factory = this;
	}

	public static PKCS8PrivateKeyFactory getFactory() {
		return factory;
	}

	/**
	 * @param encoded	the DER of an ENCRYPTED PRIVATE KEY block.
	 * @throws IOException	also for a wrong password.
	 */
	public PrivateKey getPrivateKey(byte[] encoded) throws IOException {
		try {
			EncryptedPrivateKeyInfo info = new EncryptedPrivateKeyInfo(encoded);
			AlgorithmParameters params = info.getAlgParameters();
			// No SecretKeyFactory takes "PBES2"; its parameters name the full algorithm.
			String algorithm = info.getAlgName().equals("PBES2") ? params.toString() : info.getAlgName();
			Cipher cipher = Cipher.getInstance(algorithm);
			cipher.init(Cipher.DECRYPT_MODE,
				SecretKeyFactory.getInstance(algorithm).generateSecret(new PBEKeySpec(password)), params);
			PKCS8EncodedKeySpec spec = info.getKeySpec(cipher);
			return KeyFactory.getInstance(spec.getAlgorithm()).generatePrivate(spec);
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}
}
