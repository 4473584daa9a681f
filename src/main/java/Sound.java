import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Music tracks through javax.microedition.media and vibration through Display.vibrate. A track is
 * the resource "/N" plus one of GameState's music suffixes; volume (0-100) is applied to the
 * player each time a track starts. Where the platform refuses a track, the game goes on silent.
 */
public final class Sound {
    static Player player;
    static int volume;
    private static int playerTrack = -1;

    // Prepares the player of the first track, so the first play starts at once.
    static void init(GameState game) {
        load(0);
    }

    // Starts track in a loop at the current volume; the track number soundCount only stops.
    static void play(int track) {
        stop();
        if (track >= GameState.soundCount) {
            return;
        }
        try {
            load(track);
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(volume);
            }
            player.setLoopCount(-1);
            player.start();
        } catch (Exception e) {}
    }

    static void stop() {
        try {
            if (player != null && player.getState() == Player.STARTED) {
                player.stop();
            }
        } catch (Exception e) {}
    }

    static void vibrate(int duration) {
        Display.getDisplay(NET_Lizard.instance).vibrate(duration);
    }

    // The crash: a longer vibration than any processVibration gives.
    static void vibrateStrong() {
        vibrate(250);
    }

    private static void load(int track) {
        if (player != null && playerTrack == track) {
            return;
        }
        if (player != null) {
            player.close();
            player = null;
        }
        playerTrack = -1;
        byte[] data = Common.loadBytes(new StringBuffer().append("/").append(track)
                .append(Common.decode(GameState.encMusicSuffix)).toString(), -1);
        if (data == null) {
            data = Common.loadBytes(new StringBuffer().append("/").append(track)
                    .append(Common.decode(GameState.encMusicSuffixAlt)).toString(), -1);
        }
        if (data == null || data.length < 4) {
            return;
        }
        // The content type is told by the file's own header.
        String type = "audio/mpeg";
        if (data[0] == 'R' && data[1] == 'I' && data[2] == 'F' && data[3] == 'F') {
            type = "audio/x-wav";
        } else if (data[0] == 'M' && data[1] == 'T' && data[2] == 'h' && data[3] == 'd') {
            type = "audio/midi";
        }
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(data), type);
            player.realize();
            playerTrack = track;
        } catch (Exception e) {
            player = null;
        }
    }
}
