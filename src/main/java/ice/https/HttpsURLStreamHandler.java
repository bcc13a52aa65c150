/*
 * Opens https URLs through ice.ssl.SSLSocket. The connection made by openConnection does its work
 * on the first connect: it opens the socket, sends a GET with a Host header, reads past the status
 * line and headers, and keeps the buffered stream for getInputStream. Later connect calls return
 * at once.
 */
package ice.https;

import ice.ssl.SSLSocket;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;

/**
 * https URLs over ice.ssl.SSLSocket: an HTTP/1.0 GET whose body is the connection's input.
 */
public class HttpsURLStreamHandler extends URLStreamHandler {

	protected int getDefaultPort() {
		return 443;
	}

	protected URLConnection openConnection(URL url) {
		return new URLConnection(url) {
			private InputStream in;

			public void connect() throws IOException {
				if (connected) return;
				// A URL with no port gives -1, so the 443 from getDefaultPort is used.
				SSLSocket socket = new SSLSocket(url.getHost(), url.getPort() < 0 ? url.getDefaultPort() : url.getPort());
				// getFile keeps any query string, and an empty path becomes "/".
				String file = url.getFile().isEmpty() ? "/" : url.getFile();
				OutputStream out = socket.getOutputStream();
				out.write(("GET " + file + " HTTP/1.0\r\nHost: " + url.getHost() + "\r\n\r\n")
					.getBytes(StandardCharsets.ISO_8859_1));
				out.flush();
				in = new BufferedInputStream(socket.getInputStream());
				// Skip the status line and headers, up to the first empty line.
				for (int c, newlines = 0; newlines < 2 && (c = in.read()) >= 0; ) {
					if (c == '\n') newlines++;
					else if (c != '\r') newlines = 0;
				}
				connected = true;
			}

			public InputStream getInputStream() throws IOException {
				connect();
				return in;
			}
		};
	}
}
