/*
 * The app's accessibility service. While connected it watches window changes to tell how long the
 * other app (爱意吉, whose package is AIYIJI) has been out of the foreground, which Remind uses to
 * clear a stale niuniu_using flag, and it can start Lock from the service. pillAlive asks the
 * accessibility manager whether the pill app's service is enabled and running.
 */
package com.landano.dati;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import java.util.List;

public class Guard extends AccessibilityService {
    /** 爱意吉的包名。 */
    static final String AIYIJI = "com.aiyiji.tv";
    static final String PILL = "com.landano.pill";

    static volatile Guard on;
    /** elapsedRealtime when 爱意吉 was last seen leaving the front (or the service connected). */
    static volatile long leftAt;
    static volatile boolean aiyijiFront;

    public static boolean connected() { return on != null; }

    /** 爱意吉离开前台的毫秒数；正在前台为 0。 */
    public static long nonAiyijiMs() {
        if (aiyijiFront) return 0;
        return SystemClock.elapsedRealtime() - leftAt;
    }

    /** 已连上时由服务拉起答题页。 */
    public static boolean launchLock() {
        Guard g = on;
        if (g == null) return false;
        try {
            Intent i = new Intent(g, Lock.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            g.startActivity(i);
            return true;
        } catch (Throwable t) { return false; }
    }

    /** 悬浮倒计时的无障碍服务是否已开启并在运行。 */
    public static boolean pillAlive(Context c) {
        try {
            AccessibilityManager am = (AccessibilityManager) c.getSystemService(Context.ACCESSIBILITY_SERVICE);
            if (am == null) return false;
            List<AccessibilityServiceInfo> l = am.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK);
            if (l == null) return false;
            for (AccessibilityServiceInfo i : l) {
                if (i.getResolveInfo() != null && i.getResolveInfo().serviceInfo != null
                        && PILL.equals(i.getResolveInfo().serviceInfo.packageName)) return true;
            }
        } catch (Throwable ignored) {}
        return false;
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        leftAt = SystemClock.elapsedRealtime();
        aiyijiFront = false;
        on = this;
        Trace.send(this, "guard_up", true, "guard", "守护无障碍已连接");
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent e) {
        if (e == null || e.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return;
        CharSequence p = e.getPackageName();
        if (p == null) return;
        boolean front = AIYIJI.equals(p.toString());
        if (aiyijiFront && !front) leftAt = SystemClock.elapsedRealtime();
        aiyijiFront = front;
    }

    @Override
    public void onInterrupt() {}

    @Override
    public void onDestroy() {
        if (on == this) on = null;
        super.onDestroy();
    }
}
