/*
 * Stand-in for AutoSize (AutoSizeConfig), written for this app: stop(activity) puts the system's
 * own density back on the activity and the application and pauses AutoSize until restart(); it
 * also adapts each CustomAdapt activity on create and start once AutoSize has first been used.
 */
package me.jessyan.autosize;

import android.app.Activity;
import android.app.Application;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;

import me.jessyan.autosize.internal.CustomAdapt;

public class AutoSizeConfig {
    private static final AutoSizeConfig INSTANCE = new AutoSizeConfig();
    private boolean isStop;
    private Application watched;

    public static AutoSizeConfig getInstance() {
        return INSTANCE;
    }

    public void stop(Activity activity) {
        watch(activity.getApplication());
        isStop = true;
        // AutoSize never changes the system's own metrics, so they hold the original density.
        DisplayMetrics system = Resources.getSystem().getDisplayMetrics();
        setDensity(activity.getResources().getDisplayMetrics(), system.density,
                system.densityDpi, system.scaledDensity);
        setDensity(activity.getApplication().getResources().getDisplayMetrics(), system.density,
                system.densityDpi, system.scaledDensity);
    }

    public void restart() {
        isStop = false;
    }

    boolean isStop() {
        return isStop;
    }

    void watch(Application application) {
        if (application == watched)
            return;
        watched = application;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                adapt(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
                adapt(activity);
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    /**
     * Only CustomAdapt activities are adapted in this stub, and only after watch has first run.
     * AutoSize itself also adapts other activities by the global design size, and it registers its
     * callbacks when the application starts.
     */
    private static void adapt(Activity activity) {
        if (activity instanceof CustomAdapt) {
            CustomAdapt customAdapt = (CustomAdapt) activity;
            AutoSize.autoConvertDensity(activity, customAdapt.getSizeInDp(),
                    customAdapt.isBaseOnWidth());
        }
    }

    static void setDensity(DisplayMetrics metrics, float density, int densityDpi,
                           float scaledDensity) {
        metrics.density = density;
        metrics.densityDpi = densityDpi;
        metrics.scaledDensity = scaledDensity;
    }
}
