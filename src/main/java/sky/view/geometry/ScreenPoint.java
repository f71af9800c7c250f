package sky.view.geometry;

/**
 * A point on the screen, in pixels.
 */
public final class ScreenPoint {

    /** The horizontal and vertical pixel position. */
    public int x, y;
}
