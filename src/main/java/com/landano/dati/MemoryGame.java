/*
 * Runs a multi-round memory game on screen: a memorize phase shows numbers or letters scattered
 * over a grid, and a recall phase hides them and expects them to be selected in order, or in
 * descending order on the expert difficulty. build() creates the views and grid and must run
 * before start(), because startRound fills the cell arrays that rebuildGrid allocates. Each round
 * goes startRound, then enterMemorize, then enterRecall (from the ready button or the countdown),
 * then onTapCell for each selection. A wrong tap returns to enterMemorize with the same layout.
 * Clearing the last round calls the listener. The released, busy and phaseRecall flags gate every
 * handler and every posted task, so stale callbacks do nothing.
 */
package com.landano.dati;

import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/** 记忆小游戏：先记住方格里数字或字母的位置，再按顺序（挑战难度为倒序）依次点出。 */
public class MemoryGame {

    /**
     * Callback fired once, about 900 to 1600 ms after the last round is cleared, unless release()
     * has been called first.
     */
    public interface Listener { void onAllCleared(); }

    /**
     * Used as the Context for every view and resource lookup, and as the source of voice output,
     * the demoMemory flag and the say() calls.
     */
    final Lock lock;
    /**
     * Runs the countdown ticks and the delayed transitions between rounds and phases; release()
     * cancels only the countdown task, so the other tasks check released instead.
     */
    final Handler handler;
    final Listener listener;
    final Random rng = new Random();
    /**
     * When true, the difficulty badge is focusable and clickable, and its text and the footer
     * advertise switching.
     */
    final boolean allowSwitchDiff;

    /**
     * Count of marks placed per round, clamped to 3..8 by the constructor; marks are 1..numCount.
     */
    final int numCount;
    /**
     * One of easy, normal, hard or expert after normDiff; changed only by cycleDifficulty.
     */
    String diff;
    /**
     * Clamped to 1..5; also sets the number of progress segments.
     */
    final int totalRounds;

    // 本关状态
    int round = 1;
    /**
     * Chosen per round by pickKind; switches markText between a digit and a capital letter.
     */
    boolean useLetters;
    /**
     * The mark the next correct tap must hit; it counts up from 1, or down from numCount when
     * isReverse().
     */
    int nextExpect = 1;
    /**
     * Correct taps so far in the current recall attempt; the round is cleared when it reaches
     * numCount.
     */
    int stepCount = 0;

    // 视图
    LinearLayout rootView, cardView, gridWrap;
    TextView levelView, diffBadgeView, metaBadgeView, promptView, msgView, countdownView, footView;
    Button readyBtn;
    /**
     * Indexed row-major as row * cols + col, so cellViews, cellNumber and cellSolved all share the
     * same index.
     */
    TextView[] cellViews;
    View[] progressBars;
    /**
     * 0 means an empty cell; otherwise it holds the mark 1..numCount placed there by startRound.
     */
    int[] cellNumber;
    /**
     * Marks cells already tapped correctly in this recall attempt; enterMemorize and enterRecall
     * reset it.
     */
    boolean[] cellSolved;
    int cols, rows;

    /**
     * released is permanent after release(); busy blocks input while a round-clear or wrong-tap
     * transition is pending; phaseRecall separates hidden-marks recall from memorize.
     */
    boolean released, busy, phaseRecall;
    /**
     * All in SystemClock.elapsedRealtime milliseconds. memorizeReadyAt holds back early ready
     * presses; the others feed the duration and average tap-gap statistics.
     */
    long memorizeReadyAt, phaseStartMs, firstTapMs, lastTapMs;
    long tapGapSum;
    int tapCount;
    /**
     * Seconds still shown on the countdown badge; decremented once per tick.
     */
    int countdownLeft;
    /**
     * The pending countdown Runnable, or null when no countdown is scheduled; cancelCountdown
     * relies on this to remove it.
     */
    Runnable countdownTick;

    /**
     * Clamps its inputs, then sizes the grid so that build() can use cols and rows. For example,
     * startNumCount 10 becomes 8 and rounds 0 becomes 1.
     */
    public MemoryGame(Lock lock, Handler handler, int startNumCount, String startDiff,
                      int rounds, boolean allowSwitchDiff, Listener listener) {
        this.lock = lock;
        this.handler = handler;
        int n = startNumCount;
        if (n < 3) n = 3;
        if (n > 8) n = 8;
        this.numCount = n;
        this.diff = normDiff(startDiff);
        int r = rounds;
        if (r < 1) r = 1;
        if (r > 5) r = 5;
        this.totalRounds = r;
        this.allowSwitchDiff = allowSwitchDiff;
        this.listener = listener;
        // cols and rows must be set before build() calls rebuildGrid, which divides by both.
        computeGridShape();
    }

    /**
     * Any value other than the four known names, including null, becomes normal; the call is
     * null-safe because the literal is the receiver.
     */
    static String normDiff(String d) {
        return ("easy".equals(d) || "normal".equals(d) || "hard".equals(d) || "expert".equals(d)) ? d : "normal";
    }

    // ===================== 难度/布局 =====================

    void computeGridShape() {
        // Easy uses a 5x3 grid, or 6x3 when more than 6 marks are placed. Other difficulties use
        // 7x4 (28 cells) up to 6 marks, or 8x5 (40 cells) for 7 or 8. Every shape has at least 15
        // cells, which is more than the maximum of 8 marks, so startRound always finds room.
        if ("easy".equals(diff)) {
            cols = numCount > 6 ? 6 : 5;
            rows = 3;
        } else if (numCount <= 6) {
            cols = 7; rows = 4;
        } else {
            cols = 8; rows = 5;
        }
    }

    /**
     * 0 means no time limit, so the countdown badge stays hidden.
     */
    int memorizeLimitSec() {
        if ("hard".equals(diff)) return 6;
        if ("expert".equals(diff)) return 5;
        return 0;
    }

