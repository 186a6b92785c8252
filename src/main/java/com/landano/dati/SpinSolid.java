/*
 * Draws a slowly turning, shaded icosahedron over a filled background and halo, with two centred
 * lines of text beneath it. start posts a runnable that advances yaw by 1.15 degrees every 32 ms
 * and invalidates. onDraw then rotates the twelve vertices into px/py/pz, keeps and shades the
 * faces turned toward the viewer, sorts them far to near and projects each one as a filled,
 * outlined triangle. start calls stop first, and detaching calls stop, so at most one tick chain
 * is pending.
 */
package com.landano.dati;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.View;

public final class SpinSolid extends View {
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Path tri = new Path();
    /**
     * Rotated vertex coordinates, one slot per VERTS row, rewritten on every draw and read by both
     * the face loop and the projection.
     */
    final float[] px = new float[12], py = new float[12], pz = new float[12];
    /**
     * order, fill and depth are parallel lists of visible faces, filled in slots 0..n-1; twenty
     * slots hold every face.
     */
    final int[] order = new int[20], fill = new int[20];
    final float[] depth = new float[20], sx = new float[3], sy = new float[3];
    /**
     * Degrees, kept in [0, 36000) by the tick: after a hundred turns the 0.35 and 0.22 wobble
     * rates also complete whole cycles, so the wrap does not jerk the tilt or roll.
     */
    float yaw;
    Handler handler;
    Runnable tick;
    String foot = "按确定去抽奖";
    /**
     * With the golden ratio, the twelve points (±1, ±PHI, 0) and their cyclic permutations are the
     * corners of a regular icosahedron.
     */
    static final float PHI = 1.618034f;
    // Icosahedron vertices and triangular faces
    static final float[][] VERTS = {
        {-1, PHI, 0}, {1, PHI, 0}, {-1, -PHI, 0}, {1, -PHI, 0},
        {0, -1, PHI}, {0, 1, PHI}, {0, -1, -PHI}, {0, 1, -PHI},
        {PHI, 0, -1}, {PHI, 0, 1}, {-PHI, 0, -1}, {-PHI, 0, 1}
    };
    /**
     * Each row lists three VERTS indices; the culling test reads the sign of the cross product of
     * the face's edges, so it depends on the order of these indices.
     */
    static final int[][] FACES = {
        {0, 11, 5}, {0, 5, 1}, {0, 1, 7}, {0, 7, 10}, {0, 10, 11},
        {1, 5, 9}, {5, 11, 4}, {11, 10, 2}, {10, 7, 6}, {7, 1, 8},
        {3, 9, 4}, {3, 4, 2}, {3, 2, 6}, {3, 6, 8}, {3, 8, 9},
        {4, 9, 5}, {2, 4, 11}, {6, 2, 10}, {8, 6, 7}, {9, 8, 1}
    };

    public SpinSolid(Context ctx) {
        super(ctx);
        setFocusable(false);
    }

    /**
     * A null or empty string keeps the current text, but the view is redrawn either way.
     */
    public void setFoot(String s) {
        if (s != null && s.length() > 0) foot = s;
        invalidate();
    }

    /**
     * A full turn takes 360 / 1.15 ≈ 313 ticks, about 10 s at 32 ms per tick.
     */
    public void start(Handler h) {
        stop();
        handler = h;
        tick = new Runnable() {
            @Override
            public void run() {
                yaw += 1.15f;
                if (yaw >= 36000f) yaw -= 36000f;
                invalidate();
                // The runnable reposts itself only while a handler is set.
                if (handler != null) handler.postDelayed(this, 32);
            }
        };
        if (handler != null) handler.post(tick);
    }

    public void stop() {
        if (handler != null && tick != null) handler.removeCallbacks(tick);
        handler = null;
        tick = null;
    }

