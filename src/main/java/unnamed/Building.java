package unnamed;

import java.util.Vector;

/**
 * A building of some kind standing on a cell. Kinds 8 to 22 are built, 25 is a ruin.
 */
public final class Building {

	public static Vector buildings = new Vector();
	public byte kind;
	public byte capacity;
	public boolean occupied;
	public boolean abandoned;

	public static Building create(byte kind) {
		Building b = new Building();
		b.kind = kind;
		// Homes are the kinds whose low four bits exceed 12, and hold 4, 8 or 12 people.
		if ((kind & 15) > 12) {
			b.capacity = (byte) (((kind & 15) - 12) * 4);
		}
		buildings.addElement(b);
		return b;
	}

	public final void update() {
		// The year's level above 10 abandons a building, and below 10 brings people back, each the
		// more likely the further it is from 10.
		if (GameEngine.randomInt(20) < GameEngine.speedLevel - 10) {
			abandoned = true;
			occupied = false;
		} else if (GameEngine.randomInt(20) < 10 - GameEngine.speedLevel) {
			abandoned = false;
		}
		// An occupied building adds one to the rating and its kind to the city's score.
		if (occupied) {
			GameEngine.rating++;
			GameEngine.cityScore += kind;
		}
	}
}
