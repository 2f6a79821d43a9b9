import javax.microedition.lcdui.Image;

/**
 * The creature engine. Creatures are the 22-int boxes records; x ([1]) is the creature's centre and
 * y ([2]) its feet, 8.8 pixels with y growing upward. A creature standing on the grid has x on a
 * column line c (1..13) and its feet on a row line, so it is two cells wide and two rows tall; its
 * node is gridIndex(y, x) + 14, the pair of cells in front of its upper half, which is what
 * GameScreen.isWalkable calls walkable and what planCreaturePath(slot, true) starts the path from.
 * Fields used here: [6] state, [7] time in the state (ms; the idle time in state 0), [8] ms until
 * the next path search, [9] facing (1 = left), [10], [11] the point being walked to, [15] the
 * animation kept while state 5 or 30 plays, [16..19] flight (start y, gravity, vx, vy per 50 ms),
 * as startJump starts a jump. Flags in [0] besides GameScreen's: 0x100 drowned.
 * States: 0 idle, 5 celebrate, 30 fidget, 8/9/10/11 walking the path right/left/up/down,
 * 13 saved, 14 drowned, 15 in the air (jump or fall), 22/23 stepping aside right/left.
 */
public class AssetLoader
{
    static int[] boxes, boardCells, stateFlags, floodRecord, effects, boardGrid;
    static int[][] creaturePaths;

    // Animations (field [4]): id, first frame, frame count, mirrored. Frames are 16 per variant.
    private static final int[] ANIMS = {
        24, 0, 2, 0, 25, 0, 2, 1,     // stand right, left
        22, 2, 4, 0, 23, 2, 4, 1,     // walk right, left
        26, 6, 2, 0,                  // climb
        8, 8, 1, 0,                   // fall (also endless spawns)
        28, 9, 1, 0, 29, 9, 1, 1,     // jump right, left
        20, 10, 1, 0,                 // tower
        21, 11, 1, 0,                 // drowned
        66, 12, 2, 0, 86, 12, 2, 1, 5, 12, 2, 0,   // saved, won, celebrate
        30, 14, 1, 0,                 // fidget
        78, 15, 1, 0, 67, 15, 1, 1    // lost, topped out
    };

    /** Loads the creature frames: resource 127 is a u16 count, then per frame a u16 length and a PNG. */
    static void init()
    {
        byte[] r = GameUtil.loadBytes(127);
        GameScreen c = GameUtil.canvas;
        int n = r == null || r.length < 2 ? 0 : (r[0] & 0xff) << 8 | r[1] & 0xff;
        c.initThumbnails(n);
        for (int k = 0, p = 2, len; k < n; k++, p += 2 + len)
        {
            len = (r[p] & 0xff) << 8 | r[p + 1] & 0xff;
            GameScreen.loadThumbnail(k, r, p + 2, len);
            if ((k & 15) == 15)
                c.advanceLoadProgress();
        }
    }

    /** Draws animation anim of a creature colour variant with its feet at world (x, y). */
    static void drawSprite(int anim, int variant, int x, int y)
    {
        Image[] t = GameScreen.thumbnails;
        if (t == null || t.length == 0)
            return;
        int k = 0;
        while (k < ANIMS.length && ANIMS[k] != anim)
            k += 4;
        if (k == ANIMS.length)
            k = 0;
        int step = (int) (System.currentTimeMillis() / 150 % ANIMS[k + 2]);
        int f = ((variant < 0 ? 0 : variant) * 16 + ANIMS[k + 1] + step) % t.length;
        GameUtil.canvas.drawSprite(f, x, y, -(t[f].getWidth() >> 1), -t[f].getHeight(), ANIMS[k + 3] != 0, anim, step);
    }

    static int entityState(int[] a, int i)
    {
        return a[i + 6];
    }

    /** Sets the state and restarts its clock; 5 and 30 show their animation until tickEntity ends them. */
    static void setEntityState(int[] a, int i, int s)
    {
        if (s == 5 || s == 30)
        {
            a[i + 15] = a[i + 4];
            a[i + 4] = s;
        }
        a[i + 6] = s;
        a[i + 7] = 0;
    }

    /** Idle animation only (intro and results): counts [7] and ends state 5 or 30 after 900 ms. */
    static void tickEntity(long delta, int[] a, int i)
    {
        int s = a[i + 6];
        a[i + 7] += (int) delta;
        if ((s == 5 || s == 30) && a[i + 7] > 900)
            a[i + 4] = a[i + 15];
        else if (s == 0 || s == 5 || s == 30)
            return;
        setEntityState(a, i, 0);
    }

