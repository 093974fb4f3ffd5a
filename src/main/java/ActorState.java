/**
 * Holds an actor's current animation frame, frame count, start time and per-frame delay, with
 * static tables of frame counts and delays.
 */
public final class ActorState {

    public int frameIndex;
    public int frameCount;
    public long startTime;
    public int frameDelay;
    public ActorNode owner;
    public static final byte[] FRAME_COUNTS = {
            3, 3, 0, 3, 3
    };
    public static final short[] FRAME_DELAYS = {
            150, 150, 0, 150, 150
    };
}
