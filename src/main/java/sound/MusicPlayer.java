package sound;

import java.io.IOException;
import java.nio.IntBuffer;
import java.util.List;

import org.apache.log4j.Logger;
import org.lwjgl.BufferUtils;
import org.lwjgl.openal.AL10;
import org.lwjgl.openal.OpenALException;

public class MusicPlayer {

    public static enum FadeState {
        FADING_OUT, FADING_IN, NORMAL_PLAYBACK, FADING_OUT_PAUSE, FADING_OUT_STOP
    }

    public static enum PlayState {
        START_PLAYBACK, PAUSED, STOPPED, PLAYBACK
    }

    private FadeState fadeState = FadeState.NORMAL_PLAYBACK;

    private PlayState playState;

    /**
     * The player used to stream music
     */
    private StreamPlayer stream;

    /**
     * Seconds over which to fade in music
     */
    private int fadeInSeconds;

    /**
     * The fade-out time in seconds
     */
    private int fadeOutSeconds;

    /**
     * Music volume
     */
    private float volume = 1f;

    /**
     * This player gain modifier
     */
    private float gain = 1f;

    /**
     * Time in milliseconds at which the current fade started
     */
    private long fadeStartTime;

    /**
     * The openAL source associated with this player
     */
    private int sourceId = -1;

    /**
     * Whether to loop when the end of the playlist is reached
     */
    private boolean loop;

    /**
     * Milliseconds elapsed since the current fade began
     */
    private long fadeElapsed;

    /**
     * The fade level that the player is at
     */
    private float fadeLevel = 1f;

    /**
     * The starting fade level (1f for full level)
     */
    private float fadeStartLevel = 1f;

    /**
     * An offset to use when fading in or out after having paused or stopped
     */
    private long pausedOffset;

    private static Logger logger = Logger.getLogger(MusicPlayer.class);
    private final String musicId;

    /**
     * The next update() starts the stream and fades in. fadeLevel is left alone, so the fade
     * begins from the last level reached.
     */
    public void reset() {
        this.fadeState = FadeState.FADING_IN;
        this.playState = PlayState.START_PLAYBACK;
        fadeElapsed = 0;
        pausedOffset = 0;
        fadeStartTime = System.nanoTime() / 1000000;
    }

