package com.jieli.jl_bt_ota.util;

import android.content.Context;

/**
 * Stand-in for the JieLi OTA SDK (a vendor library no registry serves): its log switches.
 */
public final class JL_Log {
    private static boolean log;
    private static boolean saveToFile;

    private JL_Log() {
    }

    public static void setLog(boolean enable) {
        log = enable;
    }

    public static void setIsSaveLogFile(Context context, boolean save) {
        saveToFile = save;
    }
}
