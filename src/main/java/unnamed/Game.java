/*
 * Runs everything outside the battle as a state machine keyed by the byte `state`: `handleInput`
 * and `paint` both switch on it once per frame, and `setState` records the previous state and menu
 * so a screen can step back. Start-up goes from `readAppProperties` through the logo, font, splash
 * and staged `updateLoading` screens to the sound prompt and main menu. From there the screens
 * lead to settings, help, the shop and purchases, match setup, downloadable map lists and mission
 * briefings, and finally hand update and draw calls to `GameRules` on screen 12. Slow steps are
 * spread over frames: one frame paints a screen or wait message, and later calls load, download or
 * buy, with `repaint` telling `paint` when a static screen must be redrawn. Progress persists
 * through `save` and `load`, whose field order must match, and map lists persist in record stores
 * as length-prefixed strings.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

import phone.Midlet;

/**
 * Keeps all of its state in static fields, so screens share texts, menus, coins and the current
 * state directly.
 */
public final class Game {

	/**
	 * Passed as the second argument of `Options.startStage` when the name typed on screen 110 is
	 * confirmed.
	 */
	public static String baseUrl = "http://wap.tankgame.example";
	/**
	 * Name of the application property whose non-empty value replaces `Strings.wapNumber`;
	 * `updateLoading` appends that value to `texts[30]`, the text shown above the name field.
	 */
	public static String wapNumberKey = "WAP-Number-Sample";
	/**
	 * Handed to the platform from screen 53 when the chosen level-list row is neither open nor
	 * locked; if `Midlet.openUrl` reports success the application stops.
	 */
	public static String updateUrl = "http://wap.tankgame.example/update";
	public static String ratingsUrl = "http://ratings.developer.example:8080/ratings";
	/**
	 * Base for every map download. `updateLoading` appends the language code and a slash once the
	 * language texts load, so `downloadLevelList` and `downloadFile` request paths under a
	 * per-language folder.
	 */
	private static String levelsUrl = "http://tankgame.example/levels/";

	public static boolean initialized = false;
	public static boolean campaignStarted = false;
	/**
	 * While `firstRun` is true, the first main-menu item leads to the purchase screen 111 and
	 * carries the `texts[207]` label. While `freshStart` is true, the minutes field of the online
	 * setup screens is skipped. Both are written by `save` and read by `load`.
	 */
	public static boolean firstRun = true;
	public static boolean freshStart = true;
	/**
	 * Absolute expiry time in milliseconds, set on screen 112 by adding 31, 10 or 3 days to the
	 * current clock and persisted by `save` and `load`.
	 */
	public static long subscriptionEnd = 0L;
	/**
	 * Zero means unset: `save` and `load` both replace zero with the current time, so the first
	 * persisted value is the time of the first save or load.
	 */
	public static long startTime = 0L;
	// Set to 60 by a network message when the host starts loading.
	public static int countdown = 0;

	/**
	 * Added by `formatPrice` to every amount. When `currencyPrefix` is true the name goes after
	 * the number, so `readAppProperties` gives it a leading space; when false it goes in front
	 * with no space.
	 */
	public static String currencyName = " cr";
	public static boolean currencyPrefix = true;
	/**
	 * `formatPrice` multiplies a price by this and shows the product divided by 100 with two
	 * decimals; an unparsable `Ingame-Multiplying` value leaves 100 in place.
	 */
	public static int multiplier = 100;

	/**
	 * Balance kept as a short and persisted by `save`. Shop purchases add the item price and each
	 * new collected name adds 10. Each map download takes 20, and screens 111, 112 and 113 take
	 * their own costs.
	 */
	public static short coins = 0;
	/**
	 * One price per paid shop item, indexed by the shop cursor; `updateLoading` may replace each
	 * entry from a `Provider-Class` property.
	 */
	public static short[] prices = {300, 200, 100};
	/**
	 * Up to three distinct names, filled in order from index 0 by the purchase thread.
	 * `collectedCount` says how many are valid and decides whether the shop shows its extra name
	 * entry.
	 */
	public static final String[] collectedNames = {"", "", ""};
	public static short collectedCount = 0;

	/**
	 * `purchaseMode` makes the purchase thread return to screen 17. `bonusMode` marks the
	 * name-entry path opened from the shop's extra entry. `firstLevel` marks a paid shop item,
	 * which makes screen 14 call `resumePending`.
	 */
	public static boolean purchaseMode = false, bonusMode = false, firstLevel = false;
	/**
	 * Shop cursor at the moment of selection; it indexes `prices` for the reward and
	 * `Options.stageFiles` for the stage to start.
	 */
	public static byte selectedLevel = 0;

	private static Menu scrollMenu = null;
	public static Menu shopMenu = null;

	/**
	 * Index of the shop entry that opens name entry instead of a paid item. It is -1 until
	 * `updateLoading` sets it to 3, the position `texts[209]` takes after the three paid items.
	 */
	public static short noneIndex = -1;

	/**
	 * Drawn centred on screen 118 at row `helpY`; this class only reads the two fields.
	 */
	public static FontText helpText = null;
	public static int helpY = 0;

	/**
	 * Scrollable offer text of the first-run purchase screen 111, laid out once in
	 * `updateLoading`.
	 */
	public static FontText buyText = null;
	/**
	 * Top row of `texts[208]` on screen 113, computed in `updateLoading` so the block sits
	 * vertically centred.
	 */
	public static int buyY = 0;

	/**
	 * Screen and menu to return to when the shop is left with the back key. -1 means nothing is
	 * pending, which `resumePending` checks before replaying input.
	 */
	public static byte savedState = -1;
	public static Menu savedMenu = null;

	/**
	 * Startup logo sequence: images `logo0`, `logo1` and so on are shown in turn, each for 2500 ms
	 * from `logoStart`, until the next one fails to load.
	 */
	public static Image logoImage = null;
	public static int logoIndex = 0;
	public static long logoStart = 0L;

	/**
	 * Battle logic created on screen 3; screens 12 and 114 pass it update calls, and `paint`
	 * passes it draw calls on screen 12.
	 */
	private static GameRules game = null;
	/**
	 * Set whenever a screen changes or input alters it. Static screens in `paint` draw only while
	 * it is true and then clear it; animated screens redraw every frame.
	 */
	public static boolean repaint = true;
	public static Sound sound = null;
	public static String version = "?.?.?";
	private static Menu currentMenu = null;
	public static Menu previousMenu = null;
	/**
	 * Current screen id read by `handleInput` and `paint`. Change it through `setState` so
	 * `previousState` and `previousMenu` follow, except where the code assigns it directly to keep
	 * them.
	 */
	public static byte state = 0;
	public static byte previousState;
	/**
	 * Loading step of the briefing (120) and match (60) screens: 0 loads the scene, 1 loads its
	 * tiles while `loadProgress` rises, 2 means ready.
	 */
	public static byte missionPhase;

	/**
	 * Percentage from `Log.loadProgress`, 0 to 100, used for the width of the bottom loading bar.
	 */
	private static int loadProgress;

	/**
	 * True while the text viewer on screen 15 offers its extra select action; the viewer clears it
	 * when left.
	 */
	public static boolean selecting = false;
	/**
	 * Text for the shared message screens 14, 16, 50, 55, 56, 57 and 99. `paint` lays it out on
	 * first use, while its `maxWidth` is still 0.
	 */
	public static FontText message = null;
	public static String plusSign = "+";
	/**
	 * Name field shared by screen 110 and the purchase thread, which checks its text against
	 * `collectedNames` and resets it to `plusSign` afterwards.
	 */
	public static InputField nameInput = null;
	/**
	 * `textY` is the top of `texts[30]` on screen 110, `textBaseY` the row above the name field
	 * and `textX` the field's left edge; `updateMapLayout` and `updateLoading` set them.
	 */
	private static int textY = 0;
	private static int textBaseY = 0;
	private static int textX = 0;
	/**
	 * Height of the loading-screen bar. Only widths up to 132, exactly 176, or from 240 set it;
	 * other widths keep the value already held.
	 */
	public static short progressBarHeight;

	public static FontText titleLabel = null;
	public static FontText listLabel = null;

	/**
	 * Horizontal inset of text screens: 10 until `updateLoading` replaces it with twice the space
	 * width.
	 */
	public static short margin = 10;
	/**
	 * Vertical middle used to centre message text.
	 */
	public static int centerY;

	public static Menu languageMenu = null;
	public static Menu mainMenu = null;
	private static Menu confirmMenu = null;
	private static Menu settingsMenu = null;
	private static Menu helpListMenu = null;
	public static Menu purchaseMenu = null;
	public static Menu upgradeMenu = null;
	public static Menu bonusMenu = null;
	public static Menu mapMenu = null;
	public static Menu levelListMenu = null;
	public static Menu boxMenu = null;

	/**
	 * Localized text table loaded from `texts_<language>.bin`. Every screen addresses it by fixed
	 * index, so the file must keep its entry order.
	 */
	public static FontText[] texts = null;
	/**
	 * Fields of the current match-setup screen and the index of the one taking input; case 61
	 * rebuilds them for the chosen mode.
	 */
	private static InputField[] inputFields = null;
	private static int fieldIndex = 0;

	/**
	 * Local-match setup values, used as field defaults on screens 63 and 64 and persisted in the
	 * match-settings block.
	 */
	private static short localMinutesValue = 1;
	private static short localKillsValue = 10;
	private static short localBotsValue = 2;
	private static short localTeamBotsValue = 3;

	/**
	 * Online-match setup values for screens 58 and 59. Minutes, kills, players and bots are
	 * persisted in the progress block, the team values in the match-settings block.
	 */
	private static short minutesValue = 1, killsValue = 10, playersValue = 7, botsValue = 0;
	private static short teamPlayersValue = 7, teamBotsValue = 0;
	/**
	 * Match time limit in minutes as last entered; `LevelManager.timeLimit` holds the same limit
	 * in milliseconds.
	 */
	public static short timeLimit = 1;
	private static short lastKills = 10;

	/**
	 * `saveVersion` is written and read back in the statistics block; `lastKills`, `lastBots` and
	 * `lastPlayers` mirror the latest accepted setup entries.
	 */
	private static short saveVersion = 3, lastBots = 0, lastPlayers = 7;
	public static FontText starLabel = null;
	public static FontText hashLabel = null;

	private static Image splashImage = null;
	public static Image logoBitmap = null;

	public static Options levelData = null;

	/**
	 * Handshake for screen 16. `handleInput` sets `loading` on screen 108, `paint` sets
	 * `logoPending` after the wait message is drawn, and the purchase thread starts only when both
	 * hold.
	 */
	public static boolean logoPending = false;
	public static boolean loading = false;

	/**
	 * `localList` holds downloaded maps (store `listRMS`) and `remoteList` the ones still offered
	 * (`listINET`). `localItems` and `remoteItems` are the same lists filtered by game mode, and
	 * they fix the row order of `levelListMenu`.
	 */
	public static Vector localList = new Vector(), remoteList = new Vector();
	private static Vector localItems = new Vector(), remoteItems = new Vector();

	/**
	 * `backBar` and `bottomBar` are separate sprites over the same `gui_menu` image, drawn with
	 * frames 0 and 1 by `drawBackground`.
	 */
	public static Sprite backBar = null;
	public static Sprite bottomBar = null;
	public static Sprite menuFrame = null;
	public static Image menuImage = null;
	public static Menu choiceMenu = null;

	/**
	 * Row picked in `levelListMenu`, kept across screens 51, 53 and 57; `lockedLevel` and
	 * `openLevel` are its flags from `updateLevelFlags`.
	 */
	private static int selectedIndex;
	private static boolean lockedLevel = false, openLevel = false;

	public static Sprite medalsSprite, lightSprite;

	public static boolean resumeFlag = false;

	/**
	 * Top of the logo, an eighth of the screen height; the byte cast holds it only for heights
	 * below 1024.
	 */
	public static final byte logoY = (byte) (GameConfig.screenHeight / 8);
	/**
	 * Progress of `updateLoading`: 0, 40, 60, 70, then 100 when done. The value doubles as the
	 * percentage drawn on the loading bar.
	 */
	public static int loadStage = 0;
	/**
	 * Frame time of the last cursor step from a held up or down key, used for the 300 ms repeat
	 * limit.
	 */
	private static long lastClickTime;
	/**
	 * Gap under the softkey labels and around the frame on the language screen.
	 */
	public static byte bottomPadding = 2;

	/**
	 * Reads application properties into the version, price display and `wapNumber` string, then
	 * creates the sound player and queues state 1. The next `paint` then clears the screen and
	 * starts the logos. An absent or empty property keeps the current value; only the version
	 * falls back to a placeholder.
	 */
	public static void readAppProperties() {
		String version = null;
		if ((version = Midlet.instance.getAppProperty("MIDlet-Version")) != null &&
		!version.equals("")) {
			Game.version = version;
		} else {
			Game.version = "?.?.?";
		}

		String multiply = null;
		if ((multiply = Midlet.instance.getAppProperty("Ingame-Multiplying")) != null &&
		!multiply.equals("")) {
			// A value that does not parse is ignored and the multiplier stays as it was.
			try {
				multiplier = Integer.parseInt(multiply);
			} catch (Exception e) {
			}
		}

		String backstring = null;
		if ((backstring = Midlet.instance.getAppProperty("Ingame-BackCurrency")) != null &&
		!backstring.equals("")) {
			// Only the exact value 1 sets `currencyPrefix`; any other non-empty value clears it.
			currencyPrefix = backstring.equals("1");
		}

		String currency = null;
		if ((currency = Midlet.instance.getAppProperty("Ingame-Currency")) != null &&
		!currency.equals("")) {
			// With a currency value of pts and `currencyPrefix` true this gives " pts", and
			// `formatPrice(3)` with multiplier 100 returns "3.00 pts". With `currencyPrefix` false
			// it gives "pts3.00".
			currencyName = (currencyPrefix ? " " : "") + currency;
		}

		String wapNumber = null;
		if ((wapNumber = ((MIDlet) Midlet.instance).getAppProperty(wapNumberKey)) != null &&
		!wapNumber.equals("")) {
			Strings.wapNumber = wapNumber;
		}

		sound = new Sound();
		setState((byte) 1, null);

		initialized = true;
		firstRun = false;
		freshStart = false;
	}

