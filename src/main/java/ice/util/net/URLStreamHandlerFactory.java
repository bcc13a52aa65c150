package ice.util.net;

import ice.debug.Debug;

import java.net.URL;
import java.net.URLStreamHandler;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Makes java.net.URL use the handler class recorded for a protocol; other protocols keep the
 * JDK's own handlers.
 */
public class URLStreamHandlerFactory implements java.net.URLStreamHandlerFactory {

	private static final Map<String, String> handlers = new ConcurrentHashMap<>();
	private static boolean installed = false;

	public static synchronized void addStreamHandler(String protocol, String className) {
		handlers.put(protocol, className);
		// java.net.URL takes a factory once per VM.
		if (!installed) {
			URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory());
			installed = true;
		}
	}

	public URLStreamHandler createURLStreamHandler(String protocol) {
		String className = handlers.get(protocol);
		if (className == null) return null;
		try {
			return (URLStreamHandler) Class.forName(className).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			if (Debug.ex) Debug.ex(e);
			return null;
		}
	}
}
