package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Campaign: a new campaign, the briefing, and the tank driven and fired with keys. */
public class CampaignTest
{
	@Test
	public void newCampaignBriefingThenTheTankDrivesTurnsStopsAndFires()
	{
		Mission.newCampaign();

		// The briefing of the first mission: act and mission title, a text that scrolls.
		assertEquals(0, GameRules.levelIndex);
		assertEquals("a01_m00_p01.txt", GameRules.mapFile);
		// Briefing rows count from 1, so a fresh briefing opens on row 1 and down then up returns
		// to it.
		FontText briefing = Game.texts[256];
		assertEquals(1, briefing.currentRow);
		Phone.press(Phone.DOWN);
		assertEquals(2, briefing.currentRow);
		Phone.press(Phone.UP);
		assertEquals(1, briefing.currentRow);

		Mission.start();
		Mission.alone();
		Unit me = Mission.me();
		assertEquals(2, me.tileX);
		assertEquals(13, me.tileY);
		assertEquals(4, me.facingDir);
		assertTrue(Phone.contains(GameRules.hudTexts[3], "120"));

		// Up drives one tile up while held.
		Mission.drive(Phone.UP, () -> me.tileY == 12, 100);
		assertEquals(2, me.tileX);
		assertEquals(12, me.tileY);
		// cells is indexed [layer][x][y] and TileMap.layers [layer][y][x]. The tank holds its cell
		// in layer 1 and empties the one it left.
		assertSame(me, LevelManager.cells[1][2][12]);
		assertNull(LevelManager.cells[1][2][13]);

		// A tap on right turns the tank where it stands.
		Phone.press(Phone.RIGHT);
		// A tap only turns the tank. Waiting for state 2 lets the turn finish before the tile is
		// checked as unchanged.
		Mission.until(() -> me.state == 2, 100);
		assertEquals(-8, me.facingDir);
		assertEquals(2, me.tileX);

		// Fire: one shell less, a shot that flies right and bursts on the brick wall at 5,12,
		// which cracks (tile 2 becomes 4).
		assertEquals(2, TileMap.layers[1][12][5]);
		Phone.press(Phone.FIRE);
		assertEquals(119, me.ammo[1]);
		assertTrue(Phone.contains(GameRules.hudTexts[3], "119"));
		// The shot appears in cell layer 2 on the tile ahead of the tank, 3,12.
		Decoration shot = (Decoration) LevelManager.cells[2][3][12];
		assertEquals(1, shot.state);
		assertEquals(0, shot.team);
		// At x 4 the shot is still flying and the wall is untouched. The burst only comes at 5.
		Mission.until(() -> shot.tileX == 4, 30);
		assertEquals(1, shot.state);
		assertEquals(2, TileMap.layers[1][12][5]);
		Mission.until(() -> shot.state != 1, 30);
		assertEquals(5, shot.tileX);
		assertEquals(2, shot.state);
		assertEquals(4, TileMap.layers[1][12][5]);
		int slot = indexOf(shot);
		// The slot is found while the shot is still listed. It must empty once the burst is over.
		assertTrue(Mission.until(() -> GameRules.projectiles[slot] == null, 100));

		// Right drives on until the cracked wall stops the tank on the tile before it.
		Mission.drive(Phone.RIGHT, () -> false, 150);
		assertEquals(4, me.tileX);
		assertEquals(12, me.tileY);
		assertSame(me, LevelManager.cells[1][4][12]);
	}

	/**
	 * The shot's slot in GameRules.projectiles, or -1 if it is not listed.
	 */
	private static int indexOf(Decoration shot)
	{
		for (int i = 0; i < GameRules.projectiles.length; i++)
		{
			if (GameRules.projectiles[i] == shot)
			{
				return i;
			}
		}
		return -1;
	}
}
