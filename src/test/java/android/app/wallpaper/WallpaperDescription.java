package android.app.wallpaper;

/**
 * Robolectric 4.18's wallpaper shadow names this Android 16 class, which the Android 15 jar
 * lacks; without it WallpaperManager cannot load on the host.
 */
public class WallpaperDescription {
}
