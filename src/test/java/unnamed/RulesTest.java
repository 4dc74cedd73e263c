package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import phone.Midlet;

/** The rules under the screens: text layout, menus and keys, on the started game. */
public class RulesTest
{
	@BeforeClass
	public static void start()
	{
		// One launch for the whole class; the tests share its game.
		Phone.launch();
		Phone.runTo(7, 200);
	}

	@Before
	public void noKeys()
	{
		// Some tests press keys without releasing them; this clears what they left set.
		InputManager.clearKeys();
	}

	@Test
	public void spaceBeforeBreakRepeatsNoRow()
	{
		// The space before '^' fits, the line with it doesn't: the '^' alone ends the line.
		FontText text = new FontText("aaa bbb ^ccc");
		// With the width of "aaa bbb" the text takes 2 rows: "aaa bbb" and "ccc".
		assertEquals(2, text.layout(new FontText("aaa bbb").totalWidth, 0));
	}

	@Test
	public void cursorSkipsDisabledItemsAndChoicesStep()
	{
		Menu menu = new Menu(new FontText[] { label("a"), label("b"), label("c"), label("d") });
		menu.setEnabled(1, false);
		menu.setEnabled(2, false);
		// Items 1 and 2 are disabled, so down from 0 lands on 3, and down from 3 wraps round to 0.
		menu.moveDown();
		assertEquals(3, menu.cursor);
		menu.moveDown();
		assertEquals(0, menu.cursor);
		menu.moveUp();
		assertEquals(3, menu.cursor);

		// Disabling the item under the cursor moves the cursor on; with none enabled there is none.
		menu.setEnabled(3, false);
		assertEquals(0, menu.cursor);
		menu.setEnabled(0, false);
		assertEquals(-1, menu.cursor);
		menu.moveDown();
		assertEquals(-1, menu.cursor);
		menu.setEnabled(2, true);
		assertEquals(2, menu.cursor);

		// Right and left step the choice of the item under the cursor, round; other items have none.
		menu.setChoices(2, new FontText[] { label("x"), label("y"), label("z") });
		// The choice starts at 0; right gives 1, then left twice gives 0 and wraps round to 2 of
		// the 3.
		assertTrue(step(menu, Phone.RIGHT));
		assertEquals(1, menu.getChoice(2));
		assertTrue(step(menu, Phone.LEFT));
		assertTrue(step(menu, Phone.LEFT));
		assertEquals(2, menu.getChoice(2));
		menu.setEnabled(3, true);
		menu.moveDown();
		// Item 3 has no choices, so the step changes nothing and answers false.
		assertFalse(step(menu, Phone.RIGHT));
		assertEquals(2, menu.getChoice(2));
	}

	@Test
	public void keysSetTheGamesFlags()
	{
		// Left softkey: select and back-to-game; right softkey and clear: back.
		Midlet.canvas.keyPressed(GameConfig.softkey1Code);
		assertTrue(InputManager.selectPressed && InputManager.altSelectPressed && InputManager.backPressed);
		assertFalse(InputManager.leftSoftPressed);
		InputManager.clearKeys();
		Midlet.canvas.keyPressed(GameConfig.softkey2Code);
		assertTrue(InputManager.leftSoftPressed && InputManager.menuPressed);
		assertFalse(InputManager.selectPressed);
		InputManager.clearKeys();
		Midlet.canvas.keyPressed(GameConfig.deleteKeyCode);
		assertTrue(InputManager.leftSoftPressed);

		// Directions and fire last while held (a tank drives and fires meanwhile).
		Midlet.canvas.keyPressed(Phone.UP);
		assertTrue(InputManager.upPressed);
		Midlet.canvas.keyReleased(Phone.UP);
		assertFalse(InputManager.upPressed);
		Midlet.canvas.keyPressed(Phone.FIRE);
		assertTrue(InputManager.selectPressed && InputManager.lastKeyFire);
		assertEquals(Phone.FIRE, InputManager.lastKeyCode);
		Midlet.canvas.keyReleased(Phone.FIRE);
		assertFalse(InputManager.selectPressed);

		// A second softkey code from config.ini, and '*' / '#' standing in on phones without softkeys.
		InputManager.clearKeys();
		// Set back at the end of the test, like noSoftkeys, because the other tests of the class
		// share GameConfig.
		GameConfig.softkey22Code = -22;
		Midlet.canvas.keyPressed(-22);
		assertTrue(InputManager.leftSoftPressed);
		InputManager.clearKeys();
		Midlet.canvas.keyPressed('*');
		assertTrue(InputManager.keyStar);
		assertFalse(InputManager.selectPressed);
		GameConfig.noSoftkeys = true;
		Midlet.canvas.keyPressed('*');
		assertTrue(InputManager.selectPressed);
		Midlet.canvas.keyPressed('#');
		assertTrue(InputManager.keyPound && InputManager.leftSoftPressed);
		GameConfig.noSoftkeys = false;
		GameConfig.softkey22Code = 0;
	}

	@Test
	public void gridFramesAndTurnedRegionsComeFromTheirOwnCells()
	{
		// 40 px wide, 16 px frames: two whole frames a row, so frame 2 is the first of row 1.
		int[] rgb = new int[40 * 32];
		for (int i = 0; i < rgb.length; i++)
		{
			rgb[i] = colour(i % 40, i / 40);
		}
		Image image = Image.createRGBImage(rgb, 40, 32, false);
		Sprite sprite = new Sprite(image, (short) 16, (short) 16);
		sprite.setFrame(2);
		sprite.draw(Phone.g);
		// Frame 2 covers 0,16 to 15,31 of the image; it was drawn at the screen's top left.
		assertEquals(colour(0, 16), Phone.pixel(0, 0));
		assertEquals(colour(15, 31), Phone.pixel(15, 15));

		// Transform 7 mirrors and turns the region 2,1 (2 by 2): its right column becomes the top row.
		GameCanvas.drawRegion(Phone.g, image, 2, 1, 2, 2, 7, 20, 0);
		// The right column x = 3 is read from y = 2 up to y = 1 along the top row.
		assertEquals(colour(3, 2), Phone.pixel(20, 0));
		assertEquals(colour(3, 1), Phone.pixel(21, 0));
		assertEquals(colour(2, 2), Phone.pixel(20, 1));
	}

	private static int colour(int x, int y)
	{
		// Each pixel of the 40 x 32 image gets its own colour: x * 6 reaches at most 234 and y * 7
		// at most 217, so neither leaves its byte.
		return x * 6 << 16 | y * 7 << 8 | 0x80;
	}

	private static FontText label(String text)
	{
		return new FontText(text);
	}

	private static boolean step(Menu menu, int key)
	{
		// stepChoice reads the held key, so the key stays down until the step is done.
		Midlet.canvas.keyPressed(key);
		boolean changed = menu.stepChoice();
		Midlet.canvas.keyReleased(key);
		return changed;
	}
}
