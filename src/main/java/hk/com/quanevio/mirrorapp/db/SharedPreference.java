package hk.com.quanevio.mirrorapp.db;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored options, kept in its own SharedPreferences so they survive a restart. The
 * application calls init once at start; every other call is static and takes no context.
 */
public class SharedPreference {

    private static final String PREFERENCE_NAME = "mirror_app_preference";

    private static final String KEY_LANGUAGE_OPTION = "mirror_app_language_option";

    private static final String KEY_WALLPAPER_FLAG_OF_SENT = "wallpaper_flag_of_sent";

    private static final String KEY_HEAD_UNIT_BT_MAC_ADDRESS = "head_unit_bt_mac_address";

    private static SharedPreferences sPreferences;

    public static void init(Context context) {
        sPreferences = context.getApplicationContext().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * 0 auto (the default), 1 English, 2 Spanish, 3 French, 4 Portuguese.
     */
    public static int getMirrorAPPLanguageOption() {
        return sPreferences.getInt(KEY_LANGUAGE_OPTION, 0);
    }

    public static void saveMirrorAPPLanguageOption(int option) {
        sPreferences.edit().putInt(KEY_LANGUAGE_OPTION, option).apply();
    }

    public static boolean getWallpaperFlagOfSent() {
        return sPreferences.getBoolean(KEY_WALLPAPER_FLAG_OF_SENT, false);
    }

    public static void saveWallpaperFlagOfSent(boolean sent) {
        sPreferences.edit().putBoolean(KEY_WALLPAPER_FLAG_OF_SENT, sent).apply();
    }

    /**
     * The paired head unit's Bluetooth address as cmd 21 delivered it, or "" until one came.
     */
    public static String getHeadUnitBTMacAddress() {
        return sPreferences.getString(KEY_HEAD_UNIT_BT_MAC_ADDRESS, "");
    }

    public static void saveHeadUnitBTMacAddress(String address) {
        sPreferences.edit().putString(KEY_HEAD_UNIT_BT_MAC_ADDRESS, address).apply();
    }
}
