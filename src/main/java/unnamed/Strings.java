package unnamed;

/**
 * Static data tables: image and skin names, frame sizes and frame sequences, the tile id lists of
 * the level loader, and coin costs.
 */
public final class Strings
{
	// Game shell. wapNumber is replaced by the JAD property when one is given.
	public static String wapNumber = "0000";
	public static final String resourceFolder = "/res/";
	public static final String[] loadFiles = {"gui_menu", "medals", "stars"};
	public static final String[] imageNames = {"gui_menu", "medals", "light", "stars"};
	public static final short[] upgradeCosts = {300, 150, 60};

	// In-game shop, one price per shop item (armor, health, life, speed, reload, ammo 1..8). Entry 2,
	// the extra life, is also the price of a continue.
	public static final short[] shopCosts = {30, 30, 100, 20, 20, 10, 15, 15, 20, 20, 25, 25, 30};

	// Whole-image icons of bonus types 12, 15, 14, 13, 24 and 25.
	public static final String[] iconFiles = {"icon_armor", "icon_health", "icon_speed", "icon_life", "icon_reload", "icon_mark"};

	// objects.bin holds (length - 3) shape and frame records for each of these sets.
	public static final byte[] firstObjectSet = new byte[3];
	public static final byte[] secondObjectSet = new byte[3];
	public static final byte[] thirdObjectSet = new byte[3];
	public static short[][][] firstSetShapes;
	public static short[][][][] firstSetFrames;
	public static short[][][] secondSetShapes;
	public static short[][][][] secondSetFrames;
	public static short[][][] thirdSetShapes;
	public static short[][][][] thirdSetFrames;
	public static short[][] fourthSetShapes;
	public static short[][][] fourthSetFrames;
	public static short[][] fifthSetShapes;
	public static short[][][] fifthSetFrames;
	public static short[][] sixthSetShapes;
	public static short[][][] sixthSetFrames;

	/**
	 * Unit images; a mission's Skin keys name one of these. 0-8 are the player's choices, 9, 12
	 * and 13 use the tank frames, 10 the gun frames, 14-16 (dzot 15, base 16) the blank frames.
	 */
	public static final String[] skinNames = {"skin00", "skin01", "skin02", "skin03", "skin04", "skin05", "skin06",
		"skin07", "skin08", "skin09", "skin10", "skin11", "skin12", "skin13", "skin14", "skin15", "skin16"};
	/**
	 * There is one width and one height per skinNames entry, 17 each, and every frame is 24x24. A
	 * new skin needs an entry in all three arrays.
	 */
	public static final short[] skinFrameWidths = {24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24};
	public static final short[] skinFrameHeights = {24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24};

	// Tank and base images: 12 frames, 0 up, 1-2 up to side, 3 side (facing left), 4-5 side to
	// down, 6 down, 7/8/9 firing up/side/down, 10 destroyed, 11 wreck. Idle, RightIdle and
	// LeftIdle fire up, sideways and down; UpLeft/UpRight turn up to side and back, DownLeft/
	// DownRight down to side and back, Back/BackIdle up to down and back, Left/Right side to side.
	public static final byte[] tankIdle = {7, 0};
	/**
	 * Turns from up (0) through side (3) to down (6).
	 */
	public static final byte[] tankBack = {0, 1, 2, 3, 4, 5, 6};
	/**
	 * Fires sideways (8), then rests on side frame 3; LeftIdle does the same downwards with 9 and
	 * 6.
	 */
	public static final byte[] tankRightIdle = {8, 3};
	public static final byte[] tankLeftIdle = {9, 6};
	/**
	 * Back played in reverse: from down to up.
	 */
	public static final byte[] tankBackIdle = {6, 5, 4, 3, 2, 1, 0};
	public static final byte[] tankSide = {3};
	/**
	 * Left and Right hold the same frames: from side to up and back to side.
	 */
	public static final byte[] tankLeft = {3, 2, 1, 0, 1, 2, 3};
	public static final byte[] tankRight = {3, 2, 1, 0, 1, 2, 3};
	public static final byte[] tankUpLeft = {0, 1, 2, 3};
	public static final byte[] tankUp = {0};
	public static final byte[] tankUpRight = {3, 2, 1, 0};
	public static final byte[] tankDown = {6};
	public static final byte[] tankDownLeft = {6, 5, 4, 3};
	public static final byte[] tankDownRight = {3, 4, 5, 6};
	/**
	 * Death shows the destroyed frame 10, and Hit shows the wreck frame 11.
	 */
	public static final byte[] tankDeath = {10};
	public static final byte[] tankHit = {11};

	/**
	 * The base image has the tank's 12-frame layout, so every base sequence matches its tank
	 * sequence frame for frame.
	 */
	public static final byte[] baseIdle = {7, 0};
	public static final byte[] baseBack = {0, 1, 2, 3, 4, 5, 6};
	public static final byte[] baseRightIdle = {8, 3};
	public static final byte[] baseLeftIdle = {9, 6};
	public static final byte[] baseBackIdle = {6, 5, 4, 3, 2, 1, 0};
	public static final byte[] baseSide = {3};
	public static final byte[] baseLeft = {3, 2, 1, 0, 1, 2, 3};
	public static final byte[] baseRight = {3, 2, 1, 0, 1, 2, 3};
	public static final byte[] baseUpLeft = {0, 1, 2, 3};
	public static final byte[] baseUp = {0};
	public static final byte[] baseUpRight = {3, 2, 1, 0};
	public static final byte[] baseDown = {6};
	public static final byte[] baseDownLeft = {6, 5, 4, 3};
	public static final byte[] baseDownRight = {3, 4, 5, 6};
	public static final byte[] baseDeath = {10};
	public static final byte[] baseHit = {11};

