package unnamed;

import static org.junit.Assert.assertTrue;

import java.util.Random;
import java.util.function.BooleanSupplier;

import org.microemu.util.MemoryRecordStoreManager;

import phone.Midlet;

/**
 * Campaign play on Phone: a fresh phone started into a mission, with the random draws seeded and
 * the route requests answered between frames. ActorGroup's worker would answer them on its own
 * thread at its own pace; here each frame runs holding the job list, so the worker never takes a
 * job, and the jobs the frame left are run right after it, as a worker that is never late would.
 */
final class Mission
{
	private static short[] from = new short[0], queue = new short[0];

	/** A fresh phone: main menu, Play, Campaign, and the first mission's briefing, loaded. */
	static void newCampaign()
	{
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
		for (int i = 0; i < 200 && Game.missionPhase != 2; i++)
		{
			Phone.frame();
		}
		assertTrue(Game.missionPhase == 2);
		Unit.random = new Random(8);
		LevelManager.random = new Random(8);
	}

	/** Start on the briefing: the mission runs. */
	static void start()
	{
		synchronized (ActorGroup.activeRoutes)
		{
			Phone.press(Phone.FIRE);
			runJobs();
		}
		assertTrue(Game.state == 12 && GameRules.state == 3);
	}

	static Unit me()
	{
		return LevelManager.tanks[0][0];
	}

	/** Takes the enemies off the map and drops the goal, so the player's tank is alone. */
	static void alone()
	{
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
		LevelManager.killAllTanks = false;
		LevelManager.mustDie = null;
		LevelManager.insideTargets = null;
		LevelManager.timeLimit = 0;
	}

	static void frame()
	{
		synchronized (ActorGroup.activeRoutes)
		{
			Phone.frame();
			runJobs();
		}
	}

	static void frames(int count)
	{
		for (int i = 0; i < count; i++)
		{
			frame();
		}
	}

	/** Runs frames until done holds, at most max; answers whether it did. */
	static boolean until(BooleanSupplier done, int max)
	{
		for (int i = 0; i < max && !done.getAsBoolean(); i++)
		{
			frame();
		}
		return done.getAsBoolean();
	}

	/** Holds key down for count frames, then lets it go for one. */
	static void hold(int key, int count)
	{
		Midlet.canvas.keyPressed(key);
		frames(count);
		Midlet.canvas.keyReleased(key);
		frame();
	}

	static void press(int key)
	{
		hold(key, 1);
	}

	/**
	 * Holds key until done holds (at most max frames), lets it go and waits for the tank to stand
	 * still; answers the frames it took.
	 */
	static int drive(int key, BooleanSupplier done, int max)
	{
		int count = 0;
		Midlet.canvas.keyPressed(key);
		for (; count < max && !done.getAsBoolean(); count++)
		{
			frame();
		}
		Midlet.canvas.keyReleased(key);
		for (; count < max + 100 && !(me().state == 2 && me().offsetX == 0 && me().offsetY == 0); count++)
		{
			frame();
		}
		return count;
	}

	/** A bonus of type on x, y, as the mission file places them. */
	static Decoration bonus(int type, int x, int y)
	{
		short i = 0;
		while (GameRules.bonuses[i] != null)
		{
			i++;
		}
		Decoration bonus = new Decoration((byte) type, x, y, i, -1, -1);
		bonus.index = i;
		LevelManager.cells[0][x][y] = bonus;
		GameRules.bonuses[i] = bonus;
		return bonus;
	}

	private static void runJobs()
	{
		int cells = LevelManager.mapWidth * LevelManager.mapHeight;
		if (from.length != cells)
		{
			from = new short[cells];
			queue = new short[cells];
		}
		while (!ActorGroup.activeRoutes.isEmpty())
		{
			RouteFinder job = (RouteFinder) ActorGroup.activeRoutes.firstElement();
			job.run(from, queue);
			ActorGroup.activeRoutes.removeElement(job);
			job.busy = false;
		}
	}
}
