/*
 * Plays MIDI clips that were registered as byte arrays under integer ids. The clip bytes and ids
 * are kept in parallel arrays, and at most one Player is open at a time. Playback, stopping and
 * enabling all go through stopPlayer, and nothing happens while playback is disabled.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer {
	private static boolean enabled = true;
	private static Player player = null;
	private static int volume = 60;
	private static byte[][] midiData = new byte[0][];
	private static int[] midiIds = new int[0];

	private MidiPlayer() {
	}

	/**
	 * Registering an id again blanks its old slot (id -1, data null) and appends a new one, so the
	 * arrays grow by one on every call.
	 */
	public static final void registerMidi(byte[] data, int id) {
		for (int i = 0; i < midiIds.length; i++) {
			if (midiIds[i] == id) {
				midiData[i] = null;
				midiIds[i] = -1;
			}
		}
		byte[][] newData = new byte[midiData.length + 1][];
		System.arraycopy(midiData, 0, newData, 0, midiData.length);
		midiData = newData;
		midiData[midiData.length - 1] = data;

		int[] newIds = new int[midiIds.length + 1];
		System.arraycopy(midiIds, 0, newIds, 0, midiIds.length);
		midiIds = newIds;
		midiIds[midiIds.length - 1] = id;
	}

	public static final void playMidi(int id, int loops) {
		int index = -1;
		for (int i = 0; i < midiIds.length; i++) {
			if (midiIds[i] == id) {
				index = i;
				break;
			}
		}
		// Unknown ids do nothing; the current music keeps playing.
		if (index == -1)
			return;
		stopPlayer();
		if (enabled) {
			try {
				// Any MMAPI failure is swallowed, leaving no music but player possibly set.
				player = Manager.createPlayer(new ByteArrayInputStream(midiData[index]), "audio/midi");
				player.prefetch();
				VolumeControl vc;
				if ((vc = (VolumeControl) ((Controllable) player).getControl("VolumeControl")) != null) {
					vc.setLevel(volume);
				}
				player.setLoopCount(loops);
				player.start();
			} catch (Exception e) {
			}
		}
	}

	public static final void stopMusic() {
		stopPlayer();
	}

	public static final void stopPlayer() {
		if (enabled && player != null) {
			try {
				if (player.getState() != Player.CLOSED) {
					player.stop();
					player.deallocate();
					player.close();
				}
			} catch (Exception e) {
			}
			player = null;
		}
	}

	public static final void setEnabled(boolean state) {
		if (!state)
			stopPlayer();
		enabled = state;
	}

	public static final boolean isEnabled() {
		return enabled;
	}
}
