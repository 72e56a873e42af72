/*
 * Tests the DigestUpdatable keys by feeding each into a fresh SHA-256 digest. ObjectKey hashes the
 * UTF-8 bytes of its object's string form, so 42 and "42" digest alike, while equals still
 * compares the objects, which differ by type. EmptySignature adds nothing to the digest. UiModeKey
 * gives equal keys within one UI mode and distinct keys and digests between the day and night
 * qualifiers.
 */
package app.signature;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.content.res.Configuration;


import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.options.DigestUpdatable;

@RunWith(RobolectricTestRunner.class)
public class SignatureKeysTest {
    /**
     * A new MessageDigest per call keeps one key's bytes from mixing into another's result.
     */
    private static byte[] digest(DigestUpdatable key) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        key.updateDigest(md);
        return md.digest();
    }

    @Test
    public void objectKeyDigestsItsStringAndComparesTheObject() throws Exception {
        MessageDigest plain = MessageDigest.getInstance("SHA-256");
        plain.update("42".getBytes(StandardCharsets.UTF_8));
        assertArrayEquals(plain.digest(), digest(new ObjectKey(42)));
        assertArrayEquals(digest(new ObjectKey(42)), digest(new ObjectKey("42")));
        // Integer 42 and String "42" are not equal objects, so the keys differ even though their
        // digests match.
        assertNotEquals(new ObjectKey(42), new ObjectKey("42"));
        assertEquals(new ObjectKey("a"), new ObjectKey("a"));
        // A null object is refused when the key is built.
        assertThrows(NullPointerException.class, () -> new ObjectKey(null));
        // An empty signature must leave the digest as SHA-256 of no input at all.
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(), digest(EmptySignature.getInstance()));
    }

    @Test
    public void uiModeKeySeparatesDayAndNight() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // setQualifiers changes the running configuration, so each obtain call reads the mode in
        // force at that moment.
        RuntimeEnvironment.setQualifiers("notnight");
        DigestUpdatable day = UiModeKey.obtain(context);
        assertEquals(day, UiModeKey.obtain(context));
        assertEquals(day.hashCode(), UiModeKey.obtain(context).hashCode());
        RuntimeEnvironment.setQualifiers("night");
        DigestUpdatable night = UiModeKey.obtain(context);
        // This confirms the night qualifier really took effect, so the inequality below compares
        // two different modes.
        assertEquals(Configuration.UI_MODE_NIGHT_YES,
                context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        assertFalse(day.equals(night));
        assertFalse(java.util.Arrays.equals(digest(day), digest(night)));
    }
}
