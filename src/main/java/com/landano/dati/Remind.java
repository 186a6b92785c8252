/*
 * Keeps every setting and counter of the quiz reminder in one SharedPreferences store and drives
 * the countdown that brings up the Lock quiz screen. The due time is stored in elapsedRealtime
 * milliseconds, so ensure compares a boot stamp and restarts the countdown after a restart. arm
 * turns the remaining time into an AlarmManager alarm whose broadcast reaches Tick, and Tick calls
 * openLock, which starts Lock when the reminder is due and nothing is busy. Answers come back
 * through markCorrect, keep, memoryNote and offerFlowerSpin, and unlock starts the next countdown.
 * Flower totals, streaks and wheel spins are merged with server data in applyFlower and reported
 * through Sync.
 */
package com.landano.dati;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static and read their state from prefs on every call, so nothing is cached
 * between calls and any Context of the app sees the same values.
 */
public class Remind {
    /**
     * Daily cap on buying wheel spins with flowers; buySpinLeftToday subtracts today's purchases
     * from it.
     */
    static final int BUY_SPIN_DAY_MAX = 5;
    /**
     * Every reader and writer here must use this one file name.
     */
    static final String PREFS = "dati-remind";

    static SharedPreferences prefs(Context c) {
        // Going through the application context gives the same store whichever Activity, receiver
        // or thread calls; mode 0 keeps the file private to the app.
        return c.getApplicationContext().getSharedPreferences(PREFS, 0);
    }

    /** 提醒间隔（分钟）。 */
    public static int minutes(Context c) {
        // A value of 0 or less switches the reminder off: state, due, dueLeftSec, openLock and arm
        // all check this before anything else.
        return prefs(c).getInt("minutes", 20);
    }

    /** 题目水平：年龄 4-12。 */
    public static int age(Context c) {
        // Stored values outside 4..12 are clamped on read, so rangeLabel always gets an age inside
        // its cases.
        int v = prefs(c).getInt("age", 5);
        if (v < 4) return 4;
        if (v > 12) return 12;
        return v;
    }

    /** 加减法选定的范围：10/20/50/100。 */
    public static int span(Context c) {
        int v = prefs(c).getInt("span", 20);
        // Anything other than the four allowed spans falls back to 20 rather than being clamped,
        // so a stored 30 reads as 20.
        return (v == 10 || v == 20 || v == 50 || v == 100) ? v : 20;
    }

    /**
     * 加减法选范围：10/20/50/100，其它忽略。
     */
    public static void applySpan(Context c, String s) {
        int v;
        try {
            // Null or blank input becomes "", which parseInt rejects, so the method returns; a
            // number such as 15 is ignored rather than rounded, and the old span stays.
            v = Integer.parseInt(s == null ? "" : s.trim());
            if (v != 10 && v != 20 && v != 50 && v != 100) return;
        } catch (Exception e) {
            return;
        }
        prefs(c).edit().putInt("span", v).apply();
    }

    /**
     * 题型模式：math=加减法 memory=记忆 mix=数学+记忆。默认 mix。
     */
    public static String mode(Context c) {
        String m = prefs(c).getString("mode", "mix");
        return ("math".equals(m) || "memory".equals(m) || "mix".equals(m)) ? m : "mix";
    }

    /** 设题型模式，非法值忽略。 */
    public static void applyMode(Context c, String s) {
        // Input is trimmed and lower-cased, so " MIX " is stored as mix; anything else leaves the
        // stored mode unchanged.
        String m = s == null ? "" : s.trim().toLowerCase(Locale.US);
        if ("math".equals(m) || "memory".equals(m) || "mix".equals(m))
            prefs(c).edit().putString("mode", m).apply();
    }

    /** 记忆题起点个数（3..8）。 */
    public static int memN(Context c) {
        // Clamped to 3..8 on read, the same bounds as MEM_LEN_MIN and MEM_LEN_MAX used by the
        // climb.
        int v = prefs(c).getInt("memN", 4);
        if (v < 3) return 3;
        if (v > 8) return 8;
        return v;
    }

    /** 记忆题个数上下限。 */
    static final int MEM_LEN_MIN = 3, MEM_LEN_MAX = 8;

    public static void applyMemN(Context c, String s) {
        int v;
        try {
            // Unlike applySpan, out-of-range numbers are clamped instead of dropped: "12" stores 8
            // and "1" stores 3; only unparsable text is ignored.
            v = Integer.parseInt(s == null ? "" : s.trim());
            if (v < MEM_LEN_MIN) v = MEM_LEN_MIN;
            if (v > MEM_LEN_MAX) v = MEM_LEN_MAX;
        } catch (Exception e) { return; }
        // 起点个数变了：旧的升级进度作废
        if (v != memN(c)) clearMemoryClimb(c);
        prefs(c).edit().putInt("memN", v).apply();
    }

    /** 记忆难度起点:easy/normal/hard/expert(默认 normal)。 */
    public static String memDiff(Context c) {
        // Unknown stored values read as normal.
        String d = prefs(c).getString("memDiff", "normal");
        return ("easy".equals(d) || "normal".equals(d) || "hard".equals(d) || "expert".equals(d)) ? d : "normal";
    }

    /** 设记忆难度起点。改起点作废旧的升级进度。 */
    public static void applyMemDiff(Context c, String s) {
        String d = s == null ? "" : s.trim().toLowerCase(Locale.US);
        // Input is trimmed and lower-cased; any value outside the four levels returns before
        // touching either the level or the climb progress.
        if (!("easy".equals(d) || "normal".equals(d) || "hard".equals(d) || "expert".equals(d))) return;
        if (!d.equals(memDiff(c))) clearMemoryClimb(c);
        prefs(c).edit().putString("memDiff", d).apply();
    }

    /** 记忆题的一档：个数和难度。 */
    public static final class MemoryOffer {
        /**
         * count is how many digits are shown and diff one of easy, normal, hard or expert;
         * instances are built only by climb.
         */
        public final int count;
        public final String diff;
        MemoryOffer(int c, String d) { count = c; diff = d; }
    }

    /** 记忆升级展开：从起点(baseN,baseDiff)走 step 步，每步个数+1(到 MAX)，
     * 到 MAX 后难度升一档且个数回到起点；到顶封顶。 */
    static MemoryOffer climb(int baseN, String baseDiff, int step) {
        // Trace for base 6, normal, step 4: 7, then 8, then at MAX the level rises to hard and the
        // count drops back to 6, then 7, giving (7, hard). At 8 with expert upDiff returns the
        // same level and the loop breaks, so every larger step gives (8, expert); s < 24 bounds
        // the work for a huge stored step.
        int n = baseN;
        String d = baseDiff;
        for (int s = 0; s < step && s < 24; s++) {
            if (n < MEM_LEN_MAX) n += 1;
            else {
                String nd = upDiff(d);
                if (nd.equals(d)) break;
                n = baseN; // 升难度时个数回到起点
                d = nd;
            }
        }
        return new MemoryOffer(n, d);
    }

    /** 难度升到下一档：easy→normal→hard→expert(expert 封顶)。 */
    static String upDiff(String d) {
        // Unknown strings come back unchanged, which climb treats as the top and stops.
        if ("easy".equals(d)) return "normal";
        if ("normal".equals(d)) return "hard";
        if ("hard".equals(d)) return "expert";
        return d;
    }

    /** 当前要出的那一档题目。 */
    public static MemoryOffer memoryOffer(Context c) {
        // A negative stored step counts as 0; the offer is rebuilt from the current base and step
        // on each call rather than stored.
        int step = prefs(c).getInt("memStep", 0);
        return climb(memN(c), memDiff(c), step < 0 ? 0 : step);
    }

    /** 离下次升级还差几次连对；已到顶返回 0。 */
    public static int memoryWinsLeft(Context c) {
        if (memoryTopped(c)) return 0;
        // With one stored win this returns 2; a stored value of 3 or more returns 1, since
        // memoryNote never keeps a streak of 3 or more while the climb can still go up.
        int w = prefs(c).getInt("memWins", 0);
        if (w < 0) w = 0;
        if (w >= 3) return 1;
        return 3 - w;
    }

