/*
 * Runs every cloud exchange on a new background thread with 4-second connect and read timeouts,
 * and swallows every failure. pull fetches the settings stored for the sn query and hands them to
 * apply, which merges them only when their "at" stamp beats the stored cloudAt. push posts the
 * full local settings and saves the server's returned "at" as cloudAt. Flower gains are queued
 * under flowerGate and drained by one pump thread at a time. bloom won't overwrite local flower
 * counts while a gain is queued or in flight, or while Lock.up() is true.
 */
package com.landano.dati;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONObject;

/** 跨设备同步：每台设备有唯一 sn，云端按 sn 存一份设置。
 */
public class Sync {

    /**
     * Used by pull as a GET with the sn in the query, and by push as a POST with the sn in the
     * body.
     */
    static final String PAGE = "https://api.example/dati/remind";

    /** 系统属性 dati.api（如 http://127.0.0.1:8080）设了就把网址的 https://主机 换成它；没设原样。 */
    static String at(String u) {
        String b = System.getProperty("dati.api");
        return b == null || b.length() == 0 ? u : u.replaceFirst("^https://[^/]+", b);
    }

    /** 云端比本机新才覆盖本机；失败静默。后台线程，不阻塞主流程。 */
    public static void pull(final Context ctx) {
        new Thread(new Runnable() { public void run() {
            HttpURLConnection c = null;
            try {
                String sn = Sn.get(ctx);
                // An empty sn sends no query at all; otherwise the sn is URL-encoded so characters
                // such as & or spaces can't break the query.
                String url = at(PAGE) + (sn.length() == 0 ? "" : "?sn=" + URLEncoder.encode(sn, "UTF-8"));
                c = (HttpURLConnection) new URL(url).openConnection();
                c.setConnectTimeout(4000); c.setReadTimeout(4000);
                c.setRequestProperty("Accept", "application/json");
                // Any non-200 ends the thread with local settings untouched; the finally block
                // still disconnects.
                if (c.getResponseCode() != 200) return;
                JSONObject o = new JSONObject(read(c.getInputStream()));
                apply(ctx, o);
            } catch (Throwable t) {
            } finally { if (c != null) c.disconnect(); }
        }}).start();
    }

    /** 把本机当前全量配置推到云端（含本机 sn），云端存。后台线程，失败静默。 */
    public static void push(final Context ctx) {
        new Thread(new Runnable() { public void run() {
            HttpURLConnection c = null;
            try {
                JSONObject o = new JSONObject();
                o.put("minutes", Remind.minutes(ctx));
                o.put("count", Remind.count(ctx));
                o.put("age", Remind.age(ctx));
                o.put("span", Remind.span(ctx));
                o.put("mode", Remind.mode(ctx));
                o.put("memN", Remind.memN(ctx));
                o.put("memDiff", Remind.memDiff(ctx));
                o.put("floatOn", Remind.floatOn(ctx));
                o.put("sn", Sn.get(ctx));
                o.put("from", "s75");
                byte[] body = o.toString().getBytes("UTF-8");
                c = (HttpURLConnection) new URL(at(PAGE)).openConnection();
                c.setConnectTimeout(4000); c.setReadTimeout(4000);
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                OutputStream os = c.getOutputStream(); os.write(body); os.close();
                if (c.getResponseCode() != 200) return;
                JSONObject r = new JSONObject(read(c.getInputStream()));
                // Saving the server's stamp as cloudAt makes a later pull of this same upload fail
                // apply's newer-than check. A missing or zero "at" leaves cloudAt as it was.
                if (r.optLong("at", 0) > 0) Remind.prefs(ctx).edit().putLong("cloudAt", r.optLong("at")).apply();
            } catch (Throwable t) {
            } finally { if (c != null) c.disconnect(); }
        }}).start();
    }

