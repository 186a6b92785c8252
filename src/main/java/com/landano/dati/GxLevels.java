/*
 * Generates the board layouts for 200 numbered levels of a light-beam puzzle whose playable cells
 * have column and row 1 to 6. build seeds a generator from the level number, asks tryBuild for a
 * bending path of mirrors up from an emitter on row 6, lets pickSpread choose target cells on that
 * path, and keeps the first attempt farEnough accepts. It then places the hero, rogue, decoys and
 * moss off the path, or returns a fixed fallback layout after 400 failed attempts. The same id
 * always gives the same Level.
 */
package com.landano.dati;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 光学破阵 · 关卡生成器：种子由关卡号算出，按难度曲线生成路径；生成失败时走手写兜底关卡。
 */
public final class GxLevels {
    public static final int COUNT = 200;
    public static final int ROGUE_FREE_UNTIL = 50;

    /**
     * Step per direction index, paired with DR: 0 moves up by lowering the row, 1 right, 2 down, 3
     * left, so a right turn is dir+1 and a left turn dir+3, mod 4.
     */
    static final int[] DC = {0, 1, 0, -1};
    static final int[] DR = {-1, 0, 1, 0}; // 0 上 1 右 2 下 3 左

    public static final class Mirror {
        public final int c, r;
        public int rot;
        public final boolean decoy;
        Mirror(int c, int r, int rot, boolean decoy) { this.c = c; this.r = r; this.rot = rot; this.decoy = decoy; }
    }

    public static final class Garg {
        public final int c, r;
        public final char letter;
        Garg(int c, int r, char letter) { this.c = c; this.r = r; this.letter = letter; }
    }

    /**
     * rogueC and rogueR stay -1 when no rogue is placed, which summary prints as "-".
     */
    public static final class Level {
        public int id, emitterC, heroC, heroR, rogueC = -1, rogueR = -1, par, aidCharges;
        public boolean hasRogue;
        public String name, sub, goal;
        public final List<Mirror> mirrors = new ArrayList<>();
        public final List<Garg> gargs = new ArrayList<>();
        public final boolean[][] moss = new boolean[GxGame.N][GxGame.N];
    }

    /** 反射：按镜面朝向 rot 的奇偶查表，得到入射方向 dir (0上1右2下3左) 对应的出射方向。 */
    public static int reflect(int dir, int rot) {
        // Both values are brought into 0..3 first, so rot -1 acts as 3. An even rotation turns up
        // (0) to right (1), right to up, down (2) to left (3) and left to down; an odd rotation
        // turns up to left, right to down, down to right and left to up.
        dir = ((dir % 4) + 4) % 4;
        rot = ((rot % 4) + 4) % 4;
        if (rot % 2 == 0) {
            int[] t = {1, 0, 3, 2};
            return t[dir];
        } else {
            int[] t = {3, 2, 1, 0};
            return t[dir];
        }
    }

    /** 把入射方向与需要的出射方向 want 转成镜面朝向 0 或 1。 */
    static int correctRot(int incoming, int want) {
        // Rotation 0 is tried: if it turns incoming into want the mirror needs 0, otherwise 1.
        // Example: incoming 0 with want 1 gives 0; want 3 gives 1.
        return reflect(incoming, 0) != want ? 1 : 0;
    }

    /** 难度曲线：几只怪、几个拐弯、是否有盗贼、几个干扰镜 */
    static final class Params { int gargWant, bends; boolean hasRogue; int decoys; }
    /**
     * Bands: ids 1-50 get 3 targets and 3 bends, 51-60 get 4 and 4, 61-100 get 4 and 5, and
     * 101-200 get 5 and 6. Decoys are 0 up to id 20, 1 for 21-89, and 2 from 90 on, since
     * floor(70/70)+1 = 2.
     */
    static Params params(int id) {
        Params p = new Params();
        p.gargWant = Math.max(3, Math.min(5, 3 + (id - 1) / 50));
        p.bends = Math.min(6, p.gargWant + (id > 60 ? 1 : 0));
        p.hasRogue = id > ROGUE_FREE_UNTIL;
        p.decoys = id > 20 ? Math.min(2, (int) Math.floor((id - 20) / 70.0) + 1) : 0;
        return p;
    }

    static void theme(Level lv) {
        final String[] worlds = {"日光回廊", "暗影庭园", "棱镜迷宫", "大师圣殿"};
        String w = worlds[lv.id <= 50 ? 0 : lv.id <= 120 ? 1 : lv.id <= 180 ? 2 : 3];
        lv.name = w + " · 第 " + lv.id + " 关";
        lv.sub = lv.id <= 50 ? "棱镜要依次拐弯，才能照到每只字母怪"
            : lv.id <= 120 ? "盗贼逼近前点亮全部目标"
            : lv.id <= 180 ? "多次折射的阳光链路"
            : "极限折射与追猎考验";
        lv.goal = (lv.id > ROGUE_FREE_UNTIL ? "在暗影盗贼出手前，" : "")
            + "把阳光束拐到散开的字母怪身上，光束碰到哪一只，哪一只就会被击碎";
    }

