package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the board, the HUD and a shown panel, and turns the player's keys into commands. It is
 * the screen for the board and for panels alike.
 */
public final class GameCanvas extends Canvas implements GameScreen {

	public static boolean repaintNeeded;
	public static boolean redraw;
	public static boolean ended;
	public byte pendingCommand;
	public byte currentScreenId;
	public InfoPanel hud = new InfoPanel();
	private Board board;
	private Panel panel;
	private Image background = GameEngine.loadImage("/images/background.png");
	private byte cursorRow = 13;
	private byte cursorCol = 13;
	/**
	 * A cell's states, as cellState numbers them: empty, resting, standing, occupied, abandoned,
	 * ruin.
	 */
	private static final int[] COLORS = { 0, 0x604020, 0x208020, 0x40E040, 0x909090, 0x800000 };
	private static final String[] STATES = { "Пустой участок", "Участок отдыхает", "Здание",
			"Заселено", "Заброшено", "Руины" };

	public GameCanvas(Board b) {
		board = b;
		setFullScreenMode(true);
	}

	private static byte cellState(Cell cell) {
		Building b = cell.building;
		if (b == null) {
			return (byte) (cell.cooldown > 0 ? 1 : 0);
		}
		return (byte) (b.kind == 25 ? 5 : (b.abandoned ? 4 : (b.occupied ? 3 : 2)));
	}

	protected final void paint(Graphics g) {
		int w = getWidth();
		int top = g.getFont().getHeight();
		int size = Math.min(w, getHeight() - top) / 26;
		g.setColor(0);
		g.fillRect(0, 0, w, getHeight());
		if (background != null) {
			g.drawImage(background, 0, top, Graphics.TOP | Graphics.LEFT);
		}
		for (int r = 0; r < 26; r++) {
			for (int c = 0; c < 26; c++) {
				byte s = cellState(board.cells[r][c]);
				// An empty lot shows the background.
				if (s > 0) {
					g.setColor(COLORS[s]);
					g.fillRect(c * size, top + r * size, size - 1, size - 1);
				}
			}
		}
		g.setColor(0xFFFF00);
		g.drawRect(cursorCol * size - 1, top + cursorRow * size - 1, size, size);
		hud.paint(g, 0, 0, w);
		if (panel != null) {
			panel.paint(g, 8, top + 8, w - 16);
		}
		// A stopped simulation is a pause, or the end of the game.
		if (!GameEngine.instance.started) {
			g.setColor(0xFFFFFF);
			g.drawString(ended ? "Игра окончена" : "Пауза", w / 2, getHeight(),
					Graphics.BOTTOM | Graphics.HCENTER);
		}
	}

	protected final void keyPressed(int keyCode) {
		// The left and right soft keys give GAME_B and GAME_C.
		pendingCommand = (byte) (keyCode == -6 ? GAME_B
				: (keyCode == -7 ? GAME_C : getGameAction(keyCode)));
	}

	public final void handleCommand(byte cmd) {
		redraw = true;
		if (panel == null) {
			// The board: the arrows move the cursor, and FIRE shows the cell's panel.
			switch (cmd) {
			case UP:
				cursorRow = (byte) ((cursorRow + 25) % 26);
				break;
			case DOWN:
				cursorRow = (byte) ((cursorRow + 1) % 26);
				break;
			case LEFT:
				cursorCol = (byte) ((cursorCol + 25) % 26);
				break;
			case RIGHT:
				cursorCol = (byte) ((cursorCol + 1) % 26);
				break;
			case FIRE:
				Cell cell = board.cells[cursorRow][cursorCol];
				GameEngine.instance.showScreen(new Panel("Участок " + (cursorRow + 1) + ":"
						+ (cursorCol + 1), new String[] { STATES[cellState(cell)],
						"Тип: " + (cell.building == null ? 0 : cell.building.kind),
						"Плотность: " + cell.getScore() }, (byte) -1));
				break;
			default:
				break;
			}
		} else if (panel.selected >= 0) {
			// The game menu: save, the level, end the game.
			byte line = panel.selected;
			switch (cmd) {
			case UP:
				panel.selected = (byte) ((line + 2) % 3);
				break;
			case DOWN:
				panel.selected = (byte) ((line + 1) % 3);
				break;
			case LEFT:
			case RIGHT:
				if (line == 1) {
					GameEngine.instance.setSpeed((byte) Math.max(0,
							Math.min(20, GameEngine.speedLevel + (cmd == LEFT ? -1 : 1))));
					panel.lines[1] = "Уровень: " + GameEngine.speedLevel;
				}
				break;
			case FIRE:
				if (line != 1) {
					setScreen(Screens.MAIN);
				}
				if (line == 0) {
					GameEngine.instance.saveGame();
				} else if (line == 2) {
					GameEngine.instance.endGame();
				}
				break;
			default:
				break;
			}
		}
	}

	public final GameScreen createScreen(boolean menu) {
		// With no other panel, true shows the game menu and false the statistics.
		currentScreenId = Screens.PANEL;
		if (panel == null) {
			if (menu) {
				panel = new Panel("Меню", new String[] { "Сохранить",
						"Уровень: " + GameEngine.speedLevel, "Завершить игру" }, (byte) 0);
			} else {
				board.updateStats(true);
				panel = new Panel("Статистика", new String[] {
						"Заселено: " + board.completionPercent + "%",
						"Нехватка жителей: " + board.rating + "%",
						"Жители: " + GameEngine.population + "/" + GameEngine.targetPopulation,
						"Деньги: " + GameEngine.money, "Рейтинг: " + GameEngine.rating,
						"Очки: " + GameEngine.cityScore }, (byte) -1);
			}
		}
		redraw = true;
		return this;
	}

	public final void showPanel(Panel p) {
		panel = p;
	}

	public final void clear() {
		panel = null;
		redraw = true;
	}

	public final void setScreen(byte id) {
		// A screen that is set starts without a panel, also when a new game shows the board.
		currentScreenId = id;
		clear();
	}

	public final void pause() {
		GameEngine.instance.started = false;
		redraw = true;
	}

	public final void resume() {
		GameEngine.instance.started = true;
		redraw = true;
	}

	public final void tick() {
		// The engine has taken the command by now.
		pendingCommand = 0;
		if (redraw || repaintNeeded) {
			redraw = false;
			repaintNeeded = false;
			repaint();
		}
	}

	public final void close() {
		board = null;
		panel = null;
		background = null;
	}
}
