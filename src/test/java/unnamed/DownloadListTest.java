package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import phone.Midlet;

public class DownloadListTest
{
	@Test
	public void moreMapsWaitsThenListsTheRemoteMapsMarked() throws Exception
	{
		MapServer server = new MapServer();
		try
		{
			Phone.toMainMenu(Phone.SOFT_RIGHT);
			MapServer.toMapList();
			assertEquals(51, Game.state);
			int builtIn = GameRules.getMapFiles((byte) 0).length;
			// builtIn + 1 is the built-in maps plus the "more maps" row, which alone carries the
			// marker.
			assertEquals(builtIn + 1, Game.levelListMenu.size());
			assertEquals(1, markedRows());

			// The last entry, "more maps": please wait is drawn, the next frame fetches the list.
			MapServer.to(Game.levelListMenu, builtIn);
			// Press and release come a frame apart so the waiting state can be seen.
			Midlet.canvas.keyPressed(Phone.FIRE);
			Phone.frame();
			assertEquals(56, Game.state);
			assertSame(Game.texts[107], Game.message);
			Midlet.canvas.keyReleased(Phone.FIRE);
			Phone.frame();
			assertEquals(51, Game.state);

			// Both remote maps are known; the deathmatch list shows the one without "dtb_",
			// marked like "more maps".
			assertEquals(2, Game.remoteList.size());
			MapEntry map = (MapEntry) Game.remoteList.elementAt(0);
			assertEquals("dm_net_01.txt", map.mapFile);
			assertEquals("Crossroads", map.name);
			assertEquals("1.1.0", map.version);
			// Only one of the two remote maps lacks "dtb_", so the list grows by one and two rows
			// are marked.
			assertEquals(builtIn + 2, Game.levelListMenu.size());
			assertEquals(2, markedRows());
		}
		finally
		{
			server.stop();
		}
	}

	/** The rows of the map list that carry the marker, here a square of one colour. */
	private static int markedRows()
	{
		// A 2x2 marker in a colour nothing else draws, so the rows showing it can be counted.
		int[] square = { 0xff12ab34, 0xff12ab34, 0xff12ab34, 0xff12ab34 };
		Menu.setMarker(new Sprite(Image.createRGBImage(square, 2, 2, false), (short) 2, (short) 2));
		Phone.frame();
		int rows = 0;
		boolean inRow = false;
		for (int y = 0; y < GameConfig.screenHeight; y++)
		{
			boolean marked = Phone.shows(0x12ab34, 0, y, GameConfig.screenWidth, 1);
			// A row counts where the colour starts after an unmarked line, so a marker several
			// lines tall counts once.
			if (marked && !inRow)
			{
				rows++;
			}
			inRow = marked;
		}
		return rows;
	}
}
