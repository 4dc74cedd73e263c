/*
 * Builds, moves, resolves and draws the small grid objects of a level, with the constructor
 * choosing sprites and stats by effectType. Each tick, step() moves a shot by elapsed time and
 * calls engage() whenever the shot enters a new cell. engage() applies damage, pickup or blocking
 * rules and calls settleOnGrid(), which switches to the explosion or collected state and moves the
 * object between layers of LevelManager.cells. update() advances animation frames at per-type
 * intervals and render() draws the current sprite. All timing reads the shared clock
 * Midlet.lastFrameTime, so state changes depend on the order of step, update and render calls
 * within a frame.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import phone.Midlet;

/**
 * Grid object that is either a moving projectile (types 0..8), a pickup (12..24), a prop (26..39)
 * or a drifter (32). Its cell is tileX/tileY, and offsetX/offsetY are pixel offsets inside a
 * 24-pixel cell.
 */
public final class Decoration extends PlayerStats {
    public int offsetX;
    public int offsetY;
    /**
     * For shots, subX/subY are pixels travelled from the origin cell, recomputed from elapsed time
     * in step(). For type 32 they are hundredths of a pixel, so 2400 units span one 24-pixel cell.
     */
    public int subX;
    public int subY;
    /**
     * Four slots used by engage(): when a shot enters a cell whose layer 2 already holds an
     * object, the shot is stored in that object's first free slot, searching from index 3 down to
     * 0. A fifth arrival finds no free slot and is not stored.
     */
    public Decoration[] neighbors;
    // Travel time divisor per projectile type
    public static int[] speedDivisors = {450, 450, 450, 250, 300, 300, 100, 100, 100};
    /**
     * States as used in this class: 0 idle (pickups and props), 1 moving, 2 playing the explosion
     * or end animation, 3 finished (step() sets it when an object leaves the map or its animation
     * ends), 4 removed from layer 0 with its stats kept.
     */
    public byte state = 0;
    /**
     * Start time of the current movement for shots, since step() derives distance from
     * lastFrameTime minus this value; for type 32 it is the time of the last drift change.
     */
    public long stateTime = 0L;
    /**
     * Number of whole 24-pixel cells a shot has moved from its origin; step() compares subX/24 or
     * subY/24 with it to detect entering a new cell.
     */
    public int stepCount = 0;
    public boolean active = false;
    /**
     * Stamped with lastFrameTime at construction and again when settleOnGrid() puts the object
     * into state 4.
     */
    public long triggerTime;
    /**
     * In settleOnGrid(), types 12 and 15 only go to state 4 in multiplayer when this is not -1;
     * the constructor sets 30000.
     */
    public long timeout;
    /**
     * Throttle stamp for update() on pickups, props and type 32; shots use lastUpdateTime instead.
     */
    private long lastAnimTime = 0L;
    /**
     * Set by settleOnGrid() when the explosion starts, so update() waits more than 100 ms before
     * the first explosion frame of a shot.
     */
    public long lastUpdateTime = 0L;
    /**
     * Last screen position computed by render(); only written there.
     */
    public short screenX;
    public short screenY;
    public Sprite sprite = null;
    public Sprite explosionSprite = null;
    /**
     * Per-step increments of subX/subY for type 32, in hundredths of a pixel.
     */
    public int driftX;
    public int driftY;
    /**
     * engage() counts a shot as missed only when this is true and the shot runs into a blocking
     * cell without collecting anything.
     */
    public boolean counted = false;
    // 100 for shot types 0..6, otherwise 0.
    public int intensity;

