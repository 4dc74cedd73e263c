package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import phone.Midlet;

/**
 * Grid object that is either a moving projectile (types 0..8), a pickup (12..24), a prop (26..39)
 * or a drifter (32). Its cell is posX/posY, and offsetX/offsetY are pixel offsets inside a
 * 24-pixel cell.
 */
public final class Decoration extends PlayerStats {
    public int offsetX;
    public int offsetY;
    public int subX;
    public int subY;
    public Decoration[] neighbors;
    // Travel time divisor per projectile type
    public static int[] speeds = {450, 450, 450, 250, 300, 300, 100, 100, 100};
    /**
     * 1 means moving. 2 means playing the explosion or destruction sequence. 3 means finished. 4
     * means taken off the grid in multiplayer with triggerTime stamped.
     */
    public byte state = 0;
    public long stateTime = 0L;
    public int stepCount = 0;
    public boolean active = false;
    public long triggerTime;
    public long timeout;
    private long lastAnimTime = 0L;
    public long lastUpdateTime = 0L;
    public short screenX;
    public short screenY;
    public Sprite sprite = null;
    public Sprite explosionSprite = null;
    public int driftX;
    public int driftY;
    public boolean marked = false;

    public Decoration(byte type, int posX, int posY, int health, int slotType, int slot) {
      this.neighbors = new Decoration[4];
      this.triggerTime = Midlet.lastFrameTime;
      // A timeout of -1 keeps types 12 and 15 on layer 3 in multiplayer instead of removing them.
      this.timeout = 30000L;
      this.active = false;
      this.type = type;
      this.posX = posX;
      this.posY = posY;
      this.health = health;
      this.slotType = slotType;
      this.slot = slot;
      short index = 4;

      // Clears all four neighbor slots, counting down from 3, before the type switch. Every return
      // inside the switch happens after this.
      while(true) {
         --index;
         if (index < 0) {
            // Type -1, and any type without a case, keeps sprite null, so such objects must not
            // reach draw().
            switch(this.type) {
            case -1:
               return;
            case 0:
               Image image = Log.loadImage(LevelData.aUnitNames[2]);
               this.sprite = new Sprite(image, LevelData.unitFrameWidths[0], LevelData.unitFrameHeights[0]);
               Image effectImage = Log.loadImage("exp");
               this.explosionSprite = new Sprite(effectImage, LevelData.explosionFrameWidth, LevelData.explosionFrameHeight);
               this.explosionSprite.setFrameSequence(LevelData.lightExplosionFrames);
               this.hitPoints = 35;
               this.power = 35;
               this.state = 1;
               this.speed = 24;
               this.intensity = 100;
               this.spawnDelay = 0;
               return;
            case 1:
               image = Log.loadImage(LevelData.aUnitNames[8]);
               this.sprite = new Sprite(image, LevelData.unitFrameWidths[1], LevelData.unitFrameHeights[1]);
               effectImage = Log.loadImage("exp");
               this.explosionSprite = new Sprite(effectImage, LevelData.explosionFrameWidth, LevelData.explosionFrameHeight);
               this.explosionSprite.setFrameSequence(LevelData.defaultExplosionFrames);
               this.hitPoints = 30;
               this.power = 30;
               this.state = 1;
               this.speed = 24;
               this.intensity = 100;
               this.spawnDelay = 0;
               return;
            case 2:
               image = Log.loadImage(LevelData.aUnitNames[7]);
               this.sprite = new Sprite(image, LevelData.unitFrameWidths[2], LevelData.unitFrameHeights[2]);
               effectImage = Log.loadImage("exp");
               this.explosionSprite = new Sprite(effectImage, LevelData.explosionFrameWidth, LevelData.explosionFrameHeight);
               this.explosionSprite.setFrameSequence(LevelData.heavyExplosionFrames);
               this.hitPoints = 90;
               this.power = 90;
               this.state = 1;
               this.speed = 24;
               this.intensity = 100;
               this.spawnDelay = 0;
               return;
            case 3:
               image = Log.loadImage(LevelData.aUnitNames[1]);
               this.sprite = new Sprite(image, LevelData.unitFrameWidths[3], LevelData.unitFrameHeights[3]);
               effectImage = Log.loadImage("exp");
               this.explosionSprite = new Sprite(effectImage, LevelData.explosionFrameWidth, LevelData.explosionFrameHeight);
               this.explosionSprite.setFrameSequence(LevelData.defaultExplosionFrames);
               this.hitPoints = 45;
               this.power = 45;
               this.state = 1;
               this.speed = 24;
               this.intensity = 100;
               this.spawnDelay = 0;
               return;
            case 4:
               image = Log.loadImage(LevelData.aUnitNames[0]);
               this.sprite = new Sprite(image, LevelData.unitFrameWidths[4], LevelData.unitFrameHeights[4]);
               effectImage = Log.loadImage("exp");
               this.explosionSprite = new Sprite(effectImage, LevelData.explosionFrameWidth, LevelData.explosionFrameHeight);
               this.explosionSprite.setFrameSequence(LevelData.defaultExplosionFrames);
               // Type 4 gets 80 >> 2 = 20 hit points. Type 5 mirrors this with 20 power.
               this.power = 80;
               this.hitPoints = this.power >> 2;
               this.state = 1;
               this.speed = 24;
               this.intensity = 100;
               this.spawnDelay = 50;
               return;
            case 5:
               image = Log.loadImage(LevelData.aUnitNames[6]);
               this.sprite = new Sprite(image, (short)image.getWidth(), (short)image.getHeight());
               // Centres the anchor on the single frame, for example 32x32 gives 16,16.
               this.sprite.setAnchor(
                  (short)(this.sprite.frameWidth >> 1),
                  (short)(this.sprite.frameHeight >> 1)
               );
               effectImage = Log.loadImage("exp");
               this.explosionSprite = new Sprite(effectImage, LevelData.explosionFrameWidth, LevelData.explosionFrameHeight);
               this.explosionSprite.setFrameSequence(LevelData.heavyExplosionFrames);
               this.hitPoints = 80;
               this.power = this.hitPoints >> 2;
               this.state = 1;
               this.speed = 24;
               this.intensity = 100;
               this.spawnDelay = 50;
               return;
            case 6:
               image = Log.loadImage(LevelData.aUnitNames[5]);
               this.sprite = new Sprite(image, LevelData.unitFrameWidths[5], LevelData.unitFrameHeights[5]);
               effectImage = Log.loadImage("exp");
               this.explosionSprite = new Sprite(effectImage, LevelData.explosionFrameWidth, LevelData.explosionFrameHeight);
               this.explosionSprite.setFrameSequence(LevelData.harmlessExplosionFrames);
               this.hitPoints = 0;
               this.power = 0;
               this.state = 1;
               this.speed = 24;
               this.intensity = 100;
               this.spawnDelay = 0;
               return;
            case 7:
               image = Log.loadImage(LevelData.aUnitNames[4]);
               this.sprite = new Sprite(image, (short)image.getWidth(), (short)image.getHeight());
               this.sprite.setAnchor(
                  (short)(this.sprite.frameWidth >> 1),
                  (short)(this.sprite.frameHeight >> 1)
               );
               effectImage = Log.loadImage("exp");
               this.explosionSprite = new Sprite(effectImage, LevelData.explosionFrameWidth, LevelData.explosionFrameHeight);
               this.explosionSprite.setFrameSequence(LevelData.harmlessExplosionFrames);
               this.hitPoints = 0;
               this.power = 0;
               this.state = 1;
               this.speed = 0;
               this.intensity = 0;
               this.spawnDelay = 0;
               this.offsetY = 12;
               this.offsetX = 12;
               return;
            case 8:
               image = Log.loadImage(LevelData.aUnitNames[3]);
               this.sprite = new Sprite(image, (short)image.getWidth(), (short)image.getHeight());
               this.sprite.setAnchor(
                  (short)(this.sprite.frameWidth >> 1),
                  (short)(this.sprite.frameHeight >> 1)
               );
               effectImage = Log.loadImage("exp");
               this.explosionSprite = new Sprite(effectImage, LevelData.explosionFrameWidth, LevelData.explosionFrameHeight);
               this.explosionSprite.setFrameSequence(LevelData.heavyExplosionFrames);
               this.hitPoints = 180;
               this.power = 180;
               this.state = 1;
               this.speed = 0;
               this.intensity = 0;
               this.spawnDelay = 50;
               this.offsetY = 12;
               this.offsetX = 12;
               return;
            case 12:
               this.sprite = GameRules.iconSprites[0];
               this.sprite.setAnchor(
                  (short)(this.sprite.frameWidth >> 1),
                  (short)(this.sprite.frameHeight >> 1)
               );
               this.power = 33;
               this.intensity = 0;
               this.offsetY = 12;
               this.offsetX = 12;
               return;
            case 13:
               this.sprite = GameRules.iconSprites[3];
               this.sprite.setAnchor(
                  (short)(this.sprite.frameWidth >> 1),
                  (short)(this.sprite.frameHeight >> 1)
               );
               this.slotLevel = 1;
               this.intensity = 0;
               this.offsetY = 12;
               this.offsetX = 12;
               return;
            case 14:
               this.sprite = GameRules.iconSprites[2];
               this.sprite.setAnchor(
                  (short)(this.sprite.frameWidth >> 1),
                  (short)(this.sprite.frameHeight >> 1)
               );
               this.detectSlot = 2;
               this.offsetY = 12;
               this.offsetX = 12;
               return;
            case 15:
               this.sprite = GameRules.iconSprites[1];
               this.sprite.setAnchor(
                  (short)(this.sprite.frameWidth >> 1),
                  (short)(this.sprite.frameHeight >> 1)
               );
               this.hitPoints = 33;
               this.intensity = 0;
               this.offsetY = 12;
               this.offsetX = 12;
               return;
            case 16:
               image = Log.loadImage("gui_game");
               this.sprite = new Sprite(image, SpriteTable.guiFrames, SpriteTable.guiFrameSizes);
               this.sprite.setFrame(3);
               // Each pickup type 16..23 writes its own entry in bonusValues when built.
               bonusValues[1] = 150;
               this.state = 0;
               this.direction = 4;
               this.speed = 0;
               this.intensity = 0;
               this.spawnDelay = 0;
               this.offsetY = 12;
               this.offsetX = 12;
               break;
            case 17:
               image = Log.loadImage("gui_game");
               this.sprite = new Sprite(image, SpriteTable.guiFrames, SpriteTable.guiFrameSizes);
               this.sprite.setFrame(4);
               bonusValues[2] = 10;
               this.state = 0;
               this.direction = 4;
               this.speed = 0;
               this.intensity = 0;
               this.spawnDelay = 0;
               this.offsetY = 12;
               this.offsetX = 12;
               break;
            case 18:
               image = Log.loadImage("gui_game");
               this.sprite = new Sprite(image, SpriteTable.guiFrames, SpriteTable.guiFrameSizes);
               this.sprite.setFrame(5);
               bonusValues[3] = 100;
               this.state = 0;
               this.direction = 4;
               this.speed = 0;
               this.intensity = 0;
               this.spawnDelay = 50;
               this.offsetY = 12;
               this.offsetX = 12;
               break;
            case 19:
               image = Log.loadImage("gui_game");
               this.sprite = new Sprite(image, SpriteTable.guiFrames, SpriteTable.guiFrameSizes);
               this.sprite.setFrame(6);
               bonusValues[4] = 50;
               this.state = 0;
               this.direction = 4;
               this.speed = 0;
               this.intensity = 0;
               this.spawnDelay = 0;
               this.offsetY = 12;
               this.offsetX = 12;
               break;
            case 20:
               image = Log.loadImage("gui_game");
               this.sprite = new Sprite(image, SpriteTable.guiFrames, SpriteTable.guiFrameSizes);
               this.sprite.setFrame(7);
               bonusValues[5] = 50;
               this.state = 0;
               this.direction = 4;
               this.speed = 0;
               this.intensity = 0;
               this.spawnDelay = 0;
               this.offsetY = 12;
               this.offsetX = 12;
               break;
            case 21:
               image = Log.loadImage("gui_game");
               this.sprite = new Sprite(image, SpriteTable.guiFrames, SpriteTable.guiFrameSizes);
               this.sprite.setFrame(8);
               bonusValues[6] = 5;
               this.state = 0;
               this.direction = 4;
               this.speed = 0;
               this.intensity = 0;
               this.spawnDelay = 0;
               this.offsetY = 12;
               this.offsetX = 12;
               break;
            case 22:
               image = Log.loadImage("gui_game");
               this.sprite = new Sprite(image, SpriteTable.guiFrames, SpriteTable.guiFrameSizes);
               this.sprite.setFrame(9);
               bonusValues[7] = 5;
               this.state = 0;
               this.direction = 4;
               this.speed = 0;
               this.intensity = 0;
               this.spawnDelay = 0;
               this.offsetY = 12;
               this.offsetX = 12;
               break;
            case 23:
               image = Log.loadImage("gui_game");
               this.sprite = new Sprite(image, SpriteTable.guiFrames, SpriteTable.guiFrameSizes);
               this.sprite.setFrame(10);
               bonusValues[8] = 10;
               this.state = 0;
               this.direction = 4;
               this.speed = 0;
               this.intensity = 0;
               this.spawnDelay = 0;
               this.offsetY = 12;
               this.offsetX = 12;
               break;
            case 24:
               this.sprite = GameRules.iconSprites[4];
               this.sprite.setAnchor(
                  (short)(this.sprite.frameWidth >> 1),
                  (short)(this.sprite.frameHeight >> 1)
               );
               this.rank = 2;
               this.offsetY = 12;
               this.offsetX = 12;
               return;
            case 25:
               this.sprite = GameRules.iconSprites[5];
               this.hitPoints = 0;
               this.power = 0;
               this.intensity = 0;
               return;
            case 26:
               image = Log.loadImage(LevelData.aPropNames[0]);
               this.sprite = new Sprite(image, LevelData.propFrameWidths[0], LevelData.propFrameHeights[0]);
               this.sprite.setFrame(0);
               effectImage = Log.loadImage(LevelData.aPropNames[10]);
               this.explosionSprite = new Sprite(effectImage, (short)effectImage.getWidth(), (short)effectImage.getHeight());
               this.explosionSprite.setAnchor(
                  (short)(effectImage.getWidth() / 2), (short)(effectImage.getHeight() / 2)
               );
               this.intensity = 0;
               this.offsetY = 12;
               this.offsetX = 12;
               return;
            case 27:
               image = Log.loadImage(LevelData.aPropNames[1]);
               this.sprite = new Sprite(image, LevelData.propFrameWidths[1], LevelData.propFrameHeights[1]);
               this.sprite.setFrame(0);
               effectImage = Log.loadImage(LevelData.aPropNames[10]);
               this.explosionSprite = new Sprite(effectImage, (short)effectImage.getWidth(), (short)effectImage.getHeight());
               this.explosionSprite.setAnchor(
                  (short)(effectImage.getWidth() / 2), (short)(effectImage.getHeight() / 2)
               );
               this.intensity = 0;
               this.offsetY = 12;
               this.offsetX = 12;
               return;
            case 28:
               image = Log.loadImage(LevelData.aPropNames[2]);
               this.sprite = new Sprite(image, LevelData.propFrameWidths[2], LevelData.propFrameHeights[2]);
               this.sprite.setFrame(0);
               effectImage = Log.loadImage(LevelData.aPropNames[10]);
               this.explosionSprite = new Sprite(effectImage, (short)effectImage.getWidth(), (short)effectImage.getHeight());
               this.explosionSprite.setAnchor(
                  (short)(effectImage.getWidth() / 2), (short)(effectImage.getHeight() / 2)
               );
               this.intensity = 0;
               this.offsetY = 12;
               this.offsetX = 12;
               return;
            case 29:
               image = Log.loadImage(LevelData.aPropNames[5]);
               this.sprite = new Sprite(image, LevelData.propFrameWidths[5], LevelData.propFrameHeights[5]);
               this.sprite.setFrame(0);
               effectImage = Log.loadImage(LevelData.aPropNames[10]);
               this.explosionSprite = new Sprite(effectImage, (short)effectImage.getWidth(), (short)effectImage.getHeight());
               this.explosionSprite.setAnchor(
                  (short)(effectImage.getWidth() / 2), (short)(effectImage.getHeight() / 2)
               );
               this.intensity = 0;
               this.offsetY = 24;
               this.offsetX = 12;
               return;
            case 30:
               image = Log.loadImage(LevelData.aPropNames[6]);
               this.sprite = new Sprite(image, LevelData.propFrameWidths[6], LevelData.propFrameHeights[6]);
               this.sprite.setFrame(0);
               effectImage = Log.loadImage("exp");
               this.explosionSprite = new Sprite(effectImage, LevelData.explosionFrameWidth, LevelData.explosionFrameHeight);
               this.explosionSprite.setFrameSequence(LevelData.heavyExplosionFrames);
               this.hitPoints = 70;
               this.intensity = 0;
               this.offsetY = 24;
               this.offsetX = 12;
               return;
            case 31:
               image = Log.loadImage(LevelData.aPropNames[7]);
               this.sprite = new Sprite(image, LevelData.propFrameWidths[7], LevelData.propFrameHeights[7]);
               this.sprite.setFrame(0);
               effectImage = Log.loadImage("exp");
               this.explosionSprite = new Sprite(effectImage, LevelData.explosionFrameWidth, LevelData.explosionFrameHeight);
               this.explosionSprite.setFrameSequence(LevelData.heavyExplosionFrames);
               this.hitPoints = 70;
               this.intensity = 0;
               this.offsetY = 24;
               this.offsetX = 12;
               return;
            case 32:
               image = Log.loadImage(LevelData.aPropNames[8]);
               this.sprite = new Sprite(image, LevelData.propFrameWidths[8], LevelData.propFrameHeights[8]);
               this.sprite.setFrame(0);
               return;
            case 33:
               image = Log.loadImage(LevelData.aPropNames[3]);
               this.sprite = new Sprite(image, LevelData.propFrameWidths[3], LevelData.propFrameHeights[3]);
               this.sprite.setFrame(0);
               this.intensity = 0;
               this.offsetY = 18;
               this.offsetX = 12;
               return;
            case 34:
               image = Log.loadImage(LevelData.aPropNames[4]);
               this.sprite = new Sprite(image, LevelData.propFrameWidths[4], LevelData.propFrameHeights[4]);
               this.sprite.setFrame(0);
               this.intensity = 0;
               this.offsetY = 12;
               this.offsetX = 12;
               return;
            case 35:
               image = Log.loadImage(LevelData.aPropNames[9]);
               this.sprite = new Sprite(image, (short)image.getWidth(), (short)image.getHeight());
               this.sprite.setAnchor((short)0, (short)0);
               effectImage = Log.loadImage("exp");
               this.explosionSprite = new Sprite(effectImage, LevelData.explosionFrameWidth, LevelData.explosionFrameHeight);
               this.explosionSprite.setFrameSequence(LevelData.heavyExplosionFrames);
               this.hitPoints = 70;
               this.intensity = 0;
               this.offsetY = 0;
               this.offsetX = 0;
               return;
            case 36:
               image = Log.loadImage(LevelData.aPropNames[10]);
               this.sprite = new Sprite(image, (short)image.getWidth(), (short)image.getHeight());
               this.sprite.setAnchor(
                  (short)(image.getWidth() / 2), (short)(image.getHeight() / 2)
               );
               this.intensity = 0;
               this.offsetY = 12;
               this.offsetX = 12;
               return;
            case 37:
               image = Log.loadImage("fire1");
               this.sprite = new Sprite(image, LevelData.fire1FrameWidth, LevelData.fire1FrameHeight);
               this.intensity = 0;
               // % keeps the sign of its left operand, so a negative nextInt() gives an offset of
               // 9..15 rather than 12..15.
               this.offsetY = 12 + Unit.random.nextInt() % 4;
               this.offsetX = 12 + Unit.random.nextInt() % 4;
               return;
            case 38:
               image = Log.loadImage(LevelData.aPropNames[11]);
               this.sprite = new Sprite(image, (short)image.getWidth(), (short)image.getHeight());
               this.sprite.setAnchor((short)0, (short)0);
               effectImage = Log.loadImage("exp");
               this.explosionSprite = new Sprite(effectImage, LevelData.explosionFrameWidth, LevelData.explosionFrameHeight);
               this.explosionSprite.setFrameSequence(LevelData.heavyExplosionFrames);
               this.hitPoints = 70;
               this.intensity = 0;
               this.offsetY = 0;
               this.offsetX = 0;
               return;
            case 39:
               image = Log.loadImage("fire2");
               this.sprite = new Sprite(image, LevelData.fire2FrameWidth, LevelData.fire2FrameHeight);
               this.intensity = 0;
               this.offsetY = 12 + Unit.random.nextInt() % 4;
               this.offsetX = 12 + Unit.random.nextInt() % 4;
               break;
            default:
               break;
            }

            return;
         }

         this.neighbors[index] = null;
      }
   }

