/*
 * Plays MIDI resources through one shared MMAPI Player, which is closed before each new start.
 * queueTrack records the preferred background track and whether it is exclusive. playWithPriority
 * then picks a fixed track for modes 0 and 1 or the queued one for mode 2, and restoreBackground
 * replays the queued track when mode 2 was last used. Once "/e.mid" starts, every other start is
 * refused for 13 seconds.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {
	public static boolean enabled = false, looping = false;
	public static Player player = null;
	public static String currentTrack = null;
	public static boolean locked = false;
	public static int mode = 1;
	public static boolean muted = false;
	public static int maxPrefetched = 2, maxRealized = 1;
	public static long trackStartTime = 0L;
	public static String trackName = null;

	/** Starts playback for a mode: 0 and 1 play fixed tracks, 2 plays the queued track. */
	public static final void playWithPriority(int priority) {
		if (!enabled)
			return;
		// When muted, only mode 1 plays; when a track is locked, only mode 2 plays.
		if (muted && priority != 1)
			return;
		if (locked && priority != 2)
			return;
		if (trackName != null && trackName.compareTo("/e.mid") == 0
				&& System.currentTimeMillis() - trackStartTime < 13000L)
			return;
		stopTrack();
		// Only an exclusive queued track loops; modes 0 and 1 clear looping below.
		looping = locked;
		mode = priority;
		String track = currentTrack;
		// Any priority other than 0 or 1 uses the queued track; with none queued, the old player
		// is already stopped and nothing starts.
		if (priority == 0) {
			track = "/n.mid";
			looping = false;
		} else if (priority == 1) {
			track = "/p.mid";
			looping = false;
		} else if (currentTrack == null)
			return;
		if (track.compareTo("/e.mid") == 0) {
			trackName = "/e.mid";
			trackStartTime = System.currentTimeMillis();
		} else
			trackName = null;
		try {
			player = Manager.createPlayer(Renderer.selfClass.getResourceAsStream(track), "audio/midi");
			player.realize();
			if (looping)
				player.setLoopCount(-1);
			((VolumeControl) player.getControl("VolumeControl")).setLevel(99);
			player.start();
		} catch (Exception exc) {
		}
	}

	/** Queues a new background track preference. */
	public static final void queueTrack(String track, boolean exclusive) {
		if (!enabled)
			return;
		if (muted)
			return;
		currentTrack = track;
		locked = exclusive;
	}

	public static final void stopTrack() {
		if (player != null) {
			try {
				player.close();
				player = null;
				looping = false;
				System.gc();
			} catch (Exception e) { }
		}
	}

	public static final boolean isPlaying() {
		// A started non-looping track counts as not playing.
		return enabled && looping && player != null
				&& player.getState() >= Player.STARTED;
	}

	/** Restarts the queued track if mode 2 was the last one played. */
	public static final void restoreBackground() {
		if (!enabled)
			return;
		if (mode == 2)
			playWithPriority(2);
	}
}
