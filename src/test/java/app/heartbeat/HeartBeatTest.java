/*
 * Checks heartbeat timing through a component runtime that holds the Application context. The
 * first call for a tag is due for both the tag and the global beat, giving COMBINED. A repeat for
 * the same tag gives NONE, and a new tag gives SDK alone because the global beat was just taken.
 * The store is then asked directly about later times to pin down the one-day boundary.
 */
package app.heartbeat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.heartbeat.HeartBeatInfo.HeartBeatResult;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRuntime;

import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HeartBeatTest {
    @Test
    public void eachTagAndTheGlobalBeatAreDueOnceADay() {
        ComponentRuntime runtime = new ComponentRuntime(Runnable::run, Collections.emptyList(),
                Component.of(RuntimeEnvironment.getApplication(), Context.class), HeartBeatInfoImpl.getComponent());
        HeartBeatInfo info = (HeartBeatInfo) runtime.get(HeartBeatInfo.class);

        assertEquals(HeartBeatResult.COMBINED, info.getHeartBeatResult("fire-a"));
        assertEquals(HeartBeatResult.NONE, info.getHeartBeatResult("fire-a"));
        assertEquals(HeartBeatResult.SDK, info.getHeartBeatResult("fire-b"));
        // now is read after the three calls, so it is no earlier than the times they stored.
        long now = System.currentTimeMillis();
        long day = Duration.ofDays(1).toMillis();

        HeartBeatStore store = HeartBeatStore.getInstance(RuntimeEnvironment.getApplication());
        // One second short of a day after fire-a's beat it is not due yet; a full day after, it
        // is.
        assertFalse(store.shouldSendSdkHeartBeat("fire-a", now + day - 1000));
        assertTrue(store.shouldSendSdkHeartBeat("fire-a", now + day));
        assertTrue(store.shouldSendGlobalHeartBeat(now + day));
        // After answering true at now plus one day, the global check is false a day later minus 1
        // ms and true a full day later. So answering true records that time, and the next global
        // beat is due a day after it.
        assertFalse(store.shouldSendGlobalHeartBeat(now + 2 * day - 1));
        assertTrue(store.shouldSendGlobalHeartBeat(now + 2 * day));
    }
}
