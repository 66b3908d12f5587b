package unnamed;

/**
 * Settings of the app
 */
public final class Flags {
	/**
	 * Set when JSONObject already keeps the insertion order of its keys
	 */
	public static boolean orderedJsonObjects = false;

	private Flags() {
	}
}
