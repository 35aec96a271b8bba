/*
 * Gson deserializer that reads a JSON string such as "#fff" and builds a ColorValue through
 * setValue, which parses the colour at once.
 */
package annotation;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class ColorValueDeserializer implements JsonDeserializer<ColorValue> {

    @Override
    public ColorValue deserialize(JsonElement json, Type typeOfT,
                              JsonDeserializationContext context) throws JsonParseException {
        ColorValue colorVal = new ColorValue();
        colorVal.setValue(json.getAsString());
        return colorVal;
    }
}
