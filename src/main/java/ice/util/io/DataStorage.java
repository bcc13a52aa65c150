package ice.util.io;

import java.io.IOException;

/**
 * Named byte storage of the calling program, such as ssl/trustedsites.crt.
 */
public interface DataStorage {

	/**
	 * @return the bytes stored under name, or null when nothing is.
	 */
	byte[] get(String name) throws IOException;

	void set(String name, byte[] data) throws IOException;
}
