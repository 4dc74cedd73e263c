package unnamed;

import static org.junit.Assert.assertTrue;

import java.util.Random;
import java.util.function.BooleanSupplier;

import org.microemu.util.MemoryRecordStoreManager;

import phone.Midlet;

/**
 * Campaign play on Phone: a fresh phone started into a mission, with the random draws seeded;
 * Phone.frame has ActorGroup's worker answer the route requests between frames.
 */
final class Mission
{
	/** A fresh phone: main menu, Play, Campaign, and the first mission's briefing, loaded. */
	static void newCampaign()
	{
		// A fresh record store, so no save or medals from an earlier test carry over.
		Phone.rms = new MemoryRecordStoreManager();
		Phone.toMainMenu(Phone.SOFT_RIGHT);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		awaitBriefing();
	}

	/** Runs the briefing's loading; the random draws of the mission are seeded here. */
	static void awaitBriefing()
	{
		assertTrue(Phone.runTo(120, 5));
		// Wait up to 200 frames for phase 2.
		for (int i = 0; i < 200 && Game.missionPhase != 2; i++)
		{
			Phone.frame();
		}
		assertTrue(Game.missionPhase == 2);
		// Seeded after loading, so every run of the mission draws the same numbers. Unit and
		// LevelManager each draw from their own Random.
		Unit.random = new Random(8);
		LevelManager.random = new Random(8);
	}

	/** Start on the briefing: the mission runs. */
	static void start()
	{
		Phone.press(Phone.FIRE);
		// Game state 12 with rules state 3 is a running mission.
		assertTrue(Game.state == 12 && GameRules.state == 3);
	}

	static Unit me()
	{
		// The player's tank is team 0, slot 0.
		return LevelManager.tanks[0][0];
	}

	/** Takes the enemies off the map and drops the goal, so the player's tank is alone. */
	static void alone()
	{
		// Team 0 is the player's. Every other team is cleared.
		for (int team = 1; team < LevelManager.tanks.length; team++)
		{
			for (int slot = 0; slot < LevelManager.tanks[team].length; slot++)
			{
				if (LevelManager.tanks[team][slot] != null)
				{
					LevelManager.clearTankCell(LevelManager.tanks[team][slot]);
				}
			}
		}
		// With no kill-all, must-die, inside-targets or time goal, the mission cannot end by
		// itself.
		LevelManager.killAllTanks = false;
		LevelManager.mustDie = null;
		LevelManager.insideTargets = null;
		LevelManager.timeLimit = 0;
	}

	/** Runs frames until done holds, at most max; answers whether it did. */
	static boolean until(BooleanSupplier done, int max)
	{
		for (int i = 0; i < max && !done.getAsBoolean(); i++)
		{
			Phone.frame();
		}
		// Checked again after the loop, so a condition met on the last frame still counts.
		return done.getAsBoolean();
	}

	/**
	 * Holds key until done holds (at most max frames), lets it go and waits for the tank to stand
	 * still; answers the frames it took.
	 */
	static int drive(int key, BooleanSupplier done, int max)
	{
		int count = 0;
		Midlet.canvas.keyPressed(key);
		// Both loops share count, so waiting after the release gets up to 100 frames beyond max.
		for (; count < max && !done.getAsBoolean(); count++)
		{
			Phone.frame();
		}
		Midlet.canvas.keyReleased(key);
		// Standing still means state 2 with no offset inside the tile.
		for (; count < max + 100 && !(me().state == 2 && me().offsetX == 0 && me().offsetY == 0); count++)
		{
			Phone.frame();
		}
		return count;
	}

	/** A bonus of type on x, y, as the mission file places them. */
	static Decoration bonus(int type, int x, int y)
	{
		short i = 0;
		// Takes the first empty slot. The array must have one.
		while (GameRules.bonuses[i] != null)
		{
			i++;
		}
		Decoration bonus = new Decoration((byte) type, x, y, i, -1, -1);
		bonus.index = i;
		// Cell layer 0 is where mines are laid too.
		LevelManager.cells[0][x][y] = bonus;
		GameRules.bonuses[i] = bonus;
		return bonus;
	}
}
