package annotation;

/**
 * Mutable coordinate pair; both fields start at 0.
 */
public class FloatPoint {
    public float x;
    public float y;

    public FloatPoint() {

    }
}
