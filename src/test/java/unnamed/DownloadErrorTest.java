package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import phone.Midlet;

public class DownloadErrorTest
{
	@Test
	public void notFoundAndOtherErrorsShowTheirMessageAndReturn() throws Exception
	{
		Phone.toMainMenu(Phone.SOFT_RIGHT);
		int builtIn = GameRules.getMapFiles((byte) 0).length;

		// 404: "not found"; back to the main menu.
		MapServer server = new MapServer("--status", "404");
		try
		{
			MapServer.toMapList();
			MapServer.to(Game.levelListMenu, builtIn);
			Phone.press(Phone.FIRE);
			assertEquals(55, Game.state);
			assertSame(Game.sprites[312], Game.message);
			Phone.press(Phone.SOFT_RIGHT);
			assertEquals(8, Game.state);
		}
		finally
		{
			server.stop();
		}

		// 500, then a retry with no server: the other message; back to the main menu.
		server = new MapServer("--status", "500");
		try
		{
			MapServer.toMapList();
			MapServer.to(Game.levelListMenu, builtIn);
			Phone.press(Phone.FIRE);
			assertEquals(55, Game.state);
			assertSame(Game.sprites[313], Game.message);
			assertTrue(server.served("spisok.txt -> 500"));
		}
		finally
		{
			server.stop();
		}
		MapServer.proxy(MapServer.freePort());
		Midlet.canvas.keyPressed(Phone.FIRE);
		Phone.frame();
		assertEquals(56, Game.state);
		Midlet.canvas.keyReleased(Phone.FIRE);
		Phone.frame();
		assertEquals(55, Game.state);
		assertSame(Game.sprites[313], Game.message);
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(8, Game.state);
	}
}
