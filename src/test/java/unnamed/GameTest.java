/*
 * Plays the game headlessly through MicroEmulator. startMidlet launches the MIDlet and waits for
 * its start menu. Each test then chooses menu items through commandAction, presses keys through
 * the display bridge, or pauses and resumes the MIDlet, polling the engine's static state with
 * waitFor. Reflection reads the canvas's panel and the current music track, and fastMonths
 * shortens frames and months so the calendar and economy move within waitFor's limit.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import cz.dj.simtown.SimTownMidlet;

/**
 * Starts the MIDlet as MicroEmulator does and plays it through the start menu, the keys, and the
 * MIDlet's pause and resume. The game's state is static, so the tests run in the order of their
 * names, the exit last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {

	private static List menu;
	private static GameEngine engine;

	@BeforeClass
	public static void startMidlet() throws Exception {
		// The system class loader option makes the MIDlet's statics the ones this test reads; the
		// menu is polled for, as it appears only once startApp has run.
		Headless.main(new String[] { "--appclassloader", "system", SimTownMidlet.class.getName() });
		waitFor(() -> SimTownMidlet.instance != null
				&& Display.getDisplay(SimTownMidlet.instance).getCurrent() instanceof List);
		menu = (List) Display.getDisplay(SimTownMidlet.instance).getCurrent();
		engine = GameEngine.instance;
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// Polls every 2 ms for up to 20 seconds, failing the test by assertion instead of hanging.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(2);
		}
	}

	/** Chooses from the start menu, which a running game first leaves as the player does. */
	private static void choose(int item) throws Exception {
		// endGame stands in for the player leaving the game, and the sleep lets the engine's loop
		// stop before the menu is used.
		if (engine.started) {
			engine.endGame();
			Thread.sleep(250);
		}
		menu.setSelectedIndex(item, true);
		SimTownMidlet.instance.commandAction(List.SELECT_COMMAND, menu);
	}

	/** Presses keys as the phone's keypad gives them, a few frames apart. */
	private static void keys(int... codes) throws Exception {
		for (int code : codes) {
			// Each code reaches the canvas's keyPressed, which overwrites pendingCommand, so the
			// gap lets a frame take one key before the next arrives.
			MIDletBridge.getMIDletAccess(SimTownMidlet.instance).getDisplayAccess().keyPressed(code);
			Thread.sleep(250);
		}
	}

	private static void pause(boolean pause) throws Exception {
		// A command that comes while the engine works a frame is dropped with the one it took, as
		// the engine has it: the frames go back to their length, and the system asks again.
		GameEngine.frameDelay = 70;
		// Asks again, up to 20 times, until started differs from the wanted state; pause(true)
		// stops the simulation and pause(false) resumes it.
		for (int tries = 0; engine.started == pause; tries++) {
			assertTrue(tries < 20);
			if (pause) {
				MIDletBridge.getMIDletAccess(SimTownMidlet.instance).pauseApp();
			} else {
				MIDletBridge.getMIDletAccess(SimTownMidlet.instance).startApp();
			}
			Thread.sleep(250);
		}
	}

	private static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	private static Object track() throws Exception {
		return field(MusicPlayer.instance, "currentTrack");
	}

	private static String panelTitle() throws Exception {
		Panel panel = (Panel) field(engine.canvas, "panel");
		return panel == null ? null : panel.title;
	}

	/**
	 * Lists every cell's kind row by row, 0 for an empty lot, each followed by a comma, so boards
	 * compare as strings and contains(",25,") finds a ruin on any cell but the first.
	 */
	private static String boardKinds() {
		StringBuilder kinds = new StringBuilder();
		for (Cell[] row : GameEngine.board.cells) {
			for (Cell cell : row) {
				kinds.append(cell.building == null ? 0 : cell.building.kind).append(',');
			}
		}
		return kinds.toString();
	}

	/**
	 * One-millisecond frames and a short tick make months pass quickly; the values stay for later
	 * tests until changed, and pause sets the frame delay back to 70.
	 */
	private static void fastMonths(int frames) {
		GameEngine.frameDelay = 1;
		GameEngine.tickLength = (byte) frames;
	}

	/**
	 * Key codes as the emulator gives them: the first five become game actions, and MENU and OTHER
	 * are the soft keys that keyPressed turns into GAME_B and GAME_C.
	 */
	private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, MENU = -6, OTHER = -7;

	@Test
	public void t00SpeedTable() {
		// Pairs each level with the delta setSpeed must give, on both sides of each change, from
		// -1 at 16 up to 4 at 5.
		byte[] levels = { 16, 15, 14, 12, 11, 8, 7, 6, 5 };
		byte[] deltas = { -1, 0, 1, 1, 2, 2, 3, 3, 4 };
		for (int i = 0; i < levels.length; i++) {
			engine.setSpeed(levels[i]);
			assertEquals(deltas[i], GameEngine.monthlyDelta);
		}
	}

	@Test
	public void t00StatsRules() {
		Board board = new Board();
		board.initCells();
		// A population of 150 against a target of 400 gives a shortage of 25, 250 gives none, and
		// a zero target gives none as well.
		GameEngine.targetPopulation = 400;
		GameEngine.population = 150;
		board.updateStats(false);
		assertEquals(25, board.rating);
		GameEngine.population = 250;
		board.updateStats(false);
		assertEquals(0, board.rating);
		GameEngine.targetPopulation = 0;
		board.updateStats(false);
		assertEquals(0, board.rating);
		// Two homes of kind 15 hold 24; six occupied buildings, and an occupied kind 21 that
		// does not count.
		for (int i = 0; i < 7; i++) {
			board.cells[0][i].setBuilding(Building.create((byte) (i < 2 ? 15 : (i < 6 ? 8 : 21))));
			board.cells[0][i].building.occupied = true;
		}
		board.updateStats(true);
		assertEquals(25, board.completionPercent);
	}

	@Test
	public void t01Start() throws Exception {
		assertEquals(4, menu.size());
		choose(0);
		waitFor(() -> Display.getDisplay(SimTownMidlet.instance).getCurrent() == engine.canvas);
		assertTrue(engine.canvas.hud.title.startsWith("1.1950  1000$"));
	}

	@Test
	public void t02Calendar() throws Exception {
		choose(0);
		fastMonths(30);
		waitFor(() -> GameEngine.year == 1951);
		pause(true);
		assertTrue(engine.month <= 2);
		assertTrue(engine.canvas.hud.title.startsWith(engine.month + ".1951"));
	}

	@Test
	public void t03CityLives() throws Exception {
		choose(0);
		// A new game's level, 10 as t06's two steps to 12 show, gives a delta of 2.
		assertEquals(2, GameEngine.monthlyDelta);
		fastMonths(10);
		// Far below its target, the population brings unrest that takes one off the delta.
		waitFor(() -> engine.month >= 3);
		assertEquals(1, GameEngine.monthlyDelta);
		waitFor(() -> GameEngine.year > 1950);
		assertTrue(GameEngine.population > 0);
		assertTrue(GameEngine.money > 1000);
		// The yearly pass counted the occupied buildings.
		assertTrue(GameEngine.rating > 0);
		// Each occupied building adds 1 to the rating and its kind, 8 or more for built kinds, to
		// the score, so the score outgrows the rating once any building is occupied.
		assertTrue(GameEngine.cityScore > GameEngine.rating);
	}

	@Test
	public void t04Fire() throws Exception {
		choose(2);
		choose(0);
		assertEquals((byte) 1, track());
		// Level 20 makes abandonment as likely as it gets; the test waits for track 2, then
		// expects a ruin on the board and track 1 to return.
		engine.setSpeed((byte) 20);
		fastMonths(1);
		waitFor(() -> track().equals((byte) 2));
		pause(true);
		assertTrue(boardKinds().contains(",25,"));
		waitFor(() -> track().equals((byte) 1));
		choose(2);
	}

	@Test
	public void t05Commands() throws Exception {
		choose(0);
		keys(MENU);
		assertEquals("Меню", panelTitle());
		keys(OTHER);
		assertNull(panelTitle());
		keys(OTHER);
		assertEquals("Статистика", panelTitle());
		// OTHER closes the statistics, DOWN and RIGHT move the cursor from 13:13 to 14:14, and
		// FIRE opens that cell's panel, numbered from 1, hence 15:15.
		keys(OTHER, DOWN, RIGHT, FIRE);
		assertEquals("Участок 15:15", panelTitle());
		keys(OTHER);
		fastMonths(5);
		pause(true);
		byte month = engine.month;
		Thread.sleep(300);
		assertEquals(month, engine.month);
		pause(false);
		waitFor(() -> engine.month != month);
	}

	@Test
	public void t06Level() throws Exception {
		choose(0);
		// MENU opens the game menu on its first line, DOWN selects the level line, and two RIGHTs
		// raise level 10 to 12; five LEFTs then bring it to 7, a delta of 3.
		keys(MENU, DOWN, RIGHT, RIGHT);
		assertEquals(12, GameEngine.speedLevel);
		assertEquals(1, GameEngine.monthlyDelta);
		keys(LEFT, LEFT, LEFT, LEFT, LEFT);
		assertEquals(3, GameEngine.monthlyDelta);
	}

	@Test
	public void t07ContinueWithNothingSaved() throws Exception {
		choose(0);
		fastMonths(5);
		waitFor(() -> engine.month >= 3);
		// Nothing has been saved yet, so continuing resets to a new game's date and money.
		choose(1);
		assertEquals("1.1950", engine.dateText());
		assertEquals(1000, GameEngine.money);
	}

	@Test
	public void t08SaveAndContinue() throws Exception {
		choose(0);
		fastMonths(5);
		waitFor(() -> GameEngine.year > 1950);
		pause(true);
		// The second save gives the state a new record id, and the third still finds it.
		keys(MENU, FIRE, MENU, FIRE, MENU, FIRE);
		assertSame(engine.canvas, Display.getDisplay(SimTownMidlet.instance).getCurrent());
		String date = engine.dateText(), kinds = boardKinds();
		int money = GameEngine.money;
		choose(0);
		assertEquals("1.1950", engine.dateText());
		// Continue restores the saved date, money and every cell's kind after the new game reset
		// them.
		choose(1);
		assertEquals(date, engine.dateText());
		assertEquals(money, GameEngine.money);
		assertEquals(kinds, boardKinds());
	}

	@Test
	public void t09SaveNeedsTwoRecords() throws Exception {
		// After an extra one-byte record is added to the save store, continue is expected to start
		// a new game at 1.1950.
		RecordStore store = RecordStore.openRecordStore("saveStorage", false);
		store.addRecord(new byte[1], 0, 1);
		store.closeRecordStore();
		choose(1);
		assertEquals("1.1950", engine.dateText());
	}

	@Test
	public void t10Sound() throws Exception {
		choose(2);
		assertTrue(MusicPlayer.enabled);
		assertEquals("Звук: вкл.", menu.getString(2));
		assertEquals((byte) 3, track());
		choose(2);
		assertFalse(MusicPlayer.enabled);
		assertEquals("Звук: выкл.", menu.getString(2));
		// With a track missing the music stays off.
		File track = new File(MusicPlayer.class.getResource("/sounds/menu.mid").toURI());
		File hidden = new File(track.getPath() + ".hidden");
		assertTrue(track.renameTo(hidden));
		try {
			choose(2);
		} finally {
			hidden.renameTo(track);
		}
		assertFalse(MusicPlayer.enabled);
		choose(2);
	}

	@Test
	public void t11EndGame() throws Exception {
		choose(2);
		choose(0);
		// UP from the menu's first line wraps to its third, (0 + 2) % 3 = 2, so FIRE ends the
		// game, back on the start menu with track 3.
		keys(MENU, UP, FIRE);
		assertTrue(GameCanvas.ended);
		assertFalse(engine.started);
		assertSame(menu, Display.getDisplay(SimTownMidlet.instance).getCurrent());
		assertEquals((byte) 3, track());
		choose(2);
	}

	@Test
	public void t12Exit() throws Exception {
		// Exit runs destroyApp, whose engine shutdown is expected to stop the loop and drop the
		// canvas.
		choose(3);
		assertFalse(engine.running);
		assertNull(engine.canvas);
	}
}
