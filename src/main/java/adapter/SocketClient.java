/*
 * Runs a TCP client on its own thread, started by the constructor. The thread connects and then
 * loops every 10 ms (5 s while paused), queuing a heartbeat when idle, draining sendQueue and
 * moving complete packets into receiveQueue. Other threads call send and receive, and the two
 * queues are shared under their own locks. Each packet is two big-endian ints (packetLength,
 * bodyLength) followed by the body, and received arrays keep that 8-byte header. When nothing
 * arrives for receiveTimeout ms, send returns false and receive returns null.
 */
package adapter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Deque;
import java.util.LinkedList;

public final class SocketClient implements Runnable {
	public boolean running = true;
	/**
	 * Static, so it slows polling for every instance at once.
	 */
	public static boolean paused = false;
	// 0 = connecting, 1 = connected, -1 = closed
	public volatile int state = 0;
	public String host;
	public int port;
	public int receiveTimeout;
	public int connectTimeout;
	public Thread thread;
	public Socket socket;
	public DataOutputStream output;
	public DataInputStream input;
	/**
	 * Set when a header has been consumed but its body has not fully arrived, so the next pass
	 * waits for the body without rereading the header.
	 */
	public boolean headerRead;
	public int packetLength;
	public int bodyLength;
	public Deque<byte[]> sendQueue = new LinkedList<byte[]>();
	public Deque<byte[]> receiveQueue = new LinkedList<byte[]>();
	public long lastSendTime;
	public long lastReceiveTime;
	/**
	 * Eight zero bytes form a header with packetLength 0, and readPackets skips incoming packets
	 * whose packetLength is 0.
	 */
	public static final byte[] HEARTBEAT = new byte[8];
	public static final byte[] EMPTY = new byte[0];

	public SocketClient(String host, int port, int receiveTimeout, int connectTimeout) {
		this.host = host;
		this.port = port;
		this.receiveTimeout = receiveTimeout;
		this.connectTimeout = connectTimeout;
		lastSendTime = lastReceiveTime = System.currentTimeMillis();
		state = 0;
		// The thread is created with a 256 KiB stack.
		thread = new Thread(null, this, "AdaTCP", 1024 * 256);
		thread.start();
	}

	/**
	 * The interrupt cuts the sleep short, and join waits for the socket cleanup in run's finally
	 * block.
	 */
	public void stop() {
		running = false;
		thread.interrupt();
		try {
			thread.join();
		} catch (Exception e) {
		}
	}

	public int getState() {
		return state;
	}

