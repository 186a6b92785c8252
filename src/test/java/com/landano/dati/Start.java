/*
 * Runs the whole path from the launcher to the answered questions in one method and saves each
 * screen as it goes. Home is built and stopped, and the clock is moved past the due time. The
 * first scheduled alarm is then fired by hand, and the main looper is drained so the started
 * intent can be built into Lock. show gives the decor view exact 960 × 540 measure specs to match
 * the landscape qualifier, draws it into a bitmap and writes the PNG. texts prints every non-empty
 * TextView depth-first.
 */
package com.landano.dati;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host, Robolectric, as the launcher does: Home opens, the reminder comes
 * due, its alarm fires and Lock shows; the math questions are answered and the next screen shows. Each screen's
 * texts are printed and a PNG saved to target/screens. Not a test (the name keeps it out of
 * `mvn test`); run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class Start {
    final Application app = RuntimeEnvironment.getApplication();

    @Test public void run() throws Exception {
        Stub.up();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, Home.class);
        ActivityController<Home> hc = Robolectric.buildActivity(Home.class, launch).setup();
        show("home", hc.get());
        hc.pause().stop();
        // dueLeftSec is in seconds: multiplying by 1000 gives milliseconds, and one more second
        // puts the clock strictly past due.
        SystemClock.sleep(Remind.dueLeftSec(app) * 1000 + 1000);
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Robolectric never fires alarms by itself, so the next alarm's PendingIntent is sent
        // directly.
        shadowOf(am).getNextScheduledAlarm().operation.send();
        // Idling runs the work the alarm posted, so the activity it starts is recorded on the
        // application's shadow.
        shadowOf(Looper.getMainLooper()).idle();
        Intent i = shadowOf(app).getNextStartedActivity();
        Lock l = Robolectric.buildActivity(Lock.class, i).setup().get();
        show("lock", l);
        // The loop runs from the answers already counted up to the required count. It stops early
        // if Lock closes, and each pass types the current Lock.answer and Enter.
        for (int n = Remind.got(app); n < Remind.count(app) && Lock.up(); n++) {
            for (char ch : String.valueOf(Lock.answer).toCharArray())
                l.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_0 + ch - '0'));
            l.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        }
        // Idling first lets the screen posted after the last answer appear before it is captured.
        shadowOf(Looper.getMainLooper()).idle();
        show("after", l);
    }

    static void show(String name, Activity a) throws Exception {
        View v = a.getWindow().getDecorView();
        System.out.println("== " + name);
        texts(v);
        // With the mdpi qualifier 1 dp is 1 px, so 960 × 540 px matches the configured
        // w960dp-h540dp screen.
        v.measure(View.MeasureSpec.makeMeasureSpec(960, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(540, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 960, 540);
        Bitmap b = Bitmap.createBitmap(960, 540, Bitmap.Config.ARGB_8888);
        v.draw(new android.graphics.Canvas(b));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    static void texts(View v) {
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) System.out.println(((TextView) v).getText());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i));
    }
}
