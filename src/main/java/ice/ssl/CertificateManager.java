package ice.ssl;

import ice.cert.X500Name;
import ice.cert.X509Certificate;

import java.security.GeneralSecurityException;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The CA list, trusted sites and client certificates that SSLSocket checks and sends.
 */
public class CertificateManager {

	private static final Pattern COMMON_NAME = Pattern.compile("(?:^|,)CN=([^,]*)");

	private static CertificateManager certificateManager;

	private ServerCertificateList caList = new ServerCertificateList();
	private ServerCertificateList trustedSites = new ServerCertificateList();
	private ClientCertificateList clientCertificates = new ClientCertificateList();
	private final ClientCertificateList signList = new ClientCertificateList();

	public static void setCertificateManager(CertificateManager manager) {
		certificateManager = manager;
	}

	/**
	 * @return the manager in use.
	 */
	public static CertificateManager getCertificateManager() {
		return certificateManager;
	}

	public ServerCertificateList getCAList() {
		return caList;
	}

	public void setCAList(ServerCertificateList list) {
		caList = list;
	}

	public ServerCertificateList getTrustedSites() {
		return trustedSites;
	}

	public void setTrustedSites(ServerCertificateList list) {
		trustedSites = list;
	}

	public ClientCertificateList getClientCertificates() {
		return clientCertificates;
	}

	public void setClientCertificates(ClientCertificateList list) {
		clientCertificates = list;
	}

	/**
	 * Chains that are sent with no question.
	 */
	public ClientCertificateList getSignList() {
		return signList;
	}

	public X509Certificate[] matchIssuers(X500Name[] issuers) {
		return clientCertificates.matchIssuers(issuers);
	}

	/**
	 * @return the errors of a server's chain, leaf first; none when the leaf is a trusted site.
	 */
	public CertificateErrorInfo[] getErrorInfo(X509Certificate[] chain, SSLSocket socket) {
		if (trustedSites.contains(chain[0])) return new CertificateErrorInfo[0];
		List<CertificateErrorInfo> errors = new ArrayList<>();
		java.security.cert.X509Certificate leaf = chain[0].getCertificate();
		Date date = new Date();
		try {
			leaf.checkValidity();
		} catch (CertificateException e) {
			errors.add(new CertificateErrorInfo("The certificate is outside its validity dates"));
			// The path to a CA is checked at a time when the leaf was valid.
			date = leaf.getNotBefore();
		}
		try {
			List<java.security.cert.X509Certificate> path = new ArrayList<>();
			for (X509Certificate certificate : chain) path.add(certificate.getCertificate());
			Set<TrustAnchor> anchors = new HashSet<>();
			for (X509Certificate ca : caList.getCertificates()) anchors.add(new TrustAnchor(ca.getCertificate(), null));
			// An empty CA list is an exception here too: it trusts nothing.
			PKIXParameters params = new PKIXParameters(anchors);
			params.setRevocationEnabled(false);
			params.setDate(date);
			CertPathValidator.getInstance("PKIX").validate(CertificateFactory.getInstance("X.509").generateCertPath(path), params);
		} catch (GeneralSecurityException e) {
			errors.add(new CertificateErrorInfo("The certificate is not signed by a trusted CA"));
		}
		if (!isIssuedFor(leaf, socket.getHost())) {
			errors.add(new CertificateErrorInfo("The certificate is not issued for the host " + socket.getHost()));
		}
		return errors.toArray(new CertificateErrorInfo[0]);
	}

	/**
	 * Matches the host against the subject alternative names (DNS and IP), else the CN; a
	 * name "*.example.com" covers one label.
	 */
	private static boolean isIssuedFor(java.security.cert.X509Certificate leaf, String host) {
		List<String> names = new ArrayList<>();
		try {
			if (leaf.getSubjectAlternativeNames() != null) {
				for (List<?> name : leaf.getSubjectAlternativeNames()) {
					if (name.get(0).equals(2) || name.get(0).equals(7)) names.add((String) name.get(1));
				}
			}
		} catch (CertificateException e) {
			return false;
		}
		Matcher cn = COMMON_NAME.matcher(leaf.getSubjectX500Principal().getName());
		if (names.isEmpty() && cn.find()) names.add(cn.group(1));
		String wildcard = host.replaceFirst("^[^.]*", "*");
		for (String name : names) {
			if (name.equalsIgnoreCase(host) || name.equalsIgnoreCase(wildcard)) return true;
		}
		return false;
	}
}
