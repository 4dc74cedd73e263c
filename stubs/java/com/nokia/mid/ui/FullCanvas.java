/*
 * Stand-in for the phone vendor's Nokia UI API (com.nokia.mid.ui), which no registry serves.
 * FullCanvas is a MIDP Canvas that asks for full-screen mode, so the game gets the whole screen.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * This stub lets commands be added; Nokia's FullCanvas throws IllegalStateException from
 * addCommand.
 */
public abstract class FullCanvas extends Canvas
{
	protected FullCanvas()
	{
		setFullScreenMode(true);
	}
}
