/*
 * Checks the JSON encoder made by the builder. It covers nested objects written through a
 * registered ObjectEncoder, strings containing quotes, booleans, dates, arrays, lists and maps,
 * leaving out nulls on request, the error for a type with no encoder, and registration through
 * configure. SCORE writes every Score field in a fixed order, so the expected strings also pin
 * down the key order.
 */
package app.encoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import app.encoder.impl.JsonEncoderBuilder;

import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonEncoderTest {
    static final class Score {
        String title;
        Boolean printed;
        Date bought;
        Score arrangement;
        Object parts;
    }

    /**
     * Adds each field even when it is null; only setIgnoreNullValues(true) drops those keys.
     */
    private static final ObjectEncoder<Score> SCORE = (score, ctx) -> ctx
            .add("title", score.title)
            .add("printed", score.printed)
            .add("bought", score.bought)
            .add("arrangement", score.arrangement)
            .add("parts", score.parts);

    private static Score score(String title) {
        Score score = new Score();
        score.title = title;
        return score;
    }

    @Test
    public void writesValuesCollectionsMapsAndNestedObjectsThroughTheirEncoders() {
        Score score = score("Ave \"Verum\"");
        score.printed = true;
        score.bought = new Date(0);
        score.arrangement = score("Choir");
        Map<String, Object> parts = new LinkedHashMap<>();
        parts.put("pages", new int[] {1, 2});
        parts.put("names", Arrays.asList("Soprano", null, 2.5));
        score.parts = parts;

        String json = new JsonEncoderBuilder().putObjectEncoder(Score.class, SCORE).build().encodeToString(score);
        // Expects the quotes escaped inside the title, Date(0) as the epoch in ISO-8601 UTC form,
        // and the nested arrangement with its unset fields written as null. The int array and the
        // list both become JSON arrays, and the map entries keep their insertion order.
        assertEquals("{\"title\":\"Ave \\\"Verum\\\"\",\"printed\":true,\"bought\":\"1970-01-01T00:00:00.000Z\","
                + "\"arrangement\":{\"title\":\"Choir\",\"printed\":null,\"bought\":null,\"arrangement\":null,\"parts\":null},"
                + "\"parts\":{\"pages\":[1,2],\"names\":[\"Soprano\",null,2.5]}}", json);
    }

    @Test
    public void ignoringNullValuesLeavesNullFieldsOut() {
        String json = new JsonEncoderBuilder().putObjectEncoder(Score.class, SCORE).setIgnoreNullValues(true)
                .build().encodeToString(score("Choir"));
        // The Score has only a title set, so every other key is left out.
        assertEquals("{\"title\":\"Choir\"}", json);
    }

    @Test
    public void aTypeWithoutEncoderEndsInTheFallbacksException() {
        EncodingException error = assertThrows(EncodingException.class,
                () -> new JsonEncoderBuilder().build().encodeToString(score("Choir")));
        // With no encoder for Score, the builder's fallback throws, and its message names the
        // nested class with a dot before Score.
        assertEquals("Couldn't find encoder for type app.encoder.JsonEncoderTest.Score", error.getMessage());
    }

    @Test
    public void aConfiguratorRegistersItsEncoders() {
        // registerObjectEncoder inside configure has the same effect as putObjectEncoder: the
        // output matches the one in ignoringNullValuesLeavesNullFieldsOut.
        String json = new JsonEncoderBuilder().configure(config -> config.registerObjectEncoder(Score.class, SCORE))
                .setIgnoreNullValues(true).build().encodeToString(score("Choir"));
        assertEquals("{\"title\":\"Choir\"}", json);
    }
}