    /** 本轮记忆答完后结算升降级并返回提示：连对 3 次升一档，连错 2 次降一档。 */
    public static String memoryNote(Context c, boolean ok) {
        // Base and step are read before any write, so both climb calls below work from the state
        // as it was when the round started.
        SharedPreferences p = prefs(c);
        int n = memN(c);
        String d = memDiff(c);
        int step = p.getInt("memStep", 0);
        if (step < 0) step = 0;
        if (ok) {
            // The third win in a row moves the step up and resets both streaks, so the next level
            // starts a fresh streak; at the top the streaks still reset but no note is returned.
            int w = p.getInt("memWins", 0) + 1;
            if (w >= 3 && !topped(n, d, step)) {
                p.edit().putInt("memStep", step + 1).putInt("memWins", 0).putInt("memFails", 0).apply();
                MemoryOffer o = climb(n, d, step + 1);
                // The note describes the offer after the increment, built by climb, with Lock.zh
                // formatting the count.
                return "连续答对三次，升级啦。下次要记" + Lock.zh(o.count) + "个数字" + climbTail(o.diff);
            }
            if (w >= 3) { p.edit().putInt("memWins", 0).putInt("memFails", 0).apply(); return ""; }
            // A win clears the fail streak; after the second win the note says one more is needed.
            p.edit().putInt("memWins", w).putInt("memFails", 0).apply();
            return w == 2 ? "再对一次就升级" : "";
        }
        // A miss always clears the win streak. Example: step 3 with one earlier miss goes to step
        // 2 and the fail count resets; at step 0 nothing can be lowered, so the count keeps
        // growing and the note stays empty.
        int f = p.getInt("memFails", 0) + 1;
        SharedPreferences.Editor ed = p.edit().putInt("memWins", 0).putInt("memFails", f);
        String msg = "";
        if (f >= 2 && step > 0) {
            ed.putInt("memStep", step - 1).putInt("memFails", 0);
            MemoryOffer o = climb(n, d, step - 1);
            msg = "连续错了两次，下次先记" + Lock.zh(o.count) + "个数字" + climbTail(o.diff);
        }
        ed.apply();
        return msg;
    }

    /** 升级句尾：高难度档说明考法。 */
    static String climbTail(String diff) {
        // Only hard and expert add a clause; easy and normal end the sentence with nothing.
        if ("hard".equals(diff)) return "，还要限时记住";
        if ("expert".equals(diff)) return "，还要倒着点";
        return "";
    }

    public static String memDiffLabel(String diff) {
        // Display label for a level; any unknown value shows the normal label.
        if ("easy".equals(diff)) return "简单";
        if ("hard".equals(diff)) return "困难";
        if ("expert".equals(diff)) return "挑战";
        return "标准";
    }

    static void clearMemoryClimb(Context c) {
        // Step and both streaks are reset together, so the next offer is the base itself and no
        // partial streak carries over.
        prefs(c).edit().putInt("memStep", 0).putInt("memWins", 0).putInt("memFails", 0).apply();
    }

    /** 当前升级进度是否已到顶。 */
    static boolean memoryTopped(Context c) {
        // Same negative-step guard as memoryOffer, so both agree on which offer is current.
        int step = prefs(c).getInt("memStep", 0);
        if (step < 0) step = 0;
        return topped(memN(c), memDiff(c), step);
    }

    /** 第 step 档与第 step+1 档相同即已到顶。 */
    static boolean topped(int n, String d, int step) {
        // The top is found by stepping once more: if climb gives the same offer, there is no
        // higher one. Base 6 normal tops out at (8, expert).
        MemoryOffer cur = climb(n, d, step);
        MemoryOffer nxt = climb(n, d, step + 1);
        return cur.count == nxt.count && cur.diff.equals(nxt.diff);
    }

    /** 每组题数（1..20）。 */
    public static int count(Context c) {
        // Group size is clamped to 1..20 on read; the default of 1 means a single correct answer
        // completes a group.
        int n = prefs(c).getInt("count", 1);
        if (n < 1) return 1;
        if (n > 20) return 20;
        return n;
    }

    /** 本组已答对题数。 */
    public static int got(Context c) {
        // Correct answers in the current group; ensure, apply, applyCount and unlock set it back
        // to 0.
        int g = prefs(c).getInt("got", 0);
        return g < 0 ? 0 : g;
    }

    public static int markCorrect(Context c) {
        // Returns the new count so the caller can compare it with count without another read.
        int n = got(c) + 1;
        prefs(c).edit().putInt("got", n).apply();
        return n;
    }

    public static String day() {
        // Date in the default time zone as yyyy-MM-dd; string equality with flowerDay or
        // buySpinDay is how "today" is decided.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
    }

