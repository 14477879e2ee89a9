package game.socket;

import common.Toolkit;

import java.io.DataInputStream;
import java.io.IOException;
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
	public final static int STATE_INIT = -3;
	public final static int STATE_LISTENING = -2;
	public final static int STATE_ERROR = -1;
	public final static int STATE_CONNECTED = 0;
	
	private final static int TIMEOUT_MS = 30000;

	private String baseUrl;
	private String extraQuery;

	private int port = 0;
	private int state = STATE_INIT;
	private String message = null;
	private boolean running = true;

	ServerSocket serverSocket = null;
	Thread thread = null;

	public WebSocketServer(String url, String extraQuery) {
		this.baseUrl = url;
		this.extraQuery = extraQuery;
		thread = new Thread(this);
		thread.setDaemon(true);
		this.thread.setName("WSServer");
		thread.start();
	}
	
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
					Socket socket = serverSocket.accept();
					DataInputStream inputStream=null;
					PrintStream printStream=null;				

					try {
						socket.setSoTimeout(TIMEOUT_MS);
						StringBuffer request = new StringBuffer();
						// unbuffered, so the frame after the headers stays in the stream
						inputStream = new DataInputStream(socket.getInputStream());
						String line;
						printStream = new PrintStream(socket.getOutputStream(), false);
						// read the request headers up to the empty line (or the end of the stream)
						while (true) {
							line = inputStream.readLine();
							if (line == null || line.length() == 0)
								break;
							request.append(line).append("\r\n");
						}
						
						try {
							String tmp = request.toString();

							String keyUUIDString = "Sec-WebSocket-Key: ";
							int keyIndex = tmp.indexOf(keyUUIDString) + keyUUIDString.length();
							final int keyEndIndex = tmp.indexOf("\r\n", keyIndex);

							if (-1 != keyEndIndex) {
								String headerKey = tmp.substring(keyIndex, keyEndIndex);
								final String uuid = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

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
								
								// one frame: opcode, mask bit and length, the masks when masked, then the payload
								byte[] masks = new byte[4];
								int opcode = inputStream.readUnsignedByte() & 0xF;
								if (opcode == 0x8) {
									state = STATE_ERROR;
									System.out.println("client close");
								} else {
									int maskAndLength = inputStream.readUnsignedByte();
									int payloadLength = maskAndLength & 0x7F;
									// if 126 or more use the next two bytes to calc size
									if (payloadLength >= 126) {
										payloadLength = inputStream.readUnsignedShort();
									}
									if ((maskAndLength & 0x80) != 0) {
										inputStream.readFully(masks);
									}
									byte[] clear = new byte[payloadLength];
									inputStream.readFully(clear);
									unmask(clear, masks);
									message = new String(clear, "UTF-8");
									System.out.println(message);
									String sucStr = "{\"ret\":200, \"success\"}";
									sendFrame(sucStr, printStream);
									state = STATE_CONNECTED;
								}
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
						if (inputStream != null) {
							try{
								inputStream.close();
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
			String msg = sex.getMessage();
			if(!msg.contains("socket closed")) {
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
			running = false;
			serverSocket = null;
		}
	}
	
	private static void unmask(byte[] clear, byte[] masks) {
		for (int i = 0; i < clear.length; i++) {
			clear[i] = (byte) (clear[i] ^ masks[i % 4]);
		}
	}	
	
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
	
	public static void main(String[] args) throws IOException {
		new WebSocketServer("http://192.168.1.119", Toolkit.encodeURL("args=1&args=2"));
		try {
			Thread.currentThread().join();
		} catch (InterruptedException e) {
			e.printStackTrace(System.err);
		}
	}
}
