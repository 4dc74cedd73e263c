/*
 * Buys the first remote map from the map list, then plays it. The purchase must cost 20 coins,
 * store the map's text, map and tileset files in record stores identical to the server's files,
 * and list the map as local. Playing it must load the tileset from those stores and fill both tile
 * layers exactly as the .map file says.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class DownloadMapTest
{
	@Test
	public void aRemoteMapDownloadsForTwentyCoinsAndPlays() throws Exception
	{
		MapServer server = new MapServer();
		try
		{
			Phone.toMainMenu(Phone.SOFT_RIGHT);
			MapServer.toMapList();
			int builtIn = GameRules.getMapFiles((byte) 0).length;
			// Selecting "more maps" fetches the remote list.
			MapServer.to(Game.levelListMenu, builtIn);
			Phone.press(Phone.FIRE);

			// The remote map: its description, then Download.
			MapServer.to(Game.levelListMenu, builtIn);
			Phone.press(Phone.FIRE);
			assertEquals(53, Game.state);
			assertTrue(Phone.contains(Game.listLabel, "Deathmatch on a crossing of two roads."));
			int coins = Game.coins;
			Phone.press(Phone.FIRE);
			assertEquals(51, Game.state);
			assertEquals(coins - 20, Game.coins);
			String folder = "stubs/levels-server/files/levels/en/";
			for (String name : new String[] { "dm_net_01.txt", "dm_net_01.map", "net_tiles" })
			{
				// With false, openRecordStore throws rather than creates when the store is
				// missing.
				RecordStore store = RecordStore.openRecordStore(name, false);
				assertArrayEquals(name, Files.readAllBytes(Paths.get(folder + name)), store.getRecord(1));
				store.closeRecordStore();
			}
			assertEquals(1, Game.localList.size());
			assertEquals("dm_net_01.txt", ((MapEntry) Game.localList.elementAt(0)).mapFile);
			assertEquals(builtIn + 2, Game.levelListMenu.size());

			// Listed as local now: Play, the tank, then the level from RMS runs.
			MapServer.to(Game.levelListMenu, builtIn);
			Phone.press(Phone.FIRE);
			assertEquals(53, Game.state);
			Phone.press(Phone.FIRE);
			assertEquals("dm_net_01.txt", GameRules.mapFile);
			Phone.press(Phone.FIRE);
			// Loading takes frames, so this runs at most 100 of them until the mission runs
			// (Game.state 12, GameRules.state 3).
			for (int i = 0; i < 100 && !(Game.state == 12 && GameRules.state == 3); i++)
			{
				Phone.frame();
			}
			assertEquals(12, Game.state);
			assertEquals(3, GameRules.state);
			assertEquals("net_tiles", LevelManager.tilesetName);
			assertEquals(192, Log.loadImage("net_tiles", false).getWidth());
			// The .map file is read as big-endian shorts, layer by layer, row by row, 20 by 20
			// tiles per layer.
			DataInputStream map = new DataInputStream(new ByteArrayInputStream(
					Files.readAllBytes(Paths.get(folder + "dm_net_01.map"))));
			for (int z = 0; z < 2; z++)
			{
				for (int y = 0; y < 20; y++)
				{
					for (int x = 0; x < 20; x++)
					{
						assertEquals(map.readShort(), TileMap.layers[z][y][x]);
					}
				}
			}
		}
		finally
		{
			server.stop();
		}
	}
}
