/*
 * Describes a named option with a default value and an Updater that feeds the option's key bytes
 * and a value into a MessageDigest. Equality and hashing use the key alone. Two options with the
 * same key but different defaults or updaters therefore count as the same map key in CacheOptions.
 */
package app.options;

import java.security.MessageDigest;

import com.bumptech.glide.util.Preconditions;

public final class CacheOption<T> {
    private final String key;
    private final T defaultValue;
    private final Updater<T> updater;
    private volatile byte[] keyBytes;

    public interface Updater<T> {

        void update(byte[] keyBytes, T value, MessageDigest messageDigest);
    }

    /**
     * A shared updater that ignores its input, so options built by keyOnly and withDefault add
     * nothing to a digest.
     */
    private static final Updater<Object> EMPTY_UPDATER =
            new Updater<Object>() {
                @Override
                public void update(byte[] keyBytes, Object value, MessageDigest messageDigest) {

                }
            };

    public static <T> CacheOption<T> of(String key, T defaultValue, Updater<T> updater){
        return new CacheOption<>(key, defaultValue, updater);
    }

    private static <T> Updater<T> emptyUpdater(){
        return (Updater<T>) EMPTY_UPDATER;
    }

    private CacheOption(String key, T defaultValue, Updater<T> updater){
        // Preconditions throws at construction for a null or empty key and for a null updater.
        this.key = Preconditions.checkNotEmpty(key);
        this.defaultValue = defaultValue;
        this.updater = Preconditions.checkNotNull(updater);
    }

    /**
     * Encodes the key with DigestUpdatable.CHARSET once and caches the bytes. Because the field is
     * volatile and unlocked, concurrent first calls may each encode the key, producing equal
     * arrays.
     */
    private byte[] getKeyBytes(){
        if (keyBytes == null){
            keyBytes = key.getBytes(DigestUpdatable.CHARSET);
        }
        return keyBytes;
    }
    public static <T> CacheOption<T> keyOnly(String key){
        return of(key, null, CacheOption.<T>emptyUpdater());
    }

    public static <T> CacheOption<T> withDefault(String key, T defaultValue){
        return of(key, defaultValue, CacheOption.<T>emptyUpdater());
    }

    public T getDefaultValue() {
        return defaultValue;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof CacheOption){
            CacheOption<?> other = (CacheOption<?>) o;
            return key.equals(other.key);
        }
        return false;
    }

    public void update(T value, MessageDigest digest){
        updater.update(getKeyBytes(), value, digest);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return "Option{"
                + "key='"
                + key
                + '\''
                + '}';
    }
}
