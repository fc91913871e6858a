/*
 * Holds a 26 by 26 grid of cells and the work done over the whole grid: building it, clearing it,
 * saving and loading it cell by cell in row-major order, filling empty cells, collecting
 * statistics and a gradual growth sweep. Every grid loop shares the static counters row and col.
 * The sweep keeps its position in static fields between calls, so one pass over the board is
 * spread across many stepWave calls. reset sets the two-row step that stepWave moves by.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Board {

	public int targetPopulation;
	public int rating;
	public int completionPercent;
	public Cell[][] cells;
	/**
	 * Stands in for neighbours beyond the edge, so getNeighbors fills all four slots with a
	 * non-null cell.
	 */
	private static Cell offBoardCell = new Cell(0, 0);
	/**
	 * Loop counters shared by the grid loops in this class; being static, they are not per board.
	 */
	private static byte row;
	private static byte col;
	private static byte sweepStart;//first row of the current band
	private static byte sweepEnd;//row where the current band stops
	private static byte sweepStep;//rows per band
	private static byte sweepOrder = 0;//sweep order: 0-1 ascending rows, 2-3 descending rows; odd values reverse the columns

	public final void initCells() {
		cells = new Cell[26][26];
		for (row = 0; row < 26; ++row) {
			for (col = 0; col < 26; ++col) {
				cells[row][col] = new Cell(row, col);
			}
		}
		System.gc();
	}

	// Updates the next band of rows, sweeping the board in a randomly chosen order.
	public final void stepWave() {
		// A sweepEnd of 26 marks a finished pass, so either direction begins a fresh one. With a
		// step of two, an ascending pass covers rows 0-1, 2-3 and so on up to 24-25 over 13 calls.
		if (sweepOrder < 2) {
			if (sweepEnd == 26) {
				sweepStart = 0;
				sweepEnd = sweepStep;
			} else {
				sweepStart = sweepEnd;
				sweepEnd += sweepStep;
			}
			if (sweepOrder == 0) {
				for (row = sweepStart; row < sweepEnd; ++row) {
					for (col = 0; col < 26; ++col) {
						cells[row][col].grow();
					}
				}
			} else {
				for (row = sweepStart; row < sweepEnd; ++row) {
					for (col = 25; col >= 0; --col) {
						cells[row][col].grow();
					}
				}
			}
			if (sweepEnd == 26) {
				sweepOrder = (byte) GameEngine.randomInt(4);
			}
		} else {
			// Descending passes start at row 25, and each call updates the rows above the new
			// sweepEnd: 25-24, then 23-22, down to 1-0 when sweepEnd reaches -1.
			if (sweepEnd == 26) {
				sweepStart = 25;
				sweepEnd = sweepStart;
			} else {
				sweepStart = sweepEnd;
			}
			sweepEnd -= sweepStep;
			if (sweepOrder == 2) {
				for (row = sweepStart; row > sweepEnd; --row) {
					for (col = 0; col < 26; ++col) {
						cells[row][col].grow();
					}
				}
			} else {
				for (row = sweepStart; row > sweepEnd; --row) {
					for (col = 25; col >= 0; --col) {
						cells[row][col].grow();
					}
				}
			}
			// Restoring 26 lets the next call start a fresh pass in whichever order was drawn.
			if (sweepEnd < 0) {
				sweepEnd = 26;
				sweepOrder = (byte) GameEngine.randomInt(4);
			}
		}
	}

	public final void reset() {
		for (row = 0; row < 26; ++row) {
			for (col = 0; col < 26; ++col) {
				cells[row][col].clear();
			}
		}
		Building.buildings.removeAllElements();
		// A two-row step and a sweepEnd of 26 make the next stepWave begin a fresh ascending pass
		// at row 0.
		sweepStep = 2;
		sweepEnd = 26;
		sweepOrder = 0;
	}

	public final void load(DataInputStream dis) throws IOException {
		for (row = 0; row < 26; ++row) {
			for (col = 0; col < 26; ++col) {
				cells[row][col].load(dis);
			}
		}
	}

	/**
	 * Fills the caller's array, which needs at least four slots, in the order right, below, left,
	 * above, and returns that same array.
	 */
	public final Cell[] getNeighbors(Cell cell, Cell[] neighbors) {
		neighbors[0] = (cell.col < 25) ? cells[cell.row][cell.col + 1]
				: offBoardCell;

		neighbors[1] = (cell.row < 25) ? cells[cell.row + 1][cell.col]
				: offBoardCell;

		neighbors[2] = (cell.col > 0) ? cells[cell.row][cell.col - 1]
				: offBoardCell;

		neighbors[3] = (cell.row > 0) ? cells[cell.row - 1][cell.col]
				: offBoardCell;

		return neighbors;
	}

	public final void updateStats(boolean withCompletion) {
		rating = 0;
		targetPopulation = 0;
		completionPercent = 0;
		int occupiedCount = 0;
		// completionPercent is the number of occupied buildings, kind 21 excluded, as a percentage
		// of the summed capacity of buildings whose low four kind bits exceed 12. For example, 3
		// occupied over a capacity of 12 gives 25. It stays 0 when withCompletion is false.
		if (withCompletion) {
			for (byte r = 25; r >= 0; --r) {
				for (byte c = 25; c >= 0; --c) {
					Cell cell;
					if ((cell = cells[r][c]).building != null) {
						if ((cell.building.occupied)
								&& (cell.building.kind != 21)) {
							occupiedCount++;
						}
						if ((cell.building.kind & 15) > 12) {
							completionPercent += cell.building.capacity;
						}
					}
				}
			}
			completionPercent = (completionPercent > 0) ? (occupiedCount * 100)
					/ completionPercent : 0;
		}
		// rating is how far population falls short of half the engine's target, in percent. A
		// target of 200 gives 100 here, and a population of 40 then yields 60. A zero target, or a
		// population above it, yields 0.
		targetPopulation = GameEngine.targetPopulation / 2;

		if (targetPopulation > 0) {
			rating = (100 * (targetPopulation - GameEngine.population))
					/ targetPopulation;

			if (rating >= 0) {
				return;
			}
		}
		rating = 0;
	}

	public final void fillEmptyCells() {
		for (row = 0; row < 26; ++row) {
			for (col = 0; col < 26; ++col) {
				if ((cells[row][col].building == null)
						&& (cells[row][col].cooldown == 0)) {
					// Adding 8 to randomInt(15) picks kinds from 8 up to 22; cells with a running
					// cooldown stay empty.
					cells[row][col].setBuilding(Building.create((byte) (GameEngine.randomInt(15) + 8)));
				}
			}
		}
	}

	/**
	 * Writes cells in the same row-major order that load reads them, so the two must stay in step
	 * with each other.
	 */
	public final void save(DataOutputStream dos) throws IOException {
		for (row = 0; row < 26; ++row) {
			for (col = 0; col < 26; ++col) {
				cells[row][col].save(dos);
			}
		}
	}
}
