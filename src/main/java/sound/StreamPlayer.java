package sound;

import java.io.IOException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.apache.log4j.Logger;
import org.lwjgl.BufferUtils;
import org.lwjgl.openal.AL10;
import org.lwjgl.openal.AL11;

/**
 * Streams a playlist through one OpenAL source, a few buffers at a time.
 */
public class StreamPlayer {

    /**
     * One track of a playlist
     */
    public static class MusicData {

        /**
         * Where the track's audio is: a file or a class-path resource
         */
        private final URL url;

        public MusicData(URL url) {
            this.url = url;
        }
    }

    /**
     * Three buffers of BUFFER_BYTES are queued ahead: 49152 bytes, about 0.28 s of 44.1 kHz 16-bit
     * stereo (176400 bytes per second).
     */
    private static final int BUFFER_COUNT = 3;

    private static final int BUFFER_BYTES = 16384;

    private static Logger logger = Logger.getLogger(StreamPlayer.class);

    private final int sourceId;

    private final IntBuffer sourceBuffer;

    private final List<MusicData> musicDataList;

    private final IntBuffer buffers = BufferUtils.createIntBuffer(BUFFER_COUNT);

    /**
     * The buffers that are not queued on the source
     */
    private final Deque<Integer> freeBuffers = new ArrayDeque<Integer>();

    private final byte[] data = new byte[BUFFER_BYTES];

    private final ByteBuffer alData = BufferUtils.createByteBuffer(BUFFER_BYTES);

    private boolean loop;

    /**
     * Whether update() still feeds the source
     */
    private boolean streaming;

    /**
     * The open track and its index in the list
     */
    private AudioInputStream audio;

    private int track;

    /**
     * The first track's format as 16-bit PCM, in which all tracks are read, since the buffers
     * queued on one source must share a format
     */
    private AudioFormat pcm;

    private int format;

    /**
     * Bytes queued and bytes taken off again since play(), and the byte counts at which the
     * tracks still queued begin
     */
    private long bytesQueued;

    private long bytesUnqueued;

    private final List<Long> trackStarts = new ArrayList<Long>();

    private float volume = 1f;

    public StreamPlayer(int sourceId, List<MusicData> musicDataList) {
        this.sourceId = sourceId;
        this.musicDataList = musicDataList;
        // An absolute put leaves the position at 0, so the buffer can go straight to
        // alDeleteSources.
        sourceBuffer = BufferUtils.createIntBuffer(1).put(0, sourceId);
        AL10.alGenBuffers(buffers);
        for (int i = 0; i < BUFFER_COUNT; i++)
            freeBuffers.push(buffers.get(i));
    }

    /**
     * Starts the list from its first track.
     *
     * @throws IOException if the first track can't be read
     */
    public void play(boolean loop) throws IOException {
        this.loop = loop;
        // This returns every queued buffer to freeBuffers before the byte counts restart at zero.
        stop(true);
        bytesQueued = 0;
        bytesUnqueued = 0;
        trackStarts.clear();
        // Throws before streaming is set, so a first track that can't be read leaves the player
        // stopped. Also sets pcm and format for every later track.
        open(0);
        streaming = true;
        fill();
        AL10.alSourcePlay(sourceId);
    }

    /**
     * Refills and queues the buffers that have been played; called every frame.
     */
    public void update() {
        if (!streaming)
            return;
        // Only processed buffers can be unqueued. Their sizes go into bytesUnqueued so that
        // getPosition() can add the source's offset into what is still queued.
        for (int i = AL10.alGetSourcei(sourceId, AL10.AL_BUFFERS_PROCESSED); i > 0; i--) {
            int buffer = AL10.alSourceUnqueueBuffers(sourceId);
            bytesUnqueued += AL10.alGetBufferi(buffer, AL10.AL_SIZE);
            freeBuffers.push(buffer);
        }
        // A start is dropped once the next track's start has been unqueued. At least one entry
        // always stays.
        while (trackStarts.size() > 1 && trackStarts.get(1) <= bytesUnqueued)
            trackStarts.remove(0);
        fill();
        // The source runs dry when update() is not called for a while, as while paused
        if (isReady() && !isPlaying())
            AL10.alSourcePlay(sourceId);
    }

