/*
 * Checks that ConfigEntry.read returns successive entries from one stream, trimming keys and
 * values, skipping blank and equals-free lines, and returning null once input ends.
 */
package util.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class ConfigEntryTest {

    @Test
    public void readsTrimmedEntriesAndSkipsOtherLines() throws Exception {
        ByteArrayInputStream stream = new ByteArrayInputStream(
                "en = English\r\n\nno entry\n  Pos=1, 2  \nlast = x = y".getBytes());
        // Key/value pairs in order; "x = y" shows that only the first equals sign splits an entry.
        String[] expected = {"en", "English", "Pos", "1, 2", "last", "x = y"};
        for (int i = 0; i < expected.length; i += 2) {
            ConfigEntry entry = ConfigEntry.read(stream);
            assertEquals(expected[i], entry.key);
            assertEquals(expected[i + 1], entry.value);
        }
        assertNull(ConfigEntry.read(stream));
    }
}
