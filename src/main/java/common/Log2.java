/*
 * Prints a message to standard output, prefixed with the runtime in milliseconds formatted as
 * hours, minutes and seconds.
 */
package common;

public final class Log2 {
	public static void log(String msg) {
		int time = Toolkit.getRunTime();
		int hours = (time / 3600000) % 24;
		int minutes = (time / 60000) % 60;
		int seconds = (time / 1000) % 60;
		System.out.println(String.format("[%02d:%02d:%02d] %s", hours, minutes, seconds, msg));
	}
}
