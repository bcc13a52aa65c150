package ice.debug;

/**
 * Debug output on System.err; both switches are off unless the program sets them.
 */
public class Debug {

	public static boolean trace = false;
	public static boolean ex = false;

	public static void trace(String message) {
		System.err.println(message);
	}

	public static void ex(Throwable e) {
		e.printStackTrace();
	}
}
