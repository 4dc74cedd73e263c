package unnamed;

/**
 * One unit's route request, kept by the unit and reused. ActorGroup's worker runs it: a 4-way
 * breadth-first search on the cell grid for each request row in turn, the first reachable end
 * wins. The result goes to unit.waypoints (null when no end is reachable).
 */
public final class RouteFinder
{
	// true from setup until the job has left ActorGroup.activeRoutes
	public boolean busy;

	private Unit unit;
	private Unit goal;
	// rows of {startX, startY, endX, endY[, distance]}, endX -1 for an unused row
	private int[][] requests;

	public RouteFinder(Unit unit, Unit goal, int[][] requests, boolean dirty)
	{
		this.unit = unit;
		this.goal = goal;
		this.requests = requests;
		busy = false;
	}

	public final void setup(Unit unit, Unit goal, int[][] requests, boolean dirty)
	{
		this.unit = unit;
		this.goal = goal;
		this.requests = requests;
		busy = true;
	}

	/**
	 * Finds the route with the given search buffers (one entry per cell) and hands it to the
	 * unit.
	 */
	final void run(short[] from, short[] queue)
	{
		Path path = null;
		try
		{
			// Rows are tried in order until one gives a route.
			for(int i = 0; i < requests.length && path == null; i++)
			{
				// A negative end coordinate marks an unused row, which is skipped.
				if(requests[i][2] >= 0 && requests[i][3] >= 0)
				{
					path = search(requests[i][0], requests[i][1], requests[i][2], requests[i][3], from, queue);
				}
			}
		}
		catch(Exception e)
		{
			// the level was replaced during the search
			path = null;
		}
		// The index is reset before the new route is set, so the route is walked from its first
		// cell.
		unit.waypointIndex = 0;
		if(path != null)
		{
			// a route to the goal ends beside it; that end becomes the destination
			unit.destX = path.getX(path.length() - 1);
			unit.destY = path.getY(path.length() - 1);
		}
		unit.waypoints = path;
	}

	private Path search(int startX, int startY, int endX, int endY, short[] from, short[] queue)
	{
		int w = LevelManager.mapWidth;
		int h = LevelManager.mapHeight;
		// Negative end coordinates are kept out by the caller's row check.
		if(startX < 0 || startY < 0 || startX >= w || startY >= h || endX >= w || endY >= h)
		{
			return null;
		}
		for(int i = w * h; --i >= 0;)
		{
			// -1 marks a cell not yet reached.
			from[i] = -1;
		}
		int start = startY * w + startX;
		int end = endY * w + endX;
		// The start points to itself, so it counts as reached and ends the walk back. Cells are
		// shorts, so the map may have at most 32767 cells.
		from[start] = (short)start;
		queue[0] = (short)start;
		int head = 0;
		int tail = 1;
		// Breadth-first and stopping once the end is reached, so the route has the fewest steps.
		while(head < tail && from[end] < 0)
		{
			int cell = queue[head++];
			int x = cell % w;
			int y = cell / w;
			for(int d = 0; d < 4; d++)
			{
				int nx = x + (d == 0 ? 1 : d == 1 ? -1 : 0);
				int ny = y + (d == 2 ? 1 : d == 3 ? -1 : 0);
				int next = ny * w + nx;
				// The bounds are tested before from[next] is read; an out-of-range next is never
				// used.
				if(nx >= 0 && ny >= 0 && nx < w && ny < h && from[next] < 0 && isOpen(nx, ny, next == end))
				{
					from[next] = (short)cell;
					queue[tail++] = (short)next;
				}
			}
		}
		// When start equals end, from[end] is the start itself and the route is that one cell.
		if(from[end] < 0)
		{
			return null;
		}
		// The first walk counts the cells and the second fills the arrays from the back, so index
		// 0 is the start: start, A, end gives length 3.
		int length = 1;
		for(int cell = end; cell != start; cell = from[cell])
		{
			length++;
		}
		short[] xs = new short[length];
		short[] ys = new short[length];
		for(int cell = end; --length >= 0; cell = from[cell])
		{
			xs[length] = (short)(cell % w);
			ys[length] = (short)(cell / w);
		}
		return new Path(xs, ys);
	}

	/**
	 * A cell is open when LevelManager.isCellBlocked is false for the unit: no other
	 * unit but the goal stands there, and the terrain can be driven or shot through. At the end
	 * cell a unit standing there does not count.
	 */
	private boolean isOpen(int x, int y, boolean isEnd)
	{
		Unit other = isEnd ? (Unit)LevelManager.cells[1][x][y] : goal;
		return !LevelManager.isCellBlocked(unit, other, x, y);
	}
}
