/** Placeholder for the creature engine until level play lands: nothing moves yet. */
public class AssetLoader {
 static int[] boxes, boardCells, stateFlags, bossSlots, effects, boardCells2; static int[][] edgeTable;
 static void init() {} static void tick(long d) {} static void tickEntity(long n, int[] a, int i) {}
 static int entityState(int[] a, int i) { return 0; } static void setEntityState(int[] a, int i, int s) {}
 static int getType(int[] a, int i) { return 0; } static int getKind(int[] a, int i) { return 0; }
 static void drawObject(int a, int b, int c, int d) {}
 static void drawSprite(int a, int b, int c, int d) {} static boolean isSolid(int c) { return false; }
 static void resetSprite(int[] a, int i, int s) {}
}
