package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.MultiplayerTest.isRespawnPoint;
import static unnamed.MultiplayerTest.seed;

import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules under the games against bots: respawn points, bot slots, the ends. */
public class MultiplayerRulesTest
{
	/**
	 * One phone serves every test in the class, and each test loads its own match.
	 */
	@BeforeClass
	public static void start()
	{
		Phone.toMainMenu(Phone.SOFT_RIGHT);
	}

	@Test
	public void respawnPointsAreFreeAndOnTheTeamsOwnHalf()
	{
		// Eight tanks stand on 8 of the map's 12 points: the next draws give the 4 others, once each.
		load(0, "dm_leto_04.txt", 7, 0);
		Set<Integer> drawn = new HashSet<Integer>();
		for (int i = 0; i < 4; i++)
		{
			LevelManager.pickRespawn();
			assertNull(LevelManager.cells[1][LevelManager.respawnX][LevelManager.respawnY]);
			// x * 100 + y keys a tile uniquely while y stays below 100.
			assertTrue(drawn.add(LevelManager.respawnX * 100 + LevelManager.respawnY));
		}
		// Then the marks start over, and still no draw lands on a tank.
		for (int i = 0; i < 30; i++)
		{
			// Once every free point has been drawn, the marks reset, and occupied points are still
			// skipped.
			LevelManager.pickRespawn();
			assertNull(LevelManager.cells[1][LevelManager.respawnX][LevelManager.respawnY]);
		}

		// A destroyed bot comes back on a free point.
		Unit bot = LevelManager.tanks[4][0];
		// Health 0 gets the bot destroyed. The first wait is for state 40 after destruction, the
		// second for the respawn.
		bot.health = 0;
		for (int i = 0; i < 300 && !(bot.destroyed && bot.state == 40); i++)
		{
			Phone.frame();
		}
		for (int i = 0; i < 300 && bot.destroyed; i++)
		{
			Phone.frame();
		}
		// A respawned tank stands ready (state 2) at full health on a respawn point.
		assertEquals(2, bot.state);
		assertEquals(bot.maxHealth, bot.health);
		assertTrue(isRespawnPoint(bot.tileX, bot.tileY));
		assertSame(bot, LevelManager.cells[1][bot.tileX][bot.tileY]);

		// Team game: the first half of the points is Blue's, the second Red's; row 0 is the player's.
		load(1, "dtb_02_t02.txt", 3, 2);
		// Points 0..half-1 are Blue's and the rest Red's. For example, 12 points split as 0..5 and
		// 6..11.
		int half = LevelManager.respawnCount / 2;
		for (byte side = 0; side < 2; side++)
		{
			GameState.playerSide = side;
			for (int i = 0; i < 20; i++)
			{
				for (byte row = 0; row < 2; row++)
				{
					LevelManager.pickRespawnSideAt(row);
					assertNull(LevelManager.cells[1][LevelManager.respawnX][LevelManager.respawnY]);
					// Row 0 is always the player's side. Blue's half is drawn exactly when row
					// equals side, so the halves swap when the player is Red.
					assertEquals("side " + side + " row " + row, row == side, pointIndex() < half);
				}
			}
		}
	}

	@Test
	public void botsDriveTheBotSlotsAndThePlayerIsLeftToTheKeys()
	{
		// Deathmatch: row 0 is the player's, the rows after it Bot 1, Bot 2, Bot 3.
		load(0, "dm_leto_01.txt", 3, 0);
		// Row 0 carries the player's name, rows 1..3 "Bot n".
		assertBot(0, GameRules.scoreNames[0]);
		for (int row = 1; row <= 3; row++)
		{
			assertBot(row, GameRules.scoreNames[row]);
		}
		// One tank per row, and only the player waits for keys.
		expectDriven(new boolean[][] { { false }, { true }, { true }, { true } });

		// Team game: the player and Bot 1 with the blue base; Bot 2, Bot 3 and the red base; guns.
		load(1, "dtb_01_t01.txt", 3, 1);
		// Red's names start right after Blue's row, at index firstTeamSize: 3 here (player, Bot 1,
		// base).
		int red = GameState.firstTeamSize;
		assertBot(0, GameRules.scoreNames[0]);
		assertBot(1, GameRules.scoreNames[1]);
		assertBot(2, GameRules.scoreNames[red]);
		assertBot(3, GameRules.scoreNames[red + 1]);
		// Index 2, the last of Blue's row, holds the base's name.
		assertArrayEquals(Game.texts[325].glyphIndices, GameRules.scoreNames[2].glyphIndices);
		// Blue: player, Bot 1, base. Red: Bot 2, Bot 3, base. Then four guns. Bases and guns never
		// move.
		expectDriven(new boolean[][] { { false, true, false }, { true, true, false }, { false, false, false, false } });
	}

	@Test
	public void matchesEndAtTheTimeOrTheKillLimit()
	{
		// Deathmatch without limits: no end, whatever the clock and the kills say.
		load(0, "dm_winter_02.txt", 1, 0);
		// With both limits at 0, a clock far below zero and 99 kills must not end the match.
		GameRules.timeLeft = -1000;
		LevelManager.tanks[1][0].kills = 99;
		Phone.frames(50);
		assertEquals(3, GameRules.state);

		// A kill limit of 2: one kill is not enough, two end the match.
		LevelManager.killThreshold = 2;
		LevelManager.tanks[1][0].kills = 1;
		Phone.frames(50);
		assertEquals(3, GameRules.state);
		// Kills equal to the limit end the match.
		LevelManager.tanks[1][0].kills = 2;
		runToEnd();

		// A time limit: the match runs while time is left and ends when it is out.
		load(0, "dm_winter_02.txt", 1, 0);
		// timeLimit turns the clock on, and timeLeft is what runs down. 80 frames must leave time
		// over.
		LevelManager.timeLimit = 3000;
		GameRules.timeLeft = 3000;
		Phone.frames(80);
		assertEquals(3, GameRules.state);
		runToEnd();
		assertTrue(GameRules.timeLeft <= 0);
	}

