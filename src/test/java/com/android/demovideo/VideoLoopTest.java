/*
 * Runs VideoActivity and DemoVideoMonitorService under Robolectric and moves the main looper's
 * clock with step. The tests check when the attract video plays and when the page carousel takes
 * over. They check which broadcasts, keys, calls, touches and battery states end the loop, and
 * when the monitor starts it again after idle time. startLoop gives the player a 1 s media entry,
 * launches the activity and calls surfaceCreated itself. Store-mode tests build the monitor
 * through storeMode and keep it in the monitor field so the @After hook destroys it.
 */
package com.android.demovideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.android.demovideo.demo.VerifyActivity;
import com.android.demovideo.view.FixedSpeedScroller;
import com.android.demovideo.view.transformer.StaticPageTransformer;
import com.android.demovideo.util.VideoUtil;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;

/** The attract loop and protection mode. */
public class VideoLoopTest extends AppTestBase {
    private ServiceController<DemoVideoMonitorService> monitor;

    /** Plays start on 33.5 s boundaries of the network time: the stand-in puts the next one some 25 s away. */
    @Override
    protected void beforeStartup() {
        // For a clock of 33500k + r ms the offset is 8500 - r, which is negative once r passes
        // 8500, so clock plus offset is always 33500k + 8500, that is 8.5 s past a boundary.
        server.timeOffset = 8500 - System.currentTimeMillis() % 33500;
    }

    @After
    public void stopMonitor() {
        if (monitor != null) {
            monitor.destroy();
        }
    }

