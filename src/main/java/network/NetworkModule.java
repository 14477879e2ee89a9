package network;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

/**
 * Once-per-process network setup: the buffer that script packets are encoded in before they are
 * queued on a connection.
 */
public final class NetworkModule {
	public static ByteArrayOutputStream packetBuffer;
	public static DataOutputStream packetStream;

	public static void initialize() {
		packetBuffer = new ByteArrayOutputStream(32 * 1024);
		packetStream = new DataOutputStream(packetBuffer);
	}
}
