/*
 * Reports device state to the event endpoint as heartbeat, diag and blocked events. Each is
 * rate-limited or de-duplicated through static fields before it reaches send. snap builds a
 * space-separated text snapshot from power, accessibility settings, Guard, the other package's
 * state, global settings and Lock, with a separate catch around each risky read so one failure
 * only marks its own piece. send captures values on the calling thread, logs them, then posts JSON
 * on a new thread and ignores the response and any error.
 */
package com.landano.dati;

import android.content.Context;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * 运行状态可观测性：把本机运行状态（屏幕、无障碍服务、倒计时进程、白名单、悬浮状态、答题页等）
 * 作为心跳、诊断和拉起失败事件 POST 到 /dati/event。
 *
 * 协议：POST /dati/event JSON
 *   { sn, event, ok, source, reason, ver, minutes, due_left_sec, busy, niuniu_using,
 *     guard_up, lock_up, boot_stamp, detail }
 */
public final class Trace {
    private Trace() {}
    /**
     * Sent as "ver" in every event.
     */
    public static final int VER = 37;
    static final String TAG = "DatiTrace";
    static final String ENDPOINT = "https://api.example/dati/event";

    /**
     * 0 means no heartbeat has been sent yet. elapsedRealtime counts from boot, so changes to the
     * wall clock don't affect the throttle.
     */
    static long lastHeartbeatMs;
    static String lastBlockedReason = "";
    static long lastBlockedMs;

    // 上次诊断快照（去掉会变的秒数），用于去重
    static String lastSnap = "";

    /** 周期心跳，45 秒内重复调用静默。 */
    public static void heartbeat(Context ctx, String source) {
        long now = SystemClock.elapsedRealtime();
        // Example: last send at 100000 ms; a call at 130000 is skipped (30000 < 45000), and one at
        // 146000 sends.
        if (lastHeartbeatMs > 0 && now - lastHeartbeatMs < 45_000L) return;
        lastHeartbeatMs = now;
        send(ctx, "heartbeat", true, source, snap(ctx));
    }

    /** 诊断上报：快照去掉「已运行N秒」「剩N秒」后与上次相同则不报。 */
    public static void note(Context ctx, String source) {
        if (ctx == null) return;
        final String detail = snap(ctx);
        // Example: "已运行120秒 … 剩-5秒" becomes "已运行 … 剩". Uptime and countdown changes alone never
        // count as a new state, and -? also strips negative remaining times.
        final String base = detail.replaceAll("已运行[0-9]+秒", "已运行").replaceAll("剩-?[0-9]+秒", "剩");
        if (base.equals(lastSnap)) return;   // 同态不重复上报
        lastSnap = base;
        // 未连 / 进程停 / 无障碍关 时按失败上报
        boolean urgent = detail.indexOf("未连") >= 0 || detail.indexOf("进程停") >= 0
                || detail.indexOf("无障碍关") >= 0;
        send(ctx, "diag", !urgent, source, detail);
    }

    /** 拉起失败立刻上报，ok=false。60 秒内同 reason 静默。 */
    public static void blocked(Context ctx, String source, String reason) {
        long now = SystemClock.elapsedRealtime();
        // Null becomes "" so neither the equality check nor the payload sees null.
        if (reason == null) reason = "";
        // Only the last reason is remembered. Alternating A, B, A within 60 seconds sends all
        // three.
        if (reason.equals(lastBlockedReason) && lastBlockedMs > 0 && now - lastBlockedMs < 60_000L) return;
        lastBlockedReason = reason;
        lastBlockedMs = now;
        send(ctx, "blocked", false, source, reason);
    }

