/*
 * Models one combat unit on the tile grid: its tile and pixel offset, facing, weapons and ammo, AI
 * goals and the sprites that draw it. configure and setSide prepare a unit, and setImage, which
 * configure calls when given an image, must have run before update or render use the sprite.
 * updateAI turns an enemy, a followed unit, an item target or a patrol route into either a direct
 * command or a RouteFinder request queued in ActorGroup.activeRoutes. update then reads command,
 * or the local player's keys when command is -1, and turns, moves tile by tile through advanceMove
 * and tryMove, or fires through fire and spawnShot. Units share occupancy through
 * LevelManager.cells layer 1: a unit claims its own tile and clears prevX, prevY when it leaves,
 * while shots go to layer 2 or 0 and to GameRules.projectiles. A unit at zero health passes
 * through exploding (11) and burning (40), then respawns or is removed (41), and render must run
 * before renderHealth because it computes transX and transY.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import phone.Midlet;

/**
 * Facing codes used throughout are 4 for up, 0 for down, 8 for left and -8 for right, as the move
 * step in update shows, and the inherited field direction holds the current weapon index, not a
 * facing.
 */
public final class Unit extends PlayerStats {
    public long lastScanTime = 0L;
    public long scanInterval = 500L;
    /**
     * Percentage applied to reloadDelays in update's fire check, set by setSide to 100 for player
     * slots or 160 for bots.
     */
    public short reloadFactor;
    // reload time of each weapon in milliseconds
    public static final int[] reloadDelays = {700, 700, 1400, 700, 1200, 1200, 4000, 2000, 1000};
    public boolean selected = false;

    // animation
    public byte[] frameUpLeft;
    /**
     * Each frame array is a sequence handed to sprite.setFrameSequence, and right-facing poses
     * reuse the left ones with transform 2 (mirrored).
     */
    public byte[] frameUpRight;
    public byte[] frameDownRight;
    public byte[] frameDownLeft;
    public byte[] frameBack;
    public byte[] frameBackIdle;
    public byte[] frameRight;
    public byte[] frameLeft;
    public byte[] frameUp;
    public byte[] frameSide;
    public byte[] frameDown;
    public byte[] frameIdle;
    public byte[] frameRightIdle;
    public byte[] frameLeftIdle;
    /**
     * frameDeath is set when health first drops to 0, and frameHit replaces it once the explosion
     * effect is past half its sequence.
     */
    public byte[] frameDeath;
    public byte[] frameHit;

    /**
     * Created on first use by computeRoute or updateAI and reused afterwards; setup is only called
     * again while busy is false.
     */
    public RouteFinder route;
    /**
     * These three counters are reset to 0 by configure.
     */
    public int missionScore = 0;
    public int shotsFired = 0;
    public int kills = 0;
    /**
     * Pixel offset from the tile centre while sliding between tiles; advanceMove sets it to
     * (moveProgress - 24) times the step, so it runs from -24 toward 0 along the axis of travel.
     */
    public int offsetX;
    public int offsetY;
    /**
     * Pixels covered of the current 24-pixel tile step.
     */
    public int moveProgress;
    /**
     * Fractional progress in thousandths of a pixel, carried between frames by advanceMove.
     */
    public int moveRemainder = 0;
    /**
     * Passed to RouteFinder.setup; set by setTarget and while following a target, cleared after
     * computeRoute, stepAway or a new patrol point.
     */
    public boolean dirty = false;
    /**
     * Screen position of the tile centre, computed in render and read again by renderHealth.
     */
    public short transX;
    public short transY = 0;
    /**
     * Shared by all units and seeded from the frame clock; supplies flame counts and flame
     * offsets.
     */
    public static Random random = new Random(Midlet.lastFrameTime);
    // order: a direction, 10 to fire, -1 to follow the player's keys, -2 for none
    public byte command = -1;
    /**
     * Set when a turn changes facing or tryMove enters a new tile; at the end of update it can
     * cancel a multiplayer order, and it is then cleared for the next call.
     */
    public boolean turned = false;
    /**
     * Used in getStrength and as the divisor in updateAI's retreat check on the enemy's side.
     */
    public int firepower = 15;
    /**
     * Start of the last turn; a move in the new facing may only start 300 ms later.
     */
    public long turnTime = 0L;
    public long lastFireTime = 0L;
    public long lastTrackTime = Midlet.lastFrameTime;
    /**
     * frameInterval is the turn animation step, set by configure to 10000/speed or 400 when speed
     * is 0.
     */
    public long turnFrameTime = Midlet.lastFrameTime;
    public long frameInterval = 100000L;
    /**
     * animInterval paces the firing animation in state 12.
     */
    public long lastAnimTime = Midlet.lastFrameTime;
    public long animInterval = 200L;
    /**
     * spriteInterval paces the explosion and burn effect frames in update and render.
     */
    public long lastSpriteTime = Midlet.lastFrameTime;
    public long spriteInterval = 80L;
    /**
     * flashInterval paces the flame frames that render draws in states 11 and 40.
     */
    public long lastFlashTime = 0L;
    public long flashInterval = 150L;
    /**
     * True while a turn, move or shot is in progress; while set, update's order chain starts
     * nothing new.
     */
    public boolean moved = false;
    /**
     * Ammo given by configure or setWeapon; when it is 0 updateAI makes the unit retreat from an
     * enemy.
     */
    public int startingAmmo = 0;
    /**
     * sprite stays null until setImage runs.
     */
    public Sprite sprite = null;
    public Sprite effectSprite = null;
    public Sprite fireSprite = null;
    /**
     * Number of flames drawn while exploding or burning: 1 to 5 at death and 5 to 10 while
     * burning, so the ten rows of flameOffsets always suffice.
     */
    public byte flameCount = 1;
    public short[][] flameOffsets = new short[10][2];
    /**
     * Counts turn frames shown; at maxFrameStep + 1 a left/right reversal flips the sprite.
     */
    private int turnStep = 0;
    public byte maxFrameStep = 3;
    /**
     * Selects the frame size in Strings.skinFrameWidths and skinFrameHeights; the last three
     * indices use square frames instead.
     */
    public byte skinIndex = 0;
    // 2 idle, 7 moving, 9 turn start, 11 exploding, 12 firing, 13 turning, 40 burning, 41 removed
    public byte state = 2;
    /**
     * Set by updateAI while retreating; stepAway only redirects teammates while it is still false,
     * which happens on the first retreat step.
     */
    public boolean fleeing = false;
    /**
     * FloatingText items; render drops those whose isDone is true and draws the rest.
     */
    public Vector effects = new Vector();

    // ai
    public int boundsX;
    public int boundsY;
    public int boundsW;
    public int boundsH;
    /**
     * Tile the AI wants to reach; when it equals the unit's own tile updateAI requests no route.
     */
    public int destX;
    public int destY;
    /**
     * Destination of the last submitted request, so the same destination is not requested again.
     */
    public int lastTargetX = -1;
    public int lastTargetY = -1;
    /**
     * Goal's tile when computeRoute last queued a request; chaseTarget recomputes only when the
     * goal has left it.
     */
    public int goalX = -1;
    public int goalY = -1;
    /**
     * Tile the unit stood on when the last request was submitted.
     */
    public int routeStartX = -1;
    public int routeStartY = -1;
    /**
     * Item whose tile becomes the destination when no enemy or followed target is set.
     */
    public Decoration itemTarget;
    /**
     * When true the unit ignores enemies and items and does not skip a patrol point whose tile is
     * taken.
     */
    public boolean hold = false;
    /**
     * Current path; null means none. clearPath and a new request both set it to null.
     */
    public Path waypoints;
    public long lastMoveTime = 0L;
    public Unit target;
    /**
     * Read through another unit's target field: followTarget and updateAI only copy a target's
     * position while its index is inside its path.
     */
    public int waypointIndex;
    public int patience = 5;
    /**
     * The retreat check in updateAI compares morale against moraleThreshold.
     */
    public int morale = 100;
    public int moraleThreshold = 0;
    /**
     * Patrol points as x, y pairs; patrolIndex walks them and wraps to 0 after the last.
     */
    public short[][] patrolRoute;
    public short[] patrolWaits;
    /**
     * Frame time when the last patrol point was applied.
     */
    public long patrolTime;
    public int patrolIndex = 0;
    public int lastPatrolIndex = 0;
    /**
     * Makes the death sequence in update start once; respawn clears it.
     */
    public boolean exploded = false;
    /**
     * showEffect makes render draw effectSprite; loopEffect is true while the effect is
     * mid-sequence and adds the light sprite.
     */
    public boolean showEffect = false;
    public boolean loopEffect = false;
    public long explosionStart = Midlet.lastFrameTime;
    public long burnStart = Midlet.lastFrameTime;
    /**
     * skipDelay is how long after death the local player must wait before the fire key can skip
     * the 3000 ms explosionDelay; burnDuration is the burning time before the burn effect plays.
     */
    public long skipDelay = 1500L;
    public long explosionDelay = 3000L;
    public long burnDuration = 7000L;
    /**
     * Unit that chaseTarget and computeRoute aim at; updateAI sets it to the enemy for stationary
     * units, or to fallbackGoal when empty.
     */
    public Unit goal = null;
    public Unit enemy = null;
    public Unit fallbackGoal = null;
    /**
     * Reset to -1 by clearPath and respawn.
     */
    public byte patrolWaypoint = -1;
    /**
     * Compared with Strings.skinNames to decide which units leave a wreck and which are never
     * mirrored.
     */
    public String unitName;
    /**
     * In multiplayer game mode 1 it picks the bar colour of units in teams above 1.
     */
    public boolean sideFlag = true;
    // milliseconds per tile, from configure; it divides the move progress in advanceMove
    public int moveTime;
    // set for units the mission must keep alive: the phone vibrates when they are hit
    public boolean vibrates = false;
    // squad order of a remote unit, from network message 25
    public int orderType;
    public int orderParam;

    /**
     * Loads the explosion and fire images and anchors both at their frame centres; the unit starts
     * facing up, idle, with power and speed 50 and 100 hit points, and still without a body
     * sprite.
     */
    public Unit() {
        skinIndex = 0;
        slot = 0;

        effectSprite = new Sprite(Log.loadImage("exp"), Strings.explosionFrameWidth, Strings.explosionFrameHeight);
        effectSprite.setFrameSequence(Strings.expSequence);
        effectSprite.setAnchor((short) (effectSprite.frameWidth >> 1), (short) (effectSprite.frameHeight >> 1));

        fireSprite = new Sprite(Log.loadImage("fire1"), Strings.fire1FrameWidth, Strings.fire1FrameHeight);
        fireSprite.setAnchor((short) (fireSprite.frameWidth >> 1), (short) (fireSprite.frameHeight >> 1));

        facingDir = 4;
        previousFacing = 4;

        super.power = 50;
        super.speed = 50;

        offsetY = 0;
        offsetX = 0;

        hitPoints = 100;
        state = 2;

        // Example: a 240 by 320 screen gives a window of 11 by 14 tiles.
        boundsW = GameConfig.screenWidth / 24 + 1;
        boundsH = GameConfig.screenHeight / 24 + 1;
    }

