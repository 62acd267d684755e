/*
 * Holds static resource tables: paths for sprite data, sprite sheets and letter tiles, and a list of
 * per-stage integer triples. Nothing here changes at run time, and other classes index these
 * arrays directly, so entry order is part of the contract.
 */
package Main;

public final class GameData {
	public static final String[] spriteDataPaths = { "/cocinero.anu", "/diff.anu", "/time.anu" };

	/**
	 * Lines up with spriteDataPaths by index; the menu Sprite is built from entry 0 of each.
	 */
	public static final String[] menuSpritePaths = { "/cocinero_menu.png", "/dificultySprite.png", "/clockSprite.png" };

	/**
	 * Derived from the path list, so it is 3 now and follows any entry added there.
	 */
	public static final int menuSpriteCount = menuSpritePaths.length;
	/**
	 * Twenty-six tiles in letter order, so index 0 is /a.png and 25 is /z.png, the same 0 to 25
	 * range that RecipeView assigns to the letters a to z.
	 */
	public static final String[] tilePaths = { "/a.png", "/b.png", "/c.png", "/d.png", "/e.png", "/f.png", "/g.png", "/h.png", "/i.png", "/j.png", "/k.png", "/l.png", "/m.png", "/n.png", "/o.png", "/p.png", "/q.png", "/r.png", "/s.png", "/t.png", "/u.png", "/v.png", "/w.png", "/x.png", "/y.png", "/z.png" };

	/**
	 * Each stage config is three ints, and stageConfigs[n] refers to stageConfigN. Callers use the
	 * position in that list, not the field name. Configs 8 and 14 hold equal values but are
	 * separate arrays.
	 */
	private static int[] stageConfig0 = { 90, 2, 1101 };
	private static int[] stageConfig1 = { 105, 8, 1089 };
	private static int[] stageConfig2 = { 40, 7, 1058 };
	private static int[] stageConfig3 = { 50, 4, 1090 };
	private static int[] stageConfig4 = { 60, 9, 1090 };
	private static int[] stageConfig5 = { 30, 3, 582 };
	private static int[] stageConfig6 = { 30, 8, 1074 };
	private static int[] stageConfig7 = { 45, 5, 1160 };
	private static int[] stageConfig8 = { 20, 3, 548 };
	private static int[] stageConfig9 = { 80, 1, 548 };
	private static int[] stageConfig10 = { 40, 0, 1092 };
	private static int[] stageConfig11 = { 40, 4, 548 };
	private static int[] stageConfig12 = { 15, 7, 292 };
	private static int[] stageConfig13 = { 15, 1, 548 };
	private static int[] stageConfig14 = { 20, 3, 548 };
	private static int[] stageConfig15 = { 10, 6, 548 };
	private static int[] stageConfig16 = { 50, 6, 548 };
	private static int[] stageConfig17 = { 75, 0, 388 };
	private static int[] stageConfig18 = { 10, 0, 2116 };
	private static int[] stageConfig19 = { 20, 4, 2080 };
	private static int[] stageConfig20 = { 50, 6, 2084 };
	private static int[] stageConfig21 = { 50, 8, 1089 };
	private static int[] stageConfig22 = { 140, 8, 289 };
	private static int[] stageConfig23 = { 180, 5, 1090 };
	private static int[] stageConfig24 = { 15, 8, 1089 };
	private static int[] stageConfig25 = { 25, 4, 1074 };
	private static int[] stageConfig26 = { 10, 4, 2080 };

	// directory of all stage configs
	public static int[][] stageConfigs = { stageConfig0, stageConfig1, stageConfig2, stageConfig3, stageConfig4, stageConfig5, stageConfig6, stageConfig7, stageConfig8, stageConfig9, stageConfig10, stageConfig11, stageConfig12, stageConfig13, stageConfig14, stageConfig15, stageConfig16, stageConfig17, stageConfig18, stageConfig19, stageConfig20, stageConfig21, stageConfig22, stageConfig23, stageConfig24, stageConfig25, stageConfig26 };

}
