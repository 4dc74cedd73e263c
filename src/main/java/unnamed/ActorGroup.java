package unnamed;

import java.util.Vector;

import phone.Midlet;

/**
 * Runs the units' route requests on a worker thread of its own. Units add their RouteFinder to
 * activeRoutes; the worker takes the jobs in order and removes each one when it is done.
 */
public final class ActorGroup implements Runnable
{
	public static Vector activeRoutes = new Vector();

	private static Thread worker = null;
	// search buffers, one entry per map cell
	private static short[] from = new short[0];
	private static short[] queue = new short[0];
	// the worker's pause in ms while there is nothing to do
	private static int idleMillis;

	/**
	 * Starts the worker, once. The searches read the level's map from LevelManager.
	 */
	public ActorGroup(LevelManager world, int idleMillis, boolean flag)
	{
		ActorGroup.idleMillis = idleMillis;
		if(worker == null)
		{
			worker = new Thread(this);
			worker.start();
		}
	}

	/**
	 * A new level: drops the pending jobs and sizes the search buffers to the map.
	 */
	public final void reset()
	{
		synchronized(activeRoutes)
		{
			for(int i = activeRoutes.size(); --i >= 0;)
			{
				((RouteFinder)activeRoutes.elementAt(i)).busy = false;
			}
			activeRoutes.removeAllElements();
		}
		int cells = LevelManager.mapWidth * LevelManager.mapHeight;
		from = new short[cells];
		queue = new short[cells];
	}

	public final void run()
	{
		while(Midlet.running)
		{
			// The job is only read under the lock and stays listed while it runs, so a reset
			// during the search still finds it, clears its busy flag and drops it.
			RouteFinder job = null;
			synchronized(activeRoutes)
			{
				if(!activeRoutes.isEmpty())
				{
					job = (RouteFinder)activeRoutes.firstElement();
				}
			}
			try
			{
				if(job != null)
				{
					// The buffer fields are read at each call, so arrays that reset swaps in are
					// used from the next job on.
					job.run(from, queue);
					// The job leaves the list before busy is cleared, so a unit never sees it idle
					// and still listed.
					activeRoutes.removeElement(job);
					job.busy = false;
					Thread.yield();
				}
				else
				{
					// An interrupt lands in the empty catch and the loop goes on.
					Thread.sleep(idleMillis);
				}
			}
			catch(InterruptedException e)
			{
			}
		}
		// Clearing the field lets a later constructor start a new worker.
		worker = null;
	}
}
