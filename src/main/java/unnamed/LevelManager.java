/*
 * Turns a scene configuration into a playable level, then answers tile, movement and goal queries
 * while the level runs. loadScene, called directly or through loadMap, reads the scene and lists
 * the resources to load in tileNames. buildLevel then reads map parameters and goal lists,
 * allocates the cell grid and tile map, places bonuses, environment objects and units, and drops
 * the config, so loadScene must run first and tileRenderer must already be assigned. All state is
 * static and shared: cells is indexed [layer][x][y] with decorations in layer 0 and units in layer
 * 1, tanks holds units by [row][slot], and TileMap.layers is indexed [layer][y][x] with the top
 * tile in layer 1. During play, movement and collection queries read rateValues and
 * transitionValues by tile index, checkWinLose compares the goal lists against tanks, and render
 * draws the cells inside the camera window.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import phone.Midlet;

public final class LevelManager
{
  /**
   * One flag per map cell, allocated in initCells to mapWidth by mapHeight. In this class only
   * markVisited sets entries.
   */
  private static boolean[][] markedCells = null;
  /**
   * Indexed by a skin's position in Strings.skinNames, not by unit. configureTank copies the
   * matching entry into the unit's moveTime, so this array needs an entry for every skin name (17
   * here).
   */
  public static short[] skinMoveTimes = { 1000, 1000, 1000, 950, 
    950, 950, 900, 900, 900, 900, 
    2000, 
    1000, 
    950, 
    950, 
    2000, 
    2000, 
    2000 };
  
  /**
   * Must be assigned before buildLevel, because initCells calls init on it. collectTile calls
   * update after changing a tile, and render draws through it first each frame.
   */
  public static TileMap tileRenderer = null;
  
  /**
   * The number of tile indices covered by rateValues and transitionValues. The terrain queries
   * only index those tables with tile numbers below this count.
   */
  public static short tileCount;
  
  /**
   * Raw text entries split from the "rates" line. initCells parses them into rateValues, and
   * "transitions" must have the same number of entries.
   */
  public static String[] rates = null;
  public static String[] transitions = null;
  
  /**
   * Per tile index: rateValues gives the number that movement queries average and that collectTile
   * returns. transitionValues gives the tile that replaces a collected top tile, or the values
   * 125, 126 and 127 that the queries compare against.
   */
  public static short[] rateValues = null;
  public static short[] transitionValues = null;
  
  /**
   * Matches the thirteen cases (0 to 12) of the switch in loadBonuses. A larger value would reuse
   * the last suffix from case 12.
   */
  private static byte BONUS_TYPE_COUNT = 13;
  /**
   * respawnCount is the length of the RespawnPointX list, or 0 when the X and Y lists differ in
   * length. respawnPoints rows are {x, y}, and respawnUsed marks which rows have already been
   * handed out.
   */
  public static short respawnCount = 0;
  public static short[][] respawnPoints = null;
  public static boolean[] respawnUsed = null;
  /**
   * Shared generator for respawn draws, bot skins, bonus drops and screen shake.
   */
  public static Random random = new Random();
  
  /**
   * Output of the respawn pickers: the tile chosen by the last draw. The pickers also read it to
   * decide which spot stays reserved when they free all the others.
   */
  public static short respawnX = 1;
  
  public static short respawnY = 1;
  
  /**
   * Set by loadScene and read by buildLevel, which sets it back to null.
   */
  private static ConfigFile sceneConfig = null;
  
  /**
   * Count of units drawn in the most recent render call.
   */
  public static short visibleCount = 0;
  
  /**
   * Resource names built by loadScene: the tileset at index 0, then skins, environment names and
   * common resources.
   */
  public static String[] tileNames = null;
  
  /**
   * Five layers of [x][y] cells. Layer 0 holds decorations and bonuses, layer 1 holds units, and
   * render also draws layer 3.
   */
  public static PlayerStats[][][] cells = null;
  
  public static short mapWidth;
  
  public static short mapHeight;
  
  public static byte percentScale = 100;
  
  public static String mapName;
  
  public static String tilesetName;
  
  /**
   * Units by [row][slot]. In team mode, rows 0 and 1 are the two teams with the base in the last
   * slot, and an optional last row holds the guns. Otherwise the player and bot rows come first,
   * followed by the group rows.
   */
  public static Unit[][] tanks = null;
  
  /**
   * Number of "gr" rows read from "tGroup". It stays -1 until loadTankGroups runs.
   */
  public static short groupCount = -1;
  
  /**
   * Rows of {x, y} read by loadWaypoints in multiplayer.
   */
  public static short[][] waypoints = null;
  
  /**
   * Level time limit in milliseconds. 0 means the level has no time goal.
   */
  public static long timeLimit = 0L;
  public static short killThreshold = 30;
  /**
   * Rows of {tank id, row, slot}. readMapParams fills column 0, and updateTrackedTank fills the
   * row and slot once the unit is placed.
   */
  public static short[][] aliveInTime = null;
  /**
   * Target area as {left x, top y, width, height}, in the form insideArea expects.
   */
  public static short[] insideTargets = null;
  /**
   * insideWho keeps the plain ids, and insideWhoCells keeps {id, row, slot} rows in the same
   * order. checkWinLose loops over insideWho's length but reads insideWhoCells.
   */
  public static short[] insideWho = null;
  public static short[][] insideWhoCells = null;
  public static boolean insideOurTank = false;
  /**
   * Scratch list reused by every goal-list parse in readMapParams.
   */
  public static String[] tmpList = null;
  
  /**
   * Rows of {tank id, row, slot} for units that must be gone for a win. loadTanks overwrites it
   * with the two base slots.
   */
  public static short[][] mustDie = null;
  /**
   * Seconds from "dieintime", stored as milliseconds.
   */
  public static long dieInTime = 0L;
  public static short[] dieInTimeWho = null;
  /**
   * Area {left x, top y, width, height} used with dieInsideOutsideWho. It starts as four zeros and
   * becomes null after resetLevelState, which insideArea treats as outside.
   */
  public static short[] dieInsideOutside = new short[4];
  public static short[][] dieInsideOutsideWho = null;
  
  /**
   * Set when the config's "killthemall" equals 1.
   */
  public static boolean killAllTanks = false;
  
  /**
   * Builds the level from the config that loadScene loaded. readMapParams must come first because
   * initCells needs the map size, map name and rate lists, and cells must exist before loadBonuses
   * and loadEnvironment write into layer 0. Team mode (multiplayer with gameMode 1) places units
   * through loadTanks, and every other case uses loadTankGroups. Waypoints are loaded only in
   * multiplayer.
   */
  public static void buildLevel()
  {
    if (sceneConfig != null) {
      readMapParams(sceneConfig);
      
      initCells(mapName, tilesetName);
      
      loadBonuses(sceneConfig);
      
      loadEnvironment(sceneConfig);
      
      if ((GameRules.multiplayer) && (GameState.gameMode == 1))
      {
        loadTanks(sceneConfig);
      }
      else
      {
        loadTankGroups(sceneConfig);
      }
      
      if (GameRules.multiplayer) {
        loadWaypoints(sceneConfig);
      }
      
      // The config is dropped once the level is built. Calling buildLevel again without loadScene
      // (or loadMap) only logs an error.
      sceneConfig = null;
      System.gc();
    } else {
      Log.log("No loaded scene cfg");
    }
  }
  
  /**
   * Makes sure the scene of the current map is loaded before buildLevel, which reads its .map file
   * and tileset into the TileMap. buildLevel drops the scene config, so building the same map again
   * reloads it here. The goal fields and timeLimit are left as they are.
   */
  public static void loadMap()
  {
    // Loads the scene only when none is pending and a map file is set, so a scene already loaded
    // with loadScene is not read twice.
    if ((sceneConfig == null) && (GameRules.mapFile != null)) {
      loadScene(GameRules.mapFile);
    }
  }
  
  /**
   * Reads a scene config and builds tileNames from it. The skins come first: a page of skins in
   * multiplayer, then the tCl0 skin and each tN skin when not already listed. Environment names
   * whose X key exists come next, then the extra skins for team mode. Example: 3 skins, 2
   * environment objects and 4 common resources give 10 names, where index 0 is the tileset, 1..3
   * are skins, 4..5 are environment names and 6..9 are common resources.
   */
  public static void loadScene(String scn)
  {
    sceneConfig = new ConfigFile(scn, false);
    
    // Number of scripted units t0..t(tCount-1) in the scene. It is also used as the scan width of
    // the duplicate check below.
    short tCount = (short)sceneConfig.getInt("tCount", 0);
    
    String playerSkin = null;
    // Fixed room for 50 skin names. Every branch below appends at skinCount.
    String[] skins = new String[50];
    short skinCount = 0;
    byte placedCnt = 0;
    String[] requiredIds = new String[Strings.environmentNames.length];
    
    // Adds the page of skins from index skinPage*skinsPerPage up to, but not including,
    // (skinPage+1)*skinsPerPage. For example, page 1 with 3 skins per page adds skin names 3, 4
    // and 5.
    if (GameRules.multiplayer)
      for (byte i = (byte)(GameRules.skinPage * GameRules.skinsPerPage); i < (GameRules.skinPage + 1) * GameRules.skinsPerPage; i = (byte)(i + 1)) {
        skins[skinCount] = Strings.skinNames[i];
        skinCount = (short)(skinCount + 1);
      }
    if (GameRules.maxPlayers > 0) {
      for (short i = 0; i < GameRules.maxPlayers; i = (short)(i + 1)) {
        boolean need = true;
        playerSkin = sceneConfig.getString("tCl0" + "Skin");
        for (short j = 0; j < GameRules.maxPlayers; j = (short)(j + 1)) {
          // A null skin or one already among the first maxPlayers entries is not added again.
          if (((skins[j] != null) && (skins[j].equals(playerSkin))) || (playerSkin == null)) {
            need = false; break;
          }
        }
        if (need) {
          skins[skinCount] = playerSkin;
          skinCount = (short)(skinCount + 1);
        }
      }
    }
    
    if (tCount > 0) {
      for (short i = 0; i < tCount; i = (short)(i + 1)) {
        boolean need = true;
        String tankName = "t" + i;
        String skinName = tankName + "Skin";
        
        String currSkin = sceneConfig.getString(skinName);
        for (short k = 0; k < tCount; k = (short)(k + 1)) {
          // Only the first tCount entries are checked, so a repeat is caught only if it sits
          // within that many positions.
          if ((skins[k] != null) && (skins[k].equals(currSkin))) {
            need = false; break;
          }
        }
        if (need) {
          skins[skinCount] = currSkin;
          skinCount = (short)(skinCount + 1);
        }
      }
    }
    
    // Environment names are kept in environmentNames order, and only those whose "<name>X" key is
    // present in the scene count toward placedCnt.
    for (byte i = 0; i < Strings.environmentNames.length; i = (byte)(i + 1)) {
      if (sceneConfig.getString(Strings.environmentNames[i] + "X") != null) {
        requiredIds[placedCnt++] = Strings.environmentNames[i];
      }
    }
    // Team mode always adds skinNames[16]. It adds skinNames[10] when either gun key is present
    // and skinNames[15] when either Dzot key is present, matching the skins loadTanks uses for
    // those keys.
    if (GameState.gameMode == 1) {
      skins[skinCount] = Strings.skinNames[16];
      skinCount = (short)(skinCount + 1);
      
      if ((sceneConfig.getString("blueGunX") != null) || (sceneConfig.getString("redGunX") != null))
      {
        skins[skinCount] = Strings.skinNames[10];
        skinCount = (short)(skinCount + 1);
      }
      
      if ((sceneConfig.getString("blueDzotX") != null) || (sceneConfig.getString("redDzotX") != null))
      {
        skins[skinCount] = Strings.skinNames[15];
        skinCount = (short)(skinCount + 1);
      }
    }
    
    tilesetName = sceneConfig.getString("tileset");
    tileNames = null;
    // Drops the previous list before the new array is allocated.
    System.gc();
    tileNames = new String[1 + skinCount + placedCnt + Strings.commonResources.length];
    tileNames[0] = tilesetName;
    for (short i = 1; i < tileNames.length; i = (short)(i + 1)) {
      // The three index bands come straight from the counts: below 1+skinCount is a skin, below
      // 1+skinCount+placedCnt is an environment name, and the rest are common resources.
      if (i < 1 + skinCount) {
        tileNames[i] = skins[(i - 1)];
      } else if ((i >= 1 + skinCount) && (i < 1 + skinCount + placedCnt)) {
        tileNames[i] = requiredIds[(i - 1 - skinCount)];
      } else
        tileNames[i] = Strings.commonResources[(i - 1 - skinCount - placedCnt)];
    }
  }
  
  /**
   * Copies the map size, name, tile count and rate lists into the static fields, then reads every
   * optional goal list and the respawn points. A list that is missing leaves its field as it was.
   * An entry that fails to parse is logged and stays 0.
   */
  private static void readMapParams(ConfigFile cfg) {
    mapWidth = (short)cfg.getInt("mapW", 0);
    mapHeight = (short)cfg.getInt("mapH", 0);
    mapName = cfg.getString("mapName");
    
    tileCount = (short)cfg.getInt("numtile", 0);
    String strRates = cfg.getString("rates");
    String strTransitions = cfg.getString("transitions");
    rates = ConfigFile.splitValues(strRates);
    transitions = ConfigFile.splitValues(strTransitions);
    
    if (!GameRules.multiplayer) {
      // The time limit applies only in single-player and is given in seconds. For example, timelim
      // 90 gives 90000 ms, which also seeds GameRules.timeLeft.
      timeLimit = cfg.getInt("timelim", 0);
      if (timeLimit > 0L) {
        timeLimit *= 1000L;
        
        GameRules.timeLeft = timeLimit;
        
        // Marks the current frame time as the start of the countdown.
        GameRules.lastSecondTime = Midlet.lastFrameTime;
      }
    }
    
    String goalBegin = cfg.getString("insideXY");
    if (goalBegin != null) {
      tmpList = ConfigFile.splitValues(goalBegin);
      if (tmpList != null) {
        insideTargets = new short[tmpList.length];
        for (short i = 0; i < tmpList.length; i = (short)(i + 1)) {
          try {
            insideTargets[i] = Short.parseShort(tmpList[i]);
          } catch (Exception e) {
            Log.log("ER10347");
          }
        }
      }
    }
    
    goalBegin = cfg.getString("aliveintime");
    if (goalBegin != null) {
      tmpList = ConfigFile.splitValues(goalBegin);
      if (tmpList != null) {
        // Each row starts as {id, 0, 0}. updateTrackedTank later writes the row and slot where
        // that unit was placed.
        aliveInTime = new short[tmpList.length][3];
        for (short i = 0; i < tmpList.length; i = (short)(i + 1)) {
          try {
            aliveInTime[i][0] = Short.parseShort(tmpList[i]);
            aliveInTime[i][1] = 0;
            aliveInTime[i][2] = 0;
          }
          catch (Exception e) {
            Log.log("ER10346");
          }
        }
      }
    }
    
    goalBegin = cfg.getString("insideWho");
    if (goalBegin != null) {
      tmpList = ConfigFile.splitValues(goalBegin);
      if (tmpList != null) {
        insideWho = new short[tmpList.length];
        // The same id is stored in both arrays. Only insideWhoCells gets the placement filled in
        // later.
        insideWhoCells = new short[tmpList.length][3];
        for (short i = 0; i < tmpList.length; i = (short)(i + 1)) {
          try {
            insideWho[i] = Short.parseShort(tmpList[i]);
            insideWhoCells[i][0] = Short.parseShort(tmpList[i]);
            insideWhoCells[i][1] = 0;
            insideWhoCells[i][2] = 0;
          }
          catch (Exception e) {
            Log.log("ER10348");
          }
        }
      }
    }
    
    // Requires that our own unit also be inside insideTargets for the inside goals to count.
    insideOurTank = cfg.getInt("insideOurTank", 0) == 1;
    
    goalBegin = cfg.getString("mustdie");
    if (goalBegin != null) {
      tmpList = ConfigFile.splitValues(goalBegin);
      if (tmpList != null) {
        mustDie = new short[tmpList.length][3];
        for (short i = 0; i < tmpList.length; i = (short)(i + 1)) {
          try {
            mustDie[i][0] = Short.parseShort(tmpList[i]);
            mustDie[i][1] = 0;
            mustDie[i][2] = 0;
          }
          catch (Exception e) {
            Log.log("ER10349");
          }
        }
      }
    }
    
    dieInTime = cfg.getInt("dieintime", 0);
    if (dieInTime > 0L) {
      // Converts seconds to milliseconds, so 20 becomes 20000.
      dieInTime *= 1000L;
    }
    
    String dieWhoBegin = cfg.getString("dieintimeWho");
    if (dieWhoBegin != null) {
      tmpList = ConfigFile.splitValues(dieWhoBegin);
      if (tmpList != null) {
        dieInTimeWho = new short[tmpList.length];
        for (short i = 0; i < tmpList.length; i = (short)(i + 1)) {
          try {
            dieInTimeWho[i] = Short.parseShort(tmpList[i]);
          } catch (Exception e) {
            Log.log("ER10350");
          }
        }
      }
    }
    
    String dieAreaBegin = cfg.getString("dieinoutside");
    if (dieAreaBegin != null) {
      tmpList = ConfigFile.splitValues(dieAreaBegin);
      if (tmpList != null) {
        // Replaces the default four-entry area with as many values as the config lists. insideArea
        // reads indexes 0 to 3, so the list needs at least four values.
        dieInsideOutside = new short[tmpList.length];
        for (short i = 0; i < tmpList.length; i = (short)(i + 1)) {
          try {
            dieInsideOutside[i] = Short.parseShort(tmpList[i]);
          } catch (Exception e) {
            Log.log("ER10351");
          }
        }
      }
    }
    
    dieAreaBegin = cfg.getString("dieinoutsideWho");
    if (dieAreaBegin != null) {
      tmpList = ConfigFile.splitValues(dieAreaBegin);
      if (tmpList != null) {
        // Only column 0 comes from the config. Columns 1 and 2 stay 0 until updateTrackedTank
        // places the unit.
        dieInsideOutsideWho = new short[tmpList.length][3];
        for (short i = 0; i < tmpList.length; i = (short)(i + 1)) {
          try {
            dieInsideOutsideWho[i][0] = Short.parseShort(tmpList[i]);
          } catch (Exception e) {
            Log.log("ER10352");
          }
        }
      }
    }
    
    killAllTanks = cfg.getInt("killthemall", 0) == 1;
    
    String respBeginX = cfg.getString("RespawnPointX");
    String respBeginY = cfg.getString("RespawnPointY");
    
    // Without both keys, the respawn fields keep their earlier values.
    if ((respBeginX == null) || (respBeginY == null)) {
      return;
    }
    
    String[] respX = ConfigFile.splitValues(respBeginX);
    String[] respY = ConfigFile.splitValues(respBeginY);
    short lengthX = (short)respX.length;
    short lengthY = (short)respY.length;
    
    // Lists of different lengths leave no respawn spots.
    respawnCount = lengthX;
    if (lengthX != lengthY) {
      Log.log("ER10354: Resp lengthX!=lengthY");
      respawnCount = 0;
      return;
    }
    // Rows whose entry fails to parse stay at {0, 0}, because new short arrays start at zero, and
    // their respawnUsed flag stays false.
    respawnPoints = new short[lengthX][2];
    
    respawnUsed = new boolean[lengthX];
    for (short i = 0; i < lengthX; i = (short)(i + 1)) {
      try {
        respawnPoints[i][0] = Short.parseShort(respX[i]);
        respawnPoints[i][1] = Short.parseShort(respY[i]);
        respawnUsed[i] = false;
      } catch (Exception e) {
        Log.log("ER10354: !Integer.parseInt( )");
      }
    }
  }
  
  /**
   * Allocates the cell grids, loads the tileset image and hands it to tileRenderer with the map
   * file, then parses rateValues and transitionValues. When the size or names are missing, it logs
   * and skips the allocation but still parses the rate tables.
   */
  private static void initCells(String fMap, String fTileset)
  {
    if ((mapWidth <= 0) || (mapHeight <= 0) || (fMap == null) || (fTileset == null)) {
      Log.log("ERR...map isn't loaded. Check the basic parameters");
    }
    else
    {
      cells = new PlayerStats[5][mapWidth][mapHeight];
      markedCells = new boolean[mapWidth][mapHeight];
      Image tileset = Log.loadImage(fTileset);
      // The same tileset image is passed for both image arguments.
      tileRenderer.init(fMap, tileset, tileset, mapWidth, mapHeight);
      
      for (short layer = 0; layer < 5; layer = (short)(layer + 1)) {
        for (short i = 0; i < mapWidth; i = (short)(i + 1)) {
          for (short j = 0; j < mapHeight; j = (short)(j + 1)) {
            cells[layer][i][j] = null;
          }
        }
      }
    }
    
    // Both lists must exist and have equal length. For example, rates "0;100;50" and transitions
    // "3;0;1" give rateValues[2] = 50 and transitionValues[2] = 1. A non-number stops the parse,
    // and later entries stay 0.
    try { if ((rates == null) || (transitions == null) || (rates.length != transitions.length))
      {
        Log.log("Error in the file *.txt in lines: 'rates' or 'transitions'");
        return;
      }
      short rateCount = (short)rates.length;
      rateValues = new short[rateCount];
      transitionValues = new short[rateCount];
      for (short i = 0; i < rateCount; i = (short)(i + 1)) {
        rateValues[i] = Short.parseShort(rates[i]);
        transitionValues[i] = Short.parseShort(transitions[i]);
      }
    } catch (Exception e) { Log.log("Expected number, but you get"); }
  }
  
  /**
   * Gives a unit the frame set for its skin: the tank set for skins 9, 12 and 13, the gun set for
   * skin 10, the blank set for skins 14, 15 and 16, and the base set for any other skin. It then
   * looks up moveTime and skinIndex by the skin's position. szSkin must not be null. A name not in
   * skinNames keeps the unit's own moveTime and skinIndex. The same unit is returned.
   */
  private static Unit configureTank(Unit tank, String szSkin)
  {
    if ((szSkin.equals(Strings.skinNames[9])) || (szSkin.equals(Strings.skinNames[12])) || (szSkin.equals(Strings.skinNames[13]))) {
      tank.frameIdle = Strings.tankIdle;
      tank.frameBack = Strings.tankBack;
      tank.frameRightIdle = Strings.tankRightIdle;
      tank.frameLeftIdle = Strings.tankLeftIdle;
      
      tank.frameBackIdle = Strings.tankBackIdle;
      
      tank.frameSide = Strings.tankSide;
      tank.frameLeft = Strings.tankLeft;
      tank.frameRight = Strings.tankRight;
      tank.frameUpLeft = Strings.tankUpLeft;
      tank.frameUp = Strings.tankUp;
      tank.frameUpRight = Strings.tankUpRight;
      tank.frameDown = Strings.tankDown;
      tank.frameDownLeft = Strings.tankDownLeft;
      tank.frameDownRight = Strings.tankDownRight;
      
      tank.frameDeath = Strings.tankDeath;
      tank.frameHit = Strings.tankHit;
      
      // maxFrameStep is 3 for the tank and base sets and 1 for the gun and blank sets.
      tank.maxFrameStep = 3;
    } else if (szSkin.equals(Strings.skinNames[10])) {
      tank.frameIdle = Strings.gunIdle;
      tank.frameBack = Strings.gunBack;
      tank.frameRightIdle = Strings.gunRightIdle;
      tank.frameLeftIdle = Strings.gunLeftIdle;
      
      tank.frameBackIdle = Strings.gunBackIdle;
      
      tank.frameSide = Strings.gunSide;
      tank.frameLeft = Strings.gunLeft;
      tank.frameRight = Strings.gunRight;
      tank.frameUpLeft = Strings.gunUpLeft;
      tank.frameUp = Strings.gunUp;
      tank.frameUpRight = Strings.gunUpRight;
      tank.frameDown = Strings.gunDown;
      tank.frameDownLeft = Strings.gunDownLeft;
      tank.frameDownRight = Strings.gunDownRight;
      
      tank.frameDeath = Strings.gunDeath;
      tank.frameHit = Strings.gunHit;
      
      tank.maxFrameStep = 1;
    } else if ((szSkin.equals(Strings.skinNames[14])) || (szSkin.equals(Strings.skinNames[15])) || (szSkin.equals(Strings.skinNames[16])))
    {
      tank.frameIdle = Strings.blank;
      tank.frameBack = Strings.blank;
      tank.frameRightIdle = Strings.blank;
      tank.frameLeftIdle = Strings.blank;
      
      tank.frameBackIdle = Strings.blank;
      
      tank.frameSide = Strings.blank;
      tank.frameLeft = Strings.blank;
      tank.frameRight = Strings.blank;
      tank.frameUpLeft = Strings.blank;
      tank.frameUp = Strings.blank;
      tank.frameUpRight = Strings.blank;
      tank.frameDown = Strings.blank;
      tank.frameDownLeft = Strings.blank;
      tank.frameDownRight = Strings.blank;
      
      tank.frameDeath = Strings.blankHit;
      tank.frameHit = Strings.blankHit;
      
      tank.maxFrameStep = 1;
    } else {
      tank.frameIdle = Strings.baseIdle;
      tank.frameBack = Strings.baseBack;
      tank.frameRightIdle = Strings.baseRightIdle;
      tank.frameLeftIdle = Strings.baseLeftIdle;
      
      tank.frameBackIdle = Strings.baseBackIdle;
      
      tank.frameSide = Strings.baseSide;
      tank.frameLeft = Strings.baseLeft;
      tank.frameRight = Strings.baseRight;
      tank.frameUpLeft = Strings.baseUpLeft;
      tank.frameUp = Strings.baseUp;
      tank.frameUpRight = Strings.baseUpRight;
      tank.frameDown = Strings.baseDown;
      tank.frameDownLeft = Strings.baseDownLeft;
      tank.frameDownRight = Strings.baseDownRight;
      
      tank.frameDeath = Strings.baseDeath;
      tank.frameHit = Strings.baseHit;
      
      tank.maxFrameStep = 3;
    }
    
    // The skin's position in skinNames picks its moveTime from skinMoveTimes and sets its level.
    // skinMoveTimes needs at least as many entries as skinNames.
    for (short i = 0; i < Strings.skinNames.length; i = (short)(i + 1)) {
      if (szSkin.equals(Strings.skinNames[i])) {
        tank.moveTime = skinMoveTimes[i];
        tank.skinIndex = ((byte)i);
      }
    }
    return tank;
  }
  
  /**
   * Every condition list whose entry names tank id tankId gets its row and slot recorded.
   * insideWho and aliveInTime entries also set the unit's vibrates flag.
   */
  private static void updateTrackedTank(short tankId, short row, short slot, Unit tank) {
    // allAlive and checkWinLose later read these row and slot columns as tanks[row][slot]. A tank
    // id that appears in several lists is recorded in each of them.
    if (insideWhoCells != null) {
      for (short entry = 0; entry < insideWhoCells.length; entry = (short)(entry + 1)) {
        if (insideWhoCells[entry][0] == tankId) {
          insideWhoCells[entry][1] = row;
          insideWhoCells[entry][2] = slot;
          
          tank.vibrates = true;
        }
      }
    }
    
    if (aliveInTime != null) {
      for (short entry = 0; entry < aliveInTime.length; entry = (short)(entry + 1)) {
        if (aliveInTime[entry][0] == tankId) {
          aliveInTime[entry][1] = row;
          aliveInTime[entry][2] = slot;
          tank.vibrates = true;
        }
      }
    }
    
    if (mustDie != null) {
      for (short entry = 0; entry < mustDie.length; entry = (short)(entry + 1)) {
        if (mustDie[entry][0] == tankId) {
          mustDie[entry][1] = row;
          mustDie[entry][2] = slot;
        }
      }
    }
    
    if (dieInsideOutsideWho != null) {
      for (short entry = 0; entry < dieInsideOutsideWho.length; entry = (short)(entry + 1)) {
        if (dieInsideOutsideWho[entry][0] == tankId) {
          dieInsideOutsideWho[entry][1] = row;
          dieInsideOutsideWho[entry][2] = slot;
        }
      }
    }
  }
  
  /**
   * Places the bonuses given by the "b<suffix>X"/"b<suffix>Y" key pairs, fills the spawn, tile and
   * effect queues for the tileset, and sets the drop chance. For example, typeIdx 3 reads
   * "bbul01X" and "bbul01Y" and creates bonus type 16. Each bonus goes both into cells[0] at its
   * tile and into GameRules.bonuses at a running index.
   */
  private static void loadBonuses(ConfigFile cfg)
  {
    String bSuffix = "";
    int bonusType = -1;
    int bonusTotal = 0;
    for (short typeIdx = 0; typeIdx < BONUS_TYPE_COUNT; typeIdx = (short)(typeIdx + 1)) {
      switch (typeIdx)
      {
      case 0: 
        bSuffix = "hel";
        bonusType = 15;
        break;
      case 1: 
        bSuffix = "arm";
        bonusType = 12;
        break;
      case 2: 
        bSuffix = "life";
        bonusType = 13;
        break;
      case 3: 
        bSuffix = "bul01";
        bonusType = 16;
        break;
      case 4: 
        bSuffix = "bul02";
        bonusType = 17;
        break;
      case 5: 
        bSuffix = "bul03";
        bonusType = 18;
        break;
      case 6: 
        bSuffix = "bul04";
        bonusType = 19;
        break;
      case 7: 
        bSuffix = "bul05";
        bonusType = 20;
        break;
      case 8: 
        bSuffix = "bul06";
        bonusType = 21;
        break;
      case 9: 
        bSuffix = "bul07";
        bonusType = 22;
        break;
      case 10: 
        bSuffix = "bul08";
        bonusType = 23;
        break;
      case 11: 
        bSuffix = "speed";
        bonusType = 14;
        break;
      case 12: 
        bSuffix = "speedReload";
        bonusType = 24;
      }
      
      // A type is skipped unless both coordinate keys are present.
      String bonusBeginX = cfg.getString("b" + bSuffix + "X");
      String bonusBeginY = cfg.getString("b" + bSuffix + "Y");
      if ((bonusBeginX != null) && (bonusBeginY != null))
      {
        String[] bonusX = ConfigFile.splitValues(bonusBeginX);
        String[] bonusY = ConfigFile.splitValues(bonusBeginY);
        short lengthX = (short)bonusX.length;
        short lengthY = (short)bonusY.length;
        short length = lengthX;
        // On a length mismatch the type places nothing, and bonusTotal does not advance, so the
        // next type starts at the same slot.
        if (lengthX != lengthY) {
          Log.log("ER10353: bonus lengthX!=lengthY");
        }
        else {
          // bonusTotal keeps a running total across all bonus types, so each type takes the next
          // consecutive block of GameRules.bonuses slots. If 3 "hel" entries are followed by 2 "arm"
          // entries, hel fills 0..2 and arm fills 3..4.
          for (short i = (short)((bonusTotal += lengthX) - length); i < bonusTotal; i = (short)(i + 1)) {
            try {
              // i - bonusTotal + length maps the global slot back to a 0-based position in this type's
              // coordinate lists.
              short x = Short.parseShort(bonusX[(i - bonusTotal + length)]);
              short y = Short.parseShort(bonusY[(i - bonusTotal + length)]);
              // The cell index below uses the tileX and tileY that the constructor set from x and
              // y.
              Decoration object = new Decoration((byte)bonusType, x, y, i, -1, -1);
              object.originX = object.tileX;
              object.originY = object.tileY;
              object.index = i;
              cells[0][object.tileX][object.tileY] = object;
              GameRules.bonuses[i] = object;
            } catch (NumberFormatException e) {
              Log.log("ER10353: !Short.parseShort()");
              e.printStackTrace();
            }
          }
        } }
    }
    String[] spawnTiles = null;
    String[] dropTiles = null;
    String[] effectTiles = null;
    // The tileset named "tileset01" uses tile set 1, which has no effect tiles. Any other tileset
    // uses set 2 and also fills effectQueue. The queues are appended to with addElement.
    if (tilesetName.equals("tileset01")) {
      spawnTiles = Strings.eventTiles1;
      dropTiles = Strings.cacheTiles1;
    } else {
      spawnTiles = Strings.eventTiles2;
      dropTiles = Strings.cacheTiles2;
      effectTiles = Strings.effectTiles2;
    }
    if (spawnTiles != null) {
      for (byte i = 0; i < spawnTiles.length; i = (byte)(i + 1)) {
        GameRules.spawnQueue.addElement(spawnTiles[i]);
      }
    }
    if (dropTiles != null) {
      for (byte i = 0; i < dropTiles.length; i = (byte)(i + 1)) {
        GameRules.tileQueue.addElement(dropTiles[i]);
      }
    }
    if (effectTiles != null) {
      for (byte i = 0; i < effectTiles.length; i = (byte)(i + 1)) {
        GameRules.effectQueue.addElement(effectTiles[i]);
      }
    }
    // bonusDropChance is the percent chance used by collectTile for bonus drops.
    if (GameRules.multiplayer) {
      GameRules.bonusDropChance = 30;
    } else
      GameRules.bonusDropChance = 15;
  }
  
  /**
   * Places the environment objects named in environmentNames, plus the two fire keys, into a fresh
   * 50-slot GameRules.items array. Each object is stored both in items at a running index and in
   * cells[0] at its tile. The key format is "<name>X"/"<name>Y", and the bonusType in each case is
   * the type number handed to the Decoration constructor.
   */
  private static void loadEnvironment(ConfigFile cfg) {
    String bSuffix = "";
    int bonusType = 0;
    // Each call starts from an empty items array with a count of zero.
    GameRules.items = new Decoration[50];
    GameRules.itemCount = 0;
    // The counter runs up to environmentNames.length + 2 because cases 13 and 14 add the "fire1"
    // and "fire2" keys after the named objects. Case 9 names no object; from case 10 on, each case
    // uses the environment name one index lower than the case number.
    for (short typeIdx = 0; typeIdx <= Strings.environmentNames.length + 2; typeIdx = (short)(typeIdx + 1))
    {
      switch (typeIdx)
      {
      case 0: 
        bSuffix = Strings.environmentNames[0];
        bonusType = 26;
        break;
      case 1: 
        bSuffix = Strings.environmentNames[1];
        bonusType = 27;
        break;
      case 2: 
        bSuffix = Strings.environmentNames[2];
        bonusType = 28;
        break;
      case 3: 
        bSuffix = Strings.environmentNames[3];
        bonusType = 33;
        break;
      case 4: 
        bSuffix = Strings.environmentNames[4];
        bonusType = 34;
        break;
      
      case 5: 
        bSuffix = Strings.environmentNames[5];
        bonusType = 29;
        break;
      case 6: 
        bSuffix = Strings.environmentNames[6];
        bonusType = 30;
        break;
      case 7: 
        bSuffix = Strings.environmentNames[7];
        bonusType = 31;
        break;
      case 8: 
        bSuffix = Strings.environmentNames[8];
        bonusType = 32;
        break;
      case 9: 
        continue;
      case 10: 
        bSuffix = Strings.environmentNames[9];
        bonusType = 35;
        break;
      case 11: 
        bSuffix = Strings.environmentNames[10];
        bonusType = 36;
        break;
      
      case 12: 
        bSuffix = Strings.environmentNames[11];
        bonusType = 38;
        break;
      case 13: 
        bSuffix = "fire1";
        bonusType = 37;
        break;
      case 14: 
        bSuffix = "fire2";
        bonusType = 39;
        break;
      default: 
        break;
      }
      
      String bonusBeginX = cfg.getString(bSuffix + "X");
      String bonusBeginY = cfg.getString(bSuffix + "Y");
      
      if ((bonusBeginX != null) && (bonusBeginY != null))
      {
        String[] bonusX = ConfigFile.splitValues(bonusBeginX);
        String[] bonusY = ConfigFile.splitValues(bonusBeginY);
        short lengthX = (short)bonusX.length;
        short lengthY = (short)bonusY.length;
        short length = lengthX;
        // A type whose X and Y lists differ in length is skipped, and itemCount is unchanged.
        if (lengthX != lengthY) {
          Log.log("ER10353: bonus lengthX!=lengthY");
        }
        else
        {
          // The strict < keeps the total below the 50-slot items array. A whole type is
          // skipped if adding all of its entries would reach 50.
          if (GameRules.itemCount + lengthX < GameRules.items.length)
          {
            GameRules.itemCount += lengthX;
            // The slots for this type are the lengthX slots just before the updated
            // itemCount. The array index below subtracts the same offset to get back to
            // positions 0..length-1.
            for (short i = (short)(GameRules.itemCount - length); i < GameRules.itemCount; i = (short)(i + 1)) {
              try {
                short x = Short.parseShort(bonusX[(i - GameRules.itemCount + length)]);
                short y = Short.parseShort(bonusY[(i - GameRules.itemCount + length)]);
                Decoration object = new Decoration((byte)bonusType, x, y, i, -1, -1);
                
                // start each animated object on a random frame
                if ((object.sprite != null) && (object.sprite.frameSequence.length != 0)) {
                  // A remainder of a negative random number is negative. For example, -7 % 4 is
                  // -3, which is flipped to 3, so the frame always lies in 0..length-1.
                  int randomFrame = Unit.random.nextInt() % object.sprite.frameSequence.length;
                  if (randomFrame < 0) {
                    randomFrame = -randomFrame;
                  }
                  object.sprite.setFrame(randomFrame);
                }
                
                object.originX = object.tileX;
                object.originY = object.tileY;
                object.index = i;
                cells[0][object.tileX][object.tileY] = object;
                GameRules.items[i] = object;
              }
              catch (NumberFormatException e) {
                Log.log("ER10353: !Short.parseShort()");
                e.printStackTrace();
              }
            }
          }
          else {
            Log.log("ER10353: Too many environment objects " + (GameRules.itemCount + lengthX));
          }
        }
      }
    }
  }
  
  /**
   * Team-mode placement. Rows 0 and 1 are the two teams, sized from GameState, and a third row
   * holds the guns when "gunCount" is positive. The last slot of each team row is that team's
   * base, read from the blueBase or redBase keys. Every other slot takes the tCl0 stats and a free
   * respawn spot from its side's half. Finally, mustDie is replaced by the two base slots.
   */
  private static void loadTanks(ConfigFile cfg) {
    int gunCount = 0;
    try {
      // A missing or non-numeric gunCount is caught and leaves 0, so no gun row is made.
      gunCount = Integer.parseInt(cfg.getString("gunCount"));
    }
    catch (Exception e) {}
    
    if (gunCount > 0) {
      tanks = new Unit[3][];
      
      tanks[0] = new Unit[GameState.firstTeamSize];
      tanks[1] = new Unit[GameState.secondTeamSize];
      tanks[2] = new Unit[gunCount];
    } else {
      tanks = new Unit[2][];
      tanks[0] = new Unit[GameState.firstTeamSize];
      tanks[1] = new Unit[GameState.secondTeamSize];
    }
    
    String strSkin = "";
    short life = 0;
    short hel = 0;
    short arm = 0;
    
    for (byte idx = 0; idx < tanks.length; idx = (byte)(idx + 1)) {
      for (byte i = 0; i < tanks[idx].length; i = (byte)(i + 1)) {
        // the last row holds the guns when the scene has any
        if ((idx != tanks.length - 1) || (gunCount <= 0))
        {
          // The base is the last slot of the row, so a team row of size 1 holds only its base.
          boolean isBase = i == tanks[idx].length - 1;
          int j = 0;
          String clPref = "";
          if (isBase) {
            if (idx == 0) {
              clPref = "blueBase";
            } else {
              clPref = "redBase";
            }
          }
          else
            clPref = "tCl" + j;
          strSkin = cfg.getString(clPref + "Skin");
          // Defaults carry the saved game values: the life default is lastLevelId, and the ammo
          // default is the saved amount for the selected bullet type.
          life = (short)cfg.getInt(clPref + "life", GameRules.lastLevelId);
          hel = (short)cfg.getInt(clPref + "hel", 100);
          arm = (short)cfg.getInt(clPref + "arm", 100);
          short maxHel = (short)cfg.getInt(clPref + "maxhel", 100);
          short maxArm = (short)cfg.getInt(clPref + "maxarm", 100);
          short speed = (short)cfg.getInt(clPref + "speed", 100);
          byte direction = (byte)cfg.getInt(clPref + "vect", 0);
          byte mode = (byte)cfg.getInt(clPref + "mode", 2);
          byte curBul = (byte)cfg.getInt(clPref + "cur_bul", 1);
          short bulNum = (short)cfg.getInt(clPref + "numbullet", GameRules.savedAmmo[curBul]);
          
          boolean idle = false;
          short x;
          short y;
          // Bases stand at their configured tile and are held in place. Other units draw a free
          // respawn spot in the half that belongs to their row.
          if (isBase) {
            x = (short)cfg.getInt(clPref + "X", -1);
            y = (short)cfg.getInt(clPref + "Y", -1);
            idle = true;
          }
          else {
            pickRespawnSideAt(idx);
            x = respawnX;y = respawnY;
          }
          
          Unit obj = configureTank(new Unit(), strSkin);
          Image skinImg = Log.loadImage(strSkin);
          obj.unitName = strSkin;
          obj.configure(x, y, skinImg, life, arm, hel, obj.moveTime, speed, direction, mode, bulNum, (byte)-1, curBul);
          
          obj.hold = idle;
          
          obj.maxHealth = maxHel;
          // hel and arm are percentages of the maximums. For example, maxhel 150 with hel 80 gives
          // health 150*80/100 = 120.
          obj.health = (maxHel * hel / 100);
          
          obj.capacity = maxArm;
          obj.shield = (maxArm * arm / 100);
          
          // When the player is on side 1, the bases change rows: the blueBase unit goes to the
          // last slot of row 1, and the redBase unit to the last slot of row 0.
          if ((isBase) && (GameState.playerSide == 1))
          {
            if (idx == 0) {
              obj.setSide(1, tanks[1].length - 1);
              tanks[1][(tanks[1].length - 1)] = obj;
            }
            else {
              obj.setSide(0, tanks[0].length - 1);
              tanks[0][(tanks[0].length - 1)] = obj;
            }
          }
          else
          {
            obj.setSide(idx, i);
            tanks[idx][i] = obj;
          }
          if ((obj.team == GameState.playerTeam) && (obj.slot == GameState.playerSlot)) {
            GameRules.hudTexts[0] = new FontText(obj.respawnsLeft + "");
            // The HUD shows shield and health scaled by 100/150, so 150 shows as 100.
            GameRules.hudTexts[1] = new FontText(obj.shield * 100 / 150 + "");
            GameRules.hudTexts[2] = new FontText(obj.health * 100 / 150 + "");
          }
          
          obj.setWeapon(1);
          
          // Registers the unit in the unit layer at its tile so cell lookups find it.
          cells[1][obj.tileX][obj.tileY] = obj;
          
          if ((GameRules.multiplayer) && (GameState.menuIndex == 1) && (GameRules.isBotSlot(idx, i)) && (!isBase)) {
            // respawnDelay lies in 30..269 and deadTimer in 31..270, and the two always add up to
            // 300. For example, a non-negative random value of 500 gives 500 % 240 = 20, a delay
            // of 50 and a deadTimer of 250.
            int respawnDelay = (random.nextInt() >>> 1) % 240 + 30;
            int deadTimer = 300 - respawnDelay;
            // Math.abs of a remainder by 3 gives 0..2. On later pages this is shifted by skinPage
            // * skinsPerPage to reach that page's skins.
            byte skinIdx = (byte)Math.abs(random.nextInt() % 3);
            if (GameRules.skinPage >= 1) {
              skinIdx = (byte)(skinIdx + GameRules.skinPage * GameRules.skinsPerPage);
            }
            // replaceTank takes deadTimer as health and maxHealth, and respawnDelay as shield and
            // shield capacity.
            replaceTank(idx, i, skinIdx, deadTimer, respawnDelay);
          }
        }
      }
    }
    
    String gunsBeginX = null;
    String gunsBeginY = null;
    String gunSkin = null;
    int gunLevel = 0;
    int gunIdx = 0;
    if (gunCount > 0) {
      // Reads the four gun lists in order: blue guns, blue Dzots, red guns, red Dzots. Guns get
      // weapon level 0 and Dzots level 3. gunIdx keeps counting across all four lists, so their
      // combined length must fit the gunCount slots of the gun row.
      for (byte gi = 0; gi < 4; gi = (byte)(gi + 1)) {
        if (gi == 0) {
          gunsBeginX = cfg.getString("blueGunX");
          gunsBeginY = cfg.getString("blueGunY");
          gunSkin = Strings.skinNames[10];
          gunLevel = 0;
        } else if (gi == 1) {
          gunsBeginX = cfg.getString("blueDzotX");
          gunsBeginY = cfg.getString("blueDzotY");
          gunSkin = Strings.skinNames[15];
          gunLevel = 3;
        } else if (gi == 2) {
          gunsBeginX = cfg.getString("redGunX");
          gunsBeginY = cfg.getString("redGunY");
          gunSkin = Strings.skinNames[10];
          gunLevel = 0;
        } else if (gi == 3) {
          gunsBeginX = cfg.getString("redDzotX");
          gunsBeginY = cfg.getString("redDzotY");
          gunSkin = Strings.skinNames[15];
          gunLevel = 3;
        }
        
        if ((gunsBeginX != null) && (gunsBeginY != null))
        {
          String[] gunsX = ConfigFile.splitValues(gunsBeginX);
          String[] gunsY = ConfigFile.splitValues(gunsBeginY);
          short lengthX = (short)gunsX.length;
          short lengthY = (short)gunsY.length;
          if (lengthX == lengthY) {
            for (short i = 0; i < gunsX.length; i = (short)(i + 1))
            {
              // Unlike the other lists in this class, a non-number here is not caught inside this
              // method.
              int x = Integer.parseInt(gunsX[i]);
              int y = Integer.parseInt(gunsY[i]);
              
              Unit obj = configureTank(new Unit(), gunSkin);
              Image skinImg = Log.loadImage(gunSkin);
              obj.unitName = gunSkin;
              obj.configure(x, y, skinImg, 0, 100, 100, obj.moveTime, 0, (byte)0, (byte)2, 1, (byte)-1, (byte)0);
              
              // sideFlag is true for guns on the player's side: the blue lists when playerSide is
              // 0, and the red lists when it is 1.
              if (((GameState.playerSide == 0) && (gi <= 1)) || ((GameState.playerSide == 1) && (gi > 1)))
              {
                obj.setSide(tanks.length - 1, gunIdx);
                obj.sideFlag = true;
              }
              else {
                obj.setSide(tanks.length - 1, gunIdx);
                obj.sideFlag = false;
              }
              
              obj.setWeapon(gunLevel);
              
              tanks[(tanks.length - 1)][gunIdx] = obj;
              cells[1][obj.tileX][obj.tileY] = tanks[(tanks.length - 1)][gunIdx];
              gunIdx++;
            }
          }
        }
      }
    }
    
    // Each row is {team, team, last slot}. Because checkWinLose reads columns 1 and 2, these rows
    // point at the two bases.
    mustDie = new short[2][3];
    mustDie[0][0] = 0;
    mustDie[0][1] = 0;
    mustDie[0][2] = ((short)(tanks[0].length - 1));
    
    mustDie[1][0] = 1;
    mustDie[1][1] = 1;
    mustDie[1][2] = ((short)(tanks[1].length - 1));
  }
  
  /**
   * Non-team placement in two passes. First it builds unit objects for t0..t(tCount-1) with their
   * stats, patrol path, waits and target tile, and leaves a null entry when a tN has no skin. Then
   * it lays out rows: one per player and bot, each led by a unit with tCl0 stats and optionally
   * followed by the grCl0 group, then one row per "gr<n>" list. Finally, each unit aims at the
   * unit standing on its target tile, if there is one.
   */
  private static void loadTankGroups(ConfigFile cfg) {
    short tankCount = (short)cfg.getInt("tCount", 0);
    Unit[] tankObjs = null;
    if (tankCount > 0) {
      tankObjs = new Unit[tankCount];
      for (short idx = 0; idx < tankCount; idx = (short)(idx + 1)) {
        short[][] patrolPath = null;
        short[] wPathPoints = null;
        String tankName = "t" + idx;
        String key = tankName + "Skin";
        String skinName = cfg.getString(key);
        
        key = tankName + "X";
        short x = (short)cfg.getInt(key, -1);
        key = tankName + "Y";
        short y = (short)cfg.getInt(key, -1);
        
        key = tankName + "life";
        short life = (short)cfg.getInt(key, 10);
        key = tankName + "hel";
        short hel = (short)cfg.getInt(key, 100);
        key = tankName + "maxhel";
        short maxHel = (short)cfg.getInt(key, 100);
        key = tankName + "arm";
        short arm = (short)cfg.getInt(key, 100);
        key = tankName + "maxarm";
        short maxArm = (short)cfg.getInt(key, 100);
        key = tankName + "speed";
        short speed = (short)cfg.getInt(key, 100);
        // A nonzero "pacific" value sets hold on the unit.
        boolean pacific = (short)cfg.getInt(tankName + "pacific", 0) == 0 ? false : true;
        
        key = tankName + "vect";
        byte direction = (byte)cfg.getInt(key, 0);
        key = tankName + "mode";
        byte mode = (byte)cfg.getInt(key, 2);
        key = tankName + "numbullet";
        short bulNum = (short)cfg.getInt(key, 40);
        key = tankName + "cur_bul";
        byte curBul = (byte)cfg.getInt(key, 1);
        
        // The target tile defaults to the unit's own start tile.
        short tX = (short)cfg.getInt(tankName + "TX", x);
        short tY = (short)cfg.getInt(tankName + "TY", y);
        
        String pathKey = tankName + "PathX";
        String strPathX = cfg.getString(pathKey);
        pathKey = tankName + "PathY";
        String strPathY = cfg.getString(pathKey);
        pathKey = tankName + "waitPathPoint";
        String strWait = cfg.getString(pathKey);
        String[] strWaitArr; if ((strPathX != null) && (strPathY != null)) {
          String[] strPathXArr = ConfigFile.splitValues(strPathX);
          String[] strPathYArr = ConfigFile.splitValues(strPathY);
          strWaitArr = null;
          if (strWait != null) {
            strWaitArr = ConfigFile.splitValues(strWait);
          }
          // A patrol path is built only when the X and Y lists match in length. Without a wait
          // list, every wait is 0.
          if ((short)strPathXArr.length == (short)strPathYArr.length) {
            wPathPoints = new short[strPathXArr.length];
            patrolPath = new short[strPathXArr.length][2];
            for (short i = 0; i < strPathXArr.length; i = (short)(i + 1))
            {
              try {
                patrolPath[i][0] = Short.parseShort(strPathXArr[i]);
                patrolPath[i][1] = Short.parseShort(strPathYArr[i]);
                if (strWait == null) {
                  wPathPoints[i] = 0;
                } else {
                  wPathPoints[i] = Short.parseShort(strWaitArr[i]);
                }
              } catch (NumberFormatException e) {
                Log.log("!Short.parseShort()");
                e.printStackTrace();
              }
            }
          }
        }
        
        if (skinName != null)
        {
          Unit obj = new Unit();
          Image skinImg = Log.loadImage(skinName);
          obj.unitName = skinName;
          
          Unit configured = configureTank(obj, skinName);
          configured.configure(x, y, skinImg, life, arm, hel, configured.moveTime, speed, direction, mode, bulNum, (byte)-2, curBul);
          
          configured.maxHealth = maxHel;
          configured.health = (maxHel * hel / 100);
          
          configured.capacity = maxArm;
          configured.shield = (maxArm * arm / 100);
          
          configured.hold = pacific;
          
          if (patrolPath != null) {
            configured.patrolRoute = patrolPath;
          }
          if (wPathPoints != null) {
            configured.patrolWaits = wPathPoints;
          }
          
          configured.destX = tX;
          configured.destY = tY;
          
          tankObjs[idx] = configured;
        }
      }
    }
    // The number of rows led by a player or bot. Group rows start right after them.
    short playerPlusEnem = (short)(GameRules.maxPlayers + GameRules.botCount);
    groupCount = (short)cfg.getInt("tGroup", 0);
    if (playerPlusEnem + groupCount > 0) {
      tanks = new Unit[playerPlusEnem + groupCount][];
      
      for (short row = 0; row < playerPlusEnem; row = (short)(row + 1))
      {
        String clPref = "tCl0";
        String skinName = cfg.getString(clPref + "Skin");
        // Unlike loadTanks, the defaults here take the saved health, shield and ammo values from
        // GameRules.
        short life = (short)cfg.getInt(clPref + "life", GameRules.lastLevelId);
        short hel = (short)cfg.getInt(clPref + "hel", GameRules.savedHpPercent);
        short maxHel = (short)cfg.getInt(clPref + "maxhel", GameRules.savedMaxHp);
        short arm = (short)cfg.getInt(clPref + "arm", GameRules.savedShieldPercent);
        short maxArm = (short)cfg.getInt(clPref + "maxarm", GameRules.savedMaxShield);
        short speed = (short)cfg.getInt(clPref + "speed", 100);
        byte direction = (byte)cfg.getInt(clPref + "vect", 0);
        byte mode = (byte)cfg.getInt(clPref + "mode", 2);
        byte curBul = (byte)cfg.getInt(clPref + "cur_bul", 1);
        short bulNum = (short)cfg.getInt(clPref + "numbullet", GameRules.savedAmmo[curBul]);
        
        short x;
        short y;
        // Single-player uses the configured start tile. Multiplayer draws a free respawn spot from
        // all points.
        if (!GameRules.multiplayer) {
          x = (short)cfg.getInt(clPref + "X", -1);
          y = (short)cfg.getInt(clPref + "Y", -1);
        }
        else {
          pickRespawn();
          x = respawnX;y = respawnY;
        }
        
        Unit obj = configureTank(new Unit(), skinName);
        Image skinImg = Log.loadImage(skinName);
        obj.unitName = skinName;
        
        obj.configure(x, y, skinImg, life, arm, hel, obj.moveTime, speed, direction, mode, bulNum, (byte)-1, curBul);
        
        if (GameRules.multiplayer) {
          // In arena mode, shield and health are fixed at 1 regardless of the config values.
          obj.shield = 1;obj.capacity = 1;
          obj.health = 1;obj.maxHealth = 1;
          
          obj.setWeapon(1);
        } else {
          obj.maxHealth = maxHel;
          obj.health = (maxHel * hel / 100);
          
          obj.capacity = maxArm;
          obj.shield = (maxArm * arm / 100);
        }
        
        obj.setSide(row, 0);
        if ((obj.team == GameState.playerTeam) && (obj.slot == GameState.playerSlot)) {
          GameRules.hudTexts[0] = new FontText(obj.respawnsLeft + "");
          GameRules.hudTexts[1] = new FontText(obj.shield * 100 / 150 + "");
          GameRules.hudTexts[2] = new FontText(obj.health * 100 / 150 + "");
          // Besides the three values loadTanks sets, the HUD also gets the ammo count of the
          // current bullet type. The GUI frame is direction + 2, so direction 1 shows frame 3.
          GameRules.hudTexts[3] = new FontText(obj.ammo[curBul] + "");
          
          GameRules.guiSprite.setFrame(obj.direction - 1 + 3);
        }
        
        String[] group = null;
        String strGroup = cfg.getString("grCl0");
        if (strGroup != null) {
          group = ConfigFile.splitValues(strGroup);
        }
        // With a grCl0 list, the row has one slot per listed id after the row's own unit in slot
        // 0. Otherwise the row holds only that unit.
        if ((group != null) && (tankCount != 0))
        {
          int groupSize = group.length;
          tanks[row] = new Unit[groupSize + 1];
          
          placeTank(obj, row, (short)0);
          
          short tankIdx = 1;
          
          for (short i = 0; i < groupSize; i = (short)(i + 1)) {
            try {
              // The id indexes tankObjs. A bad id or a skinless id is caught by the handler, and
              // tankIdx still advances, so the listed positions keep their slots.
              short tankId = Short.parseShort(group[i]);
              placeTank(tankObjs[tankId], row, tankIdx);
              
              updateTrackedTank(tankId, row, tankIdx, tanks[row][tankIdx]);
            } catch (Exception e) {
              Log.log("ER10355: !Integer.parseInt)");
            }
            tankIdx = (short)(tankIdx + 1);
          }
        }
        else
        {
          tanks[row] = new Unit[1];
          placeTank(obj, row, (short)0);
        }
        
        // Bot rows (rows from maxPlayers on) in this menu mode get a random skin and timers, just
        // as in loadTanks.
        if ((GameRules.multiplayer) && (GameState.menuIndex == 1) && (row >= GameRules.maxPlayers)) {
          int respawnDelay = (random.nextInt() >>> 1) % 240 + 30;
          int deadTimer = 300 - respawnDelay;
          byte skinIdx = (byte)Math.abs(random.nextInt() % 3);
          if (GameRules.skinPage >= 1) {
            skinIdx = (byte)(skinIdx + GameRules.skinPage * GameRules.skinsPerPage);
          }
          replaceTank(row, 0, skinIdx, deadTimer, respawnDelay);
        }
      }
      
      // Group rows are numbered from 0 in their keys, so row playerPlusEnem reads "gr0".
      if (groupCount > 0) {
        for (short row = playerPlusEnem; row < playerPlusEnem + groupCount; row = (short)(row + 1)) {
          String groupKey = "gr" + (row - playerPlusEnem);
          String[] group = ConfigFile.splitValues(cfg.getString(groupKey));
          if ((group != null) && (tankCount != 0)) {
            int groupSize = group.length;
            tanks[row] = new Unit[groupSize];
            short tankIdx = 0;
            for (short i = 0; i < groupSize; i = (short)(i + 1)) {
              try
              {
                short tankId = Short.parseShort(group[i]);
                placeTank(tankObjs[tankId], row, tankIdx);
                
                updateTrackedTank(tankId, row, tankIdx, tanks[row][tankIdx]);
              }
              catch (Exception e) {
                Log.log("ER10356: !Integer.parseInt)");
                e.printStackTrace();
              }
              tankIdx = (short)(tankIdx + 1);
            }
          }
        }
        
        // This targeting pass runs only when there are group rows.
        for (int i = 0; i < tanks.length; i++)
        {
          for (int j = 0; j < tanks[i].length; j++)
          {
            // A group's id without a skin, or that is no number, leaves its slot empty.
            if (tanks[i][j] == null) {
              continue;
            }
            // A unit whose target tile holds itself, or holds no unit, gets no target.
            PlayerStats foundObj = cells[1][tanks[i][j].destX][tanks[i][j].destY];
            
            if ((foundObj != null) && ((foundObj instanceof Unit)) && (tanks[i][j] != foundObj))
            {
              tanks[i][j].setTarget((Unit)foundObj);
            }
          }
        }
      }
    }
  }
  
  /**
   * Reads waypoint rows of {x, y} for game modes 0 and 1 only. The two named maps always use the
   * built-in lists and ignore the config keys. Rows are filled from last to first, and a failed
   * entry stays {0, 0}.
   */
  private static void loadWaypoints(ConfigFile cfg) {
    if ((GameState.gameMode != 0) && (GameState.gameMode != 1)) {
      return;
    }
    
    String wBeginX = cfg.getString("wayPointsX");
    String wBeginY = cfg.getString("wayPointsY");
    
    if (mapName.equals("country_01.map")) {
      wBeginX = "5;9;13;18;7;11;16;4;9;15;3;7;11;15;16;13;10;9;5;2;6;1;15";
      wBeginY = "18;18;18;18;16;16;16;13;13;13;10;9;9;9;6;5;3;6;6;4;2;14;2";
    } else if (mapName.equals("zima_01.map")) {
      wBeginX = "4;8;12;15;19;18;14;5;1;10;16;17;15;11;10;8;5;4;2;0";
      wBeginY = "17;17;15;13;14;18;19;13;16;12;10;16;2;2;5;8;5;2;6;10";
    }
    
    if ((wBeginX == null) || (wBeginY == null))
    {
      return;
    }
    String[] waysX = ConfigFile.splitValues(wBeginX);
    String[] waysY = ConfigFile.splitValues(wBeginY);
    if (waysX.length != waysY.length) {
      Log.log("Error: wayPoints lengthX!=lengthY");
      return;
    }
    waypoints = new short[waysX.length][2];
    
    // The byte counter fits lists of up to 127 entries.
    for (byte i = (byte)waypoints.length; --i >= 0;) {
      try {
        waypoints[i][0] = Short.parseShort(waysX[i]);
        waypoints[i][1] = Short.parseShort(waysY[i]);
      }
      catch (NumberFormatException e) {
        Log.log("Error: Init waypoints !Short.parseShort()");
        e.printStackTrace();
      }
    } }
  
  /**
   * Gives an existing unit the skin skinNames[skinIdx], with full health and shield set to the
   * given values, and refreshes the HUD if the unit is the player's. If the image does not load,
   * the unit is left unchanged and null is returned. tanks[row][slot] must not be null.
   */
  public static Unit replaceTank(int row, int slot, byte skinIdx, int health, int shield) {
    Unit tank = tanks[row][slot];
    Image tankImg;
    if ((tankImg = Log.loadImage(Strings.skinNames[skinIdx])) != null) {
      tank.skinIndex = skinIdx;
      tank.setImage(tankImg);
      tank.health = health;
      tank.maxHealth = health;
      
      tank.shield = shield;
      tank.capacity = shield;
      
      // power and hitPoints are reset from the unit's threshold and percentMax.
      tank.power = tank.threshold;
      tank.hitPoints = tank.percentMax;
      
      if ((tank.team == GameState.playerTeam) && (tank.slot == GameState.playerSlot)) {
        GameRules.hudTexts[1] = new FontText(tank.shield * 100 / 150 + "");
        GameRules.hudTexts[2] = new FontText(tank.health * 100 / 150 + "");
      }
      
      return tank;
    }
    return null;
  }
  
  /**
   * Reserves a random free respawn spot among all points and stores its tile in respawnX and
   * respawnY. For example, with 4 spots all used and the current tile matching spot 2, spots 0, 1
   * and 3 are freed and the draw picks one of them. With no respawn points, respawnX and respawnY
   * are left unchanged.
   */
  private static void reserveRespawnSpot() {
    if (respawnCount > 0) {
      int usedCount = 0;
      short i = respawnCount;
      while (--i >= 0) {
        if (respawnUsed[i])
          usedCount++;
      }
      // every spot taken: free them all except the current one
      if (usedCount == respawnCount) {
        i = respawnCount;
        while (--i >= 0) {
          if ((respawnPoints[i][0] != respawnX) || (respawnPoints[i][1] != respawnY))
          {
            respawnUsed[i] = false;
          }
        }
      }
      int spot;
      do {
        // The >>> 1 makes the random value non-negative, so spot is in 0..respawnCount-1. The loop
        // retries until it lands on an unused spot.
        spot = (random.nextInt() >>> 1) % respawnCount;
      } while (respawnUsed[spot]);
      respawnUsed[spot] = true;
      
      respawnX = respawnPoints[spot][0];
      respawnY = respawnPoints[spot][1];
    }
  }
  
  /**
   * Like reserveRespawnSpot, but limited to half the spots. midPoint is respawnCount/2, so with 6
   * spots, the player's side draws from 0..2 and the other side from 3..5. The freeing step runs
   * only when every spot in that half is used.
   */
  private static void pickRespawnSide(byte side) {
    if (respawnCount > 0) {
      int usedCount = 0;int spot = 0;
      boolean ownSide = false;
      int midPoint = respawnCount / 2;
      // the first half of the spots belongs to the player's side
      if (((GameState.playerSide == 0) && (side == 0)) || ((GameState.playerSide == 1) && (side == 1)))
        ownSide = true;
      // The own half is counted from midPoint-1 down to 0, and the other half from respawnCount-1
      // down to midPoint.
      if (ownSide) {
        for (short i = (short)midPoint; i > 0; i = (short)(i - 1)) {
          if (respawnUsed[(i - 1)]) {
            usedCount++;
          }
        }
      }
      else
      {
        short i = respawnCount;
        while (--i >= midPoint) {
          if (respawnUsed[i])
            usedCount++;
        }
      }
      if (usedCount == midPoint) {
        if (ownSide) {
          for (short i = (short)midPoint; i > 0; i = (short)(i - 1)) {
            if ((respawnPoints[(i - 1)][0] != respawnX) || (respawnPoints[(i - 1)][1] != respawnY))
              respawnUsed[(i - 1)] = false;
          }
        }
        else {
          short i = respawnCount;
          while (--i >= midPoint) {
            if ((respawnPoints[i][0] != respawnX) || (respawnPoints[i][1] != respawnY))
              respawnUsed[i] = false;
          }
        }
      }
      do { if (ownSide) {
          // Both draws use a non-negative random value modulo midPoint. The other side adds
          // midPoint to reach the upper half.
          spot = (random.nextInt() >>> 1) % midPoint;
        } else {
          spot = (random.nextInt() >>> 1) % midPoint + midPoint;
        }
      } while (respawnUsed[spot]);
      respawnUsed[spot] = true;
      
      respawnX = respawnPoints[spot][0];
      respawnY = respawnPoints[spot][1];
    }
  }
  
  /**
   * Keeps reserving spots until the drawn tile has no unit in layer 1. Each failed try still marks
   * its spot as used.
   */
  public static void pickRespawn() {
    do {
      reserveRespawnSpot(); } while (cells[1][respawnX][respawnY] != null);
  }
  
  public static void pickRespawnSideAt(byte side)
  {
    do {
      // Same as pickRespawn, but the draw is limited to the half of the spots that belongs to the
      // given side.
      pickRespawnSide(side); } while (cells[1][respawnX][respawnY] != null);
  }
  
  /**
   * Returns true when (x, y) cannot be entered. A unit in layer 1 blocks unless it shares a tile
   * with tankFrom or tank2. Otherwise a unit with hold set may enter where getSpeedFactor is
   * nonzero, and any other unit where getSlowdown is nonzero. Off-map cells give 0 from both, so
   * they block. Layer 1 entries are cast to Unit.
   */
  public static boolean isCellBlocked(Unit tankFrom, Unit tank2, int x, int y)
  {
    if (cells[1][x][y] != null)
    {
      PlayerStats thatTank = (Unit)cells[1][x][y];
      if ((tankFrom == null) || (thatTank.tileX != tankFrom.tileX) || (thatTank.tileY != tankFrom.tileY))
      {
        if ((tank2 == null) || (thatTank.tileX != tank2.tileX) || (thatTank.tileY != tank2.tileY)) {
          return true;
        }
      }
    }
    if ((tankFrom.hold) && (getSpeedFactor(x, y) != 0))
    {
      return false; }
    if ((!tankFrom.hold) && (getSlowdown(x, y) != 0))
    {
      return false;
    }
    return true;
  }
  
  /**
   * x and y must lie on the map, since markedCells is sized to it.
   */
  public static void markVisited(int x, int y) {
    markedCells[x][y] = true;
  }
  
  /**
   * Returns the movement rate for a cell, or 0 when it cannot be entered. For example, a top tile
   * with rate 100 and a bottom tile with rate 60, both with transition 127, give (100 + 60) >> 1 =
   * 80, since + binds before >>. If only one layer holds a tile in the table and that tile has
   * transition 127, its rate is used alone.
   */
  public static int getSpeedFactor(int x, int y)
  {
    int spdChng = 0;
    if ((y < 0) || (x < 0) || (y >= mapHeight) || (x >= mapWidth))
      return spdChng;
    short gfx1 = TileMap.layers[1][y][x];
    short gfx2 = TileMap.layers[0][y][x];
    Decoration object = (Decoration)cells[0][x][y];
    // A decoration in state 0 with effect type 30, 31, 35 or 38 gives 0. These are the type
    // numbers loadEnvironment gives environmentNames[6], [7], [9] and [11].
    if ((object != null) && (object.state == 0) && (
      (object.effectType == 30) || (object.effectType == 31) || (object.effectType == 35) || (object.effectType == 38)))
    {
      return 0;
    }
    if ((gfx1 < tileCount) && (rateValues[gfx1] != 0) && (transitionValues[gfx1] == 127) && (gfx2 < tileCount) && (rateValues[gfx2] != 0) && (transitionValues[gfx2] == 127))
    {
      spdChng = rateValues[gfx1] + rateValues[gfx2] >> 1;
    } else if ((gfx1 > tileCount) && (gfx2 < tileCount) && (transitionValues[gfx2] == 127))
    {
      spdChng = rateValues[gfx2];
    } else if ((gfx1 < tileCount) && (gfx2 > tileCount) && (transitionValues[gfx1] == 127))
    {
      spdChng = rateValues[gfx1];
    } else {
      spdChng = 0;
    }
    
    return spdChng;
  }
  
  /**
   * Returns a transitionValues entry for the cell, or 0 when it is off the map or neither layer
   * holds a table tile. When both layers do, 125 on the top tile wins, then 125 on the bottom
   * tile, and otherwise the top tile's value is used. For example, a top tile whose entry is 125
   * returns 125.
   */
  public static int getTerrainCode(int x, int y)
  {
    short code = 0;
    
    if ((y < 0) || (x < 0) || (y >= mapHeight) || (x >= mapWidth))
      return code;
    short gfx1 = TileMap.layers[1][y][x];
    short gfx2 = TileMap.layers[0][y][x];
    
    if ((gfx1 < tileCount) && (gfx2 < tileCount)) {
      if (transitionValues[gfx1] == 125) {
        code = transitionValues[gfx1];
      }
      else if (transitionValues[gfx2] == 125) {
        code = transitionValues[gfx2];
      } else {
        code = transitionValues[gfx1];
      }
    } else if ((gfx1 > tileCount) && (gfx2 < tileCount))
    {
      code = transitionValues[gfx2];
    } else if ((gfx1 < tileCount) && (gfx2 > tileCount))
    {
      code = transitionValues[gfx1];
    } else {
      code = 0;
    }
    
    return code;
  }
  
  /**
   * Collects the top tile of a cell. When that tile is in the table with a nonzero rate and a
   * transition that is neither 127 nor 126, it returns the tile's rate, may drop a bonus or
   * effect, may start debris, and replaces the tile with its transition. Otherwise it returns 0
   * and changes nothing.
   */
  public static int collectTile(int x, int y) {
    short bonus = 0;
    
    if ((y < 0) || (x < 0) || (y >= mapHeight) || (x >= mapWidth))
      return bonus;
    short gfx1;
    if (((gfx1 = TileMap.layers[1][y][x]) >= tileCount) || (rateValues[gfx1] == 0) || (transitionValues[gfx1] == 127) || (transitionValues[gfx1] == 126))
    {
      bonus = 0;
    } else {
      bonus = rateValues[gfx1];
      
      if (!GameRules.multiplayer) {
        // Counts once for each matching countedTiles entry, so a tile listed twice counts twice.
        for (byte k = 0; k < GameRules.countedTiles.length; k = (byte)(k + 1)) {
          if (gfx1 == GameRules.countedTiles[k]) {
            GameRules.enemiesDestroyed += 1;
          }
        }
      }
      
      // Drops happen only outside localMode, and in multiplayer only in menu mode 1.
      if (((!GameRules.multiplayer) || ((GameRules.multiplayer) && (GameState.menuIndex == 1))) && 
        (!GameRules.localMode)) {
        if (GameRules.tileQueue.contains(String.valueOf(gfx1)))
        {
          byte chance = (byte)Math.abs(random.nextInt() % 100);
          // bonusDropChance is 30 in arena mode and 15 otherwise, so about 30% or 15% of hits on tiles
          // listed in tileQueue drop a bonus.
          if (chance < GameRules.bonusDropChance) {
            // An even split between bonus type 15 and type 12, the types loadBonuses uses for
            // "hel" and "arm".
            byte ch2 = (byte)Math.abs(random.nextInt() % 100);
            int bonusType = ch2 < 50 ? 15 : 12;
            
            // The bonus goes into the first empty bonuses slot. If none is free, no bonus appears.
            for (short k = 0; k < GameRules.bonuses.length; k = (short)(k + 1)) {
              if (GameRules.bonuses[k] == null) {
                Decoration object = new Decoration((byte)bonusType, x, y, k, -1, -1);
                object.index = k;
                object.timeout = -1L;
                cells[0][object.tileX][object.tileY] = object;
                GameRules.bonuses[k] = object;
                if (!GameRules.multiplayer) {
                  GameRules.pickupCount += 1;
                }
                break;
              }
            }
          }
        }
        
        if (GameRules.effectQueue.contains(String.valueOf(gfx1)))
        {
          // Effect tiles always place a type-25 object in the first free bonuses slot, with no
          // random chance.
          for (short k = 0; k < GameRules.bonuses.length; k = (short)(k + 1)) {
            if (GameRules.bonuses[k] == null) {
              Decoration object = new Decoration((byte)25, x, y, k, -1, -1);
              object.index = k;
              
              // Offset zero is set for the type-25 object placed on effect tiles.
              object.offsetX = 0;object.offsetY = 0;
              cells[0][object.tileX][object.tileY] = object;
              GameRules.bonuses[k] = object;
              break;
            }
          }
        }
      }
      
      // Debris can start even when no bonus was dropped.
      spawnNearbyDebris(x, y);
      
      // The top tile becomes its transition tile, so the same cell returns a different rate on the
      // next call.
      TileMap.layers[1][y][x] = transitionValues[gfx1];
      
      tileRenderer.update();
    }
    
    return bonus;
  }
  
  /**
   * Looks for a spawn tile at (x, y), then west, north-west, north, north-east, east, south-east,
   * south and south-west, and takes the first one found. A find restarts the timer and draws a new
   * wait of (30 + r % 30) * 1000 ms, which lies between 1000 and 59000. For example, r % 30 = -5
   * gives 25000 ms.
   */
  public static void spawnNearbyDebris(int x, int y) {
    int spX = -1;int spY = -1;
    
    byte n;
    // This only runs once the wait stored in bonusRespawnTime has passed since lastSpawnTime, and
    // only for on-map cells.
    if ((Midlet.lastFrameTime - GameRules.lastSpawnTime >= GameRules.bonusRespawnTime) && (x >= 0) && (x < mapWidth) && (y >= 0) && (y < mapHeight))
    {
      // look at the cell itself, then its eight neighbours
      if (GameRules.spawnQueue.contains(String.valueOf(TileMap.layers[1][y][x]))) {
        spX = x;spY = y;
      } else if ((x > 0) && (GameRules.spawnQueue.contains(String.valueOf(TileMap.layers[1][y][(x - 1)])))) {
        spX = x - 1;spY = y;
      } else if ((x > 0) && (y > 0) && (GameRules.spawnQueue.contains(String.valueOf(TileMap.layers[1][(y - 1)][(x - 1)])))) {
        spX = x - 1;spY = y - 1;
      } else if ((y > 0) && (GameRules.spawnQueue.contains(String.valueOf(TileMap.layers[1][(y - 1)][x])))) {
        spX = x;spY = y - 1;
      } else if ((x < mapWidth - 1) && (y > 0) && (GameRules.spawnQueue.contains(String.valueOf(TileMap.layers[1][(y - 1)][(x + 1)])))) {
        spX = x + 1;spY = y - 1;
      } else if ((x < mapWidth - 1) && (GameRules.spawnQueue.contains(String.valueOf(TileMap.layers[1][y][(x + 1)])))) {
        spX = x + 1;spY = y;
      } else if ((x < mapWidth - 1) && (y < mapHeight - 1) && (GameRules.spawnQueue.contains(String.valueOf(TileMap.layers[1][(y + 1)][(x + 1)]))))
      {
        spX = x + 1;spY = y + 1;
      } else if ((y < mapHeight - 1) && (GameRules.spawnQueue.contains(String.valueOf(TileMap.layers[1][(y + 1)][x])))) {
        spX = x;spY = y + 1;
      } else if ((x > 0) && (y < mapHeight - 1) && (GameRules.spawnQueue.contains(String.valueOf(TileMap.layers[1][(y + 1)][(x - 1)])))) {
        spX = x - 1;spY = y + 1;
      }
      // When no spawn tile is nearby, the timer is left as it was.
      if ((spX == -1) || (spY == -1)) return;
      GameRules.lastSpawnTime = Midlet.lastFrameTime;
      
      GameRules.bonusRespawnTime = ((30 + Unit.random.nextInt() % 30) * 1000);
      n = (byte)(Math.abs(Unit.random.nextInt() % 1) + 1);
      for (byte z = 0; z < n; z = (byte)(z + 1)) {
        spawnDebris(spX, spY);
      }
    }
  }
  
  private static void spawnDebris(int x, int y) {
    // The effect takes the first empty effects slot. Nothing spawns when all slots are full.
    for (byte k = 0; k < GameRules.effects.length; k = (byte)(k + 1)) {
      // The object's index is its effects slot.
      if (GameRules.effects[k] == null) {
        Decoration object = new Decoration((byte)32, x, y, k, -1, -1);
        object.stateTime = Midlet.lastFrameTime;
        object.speed = 24;
        object.slowdown = 50;
        object.originX = x;
        object.originY = y;
        object.state = 1;
        // The shift is 24 >> (2 + r % 6), because + binds first. For example, r % 6 = 0 gives 6
        // and r % 6 = 1 gives 3. subX and subY hold the offsets times 100.
        object.offsetX = (24 >> 2 + Unit.random.nextInt() % 6);
        object.offsetY = (24 >> 2 + Unit.random.nextInt() % 6);
        object.subX = (object.offsetX * 100);
        object.subY = (object.offsetY * 100);
        // driftX lies in -99..99, and driftY makes up the rest of 100. For example, driftX 30
        // gives driftY 70, or -70 on a negative draw, which also picks the left animation.
        object.driftX = (Unit.random.nextInt() % 100);
        
        object.driftY = (100 - object.driftX);
        if (Unit.random.nextInt() < 0) {
          object.driftY = (-object.driftY);
          object.sprite.setFrameSequence(Strings.debrisAnimLeft);
        } else {
          object.sprite.setFrameSequence(Strings.debrisAnimRight);
        }
        
        if (object.driftX > 0) {
          object.sprite.transform = 2;
        }
        
        GameRules.effects[k] = object;
        break;
      }
    }
  }
  
  /**
   * Returns the rate a cell will have after its top tile is collected. It starts from
   * getSpeedFactor, then follows the top tile's transition chain while each tile is in the table
   * with a nonzero rate and a transition that is neither 127 nor 126. For example, top tile 4
   * leads to tile 5 (transition 127, rate 80); with a bottom rate of 100 the result is (80 + 100)
   * >> 1 = 90.
   */
  public static int getSlowdown(int x, int y) {
    int slow = 0;
    
    if ((y < 0) || (x < 0) || (y >= mapHeight) || (x >= mapWidth))
      return slow;
    slow = getSpeedFactor(x, y);
    short gfx1 = TileMap.layers[1][y][x];
    short gfx2 = TileMap.layers[0][y][x];
    short nextTile = gfx1;
    
    // follow the transition chain of the top tile
    while ((nextTile < tileCount) && (rateValues[nextTile] != 0) && (transitionValues[nextTile] != 127) && (transitionValues[nextTile] != 126))
    {
      nextTile = transitionValues[nextTile];
      if ((nextTile < tileCount) && (transitionValues[nextTile] == 127))
        if ((gfx2 < tileCount) && (transitionValues[gfx2] == 127) && (rateValues[gfx2] != 0))
        {
          slow = rateValues[nextTile] + rateValues[gfx2] >> 1;
        }
    }
    
    return slow;
  }
  
  /**
   * The area is {left, top, width, height}, with inclusive start and exclusive end. For example,
   * {2, 3, 4, 2} covers x 2..5 and y 3..4. The unit must also sit exactly on its tile with zero
   * offsets, so one still moving between tiles counts as outside.
   */
  private static boolean insideArea(Unit tank, short[] area)
  {
    if ((area == null) || (tank == null)) {
      return false;
    }
    short leftX = area[0];
    short topY = area[1];
    short width = area[2];
    short height = area[3];
    if ((leftX <= tank.tileX) && (leftX + width > tank.tileX) && (topY <= tank.tileY) && (topY + height > tank.tileY) && (tank.offsetX == 0) && (tank.offsetY == 0))
    {
      return true;
    }
    return false;
  }
  
  /**
   * Clears the goal conditions and respawn points between levels. respawnCount, respawnUsed,
   * insideWho, dieInTime, dieInTimeWho and killThreshold keep their values.
   */
  public static void resetLevelState()
  {
    respawnPoints = null;
    
    timeLimit = 0L;
    aliveInTime = null;
    insideOurTank = false;
    insideWhoCells = null;
    insideTargets = null;
    killAllTanks = false;
    mustDie = null;
    dieInsideOutsideWho = null;
    dieInsideOutside = null;
  }
  
  /**
   * Returns true only if every listed unit is present and either has respawns left with health of
   * at least 0, or has none left with health above 0. Once one unit fails, the result stays false.
   * An empty list gives true.
   */
  private static boolean allAlive(short[][] units) {
    boolean allAlive = true;
    for (short i = 0; i < units.length; i = (short)(i + 1)) {
      PlayerStats targetTank = tanks[units[i][1]][units[i][2]];
      
      if ((allAlive) && (targetTank != null) && (((targetTank.respawnsLeft > 0) && (targetTank.health >= 0)) || ((targetTank.respawnsLeft == 0) && (targetTank.health > 0))))
      {
        allAlive = true;
      }
      else
      {
        allAlive = false;
      }
    }
    return allAlive;
  }
  
  /**
   * Checks the level's goals once. In single-player it checks for loss first, then uses the first
   * goal that is set, in this order: time limit, mustDie, dieInsideOutsideWho, killAllTanks with
   * an area, killAllTanks alone, area alone. In multiplayer it acts only in menu mode 1, where it
   * ends the round on a fallen base, a timeout or the kill threshold. The player's unit is
   * tanks[playerTeam][playerSlot].
   */
  public static void checkWinLose()
  {
    Unit ourTank = tanks[GameState.playerTeam][GameState.playerSlot];
    
    if (!GameRules.multiplayer)
    {
      // The level is lost when our unit is gone or fails the same alive rule that allAlive uses.
      if ((ourTank == null) || (((ourTank.respawnsLeft <= 0) || (ourTank.health < 0)) && ((ourTank.respawnsLeft != 0) || (ourTank.health <= 0))))
      {
        // The method returns here, so no goal is checked after a loss.
        GameRules.onLevelLost();
        return;
      }
      
      if (timeLimit != 0L)
      {
        // With a time limit, any aliveInTime unit failing loses at once. Otherwise the level is
        // won when less than one second remains.
        boolean okGoal = true;
        if ((aliveInTime != null) && (!allAlive(aliveInTime))) {
          okGoal = false;
          GameRules.onLevelLost();
        }
        if ((okGoal) && (GameRules.timeLeft < 1000L)) {
          GameRules.onLevelWon();
          return;
        }
      }
      else
      {
        if (mustDie != null)
        {
          // Won only when every listed slot in tanks is null, since a present unit makes okDie
          // false for the rest of the loop. An empty list wins at once.
          boolean okDie = true;
          for (short i = 0; i < mustDie.length; i = (short)(i + 1)) {
            Unit u = tanks[mustDie[i][1]][mustDie[i][2]];
            
            if ((!okDie) || (u != null)) {
              okDie = false;
            } else {
              okDie = true;
            }
          }
          if (okDie) {
            GameRules.onLevelWon();
          }
        }
        else if (dieInsideOutsideWho != null) {
          boolean okDie = true;
          for (short i = 0; i < dieInsideOutsideWho.length; i = (short)(i + 1)) {
            Unit u = tanks[dieInsideOutsideWho[i][1]][dieInsideOutsideWho[i][2]];
            
            if ((!okDie) || (u != null)) {
              // Any listed unit still present inside the area loses the level. Once all listed
              // units are gone, the level is won.
              if ((u != null) && (insideArea(u, dieInsideOutside))) {
                GameRules.onLevelLost();
              }
              okDie = false;
            }
            else {
              okDie = true;
            } }
          if (okDie) {
            GameRules.onLevelWon();
          }
        }
        else if ((killAllTanks) && (insideTargets != null))
        {
          boolean okDie = true;
          // Every unit on a row other than our unit's team must be gone or held. Row index co is
          // compared with ourTank.team.
          for (short co = 0; co < tanks.length; co = (short)(co + 1)) {
            for (short slot = 0; slot < tanks[co].length; slot = (short)(slot + 1)) {
              if ((okDie) && (co != ourTank.team)) {
                if (tanks[co][slot] == null)
                  okDie = true;
                else if ((tanks[co][slot] != null) && (tanks[co][slot].hold))
                  okDie = true;
                else
                  okDie = false;
              }
            }
          }
          if (okDie)
          {
            if (insideWhoCells != null)
            {
              boolean okGoal = true;
              // Every tracked unit must be inside the target area. A tracked slot that is empty
              // loses the level.
              for (short i = 0; i < insideWho.length; i = (short)(i + 1)) {
                Unit u = tanks[insideWhoCells[i][1]][insideWhoCells[i][2]];
                
                if (u != null) {
                  if ((okGoal) && (insideArea(u, insideTargets))) {
                    okGoal = true;
                  } else
                    okGoal = false;
                } else {
                  okGoal = false;
                  GameRules.onLevelLost();
                }
              }
              if (!okGoal) {
                return;
              }
              // With insideOurTank set, our unit must also be inside before the level is won.
              if (!insideOurTank) {
                GameRules.onLevelWon();
              } else if (insideArea(ourTank, insideTargets))
              {
                GameRules.onLevelWon();
              }
            }
            else if ((insideOurTank) && (insideArea(ourTank, insideTargets))) {
              GameRules.onLevelWon();
            }
          }
        }
        else if (killAllTanks) {
          boolean okDie = true;
          for (short co = 0; co < tanks.length; co = (short)(co + 1)) {
            for (short slot = 0; slot < tanks[co].length; slot = (short)(slot + 1)) {
              if ((okDie) && (co != ourTank.team)) {
                if (tanks[co][slot] == null)
                  okDie = true;
                else if ((tanks[co][slot] != null) && (tanks[co][slot].hold))
                  okDie = true;
                else {
                  okDie = false;
                }
              }
            }
          }
          if (okDie) {
            GameRules.onLevelWon();
          }
        } else if (insideTargets != null)
        {
          if (insideWhoCells != null)
          {
            boolean okGoal = true;
            for (short i = 0; i < insideWho.length; i = (short)(i + 1)) {
              if (tanks[insideWhoCells[i][1]][insideWhoCells[i][2]] != null) {
                if ((okGoal) && (insideArea(tanks[insideWhoCells[i][1]][insideWhoCells[i][2]], insideTargets))) {
                  okGoal = true;
                } else {
                  okGoal = false;
                }
              } else {
                okGoal = false;
                GameRules.onLevelLost();
              }
            }
            if (okGoal)
            {
              if ((insideOurTank) && (!insideArea(ourTank, insideTargets)))
              {
                return;
              }
              
              GameRules.onLevelWon();
            }
          } else if ((insideOurTank) && (insideArea(ourTank, insideTargets))) {
            GameRules.onLevelWon();
          }
        }
      }
    } else if (GameState.menuIndex == 1)
    {
      if (GameState.gameMode == 1) {
        // mustDie holds the two base slots set at the end of loadTanks. A base that is gone, or
        // is in state 11, 40 or 41, ends the round.
        for (short i = 0; i < mustDie.length; i = (short)(i + 1)) {
          Unit u = tanks[mustDie[i][1]][mustDie[i][2]];
          if ((u != null) && (u.state != 11) && (u.state != 40) && (u.state != 41))
          {
            continue;
          }
          
          // Kill labels are rebuilt for both teams, leaving out each row's last slot, where the
          // base sits.
          GameRules.killTexts = new FontText[10];
          for (byte co = 0; co < 2; co = (byte)(co + 1))
          {
            for (byte sl = 0; sl < tanks[co].length - 1; sl = (byte)(sl + 1)) {
              byte lbl = GameRules.slotIndex(co, sl);
              
              if (tanks[co][sl] != null)
              {
                GameRules.killTexts[lbl] = new FontText("" + tanks[co][sl].kills);
              }
            }
          }
          // roundResult 1 is used when the base that fell is on the player's side, and 0
          // otherwise.
          if (((i == 0) && (GameState.playerSide == 0)) || ((i == 1) && (GameState.playerSide == 1)))
          {
            // roundResult 0, 1 and 2 are the three outcomes written here, with 2 used by the
            // timeout branch below. State 34 is set in every branch that ends a round.
            GameRules.roundResult = 1;
          }
          else {
            GameRules.roundResult = 0;
          }
          GameRules.state = 34;
          sortScoreboard();
          InputManager.clearKeys();
          break;
        }
        // In local first-run play, a timeout returns to the menu instead of showing results.
        if ((Game.firstRun) && (GameRules.localMode) && (GameRules.timeLeft <= 0L)) {
          GameRules.returnToMenu();
          Game.setState((byte)111, null);
          return;
        }
        // The timeout round result covers all slots, including the bases.
        if ((Game.freshStart) && (timeLimit != 0L) && (GameRules.timeLeft <= 0L))
        {
          for (byte co = 0; co < 2; co = (byte)(co + 1)) {
            for (byte sl = 0; sl < tanks[co].length; sl = (byte)(sl + 1)) {
              byte lbl = GameRules.slotIndex(co, sl);
              if (tanks[co][sl] != null) {
                GameRules.killTexts[lbl] = new FontText("" + tanks[co][sl].kills);
              }
            }
          }
          GameRules.roundResult = 2;
          GameRules.state = 34;
          sortScoreboard();
          InputManager.clearKeys();
          return;
        }
      }
      else {
        // Outside team mode, the round ends on timeout, with the same local first-run exit.
        if ((timeLimit != 0L) && (GameRules.timeLeft <= 0L)) {
          if ((Game.firstRun) && (GameRules.localMode)) {
            GameRules.returnToMenu();
            Game.setState((byte)111, null);
            return;
          }
          for (byte co = 0; co < tanks.length; co = (byte)(co + 1)) {
            for (byte sl = 0; sl < tanks[co].length; sl = (byte)(sl + 1)) {
              byte lbl = GameRules.slotIndex(co, sl);
              if (tanks[co][sl] != null)
                GameRules.killTexts[lbl] = new FontText("" + tanks[co][sl].kills);
            }
          }
          GameRules.state = 34;
          sortScoreboard();
          InputManager.clearKeys();
          return;
        }
        // The round ends as soon as any unit reaches killThreshold on kills, with a default
        // of 30.
        if (killThreshold != 0) {
          // The first unit at or above killThreshold ends the round, and all kill labels are
          // refreshed before the scoreboard is sorted.
          for (byte co = 0; co < tanks.length; co = (byte)(co + 1)) {
            for (byte sl = 0; sl < tanks[co].length; sl = (byte)(sl + 1)) {
              if ((tanks[co][sl] != null) && (tanks[co][sl].kills >= killThreshold))
              {
                for (byte cj = 0; cj < tanks.length; cj = (byte)(cj + 1)) {
                  for (byte sj = 0; sj < tanks[cj].length; sj = (byte)(sj + 1)) {
                    byte lbl = GameRules.slotIndex(cj, sj);
                    if (tanks[cj][sj] != null) {
                      GameRules.killTexts[lbl] = new FontText("" + tanks[cj][sj].kills);
                    }
                  }
                }
                GameRules.state = 34;
                sortScoreboard();
                InputManager.clearKeys();
                return;
              }
            }
          }
        }
      }
    }
  }
  
  /**
   * Sorts only in gameMode 0, over slot 0 of rows 0..maxPlayers+botCount-1. The kill counts are
   * swapped between the units instead of moving the units. For example, kills [2, 5] with names
   * [A, B] become [5, 2] with names [B, A]. Pairs with a null unit are left in place.
   */
  public static void sortScoreboard()
  {
    if (GameState.gameMode == 0)
    {
      for (byte i = 0; i < GameRules.maxPlayers + GameRules.botCount; i = (byte)(i + 1)) {
        for (int j = 0; j < GameRules.maxPlayers + GameRules.botCount - 1; j++) {
          // This is a bubble sort on kills in descending order. The menu icons are swapped
          // along with the scores so each row stays matched, and the labels are rebuilt for the
          // swapped pair.
          if ((tanks[j][0] != null) && (tanks[(j + 1)][0] != null) && (tanks[j][0].kills < tanks[(j + 1)][0].kills))
          {
            // Only the kills field moves. Each unit keeps its row and everything else.
            int kills = tanks[j][0].kills;
            tanks[j][0].kills = tanks[(j + 1)][0].kills;
            tanks[(j + 1)][0].kills = kills;
            
            FontText name = GameRules.scoreNames[j];
            GameRules.scoreNames[j] = GameRules.scoreNames[(j + 1)];
            GameRules.scoreNames[(j + 1)] = name;
            GameRules.killTexts[j] = new FontText("" + tanks[j][0].kills);
            GameRules.killTexts[(j + 1)] = new FontText("" + tanks[(j + 1)][0].kills);
          }
        }
      }
    }
  }
  
  /**
   * Draws one frame: the tile map, then layer-0 decorations, the visible units, layer-3 objects,
   * the shots and the effects. The window starts one tile left of and above the camera tile
   * (24-pixel tiles). For example, cameraX 240 gives drawX 9, and a 240-pixel screen gives maxX 9
   * + 10 + 3 = 22.
   */
  public static void render(Graphics g)
  {
    int shakeX = 0;int shakeY = 0;
    
    // screen shake
    if (Midlet.lastFrameTime - GameRules.shakeStartTime < 500L)
    {
      // For 500 ms after shakeStartTime, the view is offset by up to shakeAmount-1 pixels in each
      // direction. shakeAmount must be nonzero.
      shakeX = random.nextInt() % GameRules.shakeAmount;
      shakeY = random.nextInt() % GameRules.shakeAmount;
      g.translate(shakeX, shakeY);
    }
    
    tileRenderer.render(g);
    short drawX = (short)(TileMap.cameraX / 24 - 1);
    short drawY = (short)(TileMap.cameraY / 24 - 1);
    
    // When the window's right or bottom edge lands exactly on the map edge, the window moves back
    // one tile.
    if (drawX + GameConfig.screenWidth / 24 + 1 == mapWidth)
      drawX = (short)(drawX - 1);
    if (drawY + (GameConfig.screenHeight - GameRules.hudImage.getHeight()) / 24 + 1 == mapHeight) {
      drawY = (short)(drawY - 1);
    }
    int maxX = drawX + GameConfig.screenWidth / 24 + 3;
    try { int maxY = drawY + (GameConfig.screenHeight - GameRules.hudImage.getHeight()) / 24 + 4;
      
      // The layer-0 pass covers one extra tile on each side, inclusive of maxX and maxY. bonuses
      // and items share index numbers, so both arrays are checked, and an object is drawn only if
      // it sits on this cell.
      for (short i = (short)(drawX - 1); i <= maxX; i = (short)(i + 1)) {
        for (short j = (short)(drawY - 1); j <= maxY; j = (short)(j + 1)) {
          if ((j >= 0) && (i >= 0) && (j < mapHeight) && (i < mapWidth))
          {
            PlayerStats object = cells[0][i][j];
            if ((object != null) && (object.effectType != 7) && (object.effectType != 8)) {
              int indItem = object.index;
              
              if ((GameRules.bonuses[indItem] != null) && (GameRules.bonuses[indItem].state != 3) && (GameRules.bonuses[indItem].tileX == i) && (GameRules.bonuses[indItem].tileY == j))
              {
                GameRules.bonuses[indItem].render(g); }
              if ((GameRules.items[indItem] != null) && (GameRules.items[indItem].state != 3) && (GameRules.items[indItem].tileX == i) && (GameRules.items[indItem].tileY == j))
              {
                GameRules.items[indItem].render(g);
              }
            }
            // Effect types 7 and 8 refer to projectiles, and their index points into
            // GameRules.projectiles.
            if ((object != null) && ((object.effectType == 7) || (object.effectType == 8)))
            {
              int indItem = object.index;
              if ((GameRules.projectiles[indItem] != null) && (GameRules.projectiles[indItem].state != 3) && (GameRules.projectiles[indItem].tileX == i) && (GameRules.projectiles[indItem].tileY == j))
              {
                GameRules.projectiles[indItem].render(g); }
            }
          }
        } }
      // Every unit's playSound is cleared first. Only units found in the drawn window get it set
      // again and are counted.
      for (int tankLine = tanks.length; --tankLine >= 0;) {
        for (int tankSn = tanks[tankLine].length; --tankSn >= 0;)
          if (tanks[tankLine][tankSn] != null)
            tanks[tankLine][tankSn].playSound = false;
      }
      LevelManager.visibleCount = 0;
      // Unit cells give the team and slot, and the unit itself is drawn from tanks.
      for (short i = drawX; i < maxX; i = (short)(i + 1)) {
        for (short j = drawY; j < maxY; j = (short)(j + 1)) {
          PlayerStats foundObj; if ((j >= 0) && (i >= 0) && (j < mapHeight) && (i < mapWidth))
          {
            if ((foundObj = cells[1][i][j]) != null) {
              int slot = foundObj.slot;
              int team = foundObj.team;
              if (tanks[team][slot] != null) {
                tanks[team][slot].playSound = true;
                
                LevelManager.visibleCount += 1;
                
                tanks[team][slot].render(g);
                tanks[team][slot].renderHealth(g);
                // Seeing a unit of another team that is not held restarts targetCheckTime and
                // clears all four arrow flags.
                if ((team != GameState.playerTeam) && (!tanks[team][slot].hold))
                {
                  GameRules.targetCheckTime = Midlet.lastFrameTime;
                  GameRules.arrowRight = false;GameRules.arrowLeft = false;
                  GameRules.arrowDown = false;GameRules.arrowUp = false;
                }
              }
            } }
        } }
      // The layer-3 pass draws only bonuses and projectiles, not items.
      for (short i = drawX; i < maxX; i = (short)(i + 1)) {
        for (short j = drawY; j < maxY; j = (short)(j + 1))
          if ((j >= 0) && (i >= 0) && (j < mapHeight) && (i < mapWidth))
          {
            PlayerStats object = cells[3][i][j];
            if ((object != null) && (object.effectType != 7) && (object.effectType != 8)) {
              int indItem = object.index;
              if ((GameRules.bonuses[indItem] != null) && (GameRules.bonuses[indItem].state != 3) && (GameRules.bonuses[indItem].tileX == i) && (GameRules.bonuses[indItem].tileY == j))
              {
                GameRules.bonuses[indItem].render(g);
              }
            }
            if ((object != null) && ((object.effectType == 7) || (object.effectType == 8)))
            {
              int indItem = object.index;
              if ((GameRules.projectiles[indItem] != null) && (GameRules.projectiles[indItem].state != 3) && (GameRules.projectiles[indItem].tileX == i) && (GameRules.projectiles[indItem].tileY == j))
              {
                GameRules.projectiles[indItem].render(g);
              }
            }
          }
      }
      short s;
      // Shots that are gone or in state 3 have their index set to -1, so later passes skip
      // them.
      for (short i = (short)GameRules.visibleCount; --i >= 0;) {
        if (((s = GameRules.visibleProjectiles[i]) != -1) && (GameRules.projectiles[s] != null) && (GameRules.projectiles[s].state != 3))
        {
          GameRules.projectiles[s].render(g);
        } else {
          GameRules.visibleProjectiles[i] = -1;
        }
      }
      // Effects are drawn by slot when their tile falls inside the window, whatever layer they sit
      // in.
      byte i = (byte)GameRules.effects.length;
      for (; --i >= 0;) {
        Decoration effObj;
        if (((effObj = GameRules.effects[i]) != null) && 
          (effObj.tileX >= drawX) && (effObj.tileX < maxX) && (effObj.tileY >= drawY) && (effObj.tileY < maxY))
        {
          effObj.render(g);
        }
      }
    }
    catch (RuntimeException e)
    {
      // A runtime error while drawing skips the rest of this frame's passes.
      Log.log("ER10357: !draw object)");
      e.printStackTrace();
    }
    // The same time test runs again, so the offset applied at the start is reversed.
    if (Midlet.lastFrameTime - GameRules.shakeStartTime < 500L)
    {
      g.translate(-shakeX, -shakeY);
    }
  }
  
  /**
   * Puts the unit into tanks and sets its side. In single-player every unit also goes into layer
   * 1. In multiplayer only slot 0 does, and only for rows below maxPlayers whose slotTypes entry
   * is 1, or for bot rows. tank must not be null.
   */
  private static void placeTank(Unit tank, short row, short slot) {
    tanks[row][slot] = tank;
    tanks[row][slot].setSide(row, slot);
    
    if ((!GameRules.multiplayer) || ((slot == 0) && (((row < GameRules.maxPlayers) && (GameState.slotTypes[row] == 1)) || ((row >= GameRules.maxPlayers) && (row < GameRules.maxPlayers + GameRules.botCount)))))
    {
      cells[1][tank.tileX][tank.tileY] = tanks[row][slot];
    }
  }
  
  /**
   * Removes the unit from both its current and previous cells and empties its tanks slot. The goal
   * checks then treat it as gone, since they count a null slot as dead.
   */
  public static void clearTankCell(Unit toDie) {
    cells[1][toDie.tileX][toDie.tileY] = null;
    cells[1][toDie.prevX][toDie.prevY] = null;
    
    tanks[toDie.team][toDie.slot] = null;
  }
  
  /**
   * Empties every layer of the grid, which keeps its size, so it needs cells to have been
   * allocated by initCells.
   */
  public static void clearCells()
  {
    for (short zp = 0; zp < 5; zp = (short)(zp + 1)) {
      for (short i = 0; i < mapWidth; i = (short)(i + 1)) {
        for (short j = 0; j < mapHeight; j = (short)(j + 1)) {
          cells[zp][i][j] = null;
        }
      }
    }
  }
}
