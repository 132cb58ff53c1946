// Part of the stand-in server: generates the small PNG images (icons, floor tiles) and the tile zip
// it serves, without any image library.
package com.quadarix.stubserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class Images {

    static final int TILE_SIZE = 256;

    private Images() {
    }

    /** A square icon filled with a colour taken from its name, with a dark border. */
    static byte[] icon(String name) {
        int rgb = 0x404040 | (name.hashCode() & 0xBFBFBF);
        int size = 32;
        int[] pixels = new int[size * size];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                boolean border = x < 2 || y < 2 || x >= size - 2 || y >= size - 2;
                pixels[y * size + x] = border ? 0x202020 : rgb;
            }
        }
        return png(size, size, pixels);
    }

    /**
     * A floor tile: a light fill per floor, a grid line on its edges and a small patch of
     * pseudo-random pixels seeded by the tile address, so each tile differs and is not a
     * near-empty file (the SDK treats tiles of 334 bytes or less as empty).
     */
    static byte[] tile(int floor, int z, int x, int y) {
        int fill = floor % 2 == 0 ? 0xF2EEE6 : 0xE6EEF2;
        int[] pixels = new int[TILE_SIZE * TILE_SIZE];
        long seed = ((long) floor * 31 + z) * 1_000_003L + (long) x * 7919 + y;
        for (int py = 0; py < TILE_SIZE; py++) {
            for (int px = 0; px < TILE_SIZE; px++) {
                int c = fill;
                if (px == 0 || py == 0) {
                    c = 0xB4B4B4;
                } else if (px < 24 && py < 24) {
                    seed = seed * 6364136223846793005L + 1442695040888963407L;
                    c = (int) (seed >>> 40) & 0xFFFFFF;
                }
                pixels[py * TILE_SIZE + px] = c;
            }
        }
        return png(TILE_SIZE, TILE_SIZE, pixels);
    }

    /** Slippy-map tile x of a longitude at zoom z. */
    static int tileX(double lng, int z) {
        return (int) Math.floor((lng + 180) / 360 * (1 << z));
    }

    /** Slippy-map tile y of a latitude at zoom z. */
    static int tileY(double lat, int z) {
        double r = Math.toRadians(lat);
        return (int) Math.floor((1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2 * (1 << z));
    }

    /**
     * Zip of the tiles covering the bounds for the floors and zoom levels, entries named
     * l{floor}_z{z}_x{x}_y{y}.png (the SDK prefixes v{version}_ when it unpacks them), flat, as
     * the default map style's tiles lie in the data set's tiles folder.
     */
    static byte[] tileZip(double minLat, double minLng, double maxLat, double maxLng, int[] floors, int minZoom, int maxZoom) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int floor : floors) {
                for (int z = minZoom; z <= maxZoom; z++) {
                    for (int x = tileX(minLng, z); x <= tileX(maxLng, z); x++) {
                        for (int y = tileY(maxLat, z); y <= tileY(minLat, z); y++) {
                            byte[] png = tile(floor, z, x, y);
                            ZipEntry entry = new ZipEntry("l" + floor + "_z" + z + "_x" + x + "_y" + y + ".png");
                            // Stored, so each entry's size is in its local header: the SDK's
                            // unpacker reads ZipEntry.getSize() while streaming.
                            CRC32 crc = new CRC32();
                            crc.update(png);
                            entry.setMethod(ZipEntry.STORED);
                            entry.setSize(png.length);
                            entry.setCompressedSize(png.length);
                            entry.setCrc(crc.getValue());
                            zip.putNextEntry(entry);
                            zip.write(png);
                            zip.closeEntry();
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    /** An 8-bit RGB PNG of the given 0xRRGGBB pixels. */
    static byte[] png(int width, int height, int[] pixels) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DeflaterOutputStream out = new DeflaterOutputStream(raw, new Deflater(Deflater.BEST_COMPRESSION))) {
                for (int y = 0; y < height; y++) {
                    out.write(0); // filter: none
                    for (int x = 0; x < width; x++) {
                        int c = pixels[y * width + x];
                        out.write((c >> 16) & 0xFF);
                        out.write((c >> 8) & 0xFF);
                        out.write(c & 0xFF);
                    }
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(png);
            data.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            DataOutputStream h = new DataOutputStream(header);
            h.writeInt(width);
            h.writeInt(height);
            h.write(new byte[]{8, 2, 0, 0, 0}); // 8 bits, RGB, deflate, no filter set, no interlace
            chunk(data, "IHDR", header.toByteArray());
            chunk(data, "IDAT", raw.toByteArray());
            chunk(data, "IEND", new byte[0]);
            return png.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(DataOutputStream out, String type, byte[] body) throws IOException {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        out.writeInt(body.length);
        out.write(typeBytes);
        out.write(body);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(body);
        out.writeInt((int) crc.getValue());
    }
}