	// Gun image: 8 frames, 0 up, 1 side (facing left), 2 down, 3/4/5 firing up/side/down,
	// 6 destroyed, 7 wreck.
	public static final byte[] gunIdle = {3, 0};
	/**
	 * Up, side, down: the 3-frame counterpart of tankBack.
	 */
	public static final byte[] gunBack = {0, 1, 2};
	/**
	 * Fires sideways (4), then rests on side frame 1; LeftIdle fires down (5) and rests on 2.
	 */
	public static final byte[] gunRightIdle = {4, 1};
	public static final byte[] gunLeftIdle = {5, 2};
	public static final byte[] gunBackIdle = {2, 1, 0};
	public static final byte[] gunSide = {1};
	public static final byte[] gunLeft = {1, 0, 1};
	public static final byte[] gunRight = {1, 0, 1};
	public static final byte[] gunUpLeft = {0, 1};
	public static final byte[] gunUp = {0};
	public static final byte[] gunUpRight = {1, 0};
	public static final byte[] gunDown = {2};
	public static final byte[] gunDownLeft = {2, 1};
	public static final byte[] gunDownRight = {1, 2};
	public static final byte[] gunDeath = {6};
	public static final byte[] gunHit = {7};

	// Blank images: two square frames, 0 standing, 1 destroyed.
	public static final byte[] blank = {0};
	public static final byte[] blankHit = {1};

	// "exp": 8 frames of 24x24.
	public static final short explosionFrameWidth = 24;
	public static final short explosionFrameHeight = 24;
	public static final byte[] expSequence = {0, 1, 2, 3, 4, 5, 6, 7};
	/**
	 * Burning loops the last two of the 8 explosion frames.
	 */
	public static final byte[] burnSequence = {6, 7};
	/**
	 * The light, default, heavy and harmless explosions use the first 3, 5, 8 and 2 of the 8
	 * frames.
	 */
	public static final byte[] lightExplosionFrames = {0, 1, 2};
	public static final byte[] defaultExplosionFrames = {0, 1, 2, 3, 4};
	public static final byte[] heavyExplosionFrames = {0, 1, 2, 3, 4, 5, 6, 7};
	public static final byte[] harmlessExplosionFrames = {0, 1};

	// "fire1" (unit flames, type 37) and "fire2" (type 39): 4 frames each.
	public static final short fire1FrameWidth = 12;
	public static final short fire1FrameHeight = 12;
	public static final short fire2FrameWidth = 24;
	public static final short fire2FrameHeight = 24;

	/**
	 * Shot images. 0, 1, 2, 5, 7 and 8 are grids of 3 frames (up, down, side); 3, 4 and 6 are
	 * single images.
	 */
	public static final String[] shotNames = {"shot0", "shot1", "shot2", "shot3", "shot4", "shot5", "shot6", "shot7", "shot8"};
	/**
	 * Six entries, one for each of the six grid shots; the single images need no frame size.
	 */
	public static final short[] shotFrameWidths = {8, 8, 8, 8, 8, 8};
	public static final short[] shotFrameHeights = {8, 8, 8, 8, 8, 8};

	/**
	 * Props: each name is the image and the prefix of the mission keys nameX/nameY. 0-8 are
	 * grids of propFrameWidths x propFrameHeights (8 is the drifting debris), 9 and 11 whole
	 * buildings drawn from the cell's top-left, 10 a whole image drawn centred.
	 */
	public static final String[] environmentNames = {"prop00", "prop01", "prop02", "prop03", "prop04", "prop05",
		"prop06", "prop07", "prop08", "prop09", "prop10", "prop11"};
	/**
	 * Nine entries, one for each grid prop 0-8. Entry 8, the debris, is 12x12 and the others are
	 * 24x24.
	 */
	public static final short[] propFrameWidths = {24, 24, 24, 24, 24, 24, 24, 24, 12};
	public static final short[] propFrameHeights = {24, 24, 24, 24, 24, 24, 24, 24, 12};
	/**
	 * The debris alternates frames 0 and 1, starting from the opposite frame for each direction.
	 */
	public static final byte[] debrisAnimLeft = {0, 1};
	public static final byte[] debrisAnimRight = {1, 0};

	// Top-layer tile ids: debris spawns next to eventTiles, destroyed cacheTiles may drop a bonus,
	// destroyed effectTiles leave a mark. Lists 1 are for "tileset01", lists 2 for other tilesets.
	public static final String[] eventTiles1 = {"2"};
	public static final String[] cacheTiles1 = {"3"};
	public static final String[] eventTiles2 = {"2"};
	public static final String[] cacheTiles2 = {"3"};
	public static final String[] effectTiles2 = {"3"};

	// Images loaded with every level.
	public static final String[] commonResources = {"exp", "fire1", "fire2", "gui_game", "shot0", "shot1", "shot2",
		"shot3", "shot4", "shot5", "shot6", "shot7", "shot8", "prop08", "prop10"};
}
