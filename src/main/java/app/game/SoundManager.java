/*
 * Plays sound on two channels through the MIDP media API. Callers record requests that update()
 * carries out later. request() and setVolume() store the wanted clip, loop flag, frames value and
 * volume; when update() is called it stops or starts players, silencing and releasing the other
 * channel before starting one. play() keeps each channel's recently used players in a small queue,
 * creating them lazily through createPlayer(). Channel 1 clips are read into memory by load() and
 * played from byte arrays, while channel 0 streams from the resource. playerUpdate() receives
 * player events to apply volume and clear the playing flag.
 */
package app.game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager implements PlayerListener
{
	/**
	 * Created lazily and registered as the listener on every player.
	 */
	public static SoundManager instance = null;
	
	public static boolean enabled = true;
	public static boolean[] channelEnabled;
	public static int[] channelVolume;
	public static int masterVolume = 100;
	
	/**
	 * Frames value of the sound now playing on each channel. A new request interrupts a playing
	 * sound only if its frames value is at least this.
	 */
	public static int[] channelFrame;
	/**
	 * Clip index currently playing on each channel, or -1 for none.
	 */
	public static int[] currentIndex;
	public static boolean[] loopFlags;
	public static Player[][] players;
	public static javax.microedition.media.control.VolumeControl[][] volumeControls;
	private static String[][] resourceNames;
	public static boolean[] playing;
	public static long[] startTime;
	private static int[] counts;
	
	/**
	 * -2 means no request is pending, -1 means stop the channel, and any other value is the clip
	 * index to start.
	 */
	public static int[] requestIndex;
	public static int[] requestFrames;
	public static int[] requestVolume;
	public static boolean[] requestLoop;

	/**
	 * Extension-to-type table searched in order; a resource with none of these extensions cannot
	 * get a player.
	 */
	private static final String[][] mimeTypes = {
		{".amr", "audio/amr"},
		{".mid", "audio/midi"},
		{".wav", "audio/x-wav"},
	};
	
	/**
	 * Bytes of each channel 1 clip by index; entries stay null where reading failed.
	 */
	private static Vector clipData = new Vector();
	/**
	 * Per channel, the clip indexes whose players are kept, with -1 marking a free slot.
	 */
	public static int[][] queue;
	
	/**
	 * Setting requestIndex to -2 makes update() idle until a request arrives. Because
	 * requestVolume takes masterVolume while channelVolume is reset to 100, any difference is
	 * applied on the next update().
	 */
	private static void resetState() {
		for (int i = 0; i < 2; i++) {
			channelEnabled[i] = true;
			currentIndex[i] = -1;
			loopFlags[i] = false;
			playing[i] = false;
			channelVolume[i] = 100;
			startTime[i] = 0;
			for (int j = 0; j < queue[i].length; j++)
				queue[i][j] = -1;
			requestIndex[i] = -2;
			requestVolume[i] = masterVolume;
			requestLoop[i] = false;
		}
	}
	
	public SoundManager()
	{
		// Allocate channel arrays
		channelVolume = new int[2];
		channelFrame = new int[2];
		currentIndex = new int[2];
		counts = new int[2]; 		
		loopFlags = new boolean[2];
		playing = new boolean[2];
		channelEnabled = new boolean[2];
		resourceNames = new String[2][];
		players = new Player[2][];
		volumeControls = new javax.microedition.media.control.VolumeControl[2][];
		queue = new int[2][];
		// One slot each, so each channel keeps at most one player alive.
		queue[0] = new int[1];
		queue[1] = new int[1];
		startTime = new long[2];
		
		requestIndex = new int[2];
		requestVolume = new int[2];
		requestFrames = new int[2];
		requestLoop = new boolean[2];
		
		resetState();
	}
	
	public static void load(int channel, String[] names)
	{
		// Creating the instance also allocates every channel array, so load() must run before
		// other calls.
		if (instance == null)
			instance = new SoundManager();

		counts[channel] = names.length;
		resourceNames[channel] = names;
		players[channel] = new Player[counts[channel]];
		volumeControls[channel] = new javax.microedition.media.control.VolumeControl[counts[channel]];
		
		// Only channel 1 is read into memory; a missing resource or read error leaves that entry
		// null and is ignored.
		if (channel == 1) {
		clipData.removeAllElements();
		clipData.setSize(names.length);
		for (int i = 0; i < names.length; i++) {
			try {
				InputStream is;
				if ((is = GameMidlet.instance.getClass().getResourceAsStream(resourceNames[channel][i])) != null)
				{
					// The size is taken from available(), so a zero result leaves the entry null.
					int size = is.available();
					if (size > 0) {
							DataInputStream dis = new DataInputStream(is);
							byte[] data = new byte[size];
							dis.readFully(data);
							clipData.setElementAt(data, i);
					}
					is.close();
				}
			} catch (Exception ex) {
			}
				}
		}
	}

	private static boolean createPlayer(int channel, int index)
	{
		try 
		{
			String mimeType = null;
			String resourceName = resourceNames[channel][index];
			for (int i = 0; i < mimeTypes.length; i++) {
				if (resourceName.endsWith(mimeTypes[i][0])) {
					mimeType = mimeTypes[i][1];
					break;
				}
			}
			if (mimeType == null)
			{
				return false;
			}
			InputStream is;
			if ((is = GameMidlet.instance.getClass().getResourceAsStream(resourceNames[channel][index])) == null)
			{
				return false;
			}
			// For channel 1 the resource stream only proves the clip exists and is closed. If the
			// clip's bytes were never loaded, the resulting exception is swallowed and the null
			// check below returns false.
			if (channel == 1) {
				is.close();
				players[channel][index] = Manager.createPlayer(new ByteArrayInputStream((byte[])clipData.elementAt(index)), mimeType);
			} else {
				players[channel][index] = Manager.createPlayer(is, mimeType);
			}
			if (players[channel][index] == null) {
				return false;
			}
			players[channel][index].addPlayerListener(instance);
			volumeControls[channel][index] = (javax.microedition.media.control.VolumeControl)players[channel][index].getControl("VolumeControl");

		} catch (MediaException ex)
		{
		} catch (IOException ex) {
		} catch (Exception ex) { 
		}
		// Every exception falls through to here, so success is judged only by whether a player now
		// exists.
		if (players[channel][index] == null)
		{
			return false;
		}
		return true;
	}
	
	/**
	 * Stops, deallocates and closes every player, then drops the arrays and the instance. Until
	 * load() runs again, stopChannel() and update() return at once because players is null.
	 */
	public static void releaseAll()
	{

		for (int j = 0; j < 2; j++) {
			for (int k = 0; k < counts[j]; k++) {
				try {
					volumeControls[j][k] = null;
					
					if (players[j][k] != null)
					{
						players[j][k].removePlayerListener(instance);
						if (players[j][k].getState() == javax.microedition.media.Player.STARTED)
							players[j][k].stop();
						players[j][k].deallocate();
						players[j][k].close();
					}
				} catch (MediaException ex) { 
				} catch (Exception ex) { 
				}
				players[j][k] = null;
			}
			players[j] = null;
			volumeControls[j] = null;
		}
		players = null;
		volumeControls = null;
		
		instance = null;
		
		clipData.removeAllElements();

		resetState();
	}
	
	public static void release(int channel, int index)
	{
		try
		{
			if (players[channel][index] == null) return;
			// The listener is removed first so the closing player sends no events back here.
			players[channel][index].removePlayerListener(instance);
			players[channel][index].deallocate();
			players[channel][index].close();
			players[channel][index] = null;
		} catch (Exception ex)
		{
		}
	}

	public static boolean play(int channel, int index)
	{
		if (!enabled) return false;
		if (!channelEnabled[channel]) return false;
		boolean anyCreatedPlayer = false;
		// Reuses the queued player for this index only if it is prefetched or started; otherwise
		// its slot is freed and the player is rebuilt below.
		for (int m = 0; m < queue[channel].length; m++) {
			if (queue[channel][m] != index) continue;
			if (players[channel][index] != null) { 
				if ((players[channel][index] != null) && ((players[channel][index].getState() == Player.PREFETCHED) || (players[channel][index].getState() == Player.STARTED))) {
					anyCreatedPlayer = true;
				} else {
					queue[channel][m] = -1;
					continue;
				}
			}
			else queue[channel][m] = -1;
			break;
		}
		// Takes the first free slot, or evicts the last slot's player when all are full, then
		// creates the player if needed, realizes it and prefetches it.
		if (!anyCreatedPlayer)
		{
			int length = queue[channel].length;
			int slot;
			for (slot = 0; slot < length; slot++) {
				if (queue[channel][slot] != -1) continue;
				queue[channel][slot] = index;
				break;
			}
			// No free slot: release the last queued player and take its place
			if (slot >= length) {
				release(channel, queue[channel][length - 1]);
				queue[channel][length - 1] = index;
			}

			if (players[channel][index] == null) {
				boolean result = createPlayer(channel, index);
				if (!result) {
					return false;
				} 
			}
			try {
				// Failures here are ignored, so play() still returns true with a player that may
				// not be ready.
				players[channel][index].realize();
				if (volumeControls[channel][index] == null)
					volumeControls[channel][index] = (javax.microedition.media.control.VolumeControl)players[channel][index].getControl("VolumeControl");
				players[channel][index].prefetch();
			} catch (MediaException ex) { 
			} catch (Exception ex) { 
			}
		}
		
		// With one-slot queues this loop never runs, since k starts at 1.
		int k = 1;
		
		while (k < queue[channel].length)
		{
			if (queue[channel][k] != index) {
				k++;
				continue;
			}
			int m = k;
			int entry = queue[channel][m];
			for (k = 0; k < m; k++) queue[channel][(k + 1)] = queue[channel][k];
			queue[channel][0] = entry;
			
			break;
		}
		
		return true;
	}

	public static void stopChannel(int channel)
	{
		if (players == null) {
			return;
		}
		// Channel -1 stops both channels.
		if (channel == -1)
		{
			for (int i = 0; i < 2; i++)
			{
				stopChannel(i);
			}
		} 
		else 
		{
			if (currentIndex[channel] != -1)
			{
				if (players[channel][currentIndex[channel]] != null)
				{
					// Stops the player if the channel loops or the player has started. playing and
					// currentIndex are then cleared whether or not stop() succeeded.
					if ((loopFlags[channel]) || ((currentIndex[channel] != -1) && (players[channel][currentIndex[channel]] != null) && (players[channel][currentIndex[channel]].getState() == Player.STARTED)))
					{
						try {
							players[channel][currentIndex[channel]].stop();
						} catch (MediaException ex) { 
						} catch (Exception ex) { 
						}
					}
				}
			}
			playing[channel] = false;
			currentIndex[channel] = -1;
		}
	}

	public static void setEnabled(boolean on)
	{
		enabled = on;
		if (!on) {
			stopChannel(-1);
		}
	}

	public static void setChannelEnabled(int channel, boolean on) {
		channelEnabled[channel] = on;
		if (!channelEnabled[channel]) {
			stopChannel(channel);
		}
	}

	public final void playerUpdate(javax.microedition.media.Player player, String state, Object data) {
		// Each time any player starts, both channels' current players get their stored channel
		// volume.
		if (state == javax.microedition.media.PlayerListener.STARTED) {
			for (int i = 0; i < 2; i++) {
				if ((currentIndex[i] == -1) || 
				      (volumeControls[i][currentIndex[i]] == null)) continue;
				volumeControls[i][currentIndex[i]].setLevel(channelVolume[i]);
			}
		}
		if ((state == javax.microedition.media.PlayerListener.STOPPED) || (state == javax.microedition.media.PlayerListener.END_OF_MEDIA) || (state == javax.microedition.media.PlayerListener.CLOSED) || (state == javax.microedition.media.PlayerListener.ERROR)) {
			for (int i = 0; i < 2; i++) {
				if (currentIndex[i] < 0) continue; 
				if (players[i][currentIndex[i]] != player) continue; 
				// Only the channel whose current player sent the event is affected; END_OF_MEDIA
				// on a looping channel keeps it marked as playing.
				if ((!loopFlags[i]) || (state != javax.microedition.media.PlayerListener.END_OF_MEDIA)) {
					playing[i] = false;
				}
			}
		}
	}
	
	/**
	 * Only records the request; nothing plays until update() runs. frames acts as a priority
	 * against the sound now playing.
	 */
	public static void request(int channel, int index, boolean loop, int frames) {
		requestIndex[channel] = index;
		requestLoop[channel] = loop;
		requestFrames[channel] = frames;
	}
	
	public static void setVolume(int channel, int volume) {
		// Sets the volume on the current player at once. channelVolume is left unchanged, so the
		// next update() sees a difference and applies it again.
		requestVolume[channel] = volume;
		masterVolume = volume;
		try {
			if ((currentIndex[channel] != -1) && (volumeControls[channel][currentIndex[channel]] != null))
			volumeControls[channel][currentIndex[channel]].setLevel(volume);
		} 
		catch (Exception ex)
		{
		}

		for (int i = 0; i < 1; i++)
		{
			System.out.println("serial" + "setVolume=" + requestVolume[i] + "__" + volume + "__" + i);
		}
	}

	public static void update()
	{
		if (players == null) return;
		for (int i = 0; i < 2; i++) {
			// A pending volume is copied into channelVolume and masterVolume and applied to the
			// channel's current player.
			if (requestVolume[i] != channelVolume[i]) {
				int volume = requestVolume[i];
				if (instance == null)
					instance = new SoundManager();
				channelVolume[i] = volume;
				masterVolume = volume;
				if ((currentIndex[i] != -1) && (volumeControls[i][currentIndex[i]] != null))
					volumeControls[i][currentIndex[i]].setLevel(channelVolume[i]);
			}
			if (requestIndex[i] == -1) {
				stopChannel(i);
				requestIndex[i] = -2;
			}
			else if (requestIndex[i] != -2) {
				int requestedIndex = requestIndex[i];
				boolean loop = requestLoop[i];
				int requestedFrames = requestFrames[i];
				if ((enabled) && (channelEnabled[i]))
				{
					long now = System.currentTimeMillis();
					// Starts only when the channel is idle or the new frames value is at least the
					// current one, and only when the clip differs or more than 500 ms have passed
					// since the last start. For example, the same clip requested again 300 ms
					// after starting is dropped.
					if (((!playing[i]) || (requestedFrames >= channelFrame[i])) && (
						(requestedIndex != currentIndex[i]) || (now - startTime[i] > 500L)))
					{
						try {
							if ((playing[i]) && (currentIndex[i] != -1) && 
							    (players[i][currentIndex[i]] != null) && 
							    (players[i][currentIndex[i]].getState() == Player.STARTED)) {
									players[i][currentIndex[i]].stop();
							}
							// Only one channel sounds at a time: the other channel is stopped and
							// every player in its queue released.
							for (int m = 0; m < 2; m++) {
								if (m == i) continue;
								stopChannel(m);
								int queueLength = queue[m].length;
								for (int slot = 0; slot < queueLength; slot++) {
									if (queue[m][slot] == -1) continue;
									release(m, queue[m][slot]);
									queue[m][slot] = -1;
								}
								
							}
							
							if (play(i, requestedIndex)) {
								currentIndex[i] = requestedIndex;
								// A loop count of -1 repeats forever; otherwise the clip plays
								// once from the start.
								players[i][currentIndex[i]].setLoopCount(loop ? -1 : 1);
								
								players[i][currentIndex[i]].setMediaTime(0L);
								if (volumeControls[i][currentIndex[i]] != null) {
									volumeControls[i][currentIndex[i]] = (VolumeControl)players[i][currentIndex[i]].getControl("VolumeControl");
									volumeControls[i][currentIndex[i]].setLevel(requestVolume[0]);
								}
								
								players[i][currentIndex[i]].start();
							}
						} catch (MediaException ex) {
						} catch (Exception ex) {
						}
						// This bookkeeping runs even if starting failed; playing ends up true only
						// when the requested clip became current and has a player.
						startTime[i] = now;
						channelFrame[i] = requestedFrames;
						playing[i] = currentIndex[i] == requestedIndex && players[i][requestedIndex] != null;
						loopFlags[i] = loop;
					}
				}
				// The request is consumed whether or not it ran, so one blocked by the priority or
				// 500 ms rule is dropped rather than retried.
				requestIndex[i] = -2;
			}
		}
	}
}
