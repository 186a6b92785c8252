/*
 * This app's side of the floating countdown pill. The pill is drawn by a separate app,
 * com.landano.pill, which reads Settings.Global keys of the dati_pill_ family: mode (off, wait,
 * lock, or hide while suppressed), due (the due time in elapsedRealtime milliseconds, -1 when
 * off), log (the pill's line) and react (a short reaction word, with react_at its time). Writing
 * Settings.Global needs a system-level permission; any failure is swallowed.
 */
package com.landano.dati;

import android.content.ContentResolver;
import android.content.Context;
import android.os.SystemClock;
import android.provider.Settings;

public final class FloatPill {
    private FloatPill() {}

    /** 把倒计时状态写给浮标。 */
    public static void sync(Context c) {
        try {
            ContentResolver r = c.getContentResolver();
            String mode = Remind.floatOn(c) ? Remind.state(c) : "off";
            if (SystemClock.elapsedRealtime() < Remind.prefs(c).getLong("pillHideUntil", 0L)) mode = "hide";
            long due = Remind.minutes(c) <= 0 ? -1L : Remind.dueAt(c);
            Settings.Global.putString(r, "dati_pill_mode", mode);
            Settings.Global.putString(r, "dati_pill_due", String.valueOf(due));
            Settings.Global.putString(r, "dati_pill_log", Remind.flowerPillLog(c));
        } catch (Throwable ignored) {}
    }

    /** 过关后浮标隐藏 sec 秒。 */
    public static void suppressAndSync(Context c, long sec) {
        try {
            Remind.prefs(c).edit().putLong("pillHideUntil", SystemClock.elapsedRealtime() + sec * 1000L).apply();
        } catch (Throwable ignored) {}
        sync(c);
    }

    /** 浮标上的小表情：spark / love / happy / shy。 */
    public static void react(Context c, String word) {
        try {
            ContentResolver r = c.getContentResolver();
            Settings.Global.putString(r, "dati_pill_react", word == null ? "" : word);
            Settings.Global.putString(r, "dati_pill_react_at", String.valueOf(SystemClock.elapsedRealtime()));
        } catch (Throwable ignored) {}
    }
}
