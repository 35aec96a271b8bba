/*
 * Gson deserializer that turns a JSON array of arrays into PathSegment objects. Each inner array
 * holds the command letter first and its numbers after it.
 */
package annotation;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class PathSegmentListDeserializer implements JsonDeserializer<ArrayList<PathSegment>> {

    @Override
    public ArrayList<PathSegment> deserialize(JsonElement json, Type typeOfT,
                                              JsonDeserializationContext context) throws JsonParseException {
        ArrayList<PathSegment> segList = new ArrayList<>();

        JsonArray jsonArr = json.getAsJsonArray();

        for(JsonElement segElem : jsonArr) {
            JsonArray segArr = segElem.getAsJsonArray();
            int dataSize = segArr.size();
            PathSegment pathSeg = new PathSegment();
            // For ["Q", 0, 0, 5, 1] the type is Q and values become [0.0, 0.0, 5.0, 1.0], while a
            // bare ["L"] yields an empty value list.
            pathSeg.type = segArr.get(0).getAsString();

            for(int j = 1; j < dataSize; j++) {
                float data = segArr.get(j).getAsFloat();
                pathSeg.values.add(data);
            }

            segList.add(pathSeg);
        }

        return segList;
    }
}
