/*
 * Holds the mutable state of one 8x8 puzzle level and applies its rules. Each player action
 * (rotate a mirror or move the hero) first snapshots the state for undo. It then re-traces the
 * beam from the emitter, strikes down every lit gargoyle, scores a win once none remain, and
 * finally lets the rogue take one step toward the hero. The beam, lit grid and shattered list are
 * rebuilt on each action for callers to read. A static self-test plays generated levels by
 * rotating each non-decoy mirror once.
 */
package com.landano.dati;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Runtime state + deterministic rules of one level. */
public final class GxGame {
    public static final int N = 8;

    public final GxLevels.Level level;
    public final int[] rot;            // current rotation per mirror
    public final boolean[] dead;       // gargoyles struck down
    public int heroC, heroR;
    public int rogueC, rogueR;
    /**
     * Number of rogue turns still to skip; useAid raises it to at least 2 and advanceRogue counts
     * it down.
     */
    public int rogueFrozen;
    public boolean rogueBanished;   // true when there is no rogue or the level is won
    public int aid;
    public int steps;
    public boolean victory, defeated;
    public int stars;

    public final List<float[]> beam = new ArrayList<>();      // beam path points in grid units
    /**
     * Indexed row first, lit[r][c], while both searches key cells as c * N + r.
     */
    public final boolean[][] lit = new boolean[N][N];
    /**
     * Indices of gargoyles struck by the latest recompute; every action clears it first, so it
     * holds only that action's hits.
     */
    public final List<Integer> shattered = new ArrayList<>();
    public boolean rogueBlinded;
    public int[] rogueMove;          // last rogue step [fc,fr,tc,tr], or null

    /**
     * Snapshots pushed before each action; push and undo must agree on the slot order.
     */
    private final ArrayDeque<int[]> history = new ArrayDeque<>();

    public GxGame(GxLevels.Level level) {
        this.level = level;
        rot = new int[level.mirrors.size()];
        dead = new boolean[level.gargs.size()];
        reset();
    }

    public void reset() {
        for (int i = 0; i < rot.length; i++) rot[i] = level.mirrors.get(i).rot;
        for (int i = 0; i < dead.length; i++) dead[i] = false;
        heroC = level.heroC; heroR = level.heroR;
        rogueC = level.rogueC; rogueR = level.rogueR;
        // Uses the same test as hasRogue, so a level without a rogue starts and stays banished.
        rogueFrozen = 0; rogueBanished = !level.hasRogue || level.rogueC < 0;
        aid = level.aidCharges;
        steps = 0; victory = false; defeated = false; stars = 0;
        history.clear();
        // The initial beam may already strike gargoyles; shattered is cleared afterwards so no
        // hits are reported before the first action.
        recompute(); shattered.clear(); rogueMove = null;
    }

    public boolean hasRogue() { return level.hasRogue && level.rogueC >= 0; }
    public boolean rogueActive() { return hasRogue() && !rogueBanished; }
    public boolean canUndo() { return !history.isEmpty(); }
    public int aliveCount() {
        int c = 0; for (boolean d : dead) if (!d) c++; return c;
    }

    // --- helpers ---
    static boolean inBounds(int c, int r) { return c >= 0 && c < N && r >= 0 && r < N; }
    /**
     * The four board corners are never standable.
     */
    static boolean corner(int c, int r) { return (c == 0 || c == N - 1) && (r == 0 || r == N - 1); }
    /**
     * Linear scan that returns the first matching index, or -1 when no mirror is there.
     */
    public int mirrorAt(int c, int r) {
        for (int i = 0; i < level.mirrors.size(); i++) {
            GxLevels.Mirror m = level.mirrors.get(i);
            if (m.c == c && m.r == r) return i;
        }
        return -1;
    }
    /**
     * Dead gargoyles are skipped, so a struck gargoyle's tile becomes walkable.
     */
    public int gargAt(int c, int r) {
        for (int i = 0; i < level.gargs.size(); i++) {
            GxLevels.Garg g = level.gargs.get(i);
            if (!dead[i] && g.c == c && g.r == r) return i;
        }
        return -1;
    }
    /**
     * The emitter sits on the bottom row and blocks its own tile.
     */
    boolean emitterAt(int c, int r) { return r == N - 1 && c == level.emitterC; }

