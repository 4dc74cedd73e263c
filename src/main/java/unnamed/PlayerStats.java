package unnamed;

import phone.Midlet;

public class PlayerStats {
   public int posX;
   public int posY;
   public int width;
   public int height;
   public int targetIndex = -1;
   public int lastIndex = -1;
   public int armor = 0;
   public int shield = 0;
   public int ammoCount = 0;
   public int coinCount = 0;
   public static short maxValue = 999;
   public short[] slotLevels = new short[9];
   public boolean[] slotUnlocked = new boolean[]{false, false, false, false, false, false, false, false, false, false};
   public byte levelA = 4;
   public byte levelB = 4;
   public byte levelC = 4;
   public int prevX = -1;
   public int cursorY = -1;
   public int cursorX;
   public static boolean trace = false;
   public static int maxTime = 300;
   public static int tickRate = 30;
   public int threshold = 100;
   public byte levelD = 4;
   public int earned = 0;
   public boolean silent = false;
   public int bullets = 0;
   public int progress = 0;
   public int capacity = 100;
   public int current = 100;
   public int bonusRate = 0;
   public int phaseA = 1;
   public int phaseB = 1;
   public long startTime = 0L;
   public long remaining = 0L;
   public long duration = 60000L;
   public long lastStart = 0L;
   public long durationB = 60000L;
   public int bonus = 0;
   public boolean pulsing = false;
   public long lastUpdate;
   public long pulseStart;
   public long pulseDuration;
   public int lives;
   public int penalty;
   public int hits;
   public int tag;
   public int healthPercent;
   public int percentMax;
   public int maxHealth;
   public int health;
   public byte effectType;
   public byte direction;
   public boolean playSound;

   public PlayerStats() {
      this.lastUpdate = Midlet.lastFrameTime;
      this.pulseStart = 0L;
      this.pulseDuration = 14000L;
      this.lives = 0;
      this.penalty = 0;
      this.hits = 0;
      this.tag = 2358;
      this.healthPercent = 0;
      this.percentMax = 100;
      this.maxHealth = 100;
      this.health = 100;
      this.effectType = -1;
      this.direction = 1;
      this.playSound = false;
   }

