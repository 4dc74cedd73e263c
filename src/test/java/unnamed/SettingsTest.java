package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.function.BooleanSupplier;

import org.junit.Test;

public class SettingsTest
{
	@Test
	public void eachItemSwitchesAndBackSavesForTheNextStart()
	{
		Phone.toMainMenu(Phone.SOFT_RIGHT);
		// One down from where the cursor starts after No is the settings.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(18, Game.state);

		// Left or right steps the item's value, select applies it; each item is left switched.
		BooleanSupplier[] items = {
			() -> GameConfig.effectsEnabled, () -> GameConfig.musicEnabled, () -> GameConfig.showDamageNumbers,
			() -> GameConfig.vibrateEnabled, null, () -> GameConfig.showPlayerNames };
		for (int item = 0; item < items.length; item++)
		{
			// The language item (null) has one language: nothing to switch.
			if (items[item] != null)
			{
				boolean before = items[item].getAsBoolean();
				change(Phone.RIGHT);
				assertEquals("item " + item, !before, items[item].getAsBoolean());
				change(Phone.LEFT);
				assertEquals("item " + item, before, items[item].getAsBoolean());
				// Right, left, right: each item ends switched from its start, so effects and
				// music, off after No, are saved on.
				change(Phone.RIGHT);
			}
			Phone.press(Phone.DOWN);
		}

		// Back saves the settings and returns to the main menu.
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(8, Game.state);

		// A new start reads the saved record; every field is first set against what was left.
		GameConfig.effectsEnabled = false;
		GameConfig.musicEnabled = false;
		GameConfig.showDamageNumbers = true;
		GameConfig.vibrateEnabled = true;
		GameConfig.showPlayerNames = true;
		// -1 is no language, so load must set the index itself.
		GameConfig.languageIndex = -1;
		SeriesSettings.load();
		assertEquals(true, GameConfig.effectsEnabled);
		assertEquals(true, GameConfig.musicEnabled);
		assertEquals(false, GameConfig.showDamageNumbers);
		assertEquals(false, GameConfig.vibrateEnabled);
		assertEquals(false, GameConfig.showPlayerNames);
		assertEquals(0, GameConfig.languageIndex);
	}

	private static void change(int key)
	{
		Phone.press(key);
		// Select applies the stepped value.
		Phone.press(Phone.FIRE);
	}
}
