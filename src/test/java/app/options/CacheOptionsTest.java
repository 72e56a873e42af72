package app.options;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.junit.Test;

public class CacheOptionsTest {
    private static final CacheOption<Integer> SIZE = CacheOption.of("size", 7,
            (keyBytes, value, md) -> {
                md.update(keyBytes);
                md.update(value.byteValue());
            });
    private static final CacheOption<String> NAME = CacheOption.withDefault("name", "none");

    private static byte[] digest(CacheOptions options) throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5");
        options.updateDigest(md);
        return md.digest();
    }

    @Test
    public void getSetAndDigest() throws Exception {
        CacheOptions options = new CacheOptions();
        assertEquals(Integer.valueOf(7), options.get(SIZE));
        // defaults are never hashed
        assertArrayEquals(MessageDigest.getInstance("MD5").digest(), digest(options));

        options.set(SIZE, 3).set(NAME, null);
        assertNull(options.get(NAME));
        MessageDigest expected = MessageDigest.getInstance("MD5");
        expected.update("size".getBytes(StandardCharsets.UTF_8));
        expected.update((byte) 3);
        assertArrayEquals(expected.digest(), digest(options));

        CacheOptions other = new CacheOptions().set(CacheOption.keyOnly("size"), 9);
        options.putAll(other);
        assertEquals(Integer.valueOf(9), options.get(SIZE));
        assertEquals(new CacheOptions().set(SIZE, 9).set(NAME, null), options);
    }

    @Test
    public void optionIdentityIsTheKey() {
        assertEquals(SIZE, CacheOption.withDefault("size", 1));
        assertThrows(IllegalArgumentException.class, () -> CacheOption.keyOnly(""));
        assertEquals("Http request failed with status code: 404", new HttpStatusException(404).getMessage());
    }
}
