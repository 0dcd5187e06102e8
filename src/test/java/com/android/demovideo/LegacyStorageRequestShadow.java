/*
 * Stands in for DownloadManager.Request's public-directory destination: it resolves the directory
 * for the given type, creates it when absent, passes it with the sub-path to the inherited base
 * setter, and returns the real request so builder calls keep chaining.
 */
package com.android.demovideo;

import android.app.DownloadManager;
import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;

/**
 * Robolectric's request refuses every non-standard public directory from Android 10 on; the
 * platform still takes one from an app that targets Android 9 on legacy external storage, as
 * this app does.
 */
@Implements(DownloadManager.Request.class)
public class LegacyStorageRequestShadow extends ShadowDownloadManager.ShadowRequest {
    @RealObject
    private DownloadManager.Request request;

    @Implementation
    @Override
    protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) {
        File dir = Environment.getExternalStoragePublicDirectory(dirType);
        // The result of mkdirs is ignored, so a directory that already exists is no obstacle.
        dir.mkdirs();
        setDestinationFromBase(dir, subPath);
        return request;
    }
}
