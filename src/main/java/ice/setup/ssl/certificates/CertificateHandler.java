package ice.setup.ssl.certificates;

import ice.cert.PKCS8PrivateKeyFactory;
import ice.cert.X500Name;
import ice.cert.X509Certificate;
import ice.debug.Debug;
import ice.ssl.CertificateCallback;
import ice.ssl.CertificateErrorInfo;
import ice.ssl.CertificateManager;
import ice.ssl.ClientCertificateList;
import ice.ssl.SSLSocket;
import ice.ssl.ServerCertificateList;
import ice.util.io.DataStorage;

import java.awt.Frame;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.PrivateKey;

/**
 * Resolves certificate problems by asking the user through modal AWT dialogs; the synchronized
 * callbacks show only one prompt per handler at a time.
 */
public class CertificateHandler implements CertificateCallback {

	/**
	 * When a certificate error is detected the user will be asked if a certificate
	 * should be accepted or rejected. CERT_REJECT is received when the
	 * user chooses to reject the certificate.
	 */
	static final int CERT_REJECT = 0;

	/**
	 * When a certificate error is detected the user will be asked if a certificate
	 * should be accepted or rejected. CERT_SESSIONACCEPT is received when the
	 * user chooses to accept the certificate for the current session only.
	 */
	static final int CERT_SESSIONACCEPT = 1;

	/**
	 * When a certificate error is detected the user will be asked if a certificate
	 * should be accepted or rejected. CERT_ALWAYSACCEPT is received when the
	 * user chooses to always accept the certificate even for
	 * future sessions.
	 */
	static final int CERT_ALWAYSACCEPT = 2;

	DataStorage storage;
	/**
	 * Set after the first load attempt, even a failed or cancelled one, so the password is asked
	 * once per handler.
	 */
	boolean clientCertsLoaded = false;
	/** Whether the last read of the stored trusted sites succeeded. */
	boolean trustedSitesLoaded = false;

	private static final String TRUSTEDSITES_FILE_NAME = "ssl/trustedsites.crt";
	private static final String CLIENT_CERTIFICATE_FILE_NAME = "ssl/clientcerts.crt";

	public CertificateHandler(DataStorage storage){
		this.storage = storage;
		// getTrustedSites never returns null, so the manager always gets a list, empty if nothing
		// is stored.
		CertificateManager.getCertificateManager().setTrustedSites(getTrustedSites());
	}

	/**
	 * Callback when certificate errors are detected. These errors are detected in
	 * the chain of certificates supplied by the server.
	 *
	 * @param certificates The certificate chain received from server
	 * @param socket The socket in use.
	 *
	 * @return true if the certificate chain should be accepted despite errors.
	 */
	public synchronized boolean acceptCertificate(X509Certificate[] certificates, SSLSocket socket){

		/*
		 * Create a nice message string for the user.
		 */
		String cert = "The certificate from server have the following errors\n\n";

		CertificateErrorInfo [] errors = CertificateManager.getCertificateManager().
			getErrorInfo(certificates, socket);
		// Messages are appended with no separator between them.
		for (int i = 0; i < errors.length;i++) {
			cert = cert+errors[i].getMessage();
		}

		// Assumes a non-empty chain; only the first entry is shown and later trusted.
		cert = cert+"\n\nIssuer\n"+certificates[0].getIssuerDN().getName();
		cert = cert+"\n\nSubject\n"+certificates[0].getSubjectDN().getName();

		/*
		 * Ask the user what she wants to do with the certificate.
		 */
		Frame owner = new Frame();
		CertificateDialog dlg = new CertificateDialog(owner);
		int choice = dlg.askCert(cert);
		owner.dispose();

		/*
		 * Accept or reject the certificate.
		 */
		switch (choice) {
		// Any value other than the three choices also falls through to reject.
		case CERT_REJECT:
			/*
			 * User chose to reject.
			 */
			return false;
		case CERT_SESSIONACCEPT:
			/*
			 * User chose to accept the certificate chain for this session
			 */
			CertificateManager.getCertificateManager().getTrustedSites().addCertificate(certificates[0]);
			return true;

		case CERT_ALWAYSACCEPT:
			/*
			 * User chose to accept the certificate chain and add it to the trusted
			 * lists.
			 */
			CertificateManager.getCertificateManager().getTrustedSites().addCertificate(certificates[0]);

			// add the certificate to the stored list

			// Re-read from storage rather than taken from the manager, so session-only acceptances
			// are not written out with it.
			ServerCertificateList trustedSites = getTrustedSites();

			trustedSites.addCertificate(certificates[0]);
			// An unreadable stored list is not overwritten, and a failed save is only logged; the
			// certificate stays trusted in memory for this session.
			if (trustedSitesLoaded) saveTrustedSites(trustedSites);

			return true;
		}
		return false;

	}