    /**
     * Damage dealt by a shot in engage() is hitPoints + power, so types that set only one of them
     * still hit. The constructor runs the loop below to empty the four neighbor slots, then runs
     * the type switch once when the index falls below 0. Image loading happens here, so
     * constructing many objects loads images once per object through Log.loadImage.
     */
    public Decoration(byte type, int posX, int posY, int arrayIndex, int slot, int team) {
      this.neighbors = new Decoration[4];
      this.triggerTime = Midlet.lastFrameTime;
      this.timeout = 30000L;
      this.active = false;
      this.effectType = type;
      this.tileX = posX;
      this.tileY = posY;
      this.index = arrayIndex;
      this.slot = slot;
      this.team = team;
      short slotIndex = 4;

      // The loop counts slotIndex 3, 2, 1, 0 while clearing neighbors; the fifth pass reaches -1
      // and enters the switch, whose cases all end the constructor.
      while(true) {
         --slotIndex;
         if (slotIndex < 0) {
            // Type -1, and any type without a case, keeps sprite null, so such objects must not
            // reach render().
            switch(this.effectType) {
            case -1:
               return;
            case 0:
               Image image = Log.loadImage(Strings.shotNames[2]);
               this.sprite = new Sprite(image, Strings.shotFrameWidths[0], Strings.shotFrameHeights[0]);
               Image effectImage = Log.loadImage("exp");
               this.explosionSprite = new Sprite(effectImage, Strings.explosionFrameWidth, Strings.explosionFrameHeight);
               this.explosionSprite.setFrameSequence(Strings.lightExplosionFrames);
               // Type 0 deals 35 + 35 = 70 in engage(), enough to bring a 70 hit point prop (types
               // 30, 31, 35, 38) to exactly 0 and make it explode.
               this.hitPoints = 35;
               this.power = 35;
               this.state = 1;
               this.speed = 24;
               this.intensity = 100;
               this.slowdown = 0;
               return;
            case 1:
               image = Log.loadImage(Strings.shotNames[8]);
               this.sprite = new Sprite(image, Strings.shotFrameWidths[1], Strings.shotFrameHeights[1]);
               effectImage = Log.loadImage("exp");
               this.explosionSprite = new Sprite(effectImage, Strings.explosionFrameWidth, Strings.explosionFrameHeight);
               this.explosionSprite.setFrameSequence(Strings.defaultExplosionFrames);
               this.hitPoints = 30;
               this.power = 30;
               this.state = 1;
               this.speed = 24;
               this.intensity = 100;
               this.slowdown = 0;
               return;
            case 2:
               image = Log.loadImage(Strings.shotNames[7]);
               this.sprite = new Sprite(image, Strings.shotFrameWidths[2], Strings.shotFrameHeights[2]);
               effectImage = Log.loadImage("exp");
               this.explosionSprite = new Sprite(effectImage, Strings.explosionFrameWidth, Strings.explosionFrameHeight);
               this.explosionSprite.setFrameSequence(Strings.heavyExplosionFrames);
               this.hitPoints = 90;
               this.power = 90;
               this.state = 1;
               this.speed = 24;
               this.intensity = 100;
               this.slowdown = 0;
               return;
            case 3:
               image = Log.loadImage(Strings.shotNames[1]);
               this.sprite = new Sprite(image, Strings.shotFrameWidths[3], Strings.shotFrameHeights[3]);
               effectImage = Log.loadImage("exp");
               this.explosionSprite = new Sprite(effectImage, Strings.explosionFrameWidth, Strings.explosionFrameHeight);
               this.explosionSprite.setFrameSequence(Strings.defaultExplosionFrames);
               this.hitPoints = 45;
               this.power = 45;
               this.state = 1;
               this.speed = 24;
               this.intensity = 100;
               this.slowdown = 0;
               return;
            case 4:
               image = Log.loadImage(Strings.shotNames[0]);
               this.sprite = new Sprite(image, Strings.shotFrameWidths[4], Strings.shotFrameHeights[4]);
               effectImage = Log.loadImage("exp");
               this.explosionSprite = new Sprite(effectImage, Strings.explosionFrameWidth, Strings.explosionFrameHeight);
               this.explosionSprite.setFrameSequence(Strings.defaultExplosionFrames);
               // Type 4 has power 80 and hitPoints 80 >> 2 = 20, so it deals 100 per hit.
               this.power = 80;
               this.hitPoints = this.power >> 2;
               this.state = 1;
               this.speed = 24;
               this.intensity = 100;
               this.slowdown = 50;
               return;
            case 5:
               image = Log.loadImage(Strings.shotNames[6]);
               // Types 5, 7 and 8 use the whole image as one frame and anchor it at its centre, so
               // with offsets of 12 the sprite sits centred in its cell.
               this.sprite = new Sprite(image, (short)image.getWidth(), (short)image.getHeight());
               this.sprite.setAnchor(
                  (short)(this.sprite.frameWidth >> 1),
                  (short)(this.sprite.frameHeight >> 1)
               );
               effectImage = Log.loadImage("exp");
               this.explosionSprite = new Sprite(effectImage, Strings.explosionFrameWidth, Strings.explosionFrameHeight);
               this.explosionSprite.setFrameSequence(Strings.heavyExplosionFrames);
               // Type 5 mirrors type 4: hitPoints 80 and power 80 >> 2 = 20, also 100 per hit.
               this.hitPoints = 80;
               this.power = this.hitPoints >> 2;
               this.state = 1;
               this.speed = 24;
               this.intensity = 100;
               this.slowdown = 50;
               return;
            case 6:
               image = Log.loadImage(Strings.shotNames[5]);
               this.sprite = new Sprite(image, Strings.shotFrameWidths[5], Strings.shotFrameHeights[5]);
               effectImage = Log.loadImage("exp");
               this.explosionSprite = new Sprite(effectImage, Strings.explosionFrameWidth, Strings.explosionFrameHeight);
               this.explosionSprite.setFrameSequence(Strings.harmlessExplosionFrames);
               this.hitPoints = 0;
               this.power = 0;
               this.state = 1;
               this.speed = 24;
               this.intensity = 100;
               this.slowdown = 0;
               return;
            case 7:
               image = Log.loadImage(Strings.shotNames[4]);
               this.sprite = new Sprite(image, (short)image.getWidth(), (short)image.getHeight());
               this.sprite.setAnchor(
                  (short)(this.sprite.frameWidth >> 1),
                  (short)(this.sprite.frameHeight >> 1)
               );
               effectImage = Log.loadImage("exp");
               this.explosionSprite = new Sprite(effectImage, Strings.explosionFrameWidth, Strings.explosionFrameHeight);
               this.explosionSprite.setFrameSequence(Strings.harmlessExplosionFrames);
               this.hitPoints = 0;
               this.power = 0;
               this.state = 1;
               this.speed = 0;
               this.intensity = 0;
               this.slowdown = 0;
               // Types 7 and 8 have speed 0, so step() computes subX or subY as 0 every tick and
               // they stay in their origin cell, centred by these 12-pixel offsets.
               this.offsetY = 12;
               this.offsetX = 12;
               return;
            case 8:
               image = Log.loadImage(Strings.shotNames[3]);
               this.sprite = new Sprite(image, (short)image.getWidth(), (short)image.getHeight());
               this.sprite.setAnchor(
                  (short)(this.sprite.frameWidth >> 1),
                  (short)(this.sprite.frameHeight >> 1)
               );
               effectImage = Log.loadImage("exp");
               this.explosionSprite = new Sprite(effectImage, Strings.explosionFrameWidth, Strings.explosionFrameHeight);
               this.explosionSprite.setFrameSequence(Strings.heavyExplosionFrames);
               // Type 8 deals 180 + 180 = 360, the largest damage of the shot types.
               this.hitPoints = 180;
               this.power = 180;
               this.state = 1;
               this.speed = 0;
               this.intensity = 0;
               this.slowdown = 50;
               this.offsetY = 12;
               this.offsetX = 12;
               return;
            case 12:
               // This assigns the object held in GameRules.iconSprites, not a new Sprite, so
               // setAnchor and later frame changes act on that same object for every holder of the
               // reference.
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
               this.respawnsLeft = 1;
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
               this.speedMultiplier = 2;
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
               // Pickups 16..23 share the gui_game sheet; the frame is type minus 13 (16 gives 3,
               // 23 gives 10) and the ammo entry is type minus 15 (16 gives 1, 23 gives 8).
               this.sprite = new Sprite(image, SpriteTable.spriteRects, SpriteTable.frameTable);
               this.sprite.setFrame(3);
               // Each pickup type 16..23 writes its own entry in ammo when built.
               ammo[1] = 150;
               this.state = 0;
               // Direction 4 is the value step() treats as moving toward smaller tileY, but with
               // state 0 and speed 0 these pickups do not move.
               this.direction = 4;
               this.speed = 0;
               this.intensity = 0;
               this.slowdown = 0;
               this.offsetY = 12;
               this.offsetX = 12;
               break;
            case 17:
               image = Log.loadImage("gui_game");
               this.sprite = new Sprite(image, SpriteTable.spriteRects, SpriteTable.frameTable);
               this.sprite.setFrame(4);
               ammo[2] = 10;
               this.state = 0;
               this.direction = 4;
               this.speed = 0;
               this.intensity = 0;
               this.slowdown = 0;
               this.offsetY = 12;
               this.offsetX = 12;
               break;
            case 18:
               image = Log.loadImage("gui_game");
               this.sprite = new Sprite(image, SpriteTable.spriteRects, SpriteTable.frameTable);
               this.sprite.setFrame(5);
               ammo[3] = 100;
               this.state = 0;
               this.direction = 4;
               this.speed = 0;
               this.intensity = 0;
               this.slowdown = 50;
               this.offsetY = 12;
               this.offsetX = 12;
               break;
            case 19:
               image = Log.loadImage("gui_game");
               this.sprite = new Sprite(image, SpriteTable.spriteRects, SpriteTable.frameTable);
               this.sprite.setFrame(6);
               ammo[4] = 50;
               this.state = 0;
               this.direction = 4;
               this.speed = 0;
               this.intensity = 0;
               this.slowdown = 0;
               this.offsetY = 12;
               this.offsetX = 12;
               break;
            case 20:
               image = Log.loadImage("gui_game");
               this.sprite = new Sprite(image, SpriteTable.spriteRects, SpriteTable.frameTable);
               this.sprite.setFrame(7);
               ammo[5] = 50;
               this.state = 0;
               this.direction = 4;
               this.speed = 0;
               this.intensity = 0;
               this.slowdown = 0;
               this.offsetY = 12;
               this.offsetX = 12;
               break;
            case 21:
               image = Log.loadImage("gui_game");
               this.sprite = new Sprite(image, SpriteTable.spriteRects, SpriteTable.frameTable);
               this.sprite.setFrame(8);
               ammo[6] = 5;
               this.state = 0;
               this.direction = 4;
               this.speed = 0;
               this.intensity = 0;
               this.slowdown = 0;
               this.offsetY = 12;
               this.offsetX = 12;
               break;
            case 22:
               image = Log.loadImage("gui_game");
               this.sprite = new Sprite(image, SpriteTable.spriteRects, SpriteTable.frameTable);
               this.sprite.setFrame(9);
               ammo[7] = 5;
               this.state = 0;
               this.direction = 4;
               this.speed = 0;
               this.intensity = 0;
               this.slowdown = 0;
               this.offsetY = 12;
               this.offsetX = 12;
               break;
            case 23:
               image = Log.loadImage("gui_game");
               this.sprite = new Sprite(image, SpriteTable.spriteRects, SpriteTable.frameTable);
               this.sprite.setFrame(10);
               ammo[8] = 10;
               this.state = 0;
               this.direction = 4;
               this.speed = 0;
               this.intensity = 0;
               this.slowdown = 0;
               this.offsetY = 12;
               this.offsetX = 12;
               break;
            case 24:
               this.sprite = GameRules.iconSprites[4];
               this.sprite.setAnchor(
                  (short)(this.sprite.frameWidth >> 1),
                  (short)(this.sprite.frameHeight >> 1)
               );
               this.fireRateMultiplier = 2;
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
               // Types 26..29 use the still image environmentNames[10] as their explosion sprite,
               // anchored at its centre; it is the same image type 36 uses as its main sprite.
               image = Log.loadImage(Strings.environmentNames[0]);
               this.sprite = new Sprite(image, Strings.propFrameWidths[0], Strings.propFrameHeights[0]);
               this.sprite.setFrame(0);
               effectImage = Log.loadImage(Strings.environmentNames[10]);
               this.explosionSprite = new Sprite(effectImage, (short)effectImage.getWidth(), (short)effectImage.getHeight());
               this.explosionSprite.setAnchor(
                  (short)(effectImage.getWidth() / 2), (short)(effectImage.getHeight() / 2)
               );
               this.intensity = 0;
               this.offsetY = 12;
               this.offsetX = 12;
               return;
            case 27:
               image = Log.loadImage(Strings.environmentNames[1]);
               this.sprite = new Sprite(image, Strings.propFrameWidths[1], Strings.propFrameHeights[1]);
               this.sprite.setFrame(0);
               effectImage = Log.loadImage(Strings.environmentNames[10]);
               this.explosionSprite = new Sprite(effectImage, (short)effectImage.getWidth(), (short)effectImage.getHeight());
               this.explosionSprite.setAnchor(
                  (short)(effectImage.getWidth() / 2), (short)(effectImage.getHeight() / 2)
               );
               this.intensity = 0;
               this.offsetY = 12;
               this.offsetX = 12;
               return;
            case 28:
               image = Log.loadImage(Strings.environmentNames[2]);
               this.sprite = new Sprite(image, Strings.propFrameWidths[2], Strings.propFrameHeights[2]);
               this.sprite.setFrame(0);
               effectImage = Log.loadImage(Strings.environmentNames[10]);
               this.explosionSprite = new Sprite(effectImage, (short)effectImage.getWidth(), (short)effectImage.getHeight());
               this.explosionSprite.setAnchor(
                  (short)(effectImage.getWidth() / 2), (short)(effectImage.getHeight() / 2)
               );
               this.intensity = 0;
               this.offsetY = 12;
               this.offsetX = 12;
               return;
            case 29:
               image = Log.loadImage(Strings.environmentNames[5]);
               this.sprite = new Sprite(image, Strings.propFrameWidths[5], Strings.propFrameHeights[5]);
               this.sprite.setFrame(0);
               effectImage = Log.loadImage(Strings.environmentNames[10]);
               this.explosionSprite = new Sprite(effectImage, (short)effectImage.getWidth(), (short)effectImage.getHeight());
               this.explosionSprite.setAnchor(
                  (short)(effectImage.getWidth() / 2), (short)(effectImage.getHeight() / 2)
               );
               this.intensity = 0;
               // An offsetY of 24 places the sprite's anchor at the bottom edge of the cell
               // instead of its centre; settleOnGrid() later resets it to 12 through reset().
               this.offsetY = 24;
               this.offsetX = 12;
               return;
            case 30:
               image = Log.loadImage(Strings.environmentNames[6]);
               this.sprite = new Sprite(image, Strings.propFrameWidths[6], Strings.propFrameHeights[6]);
               this.sprite.setFrame(0);
               effectImage = Log.loadImage("exp");
               this.explosionSprite = new Sprite(effectImage, Strings.explosionFrameWidth, Strings.explosionFrameHeight);
               this.explosionSprite.setFrameSequence(Strings.heavyExplosionFrames);
               this.hitPoints = 70;
               this.intensity = 0;
               this.offsetY = 24;
               this.offsetX = 12;
               return;
            case 31:
               image = Log.loadImage(Strings.environmentNames[7]);
               this.sprite = new Sprite(image, Strings.propFrameWidths[7], Strings.propFrameHeights[7]);
               this.sprite.setFrame(0);
               effectImage = Log.loadImage("exp");
               this.explosionSprite = new Sprite(effectImage, Strings.explosionFrameWidth, Strings.explosionFrameHeight);
               this.explosionSprite.setFrameSequence(Strings.heavyExplosionFrames);
               this.hitPoints = 70;
               this.intensity = 0;
               this.offsetY = 24;
               this.offsetX = 12;
               return;
            case 32:
               image = Log.loadImage(Strings.environmentNames[8]);
               this.sprite = new Sprite(image, Strings.propFrameWidths[8], Strings.propFrameHeights[8]);
               this.sprite.setFrame(0);
               return;
            case 33:
               image = Log.loadImage(Strings.environmentNames[3]);
               this.sprite = new Sprite(image, Strings.propFrameWidths[3], Strings.propFrameHeights[3]);
               this.sprite.setFrame(0);
               this.intensity = 0;
               this.offsetY = 18;
               this.offsetX = 12;
               return;
            case 34:
               image = Log.loadImage(Strings.environmentNames[4]);
               this.sprite = new Sprite(image, Strings.propFrameWidths[4], Strings.propFrameHeights[4]);
               this.sprite.setFrame(0);
               this.intensity = 0;
               this.offsetY = 12;
               this.offsetX = 12;
               return;
            case 35:
               image = Log.loadImage(Strings.environmentNames[9]);
               this.sprite = new Sprite(image, (short)image.getWidth(), (short)image.getHeight());
               // With anchor 0,0 and offsets 0, types 35 and 38 are drawn from the top-left corner
               // of their cell.
               this.sprite.setAnchor((short)0, (short)0);
               effectImage = Log.loadImage("exp");
               this.explosionSprite = new Sprite(effectImage, Strings.explosionFrameWidth, Strings.explosionFrameHeight);
               this.explosionSprite.setFrameSequence(Strings.heavyExplosionFrames);
               this.hitPoints = 70;
               this.intensity = 0;
               this.offsetY = 0;
               this.offsetX = 0;
               return;
            case 36:
               image = Log.loadImage(Strings.environmentNames[10]);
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
               this.sprite = new Sprite(image, Strings.fire1FrameWidth, Strings.fire1FrameHeight);
               this.intensity = 0;
               // Java's % keeps the sign of the dividend, so nextInt() % 4 is between -3 and 3 and
               // the offset lands anywhere from 9 to 15, scattering flames around the cell centre.
               this.offsetY = 12 + Unit.random.nextInt() % 4;
               this.offsetX = 12 + Unit.random.nextInt() % 4;
               return;
            case 38:
               image = Log.loadImage(Strings.environmentNames[11]);
               this.sprite = new Sprite(image, (short)image.getWidth(), (short)image.getHeight());
               this.sprite.setAnchor((short)0, (short)0);
               effectImage = Log.loadImage("exp");
               this.explosionSprite = new Sprite(effectImage, Strings.explosionFrameWidth, Strings.explosionFrameHeight);
               this.explosionSprite.setFrameSequence(Strings.heavyExplosionFrames);
               this.hitPoints = 70;
               this.intensity = 0;
               this.offsetY = 0;
               this.offsetX = 0;
               return;
            case 39:
               image = Log.loadImage("fire2");
               this.sprite = new Sprite(image, Strings.fire2FrameWidth, Strings.fire2FrameHeight);
               this.intensity = 0;
               this.offsetY = 12 + Unit.random.nextInt() % 4;
               this.offsetX = 12 + Unit.random.nextInt() % 4;
               break;
            default:
               break;
            }

            return;
         }

         this.neighbors[slotIndex] = null;
      }
   }

