/*
 * Checks the app's start path under Robolectric. A MAIN/LAUNCHER intent aimed at MainActivity is
 * run through setup, the intent that MainActivity then starts is checked, and that intent is run
 * so the settings home is really reached. The finish check shows MainActivity leaves nothing of
 * its own behind.
 */
package hk.com.quanevio.mirrorapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import hk.com.quanevio.mirrorapp.settings.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start: the launcher opens MainActivity (MAIN + LAUNCHER, as the system sends it), which
 * opens SettingsActivity and finishes.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityLaunchTest {

    @Test
    public void launcherIntentOpensSettingsAndFinishes() {
        Intent launcher = Intent.makeMainActivity(
                new ComponentName(RuntimeEnvironment.getApplication(), MainActivity.class));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();

        // The shadow records each startActivity call, so this is the redirect that MainActivity
        // made during setup.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // Building SettingsActivity from the recorded intent, not a fresh one, runs whatever
        // extras the redirect carried.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
        assertTrue(settings.findViewById(R.id.id_settings_btn).isShown());
    }
}
