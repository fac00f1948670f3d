/*
 * Static info and warning methods that discard the message passed in.
 */
package upem.net.udp.selector;

public class MyLogger {
	public static void info(String s) {
	}
	
	public static void warning(String s) {
	}

}
