package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.MultiplayerTest.assertAt;
import static unnamed.MultiplayerTest.hold;
import static unnamed.MultiplayerTest.isRespawnPoint;
import static unnamed.MultiplayerTest.seed;

import org.junit.Test;

import phone.Midlet;

/**
 * Play, Multiplayer, Team game: the team choice, bases and guns, the end when a base falls. A JVM
 * of its own: the first team game after the phone starts.
 */
public class TeamGameTest
{
	@Test
	public void teamGameWithBasesAndGunsEndsWhenABaseFalls()
	{
		Phone.toMainMenu(Phone.SOFT_RIGHT);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		// One down from Deathmatch is Team game.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(64, Game.state);
		// Field 0 here is the enemies field, one digit: delete, then the new count.
		Phone.press(GameConfig.deleteKeyCode);
		Phone.press('3');
		assertEquals("3", ((InputField[]) MultiplayerTest.get(Game.class, "inputFields"))[0].text);
		Phone.press(Phone.SOFT_LEFT);
		assertEquals(3, GameRules.botCount);
		assertEquals(0, LevelManager.timeLimit);
		assertEquals(3, Game.levelListMenu.size());
		Phone.press(Phone.FIRE);
		assertSame(Game.texts[182], Game.listLabel);
		Phone.press(Phone.SOFT_LEFT);
		Phone.press(Phone.SOFT_LEFT);

		// The team choice: the player and three bots, Blue and Red in turn; the player turns Red.
		assertEquals(121, Game.state);
		assertEquals(4, GameState.teamMenu.size());
		// Right switches the player's row, 0, to Red (1); the bot rows alternate, row 1 Red and
		// row 2 Blue.
		Phone.press(Phone.RIGHT);
		assertEquals(1, GameState.teamMenu.getChoice(0));
		assertEquals(1, GameState.teamMenu.getChoice(1));
		assertEquals(0, GameState.teamMenu.getChoice(2));
		// Seeded before the map loads, so the spawns and the bots' play repeat from run to run.
		seed(5);
		Phone.press(Phone.SOFT_LEFT);
		for (int i = 0; i < 100 && GameRules.state != 3; i++)
		{
			Phone.frame();
		}
		assertEquals(3, GameRules.state);

		// Red: the player, Bot 1, Bot 3 and the red base; Blue: Bot 2 and its base; four guns.
		assertEquals(1, GameState.playerSide);
		// Tank array 0 is Red, 1 is Blue, 2 the guns; each team's base is its last slot.
		Unit[] red = LevelManager.tanks[0], blue = LevelManager.tanks[1], guns = LevelManager.tanks[2];
		assertEquals(4, red.length);
		assertEquals(2, blue.length);
		assertEquals(4, guns.length);
		assertAt(9, 2, red[3]);
		assertAt(9, 21, blue[1]);
		assertTrue(red[3].hold && blue[1].hold);
		// Layer 1 of the cells holds the bases at their tiles.
		assertSame(red[3], LevelManager.cells[1][9][2]);
		assertSame(blue[1], LevelManager.cells[1][9][21]);
		assertEquals(400, red[3].health);
		for (int slot = 0; slot < 3; slot++)
		{
			// The map is split at row 12: Red spawns above it, Blue at or below it.
			assertTrue(isRespawnPoint(red[slot].tileX, red[slot].tileY) && red[slot].tileY < 12);
		}
		assertTrue(isRespawnPoint(blue[0].tileX, blue[0].tileY) && blue[0].tileY >= 12);
		for (int gun = 0; gun < 4; gun++)
		{
			assertEquals(0, guns[gun].speed);
			assertEquals(guns[gun].tileY < 12, guns[gun].sideFlag);
		}

		// Bases and guns stand while the bots drive; the player, put before the blue base worn down
		// to its last hits, turns to it and fires.
		Unit player = red[0];
		// One tile above the blue base at 9,21; two frames of Down turn the player toward it
		// without moving.
		player.moveTo(9, 20);
		blue[1].shield = 0;
		// No shield and 40 health, so a few hits end the base within the 300 frames.
		blue[1].health = 40;
		hold(Phone.DOWN, 2);
		assertEquals(0, player.facingDir);
		assertAt(9, 20, player);
		Midlet.canvas.keyPressed(Phone.FIRE);
		for (int i = 0; i < 300 && GameRules.state == 3; i++)
		{
			Phone.frame();
			// Checked every frame: the base and gun 0 never move.
			assertAt(9, 2, red[3]);
			assertAt(8, 18, guns[0]);
		}
		Midlet.canvas.keyReleased(Phone.FIRE);

		// The blue base is gone: red wins; the board lists red's three, then blue's one, bases left off.
		assertEquals(34, GameRules.state);
		assertTrue(blue[1].health <= 0);
		assertEquals(1, GameRules.roundResult);
		assertTrue(player.kills >= 1);
		assertTrue(Phone.contains(GameRules.killTexts[0], "" + player.kills));
		// Rows follow the team arrays: 0 to 2 are red's three and 4 is blue's bot; the bases'
		// slots, 3 and 5, stay null.
		for (int index : new int[] { 1, 2, 4 })
		{
			assertTrue(Phone.contains(GameRules.killTexts[index], "0"));
		}
		assertNull(GameRules.killTexts[3]);
		assertNull(GameRules.killTexts[5]);
		Phone.frame();
		Phone.press(Phone.SOFT_LEFT);
		assertEquals(8, Game.state);
		// Leaving the board empties both teams.
		assertEquals(0, GameState.firstTeamSize + GameState.secondTeamSize);
	}
}
