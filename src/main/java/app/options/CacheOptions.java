/*
 * Holds values keyed by CacheOption and turns them into digest input. updateDigest walks every
 * stored entry and lets each option's updater write its key and value into the MessageDigest.
 * Lookups fall back to the option's default only when the option is absent, and equality compares
 * the whole map.
 */
package app.options;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;
import androidx.collection.SimpleArrayMap;

import com.bumptech.glide.util.CachedHashCodeArrayMap;

import java.security.MessageDigest;

public final class CacheOptions implements DigestUpdatable {
  private final ArrayMap<CacheOption<?>, Object> values = new CachedHashCodeArrayMap<>();

  @SuppressWarnings("unchecked")
  private static <T> void applyUpdate(
      @NonNull CacheOption<T> option, @NonNull Object value, @NonNull MessageDigest md) {
    option.update((T) value, md);
  }

  @Override
  public void updateDigest(@NonNull MessageDigest messageDigest) {
    // Entries are visited in the map's index order, each cast back to its option's type by
    // applyUpdate.
    for (int i = 0; i < values.size(); i++) {
      CacheOption<?> key = values.keyAt(i);
      Object value = values.valueAt(i);
      applyUpdate(key, value, messageDigest);
    }
  }

  @SuppressWarnings({"TypeParameterUnusedInFormals", "unchecked"})
  @Nullable
  public <T> T get(@NonNull CacheOption<T> option) {
    // containsKey is checked first, so an explicitly stored null is returned as null rather than
    // replaced by the default.
    return values.containsKey(option) ? (T) values.get(option) : option.getDefaultValue();
  }

  public void putAll(@NonNull CacheOptions options) {
    // Entries copied from the other instance overwrite any entry here with an equal key.
    values.putAll((SimpleArrayMap<CacheOption<?>, Object>) options.values);
  }

  @NonNull
  public <T> CacheOptions set(@NonNull CacheOption<T> option, @Nullable T value) {
    values.put(option, value);
    return this;
  }

  @Override
  public boolean equals(Object o) {
    if (o instanceof CacheOptions) {
      CacheOptions other = (CacheOptions) o;
      return values.equals(other.values);
    }
    return false;
  }

  @Override
  public int hashCode() {
    return values.hashCode();
  }

  @Override
  public String toString() {
    return "Options{" + "values=" + values + '}';
  }
}
