/*
 * Draws a 14-slice prize wheel, animates its spin and shows the result and remaining-spin text
 * beneath it. beginSpin picks a random slice, sets up the animation and posts a main-thread
 * runnable. step then moves angle frame by frame until about 3.8 seconds have passed, and hands
 * the prize to the hosting context. The caller later passes the outcome back through showLanded,
 * which rewrites the caption. onDraw reads all of this shared state every frame, so each mutator
 * ends with invalidate.
 */
package com.landano.dati;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import java.util.Random;

/** Self-drawn prize wheel. */
public final class Wheel extends View {
    static final int AGAIN = 0;
    // 14 slices.
    static final int[] PRIZES =  {1, -1, 2, 3, -1, 4, 5, 6, -1, 7, 8, -4, -8, 0};
    static final int[] COLORS =  {
            0xFFFDE68A, 0xFFFCA5A5, 0xFFFDBA74, 0xFFFDA4AF, 0xFFF87171, 0xFFF9A8D4, 0xFFFCD34D,
            0xFFFB7185, 0xFFEF4444, 0xFF86EFAC, 0xFF7DD3FC, 0xFFDC2626, 0xFFB91C1C, 0xFFDDD6FE
    };

    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Path pointer = new Path();
    final RectF arc = new RectF();
    final Handler handler = new Handler(Looper.getMainLooper());
    final Random rng = new Random();

    /**
     * This value is unbounded and grows by at least 1441 each spin. Only mod() of it decides which
     * slice sits under the pointer.
     */
    float angle;       // current rotation, degrees
    /**
     * from, to and animStart hold one spin's interpolation; beginSpin writes them and step reads
     * them.
     */
    float from;
    float to;
    long animStart;
    /**
     * The runnable is created once and reused so that stop() can remove exactly the posted
     * instance.
     */
    Runnable tick;

    boolean spinning;
    boolean landed;
    int prize;
    int spinsLeft;
    int flowers;
    boolean canBuy;
    boolean buyOut;
    String caption = "按确定抽奖";

    public Wheel(Context c) {
        super(c);
        setFocusable(false);
    }

    /**
     * Resets the view to the pre-spin state, clearing both purchase flags and the landed result.
     */
    public void showIdle(int spinsLeft, int flowers) {
        this.spinsLeft = spinsLeft;
        this.flowers = flowers;
        canBuy = false;
        buyOut = false;
        spinning = false;
        landed = false;
        caption = "按确定抽奖";
        invalidate();
    }

    // ---- status accessors ----
    public boolean spinning() { return spinning; }

    public boolean landed() { return landed; }

    /** Starts a spin and returns the chosen prize (0 if already spinning). */
    public int beginSpin() {
        if (spinning) return 0;
        canBuy = false;
        int i = rng.nextInt(PRIZES.length);
        prize = PRIZES[i];
        spinning = true;
        landed = false;
        caption = "抽奖中";
        from = angle;
        // Rotating the canvas by -i * slice brings slice i to the top under the pointer.
        float target = -(i * sliceDeg());
        // Comparing both angles mod 360 gives the forward distance to the target in [0, 360). For
        // example, with 14 slices and i = 3, the target is -77.14, whose mod is 282.86; from angle
        // 0 the diff is 282.86.
        float diff = mod(target) - mod(angle);
        // This keeps the wheel moving when it already rests on the chosen slice, turning it a full
        // 360 instead.
        if (diff < 1f) diff += 360f;
        // Continuing the example, to = 1722.86, and mod(1722.86) = 282.86 lands on slice 3.
        to = angle + diff + 1440f; // 4 extra full turns
        animStart = SystemClock.elapsedRealtime();
        if (tick == null) tick = new Runnable() { @Override public void run() { step(); } };
        handler.post(tick);
        invalidate();
        return prize;
    }

    public void showLanded(int p, int flowers, int spinsLeft, boolean flowerShort, boolean canBuy) {
        showLanded(p, flowers, spinsLeft, flowerShort, canBuy, false);
    }

