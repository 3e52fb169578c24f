// Stand-in for sun.misc.MessageUtils, a JDK 8 class that JDK 9 and later lack: only out(String).
package sun.misc;

public class MessageUtils {
	public static void out(String s) {
		System.out.println(s);
	}
}
