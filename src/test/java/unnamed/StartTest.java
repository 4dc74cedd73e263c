package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest
{
	@Test
	public void logoSplashLoadingKeyQuestionThenMainMenu() throws Exception
	{
		Phone.launch();
		int w = GameConfig.screenWidth, h = GameConfig.screenHeight;

		// The publisher logo, centred on white, for 2.5 s; logo1 is missing, so the start goes on.
		assertTrue(Phone.runTo(2, 5));
		Phone.frames(2);
		assertEquals(0xffffff, Phone.pixel(0, 0));
		assertEquals(centre(Image.createImage("/res/logo0.png")), Phone.pixel(w / 2, h / 2));
		// 72 frames of 30 ms are 2.16 s, still under the logo's 2.5 s.
		Phone.frames(70);
		assertEquals(2, Game.state);

		// The splash, then the loading bar growing at the bottom.
		assertTrue(Phone.runTo(7, 20));
		assertEquals(centre(Image.createImage("/res/splash.png")), Phone.pixel(w / 2, h / 2));
		Phone.frame();
		// The bar's colour in the bottom 3 rows of the left quarter.
		assertTrue(Phone.shows(0xff9000, 0, h - 3, w / 4, 3));
		for (int i = 0; i < 20 && Game.loadStage != 100; i++)
		{
			Phone.frame();
		}
		assertEquals(100, Game.loadStage);

		// "Press any key" waits for a key.
		Phone.frames(20);
		assertEquals(7, Game.state);
		Phone.press('5');
		assertEquals(5, Game.state);

		// "Enable sound?" No: both sounds off, the main menu with its logo; Continue is disabled.
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(8, Game.state);
		assertFalse(GameConfig.effectsEnabled);
		assertFalse(GameConfig.musicEnabled);
		assertNotNull(Game.logoBitmap);
		assertEquals(1, Game.mainMenu.cursor);

		// Started again on the same phone, Yes: effects and music on, the sound loaded.
		Phone.toMainMenu(Phone.SOFT_LEFT);
		assertEquals(8, Game.state);
		assertTrue(GameConfig.effectsEnabled);
		assertTrue(GameConfig.musicEnabled);
		assertTrue(Sound.loaded);
	}

	private static int centre(Image image)
	{
		int[] rgb = new int[1];
		// The image's centre pixel, which the screen shows at its own centre when the image is
		// drawn centred.
		image.getRGB(rgb, 0, 1, image.getWidth() / 2, image.getHeight() / 2, 1, 1);
		return rgb[0] & 0xffffff;
	}
}
