/*
 * Keeps one combatant's state (tile position, ammo per weapon, shield, health, boost timers) and
 * applies pickups and hits to it. receive reads the source's effectType and its matching field:
 * power for damage and shield, hitPoints for healing, and ammo, respawnsLeft or a multiplier for
 * the others. When the receiver is the local player, matched on GameState.playerTeam and
 * playerSlot, it rebuilds GameRules.hudTexts and, for boosts, the bonus timer text.
 * selectPreviousWeapon and selectNextWeapon cycle the selected weapon, kept in direction, through
 * 1 to 8.
 */
package unnamed;

import phone.Midlet;

public class PlayerStats {
   public int tileX;
   public int tileY;
   public int originX;
   public int originY;
   public int syncX = -1;
   public int syncY = -1;
   public int ammoCount = 0;
   public int coinCount = 0;
   /**
    * Shared cap for every ammo slot of every player.
    */
   public static short maxAmmo = 999;
   /**
    * Indexed by weapon 1 to 8 from receive; slot 0 is not filled by any effect.
    */
   public short[] ammo = new short[9];
   public boolean[] weaponReady = new boolean[]{false, false, false, false, false, false, false, false, false, false};
   public byte facingDir = 4;
   public byte previousFacing = 4;
   public byte syncFacing = 4;
   public int prevX = -1;
   public int prevY = -1;
   public int slot = -1;
   public int team;
   public static boolean moveKeyHeld = false;
   public static int barMax = 300;
   public static int barMin = 30;
   /**
    * threshold and capacity are two scales for the same shield: power runs up to threshold, shield
    * up to capacity.
    */
   public int threshold = 100;
   public byte levelD = 4;
   public boolean destroyed = false;
   public int respawnsLeft = 0;
   public int power = 0;
   public int capacity = 100;
   public int shield = 100;
   public int speed = 0;
   public int speedMultiplier = 1;
   public int fireRateMultiplier = 1;
   public long speedBoostStart = 0L;
   public long remaining = 0L;
   public long speedBoostDuration = 60000L;
   public long fireBoostStart = 0L;
   public long fireBoostDuration = 60000L;
   public int slowdown = 0;
   public boolean pulsing = false;
   public long slowdownStart;
   public long pulseStart;
   public long pulseDuration;
   /**
    * Damage taken while not destroyed, counting both the shield's share and the health's share.
    */
   public int penalty;
   public int hits;
   public int tag;
   public int hitPoints;
   /**
    * hitPoints is health on a 0 to percentMax scale, maxHealth being health's own top.
    */
   public int percentMax;
   public int maxHealth;
   public int health;
   /**
    * Kind of effect this object carries when passed to receive; -1 for none.
    */
   public byte effectType;
   /**
    * Selected weapon, used as the ammo index shown on the HUD.
    */
   public byte direction;
   public boolean playSound;
   // Slot of a Decoration in its GameRules array; movement rates (ms per tile) of a Unit.
   public int index;
   public int currentDelay;
   public int baseDelay;
   public int nextDelay;

   public PlayerStats() {
      this.slowdownStart = Midlet.lastFrameTime;
      this.pulseStart = 0L;
      this.pulseDuration = 14000L;
      this.penalty = 0;
      this.hits = 0;
      this.tag = 2358;
      this.hitPoints = 0;
      this.percentMax = 100;
      this.maxHealth = 100;
      this.health = 100;
      this.effectType = -1;
      this.direction = 1;
      this.playSound = false;
   }