    /** 拼快照。 */
    public static String snap(Context ctx) {
        if (ctx == null) return "";
        StringBuilder sb = new StringBuilder();
        try {
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            // A null PowerManager is reported as screen off.
            sb.append(pm != null && pm.isInteractive() ? "屏亮" : "屏灭");
        } catch (Throwable t) { sb.append("屏?"); }
        sb.append(" 已运行").append(SystemClock.elapsedRealtime() / 1000).append("秒");
        try {
            // 1 means accessibility is on; a missing setting defaults to 0 and reads as off.
            int a11y = Settings.Secure.getInt(ctx.getContentResolver(), "accessibility_enabled", 0);
            String enabled = Settings.Secure.getString(ctx.getContentResolver(), "enabled_accessibility_services");
            // Substring match against the enabled-services setting string.
            boolean pillEnabled = enabled != null && enabled.indexOf("com.landano.pill") >= 0;
            boolean selfEnabled = enabled != null && enabled.indexOf("com.landano.dati") >= 0;
            sb.append(a11y == 1 ? " 无障碍开" : " 无障碍关");
            sb.append(pillEnabled ? " 倒计时服务在名单" : " 倒计时服务不在名单");
            sb.append(selfEnabled ? " 守护在名单" : " 守护不在名单");
        } catch (Throwable t) { sb.append(" 无障碍读取失败"); }
        sb.append(Guard.pillAlive(ctx) ? " 倒计时无障碍已连" : " 倒计时无障碍未连");
        sb.append(Guard.connected() ? " 守护已连" : " 守护未连");
        try {
            android.content.pm.ApplicationInfo ai = ctx.getPackageManager().getApplicationInfo("com.landano.pill", 0);
            // FLAG_STOPPED means the package is in the stopped state. A package that isn't
            // installed throws and lands in the catch.
            sb.append((ai.flags & android.content.pm.ApplicationInfo.FLAG_STOPPED) != 0 ? " 倒计时进程停" : " 倒计时进程活");
        } catch (Throwable t) { sb.append(" 倒计时未安装"); }
        // 白名单：倒计时包在不在系统后台白名单里
        try {
            String wl = Settings.System.getString(ctx.getContentResolver(), "rt_pkg_white_list");
            sb.append(wl != null && wl.indexOf("com.landano.pill") >= 0 ? " 白名单有" : " 白名单无");
        } catch (Throwable t) { sb.append(" 白名单?"); }
        try {
            String mode = Settings.Global.getString(ctx.getContentResolver(), "dati_pill_mode");
            String due = Settings.Global.getString(ctx.getContentResolver(), "dati_pill_due");
            String dbg = Settings.Global.getString(ctx.getContentResolver(), "dati_pill_dbg");
            sb.append(" mode=").append(mode == null ? "" : mode);
            sb.append(" due=").append(due == null ? "" : due);
            sb.append(" 剩").append(Remind.dueLeftSec(ctx)).append("秒");
            sb.append(dbg != null && dbg.length() > 0 ? " 悬浮[" + dbg + "]" : " 悬浮未上报");
        } catch (Throwable t) { sb.append(" 悬浮状态读取失败"); }
        sb.append(Lock.up() ? " 答题页开" : " 答题页关");
        String s = sb.toString();
        // 快照截到 420 个字符以内
        if (s.length() > 420) s = s.substring(0, 420);
        return s;
    }

    /** 发送事件：本端打 Log，后台线程 POST，不抛错，网络失败静默。 */
    public static void send(final Context ctx, final String event, final boolean ok,
                            final String source, final String reason) {
        if (ctx == null) return;
        // The upload thread holds the application context rather than the caller's.
        final Context app = ctx.getApplicationContext();
        // These values are read on the calling thread before the thread starts, so the post
        // reflects the state at call time, not at send time.
        final int minutes = Remind.minutes(app);
        final long dueLeftSec = Remind.dueLeftSec(app);
        final boolean busy = Remind.busy(app);
        final boolean niuniuUsing = Remind.niuniuUsing(app);
        final boolean guardUp = Guard.connected();
        final boolean lockUp = Lock.up();
        final long bootStamp = Remind.bootStamp();
        // Recomputed here, so a diag event carries the snapshot both as reason and as detail.
        final String detail = snap(app);

        // 本端打 Log（不依赖上报成功）
        Log.i(TAG, (event == null ? "" : event) + " ok=" + ok + " src=" + source
                + " " + (reason == null ? "" : reason) + " | " + detail);

        Runnable task = new Runnable() { public void run() {
            HttpURLConnection c = null;
            try {
                JSONObject o = new JSONObject();
                o.put("sn", Sn.get(app));
                // Null event and source fall back to these defaults only in the payload; the Log
                // line above prints them as given.
                o.put("event", event == null ? "heartbeat" : event);
                o.put("ok", ok);
                o.put("source", source == null ? "s75" : source);
                o.put("reason", reason == null ? "" : reason);
                o.put("ver", VER);
                o.put("minutes", minutes);
                o.put("due_left_sec", dueLeftSec);
                o.put("busy", busy);
                o.put("niuniu_using", niuniuUsing);
                o.put("guard_up", guardUp);
                o.put("lock_up", lockUp);
                o.put("boot_stamp", bootStamp);
                o.put("detail", detail);
                byte[] body = o.toString().getBytes("UTF-8");
                c = (HttpURLConnection) new URL(Sync.at(ENDPOINT)).openConnection();
                c.setConnectTimeout(4000); c.setReadTimeout(4000);
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                OutputStream os = c.getOutputStream(); os.write(body); os.close();
                // Reading the code only makes the request complete; the body is never read.
                c.getResponseCode();
            } catch (Throwable t) {
            } finally { if (c != null) c.disconnect(); }
        }};
        new Thread(task).start();
    }
}
