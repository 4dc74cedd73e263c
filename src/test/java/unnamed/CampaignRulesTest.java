package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules under the campaign, on the first mission: damage, pickups, hits, goals. */
public class CampaignRulesTest
{
	private Unit me;
	// the mission's two enemy tanks, off the map
	private Unit e0, e1;

	@BeforeClass
	public static void phone()
	{
		// The campaign is set up once for the class; each test starts the first mission afresh.
		Mission.newCampaign();
	}

	/** The first mission afresh, its enemies kept off the map; me stands at 2,13 facing up. */
	@Before
	public void mission()
	{
		GameRules.state = 4;
		GameRules.levelIndex = 0;
		GameRules.lastLevelId = 10;
		Game.startMission();
		Mission.awaitBriefing();
		Mission.start();
		e0 = LevelManager.tanks[1][0];
		e1 = LevelManager.tanks[1][1];
		Mission.alone();
		me = Mission.me();
	}

	@Test
	public void exactShieldsSlowingShellsWrecksAndBonusLimits()
	{
		// Exactly the shield left: shield gone, health whole, the damage counted.
		PlayerStats tank = new PlayerStats();
		tank.team = 1;
		tank.capacity = 150;
		tank.maxHealth = 150;
		tank.health = 150;
		tank.shield = 30;
		// Shell 1 does 30: shield 30 takes all of it, and penalty counts damage taken whether by
		// shield or health.
		tank.receive(effect(1));
		assertEquals(0, tank.shield);
		assertEquals(150, tank.health);
		assertEquals(30, tank.penalty);

		// Freezing shells (80) do a quarter past the shield and slow the tank; ice rockets (20)
		// do four times as much.
		tank.speed = 100;
		tank.shield = 40;
		// 80 against shield 40 leaves 40, a quarter of which is 10: health 150 -> 140. Ice 20 * 4
		// = 80 gives 60. Penalty grows by 40 + 10 + 80 = 130 to 160.
		tank.receive(effect(4));
		assertEquals(0, tank.shield);
		assertEquals(140, tank.health);
		// With speed 100 the freezing shell sets slowdown 50.
		assertEquals(50, tank.slowdown);
		tank.receive(effect(5));
		assertEquals(60, tank.health);
		assertEquals(160, tank.penalty);

		// A destroyed tank counts no more damage.
		tank.destroyed = true;
		tank.receive(effect(2));
		assertEquals(160, tank.penalty);

		// Shield and repair stop at the maximum, ammunition at 999.
		me.shield = 120;
		me.power = 80;
		// Shield 120 plus the bonus stops at 150. The repair stops at health 150 and hitPoints
		// 100.
		me.receive(effect(12));
		assertEquals(150, me.shield);
		me.health = 120;
		me.hitPoints = 80;
		me.receive(effect(15));
		assertEquals(150, me.health);
		assertEquals(100, me.hitPoints);
		me.ammo[3] = 950;
		me.receive(effect(18));
		assertEquals(999, me.ammo[3]);

		// Turbo and fast reload exclude each other and run out after a minute.
		me.receive(effect(24));
		assertEquals(2, me.fireRateMultiplier);
		me.receive(effect(14));
		assertEquals(2, me.speedMultiplier);
		assertEquals(1, me.fireRateMultiplier);
		// Turbo still runs after 1990 frames and has ended by 2010.
		Phone.frames(1990);
		assertEquals(2, me.speedMultiplier);
		Phone.frames(20);
		assertEquals(1, me.speedMultiplier);
	}

