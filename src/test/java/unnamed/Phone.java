package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.xml.parsers.DocumentBuilderFactory;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.JadProperties;
import org.microemu.util.MemoryRecordStoreManager;
import org.w3c.dom.Element;

import phone.Midlet;

/**
 * The game on MicroEmulator's MIDP implementation without a window: the emulator's default
 * device (176x220, its key codes and game actions), record stores in memory, and the application
 * properties of the JAD file that pom.xml makes the jar's manifest, read by JadProperties.
 * launch() constructs phone.Midlet, whose game thread runs GameConfig.load and
 * Game.readAppProperties and then idles, paused; the test then runs the frames itself, as
 * Midlet.run does, painting into an off-screen image. Surefire runs each test class in a new JVM.
 */
final class Phone
{
	/**
	 * The key codes of the emulator's default device.
	 */
	static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

	static final JadProperties manifest = new JadProperties();
	/**
	 * Held for the whole JVM, so a second launch in one test reads what the first one saved.
	 */
	static RecordStoreManager rms = new MemoryRecordStoreManager();
	// the thread that told the phone its MIDlet was destroyed: the game thread
	static volatile Thread destroyingThread = null;
	static Image screen;
	static Graphics g;
	/**
	 * The game's clock: it starts at the wall time and moves only with frame(), 30 ms a step.
	 */
	static long clock = System.currentTimeMillis();

