package game.socket;

import java.io.UnsupportedEncodingException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class SocketClient {

    private NetworkThread client;

    /**
     * Create client.
     *
     * @param host Host ip or hostname.
     * @param port The connect port.
     * @param timeout How long do we received any data as timeout. Unit: milliseconds.
     * @param heartbeatInterval Send heartbeat interval. Unit: milliseconds.
     */
    public SocketClient(String host, int port, int timeout, int heartbeatInterval) {
        try {
            client = new NetworkThread(host, port, timeout, heartbeatInterval);
        } catch (Exception e) {
            client = null;
        }
    }

    /**
     * Close the network connection.
     */
    public void close() {
        if(client != null) {
            client.stop();
        }
    }

    /**
     * Return the connection state: 1 is connected, 0 is connecting, -1 is disconnected.
     * @return 1 is connected, 0 is connecting, -1 is disconnected.
     */
    public int getState() {
        if(client != null) {
            return client.getState();
        }
        return -1;
    }

    /**
     * Send json string to server.
     * @param json The json string.
     */
    public boolean send(String json) {
        if(client == null) return false;
        try {
                byte[] bytes = json.getBytes("UTF-8");
                int size = bytes.length;
                byte[] packet = new byte[size];
                System.arraycopy(bytes, 0, packet, 0, size);
            return this.client.send(packet);
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
        return false;
    }

    /**
     * Receive data from server each call the method. If is connected receive empty json string.
     * If is disconnected return null.
     * @return json string.
     */
    public String receive() {
        if(client != null) {
            String json;
            byte[] bytes = this.client.receive();
            if(bytes != null) {
                if(bytes == NetworkThread.EMPTY_PACKET) { // connected but no data //
                    return "{}";
                }
                try {
                    json = new String(bytes, "UTF-8");
                    return json;
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace(System.out);
                    return "{}";
                }
            }
        }
        return null;
    }

    public static String decryptToString(byte[] encBytes) throws Exception {
        byte[] plainBytes = decrypt(encBytes);
        if (plainBytes == null) {
            throw new Exception("Failed to decrypt data, see the printed stack trace for the cause");
        }
        return new String(plainBytes, "utf-8");
    }
    private static String aesKey = "";
    public static synchronized void setKey(String key) {
        aesKey = key;
    }
    public static synchronized byte[] encrypt(byte[] data) {
        try {
            byte[] raw = aesKey.getBytes();
            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            byte[] encrypted = cipher.doFinal(data);
            return encrypted;
        } catch (Exception e) { // also the empty key before setKey: the packet is dropped
            e.printStackTrace(System.out);
        }
        return null;
    }
    public static synchronized byte[] decrypt(byte[] encrypted) {
        try {
            byte[] raw = aesKey.getBytes();
            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            byte[] original = cipher.doFinal(encrypted);
            return original;
        } catch (Exception e) { // also the empty key before setKey: the packet is dropped
            e.printStackTrace(System.out);
        }
        return null;
    }
    public static String toHexString(byte[] byteArray){
        final StringBuilder hexString = new StringBuilder("");
        if (byteArray == null || byteArray.length <= 0)
            return null;
        for (int i = 0; i < byteArray.length; i++) {
            int v = byteArray[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                hexString.append(0);
            }
            hexString.append(hv.toUpperCase());
        }
        return hexString.toString();
    }

    public static byte[] hexToBytes(final String hex) {
        if(hex == null || hex.equals("")){
            return null;
        }
        final int length = hex.length()/2;
        if(hex.length()%2 != 0) {
            return null;
        }
        final byte[] byteArray = new byte[length];
        for ( int i = 0; i < length; ++i )
        {
            final int pos = i * 2;
            final char first = hex.charAt(pos);
            final byte b1 = hexNibble(first);
            final byte b2 = hexNibble(hex.charAt(pos + 1));
            final int b3 = (b1 << 4 | b2);
            byteArray[i] = (byte) b3;
        }
        return byteArray;
    }

    private static byte hexNibble(final char ch) {
        //noinspection SpellCheckingInspection
        final String hex = "0123456789ABCDEF";
        return (byte)hex.indexOf(Character.toUpperCase(ch));
    }

    public static void main(String[] args) throws UnsupportedEncodingException {
        setKey("1234567890abcdef");
        String message = "{\"code\":10,\"mi\":101001, \"extra\":\"明文\"}";
        byte[] ct = encrypt(message.getBytes("UTF-8"));
        String encrypted = Base64.getEncoder().encodeToString(ct);
        System.out.println("编码明文得到密文:" + encrypted);

        String encryptedStr = "+jlNsnBD0E361u5a005DMlSCP7QVaZkkRvM5eUCQvW4FiKPPWfemvepk6G+eJ5WV";
        byte[] ct2 = Base64.getDecoder().decode(encryptedStr.getBytes());
        byte[] recovery = decrypt(ct2);
        String recoveryStr = new String(recovery, "UTF-8");
        System.out.println("解密密文得到明文:" + recoveryStr);
    }

}