    /**
     * Maps configure's direction code to a facing: 0 up, 1 left, 2 right, 3 down, and any other
     * value up.
     */
    private void setDirection(byte dir) {
        switch (dir) {
            case 0:
                facingDir = 4;
                break;
            case 1:
                facingDir = 8;
                break;
            case 2:
                facingDir = -8;
                break;
            case 3:
                facingDir = 0;
                break;
            default:
                facingDir = 4;
                break;
        }
    }

    /**
     * The sprite is rebuilt on every call, so frame position and transform start fresh.
     */
    public final void setImage(Image image) {
        // The last three levels use square frames as tall as the image. Every unit is anchored at
        // its frame's centre, which render places at the cell's centre, as the bars above it are.
        if (skinIndex >= Strings.skinNames.length - 3) {
            sprite = new Sprite(image, (short) image.getHeight(), (short) image.getHeight());
        } else {
            sprite = new Sprite(image, Strings.skinFrameWidths[skinIndex], Strings.skinFrameHeights[skinIndex]);
        }
        sprite.setAnchor((short) (sprite.frameWidth >> 1), (short) (sprite.frameHeight >> 1));
        // The new sprite starts on frameUp whatever the facing; turns and respawn later pick the
        // facing's sequence.
        sprite.setFrameSequence(frameUp);
    }

    /**
     * Negative arguments keep the current value: x, y outside the map keep the position, negative
     * power, hit points or move time are ignored, and respawns only change when above 0. Weapons
     * come from GameRules.savedWeapons and savedAmmo before the chosen weapon is enabled and given
     * newAmmo, which also becomes startingAmmo and the counters are zeroed.
     */
    public final void configure(int x, int y, Image image, int respawns, int newPower, int newHitPoints, int newMoveTime,
            int newSpeed, byte direction, byte newState, int newAmmo, byte newCommand, byte weapon) {
        missionScore = 0;
        shotsFired = 0;
        super.penalty = 0;
        kills = 0;
        if (x >= 0 && x < LevelManager.mapWidth && y >= 0 && y < LevelManager.mapHeight) {
            super.originX = x;
            super.originY = y;
            setPosition(x, y);
            if (syncX == -1 || super.syncY == -1) {
                syncX = tileX;
                super.syncY = tileY;
            }
        }
        if (image != null) {
            setImage(image);
        }
        if (respawns > 0) {
            respawnsLeft = respawns;
        }
        if (newPower >= 0) {
            super.power = newPower;
        }
        if (newHitPoints >= 0) {
            hitPoints = newHitPoints;
        }
        // Speed and moveTime are only stored when both newMoveTime and newSpeed are at least 0.
        // Example: speed 50 gives a turn frame every 10000/50 = 200 ms; speed 0 gives 400 ms.
        if (newMoveTime >= 0) {
            if (newSpeed != 0) {
                frameInterval = 10000L / newSpeed;
            } else {
                frameInterval = 400L;
            }
            if (newSpeed >= 0) {
                super.speed = newSpeed;
                moveTime = newMoveTime;
            }
        }
        setDirection(direction);
        state = newState;
        this.direction = weapon;
        // Nine weapon slots, matching reloadDelays.
        for (int i = 0; i < 9; i++) {
            weaponReady[i] = GameRules.savedWeapons[i];
            ammo[i] = GameRules.savedAmmo[i];
        }
        // The chosen weapon is enabled even when the saved loadout lacks it.
        weaponReady[this.direction] = true;
        startingAmmo = ammo[this.direction] = (short) newAmmo;
        command = newCommand;
    }

    /**
     * team and slot identify the unit everywhere else: the local player is the pair
     * GameState.playerTeam and playerSlot, and GameRules.isBotSlot decides bot behaviour.
     */
    public final void setSide(int owner, int index) {
        team = owner;
        slot = index;
        if (!GameRules.isBotSlot((byte) owner, (byte) index)) {
            // Units in player slots reload at factor 100, bots at 160, slower by 60 percent.
            reloadFactor = 100;
            return;
        }
        reloadFactor = 160;
    }

    /**
     * boundsX and boundsY are the corner of a view window of boundsW by boundsH centred on the unit.
     */
    public final void setPosition(int newX, int newY) {
        this.tileX = newX;
        this.tileY = newY;
        // the first position also becomes the synchronized and the previous position
        if (syncX == -1 || super.syncY == -1) {
            syncX = this.tileX;
            super.syncY = this.tileY;
            prevX = this.tileX;
            prevY = this.tileY;
        }
        // Example: boundsW 11 at x 20 gives boundsX 20 - 5 = 15, a window over columns 15 to 25.
        boundsX = newX - (boundsW >> 1);
        boundsY = newY - (boundsH >> 1);
    }

    /**
     * Places the unit on another tile at once: its current and previous cells in layer 1 are
     * released before setPosition changes tileX, then the motion state is reset to idle and the
     * new tile is claimed.
     */
    public final void moveTo(int newX, int newY) {
        LevelManager.cells[1][tileX][tileY] = null;
        if (LevelManager.cells[1][prevX][prevY] == this) {
            LevelManager.cells[1][prevX][prevY] = null;
        }
        setPosition(newX, newY);
        prevX = newX;
        prevY = newY;
        offsetY = 0;
        offsetX = 0;
        moveProgress = 0;
        state = 2;
        moved = false;
        moveRemainder = 0;
        LevelManager.cells[1][tileX][tileY] = this;
    }

    /**
     * Returns the facing for a step toward the point, checking left, up, right and down in that
     * order, so the horizontal axis wins only to the left. Example: from (5,5) to (3,7) gives 8
     * (left); the same tile returns fallback.
     */
    public final byte chooseDirection(int toX, int toY, byte fallback) {
        byte dir = fallback;
        if (toX < tileX) {
            dir = 8;
        } else if (toY < tileY) {
            dir = 4;
        } else if (toX > tileX) {
            dir = -8;
        } else if (toY > tileY) {
            dir = 0;
        }
        return dir;
    }

    /**
     * Copies the target's tile as destination only while the target is part-way along its own
     * path.
     */
    private void followTarget() {
        if (target.waypoints != null && target.waypointIndex > 0
                && target.waypointIndex < target.waypoints.length()) {
            destX = target.tileX;
            destY = target.tileY;
        }
    }

    /**
     * dirty makes the next route setup flagged.
     */
    public final void setTarget(Unit newTarget) {
        target = newTarget;
        dirty = true;
    }

