/*
 * Wraps one MIDP media Player loaded from a resource, prepared once in the constructor and then
 * started, stopped or released. If the player cannot be created, it stays null and play, stop and
 * release do nothing.
 */
package tools;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import ui.game.EventScreen;

public final class SoundPlayer {
	private Player player = null;

	private int volume = 100;

	public SoundPlayer(String fileName, int audioType, int loopCount) {
		// audioType indexes this array, 0 for MIDI and 1 for WAV; any other value throws inside
		// the try, so no player is created.
		String[] audioTypes = { "audio/midi", "audio/x-wav" };
		try {
			player = Manager.createPlayer(EventScreen.openResource(getClass(), fileName), audioTypes[audioType]);
			// Realizing and then prefetching moves the player to PREFETCHED, so a later start has
			// less to load.
			player.realize();
			player.prefetch();
			player.setLoopCount(loopCount);
			setVolume(volume);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	public final void play() {
		if (player == null) {
			return;
		}
		try {
			player.start();
		} catch (MediaException mediaException) {
			mediaException.printStackTrace();
		}
	}

	public final void stop() {
		if (player == null) {
			return;
		}
		try {
			player.stop();
		} catch (MediaException mediaException) {
			mediaException.printStackTrace();
		}
	}

	public final void release() {
		if (player == null) {
			return;
		}
		player.deallocate();
		player.close();
	}

	private void setVolume(int volume) {
		try {
			VolumeControl volumeControl = (VolumeControl) player.getControl("VolumeControl");
			volumeControl.setLevel(volume);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}
}
