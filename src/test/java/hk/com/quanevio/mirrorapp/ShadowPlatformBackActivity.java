package hk.com.quanevio.mirrorapp;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

/**
 * Robolectric's ShadowActivity makes onBackPressed a plain finish(); the platform's Activity first
 * pops the fragment back stack, which QuestionFragment's back relies on. This does that. It is set
 * for every test in robolectric.properties, so that all of them share one shadow map.
 */
@Implements(Activity.class)
public class ShadowPlatformBackActivity extends ShadowActivity {
    @RealObject
    private Activity realActivity;

    @Implementation
    @Override
    protected void onBackPressed() {
        if (!realActivity.getFragmentManager().popBackStackImmediate()) {
            realActivity.finish();
        }
    }
}
