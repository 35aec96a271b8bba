/*
 * Holds one page's background string and its list of annotations, which Gson maps under background
 * and objects. toJsonObject builds the same shape by asking each annotation for its own JSON
 * object, in list order.
 */
package annotation;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class PageAnnotations implements Serializable {
    @SerializedName("background")
    public String background;

    @SerializedName("objects")
    public ArrayList<Annotation> annotations;

    /**
     * The list starts empty so callers can append without a null check.
     */
    public PageAnnotations() {
        this.background = "";
        this.annotations = new ArrayList<Annotation>();
    }

    public JsonObject toJsonObject() {
        JsonObject object = new JsonObject();
        object.addProperty("background", this.background);

        JsonArray annotations = new JsonArray();
        for (Annotation a: this.annotations) {
            annotations.add(a.toJsonObject());
        }
        object.add("objects", annotations);

        return object;
    }
}
