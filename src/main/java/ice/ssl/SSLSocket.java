/*
 * Makes a client TLS connection. Its static data storage, randomness switch and certificate
 * callback are set before any socket is built. Each constructor makes a fresh SSLContext whose
 * Peer is both trust and key manager, then starts the handshake at once. During the handshake the
 * Peer asks CertificateManager.getErrorInfo about the server chain and the callback about any
 * errors. Once per connection it picks a client chain, from the sign list first and from the
 * callback otherwise.
 */
package ice.ssl;

import ice.cert.X500Name;
import ice.cert.X509Certificate;
import ice.util.io.DataStorage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.util.Arrays;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

/**
 * A TLS connection whose server chain is checked by the CertificateManager in use, with the
 * certificate callback deciding on errors and choosing a client certificate.
 */
public class SSLSocket {

	private static DataStorage dataStorage;
	/**
	 * When false, null is passed to SSLContext.init, so JSSE uses its default source of
	 * randomness.
	 */
	private static boolean useSecureRandom = false;
	/**
	 * When no callback is set, any server chain with errors is rejected, and only the sign list
	 * can supply a client certificate.
	 */
	private static CertificateCallback certificateCallback;

	private final String host;
	private final javax.net.ssl.SSLSocket socket;

	public static void setDataStorage(DataStorage storage) {
		dataStorage = storage;
	}

	public static void setUseSecureRandom(boolean use) {
		useSecureRandom = use;
	}

	public static void setCertificateCallback(CertificateCallback callback) {
		certificateCallback = callback;
	}

	/**
	 * Connects and makes the handshake; a rejected certificate is an IOException.
	 */
	public SSLSocket(String host, int port) throws IOException {
		this.host = host;
		try {
			// A context of its own: no session is reused, so every connection is checked.
			SSLContext context = SSLContext.getInstance("TLS");
			Peer peer = new Peer();
			// The one Peer serves as both managers, so the chain and key chosen for this
			// connection stay in its fields.
			context.init(new KeyManager[] {peer}, new TrustManager[] {peer}, useSecureRandom ? new SecureRandom() : null);
			socket = (javax.net.ssl.SSLSocket) context.getSocketFactory().createSocket(host, port);
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
		// A rejected chain therefore fails the constructor with an SSLHandshakeException, which is
		// an IOException, instead of failing the first read.
		socket.startHandshake();
	}

	public String getHost() {
		return host;
	}

	public InputStream getInputStream() throws IOException {
		return socket.getInputStream();
	}

	public OutputStream getOutputStream() throws IOException {
		return socket.getOutputStream();
	}

	/**
	 * Trust and key manager of one connection.
	 */
	private class Peer implements X509TrustManager, X509KeyManager {

		private boolean chosen = false;
		private X509Certificate[] chain;
		private PrivateKey key;

		public void checkServerTrusted(java.security.cert.X509Certificate[] certificates, String authType) throws CertificateException {
			X509Certificate[] chain = new X509Certificate[certificates.length];
			for (int i = 0; i < chain.length; i++) chain[i] = new X509Certificate(certificates[i]);
			// A CertificateManager must already be installed; SSLSocket.this supplies the host
			// that the certificate's names are checked against.
			if (CertificateManager.getCertificateManager().getErrorInfo(chain, SSLSocket.this).length > 0
				&& (certificateCallback == null || !certificateCallback.acceptCertificate(chain, SSLSocket.this))) {
				throw new CertificateException("The server certificate was rejected");
			}
		}

		public void checkClientTrusted(java.security.cert.X509Certificate[] certificates, String authType) throws CertificateException {
			throw new CertificateException("Client side only");
		}

		/**
		 * An empty list, since this peer only ever acts as a client.
		 */
		public java.security.cert.X509Certificate[] getAcceptedIssuers() {
			return new java.security.cert.X509Certificate[0];
		}

		public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket s) {
			// JSSE may ask once for each key type; the choice is made once a connection.
			if (!chosen) {
				chosen = true;
				// A request with no issuers becomes an empty array, which matchIssuers treats as
				// matching every chain.
				choose(issuers == null ? new Principal[0] : issuers);
			}
			// The alias is given only if the key's algorithm was asked for: with an EC key,
			// keyTypes ["EC","RSA"] gives "client", while ["RSA"] gives null and no certificate is
			// sent.
			return key != null && Arrays.asList(keyTypes).contains(key.getAlgorithm()) ? "client" : null;
		}

		/**
		 * The sign list first, with no question; else the callback.
		 */
		private void choose(Principal[] issuers) {
			X500Name[] names = new X500Name[issuers.length];
			for (int i = 0; i < names.length; i++) names[i] = new X500Name(issuers[i].getName());
			ClientCertificateList signList = CertificateManager.getCertificateManager().getSignList();
			X509Certificate[] signed = signList.matchIssuers(names);
			if (signed.length > 0) {
				// The first matching leaf in the sign list wins, and its chain and key come from
				// the same entry.
				chain = signList.getCertificateChain(signed[0]);
				key = signList.getPrivateKey(signed[0]);
			} else if (certificateCallback != null) {
				chain = certificateCallback.selectName(names);
				// The key is asked for only when a chain was chosen, and always for its leaf.
				if (chain != null) key = certificateCallback.supplyPrivateKey(chain[0]);
			}
		}

		public java.security.cert.X509Certificate[] getCertificateChain(String alias) {
			// The alias is ignored, because only "client" is ever handed out.
			java.security.cert.X509Certificate[] certificates = new java.security.cert.X509Certificate[chain.length];
			for (int i = 0; i < chain.length; i++) certificates[i] = chain[i].getCertificate();
			return certificates;
		}

		public PrivateKey getPrivateKey(String alias) {
			return key;
		}

		/**
		 * Server aliases are not offered, and client aliases are not listed because
		 * chooseClientAlias picks the client alias directly.
		 */
		public String[] getClientAliases(String keyType, Principal[] issuers) {
			return null;
		}

		public String[] getServerAliases(String keyType, Principal[] issuers) {
			return null;
		}

		public String chooseServerAlias(String keyType, Principal[] issuers, Socket s) {
			return null;
		}
	}
}
