/*
 * Runs the in-mission part of the game: level setup, the per-frame update, drawing, the shop, the
 * tank-customisation screen and the handling of incoming multiplayer frames. Nearly all state is
 * static and shared with Game, GameState and LevelManager. That state covers timers, HUD texts,
 * fixed-size pools of bonuses, items, projectiles and effects, player stats carried between
 * levels, and cursor positions for the menus. Each frame, update() first drains one network frame
 * when multiplayer is set, then switches on the byte field state; only state 3 and state 35 go on
 * to simulate the world, move projectiles and check collisions. draw() switches on the same state
 * value, so update() and draw() must agree on what each state number means. initLevel() creates
 * the managers, restartLevel() loads a map and clears the pools, and startRound() rebases every
 * timer on Midlet.lastFrameTime before entering state 3.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import phone.Midlet;

/**
 * The only per-instance fields are the lobby counters, the watched team index, the lock flag and
 * the last received frame. Everything else is static, so a single instance drives the whole
 * mission and its static helpers can be called from Game without it.
 */
public final class GameRules {
    /**
     * Campaign level files in play order. levelIndex points into this array, and levelIndex equal
     * to its length means the campaign is over. onLevelWon, the state 21 input handling and the
     * state 21 drawing all test that condition.
     */
    public static String[] levelFiles = {"a01_m00_p01.txt", "a01_m00_p02.txt", "a01_m00_p03.txt", "a01_m01_p01.txt",
            "a01_m01_p02.txt", "a01_m01_p03.txt", "a01_m02_p01.txt", "a01_m02_p02.txt", "a01_m03_p01.txt",
            "a01_m04_p01.txt", "a01_m05_p01.txt", "a01_m05_p02.txt", "a01_m06_p01.txt", "a02_m01_p01.txt",
            "a02_m01_p02.txt", "a02_m01_p03.txt", "a02_m02_p01.txt", "a02_m03_p01.txt", "a02_m03_p02.txt",
            "a02_m04_p01.txt", "a02_m05_p01.txt", "a02_m05_p02.txt", "a02_m06_p01.txt", "a02_m07_p01.txt",
            "a03_m01_p01.txt", "a03_m01_p02.txt", "a03_m01_p03.txt", "a03_m02_p01.txt", "a03_m03_p01.txt",
            "a03_m03_p02.txt", "a03_m04_p01.txt", "a03_m05_p01.txt", "a03_m06_p01.txt", "a03_m07_p01.txt",
            "a03_m08_p01.txt"};
    /**
     * Map files accepted when GameState.gameMode is 0. teamMapFiles is the list for mode 1; frame
     * 22 checks the host's chosen file against the matching list, and getMapFiles returns it.
     */
    public static String[] mapFiles;
    public static String[] teamMapFiles;
    /**
     * Guards the in-round frames 7, 24, 25, 26 and 27, which are ignored while it is false. Frame
     * 22 is accepted only while it is false.
     */
    public static boolean started;
    public static GameWorld gameWorld;
    /**
     * Index of the current campaign level. It also selects the briefing text Game.texts[256 +
     * levelIndex] shown with key 1.
     */
    public static short levelIndex;
    /**
     * Time of the last one-second tick in update(). A tick fires once more than 1000 ms have
     * passed since this value, and the whole elapsed span is then taken off timeLeft.
     */
    public static long lastSecondTime;
    /**
     * Count of one-second ticks since startRound. On the side where GameState.menuIndex is 2, a
     * fresh multiplayer start ends after 60 ticks.
     */
    public static int secondsElapsed;
    /**
     * Set when play is left for the main menu or the shop. resumeTimers adds the paused span to
     * every running start time so that paused time is not counted.
     */
    public static long pauseStartTime;
    /**
     * Reference time for the per-second countdown of the active speed or fire bonus in
     * drawBonusTimer.
     */
    public static long lastBonusTick;
    /**
     * Remaining round time in milliseconds. It is decremented by the real elapsed span at each
     * tick, so it can go below zero; updateTimerText clamps the displayed value.
     */
    public static long timeLeft;
    /**
     * Cached "mm:ss" text, rebuilt by updateTimerText and not on every frame. bonusTimerText holds
     * ":ss" for the active bonus and is null while no bonus runs.
     */
    public static FontText timerText;
    public static FontText bonusTimerText;
    /**
     * Distance from the right screen edge at which the round timer is drawn. It equals the width
     * of "00:00" plus half a space and is measured once per round in startRound.
     */
    public static int timerX;
    /**
     * Last time an enemy was seen inside the view. It starts at -1 so the radar stays off until
     * startRound sets it; update() calls updateRadar once 30 000 ms have passed since this value.
     */
    public static long targetCheckTime;
    /**
     * Direction flags for the red off-screen arrows drawn by drawHud in single-player. updateRadar
     * clears all four and sets at most one horizontal and one vertical flag.
     */
    public static boolean arrowUp;
    public static boolean arrowDown;
    public static boolean arrowLeft;
    public static boolean arrowRight;
    /**
     * Map file chosen by the host, as received in frame 22.
     */
    public static String mapFile;
    public static boolean multiplayer;
    /**
     * Set when a multiplayer game runs without a network. It makes the lobby skip the wait for a
     * ready frame and changes where the customise screen leads.
     */
    public static boolean localMode;
    /**
     * Time of the last win/lose check; updatePeriodic runs LevelManager.checkWinLose once more
     * than periodicInterval (1000 ms) has passed since it.
     */
    public static long lastPeriodicTime;
    public static long periodicInterval;
    /**
     * The player's respawnsLeft copied at the end of a level; on a loss the value is reduced by
     * one, and with no player tank it becomes -1. resetPlayerStats sets it to 10 for a new
     * campaign.
     */
    public static int lastLevelId;
    /**
     * Player stats carried to the next level. The health and shield values are stored as whole
     * percentages of their maxima, e.g. 75 health of 150 is kept as 50.
     */
    public static int savedMaxHp;
    public static int savedHpPercent;
    public static int savedMaxShield;
    public static int savedShieldPercent;
    /**
     * Pixels by which the selected weapon icon is pushed down inside the weapon bar.
     */
    public static byte selectedIconLift;
    /**
     * Ammo per weapon index and whether each weapon is available, copied from the player when a
     * level is won. The constructor allocates both with nine entries, the same count that
     * onLevelWon and resetPlayerStats loop over.
     */
    public static short[] savedAmmo;
    public static boolean[] savedWeapons;
    /**
     * The two customise bars. Each step moves 10 from one bar to the other, so their sum stays at
     * the starting 300; each is kept between PlayerStats.barMin and barMax - barMin, and each is
     * drawn as a fraction of 300.
     */
    public static int lowerBarValue;
    public static int upperBarValue;
    /**
     * bestScore is the highest totalScore reached so far. totalScore is the sum of mission scores
     * over the campaign.
     */
    public static int bestScore;
    public static int totalScore;
    public static int combo;
    public static long levelStartTime;
    /**
     * HUD texts at x 34, 62, 97 and 133 of the bottom bar. Entry 3 holds the ammo of the selected
     * weapon and is refreshed on every weapon change. Entries 1 and 2 are set to "0" when frame 37
     * reports the local tank dead, and entry 0 is drawn only in single-player.
     */
    public static FontText[] hudTexts;
    public static Sprite[] extraSprites;
    public static Sprite[] iconSprites;
    public static Sprite guiSprite;
    /**
     * Number of weapon icons drawn so far in the current drawHud pass. Each icon is placed 19
     * pixels further to the right.
     */
    private static short weaponSlotCount;
    public static Image hudImage;
    /**
     * Baseline of the HUD texts, 14 pixels above the bottom edge, set in initLevel.
     */
    private static short hudTextY;
    /**
     * The weapon bar opens on a star or pound key and closes once 1000 ms pass without another
     * press; weaponBarTime is that last press.
     */
    private static boolean weaponBarVisible;
    private static long weaponBarTime;
    public static LevelManager levelManager;
    /**
     * Score constants for onLevelWon: 150 points per kill, and an accuracy multiplier of kills * 4
     * * 5 / shotsFired in integer arithmetic.
     */
    public static int killScore;
    public static int scoreFactorA;
    public static int scoreFactorB;
    /**
     * Selected row on the customise screen: 0 skin page, 1 skin within the page, 2 upper bar, 3
     * lower bar.
     */
    public static byte customizeRow;
    public static Sprite tankIcon;
    public static int tankIconWidth;
    public static int tankIconHeight;
    /**
     * Arrow sprite drawn next to the selected customise row and at the shop edges. The right-hand
     * copy is drawn with transform 2 and then reset to 0 for the next use.
     */
    public static Sprite arrowSprite;
    public static Sprite spareArrowSprite;
    public static int arrowMargin;
    public static int barHeight;
    public static int iconOffset;
    public static int tankIconX;
    public static int tankIconY;
    public static int barX;
    public static int upperBarY;
    public static int barWidth;
    public static int lowerBarY;
    /**
     * Skin pages and skins per page, both 3, so the first frame of a page is skinPage *
     * skinsPerPage; page 2 starts at frame 6.
     */
    public static byte skinPages;
    public static byte skinPage;
    public static int skinsPerPage;
    public static byte skinFrame;
    /**
     * Last frame taken from GameState.getFrame. It is replaced on every handleMessages call and is
     * null when no frame was waiting.
     */
    public Frame message = new Frame();
    public static String playerName;
    private static FontText errorText;
    /**
     * Current mission state, read by both update() and draw(). setState also asks for a repaint.
     */
    public static byte state;
    public static byte subState;
    /**
     * Lobby counters recomputed in state 4: playerCount counts human seats and readyCount those
     * marked used. roundReady is set by frame 30 and lets the round start.
     */
    public int playerCount = 0;
    public int readyCount = 0;
    public boolean roundReady = false;
    /**
     * Menu of other human players, rebuilt by rebuildPlayerMenu and shown in state 5.
     */
    public static Menu playerMenu;
    /**
     * Time of the last menu step in state 5. Held keys repeat every 300 ms, and the value is reset
     * to 0 when neither direction is held so that the next press acts at once.
     */
    private static long lastScrollTime;
    /**
     * Times at which the join, leave and drop notices appeared. Each notice is drawn for
     * noticeDuration (3000 ms) after its time.
     */
    public static long joinNoticeTime;
    public static long leaveNoticeTime;
    public static long dropNoticeTime;
    private static short noticeDuration;
    private static FontText joinNotice;
    private static FontText leaveNotice;
    private static FontText dropNotice;
    /**
     * Kill count texts for the scoreboard, indexed like scoreNames by slotIndex.
     */
    public static FontText[] killTexts;
    /**
     * Seat layout outside team mode: teams 1 to maxPlayers - 1 may be humans, teams maxPlayers to
     * maxPlayers + botCount - 1 are bots, and team 0 is the local player.
     */
    public static byte maxPlayers;
    public static byte botCount;
    /**
     * Maps each row of playerMenu to its seat index minus one; unused rows hold -1.
     */
    public static byte[] menuSlots;
    /**
     * The bonus pool holds bonusBaseCount + bonusExtraCount entries, 40 with the values set below.
     * Frames 11 and 33 address it by index.
     */
    public static int bonusBaseCount;
    public static int bonusExtraCount;
    public static Vector spawnQueue;
    public static Vector tileQueue;
    public static Vector effectQueue;
    public static Decoration[] bonuses;
    public static byte bonusDropChance;
    /**
     * Number of leading entries of items that the update and collision loops scan.
     */
    public static byte itemCount;
    public static Decoration[] items;
    public static Decoration[] effects;
    public static long bonusRespawnTime;
    public static long lastSpawnTime;
    public static int shotsFired;
    public static int shotsMissed;
    public static short lossCount;
    public static short minesTriggered;
    public static short enemiesDestroyed;
    public static final int[] countedTiles;
    public static byte pickupCount;
    /**
     * Team index whose tank is watched in state 12. slotLocked is set when left or right is
     * pressed while GameState.isLocked() is true, and alt-select clears it.
     */
    private int selectedSlot = 0;
    private boolean slotLocked = false;
    /**
     * Fixed projectile pool. A projectile's index is sent in frames 12, 32 and 40, so both sides
     * of a multiplayer game refer to the same slot.
     */
    public static short maxProjectiles;
    public static Decoration[] projectiles;
    /**
     * Indices of projectiles near the camera, rebuilt every frame. visibleCount entries are valid
     * and the rest hold -1.
     */
    public static short[] visibleProjectiles;
    public static short visibleCount;
    public static int lastProjectileIndex;
    /**
     * Name texts per seat for the player menu and for the scoreboard, indexed by slotIndex.
     */
    public static FontText[] menuNames;
    public static FontText[] scoreNames;
    public int radius = 10;
    /**
     * Toggled by key 5 in play and in state 12.
     */
    private static boolean hintsVisible;
    /**
     * Result sent in frame 34. In team mode 0 and 1 select texts 326 and 327; any other value
     * shows text 111.
     */
    public static byte roundResult;
    /**
     * Extra camera offset ahead of the followed tank, in pixels. drawMap clamps it to one tile
     * (±24).
     */
    private static byte cameraOffsetX;
    private static byte cameraOffsetY;
    private static byte cameraLead;
    private static long lastCameraTime;
    /**
     * Snow flakes stored as parallel arrays with room for 75. A flake is added only while
     * snowCount + 1 < 75, so at most 74 exist.
     */
    private static short[] snowX;
    private static short[] snowY;
    private static byte[] snowShade;
    private static byte[] snowAge;
    private static short snowCount;
    /**
     * Items offered in the shop. Their descriptions are Game.texts[shopTextBase + i]; shopSelected
     * is the chosen item and shopScroll the first visible one.
     */
    private static Decoration[] shopItems;
    public static short shopTextBase;
    public static int shopSelected;
    public static int shopScroll;
    /**
     * Shop layout values computed by initShop: the cell size in pixels, the number of cells that
     * fit, the x of the first cell, the row y, and the height of the description area.
     */
    public static int shopCellSize;
    public static int shopVisible;
    public static int shopStartX;
    public static int shopY;
    public static int shopTextHeight;
    /**
     * Screen shake start time and amplitude, set by startShake.
     */
    public static long shakeStartTime;
    public static short shakeAmount;
    /** 1 on screens 132 pixels wide or less; set by Game. */
    public static int compactMode;
    /** Initial cursor of Game's bonus menu. */
    public static int defaultChoice;

    static {
        mapFiles = new String[]{"dm_leto_04.txt", "dm_winter_02.txt", "dm_leto_01.txt"};
        teamMapFiles = new String[]{"dtb_01_t01.txt", "dtb_02_t02.txt"};
        started = false;
        levelIndex = 0;
        lastSecondTime = 0L;
        secondsElapsed = 0;
        pauseStartTime = 0L;
        lastBonusTick = 0L;
        timeLeft = 0L;
        timerText = null;
        bonusTimerText = null;
        timerX = 0;
        targetCheckTime = -1L;
        mapFile = null;
        multiplayer = false;
        localMode = false;
        // Captures the frame time when the class loads; startRound sets it again for each round.
        lastPeriodicTime = Midlet.lastFrameTime;
        periodicInterval = 1000L;
        savedMaxHp = 100;
        savedHpPercent = 100;
        savedMaxShield = 100;
        savedShieldPercent = 100;
        selectedIconLift = 2;
        savedAmmo = null;
        savedWeapons = null;
        lowerBarValue = 150;
        upperBarValue = 150;
        bestScore = 0;
        totalScore = 0;
        combo = 0;
        levelStartTime = 0L;
        hudTexts = new FontText[4];
        extraSprites = new Sprite[10];
        iconSprites = new Sprite[10];
        guiSprite = null;
        weaponSlotCount = 0;
        hudImage = null;
        hudTextY = 0;
        weaponBarVisible = false;
        weaponBarTime = 0L;
        levelManager = null;
        killScore = 150;
        scoreFactorA = 4;
        scoreFactorB = 5;
        customizeRow = 0;
        tankIcon = null;
        tankIconWidth = 0;
        tankIconHeight = 0;
        arrowSprite = null;
        spareArrowSprite = null;
        arrowMargin = 0;
        barHeight = 0;
        iconOffset = 0;
        tankIconX = 0;
        tankIconY = 0;
        barX = 0;
        upperBarY = 0;
        barWidth = 0;
        lowerBarY = 0;
        skinPages = 3;
        skinPage = 0;
        skinsPerPage = 3;
        skinFrame = 0;
        playerName = "";
        state = 0;
        subState = 0;
        playerMenu = null;
        lastScrollTime = 0L;
        joinNoticeTime = 0L;
        leaveNoticeTime = 0L;
        dropNoticeTime = 0L;
        noticeDuration = 3000;
        killTexts = new FontText[10];
        maxPlayers = 7;
        botCount = 0;
        menuSlots = new byte[10];
        bonusBaseCount = 10;
        bonusExtraCount = 30;
        spawnQueue = new Vector<>();
        tileQueue = new Vector<>();
        effectQueue = new Vector<>();
        // Bonus pool size is fixed here from the two counts; changing them later does not resize
        // it.
        bonuses = new Decoration[bonusBaseCount + bonusExtraCount];
        bonusDropChance = 15;
        items = new Decoration[50];
        effects = new Decoration[5];
        bonusRespawnTime = 40000L;
        lossCount = 0;
        minesTriggered = 0;
        enemiesDestroyed = 0;
        countedTiles = new int[]{45};
        pickupCount = 0;
        maxProjectiles = 140;
        // The projectile pool and its visibility list share the same capacity, so an index stored
        // in visibleProjectiles is always a valid projectile slot.
        projectiles = new Decoration[maxProjectiles];
        visibleProjectiles = new short[maxProjectiles];
        visibleCount = 0;
        lastProjectileIndex = projectiles.length - 1;
        menuNames = new FontText[10];
        scoreNames = new FontText[10];
        hintsVisible = false;
        roundResult = 0;
        cameraLead = 12;
        snowX = new short[75];
        snowY = new short[75];
        snowShade = new byte[75];
        snowAge = new byte[75];
        snowCount = 0;
        shopItems = null;
        // The 13 shop descriptions occupy Game.texts[127] to Game.texts[139], one per entry of
        // shopItems.
        shopTextBase = 127;
        shopSelected = 0;
        shopScroll = 0;
        shopTextHeight = 0;
    }

