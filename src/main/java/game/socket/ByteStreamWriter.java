package game.socket;

import common.Record;
import common.ScriptObj;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

/**
 * Encodes one script value in Record's tagged binary form; each write replaces the last.
 */
public class ByteStreamWriter extends ByteArrayOutputStream {
	private final DataOutputStream output = new DataOutputStream(this);

	public ByteStreamWriter(int capacity) {
		super(capacity);
	}

	public void write(ScriptObj value) {
		reset();
		Record.writeValue(value, output);
	}

	public void copyTo(byte[] target, int offset) {
		System.arraycopy(buf, 0, target, offset, count);
	}
}