	/**
	 * Runs one loading step per call and returns the percentage for the loading bar; `paint` calls
	 * it once per frame on screen 7. Stage 40 loads the texts that stage 70 builds menus from, so
	 * the stages must keep their order. 100 is final, and the default branch keeps returning it.
	 */
	private static int updateLoading() {
		switch (loadStage) {

		case 0:
			// The index is reset before every call; the return below reads how far that call got.
			Log.loadIndex = 0;
			if (Log.loadProgress(Strings.loadFiles, false) == 100) {
				loadStage = 40;
				return 40;
			}
			// Ten files with the index at 5 give 5 * 40 / 10 = 20, so this stage fills the first
			// 40 percent of the bar.
			return Log.loadIndex * 40 / Strings.loadFiles.length;

		case 40:

			// Text screens are inset by two space widths once the font metrics are known.
			margin = (short) (FontText.spaceWidth << 1);

			// prices arrive XOR-encoded in the application properties
			String serverClass;
			// Each of the three properties, if present, is parsed as a short and XORed with the
			// same fixed mask. Only a result below 1000 replaces the matching entry of `prices`;
			// otherwise the built-in price stays.
			short serviceId;
			if ((serverClass = ((MIDlet) Midlet.instance).getAppProperty("Provider-Class")) != null
			&& (serviceId = (short) (Short.parseShort(serverClass) ^ 0x5a9f)) < 1000) {
				prices[0] = serviceId;
			}

			String classId;
			short cid;
			if ((classId = ((MIDlet) Midlet.instance).getAppProperty("Provider-Class2")) != null
			&& (cid = (short) (Short.parseShort(classId) ^ 0x5a9f)) < 1000) {
				prices[1] = cid;
			}
			String provClass;
			short pcid;
			if ((provClass = ((MIDlet) Midlet.instance).getAppProperty("Provider-Class3")) != null
			&& (pcid = (short) (Short.parseShort(provClass) ^ 0x5a9f)) < 1000) {
				prices[2] = pcid;
			}

			// If the language file cannot be loaded the language is marked unknown with -1. On
			// success the version number joins `texts[37]` and the language folder joins
			// `levelsUrl`.
			if (!loadTexts("texts_" + GameConfig.getLanguage() + ".bin")) {
				Log.log("No lang: " + GameConfig.getLanguage());
				GameConfig.languageIndex = -1;
			} else {
				texts[37].append(new FontText(version + " ^"));
				texts[37].append(texts[38]);
				levelsUrl += GameConfig.getLanguage() + "/";
			}

			texts[30].append(new FontText(" " + Strings.wapNumber));

			// Without softkeys the left and right labels get `*:` and `#:` prefixes, which
			// `drawSoftkeys` draws before them.
			if (GameConfig.noSoftkeys) {
				starLabel = new FontText("*:");
				hashLabel = new FontText("#:");
			}

			for (int i = 0; i < Strings.shopCosts.length; ++i) {
				texts[GameRules.shopTextBase + i].append(new FontText(" "));
			}

			// Box for level briefings on screen 120: the screen width less four spaces. The height
			// leaves out the title and name lines, 24 pixels for the tank sprite and two more line
			// advances. Each `texts[256 + i]` is laid out once here.
			int mapWidth = GameConfig.screenWidth - (FontText.spaceWidth << 2);
			int mapHeight = GameConfig.screenHeight - FontText.lineHeight - FontText.lineAdvance - 24
					- (FontText.lineAdvance << 1);

			for (int i = 0; i < GameRules.levelFiles.length; ++i) {
				texts[256 + i].layout(mapWidth, mapHeight);
			}

			// `buyText` is `texts[45]` followed by " ^", laid out to the screen width less both
			// margins and to the height less 20 pixels and two lines.
			buyText = new FontText("");
			buyText.append(texts[45]);
			buyText.append(new FontText(" ^"));
			buyText.layout(GameConfig.screenWidth - margin * 2,
			GameConfig.screenHeight - 20 - (FontText.lineAdvance << 1));

			// `layout` returns the row count. For 5 rows of 14 pixels on a 208 pixel screen,
			// `buyY` becomes (208 - 70) >> 1 = 69, which centres the block.
			texts[208].append(new FontText(" ^"));
			buyY = texts[208].layout(GameConfig.screenWidth - (FontText.spaceWidth << 2), 0);
			buyY *= FontText.lineAdvance;
			buyY = GameConfig.screenHeight - buyY >> 1;

			loadStage = 60;
			break;

		case 60:
			// Loads saved series settings and options and clears `GameState` before stage 70
			// builds menus that read them, such as `campaignStarted` and `Options.labels`.
			SeriesSettings.init();
			Options.init();
			levelData = new Options();
			GameState.reset();

			loadStage = 70;
			break;

		case 70:

			centerY = GameConfig.screenHeight >> 1;

			// Item 0 is the continue entry, labelled `texts[207]` instead of `texts[0]` while
			// `firstRun` holds. `handleInput` adds 2 to cursor positions from 2 onward.
			mainMenu = new Menu(new FontText[] {
				firstRun ? texts[207] : texts[0], texts[1],
				texts[3], texts[4], texts[5], texts[6]
			});
			mainMenu.layout(-1, -2);

			// Without a started campaign there is nothing to continue, so item 0 is disabled and
			// the cursor starts on item 1.
			if (!campaignStarted) {
				mainMenu.setEnabled(0, false);
				mainMenu.setCursor(1);
			}

			confirmMenu = new Menu(new FontText[] {texts[9], texts[10]});
			confirmMenu.layout(-1, -2);

			bonusMenu = new Menu(new FontText[] {texts[112], texts[113], texts[116]});
			bonusMenu.setTitle(texts[114]);
			bonusMenu.layout(-1, -2);
			bonusMenu.setCursor(GameRules.defaultChoice);

			mapMenu = new Menu(new FontText[] {texts[165], texts[329]});
			mapMenu.setTitle(texts[164]);
			mapMenu.layout(-1, -2);
			mapMenu.setCursor(0);

			choiceMenu = new Menu(new FontText[] {texts[315], texts[318]});
			choiceMenu.setTitle(texts[321]);
			choiceMenu.layout(-1, -2);
			choiceMenu.setCursor(0);

			boxMenu = new Menu(new FontText[] {texts[121], texts[122]});
			boxMenu.setTitle(texts[164]);
			boxMenu.layout(-1, -2);
			boxMenu.setCursor(0);

			// Settings rows: 0 effects, 1 music, 2 damage numbers, 3 vibration, 4 language, 5
			// player names. On the on/off rows choice 0 is `texts[20]` and means on, which is how
			// case 18 reads them back.
			settingsMenu = new Menu(new FontText[] {
				texts[18], texts[19], texts[23], texts[118], texts[25], texts[320]});
			settingsMenu.layout(-1, -2);

			settingsMenu.setChoices(0, new FontText[] {texts[20], texts[21]});
			settingsMenu.setChoice(0, (GameConfig.effectsEnabled ? 0 : 1));

			settingsMenu.setChoices(1, new FontText[] {texts[20], texts[21]});
			settingsMenu.setChoice(1, (GameConfig.musicEnabled ? 0 : 1));

			settingsMenu.setChoices(2, new FontText[] {texts[20], texts[21]});
			settingsMenu.setChoice(2, (GameConfig.showDamageNumbers ? 0 : 1));

			settingsMenu.setChoices(3, new FontText[] {texts[20], texts[21]});
			settingsMenu.setChoice(3, (GameConfig.vibrateEnabled ? 0 : 1));

			// Language names come straight from `GameConfig.languages`, so the choice index equals
			// the language index.
			FontText[] labels = new FontText[GameConfig.languages.length];
			for (int i = 0; i < GameConfig.languages.length; ++i) {
				labels[i] = new FontText(GameConfig.languages[i]);
			}
			settingsMenu.setChoices(4, labels);
			settingsMenu.setChoice(4, GameConfig.languageIndex);

			settingsMenu.setChoices(5, new FontText[] {texts[20], texts[21]});
			settingsMenu.setChoice(5, (GameConfig.showPlayerNames ? 0 : 1));

			purchaseMenu = new Menu(new FontText[] {texts[14], texts[17]});
			purchaseMenu.layout(-1, -2);

			helpListMenu = new Menu(new FontText[] {texts[299], texts[303], texts[305], texts[307]});
			helpListMenu.layout(-1, -2);

			upgradeMenu = new Menu(new FontText[] {texts[41], texts[42], texts[43]});
			upgradeMenu.setTitle(texts[40]);
			upgradeMenu.layout(-1, -2);
			// On screens 130 pixels high or less, the upgrade menu moves up to half a line from
			// the top.
			if (GameConfig.screenHeight <= 130) {
				upgradeMenu.posY = (short) (FontText.lineHeight >> 1);
			}

			// While fewer than three names are collected, the shop gets a fourth entry,
			// `texts[209]`, at index 3, which `noneIndex` points to. Items whose label is exactly
			// "0" are disabled.
			if (collectedCount < collectedNames.length) {
				shopMenu = new Menu(new FontText[] {
					new FontText(Options.labels[0]),
					new FontText(Options.labels[1]),
					new FontText(Options.labels[2]),
					texts[209]
				});
			} else {
				shopMenu = new Menu(new FontText[] {
					new FontText(Options.labels[0]),
					new FontText(Options.labels[1]),
					new FontText(Options.labels[2])
				});
			}
			shopMenu.setTitle(texts[203]);
			shopMenu.layout(-1, -2);
			shopMenu.posY += FontText.lineHeight;
			noneIndex = 3;
			for (int i = 0; i < Options.labels.length; ++i) {
				if (Options.labels[i].length() == 1 && Options.labels[i].charAt(0) == '0') {
					shopMenu.setEnabled(i, false);
				}
			}

			// `gui_menu` supplies several sprites that differ only in frame. Entries 2 and 3 of
			// frame 2's rectangle give `arrowMargin` and `barHeight`.
			menuImage = Log.loadImage("gui_menu", false);
			menuFrame = new Sprite(menuImage, SpriteTable.iconRects, SpriteTable.animTable);

			Image medalsImage = Log.loadImage("medals", false);
			// The medals sheet is cut into six equal frames across its width, so a 120 pixel sheet
			// gives 20 pixel frames. Help page 5 later draws it inline.
			medalsSprite = new Sprite(medalsImage, (short) (medalsImage.getWidth() / 6), (short) medalsImage.getHeight());

			if (GameCanvas.ready) {
				Image lightImage = Log.loadImage("light", false);
				lightSprite = new Sprite(lightImage, (short) lightImage.getWidth(), (short) lightImage.getHeight());
			}

			backBar = new Sprite(menuImage, SpriteTable.iconRects, SpriteTable.animTable);
			backBar.setFrame(0);

			bottomBar = new Sprite(menuImage, SpriteTable.iconRects, SpriteTable.animTable);
			bottomBar.setFrame(1);

			GameRules.arrowSprite = new Sprite(menuImage, SpriteTable.iconRects, SpriteTable.animTable);
			GameRules.arrowSprite.setFrame(2);
			GameRules.arrowMargin = GameRules.arrowSprite.regionRects[2][2];
			GameRules.barHeight = GameRules.arrowSprite.regionRects[2][3];

			Image stars = Log.loadImage(Strings.imageNames[3], false);
			GameRules.spareArrowSprite = new Sprite(stars, (short) stars.getWidth(), (short) stars.getHeight());
			Menu.setMarker(GameRules.spareArrowSprite);
			// Screens under 128 pixels high shift the bars by 3 pixels, and screens 132 pixels
			// wide or less use compact mode.
			if (GameConfig.screenHeight < 128) {
				GameRules.iconOffset = 3;
			}
			if (GameConfig.screenWidth <= 132) {
				GameRules.compactMode = 1;
			}

			// Example bar geometry: screen 208 high, `barHeight` 8, `lineHeight` 12, `lineAdvance`
			// 14 and no offset. `upperBarY` is (208 - 18 + 16 - 12) >> 1 = 97 and `lowerBarY` is
			// 97 + 8 + 14 = 119.
			GameRules.barX = GameRules.arrowMargin + FontText.lineAdvance + FontText.lineHeight;
			GameRules.upperBarY = (GameConfig.screenHeight - 18 + (GameRules.barHeight << 1) - FontText.lineHeight >> 1) - GameRules.iconOffset;
			GameRules.barWidth = GameConfig.screenWidth - (FontText.lineAdvance + GameRules.arrowMargin + FontText.lineHeight << 1);
			GameRules.lowerBarY = GameRules.upperBarY + GameRules.barHeight + FontText.lineAdvance - GameRules.iconOffset;

			int inputWidth;
			// The name field is eleven line advances wide unless that reaches the screen width.
			// With `lineAdvance` 14 on a 128 pixel screen, 154 is too wide, so it becomes 128 - 28
			// = 100 and `textX` centres it at 14.
			if ((inputWidth = FontText.lineAdvance * 11) >= GameConfig.screenWidth) {
				inputWidth = GameConfig.screenWidth - (FontText.lineAdvance << 1);
			}
			nameInput = new InputField(plusSign, inputWidth, -1, true);
			textX = GameConfig.screenWidth - inputWidth >> 1;

			// After the level setup, stage 100 marks loading complete and screens 6 and 7 wait for
			// a key.
			GameRules.initLevel();

			loadStage = 100;
			break;

		default:
			break;
		}
		return loadStage;
	}

	/**
	 * Wipes campaign progress: level, score, statistics, item, bonus and effect slots and player
	 * stats, and disables continue. Only memory changes here.
	 */
	public static void resetMission() {
		campaignStarted = false;
		mainMenu.setEnabled(0, false);
		mainMenu.setCursor(1);
		GameRules.state = 4;

		GameRules.levelIndex = 0;
		GameRules.totalScore = 0;
		GameRules.shotsFired = 0;
		GameRules.shotsMissed = 0;
		GameRules.lossCount = 0;
		GameRules.minesTriggered = 0;
		GameRules.enemiesDestroyed = 0;
		GameRules.pickupCount = 0;

		for (byte i = 0; i < GameRules.items.length; ++i) {
			GameRules.items[i] = null;
		}
		GameRules.itemCount = 0;
		for (byte i = 0; i < GameRules.bonuses.length; ++i) {
			GameRules.bonuses[i] = null;
		}
		for (byte i = 0; i < GameRules.effects.length; ++i) {
			GameRules.effects[i] = null;
		}

		GameRules.resetPlayerStats();
	}

	/**
	 * Resets first so `startMission` sees `GameRules` state 4 instead of a paused game, then
	 * re-enables continue and sets `combo` back to 1.
	 */
	private static void startGame() {
		resetMission();
		startMission();
		campaignStarted = true;
		mainMenu.setEnabled(0, true);
		mainMenu.setCursor(0);
		GameRules.combo = 1;
	}

	/**
	 * Picks how single play is entered. A game paused in `GameRules` state 3, 8 or 9 resumes on
	 * screen 12. Otherwise, if multiplayer was set or `lastLevelId` is 0 or more, it resets to one
	 * player with no bots and opens the briefing for `levelFiles[levelIndex]` on screen 120.
	 * Otherwise it shows screen 113, whose confirm raises `lastLevelId` from -1 to 0 and calls
	 * back here, this time taking the briefing path.
	 */
	public static void startMission() {
		if (GameRules.state == 3 || GameRules.state == 8 || GameRules.state == 9) {
			if (GameConfig.musicEnabled) {
				sound.stopAll();
			}
			setState((byte) 12, null);
			GameRules.resume();
		} else if (GameRules.multiplayer || GameRules.lastLevelId >= 0) {
			GameRules.multiplayer = false;
			GameRules.localMode = false;
			GameRules.maxPlayers = 1;
			GameRules.botCount = 0;
			GameState.playerTeam = 0;
			GameState.playerSlot = 0;
			LevelManager.resetLevelState();
			GameRules.mapFile = GameRules.levelFiles[GameRules.levelIndex];
			loadProgress = 0;
			missionPhase = 0;
			setState((byte) 120, null);
		} else {
			setState((byte) 113, null);
		}
	}

	/**
	 * Records the old state and menu so a screen can return with `setState(previousState,
	 * previousMenu)`. State 13, the error screen, is final: once set, later calls return without
	 * changes.
	 */
	public static void setState(byte newState, Menu newMenu) {
		if (state == 13) {
			return;
		}
		previousState = state;
		state = newState;
		previousMenu = currentMenu;
		currentMenu = newMenu;
		repaint = true;
	}