   public final void applyEffect(PlayerStats source) {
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
         if(source.effectType == 2) {
            Midlet.vibrate(250);
         }

         if(source.effectType == 4) {
            divisor = 4;
         }

         if(source.effectType == 5) {
            multiplier = 4;
         }

         // Armour-like current absorbs damage first; only the part beyond it reaches health.
         if(this.current == source.progress) {
            this.current = 0;
            this.progress = 0;
         } else if(this.current > source.progress) {
            this.current -= source.progress;
            if(!this.silent) {
               this.earned += source.progress;
            }

            // Keeps progress in step with current on the threshold scale, e.g. 50 of 100 with
            // threshold 100 gives 50.
            this.progress = this.current * this.threshold / this.capacity;
         } else if(this.current > 0) {
            if(!this.silent) {
               this.earned += this.current;
            }

            // Effect 5 multiplies and effect 4 divides the overflow, e.g. 10 past the armour gives
            // 40 under 5 and 2 under 4.
            this.health -= multiplier * (source.progress - this.current) / divisor;
            if(!this.silent) {
               this.earned += multiplier * this.current / divisor;
            }

            this.healthPercent = this.health * this.percentMax / this.maxHealth;
            this.current = 0;
            this.progress = 0;
         } else {
            this.health -= multiplier * source.progress / divisor;
            if(!this.silent) {
               this.earned += multiplier * source.progress / divisor;
            }

            this.current = 0;
            this.progress = 0;
            this.healthPercent = this.health * this.percentMax / this.maxHealth;
         }

         // Health never stays below zero.
         if(this.health < 0) {
            this.healthPercent = 0;
            this.health = 0;
         }

         if(source.effectType == 8 || source.effectType == 4 || source.effectType == 5) {
            this.bonus = this.bonusRate * source.bonus / 100;
            this.lastUpdate = Midlet.lastFrameTime;
         }

         if(this.pulsing) {
            this.pulsing = false;
            this.pulseStart = 0L;
         }

         if(this.cursorX == GameState.cursorX && this.cursorY == GameState.cursorY) {
            // HUD values are shown scaled to a base of 150, e.g. 75 shows as 50.
            GameRules.hudLabels[1] = new FontText(this.current * 100 / '\u0096' + "");
            GameRules.hudLabels[2] = new FontText(this.health * 100 / '\u0096' + "");
         }
         break;
      case 6:
      case 7:
         // Effects 6 and 7 turn pulsing on once pulseDuration has passed since the last pulse, and
         // off otherwise.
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
         // Adds progress scaled to capacity, and clamps both once progress reaches the threshold.
         this.current += this.capacity * source.progress / this.threshold;
         this.progress += source.progress;
         if(this.progress >= this.threshold) {
            this.progress = this.threshold;
            this.current = this.capacity;
         }

         if(this.cursorX == GameState.cursorX && this.cursorY == GameState.cursorY) {
            GameRules.hudLabels[1] = new FontText(this.current * 100 / '\u0096' + "");
         }

         if(this.playSound) {
            Game.sound.play(5, 1);
         }
         break;
      case 13:
         this.bullets += source.bullets;
         if(this.cursorX == GameState.cursorX && this.cursorY == GameState.cursorY) {
            GameRules.hudLabels[0] = new FontText(this.bullets + "");
         }

         if(this.playSound) {
            Game.sound.play(5, 1);
         }
         break;
      case 14:
         this.phaseA = source.phaseA;
         this.startTime = Midlet.lastFrameTime;
         GameRules.timerX = Midlet.lastFrameTime - 2000L;
         this.remaining = this.duration;
         // Seconds are taken modulo 61 and capped at 59, e.g. 60000 ms gives 60 and shows ":59".
         if((int)(this.remaining / 1000L) % 61 >= 59) {
            GameRules.timeText = new FontText(":59");
         } else {
            GameRules.timeText = new FontText((int)(this.remaining / 1000L) % 61 < 10?":0" + (int)(this.remaining / 1000L) % 61:":" + (int)(this.remaining / 1000L) % 61);
         }

         this.phaseB = 1;
         if(this.playSound) {
            Game.sound.play(5, 1);
         }
         break;
      case 15:
         this.health += this.maxHealth * source.healthPercent / this.percentMax;
         this.healthPercent += source.healthPercent;
         if(this.healthPercent >= this.percentMax) {
            this.healthPercent = this.percentMax;
            this.health = this.maxHealth;
         }

         if(this.cursorX == GameState.cursorX && this.cursorY == GameState.cursorY) {
            GameRules.hudLabels[2] = new FontText(this.health * 100 / '\u0096' + "");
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
         // Effects 16 to 23 map to slotLevels 1 to 8; sums are capped at maxValue.
         if(this.slotLevels[source.effectType - 15] + source.slotLevels[source.effectType - 15] < maxValue) {
            this.slotLevels[source.effectType - 15] += source.slotLevels[source.effectType - 15];
         } else {
            this.slotLevels[source.effectType - 15] = maxValue;
         }

         if(this.cursorX == GameState.cursorX && this.cursorY == GameState.cursorY) {
            if(!this.slotUnlocked[source.effectType - 15]) {
               this.slotUnlocked[source.effectType - 15] = true;
            }

            GameRules.hudLabels[3] = new FontText(this.slotLevels[this.direction] + "");
         } else if(GameRules.multiplayer && GameState.menuIndex == 1) {
            if(source.effectType == 18) {
               // Effect 18 always switches direction; lower-ranked weapons switch only if no
               // higher one is held.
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
         this.phaseB = source.phaseB;
         GameRules.timerX = Midlet.lastFrameTime - 2000L;
         this.lastStart = Midlet.lastFrameTime;
         this.remaining = this.durationB;
         if((int)(this.remaining / 1000L) % 61 >= 59) {
            GameRules.timeText = new FontText(":59");
         } else {
            GameRules.timeText = new FontText((int)(this.remaining / 1000L) % 61 < 10?":0" + (int)(this.remaining / 1000L) % 61:":" + (int)(this.remaining / 1000L) % 61);
         }

         this.phaseA = 1;
         if(this.playSound) {
            Game.sound.play(5, 1);
         }
      }

      // Refreshes all HUD labels for the player the cursor is on, whichever effect ran.
      if(this.cursorX == GameState.cursorX && this.cursorY == GameState.cursorY) {
         GameRules.hudLabels[1] = new FontText(this.current * 100 / '\u0096' + "");
         GameRules.hudLabels[2] = new FontText(this.health * 100 / '\u0096' + "");
         GameRules.hudLabels[3] = new FontText(this.slotLevels[this.direction] + "");
      }

   }

   /**
    * Steps direction one back through 1 to 8, wrapping 1 to 8; other values leave it unchanged.
    */
   public final void rotateBack(byte from) {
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
    * Steps direction one forward, wrapping 8 to 1.
    */
   public final void rotateForward(byte from) {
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

   public final void resetTimers() {
      this.bonus = 0;
      this.pulsing = false;
      this.lastUpdate = 0L;
      this.pulseStart = 0L;
      this.phaseA = 1;
      this.startTime = 0L;
      this.phaseB = 1;
      this.lastStart = 0L;
   }

   public void setPosition(int x, int y) {
      this.posX = x;
      this.posY = y;
   }
}