	static
	{
		// No display component: nothing is drawn to a window.
		EmulatorContext context = new EmulatorContext()
		{
			private final InputMethod input = new J2SEInputMethod();
			private final DeviceDisplay display = new J2SEDeviceDisplay(this);
			private final FontManager fonts = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() { return null; }
			public InputMethod getDeviceInputMethod() { return input; }
			public DeviceDisplay getDeviceDisplay() { return display; }
			public FontManager getDeviceFontManager() { return fonts; }
			public InputStream getResourceAsStream(String name) { return Phone.class.getResourceAsStream(name); }
			public boolean platformRequest(String url) { return false; }
		};
		try
		{
			DeviceFactory.setDevice(DeviceImpl.create(context, Phone.class.getClassLoader(),
					DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
			// The jar's manifest: the file pom.xml names.
			Element pom = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new File("pom.xml")).getDocumentElement();
			// The path in pom.xml's first manifestFile element, relative to the working directory.
			// A failure here fails the class's initialisation, so no test of the JVM can run.
			manifest.read(new FileInputStream(
					pom.getElementsByTagName("manifestFile").item(0).getTextContent().trim()));
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
		MIDletBridge.setMicroEmulator(new MicroEmulator()
		{
			public RecordStoreManager getRecordStoreManager() { return rms; }
			public Launcher getLauncher() { return null; }
			public String getAppProperty(String key) { return manifest.getProperty(key); }
			public InputStream getResourceAsStream(String name) { return Phone.class.getResourceAsStream(name); }
			// Kept so that awaitDestroyed can wait for this thread to end.
			public void notifyDestroyed(MIDletContext c) { destroyingThread = Thread.currentThread(); }
			public void destroyMIDletContext(MIDletContext c) { }
			public int checkPermission(String permission) { return 1; }
			public boolean platformRequest(String url) { return false; }
		});
	}

	/** Gives the phone a screen of width x height, for the next launch. */
	static void screenSize(int width, int height)
	{
		((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay())
				.setDisplayRectangle(new Rectangle(0, 0, width, height));
	}

	/**
	 * Starts the MIDlet as the phone does, after quitting the one before. A JVM starts with
	 * the fields reset here, so a second launch in one test resets them.
	 */
	static void launch()
	{
		// The old MIDlet must be gone first; otherwise its destroy could remove the context set
		// below.
		if (Midlet.instance != null)
		{
			quit();
		}
		Midlet.running = true;
		// Paused, so the game thread idles and only frame() runs the game.
		Midlet.paused = true;
		Game.initialized = false;
		Game.freshStart = true;
		Game.loadStage = 0;
		Game.logoIndex = 0;
		Game.logoImage = null;
		Game.logoBitmap = null;
		Sound.loaded = false;
		destroyingThread = null;
		Midlet midlet = new Midlet();
		MIDletBridge.setCurrentMIDlet(midlet);
		Midlet.display = Display.getDisplay(midlet);
		// freshStart is the last field readAppProperties sets.
		for (int i = 0; i < 500 && !(Game.initialized && !Game.freshStart); i++)
		{
			sleep(10);
		}
		// Still a fresh start after 500 waits of 10 ms, about 5 s: the game thread never got
		// through readAppProperties.
		if (Game.freshStart)
		{
			throw new IllegalStateException("the game thread did not start");
		}
		// Made only now, because the screen size comes from GameConfig.load on the game thread.
		screen = Image.createImage(GameConfig.screenWidth, GameConfig.screenHeight);
		g = screen.getGraphics();
	}

	/**
	 * Ends the game loop as Midlet.stopRunning does and waits until the MIDlet is gone: until then
	 * its destroy could still remove the MIDlet context of the next launch.
	 */
	static void quit()
	{
		Midlet.stopRunning();
		if (!awaitDestroyed())
		{
			throw new IllegalStateException("the MIDlet was not destroyed");
		}
	}

	/** Whether destroyApp told the phone and the game thread then ended, within 2 s. */
	static boolean awaitDestroyed()
	{
		// 200 waits of 10 ms: the 2 s of the comment above.
		for (int i = 0; i < 200 && (destroyingThread == null || destroyingThread.isAlive()); i++)
		{
			sleep(10);
		}
		return destroyingThread != null && !destroyingThread.isAlive();
	}

	/**
	 * One pass of Midlet.run's loop, 30 ms after the last: input and logic, then the paint. The
	 * frame holds ActorGroup's job list, so the game's route worker takes the units' requests only
	 * after it; the frame then waits until the worker has answered them, so that a seeded game
	 * runs the same each time.
	 */
	static void frame()
	{
		clock += 30;
		Midlet.lastFrameTime = clock;
		Object[] routes;
		// The worker cannot take requests while the lock is held, so the snapshot holds exactly
		// the requests this frame made.
		synchronized (ActorGroup.activeRoutes)
		{
			Game.handleInput();
			// GameCanvas.paint would skip the frame while paused; it calls just this otherwise.
			Game.paint(g);
			routes = ActorGroup.activeRoutes.toArray();
		}
		// At most 2 s for the worker; after that the frame fails, since going on would make the
		// run depend on timing.
		long end = System.currentTimeMillis() + 2000;
		while (waiting(routes) && System.currentTimeMillis() < end)
		{
			sleep(1);
		}
		if (waiting(routes))
		{
			throw new IllegalStateException("ActorGroup's worker did not answer the route requests");
		}
	}

	/** Whether any of the route requests is still busy, not yet answered by the worker. */
	private static boolean waiting(Object[] routes)
	{
		for (int i = 0; i < routes.length; i++)
		{
			if (((RouteFinder) routes[i]).busy)
			{
				return true;
			}
		}
		return false;
	}

	static void frames(int count)
	{
		for (int i = 0; i < count; i++)
		{
			frame();
		}
	}

	/** Runs frames until Game.state is state, at most max frames; answers whether it got there. */
	static boolean runTo(int state, int max)
	{
		// Runs no frame at all if the game is already in state.
		for (int i = 0; i < max && Game.state != state; i++)
		{
			frame();
		}
		return Game.state == state;
	}

	/** A short press through GameCanvas: key down, a frame, key up, a frame. */
	static void press(int keyCode)
	{
		// A press always takes two frames, 60 ms of game clock.
		Midlet.canvas.keyPressed(keyCode);
		frame();
		Midlet.canvas.keyReleased(keyCode);
		frame();
	}

	/** Launches, answers the sound question (SOFT_LEFT yes, SOFT_RIGHT no) and stops in the main menu. */
	static void toMainMenu(int soundAnswer)
	{
		launch();
		// State 7 is the splash and loading screen; the loop below then waits for loading to reach
		// 100, the first FIRE answers "Press any key", and the second key answers the sound
		// question.
		runTo(7, 200);
		for (int i = 0; i < 50 && Game.loadStage != 100; i++)
		{
			frame();
		}
		press(FIRE);
		press(soundAnswer);
	}

	/** The screen's colour at x, y as 0xRRGGBB. */
	static int pixel(int x, int y)
	{
		int[] rgb = new int[1];
		screen.getRGB(rgb, 0, 1, x, y, 1, 1);
		// The mask drops the alpha byte.
		return rgb[0] & 0xffffff;
	}

	/** Whether the screen holds any pixel of colour rgb inside the rectangle. */
	static boolean shows(int rgb, int x, int y, int w, int h)
	{
		int[] data = new int[w * h];
		screen.getRGB(data, 0, w, x, y, w, h);
		for (int i = 0; i < data.length; i++)
		{
			if ((data[i] & 0xffffff) == rgb)
			{
				return true;
			}
		}
		return false;
	}

	/** Whether text holds the glyphs of part, in order and adjacent. */
	static boolean contains(FontText text, String part)
	{
		short[] all = text.glyphIndices;
		short[] sub = new FontText(part).glyphIndices;
		// A part longer than the text never matches. An empty part matches at once.
		for (int i = 0; i + sub.length <= all.length; i++)
		{
			int j = 0;
			while (j < sub.length && all[i + j] == sub[j])
			{
				j++;
			}
			if (j == sub.length)
			{
				return true;
			}
		}
		return false;
	}

	private static void sleep(long millis)
	{
		try
		{
			Thread.sleep(millis);
		}
		catch (InterruptedException e)
		{
		}
	}
}
