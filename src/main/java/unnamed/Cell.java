package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One lot of the board: the building on it, and how long an empty lot rests before it is built
 * again.
 */
public final class Cell {

	/**
	 * Passes of Board.stepWave that a lot rests after its building is pulled down, about three
	 * months.
	 */
	private static final byte REST = 30;
	private static Cell[] neighbors = new Cell[4];
	public byte row;
	public byte col;
	public Building building;
	public byte cooldown;

	public Cell(int r, int c) {
		row = (byte) r;
		col = (byte) c;
	}

	public final void setBuilding(Building b) {
		if (b == null) {
			Building.buildings.removeElement(building);
			cooldown = REST;
		}
		building = b;
	}

	public final void grow() {
		if (cooldown > 0) {
			cooldown--;
		}
		if (building == null) {
			return;
		}
		if (building.kind == 25) {
			// A ruin is cleared once the lot has rested, and the cleared lot rests again.
			if (cooldown == 0) {
				setBuilding(null);
			}
		} else if (!building.occupied && !building.abandoned
				&& GameEngine.randomInt(GameEngine.targetPopulation + 1) < GameEngine.population) {
			// People move in the more likely, the nearer the population is to its target.
			building.occupied = true;
		}
	}

	public final int getScore() {
		// Each neighbour with a building other than a ruin scores 2, so only a lot built up on all
		// four sides scores above 6.
		GameEngine.board.getNeighbors(this, neighbors);
		int score = 0;
		for (int i = 0; i < 4; i++) {
			if ((neighbors[i].building != null) && (neighbors[i].building.kind != 25)) {
				score += 2;
			}
		}
		return score;
	}

	public final void clear() {
		building = null;
		cooldown = 0;
	}

	public final void save(DataOutputStream dos) throws IOException {
		if (building == null) {
			dos.writeByte(0);
		} else {
			dos.writeByte(building.kind);
			dos.writeBoolean(building.occupied);
			dos.writeBoolean(building.abandoned);
		}
		dos.writeByte(cooldown);
	}

	public final void load(DataInputStream dis) throws IOException {
		byte kind = dis.readByte();
		building = null;
		if (kind != 0) {
			building = Building.create(kind);
			building.occupied = dis.readBoolean();
			building.abandoned = dis.readBoolean();
		}
		cooldown = dis.readByte();
	}
}
