/*
 * Stand-in for the phone vendor's Nokia UI API (com.nokia.mid.ui), which no registry serves.
 * Only what the game calls: drawImage with a flip/rotate manipulation, done with MIDP 2.0's
 * Graphics.drawRegion and a sprite transform.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics
{
	public static final int FLIP_HORIZONTAL = 0x2000;
	public static final int FLIP_VERTICAL = 0x4000;
	public static final int ROTATE_90 = 90;

	// Sprite transforms indexed by [mirrored][clockwise quarter turns], mirror applied first.
	private static final int[][] TRANSFORMS = {
		{ Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270 },
		{ Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270 } };

	private final Graphics g;

	DirectGraphics(Graphics g)
	{
		this.g = g;
	}

	/** Draws the whole image rotated counter-clockwise by the manipulation's degrees, then flipped. */
	public void drawImage(Image img, int x, int y, int anchor, int manipulation)
	{
		int mirror = 0;
		int quarters = (4 - ((manipulation & 0x1FFF) / 90) % 4) % 4;
		if ((manipulation & FLIP_HORIZONTAL) != 0)
		{
			mirror ^= 1;
			quarters = (4 - quarters) % 4;
		}
		if ((manipulation & FLIP_VERTICAL) != 0)
		{
			mirror ^= 1;
			quarters = (6 - quarters) % 4;
		}
		if (anchor == 0)
		{
			anchor = Graphics.TOP | Graphics.LEFT;
		}
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), TRANSFORMS[mirror][quarters], x, y, anchor);
	}
}