    /** Cells a creature cannot be in front of: outside the board, or a platform's cell. */
    static boolean isSolid(int cell)
    {
        return cell < 0 || cell >= boardGrid.length || GameScreen.isPlatformCell(cell);
    }

    private static boolean onPlatform(int x, int y)
    {
        int[] p = GameScreen.blockedAreas;
        for (int k = 0; k < p.length; k += 8)
            if ((p[k] & 5) == 1 && p[k + 2] == y && x > p[k + 1] && x < p[k + 1] + p[k + 5] * 3072)
                return true;
        return false;
    }

    /** Moves every creature by delta ms and ends the level through stateFlags[0] when none is left walking. */
    static void tick(long delta)
    {
        if (boxes == null)
            return;
        GameScreen c = GameUtil.canvas;
        int[] b = boxes;
        int d = (int) delta, alive = 0, lost = 0, towers = 0;
        for (int i = 0; i < b.length; i += 22)
        {
            int f = b[i], s = b[i + 6], x = b[i + 1], y = b[i + 2], k;
            if ((f & 0x100) != 0)
                lost++;
            if ((f & 1) == 0)
                continue;
            if ((f & 8) != 0)
            {
                // a tower stays where it is
                towers++;
                continue;
            }
            b[i + 7] += d;
            if ((f & 4) != 0)
            {
                // saved at a goal, or by a request: counted once, gone after 800 ms
                if (s != 13)
                    save(b, i);
                else if (b[i + 7] > 800)
                    leave(b, i);
                continue;
            }
            if (s == 14)
            {
                if (b[i + 7] > 1000)
                    leave(b, i);
                continue;
            }
            if (floodRecord.length > 0 && floodRecord[2] > y + 6144)
            {
                // the flood is over its head
                b[i] = f & ~0x400 | 0x100;
                setEntityState(b, i, 14);
                b[i + 4] = 21;
                lost++;
                continue;
            }
            int n = GameScreen.gridIndex(y, x);
            if ((k = c.findPickupAt(n, true)) >= 0)
                c.applyEffectAction(k);
            if (s != 15 && (k = c.findMonsterAt(n, true)) >= 0)
            {
                if ((stateFlags[0] & 0x200) != 0)
                {
                    // the weapon knocks the monster down to the flood, where it dies
                    effects[k] |= 0x28;
                    effects[k + 13] = effects[k + 1];
                    effects[k + 14] = floodRecord.length > 0 ? floodRecord[2] : effects[k + 2] - 0x10000;
                    if (--GameScreen.ammo <= 0)
                        stateFlags[0] &= ~0x200;
                }
                else
                    b[i + 9] = GameScreen.startJump(b, i) < 0 ? 1 : 0;
            }
            // pushes from a piece that settled nearby: an idle creature steps away from it, one
            // stepping towards it turns back
            k = b[i] & 0x1f000;
            b[i] &= ~0x1f000;
            s = b[i + 6];
            if (s == 0 && (k & 0x18000) != 0)
                walk(b, i, x + ((k & 0x8000) != 0 ? 3072 : -3072), y, 1);
            else if (s == 22 && (k & 0x2000) != 0 || s == 23 && (k & 0x1000) != 0)
                walk(b, i, b[i + 10] + (s == 22 ? -3072 : 3072), y, 1);
            s = b[i + 6];
            if (s == 15)
                fly(c, b, i, d);
            else if (s >= 8 && s <= 11 || s == 22 || s == 23)
            {
                b[i + 1] = x += clamp(b[i + 10] - x, d << 3);
                b[i + 2] = y += clamp(b[i + 11] - y, d << 3);
                if (x == b[i + 10] && y == b[i + 11])
                {
                    setEntityState(b, i, 0);
                    b[i + 8] = 0;
                }
            }
            else if (s != 0)
                setEntityState(b, i, 0);
            if (b[i + 6] == 0)
                decide(c, b, i, d);
            s = b[i + 6];
            k = b[i + 9];
            if (s == 0)
                b[i + 4] = 24 + k;
            else if (s == 15)
                b[i + 4] = b[i + 19] > 0 ? 28 + k : 8;
            else if (s == 10 || s == 11)
                b[i + 4] = 26;
            else if (s != 13)
                b[i + 4] = 22 + k;
            if ((b[i] & 4) == 0)
                alive++;
        }
        // won (0x10 all saved, 0x20 some) when any was saved, lost (8) when all drowned or stand
        // as towers, endless levels too
        if (alive == 0 && (stateFlags[0] & 2) == 0 && (stateFlags[9] | lost | towers) != 0)
            stateFlags[0] |= stateFlags[9] == 0 ? 10 : lost + towers == 0 ? 0x12 : 0x22;
    }

