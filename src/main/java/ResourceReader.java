/*
 * Loads a resource from the application jar into a byte array. The stream is copied in 1024-byte
 * chunks and closed in the finally block. A missing resource or a read error returns null rather
 * than throwing.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** Reads a whole resource file from the application jar; null when it is missing. */
public class ResourceReader {

    public static byte[] readBytes(String path) {
        InputStream in = ResourceReader.class.getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            // The loop ends on a read of 0 or less, which includes -1 at end of stream.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }
}