    public GameRules() {
        // Tile renderer with 24-pixel tiles covering the whole screen except the 18-pixel HUD
        // strip at the bottom, where drawHudBar draws hudImage.
        LevelManager.tileRenderer = new TileMap(24, 0, 0, GameConfig.screenWidth, (short) (GameConfig.screenHeight - 18), true);
        savedAmmo = new short[9];
        savedWeapons = new boolean[9];
    }

    /**
     * Reads the object shape tables, then creates the LevelManager and GameWorld. It also lays out
     * four message texts to the screen width and places the HUD text baseline.
     */
    public static void initLevel() {
        loadObjects();
        levelManager = new LevelManager();
        gameWorld = new GameWorld();
        Game.texts[104].layout(GameConfig.screenWidth - Game.margin * 2, 0);
        Game.texts[102].layout(GameConfig.screenWidth - Game.margin * 2, 0);
        Game.texts[109].layout(GameConfig.screenWidth - (FontText.spaceWidth << 1), 0);
        Game.texts[110].layout(GameConfig.screenWidth - (FontText.spaceWidth << 1), 0);
        hudTextY = (short) (GameConfig.screenHeight - 14);
    }

    public static void resetScores() {
        bestScore = 0;
        combo = 0;
    }

    /**
     * The time limit is taken from the level only when GameState.menuIndex is 1. Otherwise the
     * caller sets timeLeft beforehand, as frame 7 does.
     */
    public static void startRound() {
        if (GameState.menuIndex == 1) {
            timeLeft = LevelManager.timeLimit;
        }
        cameraOffsetX = 0;
        cameraOffsetY = 0;
        // Measures a full "00:00" so that the right edge of the timer stays put while its digits
        // change.
        timerX = new FontText("00:00").totalWidth + (FontText.spaceWidth >> 1);
        // All round timers restart from the current frame time, so nothing accrued before the
        // round counts: the periodic check, the second tick, the radar and the spawn time.
        lastPeriodicTime = Midlet.lastFrameTime;
        lastSecondTime = Midlet.lastFrameTime;
        secondsElapsed = 0;
        targetCheckTime = Midlet.lastFrameTime;
        lastSpawnTime = Midlet.lastFrameTime;
        updateTimerText();
        if (GameConfig.musicEnabled) {
            Game.sound.stopAll();
        }
        // Entering state 3 makes update() run the play loop from the next frame on.
        state = 3;
        Game.repaint = true;
    }

    /**
     * Loads HUD images, the map and the level objects, and marks seat 0 with type 1, the type the
     * lobby and player menu treat as a human. Projectile slots and snow are then emptied so
     * nothing from the previous attempt survives.
     */
    public static void restartLevel() {
        loadHudImages();
        LevelManager.loadMap();
        LevelManager.buildLevel();
        GameWorld.loadLevel();
        GameState.slotTypes[0] = 1;
        int index = maxProjectiles;
        while (--index >= 0) {
            projectiles[index] = null;
        }
        snowCount = 0;
    }

    public static void resume() {
        resumeTimers();
        state = 3;
        Game.repaint = true;
    }

    /** Shifts all running timers by the time spent paused. */
    private static void resumeTimers() {
        // Example: pausing at 10 000 ms and resuming at 15 000 ms moves a speedBoostStart of 8 000
        // to 13 000, so the boost still has the time it had left. A start value of 0 means the
        // effect is inactive and is left unchanged.
        levelStartTime += Midlet.lastFrameTime - pauseStartTime;
        PlayerStats player;
        if ((player = LevelManager.tanks[GameState.playerTeam][GameState.playerSlot]).speedBoostStart != 0L) {
            player.speedBoostStart += Midlet.lastFrameTime - pauseStartTime;
        }
        if (player.fireBoostStart != 0L) {
            player.fireBoostStart += Midlet.lastFrameTime - pauseStartTime;
        }
        if (player.slowdownStart != 0L) {
            player.slowdownStart += Midlet.lastFrameTime - pauseStartTime;
        }
        if (player.pulseStart != 0L) {
            player.pulseStart += Midlet.lastFrameTime - pauseStartTime;
        }
        // Rebasing both tick references keeps the first tick after a pause from subtracting the
        // paused time from the bonus or the round.
        lastBonusTick = Midlet.lastFrameTime;
        lastSecondTime = Midlet.lastFrameTime;
        updateTimerText();
    }

    /**
     * Does nothing if the player tank is already destroyed. Otherwise it stores the player's stats
     * for the next level, scores the mission and moves to state 21.
     */
    public static void onLevelWon() {
        Unit player;
        if (!(player = LevelManager.tanks[GameState.playerTeam][GameState.playerSlot]).destroyed) {
            Game.sound.play(1, 1);
            LevelManager.clearCells();
            lastLevelId = player.respawnsLeft;
            savedMaxHp = player.maxHealth;
            savedHpPercent = 100 * player.health / player.maxHealth;
            savedMaxShield = player.capacity;
            savedShieldPercent = 100 * player.shield / player.capacity;
            for (int i = 0; i < 9; i++) {
                savedAmmo[i] = player.ammo[i];
                savedWeapons[i] = player.weaponReady[i];
            }
            if (player.shotsFired != 0) {
                // Example: 10 kills, 100 penalty and 40 shots give (1500 - 100) * (10 * 4 * 5 /
                // 40) = 1400 * 5 = 7000. With no shots fired the multiplier is skipped, and any
                // negative result is raised to 0.
                player.missionScore = (player.kills * killScore - player.penalty)
                        * (player.kills * scoreFactorA * scoreFactorB / player.shotsFired);
            }
            if (player.missionScore < 0) {
                player.missionScore = 0;
            }
            totalScore += player.missionScore;
            shotsFired += player.shotsFired;
            if (bestScore < totalScore) {
                bestScore = totalScore;
            }
            // Advancing the index before the check means the achievement block runs only after the
            // last level of the list is won.
            levelIndex++;
            if (levelFiles.length == levelIndex) {
                if (bestScore >= 1000000 && !SeriesSettings.hasAchievement(3)) {
                    SeriesSettings.setAchievement(3, true);
                }
                if (pickupCount >= 30 && !SeriesSettings.hasAchievement(4)) {
                    SeriesSettings.setAchievement(4, true);
                }
                if (lossCount <= 5 && !SeriesSettings.hasAchievement(2)) {
                    SeriesSettings.setAchievement(2, true);
                }
                // Accuracy achievement example: 200 shots with 30 misses gives 3000 / 200 = 15,
                // which still qualifies.
                if (shotsFired != 0 && shotsMissed * 100 / shotsFired <= 15 && !SeriesSettings.hasAchievement(1)) {
                    SeriesSettings.setAchievement(1, true);
                }
                if (!SeriesSettings.hasAchievement(0) && minesTriggered >= 100) {
                    SeriesSettings.setAchievement(0, true);
                }
                if (!SeriesSettings.hasAchievement(5) && enemiesDestroyed >= 1000) {
                    SeriesSettings.setAchievement(5, true);
                }
                // In the demo build every achievement is granted at the end of the campaign,
                // whatever the counters say.
                if (GameConfig.isDemo) {
                    SeriesSettings.setAchievement(2, true);
                    SeriesSettings.setAchievement(4, true);
                    SeriesSettings.setAchievement(1, true);
                    SeriesSettings.setAchievement(0, true);
                    SeriesSettings.setAchievement(3, true);
                    SeriesSettings.setAchievement(5, true);
                }
            }
            SeriesSettings.save(false);
            state = 21;
        }
    }

    /**
     * Runs when there is no player tank or the player tank is not flagged destroyed. Outside
     * multiplayer it saves the respawn counter reduced by one, then shows state 22.
     */
    public static void onLevelLost() {
        PlayerStats player;
        if ((player = LevelManager.tanks[GameState.playerTeam][GameState.playerSlot]) == null || !player.destroyed) {
            Game.sound.play(2, 1);
            LevelManager.clearCells();
            if (!multiplayer) {
                if (player == null) {
                    lastLevelId = 0;
                } else {
                    lastLevelId = player.respawnsLeft;
                }
                lastLevelId--;
                SeriesSettings.save(false);
            }
            state = 22;
        }
    }

    /**
     * Checks collisions of every tank with bonuses, items and projectiles.
     */
    private void updateCollisions() {
        // Tanks are matched by their previous tile (prevX, prevY) against bonuses and items, and
        // by collides() against projectiles. Nothing is checked when GameState.menuIndex is 2;
        // that side receives the results in frames 32, 33 and 10.
        int team = LevelManager.tanks.length;
        while (--team >= 0) {
            int slot = LevelManager.tanks[team].length;
            while (--slot >= 0) {
                Unit tank;
                if ((tank = LevelManager.tanks[team][slot]) != null && GameState.menuIndex != 2) {
                    for (int i = 0; i < bonuses.length; i++) {
                        Decoration bonus;
                        if ((bonus = bonuses[i]) != null && tank.prevX == bonus.tileX && tank.prevY == bonus.tileY
                                && bonus.state != 4) {
                            applyBonus(tank, bonus);
                        }
                    }
                    // Item checks run outside multiplayer, or in multiplayer only when
                    // GameState.menuIndex is 1.
                    if (!multiplayer || multiplayer && GameState.menuIndex == 1) {
                        int itemIndex = itemCount;
                        while (--itemIndex >= 0) {
                            Decoration item;
                            // Only items with effect types 26 to 29 react to a tank, and only when
                            // they are not in state 2 or 4. Outside multiplayer each trigger also
                            // counts towards minesTriggered.
                            if ((item = items[itemIndex]) != null && item.state != 2 && tank.prevX == item.tileX
                                    && tank.prevY == item.tileY && item.state != 4
                                    && (item.effectType == 26 || item.effectType == 27 || item.effectType == 28 || item.effectType == 29)) {
                                if ((item.effectType == 26 || item.effectType == 27 || item.effectType == 28 || item.effectType == 29)
                                        && !multiplayer) {
                                    minesTriggered++;
                                }
                                item.settleOnGrid();
                            }
                        }
                    }
                    int projectileIndex = maxProjectiles;
                    while (--projectileIndex >= 0) {
                        Decoration projectile;
                        // A projectile hits any tank other than its owner's team and slot pair. It
                        // also hits its own tank once it has been made active.
                        if ((projectile = projectiles[projectileIndex]) != null && projectile.state != 2
                                && (projectile.active || projectile.slot != tank.slot || projectile.team != tank.team)
                                && collides(tank, projectile)) {
                            applyHit(tank, projectile);
                        }
                    }
                }
            }
        }
    }

