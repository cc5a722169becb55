package g.a.a;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads and writes the fields of the class socket frames and the note files. Numbers are
 * big-endian (int 4 bytes, short 2, long 8), a boolean is one byte (0 or 1), a string is its
 * UTF-8 byte count as an int followed by those bytes. A null string is written as an empty one.
 * Reads take exactly the bytes asked for and throw EOFException when the stream ends first.
 */
public final class StreamHelper {

    private StreamHelper() {
    }

    /**
     * Reads exactly n bytes. Uses only read(byte[], int, int), which ReadFullyStream answers by
     * waiting until the bytes are there.
     */
    public static byte[] readFully(InputStream in, int n) throws IOException {
        byte[] buf = new byte[n];
        int off = 0;
        while (off < n) {
            int r = in.read(buf, off, n - off);
            if (r <= 0)
                throw new EOFException();
            off += r;
        }
        return buf;
    }

    public static int readInt(InputStream in) throws IOException {
        byte[] b = readFully(in, 4);
        return (b[0] & 0xff) << 24 | (b[1] & 0xff) << 16 | (b[2] & 0xff) << 8 | (b[3] & 0xff);
    }

    public static short readShort(InputStream in) throws IOException {
        byte[] b = readFully(in, 2);
        return (short) ((b[0] & 0xff) << 8 | (b[1] & 0xff));
    }

    public static long readLong(InputStream in) throws IOException {
        return ((long) readInt(in) << 32) | (readInt(in) & 0xffffffffL);
    }

    public static boolean readBoolean(InputStream in) throws IOException {
        return readFully(in, 1)[0] != 0;
    }

    public static String readString(InputStream in) throws IOException {
        int len = readInt(in);
        if (len < 0)
            throw new IOException("bad string length " + len);
        return new String(readFully(in, len), StandardCharsets.UTF_8);
    }

    /** Whether bytes[off..off+len) holds the first len bytes of prefix. */
    public static boolean startsWith(byte[] bytes, int off, int len, byte[] prefix) {
        if (bytes == null || prefix == null || len > prefix.length || off + len > bytes.length)
            return false;
        for (int i = 0; i < len; i++) {
            if (bytes[off + i] != prefix[i])
                return false;
        }
        return true;
    }

    /** Writes the bytes as they are; null writes nothing. */
    public static void writeBytes(OutputStream out, byte[] data) {
        if (data == null)
            return;
        try {
            out.write(data);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static void writeInt(OutputStream out, int v) {
        writeBytes(out, new byte[]{(byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v});
    }

    public static void writeShort(OutputStream out, short v) {
        writeBytes(out, new byte[]{(byte) (v >>> 8), (byte) v});
    }

    public static void writeLong(OutputStream out, long v) {
        writeInt(out, (int) (v >>> 32));
        writeInt(out, (int) v);
    }

    public static void writeBoolean(OutputStream out, boolean v) {
        writeBytes(out, new byte[]{(byte) (v ? 1 : 0)});
    }

    public static void writeString(OutputStream out, String s) {
        byte[] data = (s == null ? "" : s).getBytes(StandardCharsets.UTF_8);
        writeInt(out, data.length);
        writeBytes(out, data);
    }
}
