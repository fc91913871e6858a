package unnamed;

/**
 * What takes the player's commands that the engine does not handle itself.
 */
public interface GameScreen {

	void handleCommand(byte cmd);
}
