/*
 * Reads a binary version list and returns it as a JSON string. parseVersionListToJson first checks
 * three fixed header bytes and a zero version byte, then reads a four-byte XOR key. It then walks
 * resource records whose names are XOR-masked strings and whose numbers are little-endian 32-bit
 * ints read by readInt32LE. Asset and dependency names inside a record are unmasked with a second
 * key built by intToBytes from that record's crc. The other static helpers convert between ints
 * and byte arrays in either byte order and apply the repeating XOR.
 */
package game.extension;

import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/** this class parses binary version lists and can emit JSON. */
public class VersionListParser {
    // writes names as escaped JSON strings, and a missing (empty) name as null
    private static final Gson GSON = new Gson();

    public static byte[] intToBytes(int value) {
        return intToLittleEndianBytes(value);
    }

    /**
     * The whole array is decoded as UTF-8. readXorString passes an array exactly length bytes
     * long, which is the range it asks for.
     */
    public static String decodeUtf8Range(byte[] bytes, int offset, int length) throws Exception {
        if (bytes == null) {
            throw new Exception("Value is invalid.");
        }
        return decodeUtf8(bytes);
    }

    private static String readXorString(DataInputStream dis, byte[] xorKey) throws Exception {
        // The length prefix is one unsigned byte, so a string holds at most 255 encoded bytes. A
        // zero length returns null and reads nothing further.
        int length = dis.readUnsignedByte();
        byte[] buffer = new byte[length];
        if (length <= 0) {
            return null;
        }

        for (int index = 0; index < length; index++) {
            buffer[index] = dis.readByte();
        }

        // Each string restarts at the first key byte, because xorTransform begins at key index 0
        // on every call.
        xorTransform(buffer, xorKey, length);
        return decodeUtf8Range(buffer, 0, length);
    }

    /** parse version list to json. */
    public static String parseVersionListToJson(byte[] data) throws Exception {
        StringBuffer resourceNames = new StringBuffer();
        StringBuffer dependencyNames = new StringBuffer();
        StringBuffer resourceGroup = new StringBuffer();
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;

        if (data == null || data.length == 0) {
            throw new Exception("byte is null");
        }

        try {
            bais = new ByteArrayInputStream(data);
            dis = new DataInputStream(bais);

            char[] header = new char[] { 69, 76, 86 };
            char[] actualHeader = new char[3];
            actualHeader[0] = (char) dis.readByte();
            actualHeader[1] = (char) dis.readByte();
            actualHeader[2] = (char) dis.readByte();

            if (
                (actualHeader[0] != header[0])
                    || (actualHeader[1] != header[1])
                    || (actualHeader[2] != header[2])
            ) {
                throw new Exception("Version list header is invalid.");
            }

            byte version = dis.readByte();
            if (version != 0) {
                throw new Exception("Version list version is invalid.");
            }

            // This key unmasks the import group name and every resource name and variant. Asset
            // and dependency names use a per-resource key instead.
            byte[] xorKey = readBytes(dis, 4);
            String importGroupName = readXorString(dis, xorKey);
            // These three ints are read in order to reach the resource count. A negative count
            // makes the loop below run zero times.
            int otherVersionCount = readInt32LE(dis);
            int resListVersion = readInt32LE(dis);
            int resourceCount = readInt32LE(dis);

            for (int index = 0; index < resourceCount; index++) {
                String rsrcName = readXorString(dis, xorKey);
                String variant = readXorString(dis, xorKey);
                byte loadType = dis.readByte();
                int length = readInt32LE(dis);
                int crc = readInt32LE(dis);
                // The crc doubles as the mask for this record's asset and dependency names: crc
                // 0x11223344 gives key bytes 44 33 22 11.
                byte[] bundleXorKey = intToBytes(crc);
                int zipLen = readInt32LE(dis);
                int zipCrc = readInt32LE(dis);
                int assetCount = readInt32LE(dis);

                // A comma is written only once the buffer already holds a record, so no trailing
                // comma needs removing.
                if (resourceNames.length() > 0) {
                    resourceNames.append(",");
                }

                // Gson escapes quotes, backslashes and control characters in names, so the
                // hand-built JSON stays well-formed.
                resourceNames.append("{\"name\":").append(GSON.toJson(rsrcName)).append(",");
                resourceNames.append("\"variant\":").append(GSON.toJson(variant)).append(",");
                // loadType is written as a quoted signed number, so a byte of 0xFF appears as
                // "-1". The int fields are likewise signed.
                resourceNames.append("\"loadType\":\"").append(loadType).append("\",");
                resourceNames.append("\"length\":").append(length).append(",");
                resourceNames.append("\"hashCode\":").append(crc).append(",");
                resourceNames.append("\"zipLength\":").append(zipLen).append(",");
                resourceNames.append("\"zipHashCode\":").append(zipCrc).append(",");
                resourceNames.append("\"assetNamesCount\":").append(assetCount).append(",");
                resourceNames.append("\"assetNames\":[");

                for (int assetIndex = 0; assetIndex < assetCount; assetIndex++) {
                    String assetName = readXorString(dis, bundleXorKey);
                    resourceNames.append(assetIndex > 0 ? "," : "").append(GSON.toJson(assetName));

                    if (dependencyNames.length() > 0) {
                        dependencyNames.append(",");
                    }

                    // String.valueOf turns a null asset name into the text null, so every key is a
                    // string even where the assetNames entry is JSON null. Repeated asset names
                    // give repeated keys.
                    dependencyNames.append(GSON.toJson(String.valueOf(assetName))).append(":[");
                    // Each asset name is followed straight away by its dependency count and names,
                    // so assets and dependencies must be read interleaved in this order.
                    int dependencyCount = readInt32LE(dis);

                    for (int dependencyIndex = 0; dependencyIndex < dependencyCount; dependencyIndex++) {
                        String dependencyName = readXorString(dis, bundleXorKey);
                        if (dependencyIndex > 0) {
                            dependencyNames.append(",");
                        }
                        dependencyNames.append(GSON.toJson(dependencyName));
                    }

                    dependencyNames.append("]");
                }
                resourceNames.append("]}");
            }
        } catch (Exception error) {
            // Any read error, including running out of bytes mid-record, is rethrown as a plain
            // Exception carrying only the original message.
            throw new Exception("Parse version list exception:" + error.getMessage());
        } finally {
            // Closing the DataInputStream also closes the wrapped byte stream. The byte stream is
            // closed directly only when the wrapper was never built.
            if (dis != null) {
                dis.close();
            } else if (bais != null) {
                try {
                    bais.close();
                } catch (IOException closeError) {
                    closeError.printStackTrace();
                }
            }
        }

        StringBuffer result = new StringBuffer();
        result.append("{\"ResourceNameList\":[");
        result.append(resourceNames);
        result.append("],\"dependencyAssetNames\":{");
        result.append(dependencyNames);
        result.append("},\"resourceGroup\":[");
        result.append(resourceGroup);
        result.append("]}");
        return result.toString();
    }

