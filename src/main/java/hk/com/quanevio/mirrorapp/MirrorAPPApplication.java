/*
 * Holds app-wide state in the Application object. On start it sets up the static preference store
 * and creates the one wallpaper configuration that screens fetch. Activities add themselves when
 * created and remove themselves when destroyed, so quitApplication can finish those still listed
 * and stop the mirroring service. The connection flag, head unit name and info are plain fields
 * that other components set and screens read; they are not persisted, so they last only as long as
 * the process.
 */
package hk.com.quanevio.mirrorapp;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import hk.com.quanevio.mirrorapp.aoa.AoaMirrorService;
import hk.com.quanevio.mirrorapp.db.SharedPreference;
import hk.com.quanevio.mirrorapp.wallpaper.WallpaperConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the live activities, the AOA connection state, the head unit's device name and HU info
 * JSON, and the wallpaper configuration for the whole app.
 */
public class MirrorAPPApplication extends Application {

    /**
     * Live activities in the order they were added; addActivity skips one already present, so a
     * single removeActivity call drops it.
     */
    private final List<Activity> activityList = new ArrayList<>();

    private boolean isAoaConnected = false;

    private String deviceName;

    private String huInfo;

    private WallpaperConfiguration wallpaperConfiguration;

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any SharedPreference getter or setter, since they all use the static
        // preferences this sets; Application.onCreate runs before any activity or service of the
        // app is created.
        SharedPreference.init(this);
        wallpaperConfiguration = new WallpaperConfiguration();
    }

    public void addActivity(Activity activity) {
        if (!activityList.contains(activity)) {
            activityList.add(activity);
        }
    }

    public void removeActivity(Activity activity) {
        activityList.remove(activity);
    }

    /**
     * Finishes every live activity and stops the mirroring service; the process itself stays.
     */
    public void quitApplication() {
        // Iterates over a copy so that a removeActivity call on the list during the loop cannot
        // break the iteration.
        for (Activity activity : new ArrayList<>(activityList)) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        // Emptied here at once rather than waiting for each activity's onDestroy to remove it.
        activityList.clear();
        stopService(new Intent(this, AoaMirrorService.class));
    }

    public boolean isAoaConnected() {
        return isAoaConnected;
    }

    public void setAoaConnected(boolean aoaConnected) {
        isAoaConnected = aoaConnected;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getHUInfo() {
        return huInfo;
    }

    public void setHUInfo(String huInfo) {
        this.huInfo = huInfo;
    }

    public WallpaperConfiguration getWallpaperConfiguration() {
        return wallpaperConfiguration;
    }
}