    @Override
    protected void onDetachedFromWindow() {
        stop();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0) return;
        // The centre sits at 44% of the height to leave room for the text drawn at 80% and 88%.
        float cx = w * 0.50f, cy = h * 0.44f;
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xffd2f3de);
        canvas.drawRect(0, 0, w, h, paint);
        // Vertices lie about 1.902 units from the centre. For a 400×800 view, sc = 64, so the
        // solid spans a radius of about 122 px and the halo has a radius of 80 px.
        float sc = Math.min(w, h) * 0.16f;
        paint.setColor(0x66f4f6c0);
        canvas.drawCircle(cx, cy, sc * 1.25f, paint);
        float y = yaw * 0.0174533f;
        // Tilt swings between 4 and 16 degrees and roll between -10 and +10 degrees, at 0.35 and
        // 0.22 of the yaw rate, so the wobble does not repeat with each turn.
        float tilt = (10f + 6f * (float)Math.sin(y * 0.35f)) * 0.0174533f;
        float roll = 10f * (float)Math.sin(y * 0.22f) * 0.0174533f;
        float cyw = (float)Math.cos(y), syw = (float)Math.sin(y);
        float cxw = (float)Math.cos(tilt), sxw = (float)Math.sin(tilt);
        float crw = (float)Math.cos(roll), srw = (float)Math.sin(roll);
        // Rotate each vertex: yaw around Y, tilt around X, roll around Z
        for (int i = 0; i < 12; i++) {
            float x0 = VERTS[i][0], y0 = VERTS[i][1], z0 = VERTS[i][2];
            float x1 = x0 * cyw + z0 * syw;
            float z1 = -x0 * syw + z0 * cyw;
            float y1 = y0 * cxw - z1 * sxw;
            float z2 = y0 * sxw + z1 * cxw;
            px[i] = x1 * crw - y1 * srw;
            py[i] = x1 * srw + y1 * crw;
            pz[i] = z2;
        }
        // Keep front-facing faces and shade them by a fixed light direction
        int n = 0;
        for (int i = 0; i < FACES.length; i++) {
            int a = FACES[i][0], b = FACES[i][1], c = FACES[i][2];
            float ux = px[b] - px[a], uy = py[b] - py[a], uz = pz[b] - pz[a];
            float vx = px[c] - px[a], vy = py[c] - py[a], vz = pz[c] - pz[a];
            float nx = uy * vz - uz * vy;
            float ny = uz * vx - ux * vz;
            float nz = ux * vy - uy * vx;
            // Larger z is farther from the viewer, so only faces whose normal has negative z face
            // the camera.
            if (nz >= 0f) continue;
            float len = (float)Math.sqrt(nx * nx + ny * ny + nz * nz);
            // Skips a face that has collapsed to near-zero area, where the normal cannot be
            // normalised.
            if (len < 0.0001f) continue;
            nx /= len; ny /= len; nz /= len;
            // Dot product with a fixed, almost unit light vector, clamped to 0..1. The step below
            // adds 0.12 ambient light and a per-face offset from -0.07 to +0.07 so that
            // neighbouring faces differ. For example, d = 0.5 and i = 7 give 0.56, then r = 180, g
            // = 184, b = 79.
            float d = nx * 0.28f + ny * 0.62f + nz * -0.73f;
            if (d < 0f) d = 0f;
            if (d > 1f) d = 1f;
            d = 0.12f + d * 0.88f + (i % 5 - 2) * 0.035f;
            if (d < 0.05f) d = 0.05f;
            if (d > 1f) d = 1f;
            int r = (int)(98f + 148f * d);
            int g = (int)(148f + 66f * d);
            int bl = (int)(64f + 28f * d);
            order[n] = i;
            // The mean z of the face's corners; larger values are farther away.
            depth[n] = (pz[a] + pz[b] + pz[c]) / 3f;
            fill[n] = 0xff000000 | (r << 16) | (g << 8) | bl;
            n++;
        }
        // Sort visible faces far-to-near by average depth
        for (int i = 1; i < n; i++) {
            int id = order[i];
            float dv = depth[i];
            int fv = fill[i];
            int j = i;
            while (j > 0 && depth[j - 1] < dv) {
                order[j] = order[j - 1];
                depth[j] = depth[j - 1];
                fill[j] = fill[j - 1];
                j--;
            }
            order[j] = id;
            depth[j] = dv;
            fill[j] = fv;
        }
        paint.setStrokeJoin(Paint.Join.ROUND);
        // The outline is at least 2 px wide.
        paint.setStrokeWidth(Math.max(2f, sc * 0.018f));
        for (int i = 0; i < n; i++) {
            int[] f = FACES[order[i]];
            for (int j = 0; j < 3; j++) {
                int idx = f[j];
                // Simple perspective projection
                float fov = 4.4f / (4.4f + pz[idx]);
                // Y is subtracted because screen y grows downward.
                sx[j] = cx + px[idx] * sc * fov;
                sy[j] = cy - py[idx] * sc * fov;
            }
            tri.reset();
            tri.moveTo(sx[0], sy[0]);
            tri.lineTo(sx[1], sy[1]);
            tri.lineTo(sx[2], sy[2]);
            tri.close();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(fill[i]);
            canvas.drawPath(tri, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(0xff6e7a62);
            canvas.drawPath(tri, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xff2f6a45);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        // Both text sizes scale with the height but have fixed minimums of 28 and 22 px.
        paint.setTextSize(Math.max(28f, h * 0.055f));
        canvas.drawText("看它转一转", cx, h * 0.80f, paint);
        paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
        paint.setTextSize(Math.max(22f, h * 0.038f));
        canvas.drawText(foot, cx, h * 0.88f, paint);
    }
}