	/**
	 * Called once per frame to act on the `InputManager` flags for the current state. States 17,
	 * 114 and 12 pass input to their own handlers. All other states go through the shared menu
	 * handling below and then the per-state switch, which sees a consumed select as `selected`.
	 */
	public static void handleInput() {

		if (state == 17) {
			SeriesSettings.handleInput();
			return;
		}

		if (state == 114) {
			GameState.update();
			// `resumeFlag` hands control from the online screen back to the battle in the same
			// call.
			if (resumeFlag) {
				GameRules.setState((byte) 0);
				game.update();
			}
			return;
		}

		if (state == 12) {
			game.update();
			return;
		}

		boolean selected = false;
		if (currentMenu != null) {
			if (currentMenu.stepChoice()) {
				repaint = true;
			}
			// Select is consumed here once and passed on as `selected`, so menu states test that
			// instead of the raw flag.
			if ((selected = InputManager.selectPressed)) {
				repaint = true;
				InputManager.selectPressed = false;
			} else {
				if (InputManager.downPressed) {
					// Held up or down keys move the cursor at most once per 300 ms. A press at
					// 1000 ms moves, one at 1200 ms is ignored and one at 1350 ms moves. The key
					// flag is not cleared, and the return skips the state switch.
					if (Midlet.lastFrameTime - lastClickTime > 300L) {
						lastClickTime = Midlet.lastFrameTime;
						currentMenu.moveDown();
						repaint = true;
					}
					return;
				} else if (InputManager.upPressed) {
					if (Midlet.lastFrameTime - lastClickTime > 300L) {
						lastClickTime = Midlet.lastFrameTime;
						currentMenu.moveUp();
						repaint = true;
					}
					return;
				} else if (InputManager.rightPressed) {
					InputManager.rightPressed = false;
					currentMenu.getChoice(currentMenu.cursor);
					repaint = true;
					return;
				} else if (InputManager.leftPressed) {
					InputManager.leftPressed = false;
					currentMenu.getChoice(currentMenu.cursor);
					repaint = true;
					return;
				}
			}
			// No direction is held, so the next press moves at once.
			lastClickTime = 0L;
		}

		switch (state) {

			// Logo screen: left soft quits, and select skips the remaining logos.
			case 2:
				if (InputManager.leftSoftPressed) {
					InputManager.leftSoftPressed = false;
					Midlet.stopRunning();
					return;
				} else if (InputManager.selectPressed) {
					InputManager.selectPressed = false;
					setState((byte) 3, null);
					return;
				}
				break;

			case 3:
				// Settings are loaded and then saved straight back. If the language is still
				// unknown and there is a choice, a picker is shown that uses only the built-in
				// `en` and `num` fonts.
				game = new GameRules();
				SeriesSettings.load();
				SeriesSettings.save(false);
				if (GameConfig.languageIndex == -1 && GameConfig.languages.length > 1) {
					FontText.loadFonts(new String[] {"en.fnt", "num.fnt"}, 3);

					FontText[] labels = new FontText[GameConfig.languages.length];
					for (int i = 0; i < labels.length; ++i) {
						labels[i] = new FontText(GameConfig.languages[i]);
					}
					languageMenu = new Menu(labels);
					languageMenu.layout(-1, -2);
					setState((byte) 4, languageMenu);

				} else {
					// With a single language it is chosen without asking.
					if (GameConfig.languages.length == 1) {
						GameConfig.languageIndex = 0;
					}

					FontText.loadFonts(new String[] {"en.fnt", "num.fnt", GameConfig.getLanguage() + ".fnt"},
					3);
					setState((byte) 6, null);
				}
				InputManager.selectPressed = false;
				return;

			// A font that fails to load marks the language unknown again, but the flow still moves
			// on to the splash screen.
			case 4:
				if (selected) {
					GameConfig.languageIndex = (byte) languageMenu.cursor;
					SeriesSettings.save(false);
					if (!FontText.loadFont(GameConfig.getLanguage() + ".fnt")) {
						Log.log("Font " + GameConfig.getLanguage() + ".fnt not inited!");
						GameConfig.languageIndex = -1;
					}
					setState((byte) 6, null);
				}
				return;

			// Sound prompt: left soft turns effects and music off, while select turns both on,
			// starts the sound player and plays entry 0. Either way the logo is loaded for the
			// main menu.
			case 5:
				if (InputManager.leftSoftPressed) {
					InputManager.leftSoftPressed = false;

					GameConfig.effectsEnabled = false;
					GameConfig.musicEnabled = false;
					settingsMenu.setChoice(0, (GameConfig.effectsEnabled ? 0 : 1));
					settingsMenu.setChoice(1, (GameConfig.musicEnabled ? 0 : 1));
					if (logoBitmap == null) {
						logoBitmap = Log.loadImage("logo", false);
					}

					setState((byte) 8, mainMenu);
					return;
				} else if (InputManager.selectPressed) {
					InputManager.selectPressed = false;

					GameConfig.effectsEnabled = true;
					GameConfig.musicEnabled = true;
					settingsMenu.setChoice(0, (GameConfig.effectsEnabled ? 0 : 1));
					settingsMenu.setChoice(1, (GameConfig.musicEnabled ? 0 : 1));
					sound.init(Strings.resourceFolder, GameConfig.useManyPlayers, GameConfig.threadCount,
								GameConfig.useResetPos, GameConfig.enableStop);
					sound.play(0, -1);
					if (logoBitmap == null) {
						logoBitmap = Log.loadImage("logo", false);
					}

					setState((byte) 8, mainMenu);
					return;
				}
				break;

			// Splash and loading: once `loadStage` reaches 100, any key opens the sound prompt;
			// before that only left soft acts, and it exits.
			case 6:
			case 7:
				if (loadStage == 100) {
					if (InputManager.anyPressed) {
						InputManager.clearKeys();
						setState((byte) 5, null);
						return;
					}
				} else {
					if (InputManager.leftSoftPressed) {
						InputManager.leftSoftPressed = false;
						Midlet.stopRunning();
						return;
					}
				}
				break;

			case 8:
				if (selected) {
					InputManager.clearKeys();

					// Cursor to action: 0 continue, 1 map menu, and from 2 on the cursor is raised
					// by 2. Cursor 2 becomes 4 (settings), 3 becomes 5 (help), 4 becomes 6
					// (purchase), and 5 becomes 7, which falls into the exit confirmation.
					int selection = mainMenu.cursor;
					if (selection >= 2) {
						selection += 2;
					}

					switch (selection) {

					case 0: {
						// On the first run continue opens the purchase screen; otherwise the logo
						// is released to free memory before the mission loads.
						if (firstRun) {
							setState((byte) 111, null);
						} else {
							if (logoBitmap != null) {
								Log.releaseImage(logoBitmap);
								logoBitmap = null;
								System.gc();
							}
							startMission();
						}
						break;
					}

					case 1:
						setState((byte) 117, mapMenu);
						break;

					case 2:
						// `savedState` and `savedMenu` let the shop's back key return here.
						savedState = state;
						savedMenu = currentMenu;
						setState((byte) 127, shopMenu);
						break;

					case 3:
						setState((byte) 17, null);
						break;

					case 4:
						setState((byte) 18, settingsMenu);
						break;

					case 5:
						setState((byte) 10, helpListMenu);
						break;

					case 6:
						setState((byte) 109, purchaseMenu);
						break;

					default:
						setState((byte) 9, confirmMenu);
						confirmMenu.setTitle(texts[11]);
						confirmMenu.layout(-1, -2);
						return;
					}
					break;
				} else if (InputManager.leftSoftPressed) {
					InputManager.leftSoftPressed = false;
					setState((byte) 9, confirmMenu);
					confirmMenu.setTitle(texts[11]);
					confirmMenu.layout(-1, -2);
					return;
				}
				break;

			// Exit confirmation: item 0 quits, while item 1 or left soft goes back to the main
			// menu.
			case 9:
				if (selected) {
					if (confirmMenu.cursor == 0) {
						Midlet.stopRunning();
						return;
					}
					setState((byte) 8, mainMenu);
					return;

				} else if (InputManager.leftSoftPressed) {
					InputManager.leftSoftPressed = false;
					setState((byte) 8, mainMenu);
					return;
				}
				break;

			case 10:
				if (selected) {
					InputManager.clearKeys();

					// The help list has four entries. Cursor 0 opens page 0, and cursors 1 to 3
					// are raised by one to open pages 2 to 4. Page 3 clears
					// `FontText.inlineSprite` so no sprite from another page is drawn in its text.
					int selection = helpListMenu.cursor;
					if (selection > 0) {
						selection++;
					}
					switch (selection) {
						case 0:
							setState(texts[299], texts[300]);
							break;
						case 1:
							setState(texts[301], texts[302]);
							break;
						case 2:
							setState(texts[303], texts[304]);
							break;
						case 3:
							FontText.inlineSprite = null;
							setState(texts[305], texts[306]);
							break;
						case 4:
							setState(texts[307], texts[308]);
							break;
						case 5:
							FontText.inlineSprite = medalsSprite;
							setState(texts[309], texts[310]);
							break;
						default:
							Log.log("Unknown subhelp");
							return;
					}
					break;
				} else if (InputManager.leftSoftPressed) {
					InputManager.leftSoftPressed = false;
					setState((byte) 8, mainMenu);
					helpListMenu.setCursor(0);
					return;
				}
				break;

			// The error screen ignores every key except 0, which quits.
			case 13:
				if (InputManager.lastKeyCode == Canvas.KEY_NUM0) {
					Midlet.stopRunning();
					return;
				}
				break;

			// Message screen: any key returns. The checks run in order. A finished shop purchase
			// replays the pending screen, a battle in `GameRules` state 8 resumes, and the name
			// bonus goes back to the shop; otherwise the previous screen returns.
			case 14:
				if (InputManager.anyPressed) {
					InputManager.clearKeys();

					if (firstLevel) {
						firstLevel = false;
						resumePending();
						return;
					}

					if (GameRules.state == 8) {
						// Assigned directly, leaving `previousState` and `previousMenu` unchanged.
						state = 12;
						return;
					}

					if (bonusMode) {
						setState((byte) 127, shopMenu);
						return;
					}

					setState(previousState, previousMenu);
					return;
				}
				break;

			// Text viewer: up and down scroll `listLabel`, and left soft returns to the previous
			// screen.
			case 15:
				if (InputManager.upPressed) {
					repaint = true;
					listLabel.moveCursor(false);
					return;
				} else if (InputManager.downPressed) {
					repaint = true;
					listLabel.moveCursor(true);
					return;
				} else if (InputManager.leftSoftPressed) {
					selecting = false;
					InputManager.leftSoftPressed = false;
					setState(previousState, previousMenu);
					return;
				} else if (selecting && (InputManager.selectPressed || InputManager.altSelectPressed)) {
					selecting = false;
					InputManager.altSelectPressed = false;
					InputManager.selectPressed = false;
					setState(previousState, previousMenu);
					if (Midlet.openUrl("http://wap.publisher.example/bonuses/")) {
						Midlet.stopRunning();
						return;
					}
					repaint = true;
					return;
				}
				break;

			case 16:
				// Starts only after the wait message has been drawn once (`logoPending`).
				// `loading` is cleared first, so one thread per purchase starts. The thread runs
				// `Options.canStart` outside the frame loop.
				if (loading && logoPending) {
					loading = false;
					new Thread(new Runnable() {
						public final void run() {
							// A paid shop item keeps `previousState`, because screen 14 returns
							// through `resumePending` instead.
							if (!firstLevel) {
								previousState = (byte) 109;
							}
							previousMenu = purchaseMenu;
							if (Options.canStart()) {
								if (firstLevel) {
									// Paid shop item: the price of the chosen item is added to
									// coins, and the series count is raised and saved.
									coins += prices[selectedLevel];
									SeriesSettings.seriesCount++;
									SeriesSettings.save(false);
									message = texts[204];
								} else {
									// Name bonus: a name not yet collected is stored and earns 10
									// coins, the same 10 the shop shows for this entry. A repeated
									// name or a full list gets `texts[29]` instead.
									if (collectedCount < collectedNames.length && !purchaseMode) {
										boolean nameFound = false;
										for (int i = 0; i < collectedCount; ++i) {
											if (nameFound = collectedNames[i].equals(nameInput.text)) {
												break;
											}
										}
										if (!nameFound) {
											collectedNames[collectedCount] = nameInput.text;
											collectedCount++;
											coins += 10;
											SeriesSettings.save(false);
											message = texts[204];
										} else {
											message = texts[29];
										}
									} else {
										message = texts[29];
									}
									if (purchaseMode) {
										previousState = (byte) 17;
										previousMenu = null;
										purchaseMode = false;
										bonusMode = false;
									}
									// The field is cleared for the next entry.
									nameInput.setText(plusSign);
								}
							} else {
								message = texts[28];
							}
							// The state is set directly so the `previousState` chosen above
							// survives; `setState` would overwrite it with 16.
							InputManager.clearKeys();
							state = 14;
						}
					}).start();
					return;
				}
				break;

			// Settings: select on a row stores the toggled choice. Turning effects on starts the
			// sound player if needed and plays entry 5 when no music runs. Toggling music restarts
			// or stops it.
			case 18:
				if (selected) {
					switch (settingsMenu.cursor) {
						case 0:
							GameConfig.effectsEnabled = (settingsMenu.getChoice(0) == 0);
							if (GameConfig.effectsEnabled) {
								if (!Sound.loaded) {
									sound.init(Strings.resourceFolder, GameConfig.useManyPlayers, GameConfig.threadCount,
													GameConfig.useResetPos, GameConfig.enableStop);
								}
								if (!Sound.isMusicPlaying()) {
									sound.play(5, 1);
									return;
								}
							}
							break;

						case 1:
							GameConfig.musicEnabled = (settingsMenu.getChoice(1) == 0);
							if (GameConfig.musicEnabled) {
								if (!Sound.loaded) {
									sound.init(Strings.resourceFolder, GameConfig.useManyPlayers, GameConfig.threadCount,
													GameConfig.useResetPos, GameConfig.enableStop);
								}
								if (GameConfig.effectsEnabled) {
									sound.stopAll();
								}
								sound.play(0, -1);
								return;
							} else {
								if (sound != null) {
									sound.stopAll();
									return;
								}
							}
							break;

						case 2:
							GameConfig.showDamageNumbers = (settingsMenu.getChoice(2) == 0);
							if (GameConfig.showDamageNumbers) {
								// Turning row 2 on vibrates for 500 ms.
								Midlet.vibrate(500);
								return;
							}
							break;

						case 3:
							GameConfig.vibrateEnabled = (settingsMenu.getChoice(3) == 0);
							return;

						case 4:
							// Only the index changes here; texts and fonts are not reloaded.
							GameConfig.languageIndex = (byte) settingsMenu.getChoice(4);
							return;

						case 5:
							GameConfig.showPlayerNames = (settingsMenu.getChoice(5) == 0);
							return;

						default:
							setState((byte) 8, mainMenu);
							return;
					}
					break;

				} else if (InputManager.leftSoftPressed) {
					// Leaving settings saves them and puts the cursor back at the top.
					InputManager.leftSoftPressed = false;
					setState((byte) 8, mainMenu);
					settingsMenu.setCursor(0);
					SeriesSettings.save(false);
					return;
				}
				break;

			// New-campaign confirmation: yes starts over. No goes to the purchase screen on the
			// first run, or to the main menu otherwise.
			case 19:
				if (selected) {
					if (confirmMenu.cursor == 0) {
						startGame();
						return;
					}
					if (firstRun) {
						setState((byte) 111, null);
						return;
					}
					setState((byte) 8, mainMenu);
					return;

				} else if (InputManager.leftSoftPressed) {
					InputManager.leftSoftPressed = false;
					setState((byte) 8, mainMenu);
					return;
				}
				break;

			// 56 sets the wait text and falls into 50, which downloads the list. On success 50
			// stores both lists, rebuilds the menu and falls into 51, so input is handled in the
			// same call. On failure `downloadLevelList` has already switched to screen 55.
			case 56:
				message = texts[107];

			case 50:
				if (downloadLevelList() != 0) {
					break;
				}

				// The local list is written back as read, duplicates are dropped from the remote
				// list, and the remote list is stored in entry format under `listINET`.
				saveList("listRMS", localList);
				removeDuplicates();
				saveList("listINET", remoteList);

				refreshLists();
				setState((byte) 51, levelListMenu);

			case 51:
				if (selected) {
					InputManager.clearKeys();
					InputManager.selectPressed = false;

					// Rows run built-in maps, local items, remote items, then the update entry.
					// With 3 built-in, 2 local and 4 remote maps, row 4 is local item 1, row 6 is
					// remote item 1 (6 - 2 - 3) and row 9 is the update entry.
					selectedIndex = levelListMenu.cursor;
					if (selectedIndex < levelListMenu.size() - 1) {
						int localLevels = GameRules.getMapFiles(GameState.gameMode).length;
						if (selectedIndex >= localItems.size() + localLevels) {
							listLabel = new FontText(((MapEntry) remoteItems.elementAt(
								selectedIndex - localItems.size() - localLevels)).description);
							listLabel.append(new FontText(" ^"));
						} else if (selectedIndex >= localLevels) {
							listLabel = new FontText(((MapEntry) localItems.elementAt(
								selectedIndex - localLevels)).description);
						} else if (GameState.gameMode == 0) {
							// Built-in descriptions are `texts[179 + row]` in mode 0 and
							// `texts[182 + row]` in mode 1.
							listLabel = texts[179 + selectedIndex];
						} else {
							listLabel = texts[182 + selectedIndex];
						}
						listLabel.layout(GameConfig.screenWidth - margin * 2, GameConfig.screenHeight - 20);
						updateLevelFlags();
						setState((byte) 53, null);
						repaint = true;
						return;
					}
					// The last row fetches the list again through screen 56.
					message = texts[107];
					setState((byte) 56, null);
					return;
				} else if (InputManager.leftSoftPressed) {
					InputManager.leftSoftPressed = false;
					setState((byte) 61, null);
					return;
				}
				break;

			// Map details: select downloads a locked remote map (57) and plays an open local or
			// built-in map. For any other row it asks the platform to open `updateUrl`.
			case 53:
				if (InputManager.upPressed) {
					repaint = true;
					listLabel.moveCursor(false);
					return;
				} else if (InputManager.downPressed) {
					repaint = true;
					listLabel.moveCursor(true);
					return;
				} else if (InputManager.leftSoftPressed) {
					InputManager.clearKeys();
					InputManager.leftSoftPressed = false;
					selecting = false;

					setState((byte) 51, levelListMenu);
					return;
				} else if (InputManager.selectPressed) {
					InputManager.clearKeys();
					InputManager.selectPressed = false;

					if (lockedLevel) {
						message = texts[107];
						setState((byte) 57, null);
						return;
					}

					// The chosen file goes to `GameRules.mapFile`, `GameRules` is set to state 14
					// and the screen to 12, handing control to the battle loop.
					if (openLevel && selectedIndex >= GameRules.getMapFiles(GameState.gameMode).length) {
						GameRules.mapFile = ((MapEntry) localItems.elementAt(
							selectedIndex - GameRules.getMapFiles(GameState.gameMode).length)).mapFile;
						GameRules.setState((byte) 14);
						setState((byte) 12, null);
						return;
					}

					if (selectedIndex != levelListMenu.size() - 1 && openLevel) {
						GameRules.mapFile = GameRules.getMapFiles(GameState.gameMode)[selectedIndex];
						GameRules.setState((byte) 14);
						setState((byte) 12, null);
						return;
					}

					if (Midlet.openUrl(updateUrl)) {
						Midlet.stopRunning();
						return;
					}
					repaint = true;
					return;
				}
				break;

			// Box menu: item 0 plays the first built-in map, and item 1 rebuilds the level list
			// from the stores.
			case 54:
				if (selected) {
					InputManager.clearKeys();
					switch (boxMenu.cursor) {
						case 0:
							setState((byte) 12, null);
							GameRules.mapFile = GameRules.getMapFiles(GameState.gameMode)[0];
							break;

						case 1:
							remoteList = new Vector();
							refreshLists();
							setState((byte) 51, levelListMenu);
							break;

						default:
							break;
					}
					return;
				} else if (InputManager.leftSoftPressed) {
					InputManager.leftSoftPressed = false;
					return;
				}
				break;

			// Download error screen: select retries only when `menuIndex` is 1, and left soft
			// returns to the main menu.
			case 55:
				if (InputManager.selectPressed && GameState.menuIndex == 1) {
					InputManager.selectPressed = false;
					message = texts[107];
					setState((byte) 56, null);
					return;
				} else if (InputManager.leftSoftPressed) {
					InputManager.leftSoftPressed = false;
					setState((byte) 8, mainMenu);
					return;
				}
				break;

			// Downloads a locked remote map as up to three files: the map, the file named by its
			// `mapName` value, and its tileset unless that already exists as a record store or a
			// `/res` png. Each file lands in a record store named after it. On success the entry
			// moves from the remote to the local list, `listRMS` is saved, 20 coins are taken and
			// the list reopens. A failed download leaves the screen on 55.
			case 57: {
				String levelFile;
				int localLevels = GameRules.getMapFiles(GameState.gameMode).length;
				if (downloadFile(levelFile = ((MapEntry)
				remoteItems.elementAt(selectedIndex - localItems.size() - localLevels)).mapFile) != 0) {
					break;
				}
				if (downloadFile(recordValue(levelFile, "mapName")) != 0) {
					return;
				}
				String tilesetName;
				if (recordExists(tilesetName = recordValue(levelFile, "tileset"))
				|| resourceExists(tilesetName)) {
					localList.addElement(remoteItems.elementAt(
					selectedIndex - localItems.size() - localLevels));
					// The same entry object is removed from the remote list.
					remoteList.removeElement(localList.lastElement());
					saveList("listRMS", localList);

					coins -= 20;
					refreshLists();
					setState((byte) 51, levelListMenu);
					break;
				}
				if (downloadFile(tilesetName) != 0) {
					return;
				}
				localList.addElement(remoteItems.elementAt(selectedIndex - localItems.size() - localLevels));
				remoteList.removeElement(localList.lastElement());
				saveList("listRMS", localList);

				coins -= 20;
				refreshLists();
				setState((byte) 51, levelListMenu);
				return;
			}

			// Online deathmatch setup with four fields: minutes, kills, players, bots. While
			// `freshStart` is set, navigation skips the minutes field, so up from field 1 jumps to
			// the last and down from the last jumps to field 1.
			case 58:
				for (int i = inputFields.length; --i >= 0;) {
					if (fieldIndex == i) {
						inputFields[i].update();
					}
				}
				if (InputManager.upPressed) {
					InputManager.upPressed = false;
					if (--fieldIndex < 0) {
						fieldIndex = inputFields.length - 1;
					}
					if (fieldIndex == 0 && freshStart) {
						fieldIndex = inputFields.length - 1;
					}
				} else if (InputManager.downPressed) {
					InputManager.downPressed = false;
					if (++fieldIndex >= inputFields.length) {
						fieldIndex = 0;
					}
					if (fieldIndex == 0 && freshStart) {
						fieldIndex = 1;
					}
				} else if (InputManager.selectPressed) {
					InputManager.clearKeys();
					InputManager.selectPressed = false;

					// Accepted only when minutes has at most 2 characters, kills 3, players 1 and
					// bots 1; longer input leaves the screen as it is. Empty or non-numeric fields
					// fail to parse and become 0 (players become 6), and the field is rewritten.
					if (inputFields[0].text.length() >= 0 && inputFields[0].text.length() <= 2
							&& inputFields[1].text.length() >= 0 && inputFields[1].text.length() <= 3
							&& inputFields[2].text.length() >= 0 && inputFields[2].text.length() <= 1
							&& inputFields[3].text.length() >= 0 && inputFields[3].text.length() <= 1) {
						try {
							// Minutes become milliseconds: 5 gives `LevelManager.timeLimit`
							// 300000.
							minutesValue = Short.parseShort(inputFields[0].text);
							LevelManager.timeLimit = minutesValue;
							timeLimit = minutesValue;
							LevelManager.timeLimit *= 60000L;
						} catch (Exception exception) {
							minutesValue = 0;
							LevelManager.timeLimit = 0L;
							timeLimit = 0;
							inputFields[0].setText("" + timeLimit);
						}
						try {
							short kills = Short.parseShort(inputFields[1].text);
							killsValue = kills;
							LevelManager.killThreshold = kills;
							lastKills = kills;
						} catch (Exception exception) {
							killsValue = 0;
							LevelManager.killThreshold = 0;
							lastKills = 0;
							inputFields[1].setText("" + lastKills);
						}
						try {
							// Players above 7 are capped. The stored value is the entered count
							// and `maxPlayers` gets one more, so entering 9 stores 7 and sets
							// `maxPlayers` to 8.
							GameRules.maxPlayers = Byte.parseByte(inputFields[2].text);
							if (GameRules.maxPlayers > 7) {
								GameRules.maxPlayers = 7;
							}
							lastPlayers = playersValue = GameRules.maxPlayers;
							GameRules.maxPlayers++;
						} catch (Exception exception) {
							GameRules.maxPlayers = 7;
							lastPlayers = playersValue = (short) (GameRules.maxPlayers - 1);
							inputFields[2].setText("" + lastPlayers);
						}
						try {
							GameRules.botCount = Byte.parseByte(inputFields[3].text);
							// The stored bots value is capped at 7, and screen 60 limits
							// `botCount` to 8 minus `maxPlayers`.
							lastBots = botsValue = (GameRules.botCount > 7) ? 7 : GameRules.botCount;
						} catch (Exception exception) {
							botsValue = 0;
							GameRules.botCount = 0;
							lastBots = 0;
							inputFields[3].setText("" + lastBots);
						}
						GameRules.menuNames = new FontText[10];
						GameRules.menuSlots = new byte[10];

						refreshLists();
						setState((byte) 51, levelListMenu);
					}
				} else if (InputManager.leftSoftPressed) {
					InputManager.clearKeys();
					InputManager.leftSoftPressed = false;
					setState((byte) 62, choiceMenu);
				}
				repaint = true;
				return;

			// Online team setup with players and bots only. With `freshStart` the time limit
			// becomes one minute (60000 ms); otherwise it is 0.
			case 59:
				for (int i = inputFields.length; --i >= 0;) {
					if (fieldIndex == i) {
						inputFields[i].update();
					}
				}
				if (InputManager.upPressed) {
					InputManager.upPressed = false;
					if (--fieldIndex < 0) {
						fieldIndex = inputFields.length - 1;
					}
				} else if (InputManager.downPressed) {
					InputManager.downPressed = false;
					if (++fieldIndex >= inputFields.length) {
						fieldIndex = 0;
					}
				} else if (InputManager.selectPressed) {
					InputManager.clearKeys();
					InputManager.selectPressed = false;

					if (inputFields[0].text.length() >= 0 && inputFields[0].text.length() <= 1
							&& inputFields[1].text.length() >= 0 && inputFields[1].text.length() <= 1) {
						try {
							GameRules.maxPlayers = Byte.parseByte(inputFields[0].text);
							if (GameRules.maxPlayers > 7) {
								GameRules.maxPlayers = 7;
							}
							lastPlayers = teamPlayersValue = GameRules.maxPlayers;
							GameRules.maxPlayers++;
						} catch (Exception exception) {
							GameRules.maxPlayers = 7;
							lastPlayers = teamPlayersValue = (short) (GameRules.maxPlayers - 1);
							inputFields[0].setText("" + lastPlayers);
						}
						try {
							GameRules.botCount = Byte.parseByte(inputFields[1].text);
							lastBots = teamBotsValue = (GameRules.botCount > 7) ? 7 : GameRules.botCount;
						} catch (Exception exception) {
							teamBotsValue = 0;
							GameRules.botCount = 0;
							lastBots = 0;
							inputFields[1].setText("" + lastBots);
						}

						if (freshStart) {
							LevelManager.timeLimit = 1L;
							timeLimit = (short) LevelManager.timeLimit;
							LevelManager.timeLimit *= 60000L;
						} else {
							LevelManager.timeLimit = 0L;
						}

						GameRules.menuNames = new FontText[10];
						GameRules.menuSlots = new byte[10];

						refreshLists();
						setState((byte) 51, levelListMenu);
					}
				} else if (InputManager.leftSoftPressed) {
					InputManager.clearKeys();
					InputManager.leftSoftPressed = false;
					setState((byte) 62, choiceMenu);
				}
				repaint = true;
				return;

			// Match loading: phase 0 loads the scene and queues its tile names, and phase 1 loads
			// them one step per call. When done, bots are capped to the free seats, the level
			// restarts, and the player's tank gets the chosen skin and bar values before screen 12
			// starts.
			case 60:
				if (logoBitmap != null) {
					Log.releaseImage(logoBitmap);
					logoBitmap = null;
					System.gc();
				}
				switch (missionPhase) {
					case 0:
						LevelManager.loadScene(GameRules.mapFile);
						Log.loadIndex = 0;
						Log.loadNames = LevelManager.tileNames;
						loadProgress = 0;
						missionPhase = 1;
						break;
					case 1:
						if ((loadProgress = Log.loadProgress(Log.loadNames, false)) == 100) {
							// In the online lobby (`menuIndex` 1, not local), `maxPlayers` is the
							// lobby mode plus one. Bots fill at most the rest of 8 seats, so 3
							// players with 7 bots become 3 and 5.
							if (GameState.menuIndex == 1 && !GameRules.localMode) {
								GameRules.maxPlayers = (byte) (GameState.getMode() + 1);
								if (GameRules.botCount > 8 - GameRules.maxPlayers) {
									GameRules.botCount = (byte) (8 - GameRules.maxPlayers);
								}
							} else if (GameRules.botCount > 8 - GameRules.maxPlayers) {
								GameRules.botCount = (byte) (8 - GameRules.maxPlayers);
							}
							GameRules.restartLevel();
							if (GameState.menuIndex == 1) {
								LevelManager.replaceTank(GameState.playerTeam, GameState.playerSlot,
								GameRules.skinFrame, GameRules.lowerBarValue, GameRules.upperBarValue);
								setState((byte) 12, null);
								GameRules.state = 4;
								break;
							}
							if (GameState.menuIndex == 2) {
								LevelManager.replaceTank(GameState.playerTeam, GameState.playerSlot, GameRules.skinFrame,
								GameRules.lowerBarValue, GameRules.upperBarValue);
								GameRules.started = true;
								setState((byte) 12, null);
								GameRules.state = 4;
							}
						}
						break;
					default:
						break;
				}
				return;

			// Builds the setup fields for the chosen mode and opens the matching screen: local
			// deathmatch 63, online deathmatch 58, local team 64, online team 59. Field defaults
			// are the last accepted values. On the first run or a fresh start the minutes reset to
			// 1 and focus moves past that field.
			case 61:
				switch (GameState.gameMode) {
					case 0:
						if (GameRules.localMode) {
							if (fieldIndex == 0 && firstRun) {
								fieldIndex = 1;
							}

							inputFields = new InputField[3];
							if (firstRun) {
								localMinutesValue = 1;
							}
							inputFields[0] = new InputField("" + localMinutesValue, FontText.lineAdvance * 2, 2, true);
							inputFields[1] = new InputField("" + localKillsValue, FontText.lineAdvance * 2, 3, true);
							inputFields[2] = new InputField("" + localBotsValue, FontText.lineAdvance * 2, 1, true);

							setState((byte) 63, null);
							break;
						}
						if (fieldIndex == 0 && freshStart) {
							fieldIndex = 1;
						}

						inputFields = new InputField[4];

						if (freshStart) {
							minutesValue = 1;
						}
						inputFields[0] = new InputField("" + minutesValue, FontText.lineAdvance * 2, 2, true);
						inputFields[1] = new InputField("" + killsValue, FontText.lineAdvance * 2, 3, true);
						inputFields[2] = new InputField("" + playersValue, FontText.lineAdvance * 2, 1, true);
						inputFields[3] = new InputField("" + botsValue, FontText.lineAdvance * 2, 1, true);

						setState((byte) 58, null);
						break;

					case 1:
						if (GameRules.localMode) {
							// The local team screen has one field, so focus starts on it.
							fieldIndex = 0;
							inputFields = new InputField[1];
							if (firstRun) {
								timeLimit = 1;
							}
							inputFields[0] = new InputField("" + localTeamBotsValue, FontText.lineAdvance * 2, 1, true);
							setState((byte) 64, null);
							break;
						}
						if (fieldIndex == 0 && freshStart) {
							fieldIndex = 1;
						}

						inputFields = new InputField[2];

						if (freshStart) {
							timeLimit = 1;
						}

						inputFields[0] = new InputField("" + teamPlayersValue, FontText.lineAdvance * 2, 1, true);
						inputFields[1] = new InputField("" + teamBotsValue, FontText.lineAdvance * 2, 1, true);
						setState((byte) 59, null);
						break;

					default:
						break;
				}
				return;

			// Mode choice: cursor 0 is deathmatch and 1 is team, and both continue to 61. Back
			// leaves local play for the map menu, or otherwise returns to the online screen 114
			// showing screen id 115.
			case 62:
				if (selected) {
					GameState.gameMode = (byte) choiceMenu.cursor;

					switch (GameState.gameMode) {
						case 0:
							setState((byte) 61, null);
							break;
						case 1:
							setState((byte) 61, null);
							break;
						default:
							break;
					}
					return;

				} else if (InputManager.leftSoftPressed) {
					InputManager.clearKeys();
					InputManager.leftSoftPressed = false;
					if (GameRules.localMode) {
						GameRules.localMode = false;
						setState((byte) 117, mapMenu);
						return;
					}
					setState((byte) 114, null);
					GameState.setScreenId((byte) 115);
					return;
				}
				break;

			// Local deathmatch: like 58 but without a players field, and `maxPlayers` is 1. On the
			// first run the minutes field is skipped.
			case 63:
				for (int i = inputFields.length; --i >= 0;) {
					if (fieldIndex == i) {
						inputFields[i].update();
					}
				}
				if (InputManager.upPressed) {
					InputManager.upPressed = false;
					if (--fieldIndex < 0) {
						fieldIndex = inputFields.length - 1;
					}
					if (fieldIndex == 0 && firstRun) {
						fieldIndex = inputFields.length - 1;
					}
				} else if (InputManager.downPressed) {
					InputManager.downPressed = false;
					if (++fieldIndex >= inputFields.length) {
						fieldIndex = 0;
					}
					if (fieldIndex == 0 && firstRun) {
						fieldIndex = 1;
					}
				} else if (InputManager.selectPressed) {
					InputManager.clearKeys();
					InputManager.selectPressed = false;

					if (inputFields[0].text.length() >= 0 && inputFields[0].text.length() <= 2
							&& inputFields[1].text.length() >= 0 && inputFields[1].text.length() <= 3
							&& inputFields[2].text.length() >= 0 && inputFields[2].text.length() <= 1) {
						try {
							localMinutesValue = Short.parseShort(inputFields[0].text);
							LevelManager.timeLimit = localMinutesValue;
							timeLimit = localMinutesValue;
							LevelManager.timeLimit *= 60000L;
						} catch (Exception exception) {
							localMinutesValue = 0;
							LevelManager.timeLimit = 0L;
							timeLimit = 0;
							inputFields[0].setText("" + timeLimit);
						}
						try {
							short kills = Short.parseShort(inputFields[1].text);
							localKillsValue = kills;
							LevelManager.killThreshold = kills;
							lastKills = kills;
						} catch (Exception exception) {
							localKillsValue = 0;
							LevelManager.killThreshold = 0;
							lastKills = 0;
							inputFields[1].setText("" + lastKills);
						}
						GameRules.maxPlayers = 1;
						try {
							GameRules.botCount = Byte.parseByte(inputFields[2].text);
							localBotsValue = (GameRules.botCount > 7) ? 7 : GameRules.botCount;
							lastBots = localBotsValue;
						} catch (Exception exception) {
							GameRules.botCount = 0;
							localBotsValue = 0;
							lastBots = 0;
							inputFields[2].setText("" + lastBots);
						}

						// The single human gets a fixed name in slot 0 of the name table.
						GameRules.playerName = "player";
						GameRules.menuNames = new FontText[10];
						GameRules.menuNames[0] = new FontText(GameRules.playerName);
						GameRules.menuSlots = new byte[10];

						refreshLists();
						setState((byte) 51, levelListMenu);
					}
				} else if (InputManager.leftSoftPressed) {
					InputManager.clearKeys();
					InputManager.leftSoftPressed = false;
					setState((byte) 62, choiceMenu);
				}
				repaint = true;
				return;

			// Local team: one bots field, capped at 7. The time limit is one minute on the first
			// run and none otherwise.
			case 64:
				for (int i = inputFields.length; --i >= 0;) {
					if (fieldIndex == i) {
						inputFields[i].update();
					}
				}
				if (InputManager.selectPressed) {
					InputManager.clearKeys();
					InputManager.selectPressed = false;

					if (inputFields[0].text.length() >= 0 && inputFields[0].text.length() <= 1) {
						GameRules.maxPlayers = 1;
						try {
							GameRules.botCount = Byte.parseByte(inputFields[0].text);
							GameRules.botCount = (GameRules.botCount > 7) ? 7 : GameRules.botCount;
							lastBots = localTeamBotsValue = GameRules.botCount;
						} catch (Exception exception) {
							localTeamBotsValue = 0;
							GameRules.botCount = 0;
							lastBots = 0;
							inputFields[0].setText("" + lastBots);
						}

						if (firstRun) {
							LevelManager.timeLimit = 1L;
							timeLimit = (short) LevelManager.timeLimit;
							LevelManager.timeLimit *= 60000L;
						} else {
							LevelManager.timeLimit = 0L;
						}

						GameRules.playerName = "player";
						GameRules.menuNames = new FontText[10];
						GameRules.menuNames[0] = new FontText(GameRules.playerName);
						GameRules.menuSlots = new byte[10];

						refreshLists();
						setState((byte) 51, levelListMenu);
					}
				} else if (InputManager.leftSoftPressed) {
					InputManager.clearKeys();
					InputManager.leftSoftPressed = false;
					setState((byte) 62, choiceMenu);
				}
				repaint = true;
				return;

			// Info screen: the menu key starts the purchase (108), and back returns to the
			// previous screen.
			case 99:
				if (InputManager.menuPressed) {
					InputManager.menuPressed = false;
					setState((byte) 108, null);
					return;
				} else if (InputManager.backPressed) {
					InputManager.selectPressed = false;
					InputManager.backPressed = false;
					InputManager.altSelectPressed = false;

					setState(previousState, previousMenu);
					return;
				}
				break;

			// Shows the wait message and switches straight to 16 without touching `previousState`,
			// so the purchase thread can choose the return screen.
			case 108:
				loading = true;
				message = texts[27];
				state = 16;
				return;

			// Purchase menu: cursor 0 opens text page 0; cursor 1 is raised by 2 and opens page 3.
			case 109:
				if (selected) {
					InputManager.clearKeys();

					int selection = purchaseMenu.cursor;
					if (selection >= 1) {
						selection += 2;
					}

					switch (selection) {
						case 0:
							setState(texts[14], texts[35]);
							break;

						case 1:
							setState(texts[15], texts[36]);
							break;

						case 2:
							bonusMode = false;
							updateMapLayout();
							break;

						case 3:
							setState(texts[17], texts[37]);
							break;

						default:
							setState((byte) 8, mainMenu);
							return;
					}
					break;

				} else if (InputManager.leftSoftPressed) {
					InputManager.leftSoftPressed = false;
					setState((byte) 8, mainMenu);
					purchaseMenu.setCursor(0);
					return;
				}
				break;

			case 110:
				// key code 53 is the '5' key
				if (InputManager.selectPressed && InputManager.lastKeyCode != 53) {
					InputManager.selectPressed = false;
					firstLevel = false;

					Options.startStage(nameInput.text, baseUrl);
					setState((byte) 108, null);
					return;

				} else if (InputManager.leftSoftPressed && InputManager.lastKeyCode
				!= GameConfig.deleteKeyCode) {
					InputManager.leftSoftPressed = false;
					setState(previousState, previousMenu);
					return;
				}
				// Any other key goes to the name field for editing.
				nameInput.update();
				return;

			// First-run purchase: up and down scroll the offer. Select takes 271 coins, clears
			// `firstRun`, enables the option items, saves, and shows `texts[200]`.
			case 111:
				if (InputManager.upPressed) {
					repaint = true;
					buyText.moveCursor(false);
					return;
				} else if (InputManager.downPressed) {
					repaint = true;
					buyText.moveCursor(true);
					return;
				} else if (InputManager.selectPressed) {
					InputManager.selectPressed = false;
					repaint = true;
					coins -= 271;
					firstRun = false;
					SeriesSettings.save(false);
					mainMenu.setItem(0, texts[0]);
					SeriesSettings.optionMenu.setEnabled(0, true);
					SeriesSettings.optionMenu.setEnabled(1, true);
					SeriesSettings.optionMenu.setEnabled(2, true);
					SeriesSettings.optionMenu.setEnabled(4, true);
					SeriesSettings.optionMenu.setCursor(0);

					message = texts[200];
					// `state` and `currentMenu` are set by hand first, so `setState` records the
					// main menu as the previous screen and screen 14 returns there.
					state = 8;
					currentMenu = mainMenu;
					setState((byte) 14, null);
					return;
				} else if (InputManager.leftSoftPressed) {
					InputManager.leftSoftPressed = false;
					repaint = true;
					setState((byte) 8, mainMenu);
					return;
				}
				break;

			// Upgrade: the cursor picks both the cost from `Strings.upgradeCosts` and the length
			// of 31, 10 or 3 days of 86400000 ms each. Option 1 sets the end 864000000 ms from
			// now. Select and back both continue to screen 114, resetting `GameState` first when
			// it is active.
			case 112:
				if (selected) {
					repaint = true;
					short subscriptionCost = Strings.upgradeCosts[upgradeMenu.cursor];
					coins -= subscriptionCost;
					freshStart = false;

					switch (upgradeMenu.cursor) {
						case 0:
							subscriptionEnd = System.currentTimeMillis() + (86400000L * 31);
							break;
						case 1:
							subscriptionEnd = System.currentTimeMillis() + (86400000L * 10);
							break;
						case 2:
							subscriptionEnd = System.currentTimeMillis() + (86400000L * 3);
							break;
						default:
							break;
					}
					SeriesSettings.save(false);
					GameState.mainMenu.setEnabled(3, false);
					GameState.mainMenu.setCursor(0);

					GameRules.multiplayer = true;
					GameRules.maxPlayers = 2;
					bonusMenu.setCursor(0);
					if (!GameState.isActive) {
						setState((byte) 114, null);
						return;
					}
					GameState.resetAll();
					setState((byte) 114, null);
					return;
				} else if (InputManager.leftSoftPressed) {
					InputManager.leftSoftPressed = false;
					GameRules.multiplayer = true;
					GameRules.maxPlayers = 2;
					bonusMenu.setCursor(0);
					if (!GameState.isActive) {
						setState((byte) 114, null);
						return;
					}
					GameState.resetAll();
					setState((byte) 114, null);
					return;
				}
				break;

			// Rules purchase: takes `Strings.shopCosts[2]`, raises `lastLevelId` so `startMission`
			// now opens the briefing, and saves.
			case 113:
				if (InputManager.selectPressed) {
					InputManager.selectPressed = false;
					repaint = true;
					short rulesCost = Strings.shopCosts[2];
					coins -= rulesCost;
					GameRules.lastLevelId++;
					SeriesSettings.save(false);
					startMission();
					return;
				} else if (InputManager.leftSoftPressed) {
					InputManager.leftSoftPressed = false;
					repaint = true;
					setState((byte) 8, mainMenu);
					return;
				}
				break;

			// Map menu: item 0 starts a single campaign, asking first when one is running. Item 1
			// starts local multiplayer with one human in team 0, slot 0, and goes on to the mode
			// choice.
			case 117:
				if (selected) {
					InputManager.clearKeys();

					switch (mapMenu.cursor) {
						case 0:
							GameRules.multiplayer = false;
							GameRules.localMode = false;
							if (campaignStarted) {
								setState((byte) 19, confirmMenu);
								confirmMenu.setTitle(texts[32]);
								confirmMenu.layout(-1, -2);
								break;
							}
							startGame();
							break;

						case 1:
							GameRules.multiplayer = true;
							GameRules.localMode = true;
							GameRules.maxPlayers = 1;
							GameState.playerTeam = 0;
							GameState.playerSlot = 0;
							GameState.menuIndex = 1;
							bonusMenu.setCursor(0);
							Log.loadProgress((String[]) null, true);
							setState((byte) 62, choiceMenu);
							break;

						case 2:
							GameRules.multiplayer = true;
							GameRules.maxPlayers = 2;
							bonusMenu.setCursor(0);
							if (!GameState.isActive) {
								setState((byte) 114, null);
								return;
							}
							Log.loadProgress((String[]) null, true);
							GameState.resetAll();
							setState((byte) 114, null);
							break;

						default:
							break;
					}
					return;
				} else if (InputManager.leftSoftPressed) {
					InputManager.leftSoftPressed = false;
					setState((byte) 8, mainMenu);
					return;
				}
				break;

			// Shop help: select opens the shop at its top, and back returns to the screen saved
			// when the shop was entered.
			case 118:
				if (InputManager.selectPressed) {
					InputManager.selectPressed = false;
					InputManager.clearKeys();
					shopMenu.setTitle(texts[203]);
					shopMenu.setCursor(0);
					setState((byte) 127, shopMenu);
					return;
				} else if (InputManager.leftSoftPressed) {
					InputManager.leftSoftPressed = false;
					setState(savedState, savedMenu);
					savedState = -1;
					savedMenu = null;
					return;
				}
				break;

			// Briefing: the logo is released, up and down scroll the briefing text, and the
			// mission loads in phases. In phase 2, select stops any music and starts the round on
			// screen 12. A loading error is printed and the phase stays the same, so the next call
			// runs it again.
			case 120:
				if (logoBitmap != null) {
					Log.releaseImage(logoBitmap);
					logoBitmap = null;
					System.gc();
				}
				if (InputManager.upPressed) {
					repaint = true;
					texts[256 + GameRules.levelIndex].moveCursor(false);
				} else if (InputManager.downPressed) {
					repaint = true;
					texts[256 + GameRules.levelIndex].moveCursor(true);
				}
				switch (missionPhase) {
					case 0:
						try {
							LevelManager.loadScene(GameRules.mapFile);

							Log.loadIndex = 0;
							Log.loadNames = LevelManager.tileNames;

							loadProgress = 0;
							missionPhase = 1;

						} catch (Exception e) {
							System.out.println("MISSION_CACHING error");
							e.printStackTrace();
						}
						break;
					case 1:
						try {
							if ((loadProgress = Log.loadProgress(Log.loadNames, false)) == 100) {
								GameRules.restartLevel();
								missionPhase = 2;
							}
						} catch (Exception e) {
							System.out.println("MISSION_CACHING error");
							e.printStackTrace();
						}
						break;
					case 2:
						if (InputManager.selectPressed) {
							InputManager.clearKeys();
							InputManager.selectPressed = false;
							if (GameConfig.musicEnabled) {
								sound.stopAll();
							}

							setState((byte) 12, null);
							GameRules.startRound();
						}
						break;
					default:
						break;
				}
				return;

			// Local team choice: the player's side comes from row 0. Every row on that side adds
			// to the first team and the rest to the second. Four rows with sides 0, 1, 0, 1 give
			// each team 2 more, plus 1 each in team mode.
			case 121:
				if (selected) {
					InputManager.clearKeys();
					InputManager.selectPressed = false;
					if (GameRules.localMode) {
						GameState.playerSide = (byte) GameState.teamMenu.getChoice(0);
						// count the players on the first player's team and on the other teams
						byte i = (byte) GameState.teamMenu.size();
						while (--i >= 0) {
							if (GameState.teamMenu.getChoice(i) == GameState.playerSide) {
								GameState.firstTeamSize++;
								continue;
							}
							GameState.secondTeamSize++;
						}
						if (GameState.gameMode == 1) {
							GameState.firstTeamSize++;
							GameState.secondTeamSize++;
						}

						GameState.firstTeamHumans = 1;
						GameState.secondTeamHumans = 0;
						missionPhase = 0;
						setState((byte) 60, null);
					}
				}
				// Back returns to the battle in local play; otherwise it resets `GameState` and
				// goes to the map menu.
				if (InputManager.leftSoftPressed) {
					InputManager.clearKeys();
					InputManager.leftSoftPressed = false;
					if (GameRules.localMode) {
						GameRules.setState((byte) 14);
						setState((byte) 12, null);
						return;
					}
					GameState.resetAll();
					setState((byte) 117, mapMenu);
				}
				break;

			// Shop: select marks a paid purchase. The extra name entry opens name input; any other
			// item starts its stage with the player id and moves to the wait screen 108.
			case 127:
				if (selected) {
					InputManager.clearKeys();
					InputManager.selectPressed = false;
					firstLevel = true;

					selectedLevel = (byte) shopMenu.cursor;
					if (selectedLevel >= 0) {
						if (selectedLevel == noneIndex) {
							bonusMode = true;
							updateMapLayout();
							return;
						}

						Options.startStage(Options.stageFiles[selectedLevel], Options.playerId);
						setState((byte) 108, null);
						return;
					}
					break;

				} else if (InputManager.leftSoftPressed) {
					InputManager.leftSoftPressed = false;
					setState(savedState, savedMenu);
					savedState = -1;
					savedMenu = null;
					return;
				}

				if (InputManager.downPressed) {
					scrollMenu.moveDown();
					InputManager.downPressed = false;
					return;

				} else if (InputManager.upPressed) {
					scrollMenu.moveUp();
					InputManager.upPressed = false;
					return;
				}
				break;

			default:
				break;
		}
	}

