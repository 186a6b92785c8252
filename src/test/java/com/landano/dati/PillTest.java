/*
 * Checks that FloatPill copies Remind's state into named Settings.Global keys, and that Guard, an
 * accessibility service, times how long windows outside Guard.AIYIJI stay in front. The first test
 * moves the pill mode through the reminder's state, a timed hide, the reminder switched off, and a
 * reaction. The second connects Guard, feeds it window-change events, and checks that a
 * "niuniu_using" flag of 1 reads as off after checkStaleNiuniu. It then checks that Guard starts
 * Lock and that Sn.get gives the same value twice.
 */
package com.landano.dati;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** FloatPill's keys, Guard's window events, Sn. */
@RunWith(RobolectricTestRunner.class)
public class PillTest {
    final Application app = RuntimeEnvironment.getApplication();
    final ContentResolver r = app.getContentResolver();

    /**
     * Each test points the app at the stub server before it runs.
     */
    @Before public void stub() throws Exception { Stub.up(); }

    @Test public void pillFollowsRemind() {
        FloatPill.sync(app);
        assertEquals(Remind.state(app), Settings.Global.getString(r, "dati_pill_mode"));
        assertEquals(String.valueOf(Remind.dueAt(app)), Settings.Global.getString(r, "dati_pill_due"));
        assertEquals(Remind.flowerPillLog(app), Settings.Global.getString(r, "dati_pill_log"));
        FloatPill.suppressAndSync(app, 1800);
        assertEquals("hide", Settings.Global.getString(r, "dati_pill_mode"));
        // Under Robolectric, SystemClock.sleep moves the emulated clock forward instead of
        // blocking. 1,801,000 ms is one second past the 1800-second hide, so the next sync no
        // longer writes "hide".
        SystemClock.sleep(1_801_000);
        FloatPill.sync(app);
        assertEquals("lock", Settings.Global.getString(r, "dati_pill_mode"));
        // Applying "0" switches the reminder off, so the pill mode reads "off" and the due value
        // reads "-1".
        Remind.apply(app, "0");
        assertEquals("off", Settings.Global.getString(r, "dati_pill_mode"));
        assertEquals("-1", Settings.Global.getString(r, "dati_pill_due"));
        FloatPill.react(app, "love");
        assertEquals("love", Settings.Global.getString(r, "dati_pill_react"));
    }

    static AccessibilityEvent window(String pkg) {
        // A window-state change carrying only a package name is enough to stand for an app coming
        // to the front.
        AccessibilityEvent e = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        e.setPackageName(pkg);
        return e;
    }

    @Test public void guardWatchesWindows() {
        // Before the service has connected, launchLock returns false.
        assertFalse(Guard.launchLock());
        ServiceController<Guard> sc = Robolectric.buildService(Guard.class).create();
        Guard g = sc.get();
        g.onServiceConnected();
        assertTrue(Guard.connected());
        g.onAccessibilityEvent(window(Guard.AIYIJI));
        SystemClock.sleep(5_000);
        // Time spent in Guard.AIYIJI's own package does not count.
        assertEquals(0, Guard.nonAiyijiMs());
        g.onAccessibilityEvent(window("com.other.app"));
        SystemClock.sleep(12_000);
        // After a switch to another package, all 12 s of elapsed clock count.
        assertEquals(12_000, Guard.nonAiyijiMs());
        Settings.Global.putInt(r, "niuniu_using", 1);
        Remind.checkStaleNiuniu(app, "check");
        assertFalse(Remind.niuniuUsing(app));
        assertTrue(Guard.launchLock());
        // Guard starts Lock from its own service context, so the intent is read from the service's
        // shadow.
        Intent i = shadowOf(g).getNextStartedActivity();
        assertEquals(Lock.class.getName(), i.getComponent().getClassName());
        sc.destroy();
        assertFalse(Guard.connected());
        String sn = Sn.get(app);
        assertEquals(sn, Sn.get(app));
    }
}