    /**
     * One tryBuild attempt. mirrors holds {column, row, rotation}. visited holds key() of every
     * used cell. legs holds, for each bend, the cells the beam crosses after that mirror.
     */
    static final class Built {
        int ec;
        final List<int[]> mirrors = new ArrayList<>();
        final Set<Integer> visited = new HashSet<>();
        final List<List<int[]>> legs = new ArrayList<>();
    }

    static int key(int c, int r) { return c * 16 + r; }

    /** 从发射点出发生成一条带弯的候选路径：每个拐弯放一面镜，其后一段作为放怪的候选；失败返回 null */
    static Built tryBuild(Params p, Rng rng) {
        Built b = new Built();
        int ec = 1 + (int) Math.floor(rng.next() * 6);
        b.visited.add(key(ec, 6));
        int straight = 1 + (int) Math.floor(rng.next() * 2);
        int dir = 0, c = ec, r = 6;
        for (int i = 0; i < straight; i++) {
            int nc = c + DC[0], nr = r + DR[0];
            if (!free(b, nc, nr)) break;
            b.visited.add(key(nc, nr));
            c = nc; r = nr;
        }
        for (int bend = 0; bend < p.bends; bend++) {
            // The mirror cell lies one step further along the current direction. If it is off the
            // board or already used, the whole attempt fails.
            c += DC[dir]; r += DR[dir];
            if (!free(b, c, r)) return null;
            int nd = -1;
            boolean flip = rng.next() < 0.5;
            for (int tries = 0; tries < 2; tries++) {
                boolean wantRight = (tries == 0) ? flip : !flip;
                int cand = (dir + (wantRight ? 1 : 3)) % 4;
                int tc = c + DC[cand], tr = r + DR[cand];
                if (free(b, tc, tr)) { nd = cand; break; }
            }
            if (nd < 0) return null;
            b.visited.add(key(c, r));
            b.mirrors.add(new int[]{c, r, correctRot(dir, nd)});
            dir = nd;
            List<int[]> leg = new ArrayList<>();
            // Each leg runs 2 or 3 cells and stops early at a used or off-board cell. An empty leg
            // fails the attempt, so every bend adds exactly one leg.
            int len = 2 + (int) Math.floor(rng.next() * 2);
            for (int i = 0; i < len; i++) {
                int nc = c + DC[dir], nr = r + DR[dir];
                if (!free(b, nc, nr)) break;
                c = nc; r = nr;
                b.visited.add(key(c, r));
                leg.add(new int[]{c, r});
            }
            if (leg.isEmpty()) return null;
            b.legs.add(leg);
        }
        if (b.legs.size() < p.gargWant) return null;
        b.ec = ec;
        return b;
    }

    static boolean free(Built b, int c, int r) {
        return c >= 1 && c <= 6 && r >= 1 && r <= 6 && !b.visited.contains(key(c, r));
    }

    /**
     * Makes up to 80 random draws for a cell in neither set, then scans column by column from
     * (1,1). If every cell is taken it still returns {1,1}. forbid may be null.
     */
    static int[] findFreeCell(Set<Integer> visited, Rng rng, Set<Integer> forbid) {
        for (int i = 0; i < 80; i++) {
            int c = 1 + (int) Math.floor(rng.next() * 6);
            int r = 1 + (int) Math.floor(rng.next() * 6);
            int k = key(c, r);
            if (visited.contains(k)) continue;
            if (forbid != null && forbid.contains(k)) continue;
            return new int[]{c, r};
        }
        for (int c = 1; c <= 6; c++) for (int r = 1; r <= 6; r++) {
            int k = key(c, r);
            if (!visited.contains(k) && (forbid == null || !forbid.contains(k))) return new int[]{c, r};
        }
        return new int[]{1, 1};
    }

    /**
     * Passes only for at least 3 cells where every pair is at least 3 apart in Manhattan distance
     * and width plus height spans at least 5. Example: (1,1), (4,1), (4,4) have a closest pair of
     * 3 and a span of 6, so they pass.
     */
    static boolean farEnough(List<int[]> gs) {
        if (gs == null || gs.size() < 3) return false;
        int minC = 9, maxC = 0, minR = 9, maxR = 0, mind = 99;
        for (int a = 0; a < gs.size(); a++) {
            int[] ga = gs.get(a);
            minC = Math.min(minC, ga[0]); maxC = Math.max(maxC, ga[0]);
            minR = Math.min(minR, ga[1]); maxR = Math.max(maxR, ga[1]);
            for (int b = a + 1; b < gs.size(); b++) {
                int[] gb = gs.get(b);
                mind = Math.min(mind, Math.abs(ga[0] - gb[0]) + Math.abs(ga[1] - gb[1]));
            }
        }
        return mind >= 3 && (maxC - minC + (maxR - minR)) >= 5;
    }

