/*
 * Reads the device serial that Sync, Trace and Remind send with every request. The public API
 * comes first, then the hidden ro.serialno property through reflection, as Remind.screenOnRaw
 * reads its property. Any failure, null, blank or "unknown" value counts as none, so get returns
 * "" rather than null when no serial can be read.
 */
package com.landano.dati;

import android.content.Context;
import android.os.Build;

public final class Sn {
    private Sn() {}

    public static String get(Context c) {
        String s = null;
        try { if (Build.VERSION.SDK_INT >= 26) s = Build.getSerial(); } catch (Throwable ignored) {}
        if (!ok(s)) s = Build.SERIAL;
        if (!ok(s)) {
            try {
                Class<?> sp = Class.forName("android.os.SystemProperties");
                s = (String) sp.getMethod("get", String.class, String.class).invoke(null, "ro.serialno", "");
            } catch (Throwable ignored) {}
        }
        return ok(s) ? s.trim() : "";
    }

    static boolean ok(String s) {
        return s != null && s.trim().length() > 0 && !"unknown".equalsIgnoreCase(s.trim());
    }
}
