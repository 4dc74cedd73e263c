/*
 * Runs the deathmatch map list against a map server forced to answer 404 or 500, against no server
 * at all, and against a proxy that cuts a map file off halfway. Each case must show the error
 * screen (state 55) with text 312 for 404 and text 313 otherwise, and the right softkey must lead
 * back to the main menu (state 8). Each MapServer is stopped in a finally block, so a failed
 * assertion leaves no server process running. After the broken download the test checks that no
 * coins were spent, the local list is empty and no record store was kept.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import phone.Midlet;

public class DownloadErrorTest
{
	@Test
	public void notFoundAndOtherErrorsShowTheirMessageAndReturn() throws Exception
	{
		Phone.toMainMenu(Phone.SOFT_RIGHT);
		// The "more maps" entry sits right after the built-in maps, at index builtIn.
		int builtIn = GameRules.getMapFiles((byte) 0).length;

		// 404: "not found"; back to the main menu.
		MapServer server = new MapServer("--status", "404");
		try
		{
			MapServer.toMapList();
			MapServer.to(Game.levelListMenu, builtIn);
			Phone.press(Phone.FIRE);
			assertEquals(55, Game.state);
			assertSame(Game.texts[312], Game.message);
			Phone.press(Phone.SOFT_RIGHT);
			assertEquals(8, Game.state);
		}
		finally
		{
			server.stop();
		}

		// 500, then a retry with no server: the other message; back to the main menu.
		server = new MapServer("--status", "500");
		try
		{
			MapServer.toMapList();
			MapServer.to(Game.levelListMenu, builtIn);
			Phone.press(Phone.FIRE);
			assertEquals(55, Game.state);
			assertSame(Game.texts[313], Game.message);
			assertTrue(server.served("spisok.txt -> 500"));
		}
		finally
		{
			server.stop();
		}
		// Nothing listens on a port from freePort, so the retry's connection fails.
		MapServer.proxy(MapServer.freePort());
		// Press and release fall in separate frames: the first frame shows please wait (state 56),
		// and the next one makes the request.
		Midlet.canvas.keyPressed(Phone.FIRE);
		Phone.frame();
		assertEquals(56, Game.state);
		Midlet.canvas.keyReleased(Phone.FIRE);
		Phone.frame();
		assertEquals(55, Game.state);
		assertSame(Game.texts[313], Game.message);
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(8, Game.state);

		// A map whose connection breaks halfway: the other message, no coins spent, nothing kept.
		server = new MapServer();
		try
		{
			MapServer.toMapList();
			MapServer.to(Game.levelListMenu, builtIn);
			// The first select fetches the list, and the second opens the first remote map's
			// description, now at index builtIn.
			Phone.press(Phone.FIRE);
			MapServer.to(Game.levelListMenu, builtIn);
			Phone.press(Phone.FIRE);
			assertEquals(53, Game.state);
		}
		finally
		{
			server.stop();
		}
		int coins = Game.coins;
		// Closing the listening socket after the press makes accept throw, which ends the proxy
		// thread's loop.
		try (ServerSocket broken = breaksHalfway())
		{
			MapServer.proxy(broken.getLocalPort());
			Phone.press(Phone.FIRE);
		}
		assertEquals(55, Game.state);
		assertSame(Game.texts[313], Game.message);
		assertEquals(coins, Game.coins);
		assertEquals(0, Game.localList.size());
		assertFalse(Arrays.asList(RecordStore.listRecordStores()).contains("dm_net_01.txt"));
	}

	/** A proxy on 127.0.0.1 that sends half of each file the map server has, then resets. */
	private static ServerSocket breaksHalfway() throws IOException
	{
		// Port 0 lets the system pick a free port on the loopback address.
		ServerSocket socket = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(() -> {
			try
			{
				while (true)
				{
					Socket client = socket.accept();
					BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
					// The second token of the request line is the URL, and the file name is the
					// text after its last '/'.
					String url = in.readLine().split(" ")[1];
					// Reads and drops the header lines up to the blank line.
					while (!in.readLine().isEmpty())
					{
					}
					byte[] file = Files.readAllBytes(Paths.get("stubs/levels-server/files/levels/en/"
							+ url.substring(url.lastIndexOf('/') + 1)));
					OutputStream out = client.getOutputStream();
					// Content-Length announces the whole file but only half is written, so the
					// client sees its data end early.
					out.write(("HTTP/1.0 200 OK\r\nContent-Length: " + file.length + "\r\n\r\n").getBytes());
					out.write(file, 0, file.length / 2);
					out.flush();
					// A zero linger time makes close send a reset rather than a normal end of
					// stream.
					client.setSoLinger(true, 0);
					client.close();
				}
			}
			catch (IOException e)
			{
			}
		});
		// As a daemon, the thread does not keep the JVM alive after the tests.
		thread.setDaemon(true);
		thread.start();
		return socket;
	}
}
