package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class HelpTest
{
	@Test
	public void topicsPagesMorePagesAndScrolling()
	{
		// A 128x160 phone, where the help pages are longer than the screen.
		Phone.screenSize(128, 160);
		Phone.toMainMenu(Phone.SOFT_RIGHT);
		// Help is the third item of the main menu.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(10, Game.state);

		// Each topic opens its page; back returns to the topics.
		int[][] topics = { { 299, 300 }, { 303, 304 }, { 305, 306 }, { 307, 308 } };
		for (int i = 0; i < topics.length; i++)
		{
			Phone.press(Phone.FIRE);
			assertEquals(15, Game.state);
			assertSame(Game.texts[topics[i][0]], Game.titleLabel);
			assertSame(Game.texts[topics[i][1]], Game.listLabel);
			Phone.press(Phone.SOFT_RIGHT);
			assertEquals(10, Game.state);
			// Down moves to the next topic for the next pass.
			Phone.press(Phone.DOWN);
		}

		// Down scrolls the first page line by line until its last line shows, up back to the top.
		Phone.press(Phone.FIRE);
		FontText page = Game.listLabel;
		// The top row is last when the final line sits at the bottom. For example, 10 rows with 4
		// visible give row 7.
		int last = page.rowCount - page.visibleLines + 1;
		assertTrue(last > 1);
		int[] top = screen();
		Phone.press(Phone.DOWN);
		assertEquals(2, page.currentRow);
		assertFalse(Arrays.equals(top, screen()));
		// rowCount presses are more than enough. The row must stop at last and not scroll past it.
		for (int i = 0; i < page.rowCount; i++)
		{
			Phone.press(Phone.DOWN);
		}
		assertEquals(last, page.currentRow);
		for (int i = 0; i < page.rowCount; i++)
		{
			Phone.press(Phone.UP);
		}
		assertEquals(1, page.currentRow);
		// Back at the top, the screen must match the first one pixel for pixel.
		assertTrue(Arrays.equals(top, screen()));
		// Back to the topics.
		Phone.press(Phone.SOFT_RIGHT);

		// Back to the menu, then "More": its first page, and the about page with the version.
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(8, Game.state);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(109, Game.state);
		Phone.press(Phone.FIRE);
		assertSame(Game.texts[14], Game.titleLabel);
		assertSame(Game.texts[35], Game.listLabel);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertSame(Game.texts[17], Game.titleLabel);
		assertSame(Game.texts[37], Game.listLabel);
		// The about page shows the MIDlet-Version from the manifest.
		assertTrue(Phone.contains(Game.listLabel, Phone.manifest.getProperty("MIDlet-Version")));
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(109, Game.state);
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(8, Game.state);
	}

	private static int[] screen()
	{
		int[] rgb = new int[GameConfig.screenWidth * GameConfig.screenHeight];
		// With the screen width as scan length, the pixels come row after row.
		Phone.screen.getRGB(rgb, 0, GameConfig.screenWidth, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
		return rgb;
	}
}
