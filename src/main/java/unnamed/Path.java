package unnamed;

/**
 * A route found by RouteFinder: cells in walking order, the first one being the start cell.
 */
public final class Path
{
	private short[] xs;
	private short[] ys;

	public Path(short[] xs, short[] ys)
	{
		// The arrays are kept as given; both have the same length.
		this.xs = xs;
		this.ys = ys;
	}

	public final int length()
	{
		// At least 1 for a found route, since the start cell is included.
		return xs.length;
	}

	public final int getX(int i)
	{
		return xs[i];
	}

	public final int getY(int i)
	{
		return ys[i];
	}
}
