package sound;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.BasicConfigurator;
import org.lwjgl.openal.AL;

/**
 * Example: plays the game's part, playing the music files named on the command line once, one
 * after the other.
 */
public class PlayMusic {

    public static void main(String[] args) throws Exception {
        // Sends log4j output, such as unreadable tracks, to the console.
        BasicConfigurator.configure();
        SoundManager.getInstance().init();
        List<StreamPlayer.MusicData> playlist = new ArrayList<StreamPlayer.MusicData>();
        for (String file : args)
            playlist.add(new StreamPlayer.MusicData(new File(file).toURI().toURL()));
        MusicPlayer player = new MusicPlayer(playlist, "example");
        player.fadeIn(1);
        player.play(false);
        // Updates about once per 60 Hz frame until the list has played out.
        do {
            player.update(1f);
            Thread.sleep(16);
        } while (player.isPlaying());
        player.dispose();
        // Runs only after dispose(), which frees the player's source.
        AL.destroy();
    }
}
