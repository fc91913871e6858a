/*
 * Stand-in for the phone's media device: MicroEmulator's Manager gives no player for "audio/x-mid",
 * so this one hands every stream to MicroEmulator's own MIDI player.
 */
package javax.microedition.media;

import java.io.InputStream;

public final class Manager {

	public static Player createPlayer(InputStream stream, String type) {
		MidiAudioPlayer player = new MidiAudioPlayer();
		player.open(stream, "audio/midi");
		return player;
	}
}
