package hk.com.quanevio.mirrorapp.wallpaper;

import android.content.Context;

import java.io.File;

/**
 * What the head unit takes as a wallpaper: its size (the aspect of the preview and the crop), the
 * largest file in bytes, the file type code sent in the 160 header, and where the three wallpaper
 * files live in the app's own storage.
 */
public class WallpaperConfiguration {

    private static final int WALLPAPER_WIDTH = 800;

    private static final int WALLPAPER_HEIGHT = 480;

    private static final int WALLPAPER_MAX_SIZE = 1024 * 1024;

    /**
     * JPEG, the format of the final file.
     */
    private static final int WALLPAPER_TYPE = 1;

    public int getWallpaperWidth() {
        return WALLPAPER_WIDTH;
    }

    public int getWallpaperHeight() {
        return WALLPAPER_HEIGHT;
    }

    public int getWallpaperMaxSize() {
        return WALLPAPER_MAX_SIZE;
    }

    public int getWallpaperType() {
        return WALLPAPER_TYPE;
    }

    /**
     * The picture as picked, kept so the crop can be edited again.
     */
    public File getOriginalWallpaperFile(Context context) {
        return new File(context.getFilesDir(), "wallpaper_original.jpg");
    }

    /**
     * The cropped picture that the wallpaper screen shows.
     */
    public File getCroppedWallpaperFile(Context context) {
        return new File(context.getFilesDir(), "wallpaper_cropped.jpg");
    }

    /**
     * What is sent to the head unit.
     */
    public File getFinalCroppedWallpaperFile(Context context) {
        return new File(context.getFilesDir(), "wallpaper_final.jpg");
    }
}
