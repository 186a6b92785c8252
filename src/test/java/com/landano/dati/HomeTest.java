/*
 * Robolectric tests of Home: a parent edits settings through the live activity and sees them
 * stored and shown, and the boot receiver starts Stay and then opens Lock when the reminder is
 * already due.
 */
package com.landano.dati;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    final Application app = RuntimeEnvironment.getApplication();

    @Test public void parentChangesSettings() throws Exception {
        Stub.up();
        ActivityController<Home> hc = Robolectric.buildActivity(Home.class).setup();
        Home h = hc.get();
        assertTrue(Home.using());
        assertNotNull(shadowOf(app).getNextStartedService());   // Stay
        // Advances Robolectric's clock a minute, so the full 900 seconds left below shows the new
        // interval restarted the countdown at save time.
        SystemClock.sleep(60_000);
        h.minutes.setText("15");
        h.count.setText("3");
        h.age.setText("9");
        h.mode.setText("mix");
        // An emptied memN is not accepted: the stored 4 stays and load writes it back into the
        // field.
        h.memN.setText("");
        h.save();
        assertEquals(15, Remind.minutes(app));
        assertEquals(3, Remind.count(app));
        assertEquals(9, Remind.age(app));
        assertEquals("mix", Remind.mode(app));
        assertEquals(4, Remind.memN(app));
        assertEquals(15 * 60, Remind.dueLeftSec(app));
        assertTrue(h.state.getText().toString(), h.state.getText().toString().contains("还剩 900 秒"));
        // Age 9 asks division, which the range label names.
        assertTrue(h.range.getText().toString().contains("表内除法"));
        assertEquals("15", h.minutes.getText().toString());
        assertEquals("4", h.memN.getText().toString());
        // Pausing clears front, so using() turns false.
        hc.pause();
        assertFalse(Home.using());
    }

    @Test public void bootOpensDueLock() throws Exception {
        Stub.up();
        LockTest.makeDue(app);
        new Home.Boot().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Stay is started as well as the Lock activity being opened.
        assertNotNull(shadowOf(app).getNextStartedService());
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(Lock.class.getName(), i.getComponent().getClassName());
    }
}
