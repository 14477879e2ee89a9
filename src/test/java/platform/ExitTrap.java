package platform;

import java.security.Permission;

/**
 * Test helper: while installed, System.exit throws ExitTrap.Exit instead of ending the JVM.
 */
public class ExitTrap extends SecurityManager {

	public static class Exit extends SecurityException {
		public final int status;

		Exit(int status) {
			super("System.exit(" + status + ")");
			this.status = status;
		}
	}

	/** The status of the last exit tried, on any thread. */
	public static volatile int lastStatus = -1;

	public static void install() {
		lastStatus = -1;
		System.setSecurityManager(new ExitTrap());
	}

	public static void uninstall() {
		System.setSecurityManager(null);
	}

	@Override
	public void checkPermission(Permission perm) {
	}

	@Override
	public void checkExit(int status) {
		lastStatus = status;
		throw new Exit(status);
	}
}
