/*
 * Stand-in for the dashcam device, written for this project (not the device's software): draws the
 * live-view frames and the photos the stand-in takes, with java.awt (headless) and ImageIO.
 */
package standin;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import javax.imageio.ImageIO;

/** Front pictures are blue with a circle, rear pictures orange with a square; each carries its label. */
final class Pictures {

    static final int FRAME_WIDTH = 320, FRAME_HEIGHT = 180;
    static final int PHOTO_WIDTH = 640, PHOTO_HEIGHT = 360;

    private static final Color FRONT_BG = new Color(30, 70, 160);
    private static final Color REAR_BG = new Color(190, 100, 20);

    private Pictures() {
    }

    /** One live-view frame: the label, the frame counter and a bar that moves with the counter. */
    static byte[] liveFrame(boolean front, int counter) {
        BufferedImage img = new BufferedImage(FRAME_WIDTH, FRAME_HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        paintScene(g, front, FRAME_WIDTH, FRAME_HEIGHT);
        int x = (counter * 8) % FRAME_WIDTH;
        g.setColor(Color.WHITE);
        g.fillRect(x, FRAME_HEIGHT - 20, 24, 12);
        // the counter in binary as a row of lamps, so frames differ even without fonts
        for (int bit = 0; bit < 16; bit++) {
            g.setColor(((counter >> bit) & 1) == 1 ? Color.GREEN : Color.DARK_GRAY);
            g.fillRect(FRAME_WIDTH - 12 - bit * 12, 6, 9, 9);
        }
        text(g, (front ? "FRONT" : "REAR") + " LIVE", 10, 40, 22);
        text(g, "frame " + counter, 10, 70, 16);
        g.dispose();
        return jpeg(img);
    }

    /** A photo taken at {@code time}, with EXIF date and GPS position. */
    static byte[] photo(boolean front, LocalDateTime time, double latitude, double longitude) {
        BufferedImage img = new BufferedImage(PHOTO_WIDTH, PHOTO_HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        paintScene(g, front, PHOTO_WIDTH, PHOTO_HEIGHT);
        text(g, (front ? "FRONT" : "REAR") + " PHOTO", 20, 60, 40);
        text(g, time.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")), 20, 110, 28);
        g.dispose();
        return withExif(jpeg(img), time, latitude, longitude);
    }

    private static void paintScene(Graphics2D g, boolean front, int w, int h) {
        g.setColor(front ? FRONT_BG : REAR_BG);
        g.fillRect(0, 0, w, h);
        g.setColor(Color.WHITE);
        g.setStroke(new BasicStroke(4));
        int s = h / 3;
        if (front) {
            g.drawOval(w - s - 20, h - s - 30, s, s);
        } else {
            g.drawRect(w - s - 20, h - s - 30, s, s);
        }
    }

    /** Text needs a font; on a machine without fonts the picture keeps its shapes only. */
    private static void text(Graphics2D g, String s, int x, int y, int size) {
        try {
            g.setColor(Color.WHITE);
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, size));
            g.drawString(s, x, y);
        } catch (Throwable ignored) {
            // no fonts here
        }
    }

    private static byte[] jpeg(BufferedImage img) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (!ImageIO.write(img, "jpg", out)) throw new IOException("no JPEG writer");
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Inserts an EXIF APP1 segment (IFD0 DateTime + GPS IFD) after the JFIF APP0 segment, or after
     * SOI when there is none.
     */
    static byte[] withExif(byte[] jpeg, LocalDateTime time, double latitude, double longitude) {
        byte[] tiff = exifTiff(time, latitude, longitude);
        int at = 2;
        if ((jpeg[2] & 0xFF) == 0xFF && (jpeg[3] & 0xFF) == 0xE0) {
            at = 4 + (((jpeg[4] & 0xFF) << 8) | (jpeg[5] & 0xFF));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(jpeg.length + tiff.length + 16);
        out.write(jpeg, 0, at);
        int len = 2 + 6 + tiff.length;
        out.write(0xFF);
        out.write(0xE1);
        out.write(len >> 8);
        out.write(len);
        out.writeBytes("Exif\0\0".getBytes(StandardCharsets.US_ASCII));
        out.writeBytes(tiff);
        out.write(jpeg, at, jpeg.length - at);
        return out.toByteArray();
    }

    private static byte[] exifTiff(LocalDateTime time, double latitude, double longitude) {
        // Layout (big-endian, offsets from the TIFF header):
        // 0 header(8) | 8 IFD0: 2 entries (2+24+4=30) | 38 DateTime(20) | 58 GPS IFD: 5 entries
        // (2+60+4=66) | 124 latitude(24) | 148 longitude(24) | 172 end
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.writeBytes(new byte[] {'M', 'M', 0, 42, 0, 0, 0, 8});
        short16(b, 2);
        entry(b, 0x0132, 2, 20, 38);                  // DateTime, ASCII
        entry(b, 0x8825, 4, 1, 58);                   // GPS IFD pointer
        int32(b, 0);
        String dt = time.format(DateTimeFormatter.ofPattern("yyyy:MM:dd HH:mm:ss"));
        b.writeBytes(dt.getBytes(StandardCharsets.US_ASCII));
        b.write(0);
        short16(b, 5);
        b.writeBytes(new byte[] {0, 0, 0, 1, 0, 0, 0, 4, 2, 2, 0, 0});  // GPSVersionID 2.2.0.0
        b.writeBytes(new byte[] {0, 1, 0, 2, 0, 0, 0, 2, (byte) (latitude < 0 ? 'S' : 'N'), 0, 0, 0});
        entry(b, 0x0002, 5, 3, 124);
        b.writeBytes(new byte[] {0, 3, 0, 2, 0, 0, 0, 2, (byte) (longitude < 0 ? 'W' : 'E'), 0, 0, 0});
        entry(b, 0x0004, 5, 3, 148);
        int32(b, 0);
        dms(b, Math.abs(latitude));
        dms(b, Math.abs(longitude));
        return b.toByteArray();
    }

    private static void dms(ByteArrayOutputStream b, double value) {
        int deg = (int) value;
        double minutes = (value - deg) * 60;
        int min = (int) minutes;
        long secTimes1000 = Math.round((minutes - min) * 60 * 1000);
        int32(b, deg);
        int32(b, 1);
        int32(b, min);
        int32(b, 1);
        int32(b, (int) secTimes1000);
        int32(b, 1000);
    }

    private static void entry(ByteArrayOutputStream b, int tag, int type, int count, int valueOrOffset) {
        short16(b, tag);
        short16(b, type);
        int32(b, count);
        int32(b, valueOrOffset);
    }

    private static void short16(ByteArrayOutputStream b, int v) {
        b.write(v >> 8);
        b.write(v);
    }

    private static void int32(ByteArrayOutputStream b, int v) {
        b.write(v >>> 24);
        b.write(v >> 16);
        b.write(v >> 8);
        b.write(v);
    }
}