	@Test
	public void shotsHitHarderFromBehindMinesSpareTheirOwnerBonusesCountOnce()
	{
		// A shell (30) flying left along row 14 hits the tank standing at 2,14: from the front
		// three quarters of it, from behind five quarters, from the side all of it.
		me.moveTo(2, 14);
		int[] facings = { -8, 8, 4 };
		// Shell 30 flying left: facing -8 meets it head-on, 30 * 3 / 4 = 22. Facing 8 is hit from
		// behind, 30 * 5 / 4 = 37. Facing 4 is hit side-on, 30.
		int[] damage = { 22, 37, 30 };
		for (int i = 0; i < facings.length; i++)
		{
			me.facingDir = (byte) facings[i];
			me.shield = 150;
			Decoration shell = enemyShell(e0, 6, 14);
			assertTrue(Mission.until(() -> shell.state != 1, 100));
			assertEquals(2, shell.tileX);
			assertEquals("facing " + facings[i], 150 - damage[i], me.shield);
		}

		// A shell bursting on concrete is a miss; only the player's own count against its aim.
		int missed = GameRules.shotsMissed;
		Decoration wild = enemyShell(e0, 1, 13);
		assertTrue(Mission.until(() -> wild.state != 1, 100));
		// Fired from 1,13 to the left, the shell bursts on column 0.
		assertEquals(0, wild.tileX);
		me.facingDir = 8;
		Phone.press(Phone.FIRE);
		// The player's own shell appears in layer 2 of the cell in front, column 1.
		Decoration own = (Decoration) LevelManager.cells[2][1][14];
		assertTrue(Mission.until(() -> own.state != 1, 100));
		assertEquals(missed + 1, GameRules.shotsMissed);

		// A mine laid by the tank does not go off under it; driven off and back on, it does.
		Phone.frames(40);
		me.direction = 8;
		// One mine in slot 8 and shield 0, so the blast shows in health.
		me.ammo[8] = 1;
		me.facingDir = 4;
		me.shield = 0;
		Phone.press(Phone.FIRE);
		Decoration mine = (Decoration) LevelManager.cells[0][2][14];
		assertEquals(8, mine.effectType);
		Phone.frames(20);
		assertEquals(150, me.health);
		Mission.drive(Phone.UP, () -> me.tileY == 13, 100);
		Phone.frames(5);
		assertTrue(mine.active);
		Mission.drive(Phone.DOWN, () -> me.tileY == 14, 200);
		assertEquals(2, mine.state);
		assertTrue(me.health < 150);

		// A life bonus under a standing tank counts once.
		mission();
		int lives = me.respawnsLeft;
		Mission.bonus(13, 2, 12);
		Mission.drive(Phone.UP, () -> me.tileY == 12, 100);
		Phone.frames(30);
		assertEquals(lives + 1, me.respawnsLeft);
		// A taken bonus leaves its cell empty.
		assertNull(LevelManager.cells[0][2][12]);
	}

	@Test
	public void eachGoalWinsAndEachFailureLoses()
	{
		// Our tank: out of lives and health loses; health or lives left go on; gone loses.
		me.respawnsLeft = 0;
		me.health = 0;
		assertEquals(22, check());
		me.health = 1;
		// Health 1 with no lives left still goes on.
		assertEquals(3, check());
		me.respawnsLeft = 3;
		me.health = 0;
		assertEquals(3, check());
		me.health = 150;
		LevelManager.tanks[0][0] = null;
		assertEquals(22, check());
		LevelManager.tanks[0][0] = me;

		// Must die: only the listed tank counts.
		LevelManager.tanks[1][0] = e0;
		LevelManager.tanks[1][1] = e1;
		LevelManager.mustDie = new short[][] { { 1, 1, 1 } };
		assertEquals(3, check());
		LevelManager.tanks[1][1] = null;
		// With the listed enemy still there the mission goes on; once it is gone, the mission is
		// won.
		assertEquals(21, check());
		LevelManager.mustDie = null;

		// Time limit: won when the clock is under a second, lost when a unit to keep alive is gone.
		LevelManager.timeLimit = 60000;
		GameRules.timeLeft = 5000;
		assertEquals(3, check());
		// 999 ms is under a second.
		GameRules.timeLeft = 999;
		assertEquals(21, check());
		LevelManager.aliveInTime = new short[][] { { 0, 1, 0 } };
		assertEquals(21, check());
		LevelManager.tanks[1][0] = null;
		assertEquals(22, check());
		LevelManager.aliveInTime = null;
		LevelManager.timeLimit = 0;

		// Our tank to the area 12,2 (2 by 2): won only standing still inside it.
		LevelManager.insideTargets = new short[] { 12, 2, 2, 2 };
		LevelManager.insideOurTank = true;
		assertEquals(3, check());
		// Area 12,2 of 2x2 covers columns 12-13 and rows 2-3, so 13,3 is its last cell. offsetY 5
		// is between cells, not standing still.
		me.tileX = 13;
		me.tileY = 3;
		me.offsetY = 5;
		assertEquals(3, check());
		me.offsetY = 0;
		assertEquals(21, check());

		// Escorts to the area: every one inside wins, one outside waits, one gone loses; the same
		// after all enemies are gone, the escorts holding their ground.
		for (int killAll = 0; killAll < 2; killAll++)
		{
			LevelManager.killAllTanks = killAll == 1;
			LevelManager.insideWho = new short[] { 0, 1 };
			LevelManager.insideWhoCells = new short[][] { { 0, 1, 0 }, { 1, 1, 1 } };
			LevelManager.tanks[1][0] = e0;
			LevelManager.tanks[1][1] = e1;
			e0.hold = e1.hold = true;
			e0.tileX = e1.tileX = 12;
			e0.tileY = 2;
			e1.tileY = 3;
			// e0 at 12,2 and e1 at 12,3 are both inside; moving e0 to row 4 leaves one outside.
			assertEquals(21, check());
			e0.tileY = 4;
			assertEquals("killAll " + killAll, 3, check());
			e0.tileY = 2;
			LevelManager.tanks[1][0] = null;
			assertEquals(22, check());
		}
		LevelManager.killAllTanks = false;
		LevelManager.insideTargets = null;
		LevelManager.insideWhoCells = null;

		// Keep out of an area: a listed tank inside loses, all of them gone wins.
		LevelManager.dieInsideOutside = new short[] { 5, 5, 3, 3 };
		LevelManager.dieInsideOutsideWho = new short[][] { { 0, 1, 0 }, { 1, 1, 1 } };
		LevelManager.tanks[1][0] = e0;
		LevelManager.tanks[1][1] = e1;
		e0.tileX = 1;
		e1.tileX = 6;
		e1.tileY = 6;
		assertEquals(22, check());
		e1.tileX = 9;
		assertEquals(3, check());
		LevelManager.tanks[1][0] = null;
		LevelManager.tanks[1][1] = null;
		assertEquals(21, check());
	}

