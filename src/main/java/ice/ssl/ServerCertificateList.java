/*
 * Keeps an ordered certificate list with no duplicates, read from PEM text and written back as
 * PEM. readPEM splits the text into typed DER blocks and is shared with ClientCertificateList.
 * restoreListFromPEM keeps only the CERTIFICATE blocks, and saveAsPEM writes each certificate in a
 * form that restoreListFromPEM reads back.
 */
package ice.ssl;

import ice.cert.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A list of certificates without duplicates, kept as PEM text.
 */
public class ServerCertificateList {

	/**
	 * The END line must repeat the BEGIN type through the backreference, and the body may contain
	 * no '-'. A block whose END type differs is not matched.
	 */
	private static final Pattern PEM_BLOCK = Pattern.compile("-----BEGIN ([A-Z0-9 ]+)-----([^-]*)-----END \\1-----");

	private final List<X509Certificate> certificates = new ArrayList<>();

	/**
	 * Reads every CERTIFICATE block; any other text is skipped.
	 */
	public static ServerCertificateList restoreListFromPEM(InputStream in) throws IOException {
		ServerCertificateList list = new ServerCertificateList();
		for (Map.Entry<String, byte[]> block : readPEM(in)) {
			if (block.getKey().equals("CERTIFICATE")) list.addCertificate(new X509Certificate(block.getValue()));
		}
		return list;
	}

	/**
	 * @return the type and DER of each PEM block, in their order.
	 */
	static List<Map.Entry<String, byte[]>> readPEM(InputStream in) throws IOException {
		List<Map.Entry<String, byte[]>> blocks = new ArrayList<>();
		// ISO-8859-1 maps each byte to one character, so no input can fail to decode here.
		Matcher m = PEM_BLOCK.matcher(new String(in.readAllBytes(), StandardCharsets.ISO_8859_1));
		try {
			while (m.find()) blocks.add(Map.entry(m.group(1), Base64.getMimeDecoder().decode(m.group(2))));
		} catch (IllegalArgumentException e) {
			throw new IOException("Bad PEM block", e);
		}
		return blocks;
	}

	public void addCertificate(X509Certificate certificate) {
		// Duplicates are found through X509Certificate.equals, and the first copy keeps its place.
		if (!contains(certificate)) certificates.add(certificate);
	}

	public boolean contains(X509Certificate certificate) {
		return certificates.contains(certificate);
	}

	public X509Certificate[] getCertificates() {
		return certificates.toArray(new X509Certificate[0]);
	}

	public void saveAsPEM(OutputStream out) throws IOException {
		// Writes base64 in lines of 64 characters separated by '\n', matching the usual PEM
		// layout.
		Base64.Encoder encoder = Base64.getMimeEncoder(64, new byte[] {'\n'});
		for (X509Certificate certificate : certificates) {
			try {
				out.write(("-----BEGIN CERTIFICATE-----\n"
					+ encoder.encodeToString(certificate.getCertificate().getEncoded())
					+ "\n-----END CERTIFICATE-----\n").getBytes(StandardCharsets.ISO_8859_1));
			} catch (java.security.cert.CertificateEncodingException e) {
				throw new IOException(e);
			}
		}
	}
}