	/**
	 * Sets the flags for the chosen level-list row. A remote map at version 1.1.0 is locked and
	 * must be downloaded. A local map at 1.1.0 or 1.0.1 is open, and so is a built-in map. Other
	 * versions and the last row leave both false.
	 */
	private static void updateLevelFlags() {
		openLevel = false;
		lockedLevel = false;
		int length = GameRules.getMapFiles(GameState.gameMode).length;
		if (selectedIndex >= localItems.size() + length && selectedIndex < levelListMenu.size()) {
			if (((MapEntry) remoteItems.elementAt(selectedIndex - localItems.size() - length)).version.equals("1.1.0")) {
				lockedLevel = true;
				return;
			}
		} else if (selectedIndex >= length && selectedIndex < levelListMenu.size() - 1) {
			if (((MapEntry) localItems.elementAt(selectedIndex - length)).version.equals("1.1.0")
					|| ((MapEntry) localItems.elementAt(selectedIndex - length)).version.equals("1.0.1")) {
				openLevel = true;
				return;
			}
		} else if (selectedIndex != levelListMenu.size() - 1) {
			openLevel = true;
		}
	}

	/**
	 * Draws the side bars and both bottom corners.
	 */
	public static void drawBackground(Graphics graphics) {
		drawBackground(graphics, true, true);
	}

