package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Campaign: the shop in the mission, the question before a new campaign, the statistics
 * and score of a won mission, and the medals after the last one.
 */
public class MissionMenusTest
{
	@Test
	public void shopQuestionScoreAndMedals()
	{
		Mission.newCampaign();
		Mission.start();
		Mission.alone();
		Unit me = Mission.me();
		// Three receives of type 2 leave health at 30.
		for (int i = 0; i < 3; i++)
		{
			me.receive(new Decoration((byte) 2, 0, 0, -1, -1, -1));
		}
		assertEquals(30, me.health);

		// The left softkey opens the shop; right picks the repair kit, select buys it for 30
		// coins, not for 29: health up a third, a thank-you, any key back to the shop, back to
		// the mission.
		Game.coins = 29;
		Phone.press(Phone.SOFT_LEFT);
		assertEquals(8, GameRules.state);
		Phone.press(Phone.RIGHT);
		assertEquals(1, GameRules.shopSelected);
		Phone.press(Phone.FIRE);
		assertEquals(12, Game.state);
		assertEquals(29, Game.coins);
		assertEquals(30, me.health);
		// With 100 coins, 30 are spent, leaving 70. Health goes from 30 to 30 + 49 = 79.
		Game.coins = 100;
		Phone.press(Phone.FIRE);
		assertEquals(14, Game.state);
		assertSame(Game.texts[200], Game.message);
		assertEquals(70, Game.coins);
		assertEquals(79, me.health);
		assertTrue(Phone.contains(GameRules.hudTexts[2], "52"));
		Phone.press(Phone.FIRE);
		assertEquals(12, Game.state);
		assertEquals(8, GameRules.state);
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(3, GameRules.state);

		// In the menu, Play - Campaign asks first; No keeps the campaign, Continue goes back to it.
		Phone.press(Phone.SOFT_RIGHT);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		assertEquals(19, Game.state);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(8, Game.state);
		// Continue is the first item while a campaign runs.
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		assertEquals(12, Game.state);
		assertSame(me, Mission.me());
		assertEquals(79, me.health);

		// Won with 2 kills in 4 shots and 100 damage taken: (2 * 150 - 100) * (2 * 20 / 4).
		me.kills = 2;
		me.shotsFired = 4;
		me.penalty = 100;
		LevelManager.killAllTanks = true;
		assertTrue(Mission.until(() -> GameRules.state == 21, 40));
		assertEquals(2000, me.missionScore);
		assertEquals(2000, GameRules.totalScore);
		assertEquals(2000, GameRules.bestScore);
		// The mission's shots add to the campaign total.
		assertEquals(4, GameRules.shotsFired);

		// The last mission, won with 3 of 24 shots missed (12 %), 30 bonuses from walls, 100 mines
		// and no life lost: four medals; too few points and walls for the other two.
		GameRules.levelIndex = 34;
		Phone.press(Phone.SOFT_LEFT);
		Mission.awaitBriefing();
		assertEquals("a03_m08_p01.txt", GameRules.mapFile);
		Mission.start();
		Mission.alone();
		// The 4 shots of the first mission plus these 20 make 24. 3 missed is 3 / 24, 12 %.
		Mission.me().shotsFired = 20;
		GameRules.shotsMissed = 3;
		GameRules.pickupCount = 30;
		GameRules.minesTriggered = 100;
		GameRules.enemiesDestroyed = 999;
		LevelManager.killAllTanks = true;
		assertTrue(Mission.until(() -> GameRules.state == 21, 40));
		// Medals 3 and 5 are the two not earned.
		boolean[] medals = { true, true, true, false, true, false };
		for (int i = 0; i < medals.length; i++)
		{
			assertEquals("medal " + i, medals[i], SeriesSettings.hasAchievement(i));
		}

		// OK ends the campaign: the menu without Continue. The medals stay on the phone.
		Phone.press(Phone.SOFT_LEFT);
		assertEquals(8, Game.state);
		assertEquals(1, Game.mainMenu.cursor);
		for (int i = 0; i < medals.length; i++)
		{
			// The medals are cleared only in memory. Reaching the menu again must bring them back
			// from the phone.
			SeriesSettings.setAchievement(i, false);
		}
		Phone.toMainMenu(Phone.SOFT_RIGHT);
		for (int i = 0; i < medals.length; i++)
		{
			assertEquals("medal " + i, medals[i], SeriesSettings.hasAchievement(i));
		}
		assertFalse(Game.campaignStarted);
	}
}
