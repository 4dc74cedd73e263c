package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import org.junit.Test;

import phone.Midlet;

/**
 * Play, Multiplayer, Deathmatch against bots on a built-in map, from the match settings to the
 * scoreboard; the helpers serve the other multiplayer tests too.
 */
public class MultiplayerTest
{
	@Test
	public void deathmatchFromTheSettingsToTheScoreboard()
	{
		// No to the sound question; then Play, one down to Multiplayer, and Deathmatch.
		Phone.toMainMenu(Phone.SOFT_RIGHT);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertTrue(GameRules.multiplayer && GameRules.localMode);
		Phone.press(Phone.FIRE);
		assertEquals(63, Game.state);

		// Time in minutes (two digits), kill limit (three), enemies (one); the first has the focus.
		assertEquals("1|10|2", fields());
		Phone.press('7');
		assertEquals("17|10|2", fields());
		// A digit typed into a full field starts it anew.
		Phone.press('5');
		assertEquals("5|10|2", fields());
		Phone.press(Phone.DOWN);
		Phone.press(GameConfig.deleteKeyCode);
		// Two deletes clear the "10" of the kill limit before the new digit.
		Phone.press(GameConfig.deleteKeyCode);
		Phone.press('1');
		Phone.press(Phone.UP);
		// Up from field 1 goes to 0 and then wraps round to the last field, 2.
		Phone.press(Phone.UP);
		assertEquals(2, get(Game.class, "fieldIndex"));
		Phone.press(GameConfig.deleteKeyCode);
		Phone.press('9');
		// Down from the last field wraps round to field 0.
		Phone.press(Phone.DOWN);
		assertEquals(0, get(Game.class, "fieldIndex"));
		assertEquals("5|1|9", fields());

		// Play: the limits are taken and the built-in maps listed, then "More maps".
		Phone.press(Phone.SOFT_LEFT);
		assertEquals(51, Game.state);
		// 5 minutes at 60000 ms each: 300000 ms.
		assertEquals(5 * 60000L, LevelManager.timeLimit);
		assertEquals(1, LevelManager.killThreshold);
		assertEquals(1, GameRules.maxPlayers);
		assertEquals(4, Game.levelListMenu.size());
		Phone.press(Phone.FIRE);
		assertEquals(53, Game.state);
		assertSame(Game.texts[179], Game.listLabel);

		// Play, the tank of the next page, Play: the map loads with the enemies capped at 7.
		Phone.press(Phone.SOFT_LEFT);
		assertEquals(14, GameRules.state);
		Phone.press(Phone.RIGHT);
		// Seeded before the map loads, so the spawn choice and the bots' play repeat from run to
		// run.
		seed(3);
		Phone.press(Phone.SOFT_LEFT);
		// At most 100 frames, so a load that never ends fails the assert below instead of hanging.
		for (int i = 0; i < 100 && GameRules.state != 3; i++)
		{
			Phone.frame();
		}
		assertEquals(3, GameRules.state);
		assertEquals("dm_leto_04.txt", GameRules.mapFile);
		assertEquals(7, GameRules.botCount);
		// One team for each tank: the player and the 7 bots.
		assertEquals(8, LevelManager.tanks.length);
		// Right moved the tank choice to the next page, whose first skin has index skinsPerPage.
		assertEquals(GameRules.skinsPerPage, LevelManager.tanks[0][0].skinIndex);
		Set<Integer> spawns = new HashSet<Integer>();
		int[][] start = new int[8][];
		for (int team = 0; team < 8; team++)
		{
			Unit tank = LevelManager.tanks[team][0];
			start[team] = new int[] { tank.tileX, tank.tileY };
			assertTrue(isRespawnPoint(tank.tileX, tank.tileY));
			// The key tileX * 100 + tileY is unique while tileY < 100; add answers false on a
			// repeat, so no two tanks share a spawn.
			assertTrue(spawns.add(tank.tileX * 100 + tank.tileY));
		}

		// The bots roam by the map's waypoints and fight; the first kill ends the match.
		Set<Integer> patrolled = new HashSet<Integer>();
		Set<Integer> moved = new HashSet<Integer>();
		// 4000 frames of 30 ms are 120 s of game clock, well under the 5 minutes, so the end can
		// only come from the kill.
		for (int i = 0; i < 4000 && GameRules.state == 3; i++)
		{
			Phone.frame();
			for (int team = 1; team < 8; team++)
			{
				Unit bot = LevelManager.tanks[team][0];
				if (bot.patrolWaypoint >= 0)
				{
					patrolled.add(team);
				}
				if (bot.tileX != start[team][0] || bot.tileY != start[team][1])
				{
					moved.add(team);
				}
			}
		}
		assertEquals(34, GameRules.state);
		assertTrue(GameRules.timeLeft > 0);
		assertEquals(7, moved.size());
		// The set is the failure message, to show which teams did patrol.
		assertTrue(patrolled.toString(), patrolled.size() >= 4);
		// The board is sorted by kills, most first, each name with its count.
		assertTrue(LevelManager.tanks[0][0].kills >= 1);
		for (int row = 0; row < 8; row++)
		{
			// Row 0 has nothing above it to compare with.
			assertTrue(row == 0 || LevelManager.tanks[row - 1][0].kills >= LevelManager.tanks[row][0].kills);
			assertTrue(Phone.contains(GameRules.killTexts[row], "" + LevelManager.tanks[row][0].kills));
		}

		// OK leaves to the main menu.
		Phone.press(Phone.SOFT_LEFT);
		assertEquals(8, Game.state);
		assertFalse(GameRules.localMode);
	}

	/** Both random sources of the match, seeded. */
	static void seed(long seed)
	{
		// The same seed for both sources.
		LevelManager.random = new Random(seed);
		Unit.random = new Random(seed);
	}

	/** Holds a key down for the given frames. */
	static void hold(int key, int frames)
	{
		Midlet.canvas.keyPressed(key);
		Phone.frames(frames);
		Midlet.canvas.keyReleased(key);
		// One more frame after the release, so the game sees the key up.
		Phone.frame();
	}

	static boolean isRespawnPoint(int x, int y)
	{
		// Only the first respawnCount entries count.
		for (int i = 0; i < LevelManager.respawnCount; i++)
		{
			if (LevelManager.respawnPoints[i][0] == x && LevelManager.respawnPoints[i][1] == y)
			{
				return true;
			}
		}
		return false;
	}

	static void assertAt(int x, int y, Unit unit)
	{
		// Compared as strings, so a failure shows both coordinates.
		assertEquals(x + "," + y, unit.tileX + "," + unit.tileY);
	}

	/** The match settings' fields, "|" between them. */
	private static String fields()
	{
		// Read by reflection, like fieldIndex above.
		InputField[] fields = (InputField[]) get(Game.class, "inputFields");
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < fields.length; i++)
		{
			text.append(i == 0 ? "" : "|").append(fields[i].text);
		}
		return text.toString();
	}

	/**
	 * Reads a static field declared by owner itself, not by a superclass; any reflection failure
	 * is rethrown unchecked, so the test fails with its cause.
	 */
	static Object get(Class<?> owner, String name)
	{
		try
		{
			Field field = owner.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(null);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}
}
