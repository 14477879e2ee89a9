package game.socket;

import common.Record;
import common.ScriptObj;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * Decodes one script value written by ByteStreamWriter from a copy of the given bytes.
 */
public class ByteStreamReader {
	private byte[] buffer;
	private DataInputStream input;

	public ByteStreamReader(int capacity) {
		buffer = new byte[capacity];
	}

	public void setData(byte[] data, int offset, int length) {
		if (length > buffer.length)
			buffer = new byte[length];
		System.arraycopy(data, offset, buffer, 0, length);
		input = new DataInputStream(new ByteArrayInputStream(buffer, 0, length));
	}

	public void read(ScriptObj value) {
		Record.readValue(value, input);
	}
}
