/*
 * Provides one shared key that adds nothing to a digest, for use where a key is required but no
 * data should affect the result.
 */
package app.signature;

import java.security.MessageDigest;

import app.options.DigestUpdatable;

public final class EmptySignature implements DigestUpdatable {
    private static final EmptySignature INSTANCE = new EmptySignature();

    private EmptySignature() {
    }

    public static EmptySignature getInstance() {
        return INSTANCE;
    }

    @Override
    public void updateDigest(MessageDigest digest) {
    }

    @Override
    public String toString() {
        return "EmptySignature";
    }
}
