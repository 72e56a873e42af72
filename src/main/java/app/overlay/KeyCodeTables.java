/*
 * Builds lookup tables from key icon names, and from numeric key codes, to mipmap resource ids.
 * getKeyIconMap gathers the icon names from JavaParserBLEData's two icon tables plus "ic_mark" and
 * resolves each one by reflection on R.mipmap. getKeyCodeIconMap rebuilds that table and uses it
 * to turn each key code's icon name into an image. Both methods return a new map on every call.
 */
package app.overlay;

import com.pelriren.geekgamer.global.R;
import com.pelriren.geekgamerbluetoothnative.utils.JavaParserBLEData;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * The key icons: each key's icon name and key code to its image (the mipmap of the same name).
 */
public final class KeyCodeTables {
    private KeyCodeTables() {
    }

    /** Icon name to image. */
    public static HashMap<String, Integer> getKeyIconMap() {
        HashMap<String, Integer> map = new HashMap<>();
        for (String icon : JavaParserBLEData.iconKeyCodeMap.keySet()) {
            put(map, icon, icon);
        }
        for (String icon : JavaParserBLEData.gamepadCodeIconMap.values()) {
            put(map, icon, icon);
        }
        put(map, "ic_mark", "ic_mark");
        return map;
    }

    /** Key code to image. */
    public static HashMap<Integer, Integer> getKeyCodeIconMap() {
        HashMap<Integer, Integer> map = new HashMap<>();
        HashMap<String, Integer> icons = getKeyIconMap();
        for (Map.Entry<String, String> entry : JavaParserBLEData.keyCodeIconMap.entrySet()) {
            // A code whose icon name has no mipmap is left out, so the map never holds null
            // images.
            Integer image = icons.get(entry.getValue());
            if (image != null) {
                // Keys must be decimal strings: "32" becomes 32, and a non-numeric key throws
                // NumberFormatException.
                map.put(Integer.parseInt(entry.getKey()), image);
            }
        }
        return map;
    }

    private static <K> void put(HashMap<K, Integer> map, K key, String image) {
        try {
            // An unknown name throws NoSuchFieldException, which is swallowed, so that icon is
            // simply absent.
            Field field = R.mipmap.class.getField(image);
            map.put(key, field.getInt(null));
        } catch (ReflectiveOperationException ignored) {
        }
    }
}