    /**
     * Hit test between a tank and a projectile, using the tank's tile, previous tile and pixel
     * offset along a single axis. The tank is hit on its current tile while that offset is under
     * 16, or on its previous tile while the offset is over 16. Example: a projectile on the
     * current tile with offsetX 10 and offsetY 0 is a hit; with offsetX 20 it hits only if it lies
     * on the previous tile. An offset of exactly 16 matches neither case.
     */
    private static boolean collides(Unit tank, Decoration projectile) {
        if (tank.tileX == projectile.tileX && tank.tileY == projectile.tileY
                || tank.prevX == projectile.tileX && tank.prevY == projectile.tileY) {
            if (tank.tileX == projectile.tileX && tank.tileY == projectile.tileY
                    && (Math.abs(tank.offsetX) < 16 && tank.offsetY == 0 || Math.abs(tank.offsetY) < 16 && tank.offsetX == 0)) {
                return true;
            }
            if (tank.prevX == projectile.tileX && tank.prevY == projectile.tileY
                    && (Math.abs(tank.offsetX) > 16 && tank.offsetY == 0 || Math.abs(tank.offsetY) > 16 && tank.offsetX == 0)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Vibrates for the local player or for tanks flagged vibrates. It scales the projectile by
     * direction, applies it to the tank, shows the damage, credits a kill and settles the
     * projectile.
     */
    private static void applyHit(Unit tank, Decoration projectile) {
        if (tank.slot == GameState.playerSlot && tank.team == GameState.playerTeam || tank.vibrates) {
            Midlet.vibrate(250);
        }
        // hits from the front are weakened, hits from behind strengthened
        if (tank.facingDir == 4 && projectile.direction == 0 || tank.facingDir == 0 && projectile.direction == 4
                || tank.facingDir == 8 && projectile.direction == -8 || tank.facingDir == -8 && projectile.direction == 8) {
            // Example: power 40 becomes 30 here and 50 in the branch below. The change is written
            // back into the projectile before receive() reads it.
            projectile.hitPoints = projectile.hitPoints * 75 / 100;
            projectile.power = projectile.power * 75 / 100;
        } else if (tank.facingDir == projectile.direction) {
            projectile.hitPoints = projectile.hitPoints * 125 / 100;
            projectile.power = projectile.power * 125 / 100;
        }
        int oldHp = tank.health;
        int oldShield = tank.shield;
        tank.receive(projectile);
        if (GameConfig.showDamageNumbers && (tank.team != GameState.playerTeam
                || tank.team == GameState.playerTeam && tank.slot != GameState.playerSlot)) {
            int change;
            // Health and shield change are summed and scaled by 100/150. Example: losing 30 health
            // and 15 shield gives -45 * 100 / 150 = -30. Numbers are shown only on tanks other
            // than the local player, and a change that rounds to 0 shows nothing.
            if ((change = (tank.health - oldHp + (tank.shield - oldShield)) * 100 / 150) > 0) {
                FloatingText text = new FloatingText(new StringBuffer().append("+").append(String.valueOf(change)).toString(),
                        (short) tank.tileX, (short) tank.tileY);
                tank.effects.addElement(text);
            } else if (change < 0) {
                FloatingText text = new FloatingText(String.valueOf(change), (short) tank.tileX, (short) tank.tileY);
                tank.effects.addElement(text);
            }
        }
        // A kill is credited to the projectile's owner only while the target is not yet flagged
        // destroyed, and not when GameState.menuIndex is 2, where frame 35 carries kill counts.
        if (tank.health <= 0 && !tank.destroyed && GameState.menuIndex != 2) {
            LevelManager.tanks[projectile.team][projectile.slot].kills++;
        } else if (tank.destroyed) {
            tank.explosionStart = 0L;
            tank.burnStart = 0L;
        }
        projectile.settleOnGrid();
    }

    /**
     * Applies a bonus with the same damage-number display as applyHit. A bonus of effect type 25
     * is not settled, so it stays in play after being taken.
     */
    private static void applyBonus(Unit tank, Decoration bonus) {
        if (bonus != null && bonus.state != 2) {
            int oldHp = tank.health;
            int oldShield = tank.shield;
            tank.receive(bonus);
            if (GameConfig.showDamageNumbers && (tank.team != GameState.playerTeam
                    || tank.team == GameState.playerTeam && tank.slot != GameState.playerSlot)) {
                int change;
                if ((change = (tank.health - oldHp + (tank.shield - oldShield)) * 100 / 150) > 0) {
                    FloatingText text = new FloatingText(new StringBuffer().append("+").append(String.valueOf(change)).toString(),
                            (short) tank.tileX, (short) tank.tileY);
                    tank.effects.addElement(text);
                } else if (change < 0) {
                    FloatingText text = new FloatingText(String.valueOf(change), (short) tank.tileX, (short) tank.tileY);
                    tank.effects.addElement(text);
                }
            }
            if (bonus.effectType != 25) {
                bonus.settleOnGrid();
            }
        }
    }

    private static void updatePeriodic() {
        if (Midlet.lastFrameTime - lastPeriodicTime > periodicInterval) {
            LevelManager.checkWinLose();
            lastPeriodicTime = Midlet.lastFrameTime;
        }
    }

    private static void drawTimer(Graphics graphics) {
        timerText.drawText(graphics, GameConfig.screenWidth - timerX, 0);
    }

    /** Formats the remaining time as mm:ss. */
    private static void updateTimerText() {
        // Example: 125 000 ms gives 2 minutes and 5 seconds, shown as "02:05". A negative timeLeft
        // shows "00:00", and 100 minutes or more print three digits.
        long seconds = timeLeft / 1000L % 60L;
        long minutes;
        if ((minutes = timeLeft / 1000L / 60L) < 0L) {
            minutes = 0L;
        }
        if (seconds < 0L) {
            seconds = 0L;
        }
        timerText = new FontText(new StringBuffer()
                .append(minutes < 10L ? new StringBuffer().append("0").append(minutes).toString()
                : new StringBuffer().append("").append(minutes).toString())
                .append(seconds < 10L ? new StringBuffer().append(":0").append(seconds).toString()
                : new StringBuffer().append(":").append(seconds).toString()).toString());
    }

    public final void update() {
        // Frames are handled before the state switch, so a state set by a frame takes effect in
        // this same call.
        if (multiplayer) {
            handleMessages();
        }
        // Inside the labelled block, "break runGame" leaves the switch and continues with the play
        // loop below it. "break handleState" and a plain break reach the return at the end of the
        // block, so states other than 3 and 35 skip the simulation.
        runGame: {
            handleState: switch (state) {
                case 3:
                    break runGame;
                case 4:
                    {
                        // Lobby pass: counts human seats and those marked used in
                        // GameState.slotUsed, and builds their name texts. Bot seats get text 311
                        // plus a running number and command -2.
                        playerCount = 0;
                        readyCount = 0;
                        int botNumber = 1;
                        if (GameState.gameMode == 1) {
                            for (int team = 0; team < LevelManager.tanks.length; team++) {
                                for (int slot = 0; slot < LevelManager.tanks[team].length; slot++) {
                                    // In team mode only teams 0 and 1 are walked. The last slot of
                                    // a team that is not a human seat gets text 325 instead of a
                                    // numbered bot name and keeps its command.
                                    if (team < 2) {
                                        byte index = slotIndex((byte) team, (byte) slot);
                                        if (!isBotSlot((byte) team, (byte) slot)) {
                                            readyCount++;
                                            playerCount++;
                                            if (!GameState.slotUsed[index]) {
                                                readyCount--;
                                            }
                                            if (team == GameState.playerTeam && slot == GameState.playerSlot) {
                                                scoreNames[index] = new FontText(playerName);
                                                menuNames[index] = new FontText(playerName);
                                            } else {
                                                scoreNames[index] = new FontText(GameState.slotNames[index]);
                                                menuNames[index] = new FontText(GameState.slotNames[index]);
                                            }
                                        } else if (slot == LevelManager.tanks[team].length - 1) {
                                            scoreNames[index] = new FontText(Game.texts[325].glyphIndices);
                                            menuNames[index] = new FontText(Game.texts[325].glyphIndices);
                                        } else {
                                            scoreNames[index] = new FontText(Game.texts[311].glyphIndices);
                                            scoreNames[index].append(new FontText(new StringBuffer().append(" ").append(botNumber).toString()));
                                            menuNames[index] = new FontText(Game.texts[311].glyphIndices);
                                            menuNames[index].append(new FontText(new StringBuffer().append(" ").append(botNumber).toString()));
                                            LevelManager.tanks[team][slot].command = -2;
                                            botNumber++;
                                        }
                                    }
                                }
                            }
                        } else {
                            // Outside team mode, team 0 is the local player and is named after the
                            // loop. Seats past the humans and bots that still hold a tank have it
                            // removed from layer 1 of the cell grid and from the tank table.
                            for (int team = 1; team < maxPlayers + botCount; team++) {
                                Unit tank = LevelManager.tanks[team][0];
                                if (team < maxPlayers && GameState.slotTypes[team] == 1) {
                                    readyCount++;
                                    playerCount++;
                                    if (!GameState.slotUsed[team]) {
                                        readyCount--;
                                    }
                                    scoreNames[team] = new FontText(GameState.slotNames[team]);
                                    menuNames[team] = new FontText(GameState.slotNames[team]);
                                } else if (team >= maxPlayers && team < maxPlayers + botCount) {
                                    tank.command = -2;
                                    scoreNames[team] = new FontText(Game.texts[311].glyphIndices);
                                    scoreNames[team].append(new FontText(new StringBuffer().append(" ").append(botNumber).toString()));
                                    menuNames[team] = new FontText(Game.texts[311].glyphIndices);
                                    menuNames[team].append(new FontText(new StringBuffer().append(" ").append(botNumber).toString()));
                                    botNumber++;
                                } else if (tank != null) {
                                    LevelManager.cells[1][tank.tileX][tank.tileY] = null;
                                    LevelManager.tanks[team][0] = null;
                                }
                            }
                            scoreNames[GameState.playerTeam] = new FontText(playerName);
                            menuNames[GameState.playerTeam] = new FontText(playerName);
                        }
                        // The round starts once every human seat is used and the lobby is cleared
                        // to go: local mode, a frame 30 from the host, or a locked session. It
                        // only starts on the side where GameState.menuIndex is 1; join or leave
                        // notices are then shown unless in local mode.
                        if (playerCount == readyCount && (localMode || roundReady || GameState.isLocked())
                                && GameState.menuIndex == 1) {
                            startRound();
                            roundReady = false;
                            readyCount = 0;
                            playerCount = 0;
                            if (!localMode) {
                                showNotices();
                            }
                        }
                        return;
                    }
                case 5:
                    // Player menu: the left softkey or a locked session starts the round. Select
                    // shows the leave notice, rebuilds the menu and, on the menuIndex 2 side,
                    // resets the session and returns to the main menu. Up and down step the menu
                    // with a 300 ms repeat.
                    if (InputManager.leftSoftPressed) {
                        InputManager.clearKeys();
                        InputManager.leftSoftPressed = false;
                        startRound();
                    }
                    if (GameState.isLocked()) {
                        startRound();
                    }
                    if (playerMenu.stepChoice()) {
                        Game.repaint = true;
                    }
                    if (InputManager.selectPressed) {
                        InputManager.selectPressed = false;
                        Game.repaint = true;
                        showLeaveNotice();
                        rebuildPlayerMenu();
                        if (GameState.menuIndex == 2) {
                            GameState.resetAll();
                            Game.setState((byte) 8, Game.mainMenu);
                        }
                    } else {
                        if (InputManager.downPressed) {
                            if (Midlet.lastFrameTime - lastScrollTime > 300L) {
                                lastScrollTime = Midlet.lastFrameTime;
                                playerMenu.moveDown();
                                Game.repaint = true;
                            }
                            return;
                        }
                        if (InputManager.upPressed) {
                            if (Midlet.lastFrameTime - lastScrollTime > 300L) {
                                lastScrollTime = Midlet.lastFrameTime;
                                playerMenu.moveUp();
                                Game.repaint = true;
                            }
                            return;
                        }
                    }
                    lastScrollTime = 0L;
                    return;
                case 6:
                    if (InputManager.altSelectPressed) {
                        InputManager.altSelectPressed = false;
                        InputManager.clearKeys();
                        GameState.resetAll();
                        Game.setState((byte) 8, Game.mainMenu);
                        return;
                    }
                    break;
                case 7:
                case 11:
                    if (InputManager.selectPressed) {
                        InputManager.selectPressed = false;
                        InputManager.clearKeys();
                        returnToMenu();
                        return;
                    }
                    break;
                case 8:
                    // Buying needs enough coins for Strings.shopCosts of the selected item. The
                    // item is applied to tanks[0][0] through receive(), coins are saved, and Game
                    // is switched to its message state 14 with text 200.
                    if (InputManager.selectPressed && Game.coins >= Strings.shopCosts[shopSelected]) {
                        InputManager.clearKeys();
                        InputManager.selectPressed = false;
                        Game.coins -= Strings.shopCosts[shopSelected];
                        LevelManager.tanks[0][0].receive(shopItems[shopSelected]);
                        Game.sound.play(5, 1);
                        SeriesSettings.save(false);
                        Game.message = Game.texts[200];
                        Game.setState((byte) 14, null);
                        return;
                    }
                    // Leaving the shop rebases the timers paused when the shop was opened, then
                    // returns to play.
                    if (InputManager.leftSoftPressed) {
                        InputManager.leftSoftPressed = false;
                        InputManager.clearKeys();
                        resumeTimers();
                        state = 3;
                        return;
                    }
                    handleShopInput(Game.texts[shopTextBase + shopSelected]);
                    return;
                case 9:
                    // Text screen opened by showTextScreen: up and down scroll Game.listLabel, and
                    // select resumes play with rebased timers.
                    if (InputManager.upPressed) {
                        Game.repaint = true;
                        Game.listLabel.moveCursor(false);
                        return;
                    }
                    if (InputManager.downPressed) {
                        Game.repaint = true;
                        Game.listLabel.moveCursor(true);
                        return;
                    }
                    if (InputManager.selectPressed) {
                        InputManager.selectPressed = false;
                        InputManager.clearKeys();
                        resumeTimers();
                        state = 3;
                    }
                    break;
                case 12:
                    // Steps the watched team left, wrapping from 0 to maxPlayers - 1. It then
                    // keeps stepping, with the same wrap, until it reaches a team whose slotTypes
                    // entry is 1. A locked session only raises slotLocked so draw() shows text
                    // 156.
                    if (InputManager.leftPressed) {
                        InputManager.leftPressed = false;
                        if (!GameState.isLocked()) {
                            if (selectedSlot - 1 >= 0 && LevelManager.tanks[selectedSlot - 1][0] != null) {
                                selectedSlot--;
                            } else if (selectedSlot - 1 < 0) {
                                selectedSlot = maxPlayers - 1;
                            }
                            while (GameState.slotTypes[selectedSlot] != 1) {
                                if (selectedSlot == 0) {
                                    selectedSlot = maxPlayers - 1;
                                    continue;
                                }
                                selectedSlot--;
                            }
                        } else {
                            slotLocked = true;
                        }
                    } else if (InputManager.rightPressed) {
                        // Mirror of the left case: steps right, wraps from maxPlayers - 1 to 0,
                        // and skips teams whose slotTypes entry is not 1.
                        InputManager.rightPressed = false;
                        if (!GameState.isLocked()) {
                            if (selectedSlot + 1 < maxPlayers && LevelManager.tanks[selectedSlot + 1][0] != null) {
                                selectedSlot++;
                            } else if (selectedSlot + 1 == maxPlayers) {
                                selectedSlot = 0;
                            }
                            while (GameState.slotTypes[selectedSlot] != 1) {
                                if (selectedSlot == maxPlayers - 1) {
                                    selectedSlot = 0;
                                    continue;
                                }
                                selectedSlot++;
                            }
                        } else {
                            slotLocked = true;
                        }
                    }
                    if (InputManager.altSelectPressed) {
                        slotLocked = false;
                    }
                    // Key 0 opens the player menu (state 5) when GameState.menuIndex is 1, a menu
                    // exists and the session is not locked. lastKeyCode is zeroed so the key acts
                    // once.
                    if (Canvas.KEY_NUM0 == InputManager.lastKeyCode && GameState.menuIndex == 1) {
                        InputManager.clearKeys();
                        InputManager.lastKeyCode = 0;
                        if (playerMenu != null && !GameState.isLocked()) {
                            state = 5;
                        }
                    }
                    if (Canvas.KEY_NUM5 == InputManager.lastKeyCode) {
                        InputManager.clearKeys();
                        InputManager.lastKeyCode = 0;
                        if (hintsVisible) {
                            hintsVisible = false;
                        } else {
                            hintsVisible = true;
                        }
                        Game.repaint = true;
                    }
                    if (InputManager.leftSoftPressed) {
                        InputManager.leftSoftPressed = false;
                        Game.startMission();
                        Game.setState((byte) 8, Game.mainMenu);
                        Game.repaint = true;
                    }
                    if (GameState.playersChanged) {
                        showNotices();
                        rebuildPlayerMenu();
                        GameState.playersChanged = false;
                        return;
                    }
                    break;
                case 13:
                    if (InputManager.selectPressed) {
                        InputManager.selectPressed = false;
                        state = 12;
                        return;
                    }
                    if (InputManager.leftSoftPressed) {
                        InputManager.leftSoftPressed = false;
                        if (GameState.menuIndex == 1 && !GameState.isLocked() && !multiplayer) {
                            break;
                        }
                        Game.setState((byte) 8, Game.mainMenu);
                        return;
                    }
                    break;
                case 14:
                    if (InputManager.upPressed) {
                        InputManager.upPressed = false;
                        // Up moves to the previous row with wrap-around. When GameState.menuIndex
                        // is 2, row 0 (skin page) is left out, so up from row 1 goes to row 3.
                        switch (customizeRow) {
                            case 0:
                                customizeRow = 3;
                                break handleState;
                            case 1:
                                if (GameState.menuIndex == 2) {
                                    customizeRow = 3;
                                    break handleState;
                                }
                                customizeRow = 0;
                                break handleState;
                            case 2:
                                customizeRow = 1;
                                break handleState;
                            case 3:
                                customizeRow = 2;
                                break;
                            default:
                                break;
                        }
                        return;
                    }
                    if (InputManager.downPressed) {
                        InputManager.downPressed = false;
                        // Down moves to the next row with wrap-around; with GameState.menuIndex 2,
                        // down from row 3 goes to row 1, skipping row 0.
                        switch (customizeRow) {
                            case 0:
                                customizeRow = 1;
                                break handleState;
                            case 1:
                                customizeRow = 2;
                                break handleState;
                            case 2:
                                customizeRow = 3;
                                break handleState;
                            case 3:
                                if (GameState.menuIndex == 2) {
                                    customizeRow = 1;
                                    break handleState;
                                }
                                customizeRow = 0;
                                break;
                            default:
                                break;
                        }
                        return;
                    }
                    if (InputManager.rightPressed) {
                        switch (customizeRow) {
                            case 0:
                                InputManager.rightPressed = false;
                                // Pages are clamped rather than wrapped, and a page change jumps
                                // to that page's first skin. Example: page 1 becomes 2, frame 6.
                                if (skinPage < skinPages - 1) {
                                    skinPage++;
                                } else {
                                    skinPage = (byte) (skinPages - 1);
                                }
                                skinFrame = (byte) (skinPage * skinsPerPage);
                                tankIcon.setFrame(skinFrame);
                                break handleState;
                            case 1:
                                // Moves to the next skin only within the current page. Example: on
                                // page 1, frames 3 to 5 are reachable. Right is left pending when
                                // the edge is reached.
                                if (tankIcon.frameIndex < skinPages * (skinPage + 1) - 1) {
                                    InputManager.rightPressed = false;
                                    skinFrame++;
                                    tankIcon.setFrame(skinFrame);
                                    break handleState;
                                }
                                break;
                            case 2:
                                // Example: 150 and 150 become 140 lower and 160 upper. If upper
                                // passes barMax - barMin, both bars are pinned to their limits.
                                lowerBarValue -= 10;
                                upperBarValue += 10;
                                if (upperBarValue > PlayerStats.barMax - PlayerStats.barMin) {
                                    lowerBarValue = PlayerStats.barMin;
                                    upperBarValue = PlayerStats.barMax - PlayerStats.barMin;
                                    break handleState;
                                }
                                break;
                            case 3:
                                lowerBarValue += 10;
                                upperBarValue -= 10;
                                if (lowerBarValue > PlayerStats.barMax - PlayerStats.barMin) {
                                    lowerBarValue = PlayerStats.barMax - PlayerStats.barMin;
                                    upperBarValue = PlayerStats.barMin;
                                }
                                break;
                            default:
                                break;
                        }
                        return;
                    }
                    if (InputManager.leftPressed) {
                        switch (customizeRow) {
                            case 0:
                                InputManager.leftPressed = false;
                                if (skinPage > 0) {
                                    skinPage--;
                                } else {
                                    skinPage = 0;
                                }
                                skinFrame = (byte) (skinPage * skinsPerPage);
                                tankIcon.setFrame(skinFrame);
                                break handleState;
                            case 1:
                                if (tankIcon.frameIndex > skinPages * skinPage) {
                                    InputManager.leftPressed = false;
                                    skinFrame--;
                                    tankIcon.setFrame(skinFrame);
                                    break handleState;
                                }
                                break;
                            case 2:
                                lowerBarValue += 10;
                                upperBarValue -= 10;
                                if (upperBarValue < PlayerStats.barMin) {
                                    lowerBarValue = PlayerStats.barMax - PlayerStats.barMin;
                                    upperBarValue = PlayerStats.barMin;
                                    break handleState;
                                }
                                break;
                            case 3:
                                lowerBarValue -= 10;
                                upperBarValue += 10;
                                if (lowerBarValue < PlayerStats.barMin) {
                                    lowerBarValue = PlayerStats.barMin;
                                    upperBarValue = PlayerStats.barMax - PlayerStats.barMin;
                                }
                                break;
                            default:
                                break;
                        }
                        return;
                    }
                    // Both exits release the tank icon image so that state 14 reloads it on its
                    // next draw.
                    if (InputManager.leftSoftPressed) {
                        InputManager.clearKeys();
                        InputManager.leftSoftPressed = false;
                        Log.releaseImage(tankIcon.image);
                        tankIcon.image = null;
                        tankIcon = null;
                        System.gc();
                        if (multiplayer && !localMode) {
                            GameState.resetAll();
                            Game.setState((byte) 114, null);
                            return;
                        }
                        Game.setState((byte) 53, null);
                        return;
                    }
                    if (InputManager.selectPressed) {
                        InputManager.clearKeys();
                        InputManager.selectPressed = false;
                        Log.releaseImage(tankIcon.image);
                        tankIcon.image = null;
                        tankIcon = null;
                        System.gc();
                        if (GameState.menuIndex == 1) {
                            if (localMode) {
                                // In local team mode this builds the team menu: the player, then
                                // each bot, each with choices 323 and 324. The preset choice
                                // alternates 0, 1, 0, … down the list so consecutive entries start
                                // on different teams.
                                if (GameState.gameMode == 1) {
                                    FontText[] names;
                                    (names = new FontText[botCount + 1])[0] = new FontText(playerName);
                                    GameState.slotNames[0] = playerName;
                                    for (byte bot = 0; bot < botCount; bot++) {
                                        names[bot + 1] = new FontText(Game.texts[311].glyphIndices);
                                        names[bot + 1]
                                                .append(new FontText(new StringBuffer().append(" ").append(bot + 1).append(":")
                                                .toString()));
                                        GameState.slotNames[bot + 1] = String.valueOf(bot + 1);
                                    }
                                    GameState.teamMenu = new Menu(names);
                                    for (byte option = 0; option < GameState.teamMenu.size(); option++) {
                                        GameState.teamMenu.setChoices(option, new FontText[]{Game.texts[323], Game.texts[324]});
                                        GameState.teamMenu.setChoice(option, option % 2 == 0 ? 0 : 1);
                                    }
                                    GameState.teamMenu.setTitle(Game.texts[322]);
                                    GameState.teamMenu.layout(-1, -2);
                                    GameState.teamMenu.setCursor(0);
                                    Game.setState((byte) 121, GameState.teamMenu);
                                } else {
                                    Game.missionPhase = 0;
                                    Game.setState((byte) 60, null);
                                }
                            } else {
                                GameState.setScreenId((byte) 116);
                                Game.setState((byte) 114, null);
                            }
                            // Marks the local seat used so the lobby counts it as ready. When
                            // GameState.menuIndex is 2 the own team's seat is marked instead, and
                            // state 0 shows the waiting text.
                            GameState.slotUsed[0] = true;
                            return;
                        }
                        if (GameState.menuIndex == 2) {
                            GameState.slotUsed[GameState.playerTeam] = true;
                            state = 0;
                            return;
                        }
                    }
                    break;
                case 20:
                    if (InputManager.selectPressed) {
                        InputManager.selectPressed = false;
                        Game.setState((byte) 8, Game.mainMenu);
                        return;
                    }
                    break;
                case 21:
                    // After a won level, alt-select ends the campaign if the last level was won.
                    // With Game.firstRun set and levelIndex at 7 or more it parks in state 4 and
                    // opens Game state 111; otherwise it starts the next mission.
                    if (InputManager.altSelectPressed) {
                        InputManager.clearKeys();
                        InputManager.altSelectPressed = false;
                        if (levelFiles.length == levelIndex) {
                            Game.resetMission();
                            SeriesSettings.save(false);
                            Game.setState((byte) 8, Game.mainMenu);
                            return;
                        }
                        if (Game.firstRun && levelIndex >= 7) {
                            state = 4;
                            Game.setState((byte) 111, null);
                            return;
                        }
                        Game.startMission();
                        return;
                    }
                    // The left softkey returns to the menu with music, except after the final
                    // level where only alt-select is offered.
                    if (InputManager.leftSoftPressed && levelFiles.length != levelIndex) {
                        InputManager.clearKeys();
                        InputManager.leftSoftPressed = false;
                        if (GameConfig.musicEnabled) {
                            Game.sound.play(0, -1);
                        }
                        Game.setState((byte) 8, Game.mainMenu);
                        return;
                    }
                    break;
                case 22:
                    // After a lost level, alt-select retries the mission and the left softkey
                    // returns to the menu with music.
                    if (InputManager.altSelectPressed) {
                        InputManager.clearKeys();
                        InputManager.altSelectPressed = false;
                        Game.startMission();
                        return;
                    }
                    if (InputManager.leftSoftPressed) {
                        InputManager.clearKeys();
                        InputManager.leftSoftPressed = false;
                        if (GameConfig.musicEnabled) {
                            Game.sound.play(0, -1);
                        }
                        Game.setState((byte) 8, Game.mainMenu);
                        return;
                    }
                    break;
                case 23:
                    if (InputManager.upPressed) {
                        Game.repaint = true;
                        Game.texts[171].moveCursor(false);
                        return;
                    }
                    if (InputManager.downPressed) {
                        Game.repaint = true;
                        Game.texts[171].moveCursor(true);
                        return;
                    }
                    // Scrolls Game.texts[171]; alt-select or the pound key returns to the main
                    // menu.
                    if (!InputManager.altSelectPressed && !InputManager.keyPound) {
                        break;
                    }
                    InputManager.keyPound = false;
                    InputManager.altSelectPressed = false;
                    InputManager.clearKeys();
                    Game.setState((byte) 8, Game.mainMenu);
                    return;
                case 34:
                    if (InputManager.altSelectPressed) {
                        InputManager.altSelectPressed = false;
                        InputManager.clearKeys();
                        returnToMenu();
                        return;
                    }
                    break;
                case 35:
                    // Exit question: select ends the game, and the left softkey goes back to state
                    // 3. Either way the play loop below keeps running while the question is on
                    // screen.
                    if (InputManager.selectPressed) {
                        InputManager.selectPressed = false;
                        returnToMenu();
                        return;
                    }
                    if (InputManager.leftSoftPressed) {
                        InputManager.leftSoftPressed = false;
                        InputManager.clearKeys();
                        state = 3;
                    }
                    break runGame;
                default:
                    break;
            }
            return;
        }
        // The unit simulation is skipped when GameState.menuIndex is 2; tank positions there come
        // from frames 14 and 24.
        if (GameState.menuIndex != 2) {
            gameWorld.updateUnits();
        }
        long elapsed;
        // Example: with 1040 ms since the last tick, timeLeft drops by 1040 and secondsElapsed by
        // one, so late frames do not lose time.
        if ((elapsed = Midlet.lastFrameTime - lastSecondTime) > 1000L) {
            lastSecondTime = Midlet.lastFrameTime;
            timeLeft -= elapsed;
            secondsElapsed++;
            if (LevelManager.timeLimit > 0L) {
                updateTimerText();
            }
            // A fresh multiplayer start on the menuIndex 2 side ends after 60 ticks and goes to
            // Game state 111 on the first run, otherwise to the upgrade menu.
            if (multiplayer && Game.freshStart && GameState.menuIndex == 2 && secondsElapsed > 60) {
                returnToMenu();
                if (Game.firstRun) {
                    Game.setState((byte) 111, null);
                    return;
                }
                Game.setState((byte) 112, Game.upgradeMenu);
                return;
            }
            // no enemy seen for 30 seconds: point the arrows at the nearest one
            if (!multiplayer && targetCheckTime > 0L && Midlet.lastFrameTime - targetCheckTime > 30000L) {
                updateRadar();
            }
        }
        if (!multiplayer) {
            // Single-player pause: both the second tick and pauseStartTime are set now, so
            // resumeTimers can later shift every running timer by the paused span.
            if (InputManager.leftSoftPressed) {
                InputManager.clearKeys();
                InputManager.leftSoftPressed = false;
                lastSecondTime = Midlet.lastFrameTime;
                pauseStartTime = Midlet.lastFrameTime;
                if (GameConfig.musicEnabled) {
                    Game.sound.play(0, -1);
                }
                Game.setState((byte) 8, Game.mainMenu);
            } else if (InputManager.altSelectPressed && !multiplayer) {
                InputManager.clearKeys();
                lastSecondTime = Midlet.lastFrameTime;
                pauseStartTime = Midlet.lastFrameTime;
                InputManager.altSelectPressed = false;
                initShop();
                state = 8;
            } else if (InputManager.lastKeyCode == Canvas.KEY_NUM1) {
                InputManager.clearKeys();
                showTextScreen(Game.texts[153], Game.texts[256 + levelIndex]);
            }
        } else if (InputManager.leftSoftPressed) {
            InputManager.leftSoftPressed = false;
            state = 35;
        }
        // key 0 calls the own squad back to the leader
        if (Canvas.KEY_NUM0 == InputManager.lastKeyCode) {
            InputManager.lastKeyCode = 0;
            InputManager.clearKeys();
            // Slot 0 is the squad leader and is left out. Only tanks without a patrol route and
            // with non-zero speed get the leader's tile as their destination, with their old path
            // cleared.
            int slot = LevelManager.tanks[GameState.playerTeam].length;
            while (--slot >= 1) {
                Unit tank;
                if ((tank = LevelManager.tanks[GameState.playerTeam][slot]) != null && tank.patrolRoute == null
                        && tank.speed != 0) {
                    tank.destX = LevelManager.tanks[GameState.playerTeam][0].tileX;
                    tank.destY = LevelManager.tanks[GameState.playerTeam][0].tileY;
                    tank.clearPath();
                    tank.dirty = true;
                }
            }
        }
        // Items in state 3 are finished: they leave layer 0 of the cell grid and their pool slot
        // is freed.
        updateWeaponSelection();
        int itemIndex = itemCount;
        while (--itemIndex >= 0) {
            Decoration item;
            if ((item = items[itemIndex]) != null) {
                item.update(item.sprite);
                if (item.state == 3) {
                    LevelManager.cells[0][item.tileX][item.tileY] = null;
                    items[itemIndex] = null;
                }
            }
        }
        int team = LevelManager.tanks.length;
        while (--team >= 0) {
            int slot = LevelManager.tanks[team].length;
            while (--slot >= 0) {
                Unit tank;
                if ((tank = LevelManager.tanks[team][slot]) != null) {
                    // A tank in state 41 is removed from the cell grid and not updated this frame.
                    if (tank.state == 41) {
                        LevelManager.clearTankCell(tank);
                        continue;
                    }
                    tank.update();
                }
            }
        }
        for (int i = 0; i < bonuses.length; i++) {
            Decoration bonus;
            if ((bonus = bonuses[i]) != null) {
                bonus.update(bonus.sprite);
                // In multiplayer a bonus in state 4 returns to layer 0 and state 0 once its
                // timeout has passed since triggerTime. Bonuses in state 3 are removed from layer
                // 3 and from the pool.
                if (multiplayer && bonus.state == 4 && Midlet.lastFrameTime - bonus.triggerTime > bonus.timeout) {
                    LevelManager.cells[0][bonus.tileX][bonus.tileY] = bonus;
                    bonus.state = 0;
                }
                if (bonus.state == 3) {
                    LevelManager.cells[3][bonus.tileX][bonus.tileY] = null;
                    bonuses[i] = null;
                }
            }
        }
        // The visibility list is rebuilt from scratch each frame, and every entry starts at -1.
        visibleCount = 0;
        short clearIndex = maxProjectiles;
        while (--clearIndex >= 0) {
            visibleProjectiles[clearIndex] = -1;
        }
        short index = maxProjectiles;
        while (--index >= 0) {
            Decoration projectile;
            if ((projectile = projectiles[index]) != null) {
                projectile.update(projectile.sprite);
                if (projectile.state == 3) {
                    // A finished projectile is cleared from the cell layers it occupies: layers 3
                    // and 0 for effect types 7 and 8, layers 4 and 2 for the others. The bounds
                    // check guards projectiles that ended off the map. A counted projectile that
                    // finishes this way is counted as a miss.
                    if (projectile.tileX >= 0 && projectile.tileY >= 0 && projectile.tileX < LevelManager.mapWidth
                            && projectile.tileY < LevelManager.mapHeight) {
                        if (projectile.effectType != 7 && projectile.effectType != 8) {
                            LevelManager.cells[4][projectile.tileX][projectile.tileY] = null;
                            LevelManager.cells[2][projectile.tileX][projectile.tileY] = null;
                        } else {
                            LevelManager.cells[3][projectile.tileX][projectile.tileY] = null;
                            LevelManager.cells[0][projectile.tileX][projectile.tileY] = null;
                        }
                    }
                    if (projectile.counted) {
                        shotsMissed++;
                    }
                    projectiles[index] = null;
                    continue;
                }
                // Moving projectiles near the camera are listed for drawing, then advanced. When
                // step() returns 0 the slot is freed, and it counts as a miss if it was counted
                // and was still in state 1 before the step.
                if (projectile.effectType != 7 && projectile.effectType != 8) {
                    if (isOnScreen(projectiles[index].tileX, projectiles[index].tileY)) {
                        visibleProjectiles[visibleCount] = index;
                        visibleCount++;
                    }
                    byte previousState = projectile.state;
                    if (projectile.step() == 0) {
                        if (projectile.counted && previousState == 1) {
                            shotsMissed++;
                        }
                        projectiles[index] = null;
                    }
                    continue;
                }
                // a mine becomes live once its owner has left the tile
                PlayerStats occupant;
                // Effect types 7 and 8 stay inactive while a tank of the same team, or with the
                // same slot number, stands on their tile.
                if ((occupant = LevelManager.cells[1][projectile.tileX][projectile.tileY]) != null
                        && (occupant == null || occupant.team == projectile.team || occupant.slot == projectile.slot)) {
                    continue;
                }
                projectile.active = true;
            }
        }
        // Effects are freed when step() returns 0.
        for (byte effect = 0; effect < effects.length; effect++) {
            Decoration decoration;
            if ((decoration = effects[effect]) != null) {
                decoration.update(decoration.sprite);
                if (decoration.step() == 0) {
                    effects[effect] = null;
                }
            }
        }
        // Snow is added only on tileset02 with snow enabled, one flake per frame. Random.nextInt()
        // can be negative, so each flake lands within one screen width or height of the camera on
        // either side. Its shade is 150 ± 49.
        if (GameConfig.showSnow && LevelManager.tilesetName.equals("tileset02") && snowCount + 1 < 75) {
            snowX[snowCount] = (short) (TileMap.cameraX + Unit.random.nextInt() % GameConfig.screenWidth);
            snowY[snowCount] = (short) (TileMap.cameraY + Unit.random.nextInt() % GameConfig.screenHeight);
            snowShade[snowCount] = (byte) (150 + Unit.random.nextInt() % 50);
            snowCount++;
        }
        // Collisions run after all movement, so hits use this frame's positions.
        updateCollisions();
        // In multiplayer, key 7 opens the player menu under the same conditions as key 0 in state
        // 12.
        if (multiplayer && Canvas.KEY_NUM7 == InputManager.lastKeyCode && GameState.menuIndex == 1) {
            InputManager.clearKeys();
            InputManager.lastKeyCode = 0;
            if (playerMenu != null && !GameState.isLocked()) {
                state = 5;
            }
        }
        if (Canvas.KEY_NUM5 == InputManager.lastKeyCode) {
            InputManager.clearKeys();
            InputManager.lastKeyCode = 0;
            if (hintsVisible) {
                hintsVisible = false;
            } else {
                hintsVisible = true;
            }
            Game.repaint = true;
        }
        if (Canvas.KEY_NUM5 == InputManager.lastKeyCode) {
            Game.startMission();
            Game.setState((byte) 8, Game.mainMenu);
            InputManager.clearKeys();
            InputManager.lastKeyCode = 0;
            Game.repaint = true;
        }
        // Join, leave and drop notices and the player menu are refreshed whenever GameState
        // reports a change in the players.
        if (multiplayer && GameState.playersChanged) {
            showNotices();
            rebuildPlayerMenu();
            GameState.playersChanged = false;
        }
        // The win/lose check runs last, after this frame's hits have been applied.
        updatePeriodic();
    }

    /**
     * Handles at most one frame per call. Frame arguments are decoded with GameState.readInt, and
     * team and tile values are bounds-checked with isTank and isCell before any array is indexed.
     * Any frame requests a repaint.
     */
    private void handleMessages() {
        message = GameState.getFrame();
        if (message != null) {
            switch (message.type) {
                case 2:
                    state = 6;
                    break;
                case 5:
                    state = 7;
                    GameState.resetAll();
                    break;
                case 7:
                    // Round start: a fresh start forces a 60 000 ms limit, otherwise the sent
                    // limit is used. It is copied into LevelManager.timeLimit so the timer is
                    // shown, and the local tank's respawns are zeroed before startRound.
                    if (started) {
                        if (Game.freshStart) {
                            timeLeft = 60000L;
                        } else {
                            timeLeft = GameState.readInt(message.args[0]);
                        }
                        LevelManager.timeLimit = timeLeft;
                        LevelManager.tanks[GameState.playerTeam][GameState.playerSlot].respawnsLeft = 0;
                        startRound();
                    }
                    break;
                case 10:
                    // Another tank took an item: the item records the taker's team and slot,
                    // switches to its explosion sprite and enters state 2, which the collision
                    // checks skip.
                    if (GameState.menuIndex == 2) {
                        byte itemIndex = (byte) GameState.readInt(message.args[0]);
                        byte takerTeam = (byte) GameState.readInt(message.args[1]);
                        byte takerSlot = (byte) GameState.readInt(message.args[2]);
                        if (itemIndex < 0 || itemIndex >= items.length || items[itemIndex] == null) {
                            break;
                        }
                        Decoration item;
                        (item = items[itemIndex]).team = takerTeam;
                        item.slot = takerSlot;
                        item.sprite = item.explosionSprite;
                        item.stateTime = Midlet.lastFrameTime;
                        item.state = 2;
                    }
                    break;
                case 11:
                    if (GameState.menuIndex == 2) {
                        byte kind = (byte) GameState.readInt(message.args[0]);
                        int index = GameState.readInt(message.args[1]);
                        int x = GameState.readInt(message.args[2]);
                        int y = GameState.readInt(message.args[3]);
                        if (index < 0 || index >= bonuses.length || !isCell(x, y)) {
                            break;
                        }
                        Decoration bonus;
                        (bonus = new Decoration(kind, x, y, index, -1, -1)).timeout = -1L;
                        bonus.index = index;
                        LevelManager.cells[0][bonus.tileX][bonus.tileY] = bonus;
                        bonuses[index] = bonus;
                    }
                    break;
                case 12:
                    {
                        byte team = message.sender;
                        int slot = GameState.readInt(message.args[0]);
                        int x = GameState.readInt(message.args[1]);
                        int y = GameState.readInt(message.args[2]);
                        byte kind = (byte) GameState.readInt(message.args[3]);
                        int index = GameState.readInt(message.args[4]);
                        byte direction = (byte) GameState.readInt(message.args[5]);
                        if (!isTank(team, slot) || index < -1 || index >= projectiles.length || !isCell(x, y)) {
                            break;
                        }
                        Unit tank;
                        if ((tank = LevelManager.tanks[team][slot]) != null) {
                            if (GameState.menuIndex == 1) {
                                // With GameState.menuIndex 1 a received shot is fired only when it
                                // carries index -1, meaning a new projectile; fire() returns the
                                // pool slot it used. Other indices are not fired again on this
                                // side.
                                if (index == -1) {
                                    index = tank.fire(x, y, direction, kind, index);
                                }
                                if (index != -1 && projectiles[index] != null && projectiles[index].state == 2) {}
                                break;
                            }
                            // On the other side a shot is replayed into the sent pool slot unless
                            // that slot already holds a projectile in state 2, so both sides share
                            // projectile indices.
                            if (index != -1 && projectiles[index] != null && projectiles[index].state == 2) {
                                break;
                            }
                            tank.fire(x, y, direction, kind, index);
                        }
                        break;
                    }
                case 14:
                    {
                        byte team = message.sender;
                        int slot = GameState.readInt(message.args[3]);
                        // Movement sync for tanks other than the local one. With
                        // GameState.menuIndex 1, a move onto a tile held by another tank is
                        // refused and the tank is put back on its previous tile.
                        if (GameState.playerTeam == team && GameState.playerSlot == slot) {
                            break;
                        }
                        if (!isTank(team, slot)) {
                            break;
                        }
                        Unit tank = LevelManager.tanks[team][slot];
                        int x = GameState.readInt(message.args[0]);
                        int y = GameState.readInt(message.args[1]);
                        int direction = GameState.readInt(message.args[2]);
                        if (!isCell(x, y)) {
                            break;
                        }
                        PlayerStats occupant;
                        if (GameState.menuIndex == 1 && (occupant = LevelManager.cells[1][x][y]) != null && occupant != tank) {
                            tank.moveTo(tank.prevX, tank.prevY);
                            break;
                        }
                        // When chooseDirection returns -2 and the facing differs, the sent
                        // direction becomes the command so the remote tank turns to match. Offsets
                        // and the moved flag are reset so that movement restarts from the synced
                        // tile.
                        tank.command = tank.chooseDirection(x, y, (byte) -2);
                        if (tank.facingDir != direction && tank.command == -2) {
                            tank.command = (byte) direction;
                            tank.syncFacing = (byte) direction;
                        }
                        tank.lastMoveTime = Midlet.lastFrameTime;
                        tank.turnTime = 0L;
                        tank.syncX = x;
                        tank.syncY = y;
                        tank.offsetX = 0;
                        tank.offsetY = 0;
                        tank.moved = false;
                        break;
                    }
                case 21:
                    if (GameState.menuIndex == 2) {
                        maxPlayers = (byte) GameState.readInt(message.args[0]);
                        botCount = (byte) GameState.readInt(message.args[1]);
                    }
                    break;
                case 22:
                    if (GameState.menuIndex == 2 && !started) {
                        // The host's map must be in the built-in list for the current game mode or
                        // among the local custom maps; otherwise text 328 is shown in state 11.
                        // The sent skin page falls back to 0 when it is out of range.
                        mapFile = new String(message.args[0]);
                        int found = 0;
                        int custom = 0;
                        if (GameState.gameMode == 0) {
                            for (int i = 0; i < mapFiles.length; i++) {
                                if (mapFiles[i].equals(mapFile)) {
                                    found = 1;
                                }
                            }
                        } else {
                            for (int i = 0; i < teamMapFiles.length; i++) {
                                if (teamMapFiles[i].equals(mapFile)) {
                                    found = 1;
                                }
                            }
                        }
                        Game.refreshLists();
                        for (int i = 0; i < Game.localList.size(); i++) {
                            if (((MapEntry) Game.localList.elementAt(i)).mapFile.equals(mapFile)) {
                                custom = 1;
                            }
                        }
                        if (found == 0 && custom == 0) {
                            errorText = Game.texts[328];
                            state = 11;
                            break;
                        }
                        int page = GameState.readInt(message.args[1]);
                        if (page < 0 || page >= skinPages) {
                            page = 0;
                        }
                        skinPage = (byte) page;
                        customizeRow = 1;
                        skinFrame = (byte) (skinPage * skinsPerPage);
                        // The customise screen opens on row 1 only if this seat has not confirmed
                        // yet.
                        if (!GameState.slotUsed[GameState.playerTeam]) {
                            state = 14;
                        }
                    }
                    break;
                case 24:
                    if (started) {
                        byte team = message.sender;
                        int slot = GameState.readInt(message.args[3]);
                        int x = GameState.readInt(message.args[1]);
                        int y = GameState.readInt(message.args[2]);
                        if (!isTank(team, slot) || !isCell(x, y)) {
                            break;
                        }
                        Unit tank;
                        (tank = LevelManager.tanks[team][slot]).facingDir = (byte) GameState.readInt(message.args[0]);
                        tank.moveTo(x, y);
                    }
                    break;
                case 25:
                    if (started) {
                        byte team = message.sender;
                        int slot = GameState.readInt(message.args[3]);
                        // Order updates are applied to remote tanks only; the local tank keeps its
                        // own.
                        if (GameState.playerTeam != team || GameState.playerSlot != slot) {
                            int orderType = GameState.readInt(message.args[0]);
                            int speed = GameState.readInt(message.args[1]);
                            int orderParam = GameState.readInt(message.args[2]);
                            if (!isTank(team, slot)) {
                                break;
                            }
                            Unit tank;
                            (tank = LevelManager.tanks[team][slot]).orderType = orderType;
                            tank.speed = speed;
                            tank.orderParam = orderParam;
                            LevelManager.tanks[team][slot] = tank;
                        }
                    }
                    break;
                case 26:
                    if (started) {
                        byte team = message.sender;
                        int slot = GameState.readInt(message.args[1]);
                        byte kind = (byte) GameState.readInt(message.args[0]);
                        if (!isTank(team, slot)) {
                            break;
                        }
                        PlayerStats tank = LevelManager.tanks[team][slot];
                        // Replaces the tank with the sent kind and keeps its current maximum
                        // health and shield capacity.
                        LevelManager.replaceTank(team, slot, kind, tank.maxHealth, tank.capacity);
                    }
                    break;
                case 27:
                    if (started) {
                        byte team = message.sender;
                        int slot = GameState.readInt(message.args[3]);
                        if (GameState.menuIndex == 2 && (GameState.playerTeam != team || GameState.playerSlot != slot)) {
                            if (!isTank(team, slot)) {
                                break;
                            }
                            Unit tank;
                            (tank = LevelManager.tanks[team][slot]).respawnsLeft = GameState.readInt(message.args[0]);
                            tank.shield = tank.capacity = GameState.readInt(message.args[1]);
                            tank.health = tank.maxHealth = GameState.readInt(message.args[2]);
                            LevelManager.tanks[team][slot] = tank;
                        }
                    }
                    break;
                case 30:
                    if (GameState.menuIndex == 1) {
                        int maxShield = GameState.readInt(message.args[2]);
                        int maxHp = GameState.readInt(message.args[3]);
                        byte kind = (byte) GameState.readInt(message.args[1]);
                        byte slot = (byte) GameState.readInt(message.args[0]);
                        if (!isTank(message.sender, slot)) {
                            break;
                        }
                        // After the sender's tank is replaced, every tank is written back into
                        // layer 1 of the cell grid at its tile. roundReady is then set, which lets
                        // the lobby in state 4 start the round.
                        LevelManager.replaceTank(message.sender, slot, kind, maxHp, maxShield);
                        for (byte team = 0; team < LevelManager.tanks.length; team++) {
                            for (byte member = 0; member < LevelManager.tanks[team].length; member++) {
                                if (LevelManager.tanks[team][member] != null) {
                                    PlayerStats tank = LevelManager.tanks[team][member];
                                    LevelManager.cells[1][tank.tileX][tank.tileY] = tank;
                                }
                            }
                        }
                        roundReady = true;
                        showNotices();
                    }
                    break;
                case 32:
                    {
                        byte team = message.sender;
                        int slot = GameState.readInt(message.args[0]);
                        int x = GameState.readInt(message.args[1]);
                        int y = GameState.readInt(message.args[2]);
                        byte kind = (byte) GameState.readInt(message.args[3]);
                        int index = GameState.readInt(message.args[4]);
                        byte direction = (byte) GameState.readInt(message.args[5]);
                        if (!isTank(team, slot)) {
                            break;
                        }
                        Unit tank = LevelManager.tanks[team][slot];
                        // Replays a hit where GameState.menuIndex is 2. An empty slot gets a new
                        // projectile and the sender tank's ammo of that kind drops by one, with
                        // the HUD ammo text refreshed for the local player. An existing projectile
                        // is moved to the sent tile and direction. It is then placed on layer 2
                        // and applied to the sender's tank.
                        if (GameState.menuIndex == 2 && index >= 0 && index < projectiles.length && isCell(x, y)
                                && kind >= 0 && kind < tank.ammo.length) {
                            if (projectiles[index] == null) {
                                projectiles[index] = new Decoration(kind, x, y, index, slot, team);
                                tank.ammo[kind]--;
                                if (team == GameState.playerTeam && slot == GameState.playerSlot) {
                                    hudTexts[3] = new FontText(new StringBuffer().append(tank.ammo[tank.direction]).append("").toString());
                                }
                            } else {
                                projectiles[index].tileX = x;
                                projectiles[index].tileY = y;
                                projectiles[index].direction = direction;
                            }
                            LevelManager.cells[2][x][y] = projectiles[index];
                            applyHit(tank, projectiles[index]);
                        }
                        break;
                    }
                case 33:
                    if (GameState.menuIndex == 2) {
                        byte team = message.sender;
                        int slot = GameState.readInt(message.args[0]);
                        int x = GameState.readInt(message.args[1]);
                        int y = GameState.readInt(message.args[2]);
                        int index = GameState.readInt(message.args[4]);
                        byte direction = (byte) GameState.readInt(message.args[5]);
                        // Replays a bonus pickup: the pooled bonus takes the sent tile, owner and
                        // direction and is applied to the sender's tank.
                        if (!isTank(team, slot) || index < 0 || index >= bonuses.length || bonuses[index] == null) {
                            break;
                        }
                        Unit tank = LevelManager.tanks[team][slot];
                        bonuses[index].tileX = x;
                        bonuses[index].tileY = y;
                        bonuses[index].index = index;
                        bonuses[index].team = team;
                        bonuses[index].slot = slot;
                        bonuses[index].direction = direction;
                        applyBonus(tank, bonuses[index]);
                    }
                    break;
                case 34:
                    InputManager.clearKeys();
                    LevelManager.sortScoreboard();
                    // The scoreboard is sorted before state 34 shows it.
                    roundResult = (byte) GameState.readInt(message.args[0]);
                    state = 34;
                    break;
                case 35:
                    {
                        InputManager.clearKeys();
                        byte team = message.sender;
                        int kills = GameState.readInt(message.args[0]);
                        byte slot = (byte) GameState.readInt(message.args[1]);
                        // The kill count is stored on the tank and as scoreboard text at
                        // slotIndex(team, slot), which must fall inside killTexts.
                        byte index = slotIndex(team, slot);
                        if (!isTank(team, slot) || index < 0 || index >= killTexts.length) {
                            break;
                        }
                        killTexts[index] = new FontText(new StringBuffer().append("").append(kills).toString());
                        LevelManager.tanks[team][slot].kills = kills;
                        break;
                    }
                case 36:
                    if (GameState.menuIndex == 2) {
                        byte team = message.sender;
                        int slot = GameState.readInt(message.args[3]);
                        int x = GameState.readInt(message.args[1]);
                        int y = GameState.readInt(message.args[2]);
                        if (!isTank(team, slot)) {
                            break;
                        }
                        LevelManager.tanks[team][slot].respawn(true, x, y);
                    }
                    break;
                case 37:
                    if (GameState.menuIndex == 2) {
                        byte team = message.sender;
                        int slot = GameState.readInt(message.args[0]);
                        if (!isTank(team, slot)) {
                            break;
                        }
                        Unit tank;
                        (tank = LevelManager.tanks[team][slot]).lastSpriteTime = Midlet.lastFrameTime;
                        tank.sprite.setFrameSequence(tank.frameDeath);
                        tank.sprite.setFrame(0);
                        tank.hitPoints = 0;
                        tank.health = 0;
                        tank.respawnsLeft = 0;
                        tank.state = 11;
                        tank.destroyed = true;
                        tank.explosionStart = Midlet.lastFrameTime;
                        tank.burnStart = Midlet.lastFrameTime;
                        tank.exploded = true;
                        tank.showEffect = true;
                        tank.moved = true;
                        if (tank.slot == GameState.playerSlot && team == GameState.playerTeam) {
                            hudTexts[1] = new FontText("0");
                            hudTexts[2] = new FontText("0");
                        }
                        if (tank.slot == GameState.playerSlot && team == GameState.playerTeam || tank.speed == 0) {
                            Game.sound.play(7, 1);
                            startShake((short) 2);
                            break;
                        }
                        Game.sound.play(6, 1);
                        startShake((short) 3);
                    }
                    break;
                case 38:
                    if (GameState.menuIndex == 2) {
                        byte team = message.sender;
                        int slot = GameState.readInt(message.args[0]);
                        if (!isTank(team, slot)) {
                            break;
                        }
                        Unit tank;
                        (tank = LevelManager.tanks[team][slot]).effectSprite.setFrame(0);
                        // 5 to 10 flames, since |nextInt() % 6| is 0 to 5. Each flame gets an
                        // offset between -7 and 7 on both axes.
                        tank.flameCount = (byte) (5 + Math.abs(Unit.random.nextInt() % 6));
                        byte debrisIndex = tank.flameCount;
                        while (--debrisIndex >= 0) {
                            tank.flameOffsets[debrisIndex][0] = (short) (Unit.random.nextInt() % 8);
                            tank.flameOffsets[debrisIndex][1] = (short) (Unit.random.nextInt() % 8);
                        }
                        tank.state = 40;
                        tank.burnStart = Midlet.lastFrameTime;
                        tank.sprite.setFrameSequence(tank.frameHit);
                        tank.sprite.setFrame(0);
                        tank.showEffect = false;
                        tank.lastSpriteTime = Midlet.lastFrameTime;
                    }
                    break;
                case 39:
                    {
                        // A ready frame with value 1 marks the sender's seat used, which the lobby
                        // counts in readyCount.
                        if (GameState.menuIndex == 1 && (byte) GameState.readInt(message.args[0]) == 1
                                && message.sender >= 0 && message.sender < GameState.slotUsed.length) {
                            GameState.slotUsed[message.sender] = true;
                        }
                        break;
                    }
                case 40:
                    if (GameState.menuIndex == 2) {
                        int x = GameState.readInt(message.args[1]);
                        int y = GameState.readInt(message.args[2]);
                        int index = GameState.readInt(message.args[4]);
                        byte direction = (byte) GameState.readInt(message.args[5]);
                        // Moves a pooled projectile to the sent tile and direction and calls
                        // engage() on it.
                        if (index >= 0 && index < projectiles.length && projectiles[index] != null) {
                            projectiles[index].tileX = x;
                            projectiles[index].tileY = y;
                            projectiles[index].direction = direction;
                            projectiles[index].engage();
                        }
                    }
                    break;
                case 49:
                    if (GameState.menuIndex == 2) {
                        // State 0 shows the waiting text, and Game's countdown restarts at 60.
                        state = 0;
                        Game.missionPhase = 0;
                        Game.countdown = 60;
                    }
                    break;
                case 113:
                    if (GameState.menuIndex == 2) {
                        GameState.selectedMap = (byte) GameState.readInt(message.args[0]);
                    }
                    break;
                case 114:
                    // Team assignment from the host, accepted only when it is addressed to the
                    // local team index. It sets the local team and slot and both teams' sizes and
                    // human counts.
                    if (GameState.menuIndex == 2 && GameState.playerTeam == message.sender) {
                        GameState.playerTeam = (byte) GameState.readInt(message.args[0]);
                        GameState.playerSlot = (byte) GameState.readInt(message.args[1]);
                        GameState.firstTeamSize = (byte) GameState.readInt(message.args[2]);
                        GameState.secondTeamSize = (byte) GameState.readInt(message.args[3]);
                        GameState.firstTeamHumans = (byte) GameState.readInt(message.args[4]);
                        GameState.secondTeamHumans = (byte) GameState.readInt(message.args[5]);
                    }
                    break;
                case 120:
                    {
                        // Name update for one seat. The player menu is rebuilt holding only
                        // menuNames[0].
                        if (message.sender < 0 || message.sender >= GameState.slotNames.length
                                || message.sender >= menuNames.length || message.sender >= scoreNames.length) {
                            break;
                        }
                        GameState.slotNames[message.sender] = new String(message.args[0]);
                        menuNames[message.sender] = new FontText(GameState.slotNames[message.sender]);
                        scoreNames[message.sender] = new FontText(GameState.slotNames[message.sender]);
                        FontText[] names;
                        (names = new FontText[1])[0] = menuNames[0];
                        playerMenu = new Menu(names);
                        playerMenu.layout(-1, -2);
                        break;
                    }
                case 121:
                    if (GameState.menuIndex == 2) {
                        showNotices();
                    }
                    break;
                case 122:
                    if (GameState.menuIndex == 1 && (state != 34 || state != 34)) {
                        // A frame whose slot does not map into the name arrays throws inside this
                        // block, and the exception is ignored so the game loop goes on.
                        try {
                            byte slot = (byte) GameState.readInt(message.args[1]);
                            byte index = slotIndex(message.sender, slot);
                            menuNames[index] = new FontText(GameState.slotNames[index]);
                            menuNames[0] = new FontText(playerName);
                            rebuildPlayerMenu();
                        } catch (Exception e) {}
                    }
                    break;
                default:
                    break;
            }
            Game.repaint = true;
        }
    }

    public final void draw(Graphics graphics) {
        switch (state) {
            case 0:
                Game.drawBackground(graphics);
                drawMessage(graphics, Game.texts[152], null);
                return;
            case 3:
                {
                    // The map and HUD are drawn only on a repaint request. The followed tank is
                    // tanks[0][0] in single-player and the local team and slot in multiplayer.
                    if (Game.repaint) {
                        byte team = 0;
                        byte slot = 0;
                        if (multiplayer) {
                            team = GameState.playerTeam;
                            slot = GameState.playerSlot;
                        }
                        if (LevelManager.tanks[team][slot] != null) {
                            drawMap(graphics);
                            drawHud(graphics);
                        }
                        // Each notice keeps asking for repaints until its 3000 ms run out. Drop
                        // and leave notices are right-aligned at y 20, and the join notice is
                        // left-aligned.
                        if (Midlet.lastFrameTime - joinNoticeTime < noticeDuration) {
                            joinNotice.drawText(graphics, 0, 20);
                            Game.repaint = true;
                        }
                        if (Midlet.lastFrameTime - dropNoticeTime < noticeDuration) {
                            dropNotice.drawText(graphics, GameConfig.screenWidth - dropNotice.totalWidth, 20);
                            Game.repaint = true;
                        }
                        if (Midlet.lastFrameTime - leaveNoticeTime < noticeDuration) {
                            leaveNotice.drawText(graphics, GameConfig.screenWidth - leaveNotice.totalWidth, 20);
                            Game.repaint = true;
                        }
                    }
                    int bottom = GameConfig.screenHeight - 18;
                    int cameraY = TileMap.cameraY;
                    int cameraX = TileMap.cameraX;
                    // Snow is drawn on every call. Each flake drifts sideways by up to one pixel,
                    // falls one pixel, is drawn as a small cross for its first 24 steps and then
                    // as a dot. At age 48, or once below the map area, it is respawned near the
                    // camera.
                    short flake = snowCount;
                    while (--flake >= 0) {
                        snowX[flake] += (short) (Unit.random.nextInt() % 2);
                        snowY[flake]++;
                        snowAge[flake]++;
                        int shade = snowShade[flake] & 0xff;
                        graphics.setColor(shade, shade, shade);
                        int x = snowX[flake] - cameraX;
                        int y = snowY[flake] - cameraY;
                        if (snowAge[flake] < 24) {
                            graphics.drawLine(x - 1, y - 1, x + 1, y + 1);
                            graphics.drawLine(x + 1, y - 1, x - 1, y);
                        } else {
                            graphics.drawLine(x, y, x, y);
                        }
                        if (snowAge[flake] < 48 && y < bottom) {
                            continue;
                        }
                        snowX[flake] = (short) (cameraX + Unit.random.nextInt() % GameConfig.screenWidth);
                        snowY[flake] = (short) (cameraY + Unit.random.nextInt() % GameConfig.screenHeight);
                        snowAge[flake] = 0;
                    }
                    return;
                }
            case 4:
                if (playerCount != readyCount) {
                    drawMessage(graphics, Game.texts[152], null);
                    return;
                }
                break;
            case 5:
                // Text placement: since + and - bind tighter than >>, the x is (screenWidth -
                // maxWidth) / 2. Example: width 176 and maxWidth 120 give 28. The y centres
                // rowCount lines on the screen.
                Game.texts[104]
                        .draw(graphics, GameConfig.screenWidth - Game.texts[104].maxWidth >> 1,
                        (GameConfig.screenHeight >> 1) - (Game.texts[104].rowCount * FontText.lineAdvance >> 1),
                        GameConfig.screenWidth - (FontText.spaceWidth << 1));
                Game.drawSoftkeys(graphics, -1, 13);
                Game.drawBackground(graphics);
                playerMenu.paint(graphics);
                Game.drawSoftkeys(graphics, -1, 8);
                return;
            case 6:
                Game.drawBackground(graphics);
                Game.texts[102]
                        .draw(graphics, GameConfig.screenWidth - Game.texts[102].maxWidth >> 1,
                        (GameConfig.screenHeight >> 1) - (Game.texts[102].rowCount * FontText.lineAdvance >> 1),
                        GameConfig.screenWidth - (FontText.spaceWidth << 1));
                Game.drawSoftkeys(graphics, 13, -1);
                return;
            case 7:
                Game.drawBackground(graphics);
                Game.texts[104]
                        .draw(graphics, GameConfig.screenWidth - Game.texts[104].maxWidth >> 1,
                        (GameConfig.screenHeight >> 1) - (Game.texts[104].rowCount * FontText.lineAdvance >> 1),
                        GameConfig.screenWidth - (FontText.spaceWidth << 1));
                Game.drawSoftkeys(graphics, 13, -1);
                return;
            case 8:
                Game.drawBackground(graphics);
                drawShop(graphics, Game.texts[shopTextBase + shopSelected]);
                Game.drawSoftkeys(graphics, 31, 8);
                return;
            case 9:
                if (Game.repaint) {
                    Game.drawBackground(graphics);
                    Game.titleLabel.drawText(graphics, -199, FontText.lineHeight >> 1);
                    Game.listLabel.drawCursor(graphics, Game.margin, 5 + (FontText.lineHeight >> 1) + FontText.lineAdvance);
                    Game.drawSoftkeys(graphics, 13, -1);
                    Game.repaint = false;
                }
                break;
            case 11:
                if (errorText != null) {
                    Game.drawBackground(graphics);
                    errorText.draw(graphics, GameConfig.screenWidth - errorText.maxWidth >> 1,
                            (GameConfig.screenHeight >> 1) - (errorText.rowCount * FontText.lineAdvance >> 1),
                            GameConfig.screenWidth - (FontText.spaceWidth << 1));
                    Game.drawSoftkeys(graphics, 13, -1);
                    return;
                }
                break;
            case 12:
                // The watched-team view is drawn only while the selected team has a tank, with
                // text 156 shown while slotLocked is set.
                if (Game.repaint && LevelManager.tanks[selectedSlot][0] != null) {
                    drawMap(graphics);
                    if (slotLocked) {
                        Game.texts[156].draw(graphics, 6, 48, GameConfig.screenWidth - Game.margin * 2);
                        Game.drawSoftkeys(graphics, 13, 108);
                        return;
                    }
                    Game.drawSoftkeys(graphics, -1, 108);
                    return;
                }
                break;
            case 13:
                Game.drawBackground(graphics);
                Game.texts[154].draw(graphics, 6, 48, GameConfig.screenWidth - Game.margin * 2);
                if (GameState.menuIndex == 1 && !GameState.isLocked()) {
                    Game.drawSoftkeys(graphics, 9, -1);
                    return;
                }
                Game.drawSoftkeys(graphics, 9, 6);
                return;
            case 14:
                {
                    Game.drawBackground(graphics);
                    // The first draw in state 14 only loads the icon sheet, split into 3×3 frames,
                    // and positions it. The rest of the screen appears on the next draw. The icon
                    // is centred horizontally and placed a quarter of the free height down, less
                    // iconOffset.
                    if (tankIcon == null) {
                        Image image;
                        tankIconWidth = (image = Log.loadImage("tank_icon", false)).getWidth() / 3;
                        tankIconHeight = image.getHeight() / 3;
                        tankIcon = new Sprite(image, (short) tankIconWidth, (short) tankIconHeight);
                        tankIcon.setFrame(skinFrame);
                        tankIconX = GameConfig.screenWidth - tankIconWidth >> 1;
                        tankIconY = (GameConfig.screenHeight - tankIconHeight >> 2) - iconOffset;
                        tankIcon.setPosition((short) tankIconX, (short) tankIconY);
                        return;
                    }
                    Game.texts[296 + skinPage].drawText(graphics, -199, FontText.lineHeight >> 1);
                    tankIcon.draw(graphics);
                    // Two arrows frame the selected row: the left one plain, the right one
                    // mirrored with transform 2 and reset afterwards.
                    switch (customizeRow) {
                        case 0:
                            {
                                int titleX = GameConfig.screenWidth - Game.texts[296 + skinPage].totalWidth >> 1;
                                arrowSprite.setPosition((short) (titleX - arrowMargin - FontText.lineHeight), (short) 0);
                                arrowSprite.draw(graphics);
                                arrowSprite.transform = 2;
                                arrowSprite.setPosition((short) (titleX + arrowMargin + Game.texts[296 + skinPage].totalWidth
                                        + FontText.lineHeight), (short) 0);
                                arrowSprite.draw(graphics);
                                arrowSprite.transform = 0;
                                break;
                            }
                        case 1:
                            arrowSprite.setPosition((short) (tankIconX - arrowMargin - FontText.lineHeight),
                                    (short) (tankIconY + (tankIconHeight + barHeight) >> 1));
                            arrowSprite.draw(graphics);
                            arrowSprite.transform = 2;
                            arrowSprite.setPosition((short) (tankIconX + arrowMargin + tankIconWidth + FontText.lineHeight),
                                    (short) (tankIconY + (tankIconHeight + barHeight) >> 1));
                            arrowSprite.draw(graphics);
                            arrowSprite.transform = 0;
                            break;
                        case 2:
                            arrowSprite.setPosition((short) (barX - arrowMargin - FontText.lineHeight),
                                    (short) (upperBarY + (FontText.spaceWidth << 1)));
                            arrowSprite.draw(graphics);
                            arrowSprite.transform = 2;
                            arrowSprite.setPosition((short) (barX + arrowMargin + barWidth + FontText.lineHeight),
                                    (short) (upperBarY + (FontText.spaceWidth << 1)));
                            arrowSprite.draw(graphics);
                            arrowSprite.transform = 0;
                            break;
                        case 3:
                            arrowSprite.setPosition((short) (barX - arrowMargin - FontText.lineHeight),
                                    (short) (lowerBarY + (FontText.spaceWidth << 1)));
                            arrowSprite.draw(graphics);
                            arrowSprite.transform = 2;
                            arrowSprite.setPosition((short) (barX + arrowMargin + barWidth + FontText.lineHeight),
                                    (short) (lowerBarY + (FontText.spaceWidth << 1)));
                            arrowSprite.draw(graphics);
                            arrowSprite.transform = 0;
                            break;
                        default:
                            break;
                    }
                    Game.texts[162].drawText(graphics, GameConfig.screenWidth - Game.texts[162].totalWidth >> 1, upperBarY);
                    // Fill width is barWidth * value / 300. Example: barWidth 100 and value 150
                    // give 50. The fill is inset 2 pixels and shortened by 3 inside the outline.
                    // The upper bar is filled blue (0x0000FF) and the lower bar green (0x00FF00).
                    int upperFill = barWidth * upperBarValue / 300;
                    graphics.setColor(12700877);
                    graphics.drawRect(barX, upperBarY + FontText.lineHeight, barWidth, barHeight - (FontText.lineHeight >> 1));
                    graphics.setColor(255);
                    graphics.fillRect(barX + 2, upperBarY + FontText.lineHeight + 2, upperFill - 3,
                            barHeight - (FontText.lineHeight >> 1) - 3);
                    Game.texts[163].drawText(graphics, GameConfig.screenWidth - Game.texts[163].totalWidth >> 1, lowerBarY);
                    int lowerFill = barWidth * lowerBarValue / 300;
                    graphics.setColor(12700877);
                    graphics.drawRect(barX, lowerBarY + FontText.lineHeight, barWidth, barHeight - (FontText.lineHeight >> 1));
                    graphics.setColor(65280);
                    graphics.fillRect(barX + 2, lowerBarY + FontText.lineHeight + 2, lowerFill - 3,
                            barHeight - (FontText.lineHeight >> 1) - 3);
                    Game.drawSoftkeys(graphics, 112, 12);
                    return;
                }
            case 20:
                Game.drawBackground(graphics);
                Game.texts[110]
                        .draw(graphics, GameConfig.screenWidth - Game.texts[110].maxWidth >> 1,
                        (GameConfig.screenHeight >> 1) - (Game.texts[110].rowCount * FontText.lineAdvance >> 1),
                        GameConfig.screenWidth - (FontText.spaceWidth << 1));
                Game.drawSoftkeys(graphics, 9, -1);
                return;
            case 21:
                {
                    Game.drawBackground(graphics);
                    Game.texts[109].drawText(graphics, -199, FontText.lineHeight >> 1);
                    Unit player = LevelManager.tanks[GameState.playerTeam][GameState.playerSlot];
                    // The stats block is vertically centred as eight lines of text. Numbers are
                    // placed at the fixed x screenWidth - 4 * lineHeight - 2 * spaceWidth, while
                    // labels sit at 2 * lineHeight.
                    int killsY = GameConfig.screenHeight - 8 * FontText.lineAdvance >> 1;
                    int labelX = 2 * FontText.lineHeight;
                    Game.texts[121].drawText(graphics, labelX, killsY);
                    new FontText(new StringBuffer().append("").append(player.kills).toString())
                            .drawText(graphics, GameConfig.screenWidth - 2 * labelX - 2 * FontText.spaceWidth, killsY);
                    int shotsY = killsY + FontText.lineAdvance;
                    Game.texts[122].drawText(graphics, labelX, shotsY);
                    new FontText(new StringBuffer().append("").append(player.shotsFired).toString())
                            .drawText(graphics, GameConfig.screenWidth - 2 * labelX - 2 * FontText.spaceWidth, shotsY);
                    int penaltyY = shotsY + FontText.lineAdvance;
                    Game.texts[123].drawText(graphics, labelX, penaltyY);
                    new FontText(new StringBuffer().append("").append(player.penalty).toString())
                            .drawText(graphics, GameConfig.screenWidth - 2 * labelX - 2 * FontText.spaceWidth, penaltyY);
                    int scoreTitleY = penaltyY + 2 * FontText.lineAdvance;
                    Game.texts[111].drawText(graphics, -199, scoreTitleY);
                    int missionScoreY = scoreTitleY + 2 * FontText.lineAdvance;
                    Game.texts[119].drawText(graphics, labelX, missionScoreY);
                    new FontText(new StringBuffer().append("").append(player.missionScore).toString())
                            .drawText(graphics, GameConfig.screenWidth - 2 * labelX - 2 * FontText.spaceWidth, missionScoreY);
                    int totalScoreY = missionScoreY + FontText.lineAdvance;
                    Game.texts[172].drawText(graphics, labelX, totalScoreY);
                    new FontText(new StringBuffer().append("").append(totalScore).toString())
                            .drawText(graphics, GameConfig.screenWidth - 2 * labelX - 2 * FontText.spaceWidth, totalScoreY);
                    int medalsY = totalScoreY + 2 * FontText.lineAdvance;
                    if (levelFiles.length == levelIndex) {
                        Game.texts[314].drawText(graphics, labelX, medalsY);
                        // After the final level, each earned medal is drawn in turn and the next x
                        // moves on by one frame width plus 2, so earned medals pack together
                        // without gaps.
                        int medalX = labelX + (Game.texts[314].totalWidth + FontText.spaceWidth);
                        short medalWidth = Game.medalsSprite.frameWidth;
                        if (SeriesSettings.hasAchievement(0)) {
                            Game.medalsSprite.setPosition((short) medalX, (short) medalsY);
                            Game.medalsSprite.setFrame(0);
                            Game.medalsSprite.draw(graphics);
                            medalX += medalWidth + 2;
                        }
                        if (SeriesSettings.hasAchievement(1)) {
                            Game.medalsSprite.setPosition((short) medalX, (short) medalsY);
                            Game.medalsSprite.setFrame(1);
                            Game.medalsSprite.draw(graphics);
                            medalX += medalWidth + 2;
                        }
                        if (SeriesSettings.hasAchievement(2)) {
                            Game.medalsSprite.setPosition((short) medalX, (short) medalsY);
                            Game.medalsSprite.setFrame(2);
                            Game.medalsSprite.draw(graphics);
                            medalX += medalWidth + 2;
                        }
                        if (SeriesSettings.hasAchievement(3)) {
                            Game.medalsSprite.setPosition((short) medalX, (short) medalsY);
                            Game.medalsSprite.setFrame(3);
                            Game.medalsSprite.draw(graphics);
                            medalX += medalWidth + 2;
                        }
                        if (SeriesSettings.hasAchievement(4)) {
                            Game.medalsSprite.setPosition((short) medalX, (short) medalsY);
                            Game.medalsSprite.setFrame(4);
                            Game.medalsSprite.draw(graphics);
                            medalX += medalWidth + 2;
                        }
                        if (SeriesSettings.hasAchievement(5)) {
                            Game.medalsSprite.setPosition((short) medalX, (short) medalsY);
                            Game.medalsSprite.setFrame(5);
                            Game.medalsSprite.draw(graphics);
                        }
                    }
                    if (levelFiles.length == levelIndex) {
                        Game.drawSoftkeys(graphics, 13, -1);
                        return;
                    }
                    Game.drawSoftkeys(graphics, 112, 108);
                    return;
                }
            case 22:
                Game.drawBackground(graphics);
                Game.texts[110]
                        .draw(graphics, GameConfig.screenWidth - Game.texts[110].maxWidth >> 1,
                        (GameConfig.screenHeight >> 1) - (Game.texts[110].rowCount * FontText.lineAdvance >> 1),
                        GameConfig.screenWidth - (FontText.spaceWidth << 1));
                Game.drawSoftkeys(graphics, 113, 108);
                return;
            case 23:
                if (Game.repaint) {
                    Game.drawBackground(graphics);
                    Game.texts[170].drawText(graphics, -199, FontText.lineHeight >> 1);
                    Game.texts[171].drawCursor(graphics, Game.margin, 5 + (FontText.lineHeight >> 1) + FontText.lineAdvance);
                    Game.drawSoftkeys(graphics, 13, -1);
                    Game.repaint = false;
                    return;
                }
                break;
            case 34:
                {
                    Game.drawBackground(graphics);
                    short scoreX = (short) (GameConfig.screenWidth - (FontText.spaceWidth << 3));
                    byte row = 0;
                    if (GameState.gameMode == 1) {
                        if (roundResult == 0) {
                            Game.texts[326].drawText(graphics, -199, FontText.lineHeight >> 1);
                        } else if (roundResult == 1) {
                            Game.texts[327].drawText(graphics, -199, FontText.lineHeight >> 1);
                        } else {
                            Game.texts[111].drawText(graphics, -199, FontText.lineHeight >> 1);
                        }
                        byte line = 1;
                        // Team scoreboard: team 0 rows first, then team 1, each listing
                        // firstTeamSize - 1 or secondTeamSize - 1 seats indexed by slotIndex.
                        for (byte slot = 0; slot < GameState.firstTeamSize - 1; slot++) {
                            byte index = slotIndex((byte) 0, slot);
                            scoreNames[index].drawText(graphics, FontText.spaceWidth, (FontText.lineAdvance << 1) + line * FontText.lineAdvance);
                            killTexts[index].drawText(graphics, scoreX, (FontText.lineAdvance << 1) + line * FontText.lineAdvance);
                            line++;
                        }
                        for (byte slot = 0; slot < GameState.secondTeamSize - 1; slot++) {
                            byte index = slotIndex((byte) 1, slot);
                            scoreNames[index].drawText(graphics, FontText.spaceWidth, (FontText.lineAdvance << 1) + line * FontText.lineAdvance);
                            killTexts[index].drawText(graphics, scoreX, (FontText.lineAdvance << 1) + line * FontText.lineAdvance);
                            line++;
                        }
                    } else {
                        Game.texts[111].drawText(graphics, -199, FontText.lineHeight >> 1);
                        // Free-for-all scoreboard: seats without a name or kill text are skipped
                        // and the remaining rows are packed.
                        for (int i = 0; i < botCount + maxPlayers; i++) {
                            if (i < scoreNames.length && scoreNames[i] != null && killTexts[i] != null) {
                                scoreNames[i].drawText(graphics, FontText.spaceWidth, (FontText.lineAdvance << 1) + row * FontText.lineAdvance);
                                killTexts[i].drawText(graphics, scoreX, (FontText.lineAdvance << 1) + row * FontText.lineAdvance);
                                row++;
                            }
                        }
                    }
                    Game.drawSoftkeys(graphics, 13, -1);
                    return;
                }
            case 35:
                {
                    Game.drawBackground(graphics);
                    FontText question;
                    short width = (question = Game.texts[124]).totalWidth;
                    int maxWidth = GameConfig.screenWidth - (FontText.spaceWidth << 2);
                    // The question is drawn on one line when it fits within the screen less four
                    // spaces, otherwise it is wrapped to that width and centred.
                    if (width <= maxWidth) {
                        question.drawText(graphics, -199, (GameConfig.screenHeight >> 1) - (FontText.lineAdvance << 1));
                    } else {
                        question.layout(maxWidth, 0);
                        question.draw(graphics, GameConfig.screenWidth - question.maxWidth >> 1,
                                (GameConfig.screenHeight >> 1) - (FontText.lineAdvance << 1), question.maxWidth);
                    }
                    Game.drawSoftkeys(graphics, 9, 10);
                    return;
                }
            default:
                break;
        }
    }

    /**
     * True when the tile lies within one tile of the visible area. Example: camera at 0 with
     * screen width 176: tile -1 passes since 0 >= 0, tile 8 passes since 168 < 176, tile 9 fails
     * since 192 >= 176.
     */
    private static boolean isOnScreen(int tileX, int tileY) {
        if ((tileX + 1) * 24 >= TileMap.cameraX && (tileY + 1) * 24 >= TileMap.cameraY
                && (tileX - 1) * 24 < TileMap.cameraX + GameConfig.screenWidth
                && (tileY - 1) * 24 < TileMap.cameraY + GameConfig.screenHeight) {
            return true;
        }
        return false;
    }

    /** Scrolls the map towards the followed tank, leading in its driving direction. */
    private static void drawMap(Graphics graphics) {
        byte team = 0;
        byte slot = 0;
        if (multiplayer) {
            team = GameState.playerTeam;
            slot = GameState.playerSlot;
        }
        Unit tank = LevelManager.tanks[team][slot];
        // Subtracting half a 24-pixel tile centres the tank's tile on screen. The vertical centre
        // also drops 9 pixels, half of the HUD strip.
        int halfWidth = (GameConfig.screenWidth >> 1) - 12;
        int halfHeight = (GameConfig.screenHeight >> 1) - 9 - 12;
        int viewX;
        int viewY;
        if (tank != null) {
            int leadX = 0;
            int leadY = 0;
            switch (tank.facingDir) {
                case -8:
                    leadX = cameraLead;
                    break;
                case 0:
                    leadY = cameraLead;
                    break;
                case 4:
                    leadY = -cameraLead;
                    break;
                case 8:
                    leadX = -cameraLead;
                    break;
                default:
                    break;
            }
            if (leadX != 0 && cameraOffsetY != 0) {
                // On a turn to the other axis, the old axis offset decays at the same rate the new
                // one grows, and snaps to 0 instead of crossing it. Example: cameraLead 12 and 144
                // ms since the last draw give 12 * 144 / 288 = 6 pixels.
                int correction = (int) ((cameraOffsetY > 0 ? -cameraLead : cameraLead)
                        * Math.abs(Midlet.lastFrameTime - lastCameraTime) / 288L);
                if (cameraOffsetY * (cameraOffsetY + correction) < 0) {
                    cameraOffsetY = 0;
                } else {
                    cameraOffsetY += correction;
                }
                int advance = (int) (leadX * Math.abs(Midlet.lastFrameTime - lastCameraTime) / 288L);
                cameraOffsetX += advance;
            } else if (leadY != 0 && cameraOffsetX != 0) {
                int correction = (int) ((cameraOffsetX > 0 ? -cameraLead : cameraLead)
                        * Math.abs(Midlet.lastFrameTime - lastCameraTime) / 288L);
                if (cameraOffsetX * (cameraOffsetX + correction) < 0) {
                    cameraOffsetX = 0;
                } else {
                    cameraOffsetX += correction;
                }
                int advance = (int) (leadY * Math.abs(Midlet.lastFrameTime - lastCameraTime) / 288L);
                cameraOffsetY += advance;
            } else {
                int advanceX = (int) (leadX * Math.abs(Midlet.lastFrameTime - lastCameraTime) / 288L);
                int advanceY = (int) (leadY * Math.abs(Midlet.lastFrameTime - lastCameraTime) / 288L);
                cameraOffsetX += advanceX;
                cameraOffsetY += advanceY;
            }
            lastCameraTime = Midlet.lastFrameTime;
            // The lead offset is limited to one tile either way.
            if (Math.abs(cameraOffsetX) > 24) {
                cameraOffsetX = cameraOffsetX > 0 ? (byte) 24 : (byte) -24;
            }
            if (Math.abs(cameraOffsetY) > 24) {
                cameraOffsetY = cameraOffsetY > 0 ? (byte) 24 : (byte) -24;
            }
            viewX = tank.tileX * 24 - halfWidth + tank.offsetX + cameraOffsetX;
            viewY = tank.tileY * 24 - halfHeight + tank.offsetY + cameraOffsetY;
        } else {
            // With no tank to follow, the view rests at pixel (24, 24).
            viewX = 24;
            viewY = 24;
        }
        // The renderer moves by the difference from its current camera, so the result is absolute
        // positioning at (viewX, viewY).
        LevelManager.tileRenderer.moveBy(viewX - TileMap.cameraX, viewY - TileMap.cameraY);
        LevelManager.render(graphics);
        Game.repaint = true;
    }

    private static void updateWeaponSelection() {
        byte team = 0;
        byte slot = 0;
        if (multiplayer) {
            team = GameState.playerTeam;
            slot = GameState.playerSlot;
        }
        PlayerStats player = LevelManager.tanks[team][slot];
        // player.direction holds the selected weapon index. Pound steps forward and star backward,
        // skipping weapons that are not ready. Each press restarts the 1000 ms timer that hides
        // the bar.
        if (!weaponBarVisible && (InputManager.keyStar || InputManager.keyPound)) {
            weaponBarVisible = true;
            weaponBarTime = Midlet.lastFrameTime;
        }
        if (weaponBarVisible) {
            if (Midlet.lastFrameTime - weaponBarTime > 1000L) {
                weaponBarVisible = false;
            }
            if (InputManager.keyPound) {
                InputManager.clearKeys();
                InputManager.keyPound = false;
                weaponBarTime = Midlet.lastFrameTime;
                player.selectNextWeapon(player.direction);
                while (!player.weaponReady[player.direction]) {
                    player.selectNextWeapon(player.direction);
                }
                hudTexts[3] = new FontText(new StringBuffer().append(player.ammo[player.direction]).append("").toString());
            }
            if (InputManager.keyStar) {
                InputManager.clearKeys();
                InputManager.keyStar = false;
                weaponBarTime = Midlet.lastFrameTime;
                player.selectPreviousWeapon(player.direction);
                while (!player.weaponReady[player.direction]) {
                    player.selectPreviousWeapon(player.direction);
                }
                hudTexts[3] = new FontText(new StringBuffer().append(player.ammo[player.direction]).append("").toString());
            }
        }
    }

    private static void drawHud(Graphics graphics) {
        Unit player = LevelManager.tanks[GameState.playerTeam][GameState.playerSlot];
        drawBonusTimer(graphics, player);
        if (weaponBarVisible) {
            // The weapon bar uses the width of sprite region 1 as its slot size. Icons for weapons
            // 1 to 8 that are ready are placed at x 17 + 19 * n, with frame weapon + 3. The
            // selected one gets the highlight frame 2 behind it and drops by selectedIconLift.
            short slotWidth = guiSprite.regionRects[1][2];
            drawWeaponBarBackground(graphics, slotWidth);
            weaponSlotCount = 0;
            for (byte weapon = 0; weapon < 8; weapon++) {
                if (player.weaponReady[weapon + 1]) {
                    short iconY = (short) (slotWidth >> 1);
                    short iconX = (short) (17 + 19 * weaponSlotCount);
                    if (weapon + 1 == player.direction) {
                        guiSprite.setPosition((short) (iconX + 2 - 9), (short) 0);
                        guiSprite.setFrame(2);
                        guiSprite.draw(graphics);
                        iconY += selectedIconLift;
                    }
                    weaponSlotCount++;
                    guiSprite.setPosition(iconX, (short) (iconY - 1));
                    guiSprite.setFrame(weapon + 3);
                    guiSprite.draw(graphics);
                }
            }
            // Leaves guiSprite on the selected weapon's icon frame, which drawHudBar then draws at
            // x 127 in the bottom bar.
            guiSprite.setFrame(player.direction - 1 + 3);
        }
        drawHudBar(graphics);
        if (!multiplayer) {
            // arrows towards the nearest enemy off screen
            int middleY = GameConfig.screenHeight - 18 >> 1;
            int middleX = GameConfig.screenWidth >> 1;
            // Off-screen arrows are red triangles 6 pixels deep on the screen edge, centred on the
            // map area. Up and down are exclusive in updateRadar, so returning after up skips
            // nothing.
            graphics.setColor(16711680);
            if (arrowLeft) {
                graphics.drawLine(0, middleY, 6, middleY - 6);
                graphics.drawLine(0, middleY, 6, middleY + 6);
                graphics.drawLine(6, middleY - 6, 6, middleY + 6);
            } else if (arrowRight) {
                graphics.drawLine(GameConfig.screenWidth - 6 - 1, middleY - 6, GameConfig.screenWidth - 1, middleY);
                graphics.drawLine(GameConfig.screenWidth - 6 - 1, middleY + 6, GameConfig.screenWidth - 1, middleY);
                graphics.drawLine(GameConfig.screenWidth - 6 - 1, middleY - 6, GameConfig.screenWidth - 6 - 1, middleY + 6);
            }
            if (arrowUp) {
                graphics.drawLine(middleX - 6, 6, middleX, 0);
                graphics.drawLine(middleX + 6, 6, middleX, 0);
                graphics.drawLine(middleX - 6, 6, middleX + 6, 6);
                return;
            }
            if (arrowDown) {
                int bottom = GameConfig.screenHeight - 18 - 1;
                graphics.drawLine(middleX - 6, bottom - 6, middleX, bottom);
                graphics.drawLine(middleX + 6, bottom - 6, middleX, bottom);
                graphics.drawLine(middleX - 6, bottom - 6, middleX + 6, bottom - 6);
            }
        }
    }

    /**
     * A running speed bonus shows the icon of kind 14, otherwise the fire bonus shows kind 24. The
     * countdown is refreshed once per second: elapsed time is taken off tank.remaining and shown
     * as ":ss". Example: 45 000 ms left shows ":45". The value is taken modulo 61 and negatives
     * show ":00".
     */
    private static void drawBonusTimer(Graphics graphics, Unit tank) {
        if (tank.speedMultiplier == 1 && tank.fireRateMultiplier == 1) {
            bonusTimerText = null;
        } else {
            Sprite icon;
            if (tank.speedMultiplier != 1) {
                icon = new Decoration((byte) 14, 0, 0, -1, -1, -1).sprite;
            } else {
                icon = new Decoration((byte) 24, 0, 0, -1, -1, -1).sprite;
            }
            icon.setPosition((short) (icon.frameWidth >> 1), (short) (icon.frameHeight >> 1));
            icon.draw(graphics);
            if (Midlet.lastFrameTime - lastBonusTick > 1000L) {
                tank.remaining -= Midlet.lastFrameTime - lastBonusTick;
                long seconds = tank.remaining / 1000L % 61L;
                lastBonusTick = Midlet.lastFrameTime;
                if (seconds < 0L) {
                    seconds = 0L;
                }
                if (seconds < 10L) {
                    bonusTimerText = new FontText(new StringBuffer().append(":0").append(seconds).toString());
                } else {
                    bonusTimerText = new FontText(new StringBuffer().append(":").append(seconds).toString());
                }
            }
            bonusTimerText.drawText(graphics, icon.frameWidth, 0);
        }
        if (LevelManager.timeLimit > 0L) {
            drawTimer(graphics);
        }
    }

    private static void drawWeaponBarBackground(Graphics graphics, short slotWidth) {
        // Tiles middle frame 1 across the width, then end caps of frame 0 at both edges, the right
        // one mirrored. Example: width 176 and slot 16 give 11 slots, with middle pieces at x 16
        // to 160.
        short count = (short) (GameConfig.screenWidth / slotWidth);
        for (short i = 1; i < count; i++) {
            guiSprite.setPosition((short) (slotWidth * i), (short) 0);
            guiSprite.setFrame(1);
            guiSprite.draw(graphics);
        }
        guiSprite.setPosition((short) 0, (short) 0);
        guiSprite.setFrame(0);
        guiSprite.draw(graphics);
        guiSprite.setPosition(GameConfig.screenWidth, (short) 0);
        guiSprite.setFrame(0);
        guiSprite.transform = 2;
        guiSprite.draw(graphics);
        guiSprite.transform = 0;
    }

    private static void drawHudBar(Graphics graphics) {
        graphics.drawImage(hudImage, 0, GameConfig.screenHeight - 18, 0);
        if (!multiplayer) {
            hudTexts[0].drawText(graphics, 34, hudTextY);
        }
        hudTexts[1].drawText(graphics, 62, hudTextY);
        hudTexts[2].drawText(graphics, 97, hudTextY);
        hudTexts[3].drawText(graphics, 133, hudTextY);
        guiSprite.setPosition((short) 127, (short) (GameConfig.screenHeight - 9));
        guiSprite.draw(graphics);
    }

    public static void drawMessage(Graphics graphics, FontText title, FontText detail) {
        // The detail is appended after the separator text " ^". The block is wrapped to the screen
        // less four spaces and centred on Game.centerY. Example: 3 rows with lineAdvance 14 and
        // lineHeight 12 give a height of 40 and top centerY - 20.
        if (title == null && detail == null) {
            return;
        }
        FontText text = new FontText(title.glyphIndices);
        if (detail != null) {
            text.append(new FontText(" ^"));
            text.append(detail);
        }
        text.layout(GameConfig.screenWidth - (FontText.spaceWidth << 2), 0);
        short height = (short) ((text.rowCount - 1) * FontText.lineAdvance + FontText.lineHeight);
        short top = (short) (Game.centerY - (height >> 1));
        text.draw(graphics, GameConfig.screenWidth - text.maxWidth >> 1, top, text.maxWidth);
    }

    /**
     * Seats from 1 up with type 1 and a name are listed only when GameState.menuIndex is 1 and
     * GameState.getLevelCount() is 1. Otherwise such seats are reset to type 0 and lose their
     * name. Rows past the last listed seat are disabled and mapped to -1.
     */
    private static void rebuildPlayerMenu() {
        FontText[] names = new FontText[menuNames.length];
        byte count = 0;
        for (int i = 1; i < menuNames.length; i++) {
            if (GameState.slotTypes[i] == 1 && menuNames[i] != null) {
                if (GameState.menuIndex == 1 && GameState.getLevelCount() == 1) {
                    names[count] = menuNames[i];
                    menuSlots[count] = (byte) (i - 1);
                    count++;
                } else {
                    GameState.slotTypes[i] = 0;
                    menuNames[i] = null;
                }
            }
        }
        playerMenu = new Menu(names);
        for (int i = count; i < menuNames.length; i++) {
            menuSlots[i] = -1;
            playerMenu.setEnabled(i, false);
        }
        playerMenu.layout(-1, -2);
    }

    /**
     * Shows at most one notice per call, by priority join, leave, drop. The other flags stay set
     * for a later call.
     */
    private static void showNotices() {
        if (GameState.playerJoined) {
            showJoinNotice();
            GameState.playerJoined = false;
            return;
        }
        if (GameState.playerLeft) {
            showLeaveNotice();
            GameState.playerLeft = false;
            return;
        }
        if (GameState.playerDropped) {
            showDropNotice();
            GameState.playerDropped = false;
        }
    }

    private static void showDropNotice() {
        dropNotice = new FontText("");
        dropNotice.append(Game.texts[105]);
        dropNotice.append(new FontText(new StringBuffer().append(" ").append(GameState.departedName).toString()));
        dropNoticeTime = Midlet.lastFrameTime;
        // A drop notice clears the leave notice's time because both are drawn at the same
        // right-aligned spot. showLeaveNotice does the reverse.
        leaveNoticeTime = 0L;
    }

    private static void showLeaveNotice() {
        leaveNotice = new FontText("");
        leaveNotice.append(Game.texts[95]);
        leaveNotice.append(new FontText(new StringBuffer().append(" ").append(GameState.departedName).toString()));
        leaveNoticeTime = Midlet.lastFrameTime;
        dropNoticeTime = 0L;
    }

    private static void showJoinNotice() {
        joinNotice = new FontText("");
        joinNotice.append(Game.texts[97]);
        joinNotice.append(new FontText(new StringBuffer().append(" ").append(GameState.joinedName).toString()));
        joinNoticeTime = Midlet.lastFrameTime;
    }

    private static void loadHudImages() {
        // Loads six single-frame HUD icons, the game GUI sheet cut by SpriteTable and the bottom
        // bar image. levelStartTime starts here, so loading time is not part of the level.
        Image image = Log.loadImage(Strings.iconFiles[0], false);
        iconSprites[0] = new Sprite(image, (short) image.getWidth(), (short) image.getHeight());
        Image image1 = Log.loadImage(Strings.iconFiles[1], false);
        iconSprites[1] = new Sprite(image1, (short) image1.getWidth(), (short) image1.getHeight());
        Image image2 = Log.loadImage(Strings.iconFiles[2], false);
        iconSprites[2] = new Sprite(image2, (short) image2.getWidth(), (short) image2.getHeight());
        Image image3 = Log.loadImage(Strings.iconFiles[3], false);
        iconSprites[3] = new Sprite(image3, (short) image3.getWidth(), (short) image3.getHeight());
        Image image4 = Log.loadImage(Strings.iconFiles[4], false);
        iconSprites[4] = new Sprite(image4, (short) image4.getWidth(), (short) image4.getHeight());
        Image image5 = Log.loadImage(Strings.iconFiles[5], false);
        iconSprites[5] = new Sprite(image5, (short) image5.getWidth(), (short) image5.getHeight());
        Image guiImage = Log.loadImage("gui_game", false);
        guiSprite = new Sprite(guiImage, SpriteTable.spriteRects, SpriteTable.frameTable);
        hudImage = Log.loadImage("hud_down", false);
        levelStartTime = Midlet.lastFrameTime;
    }

    /**
     * Drops the image references of the tile renderer, HUD sprites and tank sprites, then asks for
     * garbage collection so the memory can be reclaimed before the next load.
     */
    public static void releaseResources() {
        if (LevelManager.tileRenderer != null) {
            LevelManager.tileRenderer.release();
        }
        for (byte i = 0; i < extraSprites.length; i++) {
            if (extraSprites[i] != null) {
                extraSprites[i].image = null;
                extraSprites[i] = null;
            }
        }
        for (byte i = 0; i < iconSprites.length; i++) {
            if (iconSprites[i] != null) {
                iconSprites[i].image = null;
                iconSprites[i] = null;
            }
        }
        if (guiSprite != null) {
            guiSprite.image = null;
            guiSprite = null;
        }
        hudImage = null;
        if (LevelManager.tanks != null) {
            for (int team = 0; team < LevelManager.tanks.length; team++) {
                for (int slot = 0; slot < LevelManager.tanks[team].length; slot++) {
                    if (LevelManager.tanks[team][slot] != null && LevelManager.tanks[team][slot].sprite != null) {
                        LevelManager.tanks[team][slot].sprite.image = null;
                        LevelManager.tanks[team][slot].sprite = null;
                    }
                }
            }
        }
        System.gc();
    }

    private static void initShop() {
        // The 13 shop items, in the order of their descriptions starting at shopTextBase.
        shopItems = new Decoration[]{new Decoration((byte) 12, 0, 0, -1, -1, -1), new Decoration((byte) 15, 0, 0, -1, -1, -1),
                new Decoration((byte) 13, 0, 0, -1, -1, -1), new Decoration((byte) 14, 0, 0, -1, -1, -1),
                new Decoration((byte) 24, 0, 0, -1, -1, -1), new Decoration((byte) 16, 0, 0, -1, -1, -1),
                new Decoration((byte) 17, 0, 0, -1, -1, -1), new Decoration((byte) 18, 0, 0, -1, -1, -1),
                new Decoration((byte) 19, 0, 0, -1, -1, -1), new Decoration((byte) 20, 0, 0, -1, -1, -1),
                new Decoration((byte) 21, 0, 0, -1, -1, -1), new Decoration((byte) 22, 0, 0, -1, -1, -1),
                new Decoration((byte) 23, 0, 0, -1, -1, -1)};
        // Cells are 24 pixels plus a space, and as many as fit between the arrow margins are
        // shown. Example: width 176, arrowMargin 8 and space 4 give 160 / 28 = 5 cells starting at
        // (176 - 140) / 2 = 18. Each description is laid out to fit the area left below the row.
        int available = GameConfig.screenWidth - (arrowMargin << 1);
        shopCellSize = 24 + FontText.spaceWidth;
        shopVisible = available / shopCellSize;
        if (shopVisible > shopItems.length) {
            shopVisible = shopItems.length;
        }
        shopStartX = GameConfig.screenWidth - shopVisible * shopCellSize >> 1;
        shopY = FontText.lineHeight + FontText.lineAdvance;
        shopTextHeight = GameConfig.screenHeight - shopY - shopCellSize - FontText.lineHeight - (FontText.lineAdvance << 1);
        int index = shopItems.length;
        while (--index >= 0) {
            Game.texts[shopTextBase + index].layout(GameConfig.screenWidth - (FontText.spaceWidth << 2), shopTextHeight);
        }
    }

    private static void drawShop(Graphics graphics, FontText description) {
        Game.texts[206].drawText(graphics, -199, FontText.lineHeight >> 1);
        for (int i = 0; i < shopVisible; i++) {
            Sprite icon;
            (icon = shopItems[shopScroll + i].sprite).setPosition((short) (shopStartX + i * shopCellSize + (shopCellSize >> 1)),
                    (short) (shopY + (shopCellSize >> 1)));
            icon.draw(graphics);
            if (shopScroll + i == shopSelected) {
                graphics.setColor(12700877);
                graphics.drawRect(shopStartX + i * shopCellSize, shopY, shopCellSize, shopCellSize);
                graphics.setColor(12233628);
                graphics.drawRect(shopStartX + i * shopCellSize + 1, shopY + 1, shopCellSize - 2, shopCellSize - 2);
            }
        }
        int arrowY = shopY + (shopCellSize - barHeight >> 1);
        // Arrows show on an edge only when more items lie beyond it.
        if (shopScroll > 0) {
            arrowSprite.setPosition((short) 0, (short) arrowY);
            arrowSprite.draw(graphics);
        }
        if (shopScroll + shopVisible < shopItems.length) {
            arrowSprite.setPosition(GameConfig.screenWidth, (short) arrowY);
            arrowSprite.transform = 2;
            arrowSprite.draw(graphics);
            arrowSprite.transform = 0;
        }
        description.drawCursor(graphics, FontText.spaceWidth << 1, shopY + shopCellSize + FontText.lineHeight);
    }

    private static void handleShopInput(FontText description) {
        if (InputManager.upPressed) {
            InputManager.upPressed = false;
            description.moveCursor(false);
            return;
        }
        if (InputManager.downPressed) {
            InputManager.downPressed = false;
            description.moveCursor(true);
            return;
        }
        // Left and right move the selection and scroll the window to keep it visible. Example:
        // with 5 visible and scroll 0, moving from item 4 to 5 raises the scroll to 1. Selection
        // stops at both ends without wrapping.
        if (InputManager.leftPressed) {
            InputManager.leftPressed = false;
            if (shopSelected - 1 >= 0) {
                shopSelected--;
                if (shopSelected < shopScroll) {
                    shopScroll = shopSelected;
                    return;
                }
            }
        } else if (InputManager.rightPressed) {
            InputManager.rightPressed = false;
            if (shopSelected + 1 < shopItems.length) {
                shopSelected++;
                if (shopSelected >= shopScroll + shopVisible) {
                    shopScroll++;
                }
            }
        }
    }

    public static void startShake(short level) {
        // Amplitude is 24 pixels halved per level: level 2 gives 6, level 3 gives 3.
        shakeAmount = (short) (24 >> level);
        shakeStartTime = Midlet.lastFrameTime;
    }

    /**
     * Sets state 4 so the next entry into the mission screen waits in the lobby. The session,
     * local mode and saved progress are reset, and the logo is reloaded if it was released.
     */
    public static void returnToMenu() {
        Game.setState((byte) 8, Game.mainMenu);
        state = 4;
        GameState.resetAll();
        localMode = false;
        Log.loadProgress((String[]) null, true);
        if (Game.logoBitmap == null) {
            Game.logoBitmap = Log.loadImage("logo", false);
        }
        Game.repaint = true;
    }

    /**
     * Defaults for a new campaign: 10 in lastLevelId, 150 maximum health and shield at full, and
     * no weapons or ammo carried over.
     */
    public static void resetPlayerStats() {
        lastLevelId = 10;
        savedMaxHp = 150;
        savedHpPercent = 100;
        savedMaxShield = 150;
        savedShieldPercent = 100;
        for (int i = 0; i < 9; i++) {
            savedAmmo[i] = 0;
            savedWeapons[i] = false;
        }
    }

    /** Finds the nearest living enemy and sets the arrows pointing to it while it is off screen. */
    private static void updateRadar() {
        arrowRight = false;
        arrowLeft = false;
        arrowDown = false;
        arrowUp = false;
        // Distances are counted in tiles (|dx| + |dy|) to living, non-holding tanks of other
        // teams. Example: width 176 gives 176 / 24 / 2 = 3 half-columns, so an enemy 4 tiles away
        // horizontally is off screen.
        int playerX = LevelManager.tanks[GameState.playerTeam][GameState.playerSlot].tileX;
        int playerY = LevelManager.tanks[GameState.playerTeam][GameState.playerSlot].tileY;
        int halfColumns = GameConfig.screenWidth / 24 / 2;
        int halfRows = (GameConfig.screenHeight - 18) / 24 / 2;
        int nearest = Integer.MAX_VALUE;
        int team = LevelManager.tanks.length;
        while (--team >= 0) {
            if (team != GameState.playerTeam) {
                int slot = LevelManager.tanks[team].length;
                while (--slot >= 0) {
                    if (LevelManager.tanks[team][slot] != null && !LevelManager.tanks[team][slot].destroyed
                            && !LevelManager.tanks[team][slot].hold) {
                        int dx = playerX - LevelManager.tanks[team][slot].tileX;
                        int dy = playerY - LevelManager.tanks[team][slot].tileY;
                        int distance = Math.abs(dx) + Math.abs(dy);
                        int visibleY = 0;
                        int visibleX = 0;
                        if (distance < nearest) {
                            nearest = distance;
                            arrowRight = false;
                            arrowLeft = false;
                            arrowDown = false;
                            arrowUp = false;
                            if (Math.abs(dx) > halfColumns) {
                                if (dx > 0) {
                                    arrowLeft = true;
                                } else {
                                    arrowRight = true;
                                }
                            } else {
                                visibleX = 1;
                            }
                            if (Math.abs(dy) > halfRows) {
                                if (dy > 0) {
                                    arrowUp = true;
                                } else {
                                    arrowDown = true;
                                }
                            } else {
                                visibleY = 1;
                            }
                            // As soon as the nearest enemy so far lies inside the view, the arrows
                            // are cleared and targetCheckTime restarts, which turns the radar off
                            // for another 30 s. If none is in view, the arrows point at the
                            // nearest one and the radar runs again on the next tick.
                            if (visibleX != 0 && visibleY != 0) {
                                targetCheckTime = Midlet.lastFrameTime;
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    public static void setState(byte newState) {
        state = newState;
        Game.repaint = true;
    }

    private static void loadObjects() {
        try {
            // Shape and frame tables are read from objects.bin in a fixed order: the first set,
            // the second, the single fourth, fifth and sixth entries, then the third. The first,
            // second and third sets each read three fewer entries than their object list. Reading
            // another order would misalign every following table. On any error it logs and keeps
            // whatever was read.
            Strings.firstSetShapes = new short[Strings.firstObjectSet.length - 3][][];
            Strings.firstSetFrames = new short[Strings.firstObjectSet.length - 3][][][];
            Strings.secondSetShapes = new short[Strings.secondObjectSet.length - 3][][];
            Strings.secondSetFrames = new short[Strings.secondObjectSet.length - 3][][][];
            Strings.thirdSetShapes = new short[Strings.thirdObjectSet.length - 3][][];
            Strings.thirdSetFrames = new short[Strings.thirdObjectSet.length - 3][][][];
            DataInputStream stream = new DataInputStream(Midlet.getResource("/res/objects.bin"));
            for (short i = 0; i < Strings.firstObjectSet.length - 3; i++) {
                Strings.firstSetShapes[i] = Log.readShapes(stream);
                Strings.firstSetFrames[i] = Log.readFrames(stream);
            }
            for (short i = 0; i < Strings.secondObjectSet.length - 3; i++) {
                Strings.secondSetShapes[i] = Log.readShapes(stream);
                Strings.secondSetFrames[i] = Log.readFrames(stream);
            }
            Strings.fourthSetShapes = Log.readShapes(stream);
            Strings.fourthSetFrames = Log.readFrames(stream);
            Strings.fifthSetShapes = Log.readShapes(stream);
            Strings.fifthSetFrames = Log.readFrames(stream);
            Strings.sixthSetShapes = Log.readShapes(stream);
            Strings.sixthSetFrames = Log.readFrames(stream);
            for (short i = 0; i < Strings.thirdObjectSet.length - 3; i++) {
                Strings.thirdSetShapes[i] = Log.readShapes(stream);
                Strings.thirdSetFrames[i] = Log.readFrames(stream);
            }
            stream.close();
            return;
        } catch (Exception e) {
            Log.error("In load: objects.bin");
            return;
        }
    }

    private static void showTextScreen(FontText title, FontText text) {
        Game.titleLabel = title;
        Game.listLabel = text;
        // The text is laid out to the screen width less the margins. Its height leaves room for
        // two lines of title and 20 pixels of softkeys before state 9 shows it.
        Game.listLabel.layout(GameConfig.screenWidth - Game.margin * 2, GameConfig.screenHeight - 20 - (FontText.lineAdvance << 1));
        setState((byte) 9);
        Game.repaint = true;
    }

    /**
     * Returns null for any game type other than 0 or 1.
     */
    public static String[] getMapFiles(byte gameType) {
        switch (gameType) {
            case 0:
                return mapFiles;
            case 1:
                return teamMapFiles;
            default:
                return null;
        }
    }

    /**
     * In team mode seats are numbered team-major: team * firstTeamSize + slot. Example:
     * firstTeamSize 4 maps team 1 slot 2 to 6. Otherwise each team has one seat and the team index
     * is the seat.
     */
    public static byte slotIndex(byte team, byte slot) {
        if (GameState.gameMode == 1) {
            return (byte) (team * GameState.firstTeamSize + slot);
        }
        return team;
    }

    /**
     * Bounds check for team and slot values read from frames before LevelManager.tanks is indexed.
     */
    private static boolean isTank(int team, int slot) {
        return team >= 0 && team < LevelManager.tanks.length && slot >= 0 && slot < LevelManager.tanks[team].length;
    }

    private static boolean isCell(int x, int y) {
        return x >= 0 && y >= 0 && x < LevelManager.mapWidth && y < LevelManager.mapHeight;
    }

    /**
     * In team mode a seat is a bot when its slot is at or past its team's human count, or when the
     * team index is above 1. Otherwise bots are the teams numbered maxPlayers and up.
     */
    public static boolean isBotSlot(byte team, byte slot) {
        return GameState.gameMode == 1
                ? team == 0 && slot >= GameState.firstTeamHumans || team == 1 && slot >= GameState.secondTeamHumans || team > 1
                : team >= maxPlayers;
    }
}