   /**
    * Called by settleOnGrid() unless the object went to state 4: it zeroes the damage and speed
    * fields, so a settled object hits nothing more, and recentres the offsets at 12 so explosions
    * are drawn at the middle of the cell.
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
    * Ends an object's active life according to its type and moves it between cells layers. Shots
    * and breakable props switch to their explosion sprite in state 2; pickups go to state 3, or to
    * state 4 in multiplayer. Types without a case here only pass through reset().
    */
   public final void settleOnGrid() {
      switch(this.effectType) {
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
         // From here render() and update() work on the explosion animation, because both act on
         // whatever sprite refers to.
         this.sprite = this.explosionSprite;
         this.lastUpdateTime = Midlet.lastFrameTime;
         if (this.state != 4) {
            if (this.effectType != 7 && this.effectType != 8) {
               // Most shots move from the moving layer 2 to layer 4 while they explode; types 7
               // and 8 go to layer 3 and clear layer 0 instead.
               LevelManager.cells[4][this.tileX][this.tileY] = this;
               LevelManager.cells[2][this.tileX][this.tileY] = null;
            } else {
               LevelManager.cells[3][this.tileX][this.tileY] = this;
               LevelManager.cells[0][this.tileX][this.tileY] = null;
            }
         }

         LevelManager.spawnNearbyDebris(this.tileX, this.tileY);
         break;
      case 12:
      case 15:
         // Types 12 and 15 also need a timeout other than -1 to be removed in state 4; with
         // timeout -1 they behave as in single player.
         if (GameRules.multiplayer && this.timeout != -1L) {
            this.state = 4;
            LevelManager.cells[0][this.tileX][this.tileY] = null;
            this.triggerTime = Midlet.lastFrameTime;
         } else {
            this.state = 3;
         }

         // Only a pickup in state 3 is written to layer 3; in both cases layer 0 is cleared below.
         if (this.state != 4) {
            LevelManager.cells[3][this.tileX][this.tileY] = this;
         }

         LevelManager.cells[0][this.tileX][this.tileY] = null;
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
         // For these pickups only the multiplayer flag decides between state 4 and state 3.
         if (GameRules.multiplayer) {
            this.state = 4;
            LevelManager.cells[0][this.tileX][this.tileY] = null;
            this.triggerTime = Midlet.lastFrameTime;
         } else {
            this.state = 3;
         }

         if (this.state != 4) {
            LevelManager.cells[3][this.tileX][this.tileY] = this;
         }

         LevelManager.cells[0][this.tileX][this.tileY] = null;
         break;
      case 26:
      case 27:
      case 28:
      case 29:
      case 30:
      case 31:
      case 35:
      case 38:
         // Breakable props stay in their layer and only swap to the explosion sprite;
         // lastUpdateTime restarts the frame clock.
         this.sprite = this.explosionSprite;
         this.lastUpdateTime = Midlet.lastFrameTime;
         this.state = 2;
         break;
      default:
         break;
      }

      // State 4 skips reset(), so an object removed in multiplayer keeps its hitPoints, power and
      // other stats.
      if (this.state != 4) {
         this.reset();
      }
   }

