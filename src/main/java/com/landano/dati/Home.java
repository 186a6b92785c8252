/*
 * The parent's settings screen and the app's launcher entry. onCreate starts Stay, runs
 * Remind.powerOn and Sync.pull, then builds its views in code like MemoryGame. Each field is
 * handed to its Remind apply method only when its text differs from the stored value, so an
 * unchanged interval does not restart the countdown; Remind's apply methods ignore empty or
 * non-numeric text. After a change the settings are pushed with Sync.push. While Home is in front,
 * using() is true and Remind.busyReason holds the quiz back. Boot runs the boot path.
 */
package com.landano.dati;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class Home extends Activity {
    /**
     * Set true in onResume and false in onPause and read through using(); volatile so a read from
     * another thread sees the latest write.
     */
    static volatile boolean front;

    /** 设置页是否在前台。 */
    public static boolean using() { return front; }

    /**
     * Every view helper below appends to this column, so the order of the text, field and button
     * calls in onCreate is the order on screen; it must exist before any of them runs.
     */
    LinearLayout list;
    EditText minutes, count, age, span, mode, memN, memDiff;
    CheckBox floatOn;
    TextView state, range, flowers, logs;

    @Override
    protected void onCreate(Bundle b) {
        // Stay is started, powerOn runs and Sync.pull is called before any view is built; load at
        // the end then reads whatever settings are stored at that point.
        super.onCreate(b);
        Stay.start(this);
        Remind.powerOn(this);
        Sync.pull(this);
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        // 24 dp in pixels, e.g. density 2.0 gives 48 px at the sides and 24 px at the top and
        // bottom.
        int pad = Math.round(24 * getResources().getDisplayMetrics().density);
        list.setPadding(pad, pad / 2, pad, pad / 2);
        list.setBackgroundColor(0xFFF3EFE6);
        TextView title = text(26f, 0xFF1C1915);
        title.setText("答题解锁 · 家长设置");
        state = text(18f, 0xFF1E4AA8);
        minutes = field("提醒间隔（分钟，0=关闭）", true);
        count = field("每组题数（1-20）", true);
        age = field("年龄（4-12）", true);
        // range sits between the age and span fields; show fills it with the question kind for the
        // current age and the memory offer.
        range = text(15f, 0xFF6D675E);
        span = field("加减范围（10/20/50/100）", true);
        mode = field("题型（math / memory / mix）", false);
        memN = field("记忆起点个数（3-8）", true);
        memDiff = field("记忆难度（easy / normal / hard / expert）", false);
        floatOn = new CheckBox(this);
        floatOn.setText("悬浮倒计时");
        list.addView(floatOn);
        Button save = button("保存");
        save.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { save(); } });
        Button ready = button("准备好了");
        // show runs right after Remind.ready so the status line reflects whatever ready changed.
        ready.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { Remind.ready(Home.this); show(); } });
        flowers = text(18f, 0xFFB91C1C);
        logs = text(15f, 0xFF1C1915);
        // The whole column sits in a ScrollView so the lower fields and the answer log stay
        // reachable when the list is taller than the screen.
        ScrollView sv = new ScrollView(this);
        sv.addView(list);
        setContentView(sv);
        // load fills the fields from storage and ends with show, so the screen is complete when
        // onCreate returns.
        load();
    }

    /**
     * Creates a TextView and appends it to list as a side effect, so calling it also fixes its
     * place on screen.
     */
    TextView text(float sp, int color) {
        TextView t = new TextView(this);
        t.setTextSize(sp);
        t.setTextColor(color);
        list.addView(t);
        return t;
    }

    /**
     * Adds a label line, then a single-line input; number limits the keyboard to digits, so mode
     * and memDiff, which take words, pass false.
     */
    EditText field(String label, boolean number) {
        text(15f, 0xFF6D675E).setText(label);
        EditText e = new EditText(this);
        e.setSingleLine(true);
        e.setInputType(number ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT);
        list.addView(e);
        return e;
    }

    Button button(String label) {
        Button b = new Button(this);
        b.setText(label);
        b.setAllCaps(false);
        list.addView(b);
        return b;
    }

    @Override
    protected void onResume() {
        super.onResume();
        front = true;
        // show reruns on every return to the front, so the countdown, flowers and log are current
        // when the parent comes back.
        show();
    }

    @Override
    protected void onPause() {
        // front is cleared before super.onPause, so using() turns false as soon as Home starts to
        // leave.
        front = false;
        super.onPause();
    }

    /** 把存着的设置填进输入框。 */
    void load() {
        // Each stored value is written through String.valueOf, the same form differs compares
        // against, so an untouched field never counts as changed.
        minutes.setText(String.valueOf(Remind.minutes(this)));
        count.setText(String.valueOf(Remind.count(this)));
        age.setText(String.valueOf(Remind.age(this)));
        span.setText(String.valueOf(Remind.span(this)));
        mode.setText(Remind.mode(this));
        memN.setText(String.valueOf(Remind.memN(this)));
        memDiff.setText(Remind.memDiff(this));
        floatOn.setChecked(Remind.floatOn(this));
        show();
    }

    /** 只把改过的项交给 Remind，再推到云端。 */
    void save() {
        // changed records whether any setting was handed to Remind; Sync.push runs once, and only
        // when at least one was.
        boolean changed = false;
        if (differs(minutes, Remind.minutes(this))) { Remind.apply(this, minutes.getText().toString()); changed = true; }
        if (differs(count, Remind.count(this))) { Remind.applyCount(this, count.getText().toString()); changed = true; }
        if (differs(age, Remind.age(this))) { Remind.applyAge(this, age.getText().toString()); changed = true; }
        if (differs(span, Remind.span(this))) { Remind.applySpan(this, span.getText().toString()); changed = true; }
        if (differs(mode, Remind.mode(this))) { Remind.applyMode(this, mode.getText().toString()); changed = true; }
        if (differs(memN, Remind.memN(this))) { Remind.applyMemN(this, memN.getText().toString()); changed = true; }
        if (differs(memDiff, Remind.memDiff(this))) { Remind.applyMemDiff(this, memDiff.getText().toString()); changed = true; }
        // The checkbox reaches Remind as the text "1" or "0", like the other apply methods that
        // take text.
        if (floatOn.isChecked() != Remind.floatOn(this)) { Remind.applyFloatOn(this, floatOn.isChecked() ? "1" : "0"); changed = true; }
        if (changed) Sync.push(this);
        // Reloading after the apply calls puts the stored value back into any field whose text
        // Remind did not accept, e.g. an emptied number field shows its stored number again.
        load();
    }

    /**
     * Compares trimmed text with the stored value's string form: " 15 " against 15 is unchanged,
     * while "015" against 15 counts as changed and is passed to Remind as typed.
     */
    static boolean differs(EditText e, Object stored) {
        return !e.getText().toString().trim().equals(String.valueOf(stored));
    }

    /** 状态、花和最近的答题记录。 */
    void show() {
        // Any state other than off and lock is shown as a running countdown with the seconds left.
        String st = Remind.state(this);
        String s = "off".equals(st) ? "提醒已关闭" : "lock".equals(st) ? "到点了，等待答题"
                : "倒计时中，还剩 " + Remind.dueLeftSec(this) + " 秒";
        state.setText("状态：" + s + " · 本组已对 " + Remind.got(this) + "/" + Remind.count(this));
        range.setText("题目：" + Remind.rangeLabel(this) + " · 记忆 " + Remind.memoryOffer(this).count + " 个 "
                + Remind.memDiffLabel(Remind.memoryOffer(this).diff));
        flowers.setText("小红花 " + Remind.flowerTotal(this) + " 朵 · 连续 " + Remind.flowerStreak(this)
                + " 天 · 转盘 " + Remind.flowerSpins(this) + " 次");
        StringBuilder sb = new StringBuilder("最近答题：");
        try {
            // The log is a JSON array of objects; a parse error ends the loop but keeps the lines
            // already built, and the heading shows even with no entries.
            JSONArray a = new JSONArray(Remind.logs(this));
            for (int i = 0; i < a.length(); i++) {
                JSONObject e = a.getJSONObject(i);
                // sec is shown as stored and also turned into milliseconds for Remind.pace, e.g.
                // 3.4 becomes 3400; a missing sec counts as 0.
                sb.append('\n').append(e.optString("at")).append("  ").append(e.optString("q"))
                        .append(" → ").append(e.optString("typed")).append(e.optBoolean("ok") ? " ✓ " : " ✗ ")
                        .append(e.optString("sec")).append("秒 ").append(Remind.pace(Math.round(e.optDouble("sec", 0) * 1000)))
                        .append(" · ").append(e.optString("band"));
            }
        } catch (Throwable ignored) {}
        logs.setText(sb);
    }

    /** 开机广播：清残留占用，校验倒计时，起守时服务，到点就拉起答题页。 */
    public static class Boot extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent i) {
            // clearNiuniuOnBoot runs first, then powerOn and Stay.start, and openLock last, tagged
            // "boot", so it sees the checked countdown.
            Remind.clearNiuniuOnBoot(c);
            Remind.powerOn(c);
            Stay.start(c);
            Remind.openLock(c, "boot");
        }
    }
}
