package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import phone.Midlet;

/**
 * key=value text in UTF-8, one pair per line (config.ini, localized.ini, level files, the
 * downloaded map list). Keys and values are trimmed; lines without '=' are skipped. Lists
 * inside a value are separated by ';'.
 */
public final class ConfigFile
{
	private Hashtable values = new Hashtable();

	public ConfigFile(String name)
	{
		this(name, false);
	}

	/**
	 * Reads "/res/" + name, or if there is no such resource record 1 of the record store of that
	 * name (downloaded levels).
	 */
	public ConfigFile(String name, boolean flag)
	{
		try
		{
			// A resource of that name wins over a record store of the same name.
			InputStream in = Midlet.getResource("/res/" + name);

			if(in != null)
			{
				parse(readAll(in));
				in.close();
			}
			else
			{
				RecordStore store = RecordStore.openRecordStore(name, false);

				try
				{
					// Any failure here (no store, no record 1) lands in the catch below, leaving
					// the table empty, so getString answers null and getInt its default.
					parse(store.getRecord(1));
				}
				finally
				{
					store.closeRecordStore();
				}
			}
		}
		catch(Exception e)
		{
			Log.log("ConfigFile: can't read " + name);
		}
	}

	public ConfigFile(DataInputStream in)
	{
		try
		{
			parse(readAll(in));
		}
		catch(Exception e)
		{
			Log.log("ConfigFile: " + e);
		}
	}

	public int size()
	{
		return values.size();
	}

	/**
	 * The value of key, or null if it is missing.
	 */
	public String getString(String key)
	{
		return (String)values.get(key);
	}

	/**
	 * The value of key as a number (negatives allowed), or def if it is missing or no number.
	 */
	public int getInt(String key, int def)
	{
		String value = getString(key);

		if(value == null)
		{
			return def;
		}

		try
		{
			return Integer.parseInt(value);
		}
		catch(NumberFormatException e)
		{
			return def;
		}
	}

	/**
	 * Splits a list such as "5;9;13" on ';' into trimmed items, leaving out empty ones; null for
	 * null or empty input.
	 */
	public static String[] splitValues(String text)
	{
		if(text == null)
		{
			return null;
		}

		Vector parts = new Vector();
		int start = 0;

		// The test is <= so the part after the last ';' is visited too: "5;;9;" gives {"5","9"},
		// and "" gives one empty part and so null.
		while(start <= text.length())
		{
			int end = text.indexOf(';', start);

			if(end < 0)
			{
				end = text.length();
			}

			String part = text.substring(start, end).trim();

			if(part.length() > 0)
			{
				parts.addElement(part);
			}

			start = end + 1;
		}

		if(parts.size() == 0)
		{
			return null;
		}

		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	private static byte[] readAll(InputStream in) throws java.io.IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[512];
		int count;

		// A read of 0 bytes ends the loop as well as end of stream.
		while((count = in.read(buffer)) > 0)
		{
			out.write(buffer, 0, count);
		}

		return out.toByteArray();
	}

	private void parse(byte[] data)
	{
		String text;

		try
		{
			text = new String(data, "UTF-8");
		}
		catch(Exception e)
		{
			// Falls back to the platform's default encoding when UTF-8 is not supported.
			text = new String(data);
		}

		int start = 0;

		while(start < text.length())
		{
			int end = text.indexOf('\n', start);

			if(end < 0)
			{
				end = text.length();
			}

			// trim also drops the '\r' of CRLF lines.
			String line = text.substring(start, end).trim();
			int eq = line.indexOf('=');

			// A line starting with '=' has an empty key and is skipped; a repeated key keeps its
			// last value.
			if(eq > 0)
			{
				// Only the first '=' splits, so a value may hold further '='.
				values.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
			}

			start = end + 1;
		}
	}
}
