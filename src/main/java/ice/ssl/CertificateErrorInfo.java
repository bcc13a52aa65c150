package ice.ssl;

/**
 * One error found in a server's certificate chain.
 */
public class CertificateErrorInfo {

	private final String message;

	public CertificateErrorInfo(String message) {
		this.message = message;
	}

	/**
	 * @return one line, ending in a line break.
	 */
	public String getMessage() {
		return message + "\n";
	}
}
