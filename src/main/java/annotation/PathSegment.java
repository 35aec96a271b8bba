/*
 * One recorded path command: a letter such as M, Q or L, plus its coordinates.
 */
package annotation;

import java.io.Serializable;
import java.util.ArrayList;

public class PathSegment implements Serializable {
    public String type = "";
    public ArrayList<Float> values = new ArrayList<>();

    public PathSegment() {

    }
}
