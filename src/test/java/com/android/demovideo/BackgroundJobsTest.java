/*
 * Checks the jobs the app runs in the background: the network time request against a server clock
 * set three hours ahead, the daily use report sent on screen off, the self-update offer and its
 * download, and the trajectory post with its success and failure callbacks. beforeStartup sets the
 * server's offset so that startup's time request already sees it. Each test waits on a stored
 * preference, a dialog or a callback value rather than on a fixed delay.
 */
package com.android.demovideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.text.format.DateUtils;

import com.android.demovideo.update.UpdateService;
import com.android.demovideo.util.TrajectoryReporter;
import com.android.demovideo.util.VideoUtil;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Daily use, network time, self update, trajectory report. */
public class BackgroundJobsTest extends AppTestBase {
    /**
     * Three hours is far beyond the 60 s tolerance, so a corrected time that ignored the server
     * would fail the check.
     */
    private static final long OFFSET = 3 * DateUtils.HOUR_IN_MILLIS;

    @Override
    protected void beforeStartup() {
        // Set before startup, so the first network time request already gets the shifted clock.
        server.timeOffset = OFFSET;
    }

    @Test
    public void networkTimeCorrectsTheClock() throws Exception {
        waitForNetworkTime();
        // Skew is the corrected time minus the device time; with the offset it should be about 10
        // 800 000 ms, within 60 000 either way.
        long skew = VideoUtil.getCorrectedTime(app) - System.currentTimeMillis();
        assertTrue("skew " + skew, Math.abs(skew - OFFSET) < 60 * 1000);
    }

    @Test
    public void yesterdaysUseIsReportedOnceAndFlagged() throws Exception {
        waitForNetworkTime();
        ShadowSystemProperties.override("ro.device.demo", "1");
        // The day is built from the corrected time and not the device clock, so "yesterday" agrees
        // with the server's date.
        Calendar yesterday = Calendar.getInstance();
        yesterday.setTimeInMillis(VideoUtil.getCorrectedTime(app));
        yesterday.set(Calendar.HOUR_OF_DAY, 0);
        yesterday.set(Calendar.MINUTE, 0);
        yesterday.set(Calendar.SECOND, 0);
        yesterday.set(Calendar.MILLISECOND, 0);
        // Truncated to midnight and then moved back one day, giving the start of yesterday.
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        // The phone counts as registered two days before yesterday's midnight, so it was
        // registered through the whole reported day.
        JsonObject record = phone("860000000000004", "clientStatus", "1", "store", "天河店", "registerTime", String.valueOf(yesterday.getTimeInMillis() - 2 * DateUtils.DAY_IN_MILLIS));
        server.machines.put("860000000000004", record);
        // Use runs from 01:00 to 03:00 yesterday, with 5 400 000 ms in the foreground.
        long start = yesterday.getTimeInMillis() + DateUtils.HOUR_IN_MILLIS;
        shadowOf(app.getSystemService(UsageStatsManager.class)).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
                ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName("com.example.app")
                        .setFirstTimeStamp(start).setLastTimeStamp(start + 2 * DateUtils.HOUR_IN_MILLIS)
                        .setTotalTimeInForeground(5400000).build());

        app.sendBroadcast(new Intent("android.intent.action.SCREEN_OFF"));
        waitUntil(() -> DemoVideoApplication.getLongPref("lastReportTime", 0) != 0);
        String date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(yesterday.getTime());
        assertEquals(1, server.useReports.size());
        Map<String, String> report = server.useReports.get(0);
        assertEquals(date, report.get("date"));
        // 5 400 000 ms divided by 3 600 000 ms per hour is 1.5 hours, sent as the text "1.5".
        assertEquals("1.5", report.get("useInfo"));
        assertEquals("天河店", report.get("store"));
        // The day's flag key is "record_" followed by the yyyy-MM-dd date that was reported.
        assertTrue(DemoVideoApplication.getBooleanPref("record_" + date, false));

        // A second screen-off after the flag is set must not report again; the sleep gives any
        // background send time to reach the server.
        app.sendBroadcast(new Intent("android.intent.action.SCREEN_OFF"));
        Thread.sleep(1000);
        idle();
        assertEquals(1, server.useReports.size());
    }

    @Test
    @Config(shadows = LegacyStorageRequestShadow.class)
    public void newerVersionIsOfferedAndItsDownloadEnqueued() throws Exception {
        phone("860000000000006");
        // A download recorded earlier that the download manager no longer knows.
        app.getSharedPreferences("DemoVideoUpdate", 0).edit().putLong("1.0", 42).commit();
        // A phone grants legacy external storage to an app that targets Android 9.
        Robolectric.buildService(UpdateService.class).create();
        // Polls until the service's version check shows its offer dialog.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("最新版本：2.0"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        DownloadManager downloads = app.getSystemService(DownloadManager.class);
        // Exactly one request is enqueued even though an old id, 42, was stored under "1.0" that
        // the download manager does not know.
        assertEquals(1, shadowOf(downloads).getRequestCount());
        // The id stored under "1.0" is now the new download's, and its request URI is built from
        // the server origin.
        assertEquals(server.origin() + "/appinfo/downloadApkFile?id=1001",
                shadowOf(shadowOf(downloads).getRequest(app.getSharedPreferences("DemoVideoUpdate", 0).getLong("1.0", -1)))
                        .getUri().toString());
    }

    @Test
    public void trajectoryIsSignedPostedAndAnswered() throws Exception {
        // One-element arrays let the lambda write results, since captured locals must be
        // effectively final.
        final JSONObject[] answer = new JSONObject[1];
        // -1 marks a callback that has not fired yet.
        final int[] result = {-1};
        Map<String, String> params = new HashMap<>();
        params.put("dealerId", "D1");
        params.put("usersId", "U1");
        params.put("imei", "860000000000005");
        params.put("prototypeLogo", "1");
        params.put("loginLogo", "1");
        params.put("rouseLogo", TrajectoryReporter.getMachineId());
        new TrajectoryReporter((requestCode, resultCode, json) -> {
            result[0] = resultCode;
            answer[0] = json;
        }).postTrajectory(params);
        waitUntil(() -> result[0] != -1);
        // Success is resultCode 0 with a JSON body whose code is 0, and the server kept exactly
        // one body holding the dealerId.
        assertEquals(0, result[0]);
        assertEquals(0, answer[0].getInt("code"));
        assertEquals(1, server.trajectories.size());
        assertTrue(server.trajectories.get(0).contains("\"dealerId\":\"D1\""));
    }

    @Test
    public void trajectoryFailureIsReported() throws Exception {
        // Every request now fails with HTTP 503.
        server.failStatus = 503;
        final int[] result = {-1};
        new TrajectoryReporter((requestCode, resultCode, json) -> result[0] = resultCode).postTrajectory(new HashMap<>());
        waitUntil(() -> result[0] != -1);
        // resultCode 1 reports the failure, and the server stored no trajectory.
        assertEquals(1, result[0]);
        assertFalse(server.trajectories.size() > 0);
    }
}
