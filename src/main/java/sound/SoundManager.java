package sound;

import org.apache.log4j.Logger;
import org.lwjgl.LWJGLException;
import org.lwjgl.openal.AL;

/**
 * Holds OpenAL's device and context, which all players share.
 */
public class SoundManager {

    /**
     * Created when the class loads, so every caller of getInstance() shares one device and
     * context.
     */
    private static final SoundManager instance = new SoundManager();

    private static Logger logger = Logger.getLogger(SoundManager.class);

    /**
     * Distance within which a source is heard at full gain
     */
    private static final int REFERENCE_DISTANCE = 1;

    /**
     * Distance past which a source is no longer attenuated
     */
    private static final int MAX_DISTANCE = 1000;

    public static SoundManager getInstance() {
        return instance;
    }

    /**
     * Opens OpenAL's device and context. Does nothing once they are open.
     */
    public void init() {
        if (isInitialized())
            return;
        try {
            // A failure is only logged, so isInitialized() stays false and callers must check it
            // themselves.
            AL.create();
        } catch (LWJGLException e) {
            logger.error(e, e);
        }
    }

    public boolean isInitialized() {
        // Reads LWJGL's own state, so init() opens OpenAL again after an AL.destroy() anywhere.
        return AL.isCreated();
    }

    public int getReferenceDistance() {
        return REFERENCE_DISTANCE;
    }

    public int getMaxDistance() {
        return MAX_DISTANCE;
    }
}
