package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import phone.Midlet;

/**
 * Debug log and the fatal error screen, image loading with a cache of named images, and the
 * readers of the binary shape and frame tables in /res/objects.bin.
 */
public final class Log
{
	public static String lastError = null;
	public static int loadIndex = 0;
	public static String[] loadNames = null;

	private static Hashtable images = new Hashtable();
	// Names that failed to load, so loadProgress passes them instead of trying again.
	private static Hashtable failed = new Hashtable();

	private Log(){}

	public static void log(String text)
	{
		System.out.println(text);
	}

	/**
	 * Shows the error screen (state 13) with the message; only '0' leaves it.
	 */
	public static void error(String text)
	{
		log("ERROR: " + text);
		lastError = text;
		Game.setState((byte)13, null);
	}

	public static Image decodeImage(byte[] data)
	{
		return Image.createImage(data, 0, data.length);
	}

	public static Image loadImage(String name)
	{
		return loadImage(name, true);
	}

	/**
	 * Returns the cached image of that name, or reads "/res/" + name + ".png", or else record 1 of
	 * the record store of that name (downloaded tilesets). The image is cached only if cache is
	 * set. Returns null on failure, unless GameConfig.fatalErrOnJpgLoad asks for the error screen.
	 */
	public static Image loadImage(String name, boolean cache)
	{
		// A cached image is returned even when cache is false on this call.
		Image img = (Image)images.get(name);

		if(img != null)
		{
			return img;
		}

		try
		{
			InputStream in = Midlet.getResource("/res/" + name + ".png");

			if(in != null)
			{
				img = Image.createImage(in);
				in.close();
			}
			else
			{
				RecordStore store = RecordStore.openRecordStore(name, false);

				try
				{
					img = decodeImage(store.getRecord(1));
				}
				finally
				{
					store.closeRecordStore();
				}
			}
		}
		catch(Exception e)
		{
			img = null;
		}

		if(img == null)
		{
			// Remembered so loadProgress passes the name; a later successful load removes it
			// again.
			failed.put(name, name);

			if(GameConfig.fatalErrOnJpgLoad)
			{
				error("Can't load image " + name);
			}
			else
			{
				log("Can't load image " + name);
			}

			return null;
		}

		failed.remove(name);

		if(cache)
		{
			images.put(name, img);
		}

		return img;
	}

	public static void releaseImage(Image img)
	{
		if(img == null)
		{
			return;
		}

		// The names are gathered first and removed only after the enumeration ends. Every name
		// mapped to this very image goes.
		Vector names = new Vector();

		for(Enumeration e = images.keys(); e.hasMoreElements();)
		{
			Object key = e.nextElement();

			if(images.get(key) == img)
			{
				names.addElement(key);
			}
		}

		for(int i = 0; i < names.size(); i++)
		{
			images.remove(names.elementAt(i));
		}
	}

	/**
	 * Loads and caches the next image of names from loadIndex on, passing names that are null,
	 * cached or failed; returns the progress in percent (100 when all are done). With release set
	 * it empties the cache instead and resets loadIndex.
	 */
	public static int loadProgress(String[] names, boolean release)
	{
		if(release)
		{
			images.clear();
			failed.clear();
			loadIndex = 0;
			return 0;
		}

		if(names == null || names.length == 0)
		{
			return 100;
		}

		// Passing done names lets each call load at most one image.
		while(loadIndex < names.length && (names[loadIndex] == null || images.containsKey(names[loadIndex]) || failed.containsKey(names[loadIndex])))
		{
			loadIndex++;
		}

		if(loadIndex < names.length)
		{
			// A failed load also advances, and its name is now in failed.
			loadImage(names[loadIndex], true);
			loadIndex++;
		}

		// Gives 100 only once loadIndex reaches the end: 3 of 8 names gives 37.
		return loadIndex * 100 / names.length;
	}

	/**
	 * Decodes the escapes of the downloaded map list: \\uXXXX (hex) is that character, \\n and
	 * \\t a line break and a tab, any other escaped character stands for itself.
	 */
	public static String unescape(String text)
	{
		if(text == null || text.indexOf('\\') < 0)
		{
			// Text without a backslash comes back as the same object.
			return text;
		}

		StringBuffer out = new StringBuffer(text.length());
		int length = text.length();

		for(int i = 0; i < length; i++)
		{
			char ch = text.charAt(i);

			// A lone backslash at the end is kept as it is.
			if(ch != '\\' || i + 1 >= length)
			{
				out.append(ch);
				continue;
			}

			ch = text.charAt(++i);

			if(ch == 'u' && i + 4 < length)
			{
				try
				{
					out.append((char)Integer.parseInt(text.substring(i + 1, i + 5), 16));
					i += 4;
				}
				catch(NumberFormatException e)
				{
					// Bad hex keeps the 'u', and i is not advanced, so the four characters follow
					// as plain text.
					out.append(ch);
				}
			}
			else if(ch == 'n')
			{
				out.append('\n');
			}
			else if(ch == 't')
			{
				out.append('\t');
			}
			else
			{
				out.append(ch);
			}
		}

		return out.toString();
	}

	/**
	 * objects.bin (all big-endian, read in the order of GameRules.loadObjects: one readShapes then
	 * one readFrames per object) holds for each object
	 *   shapes: short count, then count x (short x, short y, short w, short h)
	 *   frames: short frameCount, then per frame: byte partCount,
	 *           partCount x (short rect, short dx, short dy), then (short anchorX, short anchorY)
	 * readShapes gives Sprite.regionRects ({x,y,w,h} per rect), readFrames gives
	 * Sprite.frameParts: per frame partCount entries {rect,dx,dy} and a last entry {anchorX,anchorY}.
	 */
	public static short[][] readShapes(DataInputStream in) throws IOException
	{
		// The count is a signed short, so at most 32767 shapes.
		short[][] shapes = new short[in.readShort()][];

		for(int i = 0; i < shapes.length; i++)
		{
			shapes[i] = new short[4];

			for(int j = 0; j < 4; j++)
			{
				shapes[i][j] = in.readShort();
			}
		}

		return shapes;
	}

	public static short[][][] readFrames(DataInputStream in) throws IOException
	{
		short[][][] frames = new short[in.readShort()][][];

		for(int f = 0; f < frames.length; f++)
		{
			// readByte is signed, so a frame holds at most 127 parts.
			int parts = in.readByte();
			frames[f] = new short[parts + 1][];

			for(int p = 0; p < parts; p++)
			{
				frames[f][p] = new short[3];

				for(int j = 0; j < 3; j++)
				{
					frames[f][p][j] = in.readShort();
				}
			}

			// The anchor sits at index parts, so frames[f].length - 1 is the part count.
			frames[f][parts] = new short[] { in.readShort(), in.readShort() };
		}

		return frames;
	}
}
