package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Campaign: an enemy tank finds its way round a wall, fires, is hit and destroyed. */
public class EnemyTest
{
	@Test
	public void enemyDrivesRoundTheWallFiresAndIsShotToPieces()
	{
		Mission.newCampaign();
		Mission.start();
		Unit me = Mission.me();
		Unit enemy = LevelManager.tanks[1][0];
		// Only tanks[1][0] stays in play. The second enemy is taken off the map.
		LevelManager.clearTankCell(LevelManager.tanks[1][1]);

		// The concrete at 12,5..9 stands between the player at 10,6 and the enemy at 14,6.
		me.moveTo(10, 6);
		enemy.moveTo(14, 6);
		enemy.destX = 14;
		enemy.destY = 6;
		// A speed factor of 0 is a tile no tank may enter. Every step below must land on one above
		// 0.
		assertEquals(0, LevelManager.getSpeedFactor(12, 6));

		// It drives tile by tile, never into a wall, until it stands in line with the player.
		int x = 14, y = 6;
		int steps = 0;
		// The loop ends at the player's first hit, when the shield drops below its starting 150.
		for (int i = 0; i < 600 && me.shield == 150; i++)
		{
			Phone.frame();
			if (enemy.tileX != x || enemy.tileY != y)
			{
				// Each move is exactly one tile and never diagonal: the Manhattan distance is 1.
				assertEquals(1, Math.abs(enemy.tileX - x) + Math.abs(enemy.tileY - y));
				x = enemy.tileX;
				y = enemy.tileY;
				assertTrue(x + "," + y, LevelManager.getSpeedFactor(x, y) > 0);
				steps++;
			}
		}
		// Round the wall's top end, 7 tiles, to the tile beside the player; then it fires.
		assertEquals(7, steps);
		assertEquals(11, enemy.tileX);
		assertEquals(6, enemy.tileY);
		// One hit costs 30 shield: 150 to 120.
		assertEquals(120, me.shield);

		// The player turns to it and fires: the enemy loses shield, then health, backs off; the
		// player follows it into line and fires on until it explodes, burns and is gone.
		int shield = enemy.shield;
		for (int i = 0; i < 600 && !enemy.destroyed; i++)
		{
			// The row is matched first, then the column. The facing values the tank reports are
			// down 0, up 4, right -8 and left 8.
			int key = enemy.tileY > me.tileY ? Phone.DOWN : enemy.tileY < me.tileY ? Phone.UP
					: enemy.tileX > me.tileX ? Phone.RIGHT : Phone.LEFT;
			int facing = key == Phone.DOWN ? 0 : key == Phone.UP ? 4 : key == Phone.RIGHT ? -8 : 8;
			// Fire only when facing the enemy in its row or column. Otherwise the key turns or
			// drives.
			boolean aimed = me.facingDir == facing && (me.tileX == enemy.tileX || me.tileY == enemy.tileY);
			Phone.press(aimed ? Phone.FIRE : key);
			// By the eleventh press the enemy must already have lost shield.
			if (i == 10)
			{
				assertTrue(enemy.shield < shield);
			}
		}
		assertEquals(0, enemy.health);
		assertTrue(enemy.destroyed);
		assertEquals(1, me.kills);
		// State 40 follows destruction. Afterwards the slot and the cell it died on empty.
		assertTrue(Mission.until(() -> enemy.state == 40, 200));
		assertTrue(Mission.until(() -> LevelManager.tanks[1][0] == null, 400));
		assertNull(LevelManager.cells[1][11][6]);
	}
}
