/*
 * Plays a program's sound through an MMAPI Player built from bytes held in memory, with the type
 * index choosing MIDI, WAV or MP3. The constructor realizes and prefetches the player, then adds
 * it to a static list. stopAll walks that list to stop every player still in it, and release takes
 * a player off the list and closes it.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * A sound of a program's, on MMAPI.
 */
public final class MediaPlayer {
    private static final String[] TYPES = {"audio/midi", "audio/x-wav", "audio/mpeg"};
    private static final Vector live = new Vector();
    public static boolean muted = false;
    private final Player player;

    public MediaPlayer(byte[] data, int type) throws IOException, MediaException {
        // A type outside 0 to 2 throws before any player is made.
        player = Manager.createPlayer(new ByteArrayInputStream(data), TYPES[type]);
        try {
            player.realize();
            player.prefetch();
        } catch (MediaException e) {
            // Closes a player that failed to prepare, so it never reaches the live list.
            player.close();
            throw e;
        }
        live.addElement(this);
    }

    public void setPlaying(boolean on) {
        try {
            if (on) {
                player.start();
            } else {
                player.stop();
            }
        } catch (MediaException e) {
            // A failed start or stop is only printed, and the sound keeps its state.
            e.printStackTrace();
        }
    }

    public void release() {
        live.removeElement(this);
        player.close();
    }

    public static void stopAll() {
        // Walks backwards, so the indexes stay valid even if the list shrinks during the walk.
        for (int i = live.size() - 1; i >= 0; i--) {
            ((MediaPlayer) live.elementAt(i)).setPlaying(false);
        }
    }
}