	private static void drawLogo(Graphics graphics) {
		if (logoBitmap != null) {
			graphics.drawImage(logoBitmap, GameConfig.screenWidth >> 1, logoY, Graphics.HCENTER | Graphics.TOP);
		}
	}

	/**
	 * Tiles `backBar` down both edges, with the right copy placed at x = screen width and drawn
	 * with transform 2. The transform is reset to 0 after each draw because the sprite is shared.
	 * The loop runs count + 1 times to cover a partial last tile: 208 / 16 = 13 gives 14 rows,
	 * reaching 224. Without the sprite the screen is cleared to black.
	 */
	private static void drawBackground(Graphics graphics, boolean drawLeft, boolean drawRight) {
		if (backBar != null) {
			short height = backBar.regionRects[0][3];
			int count = GameConfig.screenHeight / height;
			for (int i = 0; i <= count; i++) {
				backBar.setPosition((short) 0, (short) (i * height));
				backBar.draw(graphics);
				backBar.setPosition(GameConfig.screenWidth, (short) (i * height));
				backBar.transform = 2;
				backBar.draw(graphics);
				backBar.transform = 0;
			}
		} else {
			graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
			graphics.setColor(0);
			graphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
		}
		if (bottomBar != null) {
			short height = bottomBar.regionRects[1][3];
			if (drawLeft) {
				bottomBar.setPosition((short) 0, (short) (GameConfig.screenHeight - height));
				bottomBar.draw(graphics);
			}
			if (drawRight) {
				bottomBar.setPosition(GameConfig.screenWidth, (short) (GameConfig.screenHeight - height));
				bottomBar.transform = 2;
				bottomBar.draw(graphics);
				bottomBar.transform = 0;
			}
		}
	}

