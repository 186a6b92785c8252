/*
 * Drives the Lock activity and the static helpers around it under Robolectric. The activity tests
 * make the reminder due with makeDue, open Lock through Remind.openLock, and then send digit and
 * Enter key events with type. They check the counters, logs and state that Remind keeps, and find
 * walks the decor view to press a button by its label. The other tests check SpinSolid's drawn
 * points across a full turn, the operand and result limits of Lock.ask for each age, and Lock.zh's
 * readings. Static values such as Lock.answer and Remind.lastLaunchAttemptMs are shared across the
 * tests in one run.
 */
package com.landano.dati;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import java.util.Random;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LockTest {
    final Application app = RuntimeEnvironment.getApplication();

    /** 把倒计时拨到已到点（静态的拉起时刻跨测试留着，清掉）。 */
    static void makeDue(Application app) {
        Remind.lastLaunchAttemptMs = 0;
        Remind.dueAt(app);
        // Storing the current elapsed-realtime value under "due" puts the due moment at now.
        Remind.prefs(app).edit().putLong("due", SystemClock.elapsedRealtime()).apply();
    }

    static void type(Lock l, String s) {
        // The key codes KEYCODE_0 to KEYCODE_9 are consecutive, so a digit maps to its key by
        // offset: '7' gives KEYCODE_0 + 7, which is KEYCODE_7. The string must hold digits only.
        for (char ch : s.toCharArray()) l.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_0 + ch - '0'));
        // Enter submits the typed digits as one answer.
        l.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    /**
     * A depth-first search that checks the root before its children and returns the first Button
     * whose text equals the label, or null. contentEquals is used because getText returns a
     * CharSequence, not a String.
     */
    static Button find(View v, String text) {
        if (v instanceof Button && text.contentEquals(((Button) v).getText())) return (Button) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            Button b = find(((ViewGroup) v).getChildAt(i), text);
            if (b != null) return b;
        }
        return null;
    }

    @Test public void dueReminderLocksUntilGroupCleared() throws Exception {
        Stub.up();
        // With a count of 2, the second right answer clears the group, which the asserts below
        // trace step by step.
        Remind.applyCount(app, "2");
        Remind.applyAge(app, "8");
        Remind.applyMode(app, "math");
        makeDue(app);
        Remind.openLock(app, "tick");
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(Lock.class.getName(), i.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, so its views and first
        // question exist before any keys arrive.
        ActivityController<Lock> lc = Robolectric.buildActivity(Lock.class, i).setup();
        Lock l = lc.get();
        assertTrue(Lock.up());
        // Back does not get past it.
        assertTrue(l.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        // Lock.answer holds the answer to the question on screen, so answer + 1 is always wrong.
        // It must not raise the count, and it is logged as the first entry with ok false.
        type(l, String.valueOf(Lock.answer + 1));
        assertEquals(0, Remind.got(app));
        assertEquals(false, new JSONArray(Remind.logs(app)).getJSONObject(0).getBoolean("ok"));
        type(l, String.valueOf(Lock.answer));
        assertEquals(1, Remind.got(app));
        // This second right answer completes the count of 2. One flower is awarded, the state
        // becomes "wait", and the next reminder is 20 × 60 = 1200 seconds away.
        type(l, String.valueOf(Lock.answer));
        assertEquals(1, Remind.flowerTotal(app));
        assertEquals("wait", Remind.state(app));
        assertEquals(20 * 60, Remind.dueLeftSec(app));
        // The "继续看" button finishes the activity, and only destroy() turns Lock.up() false.
        find(l.getWindow().getDecorView(), "继续看").performClick();
        assertTrue(l.isFinishing());
        lc.destroy();
        assertFalse(Lock.up());
    }

    /** 混合题型：记忆一轮占满整屏（上方三行藏起），发奖时三行回来。 */
    @Test public void memoryRoundGetsWholeScreen() throws Exception {
        Stub.up();
        Remind.applyCount(app, "1");
        Remind.applyMode(app, "mix");
        makeDue(app);
        Remind.openLock(app, "tick");
        Lock l = Robolectric.buildActivity(Lock.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // Before any answer in mix mode, the goal row shows.
        assertEquals(View.VISIBLE, l.goalView.getVisibility());
        type(l, String.valueOf(Lock.answer));
        // In mix mode, one right answer with a count of 1 does not reward yet. It moves to the
        // memory round, which inMath turning false reports.
        assertFalse(l.inMath);
        assertEquals(View.GONE, l.goalView.getVisibility());
        assertEquals(View.GONE, l.lineView.getVisibility());
        // Calling cleared() directly ends the round without playing it, and the hidden rows must
        // come back.
        l.cleared();
        assertEquals(View.VISIBLE, l.lineView.getVisibility());
    }

    /** 奖励页的转体跨过整圈时不跳。 */
    @Test public void solidTurnsOnSmoothly() {
        SpinSolid s = new SpinSolid(app);
        s.layout(0, 0, 400, 800);
        Canvas cv = new Canvas(Bitmap.createBitmap(400, 800, Bitmap.Config.ARGB_8888));
        // A yaw of 359.5° is half a degree short of a full turn, so any step forward crosses the
        // 360° mark.
        s.yaw = 359.5f;
        s.draw(cv);
        // The arrays are cloned because the next draw writes new points into px and py.
        float[] x = s.px.clone(), y = s.py.clone();
        s.start(new Handler(Looper.getMainLooper()));
        // This runs the animation work that start posted to the main looper.
        ShadowLooper.idleMainLooper();
        s.stop();
        s.draw(cv);
        // Each of the 12 projected points may move by at most 0.1 px. A jump at the wrap would
        // move them much farther.
        for (int i = 0; i < 12; i++) {
            assertEquals(x[i], s.px[i], 0.1f);
            assertEquals(y[i], s.py[i], 0.1f);
        }
    }

    @Test public void questionsFollowAge() {
        // The fixed seed makes the 300 questions the same on every run.
        Random r = new Random(7);
        for (int n = 0; n < 300; n++) {
            // The age cycles through 4 to 12, so each age gets about 33 questions.
            int age = 4 + n % 9;
            String[] q = Lock.ask(age, 50, r);
            // The question reads "a op b", or "a op b op c" at age 12, and q[1] holds the answer
            // as text.
            String[] p = q[0].split(" ");
            int a = Integer.parseInt(p[0]), b = Integer.parseInt(p[2]), want = Integer.parseInt(q[1]);
            // top bounds both operands and the result only for ages up to 7. For example, age 6
            // allows addition or subtraction within 50, with no negative result.
            int top = age <= 4 ? 5 : age == 5 ? 10 : age == 6 ? 50 : 100;
            if (age <= 7) {
                assertTrue(q[0], a <= top && b <= top && want >= 0 && want <= top);
                assertEquals(q[0], p[1].equals("+") ? a + b : a - b, want);
            } else if (age == 8) assertTrue(q[0], p[1].equals("×") && a <= 9 && b <= 9 && want == a * b);
            else if (age == 9) assertTrue(q[0], p[1].equals("÷") && b <= 9 && a == want * b && want <= 9);
            else if (age == 10) assertTrue(q[0], a >= 10 && a <= 99 && b >= 10 && (p[1].equals("+") ? a + b : a - b) == want && want >= 0);
            else if (age == 11) assertTrue(q[0], a >= 10 && a <= 99 && b <= 9 && want == a * b);
            else {
                // At age 12 the third operand c sits at index 4. With × the product must divide
                // exactly by c: "6 × 4 ÷ 3" gives 24 / 3 = 8. Otherwise a must divide by b before
                // the result is multiplied by c.
                int c = Integer.parseInt(p[4]);
                int v = p[1].equals("×") ? a * b / c : a / b * c;
                assertTrue(q[0], p.length == 5 && v == want && (p[1].equals("×") ? a * b % c : a % b) == 0);
            }
        }
    }

    @Test public void zhReadsNumbers() {
        // The cases cover the spots where Chinese readings differ from digit by digit: 10 drops
        // the leading one, 105 needs the zero marker, and 110 keeps 一十.
        assertEquals("零", Lock.zh(0));
        assertEquals("十", Lock.zh(10));
        assertEquals("十二", Lock.zh(12));
        assertEquals("二十", Lock.zh(20));
        assertEquals("九十九", Lock.zh(99));
        assertEquals("一百零五", Lock.zh(105));
        assertEquals("一百一十", Lock.zh(110));
    }
}
