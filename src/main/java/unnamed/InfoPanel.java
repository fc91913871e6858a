package unnamed;

/**
 * The strip over the board with the date, money and population, always on screen.
 */
public final class InfoPanel extends Panel {

	public InfoPanel() {
		super("", new String[0], (byte) -1);
	}

	public final void update(byte state) {
		// The state is the economy's trend, shown after the population.
		title = GameEngine.instance.dateText() + "  " + GameEngine.money + "$  "
				+ GameEngine.population + " чел." + (state == 1 ? "+" : (state == 2 ? "-" : ""));
	}
}
