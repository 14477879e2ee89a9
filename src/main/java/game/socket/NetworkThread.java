/*
 * Runs one background thread that owns a TCP connection. Every outgoing message is framed as a
 * 4-byte big-endian length followed by its encrypted body, and incoming frames are reassembled the
 * same way before being decrypted. Callers only touch the two locked queues through send and
 * receive. Meanwhile run connects, then loops every 10 ms: it enqueues heartbeats, flushes the
 * send queue and drains the socket until stop clears running. state moves from 0 to 1 on connect
 * and to -1 when the loop ends.
 */
package game.socket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Deque;
import java.util.LinkedList;

final class NetworkThread implements Runnable {

    /**
     * Frames declaring a body longer than 5 MiB (5,242,880 bytes) are rejected.
     */
    private static final int MAX_PACKET_LENGTH = 5 * 1024 * 1024;
    /**
     * Queued by run every heartbeatInterval and encrypted like any other message.
     */
    public static final byte[] HEARTBEAT_PACKET = new String("{\"mi\":" + 100001 + "}").getBytes(); // {"mi":100001}
    /**
     * receive returns this same instance when connected with nothing queued, so callers can test
     * for it by reference.
     */
    public static final byte[] EMPTY_PACKET = new String("{}").getBytes();

    private Socket socket;
    private DataOutputStream output;

    private DataInputStream input;
    /**
     * readingBody and bodyLength keep an already-read header across readIncoming calls while its
     * body is still arriving.
     */
    private boolean readingBody;
    private int bodyLength;

    private String host;
    private int port;
    private long timeout;
    private long heartbeatInterval;
    private long lastSendTime;
    private volatile long lastReceiveTime;
    private Thread thread;

    private Deque<byte[]> sendQueue = new LinkedList<byte[]>();
    private Deque<byte[]> receiveQueue = new LinkedList<byte[]>();

    private boolean running = true;
    private volatile int state = 0; // 0 init | 1 connected | -1 disconnected //

    /**
     * Starts the thread at once with a 256 KiB stack; connecting happens inside run, so state is
     * still 0 when this returns.
     */
    public NetworkThread(String host, int port, int timeout, int heartbeatInterval) throws SecurityException, IOException {
        this.host = host;
        this.port = port;
        this.timeout = timeout;
        this.heartbeatInterval = heartbeatInterval;
        this.lastSendTime = this.lastReceiveTime = System.currentTimeMillis();
        this.state = 0;
        this.thread = new Thread(null, this, "AdaGameTCP", 256 * 1024L);
        this.thread.start();
    }

    /**
     * interrupt wakes a sleeping loop, and join waits until run has closed the socket.
     */
    public void stop() {
        this.running = false;
        this.thread.interrupt();
        try { this.thread.join(); } catch (Exception e) { /* just ignore */ }
    }

    /**
     * Returns false without queueing when nothing has arrived for longer than timeout. This also
     * holds after the loop fails, because lastReceiveTime is then 0.
     */
    public boolean send(byte[] data) {
        long currentTimeMillis = System.currentTimeMillis();
        if(currentTimeMillis - this.lastReceiveTime > this.timeout) {
            return false;
        }
        this.lastSendTime = System.currentTimeMillis();
        synchronized(this.sendQueue) {
            this.sendQueue.addLast(data);
        }
        return true;
    }

    /**
     * null means timed out or failed; otherwise returns the oldest decrypted message, or
     * EMPTY_PACKET if none is waiting.
     */
    public byte[] receive() {
        long currentTimeMillis = System.currentTimeMillis();
        if(currentTimeMillis - this.lastReceiveTime > this.timeout) {
            return null;
        }
        byte[] data = null;
        synchronized(this.receiveQueue) {
            if(receiveQueue.size() > 0)
                data = receiveQueue.removeFirst();
        }
        if(data != null) {
            return data;
        }
        return EMPTY_PACKET;
    }

    /**
     * Big-endian, matching readInt on the reading side: 300 becomes 0x00, 0x00, 0x01, 0x2C.
     */
    private void writeInt(byte[] data, int pos, int value) {
        data[pos + 0] = (byte)((value >>> 24) & 0xFF);
        data[pos + 1] = (byte)((value >>> 16) & 0xFF);
        data[pos + 2] = (byte)((value >>>  8) & 0xFF);
        data[pos + 3] = (byte)((value       ) & 0xFF);
    }

    /**
     * Pops one message at a time so the lock is not held during encryption or the socket write. A
     * message that fails to encrypt is dropped, and the loop moves on.
     */
    private void flushSendQueue() throws IOException {
        for(;;) {
            byte[] data = null;
            synchronized(this.sendQueue) {
                if(this.sendQueue.size() > 0) {
                    data = this.sendQueue.removeFirst();
                }
            }
            if(data == null) {
                break;
            }
            byte[] encryptedBytes = SocketClient.encrypt(data);
            if(encryptedBytes == null) {
                continue;
            }
            int dataLength = encryptedBytes.length;
            byte[] packet = new byte[dataLength + 4];
            writeInt(packet, 0, dataLength);
            System.arraycopy(encryptedBytes, 0, packet, 4, dataLength);
            this.output.write(packet);
            this.output.flush();
        }
    }

