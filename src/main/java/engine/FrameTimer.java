package engine;


/**
 * Sets the frame rate: the host loop gives each frame 1000 / FramesPerSecond milliseconds.
 */
public final class FrameTimer {
    public static void set(int framesPerSecond) {
        EngineConfig.setInt("FramesPerSecond", framesPerSecond);
    }
}