   /**
    * Zeroes combat stats and recentres on the cell. settleOnGrid() skips this for state 4, so
    * removed pickups keep their values.
    */
   private void reset() {
      this.hitPoints = 0;
      this.power = 0;
      this.intensity = 0;
      this.speed = 0;
      this.hitPoints = 0;
      this.offsetY = 12;
      this.offsetX = 12;
   }

   /**
    * Ends the object's active phase. Projectiles start their explosion and move to layer 4 (or
    * layer 3 for types 7 and 8). Pickups go to layer 3 or are removed in multiplayer. Destructible
    * props start their destruction sequence.
    */
   public final void settleOnGrid() {
      switch(this.type) {
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
         this.state = 2;
         this.sprite = this.explosionSprite;
         this.lastUpdateTime = Midlet.lastFrameTime;
         if (this.state != 4) {
            if (this.type != 7 && this.type != 8) {
               Level.cells[4][this.posX][this.posY] = this;
               Level.cells[2][this.posX][this.posY] = null;
            } else {
               Level.cells[3][this.posX][this.posY] = this;
               Level.cells[0][this.posX][this.posY] = null;
            }
         }

         // Runs for every projectile type, including types 6 and 7, which have zero power.
         Level.spawnNearbyBonus(this.posX, this.posY);
         break;
      case 12:
      case 15:
         // Timed removal in multiplayer applies only when timeout is not -1. Otherwise the pickup
         // stays on layer 3.
         if (GameRules.multiplayer && this.timeout != -1L) {
            this.state = 4;
            Level.cells[0][this.posX][this.posY] = null;
            this.triggerTime = Midlet.lastFrameTime;
         } else {
            this.state = 3;
         }

         if (this.state != 4) {
            Level.cells[3][this.posX][this.posY] = this;
         }

         Level.cells[0][this.posX][this.posY] = null;
         break;
      case 13:
      case 14:
      case 16:
      case 17:
      case 18:
      case 19:
      case 20:
      case 21:
      case 22:
      case 23:
      case 24:
         if (GameRules.multiplayer) {
            this.state = 4;
            Level.cells[0][this.posX][this.posY] = null;
            this.triggerTime = Midlet.lastFrameTime;
         } else {
            this.state = 3;
         }

         if (this.state != 4) {
            Level.cells[3][this.posX][this.posY] = this;
         }

         Level.cells[0][this.posX][this.posY] = null;
         break;
      case 26:
      case 27:
      case 28:
      case 29:
      case 30:
      case 31:
      case 35:
      case 38:
         this.sprite = this.explosionSprite;
         this.lastUpdateTime = Midlet.lastFrameTime;
         this.state = 2;
         break;
      default:
         break;
      }

      // State 4 is left untouched so its stats survive after removal.
      if (this.state != 4) {
         this.reset();
      }
   }

