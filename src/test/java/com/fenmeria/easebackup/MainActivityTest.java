/*
 * Starts the launcher activity under Robolectric and checks that it runs inside
 * EaseBackupApplication and shows the title "EaseBackup" in its support action bar.
 */
package com.fenmeria.easebackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherStartsWithTheAppsScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.getApplication() instanceof EaseBackupApplication);
        assertEquals("EaseBackup", activity.getSupportActionBar().getTitle().toString());
    }
}
