/*
 * Runs the game as a MIDlet. The constructor builds the engine and canvas and starts the game
 * thread right away, while the platform separately calls startApp, pauseApp and destroyApp. The
 * thread loads config, then loops over input and rendering at about one frame per 30 ms until
 * stopRunning clears running, and then destroys the app. The static paused flag is also set by the
 * canvas hide and show callbacks, and it halts frames without leaving the loop.
 */
package phone;

import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.Game;
import unnamed.GameCanvas;
import unnamed.GameConfig;
import unnamed.InputManager;

public class Midlet extends MIDlet implements Runnable
{
	public  static boolean     running   = true;
	public  static boolean     paused    = false;
			
	private static Game        engine    = null;
	private static Thread      gameThread= null;	
	public  static GameCanvas  canvas    = null;
    public  static Display     display   = null;
	public  static long 	   lastFrameTime;    	 
	
	public static Midlet instance = null;
						
	public Midlet()
	{	
		instance = this;
		engine = new Game();
		canvas = new GameCanvas(engine);
		InputManager.setCanvas(canvas);
		gameThread = new Thread(this);
		gameThread.start();
    }
	
	public void startApp() throws MIDletStateChangeException
	{
		display = Display.getDisplay(this);		
		display.setCurrent(canvas);
		resume();
	}
	
	public void pauseApp()
	{
		pause();
		notifyPaused();
	}
	
	public static void resume()
	{
		// The guard means repeated calls, from startApp and showNotify, run onShow only once per
		// pause; pause guards onHide the same way.
		if(paused)
		{
			InputManager.clearKeys();					
			paused = false;		
			Game.onShow();			
		}
	}
		
	public static void pause()
	{
		if(!paused)
		{
			InputManager.clearKeys();
			paused = true;
			Game.onHide();
		}
	}
	
	//it is called only when application exits
	public void destroyApp(boolean unconditional)
	{
		display.setCurrent(null);
		Game.stopSound();
		notifyDestroyed();		
	}	
	
	public void run()
	{
		GameConfig.load();		
		Game.readAppProperties();		
		while(running)
		{                       
			//REALIZE PAUSE WITHOUT NOTIFYPAUSED   
			if(paused)
			{
				try
				{											
					// While paused, the loop only polls every 500 ms and renders nothing.
					Thread.sleep(500);
				}
				catch(Exception e)
				{
				}
				
				continue;
			}	          	
			
			lastFrameTime = System.currentTimeMillis();       
			Game.handleInput();	
									
			renderFrame();	
			    	                   
			// elapsed covers input and render. For example, 12 ms leaves an 18 ms sleep, while 40
			// ms gets a 10 ms sleep plus a yield so other threads still get time.
			long elapsed = System.currentTimeMillis() - lastFrameTime;
			
			if(GameConfig.testJvmFreeze && elapsed > 3000)
			{				
				// A frame over 3000 ms is treated as a freeze: the pause and resume pair clears
				// keys and runs onHide, then onShow.
				pause();
				resume();
			}
			
			if(elapsed < 30)
			{
				try
				{
					Thread.sleep(30 - elapsed);
				}
				catch(Exception e)
				{
				}
			}
			else
			{
				try
				{
					Thread.sleep(10);
				}
				catch(Exception e)
				{
				}	    					        				
	        	
				Thread.yield();	        	
			}
	    }	

	    // destroyApp uses display, which only startApp sets.
	    destroyApp(false);
	}
	
	public static void stopRunning()
	{
		running = false;
	}
	
	public static void renderFrame()
	{
		// painting is raised before repaint, and paint clears it in a finally block even when it
		// skips drawing. The manual mode spins on this flag; the other mode blocks in
		// serviceRepaints instead.
		GameCanvas.painting = true;
		canvas.repaint();      	
              
        if(GameConfig.useManualRepaintWait)
        {
        	while(GameCanvas.painting)
            {
                Thread.yield();
            }        	
        }
        else
        {
        	canvas.serviceRepaints();   
        }
	}
	
	public final static InputStream getResource(String res_name)
	{
		return instance.getClass().getResourceAsStream(res_name);
	}
	
	public static boolean openUrl(String url)
	{		
		boolean res = false;
		
		try
		{
			// Any exception from platformRequest is reported as false.
			res = instance.platformRequest(url);
		}
		catch(Exception e)
		{	
			res = false;
		}
		
		return res;
	}
	
	public static boolean vibrate(int duration)
	{
		if(GameConfig.vibrateEnabled)
		{
			try
			{	
				// Returns false when vibration is switched off in settings or the call throws.
				return display.vibrate(duration);
			}
			catch(Exception e)
			{
				return false;
			}
		}
		
		return false;
	}
}
