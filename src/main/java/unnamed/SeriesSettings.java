package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Keeps the settings, the progress, the coins and the medals in record 1 of one RMS store, and
 * holds the menu of the full-version screen (state 17). The record is Game.save's block, then
 * seriesCount and the medals.
 */
public final class SeriesSettings
{
	private static final String STORE = "settingsRMS";

	public  static int seriesId = 0;
	public  static int avatarsId = 100;
	// coin purchases made so far
	public  static int seriesCount = 0;
	public  static Menu optionMenu = null;

	// the medals 0-5 that GameRules awards at the end of the campaign
	private static boolean[] achievements = new boolean[6];
	// nothing is written before the saved record has been read, so it can't be overwritten with defaults
	private static boolean loaded = false;

	/** Reads the saved record; a store that doesn't exist yet is no error. */
	public static void load()
	{
		RecordStore store = null;
		try
		{
			store = RecordStore.openRecordStore(STORE, false);
			byte[] data = store.getRecord(1);
			DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
			Game.load(stream);
			// A record that ends after Game's block, with no seriesCount or medals, throws here;
			// the values Game.load already read are kept.
			try
			{
				seriesCount = stream.readInt();
				// The count is a signed byte, so a negative count reads no medals. Entries past
				// the six known ones are still read and dropped, so later data stays aligned.
				int count = stream.readByte();
				for(int i = 0; i < count; i++)
				{
					boolean medal = stream.readBoolean();
					if(i < achievements.length)
					{
						achievements[i] = medal;
					}
				}
			}
			catch(Exception e)
			{
				// a record without these fields keeps the defaults
			}
		}
		catch(RecordStoreNotFoundException e)
		{
		}
		catch(Throwable t)
		{
			Log.log("RMS load: " + t);
		}
		finally
		{
			close(store);
		}
		// This is set even when the read failed, so the next save writes the current values over
		// the record.
		loaded = true;
	}

	/**
	 * Writes the record. A failure goes to the error screen when fatal is set, and is only logged
	 * otherwise.
	 */
	public static void save(boolean fatal)
	{
		if(!loaded)
		{
			return;
		}
		RecordStore store = null;
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream stream = new DataOutputStream(bytes);
			Game.save(stream);
			stream.writeInt(seriesCount);
			// The medal count is written first, so load can skip medals it doesn't know.
			stream.writeByte(achievements.length);
			for(int i = 0; i < achievements.length; i++)
			{
				stream.writeBoolean(achievements[i]);
			}
			stream.flush();
			byte[] data = bytes.toByteArray();
			store = RecordStore.openRecordStore(STORE, true);
			// A new store has no records, and its first addRecord gets id 1, the id that load and
			// setRecord use.
			if(store.getNumRecords() == 0)
			{
				store.addRecord(data, 0, data.length);
			}
			else
			{
				store.setRecord(1, data, 0, data.length);
			}
		}
		catch(Throwable t)
		{
			if(fatal)
			{
				Log.error("RMS save: " + t);
			}
			else
			{
				Log.log("RMS save: " + t);
			}
		}
		finally
		{
			close(store);
		}
	}

	public static boolean hasAchievement(int medal)
	{
		// A medal outside 0-5 throws ArrayIndexOutOfBoundsException.
		return achievements[medal];
	}

	public static void setAchievement(int medal, boolean won)
	{
		achievements[medal] = won;
	}

	/**
	 * Builds the menu of state 17. With Game.firstRun set only item 3 could be chosen, but Game
	 * clears firstRun as it starts, so every item can be.
	 */
	public static void init()
	{
		optionMenu = new Menu(new FontText[] {
			Game.texts[0], Game.texts[1], Game.texts[329], Game.texts[207], Game.texts[8]
		});
		optionMenu.setTitle(Game.texts[207]);
		optionMenu.layout(-1, -2);
		optionMenu.setEnabled(0, !Game.firstRun);
		optionMenu.setEnabled(1, !Game.firstRun);
		optionMenu.setEnabled(2, !Game.firstRun);
		optionMenu.setEnabled(4, !Game.firstRun);
		// With firstRun set, the cursor starts on item 3, the only item left enabled.
		optionMenu.setCursor(Game.firstRun ? 3 : 0);
	}

	public static void paint(Graphics graphics)
	{
		optionMenu.paint(graphics);
		Game.drawSoftkeys(graphics, 7, 8);
	}

	/** The input of state 17, once a frame. */
	public static void handleInput()
	{
		if(InputManager.upPressed)
		{
			InputManager.upPressed = false;
			optionMenu.moveUp();
			Game.repaint = true;
		}
		else if(InputManager.downPressed)
		{
			InputManager.downPressed = false;
			optionMenu.moveDown();
			Game.repaint = true;
		}
		else if(InputManager.selectPressed)
		{
			InputManager.clearKeys();
			// Items 1 and 2 both open the map menu in state 117. Item 4, or any other cursor,
			// returns to the main menu.
			switch(optionMenu.cursor)
			{
				case 0:
					Game.startMission();
					break;
				case 1:
				case 2:
					Game.setState((byte) 117, Game.mapMenu);
					break;
				case 3:
					Game.setState((byte) 111, null);
					break;
				default:
					Game.setState((byte) 8, Game.mainMenu);
					break;
			}
		}
		else if(InputManager.leftSoftPressed)
		{
			InputManager.clearKeys();
			Game.setState((byte) 8, Game.mainMenu);
		}
	}

	/**
	 * A failed close is dropped, so it can't replace the outcome of load or save.
	 */
	private static void close(RecordStore store)
	{
		if(store != null)
		{
			try
			{
				store.closeRecordStore();
			}
			catch(Throwable t)
			{
			}
		}
	}
}