    public void showLanded(int p, int flowers, int spinsLeft, boolean flowerShort, boolean canBuy,
                           boolean buyOut) {
        prize = p;
        this.flowers = flowers;
        this.spinsLeft = spinsLeft;
        // Buying is offered only once the free spins are used up. buyOut is shown only when buying
        // is not, so at most one of the two flags is true.
        this.canBuy = canBuy && spinsLeft <= 0;
        this.buyOut = buyOut && spinsLeft <= 0 && !this.canBuy;
        landed = true;
        spinning = false;
        if (p == AGAIN) {
            caption = "再来一次 · 按确定再抽";
        } else {
            String label = String.valueOf(p);
            if (flowerShort) {
                caption = "转到了 " + label + " · 花不够扣";
                if (spinsLeft > 0) caption += " · 按确定再抽";
                else if (this.canBuy) caption += " · 花 1 或 8 朵再抽";
                else if (this.buyOut) caption += " · 今天次数用完了";
            } else if (spinsLeft > 0)
                caption = "转到了 " + label + " · 一共 " + flowers + " 朵 · 按确定再抽";
            else if (this.canBuy)
                caption = "转到了 " + label + " · 一共 " + flowers + " 朵 · 花 1 或 8 朵再抽";
            else if (this.buyOut)
                caption = "转到了 " + label + " · 今天的抽奖次数用完了，明天再来";
            else
                caption = "转到了 " + label + " · 一共 " + flowers + " 朵";
        }
        invalidate();
    }

    static float sliceDeg() { return 360f / PRIZES.length; }

    /**
     * This returns early once stop() or a landing has cleared spinning, which ends the repost
     * chain.
     */
    void step() {
        if (!spinning) return;
        float t = (SystemClock.elapsedRealtime() - animStart) / 3800f;
        if (t >= 1f) {
            angle = to;
            spinning = false;
            landed = true;
            invalidate();
            Context c = getContext();
            // The prize reaches the host only when the view's context is a Lock; any other host
            // gets no callback.
            if (c instanceof Lock) ((Lock) c).onWheelLanded(prize);
            return;
        }
        // This is a cubic ease-out, so the wheel starts fast and slows down. At t = 0.5, eased = 1
        // - 0.125 = 0.875 of the total travel.
        float eased = 1f - (1f - t) * (1f - t) * (1f - t);
        angle = from + (to - from) * eased;
        invalidate();
        // Reposting about every 16 ms gives roughly one update per display frame until t reaches
        // 1.
        handler.postDelayed(tick, 16);
    }

    // ---- stop animation when view leaves screen ----
    public void stop() {
        // stop() leaves landed and angle unchanged, so a stopped wheel keeps its partial rotation.
        spinning = false;
        if (tick != null) handler.removeCallbacks(tick);
    }

    @Override protected void onDetachedFromWindow() {
        stop();
        super.onDetachedFromWindow();
    }