   /**
    * Resolves the cell the shot has just entered. Outside the map nothing happens. A destructible
    * prop in layer 0 that is not already exploding takes the hit. Otherwise the tile decides
    * whether the shot stops or occupies layer 2.
    */
   public final void engage() {
      if (this.posX >= 0
         && this.posX < Level.mapWidth
         && this.posY >= 0
         && this.posY < Level.mapHeight) {
         Decoration target;
         // Layer 0 is cast to Decoration, so only Decoration objects may be stored there.
         if ((target = (Decoration)Level.cells[0][this.posX][this.posY]) != null
            && target.state != 2
            && (
               target.type == 26
                  || target.type == 27
                  || target.type == 28
                  || target.type == 29
                  || target.type == 30
                  || target.type == 31
                  || target.type == 35
                  || target.type == 38
            )) {
            // Damage is taken before settleOnGrid() runs, because reset() zeroes hitPoints and
            // power. For example, a type 0 shot deals 35 + 35 = 70, exactly the 70 hit points of
            // types 30, 31, 35 and 38, so one hit destroys them.
            target.hitPoints -= this.hitPoints + this.power;
            // The counter only increases for types 26..29 in single-player.
            if ((target.type == 26 || target.type == 27 || target.type == 28 || target.type == 29)
               && !GameRules.multiplayer) {
               GameRules.damageDealt++;
            }

            this.settleOnGrid();
            if (target.hitPoints <= 0) {
               target.settleOnGrid();
            }
         } else {
            boolean collected = Level.collectTile(this.posX, this.posY) != 0;
            // Terrain code 125 is exempt, so zero speed there does not stop the shot.
            boolean blocked = Level.getSpeedFactor(this.posX, this.posY) == 0 && Level.getTerrainCode(this.posX, this.posY) != 125;
            if (!collected && blocked) {
               GameRules.deadEnemies++;
            }

            // A free cell that already holds a shot gets this one chained into that shot's first
            // free neighbor slot. Slots are tried from 3 down to 0. If all four are full, the shot
            // is not recorded.
            if (!collected && !blocked) {
               Decoration occupant;
               if ((occupant = (Decoration)Level.cells[2][this.posX][this.posY]) != null) {
                  int slotIndex = 4;

                  while (--slotIndex >= 0) {
                     if (occupant.neighbors[slotIndex] == null) {
                        occupant.neighbors[slotIndex] = this;
                        // -1 ends the loop so only one slot is filled.
                        slotIndex = -1;
                     }
                  }
               } else {
                  Level.cells[2][this.posX][this.posY] = this;
                  short slotIndex = 4;

                  // The first shot in a cell drops any chain it carried.
                  while (--slotIndex >= 0) {
                     if (this.neighbors[slotIndex] != null) {
                        this.neighbors[slotIndex] = null;
                     }
                  }
               }
            } else {
               this.settleOnGrid();
               if (this.state != 4 && GameRules.multiplayer && GameState.menuIndex == 1) {
                  return;
               }
            }
         }
      }
   }

