/*
 * Runs the app.* helpers once under Robolectric and prints what each gives. It encodes a small map
 * to JSON, asks a component runtime for the heartbeat result of one tag, then prints the user
 * agent after adding a version to the registry. The runtime holds the Application context together
 * with the heartbeat and user-agent components. Nothing is asserted; the output is meant to be
 * read.
 */
package app;

import android.content.Context;

import app.encoder.impl.JsonEncoderBuilder;
import app.heartbeat.HeartBeatInfo;
import app.heartbeat.HeartBeatInfoImpl;
import app.version.LibraryVersionRegistry;
import app.version.UserAgentPublisher;
import app.version.UserAgentPublisherImpl;
import app.version.VersionInfo;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRuntime;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The README's example of the app.* helpers: mvn -B test -Dtest=HelpersExample */
@RunWith(RobolectricTestRunner.class)
public class HelpersExample {
    @Test
    public void run() {
        Map<String, Object> score = new LinkedHashMap<>();
        score.put("title", "Ave Verum Corpus");
        score.put("parts", Arrays.asList("Soprano", "Alto"));
        // Date(0) is the epoch; JsonEncoderTest shows such a date encoded as an ISO-8601 UTC
        // string.
        score.put("bought", new Date(0));
        System.out.println(new JsonEncoderBuilder().build().encodeToString(score));

        // Runnable::run runs component work on the calling thread, and the Application is supplied
        // as the Context component.
        ComponentRuntime runtime = new ComponentRuntime(Runnable::run, Collections.emptyList(),
                Component.of(RuntimeEnvironment.getApplication(), Context.class),
                HeartBeatInfoImpl.getComponent(), UserAgentPublisherImpl.getComponent());
        HeartBeatInfo heartBeat = (HeartBeatInfo) runtime.get(HeartBeatInfo.class);
        System.out.println(heartBeat.getHeartBeatResult("score-library"));

        // Registered before getUserAgent is called, so the printed agent includes it.
        LibraryVersionRegistry.getInstance().registerVersion("kotlin", VersionInfo.getVersion());
        System.out.println(((UserAgentPublisher) runtime.get(UserAgentPublisher.class)).getUserAgent());
    }
}
