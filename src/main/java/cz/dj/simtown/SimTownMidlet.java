/*
 * Runs the MIDlet's lifecycle around the engine. The first startApp builds the engine, applies the
 * current sound setting to the music player and shows the start menu. Later startApp and pauseApp
 * calls only leave a command on the canvas, when it is current, for the engine's loop to take.
 * Choices on the menu drive the rest: the first two reset and then start or continue a game, the
 * third toggles sound, and the fourth shuts down.
 */
package cz.dj.simtown;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.GameEngine;
import unnamed.MusicPlayer;

/**
 * Starts the game and shows its start menu: new game, continue, sound, exit.
 */
public final class SimTownMidlet extends MIDlet implements CommandListener {

	public static SimTownMidlet instance;
	private GameEngine engine;
	private List menu;

	protected final void startApp() {
		if (engine == null) {
			instance = this;
			engine = new GameEngine(this);
			MusicPlayer.setEnabled(GameEngine.settings.sound);
			menu = new List("Город", List.IMPLICIT, new String[] { "Новая игра", "Продолжить",
					soundLabel(), "Выход" }, null);
			menu.setCommandListener(this);
			// quit only makes the menu current, so the first start ends on the start menu.
			quit();
		} else if (engine.isCanvasCurrent()) {
			// Back from a pause.
			engine.canvas.pendingCommand = 14;
		}
	}

	protected final void pauseApp() {
		if (engine.isCanvasCurrent()) {
			engine.canvas.pendingCommand = 13;
		}
	}

	protected final void destroyApp(boolean unconditional) {
		engine.shutdown();
		MusicPlayer.setEnabled(false);
	}

	public final void quit() {
		Display.getDisplay(this).setCurrent(menu);
	}

	private static String soundLabel() {
		return GameEngine.settings.sound ? "Звук: вкл." : "Звук: выкл.";
	}

	public final void commandAction(Command c, Displayable d) {
		int choice = menu.getSelectedIndex();
		if (choice < 2) {
			// Continue with nothing saved is a new game. The loop thread is started only once.
			engine.resetGame();
			if (choice == 1) {
				engine.loadGame();
			}
			if (engine.running) {
				engine.showGame();
			} else {
				engine.startGame();
			}
			GameCanvas.ended = false;
			MusicPlayer.instance.playTrack((byte) 1);
		} else if (choice == 2) {
			GameEngine.settings.sound = !GameEngine.settings.sound;
			MusicPlayer.setEnabled(GameEngine.settings.sound);
			// The item is relabelled from the new setting, so it names the state just set.
			menu.set(2, soundLabel(), null);
		} else {
			destroyApp(true);
			notifyDestroyed();
		}
	}
}