	@Test
	public void aMineOnATakenCellIsNotLaid()
	{
		// A mine under the tank; a second one on the same cell is not laid, and the match goes on.
		load(0, "dm_winter_02.txt", 1, 0);
		Unit me = LevelManager.tanks[0][0];
		// With direction 8, fire takes from ammo[8] and lays a mine of effect 8 on the tank's own
		// cell.
		me.direction = 8;
		me.ammo[8] = 2;
		Phone.press(Phone.FIRE);
		Decoration mine = (Decoration) LevelManager.cells[0][me.tileX][me.tileY];
		assertEquals(8, mine.effectType);
		// 40 frames let the first firing finish before the second press.
		Phone.frames(40);
		Phone.press(Phone.FIRE);
		assertSame(mine, LevelManager.cells[0][me.tileX][me.tileY]);
		// The refused mine costs nothing: 2 - 1 = 1.
		assertEquals(1, me.ammo[8]);
		assertEquals(3, GameRules.state);
	}

	/**
	 * Starts a match on this phone as the menus do: game type, map, bots; in a team game the
	 * player and the first allies bots share row 0 with its base, the other bots row 1; the player
	 * is Blue. No kill limit and no time limit.
	 */
	private static void load(int type, String map, int bots, int allies)
	{
		// maxPlayers 1 with localMode keeps the match on this phone.
		GameRules.multiplayer = true;
		GameRules.localMode = true;
		GameRules.maxPlayers = 1;
		GameRules.botCount = (byte) bots;
		GameRules.playerName = "player";
		GameRules.menuNames = new FontText[10];
		GameRules.menuSlots = new byte[10];
		GameRules.mapFile = map;
		GameState.playerTeam = 0;
		GameState.playerSlot = 0;
		GameState.menuIndex = 1;
		GameState.gameMode = (byte) type;
		GameState.slotUsed[0] = true;
		// Row 0 holds the player, the allies and the base; row 1 the other bots and the base. 3
		// bots with 1 ally give 3 and 3.
		GameState.firstTeamSize = (byte) (allies + 2);
		GameState.secondTeamSize = (byte) (bots - allies + 1);
		GameState.firstTeamHumans = 1;
		GameState.secondTeamHumans = 0;
		GameState.playerSide = 0;
		LevelManager.timeLimit = 0;
		LevelManager.killThreshold = 0;
		seed(7);
		// Rules state 4 with phase 0 and game state 60 load the match. Rules state 3 means it
		// runs.
		GameRules.state = 4;
		Game.missionPhase = 0;
		Game.setState((byte) 60, null);
		for (int i = 0; i < 100 && GameRules.state != 3; i++)
		{
			Phone.frame();
		}
		assertEquals(3, GameRules.state);
	}

	/** Checks over 300 frames without keys which tanks drive on their own, row by row. */
	private static void expectDriven(boolean[][] driven)
	{
		Unit[][] tanks = LevelManager.tanks;
		// The row and slot counts must match the table exactly.
		assertEquals(driven.length, tanks.length);
		// Start tiles are taken before any frame. A tank counts as driven if it ever left its
		// tile, even if it came back.
		int[][][] start = new int[tanks.length][][];
		boolean[][] moved = new boolean[tanks.length][];
		for (int row = 0; row < tanks.length; row++)
		{
			assertEquals(driven[row].length, tanks[row].length);
			start[row] = new int[tanks[row].length][];
			moved[row] = new boolean[tanks[row].length];
			for (int slot = 0; slot < tanks[row].length; slot++)
			{
				start[row][slot] = new int[] { tanks[row][slot].tileX, tanks[row][slot].tileY };
			}
		}
		for (int i = 0; i < 300; i++)
		{
			Phone.frame();
			for (int row = 0; row < tanks.length; row++)
			{
				for (int slot = 0; slot < tanks[row].length; slot++)
				{
					moved[row][slot] |= tanks[row][slot].tileX != start[row][slot][0]
							|| tanks[row][slot].tileY != start[row][slot][1];
				}
			}
		}
		for (int row = 0; row < tanks.length; row++)
		{
			for (int slot = 0; slot < tanks[row].length; slot++)
			{
				assertEquals("row " + row + " slot " + slot, driven[row][slot], moved[row][slot]);
			}
		}
	}

	/** name is "Bot n" as the game writes it, or the player's name for 0. */
	private static void assertBot(int n, FontText name)
	{
		// The game's bot text followed by " n", compared by glyph indices.
		FontText bot = n == 0 ? new FontText("player") : new FontText(Game.texts[311].glyphIndices);
		if (n > 0)
		{
			bot.append(new FontText(" " + n));
		}
		assertArrayEquals("bot " + n, bot.glyphIndices, name.glyphIndices);
	}

	private static void runToEnd()
	{
		for (int i = 0; i < 200 && GameRules.state == 3; i++)
		{
			Phone.frame();
		}
		// 34 is the state a finished match reaches.
		assertEquals(34, GameRules.state);
	}

	private static int pointIndex()
	{
		for (int i = 0; i < LevelManager.respawnCount; i++)
		{
			if (LevelManager.respawnPoints[i][0] == LevelManager.respawnX
					&& LevelManager.respawnPoints[i][1] == LevelManager.respawnY)
			{
				return i;
			}
		}
		// -1 if the drawn tile is not a respawn point.
		return -1;
	}
}