    /**
     * Builds four candidate routes from the unit to tiles that share the goal's row or column and
     * have an unblocked straight line to it. Rows 0 and 1 hold the nearest such tiles on the
     * goal's row, one on each side, rows 2 and 3 the same on its column; each row holds start x,
     * start y, end x, end y and Manhattan distance, and the sorted list is handed to the
     * RouteFinder.
     */
    private void computeRoute() {
        int ux = goal.tileX;
        int uy = goal.tileY;

        int sx = boundsX;
        int sy = boundsY;
        int w = boundsW;
        int h = boundsH;

        // The view window is clipped to the map so every index below stays in range.
        if (sx < 0) {
            sx = 0;
        }
        if (sy < 0) {
            sy = 0;
        }
        if (sx + w >= LevelManager.mapWidth) {
            w = LevelManager.mapWidth - sx;
        }
        if (sy + h >= LevelManager.mapHeight) {
            h = LevelManager.mapHeight - sy;
        }

        boolean[] freeX = new boolean[w];
        boolean[] freeY = new boolean[h];

        // Every tile in the window starts as a candidate; the two scans below rule tiles out.
        for (int x = 0; x < w; x++) {
            freeX[x] = true;
        }
        for (int y = 0; y < h; y++) {
            freeY[y] = true;
        }

        // each candidate: start x, start y, end x, end y, distance
        int[][] candidates = new int[4][5];

        // tiles on the goal's row with a clear line to the goal
        for (int x = sx; x < sx + w; x++) {
            if (x < ux) {
                // A wall (speed factor 0) or another unit on the row blocks this tile and every
                // tile further from the goal on the same side. Example: goal at x 10 and a wall at
                // x 7 rule out 7 and all columns left of it, leaving 8 and 9.
                if (LevelManager.getSpeedFactor(x, uy) == 0
                        || LevelManager.cells[1][x][uy] != null && LevelManager.cells[1][x][uy] != goal) {
                    for (int x2 = x - sx; x2 >= 0; x2--) {
                        freeX[x2] = false;
                    }
                }
            } else if (x > ux) {
                if (LevelManager.getSpeedFactor(x, uy) == 0
                        || LevelManager.cells[1][x][uy] != null && LevelManager.cells[1][x][uy] != goal) {
                    for (int x2 = x - sx; x2 < w; x2++) {
                        freeX[x2] = false;
                    }
                }
            } else {
                // The goal's own tile is never a candidate.
                freeX[x - sx] = false;
            }
        }
        // tiles on the goal's column with a clear line to the goal
        for (int y = sy; y < sy + h; y++) {
            if (y < uy) {
                if (LevelManager.getSpeedFactor(ux, y) == 0
                        || LevelManager.cells[1][ux][y] != null && LevelManager.cells[1][ux][y] != goal) {
                    for (int y2 = y - sy; y2 >= 0; y2--) {
                        freeY[y2] = false;
                    }
                }
            } else if (y > uy) {
                if (LevelManager.getSpeedFactor(ux, y) == 0
                        || LevelManager.cells[1][ux][y] != null && LevelManager.cells[1][ux][y] != goal) {
                    for (int y2 = y - sy; y2 < h; y2++) {
                        freeY[y2] = false;
                    }
                }
            } else {
                freeY[y - sy] = false;
            }
        }

        // nearest free tiles on the goal's row
        int found = 0;
        int bestDist = Integer.MAX_VALUE;
        // Row 0 scans the side of the goal away from the unit and row 1 the unit's side; the
        // nearest free tile by squared distance wins, while the stored distance is Manhattan.
        if (this.tileX > ux) {
            for (int x = sx; x < ux; x++) {
                if (freeX[x - sx]) {
                    if ((this.tileX - x) * (this.tileX - x) + (this.tileY - uy) * (this.tileY - uy) < bestDist) {
                        bestDist = (this.tileX - x) * (this.tileX - x) + (this.tileY - uy) * (this.tileY - uy);
                        candidates[0][0] = this.tileX;
                        candidates[0][1] = this.tileY;
                        candidates[0][2] = x;
                        candidates[0][3] = uy;
                        candidates[0][4] = Math.abs(candidates[0][2] - candidates[0][0])
                                + Math.abs(candidates[0][3] - candidates[0][1]);
                    }
                    found = 1;
                }
            }
            // -1 in the end and distance fields marks a side with no free tile.
            if (found == 0) {
                candidates[0][0] = this.tileX;
                candidates[0][1] = this.tileY;
                candidates[0][2] = -1;
                candidates[0][3] = -1;
                candidates[0][4] = -1;
            }
            int foundOther = 0;
            int bestOther = Integer.MAX_VALUE;
            for (int x = ux; x < sx + w; x++) {
                if (freeX[x - sx]) {
                    if ((this.tileX - x) * (this.tileX - x) + (this.tileY - uy) * (this.tileY - uy) < bestOther) {
                        bestOther = (this.tileX - x) * (this.tileX - x) + (this.tileY - uy) * (this.tileY - uy);
                        candidates[1][0] = this.tileX;
                        candidates[1][1] = this.tileY;
                        candidates[1][2] = x;
                        candidates[1][3] = uy;
                        candidates[1][4] = Math.abs(candidates[1][2] - candidates[1][0])
                                + Math.abs(candidates[1][3] - candidates[1][1]);
                    }
                    foundOther = 1;
                }
            }
            if (foundOther == 0) {
                candidates[1][0] = this.tileX;
                candidates[1][1] = this.tileY;
                candidates[1][2] = -1;
                candidates[1][3] = -1;
                candidates[1][4] = -1;
            }
        } else if (this.tileX < ux) {
            for (int x = sx + w - 1; x > ux; x--) {
                if (freeX[x - sx]) {
                    if ((this.tileX - x) * (this.tileX - x) + (this.tileY - uy) * (this.tileY - uy) < bestDist) {
                        bestDist = (this.tileX - x) * (this.tileX - x) + (this.tileY - uy) * (this.tileY - uy);
                        candidates[0][0] = this.tileX;
                        candidates[0][1] = this.tileY;
                        candidates[0][2] = x;
                        candidates[0][3] = uy;
                        candidates[0][4] = Math.abs(candidates[0][2] - candidates[0][0])
                                + Math.abs(candidates[0][3] - candidates[0][1]);
                    }
                    found = 1;
                }
            }
            if (found == 0) {
                candidates[0][0] = this.tileX;
                candidates[0][1] = this.tileY;
                candidates[0][2] = -1;
                candidates[0][3] = -1;
                candidates[0][4] = -1;
            }
            int foundOther = 0;
            int bestOther = Integer.MAX_VALUE;
            for (int x = ux - 1; x >= sx; x--) {
                if (freeX[x - sx]) {
                    if ((this.tileX - x) * (this.tileX - x) + (this.tileY - uy) * (this.tileY - uy) < bestOther) {
                        bestOther = (this.tileX - x) * (this.tileX - x) + (this.tileY - uy) * (this.tileY - uy);
                        candidates[1][0] = this.tileX;
                        candidates[1][1] = this.tileY;
                        candidates[1][2] = x;
                        candidates[1][3] = uy;
                        candidates[1][4] = Math.abs(candidates[1][2] - candidates[1][0])
                                + Math.abs(candidates[1][3] - candidates[1][1]);
                    }
                    foundOther = 1;
                }
            }
            if (foundOther == 0) {
                candidates[1][0] = this.tileX;
                candidates[1][1] = this.tileY;
                candidates[1][2] = -1;
                candidates[1][3] = -1;
                candidates[1][4] = -1;
            }
        }

        // nearest free tiles on the goal's column
        int foundY = 0;
        int bestDistY = Integer.MAX_VALUE;
        // Same search along the goal's column for rows 2 and 3.
        if (this.tileY > uy) {
            for (int y = sy; y < uy; y++) {
                if (freeY[y - sy]) {
                    if ((this.tileX - ux) * (this.tileX - ux) + (this.tileY - y) * (this.tileY - y) < bestDistY) {
                        bestDistY = (this.tileX - ux) * (this.tileX - ux) + (this.tileY - y) * (this.tileY - y);
                        candidates[2][0] = this.tileX;
                        candidates[2][1] = this.tileY;
                        candidates[2][2] = ux;
                        candidates[2][3] = y;
                        candidates[2][4] = Math.abs(candidates[2][2] - candidates[2][0])
                                + Math.abs(candidates[2][3] - candidates[2][1]);
                    }
                    foundY = 1;
                }
            }
            if (foundY == 0) {
                candidates[2][0] = this.tileX;
                candidates[2][1] = this.tileY;
                candidates[2][2] = -1;
                candidates[2][3] = -1;
                candidates[2][4] = -1;
            }
            int foundOther = 0;
            int bestOther = Integer.MAX_VALUE;
            for (int y = uy; y < sy + h; y++) {
                if (freeY[y - sy]) {
                    if ((this.tileX - ux) * (this.tileX - ux) + (this.tileY - y) * (this.tileY - y) < bestOther) {
                        bestOther = (this.tileX - ux) * (this.tileX - ux) + (this.tileY - y) * (this.tileY - y);
                        candidates[3][0] = this.tileX;
                        candidates[3][1] = this.tileY;
                        candidates[3][2] = ux;
                        candidates[3][3] = y;
                        candidates[3][4] = Math.abs(candidates[3][2] - candidates[3][0])
                                + Math.abs(candidates[3][3] - candidates[3][1]);
                    }
                    foundOther = 1;
                }
            }
            if (foundOther == 0) {
                candidates[3][0] = this.tileX;
                candidates[3][1] = this.tileY;
                candidates[3][2] = -1;
                candidates[3][3] = -1;
                candidates[3][4] = -1;
            }
        } else if (this.tileY < uy) {
            for (int y = sy + h - 1; y > uy; y--) {
                if (freeY[y - sy]) {
                    if ((this.tileX - ux) * (this.tileX - ux) + (this.tileY - y) * (this.tileY - y) < bestDistY) {
                        bestDistY = (this.tileX - ux) * (this.tileX - ux) + (this.tileY - y) * (this.tileY - y);
                        candidates[2][0] = this.tileX;
                        candidates[2][1] = this.tileY;
                        candidates[2][2] = ux;
                        candidates[2][3] = y;
                        candidates[2][4] = Math.abs(candidates[2][2] - candidates[2][0])
                                + Math.abs(candidates[2][3] - candidates[2][1]);
                    }
                    foundY = 1;
                }
            }
            if (foundY == 0) {
                candidates[2][0] = this.tileX;
                candidates[2][1] = this.tileY;
                candidates[2][2] = -1;
                candidates[2][3] = -1;
                candidates[2][4] = -1;
            }
            int foundOther = 0;
            int bestOther = Integer.MAX_VALUE;
            for (int y = uy - 1; y >= sy; y--) {
                if (freeY[y - sy]) {
                    if ((this.tileX - ux) * (this.tileX - ux) + (this.tileY - y) * (this.tileY - y) < bestOther) {
                        bestOther = (this.tileX - ux) * (this.tileX - ux) + (this.tileY - y) * (this.tileY - y);
                        candidates[3][0] = this.tileX;
                        candidates[3][1] = this.tileY;
                        candidates[3][2] = ux;
                        candidates[3][3] = y;
                        candidates[3][4] = Math.abs(candidates[3][2] - candidates[3][0])
                                + Math.abs(candidates[3][3] - candidates[3][1]);
                    }
                    foundOther = 1;
                }
            }
            if (foundOther == 0) {
                candidates[3][0] = this.tileX;
                candidates[3][1] = this.tileY;
                candidates[3][2] = -1;
                candidates[3][3] = -1;
                candidates[3][4] = -1;
            }
        }

        // sort the candidates by distance
        for (byte i = 0; i < candidates.length - 1; i++) {
            // Exchange sort by the distance field; after each place is settled, a candidate whose
            // end equals its start gets -1 as its end.
            for (byte j = (byte) (i + 1); j < candidates.length; j++) {
                if (candidates[j][4] < candidates[i][4]) {
                    for (byte k = 0; k < 5; k++) {
                        int temp = candidates[i][k];
                        candidates[i][k] = candidates[j][k];
                        candidates[j][k] = temp;
                    }
                }
            }
            if (candidates[i][0] == candidates[i][2] && candidates[i][1] == candidates[i][3]) {
                candidates[i][2] = -1;
                candidates[i][3] = -1;
            }
        }

        // The finder is built once and then reconfigured through setup on later calls.
        if (route == null) {
            route = new RouteFinder(this, goal, candidates, true);
        }
        // While the finder is busy nothing is queued and goalX, goalY keep their old value, so
        // chaseTarget tries again on a later call.
        if (route != null && !route.busy) {
            route.setup(this, goal, candidates, dirty);
            // The finder is registered only once, so ActorGroup never holds duplicates.
            if (!ActorGroup.activeRoutes.contains(route)) {
                ActorGroup.activeRoutes.addElement(route);
            }
            goalX = goal.tileX;
            goalY = goal.tileY;
        }
    }

    /**
     * Returns true only when the unit shares a row or column with the goal and a unit of its own
     * team, or a tile with speed factor 0 and terrain code 126, lies strictly between them; enemy
     * units and unaligned positions never block.
     */
    private boolean isBlocked() {
        boolean blocked = false;
        int ux = goal.tileX;
        int uy = goal.tileY;

        if (this.tileY == uy) {
            if (this.tileX < ux) {
                for (int x2 = this.tileX + 1; x2 < ux; x2++) {
                    if (LevelManager.cells[1][x2][uy] != null && LevelManager.cells[1][x2][uy].team == team
                            || LevelManager.getSpeedFactor(x2, uy) == 0 && LevelManager.getTerrainCode(x2, uy) == 126) {
                        return true;
                    }
                }
                return blocked;
            }
            for (int x2 = ux + 1; x2 < this.tileX; x2++) {
                if (LevelManager.cells[1][x2][uy] != null && LevelManager.cells[1][x2][uy].team == team
                        || LevelManager.getSpeedFactor(x2, uy) == 0 && LevelManager.getTerrainCode(x2, uy) == 126) {
                    return true;
                }
            }
            return blocked;
        }
        if (this.tileX == ux) {
            if (this.tileY < uy) {
                for (int y2 = this.tileY + 1; y2 < uy; y2++) {
                    if (LevelManager.cells[1][ux][y2] != null && LevelManager.cells[1][ux][y2].team == team
                            || LevelManager.getSpeedFactor(ux, y2) == 0 && LevelManager.getTerrainCode(ux, y2) == 126) {
                        return true;
                    }
                }
                return blocked;
            }
            for (int y2 = uy + 1; y2 < this.tileY; y2++) {
                if (LevelManager.cells[1][ux][y2] != null && LevelManager.cells[1][ux][y2].team == team
                        || LevelManager.getSpeedFactor(ux, y2) == 0 && LevelManager.getTerrainCode(ux, y2) == 126) {
                    return true;
                }
            }
            return blocked;
        }
        return blocked;
    }