    /**
     * Chooses legs by index: first and last, then again and again the unused index farthest from
     * those chosen, with the lower index winning ties. With 6 legs and want 5 this picks 0, 5, 2,
     * 1, 3, sorted to 0,1,2,3,5.
     */
    static List<int[]> pickSpread(List<List<int[]>> legs, int want) {
        List<Integer> idx = new ArrayList<>();
        idx.add(0);
        if (legs.size() > 1) idx.add(legs.size() - 1);
        while (idx.size() < want && idx.size() < legs.size()) {
            int best = -1, bd = -1;
            for (int i = 0; i < legs.size(); i++) {
                if (idx.contains(i)) continue;
                int dmin = 99;
                for (int j : idx) dmin = Math.min(dmin, Math.abs(i - j));
                if (dmin > bd) { bd = dmin; best = i; }
            }
            if (best < 0) break;
            idx.add(best);
        }
        Collections.sort(idx);
        List<int[]> chosen = new ArrayList<>();
        for (int i : idx) {
            List<int[]> lg = legs.get(i);
            int[] pick = lg.get(lg.size() - 1);
            // Within each leg it takes the cell with the highest score, 10 × its distance to the
            // nearest target already chosen plus its position in the leg, so distance dominates.
            // The first target measures distance from the centre (3.5, 3.5) instead.
            double best = -1;
            for (int[] q : lg) {
                double dmin = 99;
                for (int[] g : chosen) dmin = Math.min(dmin, Math.abs(q[0] - g[0]) + Math.abs(q[1] - g[1]));
                if (chosen.isEmpty()) dmin = Math.abs(q[0] - 3.5) + Math.abs(q[1] - 3.5);
                double score = dmin * 10 + lg.indexOf(q);
                if (score > best) { best = score; pick = q; }
            }
            chosen.add(pick);
        }
        return chosen;
    }

    /** 生成第 id 关；若生成失败走手写兜底。 */
    public static Level build(int id) {
        id = Math.max(1, Math.min(COUNT, id));
        Params p = params(id);
        Built best = null;
        List<int[]> bestGargs = null;
        for (int a = 0; a < 400 && best == null; a++) {
            // The seed depends only on id and attempt number, so the accepted attempt is the same
            // on every run.
            Rng rng = new Rng(id * 7919 + a * 101 + 17);
            Built built = tryBuild(p, rng);
            if (built == null) continue;
            List<int[]> g = pickSpread(built.legs, p.gargWant);
            if (!farEnough(g)) continue;
            best = built; bestGargs = g;
        }
        if (best == null) return fallback(id);

        Level lv = new Level();
        lv.id = id;
        theme(lv);
        Rng noise = new Rng(id * 104729 + 3);
        Set<Integer> occupied = new HashSet<>(best.visited);
        int[] hero = findFreeCell(best.visited, noise, new HashSet<>());
        occupied.add(key(hero[0], hero[1]));
        lv.heroC = hero[0]; lv.heroR = hero[1];
        lv.hasRogue = p.hasRogue;
        int[] rg = null;
        if (p.hasRogue) {
            // Draws up to 60 cells and keeps the one farthest from the hero. It stops at the first
            // cell whose distance reaches the path mirror count plus 3, for example 7 with 4
            // mirrors.
            int need = best.mirrors.size() + 3, bd = -1;
            for (int i = 0; i < 60; i++) {
                int[] c = findFreeCell(best.visited, noise, occupied);
                int d = Math.abs(c[0] - hero[0]) + Math.abs(c[1] - hero[1]);
                if (d > bd) { bd = d; rg = c; }
                if (d >= need) { rg = c; break; }
            }
            if (rg != null) { occupied.add(key(rg[0], rg[1])); lv.rogueC = rg[0]; lv.rogueR = rg[1]; }
        }
        lv.aidCharges = p.hasRogue ? 1 : 0;
        List<int[]> decoys = new ArrayList<>();
        for (int i = 0; i < p.decoys; i++) {
            int[] c = findFreeCell(best.visited, noise, occupied);
            // With no free cell left, findFreeCell gives a taken {1,1}; nothing more is placed.
            if (occupied.contains(key(c[0], c[1]))) break;
            occupied.add(key(c[0], c[1])); decoys.add(c);
        }
        for (int i = 0; i < 7; i++) {
            int[] c = findFreeCell(best.visited, noise, occupied);
            if (occupied.contains(key(c[0], c[1]))) break;
            occupied.add(key(c[0], c[1]));
            lv.moss[c[1]][c[0]] = true;
        }
        // Path mirrors start one rotation step past the value correctRot computed, and decoys get
        // a random rotation from 0 to 3.
        for (int[] m : best.mirrors) lv.mirrors.add(new Mirror(m[0], m[1], (m[2] + 1) % 4, false));
        for (int[] d : decoys) lv.mirrors.add(new Mirror(d[0], d[1], (int) Math.floor(noise.next() * 4), true));
        // 字母按关卡号错开起点，在 26 个字母内循环
        int letterBase = ((id - 1) * 3) % 26;
        for (int i = 0; i < bestGargs.size(); i++) {
            int[] g = bestGargs.get(i);
            lv.gargs.add(new Garg(g[0], g[1], (char) ('A' + (letterBase + i) % 26)));
        }
        lv.emitterC = best.ec;
        lv.par = best.mirrors.size();
        return lv;
    }

