package ice.ssl;

import ice.cert.PKCS8PrivateKeyFactory;
import ice.cert.X500Name;
import ice.cert.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Client certificate chains, leaf first, each with its private key.
 */
public class ClientCertificateList {

	private final List<List<X509Certificate>> chains = new ArrayList<>();
	private final List<PrivateKey> keys = new ArrayList<>();

	/**
	 * Reads a PEM text in which each ENCRYPTED PRIVATE KEY block is followed by its chain.
	 *
	 * @param factory	decrypts the keys; null for the factory in use.
	 */
	public static ClientCertificateList restoreListFromPEM(InputStream in, PKCS8PrivateKeyFactory factory) throws IOException {
		if (factory == null) factory = PKCS8PrivateKeyFactory.getFactory();
		ClientCertificateList list = new ClientCertificateList();
		for (Map.Entry<String, byte[]> block : ServerCertificateList.readPEM(in)) {
			if (block.getKey().equals("ENCRYPTED PRIVATE KEY")) {
				list.addCertificate(new X509Certificate[0], factory.getPrivateKey(block.getValue()));
			} else if (block.getKey().equals("CERTIFICATE") && !list.chains.isEmpty()) {
				list.chains.get(list.chains.size() - 1).add(new X509Certificate(block.getValue()));
			}
		}
		return list;
	}

	public void addCertificate(X509Certificate[] chain, PrivateKey key) {
		chains.add(new ArrayList<>(Arrays.asList(chain)));
		keys.add(key);
	}

	/**
	 * @return the chain whose leaf is certificate, or null.
	 */
	public X509Certificate[] getCertificateChain(X509Certificate certificate) {
		int i = indexOf(certificate);
		return i < 0 ? null : chains.get(i).toArray(new X509Certificate[0]);
	}

	public PrivateKey getPrivateKey(X509Certificate certificate) {
		int i = indexOf(certificate);
		return i < 0 ? null : keys.get(i);
	}

	/**
	 * @return the leaves of the chains that have an issuer among issuers; all of them when
	 * issuers is empty.
	 */
	public X509Certificate[] matchIssuers(X500Name[] issuers) {
		List<X509Certificate> matches = new ArrayList<>();
		for (List<X509Certificate> chain : chains) {
			if (chain.isEmpty()) continue;
			boolean match = issuers.length == 0;
			for (X509Certificate certificate : chain) {
				for (X500Name issuer : issuers) match |= issuer.getName().equals(certificate.getIssuerDN().getName());
			}
			if (match) matches.add(chain.get(0));
		}
		return matches.toArray(new X509Certificate[0]);
	}

	private int indexOf(X509Certificate certificate) {
		for (int i = 0; i < chains.size(); i++) {
			if (!chains.get(i).isEmpty() && chains.get(i).get(0).equals(certificate)) return i;
		}
		return -1;
	}
}
