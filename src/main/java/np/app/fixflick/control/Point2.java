package np.app.fixflick.control;

/**
 * A mutable 2-D point.
 */
public class Point2 {
    public double x, y;
}
