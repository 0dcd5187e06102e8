/*
 * start() builds whichever activity an intent names, so the launcher and the screen it opens go
 * through one route. The permission request is answered with its own request code, with every
 * permission granted. The server is stopped in finally, even when a step throws.
 */
package com.android.demovideo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import standin.StandInServer;

/**
 * The start command (see README): starts the stand-in server, launches the app's launcher
 * activity as Android would, grants the permissions it asks for, follows it to the next screen,
 * prints that screen's text and writes target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // The password comes from the password system property and defaults to 123456.
        StandInServer server = new StandInServer(System.getProperty("password", "123456"));
        // The result of start(0) is published as persist.demovideo.server before any activity
        // runs, so the app reaches this server.
        ShadowSystemProperties.override("persist.demovideo.server", server.start(0));
        try {
            Context context = RuntimeEnvironment.getApplication();
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            Activity launcher = start(launch);
            String[] asked = shadowOf(launcher).getLastRequestedPermission().requestedPermissions;
            shadowOf(DemoVideoApplication.getInstance()).grantPermissions(asked);
            // Every permission asked for is granted both in the shadow application and in the
            // result array passed back.
            int[] granted = new int[asked.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            launcher.onRequestPermissionsResult(shadowOf(launcher).getLastRequestedPermission().requestCode, asked, granted);
            Activity screen = start(shadowOf(launcher).getNextStartedActivity());
            System.out.println("Screen: " + screen.getClass().getName());
            printText(screen.getWindow().getDecorView());
            View root = screen.getWindow().getDecorView();
            // The decor view has a size because setup() laid it out, and NATIVE graphics mode lets
            // the drawing produce real pixels.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/start-screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png.getAbsolutePath());
        } finally {
            server.stop();
        }
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume and makes it visible. Idling
        // the main looper then runs what those steps posted.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void printText(View view) {
        // A hidden view is skipped together with its whole subtree. Other views are printed depth
        // first when they hold non-empty text.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printText(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