   /**
    * Cases: damage 0 to 5 and 8, pulse toggle 6 and 7, shield 12, respawns 13, speed boost 14,
    * heal 15, ammo 16 to 23, fire boost 24; the others change nothing here.
    */
   public final void receive(PlayerStats source) {
      int divisor = 1;
      int multiplier = 1;
      switch(source.effectType) {
      case -1:
         System.out.println(" ");
         break;
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 8:
         // Effect 2 also vibrates for 250 ms; 4 quarters and 5 quadruples the part of the damage
         // that gets past the shield.
         if(source.effectType == 2) {
            Midlet.vibrate(250);
         }

         if(source.effectType == 4) {
            divisor = 4;
         }

         if(source.effectType == 5) {
            multiplier = 4;
         }

         // The shield absorbs damage first; only the part beyond it reaches health.
         if(this.shield == source.power) {
            if(!this.destroyed) {
               this.penalty += source.power;
            }

            this.shield = 0;
            this.power = 0;
         } else if(this.shield > source.power) {
            this.shield -= source.power;
            if(!this.destroyed) {
               this.penalty += source.power;
            }

            // Keeps power in step with the shield on the threshold scale, e.g. 50 of 100 with
            // threshold 100 gives 50.
            this.power = this.shield * this.threshold / this.capacity;
         } else if(this.shield > 0) {
            // Example: shield 30 and damage 50 with effect 5: penalty grows by 30, then health
            // falls by 4 * 20 = 80 and penalty grows by 80 more.
            if(!this.destroyed) {
               this.penalty += this.shield;
            }

            this.health -= multiplier * (source.power - this.shield) / divisor;
            if(!this.destroyed) {
               this.penalty += multiplier * (source.power - this.shield) / divisor;
            }

            // E.g. health 60 of maxHealth 100 with percentMax 100 gives hitPoints 60.
            this.hitPoints = this.health * this.percentMax / this.maxHealth;
            this.shield = 0;
            this.power = 0;
         } else {
            this.health -= multiplier * source.power / divisor;
            if(!this.destroyed) {
               this.penalty += multiplier * source.power / divisor;
            }

            this.shield = 0;
            this.power = 0;
            this.hitPoints = this.health * this.percentMax / this.maxHealth;
         }

         // Health and hitPoints never stay below zero.
         if(this.health < 0) {
            this.hitPoints = 0;
            this.health = 0;
         }

         if(source.effectType == 8 || source.effectType == 4 || source.effectType == 5) {
            // Slowdown is a percentage of speed, e.g. speed 10 with source slowdown 50 gives 5.
            this.slowdown = this.speed * source.slowdown / 100;
            this.slowdownStart = Midlet.lastFrameTime;
         }

         // Any damage ends a running pulse.
         if(this.pulsing) {
            this.pulsing = false;
            this.pulseStart = 0L;
         }

         if(this.team == GameState.playerTeam && this.slot == GameState.playerSlot) {
            // The HUD shows values scaled by 100 / 150, e.g. 150 shows as 100.
            GameRules.hudTexts[1] = new FontText(this.shield * 100 / 150 + "");
            GameRules.hudTexts[2] = new FontText(this.health * 100 / 150 + "");
         }
         break;
      case 6:
      case 7:
         // More than pulseDuration since the last start begins a new pulse stamped now; a second
         // effect within that time stops it.
         if(Midlet.lastFrameTime - this.pulseStart > this.pulseDuration) {
            if(!this.pulsing) {
               this.pulsing = true;
            }

            this.pulseStart = Midlet.lastFrameTime;
         } else if(this.pulsing) {
            this.pulsing = false;
            this.pulseStart = 0L;
         }
         break;
      case 9:
      case 10:
      case 11:
      default:
         break;
      case 12:
         // Adds power scaled to capacity, and clamps both once power reaches the threshold.
         this.shield += this.capacity * source.power / this.threshold;
         this.power += source.power;
         if(this.power >= this.threshold) {
            this.power = this.threshold;
            this.shield = this.capacity;
         }

         if(this.team == GameState.playerTeam && this.slot == GameState.playerSlot) {
            GameRules.hudTexts[1] = new FontText(this.shield * 100 / 150 + "");
         }

         if(this.playSound) {
            Game.sound.play(5, 1);
         }
         break;
      case 13:
         this.respawnsLeft += source.respawnsLeft;
         if(this.team == GameState.playerTeam && this.slot == GameState.playerSlot) {
            GameRules.hudTexts[0] = new FontText(this.respawnsLeft + "");
         }

         if(this.playSound) {
            Game.sound.play(5, 1);
         }
         break;
      case 14:
         this.speedMultiplier = source.speedMultiplier;
         this.speedBoostStart = Midlet.lastFrameTime;
         GameRules.lastBonusTick = Midlet.lastFrameTime - 2000L;
         this.remaining = this.speedBoostDuration;
         // The timer shows seconds mod 61, capped at ":59" and zero-padded: the default 60000 ms
         // gives 60, shown as ":59", and 5 seconds would show ":05".
         if((int)(this.remaining / 1000L) % 61 >= 59) {
            GameRules.bonusTimerText = new FontText(":59");
         } else {
            GameRules.bonusTimerText = new FontText((int)(this.remaining / 1000L) % 61 < 10?":0" + (int)(this.remaining / 1000L) % 61:":" + (int)(this.remaining / 1000L) % 61);
         }

         // The speed and fire boosts exclude each other: each sets the other multiplier back to 1.
         this.fireRateMultiplier = 1;
         if(this.playSound) {
            Game.sound.play(5, 1);
         }
         break;
      case 15:
         // Healing source hitPoints are on the percent scale; e.g. 25 with maxHealth 100 and
         // percentMax 100 adds 25 health, and reaching percentMax fills both.
         this.health += this.maxHealth * source.hitPoints / this.percentMax;
         this.hitPoints += source.hitPoints;
         if(this.hitPoints >= this.percentMax) {
            this.hitPoints = this.percentMax;
            this.health = this.maxHealth;
         }

         if(this.team == GameState.playerTeam && this.slot == GameState.playerSlot) {
            GameRules.hudTexts[2] = new FontText(this.health * 100 / 150 + "");
         }

         if(this.playSound) {
            Game.sound.play(5, 1);
         }
         break;
      case 16:
      case 17:
      case 18:
      case 19:
      case 20:
      case 21:
      case 22:
      case 23:
         // Effects 16 to 23 map to ammo 1 to 8; sums are capped at maxAmmo.
         if(this.ammo[source.effectType - 15] + source.ammo[source.effectType - 15] < maxAmmo) {
            this.ammo[source.effectType - 15] += source.ammo[source.effectType - 15];
         } else {
            this.ammo[source.effectType - 15] = maxAmmo;
         }

         if(this.team == GameState.playerTeam && this.slot == GameState.playerSlot) {
            // For the local player the weapon becomes selectable.
            if(!this.weaponReady[source.effectType - 15]) {
               this.weaponReady[source.effectType - 15] = true;
            }

            GameRules.hudTexts[3] = new FontText(this.ammo[this.direction] + "");
         } else if(GameRules.multiplayer && GameState.menuIndex == 1) {
            if(source.effectType == 18) {
               this.direction = (byte)(source.effectType - 15);
            } else if(source.effectType == 17 && this.direction != 3) {
               this.direction = (byte)(source.effectType - 15);
            } else if(source.effectType == 19 && this.direction != 3 && this.direction != 2) {
               this.direction = (byte)(source.effectType - 15);
            } else if(source.effectType == 20 && this.direction != 4 && this.direction != 3 && this.direction != 2) {
               this.direction = (byte)(source.effectType - 15);
            }
         }

         if(this.playSound) {
            Game.sound.play(5, 1);
         }
         break;
      case 24:
         this.fireRateMultiplier = source.fireRateMultiplier;
         GameRules.lastBonusTick = Midlet.lastFrameTime - 2000L;
         this.fireBoostStart = Midlet.lastFrameTime;
         this.remaining = this.fireBoostDuration;
         if((int)(this.remaining / 1000L) % 61 >= 59) {
            GameRules.bonusTimerText = new FontText(":59");
         } else {
            GameRules.bonusTimerText = new FontText((int)(this.remaining / 1000L) % 61 < 10?":0" + (int)(this.remaining / 1000L) % 61:":" + (int)(this.remaining / 1000L) % 61);
         }

         this.speedMultiplier = 1;
         if(this.playSound) {
            Game.sound.play(5, 1);
         }
      }

      // Every effect, including those that change nothing, ends by refreshing the local player's
      // shield, health and ammo texts.
      if(this.team == GameState.playerTeam && this.slot == GameState.playerSlot) {
         GameRules.hudTexts[1] = new FontText(this.shield * 100 / 150 + "");
         GameRules.hudTexts[2] = new FontText(this.health * 100 / 150 + "");
         GameRules.hudTexts[3] = new FontText(this.ammo[this.direction] + "");
      }

   }

