package npc.sdk.crasher.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Text helpers of the crash reporter.
 */
public class StringUtil {

	/** The full stack trace, causes included, as printed by printStackTrace. */
	public static String descStackTrace(Throwable e) {
		StringWriter writer = new StringWriter();
		e.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}
}
