package network;

import common.Record;
import common.ScriptObj;

import core.ObjVector;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * Script TCP connection over adapter.SocketClient's framing. A packet is [type][body length][body],
 * the body being one script value in Record's tagged form.
 */
public final class SocketClient {
	public adapter.SocketClient client;

	public SocketClient(String host, int port, int receiveTimeout, int connectTimeout) {
		client = new adapter.SocketClient(host, port, receiveTimeout, connectTimeout);
	}

	public void close() {
		client.stop();
	}

	// 0 connecting, 1 connected, -1 closed
	public int getStatus() {
		return client.getState();
	}

	public boolean send(int type, ScriptObj data) {
		try {
			NetworkModule.packetBuffer.reset();
			NetworkModule.packetStream.writeInt(type);
			NetworkModule.packetStream.writeInt(0);
			Record.writeValue(data, NetworkModule.packetStream);
		} catch (Exception e) {
			return false;
		}
		byte[] packet = NetworkModule.packetBuffer.toByteArray();
		client.writeInt(packet, 4, packet.length - 8);
		return client.send(packet);
	}

	/**
	 * Fills target with [type, value] of the next packet, "" when none is waiting, or null when
	 * nothing arrived within the receive timeout.
	 */
	public void receive(ScriptObj target) {
		byte[] packet = client.receive();
		if (packet == null) {
			target.clear();
		} else if (packet.length == 0) {
			target.setStr("");
		} else {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(packet));
			ScriptObj value = new ScriptObj();
			ObjVector result = new ObjVector();
			try {
				result.append(new ScriptObj(in.readInt()));
				in.readInt();
			} catch (Exception e) {
			}
			Record.readValue(value, in);
			result.append(value);
			target.setAry(result);
		}
	}
}
