package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import phone.Midlet;

public class ExitTest
{
	@Test
	public void noReturnsToTheMenuYesEndsTheMidlet()
	{
		Phone.toMainMenu(Phone.SOFT_RIGHT);

		// The menu's last item asks; No (down, select) returns to the menu.
		for (int i = 0; i < 4; i++)
		{
			Phone.press(Phone.DOWN);
		}
		// From the first item, four downs reach the last one.
		Phone.press(Phone.FIRE);
		assertEquals(9, Game.state);
		// Down selects No. Later, up selects Yes.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(8, Game.state);
		assertTrue(Midlet.running);

		// The right softkey asks too, and backs out of the question.
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(9, Game.state);
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(8, Game.state);

		// Yes: the loop ends and destroyApp tells the phone.
		Phone.press(Phone.SOFT_RIGHT);
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		assertFalse(Midlet.running);
		// awaitDestroyed waits until the phone has seen destroyApp.
		assertTrue(Phone.awaitDestroyed());
	}
}
