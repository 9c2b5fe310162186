/*
 * Plays sound effects and music through MMAPI Players. loadSounds creates and realizes one Player
 * per resource file, choosing a MIME type by index. play maps a sound to a channel slot through
 * the low bit of its channel code and keeps at most one active Player per slot. A new sound stops
 * the slot's current one, while replaying the same sound rewinds it. setEnabled(false) stops every
 * slot. The slot arrays have length one, so every channel code must map to slot 0.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {
    /**
     * Number of slots that stopAll walks; fixed at 1 by the constructor.
     */
    private int channelCount;

    private int[] volumes;

    /**
     * Per slot: the Player now attached to it and the index of the sound it plays, with -1 meaning
     * none.
     */
    private Player[] activePlayers;

    private int[] activeSounds;

    private Player[] players;

    /**
     * Per-sound channel code, kept by reference from loadSounds; only its low bit is used to pick
     * a slot.
     */
    private byte[] channelMap;

    private boolean enabled = true;

    private boolean loaded;

    private static final String[] mimeTypes = {
        "audio/midi", "audio/x-wav"
    };

    public SoundPlayer(int numChannels) {
        // a single channel is always used, whatever is requested
        channelCount = 1;
        volumes = new int[1];
        activePlayers = new Player[1];
        activeSounds = new int[1];
        // The loop body runs exactly once, giving slot 0 a volume of 100 and no active sound.
        int channel = 1;
        while (channel-- != 0) {
            volumes[0] = 100;
            activeSounds[0] = -1;
        }
    }

    /**
     * The incoming player argument only matters for cleanup on failure. Any failure, including a
     * missing resource, yields null, and play then reports false for that sound.
     */
    private Player createPlayer(Player player, String filename, int mimeIndex) {
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream(filename), mimeTypes[mimeIndex]);
            player.realize();
            return player;
        } catch (Throwable t) {
            if (player != null) {
                player.close();
            }
            return null;
        }
    }

    public final boolean loadSounds(String[] filenames, byte[] mimeIndices, byte[] channels) {
        // On a reload, the sound active on a slot is stopped through stopChannel, which does not
        // close it, while all other players are closed.
        if (loaded) {
            for (int i = 0; i < channelMap.length; i++) {
                int channel = (channelMap[i] & 1) == 0 ? 0 : 1;
                if (activeSounds[channel] == i) {
                    activeSounds[channel] = -1;
                    stopChannel(channel);
                } else {
                    players[i].close();
                }
                players[i] = null;
            }
            channelMap = null;
            loaded = false;
        }
        channelMap = channels;
        players = new Player[filenames.length];
        for (int i = 0; i < filenames.length; i++) {
            String filename = filenames[i];
            byte mimeIndex = mimeIndices[i];
            // A failed load leaves a null entry, but loading continues with the next file.
            players[i] = createPlayer(players[i], filename, mimeIndex);
        }
        loaded = true;
        // Returns true even when some players could not be created.
        return true;
    }

    public final boolean play(int soundIndex, int loopCount) {
        // Muted or unloaded playback counts as success, so callers do not treat silence as an
        // error.
        if (!enabled || !loaded) {
            return true;
        }
        int channel = (channelMap[soundIndex] & 1) == 0 ? 0 : 1;
        if (volumes[channel] == 0) {
            return true;
        }
        // A different sound replaces the slot's player after stopping the old one. The same sound
        // is stopped and given a negative media time, which MMAPI clips to zero, so it restarts
        // from the beginning.
        if (activeSounds[channel] != soundIndex) {
            stopChannel(channel);
            activePlayers[channel] = players[soundIndex];
        } else {
            try {
                activePlayers[channel].stop();
                activePlayers[channel].setMediaTime(-1L);
            } catch (Throwable t) {
            }
        }
        if (activePlayers[channel] == null) {
            return false;
        }
        // The loop count goes straight to MMAPI, where -1 means loop indefinitely.
        activePlayers[channel].setLoopCount(loopCount);
        try {
            activePlayers[channel].prefetch();
            // The volume is applied on every play because VolumeControl is optional and may be
            // null; the level is 0 to 100.
            VolumeControl volCtrl = (VolumeControl) activePlayers[channel].getControl("VolumeControl");
            if (volCtrl != null) {
                volCtrl.setLevel(volumes[channel]);
            }
            activePlayers[channel].start();
        } catch (Throwable t) {
            // On failure the slot's sound index is cleared but its player reference stays, so the
            // next play of any sound calls stopChannel on it first.
            activeSounds[channel] = -1;
            return false;
        }
        activeSounds[channel] = soundIndex;
        return true;
    }

    public final void stopAll() {
        for (int i = 0; i < channelCount; i++) {
            stopChannel(i);
        }
    }

    /**
     * Stops the player only when it is PREFETCHED or STARTED, and never closes it, so loadSounds'
     * players can be replayed. Either way the slot is emptied.
     */
    private void stopChannel(int channel) {
        if (activePlayers[channel] == null) {
            return;
        }
        try {
            int state = activePlayers[channel].getState();
            if (state == Player.PREFETCHED || state == Player.STARTED) {
                activePlayers[channel].stop();
            }
        } catch (Throwable t) {
        }
        activePlayers[channel] = null;
        activeSounds[channel] = -1;
    }

    public final void setEnabled(boolean val) {
        enabled = val;
        if (!val) {
            stopAll();
        }
    }
}
