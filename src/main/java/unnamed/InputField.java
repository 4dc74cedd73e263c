package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A one-line text box for digits (match settings, the friend's phone number). update takes the
 * last key: a digit is appended, or starts a full field anew; the clear key removes the last
 * character (on an empty field it is left to act as back).
 */
public final class InputField
{
	public String text;
	public int width;
	private int maxLength;
	private FontText label = null;

	/**
	 * maxLength -1 means no limit. Only digits are taken.
	 */
	public InputField(String value, int fieldWidth, int maxChars, boolean digitsOnly)
	{
		text = value;
		width = fieldWidth;
		maxLength = maxChars;
	}

	public void setText(String value)
	{
		text = value;
		// Dropping the label makes the next paint rebuild and clip it.
		label = null;
	}

	public void update()
	{
		int key = InputManager.lastKeyCode;

		// A key whose select or back flag is already cleared was used by the screen before this
		// one (say '5' as select in a menu), so it is not typed here.
		if((key >= GameCanvas.KEY_NUM0 && key <= GameCanvas.KEY_NUM9) && !(InputManager.lastKeyFire && !InputManager.selectPressed))
		{
			// A full field starts anew: with a limit of 3, "123" and then '4' gives "4".
			if(maxLength == -1 || text.length() < maxLength)
			{
				// The cast relies on the digit key codes being the characters '0' to '9'.
				setText(text + (char)key);
			}
			else
			{
				setText("" + (char)key);
			}
		}
		else if(key == GameConfig.deleteKeyCode && key != 0 && InputManager.leftSoftPressed && text.length() > 0)
		{
			setText(text.substring(0, text.length() - 1));
		}
		else
		{
			return;
		}

		// The key is used up here, so '5' does not also select, '2'/'8' do not move the focus
		// and the clear key does not go back.
		InputManager.clearKeys();
	}

	public void paint(Graphics g, int x, int y, boolean focused)
	{
		int height = FontText.lineAdvance + 2;

		if(label == null)
		{
			// Text wider than the box shows only its end, where the caret is.
			String shown = text;
			label = new FontText(shown);

			// The length test ends the loop for a box narrower than any text.
			while(label.totalWidth > width - 6 && shown.length() > 0)
			{
				shown = shown.substring(1);
				label = new FontText(shown);
			}
		}

		g.setColor(focused ? 6553600 : 3276800);
		g.fillRect(x, y, width, height);
		g.setColor(focused ? 16748544 : 13487565);
		g.drawRect(x, y, width - 1, height - 1);

		// drawText returns the pen position after the text, where the caret is drawn.
		int penX = label.drawText(g, x + 3, y + 1);

		if(focused)
		{
			g.setColor(16777215);
			g.drawLine(penX, y + 2, penX, y + height - 3);
		}
	}
}
