package unnamed;

/**
 * The ids of what the canvas shows: the board, or a panel over it.
 */
public interface Screens {

	byte MAIN = 0;
	byte PANEL = 1;
}