    @Override protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0) return;
        canvas.drawColor(0xFFF3EFE6);

        float cx = w * 0.5f;
        float cy = h * 0.46f;
        float r = Math.min(w, h) * 0.32f;

        // wheel base
        canvas.save();
        // Everything drawn until the matching restore turns with the wheel.
        canvas.rotate(angle, cx, cy);
        paint.setColor(0xFFE11D48);
        canvas.drawCircle(cx, cy, r, paint);

        // arc fill
        arc.set(cx - r * 0.86f, cy - r * 0.86f, cx + r * 0.86f, cy + r * 0.86f);
        float slice = sliceDeg();
        // Offsetting by half a slice centres slice 0 on the top (-90 degrees) rather than starting
        // it there.
        float start = -90f - slice / 2f;
        for (int i = 0; i < PRIZES.length; i++) {
            paint.setColor(COLORS[i]);
            canvas.drawArc(arc, start + i * slice, slice, true, paint);
        }

        // bold prize numbers near the rim
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < PRIZES.length; i++) {
            canvas.save();
            canvas.rotate(i * slice, cx, cy);
            int p = PRIZES[i];
            if (p == AGAIN) {
                paint.setTextSize(r * 0.12f);
                paint.setColor(0xFF5B21B6);
                canvas.drawText("再来", cx, cy - r * 0.60f, paint);
                canvas.drawText("一次", cx, cy - r * 0.45f, paint);
            } else {
                String label = String.valueOf(p);
                // Two-character labels such as "-4" get a smaller size so they fit the narrow
                // slice.
                paint.setTextSize(label.length() > 1 ? r * 0.12f : r * 0.16f);
                paint.setColor(PRIZES[i] < 0 ? 0xFFB91C1C : 0xFF1C1915);
                canvas.drawText(label, cx, cy - r * 0.50f, paint);
            }
            canvas.restore();
        }
        // decorative dots
        paint.setColor(0xFFFFF7D6);
        // Eighteen dots spaced 20 degrees apart fill the full 360 degrees.
        for (int i = 0; i < 18; i++) {
            canvas.save();
            canvas.rotate(i * 20f, cx, cy);
            canvas.drawCircle(cx, cy - r * 0.93f, r * 0.035f, paint);
            canvas.restore();
        }
        canvas.restore();

        // highlight of the slice under the pointer (not rotating)
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(8));
        paint.setColor(0xFFFFE14A);
        // This is drawn after the restore, so it stays fixed over the top slice. It is inset by 4
        // degrees on each side to sit inside that slice.
        canvas.drawArc(arc, start + 4f, slice - 8f, false, paint);
        paint.setStrokeWidth(dp(3));
        paint.setColor(0xFF1C1915);
        canvas.drawArc(arc, start + 4f, slice - 8f, false, paint);
        paint.setStyle(Paint.Style.FILL);

        // pointer
        paint.setColor(0xFF1C1915);
        pointer.reset();
        pointer.moveTo(cx, cy - r - dp(2));
        pointer.lineTo(cx - dp(26), cy - r - dp(42));
        pointer.lineTo(cx + dp(26), cy - r - dp(42));
        pointer.close();
        canvas.drawPath(pointer, paint);
        paint.setColor(0xFFFFE14A);
        pointer.reset();
        pointer.moveTo(cx, cy - r - dp(8));
        pointer.lineTo(cx - dp(16), cy - r - dp(34));
        pointer.lineTo(cx + dp(16), cy - r - dp(34));
        pointer.close();
        canvas.drawPath(pointer, paint);

        // hub
        paint.setColor(0xFFFBBF24);
        canvas.drawCircle(cx, cy, r * 0.34f, paint);
        paint.setColor(0xFFF97316);
        canvas.drawCircle(cx, cy, r * 0.27f, paint);
        // center number / action
        paint.setColor(0xFFFFFFFF);
        paint.setTextSize(r * 0.16f);
        // The hub shows the prize only after landing, with an explicit sign: positive values get a
        // "+" and negative ones already carry "-".
        String centerText = !landed ? "抽奖"
                : prize == AGAIN ? "再来"
                : (prize < 0 ? String.valueOf(prize) : "+" + prize);
        if (centerText.length() > 2) paint.setTextSize(r * 0.13f);
        Paint.FontMetrics fm = paint.getFontMetrics();
        // Shifting the baseline by half of (ascent + descent) centres the text vertically on cy.
        canvas.drawText(centerText, cx, cy - (fm.ascent + fm.descent) / 2f, paint);

        // caption + flowers
        paint.setColor(0xFF1C1915);
        paint.setTextSize(dp(20));
        canvas.drawText(caption, cx, cy + r + dp(40), paint);
        paint.setTextSize(dp(16));
        paint.setColor(0xFF6D675E);
        String sub = "一共 " + flowers + " 朵 · 还能抽 " + spinsLeft + " 次";
        // These replacement lines follow the same precedence as showLanded, with canBuy checked
        // before buyOut.
        if (landed && spinsLeft <= 0 && canBuy) sub = "一共 " + flowers + " 朵 · 按确定花 1 或 8 朵再抽";
        else if (landed && spinsLeft <= 0 && buyOut) sub = "今天的抽奖次数用完了，明天再来";
        canvas.drawText(sub, cx, cy + r + dp(68), paint);
    }

    int dp(int d) {
        float den = getResources().getDisplayMetrics().density;
        // The negated test also catches NaN, falling back to density 2. For example, dp(8) gives
        // 16 under the fallback and 24 at density 3.
        if (!(den > 0)) den = 2f;
        return Math.round(d * den);
    }

    /**
     * Java's % keeps the sign of the dividend, so -30 stays -30 and is then lifted to 330.
     */
    static float mod(float a) { a %= 360f; if (a < 0) a += 360f; return a; }
}
