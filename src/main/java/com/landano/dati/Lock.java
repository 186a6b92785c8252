/*
 * The quiz screen that locks the TV until a group is answered. Remind starts it when the reminder
 * is due; while it is up, up() is true and Back and Home do not get past it. By Remind.mode it
 * asks arithmetic questions of the kind rangeLabel names for the age ("math"), runs MemoryGame
 * with Remind.memoryOffer ("memory"), or a math group followed by one memory round ("mix"). Views
 * are built in code and work with a TV remote (D-pad and number keys) as well as touch. A cleared
 * group earns today's flower, a group spin and a bonus that alternates between SpinSolid and the
 * prize Wheel; Remind.unlock then restarts the countdown and the screen closes.
 */
package com.landano.dati;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Random;

public class Lock extends Activity {
    /**
     * Set in onCreate and cleared in onDestroy only while it still points at this instance; up()
     * and dismiss() read it.
     */
    static volatile Lock cur;
    /** 当前题目与答案；clearQuestion 后下一组出新题。 */
    static String question;
    static int answer;
    /**
     * Indexed by digit value, so DIGITS[7] is the word for 7.
     */
    static final String[] DIGITS = {"零", "一", "二", "三", "四", "五", "六", "七", "八", "九"};

    Voice voice;
    boolean demoMemory;
    /**
     * An extra line for the reward screen; cleared reads it once and resets it to empty.
     */
    String memoryNextLine = "";

    /**
     * Main-looper handler: dismiss posts to it so finish runs on the UI thread, and MemoryGame and
     * SpinSolid are given it.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    final Random rng = new Random();
    LinearLayout root, body;
    TextView goalView, lineView, line2View, askView, typedView;
    MemoryGame game;
    Wheel wheel;
    SpinSolid solid;
    /**
     * done marks an intended exit so onStop and onUserLeaveHint stop pulling the screen back;
     * inMath gates keypad input to the arithmetic view.
     */
    boolean done, inMath;
    String typed = "";
    /**
     * elapsedRealtime when the question appeared and when its first digit was typed; firstKeyAt 0
     * means no digit yet.
     */
    long shownAt, firstKeyAt;
    int fails;
    /**
     * Per-column retype counts for the current question; the array length of 8 also caps the
     * answer at eight digits.
     */
    int[] colEdits = new int[8];
    int maxLen;
    /**
     * Lines waiting to be spoken, each {text, tag}; speaking is true while one is being read.
     */
    final ArrayList<String[]> queue = new ArrayList<String[]>();
    boolean speaking;

    /** 答题页是否在显示。 */
    public static boolean up() { return cur != null; }

    /** 关掉正在显示的答题页。 */
    public static void dismiss() {
        // Callable from any thread: the finish is posted to the screen's main-looper handler, and
        // done is set first so onStop does not relaunch it.
        final Lock l = cur;
        if (l == null) return;
        l.handler.post(new Runnable() { public void run() { l.done = true; l.finish(); } });
    }

    public static void clearQuestion() { question = null; }

    /** 数字读法：零 一 … 十 十一 … 二十 … 一百零五。 */
    public static String zh(int n) {
        // Worked cases: 15 gives 十五, 20 gives 二十, 105 gives 一百零五 (remainder under 10), 115 gives
        // 一百一十五 (remainder 10 to 19 gets a leading 一), 120 gives 一百二十; 1000 and above fall back to
        // Arabic digits, and negatives get 负.
        if (n < 0) return "负" + zh(-n);
        if (n < 10) return DIGITS[n];
        if (n < 20) return "十" + (n % 10 == 0 ? "" : DIGITS[n % 10]);
        if (n < 100) return DIGITS[n / 10] + "十" + (n % 10 == 0 ? "" : DIGITS[n % 10]);
        if (n < 1000) {
            int r = n % 100;
            String t = r == 0 ? "" : r < 10 ? "零" + DIGITS[r] : r < 20 ? "一" + zh(r) : zh(r);
            return DIGITS[n / 100] + "百" + t;
        }
        return String.valueOf(n);
    }

