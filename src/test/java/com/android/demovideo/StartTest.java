/*
 * Starts a StandInServer before each test and publishes its address through a system property,
 * then builds the launcher activity from the package's launch intent. launch and answer split
 * start-up in two: launch shows the permission request, and answer grants everything and replays
 * the result so the app can finish starting. Each test then asserts on the activities, services,
 * system properties and location listener that follow.
 */
package com.android.demovideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemProperties;

import com.android.demovideo.demo.ReportActivity;
import com.android.demovideo.update.UpdateService;
import com.vivo.vcodeimpl.core.CoreModuleCheck;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.Arrays;

import standin.StandInServer;

/** The launcher asks for the permissions, then the application starts up. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        // The result of server.start(0) is published as the server address before any activity is
        // built.
        server = new StandInServer("123456");
        ShadowSystemProperties.override("persist.demovideo.server", server.start(0));
    }

    @After
    public void stop() {
        server.stop();
    }

    private Activity launch() {
        DemoVideoApplication app = (DemoVideoApplication) RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity launcher = Robolectric.buildActivity(StartActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return launcher;
    }

    private void answer(Activity launcher) {
        String[] asked = shadowOf(launcher).getLastRequestedPermission().requestedPermissions;
        shadowOf(DemoVideoApplication.getInstance()).grantPermissions(asked);
        int[] results = new int[asked.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        // Request code 1 is passed as it stands, whereas StartApp reads the code from the request.
        launcher.onRequestPermissionsResult(1, asked, results);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void permissionsAnsweredStartTheAppOnceAndOpenTheReport() throws Exception {
        DemoVideoApplication app = DemoVideoApplication.getInstance();
        Activity launcher = launch();
        assertTrue(Arrays.asList(shadowOf(launcher).getLastRequestedPermission().requestedPermissions)
                .contains("android.permission.ACCESS_FINE_LOCATION"));
        // The permission request itself shows up as a started REQUEST_PERMISSIONS activity.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(launcher).getNextStartedActivity().getAction());
        answer(launcher);
        assertTrue(app.isPermissionAccepted());
        // Once answered, the launcher opens the report screen and finishes. The request manager
        // exists, UpdateService is started, sys.demo.no_charge_protect is set to 1 and module 98
        // is registered.
        assertEquals(ReportActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        assertTrue(launcher.isFinishing());
        assertNotNull(app.getRequestManager());
        assertEquals(UpdateService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("1", SystemProperties.get("sys.demo.no_charge_protect"));
        assertNotNull(CoreModuleCheck.getModuleInfo("98"));

        LocationManager locations = app.getSystemService(LocationManager.class);
        // The network provider is used when enabled and gps otherwise, and exactly one listener
        // must be waiting on it.
        String provider = locations.isProviderEnabled("network") ? "network" : "gps";
        assertEquals(1, shadowOf(locations).getLocationUpdateListeners(provider).size());
        Location location = new Location(provider);
        location.setLatitude(23.1);
        location.setLongitude(113.3);
        shadowOf(locations).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
        // The first fix removes the listener, so the location is taken only once.
        assertTrue(shadowOf(locations).getLocationUpdateListeners(provider).isEmpty());

        Activity again = launch();
        // A second launch goes straight to the report screen, because the granted permissions
        // carry over.
        assertEquals(ReportActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void storeModeStartsProtection() {
        // ro.device.demo set to 1 with persist.sys.device_guide set to 0 must lead to
        // DemoVideoMonitorService being started.
        ShadowSystemProperties.override("ro.device.demo", "1");
        ShadowSystemProperties.override("persist.sys.device_guide", "0");
        Activity launcher = launch();
        answer(launcher);
        boolean monitor = false;
        for (Intent intent : shadowOf(DemoVideoApplication.getInstance()).getAllStartedServices()) {
            monitor |= intent.getComponent().getClassName().equals(DemoVideoMonitorService.class.getName());
        }
        assertTrue(monitor);
    }
}