    /**
     * Only expert reverses the order; it drives nextExpect's direction, the prompts and the first
     * and last marks.
     */
    boolean isReverse() { return "expert".equals(diff); }

    // ===================== 关卡逻辑 =====================

    void pickKind() {
        // Demo mode always uses letters and a single round is random. Otherwise odd rounds use
        // digits and even rounds use letters: round 1 shows digits and round 2 shows letters.
        if (lock.demoMemory) useLetters = true;
        else if (totalRounds <= 1) useLetters = rng.nextBoolean();
        else useLetters = (round % 2 == 0);
    }

    /**
     * Letters come from the code 64 + n, so 1 gives A and 8, the largest possible count, gives H.
     * Zero or negative gives an empty string.
     */
    String markText(int n) {
        if (n <= 0) return "";
        return useLetters ? String.valueOf((char) (64 + n)) : String.valueOf(n);
    }

    /**
     * Same as markText for letters; digits go through lock.zh instead of String.valueOf.
     */
    String markSpeak(int n) {
        if (n <= 0) return "";
        return useLetters ? String.valueOf((char) (64 + n)) : lock.zh(n);
    }

    String kindWord() { return useLetters ? "字母" : "数字"; }

    /**
     * Returns the wording for the required order, which differs by reverse mode and by whether
     * letters or digits are in play.
     */
    String orderWord() {
        if (isReverse()) return useLetters ? "从后往前" : "从大到小";
        return (useLetters ? "按字母顺序" : "从小到大");
    }

    /**
     * In reverse mode with 6 letters, firstMark gives F and lastMark gives A; in forward mode with
     * digits they give 1 and 6.
     */
    String firstMark() { return markText(isReverse() ? numCount : 1); }
    String lastMark() { return markText(isReverse() ? 1 : numCount); }

    String diffLabel() { return Remind.memDiffLabel(diff); }

    /**
     * Badge text per difficulty, falling back to the normal wording for any other value.
     */
    String diffTag() {
        if ("easy".equals(diff)) return "简单 · 大格";
        if ("hard".equals(diff)) return "困难 · 6秒限时";
        if ("expert".equals(diff)) return "挑战 · 倒序5秒";
        return "标准";
    }

    /**
     * diffInk and diffFill give the badge's stroke and text color and its fill color, with one
     * fixed pair per difficulty and normal as the fallback.
     */
    int diffInk() {
        if ("easy".equals(diff)) return 0xFF0F6E62;
        if ("hard".equals(diff)) return 0xFFC2410C;
        if ("expert".equals(diff)) return 0xFF9F1239;
        return 0xFF1E4AA8;
    }

    int diffFill() {
        if ("easy".equals(diff)) return 0xFFDDF3EF;
        if ("hard".equals(diff)) return 0xFFFFF1E0;
        if ("expert".equals(diff)) return 0xFFFFE4DC;
        return 0xFFE8EEFC;
    }

    /**
     * Converts dp to pixels with rounding: 24 dp at density 2.0 becomes 48 px.
     */
    int dp(int v) { return Math.round(v * lock.getResources().getDisplayMetrics().density); }

    // ===================== 视图 =====================