    /** 按年龄出一道题：{题面, 答案}。 */
    static String[] ask(int age, int span, Random r) {
        int a, b;
        // Each age band keeps the answer whole and not negative: up to 6 adds and subtracts within
        // 5, 10 or span, 7 within 100, 8 multiplies 2 to 9, 9 divides a built product, 10 uses
        // two-digit numbers, 11 multiplies two-digit by one-digit, 12 and up mixes × and ÷.
        if (age <= 6) {
            int top = age <= 4 ? 5 : age == 5 ? 10 : span;
            return plusMinus(top, 0, r);
        }
        if (age == 7) return plusMinus(100, 0, r);
        if (age == 8) { a = 2 + r.nextInt(8); b = 2 + r.nextInt(8); return pair(a + " × " + b, a * b); }
        // The dividend is built as a×b, so the division is exact: a=3, b=4 asks 12 ÷ 4 with answer
        // 3.
        if (age == 9) { a = 2 + r.nextInt(8); b = 2 + r.nextInt(8); return pair(a * b + " ÷ " + b, a); }
        if (age == 10) return plusMinus(99, 10, r);
        if (age == 11) { a = 10 + r.nextInt(90); b = 2 + r.nextInt(8); return pair(a + " × " + b, a * b); }
        // c·k is a multiple of c, so both orders stay whole: c=3, k=4, b=5 asks 12 × 5 ÷ 3 or 12 ÷
        // 3 × 5, both 20.
        int c = 2 + r.nextInt(8), k = 1 + r.nextInt(9);
        b = 2 + r.nextInt(8);
        if (r.nextBoolean()) return pair(c * k + " × " + b + " ÷ " + c, k * b);
        return pair(c * k + " ÷ " + c + " × " + b, k * b);
    }

    /** top 以内加减；low>0 时两数都是两位数。 */
    static String[] plusMinus(int top, int low, Random r) {
        int a, b;
        // With low 0, addition picks b from 0 to top−a, so the sum stays within top (top 5, a=3
        // gives b in 0..2); with low above 0 both addends range low..top, so 99 + 99 = 198 can
        // appear. Subtraction takes b from low..a, so the difference is never negative.
        if (r.nextBoolean()) {
            if (low > 0) { a = low + r.nextInt(top - low + 1); b = low + r.nextInt(top - low + 1); }
            else { a = r.nextInt(top + 1); b = r.nextInt(top - a + 1); }
            return pair(a + " + " + b, a + b);
        }
        a = low + r.nextInt(top - low + 1);
        b = low + r.nextInt(a - low + 1);
        return pair(a + " - " + b, a - b);
    }

