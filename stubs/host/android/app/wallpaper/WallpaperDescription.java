package android.app.wallpaper;

/**
 * Stand-in for the host: an SDK 36 class that Robolectric 4.18.1's wallpaper shadow names: android-all 15
 * lacks it, so WallpaperManager can't load under Robolectric without it. Test class path only.
 */
public final class WallpaperDescription {
}