    private static int clamp(int v, int m)
    {
        return v > m ? m : v < -m ? -m : v;
    }

    private static void save(int[] b, int i)
    {
        b[i] |= 4;
        setEntityState(b, i, 13);
        b[i + 4] = 66;
        stateFlags[9]++;
    }

    private static void leave(int[] b, int i)
    {
        b[i] &= ~1;
        setEntityState(b, i, 0);
    }

    /** Starts a walk to (x, y): along the path (8..11) or, with side, a step aside (22/23). */
    private static void walk(int[] b, int i, int x, int y, int side)
    {
        if (x < 3072 || x > 39936)
            return;
        if (x != b[i + 1])
            b[i + 9] = x < b[i + 1] ? 1 : 0;
        setEntityState(b, i, side != 0 || y == b[i + 2] ? (side != 0 ? 22 : 8) + b[i + 9] : y > b[i + 2] ? 10 : 11);
        b[i + 10] = x;
        b[i + 11] = y;
    }

    /** An idle creature: off the grid or unsupported it falls, at a ready goal it is saved, else it takes the next path step. */
    private static void decide(GameScreen c, int[] b, int i, int d)
    {
        int x = b[i + 1], y = b[i + 2];
        if (x < 3072 || x > 39936 || x % 3072 != 0 || (y - GameScreen.boardLimit) % 3072 != 0 || !supported(c, x, y))
        {
            setEntityState(b, i, 15);
            b[i + 16] = y;
            b[i + 17] = -64;
            b[i + 18] = b[i + 19] = 0;
            return;
        }
        int n = GameScreen.gridIndex(y, x) + 14;
        for (int g = 0; g < boardCells.length; g += 4)
            if ((boardCells[g] & 5) == 5 && GameScreen.gridIndex(boardCells[g + 2], boardCells[g + 1]) == n)
            {
                save(b, i);
                b[i + 1] = boardCells[g + 1];
                b[i + 2] = boardCells[g + 2];
                return;
            }
        if ((b[i + 8] -= d) > 0)
            return;
        b[i + 8] = 300;
        int[] e = creaturePaths[i / 22];
        e[0] = -1;
        c.planCreaturePath(i, true);
        if ((n = e[0]) >= 0)
            walk(b, i, n % 14 * 3072, GameScreen.cellToPixelY(n) - 3072, 0);
    }

    /** Flight under gravity; falling, it lands on the first row line with support. */
    private static void fly(GameScreen c, int[] b, int i, int d)
    {
        int x = b[i + 1] + b[i + 18] * d / 50, y = b[i + 2];
        int v = b[i + 19] += b[i + 17] * d / 50;
        if (v < -1536)
            v = b[i + 19] = -1536;
        if (x < 3072 || x > 39936)
        {
            x = x < 3072 ? 3072 : 39936;
            b[i + 18] = 0;
        }
        b[i + 1] = x;
        b[i + 2] = y + v * d / 50;
        if (v > 0)
            return;
        int sx = (x + 1536) / 3072 * 3072, r = y - 1 - GameScreen.boardLimit;
        for (r = GameScreen.boardLimit + (r < 0 ? (r - 3071) / 3072 : r / 3072) * 3072; r >= b[i + 2]; r -= 3072)
            if (supported(c, sx, r))
            {
                b[i] &= ~0x400;
                b[i + 1] = sx;
                b[i + 2] = r;
                setEntityState(b, i, 0);
                b[i + 8] = 0;
                return;
            }
    }

    /** Feet at (x, y) on the grid rest on the floor, on cells or a platform below, or hold a walkable node. */
    private static boolean supported(GameScreen c, int x, int y)
    {
        if (y <= GameScreen.boardLimit)
            return true;
        int n = GameScreen.gridIndex(y, x);
        if (c.isWalkable(n + 14) || n >= 15 && n - 14 < boardGrid.length && ((boardGrid[n - 14] | boardGrid[n - 15]) & 0xff) != 0)
            return true;
        return onPlatform(x, y);
    }
}
