package unnamed;

/**
 * Founds the city and moves its population and money each month.
 */
public final class Economy {

	public byte version = 1;
	/**
	 * The population's trend in the last month: 0 steady, 1 growing, 2 shrinking.
	 */
	public byte mode;
	private Board board;

	public final void init(Board b) {
		board = b;
		board.fillEmptyCells();
	}

	public final void tick() {
		// The target is what the homes that are not abandoned hold, and the population moves
		// towards it by monthlyDelta percent of it.
		int target = 0;
		for (int i = Building.buildings.size() - 1; i >= 0; i--) {
			Building b = (Building) Building.buildings.elementAt(i);
			if (!b.abandoned) {
				target += b.capacity;
			}
		}
		GameEngine.targetPopulation = target;
		int old = GameEngine.population;
		GameEngine.population = Math.max(0,
				Math.min(target, old + target * GameEngine.monthlyDelta / 100));
		mode = (byte) (GameEngine.population > old ? 1 : (GameEngine.population < old ? 2 : 0));
		// Each person pays the level in hundredths each month.
		GameEngine.money += GameEngine.population * GameEngine.speedLevel / 100;
		board.fillEmptyCells();
		GameEngine.instance.canvas.hud.update(mode);
	}

	public final void reset() {
		mode = 0;
	}

	public final void setMode(byte m) {
		mode = m;
	}

	public final byte getState() {
		return mode;
	}
}
