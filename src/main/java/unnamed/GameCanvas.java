/*
 * A full-screen canvas that passes paint, key and visibility events to Game, InputManager and
 * Midlet. It also offers drawRegion, which draws part of an image with a flip or rotation through
 * the Nokia DirectGraphics API. The painting flag, cleared after every paint, lets
 * Midlet.renderFrame wait for a frame to finish.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import phone.Midlet;

public final class GameCanvas extends FullCanvas
{
	private static Game engine;
	public static boolean painting = false;
	public static boolean ready = false;
	
	public GameCanvas(Game engine)
	{
		super();
		// The canvas size becomes the config default here; GameConfig.load can later replace it
		// from config.ini.
		GameConfig.screenWidth = (short)getWidth();
		GameConfig.screenHeight = (short)getHeight();
		GameCanvas.engine = engine;
	}

	public final void paint(Graphics g)
	{
		try
		{
			// Skipped paints still reach the finally block, so a render loop waiting on painting
			// is released.
			if(Midlet.paused || !Game.initialized)
			{
				return;
			}
			
			Game.paint(g);   
		}
		finally
		{
			painting = false;
		}
	}	

	public final void keyPressed(int keyCode)
	{
		InputManager.onKey(keyCode, true);
	}
	
	public final void keyReleased(int keyCode)
	{
		InputManager.onKey(keyCode, false);	
	}
	
	public final void hideNotify()
	{
		Midlet.pause();
	}
	
	public final void showNotify()
	{
		Midlet.resume();
	}
	
	public static void drawRegion(Graphics g, Image imgSrc, int x_src, 
            int y_src, int width, int height, int transform, int x_dest, 
            int y_dest )
	{
		// fix the mapping between the transform parameter
		// and drawRegion constants
		if( transform == 2 )
		{
			// The source x is mirrored inside the image. For example, a 64 px wide image with
			// x_src 16 and width 16 gives 32.
			x_src = imgSrc.getWidth() - x_src - width;
			transform = DirectGraphics.FLIP_HORIZONTAL;
		} 
		else if( transform == 1 )
		{
			y_src = imgSrc.getHeight() - y_src - height;
			transform = DirectGraphics.FLIP_VERTICAL;
		} 
		else if( transform == 7 ) 
		{
			int x = x_src;
			x_src = imgSrc.getHeight() - y_src - height;
			y_src = imgSrc.getWidth() - x - width;
			
			transform = DirectGraphics.FLIP_HORIZONTAL | 
	                        DirectGraphics.ROTATE_90;
	    }
	    // set clip
	    g.setClip( x_dest, y_dest, width, height );
	    // The whole image is drawn offset so the requested region lands at x_dest, y_dest, and the
	    // clip keeps only that rectangle.
	    g.clipRect( x_dest, y_dest, width, height );

	    if ( transform != 0 )
	    {
	    	DirectUtils.getDirectGraphics( g ).drawImage( imgSrc, 
	                x_dest - x_src, 
	                y_dest - y_src, 
	                0, transform );
	    }
	    else
	    {
	    	g.drawImage( imgSrc, x_dest - x_src, y_dest - y_src, 0 );
	    }

	    // The clip is reset to the full screen size from GameConfig for later drawing.
	    g.setClip( 0, 0, GameConfig.screenWidth, GameConfig.screenHeight );
	}
}