    // --- traversability: Hero & rogue share this ---
    boolean blockedCommon(int c, int r) {
        return !inBounds(c, r) || corner(c, r) || emitterAt(c, r)
                || mirrorAt(c, r) >= 0 || gargAt(c, r) >= 0;
    }
    public boolean heroCanStand(int c, int r) {
        if (blockedCommon(c, r)) return false;
        if (rogueActive() && rogueC == c && rogueR == r) return false;
        return true;
    }
    /**
     * Breadth-first search from the hero. It returns the steps in order, excluding the start and
     * including the target, or null when the target is blocked, equals the hero's tile, or is
     * unreachable. For example, with open tiles, hero (2,3) to (2,5) gives [(2,4),(2,5)].
     */
    public List<int[]> heroPath(int c, int r) {
        if (!heroCanStand(c, r)) return null;
        if (c == heroC && r == heroR) return null;
        int[][] prev = new int[N * N][]; boolean[] seen = new boolean[N * N];
        ArrayDeque<int[]> q = new ArrayDeque<>(); q.add(new int[]{heroC, heroR});
        seen[heroC * N + heroR] = true;
        while (!q.isEmpty()) {
            int[] cur = q.poll();
            for (int d = 0; d < 4; d++) {
                int nc = cur[0] + GxLevels.DC[d], nr = cur[1] + GxLevels.DR[d];
                if (!inBounds(nc, nr)) continue;
                int k = nc * N + nr;
                if (seen[k] || !heroCanStand(nc, nr)) continue;
                seen[k] = true; prev[k] = cur;
                if (nc == c && nr == r) {
                    List<int[]> path = new ArrayList<>();
                    int[] st = new int[]{nc, nr};
                    // Walks prev links back from the target and stops at the hero's own tile,
                    // whose prev entry is never set.
                    while (st != null && !(st[0] == heroC && st[1] == heroR)) {
                        path.add(0, st); st = prev[st[0] * N + st[1]];
                    }
                    return path;
                }
                q.add(new int[]{nc, nr});
            }
        }
        return null;
    }

    // --- actions ---
    public boolean rotate(int idx) {
        if (victory || defeated || idx < 0 || idx >= rot.length) return false;
        // Rotation cycles through 0..3, so 3 wraps to 0; one rotation counts as one step.
        push(); steps++; rot[idx] = (rot[idx] + 1) % 4; afterAction(); return true;
    }
    public List<int[]> move(int c, int r) {
        if (victory || defeated) return null;
        List<int[]> path = heroPath(c, r); if (path == null) return null;
        // The hero jumps straight to the target and the rogue gets one turn, however long the
        // returned path is.
        push(); steps++; heroC = c; heroR = r; afterAction(); return path;
    }
    public boolean useAid() {
        if (victory || defeated || aid <= 0 || !rogueActive()) return false;
        // No step is counted and advanceRogue is skipped; a freeze of 2 makes the rogue skip its
        // next two turns.
        push(); aid--; rogueFrozen = Math.max(rogueFrozen, 2); shattered.clear(); rogueMove = null;
        recompute(); return true;            // frozen — no rogue move
    }
    public boolean undo() {
        if (history.isEmpty()) return false;
        int[] s = history.pop();
        int p = 0;
        for (int i = 0; i < rot.length; i++) rot[i] = s[p++];
        for (int i = 0; i < dead.length; i++) dead[i] = (s[p++] == 1);
        heroC = s[p++]; heroR = s[p++]; rogueC = s[p++]; rogueR = s[p++];
        rogueFrozen = s[p++]; rogueBanished = (s[p++] == 1); aid = s[p++]; steps = s[p++];
        victory = false; defeated = false; stars = 0; shattered.clear(); rogueMove = null;
        // No recompute runs here, so the dead flags come only from the snapshot; the win is
        // cleared because every snapshot predates the action that won.
        trace(); rogueBlinded = rogueActive() && lit[rogueR][rogueC];
        return true;
    }

    private void push() {
        int[] s = new int[rot.length + dead.length + 8];
        int p = 0;
        for (int v : rot) s[p++] = v;
        for (boolean d : dead) s[p++] = d ? 1 : 0;
        s[p++] = heroC; s[p++] = heroR; s[p++] = rogueC; s[p++] = rogueR;
        s[p++] = rogueFrozen; s[p++] = rogueBanished ? 1 : 0; s[p++] = aid; s[p++] = steps;
        history.push(s);
    }

    private void afterAction() {
        shattered.clear(); rogueMove = null;
        recompute();
        advanceRogue();
    }

    private void recompute() {
        trace();
        for (int i = 0; i < dead.length; i++) {
            GxLevels.Garg g = level.gargs.get(i);
            // Already dead gargoyles are skipped, so each one is reported in shattered once.
            if (!dead[i] && lit[g.r][g.c]) { dead[i] = true; shattered.add(i); }
        }
        if (aliveCount() == 0) {
            victory = true; rogueBanished = true;
            // Par and steps are floored at 1. With par 4, 1 to 4 steps earn 3 stars, 5 or 6 earn
            // 2, and more earn 1.
            int par = Math.max(1, level.par), st = Math.max(1, steps);
            stars = st <= par ? 3 : (st <= par + 2 ? 2 : 1);
        }
        if (rogueActive() && lit[rogueR][rogueC]) rogueBlinded = true; else rogueBlinded = false;
    }