   /**
    * Steps back through weapons 1 to 8, with 1 wrapping to 8; any other value leaves direction as
    * it was.
    */
   public final void selectPreviousWeapon(byte from) {
      switch(from) {
      case 1:
         this.direction = 8;
         break;
      case 2:
         this.direction = 1;
         break;
      case 3:
         this.direction = 2;
         break;
      case 4:
         this.direction = 3;
         break;
      case 5:
         this.direction = 4;
         break;
      case 6:
         this.direction = 5;
         break;
      case 7:
         this.direction = 6;
         break;
      case 8:
         this.direction = 7;
      }

   }

   /**
    * Steps forward, with 8 wrapping to 1; other values change nothing.
    */
   public final void selectNextWeapon(byte from) {
      switch(from) {
      case 1:
         this.direction = 2;
         break;
      case 2:
         this.direction = 3;
         break;
      case 3:
         this.direction = 4;
         break;
      case 4:
         this.direction = 5;
         break;
      case 5:
         this.direction = 6;
         break;
      case 6:
         this.direction = 7;
         break;
      case 7:
         this.direction = 8;
         break;
      case 8:
         this.direction = 1;
      }

   }

   /**
    * Ends slowdown, pulse and both boosts; remaining is not reset.
    */
   public final void resetTimers() {
      this.slowdown = 0;
      this.pulsing = false;
      this.slowdownStart = 0L;
      this.pulseStart = 0L;
      this.speedMultiplier = 1;
      this.speedBoostStart = 0L;
      this.fireRateMultiplier = 1;
      this.fireBoostStart = 0L;
   }

   /**
    * Sets only the tile coordinates; origin and sync positions are unchanged.
    */
   public void setPosition(int x, int y) {
      this.tileX = x;
      this.tileY = y;
   }
}
