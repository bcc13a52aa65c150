/*
 * Wraps a JDK X.509 certificate, built either from a JDK object or from DER bytes, and gives its
 * issuer and subject as RFC 2253 names. Equality and hashing go to the JDK certificate, whose
 * equals compares encodings, so duplicate checks in the certificate lists work on parsed copies.
 */
package ice.cert;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

/**
 * An X.509 certificate; two are equal when their encodings are.
 */
public class X509Certificate {

	private final java.security.cert.X509Certificate certificate;

	public X509Certificate(java.security.cert.X509Certificate certificate) {
		this.certificate = certificate;
	}

	/**
	 * @param encoded	the DER encoding.
	 */
	public X509Certificate(byte[] encoded) throws IOException {
		try {
			// A malformed encoding surfaces as an IOException that carries the
			// CertificateException as its cause.
			certificate = (java.security.cert.X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(encoded));
		} catch (CertificateException e) {
			throw new IOException(e);
		}
	}

	public java.security.cert.X509Certificate getCertificate() {
		return certificate;
	}

	public X500Name getIssuerDN() {
		return new X500Name(certificate.getIssuerX500Principal().getName());
	}

	public X500Name getSubjectDN() {
		return new X500Name(certificate.getSubjectX500Principal().getName());
	}

	public boolean equals(Object o) {
		// A wrapper is equal only to another wrapper, never to a bare JDK certificate.
		return o instanceof X509Certificate && certificate.equals(((X509Certificate) o).certificate);
	}

	public int hashCode() {
		return certificate.hashCode();
	}
}
