package unnamed;

/**
 * One map of the downloaded or remote map list: its level file, description, name and version.
 */
public final class MapEntry
{
	public String mapFile;
	public String description;
	public String name;
	/**
	 * Kept as the text that was read.
	 */
	public String version;
}
