package unnamed;

/**
 * A network game message: its type, the team or player it concerns, and its arguments (numbers
 * as 4-byte big-endian ints, strings as raw bytes).
 */
public final class Frame
{
	public byte type;
	public byte sender;
	/**
	 * One byte array per argument, in order.
	 */
	public byte[][] args;
}
