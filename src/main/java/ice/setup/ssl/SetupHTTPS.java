package ice.setup.ssl;

import ice.debug.Debug;
import ice.setup.ssl.certificates.CertificateHandler;
import ice.ssl.CertificateManager;
import ice.ssl.SSLSocket;
import ice.ssl.ServerCertificateList;
import ice.util.io.DataStorage;
import ice.util.net.URLStreamHandlerFactory;

import java.io.IOException;
import java.io.InputStream;

public class SetupHTTPS {

	/**
	 * Classpath resource holding the PEM root certificates; if it is missing, HTTPS still starts
	 * with whatever CA list the new manager holds.
	 */
	private static final String TRUSTED_CA_FILE_NAME = "/ice/ssl/cacerts.crt";

	/**
	 * Must be called before https protocol is used.
	 *
	 * @param	dataStorage		used for storage of trusted sites and personal certificates.
	 */
	public static void init(DataStorage dataStorage) {

		/*
		 * Register dataStorage.
		 */
		SSLSocket.setDataStorage(dataStorage);

		/*
		 * Always use SecureRandom, since good random generation is
		 * needed for the key material.
		 */
		SSLSocket.setUseSecureRandom(true);


		/*
		 * Add https handler to URL.
		 */
		URLStreamHandlerFactory.addStreamHandler("https",
			"ice.https.HttpsURLStreamHandler");


		/*
		 * Set the CertificateManager
		 */
		CertificateManager cm = new CertificateManager();
		// Must be installed before the CertificateHandler below is built, since its constructor
		// reads the trusted sites into the current manager.
		CertificateManager.setCertificateManager(cm);

		/*
		 * Create the trusted CA list from a PEM stream obtained from a resource.
		 */
		InputStream in = SetupHTTPS.class.getResourceAsStream(TRUSTED_CA_FILE_NAME);
		// A missing resource is only traced, not fatal.
		if (in == null) {
			if (Debug.trace) Debug.trace("WARNING: could not locate "+TRUSTED_CA_FILE_NAME+" resource with root certificates");
		}
		else {
			ServerCertificateList list = null;
			try{
				// The inner finally closes the stream even when parsing throws; the outer catch
				// covers both parse and close failures.
				try{
					cm.getCAList();
					list = ServerCertificateList.restoreListFromPEM(in);
				}finally{
					in.close();
				}
			}catch(IOException e){
				if (Debug.ex) Debug.ex(e);
				if (Debug.trace) Debug.trace("Could not load root certificates:"+e);
			}
			// The CA list is replaced only after a full successful parse, so a failed load leaves
			// the manager's own list in place.
			if ( list!=null ) cm.setCAList(list);
		}

		/*
		 * Register certificate callback.
		 */
		SSLSocket.setCertificateCallback(new CertificateHandler(dataStorage));

	}

}
