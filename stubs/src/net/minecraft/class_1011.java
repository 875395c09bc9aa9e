/* Stand-in for Minecraft's class_1011 (a decoded image) in the LanvoZo stand-in host: reads a PNG's size; the pixels are not kept. */
package net.minecraft;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class class_1011 {
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};

    private final int width;
    private final int height;

    private class_1011(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** Read a PNG image. */
    public static class_1011 method_4309(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        byte[] signature = new byte[8];
        data.readFully(signature);
        if (!Arrays.equals(signature, PNG)) {
            throw new IOException("Bad PNG Signature");
        }
        data.readInt(); // length of the IHDR chunk
        byte[] type = new byte[4];
        data.readFully(type);
        if (!new String(type, java.nio.charset.StandardCharsets.US_ASCII).equals("IHDR")) {
            throw new IOException("Could not load image: no IHDR chunk");
        }
        int width = data.readInt();
        int height = data.readInt();
        if (width <= 0 || height <= 0) {
            throw new IOException("Could not load image: bad size " + width + "x" + height);
        }
        in.readAllBytes();
        return new class_1011(width, height);
    }

    /** Width in pixels. */
    public int method_4307() {
        return width;
    }

    /** Height in pixels. */
    public int method_4323() {
        return height;
    }
}
