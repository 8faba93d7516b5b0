/*
 * Computes banner ad sizes from an available width in dp and the screen size in dp. Each size
 * method reads a screen dimension, caps the height at 15% of it and at 90 dp, and picks a
 * width-based height from fixed breakpoints. It then raises the result to at least 50 dp. The two
 * size methods differ only in their failure result: getAdaptiveBannerAdSize returns null and
 * getAdaptiveBannerAdSizeOrEmpty returns a 0×0 AdSize.
 */
package hk.com.quanevio.mirrorapp.ad;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.google.android.gms.ads.AdSize;

public class AdUtil {
	private static final int MAX_BANNER_H = 90;
	private static final int MIN_BANNER_H = 50;
	private static final float MAX_BANNER_H_RATIO = 0.15f;
	private static final int LEADERBOARD_W = 728;
	private static final int LEADERBOARD_H = 90;
	private static final int BANNER_W = 468;
	private static final int BANNER_H = 60;
	private static final int LANDSCAPE_BANNER_W = 320;
	private static final int LANDSCAPE_BANNER_H = 50;

	private static final int LEADERBOARD_LOWER_THRESHOLD_H = 81;
	private static final int BANNER_LOWER_THRESHOLD_H = 68;

	private static final int LEADERBOARD_WIDTH_THRESHOLD_DP = 655;
	private static final int FULL_BANNER_WIDTH_THRESHOLD_DP = 632;
	private static final int BANNER_WIDTH_THRESHOLD_DP = 526;
	private static final int LANDSCAPE_BANNER_WIDTH_THRESHOLD_DP = 432;