   /**
    * Resolves what happens when a shot occupies a cell: it damages a breakable prop in layer 0,
    * explodes on a collected or blocking cell, or else takes or shares layer 2 of that cell.
    * step() calls it after each move into a new cell, outside menuIndex 2. Cells outside
    * 0..mapWidth-1 and 0..mapHeight-1 are ignored.
    */
   public final void engage() {
      if (this.tileX >= 0
         && this.tileX < LevelManager.mapWidth
         && this.tileY >= 0
         && this.tileY < LevelManager.mapHeight) {
         Decoration target;
         // The target must be one of the eight breakable prop types and not already exploding; a
         // prop in state 2 is passed over and the shot falls through to the other checks.
         if ((target = (Decoration)LevelManager.cells[0][this.tileX][this.tileY]) != null
            && target.state != 2
            && (
               target.effectType == 26
                  || target.effectType == 27
                  || target.effectType == 28
                  || target.effectType == 29
                  || target.effectType == 30
                  || target.effectType == 31
                  || target.effectType == 35
                  || target.effectType == 38
            )) {
            // Damage is read before this.settleOnGrid() runs, because settling calls reset() and
            // zeroes the shot's hitPoints and power. Example: a type 2 shot (90 + 90) on a 70 hit
            // point prop leaves -110, so the prop explodes too.
            target.hitPoints -= this.hitPoints + this.power;
            // The counter grows for types 26..29 only in single player, whether or not the hit
            // destroys the prop.
            if ((target.effectType == 26 || target.effectType == 27 || target.effectType == 28 || target.effectType == 29)
               && !GameRules.multiplayer) {
               GameRules.minesTriggered++;
            }

            // The shot always explodes on a hit prop, while the prop only explodes once its hit
            // points reach 0 or below.
            this.settleOnGrid();
            if (target.hitPoints <= 0) {
               target.settleOnGrid();
            }
         } else {
            // collectTile is called for its effect as well as its result, so the tile is collected
            // before the blocking test below.
            boolean collected = LevelManager.collectTile(this.tileX, this.tileY) != 0;
            // A cell with speed factor 0 blocks the shot unless its terrain code is 125, which
            // lets the shot pass even at speed factor 0.
            boolean blocked = LevelManager.getSpeedFactor(this.tileX, this.tileY) == 0 && LevelManager.getTerrainCode(this.tileX, this.tileY) != 125;
            if (!collected && blocked && this.counted) {
               GameRules.shotsMissed++;
            }

            // A shot that neither collected nor was blocked keeps flying; otherwise it explodes in
            // this cell.
            if (!collected && !blocked) {
               Decoration occupant;
               if ((occupant = (Decoration)LevelManager.cells[2][this.tileX][this.tileY]) != null) {
                  int slotIndex = 4;

                  // Setting slotIndex to -1 ends the search after the first free slot, so the shot
                  // is stored once only.
                  while (--slotIndex >= 0) {
                     if (occupant.neighbors[slotIndex] == null) {
                        occupant.neighbors[slotIndex] = this;
                        slotIndex = -1;
                     }
                  }
               } else {
                  // The shot becomes the cell's layer 2 occupant and drops any neighbors it kept
                  // from an earlier cell.
                  LevelManager.cells[2][this.tileX][this.tileY] = this;
                  short slotIndex = 4;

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
    * Advances one object for the current frame and returns 2 while it remains in play, or 0 once
    * it has finished and set state 3. Type 32 drifts in state 1; other objects in state 1 move in
    * a straight line chosen by direction, and an object in state 2 ends with its animation.
    * Objects in any other state, 3 included, return 2 without change.
    */
   public final int step() {
      if (this.effectType == 32) {
         if (this.state == 1) {
            // Drift direction changes randomly every 1.2 seconds
            if (Midlet.lastFrameTime - this.stateTime > 1200L) {
               // The sign of driftY survives each change: driftX moves by -7..7 and driftY becomes
               // 100 - driftX with its old sign. For example driftX 30, driftY -70 and a draw of 5
               // give driftX 35 and driftY -65.
               boolean wasNegative = this.driftY < 0;
               this.driftX = this.driftX + (Unit.random.nextInt() % 8);
               this.driftY = 100 - this.driftX;
               this.driftY = wasNegative ? -this.driftY : this.driftY;
               this.stateTime = Midlet.lastFrameTime;
            }

            // Here the bounds allow tileX == mapWidth and tileY == mapHeight.
            if (this.tileX >= 0
               && this.tileY >= 0
               && this.tileX <= LevelManager.mapWidth
               && this.tileY <= LevelManager.mapHeight) {
               // Sub units divide by 100 to give pixels and by 24 to give cells: subX 5000 is 50
               // pixels, 5000 / 24 / 100 = 2 cells past originX.
               this.tileX = this.originX + this.subX / 24 / 100;
               this.tileY = this.originY + this.subY / 24 / 100;
               if (this.tileX < 0
                  || this.tileY < 0
                  || this.tileX > LevelManager.mapWidth
                  || this.tileY > LevelManager.mapHeight) {
                  this.state = 3;
               }

               // The tile comes from the sub position before this increment, while the offsets
               // below use the new one, so the offset is measured from a cell chosen one step
               // earlier.
               this.subX += this.driftX;
               this.subY += this.driftY;
               // With subX 5000 and tileX two cells past origin, offsetX is 50 - 48 = 2 pixels
               // into the cell.
               this.offsetX = this.subX / 100 - (this.tileX - this.originX) * 24;
               this.offsetY = this.subY / 100 - (this.tileY - this.originY) * 24;
            } else {
               this.state = 3;
            }

            return 2;
         }

         // A type 32 object in any state other than 1 finishes at once.
         this.state = 3;
         return 0;
      } else if (this.state == 1) {
         // Direction -8 moves toward larger tileX, 0 toward larger tileY, 4 toward smaller tileY
         // and 8 toward smaller tileX; any other value leaves the shot where it is.
         switch(this.direction) {
         case -8:
            if (this.tileX > LevelManager.mapWidth) {
               this.state = 3;
            } else {
               // The cell test uses subX from the previous frame, since subX is recomputed only
               // after it. On the first frame subX is 0, and the subX == 0 test makes the shot
               // register and engage its origin cell.
               if (this.subX / 24 != this.stepCount || this.subX == 0) {
                  this.stepCount = this.subX / 24;
                  // The old layer 2 cell is cleared before tileX changes, so the shot never
                  // occupies two cells.
                  LevelManager.cells[2][this.tileX][this.tileY] = null;
                  this.tileX = this.originX + this.stepCount;
                  if (this.tileX >= LevelManager.mapWidth) {
                     this.state = 3;
                  } else {
                     this.setPosition(this.tileX, this.tileY);
                     if (GameState.menuIndex == 2) {
                        LevelManager.cells[2][this.tileX][this.tileY] = this;
                     } else {
                        this.engage();
                     }
                  }
               }

               // Distance in pixels is elapsed ms * speed / speedDivisors[type]. For type 0 (speed 24,
               // divisor 450), 1000 ms gives 24000 / 450 = 53 px, which is 2 whole cells. The long
               // product is cast to int.
               this.subX = (int)((Midlet.lastFrameTime - this.stateTime) * this.speed / speedDivisors[this.effectType]);
               // If engage() exploded the shot this frame, state is 2 and the offset stays at the
               // 12 set by reset(), so the explosion stays centred.
               if (this.state != 2) {
                  this.offsetX = this.subX - this.stepCount * 24;
               }
            }
            break;
         // Same movement as direction -8 along tileY: tileY is originY + subY / 24, and the shot
         // finishes once tileY reaches mapHeight.
         case 0:
            if (this.tileY > LevelManager.mapHeight) {
               this.state = 3;
            } else {
               if (this.subY / 24 != this.stepCount || this.subY == 0) {
                  this.stepCount = this.subY / 24;
                  LevelManager.cells[2][this.tileX][this.tileY] = null;
                  this.tileY = this.originY + this.stepCount;
                  if (this.tileY >= LevelManager.mapHeight) {
                     this.state = 3;
                  } else {
                     this.setPosition(this.tileX, this.tileY);
                     if (GameState.menuIndex == 2) {
                        LevelManager.cells[2][this.tileX][this.tileY] = this;
                     } else {
                        this.engage();
                     }
                  }
               }

               this.subY = (int)((Midlet.lastFrameTime - this.stateTime) * this.speed / speedDivisors[this.effectType]);
               if (this.state != 2) {
                  this.offsetY = this.subY - this.stepCount * 24;
               }
            }
            break;
         // Moves toward smaller tileY: tileY is originY minus whole cells travelled, and the shot
         // finishes when tileY drops below 0.
         case 4:
            if (this.tileY < 0) {
               this.state = 3;
            } else {
               if (this.subY / 24 != this.stepCount || this.subY == 0) {
                  this.stepCount = this.subY / 24;
                  LevelManager.cells[2][this.tileX][this.tileY] = null;
                  this.tileY = this.originY - this.stepCount;
                  if (this.tileY < 0) {
                     this.state = 3;
                  } else {
                     this.setPosition(this.tileX, this.tileY);
                     if (GameState.menuIndex == 2) {
                        LevelManager.cells[2][this.tileX][this.tileY] = this;
                     } else {
                        this.engage();
                     }
                  }
               }

               this.subY = (int)((Midlet.lastFrameTime - this.stateTime) * this.speed / speedDivisors[this.effectType]);
               if (this.state != 2) {
                  // In reverse directions the offset runs from 24 down toward 0 inside each cell:
                  // subY 30 gives stepCount 1 and offsetY (1 + 1) * 24 - 30 = 18.
                  this.offsetY = -(this.subY - (this.stepCount + 1) * 24);
               }
            }
            break;
         // Mirror of direction 4 along tileX, finishing when tileX drops below 0.
         case 8:
            if (this.tileX < 0) {
               this.state = 3;
            } else {
               if (this.subX / 24 != this.stepCount || this.subX == 0) {
                  this.stepCount = this.subX / 24;
                  LevelManager.cells[2][this.tileX][this.tileY] = null;
                  this.tileX = this.originX - this.stepCount;
                  if (this.tileX < 0) {
                     this.state = 3;
                  } else {
                     this.setPosition(this.tileX, this.tileY);
                     if (GameState.menuIndex == 2) {
                        LevelManager.cells[2][this.tileX][this.tileY] = this;
                     } else {
                        this.engage();
                     }
                  }
               }

               this.subX = (int)((Midlet.lastFrameTime - this.stateTime) * this.speed / speedDivisors[this.effectType]);
               if (this.state != 2) {
                  this.offsetX = -(this.subX - (this.stepCount + 1) * 24);
               }
            }
            break;
         default:
            break;
         }

         // A moving shot returns 2 even when this frame set state 3 or 2; the finished state is
         // picked up on a later call.
         return 2;
      } else {
         if (this.state == 2) {
            // In state 2 the object stays in play until the sprite's frame index reaches the last
            // entry of its frame sequence; the frame itself is advanced by update(), not here.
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
    * Advances the animation passed in by the caller at a rate set by effectType, and turns state 2
    * into state 3 when nextFrame() returns true. Every call sets Game.repaint, whatever the type
    * or timing.
    */
   public final void update(Sprite animation) {
      switch(this.effectType) {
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
         // Shots and pickups 16..21 animate only while exploding, one frame per more than 100 ms.
         if (this.state == 2
            && Midlet.lastFrameTime - this.lastUpdateTime > 100L) {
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
         // Icon pickups and props 35 and 38 share one 120 ms clock: in state 2 the animation runs
         // to its end, in other states except 3 it keeps cycling.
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
         // Types 26..29, 33 and 34 animate slowly and only while idle in state 0, one frame per
         // more than 480 ms.
         if (this.state == 0
            && Midlet.lastFrameTime - this.lastAnimTime > 480L) {
            animation.nextFrame();
            this.lastAnimTime = Midlet.lastFrameTime;
         }
         break;
      case 30:
         if (this.state == 2 && Midlet.lastFrameTime - this.lastAnimTime > 120L) {
            if (animation.nextFrame()) {
               this.state = 3;
            } else {
               // While exploding, type 30 advances a second frame in the same tick when the first
               // did not end the sequence, so it plays two frames per 120 ms.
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
         // Type 32 and flames 37 and 39 cycle one frame per more than 240 ms in any state.
         if (Midlet.lastFrameTime - this.lastAnimTime > 240L) {
            animation.nextFrame();
            this.lastAnimTime = Midlet.lastFrameTime;
         }
         break;
      default:
         break;
      }

      Game.repaint = true;
   }

   /**
    * World to screen: cell * 24 - camera + offset. For example, tileX 3, cameraX 40 and offsetX 12
    * give 72 - 40 + 12 = 44. The result is truncated to short.
    */
   public final void render(Graphics graphics) {
      this.screenX = (short)(this.tileX * 24 - TileMap.cameraX + this.offsetX);
      this.screenY = (short)(this.tileY * 24 - TileMap.cameraY + this.offsetY);
      // After settleOnGrid() the sprite field may refer to the explosion sprite, so the same call
      // draws the explosion at the cell.
      this.sprite.setPosition(this.screenX, this.screenY);
      this.sprite.draw(graphics);
   }
}
