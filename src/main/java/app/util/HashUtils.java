package app.util;

public final class HashUtils {
    private HashUtils() {
    }

    /** Mixes the object's hash into the accumulated hash. */
    public static int hash(Object object, int accumulator) {
        return 31 * accumulator + (object == null ? 0 : object.hashCode());
    }
}
