/*
 * Combines a default key built from the context with the night-mode bits of the current UI
 * configuration, so the digest, equality and hash code change when the night mode changes. The
 * constructor is private, so obtain is the only way to build one.
 */
package app.signature;

import android.content.Context;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

import app.util.HashUtils;

import app.options.DigestUpdatable;

public final class UiModeKey implements DigestUpdatable {
    private final int uiMode;
    private final DigestUpdatable wrappedKey;

    private UiModeKey(int uiMode, DigestUpdatable wrappedKey) {
        this.uiMode = uiMode;
        this.wrappedKey = wrappedKey;
    }

    public static DigestUpdatable obtain(Context context) {
        DigestUpdatable defaultKey = DefaultKey.create(context);
        int currentUiMode = context.getResources().getConfiguration().uiMode;
        // keep only the night-mode bits
        return new UiModeKey(currentUiMode & 48, defaultKey);
    }

    @Override
    public void updateDigest(MessageDigest digest) {
        this.wrappedKey.updateDigest(digest);
        // The mode is written as 4 bytes after the wrapped key's bytes; ByteBuffer is big-endian
        // by default, so 32 becomes 00 00 00 20.
        byte[] modeBytes = ByteBuffer.allocate(4).putInt(this.uiMode).array();
        digest.update(modeBytes);
    }

    public boolean equals(Object other) {
        boolean result;
        if(other instanceof UiModeKey) {
            UiModeKey otherKey = (UiModeKey)other;
            if(this.uiMode == otherKey.uiMode && this.wrappedKey.equals(otherKey.wrappedKey)) {
                result = true;
            } else {
                result = false;
            }
        } else {
            result = false;
        }

        return result;
    }

    @Override
    public int hashCode() {
        return HashUtils.hash(this.wrappedKey, this.uiMode);
    }
}