	@Test
	public void aSceneLaysEachObjectOnceAndLeavesAGroupsBadIdsOut() throws Exception
	{
		// The first mission's map with two objects of the ninth kind, and a group of the one
		// tank defined, one without a skin and one that is no number.
		String scene = "tileset=tileset01\nmapName=a01_m00_p01.map\nmapW=16\nmapH=16\nnumtile=8\n"
				+ "tCl0Skin=skin00\ntCl0X=2\ntCl0Y=13\ntCount=2\nt0Skin=skin09\nt0X=11\nt0Y=14\n"
				+ "t1X=5\nt1Y=5\ntGroup=1\ngr0=0;1;x\nprop08X=6;7\nprop08Y=5;5\n";
		RecordStore store = RecordStore.openRecordStore("scene.txt", true);
		// The scene is ASCII only, so its length equals the length of its bytes.
		store.addRecord(scene.getBytes(), 0, scene.length());
		store.closeRecordStore();
		GameRules.state = 4;
		Game.startMission();
		GameRules.mapFile = "scene.txt";
		Mission.awaitBriefing();
		Mission.start();
		assertEquals(2, GameRules.itemCount);
		assertEquals(3, LevelManager.tanks[1].length);
		assertSame(LevelManager.tanks[1][0], LevelManager.cells[1][11][14]);
		assertNull(LevelManager.tanks[1][1]);
		assertNull(LevelManager.tanks[1][2]);
	}

	/** One goal check from the mission running; answers the state it left: 3 on, 21 won, 22 lost. */
	private static int check()
	{
		GameRules.state = 3;
		LevelManager.checkWinLose();
		return GameRules.state;
	}

	/** A shell or a bonus of type, as receive takes it from a hit or a pickup. */
	private static Decoration effect(int type)
	{
		return new Decoration((byte) type, 0, 0, -1, -1, -1);
	}

	/** A shell of an enemy tank off the map, fired from x, y to the left as its AI does. */
	private static Decoration enemyShell(Unit shooter, int x, int y)
	{
		shooter.facingDir = 8;
		// fire answers an index into GameRules.projectiles.
		return GameRules.projectiles[shooter.fire(x, y, (byte) 8, (byte) 1, -1)];
	}
}
