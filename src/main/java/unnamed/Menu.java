package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A vertical list of FontText items with an optional title, a cursor that skips disabled items,
 * and optional choices beside an item that left and right step through (settings, teams). A
 * list taller than the room above the softkey line scrolls to keep the cursor visible.
 */
public final class Menu
{
	private static Sprite marker = null;

	private FontText[] items;
	private FontText title = null;
	private boolean[] enabled;
	private FontText[][] choices;
	private int[] choice;
	/**
	 * -1 centres every line until layout sets a left edge.
	 */
	private short posX = -1;
	private int top = 0;

	public short posY = 0;
	public short cursor = 0;

	public Menu(FontText[] labels)
	{
		items = labels;
		enabled = new boolean[items.length];
		choices = new FontText[items.length][];
		choice = new int[items.length];

		for(int i = 0; i < items.length; i++)
		{
			enabled[i] = true;
		}

		if(items.length == 0)
		{
			// With no items the cursor is -1, so step and stepChoice do nothing.
			cursor = -1;
		}
	}

	/**
	 * Sets the marker drawn after marked items (see paint(Graphics, int)).
	 */
	public static void setMarker(Sprite sprite)
	{
		marker = sprite;
	}

	/**
	 * x = -1 centres each line, otherwise it is the left edge. y = -2 centres the block above the
	 * softkey line, otherwise it is the top.
	 */
	public void layout(int x, int y)
	{
		posX = (short)x;

		if(y == -2)
		{
			// With a 320-pixel screen, lineAdvance 16 and a menu 200 high, free is 104 and posY
			// 52; a menu too tall starts at 0 and scrolls.
			int free = GameConfig.screenHeight - FontText.lineAdvance - height();
			posY = (short)(free > 0 ? free >> 1 : 0);
		}
		else
		{
			posY = (short)y;
		}

		top = 0;
	}

	public int height()
	{
		return titleHeight() + items.length * rowHeight();
	}

	public int size()
	{
		return items.length;
	}

	public void setTitle(FontText text)
	{
		title = text;
		// The wrap width depends only on the screen width, so the title may be set before layout.
		title.layout(titleWidth(), 0);
	}

	public void setItem(int index, FontText label)
	{
		items[index] = label;
	}

	public void setEnabled(int index, boolean on)
	{
		enabled[index] = on;

		// Enabling an item while none is enabled puts the cursor on it; disabling the cursor's
		// item moves it to the next enabled one, or to -1.
		if(on && cursor < 0)
		{
			cursor = (short)index;
		}
		else if(!on && cursor == index)
		{
			setCursor(index);
		}
	}

	/**
	 * Puts the cursor on the first enabled item from index on, wrapping; -1 if none is enabled.
	 */
	public void setCursor(int index)
	{
		cursor = -1;

		for(int i = 0; i < items.length; i++)
		{
			// index must not be negative, or k is negative; on an empty menu the loop does not run
			// and the cursor stays -1.
			int k = (index + i) % items.length;

			if(enabled[k])
			{
				cursor = (short)k;
				break;
			}
		}

		showCursor();
	}

	public void setChoices(int index, FontText[] options)
	{
		choices[index] = options;
		choice[index] = 0;
	}

	public void setChoice(int index, int value)
	{
		choice[index] = value;
	}

	/**
	 * Read only; -1 for an index outside the menu (the cursor is -1 when no item is enabled).
	 */
	public int getChoice(int index)
	{
		if(index < 0 || index >= choice.length)
		{
			return -1;
		}

		return choice[index];
	}

	/**
	 * Called each frame before the keys are handled: left and right step the choice of the item
	 * under the cursor. The caller clears the key. Returns true when a repaint is needed.
	 */
	public boolean stepChoice()
	{
		if(cursor < 0 || choices[cursor] == null || choices[cursor].length == 0)
		{
			return false;
		}

		int count = choices[cursor].length;
		// A negative choice counts as 0 before stepping.
		int value = choice[cursor] < 0 ? 0 : choice[cursor];

		if(InputManager.rightPressed)
		{
			// Wraps: with 3 options, right from 2 gives 0 and left from 0 gives 2.
			choice[cursor] = (value + 1) % count;
			return true;
		}

		if(InputManager.leftPressed)
		{
			choice[cursor] = (value + count - 1) % count;
			return true;
		}

		return false;
	}

	public void moveUp()
	{
		step(-1);
	}

	public void moveDown()
	{
		step(1);
	}

	private void step(int dir)
	{
		if(cursor < 0)
		{
			return;
		}

		int k = cursor;

		for(int i = 0; i < items.length; i++)
		{
			// Adding items.length keeps k non-negative when moving up. With only one enabled item
			// the loop comes back to it and the cursor stays.
			k = (k + dir + items.length) % items.length;

			if(enabled[k])
			{
				cursor = (short)k;
				break;
			}
		}

		showCursor();
	}

	public void paint(Graphics g)
	{
		paint(g, items.length);
	}

