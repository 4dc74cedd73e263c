package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import phone.Midlet;

/**
 * Music and sound effects over MMAPI players. Id 0 is the menu music, 1 and 2 the level won and
 * lost jingles, 3 a shot, 4 a weapon-2 shot, 5 a pickup or confirmation, 6 an explosion and 7 the
 * player's own tank exploding. The music plays only while the music setting (GameConfig.musicEnabled) is
 * on, every other id only while the sound-effects setting (GameConfig.effectsEnabled) is on. Any failure
 * of a player is caught, so a device that lacks a format stays silent and the game goes on.
 */
public final class Sound implements Runnable
{
	public  static boolean loaded = false;

	// The resource of each id, under /res/ unless init names another folder.
	private static final String[] FILES = { "s0.mid", "s1.mid", "s2.mid", "s3.wav", "s4.wav", "s5.wav", "s6.wav", "s7.wav" };

	// the player of the music while it is the one last started, for isMusicPlaying
	private static Player music = null;

	private String  folder = "/res/";
	private boolean manyPlayers;
	private boolean resetPos;
	private boolean enableStop;
	private Player[] players;
	private boolean[] broken;
	private Thread  worker = null;

	// the request the worker runs next
	private final Object queue = new Object();
	private int     pendingId = -1;
	private int     pendingLoops;
	private boolean pendingStop = false;
	private boolean pendingRelease = false;

	/**
	 * Creates the players. descriptor is the folder of the sound files when it starts with '/';
	 * otherwise /res/ is used. useManyPlayers keeps one prefetched player per id, else only one
	 * player exists at a time. threadCount above 0 runs the players on a thread of that priority.
	 * useResetPos rewinds a player before it starts again. enableStop calls stop() on a playing
	 * player and, with useManyPlayers, keeps the stopped players; otherwise a player is closed and
	 * created anew when needed.
	 */
	public void init(String descriptor, boolean useManyPlayers, int threadCount, boolean useResetPos, boolean enableStop)
	{
		if(loaded)
		{
			return;
		}
		if(descriptor != null && descriptor.startsWith("/"))
		{
			// The file name is appended directly after the folder, so the folder must end in '/'.
			// For example, "/snd" becomes "/snd/".
			folder = descriptor.endsWith("/") ? descriptor : descriptor + "/";
		}
		manyPlayers = useManyPlayers;
		resetPos = useResetPos;
		this.enableStop = enableStop;
		players = new Player[FILES.length];
		broken = new boolean[FILES.length];
		if(manyPlayers)
		{
			for(int i = 0; i < FILES.length; i++)
			{
				players[i] = create(i);
			}
		}
		if(threadCount > 0)
		{
			try
			{
				worker = new Thread(this);
				// The priority is clamped into MIN_PRIORITY..MAX_PRIORITY. For example,
				// threadCount 20 gives 10.
				worker.setPriority(Math.min(Math.max(threadCount, Thread.MIN_PRIORITY), Thread.MAX_PRIORITY));
				worker.start();
			}
			catch(Throwable t)
			{
				// Without a worker, play and stop run on the caller's thread.
				worker = null;
			}
		}
		loaded = true;
	}

	/**
	 * Plays sound id, loops times (-1 = until stopped). Does nothing before init or while the
	 * setting of that kind of sound is off.
	 */
	public void play(int id, int loops)
	{
		if(!loaded || id < 0 || id >= FILES.length)
		{
			return;
		}
		// Id 0 depends on musicEnabled, and every other id on effectsEnabled.
		if(id == 0 ? !GameConfig.musicEnabled : !GameConfig.effectsEnabled)
		{
			return;
		}
		if(worker != null)
		{
			synchronized(queue)
			{
				// Only one play request is held. A newer play replaces a pending one the worker
				// hasn't taken yet.
				pendingId = id;
				pendingLoops = loops;
				queue.notify();
			}
			return;
		}
		start(id, loops);
	}

	/** Stops every sound. */
	public void stopAll()
	{
		request(false);
	}

	/** Stops every sound and frees the players' resources while the application is hidden. */
	public void pause()
	{
		request(true);
	}

	/**
	 * Whether the music is playing. While it does, switching the effects on plays no sample, so
	 * the sample doesn't cut the music.
	 */
	public static boolean isMusicPlaying()
	{
		try
		{
			return music != null && music.getState() == Player.STARTED;
		}
		catch(Throwable t)
		{
			return false;
		}
	}

