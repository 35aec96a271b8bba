/*
 * Starts the app cold and, after two seconds of idle time, checks the chain of screens a first
 * launch opens. The launch screen passes to the items screen, which opens login, and the tutorial
 * is shown over login. By then the launch screen must be finishing, while login stays alive
 * beneath the tutorial.
 */
package com.lannolix.eprintgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.lannolix.eprintgo.activities.ItemsActivity;
import com.lannolix.eprintgo.activities.LaunchActivity;
import com.lannolix.eprintgo.activities.LoginActivity;
import com.lannolix.eprintgo.activities.TutorialActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void firstLaunchReachesLoginWithTheTutorialOverIt() {
        AppHost host = AppHost.launch();
        host.idleFor(2000);

        List<Class<?>> started = new ArrayList<>();
        for (Activity activity : host.activities) started.add(activity.getClass());
        assertEquals(List.of(LaunchActivity.class, ItemsActivity.class, LoginActivity.class, TutorialActivity.class), started);
        // Indexes follow the start order asserted above: 0 is the launch screen and 2 is login.
        assertTrue(host.activities.get(0).isFinishing());
        assertFalse(host.activities.get(2).isFinishing());
        assertEquals(TutorialActivity.class, host.top().getClass());
    }
}