    public static int readInt32LE(DataInputStream dis) throws IOException {
        // The first byte read is least significant: bytes 10 02 00 00 give 528. A last byte of
        // 0x80 or more gives a negative int.
        return dis.readUnsignedByte()
                | (dis.readUnsignedByte() << 8)
                | (dis.readUnsignedByte() << 16)
                | (dis.readUnsignedByte() << 24);
    }

    /** Reads a little-endian 16-bit value. */
    public static short readInt16LE(DataInputStream dis) throws IOException {
        // Bytes 34 12 give 0x1234. A high byte of 0x80 or more yields a negative short after the
        // final cast.
        short low = (short) dis.readUnsignedByte();
        short high = (short) (dis.readUnsignedByte() << 8);
        return (short) (low | high);
    }

    public static byte[] readBytes(DataInputStream dis, int length) throws IOException {
        byte[] result = new byte[length];
        for (int index = 0; index < length; index++) {
            result[index] = dis.readByte();
        }
        return result;
    }

    public static byte[] xorDecode(byte[] buffer, byte[] xorKey) throws Exception {
        // A length of -1 tells xorTransform to process the whole buffer.
        return xorTransform(buffer, xorKey, -1);
    }

    /** XORs the first length bytes of buffer in place with the repeating key. */
    public static byte[] xorTransform(byte[] buffer, byte[] xorKey, int length) throws Exception {
        if (buffer == null) {
            return null;
        }
        if (xorKey == null) {
            throw new Exception("Code is invalid.");
        }

        int keyLength = xorKey.length;
        if (keyLength <= 0) {
            throw new Exception("Code length is invalid.");
        }

        int bufferLength = buffer.length;
        // A negative or oversized length falls back to the whole buffer rather than failing.
        if ((length < 0) || (length > bufferLength)) {
            length = bufferLength;
        }

        int keyIndex = 0;
        // The key repeats over the buffer: key {1,2} on {5,5,5} gives {4,7,4}, and running it
        // again restores {5,5,5}. One routine therefore both masks and unmasks, changing the array
        // in place.
        for (int index = 0; index < length; index++) {
            byte value = buffer[index];
            buffer[index] = (byte) (xorKey[keyIndex] ^ value);
            keyIndex = (keyIndex + 1) % keyLength;
        }

        return buffer;
    }

    public static byte[] intToByteArray(int value) {
        return intToLittleEndianBytes(value);
    }

    /** Return a int value from a 4-byte array. */
    public static int bytesToIntBE(byte[] values) {
        // Needs at least four bytes, with the first most significant, so it inverts
        // intToBigEndianBytes, not intToByteArray.
        return ((values[0] & 0xFF) << 24)
                | ((values[1] & 0xFF) << 16)
                | ((values[2] & 0xFF) << 8)
                | (values[3] & 0xFF);
    }

    /** Convert an integer value to a 4-byte array. first byte stands for the highest byte valu. */
    public static byte[] intToBigEndianBytes(int value) {
        return new byte[] {
                (byte) ((value >> 24) & 0xFF),
                (byte) ((value >> 16) & 0xFF),
                (byte) ((value >> 8) & 0xFF),
                (byte) (value & 0xFF)
        };
    }

    /** Convert an integer value to a 4-byte array. first byte stands for the Least Significant Byte value. */
    public static byte[] intToLittleEndianBytes(int value) {
        // 0x11223344 gives {0x44,0x33,0x22,0x11}, and readInt32LE reads these bytes back to the
        // same int.
        return new byte[] {
                (byte) (value & 0xFF),
                (byte) ((value >> 8) & 0xFF),
                (byte) ((value >> 16) & 0xFF),
                (byte) ((value >> 24) & 0xFF)
        };
    }

    public static String decodeUtf8(byte[] value) throws Exception {
        if (value == null) {
            throw new Exception("Value is invalid.");
        }
        // Malformed UTF-8 sequences become replacement characters rather than raising an error.
        return new String(value, "UTF-8");
    }
}