	public void run()
	{
		long stoppedAt = 0;
		while(true)
		{
			int id;
			int loops;
			boolean stop;
			boolean release;
			synchronized(queue)
			{
				// Sleeps until a play or a stop is pending.
				while(pendingId < 0 && !pendingStop)
				{
					try
					{
						queue.wait();
					}
					catch(InterruptedException e)
					{
					}
				}
				id = pendingId;
				loops = pendingLoops;
				stop = pendingStop;
				release = pendingRelease;
				pendingId = -1;
				pendingStop = false;
				pendingRelease = false;
			}
			// In one-player mode a new play needs the current player halted first. The pause only
			// starts counting if something was actually playing.
			if((stop || (id >= 0 && !manyPlayers)) && halt(release))
			{
				stoppedAt = System.currentTimeMillis();
			}
			if(id >= 0)
			{
				// some devices need a pause between stopping one player and starting the next
				long wait = stoppedAt + GameConfig.stopWaitMillis - System.currentTimeMillis();
				// For example, with stopWaitMillis 200 and 50 ms since the stop, the worker sleeps
				// 150 ms.
				if(wait > 0)
				{
					try
					{
						Thread.sleep(wait);
					}
					catch(InterruptedException e)
					{
					}
				}
				start(id, loops);
			}
		}
	}

	private void request(boolean release)
	{
		if(!loaded)
		{
			return;
		}
		if(worker != null)
		{
			synchronized(queue)
			{
				// A stop cancels a pending play. Release is OR-ed in, so a pause followed by
				// stopAll before the worker runs still frees the players.
				pendingId = -1;
				pendingStop = true;
				pendingRelease |= release;
				queue.notify();
			}
			return;
		}
		halt(release);
	}

	/**
	 * create, start and halt lock the same object, so the worker and the caller never touch the
	 * players at once.
	 */
	private synchronized Player create(int id)
	{
		// A sound whose file failed once is never tried again.
		if(broken[id])
		{
			return null;
		}
		try
		{
			String name = folder + FILES[id];
			InputStream stream = Midlet.getResource(name);
			if(stream == null)
			{
				broken[id] = true;
				return null;
			}
			// The MIME type follows the extension: .wav gets audio/x-wav, every other file
			// audio/midi.
			Player player = Manager.createPlayer(stream, name.endsWith(".wav") ? "audio/x-wav" : "audio/midi");
			player.realize();
			player.prefetch();
			return player;
		}
		catch(Throwable t)
		{
			broken[id] = true;
			Log.log("Sound " + id + ": " + t);
			return null;
		}
	}

	private synchronized void start(int id, int loops)
	{
		try
		{
			Player player;
			if(manyPlayers)
			{
				if((player = players[id]) == null)
				{
					// In many-player mode a player closed by halt is created again here.
					player = players[id] = create(id);
				}
				else if(player.getState() == Player.STARTED)
				{
					// Without resetPos, the stopped player resumes from its current position
					// instead of the start.
					player.stop();
				}
				else if(player.getState() < Player.PREFETCHED)
				{
					player.prefetch();
				}
			}
			else
			{
				halt(false);
				// In one-player mode the only player sits in slot 0, whatever its id.
				player = players[0] = create(id);
			}
			if(player == null)
			{
				return;
			}
			if(resetPos)
			{
				try
				{
					player.setMediaTime(0);
				}
				catch(Throwable t)
				{
				}
			}
			// setLoopCount rejects 0, so loops 0 plays the sound once.
			player.setLoopCount(loops == 0 ? 1 : loops);
			player.start();
			if(id == 0)
			{
				music = player;
			}
			else if(!manyPlayers)
			{
				// In one-player mode, starting an effect replaced the music player.
				music = null;
			}
		}
		catch(Throwable t)
		{
			Log.log("Sound " + id + ": " + t);
		}
	}

	// Stops every player; answers whether one was playing.
	private synchronized boolean halt(boolean release)
	{
		boolean wasPlaying = false;
		for(int i = 0; i < players.length; i++)
		{
			Player player = players[i];
			if(player == null)
			{
				continue;
			}
			try
			{
				wasPlaying |= player.getState() == Player.STARTED;
				if(enableStop && player.getState() == Player.STARTED)
				{
					player.stop();
				}
				// With enableStop and many players, the players are kept and only deallocated on
				// release. Otherwise each is closed and start creates it again.
				if(enableStop && manyPlayers)
				{
					if(release)
					{
						player.deallocate();
					}
				}
				else
				{
					player.close();
					players[i] = null;
				}
			}
			catch(Throwable t)
			{
				// A player that throws is dropped, and the next start creates a new one.
				players[i] = null;
			}
		}
		if(!manyPlayers || !enableStop)
		{
			music = null;
		}
		return wasPlaying;
	}
}
