/*
 * Runs a background thread that listens on a free loopback port, optionally opens a browser URL
 * that carries that port, and then serves one connection at a time. Each connection gets a
 * WebSocket upgrade handshake, after which frames are gathered in a receive buffer until one text
 * payload is unmasked, stored as message, and answered with a success frame. The background thread
 * writes port, state and message, and other threads read them through the getters. close stops the
 * accept loop by closing the server socket. state starts at STATE_INIT, becomes STATE_LISTENING
 * once bound, and then STATE_CONNECTED or STATE_ERROR for each connection handled.
 */
package game.socket;

import common.Toolkit;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.MessageDigest;

public class WebSocketServer implements Runnable{
	/**
	 * Negative values mean no message has been received yet; STATE_CONNECTED (0) means a complete
	 * text frame was read and answered.
	 */
	public final static int STATE_INIT = -3;
	public final static int STATE_LISTENING = -2;
	public final static int STATE_ERROR = -1;
	public final static int STATE_CONNECTED = 0;
	
	/**
	 * Used both as the socket read timeout and as the deadline given to readWithTimeout.
	 */
	private final static int TIMEOUT_MS = 30000;

	private String baseUrl;
	private String extraQuery;

	private volatile int port = 0;
	private volatile int state = STATE_INIT;
	private volatile String message = null;
	/**
	 * Cleared by close and at the end of run; the accept loop tests it before each accept.
	 */
	private boolean running = true;

	/**
	 * 128 KiB caps both the bytes held in the receive buffer and any declared payload length.
	 */
	private static int BUFFER_SIZE = 1024 * 128;
	
	ServerSocket serverSocket = null;
	Thread thread = null;

	/**
	 * The thread starts at once, so port stays 0 until run has bound the socket; callers should
	 * wait for STATE_LISTENING before calling getPort.
	 */
	public WebSocketServer(String url, String extraQuery) {
		this.baseUrl = url;
		this.extraQuery = extraQuery;
		thread = new Thread(this);
		thread.setDaemon(true);
		this.thread.setName("WSServer");
		thread.start();
	}
	
	/**
	 * Closing the socket makes a blocked accept throw a SocketException, which run treats as a
	 * normal shutdown.
	 */
	public synchronized void close() {
		running=false;
		try{
			System.out.println("server is closing");
			if(serverSocket!=null) {
				serverSocket.close();
			}
		}catch(Exception ex) {
			ex.printStackTrace(System.err);
		}
		serverSocket = null;
	}
	
	public synchronized int getState() {
		return state;
	}
	
	public synchronized String getMessage() {
		return message;
	}

	public synchronized boolean isRunning() {
		return running;
	}	
	
	public synchronized int getPort() {
		return port;
	}	
	
