package upem.net.tcp.coopclient;

import java.io.Closeable;
import java.io.IOException;

/**
 * Logging and closing helpers shared by the beacon and the listener.
 */
public class Utils {

	/**
	 * Prints one log line tagged with the place it comes from.
	 */
	public static void debug(String loc, String message) {
		System.out.println("[" + loc + "] " + message);
	}

	/**
	 * Closes c if it is not null and ignores any IOException from close, so it can be used in
	 * cleanup paths.
	 */
	public static void silentlyClose(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
			}
		}
	}
}
