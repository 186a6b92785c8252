/*
 * Runs Sync, Trace and Voice against the stub server that Stub.up starts and names in the
 * "dati.api" property. The network calls run asynchronously, so await polls a condition every 50
 * ms for up to 100 tries, about 5 s, and then asserts it. cloudSave posts JSON tagged with this
 * device's Sn, as another device would. The tests check that pull adopts newer cloud settings but
 * keeps local ones when the local cloudAt is later. They also check that flower totals, records
 * and events reach the stub, and that speech is fetched once and then served from the cache.
 * Pointing "dati.api" at a "/gone" path makes requests fail, and each test's Stub.up resets it.
 */
package com.landano.dati;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.provider.Settings;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The app's own network calls against the running stubs/server.py. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    final Application app = RuntimeEnvironment.getApplication();

    static void await(Callable<Boolean> c) throws Exception {
        // The loop stops as soon as the condition holds. The final call checks it once more, so a
        // timeout fails the assert.
        for (int i = 0; i < 100 && !c.call(); i++) Thread.sleep(50);
        assertTrue(c.call());
    }

    /**
     * The sn is URL-encoded because it travels in a query string.
     */
    String sn() throws Exception { return URLEncoder.encode(Sn.get(app), "UTF-8"); }

    /** Another device saves settings under this sn. */
    void cloudSave(String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(Stub.up() + "/dati/remind").openConnection();
        c.setDoOutput(true);
        OutputStream os = c.getOutputStream();
        // put("sn") sets or overwrites the sn field, so the saved settings land under this device.
        os.write(new JSONObject(json).put("sn", Sn.get(app)).toString().getBytes("UTF-8"));
        os.close();
        // getResponseCode sends the request and waits for the reply.
        assertEquals(200, c.getResponseCode());
    }

    @Test public void settingsPushThenPull() throws Exception {
        Stub.up();
        Remind.applyAge(app, "7");
        Sync.push(app);
        // The match relies on the stub's JSON text, which has a space after the colon.
        await(() -> Stub.get("/dati/remind?sn=" + sn()).contains("\"age\": 7"));
        await(() -> Remind.prefs(app).getLong("cloudAt", 0) > 0);
        cloudSave("{\"age\": 10, \"mode\": \"mix\"}");
        Sync.pull(app);
        await(() -> Remind.age(app) == 10);
        assertEquals("mix", Remind.mode(app));
        // A cloud copy older than the local stamp does not win.
        cloudSave("{\"age\": 5}");
        // A local stamp this far ahead is later than any cloud save.
        Remind.prefs(app).edit().putLong("cloudAt", Long.MAX_VALUE / 2).apply();
        Sync.pull(app);
        // No condition can show that nothing changed, so the test waits a fixed second before
        // checking.
        Thread.sleep(1000);
        assertEquals(10, Remind.age(app));
    }

    @Test public void flowerGainThenBloom() throws Exception {
        Stub.up();
        Remind.addFlowerBonus(app, 3);
        // A bonus starts an upload, and flowerPending turning false marks its end.
        await(() -> !Sync.flowerPending());
        assertTrue(Stub.get("/dati/flower?sn=" + sn()).contains("\"total\": 3"));
        Sync.bloom(app);
        await(() -> Remind.earnedToday(app));
        assertEquals(3, Remind.flowerTotal(app));
        // After one bloom the total is the 3 added and the streak is one day.
        assertEquals(1, Remind.flowerStreak(app));
    }

    @Test public void recordAndEventArrive() throws Exception {
        Stub.up();
        Remind.keep(app, "3 + 4", "7", true, 2000, 1000, false);
        Trace.send(app, "probe", true, "test", "hello");
        await(() -> Stub.get("/dati/record?sn=" + sn()).contains("\"3 + 4\""));
        await(() -> Stub.get("/dati/event?sn=" + sn()).contains("\"probe\""));
        // Accessibility on, but Guard is not connected: the diag goes out as a failure.
        Settings.Secure.putInt(app.getContentResolver(), "accessibility_enabled", 1);
        Trace.lastSnap = "";
        // With accessibility enabled but Guard never connected, the note is sent as an event with
        // ok false under the source "guardless".
        Trace.note(app, "guardless");
        await(() -> Stub.get("/dati/event?sn=" + sn()).contains("\"ok\": false, \"source\": \"guardless\""));
    }

    /** A clip after cloud speech does not report that speech again. */
    @Test public void clipAfterTtsReportsOnce() throws Exception {
        Stub.up();
        // Every clip reports a 100 ms length and no preparation delay, so playback under the
        // shadow ends quickly.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
        Voice v = new Voice(app);
        int[] done = {0};
        v.speakTts("小朋友你好", () -> done[0]++, null);
        // Each poll advances the main looper 50 ms so the player's completion callbacks can run.
        await(() -> { ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS); return done[0] == 1; });
        v.speak("请闭眼");
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        // The clip played after the speech must not run the speech's callback a second time.
        assertEquals(1, done[0]);
        v.release();
    }

    @Test public void ttsFetchedAndCached() throws Exception {
        String at = Stub.up();
        Voice v = new Voice(app);
        File f = v.fetchOrCache("小朋友你好");
        assertNotNull(f);
        // At least 200 bytes shows that an audio body arrived, not an empty reply.
        assertTrue(f.length() >= 200);
        // Cached: the server is not asked again.
        System.setProperty("dati.api", at + "/gone");
        // With the server path broken, getting the same File back can only come from the cache.
        assertEquals(f, v.fetchOrCache("小朋友你好"));
        v.release();
    }

    @Test public void non200LeavesSettings() throws Exception {
        String at = Stub.up();
        cloudSave("{\"age\": 11, \"count\": 9}");
        System.setProperty("dati.api", at + "/gone");
        Sync.pull(app);
        Voice v = new Voice(app);
        assertNull(v.fetchOrCache("没有缓存的一句"));
        v.release();
        Thread.sleep(1000);
        // The age is not the cloud's 11, and cloudAt stays 0, so the failed pull stored nothing.
        assertEquals(5, Remind.age(app));
        assertEquals(0, Remind.prefs(app).getLong("cloudAt", 0));
    }
}