	@Override
	public void run() {
		try {
				// Port 0 lets the system choose a free port, the backlog is 1, and binding to
				// loopback admits only local clients.
				serverSocket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
				port = serverSocket.getLocalPort();
				System.out.println("Server is listening on " + port);
				state = STATE_LISTENING;				
				if (baseUrl != null) {
					String s = baseUrl;
					if (extraQuery != null) {
						s += baseUrl.lastIndexOf("?") == -1 ? "?" + extraQuery : "&" + extraQuery;
						s+=Toolkit.encodeURL("&rmiport=" + port);
					} else {
						s += "?rmiport=" + port;
					}
					game.extension.SystemInfo.openUrl(s);
				}
			
				while (running) {
					// Blocks until a client connects; each connection is fully handled and closed
					// before the next accept.
					Socket socket = serverSocket.accept();
					BufferedReader bufferedReader=null;
					PrintStream printStream=null;				

					try {
						socket.setSoTimeout(TIMEOUT_MS);
						StringBuffer request = new StringBuffer();
						InputStream inputStream = socket.getInputStream();
						bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
						String line;
						printStream = new PrintStream(socket.getOutputStream(), false);
						// read the request headers up to the empty line
						while (true) {
							// Each header line is stored with a trailing CRLF, so the key's end
							// can be found later with indexOf("\r\n").
							line = bufferedReader.readLine();
							if (line.length() == 0)
								break;
							request.append(line).append("\r\n");
						}
						
						try {
							String tmp = request.toString();

							String keyUUIDString = "Sec-WebSocket-Key: ";
							int keyIndex = tmp.indexOf(keyUUIDString);
							if (keyIndex != -1) {
								keyIndex += keyUUIDString.length();
							}
							// If the key header is missing, both indexes stay -1 and the
							// invalid-protocol branch runs.
							final int keyEndIndex = keyIndex == -1 ? -1 : tmp.indexOf("\r\n", keyIndex);

							if (-1 != keyEndIndex) {
								String headerKey = tmp.substring(keyIndex, keyEndIndex);
								final String uuid = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

								// Following the WebSocket handshake, the client key plus the fixed
								// GUID is SHA-1 hashed and Base64-encoded to form
								// Sec-WebSocket-Accept.
								MessageDigest mesgDig = MessageDigest.getInstance("SHA1");
								headerKey += uuid;

								mesgDig.update(headerKey.getBytes());
								byte digest[] = mesgDig.digest();
								String strBase64 = Toolkit.base64encode(digest, false);

								String httpResponseStr = "";
								// HTTP/1.1 101 Switching Protocols
								httpResponseStr = "HTTP/1.1 101 Switching Protocols\r\n";
								httpResponseStr += "Upgrade: websocket\r\n";
								httpResponseStr += "Connection: Upgrade\r\n";
								httpResponseStr += "Sec-WebSocket-Accept: ";
								httpResponseStr += strBase64;
								httpResponseStr += "\r\n";
								httpResponseStr += "\r\n";
								printStream.print(httpResponseStr);
								printStream.flush();
								
								byte[] buffer = new byte[1024];
								byte[] masks = new byte[4];
								int bytes = 0;
								boolean read = true;
								
								// Bytes are collected across reads so that a frame split over
								// several reads can be completed; after flip the buffer is read
								// from its first byte.
								ByteBuffer recBuffer = ByteBuffer.allocate(BUFFER_SIZE);
								((Buffer) recBuffer).clear();
								while (read) {
									bytes = readWithTimeout(inputStream, buffer, TIMEOUT_MS);
									if (bytes<=0) {
										state = STATE_ERROR;
										System.out.print("read timeout");
										break;
									} 
									// Rejects a chunk that would overflow the receive buffer,
									// rather than letting put throw.
									if (bytes>BUFFER_SIZE || recBuffer.position()+bytes>BUFFER_SIZE) {
										state = STATE_ERROR;
										System.out.println("invalid size " + bytes + " bufferSize:" + (recBuffer.capacity()+bytes));
										break;
									}						
									recBuffer.put(buffer, 0, bytes);
									((Buffer) recBuffer).flip();
									
									// The low four bits of the first byte are the opcode; 0x8 is a
									// close frame.
									byte opcode = (byte) (recBuffer.get() & 0xF);
									if (opcode == 0x8) {
										state = STATE_ERROR;
										System.out.println("client close");
										break;
									}
									while (true) {
										// The smallest masked header after the first byte is one
										// length byte plus four mask bytes. Rewinding to 0 before
										// compact keeps every byte, including those already
										// parsed, so the next pass starts again at the frame's
										// first byte.
										if (recBuffer.remaining()<5) {
											((Buffer) recBuffer).position(0);
											recBuffer.compact();
											break;
										}							
										// mask bit and payload length
										int payloadLength = recBuffer.get() & 0x7F;
										// A 7-bit length of 126 means two extended length bytes
										// and 127 means eight; the check also requires the four
										// mask bytes.
										int extLength = payloadLength == 127 ? 8 : (payloadLength == 126 ? 2 : 0);
										if (recBuffer.remaining() < extLength + 4) {
											((Buffer) recBuffer).position(0);
											recBuffer.compact();
											break;
										}
										
										// if 126 use the next two bytes, if 127 the next eight bytes to calc size
										if (payloadLength == 127) {
											long len64 = recBuffer.getLong();
											// Negative or oversized 64-bit lengths are mapped to
											// -1 so the range check below rejects them.
											payloadLength = (len64 < 0 || len64 > BUFFER_SIZE) ? -1 : (int) len64;
										} else if (payloadLength == 126) {
											// The mask makes the length unsigned, so 0x8000 reads
											// as 32768, not -32768.
											payloadLength = recBuffer.getShort() & 0xFFFF;
										}
										if (payloadLength < 0 || payloadLength>BUFFER_SIZE) {
											state = STATE_ERROR;
											System.out.println("invalid size " + payloadLength);
											read = false;
											break;
										}	
										// get masks
										recBuffer.get(masks);
										
										// Incomplete payload: keep all bytes and wait for the next
										// read.
										if (recBuffer.remaining()<payloadLength) {
											((Buffer) recBuffer).position(0);
											recBuffer.compact();
											break;
										}
										
										// loop through and unmask
										byte[] clear = new byte[payloadLength];
										unmask(recBuffer, masks, clear);
										// turn into string
										try {
											// The first complete payload ends the read loop: it is
											// stored, a reply is sent, state becomes
											// STATE_CONNECTED, and finally closes the connection.
											message = new String(clear, "UTF-8");
											System.out.println(message);
											String sucStr = "{\"ret\":200, \"success\"}";
											sendFrame(sucStr, printStream);	
											state = STATE_CONNECTED;
											read = false;
											break;
										} catch (Exception e) {
											e.printStackTrace(System.err);
										}
									}		
								}
								((Buffer) recBuffer).clear();
							} else {
								state = STATE_ERROR;
								System.out.println("invalid protocol");
							}
						} catch (Exception ex) {
							state = STATE_ERROR;
							ex.printStackTrace(System.err);
						}
					} catch (Exception ex) {
						state = STATE_ERROR;
						ex.printStackTrace(System.err);
					} finally {
						if (bufferedReader != null) {
							try{
								bufferedReader.close();
							} catch (IOException e) {
								e.printStackTrace(System.err);
							}
						}
						if (printStream != null) {
							printStream.close();
						}
						if(socket!=null) {
							try{
								socket.close();
							} catch (IOException e) {
								e.printStackTrace(System.err);
							}
						}
					}					
				}
		} catch (SocketException sex) {
			// "socket closed" is the message produced when close() shuts the socket, so state
			// keeps its last value in that case.
			String msg = sex.getMessage();
			if(msg == null || !msg.toLowerCase().contains("socket closed")) {
				state = STATE_ERROR;
			}
			// server socket is closed
		} catch (Exception ex) {
			state = STATE_ERROR;
			ex.printStackTrace(System.err);
		} finally {
			System.out.println("server is closed!");
			if(serverSocket!=null) {
				try{
					serverSocket.close();
				} catch (Exception ex) {
					ex.printStackTrace(System.err);
				}
			}
			// Set whatever ended the loop, so isRunning reports false after a failure as well.
			running = false;
			serverSocket = null;
		}
	}
	