	/**
	 * Reads only what available() reports, so a partial packet is left for a later pass. Example:
	 * with 8 bytes holding header (1, 20), the header is consumed, the 20-byte body is not yet
	 * there, and the method returns.
	 */
	public final void readPackets() {
		try {
			while (input.available() > 0) {
				lastReceiveTime = System.currentTimeMillis();
				if (!headerRead && input.available() >= 8) {
					packetLength = input.readInt();
					bodyLength = input.readInt();
					if (bodyLength < 0 || bodyLength > Integer.MAX_VALUE - 8) {
						throw new IOException(String.format("invalid packet body length:%d", bodyLength));
					}
					if (packetLength == 0)
						continue;
					headerRead = true;
				}
				if (headerRead && input.available() >= bodyLength) {
					// The header is written back into the array so consumers see the full 8 + body
					// bytes.
					byte[] bytes = new byte[bodyLength + 8];
					writeInt(bytes, 0, packetLength);
					writeInt(bytes, 4, bodyLength);
					int recv = input.read(bytes, 8, bodyLength);
					if (recv <= -1) {
						headerRead = false;
						System.out.println("warnning:reach eof");
						return;
					}
					// Keeps reading, with a 10 ms pause between attempts, until the body is
					// complete or the stream ends.
					while (recv < bodyLength) {
						int ret = input.read(bytes, 8 + recv, bodyLength - recv);
						if (ret <= -1) {
							System.out.println("warnning:reach eof again");
							break;
						}
						if (ret == 0) {
							System.out.println("warnning:read 0 byte");
						}
						recv += ret;
						if (recv == bodyLength) {
							break;
						}
						System.out.println(String.format("request more data:recv:%d size:%d", recv, bodyLength));
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
						}
					}
					if (recv < bodyLength) {
						headerRead = false;
						System.out.println(String.format("warnning:recesize:%d < size:%d", recv, bodyLength));
						return;
					}
					headerRead = false;
					synchronized (receiveQueue) {
						receiveQueue.addLast(bytes);
					}
				} else {
					return;
				}
			}
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	public byte[] receive() {
		byte[] bytes = null;
		// Returns null when timed out and EMPTY when nothing is queued.
		if (System.currentTimeMillis() - lastReceiveTime > receiveTimeout) {
			return null;
		}
		synchronized (receiveQueue) {
			if (receiveQueue.size() > 0) {
				bytes = receiveQueue.removeFirst();
			}
		}
		if (bytes != null) {
			return bytes;
		} else {
			return EMPTY;
		}
	}

	/**
	 * The lock is held only while dequeuing, so send is never blocked by socket I/O.
	 */
	public final void writePackets() {
		try {
			while (true) {
				byte[] data = null;
				synchronized (sendQueue) {
					if (sendQueue.size() > 0) {
						data = sendQueue.removeFirst();
					} else {
						return;
					}
				}
				output.write(data);
				output.flush();
			}
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	@Override
	public void run() {
		try {
			int timeout = connectTimeout;
			socket = new Socket();
			socket.setSendBufferSize(65536);
			socket.setReceiveBufferSize(131072);
			socket.setTcpNoDelay(true);
			// connectTimeout is used both as the connect limit and as the read timeout.
			socket.setSoTimeout(timeout);
			InetSocketAddress address = new InetSocketAddress(InetAddress.getByName(host), port);
			socket.connect(address, timeout);
			output = new DataOutputStream(socket.getOutputStream());
			input = new DataInputStream(socket.getInputStream());
			state = 1;
			while (running) {
				if (socket.isClosed() || !socket.isConnected()) {
					System.err.println("socket unavailable");
					running = false;
					break;
				}
				long currentTime = System.currentTimeMillis();
				// A heartbeat is queued when nothing has been sent for connectTimeout ms; send
				// also updates lastSendTime.
				if (currentTime - connectTimeout > lastSendTime) {
					lastSendTime = currentTime;
					synchronized (sendQueue) {
						sendQueue.addLast(HEARTBEAT);
					}
				}
				writePackets();
				readPackets();
				if (paused) {
					Thread.sleep(5000);
				} else {
					Thread.sleep(10);
				}
			}
		} catch (InterruptedException e) {
		} catch (Exception e) {
			e.printStackTrace(System.out);
			// Zeroed timestamps make later send and receive calls report a timeout at once.
			lastSendTime = 0;
			lastReceiveTime = 0;
		} finally {
			state = -1;
			try {
				if (socket != null) {
					socket.close();
				}
			} catch (Exception exception) {
			}
			socket = null;
			output = null;
			input = null;
		}
	}

	/**
	 * Queues bytes as given, so the caller must supply the full packet header.
	 */
	public boolean send(byte[] bytes) {
		if (System.currentTimeMillis() - lastReceiveTime > receiveTimeout) {
			return false;
		}
		lastSendTime = System.currentTimeMillis();
		synchronized (sendQueue) {
			sendQueue.addLast(bytes);
		}
		return true;
	}

	/**
	 * Big-endian, matching DataInputStream.readInt. Example: 258 becomes 00 00 01 02.
	 */
	public final void writeInt(byte[] bytes, int offset, int value) {
		bytes[offset + 0] = (byte) ((value >>> 24) & 0xff);
		bytes[offset + 1] = (byte) ((value >>> 16) & 0xff);
		bytes[offset + 2] = (byte) ((value >>> 8) & 0xff);
		bytes[offset + 3] = (byte) ((value >>> 0) & 0xff);
	}

	// Rethrows checked exceptions without declaring them.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
