package unnamed;

import javax.microedition.lcdui.Graphics;

import phone.Midlet;

/**
 * A damage or repair number shown over a unit's tile. It rises from the tile and is done after
 * one second.
 */
public final class FloatingText
{
	private static final int DURATION = 1000;
	// pixels risen per second
	private static final int SPEED = 24;

	private FontText text;
	private short tileX;
	private short tileY;
	private long startTime;

	public FloatingText(String text, short tileX, short tileY)
	{
		this.text = new FontText(text);
		this.tileX = tileX;
		this.tileY = tileY;
		startTime = Midlet.lastFrameTime;
	}

	public final boolean isDone()
	{
		// Done only once more than 1000 ms have passed since creation.
		return Midlet.lastFrameTime - startTime > DURATION;
	}

	public final void render(Graphics g)
	{
		// After 500 ms the text has risen 500 * 24 / 1000 = 12 pixels.
		int rise = (int)((Midlet.lastFrameTime - startTime) * SPEED / 1000);
		// Tiles are 24 pixels wide; +12 is the tile's centre, less half the text width.
		int x = tileX * 24 + 12 - TileMap.cameraX - (text.totalWidth >> 1);
		int y = tileY * 24 - TileMap.cameraY - rise;
		// drawText centres the text on the screen for x == -199
		text.drawText(g, x == -199 ? -200 : x, y);
	}
}