    private VideoActivity startLoop() {
        Uri uri = Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.demo_video_720);
        // MediaInfo(1000, 0) makes the video 1 s long and ready at once; ShadowMediaPlayer fails
        // setDataSource for a source with no entry, so this key must match the data source the
        // activity sets.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), new ShadowMediaPlayer.MediaInfo(1000, 0));
        VideoActivity video = launch(VideoActivity.class, new Intent());
        SurfaceView surface = video.findViewById(R.id.video_view);
        // Robolectric's fake holder only records callbacks and never creates a surface, so each
        // callback is told of the surface here; without it nothing would wait on a surface being
        // ready.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        return video;
    }

    /**
     * getDeclaredField looks only at the runtime class, not its superclasses, and throws
     * NoSuchFieldException when the name is not declared there; used to reach private fields that
     * have no getter.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Runs every main-looper task that falls due within the given seconds while moving the
     * looper's clock forward; all timing in these tests is measured in these steps.
     */
    private static void step(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private void installFeatureDemo() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.android.newfeaturedemo.x23";
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void videoPlaysThreeTimesThenPagesThenVideoAgain() throws Exception {
        waitForNetworkTime();
        VideoActivity video = startLoop();
        ViewPager pager = video.findViewById(R.id.view_pager);
        // ViewPager offers no getters for its scroller or page transformer, so its private fields
        // are read to check that the custom ones were installed.
        assertTrue(field(pager, "mScroller") instanceof FixedSpeedScroller);
        assertTrue(field(pager, "mPageTransformer") instanceof StaticPageTransformer);
        MediaPlayer player = (MediaPlayer) field(video, "mediaPlayer");
        View surface = video.findViewById(R.id.video_view);
        int starts = 0;
        boolean playing = false;
        int seconds = 0;
        // Samples isPlaying once a second and counts each change from false to true until the
        // video view is hidden; three plays on 33.5 s boundaries need at least 25 + 2 × 33.5 = 92
        // s, and the 200 s cap ends the loop if the view never hides.
        while (surface.getVisibility() == View.VISIBLE && seconds < 200) {
            step(1);
            seconds++;
            if (player.isPlaying() && !playing) {
                starts++;
            }
            playing = player.isPlaying();
        }
        assertEquals(3, starts);
        assertTrue(visible(video, R.id.show_view));
        // Ten seconds into the pages the pager is on item 2 or later; 32 s in, the video is back,
        // and 5 s after that the pager has returned to the first item.
        step(10);
        assertTrue(pager.getCurrentItem() >= 2);
        step(22);
        assertEquals(View.VISIBLE, surface.getVisibility());
        step(5);
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void touchReportsAndLaunchesTheFeatureDemo() throws Exception {
        // Waits until module 98's configuration has been fetched and its single-event URL points
        // at the test server, so the report made by the touch reaches it.
        waitUntil(() -> com.vivo.vcodeimpl.config.ModuleConfigCenter.getInstance().hasUpdatedConfig("98")
                && com.vivo.vcodeimpl.config.ModuleConfigCenter.getInstance().getModuleConfig("98").getModule()
                .getSingleImdUrl().startsWith(server.origin()));
        installFeatureDemo();
        VideoActivity video = startLoop();
        View cover = video.findViewById(R.id.cover_view);
        // A bare ACTION_DOWN is enough; no move or up event follows.
        cover.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertTrue(video.isFinishing());
        Intent demo = next(video);
        assertEquals("com.android.newfeaturedemo.x23.activity.DemoAppMainActivity", demo.getComponent().getClassName());
        assertTrue(demo.getBooleanExtra("fromDemoVideo", false));
        // A second call gives null, so the touch started exactly one activity.
        assertNull(next(video));
        waitUntil(() -> {
            // Tracker sends events from its own worker thread, so the report may arrive while this
            // scans; the list is read under its lock and polled until the event appears.
            synchronized (server.analyticsEvents) {
                return server.analyticsEvents.stream().anyMatch(e -> "98|10001".equals(e.get("eventId").getAsString()));
            }
        });
    }

    @Test
    public void stopBroadcastsKeysAndCallsEndTheLoop() {
        installFeatureDemo();
        VideoActivity video = startLoop();
        // A close-dialogs broadcast with no reason and a volume key that the activity does not
        // consume both leave the loop running; the recentapps reason ends it without starting
        // anything.
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        idle();
        assertFalse(video.isFinishing());
        assertFalse(video.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertFalse(video.isFinishing());
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "recentapps"));
        idle();
        assertTrue(video.isFinishing());
        assertNull(next(video));

        // Each block starts a new loop because the one before is finishing.
        video = startLoop();
        app.sendBroadcast(new Intent("demo.intent.action.StopDemoVideoWithoutStartApp"));
        idle();
        assertTrue(video.isFinishing());
        assertNull(next(video));

        video = startLoop();
        // The back key is consumed and, unlike the stop broadcast, starts another activity.
        assertTrue(video.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertNotNull(next(video));

        video = startLoop();
        // Turning the screen off ends the loop and sets VideoUtil.firstRunFlag.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertTrue(video.isFinishing());
        assertTrue(VideoUtil.firstRunFlag);

        video = startLoop();
        // The homekey reason starts an activity, unlike recentapps.
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        idle();
        assertNotNull(next(video));

        video = startLoop();
        // An alarm and an incoming call each end the loop; the call state is set on the shadow
        // TelephonyManager, which notifies its listeners.
        app.sendBroadcast(new Intent("com.cn.google.AlertClock.ALARM_ALERT_begin"));
        idle();
        assertTrue(video.isFinishing());

        video = startLoop();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING);
        idle();
        assertTrue(video.isFinishing());
    }

    private void storeMode() {
        // Store mode here means the demo property is 1 and the guide property is 0; both are set
        // before the service is created.
        ShadowSystemProperties.override("ro.device.demo", "1");
        ShadowSystemProperties.override("persist.sys.device_guide", "0");
        monitor = Robolectric.buildService(DemoVideoMonitorService.class).create();
    }

    private String startedActivity() {
        // Each call takes the next started activity off the shadow application's queue, so null
        // means nothing has started since the previous call.
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void monitorStartsTheLoopAfterIdlenessOnceUntilItEnds() {
        storeMode();
        assertNotNull(DemoVideoMonitorService.getInstance());
        // Idle time counts from the last touch: 30 s, then a touch, then 31 s start nothing, but
        // 61 s after the touch the loop starts, and 120 s more bring no second start while it
        // runs.
        step(30);
        assertNull(startedActivity());
        launch(VerifyActivity.class, new Intent()).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        step(31);
        assertNull(startedActivity());
        step(30);
        assertEquals(VideoActivity.class.getName(), startedActivity());
        step(120);
        assertNull(startedActivity());
        // Once the loop has ended the next start comes between 59 and 61 s later, so the idle
        // limit lies in that span.
        DemoVideoApplication.stopMonitorInput();
        step(59);
        assertNull(startedActivity());
        step(2);
        assertEquals(VideoActivity.class.getName(), startedActivity());
        // Destroying the service clears its instance; monitor is nulled so the @After hook skips
        // it.
        monitor.destroy();
        monitor = null;
        assertNull(DemoVideoMonitorService.getInstance());
    }

    @Test
    public void monitorStaysQuietWithProtectOffOrOutsideStoreMode() {
        storeMode();
        DemoVideoApplication.putPref("demo_protect", false);
        // 61 s is past the idle limit found above, so a start would show here if protection were
        // on.
        step(61);
        assertNull(startedActivity());
        DemoVideoApplication.putPref("demo_protect", true);
        // With the guide property at 1 the monitor starts nothing even with protection back on.
        ShadowSystemProperties.override("persist.sys.device_guide", "1");
        step(61);
        assertNull(startedActivity());
    }

    @Test
    public void monitorIsStoppedWhenAllAppsAreKilled() {
        storeMode();
        app.sendBroadcast(new Intent("bbk.intent.action.KILL_ALL_APPS_DONE"));
        idle();
        assertEquals(DemoVideoMonitorService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void lowBatteryOrHeatEndsTheLoopWithItsTip() {
        storeMode();
        // Sticky, so the activity gets the latest battery state as soon as it registers; level 10
        // of scale 100 is 10 %, and EXTRA_TEMPERATURE is in tenths of a degree Celsius, so 300 is
        // 30.0 °C and the 500 below is 50.0 °C.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 10)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_TEMPERATURE, 300));
        VideoActivity video = startLoop();
        assertTrue(video.isFinishing());
        assertEquals("电量过低，已停止播放演示视频", toast());

        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_TEMPERATURE, 500));
        video = startLoop();
        assertTrue(video.isFinishing());
        assertEquals("手机温度过高，已停止播放演示视频", toast());

        // Each sticky broadcast replaces the one before; 80 % at 30.0 °C is inside both limits, so
        // this loop keeps playing.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_TEMPERATURE, 300));
        video = startLoop();
        assertFalse(video.isFinishing());
    }
}
