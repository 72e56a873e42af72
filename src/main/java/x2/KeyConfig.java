package x2;

import java.util.ArrayList;
import java.util.List;

/**
 * One key of a mapping layout. M is the key's mode (ConfigJNIParser.M*), P its attribute flags
 * (ConfigJNIParser.ATT*), R and D its two parameters, X and Y its centre on the screen; a macro
 * key holds its child keys. Keys are map keys while they move, so equality stays identity.
 */
public class KeyConfig {
    public String keyNameIcon = "";
    public int X;
    public int Y;
    public int M;
    public int P;
    public int R;
    public int D;
    public int keyData;
    public int timing;
    public int progressA;
    public int progressB;
    public int progressC;
    public int pageIndex;
    public List<KeyConfig> childKbtns = new ArrayList<>();

    /** Resets the key's properties; its name, position, page and child keys stay. */
    public void clear() {
        M = P = R = D = timing = progressA = progressB = progressC = 0;
    }

    @Override
    public String toString() {
        return "KeyConfig{" + keyNameIcon + " X=" + X + " Y=" + Y + " M=" + M + " P=" + P + " R=" + R
                + " D=" + D + " keyData=" + keyData + " page=" + pageIndex + " children=" + childKbtns.size() + '}';
    }
}
