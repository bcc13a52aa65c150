package ice.ssl;

import ice.cert.X500Name;
import ice.cert.X509Certificate;

import java.security.PrivateKey;

/**
 * Asked by SSLSocket about a server certificate with errors and for a client certificate.
 */
public interface CertificateCallback {

	/**
	 * @return true if the chain should be accepted despite its errors.
	 */
	boolean acceptCertificate(X509Certificate[] certificates, SSLSocket socket);

	/**
	 * @return the client certificate chain to send, leaf first, or null for none.
	 */
	X509Certificate[] selectName(X500Name[] issuers);

	PrivateKey supplyPrivateKey(X509Certificate certificate);
}
