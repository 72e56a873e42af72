/*
 * Builds a cache key from the package's versionCode, wrapped in ObjectKey, so keys change when the
 * version code does. If the package lookup fails, a random UUID is used instead, so every such
 * call yields a different key.
 */
package app.signature;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.UUID;

import app.options.DigestUpdatable;

/**
 * The application's default key: its version code, so cached entries change with each release.
 */
final class DefaultKey {
    private DefaultKey() {
    }

    static DigestUpdatable create(Context context) {
        String version;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = String.valueOf(info.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            version = UUID.randomUUID().toString();
        }
        return new ObjectKey(version);
    }
}