    /**
     * The answer travels as text; math parses it back with Integer.parseInt.
     */
    static String[] pair(String q, int a) { return new String[]{q, String.valueOf(a)}; }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        cur = this;
        // Keeps the screen on and lets the quiz show over the keyguard and wake the display.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        voice = new Voice(this);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setBackgroundColor(0xFFF3EFE6);
        goalView = text(18f, 0xFF6D675E);
        lineView = text(22f, 0xFF1C1915);
        line2View = text(16f, 0xFF6D675E);
        body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setGravity(Gravity.CENTER);
        // body takes all the height left under the three heading lines (height 0 with weight 1).
        root.addView(body, new LinearLayout.LayoutParams(-1, 0, 1f));
        setContentView(root);
        Trace.send(this, "lock_up", true, "lock", "答题页已弹出");
        // Spoken with cut false, so it joins the speech queue instead of clearing it.
        say(Remind.openLine(this), false, "open", null);
        next();
    }

    TextView text(float sp, int color) {
        TextView t = new TextView(this);
        t.setTextSize(sp);
        t.setTextColor(color);
        t.setGravity(Gravity.CENTER);
        root.addView(t);
        return t;
    }

    /** 按题型出下一题。 */
    void next() {
        goalView.setText(Remind.goalLine(this));
        String m = Remind.mode(this);
        // In mix mode math runs until got reaches count, then one memory round follows; e.g. count
        // 3 means three sums, then memory.
        if ("memory".equals(m) || ("mix".equals(m) && Remind.got(this) >= Remind.count(this))) memory();
        else math();
    }

    void math() {
        inMath = true;
        heads(View.VISIBLE);
        // A question left by an earlier instance is shown again instead of drawing a fresh one.
        if (question == null) {
            String[] q = ask(Remind.age(this), Remind.span(this), rng);
            question = q[0];
            answer = Integer.parseInt(q[1]);
        }
        body.removeAllViews();
        askView = new TextView(this);
        askView.setTextSize(48f);
        askView.setTypeface(Typeface.DEFAULT_BOLD);
        askView.setTextColor(0xFF1C1915);
        askView.setText(question + " = ?");
        askView.setGravity(Gravity.CENTER);
        body.addView(askView);
        typedView = new TextView(this);
        typedView.setTextSize(40f);
        typedView.setTextColor(0xFF1E4AA8);
        typedView.setGravity(Gravity.CENTER);
        body.addView(typedView);
        // Twelve keys in four rows of three: 1 to 9, then backspace, 0 and confirm.
        String[] keys = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "←", "0", "确定"};
        for (int row = 0; row < 4; row++) {
            LinearLayout r = new LinearLayout(this);
            r.setGravity(Gravity.CENTER);
            for (int i = 0; i < 3; i++) {
                final String k = keys[row * 3 + i];
                Button bt = new Button(this);
                bt.setText(k);
                bt.setTextSize(22f);
                bt.setAllCaps(false);
                bt.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { press(k); } });
                r.addView(bt, new LinearLayout.LayoutParams(dp(96), dp(56)));
            }
            body.addView(r);
        }
        // Input, edit counts and timing start over each time the math view is built.
        typed = "";
        fails = 0;
        colEdits = new int[8];
        maxLen = 0;
        firstKeyAt = 0;
        shownAt = SystemClock.elapsedRealtime();
        showTyped();
    }

    /** 记忆游戏占满整屏时藏起上方三行，出算术题和发奖时再显示。 */
    void heads(int v) {
        goalView.setVisibility(v);
        lineView.setVisibility(v);
        line2View.setVisibility(v);
    }

    int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }

    void showTyped() { typedView.setText(typed.length() == 0 ? "_" : typed); }

    /** 数字键、退格或确定。 */
    void press(String k) {
        // Ignored outside the arithmetic view and once the screen is closing.
        if (!inMath || done) return;
        if ("确定".equals(k)) { check(); return; }
        if ("←".equals(k)) {
            if (typed.length() > 0) typed = typed.substring(0, typed.length() - 1);
        } else if (typed.length() < colEdits.length) {
            if (firstKeyAt == 0) firstKeyAt = SystemClock.elapsedRealtime();
            // Example: typing 12, erasing the 2 and typing 3 lands on column 1 while maxLen is 2,
            // so colEdits[1] becomes 1.
            int col = typed.length();
            // A column typed again after being erased counts as one edit of that column.
            if (col < maxLen) colEdits[col]++;
            typed += k;
            if (typed.length() > maxLen) maxLen = typed.length();
        }
        showTyped();
    }

    void check() {
        if (typed.length() == 0) return;
        long now = SystemClock.elapsedRealtime();
        boolean ok = String.valueOf(answer).equals(typed);
        int edits = 0;
        // edits is the largest retype count of any one column, not the total.
        for (int e : colEdits) if (e > edits) edits = e;
        // Timings are not reset after a miss, so a later attempt still measures from the
        // question's first display and first digit.
        long work = firstKeyAt > 0 ? now - firstKeyAt : 0;
        // Every attempt, right or wrong, is logged with the typed text, answer length, edits and
        // earlier fails.
        Remind.keep(this, question, typed, ok, now - shownAt, work, firstKeyAt > 0 ? firstKeyAt - shownAt : -1L,
                String.valueOf(answer).length(), edits, fails, "", Remind.earnedToday(this), "");
        // A wrong answer keeps the same question, counts a fail, interrupts speech with the miss
        // line and clears the input.
        if (!ok) {
            fails++;
            say(Remind.missLine(this), true, "math", null);
            typed = "";
            showTyped();
            return;
        }
        // Clearing question lets the next math view draw a new one.
        question = null;
        answered();
    }

    /** 答对一题（或过了一轮记忆）。 */
    void answered() {
        int got = Remind.markCorrect(this);
        Remind.offerFlowerSpin(this);
        FloatPill.react(this, "happy");
        int count = Remind.count(this);
        // Continues while got is below count; in mix mode the math answer that brings got to
        // exactly count also continues, and next switches to memory. A memory round in mix arrives
        // with inMath false, so once got has reached count it goes on to cleared.
        if (got < count || ("mix".equals(Remind.mode(this)) && inMath && got == count)) {
            // The reward line is spoken only while got is below count, so the switch into memory
            // is silent.
            if (got < count) say(Remind.rewardLine(this, false, false), true, "math", null);
            next();
            return;
        }
        cleared();
    }

    void memory() {
        inMath = false;
        Remind.MemoryOffer o = Remind.memoryOffer(this);
        // memory mode plays count rounds inside one game; mix plays a single round.
        int rounds = "memory".equals(Remind.mode(this)) ? Remind.count(this) : 1;
        game = new MemoryGame(this, handler, o.count, o.diff, rounds, false, new MemoryGame.Listener() {
            public void onAllCleared() {
                // The game is released and dropped before moving on, so onDestroy does not release
                // it again.
                game.release();
                game = null;
                if ("memory".equals(Remind.mode(Lock.this))) cleared(); else answered();
            }
        });
        heads(View.GONE);
        body.removeAllViews();
        body.addView(game.build(), new LinearLayout.LayoutParams(-1, -1));
        game.start();
    }

    /** 一组答完：发花、发转盘、给奖励，再解锁。 */
    void cleared() {
        // With inMath false, keys no longer reach press.
        inMath = false;
        // Only an award that counted today is pushed to the cloud, as one flower.
        boolean earning = Remind.awardToday(this);
        if (earning) Sync.pushFlower(this, 1);
        Remind.grantGroupSpin(this);
        String line = Remind.rewardLine(this, true, earning);
        // memoryNextLine is taken once and reset, so it cannot repeat on a later group.
        String more = memoryNextLine != null && memoryNextLine.length() > 0 ? memoryNextLine : null;
        memoryNextLine = "";
        // unlock runs before the reward screen is built, so the countdown restarts while the
        // reward is still showing.
        Remind.unlock(this);
        say(line, true, "done", more);
        goalView.setText("");
        heads(View.VISIBLE);
        body.removeAllViews();
        // takeBonusCube picks the bonus: SpinSolid with a continue button, otherwise the prize
        // wheel with spin and continue buttons.
        if (Remind.takeBonusCube(this)) {
            solid = new SpinSolid(this);
            solid.setFoot("按确定继续看");
            body.addView(solid, new LinearLayout.LayoutParams(-1, 0, 1f));
            solid.start(handler);
            body.addView(exit("继续看"));
        } else {
            wheel = new Wheel(this);
            wheel.showIdle(Remind.flowerSpins(this), Remind.flowerTotal(this));
            body.addView(wheel, new LinearLayout.LayoutParams(-1, 0, 1f));
            LinearLayout r = new LinearLayout(this);
            r.setGravity(Gravity.CENTER);
            Button spin = new Button(this);
            spin.setText("抽奖");
            spin.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { spin(); } });
            r.addView(spin);
            r.addView(exit("继续看"));
            body.addView(r);
            // Focus starts on the spin button so a remote's OK spins straight away.
            spin.requestFocus();
        }
    }

    Button exit(String label) {
        Button b = new Button(this);
        b.setText(label);
        b.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { close(); } });
        return b;
    }

    void close() {
        // done is set before finish so onStop does not bring the screen back.
        done = true;
        finish();
    }

    /** 有次数就转；没次数时能买就花 1 或 8 朵买一次；都不行就结束。 */
    void spin() {
        // A press during a spin is ignored; a cost of 0 or less, or too few flowers, returns
        // without spinning and leaves the screen up.
        if (wheel == null || wheel.spinning()) return;
        if (Remind.flowerSpins(this) > 0) {
            Remind.takeFlowerSpin(this);
        } else if (Remind.canBuySpinToday(this)) {
            int cost = Remind.buySpinCost(this);
            if (cost <= 0 || Remind.flowerTotal(this) < cost) return;
            Remind.addFlowerBonus(this, -cost);
            Remind.markBuySpin(this);
        } else {
            close();
            return;
        }
        wheel.beginSpin();
    }

    /** 转盘停下后结算奖品。 */
    public void onWheelLanded(int prize) {
        boolean shortOf = false;
        // AGAIN hands the used spin back.
        if (prize == Wheel.AGAIN) {
            Remind.returnFlowerSpin(this);
        } else {
            int before = Remind.flowerTotal(this);
            // Because of the &&, a negative prize is applied only inside this expression; shortOf
            // is true when addFlowerBonus returns the same total as before.
            shortOf = prize < 0 && Remind.addFlowerBonus(this, prize) == before;
            if (prize > 0) Remind.addFlowerBonus(this, prize);
        }
        // The reaction follows the sign of prize: spark above 0, shy below, happy at 0.
        FloatPill.react(this, prize > 0 ? "spark" : prize < 0 ? "shy" : "happy");
        // wheel is null on the SpinSolid path, so the landed view is drawn only when a wheel
        // exists.
        if (wheel != null) wheel.showLanded(prize, Remind.flowerTotal(this), Remind.flowerSpins(this), shortOf,
                Remind.canBuySpinToday(this), Remind.buySpinLeftToday(this) <= 0);
    }

    /** 显示并朗读一句；cut 为真时打断正在读的，否则排在后面。second 显示在下一行并接着读。 */
    void say(String line, boolean cut, String tag, String second) {
        // An empty line is neither shown nor spoken, and the previous text stays on screen.
        if (line == null || line.length() == 0) return;
        lineView.setText(line);
        line2View.setText(second == null ? "" : second);
        // cut drops queued lines and marks speech idle, so the new line starts at once.
        if (cut) { queue.clear(); speaking = false; }
        queue.add(new String[]{line, tag});
        if (second != null && second.length() > 0) queue.add(new String[]{second, tag});
        if (!speaking) speakNext();
    }

    void speakNext() {
        // Ends the chain when the queue is empty or voice was released in onDestroy.
        if (queue.isEmpty() || voice == null) { speaking = false; return; }
        final String line = queue.remove(0)[0];
        speaking = true;
        Runnable after = new Runnable() { public void run() { speakNext(); } };
        // Whichever of the two callbacks Voice runs, speakNext follows, so the queue keeps
        // draining; the second also reads the line through voice.speak first.
        voice.speakTts(line, after, new Runnable() {
            public void run() { if (voice != null) voice.speak(line); speakNext(); }
        });
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        int k = e.getKeyCode();
        // Back and Home are swallowed on both press and release.
        if (k == KeyEvent.KEYCODE_BACK || k == KeyEvent.KEYCODE_HOME) return true;
        // Only key-down types, so each press enters one digit; e.g. KEYCODE_7 minus KEYCODE_0
        // gives 7. Other keys, such as the D-pad, fall through to super for focus movement.
        if (inMath && e.getAction() == KeyEvent.ACTION_DOWN) {
            if (k >= KeyEvent.KEYCODE_0 && k <= KeyEvent.KEYCODE_9) { press(String.valueOf(k - KeyEvent.KEYCODE_0)); return true; }
            if (k >= KeyEvent.KEYCODE_NUMPAD_0 && k <= KeyEvent.KEYCODE_NUMPAD_9) { press(String.valueOf(k - KeyEvent.KEYCODE_NUMPAD_0)); return true; }
            if (k == KeyEvent.KEYCODE_DEL) { press("←"); return true; }
            if (k == KeyEvent.KEYCODE_ENTER || k == KeyEvent.KEYCODE_NUMPAD_ENTER) { press("确定"); return true; }
        }
        return super.dispatchKeyEvent(e);
    }

    @Override
    public void onBackPressed() {}

    /** Home 键等离开时把答题页拉回前台。 */
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        if (!done) back();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Relaunches unless the exit was intended or the activity is already finishing.
        if (!done && !isFinishing()) back();
    }

    void back() {
        // REORDER_TO_FRONT brings an existing instance in the task forward instead of stacking a
        // new one.
        Intent i = new Intent(this, Lock.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        try { startActivity(i); } catch (Throwable ignored) {}
    }

    @Override
    protected void onDestroy() {
        // cur is cleared only if it still points here, since a newer instance may already have set
        // it.
        if (cur == this) cur = null;
        if (game != null) game.release();
        if (wheel != null) wheel.stop();
        if (solid != null) solid.stop();
        // voice is nulled after release so a late speakNext callback stops instead of using it.
        if (voice != null) voice.release();
        voice = null;
        super.onDestroy();
    }
}
