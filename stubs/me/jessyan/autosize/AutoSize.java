/*
 * Stand-in for AutoSize, written for this app: sets an activity's (and the application's) display
 * density so that the screen width, or height, is the given number of dp; it does nothing while
 * AutoSizeConfig is stopped. From the first call on, every CustomAdapt activity of the
 * application is adapted the same way when it is created and started, by its own size in dp.
 */
package me.jessyan.autosize;

import android.app.Activity;
import android.content.res.Resources;
import android.util.DisplayMetrics;

public class AutoSize {
    public static void autoConvertDensity(Activity activity, float sizeInDp, boolean isBaseOnWidth) {
        AutoSizeConfig.getInstance().watch(activity.getApplication());
        if (AutoSizeConfig.getInstance().isStop())
            return;
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        int screenSize = isBaseOnWidth ? metrics.widthPixels : metrics.heightPixels;
        float density = screenSize / sizeInDp;
        // The user's font scale is kept, as the system's own metrics give it.
        DisplayMetrics system = Resources.getSystem().getDisplayMetrics();
        float scaledDensity = density * (system.scaledDensity / system.density);
        int densityDpi = (int) (density * DisplayMetrics.DENSITY_DEFAULT);
        AutoSizeConfig.setDensity(metrics, density, densityDpi, scaledDensity);
        AutoSizeConfig.setDensity(activity.getApplication().getResources().getDisplayMetrics(),
                density, densityDpi, scaledDensity);
    }
}
