// Stand-in for the phone maker's ROM wallpaper manager: sets the lock-screen wallpaper through
// Android's WallpaperManager.
package com.vivo.common.utils;

import android.app.WallpaperManager;
import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

public class VivoWallpaperManager {
    private final WallpaperManager wallpaperManager;

    private VivoWallpaperManager(Context context) {
        wallpaperManager = WallpaperManager.getInstance(context);
    }

    public static VivoWallpaperManager getInstance(Context context) {
        return new VivoWallpaperManager(context);
    }

    public void setStream(InputStream stream) throws IOException {
        wallpaperManager.setStream(stream, null, true, WallpaperManager.FLAG_LOCK);
    }
}