	/**
	 * Draws the menu; items from index firstMarked on carry the marker after their text.
	 */
	public void paint(Graphics g, int firstMarked)
	{
		// Re-clamped on every paint, since layout sets top back to 0.
		showCursor();

		if(title != null)
		{
			title.draw(g, posX == -1 ? GameConfig.screenWidth - title.maxWidth >> 1 : posX, posY, titleWidth());
		}

		int rows = visibleRows();
		int rowY = posY + titleHeight();
		int gap = FontText.spaceWidth << 1;

		for(int i = top; i < items.length && i < top + rows; i++)
		{
			// Marked lines are wider by the marker, so a centred marked line sits further left.
			int width = lineWidth(i, i >= firstMarked);
			int x = posX == -1 ? GameConfig.screenWidth - width >> 1 : posX;

			if(i == cursor)
			{
				g.setColor(6553600);
				g.fillRect(x - FontText.spaceWidth, rowY, width + gap, FontText.lineAdvance + 1);
				g.setColor(16748544);
				g.drawRect(x - FontText.spaceWidth, rowY, width + gap, FontText.lineAdvance + 1);
			}

			int penX = items[i].drawText(g, x, rowY + 1);

			if(choices[i] != null)
			{
				penX += gap;
				int arrow = FontText.lineHeight >> 1;
				int midY = rowY + 1 + (FontText.lineHeight >> 1);

				if(i == cursor)
				{
					g.setColor(16748544);
					g.fillTriangle(penX, midY, penX + arrow - 1, midY - arrow + 1, penX + arrow - 1, midY + arrow - 1);
					// The column is as wide as the widest option plus two lineHeights, room for an
					// arrow at each end.
					g.fillTriangle(penX + choiceWidth(i) - 1, midY, penX + choiceWidth(i) - arrow, midY - arrow + 1, penX + choiceWidth(i) - arrow, midY + arrow - 1);
				}

				int value = choice[i];

				// A choice out of range draws no option text.
				if(value >= 0 && value < choices[i].length)
				{
					FontText option = choices[i][value];
					option.drawText(g, penX + (choiceWidth(i) - option.totalWidth >> 1), rowY + 1);
				}

				penX += choiceWidth(i);
			}

			if(i >= firstMarked && marker != null)
			{
				marker.setPosition((short)(penX + FontText.spaceWidth), (short)(rowY + 1 + (FontText.lineHeight - marker.frameHeight >> 1)));
				marker.draw(g);
			}

			if(!enabled[i])
			{
				// Disabled items are dimmed by dark lines over every other pixel row.
				g.setColor(2105376);

				for(int y = rowY + 1; y < rowY + 1 + FontText.lineHeight; y += 2)
				{
					// The lines cover the text width only, not the highlight margins.
					g.drawLine(x, y, x + width, y);
				}
			}

			rowY += rowHeight();
		}

		// Arrows at the right edge show that the list scrolls.
		int arrowX = GameConfig.screenWidth - FontText.spaceWidth - 1;
		int half = FontText.spaceWidth >> 1;
		g.setColor(16748544);

		if(top > 0)
		{
			int y = posY + titleHeight();
			g.fillTriangle(arrowX - half, y + half, arrowX + half, y + half, arrowX, y);
		}

		if(top + rows < items.length)
		{
			int y = posY + titleHeight() + rows * rowHeight() - 1;
			g.fillTriangle(arrowX - half, y - half, arrowX + half, y - half, arrowX, y);
		}
	}

	private int titleHeight()
	{
		// Each wrapped title line takes a lineAdvance, plus half a line as a gap below.
		return title == null ? 0 : title.pieceCount * FontText.lineAdvance + (FontText.lineAdvance >> 1);
	}

	// The title wraps to the screen width, less two spaces on each side.
	private int titleWidth()
	{
		return GameConfig.screenWidth - (FontText.spaceWidth << 2);
	}

	private int rowHeight()
	{
		return FontText.lineAdvance + 2;
	}

	// Number of item rows that fit between the top of the list and the softkey line.
	private int visibleRows()
	{
		int bottom = GameConfig.screenHeight - FontText.lineAdvance - Game.bottomPadding;
		// At least one row, even when the title fills the screen.
		int rows = (bottom - posY - titleHeight()) / rowHeight();

		if(rows < 1)
		{
			return 1;
		}

		return rows;
	}

	// Scrolls so that the cursor row is visible.
	private void showCursor()
	{
		int rows = visibleRows();

		if(cursor >= 0)
		{
			if(cursor < top)
			{
				top = cursor;
			}
			else if(cursor >= top + rows)
			{
				top = cursor - rows + 1;
			}
		}

		// Keeps the last page full: with 10 items and 4 rows, top is at most 6.
		if(top > items.length - rows)
		{
			top = items.length - rows;
		}

		if(top < 0)
		{
			top = 0;
		}
	}

	private int choiceWidth(int index)
	{
		int width = 0;

		for(int i = 0; i < choices[index].length; i++)
		{
			if(choices[index][i].totalWidth > width)
			{
				width = choices[index][i].totalWidth;
			}
		}

		return width + (FontText.lineHeight << 1);
	}

	private int lineWidth(int index, boolean marked)
	{
		int width = items[index].totalWidth;

		if(choices[index] != null)
		{
			width += (FontText.spaceWidth << 1) + choiceWidth(index);
		}

		if(marked && marker != null)
		{
			width += FontText.spaceWidth + marker.frameWidth;
		}

		return width;
	}
}
