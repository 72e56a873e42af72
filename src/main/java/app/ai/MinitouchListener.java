package app.ai;

/**
 * A click of one of the AI process's gesture areas, by its number.
 */
public interface MinitouchListener {
    void onGestureClick(String text);
}
