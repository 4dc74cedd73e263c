/*
 * With fatalErrOnJpgLoad set, a failed image load turns the next frame into the error screen
 * (state 13). The screen names the file and shows blue at the right edge and white in the top and
 * bottom 20-pixel bands. Other keys and a direct state change leave it unchanged, and only '0'
 * ends the midlet.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import phone.Midlet;

public class ErrorScreenTest
{
	@Test
	public void aMissingImageIsFatalAndOnlyZeroLeaves()
	{
		Phone.toMainMenu(Phone.SOFT_RIGHT);

		// With fatal_err_on_jpg_load=1, an image the game's loader can't find stops the game.
		GameConfig.fatalErrOnJpgLoad = true;
		assertNull(Log.loadImage("tileset99", false));
		Phone.frame();
		assertEquals(13, Game.state);
		assertTrue(Log.lastError.indexOf("tileset99") >= 0);
		int w = GameConfig.screenWidth, h = GameConfig.screenHeight;
		assertEquals(0x0000ff, Phone.pixel(w - 1, h / 2));
		assertTrue(Phone.shows(0xffffff, 0, 0, w, 20));
		assertTrue(Phone.shows(0xffffff, 0, h - 20, w, 20));

		// No other key and no later state change leaves it.
		int[] keys = { Phone.FIRE, Phone.SOFT_LEFT, Phone.SOFT_RIGHT, Phone.UP, '5', '#' };
		for (int i = 0; i < keys.length; i++)
		{
			Phone.press(keys[i]);
		}
		// Even a state change to the main menu set from outside is undone by the next frame.
		Game.setState((byte) 8, Game.mainMenu);
		Phone.frame();
		assertEquals(13, Game.state);
		assertTrue(Midlet.running);

		Phone.press('0');
		assertFalse(Midlet.running);
		assertTrue(Phone.awaitDestroyed());
	}
}
