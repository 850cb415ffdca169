/*
 * Tests a MusicPlayer built on StreamPlayer by playing short silent WAV clips written to temporary
 * files and calling update() every 10 ms, much as a game loop would. Each test builds its player
 * through player(...), which keeps it in a field so that dispose() after the test releases its
 * source and buffers. The checks rely on track lengths and timing: position, playing state and the
 * source's AL_GAIN are read back from OpenAL, and log4j errors are caught by an appender.
 * SoundManager must be initialised before any player is made.
 */
package sound;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.lwjgl.openal.AL10;

/**
 * Plays clips through OpenAL Soft's null output, as a game would: update() every 10 ms.
 */
public class MusicPlayerTest {

    /** A 0.4 s mono 16-bit clip at 8 kHz, and a 0.2 s stereo 8-bit clip at 11025 Hz */
    private static StreamPlayer.MusicData first, second;

    /** A 3 s clip that three buffers hold only 0.28 s of */
    private static StreamPlayer.MusicData longClip;

    private MusicPlayer player;

    @BeforeClass
    public static void init() throws Exception {
        SoundManager.getInstance().init();
        first = clip(new AudioFormat(8000, 16, 1, true, false), 0.4f);
        second = clip(new AudioFormat(11025, 8, 2, false, false), 0.2f);
        longClip = clip(new AudioFormat(44100, 16, 2, true, false), 3f);
    }

