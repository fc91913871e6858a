package unnamed;

/**
 * The player's choices, kept for the whole run.
 */
public final class Settings {

	public boolean sound;
}
