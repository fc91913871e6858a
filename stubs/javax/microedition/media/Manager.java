/*
 * Stand-in for the phone's media device: MicroEmulator's Manager gives no player for "audio/x-mid",
 * so this one hands every stream to MicroEmulator's own MIDI player. That player closes itself at
 * the end of its media; a phone's stays open and starts again from the beginning, and so does
 * this one's.
 */
package javax.microedition.media;

import java.io.InputStream;

import javax.sound.midi.MetaMessage;

public final class Manager {

	public static Player createPlayer(InputStream stream, String type) {
		MidiAudioPlayer player = new MidiAudioPlayer() {

			private boolean ending;

			public void meta(MetaMessage message) {
				ending = message.getType() == 47;
				super.meta(message);
				if (ending) {
					ending = false;
					try {
						setMediaTime(0);
					} catch (MediaException e) {
					}
				}
			}

			public void close() {
				if (!ending) {
					super.close();
				}
			}
		};
		player.open(stream, "audio/midi");
		return player;
	}
}