    /**
     * Formats the first size bytes as two-digit uppercase hex, e.g. {0x0A, 0xFF} with size 2 gives
     * [0x0A,0xFF].
     */
    public static String toHex(byte[] bytes, int size) {
        StringBuffer buffer = new StringBuffer(size);
        buffer.append('[');
        for (int i = 0; i < size; i++) {
            buffer.append("0x");
            String ss = Integer.toHexString(bytes[i] & 0xFF);
            if (ss.length() < 2) {
                buffer.append(0);
            }
            buffer.append(ss.toUpperCase());
            if (i < size - 1) {
                buffer.append(',');
            }
        }
        buffer.append(']');
        return buffer.toString();
    }

    /**
     * Loops while bytes are buffered. A 4-byte header sets bodyLength, then the body is read only
     * once that many bytes are available, so a partial frame waits in the stream for the next
     * pass. Any buffered byte refreshes lastReceiveTime.
     */
    private void readIncoming() throws IOException { // called by run //
        while (this.input.available() > 0) {
            this.lastReceiveTime = System.currentTimeMillis();
            if (!this.readingBody && this.input.available() >= 4) {
                this.bodyLength = this.input.readInt();
                // A zero, negative or oversized length throws, which ends run and closes the
                // connection.
                if (this.bodyLength <= 0 || this.bodyLength > MAX_PACKET_LENGTH) {
                    String message = String.format("warnning:invalid length:%d", this.bodyLength);
                    Error error = new Error(message);
                    System.out.println(error);
                    throw new RuntimeException(error);
                }
                this.readingBody = true;
            }

            if (!this.readingBody || this.input.available() < this.bodyLength) {
                break;
            }

            byte[] decryptedBytes = new byte[this.bodyLength];
            int recesize = this.input.read(decryptedBytes);

            if (recesize <= -1) {
                this.readingBody = false;
                System.out.println("warnning:reach eof");
                break;
            }

            // Tops up a short read, sleeping 10 ms between attempts until the full body arrives or
            // the stream ends.
            while (recesize < this.bodyLength) {
                int readSize = this.input.read(decryptedBytes, recesize, this.bodyLength - recesize);
                if (readSize <= -1) {
                    System.out.println("warnning:reach eof again");
                    break;
                }
                if (readSize == 0) {
                    System.out.println("warnning:read 0 byte");
                }
                recesize += readSize;
                if(recesize == this.bodyLength) {
                    break;
                }
                System.out.println(String.format("request more data:recv:%d size:%d", recesize, this.bodyLength));
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) { /* just ignore */ }
            }

            // An incomplete body is discarded and the header state is cleared before returning.
            if (recesize < this.bodyLength) {
                this.readingBody = false;
                System.out.println(String.format("warnning:recesize:%d < size:%d", recesize, this.bodyLength));
                return;
            }

            byte[] decodedBytes = SocketClient.decrypt(decryptedBytes);
            if (decodedBytes == null) {
                this.readingBody = false;
                System.out.println("warnning:cann't decode data");
                return;
            }

            synchronized (this.receiveQueue) {
                this.receiveQueue.addLast(decodedBytes);
            }

            this.readingBody = false;
        }
    }

    public int getState() {
        return this.state;
    }

    @Override
    public void run() {
        try {
            InetAddress addr = InetAddress.getByName(this.host);
            InetSocketAddress addr1 = new InetSocketAddress(addr, port);
            this.socket = new Socket();
            this.socket.setSendBufferSize(256*1024);
            this.socket.setReceiveBufferSize(256*1024);
            this.socket.setTcpNoDelay(true);
            this.socket.setSoTimeout((int)this.timeout);
            this.socket.connect(addr1, (int)this.timeout);
            this.output = new DataOutputStream(this.socket.getOutputStream());
            this.input = new DataInputStream(this.socket.getInputStream());
            this.state = 1; // connected //

            long prevHearTbeatTime = System.currentTimeMillis();
            while(this.running) {
                long currTime = System.currentTimeMillis();
                // Counts from the last heartbeat rather than the last send, so heartbeats go out
                // on schedule even while other traffic flows.
                if ((currTime - prevHearTbeatTime) >= this.heartbeatInterval) {
                    prevHearTbeatTime = this.lastSendTime = currTime;
                    synchronized(this.sendQueue) {
                        this.sendQueue.addLast(HEARTBEAT_PACKET);
                    }
                }
                flushSendQueue(); // flush outgoing bytes //
                readIncoming(); // read incoming bytes //
                Thread.sleep(10); // sleep 10 ms //
            }
        } catch (Exception e) {
            e.printStackTrace(System.out);
            // Zeroing lastReceiveTime makes every later send and receive fail the timeout check at
            // once.
            this.lastSendTime = this.lastReceiveTime = 0;
        } finally {
            // Runs however the loop ends, so getState reads -1 after stop or after an error.
            this.state = -1;
            try {
                if(this.socket != null) {
                    this.socket.close();
                }
            } catch (Exception e) {
                e.printStackTrace(System.out);
            }
            this.socket = null;
            this.output = null;
            this.input  = null;
        }
        System.out.println("exit network thread");
    }
}
