package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import billing.SmsBilling;

public class PurchaseTest
{
	@Test
	public void theBillingStandInRefusesSoNoCoinsAreCredited() throws InterruptedException
	{
		Phone.toMainMenu(Phone.SOFT_RIGHT);
		short coins = Game.coins;

		// No menu item leads to the coin shop (state 127), so the test opens it.
		buyFirstOffer();
		assertSame(Game.sprites[28], Game.message);
		assertEquals(coins, Game.coins);

		// Only a test's own call makes the stand-in take the payment: then the offer is credited.
		SmsBilling.acceptForTest(true);
		buyFirstOffer();
		assertSame(Game.sprites[204], Game.message);
		assertEquals(coins + Game.prices[0], Game.coins);
	}

	private static void buyFirstOffer() throws InterruptedException
	{
		Game.setState((byte) 127, Game.shopMenu);
		Phone.press(Phone.FIRE);
		assertEquals(16, Game.state);
		// Options.canStart runs on the game's purchase thread, which then shows its message.
		for (int i = 0; i < 100 && Game.state != 14; i++)
		{
			Phone.frame();
			Thread.sleep(10);
		}
		assertEquals(14, Game.state);
	}
}