    private void trace() {
        beam.clear();
        for (boolean[] row : lit) Arrays.fill(row, false);
        // The beam starts on the emitter's bottom-row tile with direction 0 and first steps off
        // it, so the emitter itself is never lit.
        int c = level.emitterC, r = N - 1, dir = 0;
        beam.add(new float[]{c, r});
        c += GxLevels.DC[dir]; r += GxLevels.DR[dir];
        // Keyed by cell and outgoing direction; leaving a mirror the same way twice means the beam
        // loops.
        boolean[] visited = new boolean[N * N * 4];
        int safety = 0, bounces = 0;
        // A trace never lights more than 64 cells.
        while (safety++ < 64) {
            if (!inBounds(c, r)) break;
            lit[r][c] = true;
            int mi = mirrorAt(c, r);
            if (mi >= 0) {
                dir = GxLevels.reflect(dir, rot[mi]);
                beam.add(new float[]{c, r}); bounces++;
                // looping beam: stop without an exit point
                if (bounces > 24) return;
                // A loop returns without the exit point, so the beam list ends at a mirror.
                int k = (c * N + r) * 4 + dir; if (visited[k]) return; visited[k] = true;
            }
            c += GxLevels.DC[dir]; r += GxLevels.DR[dir];
        }
        // exit point
        int lc = c - GxLevels.DC[dir], lr = r - GxLevels.DR[dir];
        beam.add(new float[]{lc + GxLevels.DC[dir] * 0.5f, lr + GxLevels.DR[dir] * 0.5f});
    }

    // --- rogue AI ---
    boolean rogueCanStand(int c, int r) { return !blockedCommon(c, r); }

    /**
     * Same search as heroPath, but the hero's tile counts as passable and only the first step
     * toward it is returned. The rogue ignores the beam when pathing.
     */
    public int[] rogueNext() {
        if (!rogueActive() || victory) return null;
        if (rogueC == heroC && rogueR == heroR) return null;
        int[][] prev = new int[N * N][]; boolean[] seen = new boolean[N * N];
        ArrayDeque<int[]> q = new ArrayDeque<>(); q.add(new int[]{rogueC, rogueR});
        seen[rogueC * N + rogueR] = true;
        while (!q.isEmpty()) {
            int[] cur = q.poll();
            for (int d = 0; d < 4; d++) {
                int nc = cur[0] + GxLevels.DC[d], nr = cur[1] + GxLevels.DR[d];
                if (!inBounds(nc, nr)) continue;
                int k = nc * N + nr; if (seen[k]) continue;
                boolean isHero = (nc == heroC && nr == heroR);
                if (!isHero && !rogueCanStand(nc, nr)) continue;
                seen[k] = true; prev[k] = cur;
                if (isHero) {
                    int[] st = new int[]{nc, nr};
                    while (true) {
                        int[] back = prev[st[0] * N + st[1]]; if (back == null) return st;
                        // Stops at the cell whose predecessor is the rogue's tile, which is the
                        // single step to take.
                        if (back[0] == rogueC && back[1] == rogueR) return st; st = back;
                    }
                }
                q.add(new int[]{nc, nr});
            }
        }
        // no path: step to the open neighbour closest to the hero
        int bestD = Math.abs(rogueC - heroC) + Math.abs(rogueR - heroR); int[] pick = null;
        for (int d = 0; d < 4; d++) {
            int nc = rogueC + GxLevels.DC[d], nr = rogueR + GxLevels.DR[d];
            if (!rogueCanStand(nc, nr)) continue;
            int dd = Math.abs(nc - heroC) + Math.abs(nr - heroR);
            if (dd < bestD) { bestD = dd; pick = new int[]{nc, nr}; }
        }
        return pick;
    }

    private void advanceRogue() {
        if (!rogueActive() || victory || defeated) return;
        // Sharing a tile with the hero while unfrozen is a loss before any move.
        if (rogueC == heroC && rogueR == heroR && rogueFrozen <= 0) { defeated = true; return; }
        // A frozen turn is spent even if the rogue stands in the beam.
        if (rogueFrozen > 0) { rogueFrozen--; return; }
        // A rogue standing in the beam does not move this turn.
        if (lit[rogueR][rogueC]) { rogueBlinded = true; return; }
        int[] t = rogueNext(); if (t == null) return;
        rogueMove = new int[]{rogueC, rogueR, t[0], t[1]};
        rogueC = t[0]; rogueR = t[1];
        if (rogueC == heroC && rogueR == heroR) { defeated = true; return; }
        rogueBlinded = lit[rogueR][rogueC];
    }

    // --- self-test: rotate each non-decoy mirror once, report levels not won ---
    public static List<Integer> selfTest() {
        List<Integer> failed = new ArrayList<>();
        // Builds levels 1 to 200 through GxLevels.build and lists those not won.
        for (int lv = 1; lv <= GxLevels.COUNT; lv++) {
            GxLevels.Level L = GxLevels.build(lv);
            // The aid freezes the rogue for the first two rotations.
            GxGame g = new GxGame(L); if (g.hasRogue()) g.useAid();
            for (int i = 0; i < g.rot.length; i++) {
                if (g.victory || g.defeated) break;
                if (L.mirrors.get(i).decoy) continue;
                g.rotate(i);
            }
            if (!g.victory) failed.add(lv);
        }
        return failed;
    }

    public static void main(String[] args) {
        List<Integer> f = selfTest();
        System.out.println("failed: " + f);
    }
}