	/**
	 * Draws the current state once per frame. Some states also advance start-up here: 1 clears the
	 * screen and goes to 2, 2 steps through the logos, 6 shows the splash and goes to 7, and 7
	 * calls `updateLoading`. Static screens draw only when `repaint` is set.
	 */
	public static void paint(Graphics graphics) {
		switch (state) {
			case 1:
				graphics.setColor(0);
				graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
				graphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
				setState((byte) 2, null);
				return;
			case 2:
				if (logoImage != null) {
					// Each logo stays 2500 ms; it is then freed and the next one is loaded. The
					// first image that fails to load ends the sequence and moves to screen 3.
					if (Midlet.lastFrameTime - logoStart > 2500L) {
						Log.releaseImage(logoImage);
						logoImage = null;
						System.gc();
					} else {
						graphics.setColor(16777215);
						graphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
						graphics.drawImage(logoImage, GameConfig.screenWidth >> 1, GameConfig.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
					}
				}
				if (logoImage == null) {
					System.gc();
					logoImage = Log.loadImage("logo" + logoIndex, false);
					if (logoImage != null) {
						logoStart = Midlet.lastFrameTime;
						logoIndex++;
						return;
					}
					setState((byte) 3, null);
					return;
				}
				break;
			case 4:
				if (repaint) {
					graphics.setColor(3276800);
					graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
					graphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
					graphics.setColor(6553600);
					int inset = FontText.lineHeight + bottomPadding;
					graphics.fillRect(inset, inset, GameConfig.screenWidth - (inset << 1), GameConfig.screenHeight - (inset << 1));
					languageMenu.paint(graphics);
					repaint = false;
					return;
				}
				break;
			case 5:
				if (repaint) {
					// The splash kept from screen 6 is drawn once more here and then freed.
					if (splashImage != null) {
						graphics.drawImage(splashImage, GameConfig.screenWidth >> 1, GameConfig.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
						Log.releaseImage(splashImage);
						splashImage = null;
						System.gc();
					}
					drawBackground(graphics);
					short width = texts[22].totalWidth;
					int maxWidth = GameConfig.screenWidth - (FontText.spaceWidth << 1);
					// A prompt wider than the screen less two spaces is drawn wrapped, starting
					// one space in.
					if (width <= maxWidth) {
						texts[22].drawText(graphics, -199, GameConfig.screenHeight >> 1);
					} else {
						texts[22].draw(graphics, FontText.spaceWidth, GameConfig.screenHeight >> 1, maxWidth);
					}
					drawSoftkeys(graphics, 9, 10);
					repaint = false;
					return;
				}
				break;
			case 6:
				System.gc();
				if ((splashImage = Log.loadImage("splash", false)) != null) {
					graphics.setColor(16777215);
					graphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
					graphics.drawImage(splashImage, GameConfig.screenWidth >> 1, GameConfig.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
					// With `redrawSplash` off the splash is freed at once; otherwise screen 7
					// keeps drawing it under the bar.
					if (!GameConfig.redrawSplash) {
						Log.releaseImage(splashImage);
						splashImage = null;
						System.gc();
					}
				}
				setState((byte) 7, null);
				return;
			case 7: {
				int progress = updateLoading();
				if (splashImage != null) {
					graphics.drawImage(splashImage, GameConfig.screenWidth >> 1, GameConfig.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
				}
				// The bar width follows the progress: at 40 percent on a 176 pixel screen it is 70
				// pixels wide and 3 high.
				if (GameConfig.screenWidth <= 132) {
					progressBarHeight = 2;
				} else if (GameConfig.screenWidth == 176) {
					progressBarHeight = 3;
				} else if (GameConfig.screenWidth >= 240) {
					progressBarHeight = 4;
				}
				graphics.setColor(16748544);
				graphics.fillRect(0, GameConfig.screenHeight - progressBarHeight, GameConfig.screenWidth * progress / 100, progressBarHeight);
				if (progress == 100) {
					InputManager.clearKeys();
					texts[34].drawText(graphics, -199, GameConfig.screenHeight - FontText.lineAdvance);
					return;
				}
				break;
			}
			case 8:
				if (repaint) {
					drawBackground(graphics);
					drawLogo(graphics);
					if (logoBitmap != null) {
						// Centres the menu in the space below the logo. With a 208 pixel screen,
						// `logoY` 26, logo 60 high, menu 90 high and `lineHeight` 12, `posY` is 26
						// + 60 + (208 - 26 - 60 - 90 - 12) / 2 = 96.
						mainMenu.posY = (short) (logoY + logoBitmap.getHeight()
								+ (GameConfig.screenHeight - logoY - logoBitmap.getHeight() - mainMenu.height() - FontText.lineHeight) / 2);
					} else {
						mainMenu.layout(-1, -2);
					}
					mainMenu.paint(graphics);
					drawSoftkeys(graphics, 7, 6);
					repaint = false;
					return;
				}
				break;
			case 9:
			case 19:
				if (repaint) {
					drawBackground(graphics);
					drawLogo(graphics);
					if (logoBitmap != null) {
						confirmMenu.posY = (short) (logoY + logoBitmap.getHeight()
								+ (GameConfig.screenHeight - logoY - logoBitmap.getHeight() - confirmMenu.height() - FontText.lineHeight) / 2);
					} else {
						confirmMenu.layout(-1, -2);
					}
					confirmMenu.paint(graphics);
					drawSoftkeys(graphics, 7, 12);
					repaint = false;
					return;
				}
				break;
			case 10:
				if (repaint) {
					drawBackground(graphics);
					texts[4].drawText(graphics, -199, FontText.lineHeight >> 1);
					helpListMenu.paint(graphics);
					drawSoftkeys(graphics, 7, 8);
					repaint = false;
					return;
				}
				break;
			case 12:
				game.draw(graphics);
				return;
			case 13:
				graphics.setColor(255);
				graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
				graphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
				graphics.setColor(16777215);
				graphics.drawString(Log.lastError, 1, 1, 0);
				graphics.drawString("[0] - exit", 5, GameConfig.screenHeight - 20, 0);
				return;
			case 14:
			case 16:
			case 50:
			case 55:
			case 56:
			case 57:
				drawBackground(graphics);
				// Messages are laid out on first draw and centred on `centerY`, so 3 rows of 14
				// pixels start 21 pixels above it. Screens 16, 56 and 57 show no softkey and set
				// `logoPending` instead, telling screen 16's handler that the wait text is on
				// screen.
				if (message != null) {
					if (message.maxWidth == 0) {
						message.layout(GameConfig.screenWidth - (FontText.spaceWidth << 2), 0);
					}
					message.draw(graphics, GameConfig.screenWidth - message.maxWidth >> 1,
							centerY - (message.rowCount * FontText.lineAdvance >> 1), message.maxWidth);
					if (state != 16 && state != 56 && state != 57) {
						drawSoftkeys(graphics, 13, -1);
						return;
					}
					logoPending = true;
					return;
				}
				break;
			case 15:
				if (repaint) {
					drawBackground(graphics);
					titleLabel.drawText(graphics, -199, FontText.lineHeight >> 1);
					listLabel.drawCursor(graphics, margin, 5 + (FontText.lineHeight >> 1) + FontText.lineAdvance);
					drawSoftkeys(graphics, selecting ? 26 : -1, 8);
					repaint = false;
					return;
				}
				break;
			case 17:
				drawBackground(graphics);
				SeriesSettings.paint(graphics);
				return;
			case 18:
				if (repaint) {
					drawBackground(graphics);
					texts[3].drawText(graphics, -199, FontText.lineHeight >> 1);
					settingsMenu.paint(graphics);
					drawSoftkeys(graphics, 7, 8);
					repaint = false;
					return;
				}
				break;
			case 51:
				drawBackground(graphics);
				texts[115].drawText(graphics, -199, FontText.lineHeight >> 1);
				levelListMenu.paint(graphics, localItems.size() + GameRules.getMapFiles(GameState.gameMode).length);
				drawSoftkeys(graphics, 7, 8);
				return;
			case 53:
				if (repaint) {
					drawBackground(graphics);
					listLabel.drawCursor(graphics, margin, 5);
					// The left label shows what select will do: play, download, or open the update
					// page.
					if (openLevel) {
						drawSoftkeys(graphics, 112, 8);
					} else if (lockedLevel) {
						drawSoftkeys(graphics, 31, 8);
					} else {
						drawSoftkeys(graphics, 188, 8);
					}
					repaint = false;
					return;
				}
				break;
			case 54:
				if (repaint) {
					drawBackground(graphics);
					boxMenu.paint(graphics);
					drawSoftkeys(graphics, 7, 8);
					repaint = false;
					return;
				}
				break;
			// Setup form: each label sits `step` pixels below the last, with its field one line
			// below it. With 4 fields on a 208 pixel screen, `lineHeight` 12, `lineAdvance` 14 and
			// padding 2, `top` is 26 and `step` is (208 - 26 - 14 - 2) / 4 = 41.
			case 58: {
				drawBackground(graphics);
				texts[177].drawText(graphics, -199, FontText.lineHeight >> 1);
				int top = FontText.lineHeight + FontText.lineAdvance;
				int step = (GameConfig.screenHeight - top - FontText.lineAdvance - bottomPadding) / inputFields.length;
				texts[173].drawText(graphics, GameConfig.screenWidth - texts[173].totalWidth >> 1, top);
				texts[174].drawText(graphics, GameConfig.screenWidth - texts[174].totalWidth >> 1, top + step);
				texts[176].drawText(graphics, GameConfig.screenWidth - texts[176].totalWidth >> 1, top + (step << 1));
				texts[178].drawText(graphics, GameConfig.screenWidth - texts[178].totalWidth >> 1, top + step * 3);
				int fieldY = top + (FontText.lineAdvance + 2);
				int length = inputFields.length;
				while (--length >= 0) {
					inputFields[length].paint(graphics, GameConfig.screenWidth - inputFields[length].width >> 1,
							fieldY + step * length, fieldIndex == length);
				}
				drawSoftkeys(graphics, 112, 12);
				return;
			}
			case 59: {
				drawBackground(graphics);
				texts[177].drawText(graphics, -199, FontText.lineHeight >> 1);
				int top = FontText.lineHeight + FontText.lineAdvance;
				// The team form divides by 4 even though it has two fields, so its rows keep the
				// spacing of the four-field form.
				int step = (GameConfig.screenHeight - top - FontText.lineAdvance - bottomPadding) / 4;
				texts[176].drawText(graphics, GameConfig.screenWidth - texts[176].totalWidth >> 1, top);
				texts[178].drawText(graphics, GameConfig.screenWidth - texts[178].totalWidth >> 1, top + step);
				int fieldY = top + (FontText.lineAdvance + 2);
				int length = inputFields.length;
				while (--length >= 0) {
					inputFields[length].paint(graphics, GameConfig.screenWidth - inputFields[length].width >> 1,
							fieldY + step * length, fieldIndex == length);
				}
				drawSoftkeys(graphics, 112, 12);
				return;
			}
			case 60:
				drawBackground(graphics, false, false);
				if (missionPhase > 0) {
					graphics.setColor(15990663);
					graphics.drawRect(0, GameConfig.screenHeight - FontText.lineAdvance - 1, GameConfig.screenWidth - 1, FontText.lineAdvance);
					graphics.setColor(16748544);
					graphics.fillRect(2, GameConfig.screenHeight - FontText.lineAdvance + 1,
							(GameConfig.screenWidth - 4) * loadProgress / 100, FontText.lineAdvance - 3);
					texts[107].drawText(graphics, -199, GameConfig.screenHeight - FontText.lineAdvance);
					return;
				}
				break;
			case 62:
				drawBackground(graphics);
				drawLogo(graphics);
				if (logoBitmap != null) {
					choiceMenu.posY = (short) (logoY + logoBitmap.getHeight()
							+ (GameConfig.screenHeight - logoY - logoBitmap.getHeight() - choiceMenu.height() - FontText.lineHeight) / 2);
				} else {
					choiceMenu.layout(-1, -2);
				}
				choiceMenu.paint(graphics);
				drawSoftkeys(graphics, 7, 8);
				break;
			case 63: {
				drawBackground(graphics);
				texts[177].drawText(graphics, -199, FontText.lineHeight >> 1);
				int top = FontText.lineHeight + FontText.lineAdvance;
				int step = (GameConfig.screenHeight - top - FontText.lineAdvance - bottomPadding) / inputFields.length;
				texts[173].drawText(graphics, GameConfig.screenWidth - texts[173].totalWidth >> 1, top);
				texts[174].drawText(graphics, GameConfig.screenWidth - texts[174].totalWidth >> 1, top + step);
				texts[178].drawText(graphics, GameConfig.screenWidth - texts[178].totalWidth >> 1, top + step * 2);
				int fieldY = top + (FontText.lineAdvance + 2);
				int length = inputFields.length;
				while (--length >= 0) {
					inputFields[length].paint(graphics, GameConfig.screenWidth - inputFields[length].width >> 1,
							fieldY + step * length, fieldIndex == length);
				}
				drawSoftkeys(graphics, 112, 12);
				return;
			}
			case 64: {
				drawBackground(graphics);
				texts[177].drawText(graphics, -199, FontText.lineHeight >> 1);
				int top = FontText.lineHeight + FontText.lineAdvance;
				texts[178].drawText(graphics, GameConfig.screenWidth - texts[178].totalWidth >> 1, top);
				int fieldY = top + (FontText.lineAdvance + 2);
				inputFields[0].paint(graphics, GameConfig.screenWidth - inputFields[0].width >> 1, fieldY, true);
				drawSoftkeys(graphics, 112, 12);
				return;
			}
			case 99:
				drawBackground(graphics);
				if (message != null) {
					if (message.maxWidth == 0) {
						message.layout(GameConfig.screenWidth - (FontText.spaceWidth << 2), 0);
					}
					message.draw(graphics, GameConfig.screenWidth - message.maxWidth >> 1,
							centerY - (message.rowCount * FontText.lineAdvance >> 1), message.maxWidth);
					drawSoftkeys(graphics, 8, 330);
					return;
				}
				break;
			case 109:
				if (repaint) {
					drawBackground(graphics);
					texts[5].drawText(graphics, -199, FontText.lineHeight >> 1);
					purchaseMenu.paint(graphics);
					drawSoftkeys(graphics, 7, 8);
					repaint = false;
					return;
				}
				break;
			case 110:
				drawBackground(graphics);
				texts[30].draw(graphics, GameConfig.screenWidth - texts[30].maxWidth >> 1, textY, texts[30].maxWidth);
				nameInput.paint(graphics, textX, textBaseY + FontText.lineAdvance, true);
				drawSoftkeys(graphics, 13, 12);
				return;
			case 111:
				if (repaint) {
					drawBackground(graphics);
					texts[207].drawText(graphics, -199, FontText.lineHeight >> 1);
					buyText.drawCursor(graphics, margin, 5 + (FontText.lineHeight >> 1) + FontText.lineAdvance);
					drawSoftkeys(graphics, 9, 10);
					repaint = false;
					return;
				}
				break;
			case 112:
				if (repaint) {
					drawBackground(graphics);
					upgradeMenu.paint(graphics);
					drawSoftkeys(graphics, 7, 8);
					repaint = false;
					return;
				}
				break;
			case 113:
				if (repaint) {
					drawBackground(graphics);
					texts[31].drawText(graphics, -199, FontText.lineHeight >> 1);
					texts[208].draw(graphics, GameConfig.screenWidth - buyText.maxWidth >> 1, buyY, texts[208].maxWidth);
					drawSoftkeys(graphics, 9, 10);
					repaint = false;
					return;
				}
				break;
			case 114:
				drawBackground(graphics);
				GameState.render(graphics);
				return;
			case 117:
				if (repaint) {
					drawBackground(graphics);
					if (logoBitmap != null) {
						mapMenu.posY = (short) (logoY + logoBitmap.getHeight()
								+ (GameConfig.screenHeight - logoY - logoBitmap.getHeight() - mapMenu.height() - FontText.lineHeight) / 2);
					} else {
						mapMenu.layout(-1, -2);
					}
					drawLogo(graphics);
					mapMenu.paint(graphics);
					drawSoftkeys(graphics, 7, 8);
					repaint = false;
					return;
				}
				break;
			case 118:
				drawBackground(graphics);
				helpText.draw(graphics, GameConfig.screenWidth - helpText.maxWidth >> 1, helpY, helpText.maxWidth);
				drawSoftkeys(graphics, 9, 10);
				return;
			case 120: {
				// The bottom corners appear only in phase 2, when the softkey label is drawn.
				drawBackground(graphics, missionPhase == 2, missionPhase == 2);
				int y = FontText.lineHeight >> 1;
				if (missionPhase >= 0) {
					// Levels 0 to 12 use title 296, 13 to 23 use 297, and 24 onward 298. Level 15
					// shows `texts[297]`, its name `texts[231]` and its briefing `texts[271]`.
					int titleIndex = 296;
					if (GameRules.levelIndex < 13) {
						titleIndex = 296;
					} else if (GameRules.levelIndex >= 13 && GameRules.levelIndex < 24) {
						titleIndex = 297;
					} else if (GameRules.levelIndex >= 24) {
						titleIndex = 298;
					}
					texts[titleIndex].drawText(graphics, -199, y);
					int nameY = y + FontText.lineAdvance;
					texts[216 + GameRules.levelIndex].drawText(graphics, -199, nameY);
					y = nameY + FontText.lineAdvance;
					texts[256 + GameRules.levelIndex].drawCursor(graphics, FontText.spaceWidth << 1, y + 24);
					if (missionPhase != 2) {
						graphics.setColor(15990663);
						graphics.drawRect(0, GameConfig.screenHeight - FontText.lineAdvance - 1, GameConfig.screenWidth - 1, FontText.lineAdvance);
						graphics.setColor(16748544);
						graphics.fillRect(2, GameConfig.screenHeight - FontText.lineAdvance + 1,
								(GameConfig.screenWidth - 4) * loadProgress / 100, FontText.lineAdvance - 3);
						texts[107].drawText(graphics, -199, GameConfig.screenHeight - FontText.lineAdvance);
					}
				}
				if (missionPhase == 2) {
					Sprite tankSprite;
					(tankSprite = LevelManager.tanks[0][0].sprite).setFrame(0);
					tankSprite.setPosition((short) (GameConfig.screenWidth >> 1), (short) (y + 12));
					tankSprite.draw(graphics);
					drawSoftkeys(graphics, 117, -1);
					return;
				}
				break;
			}
			case 121:
				drawBackground(graphics);
				GameState.teamMenu.paint(graphics);
				drawSoftkeys(graphics, 117, 8);
				return;
			case 127: {
				drawBackground(graphics);
				texts[201].drawText(graphics, -199, FontText.lineHeight >> 1);
				FontText coinsLabel;
				(coinsLabel = new FontText(formatPrice(coins))).drawText(graphics,
						(GameConfig.screenWidth >> 1) - coinsLabel.totalWidth - FontText.spaceWidth, FontText.lineAdvance << 1);
				short cursor;
				if ((cursor = shopMenu.cursor) >= 0) {
					// The extra name entry shows its fixed reward of 10; paid items show
					// `prices[cursor]`. The coin balance ends just left of centre and the price
					// starts at the centre.
					short price = cursor == noneIndex ? (short) 10 : prices[cursor];
					FontText.drawString(graphics, "+ " + formatPrice(price), GameConfig.screenWidth >> 1,
							FontText.lineAdvance << 1);
					shopMenu.paint(graphics);
					drawSoftkeys(graphics, 7, 12);
					return;
				}
				drawSoftkeys(graphics, -1, 12);
				return;
			}
			default:
				break;
		}
	}

	/**
	 * Draws softkey labels from `texts`; a negative index leaves that side empty. Each label is
	 * centred in a 75 pixel zone at its edge: a 41 pixel label on the left starts at 2 + 17 = 19,
	 * and on a 176 pixel screen the right one at 176 - 41 - 17 = 118. Without softkeys the `*:`
	 * and `#:` prefixes come first, and `drawText` returns the x where the label continues.
	 */
	public static void drawSoftkeys(Graphics graphics, int leftIndex, int rightIndex) {
		int y = GameConfig.screenHeight - FontText.lineHeight - bottomPadding;
		if (leftIndex >= 0) {
			int x = bottomPadding + (75 - texts[leftIndex].totalWidth >> 1);
			if (GameConfig.noSoftkeys) {
				x = starLabel.drawText(graphics, x, y);
			}
			texts[leftIndex].drawText(graphics, x, y);
		}
		if (rightIndex >= 0) {
			int x = GameConfig.screenWidth - texts[rightIndex].totalWidth - (75 - texts[rightIndex].totalWidth >> 1)
					- (GameConfig.noSoftkeys ? hashLabel.totalWidth : 0);
			if (GameConfig.noSoftkeys) {
				x = hashLabel.drawText(graphics, x, y);
			}
			texts[rightIndex].drawText(graphics, x, y);
		}
	}

	/**
	 * Loads the text table from a language resource. `readShortTable` returns null on a read
	 * error, and the resulting exception at `table.length` is caught, so any failure returns false
	 * and leaves `texts` as it was.
	 */
	private static boolean loadTexts(String fileName) {
		try {
			DataInputStream stream;
			short[][] table = readShortTable(stream = new DataInputStream(Midlet.getResource("/res/" + fileName)));
			stream.close();
			texts = new FontText[table.length];
			int length = table.length;
			while (--length >= 0) {
				texts[length] = new FontText(table[length]);
			}
			System.gc();
			return true;
		} catch (Exception e) {
			System.out.println("error: " + e);
			return false;
		}
	}

	/**
	 * The format is big-endian shorts: an entry count, then for each entry a length and that many
	 * values. Count 2, then length 1 with one value, then length 0, yields one single-value row
	 * and one empty row.
	 */
	private static short[][] readShortTable(DataInputStream stream) {
		try {
			short[][] table = new short[stream.readShort()][];
			for (int i = 0; i < table.length; i++) {
				short count = stream.readShort();
				table[i] = new short[count];
				for (int j = 0; j < count; j++) {
					table[i][j] = stream.readShort();
				}
			}
			return table;
		} catch (Exception e) {
			System.out.println("error: " + e);
			return null;
		}
	}

	/**
	 * Writes the persistent state field by field. `load` reads in the same order, so both must
	 * change together. Format byte 2 follows the coins and announces the progress, collected-name,
	 * statistics and match-settings blocks.
	 */
	public static void save(DataOutputStream stream) throws IOException {
		stream.writeByte(GameConfig.languageIndex);
		stream.writeBoolean(campaignStarted);
		stream.writeBoolean(GameConfig.effectsEnabled);
		stream.writeBoolean(GameConfig.musicEnabled);
		stream.writeBoolean(GameConfig.showDamageNumbers);
		stream.writeBoolean(GameConfig.persistedFlag);
		stream.writeBoolean(firstRun);
		stream.writeBoolean(freshStart);
		if (startTime == 0L) {
			startTime = System.currentTimeMillis();
		}
		stream.writeLong(startTime);
		stream.writeLong(subscriptionEnd);
		// The name is written as a length byte followed by its bytes in the platform encoding.
		byte nameLength = (byte) GameRules.playerName.length();
		stream.writeByte(nameLength);
		if (nameLength > 0) {
			stream.write(GameRules.playerName.getBytes());
		}
		stream.writeShort(coins);
		// format of the data that follows
		stream.writeByte(2);
		stream.writeBoolean(GameConfig.vibrateEnabled);
		stream.writeInt(GameRules.bestScore);
		stream.writeInt(GameRules.combo);
		stream.writeShort(GameRules.levelIndex);
		stream.writeInt(GameRules.lastLevelId);
		stream.writeInt(GameRules.savedMaxHp);
		stream.writeInt(GameRules.savedHpPercent);
		stream.writeInt(GameRules.savedMaxShield);
		stream.writeInt(GameRules.savedShieldPercent);
		for (int i = 0; i < 9; i++) {
			stream.writeShort(GameRules.savedAmmo[i]);
			stream.writeBoolean(GameRules.savedWeapons[i]);
		}
		stream.writeInt(GameRules.totalScore);
		stream.writeShort(minutesValue);
		stream.writeShort(killsValue);
		stream.writeShort(botsValue);
		stream.writeShort(playersValue);
		stream.writeShort(collectedCount);
		// Each collected name is a length byte followed by its bytes, matching
		// `readCollectedNames`.
		for (int i = 0; i < collectedCount; i++) {
			byte[] bytes = collectedNames[i].getBytes();
			stream.writeByte(bytes.length);
			stream.write(bytes);
		}
		stream.writeInt(GameRules.shotsFired);
		stream.writeInt(GameRules.shotsMissed);
		stream.writeShort(GameRules.lossCount);
		stream.writeShort(GameRules.minesTriggered);
		stream.writeShort(GameRules.enemiesDestroyed);
		stream.writeByte(GameRules.pickupCount);
		stream.writeShort(saveVersion);
		stream.writeBoolean(GameConfig.showPlayerNames);
		stream.writeShort(teamPlayersValue);
		stream.writeShort(teamBotsValue);
		stream.writeShort(localMinutesValue);
		stream.writeShort(localKillsValue);
		stream.writeShort(localBotsValue);
		stream.writeShort(localTeamBotsValue);
	}

	/**
	 * Reads what `save` wrote. A format above 2 stops after the coins and keeps the current values
	 * of everything after. Format 1 reads progress and names, and format 0 progress only, so older
	 * saves load with the later fields unchanged.
	 */
	public static void load(DataInputStream stream) throws Exception {
		GameConfig.languageIndex = stream.readByte();
		campaignStarted = stream.readBoolean();
		GameConfig.effectsEnabled = stream.readBoolean();
		GameConfig.musicEnabled = stream.readBoolean();
		GameConfig.showDamageNumbers = stream.readBoolean();
		GameConfig.persistedFlag = stream.readBoolean();
		firstRun = stream.readBoolean();
		freshStart = stream.readBoolean();
		startTime = stream.readLong();
		if (startTime == 0L) {
			startTime = System.currentTimeMillis();
		}
		subscriptionEnd = stream.readLong();
		byte nameLength;
		if ((nameLength = stream.readByte()) > 0) {
			byte[] bytes = new byte[nameLength];
			stream.read(bytes, 0, nameLength);
			GameRules.playerName = new String(bytes);
		} else {
			GameRules.playerName = "";
		}
		coins = stream.readShort();
		byte format;
		if ((format = stream.readByte()) > 2) {
			Log.log("RMS: " + format + "> max sup.: " + 2);
			return;
		}
		if (format == 2) {
			readProgress(stream);
			readCollectedNames(stream);
			readStatistics(stream);
			readMatchSettings(stream);
			return;
		}
		if (format == 2) {
			readProgress(stream);
			readCollectedNames(stream);
			readStatistics(stream);
			return;
		}
		if (format == 1) {
			readProgress(stream);
			readCollectedNames(stream);
			return;
		}
		if (format == 0) {
			readProgress(stream);
			return;
		}
		Log.log("RMS not sup.: " + format);
	}

	/**
	 * Reads the match-settings block in the order `save` writes it.
	 */
	private static void readMatchSettings(DataInputStream stream) throws Exception {
		teamPlayersValue = stream.readShort();
		teamBotsValue = stream.readShort();
		localMinutesValue = stream.readShort();
		localKillsValue = stream.readShort();
		localBotsValue = stream.readShort();
		localTeamBotsValue = stream.readShort();
	}

	/**
	 * Reads the statistics block in the order `save` writes it.
	 */
	private static void readStatistics(DataInputStream stream) throws Exception {
		GameRules.shotsFired = stream.readInt();
		GameRules.shotsMissed = stream.readInt();
		GameRules.lossCount = stream.readShort();
		GameRules.minesTriggered = stream.readShort();
		GameRules.enemiesDestroyed = stream.readShort();
		GameRules.pickupCount = stream.readByte();
		saveVersion = stream.readShort();
		GameConfig.showPlayerNames = stream.readBoolean();
	}

	/**
	 * Reads each collected name as a length byte and that many bytes.
	 */
	private static void readCollectedNames(DataInputStream stream) throws Exception {
		collectedCount = stream.readShort();
		for (int i = 0; i < collectedCount; i++) {
			byte length;
			byte[] bytes = new byte[length = stream.readByte()];
			stream.read(bytes, 0, length);
			collectedNames[i] = new String(bytes);
		}
	}

	/**
	 * Reads the progress block, including nine ammo-and-weapon pairs, in the order `save` writes
	 * it.
	 */
	private static void readProgress(DataInputStream stream) throws Exception {
		GameConfig.vibrateEnabled = stream.readBoolean();
		GameRules.bestScore = stream.readInt();
		GameRules.combo = stream.readInt();
		GameRules.levelIndex = stream.readShort();
		GameRules.lastLevelId = stream.readInt();
		GameRules.savedMaxHp = stream.readInt();
		GameRules.savedHpPercent = stream.readInt();
		GameRules.savedMaxShield = stream.readInt();
		GameRules.savedShieldPercent = stream.readInt();
		for (int i = 0; i < 9; i++) {
			GameRules.savedAmmo[i] = stream.readShort();
			GameRules.savedWeapons[i] = stream.readBoolean();
		}
		GameRules.totalScore = stream.readInt();
		minutesValue = stream.readShort();
		killsValue = stream.readShort();
		botsValue = stream.readShort();
		playersValue = stream.readShort();
	}

	/**
	 * Reports whether a record store of that name exists by opening it without creating it. A
	 * full-store exception is swallowed and still reports true; any other store error, including
	 * not found, reports false.
	 */
	public static boolean recordExists(String storeName) {
		try {
			RecordStore.openRecordStore(storeName, false).closeRecordStore();
		} catch (RecordStoreFullException e) {
		} catch (RecordStoreNotFoundException e) {
			return false;
		} catch (RecordStoreException e) {
			return false;
		}
		return true;
	}

	/**
	 * Checks for a bundled png of that name under `/res`, closing the stream at once.
	 */
	private static boolean resourceExists(String imageName) {
		InputStream stream;
		if ((stream = Midlet.getResource("/res/" + imageName + ".png")) != null) {
			try {
				stream.close();
			} catch (IOException e) {
			}
			return true;
		}
		return false;
	}

	/**
	 * Fills `list` from record 1 of the store. Each entry is four strings (map file, description,
	 * name, version), each stored as an int length and that many chars. Reading stops at the first
	 * failure, normally the end of the record: entries before it stay and a partial one is
	 * dropped. A store that cannot be opened leaves the list as passed.
	 */
	private static void readList(String storeName, Vector list) {
		RecordStore store = null;
		ByteArrayInputStream input = null;
		DataInputStream data = null;
		try {
			byte[] record = (store = RecordStore.openRecordStore(storeName, false)).getRecord(1);
			input = new ByteArrayInputStream(record);
			data = new DataInputStream(input);
			// entries are read until the end of the record
			while (true) {
				MapEntry entry = new MapEntry();
				int mapFileLength = data.readInt();
				StringBuffer mapFileBuffer = new StringBuffer();
				for (int i = 0; i < mapFileLength; i++) {
					mapFileBuffer.append(data.readChar());
				}
				entry.mapFile = mapFileBuffer.toString();
				int descriptionLength = data.readInt();
				StringBuffer descriptionBuffer = new StringBuffer();
				for (int i = 0; i < descriptionLength; i++) {
					descriptionBuffer.append(data.readChar());
				}
				entry.description = descriptionBuffer.toString();
				int nameLength = data.readInt();
				StringBuffer nameBuffer = new StringBuffer();
				for (int i = 0; i < nameLength; i++) {
					nameBuffer.append(data.readChar());
				}
				entry.name = nameBuffer.toString();
				int versionLength = data.readInt();
				StringBuffer versionBuffer = new StringBuffer();
				for (int i = 0; i < versionLength; i++) {
					versionBuffer.append(data.readChar());
				}
				entry.version = versionBuffer.toString();
				list.addElement(entry);
			}
		} catch (Exception e) {
		} finally {
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (Exception e) {
			}
			try {
				if (data != null) {
					data.close();
				}
			} catch (Exception e) {
			}
			try {
				if (input != null) {
					input.close();
				}
			} catch (Exception e) {
			}
			System.gc();
		}
	}

	/**
	 * Writes the list in `readList`'s format into record 1. `setRecord` fails when the store has
	 * no record yet, and `addRecord` then creates it, which in a new store gets id 1. An empty
	 * list writes an empty record.
	 */
	private static void saveList(String storeName, Vector list) {
		RecordStore store = null;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(buffer);
		byte[] bytes = null;
		try {
			store = RecordStore.openRecordStore(storeName, true);
		} catch (RecordStoreFullException e) {
			e.printStackTrace();
		} catch (RecordStoreNotFoundException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
		try {
			for (int i = 0; i < list.size(); i++) {
				String mapFile = ((MapEntry) list.elementAt(i)).mapFile;
				output.writeInt(mapFile.length());
				for (int j = 0; j < mapFile.length(); j++) {
					output.writeChar(mapFile.charAt(j));
				}
				String description = ((MapEntry) list.elementAt(i)).description;
				output.writeInt(description.length());
				for (int j = 0; j < description.length(); j++) {
					output.writeChar(description.charAt(j));
				}
				String name = ((MapEntry) list.elementAt(i)).name;
				output.writeInt(name.length());
				for (int j = 0; j < name.length(); j++) {
					output.writeChar(name.charAt(j));
				}
				String version = ((MapEntry) list.elementAt(i)).version;
				output.writeInt(version.length());
				for (int j = 0; j < version.length(); j++) {
					output.writeChar(version.charAt(j));
				}
			}
			bytes = buffer.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			store.setRecord(1, bytes, 0, bytes.length);
		} catch (Exception e) {
			try {
				store.addRecord(bytes, 0, bytes.length);
			} catch (Exception e2) {
			}
		} finally {
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (Exception e) {
			}
			try {
				output.close();
			} catch (Exception e) {
			}
			try {
				buffer.close();
			} catch (Exception e) {
			}
			System.gc();
		}
	}

	/**
	 * Fetches `spisok.txt` from `levelsUrl`. Any status other than 200 sets the message and screen
	 * 55 and returns 404 or 666; 0 means success. The body is stored raw in record 1 of
	 * `listInet`, read back and parsed as key/value settings, where map entry i comes from the
	 * keys `map`, `mapDescription`, `mapName` and `mapVersion` each followed by i.
	 */
	private static short downloadLevelList() {
		HttpConnection connection = null;
		InputStream input = null;
		DataInputStream data = null;
		ByteArrayOutputStream buffer = null;
		DataOutputStream output = null;
		ByteArrayInputStream recordInput = null;
		int result = 0;
		try {
			connection = (HttpConnection) Connector.open(levelsUrl + "spisok.txt");
			connection.setRequestMethod("GET");
			if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
				if (connection.getResponseCode() == HttpConnection.HTTP_NOT_FOUND) {
					result = HttpConnection.HTTP_NOT_FOUND;
					message = texts[312];
				} else {
					result = 666;
					message = texts[313];
				}
				setState((byte) 55, null);
				return (short) result;
			}
			input = connection.openInputStream();
			data = new DataInputStream(input);
			buffer = new ByteArrayOutputStream();
			output = new DataOutputStream(buffer);
			try {
				// copy the whole response until the end of the stream
				while (true) {
					output.writeByte(data.readByte());
				}
			} catch (EOFException endOfStream) {
				RecordStore store = null;
				byte[] bytes = buffer.toByteArray();
				try {
					store = RecordStore.openRecordStore("listInet", true);
				} catch (RecordStoreFullException e) {
				} catch (RecordStoreNotFoundException e) {
				} catch (RecordStoreException e) {
				}
				try {
					store.setRecord(1, bytes, 0, bytes.length);
				} catch (Exception e) {
					try {
						store.addRecord(bytes, 0, bytes.length);
					} catch (Exception e2) {
					}
				}
				byte[] record = null;
				try {
					record = store.getRecord(1);
				} catch (RecordStoreNotOpenException e) {
				} catch (InvalidRecordIDException e) {
				} catch (RecordStoreException e) {
				}
				store.closeRecordStore();
				recordInput = new ByteArrayInputStream(record);
				data = new DataInputStream(recordInput);
				ConfigFile properties = new ConfigFile(data);
				remoteList = new Vector();
				// Only indices that have a `mapVersion` key are added to `remoteList`; the others
				// are skipped.
				for (int i = 0; i < properties.size(); i++) {
					MapEntry entry = new MapEntry();
					String mapFile;
					if ((mapFile = properties.getString("map" + i)) != null) {
						entry.mapFile = Log.unescape(mapFile);
					}
					String description;
					if ((description = properties.getString("mapDescription" + i)) != null) {
						entry.description = Log.unescape(description);
					}
					String name;
					if ((name = properties.getString("mapName" + i)) != null) {
						entry.name = Log.unescape(name);
					}
					String version;
					if ((version = properties.getString("mapVersion" + i)) != null) {
						entry.version = Log.unescape(version);
						remoteList.addElement(entry);
					}
				}
			}
		} catch (Exception e) {
			// Any exception, including store or parse errors, is reported like a server failure
			// with code 666.
			result = 666;
			message = texts[313];
			setState((byte) 55, null);
		} finally {
			try {
				if (data != null) {
					data.close();
				}
				if (recordInput != null) {
					recordInput.close();
				}
				if (buffer != null) {
					buffer.close();
				}
				if (output != null) {
					output.close();
				}
				if (input != null) {
					input.close();
				}
				if (connection != null) {
					connection.close();
				}
			} catch (Exception e) {
			}
			System.gc();
		}
		return (short) result;
	}

	/**
	 * Removes from `remoteList` every entry whose map file is also in `localList`. `j` stays put
	 * after a removal because the next element shifts into its place, so remote files a, b, b with
	 * local b leave only a.
	 */
	private static void removeDuplicates() {
		for (int i = 0; i < localList.size(); i++) {
			int j = 0;
			while (j < remoteList.size()) {
				if (((MapEntry) localList.elementAt(i)).mapFile.equals(((MapEntry) remoteList.elementAt(j)).mapFile)) {
					remoteList.removeElementAt(j);
					continue;
				}
				j++;
			}
		}
	}

	// mode 0 keeps the maps without the "dtb_" marker, mode 1 only the maps with it
	private static Vector filterByMode(Vector list, byte mode) {
		// A null list or a mode other than 0 or 1 gives an empty vector.
		Vector filtered = new Vector();
		if (list != null) {
			switch (mode) {
				case 0: {
					String marker = "dtb_";
					for (byte i = 0; i < list.size(); i++) {
						if (((MapEntry) list.elementAt(i)).mapFile.indexOf(marker) == -1) {
							filtered.addElement(list.elementAt(i));
						}
					}
					break;
				}
				case 1: {
					String marker = "dtb_";
					for (byte i = 0; i < list.size(); i++) {
						if (((MapEntry) list.elementAt(i)).mapFile.indexOf(marker) != -1) {
							filtered.addElement(list.elementAt(i));
						}
					}
					break;
				}
				default:
					break;
			}
		}
		return filtered;
	}

	/**
	 * Returns the value for `key` from record 1 of the named store, read as key/value settings, or
	 * null when the store cannot be read.
	 */
	private static String recordValue(String storeName, String key) {
		RecordStore store = null;
		ByteArrayInputStream input = null;
		DataInputStream data = null;
		try {
			byte[] record = (store = RecordStore.openRecordStore(storeName, false)).getRecord(1);
			input = new ByteArrayInputStream(record);
			data = new DataInputStream(input);
			return new ConfigFile(data).getString(key);
		} catch (RecordStoreException e) {
			return null;
		} finally {
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (Exception e) {
			}
			try {
				if (data != null) {
					data.close();
				}
			} catch (Exception e) {
			}
			try {
				if (input != null) {
					input.close();
				}
			} catch (Exception e) {
			}
			System.gc();
		}
	}

	/**
	 * Rebuilds both lists from their stores and the level-list menu for the current mode. Labels
	 * are the built-in maps from `texts[189]` (mode 0) or `texts[192]` (mode 1), then local and
	 * remote map names, then `texts[188]` last. Two built-in maps, one local and three remote give
	 * seven rows.
	 */
	public static void refreshLists() {
		remoteList = new Vector();
		localList = new Vector();
		readList("listINET", remoteList);
		readList("listRMS", localList);
		removeDuplicates();
		remoteItems = filterByMode(remoteList, GameState.gameMode);
		localItems = filterByMode(localList, GameState.gameMode);
		FontText[] labels = new FontText[GameRules.getMapFiles(GameState.gameMode).length + localItems.size() + remoteItems.size() + 1];
		int index;
		for (index = 0; index < GameRules.getMapFiles(GameState.gameMode).length; index++) {
			if (GameState.gameMode == 0) {
				labels[index] = texts[188 + index + 1];
			} else {
				labels[index] = texts[191 + index + 1];
			}
		}
		for (int i = 0; i < localItems.size(); i++) {
			labels[index] = new FontText(((MapEntry) localItems.elementAt(i)).name);
			index++;
		}
		for (int i = 0; i < remoteItems.size(); i++) {
			labels[index] = new FontText(((MapEntry) remoteItems.elementAt(i)).name);
			index++;
		}
		// the last entry leads to the update page
		labels[index] = texts[188];
		levelListMenu = new Menu(labels);
		levelListMenu.layout(-1, FontText.lineAdvance * 3);
	}

	/**
	 * Fetches one file under `levelsUrl` and stores the whole body in record 1 of a store named
	 * after the file, creating the store as needed. Returns 0 on success, 404 when the server
	 * reports not found, and 666 for other failures; both failure codes also set the message and
	 * screen 55.
	 */
	private static short downloadFile(String fileName) {
		HttpConnection connection = null;
		InputStream input = null;
		DataInputStream data = null;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(buffer);
		int result = 0;
		try {
			connection = (HttpConnection) Connector.open(levelsUrl + fileName);
			connection.setRequestMethod("GET");
			if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
				if (connection.getResponseCode() == HttpConnection.HTTP_NOT_FOUND) {
					result = HttpConnection.HTTP_NOT_FOUND;
					message = texts[312];
				} else {
					result = 666;
					message = texts[313];
				}
				setState((byte) 55, null);
				return (short) result;
			}
			input = connection.openInputStream();
			data = new DataInputStream(input);
			try {
				// copy the whole response until the end of the stream
				while (true) {
					output.writeByte(data.readByte());
				}
			} catch (EOFException endOfStream) {
				byte[] bytes = buffer.toByteArray();
				RecordStore store = RecordStore.openRecordStore(fileName, true);
				try {
					store.setRecord(1, bytes, 0, bytes.length);
				} catch (Exception e) {
					try {
						store.addRecord(bytes, 0, bytes.length);
					} catch (Exception e2) {
					}
				}
				store.closeRecordStore();
			}
		} catch (Exception e) {
			result = 666;
			message = texts[313];
			setState((byte) 55, null);
		} finally {
			try {
				if (data != null) {
					data.close();
				}
				buffer.close();
				output.close();
				if (input != null) {
					input.close();
				}
				if (connection != null) {
					connection.close();
				}
			} catch (Exception e) {
			}
			System.gc();
		}
		return (short) result;
	}

	public static int getScore() {
		return GameRules.bestScore;
	}

	/**
	 * Sound is stopped only once the player has been loaded.
	 */
	public static void stopSound() {
		if (Sound.loaded) {
			sound.stopAll();
		}
	}

	/**
	 * Called when the app becomes visible. A single-player battle in `GameRules` state 3 returns
	 * to the main menu with music. Otherwise music resumes unless a battle is on screen or
	 * `GameRules` is in state 3.
	 */
	public static void onShow() {
		repaint = true;
		if (!GameRules.multiplayer && state == 12 && GameRules.state == 3) {
			mainMenu.setCursor(0);
			if (GameConfig.musicEnabled) {
				sound.play(0, -1);
			}
			setState((byte) 8, mainMenu);
			return;
		}
		if (GameRules.state != 3 && state != 12 && GameConfig.musicEnabled) {
			sound.play(0, -1);
		}
	}

	/**
	 * Saves settings and pauses sound when the app is hidden.
	 */
	public static void onHide() {
		SeriesSettings.save(false);
		sound.pause();
	}

	/**
	 * Opens the text viewer with a title, and a body laid out to the screen width less both
	 * margins and to the height less 20 pixels and two lines.
	 */
	private static void setState(FontText title, FontText text) {
		titleLabel = title;
		listLabel = text;
		listLabel.layout(GameConfig.screenWidth - margin * 2, GameConfig.screenHeight - 20 - (FontText.lineAdvance << 1));
		setState((byte) 15, null);
		repaint = true;
	}

	/**
	 * Returns to the screen saved before the shop and replays one key: back for screen 53, select
	 * otherwise. `handleInput` runs at once, so the replayed key acts before the next frame.
	 */
	private static void resumePending() {
		if (savedState != -1) {
			if (savedState == 53) {
				InputManager.leftSoftPressed = true;
			} else {
				InputManager.selectPressed = true;
			}
			setState(savedState, savedMenu);
			savedState = -1;
			savedMenu = null;
			handleInput();
		}
	}

	/**
	 * Formats price * multiplier as hundredths with two decimals. 300 with multiplier 100 gives
	 * 30000, shown as 300.00. With multiplier 1, 5 gives 0.05, since remainders below 10 get a
	 * leading zero. `currencyName` goes after the number when `currencyPrefix` is true and before
	 * it otherwise.
	 */
	private static String formatPrice(int price) {
		int value = price * multiplier;
		return "" + (currencyPrefix ? "" : currencyName) + value / 100 + "."
				+ (value % 100 < 10 ? "0" : "") + value % 100 + (currencyPrefix ? currencyName : "");
	}

	/**
	 * Places `texts[30]`, which ends with `Strings.wapNumber`, and the name field for screen 110.
	 * If the text fits above the middle, it ends just above it with the field below; otherwise it
	 * starts at y 2 and the field follows it. With 3 rows of 14 pixels on a 208 pixel screen,
	 * `textBaseY` is 104 - 7 = 97 and `textY` is 97 - 42 = 55.
	 */
	private static void updateMapLayout() {
		texts[30].layout(GameConfig.screenWidth - (FontText.spaceWidth << 1), 0);
		int height = texts[30].layout(texts[30].maxWidth, 0) * FontText.lineAdvance;
		if ((GameConfig.screenHeight >> 1) - (FontText.lineAdvance >> 1) >= height) {
			textBaseY = (GameConfig.screenHeight >> 1) - (FontText.lineAdvance >> 1);
			textY = textBaseY - height;
		} else {
			textY = 2;
			textBaseY = textY + height;
		}
		setState((byte) 110, null);
	}
}
