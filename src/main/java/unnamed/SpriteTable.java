/*
 * Holds constant tables of four-value rows, spriteRects with 11 rows and iconRects with 5, with
 * frameTable and animTable giving one entry per row in the same order.
 */
package unnamed;

public final class SpriteTable {
   public static final short[][] spriteRects = new short[][]{{0, 0, 14, 14}, {15, 0, 14, 14}, {30, 0, 14, 14}, {44, 0, 10, 9}, {54, 0, 7, 11}, {62, 0, 8, 9}, {71, 0, 9, 11}, {80, 0, 10, 10}, {90, 0, 8, 10}, {44, 9, 10, 6}, {61, 9, 10, 6}};
   /**
    * Each entry's first value counts up from 0, matching its row's position.
    */
   public static final short[][][] frameTable = new short[][][]{{{0, 0, 0}, {0, 0}}, {{1, 0, 0}, {0, 0}}, {{2, 0, 0}, {0, 0}}, {{3, 0, 0}, {4, 5}}, {{4, 0, 0}, {3, 5}}, {{5, 0, 0}, {4, 4}}, {{6, 0, 0}, {4, 6}}, {{7, 0, 0}, {5, 5}}, {{8, 0, 0}, {4, 4}}, {{9, 0, 0}, {5, 3}}, {{10, 0, 0}, {5, 3}}};
   public static final short[][] iconRects = new short[][]{{0, 0, 88, 32}, {0, 32, 88, 17}, {88, 0, 14, 20}, {92, 21, 7, 11}, {90, 36, 10, 11}};
   public static final short[][][] animTable = new short[][][]{{{0, 0, 0}, {0, 0}}, {{1, 0, 0}, {0, 0}}, {{2, 0, 0}, {0, 0}}, {{3, 0, 0}, {0, 0}}, {{4, 0, 0}, {0, 0}}};
}
