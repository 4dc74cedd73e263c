package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Campaign: a lost life respawns the tank; the menu pauses the mission and Continue goes
 * on; the goal met leads to the next briefing, also after a new start; the last life lost leads
 * to the continue offer.
 */
public class WinLoseTest
{
	@Test
	public void livesPauseWinAndLoss()
	{
		Mission.newCampaign();
		Mission.start();
		Unit me = Mission.me();
		assertEquals(10, me.respawnsLeft);

		// A lost life: the wreck burns out and the tank stands again where it fell, whole, with
		// one life less on the HUD.
		Mission.drive(Phone.UP, () -> me.tileY == 12, 100);
		// Two blasts of 180 make 360, more than the 150 shield and 150 health together.
		me.receive(mine());
		me.receive(mine());
		assertEquals(0, me.health);
		assertTrue(Mission.until(() -> me.state == 40, 300));
		assertTrue(Mission.until(() -> !me.destroyed, 500));
		assertEquals(3, GameRules.state);
		assertEquals(9, me.respawnsLeft);
		assertEquals(150, me.health);
		assertEquals(150, me.shield);
		// The tank respawns where it fell, not at the mission's start.
		assertEquals(2, me.tileX);
		assertEquals(12, me.tileY);
		assertTrue(Phone.contains(GameRules.hudTexts[0], "9"));

		// The right softkey leaves for the main menu, where time stands still; Continue goes on.
		Unit enemy = LevelManager.tanks[1][1];
		Phone.frames(20);
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(8, Game.state);
		assertEquals(0, Game.mainMenu.cursor);
		String where = enemy.tileX + "," + enemy.tileY + "," + enemy.offsetX + "," + enemy.offsetY;
		// No move in 100 frames shows the menu has stopped the mission's time.
		Phone.frames(100);
		assertEquals(where, enemy.tileX + "," + enemy.tileY + "," + enemy.offsetX + "," + enemy.offsetY);
		Phone.press(Phone.FIRE);
		assertEquals(12, Game.state);
		assertEquals(3, GameRules.state);
		// 40 frames of play are enough for the enemy to leave its paused position.
		Phone.frames(40);
		assertTrue(!where.equals(enemy.tileX + "," + enemy.tileY + "," + enemy.offsetX + "," + enemy.offsetY));

		// The goal: both enemies destroyed (their health set to 0 here; EnemyTest shoots one).
		// Once the wrecks are gone the statistics show, and the lives left are kept for the next
		// mission.
		LevelManager.tanks[1][0].health = 0;
		enemy.health = 0;
		assertTrue(Mission.until(() -> GameRules.state == 21, 500));
		assertEquals(1, GameRules.levelIndex);
		// lastLevelId carries the 9 lives left into the next mission.
		assertEquals(9, GameRules.lastLevelId);

		// Play: the next mission's briefing. Continue goes on there after the phone started the
		// game anew.
		Phone.press(Phone.SOFT_LEFT);
		Mission.awaitBriefing();
		assertEquals("a01_m00_p02.txt", GameRules.mapFile);
		// The main menu is reached after the phone restarts the game; cursor 0 is Continue.
		Phone.toMainMenu(Phone.SOFT_RIGHT);
		assertEquals(0, Game.mainMenu.cursor);
		Phone.press(Phone.FIRE);
		Mission.awaitBriefing();
		assertEquals(1, GameRules.levelIndex);
		assertEquals("a01_m00_p02.txt", GameRules.mapFile);
		Mission.start();
		// The lives kept from the first mission.
		assertEquals(9, Mission.me().respawnsLeft);

		// The last life lost: once the wreck has burnt out the mission is lost, and playing on
		// leads to the offer of one more try; No goes to the menu, where Continue leads to the
		// same offer.
		Unit last = Mission.me();
		// With no lives left, this loss ends the mission.
		last.respawnsLeft = 0;
		last.receive(mine());
		last.receive(mine());
		assertTrue(Mission.until(() -> GameRules.state == 22, 500));
		// A lost mission keeps no lives.
		assertEquals(-1, GameRules.lastLevelId);
		Phone.press(Phone.SOFT_LEFT);
		// 113 is the offer of one more try.
		assertEquals(113, Game.state);
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(8, Game.state);
		Phone.press(Phone.FIRE);
		assertEquals(113, Game.state);

		// Yes: the same mission again, on its last life.
		Game.coins = 100;
		Phone.press(Phone.SOFT_LEFT);
		// Accepting leaves the coins set here at 0.
		assertEquals(0, Game.coins);
		Mission.awaitBriefing();
		assertEquals(1, GameRules.levelIndex);
		Mission.start();
		assertEquals(0, Mission.me().respawnsLeft);
		assertEquals(150, Mission.me().health);
	}

	/** A mine's blast: 180. */
	private static Decoration mine()
	{
		return new Decoration((byte) 8, 0, 0, -1, -1, -1);
	}
}
