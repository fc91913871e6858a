/*
 * Plays one of three MIDI tracks through a single shared instance, with at most one player
 * sounding at a time. setEnabled builds the three players from bundled resources when music is
 * turned on and frees them when it is turned off. playTrack stops the current player and starts
 * the chosen one, ignoring requests while music is disabled or when the track is already set. The
 * catastrophe track plays once, and this instance listens for its end to return to the looping
 * background track.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer implements PlayerListener {

	public static final MusicPlayer instance = new MusicPlayer();//singleton
	public static boolean enabled = false;
	private Player menuPlayer;
	private Player catastrophePlayer;
	private Player backgroundPlayer;
	private Player activePlayer;
	/**
	 * Track codes: 0 none, 1 background, 2 catastrophe, 3 menu.
	 */
	private byte currentTrack = 0;

	/**
	 * currentTrack is updated before the switch, so track 0 or any unknown code stops the active
	 * player and leaves nothing playing. A loop count of -1 repeats a track without end.
	 */
	public final synchronized void playTrack(byte track) {
		if (enabled && (track != currentTrack)) {
			try {
				if (activePlayer != null) {
					activePlayer.stop();
					activePlayer.deallocate();
				}
				activePlayer = null;
			} catch (MediaException e) {
			}
			currentTrack = track;
			switch (currentTrack) {
			case 1:
				activePlayer = backgroundPlayer;
				activePlayer.setLoopCount(-1);
				break;
			case 2:
				activePlayer = catastrophePlayer;
				activePlayer.setLoopCount(1);
				break;
			case 3:
				activePlayer = menuPlayer;
				activePlayer.setLoopCount(-1);
				break;
			default:
				return;
			}
			try {
				activePlayer.start();
			} catch (MediaException e) {
			}
		}
	}

	public final synchronized void playerUpdate(Player p, String event, Object data) {
		// When the catastrophe ends, background music resumes. Clearing currentTrack keeps
		// playTrack from skipping that request.
		if (event == END_OF_MEDIA) {
			currentTrack = 0;
			playTrack((byte) 1);
		}
	}

	/**
	 * Clears enabled and frees all three players; setEnabled calls it only after playTrack(0) has
	 * stopped the active one.
	 */
	private final synchronized void release() {
		if (enabled) {
			enabled = false;
			backgroundPlayer.deallocate();
			backgroundPlayer.close();
			catastrophePlayer.deallocate();
			catastrophePlayer.close();
			menuPlayer.deallocate();
			menuPlayer.close();
			menuPlayer = null;
			catastrophePlayer = null;
			backgroundPlayer = null;
			activePlayer = null;
			System.gc();
		}
	}

	public static void setEnabled(boolean flag) {
		if (flag != enabled) {
			if (flag) {
				// enabled must be true first, because playTrack ignores calls while disabled. Music
				// stays off when the players cannot be made.
				flag = instance.loadPlayers();
				enabled = flag;
				instance.playTrack((byte) 3);
			} else {
				// Stops the active player while enabled is still true, since playTrack does
				// nothing once music is disabled.
				instance.playTrack((byte) 0);
				instance.release();
			}
			enabled = flag;
		}
	}

	/**
	 * Creates and realizes each player and sets its volume to 50, 70 and 40 out of 100; any
	 * failure returns false and leaves music off. Only the catastrophe player gets the listener,
	 * since it alone is set to play once.
	 */
	private boolean loadPlayers() {
		try {
			backgroundPlayer = Manager.createPlayer(getClass()
					.getResourceAsStream("/sounds/background.mid"),
					"audio/x-mid");
			backgroundPlayer.realize();
			((VolumeControl) backgroundPlayer.getControl("VolumeControl")).setLevel(50);
			catastrophePlayer = Manager.createPlayer(getClass()
					.getResourceAsStream("/sounds/catastrophe.mid"),
					"audio/x-mid");
			catastrophePlayer.realize();
			catastrophePlayer.addPlayerListener(this);
			((VolumeControl) catastrophePlayer.getControl("VolumeControl")).setLevel(70);
			menuPlayer = Manager.createPlayer(getClass()
					.getResourceAsStream("/sounds/menu.mid"),
					"audio/x-mid");
			menuPlayer.realize();
			((VolumeControl) menuPlayer.getControl("VolumeControl")).setLevel(40);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
