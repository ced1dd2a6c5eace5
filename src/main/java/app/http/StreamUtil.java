/*
 * Close helpers that swallow errors, plus a reader that turns a whole InputStream into a String.
 * readToString gathers 2048-byte chunks and concatChunks joins them into one array. decodeUtf8
 * then drops a leading UTF8_BOM marker and decodes the rest as UTF-8.
 */
package app.http;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;

/**
 * Stream close and read helpers
 */
public abstract class StreamUtil {

	/**
	 * Three marker bytes that decodeUtf8 strips when the data starts with them.
	 */
	private static final byte[] UTF8_BOM = { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF };

	// close InputStream quietly
	public static void closeQuietly(final InputStream inputStream) {
		if (inputStream != null) {
			try {
				inputStream.close();
			} catch (final Exception ignored) {
			}
		}
	}

	// close OutputStream quietly
	public static void closeOutputStream(final OutputStream outputStream) {
		if (outputStream != null) {
			try {
				outputStream.close();
			} catch (final Exception ignored) {
			}
		}
	}

	// close Writer
	public static void closeWriter(final Writer writer) {
		// Unlike the two stream helpers, this one swallows only IOException.
		try {
			if (writer != null) {
				writer.close();
			}
		} catch (final IOException ignored) {
		}
	}

    /**
     * allocationSize must equal the sum of the chunk lengths, or arraycopy throws. For example,
     * lengths 2048, 2048 and 904 exactly fill a 5000-byte array.
     */
    private static byte[] concatChunks(final ArrayList bufArray, final ArrayList lengthArray, final int allocationSize) {
        if (bufArray != null) {
            final int bufs = bufArray.size();
            final byte[] returnArray = new byte[allocationSize];
            int destPos = 0;
            for (int i = 0; i < bufs; i++) {
                final byte[] buf = (byte[]) bufArray.get(i);
                final int bufSize = ((Integer) lengthArray.get(i)).intValue();
                System.arraycopy(buf, 0, returnArray, destPos, bufSize);
                destPos = destPos + bufSize;
            }
            return returnArray;
        }
        return new byte[0];
    }

	public static String readToString(final InputStream inputStream, final Logger lg) throws IOException {
		if (inputStream != null) {
			final ArrayList bytes = new ArrayList();
			final ArrayList segments = new ArrayList();
			try {
				byte[] buffer = new byte[2048];
				int inSize = 0;
				int size = 0;
				while (true) {
					// A read of 0 or -1 ends the loop. A new buffer is allocated after each read
					// because the list keeps a reference to the previous one.
					size = inputStream.read(buffer);
					if (size <= 0)
						break;
					bytes.add(buffer);
					segments.add(Integer.valueOf(size));
					inSize += size;
					buffer = new byte[2048];
				}
				// An empty stream gives inSize 0, an empty array and therefore "".
				return decodeUtf8(concatChunks(bytes, segments, inSize), lg);
			} catch (final UnsupportedEncodingException e) {
				if (lg != null)
					lg.log(Log.INFO, HttpClient.class, "Data encoding error", null);
			}
			return "";
		}
		return "";
	}

    private static String decodeUtf8(byte[] data, final Logger logger) {
        // Needs more than two bytes, so a 3-byte input made only of the marker decodes to an empty
        // string.
        if (data.length > 2 && data[0] == UTF8_BOM[0] && data[1] == UTF8_BOM[1] && data[2] == UTF8_BOM[2]) {
            final byte[] newData = new byte[data.length - 3];
            System.arraycopy(data, 3, newData, 0, data.length - 3);
            data = newData;
        }
        try {
            return new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            if (logger != null) {
                logger.log(Log.INFO, HttpClient.class, "Encoding error in data", null);
            }
        }
        return null;
    }
}