	/**
	 * Callback to select a client certificate to send to server. The user is
	 * asked to choose among the certificates matching the specified issuers.
	 *
	 * @return The certificate chain to use.
	 */
	public synchronized X509Certificate[] selectName(X500Name[] issuers){
		CertificateManager certManager = CertificateManager.getCertificateManager();

		// Client certificates and their keys are loaded lazily, on the first client-certificate
		// request.
		if (!clientCertsLoaded) {
			loadClientCerts();
			clientCertsLoaded = true;
		}

	    /*
		 * Get the client certificates matching the issuers. The returned array
		 * may contain the same certificate several times if we have multiple
		 * private keys for the certificate.
		 */
		X509Certificate[] certificates = certManager.matchIssuers(issuers);

		/*
		 * Ask the user which certificate to use.
		 */
		Frame owner = new Frame();
		ClientcertSelector selectionDialog = new ClientcertSelector(owner);
		// An empty match list still shows the dialog and yields null.
		X509Certificate certificate = selectionDialog.selectCert(certificates);
		owner.dispose();
		if( certificate != null )
		{
			// "Always sign" registers the whole chain and its key in the sign list.
			if ( selectionDialog.useForever() )
			{
				PrivateKey keyToUse = supplyPrivateKey(certificate);
				if(Debug.trace) Debug.trace("Certificate is :"+certificate);
				// Provide the entire certificate chain to the sign list.
				X509Certificate [] certChain = certManager.getClientCertificates().getCertificateChain(certificate);
				certManager.getSignList().addCertificate(certChain, keyToUse);
			}
			// The chain is returned whichever sign button was chosen.
			return certManager.getClientCertificates().getCertificateChain(certificate);
		}
		else return null;
	}


	/**
	 * Retrive a private key to be used to sign the certificate sent to the server
	 *
	 * @return private key to use.
	 */
	public synchronized PrivateKey supplyPrivateKey(X509Certificate certificate) {

		CertificateManager certManager = CertificateManager.getCertificateManager();
		ClientCertificateList clientCertificates = certManager.getClientCertificates();

		return clientCertificates.getPrivateKey(certificate);

	}

	private void loadClientCerts()
	{
		byte [] password;

		PasswordDialog passwordDialog;
		Frame owner = new Frame();
		passwordDialog = new PasswordDialog(owner);
		// The password is asked for even when no client certificate list is stored.
		password = passwordDialog.askForPassword();
		owner.dispose();

        new PKCS8PrivateKeyFactory(password);

		ClientCertificateList clientCertificates = null;
        try{
        	byte [] privateStuff = storage.get(CLIENT_CERTIFICATE_FILE_NAME);
        	// A missing entry or a read failure leaves the manager's client list unchanged.
        	if ( privateStuff != null ) clientCertificates = ClientCertificateList.restoreListFromPEM( new ByteArrayInputStream(privateStuff), null);
        }catch(IOException e){
			if (Debug.ex) Debug.ex(e);
        	if (Debug.trace){
				Debug.trace("Warning: failed to load the client certificate list");
			}
        }

       	if ( clientCertificates!=null ) CertificateManager.getCertificateManager().setClientCertificates(clientCertificates);
	}

	private void saveTrustedSites(ServerCertificateList trustedSites) {

		ByteArrayOutputStream out;

		out = new ByteArrayOutputStream();
		try{
			trustedSites.saveAsPEM(out);
			storage.set(TRUSTEDSITES_FILE_NAME, out.toByteArray());
		}catch(IOException e){
			if (Debug.ex) Debug.ex(e);
			if (Debug.trace){
				Debug.trace("Warning: failed to save the trusted sites list");
			}
		}
	}

	private ServerCertificateList getTrustedSites(){

		ServerCertificateList list = null;
		trustedSitesLoaded = false;
        try{
            byte[] bytes = storage.get(TRUSTEDSITES_FILE_NAME);
            if (bytes!=null) list = ServerCertificateList.restoreListFromPEM(new ByteArrayInputStream(bytes));
            trustedSitesLoaded = true;
        }catch(IOException e){
			if (Debug.ex) Debug.ex(e);
        	if (Debug.trace){
				Debug.trace("Warning: failed to load the trusted sites list");
			}
        }
        // Missing or unreadable storage gives an empty list, never null.
        if (list==null) list = new ServerCertificateList();
		return list;

	}
}