    /**
     * Acts only while the goal's tile differs from the goal's own goalX, goalY. In line, within
     * half the view window and unblocked, the unit stops and turns or fires; otherwise, if it can
     * move and the goal moved since the last search, a new computeRoute runs. Example: boundsW 11
     * allows 5 tiles, so a goal 4 tiles left on the same row is fired at.
     */
    private void chaseTarget() {
        int ux = goal.tileX;
        int uy = goal.tileY;

        if (ux != goal.goalX || uy != goal.goalY) {
            // in line and in view: stop and aim
            if ((this.tileX == ux || this.tileY == uy) && Math.abs(ux - this.tileX) <= boundsW >> 1
                    && Math.abs(uy - this.tileY) <= boundsH >> 1 && !isBlocked()) {
                destX = this.tileX;
                destY = this.tileY;
                turnToward();
                return;
            }
            if (Math.abs(ux - this.tileX) <= boundsW >> 1 && Math.abs(uy - this.tileY) <= boundsH >> 1
                    && moveTime != 0 && super.speed > 0 && (goalX != goal.tileX || goalY != goal.tileY)) {
                computeRoute();
                dirty = false;
            }
        }
    }

    /**
     * Picks one neighbour step that increases the squared distance to (ux, uy) on that axis,
     * inside the map, unoccupied and with non-zero slowdown, trying right, left, down, up in that
     * order. Example: enemy at x 3 and unit at x 5, (5-3)^2 = 4 is less than (6-3)^2 = 9, so the
     * unit steps right if that tile is free.
     */
    private void stepAway(int ux, int uy) {
        int bx = this.tileX;
        int by = this.tileY;
        if (bx < 0) {
            bx = 0;
        }
        if (bx >= LevelManager.mapWidth) {
            bx = LevelManager.mapWidth - 1;
        }
        if (by < 0) {
            by = 0;
        }
        if (by >= LevelManager.mapHeight) {
            by = LevelManager.mapHeight - 1;
        }

        // take one step that increases the distance to (ux, uy)
        if ((this.tileX - ux) * (this.tileX - ux) < (this.tileX + 1 - ux) * (this.tileX + 1 - ux)
                && bx + 1 < LevelManager.mapWidth && LevelManager.cells[1][bx + 1][by] == null
                && LevelManager.getSlowdown(bx + 1, by) != 0) {
            bx++;
        } else if ((this.tileX - ux) * (this.tileX - ux) < (this.tileX - 1 - ux) * (this.tileX - 1 - ux)
                && bx - 1 >= 0 && LevelManager.cells[1][bx - 1][by] == null
                && LevelManager.getSlowdown(bx - 1, by) != 0) {
            bx--;
        } else if ((this.tileY - uy) * (this.tileY - uy) < (this.tileY + 1 - uy) * (this.tileY + 1 - uy)
                && by + 1 < LevelManager.mapHeight && LevelManager.cells[1][bx][by + 1] == null
                && LevelManager.getSlowdown(bx, by + 1) != 0) {
            by++;
        } else if ((this.tileY - uy) * (this.tileY - uy) < (this.tileY - 1 - uy) * (this.tileY - 1 - uy)
                && by - 1 >= 0 && LevelManager.cells[1][bx][by - 1] == null
                && LevelManager.getSlowdown(bx, by - 1) != 0) {
            by--;
        }

        // The step is sent as a command, not a route: destX, destY become the current tile so
        // updateAI queues no request, and with no step possible the fallback 10 makes the unit
        // fire.
        clearPath();
        destX = this.tileX;
        destY = this.tileY;
        command = chooseDirection(bx, by, (byte) 10);

        // Teammates other than this slot that are not destroyed get this unit's tile as
        // destination.
        for (int i = 0; i < GameWorld.unitGrid[team].length; i++) {
            if (GameWorld.unitGrid[team][i] != null && i != slot && !GameWorld.unitGrid[team][i].destroyed
                    && !fleeing) {
                GameWorld.unitGrid[team][i].destX = this.tileX;
                GameWorld.unitGrid[team][i].destY = this.tileY;
            }
        }
    }

    /**
     * Product of hitPoints, power and firepower. Example: defaults 100*50*15 = 75000.
     */
    public final int getStrength() {
        return hitPoints * super.power * firepower;
    }

    /**
     * Advances to the next patrol point and wraps at the end, keeping the old index in
     * lastPatrolIndex. Example: with three points the index runs 0, 1, 2, 0.
     */
    private void nextPatrolStep() {
        if (patrolIndex + 1 < patrolRoute.length) {
            lastPatrolIndex = patrolIndex;
            patrolIndex++;
            return;
        }
        lastPatrolIndex = patrolIndex;
        patrolIndex = 0;
    }

    /**
     * Reads the current index, so updateAI applies a point before advancing.
     */
    private void applyPatrolPoint() {
        destX = patrolRoute[patrolIndex][0];
        destY = patrolRoute[patrolIndex][1];
    }

    /**
     * Starts from 10 (fire) and replaces it with a turn toward the goal when the unit is not
     * facing it; later checks override earlier ones, but chaseTarget only calls this when one axis
     * is already aligned.
     */
    private void turnToward() {
        int ux = goal.tileX;
        int uy = goal.tileY;
        command = 10;
        if (this.tileX < ux && facingDir != -8) {
            command = -8;
        }
        if (this.tileX > ux && facingDir != 8) {
            command = 8;
        }
        if (this.tileY > uy && facingDir != 4) {
            command = 4;
        }
        if (this.tileY < uy && facingDir != 0) {
            command = 0;
        }
    }

    /**
     * Marks the current tile as the last requested destination and drops the path and patrol
     * waypoint.
     */
    public final void clearPath() {
        lastTargetX = tileX;
        lastTargetY = tileY;
        waypoints = null;
        patrolWaypoint = -1;
    }

    /**
     * One AI decision per call. Enemy handling comes first, then a followed target, then an item target,
     * then a patrol route, and the chosen destination is then sent to the route finder if it
     * changed.
     */
    public final void updateAI() {
        if (enemy != null && !hold) {
            // && binds tighter than ||: retreat either when single player, no respawns left,
            // morale below threshold and fewer than three enemy shots would kill the unit, or
            // whenever startingAmmo is 0. Example: 40 hit points against firepower 15 gives 40/15
            // = 2, below 3.
            if (!GameRules.multiplayer && respawnsLeft == 0 && morale < moraleThreshold
                    && hitPoints / enemy.firepower < 3 || startingAmmo == 0) {
                // retreat from the enemy
                int ux = enemy.tileX;
                int uy = enemy.tileY;
                // A retreat step is only taken when the unit is idle at its destination or has no
                // path, and the enemy is inside the view window.
                if ((destX == this.tileX && destY == this.tileY || waypoints == null)
                        && Math.abs(ux - this.tileX) <= boundsW >> 1 && Math.abs(uy - this.tileY) <= boundsH >> 1) {
                    stepAway(ux, uy);
                    dirty = false;
                }
                fleeing = true;
            } else {
                fleeing = false;
                // A unit with speed 0 or less always aims at the enemy; others keep their goal or
                // take fallbackGoal.
                if (super.speed <= 0) {
                    goal = enemy;
                }
                if (goal == null) {
                    goal = fallbackGoal;
                }
                if (goal != null) {
                    chaseTarget();
                }
            }
        } else if (target != null) {
            fleeing = false;
            // Manhattan distance. Within 8 tiles of a target outside team 0 the unit heads for the
            // target's destination once the target is past its second waypoint; further away it
            // heads for the target's tile.
            int distance = Math.abs(this.tileX - target.tileX) + Math.abs(this.tileY - target.tileY);
            dirty = true;
            if (distance < 8 && target.team != 0) {
                if (target.waypoints != null && target.waypointIndex > 1) {
                    destX = target.destX;
                    destY = target.destY;
                }
            } else {
                followTarget();
            }
        } else if (itemTarget != null && !hold) {
            fleeing = false;
            destX = itemTarget.tileX;
            destY = itemTarget.tileY;
        } else if (patrolRoute != null) {
            fleeing = false;
            // Idle at the destination without a path: take the next patrol point and re-claim the
            // current tile.
            if (waypoints == null && destX == this.tileX && destY == this.tileY) {
                dirty = false;
                applyPatrolPoint();
                nextPatrolStep();
                patrolTime = Midlet.lastFrameTime;
                LevelManager.cells[1][this.tileX][this.tileY] = this;
            } else if (LevelManager.cells[1][destX][destY] != null && !hold) {
                applyPatrolPoint();
                nextPatrolStep();
                patrolTime = Midlet.lastFrameTime;
            }
        }

        // No request when the unit is already there, the destination was already requested, or it
        // cannot move.
        if (this.tileX == destX && this.tileY == destY || lastTargetX == destX && lastTargetY == destY
                || super.speed == 0) {
            // When the finder is idle and unqueued and no path came back for the last destination,
            // clearPath moves lastTargetX, lastTargetY to the current tile so that destination can
            // be requested again on the next call.
            if (route != null && !route.busy && !ActorGroup.activeRoutes.contains(route)
                    && lastTargetX == destX && lastTargetY == destY && waypoints == null) {
                clearPath();
            }
            return;
        }
        // A single candidate from the current tile straight to the destination.
        int[][] request = new int[1][4];
        request[0][0] = this.tileX;
        request[0][1] = this.tileY;
        request[0][2] = destX;
        request[0][3] = destY;
        if (route == null) {
            route = new RouteFinder(this, goal, request, dirty);
        }
        if (route != null && !route.busy) {
            waypoints = null;
            route.setup(this, goal, request, dirty);
            if (!ActorGroup.activeRoutes.contains(route)) {
                ActorGroup.activeRoutes.addElement(route);
            }
            // Remembered so the check above skips repeat requests.
            lastTargetX = destX;
            lastTargetY = destY;
            routeStartX = this.tileX;
            routeStartY = this.tileY;
        }
    }

