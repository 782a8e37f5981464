/*
 * Keeps a static table of sound tracks and plays one at a time through a single shared Player.
 * play creates and realizes a new player only when the requested index differs from the current
 * one, and releases the old player first. release clears the index, so the next play rebuilds the
 * player.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {
	private static byte volume;
	public static Object[][] tracks = new Object[0][];
	private static byte currentIndex = -1;
	private static Player player;
	private static InputStream stream;
	private static final String[] mimeTypes = { "audio/x-wav", "audio/midi", "audio/x-tone-seq", "audio/amr" };

	/**
	 * Only the low byte is tested: the three listed values give indexes 0, 1 and 3 of mimeTypes,
	 * and any other value gives 2.
	 */
	private static final int getTypeIndex(int format) {
		switch (format & 0xFF) {
		case 82:
			return 0;

		case 77:
			return 1;

		case 35:
			return 3;
		}
		return 2;
	}

	public static final void addTrack(int resId, int loop) {
		int len = tracks.length;
		Object[][] old = tracks;
		tracks = new Object[len + 1][];
		System.arraycopy(old, 0, tracks, 0, len);
		byte[] data = GameUtil.getResourceBytes(resId);
		// Each row holds data, MIME index and loop count, in the order play reads them back; an
		// empty resource makes data[0] throw.
		tracks[len] = new Object[] { data, new Byte((byte) getTypeIndex(data[0])), new Byte((byte) loop) };
	}

	public static final synchronized void play(int trackIndex) {
		// A volume of zero or less, or a player already started, makes the call return without
		// changing track.
		if (volume <= 0 || isPlaying())
			return;
		try {
			if (currentIndex != trackIndex) {
				release();
				GameUtil.collectGarbage();
				stream = new ByteArrayInputStream((byte[]) tracks[trackIndex][0]);
				player = Manager.createPlayer(stream, mimeTypes[((Byte) tracks[trackIndex][1]).byteValue()]);
				player.realize();
				player.setLoopCount(((Byte) tracks[trackIndex][2]).byteValue());
				currentIndex = (byte) trackIndex;
			}
			// Runs on both paths, so a newly created player also gets the stored level.
			setVolume(volume);
			player.start();
		} catch (Exception exception) {
		}
	}

	public static final void stop() {
		try {
			if (player != null)
				player.stop();
		} catch (MediaException mediaException) {
		}
	}

	public static final void release() {
		if (player != null) {
			player.close();
			player = null;
		}
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException ioexception) {
			}
			stream = null;
		}
		currentIndex = -1;
	}

	public static final void reset() {
		release();
		tracks = new Object[0][];
	}

	public static final void setVolume(int volume) {
		SoundPlayer.volume = (byte) volume;
		if (player != null)
			((VolumeControl) player.getControl("VolumeControl")).setLevel(volume);
	}

	private static boolean isPlaying() {
		if (player != null && player.getState() == Player.STARTED)
			return true;
		return false;
	}
}
