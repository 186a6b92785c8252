/*
 * A foreground service that keeps an ongoing low-importance notification and, every 15 s on the
 * main looper, runs a fixed batch of Remind, Sync, Trace and FloatPill calls. On each pulse it
 * opens the lock when Remind.due is true and Lock.up() is false. onCreate builds the pulse and
 * shows the notification, then posts the first pulse after 2 s. Each pulse reposts itself, and
 * onDestroy removes the pending one. onStartCommand repeats the notification, scheduling and due
 * check for every start request.
 */
package com.landano.dati;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

public class Stay extends Service {
    /**
     * The same notification id is used on every call to show, so the foreground notification is
     * replaced rather than added to.
     */
    static final int ID = 23;
    static final String CHANNEL = "dati-stay";
    static final long PULSE = 15000L;
    Handler handler;
    Runnable pulse;
    @Override
    public IBinder onBind(Intent intent) { return null; }

    /**
     * On API 26 and up it tries startForegroundService first and falls back to startService if
     * that throws. Any failure of either call is swallowed.
     */
    public static void start(Context ctx) {
        Intent it = new Intent(ctx, Stay.class);
        if (Build.VERSION.SDK_INT >= 26) {
            try { ctx.startForegroundService(it); return; } catch (Throwable t) {}
        }
        try { ctx.startService(it); } catch (Throwable t) {}
    }

    public static void nudgeHome(Context ctx) {
        if (ctx == null) return;
        Remind.openLock(ctx, "nudge");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Using the main looper means every pulse call runs on the UI thread.
        handler = new Handler(Looper.getMainLooper());
        pulse = new Runnable() {
            @Override
            public void run() {
                show();
                Remind.onScreen(Stay.this);
                Remind.checkStaleNiuniu(Stay.this, "stay");
                Remind.schedule(Stay.this);
                Sync.pull(Stay.this);
                Sync.bloom(Stay.this);
                Trace.heartbeat(Stay.this, "stay");
                Trace.note(Stay.this, "stay");
                FloatPill.sync(Stay.this);
                // Checking Lock.up() avoids opening the lock again while it reports being up.
                if (Remind.due(Stay.this) && !Lock.up()) Remind.openLock(Stay.this, "stay");
                handler.postDelayed(this, PULSE);
            }
        };
        // Shown immediately because a service started with startForegroundService must call
        // startForeground soon after it is created.
        show();
        FloatPill.sync(this);
        Trace.send(this, "stay_start", true, "stay", "后台守时服务已启动");
        handler.postDelayed(pulse, 2000L);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        show();
        Remind.schedule(this);
        FloatPill.sync(this);
        if (Remind.due(this) && !Lock.up()) Remind.openLock(this, "stay");
        // START_STICKY lets the system recreate the service after it is killed; the intent may
        // then be null, which is harmless because it is unused.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Removes the pending pulse so that none runs after destruction.
        if (handler != null && pulse != null) handler.removeCallbacks(pulse);
        FloatPill.sync(this);
        super.onDestroy();
    }

    void show() {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // The channel is created only if it does not already exist, so repeated calls to show
            // do no extra work.
            if (nm != null && nm.getNotificationChannel(CHANNEL) == null) {
                NotificationChannel ch = new NotificationChannel(CHANNEL, "答题解锁", NotificationManager.IMPORTANCE_LOW);
                ch.setShowBadge(false);
                ch.setSound(null, null);
                nm.createNotificationChannel(ch);
            }
        }
        Intent open = new Intent(this, Home.class);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= 23) flags |= PendingIntent.FLAG_IMMUTABLE;
        // A fixed request code with FLAG_UPDATE_CURRENT makes every call reuse one PendingIntent,
        // which brings the existing Home task forward.
        PendingIntent pi = PendingIntent.getActivity(this, 19, open, flags);
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= 26) b = new Notification.Builder(this, CHANNEL);
        else b = new Notification.Builder(this);
        b.setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle("答题解锁")
            .setContentText("到点再出题，点此打开设置")
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(pi);
        // Priority applies only below API 26, where channels do not set importance.
        if (Build.VERSION.SDK_INT >= 16) b.setPriority(Notification.PRIORITY_LOW);
        try {
            startForeground(ID, b.build());
            Log.i(Trace.TAG, "守时前台通知已挂上");
        } catch (Throwable t) {
            String msg = t.getClass().getSimpleName() + (t.getMessage() == null ? "" : ":" + t.getMessage());
            Log.w(Trace.TAG, "守时前台通知失败 " + msg);
        }
    }
}
