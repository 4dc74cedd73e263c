/*
 * Holds the game session's shared static state: team sizes, player slots and names, menus,
 * messages and roster-change flags read and written by other classes. reset returns to screen 119
 * and asks for a redraw, while resetAll clears the whole session, including GameRules' items,
 * bonuses, effects and notice timers, and then LevelManager's level state. update and render act
 * only on screen 119, which shows a text with one softkey and moves to the map menu on any key.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class GameState {

   public static boolean isActive = false;
   public static byte gameMode = 0;
   public static byte firstTeamSize = 0;
   public static byte secondTeamSize = 0;
   public static byte firstTeamHumans = 0;
   public static byte secondTeamHumans = 0;
   public static byte screenId = 119;
   public static boolean needsRedraw = false;
   public static byte playerTeam = -1;
   public static byte playerSlot = -1;
   /**
    * Ten player slots share one index across slotTypes, slotUsed and slotNames.
    */
   public static byte[] slotTypes = new byte[10];
   public static boolean[] slotUsed = new boolean[slotTypes.length];
   public static String[] slotNames = new String[slotTypes.length];
   public static String playerName = "";
   public static String message = "";
   public static boolean paused = true;
   public static boolean optionFlag = false;
   private static FontText titleText = null;
   private static FontText subtitleText = null;
   private static byte leftSoftkey = -1;
   private static byte rightSoftkey = -1;
   public static Menu mainMenu = null;
   public static Menu teamMenu = null;
   public static byte menuIndex = 0;
   public static boolean gameOver = false;
   public static boolean victory = false;
   public static byte playerSide = 0;
   // Roster changes of a network game, and the names for their notices; GameRules shows the
   // notices and clears the flags.
   public static boolean playersChanged = false;
   public static boolean playerJoined = false;
   public static boolean playerLeft = false;
   public static boolean playerDropped = false;
   public static String joinedName = "";
   public static String departedName = "";
   public static byte selectedMap = 0;

   public static void reset() {
      isActive = false;
      needsRedraw = true;
      setScreenId((byte)119);
   }

   public static void resetAll() {
      setScreenId((byte)115);
      GameRules.maxPlayers = 8;
      GameRules.botCount = 0;
      menuIndex = 0;
      firstTeamSize = 0;
      secondTeamSize = 0;
      victory = false;
      firstTeamHumans = 0;
      secondTeamHumans = 0;
      gameOver = false;
      message = "";
      GameRules.joinNoticeTime = 0L;
      GameRules.leaveNoticeTime = 0L;
      GameRules.dropNoticeTime = 0L;
      paused = false;
      playerName = "";
      titleText = null;
      subtitleText = null;
      needsRedraw = true;
      playerTeam = -1;
      playerSlot = -1;
      GameRules.started = false;

      byte i;
      for(i = 0; i < slotUsed.length; ++i) {
         slotUsed[i] = false;
      }

      // Starts at 1: slot 0's name and type survive this reset, while every slot's used flag is
      // cleared.
      for(i = 1; i < slotTypes.length; ++i) {
         slotNames[i] = " ";
         slotTypes[i] = 0;
      }

      for(i = 0; i < GameRules.items.length; ++i) {
         GameRules.items[i] = null;
      }

      GameRules.itemCount = 0;

      for(i = 0; i < GameRules.bonuses.length; ++i) {
         GameRules.bonuses[i] = null;
      }

      for(i = 0; i < GameRules.effects.length; ++i) {
         GameRules.effects[i] = null;
      }

      // Level state is reset last, after every item, bonus and effect slot is emptied.
      LevelManager.resetLevelState();
   }

   public static void update() {
      boolean pressed;
      // The any-key flag is taken and cleared at once, so each press is seen by one update only.
      if(pressed = InputManager.anyPressed) {
         InputManager.anyPressed = false;
      }

      switch(screenId) {
      case 119:
         if(needsRedraw) {
            // Texts and softkeys are set only while needsRedraw holds; a key press is acted on
            // either way.
            titleText = Game.texts[89];
            subtitleText = null;
            leftSoftkey = -1;
            rightSoftkey = 13;
            Game.repaint = true;
         }

         if(pressed) {
            // Keys are cleared before changing state so the press does not carry into the next
            // screen.
            InputManager.clearKeys();
            InputManager.anyPressed = false;
            Game.setState((byte)117, Game.mapMenu);
         }
      default:
      }
   }

   public static void render(Graphics graphics) {
      // Nothing is drawn unless Game.repaint is set, e.g. by update.
      if(!Game.repaint) {
         return;
      }

      switch(screenId) {
      case 119:
         GameRules.drawMessage(graphics, titleText, subtitleText);
         Game.drawSoftkeys(graphics, leftSoftkey, rightSoftkey);
      default:
      }
   }

   /**
    * isLocked, getMode, getLevelCount and getFrame return fixed values: false, 0, 0 and null.
    */
   public static boolean isLocked() {
      return false;
   }

   public static byte getMode() {
      return 0;
   }

   public static int getLevelCount() {
      return 0;
   }

   public static void setScreenId(byte id) {
      screenId = id;
   }

   public static Frame getFrame() {
      return null;
   }

   /**
    * Big-endian: bytes 0, 0, 1, 2 give 258; null gives 0. The array needs at least four bytes.
    */
   public static int readInt(byte[] bytes) {
      int value = 0;
      if(bytes != null) {
         value = ((bytes[0] & 255) << 24) + ((bytes[1] & 255) << 16) + ((bytes[2] & 255) << 8) + (bytes[3] & 255);
      }

      return value;
   }
}
