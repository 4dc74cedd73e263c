package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

/**
 * The stand-in map server (stubs/levels-server) in a process of its own on 127.0.0.1, made the
 * HTTP proxy of this JVM, so the game's own URLs reach it. Java reads http.proxyHost/Port at
 * each connection. Also the way from the main menu to the map list of a deathmatch.
 */
final class MapServer
{
	/**
	 * The server listens here, and this JVM uses it as its proxy.
	 */
	final int port;
	/** The server's log lines, "GET url -> code". */
	final List<String> log = new ArrayList<String>();
	private final Process process;

	/** Starts the server with options (e.g. "--status", "404") and waits for its ready line. */
	MapServer(String... options) throws IOException
	{
		port = freePort();
		List<String> command = new ArrayList<String>();
		// The java of this same JDK runs the .java file straight from source.
		command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		command.add("stubs/levels-server/LevelsServer.java");
		command.add("" + port);
		for (String option : options)
		{
			command.add(option);
		}
		// stderr is merged into stdout, so the ready line and the log come from one stream.
		process = new ProcessBuilder(command).redirectErrorStream(true).start();
		final BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
		// This blocks until the first line. A server that dies gives null.
		String ready = out.readLine();
		if (ready == null || !ready.startsWith("Serving"))
		{
			stop();
			throw new IOException("the map server did not start: " + ready);
		}
		// The output is drained for the whole run. A full pipe could stall the server, and served
		// would see no new lines.
		Thread reader = new Thread(() -> {
			try
			{
				for (String line; (line = out.readLine()) != null;)
				{
					// log is shared with served on the test thread.
					synchronized (log)
					{
						log.add(line);
					}
				}
			}
			catch (IOException e)
			{
			}
		});
		reader.setDaemon(true);
		reader.start();
		// The proxy is set only once the server is ready.
		proxy(port);
	}

	/** Whether a log line holds part, within 2 s. */
	boolean served(String part) throws InterruptedException
	{
		// 200 polls of 10 ms make about 2 s.
		for (int i = 0; i < 200; i++)
		{
			synchronized (log)
			{
				for (String line : log)
				{
					if (line.contains(part))
					{
						return true;
					}
				}
			}
			Thread.sleep(10);
		}
		return false;
	}

	void stop()
	{
		process.destroy();
		try
		{
			// Waiting for the process to end frees its port before the next server starts.
			process.waitFor();
		}
		catch (InterruptedException e)
		{
		}
	}

	/** Makes 127.0.0.1:port the HTTP proxy of the next connections. */
	static void proxy(int port)
	{
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + port);
	}

	/** A port of 127.0.0.1 that nothing listens on now. */
	static int freePort() throws IOException
	{
		// Port 0 lets the system pick. The socket is closed again before the port is returned.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			return socket.getLocalPort();
		}
	}

	/**
	 * From the main menu to the map list: Play, Multiplayer, Deathmatch, the match settings as
	 * they are. Menu cursors are moved to the items, wherever an earlier visit left them.
	 */
	static void toMapList()
	{
		to(Game.mainMenu, 1);
		Phone.press(Phone.FIRE);
		to(Game.mapMenu, 1);
		Phone.press(Phone.FIRE);
		// Two FIREs: Deathmatch, then the settings as they stand.
		to(Game.choiceMenu, 0);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
	}

	/** Moves the menu's cursor down to item. */
	static void to(Menu menu, int item)
	{
		// The cursor only moves down. After menu.size() presses without reaching item, it stops.
		for (int i = 0; i < menu.size() && menu.cursor != item; i++)
		{
			Phone.press(Phone.DOWN);
		}
	}
}
