import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Sound and music player. Sound id n plays the resource "/snd<n>.wav"; one player runs at a time.
 * The volume level (0..5) wraps at both ends. Devices without audio stay silent.
 */
public class SoundVolume {
    private static Player player;
    private static int state;
    private static int volumeLevel = 5;

    public SoundVolume() {
        state = 1;
    }

    public static void start(short id, boolean loop) {
        stop();
        try {
            InputStream in = SoundVolume.class.getResourceAsStream("/snd" + id + ".wav");
            if (in == null) {
                return;
            }
            player = Manager.createPlayer(in, "audio/x-wav");
            player.realize();
            if (loop) {
                player.setLoopCount(-1);
            }
            VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
            if (volume != null) {
                volume.setLevel(volumeLevel * 20);
            }
            player.start();
        } catch (Exception e) {
            player = null;
        }
    }

    public static void stop() {
        if (player != null) {
            try {
                player.stop();
            } catch (Exception e) {
            }
            player.close();
            player = null;
        }
    }

    /** Sound setting: 0 off, 1 on, 2 not chosen yet. */
    public static int getState() {
        return state;
    }

    public static void setState(int newState) {
        state = newState;
    }

    public static void decrease() {
        volumeLevel = volumeLevel == 0 ? 5 : volumeLevel - 1;
    }

    public static void increase() {
        volumeLevel = volumeLevel == 5 ? 0 : volumeLevel + 1;
    }

    public static int level() {
        return volumeLevel;
    }
}
