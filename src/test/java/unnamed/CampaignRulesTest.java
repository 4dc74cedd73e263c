package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules under the campaign, on the first mission: damage, pickups, hits, routes, goals. */
public class CampaignRulesTest
{
	private Unit me;
	// the mission's two enemy tanks, off the map
	private Unit e0, e1;

	@BeforeClass
	public static void phone()
	{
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
	public void damageGoesToTheShieldFirstThenToHealth()
	{
		PlayerStats tank = new PlayerStats();
		tank.team = 1;
		tank.capacity = 150;
		tank.maxHealth = 150;

		// 30 of a 150 shield: the shield takes it all; its share of the threshold follows.
		tank.current = 150;
		tank.health = 150;
		tank.receive(shot(1));
		assertEquals(120, tank.current);
		assertEquals(150, tank.health);
		assertEquals(80, tank.power);
		assertEquals(30, tank.penalty);

		// Exactly the shield left: shield gone, health whole, the damage counted.
		tank.current = 30;
		tank.receive(shot(1));
		assertEquals(0, tank.current);
		assertEquals(150, tank.health);
		assertEquals(60, tank.penalty);

		// More than the shield: the rest comes off health, and all 30 are counted.
		tank.current = 10;
		tank.receive(shot(1));
		assertEquals(0, tank.current);
		assertEquals(130, tank.health);
		assertEquals(86, tank.hitPoints);
		assertEquals(90, tank.penalty);

		// No shield: all from health. Freezing shells (80) do a quarter past the shield and slow
		// the tank; ice rockets (20) do four times as much.
		tank.receive(shot(1));
		assertEquals(100, tank.health);
		tank.speed = 100;
		tank.current = 40;
		tank.receive(shot(4));
		assertEquals(0, tank.current);
		assertEquals(90, tank.health);
		assertEquals(50, tank.spawnDelay);
		tank.receive(shot(5));
		assertEquals(10, tank.health);
		assertEquals(250, tank.penalty);

		// Health stops at 0; a destroyed tank counts no more damage.
		tank.receive(shot(2));
		assertEquals(0, tank.health);
		assertEquals(0, tank.hitPoints);
		tank.destroyed = true;
		int penalty = tank.penalty;
		tank.receive(shot(2));
		assertEquals(penalty, tank.penalty);

		// The player's tank shows its shield and health on the HUD as percent of 150.
		me.receive(shot(2));
		me.receive(shot(2));
		assertEquals(0, me.current);
		assertEquals(120, me.health);
		assertTrue(Phone.contains(GameRules.hudTexts[1], "0"));
		assertTrue(Phone.contains(GameRules.hudTexts[2], "80"));
	}

	@Test
	public void bonusesFillUpToTheMaximumAndBoostsRunOut()
	{
		// Shield and repair add a third each and stop at the maximum.
		me.current = 100;
		me.power = 66;
		me.receive(bonus(12));
		assertEquals(149, me.current);
		me.receive(bonus(12));
		assertEquals(150, me.current);
		me.health = 120;
		me.hitPoints = 80;
		me.receive(bonus(15));
		assertEquals(150, me.health);
		assertEquals(100, me.hitPoints);

		// A life; ammunition adds up to 999 and gives the weapon; a pickup of another weapon
		// leaves the HUD on the weapon in hand.
		me.receive(bonus(13));
		assertEquals(11, me.respawnsLeft);
		me.ammo[3] = 950;
		me.receive(bonus(18));
		assertEquals(999, me.ammo[3]);
		assertTrue(me.weaponReady[3]);
		assertTrue(Phone.contains(GameRules.hudTexts[3], "120"));

		// Turbo and fast reload exclude each other and run out after a minute.
		me.receive(bonus(24));
		assertEquals(2, me.fireRateMultiplier);
		me.receive(bonus(14));
		assertEquals(2, me.speedMultiplier);
		assertEquals(1, me.fireRateMultiplier);
		Mission.frames(1990);
		assertEquals(2, me.speedMultiplier);
		Mission.frames(20);
		assertEquals(1, me.speedMultiplier);
	}

	@Test
	public void shotsHitHarderFromBehindMinesSpareTheirOwnerBonusesCountOnce()
	{
		// A shell (30) flying left along row 14 hits the tank standing at 2,14: from the front
		// three quarters of it, from behind five quarters, from the side all of it.
		me.moveTo(2, 14);
		int[] facings = { -8, 8, 4 };
		int[] damage = { 22, 37, 30 };
		for (int i = 0; i < facings.length; i++)
		{
			me.facingDir = (byte) facings[i];
			me.current = 150;
			Decoration shell = enemyShell(e0, 6, 14);
			assertTrue(Mission.until(() -> shell.state != 1, 100));
			assertEquals(2, shell.tileX);
			assertEquals("facing " + facings[i], 150 - damage[i], me.current);
		}

		// A shell bursting on concrete is a miss; only the player's own count against its aim.
		int missed = GameRules.shotsMissed;
		Decoration wild = enemyShell(e0, 1, 13);
		assertTrue(Mission.until(() -> wild.state != 1, 100));
		assertEquals(0, wild.tileX);
		me.facingDir = 8;
		Mission.press(Phone.FIRE);
		Decoration own = (Decoration) LevelManager.cells[2][1][14];
		assertTrue(Mission.until(() -> own.state != 1, 100));
		assertEquals(missed + 1, GameRules.shotsMissed);

		// A mine laid by the tank does not go off under it; driven off and back on, it does.
		Mission.frames(40);
		me.direction = 8;
		me.ammo[8] = 1;
		me.facingDir = 4;
		me.current = 0;
		Mission.press(Phone.FIRE);
		Decoration mine = (Decoration) LevelManager.cells[0][2][14];
		assertEquals(8, mine.effectType);
		Mission.frames(20);
		assertEquals(150, me.health);
		Mission.drive(Phone.UP, () -> me.tileY == 13, 100);
		Mission.frames(5);
		assertTrue(mine.active);
		Mission.drive(Phone.DOWN, () -> me.tileY == 14, 200);
		assertEquals(2, mine.state);
		assertTrue(me.health < 150);

		// A life bonus under a standing tank counts once.
		mission();
		int lives = me.respawnsLeft;
		Mission.bonus(13, 2, 12);
		Mission.drive(Phone.UP, () -> me.tileY == 12, 100);
		Mission.frames(30);
		assertEquals(lives + 1, me.respawnsLeft);
		assertNull(LevelManager.cells[0][2][12]);
	}

	@Test
	public void routesGoRoundWallsAndUnitsAndTheWorkerAnswers()
	{
		Unit unit = e0;
		unit.moveTo(14, 6);
		short[] from = new short[16 * 16], queue = new short[16 * 16];

		// Round the concrete at 12,5..9: the shortest way, 8 cells, start first, each step to a
		// neighbour on open ground.
		Path path = route(unit, 14, 6, 11, 6, from, queue);
		assertEquals(8, path.length());
		assertEquals(14, path.getX(0));
		assertEquals(6, path.getY(0));
		assertEquals(11, path.getX(7));
		assertEquals(6, path.getY(7));
		for (int i = 1; i < path.length(); i++)
		{
			assertEquals(1, Math.abs(path.getX(i) - path.getX(i - 1)) + Math.abs(path.getY(i) - path.getY(i - 1)));
			assertTrue(LevelManager.getSpeedFactor(path.getX(i), path.getY(i)) > 0);
		}

		// A tank in the gap at 12,4 makes it go round, but one standing on the end does not count.
		Unit other = e1;
		other.moveTo(12, 4);
		Path round = route(unit, 14, 6, 11, 6, from, queue);
		assertTrue(round.length() > 8);
		for (int i = 0; i < round.length(); i++)
		{
			assertFalse(round.getX(i) == 12 && round.getY(i) == 4);
		}
		other.moveTo(11, 6);
		assertEquals(8, route(unit, 14, 6, 11, 6, from, queue).length());

		// Brick walls can be shot through, so routes lead through them (the bricks at 5,11 and
		// 6,11), but not for a tank that holds its ground; concrete is never an end.
		assertEquals(4, route(unit, 4, 11, 7, 11, from, queue).length());
		unit.hold = true;
		assertTrue(route(unit, 4, 11, 7, 11, from, queue).length() > 4);
		unit.hold = false;
		assertNull(route(unit, 14, 6, 12, 6, from, queue));

		// ActorGroup's worker answers a request on its own and drops it from the list.
		RouteFinder finder = new RouteFinder(unit, null, null, false);
		finder.setup(unit, null, new int[][] { { 14, 6, 11, 6 } }, false);
		unit.waypoints = null;
		ActorGroup.activeRoutes.addElement(finder);
		for (int i = 0; i < 200 && finder.busy; i++)
		{
			sleep();
		}
		assertFalse(finder.busy);
		assertFalse(ActorGroup.activeRoutes.contains(finder));
		assertEquals(8, unit.waypoints.length());
	}

	@Test
	public void eachGoalWinsAndEachFailureLoses()
	{
		// Our tank: out of lives and health loses; health or lives left go on; gone loses.
		me.respawnsLeft = 0;
		me.health = 0;
		assertEquals(22, check());
		me.health = 1;
		assertEquals(3, check());
		me.respawnsLeft = 3;
		me.health = 0;
		assertEquals(3, check());
		me.health = 150;
		LevelManager.tanks[0][0] = null;
		assertEquals(22, check());
		LevelManager.tanks[0][0] = me;

		// Kill them all: won once every other tank is gone or holds its ground.
		LevelManager.killAllTanks = true;
		LevelManager.tanks[1][0] = e0;
		assertEquals(3, check());
		e0.hold = true;
		assertEquals(21, check());
		e0.hold = false;
		LevelManager.killAllTanks = false;

		// Must die: only the listed tank counts.
		LevelManager.tanks[1][1] = e1;
		LevelManager.mustDie = new short[][] { { 1, 1, 1 } };
		assertEquals(3, check());
		LevelManager.tanks[1][1] = null;
		assertEquals(21, check());
		LevelManager.mustDie = null;

		// Time limit: won when the clock is under a second, lost when a unit to keep alive is gone.
		LevelManager.timeLimit = 60000;
		GameRules.timeLeft = 5000;
		assertEquals(3, check());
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

	/** One goal check from the mission running; answers the state it left: 3 on, 21 won, 22 lost. */
	private static int check()
	{
		GameRules.state = 3;
		LevelManager.checkWinLose();
		return GameRules.state;
	}

	private static Path route(Unit unit, int x, int y, int toX, int toY, short[] from, short[] queue)
	{
		RouteFinder finder = new RouteFinder(unit, null, null, false);
		finder.setup(unit, null, new int[][] { { x, y, toX, toY } }, false);
		finder.run(from, queue);
		return unit.waypoints;
	}

	private static Decoration shot(int type)
	{
		return new Decoration((byte) type, 0, 0, -1, -1, -1);
	}

	private static Decoration bonus(int type)
	{
		return new Decoration((byte) type, 0, 0, -1, -1, -1);
	}

	/** A shell of an enemy tank off the map, fired from x, y to the left as its AI does. */
	private static Decoration enemyShell(Unit shooter, int x, int y)
	{
		shooter.facingDir = 8;
		return GameRules.projectiles[shooter.fire(x, y, (byte) 8, (byte) 1, -1)];
	}

	private static void sleep()
	{
		try
		{
			Thread.sleep(10);
		}
		catch (InterruptedException e)
		{
		}
	}
}
