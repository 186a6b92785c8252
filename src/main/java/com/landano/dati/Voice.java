/*
 * Speaks prompts in two ways. Short known phrases map to bundled WAV clips, which are copied from
 * assets into the cache dir. Other text is downloaded as MP3 from a remote speech service, cached
 * on disk under an MD5-based name, and played through the same shared MediaPlayer. The seq counter
 * works as a generation token: speakTts, stop and release each bump it, and every background step
 * and player callback compares the token it captured, so only the newest request plays or reports.
 * Downloads run on a cached thread pool, and player work is posted to the main looper. After
 * release, speakTts reports failure and other calls do nothing.
 */
package com.landano.dati;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class Voice {
    static final String TTS_URL = "https://www.speech-host.example/dati/speak?style=teacher&text=";
    /**
     * Applied through PlaybackParams on API 23+, making playback 0.96x speed and 1.04x pitch of
     * the downloaded audio.
     */
    static final float TEACHER_SPEED = 0.96f, TEACHER_PITCH = 1.04f;

    final Context context; // application context, safe to hold
    ToneGenerator tones;
    MediaPlayer player;

    final Handler main = new Handler(Looper.getMainLooper());
    final ExecutorService pool = Executors.newCachedThreadPool();
    /**
     * A captured token that no longer equals seq.get() means a newer speakTts, stop or release has
     * happened, so that stale work drops silently without playing or calling back.
     */
    final AtomicInteger seq = new AtomicInteger(0);
    /**
     * Set once by release and checked before and after each asynchronous step.
     */
    boolean released = false;

    public Voice(Context c) {
        context = c.getApplicationContext();
        // Volume 90 on ToneGenerator's 0 to 100 scale. If construction throws, tones stays null
        // and tone() becomes a no-op.
        try { tones = new ToneGenerator(AudioManager.STREAM_MUSIC, 90); } catch (Exception e) { tones = null; }
    }

    // ---- offline bundled clips (short hints) ----
    public void speak(String text) {
        String clip = clip(text);
        if (clip != null) { play(clip); return; }
        // Unmatched text of four characters or fewer still gives feedback, while longer text stays
        // silent; for example "十三" matches no clip, has length 2, and gives a 30 ms tick.
        if (text != null && text.length() <= 4) tone("tick");
    }

    // ---- cloud TTS ----
    public void speakTts(final String text, final Runnable onDone, final Runnable onFail) {
        // Empty, blank or post-release requests report failure by posting to the main thread,
        // never by running onFail inline.
        if (released || text == null || text.trim().length() == 0) {
            if (onFail != null) main.post(onFail);
            return;
        }
        final String clean = text.trim();
        final int token = seq.incrementAndGet();

        // The stop is posted because the player is only used on the main thread, and stopping now
        // keeps the old clip from playing over the download wait.
        main.post(new Runnable() {
            @Override public void run() { stopPlayerOnly(); }
        });

        pool.execute(new Runnable() {
            @Override public void run() {
                final File audio = fetchOrCache(clean);
                // Checked after the download because it can take seconds; a superseded request
                // neither plays nor calls onFail.
                if (released || token != seq.get()) return;
                // Under 200 bytes counts as invalid audio, the same threshold fetchOrCache uses.
                if (audio == null || !audio.exists() || audio.length() < 200) {
                    if (onFail != null) main.post(onFail);
                    return;
                }
                main.post(new Runnable() {
                    @Override public void run() {
                        // Checked again because stop or a newer speakTts may run between this post
                        // and its execution.
                        if (released || token != seq.get()) return;
                        playFile(audio, token, onDone, onFail);
                    }
                });
            }
        });
    }

    /**
     * Only warms the disk cache and leaves player and seq alone, so it never cancels current
     * speech.
     */
    public void prefetch(final String text) {
        if (released || text == null || text.trim().length() == 0) return;
        final String clean = text.trim();
        pool.execute(new Runnable() {
            @Override public void run() {
                if (released) return;
                fetchOrCache(clean);
            }
        });
    }

    File cacheFile(String text) {
        File dir = new File(context.getCacheDir(), "tts");
        if (!dir.exists()) dir.mkdirs();
        // The same trimmed text always maps to the same file: the 16-byte digest becomes 32 hex
        // characters in "teacher1_<hex>.mp3".
        return new File(dir, "teacher1_" + md5(text) + ".mp3");
    }

    File fetchOrCache(String text) {
        File out = cacheFile(text);
        // Cached files shorter than 200 bytes are treated as truncated and downloaded again.
        if (out.exists() && out.length() >= 200) return out;
        HttpURLConnection conn = null;
        try {
            // The text is URL-encoded as UTF-8 and appended to the text= query parameter of
            // TTS_URL.
            String enc = URLEncoder.encode(text, "UTF-8");
            URL url = new URL(Sync.at(TTS_URL) + enc);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(7000);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("User-Agent", "DatiApp/16");
            int code = conn.getResponseCode();
            // Any status other than 200 returns null, which callers treat as failure.
            if (code != 200) return null;
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) >= 0) bos.write(buf, 0, n);
            in.close();
            byte[] data = bos.toByteArray();
            if (data.length < 200) return null;
            // A per-thread temp file followed by a rename means concurrent fetches of the same
            // text, such as prefetch and speakTts, never write into one file, and out never holds
            // partial data.
            File tmp = new File(out.getParentFile(), out.getName() + ".tmp." + Thread.currentThread().getId());
            try (FileOutputStream fos = new FileOutputStream(tmp)) {
                fos.write(data);
            } catch (Exception e) { tmp.delete(); throw e; }
            // If the rename fails, another thread may already have produced out, so that file is
            // accepted when it passes the size check.
            if (!tmp.renameTo(out)) {
                tmp.delete();
                if (!out.exists() || out.length() < 200) return null;
            }
            return out;
        } catch (Throwable t) {
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Runs on the main thread; onDone and onFail run either here, directly, or from the player
     * listeners.
     */
    void playFile(File file, final int token, final Runnable onDone, final Runnable onFail) {
        try {
            stopPlayerOnly();
            // The single player is reused: reset returns it to the idle state, which setDataSource
            // requires.
            if (player == null) player = new MediaPlayer(); else player.reset();
            if (Build.VERSION.SDK_INT >= 21) {
                AudioAttributes aa = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build();
                player.setAudioAttributes(aa);
            } else {
                player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            }
            player.setDataSource(file.getAbsolutePath());
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override public void onCompletion(MediaPlayer mp) {
                    if (released || token != seq.get()) return;
                    if (onDone != null) onDone.run();
                }
            });
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override public boolean onError(MediaPlayer mp, int what, int extra) {
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener.
                    if (released || token != seq.get()) return true;
                    if (onFail != null) onFail.run();
                    return true;
                }
            });
            // Prepares synchronously on the main thread, reading a local file.
            player.prepare();
            // Set after prepare and before start; if this fails, the clip plays at normal speed
            // and pitch.
            applyTeacherVoice(player);
            player.start();
        } catch (Throwable t) {
            if (released || token != seq.get()) return;
            if (onFail != null) onFail.run();
        }
    }

    void applyTeacherVoice(MediaPlayer mp) {
        if (mp != null && Build.VERSION.SDK_INT >= 23) {
            try {
                PlaybackParams pp = mp.getPlaybackParams();
                if (pp == null) pp = new PlaybackParams();
                pp.setPitch(TEACHER_PITCH);
                pp.setSpeed(TEACHER_SPEED);
                mp.setPlaybackParams(pp);
            } catch (Throwable ignore) {}
        }
    }

    void stopPlayerOnly() {
        if (player != null) {
            // Only stops the player; it stays allocated so the next play can reset and reuse it.
            try { if (player.isPlaying()) player.stop(); } catch (Exception e) {}
        }
    }

    static String md5(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] d = md.digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(32);
            for (int i = 0; i < d.length; i++) {
                // Masking turns the signed byte into 0 to 255, and padding keeps two digits per
                // byte, so 0x0A gives "0a".
                int v = d[i] & 0xFF;
                if (v < 16) sb.append('0');
                sb.append(Integer.toHexString(v));
            }
            return sb.toString();
        } catch (Exception e) {
            // If MD5 or UTF-8 is unavailable, the decimal String hashCode is used instead.
            return String.valueOf(s.hashCode());
        }
    }

    public void tone(String kind) {
        if (tones == null) return;
        // Durations are in milliseconds; any other kind, such as "tap" from play's error path,
        // gives a 50 ms beep.
        if ("done".equals(kind)) tones.startTone(ToneGenerator.TONE_PROP_ACK, 90);
        else if ("high".equals(kind)) tones.startTone(ToneGenerator.TONE_PROP_BEEP2, 120);
        else if ("low".equals(kind)) tones.startTone(ToneGenerator.TONE_PROP_NACK, 90);
        else if ("tick".equals(kind)) tones.startTone(ToneGenerator.TONE_PROP_BEEP, 30);
        else tones.startTone(ToneGenerator.TONE_PROP_BEEP, 50);
    }

    public void stop() {
        // Bumping seq cancels in-flight downloads and pending callbacks while keeping the pool
        // running.
        seq.incrementAndGet();
        stopPlayerOnly();
    }

    public void release() {
        // The flag is set first so pool tasks still running skip their posts; shutdownNow then
        // interrupts blocked downloads.
        released = true;
        seq.incrementAndGet();
        stopPlayerOnly();
        if (player != null) { try { player.release(); } catch (Exception e) {} player = null; }
        if (tones != null) { try { tones.release(); } catch (Exception e) {} tones = null; }
        try { pool.shutdownNow(); } catch (Exception e) {}
    }

    /**
     * Uses the same player as TTS, and reset cuts off whatever was playing; any failure falls back
     * to the default beep. After release it does nothing.
     */
    void play(String clip) {
        if (released) return;
        try {
            File out = new File(context.getCacheDir(), "voice-" + clip + ".wav");
            // Each asset is copied into the cache once, because the player is given a file path;
            // an empty copy is copied again, and a failed copy is deleted.
            if (!out.exists() || out.length() == 0) {
                try (InputStream in = context.getAssets().open("voice/" + clip + ".wav");
                     FileOutputStream fos = new FileOutputStream(out)) {
                    byte[] buf = new byte[4096]; int n;
                    while ((n = in.read(buf)) >= 0) fos.write(buf, 0, n);
                } catch (Exception e) { out.delete(); throw e; }
            }
            if (player == null) player = new MediaPlayer(); else player.reset();
            // reset keeps the listeners of an earlier speakTts, which would report that request
            // again when the clip ends.
            player.setOnCompletionListener(null);
            player.setOnErrorListener(null);
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setDataSource(out.getAbsolutePath());
            player.prepare();
            player.start();
        } catch (Exception e) { tone("tap"); }
    }

    // map text -> bundled clip name
    static String clip(String s) {
        // Checks run in order and the first match wins; phrases match anywhere in the text, but
        // number words match only the whole string, so "十" gives n10 while "还剩十秒" gives ten.
        if (s == null || s.length() == 0) return null;
        if (s.indexOf("还剩十秒") >= 0) return "ten";
        if (s.indexOf("请闭眼") >= 0) return "closeeye";
        if (s.indexOf("黄蓝卡") >= 0) return "yb";
        if (s.indexOf("红绿卡") >= 0) return "rg";
        if (s.indexOf("蓝黄卡") >= 0) return "by";
        if (s.indexOf("绿红卡") >= 0) return "gr";
        if (s.indexOf("留像结束") >= 0) return "after";
        if (s.indexOf("六十秒结束") >= 0) return "done60";
        if (s.indexOf("一轮完成") >= 0) return "round";
        if (s.indexOf("从左上往下") >= 0) return "down";
        if (s.indexOf("从右下往上") >= 0) return "up";
        if (s.indexOf("从左上往右") >= 0) return "right";
        if (s.indexOf("从右下往左") >= 0) return "left";
        if (s.indexOf("横向视速") >= 0) return "hz";
        if (s.indexOf("纵向视速") >= 0) return "vt";
        if (s.indexOf("眼肌综合") >= 0) return "em";
        if (s.indexOf("字母大写") >= 0) return "au";
        if (s.indexOf("字母小写") >= 0) return "al";
        if (s.indexOf("儿童端") >= 0) return "child";
        if (s.indexOf("家长端") >= 0) return "parent";
        if (s.indexOf("这台给谁用") >= 0) return "who";
        if ("十二".equals(s)) return "n12";
        if ("十一".equals(s)) return "n11";
        if ("十".equals(s)) return "n10";
        if ("九".equals(s)) return "n9";
        if ("八".equals(s)) return "n8";
        if ("七".equals(s)) return "n7";
        if ("六".equals(s)) return "n6";
        if ("五".equals(s)) return "n5";
        if ("四".equals(s)) return "n4";
        if ("三".equals(s)) return "n3";
        if ("二".equals(s)) return "n2";
        if ("一".equals(s)) return "n1";
        if ("零".equals(s)) return "n0";
        return null;
    }
}