    /** 向云端上报花数变化 gain（-8..8，不为 0；负数只认 -1、-4、-8）。
     *  队列串行上报：连续几次上报不堆并发请求。后台线程，失败丢弃。 */
    static final Object flowerGate = new Object();
    /**
     * FIFO of gains not yet sent, touched only inside synchronized(flowerGate).
     */
    static final ArrayList<Integer> flowerQueue = new ArrayList<Integer>();
    /**
     * Set by pushFlower when it starts a pump and cleared only by that pump when it finds the
     * queue empty, so at most one pump runs.
     */
    static boolean flowerPumping;   // 泵线程在跑
    /**
     * Counts the gain currently being sent as well, so it can exceed the queue size by one.
     */
    static int flowerPending;       // 待报的花数（队列长度）

    /** 有花还没报给服务器。 */
    public static boolean flowerPending() { synchronized (flowerGate) { return flowerPending > 0; } }

    public static void pushFlower(final Context ctx, final int gain) {
        // Example: 3 passes, 0 and 9 return here, and -2 returns on the next check.
        if (gain == 0 || gain > 8 || gain < -8) return;
        // 负数只认 -1 / -4 / -8 三档
        if (gain < 0 && gain != -1 && gain != -4 && gain != -8) return;
        // The pump may outlive the caller, so it holds the application context rather than the
        // caller's.
        final Context app = ctx.getApplicationContext();
        synchronized (flowerGate) {
            flowerQueue.add(gain);
            flowerPending = flowerQueue.size();
            // Enqueueing and this check share one lock with the pump's empty check, so a new gain
            // is either taken by the running pump or starts a new one, never stranded.
            if (flowerPumping) return;   // 已有泵线程在跑，它会把队列清空
            flowerPumping = true;
        }
        new Thread(new Runnable() { public void run() {
            for (;;) {
                int g;
                synchronized (flowerGate) {
                    // Clearing flowerPumping in the same lock as the empty check is what makes the
                    // handoff in pushFlower race-free.
                    if (flowerQueue.isEmpty()) { flowerPending = 0; flowerPumping = false; return; }
                    g = flowerQueue.remove(0);
                    // Example: the queue [2, -1] loses 2, leaves size 1, and pending becomes 2.
                    flowerPending = flowerQueue.size() + 1;   // +1 记上本轮这一朵还在路上
                }
                HttpURLConnection c = null;
                try {
                    JSONObject o = new JSONObject();
                    o.put("gain", g);
                    o.put("fresh", true);
                    o.put("sn", Sn.get(app));
                    byte[] body = o.toString().getBytes("UTF-8");
                    c = (HttpURLConnection) new URL(at("https://api.example/dati/flower")).openConnection();
                    c.setConnectTimeout(4000); c.setReadTimeout(4000);
                    c.setRequestMethod("POST");
                    c.setDoOutput(true);
                    c.setRequestProperty("Content-Type", "application/json");
                    OutputStream os = c.getOutputStream(); os.write(body); os.close();
                    // Reading the code only makes the request complete. A failure or non-200 drops
                    // the gain with no retry.
                    c.getResponseCode();   // 回执不读
                } catch (Throwable t) {
                } finally { if (c != null) c.disconnect(); }
                // Continuing the example, pending drops to 1 with [-1] left, and the next pass
                // sends -1.
                synchronized (flowerGate) { flowerPending = flowerQueue.size(); }   // 报完这朵，待报数按剩余队列更新
            }
        }}).start();
    }

