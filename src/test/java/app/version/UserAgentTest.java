/*
 * Checks the user agent built by UserAgentPublisherImpl. Each LibraryVersion component appears as
 * name/version, separated by spaces, in no fixed order. Entries added to LibraryVersionRegistry
 * afterwards come after the components.
 */
package app.version;

import static org.junit.Assert.assertEquals;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRuntime;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserAgentTest {
    @Test
    public void userAgentListsTheComponentsThenTheRegistrysVersions() {
        ComponentRuntime runtime = new ComponentRuntime(Runnable::run, Collections.emptyList(),
                Component.intoSet(LibraryVersion.create("fire-core", "16.0.0"), LibraryVersion.class),
                Component.intoSet(LibraryVersion.create("kotlin", VersionInfo.getVersion()), LibraryVersion.class),
                UserAgentPublisherImpl.getComponent());
        UserAgentPublisher publisher = (UserAgentPublisher) runtime.get(UserAgentPublisher.class);
        // Compared as sets because the component order is not fixed; this expects
        // VersionInfo.getVersion() to return 1.3.72.
        assertEquals(new HashSet<>(Arrays.asList("fire-core/16.0.0", "kotlin/1.3.72")),
                new HashSet<>(Arrays.asList(publisher.getUserAgent().split(" "))));

        LibraryVersionRegistry.getInstance().registerVersion("score-library", "1.0");
        String userAgent = publisher.getUserAgent();
        // The same publisher picks up the registry entry on its next call and places it last,
        // giving three entries in all.
        assertEquals("score-library/1.0", userAgent.substring(userAgent.lastIndexOf(' ') + 1));
        assertEquals(3, userAgent.split(" ").length);
    }
}
