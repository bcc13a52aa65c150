import ice.setup.ssl.SetupHTTPS;
import ice.util.io.DataStorage;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The calling program's part: HTTPS set up over the files of a directory, then a page read
 * through java.net.URL. Run: java -cp target/classes example/HttpsGet.java URL DIR
 */
public class HttpsGet {

	public static void main(String[] args) throws IOException {
		Path dir = Path.of(args[1]);
		SetupHTTPS.init(new DataStorage() {
			public byte[] get(String name) throws IOException {
				Path file = dir.resolve(name);
				return Files.exists(file) ? Files.readAllBytes(file) : null;
			}
			public void set(String name, byte[] data) throws IOException {
				Path file = dir.resolve(name);
				Files.createDirectories(file.getParent());
				Files.write(file, data);
			}
		});
		try (InputStream in = new URL(args[0]).openStream()) {
			in.transferTo(System.out);
		}
	}
}
