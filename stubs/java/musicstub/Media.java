// Stand-in for the app's music service, used when running the app here: generates the CDN's JPEG images
// (uploaded image scaled, or a solid-colour placeholder) and the stream host's short WAV tones.
package musicstub;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.imageio.ImageIO;

final class Media {
    private Media() {
    }

    /** A w x h JPEG: the uploaded image scaled, or (no upload) a solid colour derived from the id. */
    static byte[] jpeg(BufferedImage upload, String id, int w, int h) {
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        if (upload == null) {
            g.setColor(Color.getHSBColor(Math.floorMod(id.hashCode() * 37, 360) / 360f, 0.45f, 0.8f));
            g.fillRect(0, 0, w, h);
        } else {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(upload, 0, 0, w, h, null);
        }
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            ImageIO.write(out, "jpg", bytes);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    /** Decodes an upload: base64 (whitespace and line breaks ignored) of any image format ImageIO reads. */
    static BufferedImage decode(String base64) {
        try {
            byte[] raw = Base64.getDecoder().decode(base64 == null ? "" : base64.replaceAll("\\s+", ""));
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(raw));
            if (image != null) return image;
        } catch (IllegalArgumentException | IOException e) {
            // falls through to the error
        }
        throw new Store.Fail(400, "7102", "The image could not be decoded");
    }

    /** A 1.5 s mono 16-bit 22.05 kHz WAV sine tone whose pitch depends on the track id. */
    static byte[] wav(String id) {
        int rate = 22050, samples = rate * 3 / 2, dataLen = samples * 2;
        double freq = 220 * Math.pow(2, Math.floorMod(id.hashCode(), 24) / 12.0);
        ByteBuffer b = ByteBuffer.allocate(44 + dataLen).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataLen).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        b.putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataLen);
        for (int i = 0; i < samples; i++) {
            double fade = Math.min(1, Math.min(i, samples - i) / (rate * 0.05));
            b.putShort((short) (Math.sin(2 * Math.PI * freq * i / rate) * 12000 * fade));
        }
        return b.array();
    }
}