    /**
     * Fills the free buffers from the open track and queues them; no buffer holds data of two
     * tracks. A track that can't be read is logged and ends streaming.
     */
    private void fill() {
        try {
            while (!freeBuffers.isEmpty()) {
                int length = 0;
                int read;
                // Stops when the buffer is full or when read() returns 0 or -1 at the end of the
                // track.
                while (length < BUFFER_BYTES && (read = audio.read(data, length, BUFFER_BYTES - length)) > 0)
                    length += read;
                // Nothing was read, so the track has ended. The next one is opened and the same
                // free buffers are tried again.
                if (length == 0) {
                    if (track + 1 < musicDataList.size())
                        open(track + 1);
                    else if (loop)
                        open(0);
                    else {
                        streaming = false;
                        return;
                    }
                    continue;
                }
                int buffer = freeBuffers.pop();
                alData.clear();
                alData.put(data, 0, length).flip();
                // The rate comes from pcm because every track is read in the first track's format.
                AL10.alBufferData(buffer, format, alData, (int) pcm.getSampleRate());
                AL10.alSourceQueueBuffers(sourceId, buffer);
                bytesQueued += length;
            }
        } catch (IOException e) {
            logger.error(e, e);
            streaming = false;
        }
    }

    private void open(int index) throws IOException {
        if (audio != null)
            audio.close();
        audio = null;
        track = index;
        try {
            AudioInputStream in = AudioSystem.getAudioInputStream(musicDataList.get(index).url);
            if (index == 0) {
                // Signed 16-bit, the sample layout OpenAL's 16-bit formats take. Any channel count
                // other than 1 is queued as stereo.
                pcm = new AudioFormat(in.getFormat().getSampleRate(), 16, in.getFormat().getChannels(), true, false);
                format = pcm.getChannels() == 1 ? AL10.AL_FORMAT_MONO16 : AL10.AL_FORMAT_STEREO16;
            }
            audio = AudioSystem.getAudioInputStream(pcm, in);
        } catch (UnsupportedAudioFileException | IllegalArgumentException e) {
            // IllegalArgumentException means the track can't be converted to pcm. Both cases reach
            // callers as one IOException.
            throw new IOException("Can't read " + musicDataList.get(index).url, e);
        }
        // The track's first buffer is the next one queued, so it starts at the bytes queued so
        // far.
        trackStarts.add(bytesQueued);
    }

    private int queued() {
        return AL10.alGetSourcei(sourceId, AL10.AL_BUFFERS_QUEUED);
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    public boolean isPlaying() {
        return AL10.alGetSourcei(sourceId, AL10.AL_SOURCE_STATE) == AL10.AL_PLAYING;
    }

    public boolean isReady() {
        return audio != null && queued() > 0;
    }

    /**
     * @return seconds played of the current track
     */
    public float getPosition() {
        // Bytes played since play(). The last start not past that belongs to the playing track.
        long played = bytesUnqueued + AL10.alGetSourcei(sourceId, AL11.AL_BYTE_OFFSET);
        long trackStart = 0;
        for (long start : trackStarts)
            if (start <= played)
                trackStart = start;
        // Bytes per second of pcm. Example: 8 kHz mono 16-bit gives 16000, so 6400 bytes played is
        // 0.4 s.
        return (played - trackStart) / (pcm.getFrameRate() * pcm.getFrameSize());
    }

    public void setGain(float gain) {
        setVolumeAndGain(volume, gain);
    }

    public void setVolumeAndGain(float volume, float gain) {
        this.volume = volume;
        // The source plays the product. setGain keeps the volume last set.
        AL10.alSourcef(sourceId, AL10.AL_GAIN, volume * gain);
    }

    /**
     * Stops feeding the source.
     *
     * @param now true to also stop the source at once and take its buffers off
     */
    public void stop(boolean now) {
        streaming = false;
        if (now) {
            AL10.alSourceStop(sourceId);
            // A stopped source counts all its buffers as processed, so each one can be unqueued.
            for (int i = queued(); i > 0; i--)
                freeBuffers.push(AL10.alSourceUnqueueBuffers(sourceId));
        }
    }

    /**
     * Closes the open track and deletes the buffers; stop(true) must come first.
     */
    public void close() throws IOException {
        // OpenAL can't delete buffers that are still queued on a source, hence stop(true) first.
        AL10.alDeleteBuffers(buffers);
        if (audio != null)
            audio.close();
    }

    /**
     * @return the source id, for alDeleteSources
     */
    public IntBuffer getSourceBuffer() {
        return sourceBuffer;
    }
}
