package android.app.wallpaper;

/**
 * Robolectric 4.18.1's ShadowWallpaperManager names this class of Android 16 in a method
 * signature, and android-all 15 lacks it, so WallpaperManager can't load under SDK 35 without it.
 * Only its name is needed: nothing creates it.
 */
public final class WallpaperDescription {
}