	/**
	 * Orientation 0 tells getScreenDimensionDp to use the current orientation. May return null
	 * when the screen size cannot be read.
	 */
	public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context,
																		   int maxWidthDp) {
		return getAdaptiveBannerAdSize(context, maxWidthDp, 50,
				0 /* orientation */);
	}

	/**
	 * Returns the screen height in dp for the requested orientation, because the sides swap on
	 * rotation. With 0 or the current orientation it divides heightPixels by density, otherwise
	 * widthPixels. For example, 1080×2340 px at density 3 gives 780 in the current orientation and
	 * 360 in the other. Returns -1 when the context, resources, metrics or configuration is null.
	 */
	public static int getScreenDimensionDp(Context context, int orientation) {
		if (context == null) {
			return -1;
		}

		// Falls back to the given context when it has no application context.
		Context appContext = context.getApplicationContext();
		if (appContext == null) {
			appContext = context;
		}

		Resources resources = appContext.getResources();
		if (resources == null) {
			return -1;
		}

		DisplayMetrics displayMetrics = resources.getDisplayMetrics();
		if (displayMetrics == null) {
			return -1;
		}

		Configuration deviceConfig = resources.getConfiguration();
		if (deviceConfig == null) {
			return -1;
		}

		int currentOrientation = deviceConfig.orientation;
		if (orientation == 0) {
			orientation = currentOrientation;
		}

		float widthPx = displayMetrics.widthPixels;
		float heightPx = displayMetrics.heightPixels;
		float density = displayMetrics.density;

		float screenDimension = orientation == currentOrientation ? heightPx : widthPx;
		return Math.round(screenDimension / density);
	}

	// The height cap argument is not applied; the cap is always MAX_BANNER_H.
	public static AdSize getAdaptiveBannerAdSize(Context context, int maxWidth, int maxHeightCap,
												  int orientation) {
		int screenHeight = getScreenDimensionDp(context, orientation);
		if (screenHeight == -1) {
			// Failed to obtain the screen height. Return a null AdSize.
			return null;
		}

		// Screen-based cap: a 780 dp screen gives round(117) = 117, limited to 90; a 400 dp screen
		// gives 60.
		int maxBannerAdHeight = Math.min(MAX_BANNER_H,
				Math.round(screenHeight * MAX_BANNER_H_RATIO));
		int maxAdHeight;
		// Above 655 dp the height scales by 90/728, 633–655 dp gets a fixed 81, 527–632 dp scales
		// by 60/468, 433–526 dp gets a fixed 68, and up to 432 dp scales by 50/320. For example,
		// 360 dp gives 56.25, rounded to 56, and 700 dp gives 86.5, rounded to 87.
		if (maxWidth > LEADERBOARD_WIDTH_THRESHOLD_DP) {
			float height = (float) maxWidth / LEADERBOARD_W * LEADERBOARD_H;
			maxAdHeight = Math.round(height);
		} else if (maxWidth > FULL_BANNER_WIDTH_THRESHOLD_DP) {
			maxAdHeight = LEADERBOARD_LOWER_THRESHOLD_H;
		} else if (maxWidth > BANNER_WIDTH_THRESHOLD_DP) {
			float height = (float) maxWidth / BANNER_W * BANNER_H;
			maxAdHeight = Math.round(height);
		} else if (maxWidth > LANDSCAPE_BANNER_WIDTH_THRESHOLD_DP) {
			maxAdHeight = BANNER_LOWER_THRESHOLD_H;
		} else {
			float height = (float) maxWidth / LANDSCAPE_BANNER_W * LANDSCAPE_BANNER_H;
			maxAdHeight = Math.round(height);
		}
		maxAdHeight = Math.min(maxAdHeight, maxBannerAdHeight);
		// The 50 dp floor is applied after the screen cap, so it wins: a 300 dp screen caps the
		// height at 45, yet the result is 50.
		maxAdHeight = Math.max(maxAdHeight, MIN_BANNER_H);
		return new AdSize(maxWidth, maxAdHeight);
	}

	/**
	 * Same breakpoints, caps and floor as getAdaptiveBannerAdSize, but reads the screen through
	 * getScreenDimensionDpFallback and returns AdSize(0, 0) instead of null on failure.
	 */
	public static AdSize getAdaptiveBannerAdSizeOrEmpty(Context context, int maxWidth,
                                                        int maxHeightCap, int orientation) {
		int screenHeight = getScreenDimensionDpFallback(context, orientation);
		if (screenHeight == -1) {
			// Failed to obtain the screen height. Return an empty AdSize.
			return new AdSize(0, 0);
		}

		int maxBannerAdHeight = Math.min(MAX_BANNER_H,
				Math.round(screenHeight * MAX_BANNER_H_RATIO));
		int maxAdHeight;
		if (maxWidth > LEADERBOARD_WIDTH_THRESHOLD_DP) {
			float height = (float) maxWidth / LEADERBOARD_W * LEADERBOARD_H;
			maxAdHeight = Math.round(height);
		} else if (maxWidth > FULL_BANNER_WIDTH_THRESHOLD_DP) {
			maxAdHeight = LEADERBOARD_LOWER_THRESHOLD_H;
		} else if (maxWidth > BANNER_WIDTH_THRESHOLD_DP) {
			float height = (float) maxWidth / BANNER_W * BANNER_H;
			maxAdHeight = Math.round(height);
		} else if (maxWidth > LANDSCAPE_BANNER_WIDTH_THRESHOLD_DP) {
			maxAdHeight = BANNER_LOWER_THRESHOLD_H;
		} else {
			float height = (float) maxWidth / LANDSCAPE_BANNER_W * LANDSCAPE_BANNER_H;
			maxAdHeight = Math.round(height);
		}
		maxAdHeight = Math.min(maxAdHeight, maxBannerAdHeight);
		maxAdHeight = Math.max(maxAdHeight, MIN_BANNER_H);
		return new AdSize(maxWidth, maxAdHeight);
	}
	/**
	 * Same steps and results as getScreenDimensionDp, including -1 on any null and 0 meaning the
	 * current orientation. Called by getAdaptiveBannerAdSizeOrEmpty.
	 */
	public static int getScreenDimensionDpFallback(Context context, int orientation) {
		if (context == null) {
			return -1;
		}

		Context appContext = context.getApplicationContext();
		if (appContext == null) {
			appContext = context;
		}

		Resources resources = appContext.getResources();
		if (resources == null) {
			return -1;
		}

		DisplayMetrics displayMetrics = resources.getDisplayMetrics();
		if (displayMetrics == null) {
			return -1;
		}

		Configuration deviceConfig = resources.getConfiguration();
		if (deviceConfig == null) {
			return -1;
		}

		int currentOrientation = deviceConfig.orientation;
		if (orientation == 0) {
			orientation = currentOrientation;
		}

		float widthPx = displayMetrics.widthPixels;
		float heightPx = displayMetrics.heightPixels;
		float density = displayMetrics.density;

		float screenDimension = orientation == currentOrientation ? heightPx : widthPx;
		return Math.round(screenDimension / density);
	}
}
