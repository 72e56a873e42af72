package app.gun;

/**
 * A pointer or write-progress event from the controller, in screen pixels.
 */
public class ProgressEvent {
    public int type;
    public int x;
    public int y;
}