    public float getVolume() {
        return volume;
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    public float getGain() {
        return gain;
    }

    public void setGain(float gain) {
        this.gain = gain;
    }

    public String getMusicId() {
        return musicId;
    }

    /**
     * Creates a stopped player for the given music data.
     */
    public MusicPlayer(List<StreamPlayer.MusicData> musicDataList, String musicId) throws IOException {
        // The sound manager must be initialized first, because the source distances are read from
        // it.
        this.musicId = musicId;
        if (!SoundManager.getInstance().isInitialized())
            throw new RuntimeException("Must call SoundManager.getInstance().init() first");
        IntBuffer sourceIdBuf = BufferUtils.createIntBuffer(1);
        // a pending error is cleared first, so that the error read after alGenSources is its own
        AL10.alGetError();
        int error = AL10.AL_NO_ERROR;
        try {
            AL10.alGenSources(sourceIdBuf);
            error = AL10.alGetError();
            // The source is configured only if it was made; otherwise the constructor throws below.
            if (error == AL10.AL_NO_ERROR) {
                sourceId = sourceIdBuf.get(0);
                AL10.alSourcei(sourceId, AL10.AL_REFERENCE_DISTANCE, SoundManager.getInstance().getReferenceDistance());
                AL10.alSourcei(sourceId, AL10.AL_MAX_DISTANCE, SoundManager.getInstance().getMaxDistance());
            }
        } catch (OpenALException oalex) {
            logger.error(oalex, oalex);
        }

        if (error != AL10.AL_NO_ERROR) {
            throw new RuntimeException("Error initializing music source - AL error " + error);
        }

        logger.info("Creating streaming player for music with id [" + musicId + "]");
        stream = new StreamPlayer(sourceId, musicDataList);

        // A new player stays silent until play() and update() are called.
        playState = PlayState.STOPPED;
    }

    public void mute() {
        stream.setGain(0f);
    }

    /**
     * Cleans up, freeing all sources and buffers.
     * Stops playback at once.
     */
    public void dispose() {
        if (stream != null) {
            logger.info("Cleaning up music with id [" + getMusicId() + "]");
            stream.stop(true);
            try {
                stream.close();
            } catch (IOException e) {
                logger.error(e.getMessage(), e);
            }

            //Clean up OpenAL sources
            AL10.alDeleteSources(stream.getSourceBuffer());

            // Reading the error clears any error left by the delete, so it does not show up in a
            // later check.
            AL10.alGetError();
        }

        // After this, only isPlaying() and update() check for a null stream; the other stream
        // methods need a player that has not been disposed.
        stream = null;
    }

    /**
     * Sets looping on streaming music.
     *
     * @param loop true to loop, false for no looping
     */
    public void setStreamLoop(boolean loop) {
        stream.setLoop(loop);
    }

    /**
     * @return Returns true if this player is still playing, otherwise false.
     */
    public boolean isPlaying() {
        if (stream != null && stream.isPlaying())
            return true;
        return false;
    }

    /**
     * Pause all playback.
     */
    public void pause() {
        playState = PlayState.PAUSED;
        if (fadeState != FadeState.NORMAL_PLAYBACK) {
            // Records how far the fade had got, so play() can continue it rather than restart it.
            pausedOffset = fadeElapsed;
        }
    }

    /**
     * Stops playback.
     */
    public void stop() {
        playState = PlayState.STOPPED;
        if (fadeState != FadeState.NORMAL_PLAYBACK) {
            pausedOffset = fadeElapsed;
        }
    }

    /**
     * Checks if this player is paused.
     *
     * @return true if the play state is paused, false otherwise.
     */
    public boolean isPaused() {
        if (playState == PlayState.PAUSED) {
            return true;
        }
        return false;
    }

    /**
     * Sets the gain value of the stream.
     *
     * @param value The gain value.
     */
    public void setStreamGain(float value) {
        stream.setGain(value);
    }

    /**
     * Returns the position of the streaming data.
     *
     * @return The position of the streaming data.
     */
    public float getPosition() {
        return stream.getPosition();
    }

    /**
     * Streams have no specified length; always throws.
     */
    public int getLength() {
        throw new RuntimeException("streams have an unspecified length");
    }

    public void fadeIn(int fadeInSeconds) {
        // Reversing a fade-out continues from the current level instead of dropping to silence.
        if (fadeState == FadeState.FADING_OUT || fadeState == FadeState.FADING_OUT_PAUSE || fadeState == FadeState.FADING_OUT_STOP)
            this.fadeStartLevel = fadeLevel;
        this.fadeInSeconds = fadeInSeconds;
        this.fadeState = FadeState.FADING_IN;
        // The start time is only taken while playing or about to start; otherwise play() sets it
        // when playback resumes.
        if (playState == PlayState.PLAYBACK || playState == PlayState.START_PLAYBACK)
            fadeStartTime = System.nanoTime() / 1000000;
    }

    public void fadeOutAndStop(int fadeOutSeconds) {
        beginFade(fadeOutSeconds);
        fadeState = FadeState.FADING_OUT_STOP;
    }


    public void fadeOutAndPause(int fadeOutSeconds) {
        beginFade(fadeOutSeconds);
        fadeState = FadeState.FADING_OUT_PAUSE;
    }

    public void fadeOut(int fadeOutSeconds) {
        beginFade(fadeOutSeconds);
        fadeState = FadeState.FADING_OUT;
    }

    private void beginFade(int fadeOutSeconds) {
        // Fading out during a fade-in starts from the current level, so the volume does not jump
        // back up to full first.
        if (fadeState == FadeState.FADING_IN)
            this.fadeStartLevel = fadeLevel;
        this.fadeOutSeconds = fadeOutSeconds;
        if (playState == PlayState.PLAYBACK || playState == PlayState.START_PLAYBACK)
            fadeStartTime = System.nanoTime() / 1000000;
    }

    public void play(boolean loop) {
        this.loop = loop;

        if ((playState == PlayState.STOPPED || playState == PlayState.PAUSED || playState == PlayState.START_PLAYBACK || playState == PlayState.PLAYBACK) && (fadeState == FadeState.FADING_IN || fadeState == FadeState.FADING_OUT || fadeState == FadeState.FADING_OUT_PAUSE || fadeState == FadeState.FADING_OUT_STOP)) {
            // Moving the start time back by the stored offset resumes an interrupted fade where it
            // stopped. If it paused 1200 ms into a fade, the elapsed time starts again at 1200 ms
            // instead of 0.
            fadeStartTime = System.nanoTime() / 1000000 - pausedOffset;
            // The offset is used only once, so a later play() does not shift the fade again.
            pausedOffset = 0;
        }

        if (playState == PlayState.STOPPED)
            playState = PlayState.START_PLAYBACK;
        else if(playState == PlayState.PAUSED)
            playState = PlayState.PLAYBACK;
    }

    public void update(float masterGain) {
        // The gain is set before the stream starts so the first audio already uses the fade level.
        // The state then moves to PLAYBACK, so the block below also runs in this same call.
        if (playState == PlayState.START_PLAYBACK && stream != null) {
            // The effective gain is the product of master, player and fade gain, so any one of
            // them at 0 silences the stream.
            stream.setVolumeAndGain(volume, masterGain * gain * fadeLevel);
            try {
                stream.play(loop);
            } catch (IOException e) {
                logger.error(e, e);
            }
            // The state moves to PLAYBACK even if the stream failed to start; the error is only
            // logged.
            playState = PlayState.PLAYBACK;
        }

        if (playState == PlayState.PLAYBACK) {
            // fade in
            if (fadeState == FadeState.FADING_IN) {
                fadeElapsed = (System.nanoTime() / 1000000) - fadeStartTime;

                // Fade-in ratio example: with a 3 s fade and 1500 ms elapsed the ratio is 0.5.
                // Starting from a level of 0.4 gives 0.4 + 0.6 * 0.5 = 0.7. Starting from 1 counts
                // as a fresh fade from silence, so the level is just 0.5.
                if (fadeElapsed <= fadeInSeconds * 1000f) {
                    float fadeRatio = fadeElapsed / (fadeInSeconds * 1000f);
                    if (fadeStartLevel < 1)
                        fadeLevel = fadeStartLevel + ((1 - fadeStartLevel) * fadeRatio);
                    else
                        fadeLevel = fadeRatio;
                } else {
                    fadeLevel = 1f;
                    // The start level goes back to 1 so the next fade begins from full.
                    this.fadeStartLevel = 1f;
                    fadeState = FadeState.NORMAL_PLAYBACK;
                }
            }

            // fade out
            if (fadeState == FadeState.FADING_OUT || fadeState == FadeState.FADING_OUT_PAUSE || fadeState == FadeState.FADING_OUT_STOP) {
                fadeElapsed = (System.nanoTime() / 1000000) - fadeStartTime;
                if (fadeElapsed <= fadeOutSeconds * 1000f) {
                    float fadeRatio = fadeElapsed / (fadeOutSeconds * 1000f);
                    // Fade-out scales down from the level it started at. With a start of 0.8, a 2
                    // s fade and 500 ms elapsed, the level is 0.8 * (1 - 0.25) = 0.6.
                    fadeLevel = fadeStartLevel * (1 - fadeRatio);
                } else {
                    fadeLevel = 0f;
                    // Setting the start level back to 1 means a following fade-in starts from
                    // silence.
                    fadeStartLevel = 1f;
                    // The pause or stop takes effect only once the level has reached 0. The fade
                    // state returns to NORMAL_PLAYBACK, so isFading() then reports false.
                    if (fadeState == FadeState.FADING_OUT_PAUSE) {
                        playState = PlayState.PAUSED;
                    }
                    if (fadeState == FadeState.FADING_OUT_STOP) {
                        playState = PlayState.STOPPED;
                    }
                    fadeState = FadeState.NORMAL_PLAYBACK;
                }
            }

            // dispose() sets the stream to null, so this check keeps update() usable after
            // disposal.
            if (stream != null) {
                stream.setVolumeAndGain(volume, masterGain * gain * fadeLevel);
                stream.update();
            }

        }

    }

    public boolean isFading() {
        if(fadeState != FadeState.NORMAL_PLAYBACK)
            return true;
        return false;
    }

    public boolean isStreamReady() {
        // Paused or stopped players count as ready without asking the stream.
        if (playState == PlayState.STOPPED || playState == PlayState.PAUSED)
            return true;
        return stream.isReady();
    }

    public int getSourceId() {
        return sourceId;
    }

    public StreamPlayer getStream() {
        return stream;
    }
}