    /**
     * Each entry holds an emitter column, three target cells as column,row pairs, a hero cell, and
     * three mirrors as column, row, incoming direction, outgoing direction.
     */
    static final int[][][] FALLBACK = {
        {{1}, {4,5,6,2,2,1}, {2,3}, {1,5,0,1, 6,5,1,0, 6,1,0,3}},
        {{6}, {2,5,1,2,5,1}, {3,3}, {6,5,0,3, 1,5,3,0, 1,1,0,1}},
        {{2}, {5,4,6,3,3,1}, {4,2}, {2,4,0,1, 6,4,1,0, 6,1,0,3}},
        {{5}, {2,4,1,2,4,1}, {3,3}, {5,4,0,3, 1,4,3,0, 1,1,0,1}}
    };
    static Level fallback(int id) {
        // The layout is chosen by (id-1) mod 4. Fallback levels never get a rogue, decoys or aid
        // charges, and they get par 3 and moss at column 1 row 3 and column 3 row 6.
        int[][] t = FALLBACK[(Math.max(1, id) - 1) % FALLBACK.length];
        Level lv = new Level();
        lv.id = id;
        theme(lv);
        lv.emitterC = t[0][0]; lv.heroC = t[2][0]; lv.heroR = t[2][1]; lv.par = 3;
        lv.moss[3][1] = true; lv.moss[6][3] = true;
        int letterBase = ((id - 1) * 3) % 26;
        for (int i = 0; i < 3; i++)
            lv.gargs.add(new Garg(t[1][i * 2], t[1][i * 2 + 1], (char) ('A' + (letterBase + i) % 26)));
        for (int i = 0; i < 3; i++) {
            int cc = t[3][i * 4], cr = t[3][i * 4 + 1], into = t[3][i * 4 + 2], outg = t[3][i * 4 + 3];
            lv.mirrors.add(new Mirror(cc, cr, (correctRot(into, outg) + 1) % 4, false));
        }
        return lv;
    }

    /** 关卡指纹。 */
    public static String summary(Level lv) {
        StringBuilder sb = new StringBuilder();
        // The fields are separated by '|': id, emitter column, hero cell, rogue cell or "-", then
        // mirrors, targets and moss, each entry ending in ';'. Names, decoy flags and aid charges
        // are left out.
        sb.append(lv.id).append('|').append(lv.emitterC).append('|').append(lv.heroC).append(',').append(lv.heroR).append('|')
          .append(lv.rogueC < 0 ? "-" : lv.rogueC + "," + lv.rogueR).append("|M");
        for (Mirror m : lv.mirrors) sb.append(m.c).append(',').append(m.r).append(',').append(m.rot).append(';');
        sb.append("|G");
        for (Garg g : lv.gargs) sb.append(g.c).append(',').append(g.r).append(',').append(g.letter).append(';');
        sb.append("|S");
        for (int r = 0; r < GxGame.N; r++) for (int c = 0; c < GxGame.N; c++) if (lv.moss[r][c]) sb.append(c).append(',').append(r).append(';');
        return sb.toString();
    }

    public static void main(String[] args) {
        for (int id = 1; id <= COUNT; id++) System.out.println(summary(build(id)));
    }

    static final class Rng {
        int s;

        Rng(int seed) { s = seed; }

        double next() {
            s = (s + 0x6D2B79F5) | 0;
            int t = (s ^ (s >>> 15)) * (1 | s);
            t = (t + ((t ^ (t >>> 7)) * (61 | t))) ^ t;
            // Masking reads t as unsigned 32 bits, so dividing by 2^32 gives a value in [0, 1).
            // Callers scale it, so 1 + floor(x*6) gives 1..6.
            long u = (t ^ (t >>> 14)) & 0xFFFFFFFFL;
            return u / 4294967296.0;
        }
    }
}
