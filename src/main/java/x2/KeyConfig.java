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

    public void clear() {
        keyNameIcon = "";
        X = Y = M = P = R = D = keyData = timing = progressA = progressB = progressC = pageIndex = 0;
        childKbtns.clear();
    }

    @Override
    public String toString() {
        return "KeyConfig{" + keyNameIcon + " X=" + X + " Y=" + Y + " M=" + M + " P=" + P + " R=" + R
                + " D=" + D + " keyData=" + keyData + " page=" + pageIndex + " children=" + childKbtns.size() + '}';
    }
}