    /**
     * Writes a silent clip of the given length; for example the long clip is 44100 × 3 = 132300
     * frames of 4 bytes, 529200 bytes in all, while three 16384-byte buffers hold 49152 bytes,
     * about 0.28 s.
     */
    private static StreamPlayer.MusicData clip(AudioFormat format, float seconds) throws Exception {
        long frames = (long) (format.getFrameRate() * seconds);
        byte[] samples = new byte[(int) frames * format.getFrameSize()];
        File file = File.createTempFile("clip", ".wav");
        file.deleteOnExit();
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(samples), format, frames), AudioFileFormat.Type.WAVE, file);
        return new StreamPlayer.MusicData(file.toURI().toURL());
    }

    private MusicPlayer player(StreamPlayer.MusicData... tracks) throws Exception {
        return player = new MusicPlayer(Arrays.asList(tracks), "test");
    }

    /** Calls update(1f) every 10 ms for the given time */
    private void run(long millis) throws InterruptedException {
        // The sleep comes after each update, so the first update runs at once and the loop ends on
        // the first check past the deadline.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(10))
            player.update(1f);
    }

    private float gain() {
        return AL10.alGetSourcef(player.getSourceId(), AL10.AL_GAIN);
    }

    @After
    public void dispose() {
        if (player != null)
            player.dispose();
    }

    @Test
    public void playsTheListInOrderThenEnds() throws Exception {
        player(first, second).play(false);
        long start = System.currentTimeMillis();
        // The list lasts 0.6 s (0.4 s plus 0.2 s). A position above 0.35 can only come from the
        // first track, and a last position below 0.25 from the second, since getPosition counts
        // from the start of the current track.
        float longest = 0, last = 0;
        do {
            player.update(1f);
            longest = Math.max(longest, last = player.getPosition());
            Thread.sleep(10);
        } while (player.isPlaying());
        // OpenAL Soft mixes up to a period ahead
        assertTrue(System.currentTimeMillis() - start >= 550);
        assertTrue("the first track played through", longest > 0.35f);
        assertTrue("the second track played last", last < 0.25f);
        run(100);
        assertFalse(player.isPlaying());
    }

    @Test
    public void loopsBackToTheFirstTrack() throws Exception {
        player(first, second).play(true);
        // One pass through the list takes 0.6 s, so at 950 ms the player is about 0.35 s into its
        // second pass through the first track.
        run(950);
        assertTrue(player.isPlaying());
        assertTrue("in the first track again", player.getPosition() > 0.22f);
    }

    @Test
    public void disposeDeletesTheSource() throws Exception {
        player(first).play(false);
        run(50);
        player.dispose();
        // After dispose the id no longer names an OpenAL source, and a later update() must not
        // throw. The second player is disposed before any update.
        assertFalse(AL10.alIsSource(player.getSourceId()));
        player.update(1f);
        player(first).play(false);
        player.dispose();
        player.update(1f);
        // Cleared so that the @After method does not dispose the player a second time.
        player = null;
    }

    @Test
    public void unreadableTrackIsLoggedAndEndsStreaming() throws Exception {
        final List<LoggingEvent> errors = new ArrayList<LoggingEvent>();
        // Collects every ERROR event from any logger. The missing second track should give exactly
        // one.
        Logger.getRootLogger().addAppender(new AppenderSkeleton() {
            protected void append(LoggingEvent event) {
                if (event.getLevel() == Level.ERROR)
                    errors.add(event);
            }

            public void close() {
            }

            public boolean requiresLayout() {
                return false;
            }
        });
        player(first, new StreamPlayer.MusicData(new File("missing.wav").toURI().toURL())).play(false);
        run(600);
        assertEquals(1, errors.size());
        assertFalse(player.isPlaying());
    }

    @Test
    public void playsAtFullLevelWithoutAFade() throws Exception {
        player(first).setVolume(0.5f);
        player.setGain(0.5f);
        player.play(false);
        player.update(0.5f);
        // Volume 0.5, gain 0.5 and the 0.5 passed to update() multiply to 0.125.
        assertEquals(0.125f, gain(), 0.0001f);
        assertFalse(player.isFading());
        player.mute();
        assertEquals(0f, gain(), 0f);
    }

    @Test
    public void theConstructorThatGetsNoSourceThrows() throws Exception {
        List<MusicPlayer> players = new ArrayList<MusicPlayer>();
        try {
            // Makes players until one cannot get a source and its constructor throws. Every player
            // made before then must still own a valid source.
            while (players.size() < 10000)
                players.add(new MusicPlayer(Arrays.asList(first), "test"));
            fail("sources never ran out");
        } catch (RuntimeException e) {
            for (MusicPlayer made : players)
                assertTrue(AL10.alIsSource(made.getSourceId()));
        } finally {
            for (MusicPlayer made : players)
                made.dispose();
        }
    }

    @Test
    public void fadesIn() throws Exception {
        player(longClip).fadeIn(1);
        player.play(false);
        player.update(1f);
        assertEquals(0f, gain(), 0.1f);
        run(500);
        assertEquals(0.5f, gain(), 0.15f);
        run(600);
        assertEquals(1f, gain(), 0f);
        assertFalse(player.isFading());
        player.stop();
        player.play(false);
        player.fadeIn(1);
        player.update(1f);
        // Here fadeIn is called after play() and before the next update().
        assertEquals("a fade begun before the first update starts with it", 0f, gain(), 0.1f);
    }

    @Test
    public void fadesOutAndPausesThenResumes() throws Exception {
        player(longClip).play(false);
        run(200);
        player.fadeOutAndPause(1);
        run(1100);
        assertTrue(player.isPaused());
        assertEquals(0f, gain(), 0f);
        // No update runs during this sleep, so nothing queues new buffers on the paused source.
        Thread.sleep(400);
        assertFalse("no update() feeds a paused player", player.isPlaying());
        player.fadeIn(1);
        player.play(false);
        run(50);
        assertTrue(player.isPlaying());
        assertTrue(player.isFading());
        // A position past 1 s shows that playback resumed from the paused position and did not
        // restart from the beginning.
        assertTrue(player.getPosition() > 1f);
    }

    @Test
    public void stopsAndStartsTheListAgain() throws Exception {
        player(longClip).play(false);
        run(200);
        player.fadeOutAndStop(1);
        run(1100);
        assertFalse(player.isPaused());
        player.play(false);
        run(50);
        // After fadeOutAndStop or stop(), play() starts the list again from the first track.
        assertTrue(player.getPosition() < 0.2f);
        run(400);
        player.stop();
        player.play(false);
        run(50);
        assertTrue(player.getPosition() < 0.2f);
    }

    @Test
    public void resetStartsAgainWithAFadeIn() throws Exception {
        player(longClip).fadeIn(1);
        player.play(false);
        run(300);
        player.reset();
        player.update(1f);
        assertTrue(player.isFading());
        assertEquals(0f, gain(), 0.1f);
        // reset() restarts the track near zero and begins a new fade in.
        assertTrue(player.getPosition() < 0.1f);
    }
}
