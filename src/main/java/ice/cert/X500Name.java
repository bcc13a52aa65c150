package ice.cert;

/**
 * A distinguished name, in the RFC 2253 form of javax.security.auth.x500.X500Principal.
 */
public class X500Name {

	private final String name;

	public X500Name(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
