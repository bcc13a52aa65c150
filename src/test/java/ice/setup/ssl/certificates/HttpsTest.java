/*
 * Tests HTTPS end to end against a TLS server run in the test, driving the real dialogs from a
 * second thread. fetch reads a URL on its own thread while showing waits for a dialog, and press
 * answers it. Each test fills the stored map that stands in for the program's storage before
 * calling SetupHTTPS.init. It then checks the page text, the dialog text and what got stored.
 */
package ice.setup.ssl.certificates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import ice.setup.ssl.SetupHTTPS;
import ice.ssl.CertificateManager;
import ice.ssl.ServerCertificateList;
import ice.util.io.DataStorage;

import java.awt.Button;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * HTTPS set up by SetupHTTPS.init against a TLS server in the test, whose certificate is for
 * localhost and signed by a test CA; the test presses the dialogs' buttons.
 */
public class HttpsTest {

	/**
	 * showing polls without end, so this limit is what ends a test whose dialog never appears.
	 */
	@Rule
	public Timeout timeout = Timeout.seconds(30);

	/**
	 * JUnit makes a new instance for each test, so every test starts with empty storage.
	 */
	private final Map<String, byte[]> stored = new HashMap<>();
	private final DataStorage storage = new DataStorage() {
		public byte[] get(String name) {
			return stored.get(name);
		}
		public void set(String name, byte[] data) {
			stored.put(name, data);
		}
	};

	@Test
	public void trustedSiteOrCAIsReadWithoutDialog() throws Exception {
		// server.pem also holds the private key, but restoring the list reads only its CERTIFICATE
		// block.
		stored.put("ssl/trustedsites.crt", resource("server.pem"));
		SetupHTTPS.init(storage);
		CertificateManager manager = CertificateManager.getCertificateManager();
		String roots = new String(SetupHTTPS.class.getResourceAsStream("/ice/ssl/cacerts.crt").readAllBytes());
		// Counts the certificate blocks in the bundled CA file. Because addCertificate drops
		// duplicates, equality also requires that no root appears twice.
		assertEquals(roots.split("BEGIN CERTIFICATE").length - 1, manager.getCAList().getCertificates().length);
		String url = "https://localhost:" + serve("server.pem", false) + "/";
		assertEquals("hello", read(url));
		// With no trusted sites and only the test CA in the list, the second read passes on the CA
		// signature alone.
		manager.setTrustedSites(new ServerCertificateList());
		manager.setCAList(ServerCertificateList.restoreListFromPEM(new ByteArrayInputStream(resource("ca.crt"))));
		assertEquals("hello", read(url));
	}

	@Test
	public void acceptForSessionAsksOnce() throws Exception {
		SetupHTTPS.init(storage);
		String url = "https://localhost:" + serve("server.pem", false) + "/";
		Future<String> page = fetch(url);
		CertificateDialog dialog = showing(CertificateDialog.class);
		// Only the CA error is listed, since the certificate is for localhost and within its
		// dates.
		assertEquals("The certificate from server have the following errors\n\n"
			+ "The certificate is not signed by a trusted CA\n\n\nIssuer\nCN=Test CA\n\nSubject\nCN=localhost",
			dialog.textArea.getText());
		press(dialog, dialog.okButton);
		assertEquals("hello", page.get());
		// No dialog may appear here: the session acceptance holds without asking again. The empty
		// storage shows that nothing was saved.
		assertEquals("hello", read(url));
		assertTrue(stored.isEmpty());
	}

	@Test
	public void rejectFailsTheConnectionToAnotherHost() throws Exception {
		SetupHTTPS.init(storage);
		// The certificate is for localhost, so the IP address adds the host error after the CA
		// error.
		Future<String> page = fetch("https://127.0.0.1:" + serve("server.pem", false) + "/");
		CertificateDialog dialog = showing(CertificateDialog.class);
		assertTrue(dialog.textArea.getText().contains(
			"trusted CA\nThe certificate is not issued for the host 127.0.0.1\n\n"));
		press(dialog, dialog.rejectButton);
		// The rejected handshake reaches read as an IOException, which FutureTask wraps in an
		// ExecutionException.
		assertTrue(assertThrows(ExecutionException.class, page::get).getCause() instanceof IOException);
	}

	@Test
	public void expiredCertificateOfATrustedCAIsOnlyOutsideItsDates() throws Exception {
		SetupHTTPS.init(storage);
		CertificateManager.getCertificateManager().setCAList(
			ServerCertificateList.restoreListFromPEM(new ByteArrayInputStream(resource("ca.crt"))));
		// The path is checked at the certificate's start date, so only the date error should
		// appear.
		Future<String> page = fetch("https://localhost:" + serve("expired.pem", false) + "/");
		CertificateDialog dialog = showing(CertificateDialog.class);
		assertTrue(dialog.textArea.getText().contains("errors\n\nThe certificate is outside its validity dates\n\n\nIssuer"));
		press(dialog, dialog.rejectButton);
		assertThrows(ExecutionException.class, page::get);
	}

