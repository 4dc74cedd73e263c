/*
 * Stands in for the game's map server (Game.levelsUrl): a small HTTP server on 127.0.0.1 that
 * answers GET with the file under its folder named by the URL's path, whatever the host. Started
 * as the emulator's HTTP proxy (-Dhttp.proxyHost/-Dhttp.proxyPort), it gets the game's absolute
 * URLs (http://host/levels/en/spisok.txt) and serves files/levels/en/spisok.txt.
 *
 * java stubs/levels-server/LevelsServer.java [port] [--status CODE]
 * port 8089; --status answers every request with CODE (404, 500, ...) and no body.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class LevelsServer
{
	public static void main(String[] args) throws Exception
	{
		int port = 8089;
		int status = 0;
		for (int i = 0; i < args.length; i++)
		{
			if (args[i].equals("--status"))
			{
				status = Integer.parseInt(args[++i]);
			}
			else
			{
				port = Integer.parseInt(args[i]);
			}
		}
		final File root = new File("stubs/levels-server/files").getCanonicalFile();
		final int fixed = status;
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", (HttpExchange ex) -> {
			String path = ex.getRequestURI().getPath();
			File file = new File(root, path);
			int code = fixed;
			if (code == 0)
			{
				code = file.isFile() ? 200 : 404;
			}
			System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + code);
			if (code == 200)
			{
				byte[] body = Files.readAllBytes(file.toPath());
				ex.sendResponseHeaders(200, body.length);
				try (OutputStream out = ex.getResponseBody())
				{
					out.write(body);
				}
			}
			else
			{
				ex.sendResponseHeaders(code, -1);
			}
			ex.close();
		});
		server.start();
		System.out.println("Serving " + root + " on 127.0.0.1:" + port + (fixed != 0 ? ", every answer " + fixed : ""));
	}
}