    public View build() {
        // Builds the view tree top to bottom: header with level and progress, difficulty and meta
        // badges, then the prompt row with the ready button and countdown, then the message line,
        // the weighted grid area and the footer.
        DisplayMetrics metrics = lock.getResources().getDisplayMetrics();
        // A density of 0 or less falls back to 2, so the division never fails and the dp sizes
        // stay finite.
        int wDp = Math.round(metrics.widthPixels / (metrics.density > 0 ? metrics.density : 2f));
        int hDp = Math.round(metrics.heightPixels / (metrics.density > 0 ? metrics.density : 2f));
        // Screens shorter than 500 dp get smaller text and padding throughout.
        boolean compact = hDp < 500;

        rootView = new LinearLayout(lock);
        rootView.setOrientation(LinearLayout.VERTICAL);
        rootView.setGravity(Gravity.CENTER);
        rootView.setBackgroundColor(0xFFF3EFE6);
        rootView.setPadding(dp(compact ? 16 : 24), dp(compact ? 10 : 14), dp(compact ? 16 : 24), dp(compact ? 10 : 14));

        // The card is the screen minus margins, capped at 860 x 512 dp; rebuildGrid repeats this
        // arithmetic to size the cells.
        int cardW = Math.min(wDp - 48, 860);
        int cardH = Math.min(hDp - 24, 512);

        cardView = new LinearLayout(lock);
        cardView.setOrientation(LinearLayout.VERTICAL);
        cardView.setGravity(Gravity.CENTER_HORIZONTAL);
        cardView.setPadding(dp(24), dp(compact ? 12 : 16), dp(24), dp(compact ? 10 : 14));
        GradientDrawable cardBg = new GradientDrawable();
        cardBg.setColor(0xFFFFFDF8);
        cardBg.setCornerRadius(dp(22));
        cardBg.setStroke(dp(1), 0xFFE8E2D5);
        cardView.setBackground(cardBg);
        cardView.setElevation(dp(8));
        cardView.setLayoutParams(new LinearLayout.LayoutParams(dp(cardW), dp(cardH)));

        LinearLayout head = new LinearLayout(lock);
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));

        LinearLayout headLeft = new LinearLayout(lock);
        headLeft.setOrientation(LinearLayout.VERTICAL);
        headLeft.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1f));

        levelView = new TextView(lock);
        levelView.setTextSize(compact ? 20f : 24f);
        levelView.setTypeface(Typeface.DEFAULT_BOLD);
        levelView.setTextColor(0xFF1C1915);
        headLeft.addView(levelView);

        LinearLayout progressRow = new LinearLayout(lock);
        progressRow.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams prp = new LinearLayout.LayoutParams(-2, -2);
        prp.topMargin = dp(4);
        progressRow.setLayoutParams(prp);
        // One segment per round; paintHeader colors them, so they start without a background.
        progressBars = new View[totalRounds];
        for (int pi = 0; pi < totalRounds; pi++) {
            View seg = new View(lock);
            LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(dp(36), dp(5));
            if (pi > 0) sp.leftMargin = dp(6);
            seg.setLayoutParams(sp);
            progressBars[pi] = seg;
            progressRow.addView(seg);
        }
        headLeft.addView(progressRow);
        head.addView(headLeft);

        LinearLayout headRight = new LinearLayout(lock);
        headRight.setOrientation(LinearLayout.HORIZONTAL);
        headRight.setGravity(Gravity.CENTER_VERTICAL);

        diffBadgeView = new TextView(lock);
        diffBadgeView.setTextSize(compact ? 13f : 15f);
        diffBadgeView.setTypeface(Typeface.DEFAULT_BOLD);
        diffBadgeView.setPadding(dp(14), dp(6), dp(14), dp(6));
        // Without switching, the badge stays unfocusable, and paintDiffBadge is first called from
        // paintHeader.
        if (allowSwitchDiff) {
            diffBadgeView.setFocusable(true);
            diffBadgeView.setFocusableInTouchMode(true);
            diffBadgeView.setClickable(true);
            diffBadgeView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View v, boolean hasFocus) { paintDiffBadge(hasFocus); }
            });
            diffBadgeView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { cycleDifficulty(); }
            });
        }
        headRight.addView(diffBadgeView);

        metaBadgeView = new TextView(lock);
        metaBadgeView.setTextSize(compact ? 13f : 15f);
        metaBadgeView.setTypeface(Typeface.DEFAULT_BOLD);
        metaBadgeView.setTextColor(0xFF4B5563);
        metaBadgeView.setPadding(dp(12), dp(6), dp(12), dp(6));
        GradientDrawable meta = new GradientDrawable();
        meta.setColor(0xFFF3F4F6);
        meta.setCornerRadius(dp(999));
        metaBadgeView.setBackground(meta);
        LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(-2, -2);
        mp.leftMargin = dp(8);
        metaBadgeView.setLayoutParams(mp);
        headRight.addView(metaBadgeView);
        head.addView(headRight);
        cardView.addView(head);

        LinearLayout promptRow = new LinearLayout(lock);
        promptRow.setOrientation(LinearLayout.HORIZONTAL);
        promptRow.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-1, -2);
        cp.topMargin = dp(6); cp.bottomMargin = dp(4);
        promptRow.setLayoutParams(cp);

        promptView = new TextView(lock);
        promptView.setTextSize(compact ? 17f : 20f);
        promptView.setTypeface(Typeface.DEFAULT_BOLD);
        promptView.setTextColor(0xFF1C1915);
        promptRow.addView(promptView);

        readyBtn = new Button(lock);
        readyBtn.setText("记住了");
        readyBtn.setAllCaps(false);
        readyBtn.setTextSize(compact ? 16f : 18f);
        readyBtn.setTypeface(Typeface.DEFAULT_BOLD);
        readyBtn.setFocusable(true);
        readyBtn.setFocusableInTouchMode(true);
        readyBtn.setPadding(dp(22), dp(6), dp(22), dp(6));
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-2, dp(compact ? 38 : 44));
        bp.leftMargin = dp(14);
        readyBtn.setLayoutParams(bp);
        // Paints the unfocused style before the listener exists, so the button is styled even if
        // it never gains focus.
        paintReadyBtn(false);
        readyBtn.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) { paintReadyBtn(hasFocus); }
        });
        readyBtn.setOnClickListener(new View.OnClickListener() {
            // Clicks go through enterRecall's guards, which ignore presses during the first 600 ms
            // of memorize, during recall and while busy.
            public void onClick(View v) { enterRecall(false); }
        });
        promptRow.addView(readyBtn);

        countdownView = new TextView(lock);
        countdownView.setTextSize(compact ? 14f : 16f);
        countdownView.setTypeface(Typeface.DEFAULT_BOLD);
        countdownView.setTextColor(0xFFC2410C);
        countdownView.setPadding(dp(12), dp(5), dp(12), dp(5));
        GradientDrawable cd = new GradientDrawable();
        cd.setColor(0xFFFFF1E0);
        cd.setCornerRadius(dp(999));
        cd.setStroke(dp(1), 0xFFFDBA74);
        countdownView.setBackground(cd);
        LinearLayout.LayoutParams crp = new LinearLayout.LayoutParams(-2, -2);
        crp.leftMargin = dp(10);
        countdownView.setLayoutParams(crp);
        // Stays hidden until enterMemorize starts a timed difficulty.
        countdownView.setVisibility(View.GONE);
        promptRow.addView(countdownView);
        cardView.addView(promptRow);

        msgView = new TextView(lock);
        msgView.setTextSize(compact ? 14f : 16f);
        msgView.setTypeface(Typeface.DEFAULT_BOLD);
        msgView.setGravity(Gravity.CENTER);
        msgView.setPadding(dp(14), dp(4), dp(14), dp(4));
        LinearLayout.LayoutParams msgLp = new LinearLayout.LayoutParams(-2, -2);
        msgLp.bottomMargin = dp(6);
        msgView.setLayoutParams(msgLp);
        cardView.addView(msgView);

        gridWrap = new LinearLayout(lock);
        gridWrap.setOrientation(LinearLayout.VERTICAL);
        gridWrap.setGravity(Gravity.CENTER);
        // Height 0 with weight 1 lets the grid take all the card height left over by the other
        // rows.
        LinearLayout.LayoutParams gwLp = new LinearLayout.LayoutParams(-1, 0, 1f);
        gridWrap.setLayoutParams(gwLp);
        cardView.addView(gridWrap);

        // Has to run after gridWrap is added, because rebuildGrid clears and fills gridWrap.
        rebuildGrid();

        footView = new TextView(lock);
        footView.setTextSize(compact ? 12f : 13f);
        footView.setTextColor(0xFF7A7368);
        LinearLayout.LayoutParams fl = new LinearLayout.LayoutParams(-2, -2);
        fl.topMargin = dp(6);
        footView.setLayoutParams(fl);
        cardView.addView(footView);

        // Called after footView exists; earlier calls return early through the null check.
        updateFooter();

        rootView.addView(cardView);
        return rootView;
    }

    void rebuildGrid() {
        // Replaces the whole grid and its three arrays. Any marks placed earlier are lost, so
        // callers must run startRound afterwards.
        gridWrap.removeAllViews();
        DisplayMetrics metrics = lock.getResources().getDisplayMetrics();
        int wDp = Math.round(metrics.widthPixels / (metrics.density > 0 ? metrics.density : 2f));
        int hDp = Math.round(metrics.heightPixels / (metrics.density > 0 ? metrics.density : 2f));
        int cardW = Math.min(wDp - 48, 860);
        int cardH = Math.min(hDp - 24, 512);
        // 48 dp matches the card's 24 dp side paddings, and 170 dp of card height is kept back for
        // the rows above and below the grid.
        int innerW = cardW - 48;
        int innerH = cardH - 170;

        int gap;
        if (rows >= 5) gap = 6;
        else if ("easy".equals(diff)) gap = 10;
        else gap = 8;

        // Cell size is the smaller of the per-cell width and height. For example, a 960x540 dp
        // screen gives a card of 860x512, inner space of 812x342 and, for 7x4 with an 8 dp gap,
        // (812-48)/7=109 and (342-24)/4=79, so cell = 79 dp.
        int cellByW = (innerW - gap * (cols - 1)) / cols;
        int cellByH = (innerH - gap * (rows - 1)) / rows;
        int cell = Math.min(cellByW, cellByH);
        if ("easy".equals(diff)) {
            if (cell > 98) cell = 98;
        } else {
            if (cell > 84) cell = 84;
        }
        // The 44 dp floor wins over the fit calculation, so on very small screens the grid can
        // overflow the card.
        if (cell < 44) cell = 44;

        LinearLayout grid = new LinearLayout(lock);
        grid.setOrientation(LinearLayout.VERTICAL);
        grid.setGravity(Gravity.CENTER);
        int total = cols * rows;
        cellViews = new TextView[total];
        cellNumber = new int[total];
        cellSolved = new boolean[total];

        int cellPx = dp(cell);
        int gapPx = dp(gap);
        // Text size steps down with cell size; the 79 dp example above gets 32 sp.
        float fontSp = cell >= 88 ? 36f : cell >= 72 ? 32f : cell >= 58 ? 26f : 22f;

        for (int rr = 0; rr < rows; rr++) {
            LinearLayout row = new LinearLayout(lock);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-2, -2);
            if (rr > 0) rp.topMargin = gapPx;
            row.setLayoutParams(rp);
            for (int cc = 0; cc < cols; cc++) {
                // Captured as final so each listener reports its own row-major index.
                final int idx = rr * cols + cc;
                TextView cv = new TextView(lock);
                cv.setGravity(Gravity.CENTER);
                cv.setTextSize(fontSp);
                cv.setTypeface(Typeface.DEFAULT_BOLD);
                // Cells start inert; enterRecall enables only cells that hold a mark.
                cv.setFocusable(false);
                cv.setClickable(false);
                LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(cellPx, cellPx);
                if (cc > 0) cp.leftMargin = gapPx;
                cv.setLayoutParams(cp);
                cv.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    public void onFocusChange(View v, boolean hasFocus) { paintCell(idx, hasFocus, false); }
                });
                cv.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) { onTapCell(idx); }
                });
                cellViews[idx] = cv;
                row.addView(cv);
            }
            grid.addView(row);
        }
        gridWrap.addView(grid);
    }

    void updateFooter() {
        // Guards calls made before build() has created the footer.
        if (footView == null) return;
        String base;
        if (isReverse()) {
            base = "挑战规则：" + orderWord() + "倒序点击蓝色方格 · 按确定键确认";
        } else {
            base = "遥控方向键选择蓝色方格 · 按确定键点击";
        }
        if (allowSwitchDiff) base += " · 按上键可切换难度";
        footView.setText(base);
    }

    void cycleDifficulty() {
        // Ignored while a transition is pending, so a round result is not cut short. The cycle
        // goes easy to normal to hard to expert and back to easy.
        if (released || busy) return;
        cancelCountdown();
        if ("easy".equals(diff)) diff = "normal";
        else if ("normal".equals(diff)) diff = "hard";
        else if ("hard".equals(diff)) diff = "expert";
        else diff = "easy";
        // Passes the new difficulty to Remind and Sync before the grid is rebuilt.
        Remind.applyMemDiff(lock, diff);
        Sync.push(lock);
        // Grid shape depends on diff, so it is recomputed and rebuilt before startRound places the
        // marks into the new arrays.
        computeGridShape();
        rebuildGrid();
        updateFooter();
        // Switching difficulty always restarts the game from round 1.
        round = 1;
        prefetchPhrases();
        startRound(true);
    }

    /** 预取本关提示语和每一步"小宝对了，找…"的语音短语。 */
    void prefetchPhrases() {
        // Without a voice object, no prefetching happens.
        if (lock.voice == null) return;
        String order = orderWord();
        // Queues the opening hint plus one step phrase for each mark after the first, in the order
        // the marks are expected. Expert with 5 marks queues the steps for 4, 3, 2 and 1.
        if (isReverse()) {
            lock.voice.prefetch(kindWord() + "藏起来啦，请" + order + "依次点出" + markSpeak(numCount) + "到" + markSpeak(1));
            for (int i = numCount - 1; i >= 1; i--) {
                lock.voice.prefetch("小宝对了，找" + markSpeak(i));
            }
        } else {
            lock.voice.prefetch(kindWord() + "藏起来啦，请" + order + "依次点出" + markSpeak(1) + "到" + markSpeak(numCount));
            for (int i = 2; i <= numCount; i++) {
                lock.voice.prefetch("小宝对了，找" + markSpeak(i));
            }
        }
    }

    public void start() {
        // Always restarts at round 1 with a spoken announcement.
        round = 1;
        startRound(true);
    }

    public void release() {
        // Marks the game dead so pending posts and handlers exit; only the countdown is actively
        // removed from the handler.
        released = true;
        cancelCountdown();
    }

    void cancelCountdown() {
        // Safe to call repeatedly, because the field is nulled after removal.
        if (countdownTick != null) {
            handler.removeCallbacks(countdownTick);
            countdownTick = null;
        }
    }

    // ===================== 焦点绘制 =====================

    void paintDiffBadge(boolean focused) {
        // The focused style overrides the difficulty colors. The label is rewritten on every paint
        // so it follows cycleDifficulty.
        if (diffBadgeView == null) return;
        GradientDrawable b = new GradientDrawable();
        b.setCornerRadius(dp(999));
        if (focused) {
            b.setColor(0xFFFFE14A);
            b.setStroke(dp(3), 0xFF1C1915);
            diffBadgeView.setTextColor(0xFF1C1915);
        } else {
            b.setColor(diffFill());
            b.setStroke(dp(1), diffInk());
            diffBadgeView.setTextColor(diffInk());
        }
        diffBadgeView.setBackground(b);
        // The trailing arrow appears only when the badge can be clicked to switch.
        diffBadgeView.setText(allowSwitchDiff ? ("难度：" + diffTag() + " ▸") : ("难度：" + diffTag()));
    }

    void paintReadyBtn(boolean focused) {
        // Only the background and text color change; the label set in build() is kept.
        GradientDrawable b = new GradientDrawable();
        b.setCornerRadius(dp(12));
        if (focused) {
            b.setColor(0xFFFFE14A);
            b.setStroke(dp(3), 0xFF1C1915);
            readyBtn.setTextColor(0xFF1C1915);
        } else {
            b.setColor(0xFF2563EB);
            readyBtn.setTextColor(0xFFFFFFFF);
        }
        readyBtn.setBackground(b);
    }

    void paintHeader() {
        // The span covers the text between the first and last space, which is the round number:
        // for the third round it spans index 2 to 3.
        String lvl = "第 " + round + " 关";
        SpannableString ss = new SpannableString(lvl);
        int sp1 = lvl.indexOf(' ') + 1;
        int sp2 = lvl.lastIndexOf(' ');
        if (sp1 >= 0 && sp2 > sp1) {
            ss.setSpan(new ForegroundColorSpan(0xFFF05A28), sp1, sp2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        levelView.setText(ss);

        // Repaints the badge with its current focus state, so a focused badge is not shown
        // unfocused after a header refresh.
        paintDiffBadge(diffBadgeView != null && diffBadgeView.hasFocus());

        String meta = numCount + " 个" + kindWord() + " · 第 " + round + "/" + totalRounds + " 关";
        // The remaining-wins note is shown only outside demo mode and only when the count is
        // positive.
        if (!lock.demoMemory) {
            int left = Remind.memoryWinsLeft(lock);
            if (left > 0) meta += " · 再对 " + left + " 次升级";
        }
        metaBadgeView.setText(meta);

        // Segments before the current round get the done color, the current round's segment gets
        // the highlight, and later segments get the pending color. In round 2 of 3 that gives
        // done, current, pending.
        for (int p = 0; p < progressBars.length; p++) {
            GradientDrawable s = new GradientDrawable();
            s.setCornerRadius(dp(4));
            if (p < round - 1) s.setColor(0xFF14944A);
            else if (p == round - 1) s.setColor(0xFFF05A28);
            else s.setColor(0xFFDDD6CA);
            progressBars[p].setBackground(s);
        }
    }

    // ===================== 关卡流程 =====================

    void startRound(boolean announce) {
        // Places a new random layout and then enters memorize; the caller chooses whether to
        // announce it.
        if (released) return;
        cancelCountdown();
        pickKind();
        busy = false;
        phaseRecall = false;
        // Reverse mode starts at the highest mark, so expert with 6 marks expects 6 first.
        nextExpect = isReverse() ? numCount : 1;
        stepCount = 0;

        // Clears every cell, shuffles all indices and puts marks 1..numCount on the first numCount
        // shuffled positions; this works because numCount never exceeds the cell count.
        for (int i = 0; i < cellNumber.length; i++) { cellNumber[i] = 0; cellSolved[i] = false; }
        List<Integer> positions = new ArrayList<Integer>(cellNumber.length);
        for (int i = 0; i < cellNumber.length; i++) positions.add(i);
        Collections.shuffle(positions, rng);
        for (int i = 1; i <= numCount; i++) cellNumber[positions.get(i - 1)] = i;

        // Runs after pickKind, so the prefetched phrases use this round's digits or letters.
        prefetchPhrases();
        enterMemorize(announce);
    }

    void enterMemorize(boolean announce) {
        // Shows the current layout again without reshuffling; it is reached both from a new round
        // and after a wrong tap.
        if (released) return;
        cancelCountdown();
        phaseRecall = false;
        busy = false;
        nextExpect = isReverse() ? numCount : 1;
        stepCount = 0;
        // cellNumber is left alone here, so a retry after a mistake shows the same positions.
        for (int i = 0; i < cellSolved.length; i++) cellSolved[i] = false;

        // Ready presses earlier than 600 ms after this point are dropped by enterRecall; the
        // countdown timeout is not affected.
        memorizeReadyAt = SystemClock.elapsedRealtime() + 600;
        paintHeader();
        updateFooter();
        if (isReverse()) {
            promptView.setText("记住" + kindWord() + "位置，待会" + orderWord() + "倒序点");
        } else {
            promptView.setText(orderWord() + "记住" + kindWord() + "和位置");
        }
        readyBtn.setVisibility(View.VISIBLE);
        readyBtn.setEnabled(true);
        readyBtn.setFocusable(true);
        readyBtn.setFocusableInTouchMode(true);
        if (allowSwitchDiff && diffBadgeView != null) {
            diffBadgeView.setFocusable(true);
            diffBadgeView.setFocusableInTouchMode(true);
        }

        showMsg("", 0xFF1C1915, 0x00000000);

        // Hard gives 6 and expert gives 5 seconds; other difficulties hide the badge and wait for
        // the ready button.
        int limitSec = memorizeLimitSec();
        if (limitSec > 0) {
            countdownLeft = limitSec;
            countdownView.setVisibility(View.VISIBLE);
            countdownView.setText("限时 " + countdownLeft + " 秒");
            startCountdown();
        } else {
            countdownView.setVisibility(View.GONE);
        }

        // Cells are inert during memorize, and paintCell shows their marks because phaseRecall is
        // false.
        for (int i = 0; i < cellViews.length; i++) {
            cellViews[i].setFocusable(false);
            cellViews[i].setFocusableInTouchMode(false);
            cellViews[i].setClickable(false);
            paintCell(i, false, false);
        }

        // Focus is requested after layout, and skipped if the game was released or recall began in
        // the meantime.
        readyBtn.post(new Runnable() {
            public void run() { if (!released && !phaseRecall) readyBtn.requestFocus(); }
        });

        // Retries after a wrong tap pass false here, so they are silent apart from the wrong-tap
        // line already spoken.
        if (announce) {
            if (lock.voice != null) lock.voice.tone("high");
            String line;
            if ("expert".equals(diff)) line = "挑战难度，五秒限时！请记住这" + lock.zh(numCount) + "个" + kindWord() + "的位置，待会要" + orderWord() + "倒着点击。";
            else if ("hard".equals(diff)) line = "困难难度，六秒限时！请快点" + orderWord() + "记住这" + lock.zh(numCount) + "个" + kindWord() + "的位置。";
            else if ("easy".equals(diff)) line = "简单难度开始啦！请" + orderWord() + "记住这" + lock.zh(numCount) + "个" + kindWord() + "的位置，记住后按确定键。";
            else {
                String head = (round == 1) ? "记忆小游戏开始啦！" : ("第" + lock.zh(round) + "关，");
                line = head + "请" + orderWord() + "记住这" + lock.zh(numCount) + "个" + kindWord() + "的位置，记住后按确定键。";
            }
            // The rules line is added only on round 1 of a multi-round game.
            String rules = null;
            if (round == 1 && totalRounds > 1) {
                rules = "一共" + lock.zh(totalRounds) + "关，数字和字母轮流出现，闯过就能继续看。";
            }
            lock.say(line, false, "mem", rules);
        }
    }

    void startCountdown() {
        // Cancels any earlier countdown so at most one tick chain is ever scheduled. The first
        // tick fires after 1 s.
        cancelCountdown();
        countdownTick = new Runnable() {
            public void run() {
                // Returning without reposting ends the chain once recall starts or a transition is
                // pending.
                if (released || phaseRecall || busy) return;
                countdownLeft--;
                // With a 6 s limit the badge shows 6, 5, 4, 3, 2, 1 and the sixth tick calls
                // enterRecall(true); ticks at 3, 2 and 1 also play a tone.
                if (countdownLeft <= 0) {
                    countdownView.setVisibility(View.GONE);
                    enterRecall(true);
                    return;
                }
                countdownView.setText("限时 " + countdownLeft + " 秒");
                if (countdownLeft <= 3 && lock.voice != null) lock.voice.tone("tick");
                handler.postDelayed(this, 1000);
            }
        };
        handler.postDelayed(countdownTick, 1000);
    }

    /**
     * Hides the marks and enables input. Repeat calls are ignored once recall has begun or while
     * busy.
     */
    void enterRecall(boolean fromTimeout) {
        if (released || busy || phaseRecall) return;
        // Only manual presses are held back by the 600 ms delay; a timeout always proceeds.
        if (!fromTimeout && SystemClock.elapsedRealtime() < memorizeReadyAt) return;
        cancelCountdown();

        phaseRecall = true;
        // Resets progress so every recall attempt starts from the first expected mark.
        nextExpect = isReverse() ? numCount : 1;
        stepCount = 0;
        for (int i = 0; i < cellSolved.length; i++) cellSolved[i] = false;
        // Timing starts from when the marks are hidden, not from when memorize began.
        phaseStartMs = SystemClock.elapsedRealtime();
        firstTapMs = 0; lastTapMs = 0; tapGapSum = 0; tapCount = 0;

        readyBtn.setVisibility(View.GONE);
        readyBtn.setFocusable(false);
        countdownView.setVisibility(View.GONE);
        if (allowSwitchDiff && diffBadgeView != null) {
            diffBadgeView.setFocusable(false);
            diffBadgeView.setFocusableInTouchMode(false);
            paintDiffBadge(false);
        }

        if (isReverse()) {
            promptView.setText(orderWord() + "倒序点击（先找 " + firstMark() + "）");
            showMsg("挑战模式：请用方向键依次点出 " + firstMark() + " 到 " + lastMark(), 0xFF9F1239, 0xFFFFE4DC);
        } else {
            promptView.setText(orderWord() + "点击" + kindWord() + "（先找 " + firstMark() + "）");
            showMsg("请用方向键选方格，按确定键依次点出 " + firstMark() + " 到 " + lastMark(), 0xFF1E4AA8, 0xFFE8EEFC);
        }

        // Initial focus goes to the first marked cell in row-major order that is not the expected
        // one, so focus does not start on the answer. With only a matching cell it falls back to
        // the first marked cell.
        int focusIdx = -1, firstTapIdx = -1;
        for (int i = 0; i < cellViews.length; i++) {
            boolean play = cellNumber[i] > 0;
            cellViews[i].setFocusable(play);
            cellViews[i].setFocusableInTouchMode(play);
            cellViews[i].setClickable(play);
            paintCell(i, false, false);
            if (play) {
                if (firstTapIdx < 0) firstTapIdx = i;
                if (focusIdx < 0 && cellNumber[i] != nextExpect) focusIdx = i;
            }
        }
        if (focusIdx < 0) focusIdx = firstTapIdx;
        if (focusIdx >= 0) {
            final int targetFocus = focusIdx;
            Runnable focusTask = new Runnable() {
                public void run() {
                    if (released || !phaseRecall) return;
                    cellViews[targetFocus].requestFocus();
                    paintCell(targetFocus, cellViews[targetFocus].hasFocus(), false);
                }
            };
            // The same task is posted twice. Both runs check released and phaseRecall, so a late
            // run after the phase ends does nothing.
            cellViews[focusIdx].post(focusTask);
            handler.postDelayed(focusTask, 80);  // 焦点兜底补抢
        }

        if (lock.voice != null) lock.voice.tone("tick");
        // Reverse mode speaks from numCount down to 1; forward mode speaks from 1 up to numCount.
        String hint = kindWord() + "藏起来啦，请" + orderWord() + "依次点出" +
                markSpeak(isReverse() ? numCount : 1) + "到" + markSpeak(isReverse() ? 1 : numCount);
        lock.say(hint, false, "mem", null);
    }

    // ===================== 点击 =====================

    void onTapCell(int index) {
        // Taps are accepted only during an active recall that is not in a transition.
        if (released || busy || !phaseRecall) return;
        int n = cellNumber[index];
        // Empty cells and cells already solved are ignored and do not count as taps.
        if (n <= 0 || cellSolved[index]) return;
        long now = SystemClock.elapsedRealtime();
        // firstTapMs records the first tap; tapGapSum adds the time between each pair of
        // consecutive taps, wrong ones included.
        if (firstTapMs == 0) firstTapMs = now;
        if (lastTapMs > 0) tapGapSum += (now - lastTapMs);
        lastTapMs = now;
        tapCount++;

        // A correct tap locks that cell, advances stepCount and either clears the round or moves
        // nextExpect on.
        if (n == nextExpect) {
            cellSolved[index] = true;
            cellViews[index].setFocusable(false);
            cellViews[index].setFocusableInTouchMode(false);
            cellViews[index].setClickable(false);
            paintCell(index, false, false);
            stepCount++;

            // busy is set first so that further taps, the countdown and difficulty switches are
            // ignored during the celebration delay.
            if (stepCount >= numCount) {
                busy = true;
                long durationMs = Math.max(0, now - phaseStartMs);
                // Average gap is the total gap divided by the number of gaps. Taps 600 ms and then
                // 900 ms apart give 1500 / 2 = 750. With a single tap it falls back to the delay
                // from phase start to that tap.
                long avgGap = tapCount > 1 ? Math.max(0, (tapGapSum / (tapCount - 1))) : Math.max(0, firstTapMs - phaseStartMs);
                // The game ends when the current round reaches totalRounds; otherwise the next
                // round starts.
                final boolean gameDone = (round >= totalRounds);
                Remind.keep(lock, kindWord() + "记忆 " + numCount + "个", "第" + round + "关过关", true, durationMs, avgGap, false, diffLabel());
                String praise = "";
                if (!lock.demoMemory) praise = Remind.memoryNote(lock, true);
                String mainTxt = "太棒了！第 " + round + " 关全部记对啦";
                showMsg(praise.length() > 0 ? mainTxt + "。" + praise : mainTxt, 0xFF0F6E62, 0xFFDDF3EF);
                if (lock.voice != null) lock.voice.tone(gameDone ? "done" : "high");
                FloatPill.react(lock, gameDone ? "spark" : "love");

                if (gameDone) {
                    lock.memoryNextLine = praise;
                    // The listener fires 1600 ms later when a praise line exists, otherwise after
                    // 900 ms.
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            if (released) return;
                            if (listener != null) listener.onAllCleared();
                        }
                    }, praise.length() > 0 ? 1600 : 900);
                } else {
                    String next = "小宝第" + lock.zh(round) + "关过关啦，你真棒！";
                    if (praise.length() > 0) next += praise + "。";
                    next += "准备进入下一关。";
                    lock.say(next, true, "mem", null);
                    // After 2200 ms the round counter advances and a fresh announced round begins,
                    // unless release() came first.
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            if (released) return;
                            round++;
                            startRound(true);
                        }
                    }, 2200);
                }
                return;
            }

            // Moves one step in the required direction: forward 2 goes to 3, reverse 4 goes to 3.
            nextExpect = isReverse() ? nextExpect - 1 : nextExpect + 1;
            promptView.setText(orderWord() + "点击" + kindWord() + "（下一个找 " + markText(nextExpect) + "）");
            showMsg("答对了 " + markText(n) + "！继续找 " + markText(nextExpect), 0xFF0F6E62, 0xFFDDF3EF);
            if (lock.voice != null) lock.voice.tone("tick");
            FloatPill.react(lock, "happy");
            lock.say("小宝对了，找" + markSpeak(nextExpect), true, "mem", null);

            // Moves focus off the solved cell, which has just become unfocusable.
            moveFocusToNextRemaining(index);
            return;
        }

        // 点错
        busy = true;
        // A wrong tap ends the attempt at once: it is recorded as a failure with the marks
        // involved, and busy blocks input until memorize resumes.
        long durationMs = Math.max(0, now - phaseStartMs);
        long avgGap = tapCount > 1 ? Math.max(0, (tapGapSum / (tapCount - 1))) : Math.max(0, firstTapMs - phaseStartMs);
        Remind.keep(lock, kindWord() + "记忆 " + numCount + "个", "点到" + markText(n) + "(应找" + markText(nextExpect) + ")", false, durationMs, avgGap, false, diffLabel());
        String praise = "";
        if (!lock.demoMemory) praise = Remind.memoryNote(lock, false);

        // Every cell is disabled and revealed, and only the tapped cell gets the error style.
        for (int i = 0; i < cellViews.length; i++) {
            cellViews[i].setFocusable(false);
            cellViews[i].setFocusableInTouchMode(false);
            cellViews[i].setClickable(false);
            paintCell(i, false, i == index);
        }
        showMsg("点错啦，那是 " + markText(n) + "，我们要找 " + markText(nextExpect) + "！再看一遍位置", 0xFF9F1239, 0xFFFFE4DC);
        if (lock.voice != null) lock.voice.tone("low");
        FloatPill.react(lock, "shy");
        String hint2;
        if (isReverse()) hint2 = "没关系小宝，那是" + markSpeak(n) + "，挑战模式要倒着找" + markSpeak(nextExpect) + "，再看一遍再试一次。";
        else hint2 = "没关系小宝，那是" + markSpeak(n) + "，我们要找" + markSpeak(nextExpect) + "，再看一遍再试一次。";
        if (praise.length() > 0) hint2 += praise;
        lock.say(hint2, true, "mem", null);

        // After 2400 ms the same layout is shown again silently, and the whole sequence must be
        // redone from the first mark.
        handler.postDelayed(new Runnable() {
            public void run() {
                if (released) return;
                enterMemorize(false);
            }
        }, 2400);
    }

    /**
     * Picks the unsolved marked cell nearest to the tapped one by row and column distance, and
     * posts a focus request to it.
     */
    void moveFocusToNextRemaining(int fromIdx) {
        int fr = fromIdx / cols, fc = fromIdx % cols;
        int best = -1, bestScore = Integer.MAX_VALUE;
        for (int i = 0; i < cellViews.length; i++) {
            if (cellNumber[i] <= 0 || cellSolved[i]) continue;
            int rr = i / cols, cc = i % cols;
            // The +100 penalty pushes the expected cell behind every other remaining cell, so
            // focus lands on it only when it is the last cell left. From row 1, column 2, a cell
            // one column over scores 1, while the expected cell one row up scores 101.
            int score = Math.abs(rr - fr) + Math.abs(cc - fc) + (cellNumber[i] == nextExpect ? 100 : 0);
            if (score < bestScore) { bestScore = score; best = i; }
        }
        if (best >= 0) {
            final int target = best;
            cellViews[target].post(new Runnable() {
                public void run() {
                    // Skips the focus change if recall ended or a transition started before the
                    // post ran.
                    if (released || !phaseRecall || busy) return;
                    cellViews[target].requestFocus();
                    paintCell(target, cellViews[target].hasFocus(), false);
                }
            });
        }
    }

    /**
     * Style priority is: empty cell, then error highlight, then revealed mark during memorize or
     * while busy, then solved, then focused question mark, then hidden blank.
     */
    void paintCell(int idx, boolean focused, boolean tapErrorHere) {
        TextView v = cellViews[idx];
        int n = cellNumber[idx];
        GradientDrawable b = new GradientDrawable();
        b.setCornerRadius(dp(10));

        // Empty cells never show text in any phase.
        if (n == 0) {
            v.setText("");
            b.setColor(0xFFF4F5F7);
            v.setBackground(b);
            return;
        }

        if (tapErrorHere) {
            v.setText(markText(n));
            v.setTextColor(0xFF9F1239);
            b.setColor(0xFFFFE4DC);
            b.setStroke(dp(3), 0xFFE11D48);
            v.setBackground(b);
            return;
        }

        // While busy after a wrong tap every cell is repainted here, which reveals all marks.
        // Cells solved earlier then show the reveal style instead of the solved style.
        if (!phaseRecall || busy) {
            v.setText(markText(n));
            v.setTextColor(useLetters ? 0xFF0F766E : 0xFF4361EE);
            b.setColor(useLetters ? 0xFFDDF7F0 : 0xFFE6ECFF);
            b.setStroke(dp(1), useLetters ? 0xFF99E2C8 : 0xFFC7D5FF);
            v.setBackground(b);
            return;
        }

        if (cellSolved[idx]) {
            v.setText(markText(n));
            v.setTextColor(0xFF0F6E62);
            b.setColor(0xFFDDF3EF);
            b.setStroke(dp(2), 0xFF14944A);
            v.setBackground(b);
            return;
        }

        // An unsolved cell in recall shows a question mark only while focused, and is blank
        // otherwise.
        if (focused) {
            v.setText("?");
            v.setTextColor(0xFF1C1915);
            b.setColor(0xFFDCE6FF);
            b.setStroke(dp(4), 0xFFFFE14A);
        } else {
            v.setText("");
            b.setColor(0xFFE6ECFF);
            b.setStroke(dp(2), 0xFFB8C7FF);
        }
        v.setBackground(b);
    }

    void showMsg(String text, int ink, int fill) {
        // A null or empty text hides the message line entirely, and the colors are then ignored.
        if (text == null || text.length() == 0) {
            msgView.setText("");
            msgView.setVisibility(View.GONE);
            return;
        }
        msgView.setVisibility(View.VISIBLE);
        msgView.setText(text);
        msgView.setTextColor(ink);
        GradientDrawable b = new GradientDrawable();
        b.setColor(fill);
        b.setCornerRadius(dp(999));
        msgView.setBackground(b);
    }
}
