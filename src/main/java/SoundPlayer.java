import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// Plays the game's background music through MMAPI.
class SoundPlayer {
    Player player;

    // Stops whatever plays. With a name, then loops that MIDI resource at volume, given from 0 to
    // 127. A device that cannot play sound leaves the game silent.
    public void play(String name, int volume) {
        try {
            if (player != null) {
                player.close();
                player = null;
            }
            if (name != null) {
                player = Manager.createPlayer(getClass().getResourceAsStream(name), "audio/midi");
                // MMAPI allows getControl only once the player is realized; an unrealized player
                // would throw, and the catch would leave the game silent.
                player.realize();
                VolumeControl volumeControl = (VolumeControl) player.getControl("VolumeControl");
                if (volumeControl != null) {
                    // Maps 0..127 onto the 0..100 of VolumeControl, multiplying first so nothing
                    // rounds away early: 127 gives 100, 64 gives 50.
                    volumeControl.setLevel(volume * 100 / 127);
                }
                // -1 loops until the next play call closes it.
                player.setLoopCount(-1);
                player.start();
            }
        } catch (Exception e) {
        }
    }
}
