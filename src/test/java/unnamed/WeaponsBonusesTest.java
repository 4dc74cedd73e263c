package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Campaign: weapons and bonuses, with keys on the first mission. */
public class WeaponsBonusesTest
{
	@Test
	public void starAndPoundChangeWeaponsAndBonusesShowOnTheHud()
	{
		Mission.newCampaign();
		Mission.start();
		Mission.alone();
		Unit me = Mission.me();

		// The tank owns only the cannon: * and # stay on it.
		Phone.press('#');
		// me.direction is the weapon slot in use; the cannon's is 1.
		assertEquals(1, me.direction);
		Phone.press('*');
		assertEquals(1, me.direction);

		// Three heavy hits of 90: the shield's 150 goes, then 120 of the health's 150.
		me.receive(new Decoration((byte) 2, 0, 0, -1, -1, -1));
		me.receive(new Decoration((byte) 2, 0, 0, -1, -1, -1));
		me.receive(new Decoration((byte) 2, 0, 0, -1, -1, -1));
		assertEquals(0, me.shield);
		assertEquals(30, me.health);
		// The HUD gives health in percent, rounded down: 30 * 100 / 150 = 20.
		assertTrue(Phone.contains(GameRules.hudTexts[2], "20"));

		// Bonuses up the tank's column; each is taken once the tank stands on its tile.
		Decoration rockets = Mission.bonus(17, 2, 12);
		Mission.bonus(12, 2, 11);
		Mission.bonus(13, 2, 10);
		Mission.bonus(15, 2, 9);
		Mission.bonus(14, 2, 8);
		// slow is the time for one tile at normal speed, taken before the turbo to compare against
		// it.
		int slow = Mission.drive(Phone.UP, () -> me.tileY == 12, 100);
		assertEquals(10, me.ammo[2]);
		assertTrue(me.weaponReady[2]);
		// The rockets are stocked but not chosen, so the HUD still counts the cannon's 120.
		assertTrue(Phone.contains(GameRules.hudTexts[3], "120"));
		assertNull(LevelManager.cells[0][2][12]);
		assertEquals(3, rockets.state);

		// Shield: a third of 150 (HUD 32 of 100); one more life; health: a third of 150.
		Mission.drive(Phone.UP, () -> me.tileY == 11, 100);
		assertEquals(49, me.shield);
		// 49 * 100 / 150 = 32.67, shown as 32.
		assertTrue(Phone.contains(GameRules.hudTexts[1], "32"));
		Mission.drive(Phone.UP, () -> me.tileY == 10, 100);
		assertEquals(11, me.respawnsLeft);
		assertTrue(Phone.contains(GameRules.hudTexts[0], "11"));
		Mission.drive(Phone.UP, () -> me.tileY == 9, 100);
		// 30 + 49 = 79, so the HUD shows 79 * 100 / 150 = 52.
		assertEquals(79, me.health);
		assertTrue(Phone.contains(GameRules.hudTexts[2], "52"));

		// Turbo: twice the speed for a minute, and its clock on the HUD.
		Mission.drive(Phone.UP, () -> me.tileY == 8, 100);
		assertEquals(2, me.speedMultiplier);
		int fast = Mission.drive(Phone.UP, () -> me.tileY == 7, 100);
		// At twice the speed a tile takes half the time; the 2 allows for rounding to whole
		// frames.
		assertTrue(slow + " " + fast, fast * 2 <= slow + 2);
		// A minute less the few seconds since pickup shows as 0:5x.
		assertTrue(Phone.contains(GameRules.bonusTimerText, ":5"));

		// # takes the rockets, the HUD shows their count, fire spends one; * goes back.
		Phone.press('#');
		assertEquals(2, me.direction);
		assertTrue(Phone.contains(GameRules.hudTexts[3], "10"));
		Phone.press(Phone.FIRE);
		assertEquals(9, me.ammo[2]);
		assertEquals(120, me.ammo[1]);
		assertTrue(Phone.contains(GameRules.hudTexts[3], "9"));
		// The fired rocket stands in cells[2] on the tile above the tank, at row 6.
		assertEquals(2, ((Decoration) LevelManager.cells[2][2][6]).effectType);
		Phone.press('*');
		assertEquals(1, me.direction);
		assertTrue(Phone.contains(GameRules.hudTexts[3], "120"));
	}
}
