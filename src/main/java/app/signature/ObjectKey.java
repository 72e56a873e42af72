/*
 * Wraps a non-null object as a key whose digest bytes, equality and hash code all come from that
 * object.
 */
package app.signature;

import java.security.MessageDigest;

import app.util.Preconditions;

import app.options.DigestUpdatable;

public final class ObjectKey implements DigestUpdatable {
    private final Object object;

    public ObjectKey(Object object) {
        this.object = Preconditions.checkNotNull(object);
    }

    @Override
    public void updateDigest(MessageDigest digest) {
        // The digest is fed the string form, so two objects with equal toString() results give
        // equal digests even when equals() says they differ.
        byte[] bytes = this.object.toString().getBytes(CHARSET);
        digest.update(bytes);
    }

    public boolean equals(Object other) {
        boolean result;
        if(other instanceof ObjectKey) {
            ObjectKey otherKey = (ObjectKey)other;
            result = this.object.equals(otherKey.object);
        } else {
            result = false;
        }

        return result;
    }

    @Override
    public int hashCode() {
        return this.object.hashCode();
    }

    @Override
    public String toString() {
        return "ObjectKey{object=" + this.object + '}';
    }
}