	@Test
	public void acceptForeverIsTrustedAfterANewInit() throws Exception {
		SetupHTTPS.init(storage);
		String url = "https://localhost:" + serve("server.pem", false) + "/";
		Future<String> page = fetch(url);
		CertificateDialog dialog = showing(CertificateDialog.class);
		press(dialog, dialog.foreverButton);
		assertEquals("hello", page.get());
		// Accept forever saves the certificate as PEM under ssl/trustedsites.crt, and the read
		// after a fresh init must pass without any dialog.
		assertTrue(new String(stored.get("ssl/trustedsites.crt")).startsWith("-----BEGIN CERTIFICATE-----\nMIIB"));
		SetupHTTPS.init(storage);
		assertEquals("hello", read(url));
	}

	@Test
	public void clientCertificateIsSignedThenAlwaysSigned() throws Exception {
		String url = clientCertServer();
		Future<String> page = fetch(url);
		// The password decrypts the keys in ssl/clientcerts.crt, and the selector then lists the
		// decrypted leaf by its subject.
		PasswordDialog password = showing(PasswordDialog.class);
		password.textField.setText("test");
		press(password, password.okButton);
		ClientcertSelector selector = showing(ClientcertSelector.class);
		assertEquals("CN=Test Client", selector.certlist.getItem(0));
		press(selector, selector.okButton);
		assertEquals("hello", page.get());
		// The password is not asked again; after "Always sign" nothing is asked.
		page = fetch(url);
		// The second fetch shows the selector again but no password dialog. After "Always sign"
		// the third read asks nothing.
		selector = showing(ClientcertSelector.class);
		press(selector, selector.foreverButton);
		assertEquals("hello", page.get());
		assertEquals("hello", read(url));
	}

	@Test
	public void wrongPasswordListsNoCertificate() throws Exception {
		Future<String> page = fetch(clientCertServer());
		PasswordDialog password = showing(PasswordDialog.class);
		password.textField.setText("wrong");
		press(password, password.okButton);
		ClientcertSelector selector = showing(ClientcertSelector.class);
		// With a wrong password no key is decrypted, so the list is empty. Pressing ok then sends
		// no certificate, and the server, which demands one, fails the handshake.
		assertEquals(0, selector.certlist.getItemCount());
		press(selector, selector.okButton);
		assertTrue(assertThrows(ExecutionException.class, page::get).getCause() instanceof IOException);
	}

	private String clientCertServer() throws Exception {
		// Trusting the server certificate keeps the certificate dialog out of the client
		// certificate tests.
		stored.put("ssl/trustedsites.crt", resource("server.pem"));
		stored.put("ssl/clientcerts.crt", resource("client.pem"));
		SetupHTTPS.init(storage);
		return "https://localhost:" + serve("server.pem", true) + "/";
	}

	/**
	 * Starts a TLS server on this machine that answers every request with "hello".
	 *
	 * @return its port.
	 */
	private static int serve(String keyAndCertificate, boolean needClientAuth) throws Exception {
		// Splitting on "-----" puts the key's base64 at index 2 and the certificate's at index 6,
		// so the file must hold the key block first and the certificate block second.
		String[] pem = new String(resource(keyAndCertificate)).split("-----");
		char[] password = "test".toCharArray();
		CertificateFactory x509 = CertificateFactory.getInstance("X.509");
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(null);
		store.setKeyEntry("server", KeyFactory.getInstance("EC").generatePrivate(
			new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(pem[2]))), password,
			new Certificate[] {x509.generateCertificate(new ByteArrayInputStream(Base64.getMimeDecoder().decode(pem[6])))});
		// The test CA is also a trusted entry, so the server can verify the client certificates it
		// signed.
		store.setCertificateEntry("ca", x509.generateCertificate(new ByteArrayInputStream(resource("ca.crt"))));
		KeyManagerFactory keys = KeyManagerFactory.getInstance("PKIX");
		keys.init(store, password);
		TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX");
		trust.init(store);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
		SSLServerSocket server = (SSLServerSocket) context.getServerSocketFactory()
			.createServerSocket(0, 5, InetAddress.getLoopbackAddress());
		server.setNeedClientAuth(needClientAuth);
		// Serves one connection at a time: it reads up to the blank line after the headers, then
		// answers. A failed connection only ends that one try.
		Thread thread = new Thread(() -> {
			while (true) {
				try (Socket socket = server.accept()) {
					BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
					while (!request.readLine().isEmpty());
					socket.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\n\r\nhello".getBytes());
				} catch (Exception e) {
					// a refused handshake
				}
			}
		});
		// As a daemon, the server loop never keeps the VM alive after the tests.
		thread.setDaemon(true);
		thread.start();
		return server.getLocalPort();
	}

	private static byte[] resource(String name) throws IOException {
		return HttpsTest.class.getResourceAsStream("/" + name).readAllBytes();
	}

	private static String read(String url) throws IOException {
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes());
		}
	}

	private static Future<String> fetch(String url) {
		// Reading on another thread leaves the test thread free to answer the dialogs that the
		// read opens.
		FutureTask<String> page = new FutureTask<>(() -> read(url));
		new Thread(page).start();
		return page;
	}

	private static <T extends Dialog> T showing(Class<T> type) throws InterruptedException {
		// Waits every 50 ms for a visible window of the given type. Only the timeout rule ends the
		// wait if none appears.
		while (true) {
			for (Window window : Window.getWindows()) {
				if (type.isInstance(window) && window.isShowing()) return type.cast(window);
			}
			Thread.sleep(50);
		}
	}

	private static void press(ActionListener dialog, Button button) {
		// Calls the dialog's listener directly, with the button as the event source, as a real
		// click would.
		dialog.actionPerformed(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, ""));
	}
}