    /**
     * Shows the firing pose for the facing, mirrored for right, and enters state 12, which update
     * plays at animInterval before returning to idle.
     */
    private void setFireAnimation(byte dir) {
        switch (dir) {
            case -8:
                sprite.setFrameSequence(frameRightIdle);
                sprite.transform = 2;
                break;
            case 0:
                sprite.setFrameSequence(frameLeftIdle);
                sprite.transform = 0;
                break;
            case 4:
                sprite.setFrameSequence(frameIdle);
                sprite.transform = 0;
                break;
            case 8:
                sprite.setFrameSequence(frameRightIdle);
                sprite.transform = 0;
                break;
            default:
                break;
        }
        state = 12;
    }

    /**
     * Restores the standing pose for the facing, mirrored for right.
     */
    private void setIdleAnimation(byte dir) {
        switch (dir) {
            case -8:
                sprite.setFrameSequence(frameSide);
                sprite.transform = 2;
                return;
            case 0:
                sprite.setFrameSequence(frameDown);
                sprite.transform = 0;
                break;
            case 4:
                sprite.setFrameSequence(frameUp);
                sprite.transform = 0;
                return;
            case 8:
                sprite.setFrameSequence(frameSide);
                sprite.transform = 0;
                return;
            default:
                break;
        }
    }

    /**
     * Every other weapon is emptied and disabled, and the chosen one gets maxAmmo.
     */
    public final void setWeapon(int weapon) {
        for (int i = 0; i < 9; i++) {
            if (i != weapon) {
                ammo[i] = 0;
                weaponReady[i] = false;
            }
        }
        direction = (byte) weapon;
        startingAmmo = ammo[direction] = PlayerStats.maxAmmo;
        // Only the local player's unit updates the HUD: the ammo text and the weapon icon frame
        // weapon + 2, so weapon 1 shows frame 3.
        if (team == GameState.playerTeam && slot == GameState.playerSlot) {
            GameRules.hudTexts[3] = new FontText(new StringBuffer().append(ammo[direction]).append("").toString());
            GameRules.guiSprite.setFrame(direction - 1 + 3);
        }
    }

    /**
     * The shot argument is always replaced here. Weapons other than 7 and 8 become projectiles in
     * layer 2 with a frame and offset by direction; 7 and 8 are placed in layer 0 only when that
     * ground cell is empty, and otherwise nothing is spawned and no ammo is used.
     */
    private void spawnShot(Decoration shot, byte weapon, short x, short y, byte direction, short index) {
        if (weapon != 7 && weapon != 8) {
            shot = new Decoration(weapon, x, y, index, slot, team);
            if (playSound) {
                if (weapon == 2) {
                    Game.sound.play(4, 1);
                } else {
                    Game.sound.play(3, 1);
                }
            }
            setFireAnimation(facingDir);
            switch (direction) {
                case -8:
                    // Weapon 5 keeps its default frame and transform.
                    if (weapon != 5) {
                        shot.sprite.setFrame(2);
                        shot.sprite.transform = 2;
                    }
                    shot.offsetX = 0;
                    shot.offsetY = 12;
                    break;
                case 0:
                    if (weapon != 5) {
                        shot.sprite.setFrame(1);
                        shot.sprite.transform = 0;
                    }
                    shot.offsetY = 0;
                    shot.offsetX = 12;
                    break;
                case 4:
                    if (weapon != 5) {
                        shot.sprite.setFrame(0);
                        shot.sprite.transform = 0;
                    }
                    shot.offsetY = 0;
                    shot.offsetX = 12;
                    break;
                case 8:
                    if (weapon != 5) {
                        shot.sprite.setFrame(2);
                        shot.sprite.transform = 0;
                    }
                    shot.offsetX = 0;
                    shot.offsetY = 12;
                    break;
                default:
                    break;
            }
        } else if (LevelManager.cells[0][x][y] == null) {
            // weapons 7 and 8 are laid on the ground layer
            shot = new Decoration(weapon, x, y, index, slot, team);
            shot.sprite.setFrame(0);
            Midlet.vibrate(250);
        }
        // The direction parameter hides the field: the shot gets the facing, while the HUD below
        // shows ammo of the current weapon.
        if (shot != null) {
            shot.direction = direction;
            shot.originX = x;
            shot.originY = y;
            shot.stateTime = Midlet.lastFrameTime;
            if (team == GameState.playerTeam && slot == GameState.playerSlot) {
                shot.counted = true;
            }
            if (weapon != 7 && weapon != 8) {
                LevelManager.cells[2][x][y] = shot;
            } else {
                LevelManager.cells[0][x][y] = shot;
            }
            GameRules.projectiles[index] = shot;
            // Ammo is taken from the weapon actually fired, which fire may have switched.
            ammo[weapon]--;
            if (team == GameState.playerTeam && slot == GameState.playerSlot) {
                GameRules.hudTexts[3] = new FontText(new StringBuffer().append(ammo[this.direction]).append("").toString());
            }
            shotsFired++;
            moved = true;
            state = 12;
        }
    }

    /**
     * In single player the unit goes back to its spawn and uses up one respawn; unit 0 of team 0
     * first takes its current tile as its spawn. In multiplayer it moves only when menuIndex is
     * 1 or the respawn is forced, with respawns reset to 0.
     */
    public final void respawn(boolean forced, int x, int y) {
        if (!GameRules.multiplayer) {
            // Unit 0 of team 0 first takes its current tile as its spawn.
            if (team == 0 && slot == 0) {
                super.originX = tileX;
                super.originY = tileY;
            }
            moveTo(super.originX, super.originY);
            respawnsLeft--;
            if (team == GameState.playerTeam && slot == GameState.playerSlot) {
                GameRules.lossCount++;
            }
        } else {
            facingDir = 4;
            if (GameState.menuIndex == 1 || forced) {
                if (team == GameState.playerTeam && slot == GameState.playerSlot) {
                    setWeapon(1);
                }
                // In multiplayer respawns are not counted down but set to 0; when menuIndex is not
                // 1 and the respawn is not forced the unit is revived where it stands.
                respawnsLeft = 0;
                if (!forced) {
                    // Game mode 1 picks a spawn by team side, other modes any spawn.
                    if (GameState.gameMode == 1) {
                        LevelManager.pickRespawnSideAt((byte) team);
                    } else {
                        LevelManager.pickRespawn();
                    }
                    moveTo(LevelManager.respawnX, LevelManager.respawnY);
                } else {
                    moveTo(x, y);
                }
            }
        }
        resetTimers();
        state = 2;
        showEffect = false;
        exploded = false;
        patrolWaypoint = -1;
        // A pending order is dropped unless the unit follows the player's keys.
        if (command != -1) {
            command = -2;
        }
        switch (facingDir) {
            case -8:
                sprite.setFrameSequence(frameSide);
                break;
            case 0:
                sprite.setFrameSequence(frameDown);
                break;
            case 4:
                sprite.setFrameSequence(frameUp);
                break;
            case 8:
                sprite.setFrameSequence(frameSide);
                break;
            default:
                break;
        }
        // Stats are restored from the stored limits: power from threshold, shield from capacity,
        // hitPoints from percentMax and health from maxHealth.
        super.power = super.threshold;
        super.shield = super.capacity;
        hitPoints = percentMax;
        health = maxHealth;
        // Previous and current tile match so later moves release only this tile.
        prevX = tileX;
        prevY = tileY;
        destroyed = false;
        if (team == GameState.playerTeam && slot == GameState.playerSlot) {
            GameRules.hudTexts[0] = new FontText(new StringBuffer().append(respawnsLeft).append("").toString());
            // Shield and health are shown as percentages of 150.
            GameRules.hudTexts[1] = new FontText(new StringBuffer().append(super.shield * 100 / 150).append("").toString());
            GameRules.hudTexts[2] = new FontText(new StringBuffer().append(health * 100 / 150).append("").toString());
        }
        LevelManager.cells[1][tileX][tileY] = this;
    }

    /**
     * Returns the projectile slot used, or entityIndex unchanged when the unit is not active. A
     * caller may pass a slot, or -1 to search downward from lastProjectileIndex, wrapping at 0,
     * for a free one; after firing the search start moves one slot lower.
     */
    public final int fire(int x, int y, byte direction, byte weapon, int entityIndex) {
        if (command != -1) {
            command = -2;
        }
        if (isActive()) {
            // out of ammo: fall back to the next lower weapon that has some
            if (ammo[weapon] <= 0 && GameRules.isBotSlot((byte) team, (byte) slot) && GameRules.multiplayer
                    && GameState.menuIndex == 1) {
                // Multiplayer bots with menuIndex 1 fall back to the highest lower weapon with
                // ammo. Example: weapons 4 and 3 empty and 2 loaded switches to 2.
                for (byte candidate = weapon; candidate >= 0; candidate--) {
                    if (ammo[candidate] > 0) {
                        this.direction = candidate;
                        weapon = this.direction;
                        break;
                    }
                }
            }
            if (ammo[weapon] > 0) {
                if (entityIndex == -1) {
                    while (GameRules.projectiles[GameRules.lastProjectileIndex] != null) {
                        GameRules.lastProjectileIndex--;
                        if (GameRules.lastProjectileIndex < 0) {
                            GameRules.lastProjectileIndex = GameRules.projectiles.length - 1;
                        }
                    }
                    entityIndex = GameRules.lastProjectileIndex;
                }
                if (entityIndex >= 0) {
                    GameRules.lastProjectileIndex = entityIndex - 1;
                    spawnShot(null, weapon, (short) x, (short) y, direction, (short) entityIndex);
                    // For weapons other than 7 and 8, x, y is the tile in front, so the tile
                    // marked is the unit's own.
                    switch (facingDir) {
                        case -8:
                            LevelManager.markVisited(x - 1, y);
                            break;
                        case 0:
                            LevelManager.markVisited(x, y - 1);
                            break;
                        case 4:
                            LevelManager.markVisited(x, y + 1);
                            break;
                        case 8:
                            LevelManager.markVisited(x + 1, y);
                            break;
                        default:
                            break;
                    }
                }
                if (GameRules.lastProjectileIndex < 0) {
                    GameRules.lastProjectileIndex = GameRules.projectiles.length - 1;
                }
            } else if (state != 11) {
                state = 2;
            }
        }
        return entityIndex;
    }

    /**
     * Bot slots with menuIndex 2 never start the death sequence here.
     */
    private boolean canBeDestroyed() {
        if (GameState.menuIndex == 2 && GameRules.isBotSlot((byte) team, (byte) slot)) {
            return false;
        }
        return true;
    }

