/*
 * Serializable mutable point holding two float coordinates in public fields.
 */
package annotation;

import java.io.Serializable;

public class FloatPoint implements Serializable {
    public float x;
    public float y;

    public FloatPoint() {

    }
}
