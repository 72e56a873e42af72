package k0;

import java.util.UUID;

public final class UuidUtils {
    private UuidUtils() {
    }

    public static boolean contains(UUID[] uuids, UUID uuid) {
        if (uuids == null) {
            return false;
        }
        for (UUID one : uuids) {
            if (one.equals(uuid)) {
                return true;
            }
        }
        return false;
    }
}