    /**
     * Per-frame update. Input and orders are handled while the unit is active, and then the state
     * machine advances. Units with health at or below 0 switch to the exploding state, 11.
     */
    public final void update() {
        if (isActive()) {
            // Death starts once; in multiplayer only when menuIndex is 1.
            if (canBeDestroyed() && health <= 0 && !exploded
                    && (!GameRules.multiplayer || GameRules.multiplayer && GameState.menuIndex == 1)) {
                lastSpriteTime = Midlet.lastFrameTime;
                sprite.setFrameSequence(frameDeath);
                sprite.setFrame(0);
                hitPoints = 0;
                health = 0;
                state = 11;
                // 1 to 5 flames with offsets from -5 to 5 pixels.
                this.flameCount = (byte) (1 + Math.abs(random.nextInt() % 5));
                byte flame = this.flameCount;
                while (--flame >= 0) {
                    flameOffsets[flame][0] = (short) (random.nextInt() % 6);
                    flameOffsets[flame][1] = (short) (random.nextInt() % 6);
                }
                destroyed = true;
                explosionStart = Midlet.lastFrameTime;
                burnStart = Midlet.lastFrameTime;
                exploded = true;
                showEffect = true;
                moved = true;
                // The local player's unit and stationary units play sound 7 with shake 2; others
                // use sound 6 and shake 3 only when playSound is set.
                if (slot == GameState.playerSlot && team == GameState.playerTeam || super.speed == 0) {
                    Game.sound.play(7, 1);
                    GameRules.startShake((short) 2);
                } else if (playSound) {
                    Game.sound.play(6, 1);
                    GameRules.startShake((short) 3);
                }
            } else {
                // expire timed effects
                if (slowdown != 0 && Midlet.lastFrameTime - slowdownStart > pulseDuration) {
                    slowdown = 0;
                }
                if (Midlet.lastFrameTime - pulseStart > pulseDuration && pulsing) {
                    pulsing = false;
                    pulseStart = 0L;
                }
                if (Midlet.lastFrameTime - speedBoostStart > speedBoostDuration && super.speedMultiplier != 1) {
                    super.speedMultiplier = 1;
                    speedBoostStart = 0L;
                }
                if (Midlet.lastFrameTime - fireBoostStart > fireBoostDuration && super.fireRateMultiplier != 1) {
                    super.fireRateMultiplier = 1;
                    fireBoostStart = 0L;
                }
                // A pulsing unit stays idle. Otherwise the chain below checks fire, left (8),
                // right (-8), up (4) and down (0) in that order, each taken from command or, when
                // command is -1 and this is the local player's unit, from the matching key; moved
                // makes every branch fall through.
                if (pulsing) {
                    if (state != 11) {
                        state = 2;
                    }
                } else if (command != 10 && (command != -1 || !InputManager.selectPressed || team != GameState.playerTeam
                        || slot != GameState.playerSlot) || moved) {
                    if (command != 8 && (command != -1 || !InputManager.leftPressed || team != GameState.playerTeam
                            || slot != GameState.playerSlot) || moved) {
                        if (command != -8 && (command != -1 || !InputManager.rightPressed || team != GameState.playerTeam
                                || slot != GameState.playerSlot) || moved) {
                            if (command != 4 && (command != -1 || !InputManager.upPressed || team != GameState.playerTeam
                                    || slot != GameState.playerSlot) || moved) {
                                if ((command == 0 || command == -1 && InputManager.downPressed && team == GameState.playerTeam
                                        && slot == GameState.playerSlot) && !moved) {
                                    // Already facing the way: start a move once 300 ms have passed
                                    // since the last turn; otherwise begin a turn (state 9), which
                                    // the end of update turns into the animation.
                                    if (facingDir == 0) {
                                        if (Midlet.lastFrameTime - turnTime > 300L) {
                                            state = 7;
                                            // Delay is proportional to speed minus slowdown and to
                                            // the tile's speed factor. Example: multiplier 1,
                                            // speed 50, factor 100, percentScale 100 gives
                                            // 24*50*100/10000 = 12.
                                            super.currentDelay = 24 * super.speedMultiplier * (super.speed - slowdown)
                                                    * LevelManager.getSpeedFactor(this.tileX, this.tileY)
                                                    / (LevelManager.percentScale * 100);
                                            super.baseDelay = super.currentDelay;
                                            // nextDelay is the same formula for the tile being
                                            // entered; advanceMove blends between the two while
                                            // crossing.
                                            nextDelay = 24 * super.speedMultiplier * (super.speed - slowdown)
                                                    * LevelManager.getSpeedFactor(this.tileX, this.tileY + 1)
                                                    / (LevelManager.percentScale * 100);
                                            lastMoveTime = Midlet.lastFrameTime;
                                            sprite.setFrameSequence(frameDown);
                                            sprite.transform = 0;
                                            // A full tile of progress makes advanceMove's first
                                            // tryMove enter the next tile at once; the sprite is
                                            // then drawn 24 pixels back and slides forward.
                                            moveProgress = 24;
                                            if (command != -1) {
                                                command = -2;
                                            }
                                        }
                                    } else {
                                        state = 9;
                                        previousFacing = facingDir;
                                        facingDir = 0;
                                        turnTime = Midlet.lastFrameTime;
                                        moved = true;
                                    }
                                }
                            } else if (facingDir == 4) {
                                if (Midlet.lastFrameTime - turnTime > 300L) {
                                    state = 7;
                                    super.currentDelay = 24 * super.speedMultiplier * (super.speed - slowdown)
                                            * LevelManager.getSpeedFactor(this.tileX, this.tileY)
                                            / (LevelManager.percentScale * 100);
                                    super.baseDelay = super.currentDelay;
                                    nextDelay = 24 * super.speedMultiplier * (super.speed - slowdown)
                                            * LevelManager.getSpeedFactor(this.tileX, this.tileY - 1)
                                            / (LevelManager.percentScale * 100);
                                    lastMoveTime = Midlet.lastFrameTime;
                                    sprite.setFrameSequence(frameUp);
                                    sprite.transform = 0;
                                    moveProgress = 24;
                                    if (command != -1) {
                                        command = -2;
                                    }
                                }
                            } else {
                                state = 9;
                                previousFacing = facingDir;
                                facingDir = 4;
                                turnTime = Midlet.lastFrameTime;
                                moved = true;
                            }
                        } else if (facingDir == -8) {
                            if (Midlet.lastFrameTime - turnTime > 300L) {
                                state = 7;
                                super.currentDelay = 24 * super.speedMultiplier * (super.speed - slowdown)
                                        * LevelManager.getSpeedFactor(this.tileX, this.tileY)
                                        / (LevelManager.percentScale * 100);
                                super.baseDelay = super.currentDelay;
                                nextDelay = 24 * super.speedMultiplier * (super.speed - slowdown)
                                        * LevelManager.getSpeedFactor(this.tileX + 1, this.tileY)
                                        / (LevelManager.percentScale * 100);
                                lastMoveTime = Midlet.lastFrameTime;
                                sprite.setFrameSequence(frameSide);
                                sprite.transform = 2;
                                moveProgress = 24;
                                if (command != -1) {
                                    command = -2;
                                }
                            }
                        } else {
                            state = 9;
                            previousFacing = facingDir;
                            facingDir = -8;
                            turnTime = Midlet.lastFrameTime;
                            moved = true;
                        }
                    } else if (facingDir == 8) {
                        if (Midlet.lastFrameTime - turnTime > 300L) {
                            state = 7;
                            super.currentDelay = 24 * super.speedMultiplier * (super.speed - slowdown)
                                    * LevelManager.getSpeedFactor(this.tileX, this.tileY)
                                    / (LevelManager.percentScale * 100);
                            super.baseDelay = super.currentDelay;
                            nextDelay = 24 * super.speedMultiplier * (super.speed - slowdown)
                                    * LevelManager.getSpeedFactor(this.tileX - 1, this.tileY)
                                    / (LevelManager.percentScale * 100);
                            lastMoveTime = Midlet.lastFrameTime;
                            sprite.setFrameSequence(frameSide);
                            sprite.transform = 0;
                            moveProgress = 24;
                            if (command != -1) {
                                command = -2;
                            }
                        }
                    } else {
                        state = 9;
                        previousFacing = facingDir;
                        facingDir = 8;
                        turnTime = Midlet.lastFrameTime;
                        moved = true;
                    }
                } else if (Midlet.lastFrameTime - lastFireTime > reloadDelays[direction] * reloadFactor
                        / (100 * super.fireRateMultiplier)) {
                    // fire at the tile in front
                    int fireX = this.tileX;
                    int fireY = this.tileY;
                    // Weapons 7 and 8 are placed on the unit's own tile.
                    if (direction != 7 && direction != 8) {
                        switch (facingDir) {
                            case -8:
                                fireX++;
                                break;
                            case 0:
                                fireY++;
                                break;
                            case 4:
                                fireY--;
                                break;
                            case 8:
                                fireX--;
                                break;
                            default:
                                break;
                        }
                    }
                    int shotIndex = -1;
                    // Shots are only created in single player or when menuIndex is 1, and only on
                    // tiles inside the map.
                    if ((GameState.menuIndex == 1 || !GameRules.multiplayer) && fireX >= 0
                            && fireX < LevelManager.mapWidth && fireY >= 0 && fireY < LevelManager.mapHeight) {
                        shotIndex = fire(fireX, fireY, facingDir, direction, -1);
                    }
                    // In multiplayer the new projectile moves one step at once.
                    if (GameRules.multiplayer && (GameState.menuIndex == 1 || !GameRules.multiplayer)
                            && shotIndex != -1 && GameRules.projectiles[shotIndex] != null) {
                        GameRules.projectiles[shotIndex].step();
                    }
                    // The reload timer restarts even when no shot was made.
                    lastFireTime = Midlet.lastFrameTime;
                    offsetX = 0;
                    offsetY = 0;
                    moveProgress = 0;
                }
            }
        }

        switch (state) {
            // Idle: the unit occupies only its current tile, and any order that started nothing
            // during this call is dropped.
            case 2:
                if (LevelManager.cells[1][prevX][prevY] == this) {
                    LevelManager.cells[1][prevX][prevY] = null;
                }
                LevelManager.cells[1][this.tileX][this.tileY] = this;
                moved = false;
                effectSprite.setFrame(0);
                if (command != -1) {
                    command = -2;
                }
                offsetX = 0;
                offsetY = 0;
                moveProgress = 0;
                switch (facingDir) {
                    case -8:
                        sprite.transform = 2;
                        break;
                    case 0:
                        sprite.transform = 0;
                        break;
                    case 4:
                        sprite.transform = 0;
                        break;
                    case 8:
                        sprite.transform = 0;
                        break;
                    default:
                        break;
                }
                break;
            // moveKeyHeld takes the key for the current facing, which advanceMove reads to decide
            // whether to carry on into the next tile.
            case 7: {
                int dx = 0;
                int dy = 0;
                switch (facingDir) {
                    case -8:
                        PlayerStats.moveKeyHeld = InputManager.rightPressed;
                        dx = 1;
                        dy = 0;
                        break;
                    case 0:
                        PlayerStats.moveKeyHeld = InputManager.downPressed;
                        dx = 0;
                        dy = 1;
                        break;
                    case 4:
                        PlayerStats.moveKeyHeld = InputManager.upPressed;
                        dx = 0;
                        dy = -1;
                        break;
                    case 8:
                        PlayerStats.moveKeyHeld = InputManager.leftPressed;
                        dx = -1;
                        dy = 0;
                        break;
                    default:
                        break;
                }
                advanceMove(dx, dy);
                break;
            }
            case 11:
                // the fire key skips the wait before the explosion
                if (!GameRules.multiplayer && Midlet.lastFrameTime - explosionStart > skipDelay && InputManager.selectPressed
                        && team == GameState.playerTeam && slot == GameState.playerSlot) {
                    // Clearing the start time makes the delay check below pass at once.
                    explosionStart = 0L;
                    InputManager.selectPressed = false;
                }
                // After the delay the effect advances every spriteInterval; past half its sequence
                // the body shows frameHit, and at its end the unit starts burning.
                if (Midlet.lastFrameTime - explosionStart > explosionDelay) {
                    showEffect = true;
                    if (Midlet.lastFrameTime - lastSpriteTime > this.spriteInterval) {
                        if (effectSprite.frameIndex > 0
                                && effectSprite.frameIndex < effectSprite.frameSequence.length - 1) {
                            loopEffect = true;
                        } else {
                            loopEffect = false;
                        }
                        if (effectSprite.frameIndex + 1 < effectSprite.frameSequence.length) {
                            if (effectSprite.frameIndex >= effectSprite.frameSequence.length >> 1) {
                                sprite.setFrameSequence(frameHit);
                                sprite.setFrame(0);
                            }
                            effectSprite.nextFrame();
                        } else {
                            effectSprite.setFrame(0);
                            // Burning, state 40, with 5 to 10 flames, only in single player or
                            // when menuIndex is 1.
                            if (!GameRules.multiplayer || GameState.menuIndex == 1) {
                                // 5 to 10 flames with offsets from -7 to 7 pixels.
                                this.flameCount = (byte) (5 + Math.abs(random.nextInt() % 6));
                                byte flame = this.flameCount;
                                while (--flame >= 0) {
                                    flameOffsets[flame][0] = (short) (random.nextInt() % 8);
                                    flameOffsets[flame][1] = (short) (random.nextInt() % 8);
                                }
                                state = 40;
                                effectSprite.setFrameSequence(Strings.burnSequence);
                                burnStart = Midlet.lastFrameTime;
                            }
                        }
                        lastSpriteTime = Midlet.lastFrameTime;
                    }
                }
                break;
            // The firing animation plays at animInterval, and when nextFrame returns true the unit
            // goes back to its standing pose.
            case 12:
                if (Midlet.lastFrameTime - lastAnimTime > animInterval) {
                    if (sprite.nextFrame()) {
                        state = 2;
                        moved = false;
                        setIdleAnimation(facingDir);
                    }
                    lastAnimTime = Midlet.lastFrameTime;
                }
                break;
            case 40:
                if (!GameRules.multiplayer && InputManager.selectPressed && team == GameState.playerTeam && slot == GameState.playerSlot) {
                    // As in state 11, clearing the start time ends the burn wait at once.
                    burnStart = 0L;
                    InputManager.selectPressed = false;
                }
                // Once burning ends and its effect has played, units named by skinNames 13, 15 and 16
                // leave a wreck in the first free bonuses slot.
                if (Midlet.lastFrameTime - burnStart > burnDuration) {
                    showEffect = true;
                    if (Midlet.lastFrameTime - lastSpriteTime > this.spriteInterval) {
                        if (effectSprite.frameIndex > 0
                                && effectSprite.frameIndex < effectSprite.frameSequence.length - 1) {
                            loopEffect = true;
                        } else {
                            loopEffect = false;
                        }
                        lastSpriteTime = Midlet.lastFrameTime;
                        // The effect plays to its end before the wreck, respawn or removal below.
                        if (effectSprite.frameIndex + 1 < effectSprite.frameSequence.length) {
                            effectSprite.nextFrame();
                            break;
                        }
                        // these units leave a wreck behind
                        if (unitName.equals(Strings.skinNames[13]) || unitName.equals(Strings.skinNames[15])
                                || unitName.equals(Strings.skinNames[16])) {
                            // A wreck needs a free bonuses slot; with none free, no wreck is left.
                            for (short e = 0; e < GameRules.bonuses.length; e++) {
                                if (GameRules.bonuses[e] == null) {
                                    Decoration wreck = new Decoration((byte) 25, this.tileX, this.tileY, e, -1, -1);
                                    wreck.index = e;
                                    wreck.offsetX = offsetX;
                                    wreck.offsetY = offsetY;
                                    LevelManager.cells[0][wreck.tileX][wreck.tileY] = wreck;
                                    GameRules.bonuses[e] = wreck;
                                    break;
                                }
                            }
                        }
                        // && binds tighter than ||. In single player the unit respawns only if it
                        // has respawns left. In multiplayer with menuIndex 1 it always respawns,
                        // except teams above 1 in game mode 1.
                        if (respawnsLeft > 0 && !GameRules.multiplayer || GameRules.multiplayer
                                && GameState.menuIndex == 1 && (GameState.gameMode != 1 || team <= 1)) {
                            // respawn sets state 2, so the burning state ends.
                            respawn(false, -1, -1);
                            break;
                        }
                        // In single player a unit with no respawns is removed and frees its tiles.
                        if (!GameRules.multiplayer) {
                            state = 41;
                            LevelManager.cells[1][this.tileX][this.tileY] = null;
                            if (LevelManager.cells[1][prevX][prevY] == this) {
                                LevelManager.cells[1][prevX][prevY] = null;
                            }
                        }
                    }
                }
                break;
            // A removed unit keeps releasing its tiles on every call.
            case 41:
                LevelManager.cells[1][this.tileX][this.tileY] = null;
                if (LevelManager.cells[1][prevX][prevY] == this) {
                    LevelManager.cells[1][prevX][prevY] = null;
                }
                break;
            default:
                break;
        }

        // pick the turn animation from the old and the new direction
        if (state == 9) {
            switch (previousFacing) {
                case -8:
                    switch (facingDir) {
                        case 0:
                            sprite.setFrameSequence(frameDownRight);
                            sprite.transform = 2;
                            break;
                        case 4:
                            sprite.setFrameSequence(frameUpRight);
                            sprite.transform = 2;
                            break;
                        case 8:
                            sprite.setFrameSequence(frameLeft);
                            sprite.transform = 2;
                            break;
                        default:
                            break;
                    }
                    break;
                case 0:
                    switch (facingDir) {
                        case -8:
                            sprite.setFrameSequence(frameDownLeft);
                            sprite.transform = 2;
                            break;
                        case 4:
                            sprite.setFrameSequence(frameBackIdle);
                            sprite.transform = 0;
                            break;
                        case 8:
                            sprite.setFrameSequence(frameDownLeft);
                            sprite.transform = 0;
                            break;
                        default:
                            break;
                    }
                    break;
                case 4:
                    switch (facingDir) {
                        case -8:
                            sprite.setFrameSequence(frameUpLeft);
                            sprite.transform = 2;
                            break;
                        case 0:
                            sprite.setFrameSequence(frameBack);
                            sprite.transform = 2;
                            break;
                        case 8:
                            sprite.setFrameSequence(frameUpLeft);
                            sprite.transform = 0;
                            break;
                        default:
                            break;
                    }
                    break;
                case 8:
                    switch (facingDir) {
                        case -8:
                            sprite.setFrameSequence(frameRight);
                            sprite.transform = 0;
                            break;
                        case 0:
                            sprite.setFrameSequence(frameDownRight);
                            sprite.transform = 0;
                            break;
                        case 4:
                            sprite.setFrameSequence(frameUpRight);
                            sprite.transform = 0;
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
            // turned is only set when the facing really changed.
            if (facingDir != previousFacing) {
                turned = true;
            }
            state = 13;
        }
        // Each turn frame is shown for frameInterval / speedMultiplier; after the last the unit is
        // idle again and the step counter restarts.
        if (state == 13) {
            if (sprite.frameIndex + 1 < sprite.frameSequence.length) {
                // flip the sprite halfway through a reversal
                if (turnStep == maxFrameStep + 1 && previousFacing == 8 && facingDir == -8 && super.speed != 0) {
                    sprite.transform = 2;
                }
                if (turnStep == maxFrameStep + 1 && previousFacing == -8 && facingDir == 8) {
                    sprite.transform = 0;
                }
                // Turn frames advance every frameInterval divided by the speed multiplier.
                // configure sets the interval to 10000/speed, so speed 50 gives 200 ms.
                if (Midlet.lastFrameTime - turnFrameTime > frameInterval / super.speedMultiplier) {
                    sprite.nextFrame();
                    turnFrameTime = Midlet.lastFrameTime;
                    turnStep++;
                }
                moved = true;
            } else {
                if (command != -1) {
                    command = -2;
                }
                state = 2;
                moved = false;
                turnStep = 0;
            }
        }
        boolean bot = GameRules.isBotSlot((byte) team, (byte) slot);
        // A finished turn or tile step in multiplayer cancels the order for the local unit or a
        // bot.
        if (turned && GameRules.multiplayer && (team == GameState.playerTeam && slot == GameState.playerSlot
                || GameState.menuIndex == 1 && bot) && command != -1) {
            command = -2;
        }
        // turned only lasts for one update call.
        turned = false;
    }

    /**
     * A tile is free when it is inside the map, passable (speed factor not 0) and holds no unit
     * other than one with this unit's team and slot.
     */
    private boolean isFree(int x, int y) {
        PlayerStats other;
        if (x >= 0 && x < LevelManager.mapWidth && y >= 0 && y < LevelManager.mapHeight
                && LevelManager.getSpeedFactor(x, y) != 0
                && ((other = LevelManager.cells[1][x][y]) == null || other.team == team && other.slot == slot)) {
            return true;
        }
        return false;
    }

    /**
     * Does nothing until a full 24-pixel tile of progress has built up. Then the unit enters the
     * next tile if it is free, else it stops idle on its synchronized tile with its path cleared.
     */
    private void tryMove(int dx, int dy) {
        if (moveProgress >= 24) {
            if (isFree(tileX + dx, tileY + dy)) {
                moveProgress -= 24;
                // The tile left is released only if this unit still holds it and it differs from
                // the current tile.
                if (LevelManager.cells[1][prevX][prevY] == this && (prevX != tileX || prevY != tileY)) {
                    LevelManager.cells[1][prevX][prevY] = null;
                }
                prevX = tileX;
                prevY = tileY;
                tileX += dx;
                tileY += dy;
                boolean remote = !GameRules.isBotSlot((byte) team, (byte) slot);
                // A remote human unit in multiplayer keeps the synchronized coordinates instead of
                // its own step.
                if ((GameState.playerTeam != team || GameState.playerSlot != slot) && GameRules.multiplayer && remote) {
                    if (syncX != tileX) {
                        tileX = syncX;
                    }
                    if (super.syncY != tileY) {
                        tileY = super.syncY;
                    }
                }
                // currentDelay now uses the tile just left and nextDelay the tile entered.
                super.currentDelay = 24 * super.speedMultiplier * (super.speed - slowdown)
                        * LevelManager.getSpeedFactor(prevX, prevY) / (LevelManager.percentScale * 100);
                super.baseDelay = super.currentDelay;
                nextDelay = 24 * super.speedMultiplier * (super.speed - slowdown)
                        * LevelManager.getSpeedFactor(tileX, tileY) / (LevelManager.percentScale * 100);
                setPosition(tileX, tileY);
                LevelManager.cells[1][tileX][tileY] = this;
                turned = true;
                return;
            }
            snapToSync();
            if (LevelManager.cells[1][prevX][prevY] == this && (prevX != tileX || prevY != tileY)) {
                LevelManager.cells[1][prevX][prevY] = null;
            }
            clearPath();
            prevX = tileX;
            prevY = tileY;
            offsetX = 0;
            offsetY = 0;
            moveProgress = 24;
            moveRemainder = 0;
            state = 2;
        }
    }

    /**
     * Runs once per frame in state 7: tryMove enters the next tile when a full step has built up,
     * elapsed time adds progress, and the unit either stops at the tile or keeps sliding with
     * updated offsets.
     */
    private void advanceMove(int dx, int dy) {
        tryMove(dx, dy);
        // moveRemainder keeps the sub-pixel part in thousandths
        moveRemainder += (int) ((Midlet.lastFrameTime - lastMoveTime) * super.baseDelay * 1000L / moveTime);
        moveProgress += moveRemainder / 1000;
        moveRemainder -= moveRemainder / 1000 * 1000;

        // The step ends at a full tile when the key is released or an AI order drives the unit;
        // with the key held, movement continues into the next tile.
        if (moveProgress >= 24 && (!PlayerStats.moveKeyHeld || command != -1)) {
            if (LevelManager.cells[1][prevX][prevY] == this && (prevX != tileX || prevY != tileY)) {
                LevelManager.cells[1][prevX][prevY] = null;
            }
            prevX = tileX;
            prevY = tileY;
            offsetX = 0;
            offsetY = 0;
            moveProgress = 0;
            LevelManager.cells[1][tileX][tileY] = this;
            state = 2;
            moved = false;
            moveRemainder = 0;
        } else if (state == 7) {
            tryMove(dx, dy);
            // blend the speed of the two tiles while crossing
            if (nextDelay != super.baseDelay) {
                // baseDelay moves linearly from currentDelay to nextDelay with progress. Example:
                // moving up with offsetY 12, current 12 and next 6 gives 12 + (-6)*12*1000/24/1000
                // = 9.
                if (offsetY != 0 && (offsetY < 24 && offsetY > 0 && dy == -1 || offsetY > -24 && offsetY < 0 && dy == 1)) {
                    super.baseDelay = super.currentDelay + (nextDelay - super.currentDelay)
                            * (24 - offsetY * -dy) * 1000 / 24 / 1000;
                }
                if (offsetX != 0 && (offsetX < 24 && offsetX > 0 && dx == -1 || offsetX > -24 && offsetX < 0 && dx == 1)) {
                    super.baseDelay = super.currentDelay + (nextDelay - super.currentDelay)
                            * (24 - offsetX * -dx) * 1000 / 24 / 1000;
                }
            }
            if (dx != 0) {
                // Example: moving right with moveProgress 6 gives offsetX -18, 18 pixels short of
                // the new tile.
                offsetX = moveProgress * dx - 24 * dx;
            }
            if (dy != 0) {
                offsetY = moveProgress * dy - 24 * dy;
            }
        }
        lastMoveTime = Midlet.lastFrameTime;

        // Track frames advance every 70 ms while moving.
        if (Midlet.lastFrameTime - lastTrackTime > 70L) {
            sprite.nextFrame();
            lastTrackTime = Midlet.lastFrameTime;
        }

        if (state == 7) {
            moved = true;
        }
    }

    /**
     * Only for remote human units in multiplayer: moves the unit to syncX, syncY one axis at a
     * time, keeping layer 1 and the previous tile in step, and takes syncFacing.
     */
    private void snapToSync() {
        boolean remote = !GameRules.isBotSlot((byte) team, (byte) slot);
        if ((GameState.playerTeam != team || GameState.playerSlot != slot) && GameRules.multiplayer && remote) {
            if (syncX != tileX) {
                LevelManager.cells[1][tileX][tileY] = null;
                tileX = syncX;
                prevX = tileX;
                LevelManager.cells[1][tileX][tileY] = this;
            }
            if (super.syncY != tileY) {
                LevelManager.cells[1][tileX][tileY] = null;
                tileY = super.syncY;
                prevY = tileY;
                LevelManager.cells[1][tileX][tileY] = this;
            }
            if (facingDir != syncFacing) {
                facingDir = syncFacing;
            }
        }
    }

    public final void render(Graphics graphics) {
        // Tiles are 24 pixels and 12 centres the unit. Example: tile 3, offset -6 and camera 20
        // give 72 + 12 - 6 - 20 = 58.
        transX = (short) (tileX * 24 + 12 + offsetX - TileMap.cameraX);
        transY = (short) (tileY * 24 + 12 + offsetY - TileMap.cameraY);
        sprite.setPosition(transX, transY);
        // Units named by skinNames 15 and 16 are never drawn mirrored.
        if (unitName.equals(Strings.skinNames[16]) || unitName.equals(Strings.skinNames[15])) {
            sprite.transform = 0;
        }
        sprite.draw(graphics);
        for (byte i = 0; i < effects.size(); i++) {
            if (((FloatingText) effects.elementAt(i)).isDone()) {
                effects.removeElementAt(i);
            }
        }
        for (byte i = 0; i < effects.size(); i++) {
            ((FloatingText) effects.elementAt(i)).render(graphics);
        }
        switch (state) {
            case 11:
            case 40: {
                // The flames advance one frame per flashInterval, and a second frame when bit 1 of
                // the frame time is clear.
                if (Midlet.lastFrameTime - lastFlashTime > flashInterval) {
                    fireSprite.nextFrame();
                    if ((Midlet.lastFrameTime & 2L) == 0L) {
                        fireSprite.nextFrame();
                    }
                    lastFlashTime = Midlet.lastFrameTime;
                }
                byte index = fireSprite.frameIndex;
                int length = fireSprite.frameSequence.length;
                byte flame = this.flameCount;
                while (--flame >= 0) {
                    fireSprite.setPosition((short) (transX + flameOffsets[flame][0]),
                            (short) (transY + flameOffsets[flame][1]));
                    // Each flame is drawn at its own offset and two frames further along the
                    // shared sequence, and the shared index is restored afterwards.
                    fireSprite.frameIndex = (byte) ((index + (flame << 1)) % length);
                    fireSprite.draw(graphics);
                }
                fireSprite.frameIndex = index;
                if (showEffect) {
                    // The light sprite is drawn in two halves, the right half mirrored, 24 pixels
                    // up and left of the centre.
                    if (loopEffect && GameCanvas.ready && Game.lightSprite != null) {
                        Game.lightSprite.setPosition((short) (transX - 24), (short) (transY - 24));
                        Game.lightSprite.transform = 0;
                        Game.lightSprite.draw(graphics);
                        Game.lightSprite.setPosition(transX, (short) (transY - 24));
                        Game.lightSprite.transform = 2;
                        Game.lightSprite.draw(graphics);
                    }
                    effectSprite.setPosition(transX, transY);
                    effectSprite.draw(graphics);
                    if (Midlet.lastFrameTime - lastSpriteTime > spriteInterval) {
                        if (effectSprite.frameIndex + 1 < effectSprite.frameSequence.length) {
                            effectSprite.nextFrame();
                        } else {
                            showEffect = false;
                            effectSprite.setFrame(0);
                        }
                        lastSpriteTime = Midlet.lastFrameTime;
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * False while exploding (11), burning (40) or removed (41).
     */
    private boolean isActive() {
        if (state != 11 && state != 40 && state != 41) {
            return true;
        }
        return false;
    }

    /**
     * Draws only for units other than the local player's, and must follow render because it uses
     * transX and transY.
     */
    public final void renderHealth(Graphics graphics) {
        if (team != GameState.playerTeam || slot != GameState.playerSlot) {
            byte index = GameRules.slotIndex((byte) team, (byte) slot);
            // The player name is skipped in game mode 1 for the team at the last index of
            // LevelManager.tanks.
            if (GameRules.multiplayer && GameConfig.showPlayerNames && index < GameRules.menuNames.length
                    && GameRules.menuNames[index] != null
                    && (GameState.gameMode != 1 || team != LevelManager.tanks.length - 1)) {
                GameRules.menuNames[index].drawText(graphics, transX - (GameRules.menuNames[index].totalWidth >> 1),
                        transY - 12 - FontText.lineAdvance);
            }
            int color;
            // In game mode 1 units in teams above 1 are green when sideFlag matches the player's
            // team (true for team 0, false for team 1) and red otherwise; elsewhere the player's
            // team is green.
            if (GameRules.multiplayer && GameState.gameMode == 1 && team > 1) {
                if (GameState.playerTeam == 0 && sideFlag || GameState.playerTeam == 1 && !sideFlag) {
                    color = 0x00FF00;
                } else {
                    color = 0xFF0000;
                }
            } else if (team == GameState.playerTeam) {
                color = 0x00FF00;
            } else {
                color = 0xFF0000;
            }
            graphics.setColor(color);
            // Bars are 24 pixels wide at full value. This divides by zero if maxHealth or capacity is
            // 0.
            int healthWidth = 24 * this.health / maxHealth;
            // Example: health 75 of 150 gives a 12-pixel bar, 13 pixels above the centre.
            graphics.fillRect(transX - 12, transY - 1 - 12, healthWidth, 2);
            // shield bar
            graphics.setColor(0x0000FF);
            // Example: shield 150 of capacity 150 fills all 24 pixels, 15 pixels above the centre.
            int shieldWidth = 24 * super.shield / super.capacity;
            graphics.fillRect(transX - 12, transY - 3 - 12, shieldWidth, 2);
        }
    }
}
