package util.resource;

import java.io.IOException;
import java.io.InputStream;

/**
 * One "key = value" line of a configuration resource.
 */
public final class ConfigEntry {

    /** The trimmed key and value. */
    public String key, value;

    /**
     * Reads the next entry from a stream, skipping the lines without an equals sign.
     * 
     * @param stream The stream to read.
     * @return The entry, or null at the end of the stream.
     * @throws IOException If the stream cannot be read.
     */
    public static ConfigEntry read(InputStream stream) throws IOException {
        StringBuffer line = new StringBuffer();
        int ch;
        
        // Collect the bytes of each line and split it at the first equals sign.
        do {
            ch = stream.read();
            if(ch != '\n' && ch != -1) {
                // Each byte becomes one char, so only single-byte text reads as written. trim
                // removes a trailing '\r'.
                line.append((char)ch);
                continue;
            }
            // The split is at the first '=', so a value may hold more '=' signs. A last line
            // without a newline is still read, since -1 also ends a line.
            int equals = line.toString().indexOf('=');
            if(equals >= 0) {
                ConfigEntry entry = new ConfigEntry();
                entry.key = line.toString().substring(0, equals).trim();
                entry.value = line.toString().substring(equals + 1).trim();
                return entry;
            }
            line.setLength(0);
        } while(ch != -1);
        return null;
    }
}