   /**
    * Returns 2 while the object still needs processing and 0 once it has finished. A drifter set
    * to state 3 inside its own branch still returns 2 and only reports 0 on the next call.
    */
   public final int update() {
      if (this.type == 32) {
         if (this.state == 1) {
            // Drift direction changes randomly every 1.2 seconds
            if (Midlet.lastFrameTime - this.stateTime > 1200L) {
               // The new driftY keeps the sign of the old one. driftX moves by -7..7, and |driftY|
               // = 100 - driftX, so driftX 40 gives driftY 60 or -60.
               boolean wasNegative = this.driftY < 0;
               this.driftX = this.driftX + (Unit.random.nextInt() % 8);
               this.driftY = 100 - this.driftX;
               this.driftY = wasNegative ? -this.driftY : this.driftY;
               this.stateTime = Midlet.lastFrameTime;
            }

            // Here the bounds allow posX == mapWidth and posY == mapHeight.
            if (this.posX >= 0
               && this.posY >= 0
               && this.posX <= Level.mapWidth
               && this.posY <= Level.mapHeight) {
               // subX is in hundredths of a pixel, so the cell is subX / 2400. For example, subX
               // 4800 is 2 cells past originX.
               this.posX = this.originX + this.subX / 24 / 100;
               this.posY = this.originY + this.subY / 24 / 100;
               if (this.posX < 0
                  || this.posY < 0
                  || this.posX > Level.mapWidth
                  || this.posY > Level.mapHeight) {
                  this.state = 3;
               }

               this.subX += this.driftX;
               this.subY += this.driftY;
               // Pixel offset inside the current cell. For example, subX 5000 is 50 px, which
               // minus 2 * 24 leaves 2. Sub-positions advance after the cell is computed, so the
               // offset can briefly pass 24.
               this.offsetX = this.subX / 100 - (this.posX - this.originX) * 24;
               this.offsetY = this.subY / 100 - (this.posY - this.originY) * 24;
            } else {
               this.state = 3;
            }

            return 2;
         }

         this.state = 3;
         return 0;
      } else if (this.state == 1) {
         // -8 moves towards +x, 0 towards +y, 4 towards -y, and 8 towards -x.
         switch(this.direction) {
         case -8:
            if (this.posX > Level.mapWidth) {
               this.state = 3;
            } else {
               // Cells are stepped using last frame's subX, before it is recomputed below. subX ==
               // 0 forces the first step so the shot claims its starting cell.
               if (this.subX / 24 != this.stepCount || this.subX == 0) {
                  this.stepCount = this.subX / 24;
                  // The old layer 2 cell is cleared before posX changes, so the shot never
                  // occupies two cells.
                  Level.cells[2][this.posX][this.posY] = null;
                  this.posX = this.originX + this.stepCount;
                  if (this.posX >= Level.mapWidth) {
                     this.state = 3;
                  } else {
                     this.setPosition(this.posX, this.posY);
                     // With menuIndex 2 the shot only occupies cells and never hits anything.
                     if (GameState.menuIndex == 2) {
                        Level.cells[2][this.posX][this.posY] = this;
                     } else {
                        this.engage();
                     }
                  }
               }

               // Distance in pixels is elapsed ms * speed / speeds[type]. For type 0 (speed 24,
               // divisor 450), 1000 ms gives 24000 / 450 = 53 px, which is 2 whole cells. The long
               // product is cast to int.
               this.subX = (int)((Midlet.lastFrameTime - this.stateTime) * this.speed / speeds[this.type]);
               // engage() may have exploded the shot (state 2), and reset() then set the offsets
               // to 12. Skipping this keeps those offsets from being overwritten.
               if (this.state != 2) {
                  this.offsetX = this.subX - this.stepCount * 24;
               }
            }
            break;
         case 0:
            if (this.posY > Level.mapHeight) {
               this.state = 3;
            } else {
               if (this.subY / 24 != this.stepCount || this.subY == 0) {
                  this.stepCount = this.subY / 24;
                  Level.cells[2][this.posX][this.posY] = null;
                  this.posY = this.originY + this.stepCount;
                  if (this.posY >= Level.mapHeight) {
                     this.state = 3;
                  } else {
                     this.setPosition(this.posX, this.posY);
                     if (GameState.menuIndex == 2) {
                        Level.cells[2][this.posX][this.posY] = this;
                     } else {
                        this.engage();
                     }
                  }
               }

               this.subY = (int)((Midlet.lastFrameTime - this.stateTime) * this.speed / speeds[this.type]);
               if (this.state != 2) {
                  this.offsetY = this.subY - this.stepCount * 24;
               }
            }
            break;
         case 4:
            if (this.posY < 0) {
               this.state = 3;
            } else {
               if (this.subY / 24 != this.stepCount || this.subY == 0) {
                  this.stepCount = this.subY / 24;
                  Level.cells[2][this.posX][this.posY] = null;
                  this.posY = this.originY - this.stepCount;
                  if (this.posY < 0) {
                     this.state = 3;
                  } else {
                     this.setPosition(this.posX, this.posY);
                     if (GameState.menuIndex == 2) {
                        Level.cells[2][this.posX][this.posY] = this;
                     } else {
                        this.engage();
                     }
                  }
               }

               this.subY = (int)((Midlet.lastFrameTime - this.stateTime) * this.speed / speeds[this.type]);
               if (this.state != 2) {
                  // When moving towards lower coordinates, the offset counts back from the far
                  // edge of the cell. For example, subX 30 with stepCount 1 gives -(30 - 48) = 18.
                  this.offsetY = -(this.subY - (this.stepCount + 1) * 24);
               }
            }
            break;
         case 8:
            if (this.posX < 0) {
               this.state = 3;
            } else {
               if (this.subX / 24 != this.stepCount || this.subX == 0) {
                  this.stepCount = this.subX / 24;
                  Level.cells[2][this.posX][this.posY] = null;
                  this.posX = this.originX - this.stepCount;
                  if (this.posX < 0) {
                     this.state = 3;
                  } else {
                     this.setPosition(this.posX, this.posY);
                     if (GameState.menuIndex == 2) {
                        Level.cells[2][this.posX][this.posY] = this;
                     } else {
                        this.engage();
                     }
                  }
               }

               this.subX = (int)((Midlet.lastFrameTime - this.stateTime) * this.speed / speeds[this.type]);
               if (this.state != 2) {
                  this.offsetX = -(this.subX - (this.stepCount + 1) * 24);
               }
            }
            break;
         default:
            break;
         }

         return 2;
      } else {
         if (this.state == 2) {
            // The object stays alive until its sprite reaches the last entry of its frame
            // sequence.
            if (this.sprite.frameIndex + 1 < this.sprite.frameSequence.length) {
               return 2;
            }

            this.state = 3;
            return 0;
         }

         return 2;
      }
   }