	/**
	 * Reads the payload from the buffer's position and XORs byte i with masks[i % 4]; for example
	 * byte 5 uses masks[1].
	 */
	private static void unmask(ByteBuffer recBuffer, byte[] masks, byte[] clear) {
		recBuffer.get(clear);	
		for (int i = 0; i < clear.length; i++) {
			clear[i] = (byte) (clear[i] ^ masks[i % 4]);
		}
	}	
	
	/**
	 * Reads only as many bytes as available() reports, so a call with nothing available reads zero
	 * bytes and loops without blocking. It returns after at least 6 bytes, a full buffer, end of
	 * stream or the deadline, and it returns 0 if nothing arrived, which run treats as a timeout.
	 */
	private static int readWithTimeout(InputStream inputStream, byte[] buffer, int timeout) throws IOException {
		long stop = System.currentTimeMillis() + timeout;
		int total = 0;
		int bytes;

		while (System.currentTimeMillis() < stop && total < buffer.length) {
			bytes = inputStream.read(buffer, total, Math.min(inputStream.available(), buffer.length - total));
			if(bytes==-1) {
				break;
			}
			total += bytes;
			if(total>=6) {
				break;
			}
		}
		return total;
	}
	
	/**
	 * Writes one unmasked final text frame (0x81): lengths up to 125 fit in one byte, and longer
	 * ones use the 126 marker plus a 16-bit length. The 22-byte success reply becomes 0x81, 22 and
	 * the payload, 24 bytes in all.
	 */
	private static void sendFrame(String message, PrintStream printStream) {
		if(message==null || printStream==null) {
			return;
		}
		
		ByteBuffer sendBuffer = ByteBuffer.allocate(32657);
		((Buffer) sendBuffer).clear();

		try {
			byte[] rawData = message.getBytes("UTF-8");
			
			int payloadLength = rawData.length;
			byte finOpCode =  (byte) 0x81;
			sendBuffer.put(finOpCode);

			if (payloadLength > 125) {
				byte maskByte = (byte) 126;
				sendBuffer.put(maskByte);
	            short payloadLength16 =  (short) payloadLength;
	            sendBuffer.putShort(payloadLength16);
	        } else {
	            byte payloadLength8 =  (byte) payloadLength;
	            sendBuffer.put(payloadLength8);
	        }
			
	        sendBuffer.put(rawData);

			((Buffer) sendBuffer).flip();

			// read out the array
			try {
				// Only the bytes up to limit are copied, so the unused capacity is not sent.
				byte[] byteBufferArray = new byte[sendBuffer.limit()];
				sendBuffer.get(byteBufferArray);
				printStream.write(byteBufferArray);
				printStream.flush();

			} catch (IOException ex) {
				ex.printStackTrace(System.err);
	        }
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace(System.err);
		}	
		
		((Buffer) sendBuffer).clear();
	}
	
	/**
	 * Starts a server with a sample URL and query, then joins the current thread, which never
	 * ends, so the daemon server thread keeps the process alive.
	 */
	public static void main(String[] args) throws IOException {
		new WebSocketServer("http://192.168.1.119", Toolkit.encodeURL("args=1&args=2"));
		try {
			Thread.currentThread().join();
		} catch (InterruptedException e) {
			e.printStackTrace(System.err);
		}
	}
}