    /** day -> 日编号，只用于算"是否隔天"。解析失败返回 -1。 */
    static long dayNumber(String day) {
        try {
            // Dividing the parsed midnight by one day of milliseconds gives numbers that differ by
            // 1 between adjacent calendar days; callers only subtract them or test for -1.
            Date d = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).parse(day);
            return d == null ? -1L : d.getTime() / 86400000L;
        } catch (Throwable t) { return -1L; }
    }

    public static boolean earnedToday(Context c) {
        // Before any award flowerDay is empty and never equals today, so this is false.
        return day().equals(prefs(c).getString("flowerDay", ""));
    }

    public static int flowerTotal(Context c) {
        int n = prefs(c).getInt("flowerTotal", 0);
        return n < 0 ? 0 : n;
    }

    public static int flowerStreak(Context c) {
        int n = prefs(c).getInt("flowerStreak", 0);
        return n < 0 ? 0 : n;
    }

    /** 当天首次过关发一朵花；重复过关不重复发。 */
    public static boolean awardToday(Context c) {
        String today = day();
        SharedPreferences p = prefs(c);
        // A second cleared group on the same day returns false and changes nothing.
        if (today.equals(p.getString("flowerDay", ""))) return false;
        // 只有本机日历正好隔一天才连续+1，否则重置为 1
        long last = dayNumber(p.getString("flowerDay", ""));
        long now = dayNumber(today);
        // Example: last day number 100 and now 101 extends the streak; now 103, or an unparsable
        // stored day giving -1, restarts it at 1. The total always grows by one.
        int streak = (last >= 0 && now == last + 1) ? (p.getInt("flowerStreak", 0) + 1) : 1;
        int total = p.getInt("flowerTotal", 0) + 1;
        p.edit().putString("flowerDay", today)
                .putInt("flowerStreak", streak)
                .putInt("flowerTotal", total).apply();
        return true;
    }

    /** 可用的转盘次数。 */
    public static int flowerSpins(Context c) {
        // A negative stored count reads as 0.
        int n = prefs(c).getInt("flowerSpins", 0);
        return n >= 0 ? n : 0;
    }

    public static void grantGroupSpin(Context c) {
        // Adds one spin directly, without the gap and prime rules of offerFlowerSpin.
        prefs(c).edit().putInt("flowerSpins", flowerSpins(c) + 1).apply();
    }

    /** 奖励在魔方和小花之间轮换：首次随机，之后每次取反。 */
    public static boolean takeBonusCube(Context c) {
        SharedPreferences p = prefs(c);
        boolean wasCube;
        // The first call, with no key yet, picks at random; every later call flips the stored
        // value, so results alternate from there.
        if (!p.contains("bonusWasCube")) {
            wasCube = (new java.util.Random()).nextBoolean();
        } else {
            wasCube = !p.getBoolean("bonusWasCube", false);
        }
        p.edit().putBoolean("bonusWasCube", wasCube).apply();
        return wasCube;
    }

    /** 答对后判定是否发一次转盘：首周每次都给；之后按已发次数 shows 的间隔 freshnessGap 发，
     * 间隔为 0 时只在累计花数跨过新质数时给。 */
    public static void offerFlowerSpin(Context c) {
        // migrateFreshness must run first so the fresh-week start and the counters exist before
        // they are read below.
        migrateFreshness(c);
        SharedPreferences p = prefs(c);
        int shows = p.getInt("spinShows", 0); if (shows < 0) shows = 0;
        // since counts correct answers since the last granted spin, including this one.
        int since = p.getInt("spinSince", 0);
        since += 1;
        int total = flowerTotal(c);
        int mark = p.getInt("flowerPrimeMark", 0);
        // reached is the highest prime not above the total. The mark is saved whether or not a
        // spin is given, so a prime crossed while gaps still apply never gives a spin later.
        int reached = absorbPrimes(mark, total);
        boolean fresh = inFreshWeek(c);
        // After the first week shows is raised to at least 6, so the schedule starts at gap 2;
        // spins given during the first week are not counted in shows.
        if (!fresh && shows < 6) shows = 6;
        int g = fresh ? 1 : freshnessGap(shows);
        int spins = flowerSpins(c);
        // Example after the first week with shows 6 and since 1: since becomes 2, reaching gap 2,
        // so a spin is given, shows becomes 7 and since returns to 0. From shows 18 the gap is 0
        // and only a newly crossed prime gives a spin.
        boolean give = (g > 0 && since >= g) || (g == 0 && reached > mark);
        if (give) { spins += 1; if (!fresh) shows += 1; since = 0; }
        p.edit().putInt("flowerPrimeMark", reached).putInt("flowerSpins", spins).putInt("spinShows", shows).putInt("spinSince", since).apply();
    }

    /** 首次使用时记下首周起点，并初始化转盘计数。 */
    static void migrateFreshness(Context c) {
        SharedPreferences p = prefs(c);
        SharedPreferences.Editor e = p.edit();
        boolean changed = false;
        // The first call records today as the start of the fresh week that inFreshWeek measures
        // from.
        if (!p.contains("spinFreshStart")) {
            e.putString("spinFreshStart", day());
            changed = true;
        }
        if (!p.contains("spinShows")) {
            e.putInt("spinShows", 0);
            e.putInt("spinSince", 0);
            // Seeding the prime mark with the primes already under the current total stops earlier
            // flowers from giving spins; a total of 10 seeds 7.
            e.putInt("flowerPrimeMark", absorbPrimes(0, flowerTotal(c)));
            e.putInt("flowerSpins", 0);
            changed = true;
        }
        if (changed) e.apply();
    }

    /** 已发次数 shows → 发放间隔 g；0 表示不再按间隔发。 */
    static int freshnessGap(int shows) {
        // Shows 0-5 give a spin every answer, 6-9 every second, 10-13 every third, 14-17 every
        // fourth; 0 hands over to the prime rule.
        if (shows < 6) return 1;
        if (shows < 10) return 2;
        if (shows < 14) return 3;
        if (shows < 18) return 4;
        return 0;
    }

    /** 从 mark 起向上吸收所有 ≤ total 的质数，返回最后一个吸收到的。 */
    static int absorbPrimes(int mark, int total) {
        // Example mark 0, total 10: 2, 3, 5 and 7 are taken and 11 stops the loop, giving 7. A
        // total below 2 returns the mark unchanged, and the 100000 ceiling bounds the search.
        int r = mark;
        while (true) { int n = nextPrime(r); if (n <= total && n < 100000) r = n; else break; }
        return r;
    }

    static boolean inFreshWeek(Context c) {
        long start = dayNumber(prefs(c).getString("spinFreshStart", ""));
        long now = dayNumber(day());
        // A missing or unreadable start date counts as fresh; otherwise days 0 to 6 after the
        // start are fresh and day 7 is not.
        return (start < 0 || now < 0 || (now - start) < 7);
    }

    /** 用掉一次转盘。 */
    public static void takeFlowerSpin(Context c) {
        // Floors at 0, so taking with no spins left stores 0 rather than a negative count.
        int s = flowerSpins(c) - 1;
        if (s < 0) s = 0;
        prefs(c).edit().putInt("flowerSpins", s).apply();
    }

    /** 还回一次转盘。 */
    public static void returnFlowerSpin(Context c) {
        // Adds one spin back with no upper limit.
        prefs(c).edit().putInt("flowerSpins", flowerSpins(c) + 1).apply();
    }

    /** 可花的小红花数（即 flowerTotal）。 */
    public static int flowerMovable(Context c) {
        // Spendable flowers are the total itself; the flowerMovable key written elsewhere is not
        // read here.
        return flowerTotal(c);
    }

    /** 增减小红花：delta 限在 ±8；花只允许扣 1/4/8 且余额足够；收入后走质数保底。
     * 变动后上报，返回落账后的总数。 */
    public static int addFlowerBonus(Context c, int delta) {
        // Example: a delta of 12 becomes 8; a delta of -5 is a cost of 5, not 1, 4 or 8, so
        // nothing changes and the current total comes back. A cost above the balance is refused
        // the same way.
        if (delta > 8) delta = 8; if (delta < -8) delta = -8;
        if (delta == 0) return flowerTotal(c);
        if (delta < 0) {
            int cost = -delta;
            if (cost != 1 && cost != 4 && cost != 8) return flowerTotal(c);
            int cur = flowerTotal(c);
            if (cur < cost) return cur;
            cur -= cost;
            // Total and flowerMovable are written together so both keys hold the same number; Sync
            // receives the signed change, not the new total.
            prefs(c).edit().putInt("flowerTotal", cur).putInt("flowerMovable", cur).apply();
            Sync.pushFlower(c, -cost);
        } else {
            int cur = flowerTotal(c) + delta;
            prefs(c).edit().putInt("flowerTotal", cur).putInt("flowerMovable", cur).apply();
            // A gain runs through chainPrimeSpin before the report, so crossing a prime can add a
            // spin.
            chainPrimeSpin(c);
            Sync.pushFlower(c, delta);
        }
        return flowerTotal(c);
    }

    public static int buySpinUsedToday(Context c) {
        SharedPreferences p = prefs(c);
        // A count from an earlier day reads as 0 without being cleared; markBuySpin overwrites it
        // on the next purchase.
        if (!day().equals(p.getString("buySpinDay", ""))) return 0;
        int used = p.getInt("buySpinCount", 0);
        return used < 0 ? 0 : used;
    }

    public static int buySpinLeftToday(Context c) {
        int left = BUY_SPIN_DAY_MAX - buySpinUsedToday(c);
        return left < 0 ? 0 : left;
    }

    public static boolean canBuySpinToday(Context c) {
        // Needs a purchase left today and at least one flower.
        return buySpinLeftToday(c) > 0 && flowerMovable(c) > 0;
    }

    static void markBuySpin(Context c) {
        SharedPreferences p = prefs(c);
        String today = day();
        // A new day starts counting again, so the first purchase of the day stores 1.
        int used = (today.equals(p.getString("buySpinDay", ""))) ? p.getInt("buySpinCount", 0) : 0;
        if (used < 0) used = 0;
        p.edit().putString("buySpinDay", today).putInt("buySpinCount", used + 1).apply();
    }

    /** 买一次转盘的价格：今天次数用完或没有花 → 0；有 8 朵以上时一半概率要 8，否则 1。 */
    public static int buySpinCost(Context c) {
        if (buySpinLeftToday(c) <= 0) return 0;
        int bal = flowerMovable(c);
        if (bal < 1) return 0;
        // With 8 or more flowers the price is 8 or 1 at random; below 8 it is always 1; 0 means no
        // purchase can be made.
        if (bal >= 8 && new java.util.Random().nextBoolean()) return 8;
        return 1;
    }

    /** 累计花质数保底：间隔发放仍有效时只推进质数标记；否则跨过新质数时加一次转盘。 */
    static void chainPrimeSpin(Context c) {
        // While shows is below 18 spins come from the answer gap, so flowers gained here only move
        // the prime mark forward.
        if (freshnessGap(prefs(c).getInt("spinShows", 0)) > 0) {
            int reached = absorbPrimes(prefs(c).getInt("flowerPrimeMark", 0), flowerTotal(c));
            prefs(c).edit().putInt("flowerPrimeMark", reached).apply();
            return;
        }
        SharedPreferences p = prefs(c);
        int mark = p.getInt("flowerPrimeMark", 0);
        int total = flowerTotal(c);
        int reached = absorbPrimes(mark, total);
        // Several primes crossed at once still give one spin: mark 7 with the total jumping to 18
        // takes 11, 13 and 17 but adds a single spin.
        if (reached <= mark) return;                       // 没跨新质数:不给
        int spins = flowerSpins(c) + 1;
        p.edit().putInt("flowerPrimeMark", reached).putInt("flowerSpins", spins).apply();
    }

    static int nextPrime(int x) {
        // Smallest prime above x, starting from 2 for any x below 2; 7 gives 11.
        int c = x + 1; if (c < 2) c = 2;
        while (!isPrime(c)) c++;
        return c;
    }

    static boolean isPrime(int n) {
        if (n < 2) return false;
        if (n == 2) return true;
        if (n % 2 == 0) return false;
        // Trial division by odd numbers up to the square root: 9 fails at 3, and 11 passes because
        // 5 times 5 already exceeds it.
        for (int i = 3; i * i <= n; i += 2) if (n % i == 0) return false;
        return true;
    }

    public static void applyFlower(Context c, int streak, int total, boolean earnedToday) {
        // -1 tells the full form to leave flowerMovable as it is.
        applyFlower(c, streak, total, earnedToday, -1);
    }
    /** 合并服务端下发的小红花数据；movable<0 表示不更新可花结余。 */
    public static void applyFlower(Context c, int streak, int total, boolean earnedToday, int movable) {
        // Negative server values are floored at 0 before being compared with or written over local
        // values.
        int safeTotal = total < 0 ? 0 : total;
        int safeStreak = streak < 0 ? 0 : streak;
        SharedPreferences p = prefs(c);
        boolean earned = earnedToday(c);
        int localTotal = flowerTotal(c);
        // 服务端总数低于本地：答题页没开且没有待上报的变动时才跟随
        if (safeTotal < localTotal) {
            if (!Lock.up() && !Sync.flowerPending()) {
                SharedPreferences.Editor e = p.edit().putInt("flowerTotal", safeTotal);
                if (movable >= 0) e.putInt("flowerMovable", movable);
                e.apply();
            }
            return;
        }
        // The device holds today's flower but the server has not counted it, so the server total
        // plus one is used. Example: server 9, local 9 gives 10 and a streak of max(local, server
        // + 1); if local is already 10, only flowerMovable may change.
        if (earned && !earnedToday) {
            SharedPreferences.Editor e = p.edit();
            if (movable >= 0) e.putInt("flowerMovable", movable);
            int nextTotal = safeTotal + 1;
            if (nextTotal > localTotal) {
                int nextStreak = flowerStreak(c);
                int servedStreak = safeStreak + 1;
                if (servedStreak > nextStreak) nextStreak = servedStreak;
                e.putInt("flowerTotal", nextTotal).putInt("flowerStreak", nextStreak);
            }
            e.apply();
            return;
        }
        if (safeTotal < localTotal) return;
        // From here the server total is at least the local one, so its total and streak replace
        // the local ones.
        SharedPreferences.Editor e = p.edit()
                .putInt("flowerTotal", safeTotal)
                .putInt("flowerStreak", safeStreak);
        if (movable >= 0) e.putInt("flowerMovable", movable);
        // Marking today locally when the server reports today's flower makes awardToday refuse a
        // second award.
        if (earnedToday) e.putString("flowerDay", day());
        e.apply();
    }

    public static String openLine(Context c) {
        if (earnedToday(c)) {
            // Once today's flower is taken, the opening line no longer mentions how many questions
            // remain.
            return "牛牛，今天的小红花已经在你手里了，再答一组会更熟";
        }
        // left comes from count minus got; 1 or less uses the single-question wording.
        int left = count(c) - got(c);
        if (left <= 1) return "牛牛，答对这一题，今天的小红花就到手了";
        return "牛牛，答完这" + left + "题，今天就奖励一朵小红花";
    }

    public static String rewardLine(Context c, boolean cleared, boolean earning) {
        int count = count(c);
        int left = count - got(c);
        if (left < 0) left = 0;
        int total = flowerTotal(c);
        int streak = flowerStreak(c);
        // cleared with earning means this group just earned today's flower; a streak above 1 is
        // mentioned along with the total.
        if (cleared && earning) {
            if (streak > 1) {
                return "太好了牛牛，今天的小红花拿到了。已经连续" + streak + "天，一共" + total + "朵";
            }
            return "太好了牛牛，今天的小红花拿到了。这是第" + total + "朵";
        }
        if (cleared) {
            return "牛牛这组也答完了，你真厉害。今天的小红花还在你手里，一共" + total + "朵";
        }
        // Math.random()*3 cast to int picks index 0, 1 or 2; the third line states left, which may
        // be 0 at this point.
        if (earnedToday(c)) {
            String[] lines = {"牛牛答对了，真棒", "漂亮，牛牛", "牛牛真厉害，还差" + left + "题"};
            return lines[(int)(Math.random()*3)];
        }
        if (left <= 1) {
            return "牛牛答对了，真棒。就差最后一题，小红花就要到手了";
        }
        String[] lines = {
            "牛牛答对了，真棒。还差" + left + "题",
            "加油牛牛，还差" + left + "题就有小红花",
            "牛牛真不错，继续"};
        return lines[(int)(Math.random()*3)];
    }

    public static String missLine(Context c) {
        // After today's flower only encouragement is returned, with no count.
        if (earnedToday(c)) return new String[]{"没关系牛牛，再试一次", "牛牛别急，再来", "没事的牛牛"}[(int)(Math.random()*3)];
        int left = count(c) - got(c);
        // left is floored at 1, so the message never names 0 or a negative number of questions.
        if (left < 1) left = 1;
        if (left <= 1) {
            return "没关系牛牛，再试一次。答对这一题，小红花就到手了";
        }
        return "没关系牛牛，再试一次。答完还差的" + left + "题，就有小红花";
    }

    public static String goalLine(Context c) {
        int count = count(c);
        // The question in progress, clamped to 1..count: with got 3 and count 3 it stays 3 rather
        // than 4.
        int index = got(c) + 1;
        if (index > count) index = count;
        if (index < 1) index = 1;
        if (earnedToday(c)) {
            if (count <= 1) return "答对就能继续看";
            return "第 " + index + " / " + count + " 题 · 今天的小红花已拿到";
        }
        if (count <= 1) return "答对就送小红花";
        return "第 " + index + " / " + count + " 题 · 答完送小红花";
    }

    public static String flowerPillLog(Context c) {
        int count = count(c);
        int done = got(c);
        if (done < 0) done = 0;
        // done is clamped to 0..count so left never goes negative.
        if (done > count) done = count;
        int left = count - done;
        int streak = flowerStreak(c);
        boolean todayDone = earnedToday(c);
        // Before today's flower, progress with one question left gets the last-question wording,
        // other progress shows done/count.
        if (!todayDone && done > 0 && left <= 1) return "牛牛真棒，再对1题就有小红花";
        if (!todayDone && done > 0) return "牛牛真棒，这组对了" + done + "/" + count + "，还差" + left + "题";
        if (!todayDone) {
            if (count <= 1) return "牛牛答对这一题，就有小红花";
            return "牛牛答完这" + count + "题，就有小红花";
        }
        // After today's flower a group still in progress gets a short line; otherwise the streak
        // is shown when above 1.
        if (done > 0 && left > 0) return "牛牛真棒，小红花在手里";
        if (streak > 1) return "牛牛拿到小红花 · 连续" + streak + "天";
        return "牛牛今天的小红花拿到了";
    }

    /** 本次开机时刻：优先读 /proc/stat 的 btime，读不到时用内核每次开机新生成的 boot_id，都读不到为 0。
     * 前后两次不同即说明重启过。 */
    public static long bootStamp() {
        java.io.BufferedReader br = null;
        try {
            // The btime line of /proc/stat holds the boot time in seconds since the epoch; the
            // first such line is returned.
            br = new java.io.BufferedReader(new java.io.FileReader("/proc/stat"));
            String line;
            while ((line = br.readLine()) != null) {
                if (line.startsWith("btime ")) {
                    return Long.parseLong(line.substring(6).trim());
                }
            }
        } catch (Throwable ignored) {
        } finally {
            try { if (br != null) br.close(); } catch (Throwable ignored) {}
        }
        // The wall clock can't stand in, since a time sync after boot would move it. The first
        // 15 hex digits of boot_id give a positive stamp; 0 means unknown, which ensure never
        // counts as a restart. ensure compares stamps only for equality.
        try (java.io.BufferedReader id = new java.io.BufferedReader(new java.io.FileReader("/proc/sys/kernel/random/boot_id"))) {
            return Long.parseLong(id.readLine().replace("-", "").substring(0, 15), 16);
        } catch (Throwable ignored) { return 0L; }
    }

    /** 校验倒计时，只在三种情况下重新计时：
     *   ① 还没有倒计时；② 检测到重启；③ 倒计时异常(没有到点时刻，或非 readyHold 时剩余超过间隔+2 分钟)。 */
    static void ensure(Context c) {
        SharedPreferences p = prefs(c);
        long nowEl = SystemClock.elapsedRealtime();
        long bootSt = bootStamp();
        long m = minutes(c);
        // Interval in milliseconds, at least one minute; 20 minutes gives 1,200,000.
        long total = Math.max(m, 1L) * 60000L;
        // With no countdown yet, one starts from now and group progress is cleared.
        if (!p.contains("due")) {
            p.edit().putLong("boot", bootSt).putLong("due", nowEl + total)
                    .putInt("got", 0).putBoolean("readyHold", false).apply();
            return;
        }
        long lastBoot = p.getLong("boot", -1L);
        long due = p.getLong("due", -1L);
        boolean readyHold = p.getBoolean("readyHold", false);
        // A restart is assumed only when both stamps are positive and differ.
        boolean rebooted = lastBoot > 0 && bootSt > 0 && lastBoot != bootSt;
        // Example with 20 minutes: a due more than 1,320,000 ms ahead counts as corrupt, unless
        // readyHold is set, since ready puts due six hours ahead.
        boolean corrupt = due < 0 || (!readyHold && due - nowEl > total + 120000L);
        if (rebooted || corrupt) {
            // The occupancy flag is cleared only on restart, not when the countdown was merely
            // corrupt.
            if (rebooted) clearNiuniuOnBoot(c);
            p.edit().putLong("boot", bootSt).putLong("due", nowEl + total)
                    .putInt("got", 0).putBoolean("readyHold", false).apply();
            Trace.send(c, "reboot_reset", true, "remind",
                    (rebooted ? "检测到电视重启，重置倒计时为 " : "检测到异常倒计时，重置为 ") + m + " 分钟");
        }
    }

    /** 开机时清除残留的 niuniu_using 占用标记。 */
    public static void clearNiuniuOnBoot(Context c) {
        try {
            // The flag is written only when it reads 1; writing Settings.Global needs a
            // system-level permission, and any exception is swallowed.
            if (android.provider.Settings.Global.getInt(c.getContentResolver(), "niuniu_using", 0) == 1) {
                android.provider.Settings.Global.putInt(c.getContentResolver(), "niuniu_using", 0);
                Trace.send(c, "niuniu_reset", true, "boot", "开机清除残留的 niuniu_using 占用标记");
            }
        } catch (Throwable ignored) {}
    }

    /** niuniu_using 仍为 1 但对方已离开前台至少 10 秒时，清掉残留占用。 */
    public static void checkStaleNiuniu(Context c, String request) {
        if (!niuniuUsing(c)) return;
        // The flag is cleared only while Guard is connected and Guard.nonAiyijiMs() has reached
        // 10,000.
        if (!Guard.connected() || Guard.nonAiyijiMs() < 10_000) return;
        try {
            android.provider.Settings.Global.putInt(c.getContentResolver(), "niuniu_using", 0);
            Trace.send(c, "niuniu_reset", true, request, "爱意吉已不在前台，自动解除残留的 niuniu_using 占用");
        } catch (Throwable ignored) {}
    }

    /** niuniu_using==1。 */
    public static boolean niuniuUsing(Context c) {
        try { return android.provider.Settings.Global.getInt(c.getContentResolver(), "niuniu_using", 0) == 1; }
        catch (Throwable t) { return false; }
    }

    /** 忙的原因：设置页打开或被占用；不忙返回 null。 */
    public static String busyReason(Context c) {
        // The settings page is checked first, so its reason wins when both apply.
        if (Home.using()) return "设置页打开中";
        if (niuniuUsing(c)) return "爱意吉使用中(niuniu_using=1)";
        return null;
    }
    public static boolean busy(Context c) { return busyReason(c) != null; }

    /** 到点时刻（elapsedRealtime 毫秒）。 */
    public static long dueAt(Context c) { ensure(c); return prefs(c).getLong("due", minutes(c) * 60000L); }

    /** 距到点秒数（向上取整；已到点为 0；提醒关闭返回 -1）。 */
    public static long dueLeftSec(Context c) {
        // -1 when off; otherwise milliseconds rounded up to seconds, so 1,001 ms left reports 2
        // and a passed due reports 0.
        if (minutes(c) <= 0) return -1;
        long left = dueAt(c) - SystemClock.elapsedRealtime();
        return left <= 0 ? 0 : (left + 999) / 1000;
    }

    /** 是否到点。 */
    public static boolean due(Context c) {
        if (minutes(c) <= 0) return false;
        // Because of the tolerance, a check made one second before due already reports true.
        return SystemClock.elapsedRealtime() + 1500 >= dueAt(c);   // 1.5s 容错
    }

    /** off=关闭 / wait=倒计时中 / lock=到点。 */
    public static String state(Context c) {
        // off is checked first, so a reminder switched off never reports lock even with an old due
        // value.
        if (minutes(c) <= 0) return "off";
        if (due(c)) return "lock";
        return "wait";
    }

    /** 间隔设为 1 分钟，到点推到 6 小时后并置 readyHold，关闭答题页后重排闹钟。 */
    public static void ready(Context c) {
        long nowEl = SystemClock.elapsedRealtime();
        SharedPreferences p = prefs(c);
        // The one-minute interval becomes the next countdown after unlock, and readyHold keeps
        // ensure from treating the six-hour due as corrupt; Lock is closed first, then the alarm
        // is rebuilt for the new due.
        p.edit().putInt("minutes", 1)
                .putLong("boot", bootStamp())
                .putLong("due", nowEl + 21_600_000L)
                .putBoolean("readyHold", true).apply();
        Lock.dismiss(); schedule(c);
    }

    /**
     * 系统属性 sys.screen.turn_on_time；取不到/读失败返 0。
     */
    static long screenOnRaw() {
        try {
            // SystemProperties.get is called by reflection with "0" as default; any failure, null
            // or blank value gives 0, which onScreen ignores.
            Class<?> sp = Class.forName("android.os.SystemProperties");
            String v = (String) sp.getMethod("get", String.class, String.class)
                    .invoke(null, "sys.screen.turn_on_time", "0");
            if (v == null) return 0;
            v = v.trim();
            return v.length() == 0 ? 0 : Long.parseLong(v);
        } catch (Throwable t) { return 0; }
    }

    /**
     * 亮屏检测：亮屏时刻在 180 秒内且未处理过时，走开机流程并尝试拉起答题页。
     * 属性值大于 1e12 时按纳秒处理。
     */
    public static void onScreen(Context c) {
        long st = screenOnRaw();
        if (st <= 0) return;
        // Example: a value above 1e12 is read as nanoseconds; if elapsedRealtimeNanos is 60e9 past
        // it, dt becomes 60,000 ms and is accepted. Smaller values are compared with
        // elapsedRealtime in milliseconds.
        long now = st > 1_000_000_000_000L ? SystemClock.elapsedRealtimeNanos() : SystemClock.elapsedRealtime();
        long dt = now - st;
        if (st > 1_000_000_000_000L) dt /= 1_000_000L;
        if (dt < 0 || dt > 180_000L) return;
        SharedPreferences p = prefs(c);
        // Storing the value marks this screen-on as handled, so repeated calls for the same event
        // do nothing.
        if (p.getLong("seenWake", -1L) == st) return;          // 这次亮屏已处理过
        p.edit().putLong("seenWake", st).apply();
        Trace.send(c, "screen_on", true, "screen", "检测到亮屏/待机唤醒");
        powerOn(c);
        openLock(c, "screen");
    }

    public static void openLock(Context c) { openLock(c, "auto"); }
    public static void openLock(Context c, String request) {
        if (c == null) return;
        // The application context is used because the delayed runnable below can outlive the
        // caller.
        final Context app = c.getApplicationContext();
        checkStaleNiuniu(app, request);
        // Only these requests log the off and not-due cases; other sources return quietly. The
        // busy case below is logged for every request.
        final boolean traceable = "tick".equals(request) || "check".equals(request)
                || "boot".equals(request) || "screen".equals(request);
        if (minutes(app) <= 0) {
            if (traceable) Trace.blocked(app, request, "提醒已关闭(0分钟)");
            return;
        }
        if (Lock.up()) return;
        if (!due(app)) {
            if (traceable) Trace.blocked(app, request, "尚未到点，还差 " + dueLeftSec(app) + " 秒");
            return;
        }
        String reason = busyReason(app);
        if (reason != null) {
            Trace.blocked(app, request, "到点但跳过：" + reason);
            // A busy screen does not give up: a retry alarm is set, and scheduleRetry enforces at
            // least 15 seconds.
            scheduleRetry(app, 60_000L);
            return;
        }
        long nowMs = SystemClock.elapsedRealtime();
        // 3.5 秒内不重复拉起
        if (lastLaunchAttemptMs > 0 && nowMs - lastLaunchAttemptMs < 3500L) return;
        lastLaunchAttemptMs = nowMs;
        Trace.send(app, "trigger", true, request, "到点触发拉起答题页");
        // When Guard.launchLock returns false the activity is started here; FLAG_ACTIVITY_NEW_TASK
        // is needed when starting from a non-Activity context.
        if (!Guard.launchLock()) {
            Intent i = new Intent(app, Lock.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            try {
                app.startActivity(i);
            } catch (Throwable t) {
                Trace.send(app, "launch_fail", false, request,
                        "startActivity异常：" + t.getClass().getSimpleName());
            }
        }
        // The runnable on the main looper checks again after 2.5 seconds and only falls back if
        // Lock is still absent, the reminder is still due and nothing is busy.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override public void run() {
                // 2.5 秒仍未见答题页时改用全屏通知兜底
                if (!Lock.up() && due(app) && !busy(app)) {
                    Trace.send(app, "launch_fail", false, request, "2.5秒内未弹出答题页，尝试全屏通知兜底");
                    fallbackFullScreen(app);
                }
            }
        }, 2500L);
    }

    /**
     * elapsedRealtime of the last launch attempt from openLock; being static, it is lost when the
     * process ends.
     */
    static long lastLaunchAttemptMs;

    /** 拉起答题页失败时的兜底：发一条带 setFullScreenIntent 的高优先级通知，点开进入答题页。 */
    static void fallbackFullScreen(Context c) {
        try {
            android.app.NotificationManager nm = (android.app.NotificationManager)
                    c.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            // The channel is created once on API 26 and later; setSound(null, null) makes it
            // silent.
            if (Build.VERSION.SDK_INT >= 26 && nm.getNotificationChannel("dati-lock-alert") == null) {
                android.app.NotificationChannel ch = new android.app.NotificationChannel("dati-lock-alert", "答题提醒",
                        android.app.NotificationManager.IMPORTANCE_HIGH);
                ch.setSound(null, null);
                nm.createNotificationChannel(ch);
            }
            Intent i = new Intent(c, Lock.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            // Request code 29 and notification id 29 are fixed, so a repeated fallback replaces
            // the earlier notification and intent.
            PendingIntent pi = PendingIntent.getActivity(c, 29, i,
                    Build.VERSION.SDK_INT >= 23
                            ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                            : PendingIntent.FLAG_UPDATE_CURRENT);
            android.app.Notification.Builder nb = Build.VERSION.SDK_INT >= 26
                    ? new android.app.Notification.Builder(c, "dati-lock-alert")
                    : new android.app.Notification.Builder(c);
            nb.setSmallIcon(android.R.drawable.stat_notify_sync)
                    .setContentTitle("答题解锁")
                    .setContentText("到点啦，先答一组题")
                    .setCategory(android.app.Notification.CATEGORY_ALARM)
                    .setPriority(android.app.Notification.PRIORITY_MAX)
                    .setAutoCancel(true)
                    .setFullScreenIntent(pi, true);
            nm.notify(29, nb.build());
        } catch (Throwable ignored) {}
    }

    /** 开机/亮屏：20 秒内重复调用只重排闹钟；否则校验倒计时、记下开机与唤醒时刻，再重排闹钟并刷新浮标。 */
    public static void powerOn(Context c) {
        long m = minutes(c);
        if (m <= 0) { schedule(c); return; }
        SharedPreferences p = prefs(c);
        long now = SystemClock.elapsedRealtime();
        long wake = p.getLong("wake", 0L);
        // Example: wake at 100,000 and now 110,000 only reschedules. After a restart
        // elapsedRealtime starts low, now is below wake, and the full path runs.
        if (wake > 0 && now >= wake && (now - wake) < 20_000L) {
            schedule(c);
            return;
        }
        // ensure must run before the boot stamp is rewritten, since it compares the stored stamp
        // to detect a restart.
        ensure(c);
        p.edit().putLong("boot", bootStamp()).putLong("wake", now).apply();
        schedule(c);
        FloatPill.sync(c);
    }

    /** 设置提醒间隔(0-180 分钟，0=关闭)；未到点时按新间隔从现在重新计时并清零本组进度。 */
    public static void apply(Context c, String min) {
        int m;
        // Unparsable input is ignored; "200" is clamped to 180 and "-5" to 0, which switches the
        // reminder off.
        try { m = Integer.parseInt(min == null ? "" : min.trim()); } catch (Exception e) { return; }
        if (m < 0) m = 0;                  // 0 = 关闭倒计时
        if (m > 180) m = 180;
        SharedPreferences p = prefs(c);
        // minutes is written first so due(c) below uses the new interval; readyHold is cleared so
        // the six-hour hold set by ready ends.
        p.edit().putInt("minutes", m).putBoolean("readyHold", false).apply();
        // An already due reminder keeps its due time and stays due; otherwise the countdown
        // restarts from now with the new interval and group progress is cleared.
        if (m > 0 && !due(c)) {
            p.edit().putLong("boot", bootStamp()).putLong("due", SystemClock.elapsedRealtime() + (long) m * 60000L)
                    .putInt("got", 0).apply();
        }
        schedule(c);
        FloatPill.sync(c);
    }

    public static void applyCount(Context c, String n) {
        int v;
        try { v = Integer.parseInt(n == null ? "" : n.trim()); } catch (Exception e) { return; }
        if (v < 1) v = 1;
        if (v > 20) v = 20;
        SharedPreferences p = prefs(c);
        SharedPreferences.Editor e = p.edit().putInt("count", v);
        // got is reset only when not due, so a group already on screen keeps its answered count.
        if (!due(c)) e.putInt("got", 0);
        e.apply();
    }

    public static void applyAge(Context c, String a) {
        int v;
        // Unparsable input is ignored; numbers are clamped to 4..12, the same range age reads
        // back.
        try { v = Integer.parseInt(a == null ? "" : a.trim()); } catch (Exception e) { return; }
        if (v < 4) v = 4;
        if (v > 12) v = 12;
        prefs(c).edit().putInt("age", v).apply();
    }

    public static String seconds(long ms) {
        // Adding 50 rounds to the nearest tenth: 1,234 ms gives "1.2秒", 1,250 gives "1.3秒", and
        // negatives give "0.0秒".
        long tenths = (ms < 0 ? 0 : ms + 50) / 100;
        return (tenths / 10) + "." + (tenths % 10) + "秒";
    }

    /** 按用时判档：≤4s 熟悉，≤8s 不太熟悉，否则生疏。 */
    public static String pace(long ms) {
        // Both limits are inclusive: exactly 4,000 ms is still the fastest band.
        if (ms <= 4000) return "熟悉";
        if (ms <= 8000) return "不太熟悉";
        return "生疏";
    }

    /**
     * 题级判档：
     *   答错 → 生疏；
     *   有失败重做 → 不太熟悉(多位数且用时达到慢档时生疏)；
     *   一位数 → 有改动为不太熟悉，否则熟悉；
     *   多位数有改动 → 按慢档分生疏/不太熟悉；否则按用时分熟悉/不太熟悉/生疏。
     */
    public static String level(boolean ok, long workMs) {
        // Assumes two digits; a wrong answer returns the slowest band before the fail count is
        // looked at.
        return level(ok, workMs, 2, 0, ok ? 0 : 1);
    }

    public static String level(boolean ok, long workMs, int digits, int maxColEditCount, int problemFailCount) {
        // Negative inputs become 0 and digits at least 1, so an unknown digit count (0) is handled
        // as one digit.
        if (workMs < 0) workMs = 0;
        if (digits < 1) digits = 1;
        if (maxColEditCount < 0) maxColEditCount = 0;
        if (problemFailCount < 0) problemFailCount = 0;
        if (!ok) return "生疏";
        if (problemFailCount > 0) {
            // After a failed try, time matters only for more than one digit: three digits at
            // 10,000 ms or more gives the slowest band.
            return digits > 1 && workMs >= workSlowMs(digits)
                    ? "生疏"
                    : "不太熟悉";
        }
        if (digits <= 1) return maxColEditCount > 0 ? "不太熟悉" : "熟悉";
        // Example for three digits: easy 6,000 and slow 10,000, so 5,000 ms is the fast band,
        // 7,000 the middle one and 12,000 the slowest.
        long easyMs = workEasyMs(digits);
        long slowMs = workSlowMs(digits);
        if (maxColEditCount > 0) return workMs >= slowMs ? "生疏" : "不太熟悉";
        if (workMs <= easyMs) return "熟悉";
        return workMs <= slowMs ? "不太熟悉" : "生疏";
    }

    // 答题记录：本地保存最近 20 条。
    public static String logs(Context c) { String s = prefs(c).getString("logs", "[]"); return (s == null || s.length() == 0) ? "[]" : s; }

    public static void remember(Context c, String entryJson) {
        try {
            // Null becomes "", which JSONObject rejects; any parse failure leaves the log as it
            // was.
            storeLog(c, new JSONObject(entryJson == null ? "" : entryJson));
        } catch (Throwable t) {}
    }

    public static void keep(Context c, String q, String answer, boolean ok, long totalMs, long workMs, boolean earnedToday) {
        keep(c, q, answer, ok, totalMs, workMs, earnedToday, "");
    }

    public static void keep(Context c, String q, String answer, boolean ok, long totalMs, long workMs, boolean earnedToday, String diffLabel) {
        // -1 for inputMs leaves out the think field, and digits 0 leaves out digits and is treated
        // as one digit by level.
        keep(c, q, answer, ok, totalMs, workMs, -1L, 0, 0, 0, "", earnedToday, diffLabel);
    }

    public static void keep(Context c, String q, String answer, boolean ok, long totalMs,
                            long workMs, long inputMs, int digits,
                            int maxColEditCount, int problemFailCount, String editList,
                            boolean earnedToday,
                            String diffLabel) {
        try {
            // A non-empty editList is stored as the band as it is, instead of the computed level.
            String level = editList != null && editList.length() > 0
                    ? editList
                    : level(ok, workMs, digits, maxColEditCount, problemFailCount);
            JSONObject e = new JSONObject();
            e.put("q", q);
            e.put("typed", answer == null ? "" : answer);
            e.put("ok", ok);
            // Times are stored without the seconds suffix, e.g. "1.2".
            e.put("sec", seconds(totalMs).replace("秒", ""));
            e.put("key", seconds(workMs).replace("秒", ""));
            if (inputMs >= 0) e.put("think", seconds(inputMs).replace("秒", ""));
            if (digits > 0) e.put("digits", digits);
            if (maxColEditCount > 0) e.put("edits", maxColEditCount);
            if (problemFailCount > 0) e.put("fails", problemFailCount);
            e.put("band", level);
            if (diffLabel != null && diffLabel.length() > 0) e.put("diff", diffLabel);
            // Only the hour and minute are kept with each entry.
            e.put("at", new SimpleDateFormat("HH:mm", Locale.CHINA).format(new Date()));
            storeLog(c, e);
            // The local log is written before the post starts; an exception in any put ends both
            // silently.
            postLog(c, q, answer, ok, totalMs, workMs, inputMs, digits, maxColEditCount, problemFailCount, level, earnedToday, diffLabel);
        } catch (Throwable ignored) {}
    }

    /** 把一条记录插到最前，只保留最近 20 条。 */
    static void storeLog(Context c, JSONObject rec) {
        SharedPreferences p = prefs(c);
        JSONArray arr;
        // An unreadable stored array is replaced, so the log restarts with just this record.
        try { arr = new JSONArray(p.getString("logs", "[]")); } catch (Throwable t) { arr = new JSONArray(); }
        JSONArray out = new JSONArray();
        out.put(rec);
        // The new record first plus at most 19 older ones keeps the newest 20, newest first.
        for (int i = 0; i < arr.length() && i < 19; i++) out.put(arr.opt(i));
        p.edit().putString("logs", out.toString()).apply();
    }

    static void postLog(Context c, String q, String typed, boolean ok, long sec, long key, boolean earnedToday, String diff) {
        // The short form passes an empty level, so the band is computed on the posting thread.
        postLog(c, q, typed, ok, sec, key, -1L, 0, 0, 0, "", earnedToday, diff);
    }

    /** 后台线程把一条答题记录 POST 到服务器，失败忽略。 */
    static void postLog(Context c, String q, String typed, boolean ok, long totalMs, long keyMs, long inputMs, int digits, int maxColEditCount, int problemFailCount, String level, boolean earnedToday, String diff) {
        new Thread(new Runnable() { public void run() {
            HttpURLConnection cn = null;
            try {
                JSONObject rec = new JSONObject();
                rec.put("q", q == null ? "" : q);
                rec.put("typed", typed == null ? "" : typed);
                rec.put("ok", ok);
                // Rounded to one decimal: 1,234 ms posts 1.2 and negatives post 0; think is only
                // sent when inputMs is 0 or more.
                rec.put("sec", Math.round((totalMs < 0 ? 0 : totalMs) / 100.0) / 10.0);
                rec.put("key", Math.round((keyMs < 0 ? 0 : keyMs) / 100.0) / 10.0);
                if (inputMs >= 0) rec.put("think", Math.round(inputMs / 100.0) / 10.0);
                if (digits > 0) rec.put("digits", digits);
                if (maxColEditCount > 0) rec.put("edits", maxColEditCount);
                if (problemFailCount > 0) rec.put("fails", problemFailCount);
                rec.put("band", level != null && level.length() > 0 ? level : Remind.level(ok, keyMs, digits, maxColEditCount, problemFailCount));
                rec.put("done", earnedToday);
                if (diff != null && diff.length() > 0) rec.put("diff", diff);
                // Sn.get runs on the posting thread, so the device serial is read there, not on
                // the caller's thread.
                rec.put("sn", Sn.get(c));
                byte[] out = rec.toString().getBytes("UTF-8");
                cn = (HttpURLConnection) new URL(Sync.at("https://api.example/dati/record")).openConnection();
                // Four-second connect and read timeouts bound how long each posting thread lives.
                cn.setConnectTimeout(4000); cn.setReadTimeout(4000);
                cn.setRequestMethod("POST"); cn.setDoOutput(true);
                cn.setRequestProperty("Content-Type", "application/json");
                OutputStream os = cn.getOutputStream(); os.write(out); os.close();
                // Reading the response code makes the request complete; the body and status are
                // not checked.
                cn.getResponseCode();
            } catch (Throwable ignored) {
            } finally { if (cn != null) cn.disconnect(); }
        } }).start();
    }

    /** 答完一组后解锁：从现在起按间隔重新计时(关闭时为 24 小时)，清零进度和题目，浮标暂时压制 1800。 */
    public static void unlock(Context c) {
        int m = minutes(c);
        // Off gives 24 hours; 20 minutes gives 1,200,000 ms from now. The boot stamp is refreshed
        // so ensure does not see a restart.
        long total = m <= 0 ? 86_400_000L : (long) m * 60_000L;
        prefs(c).edit().putLong("boot", bootStamp())
                .putLong("due", SystemClock.elapsedRealtime() + total).putInt("got", 0)
                .putBoolean("thenApp", false).putBoolean("readyHold", false).apply();
        // The answered question is cleared along with the progress so the next group starts with a
        // new question.
        Lock.clearQuestion();
        FloatPill.suppressAndSync(c, 1800L);
    }

    // ===== 闹钟调度 =====
    public static void schedule(Context c) { arm(c, false); }

    /** 到点但被跳过时，至少 15 秒后再试一次。 */
    public static void scheduleRetry(Context c, long delayMs) {
        // Codes 17 and 18 are the ones arm uses, so the retry replaces the armed alarm instead of
        // adding a second one.
        Context app = c.getApplicationContext();
        AlarmManager mgr = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        if (mgr == null || minutes(app) <= 0) return;
        PendingIntent hit = pi(app, 17);
        PendingIntent show = pi(app, 18);
        // A delay of 60,000 waits 60 seconds and 5,000 is raised to 15 seconds; alarms are set in
        // wall-clock time.
        long at = System.currentTimeMillis() + Math.max(15_000L, delayMs);
        try { mgr.setAlarmClock(new AlarmManager.AlarmClockInfo(at, show), hit); }
        catch (Throwable ignored) {
            // If setAlarmClock throws, an exact wakeup alarm with the same intent is set instead,
            // allowed while idle from API 23.
            if (Build.VERSION.SDK_INT >= 23) mgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, hit);
            else mgr.setExact(AlarmManager.RTC_WAKEUP, at, hit);
        }
    }

    /** 到点且不忙时立刻重排并拉起答题页。 */
    public static void nudge(Context c) { if (due(c) && !busy(c)) arm(c, true); }

    /** 按到点时刻设闹钟；已到点时按 nudge/答题页状态选短延迟。nudge 时同时直接拉起答题页。 */
    static void arm(Context c, boolean nudge) {
        Context app = c.getApplicationContext();
        AlarmManager mgr = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        PendingIntent hit = pi(app, 17);     // 触发用
        PendingIntent show = pi(app, 18);    // 闹钟显示用
        if (mgr == null) return;
        // Any activity PendingIntent still registered under codes 17 or 18 is cancelled, so only
        // the broadcast to Tick remains.
        cancelActivityAlarm(app, mgr, 17);
        cancelActivityAlarm(app, mgr, 18);

        if (minutes(app) <= 0) {            // 提醒关闭：撤掉闹钟
            // Both intents are cancelled and Lock is closed, so a switched-off reminder leaves no
            // quiz showing.
            mgr.cancel(hit); mgr.cancel(show);
            Lock.dismiss();
            return;
        }
        // due is in elapsedRealtime while the alarm uses wall-clock time, so the remaining delay
        // is added to currentTimeMillis.
        long delay = dueAt(app) - SystemClock.elapsedRealtime();
        // Already due: a nudge fires in 800 ms, a showing Lock waits 60 seconds, otherwise 15
        // seconds, so Tick keeps retrying openLock.
        if (delay <= 1500) delay = nudge ? 800 : (Lock.up() ? 60_000 : 15_000);
        long at = System.currentTimeMillis() + delay;
        try { mgr.setAlarmClock(new AlarmManager.AlarmClockInfo(at, show), hit); }
        catch (Throwable ignored) {
            if (Build.VERSION.SDK_INT >= 23) mgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, hit);
            else mgr.setExact(AlarmManager.RTC_WAKEUP, at, hit);
        }
        // A nudge also starts Lock at once; when the alarm fires later, Tick sees Lock up and
        // returns.
        if (nudge && !busy(app)) {
            Intent i = new Intent(app, Lock.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            try { app.startActivity(i); } catch (Throwable ignored) {}
        }
    }

    /** 撤掉已存在的、指向答题页的 activity PendingIntent。 */
    static void cancelActivityAlarm(Context c, AlarmManager mgr, int code) {
        Intent i = new Intent(c, Lock.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        PendingIntent pi = PendingIntent.getActivity(c, code, i,
                PendingIntent.FLAG_NO_CREATE | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0));
        // FLAG_NO_CREATE returns null when no matching intent exists, leaving nothing to cancel.
        if (pi == null) return;
        mgr.cancel(pi);
        pi.cancel();
    }

    static PendingIntent pi(Context c, int code) {
        // Each code is a separate PendingIntent to Tick; FLAG_UPDATE_CURRENT reuses an existing
        // one, so new alarms replace old ones.
        return PendingIntent.getBroadcast(c, code, new Intent(c, Tick.class),
                PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0));
    }

    /** 浮标开关：恒为开。 */
    public static boolean floatOn(Context c) { return true; }

    /** 写入浮标开关(恒为开)并刷新浮标。 */
    public static void applyFloatOn(Context c, String v) {
        // The argument is ignored; the stored flag is always true, matching floatOn.
        prefs(c).edit().putBoolean("floatOn", true).apply();
        FloatPill.sync(c);
    }

    public static String rangeLabel(Context c) {
        // Age 6 is the only case that uses span; 12 and any other value fall to the last label.
        int age = age(c);
        if (age <= 4) return "5以内加减";
        if (age == 5) return "10以内加减";
        if (age == 6) return span(c) + "以内加减";
        if (age == 7) return "100以内加减";
        if (age == 8) return "表内乘法";
        if (age == 9) return "表内除法";
        if (age == 10) return "两位数加减";
        if (age == 11) return "两位数乘一位数";
        return "乘除混合";
    }

    static long workEasyMs(int digits) {
        // One extra second per digit beyond the first: one digit gives 4,000 and three give 6,000.
        return digits > 1 ? 4000L + (digits - 1) * 1000L : 4000L;
    }

    static long workSlowMs(int digits) {
        // Same step above 8,000: one digit gives 8,000 and three give 10,000.
        return digits > 1 ? 8000L + (digits - 1) * 1000L : 8000L;
    }

    /** 闹钟到点广播。 */
    public static class Tick extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Nothing is done while Lock is already showing; otherwise Stay is started before
            // openLock checks due and busy.
            if (Lock.up()) return;
            Stay.start(context);
            Trace.send(context, "tick", true, "tick", "闹钟到点回调");
            Remind.openLock(context, "tick");
        }
    }
}