   /**
    * Advances the given sprite on per-type timers. Projectiles and pickups 16..21 step every 100
    * ms only while exploding. Icons step every 120 ms. Props 26..34 idle at 480 ms only in state
    * 0. Fire and drifters step every 240 ms.
    */
   public final void animate(Sprite animation) {
      switch(this.type) {
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
      case 16:
      case 17:
      case 18:
      case 19:
      case 20:
      case 21:
         if (this.state == 2
            && Midlet.lastFrameTime - this.lastUpdateTime > 100L) {
            // A true result from nextFrame() is treated as the end of the sequence and finishes
            // the object.
            if (animation.nextFrame()) {
               this.state = 3;
            }

            this.lastUpdateTime = Midlet.lastFrameTime;
         }
         break;
      case 12:
      case 13:
      case 14:
      case 15:
      case 24:
      case 35:
      case 38:
         if (Midlet.lastFrameTime - this.lastAnimTime > 120L) {
            if (this.state == 2) {
               if (animation.nextFrame()) {
                  this.state = 3;
               }
            } else if (this.state != 3) {
               animation.nextFrame();
            }

            this.lastAnimTime = Midlet.lastFrameTime;
         }
         break;
      case 26:
      case 27:
      case 28:
      case 29:
      case 33:
      case 34:
         if (this.state == 0
            && Midlet.lastFrameTime - this.lastAnimTime > 480L) {
            animation.nextFrame();
            this.lastAnimTime = Midlet.lastFrameTime;
         }
         break;
      case 30:
         // While exploding, types 30 and 31 take two frames per 120 ms tick. While idle, type 30
         // steps every 240 ms and type 31 every 180 ms.
         if (this.state == 2 && Midlet.lastFrameTime - this.lastAnimTime > 120L) {
            if (animation.nextFrame()) {
               this.state = 3;
            } else {
               animation.nextFrame();
               this.lastAnimTime = Midlet.lastFrameTime;
            }
         } else if (Midlet.lastFrameTime - this.lastAnimTime > 240L) {
            animation.nextFrame();
            this.lastAnimTime = Midlet.lastFrameTime;
         }
         break;
      case 31:
         if (this.state == 2 && Midlet.lastFrameTime - this.lastAnimTime > 120L) {
            if (animation.nextFrame()) {
               this.state = 3;
            } else {
               animation.nextFrame();
               this.lastAnimTime = Midlet.lastFrameTime;
            }
         } else if (Midlet.lastFrameTime - this.lastAnimTime > 180L) {
            animation.nextFrame();
            this.lastAnimTime = Midlet.lastFrameTime;
         }
         break;
      case 32:
      case 37:
      case 39:
         if (Midlet.lastFrameTime - this.lastAnimTime > 240L) {
            animation.nextFrame();
            this.lastAnimTime = Midlet.lastFrameTime;
         }
         break;
      default:
         break;
      }

      // Set on every call, even when no frame changed.
      Game.repaint = true;
   }

   /**
    * World to screen: cell * 24 - camera + offset. For example, posX 3, cameraX 40 and offsetX 12
    * give 72 - 40 + 12 = 44. The result is truncated to short.
    */
   public final void draw(Graphics graphics) {
      this.screenX = (short)(this.posX * 24 - Camera.cameraX + this.offsetX);
      this.screenY = (short)(this.posY * 24 - Camera.cameraY + this.offsetY);
      this.sprite.setPosition(this.screenX, this.screenY);
      this.sprite.draw(graphics);
   }
}
