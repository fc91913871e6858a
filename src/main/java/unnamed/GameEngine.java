/*
 * Runs the game on its own thread. Each frame hands any pending canvas command to the engine or
 * the current screen. Once started, it then counts down a random-event timer and a month timer,
 * advances the board's growth sweep and ticks the canvas, sleeping so that a frame lasts at least
 * frameDelay milliseconds. Most game state sits in static fields shared with the board, economy
 * and canvas. Month ends recompute the monthly rate from the board's rating, and year ends update
 * every building. saveGame and loadGame keep that state in a record store, writing and reading the
 * fields in the same order.
 */
package unnamed;

import cz.dj.simtown.SimTownMidlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameEngine implements Runnable {

	/**
	 * Minimum length of one loop frame, in milliseconds.
	 */
	public static byte frameDelay = 70;
	/**
	 * Frames per game month; with the default frameDelay a month takes at least 120 times 70, or
	 * 8400 ms.
	 */
	public static byte tickLength = 120;
	/**
	 * A fixed seed, so each run produces the same random sequence.
	 */
	private static Random random = new Random(16L);
	public static GameEngine instance;
	private SimTownMidlet midlet;
	/**
	 * Frames left until the next random-event check in run.
	 */
	private int eventTimer;
	public GameCanvas canvas;
	public boolean started;
	public boolean running;
	public boolean needsRedraw;
	public GameScreen currentScreen;
	public static Board board;
	public static Economy economy = new Economy();
	public static final Settings settings = new Settings();
	public static byte monthlyDelta;
	public static byte speedLevel;
	public static int money;
	public static int rating;
	public static int cityScore;
	public static int year;
	public static int targetPopulation;
	public static int population;
	/**
	 * Frames left in the current month; it is reloaded from tickLength.
	 */
	private int monthTimer;
	public byte month;
	private StringBuffer textBuffer = new StringBuffer(7);
	private byte unrest;
	private byte baseRate;
	/**
	 * Sum of speedLevel added once per month, so dividing by 12 at year end gives the year's
	 * average.
	 */
	private int yearTicks;

	public GameEngine(SimTownMidlet mi) {
		instance = this;
		midlet = mi;
		if (board == null) {
			board = new Board();
			board.initCells();
		}
		canvas = new GameCanvas(board);
	}

	/**
	 * Sets speedLevel for a while to the year's average, so each building's update sees that
	 * average; for example, 12 months at level 10 sum to 120 and give 10. rating and cityScore
	 * start from zero first. setSpeed then restores the saved level and recomputes baseRate and
	 * monthlyDelta.
	 */
	private final void advanceYear() {
		rating = 0;
		cityScore = 0;
		byte spd = speedLevel;
		speedLevel = (byte) (yearTicks / 12);

		int i = 25;
		while (i >= 0) {
			int j = 25;
			while (j >= 0) {
				Building b;
				if ((b = board.cells[i][j].building) != null) {
					b.update();
				}
				j--;
			}
			i--;
		}
		setSpeed(spd);
		GameCanvas.repaintNeeded = true;
	}

	/**
	 * unrest is 1 when the board rating exceeds 50, which means population is under a quarter of
	 * targetPopulation, and it lowers the monthly rate by one.
	 */
	private final void updateRating() {
		board.updateStats(false);
		unrest = (byte) (board.rating > 50 ? 1 : 0);
		monthlyDelta = (byte) (baseRate - unrest);
	}

	/**
	 * Reuses one buffer and returns month and year joined by a dot, such as 3.1951.
	 */
	public final String dateText() {
		textBuffer.delete(0, textBuffer.length());
		return textBuffer.append(month).append('.').append(year)
				.toString();
	}

	private final void handleCommand(byte cmd) {
		// Each command first sets the redraw flag to the opposite of the sound setting.
		GameCanvas.redraw = !settings.sound;
		// The engine takes GAME_B, GAME_C, 13 and 14 only while needsRedraw is set. All other
		// commands go to the current screen.
		if (needsRedraw) {
			switch (cmd) {
			case Canvas.GAME_B:
				currentScreen = canvas.createScreen(true);
				return;
			case Canvas.GAME_C:
				if (canvas.currentScreenId == Screens.MAIN) {
					currentScreen = canvas.createScreen(false);
					return;
				}
				// Outside the main screen, GAME_C clears the canvas and returns to the main
				// screen.
				canvas.clear();
				canvas.setScreen(Screens.MAIN);
				return;
			case 13:
				canvas.pause();
				return;
			case 14:
				canvas.resume();
				return;
			default:
				break;
			}
		}
		currentScreen.handleCommand(cmd);
	}

	public final boolean isCanvasCurrent() {
		Display display = Display.getDisplay(midlet);
		if (display.getCurrent() == canvas) {
			return true;
		}
		return false;
	}

	public final void loadGame() {
		RecordStore rs = null;
		byte[] data = null;

		try {
			rs = RecordStore.openRecordStore("saveStorage", false);
			// Only a store holding exactly two records counts as a save, and the state is read
			// from the record added last.
			if (rs.getNumRecords() == 2) {
				data = rs.getRecord(rs.getNextRecordID() - 1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				rs.closeRecordStore();
			} catch (Exception e) {
			}
		}

		if (data != null) {
			DataInputStream dis = new DataInputStream(
					new ByteArrayInputStream(data));
			// Fields are read in the order saveGame writes them. The board is reset, which also
			// empties the building list, before its cells are loaded.
			try {
				monthTimer = dis.readInt();
				month = dis.readByte();
				year = dis.readInt();
				eventTimer = dis.readInt();
				money = dis.readInt();
				cityScore = dis.readInt();
				rating = dis.readInt();
				monthlyDelta = dis.readByte();
				targetPopulation = dis.readInt();
				population = dis.readInt();
				speedLevel = dis.readByte();
				economy.setMode(dis.readByte());
				board.reset();
				board.load(dis);
				canvas.hud.update(economy.getState());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public final void showScreen(Panel screen) {
		// Null and info panels leave the current screen unchanged.
		if ((screen != null) && !(screen instanceof InfoPanel)) {
			currentScreen = canvas.createScreen(true);
			canvas.showPanel(screen);
		}
	}

	/**
	 * Returns null when the image cannot be read, so callers get null instead of an exception.
	 */
	public static final Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (IOException e) {
			return null;
		}
	}

	public static final int randomInt(int limit) {
		return Math.abs(random.nextInt()) % limit;
	}

	public final void run() {
		long startTime;
		while (running) {
			startTime = System.currentTimeMillis();
			byte cmd;
			if ((cmd = canvas.pendingCommand) != 0) {
				handleCommand(cmd);
			}
			if (started) {
				// When the event timer runs out, it is reloaded with 500 plus randomInt(500)
				// frames and one random cell is checked. An abandoned building below kind 22 whose
				// cell scores above 6 is replaced by kind 25, and the catastrophe track plays.
				if (--eventTimer == 0) {
					eventTimer = 500 + randomInt(500);
					Cell cell;
					if (((cell = board.cells[randomInt(26)][randomInt(26)]).building != null)
							&& (cell.building.kind < 22) && (cell.getScore() > 6)
							&& cell.building.abandoned) {
						cell.setBuilding(null);//destroy
						cell.setBuilding(Building.create((byte) 25));
						GameCanvas.redraw = true;
						MusicPlayer.instance.playTrack((byte) 2);
					}
				}
				if (--monthTimer == 0) {
					monthTimer = tickLength;
					// Month 13 rolls over to month 1 of the next year and runs the yearly building
					// update instead of the monthly rating update. yearTicks restarts, so the new
					// year's sum begins with this month.
					if (++month == 13) {
						year++;
						month = 1;
						advanceYear();
						yearTicks = 0;
					} else {
						updateRating();
					}
					yearTicks += speedLevel;
					GameCanvas.repaintNeeded = true;
					economy.tick();
				}
				board.stepWave();
			}
			canvas.tick();
			long elapsedTime;
			// Sleeps only for what remains of frameDelay; a frame slower than that starts the next
			// one at once.
			if ((elapsedTime = System.currentTimeMillis() - startTime) < frameDelay) {
				try {
					Thread.sleep(frameDelay - elapsedTime);
				} catch (InterruptedException e) {
				}
			}
		}
		// Reached once running is cleared, so the loop's own thread releases the canvas.
		shutdown();
	}

	public final void saveGame() {
		RecordStore rs = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			// The field order is the save format and must match loadGame's reads one for one.
			dos.writeInt(monthTimer);
			dos.writeByte(month);
			dos.writeInt(year);
			dos.writeInt(eventTimer);
			dos.writeInt(money);
			dos.writeInt(cityScore);
			dos.writeInt(rating);
			dos.writeByte(monthlyDelta);
			dos.writeInt(targetPopulation);
			dos.writeInt(population);
			dos.writeByte(speedLevel);
			dos.writeByte(economy.mode);
			board.save(dos);
		} catch (IOException e) {
			e.printStackTrace();
		}
		byte[] data = baos.toByteArray();
		try {
			rs = RecordStore.openRecordStore("saveStorage", true);
			// Any older save, the record added last, is dropped before the new one is added. An
			// empty store first gets a one-byte record holding economy.version.
			if (rs.getNumRecords() == 2) {
				rs.deleteRecord(rs.getNextRecordID() - 1);
			}
			if (rs.getNumRecords() == 0) {
				rs.addRecord(new byte[] { economy.version }, 0, 1);
			}
			rs.addRecord(data, 0, data.length);
		} catch (Exception e) {
			// Any store error shows an alert instead of propagating.
			showError("Сохранить игру невозможно.");
		} finally {
			try {
				rs.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Maps the level to a base monthly rate: below 6 gives 4, 6-7 gives 3, 8-11 gives 2, 12-14
	 * gives 1, 15 gives 0 and above 15 gives -1. For example, level 10 gives 2, and with unrest at
	 * 1 monthlyDelta becomes 1.
	 */
	public final void setSpeed(byte level) {
		speedLevel = level;
		baseRate = 2;
		if (speedLevel > 11) {
			baseRate = (byte) (speedLevel > 15 ? -1
					: (speedLevel == 15 ? 0 : 1));
		} else {
			if (speedLevel < 8) {
				baseRate = (byte) (speedLevel < 6 ? 4 : 3);
			}
		}
		monthlyDelta = (byte) (baseRate - unrest);
	}

	public final void showGame() {
		Display.getDisplay(midlet).setCurrent(canvas);
		canvas.setScreen(Screens.MAIN);
		// The first call only marks the game started, and later calls reset the economy. startGame
		// sets started first, so it resets too.
		if (started) {
			economy.reset();
		} else {
			started = true;
		}
		GameCanvas.redraw = true;
	}

	private static void showError(String message) {
		AlertBox alert = new AlertBox(null);
		alert.setStyle(1);
		alert.show(message, null, 0);
		alert.display();
	}

	/**
	 * Marks the game ended and stopped, so run skips the simulation. It then asks the midlet to
	 * quit and switches to the menu track.
	 */
	public final void endGame() {
		GameCanvas.ended = true;
		started = false;
		SimTownMidlet.instance.quit();
		MusicPlayer.instance.playTrack((byte) 3);
	}

	/**
	 * running is set before the thread starts, because run exits and shuts down at once while it
	 * is false.
	 */
	public final void startGame() {
		needsRedraw = true;
		started = true;
		running = true;
		showGame();
		(new Thread(this)).start();
	}

	/**
	 * Restores new-game defaults; speedLevel 10 matches baseRate 2 in setSpeed's table, and
	 * frameDelay and tickLength return to their starting values. The economy is set up against the
	 * cleared board before the HUD reads its state.
	 */
	public final void resetGame() {
		board.reset();
		currentScreen = canvas;
		baseRate = 2;
		monthlyDelta = 2;
		rating = 0;
		cityScore = 0;
		population = 0;
		targetPopulation = 0;
		speedLevel = 10;
		money = 1000;
		eventTimer = 100;
		year = 1950;
		month = 1;
		monthTimer = tickLength;
		unrest = 0;
		frameDelay = 70;
		tickLength = 120;
		economy.init(board);
		canvas.hud.update(economy.getState());
	}

	/**
	 * Stops the loop at its next check, flushes pending repaints, closes the canvas and drops the
	 * engine's reference to it.
	 */
	public final void shutdown() {
		running = false;
		if (canvas != null) {
			canvas.serviceRepaints();
			canvas.close();
			canvas = null;
		}
		System.gc();
	}
}
