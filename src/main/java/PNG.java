// Encodes ARGB pixels as a PNG file: 8-bit RGBA, no filter, a zlib stream of stored deflate blocks.
public class PNG {

    /**
     * Built on the first chunk call and reused by every later one.
     */
    static int[] crcTable;

    public static byte[] toPNG(int width, int height, int[] argb) {
        // Each row holds one filter byte (left 0, meaning no filter) and then 4 bytes per pixel.
        // For example, width 320 gives 1281 bytes per row.
        int rowLength = width * 4 + 1;
        byte[] raw = new byte[rowLength * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = argb[y * width + x];
                int i = y * rowLength + 1 + x * 4;
                // ARGB is reordered to PNG's R, G, B, A byte order. The alpha byte goes last.
                raw[i] = (byte) (pixel >> 16);
                raw[i + 1] = (byte) (pixel >> 8);
                raw[i + 2] = (byte) pixel;
                raw[i + 3] = (byte) (pixel >> 24);
            }
        }
        // A stored deflate block holds at most 65535 bytes, so this is a ceiling division. It is
        // at least 1, so even empty data ends with a final block.
        int blocks = Math.max(1, (raw.length + 65534) / 65535);
        // The buffer holds the 2-byte zlib header, the data, 5 header bytes per block and the
        // 4-byte Adler-32 trailer.
        byte[] zlib = new byte[2 + raw.length + blocks * 5 + 4];
        // 0x78 0x01 means deflate with a 32K window. As a big-endian number, 0x7801 = 30721 = 31 ×
        // 991, which passes zlib's multiple-of-31 header check.
        zlib[0] = 0x78;
        zlib[1] = 0x01;
        int pos = 2;
        for (int offset = 0, b = 0; b < blocks; b++, offset += 65535) {
            int length = Math.min(65535, raw.length - offset);
            // BFINAL is set only on the last block, and BTYPE 00 marks the block as stored.
            zlib[pos++] = (byte) (b == blocks - 1 ? 1 : 0);
            // LEN is written little-endian, followed by NLEN, its one's complement, as stored
            // blocks require.
            zlib[pos++] = (byte) length;
            zlib[pos++] = (byte) (length >> 8);
            zlib[pos++] = (byte) ~length;
            zlib[pos++] = (byte) (~length >> 8);
            System.arraycopy(raw, offset, zlib, pos, length);
            pos += length;
        }
        // Adler-32 of the uncompressed bytes, modulo 65521. It is written big-endian after the
        // last block.
        int s1 = 1, s2 = 0;
        for (int i = 0; i < raw.length; i++) {
            s1 = (s1 + (raw[i] & 0xff)) % 65521;
            s2 = (s2 + s1) % 65521;
        }
        putInt(zlib, pos, (s2 << 16) | s1);

        byte[] header = new byte[13];
        putInt(header, 0, width);
        putInt(header, 4, height);
        // Bit depth 8 and colour type 6 (RGBA). The zero bytes 10–12 select compression 0, filter
        // 0 and no interlace.
        header[8] = 8;
        header[9] = 6;
        // The size is the 8-byte signature plus 12 bytes of length, type and CRC for each of the
        // three chunks.
        byte[] png = new byte[8 + 12 + header.length + 12 + zlib.length + 12];
        byte[] signature = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10};
        System.arraycopy(signature, 0, png, 0, 8);
        pos = chunk(png, 8, "IHDR", header);
        pos = chunk(png, pos, "IDAT", zlib);
        chunk(png, pos, "IEND", new byte[0]);
        return png;
    }

    // Writes a chunk (length, type, data, CRC-32 of type and data) at pos; returns the position after it.
    static int chunk(byte[] png, int pos, String type, byte[] data) {
        if (crcTable == null) {
            crcTable = new int[256];
            for (int n = 0; n < 256; n++) {
                int c = n;
                // This is the reflected CRC-32 polynomial 0xedb88320, applied bit by bit to each
                // of the 256 byte values.
                for (int k = 0; k < 8; k++)
                    c = (c & 1) != 0 ? 0xedb88320 ^ (c >>> 1) : c >>> 1;
                crcTable[n] = c;
            }
        }
        putInt(png, pos, data.length);
        for (int i = 0; i < 4; i++)
            png[pos + 4 + i] = (byte) type.charAt(i);
        System.arraycopy(data, 0, png, pos + 8, data.length);
        // The CRC starts at all ones, covers the type and data bytes but not the length, and is
        // inverted at the end.
        int crc = 0xffffffff;
        for (int i = pos + 4; i < pos + 8 + data.length; i++)
            crc = crcTable[(crc ^ png[i]) & 0xff] ^ (crc >>> 8);
        putInt(png, pos + 8 + data.length, ~crc);
        return pos + 12 + data.length;
    }

    /**
     * Writes big-endian, as PNG lengths, IHDR sizes and CRCs require.
     */
    static void putInt(byte[] b, int pos, int value) {
        b[pos] = (byte) (value >> 24);
        b[pos + 1] = (byte) (value >> 16);
        b[pos + 2] = (byte) (value >> 8);
        b[pos + 3] = (byte) value;
    }
}