    /** 从云端拉花朵账（连续天数/总数/可用数），写进本机并刷新悬浮窗。
     *  答题页开着或有花待报时不拉。后台线程，失败静默。 */
    public static void bloom(final Context ctx) {
        // Checked before spawning a thread so no thread starts when the pull would be refused
        // anyway.
        if (Lock.up()) return;
        if (flowerPending()) return;   // 有花还没报给服务器，这时不拉
        new Thread(new Runnable() { public void run() {
            if (Lock.up()) return;   // 线程启动前状态可能已变，再查一次
            if (flowerPending()) return;
            HttpURLConnection c = null;
            try {
                String sn = Sn.get(ctx);
                String url = at("https://api.example/dati/flower") + (sn.length() == 0 ? "" : "?sn=" + URLEncoder.encode(sn, "UTF-8"));
                c = (HttpURLConnection) new URL(url).openConnection();
                c.setConnectTimeout(4000); c.setReadTimeout(4000);
                c.setRequestProperty("Accept", "application/json");
                if (c.getResponseCode() != 200) return;
                JSONObject o = new JSONObject(read(c.getInputStream()));
                if (!o.optBoolean("ok")) return;
                if (Lock.up()) return;   // 请求期间答题页开了就不覆写
                if (flowerPending()) return;   // 请求期间又有花待报，不覆写
                // 优先用 spendable，没有时回退 total；负数按 0
                int spendable = o.has("spendable") ? o.optInt("spendable", 0) : o.optInt("total", 0);
                if (spendable < 0) spendable = 0;
                // A missing streak or total reads as 0, and a missing earned as false.
                Remind.applyFlower(ctx, o.optInt("streak"), o.optInt("total"), o.optBoolean("earned"), spendable);
                // Runs only after applyFlower has stored the new counts.
                FloatPill.sync(ctx);
            } catch (Throwable t) {
            } finally { if (c != null) c.disconnect(); }
        }}).start();
    }

    /** 把云端数据并进本机（只认比本机新的）。云端没给的字段沿用本机。 */
    static void apply(Context ctx, JSONObject o) {
        // Requires ok to be true, then a positive at.
        if (o == null || !o.optBoolean("ok")) return;
        long cloudAt = o.optLong("at", 0);
        if (cloudAt <= 0) return;
        SharedPreferences p = Remind.prefs(ctx);
        // Equal stamps also return, so fetching the same cloud copy twice changes nothing. The new
        // stamp is stored before any field is applied.
        if (cloudAt <= p.getLong("cloudAt", 0)) return;
        p.edit().putLong("cloudAt", cloudAt).apply();
        // Each field defaults to the current local value, so a missing field compares equal and
        // its apply call is skipped.
        int age = o.optInt("age", Remind.age(ctx));
        int count = o.optInt("count", Remind.count(ctx));
        int minutes = o.optInt("minutes", Remind.minutes(ctx));
        if (age != Remind.age(ctx)) Remind.applyAge(ctx, String.valueOf(age));
        if (count != Remind.count(ctx)) Remind.applyCount(ctx, String.valueOf(count));
        if (minutes != Remind.minutes(ctx)) Remind.apply(ctx, String.valueOf(minutes));
        int span = o.optInt("span", Remind.span(ctx));
        if (span != Remind.span(ctx)) Remind.applySpan(ctx, String.valueOf(span));
        String mode = o.optString("mode", "");
        // An empty mode counts as absent and keeps the local one.
        if (mode.length() > 0 && !mode.equals(Remind.mode(ctx))) Remind.applyMode(ctx, mode);
        int memN = o.optInt("memN", Remind.memN(ctx));
        // memN outside 3..8 is ignored, e.g. 10 keeps the local value.
        if (memN >= 3 && memN <= 8 && memN != Remind.memN(ctx)) Remind.applyMemN(ctx, String.valueOf(memN));
        String memDiff = o.optString("memDiff", "");
        if (memDiff.length() > 0 && !memDiff.equals(Remind.memDiff(ctx))) Remind.applyMemDiff(ctx, memDiff);
        // The has check keeps a missing floatOn from switching the local one; a present
        // non-boolean value reads as true.
        if (o.has("floatOn")) { boolean fl = o.optBoolean("floatOn", true); if (fl != Remind.floatOn(ctx)) Remind.applyFloatOn(ctx, fl ? "1" : "0"); }
    }

    static String read(InputStream in) throws Exception {
        BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        StringBuilder sb = new StringBuilder(); String line;
        while ((line = r.readLine()) != null) sb.append(line);
        r.close();
        return sb.toString();
    }
}
