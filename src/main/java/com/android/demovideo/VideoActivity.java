/*
 * Runs a full-screen looping demo: a bundled video plays three times, with each start aligned to a
 * 33.5 s cycle of a corrected clock, then a ViewPager slides through pictures before the video
 * returns. VideoHandler messages 1 to 5 carry every timed step; they are posted from the surface
 * callback, the MediaPlayer prepared and completion listeners and showNextCover, and all of them
 * are handled in handleVideoMessage on the main looper. A touch, most keys, a ringing call, screen
 * off, home, an alarm and the stop broadcasts end the activity. finish() also launches an
 * installed demo app once, while finishActivity() only closes.
 */
package com.android.demovideo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.demovideo.demo.DemoUtil;
import com.android.demovideo.util.ProductUtil;
import com.android.demovideo.util.TrajectoryReporter;
import com.android.demovideo.util.VcodeUtils;
import com.android.demovideo.util.VideoUtil;
import com.android.demovideo.view.FixedSpeedScroller;
import com.android.demovideo.view.ImageFragment;

import java.util.ArrayList;
import java.util.List;

public class VideoActivity extends FragmentActivity implements AudioManager.OnAudioFocusChangeListener, View.OnTouchListener {
    private static final String TAG = "VideoActivity";
    private MediaPlayer mediaPlayer;
    private SurfaceView surfaceView;
    private LinearLayout notifyView;
    private Uri videoUri;
    /**
     * True between registerListeners and unregisterListeners, so the unregistering runs at most
     * once.
     */
    private boolean receiverRegistered = false;
    private AudioManager audioManager;
    /**
     * Set and cleared by the surface callback; playVideo does nothing while it is false, and
     * message 2 counts a play only when it is true.
     */
    private boolean surfaceReady = false;
    private int playCount = 0;
    /**
     * Index into VideoUtil.pageTransformers; seeded from the clock in onCreate and advanced by
     * one, wrapping, each time the covers are shown.
     */
    private int coverIndex = 0;
    public int pageIndex = 0;
    /**
     * Reuses one Toast, so a new message replaces the text on screen instead of queueing another
     * toast.
     */
    private void showToast(String str) {
        if (this.toast == null) {
            this.toast = Toast.makeText(getApplicationContext(), str, Toast.LENGTH_SHORT);
        } else {
            this.toast.setText(str);
        }
        this.toast.show();
    }
    private VideoActivity.VideoHandler handler;
    private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // Delay the start so playback lines up with the next 33.5 s cycle boundary
            int duration = 33500;
            // Example: a corrected time of 100000 ms gives 100000 % 33500 = 33000, so message 1
            // fires after 500 ms; at an exact multiple of 33500 the delay is the full 33500 ms.
            VideoActivity.this.handler.sendEmptyMessageDelayed(1, duration - VideoUtil.getCorrectedTime(VideoActivity.this.getApplicationContext()) % duration);
            DemoVideoHelper.logInfo(TAG, "mediaPlayer.start();");
        }
    };
    /**
     * Set in finish(); onTouch checks it so that repeated touches report and finish only once.
     */
    private boolean finishing = false;
    private BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }

            final String action = intent.getAction();
            DemoVideoHelper.logInfo(TAG, "=====onReceive=====" + action);
            if (action == null) {
                return;
            }

            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra("reason");
                if (reason == null) {
                    return;
                }
                // Home ends through finish() and so launches the demo app. Recent apps and the two
                // custom stop actions use finishActivity(), which closes without launching it.
                if (reason.equals("homekey")) {
                    DemoVideoHelper.logInfo(TAG, " destroy, reason = " + reason);
                    VideoActivity.this.finish();
                } else if (reason.equals("recentapps")) {
                    DemoVideoHelper.logInfo(TAG, " destroy, reason = " + reason);
                    VideoActivity.this.finishActivity();
                }
            } else {
                if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                    VideoUtil.firstRunFlag = true;
                    VideoActivity.this.finish();
                } else if (action.equals("com.cn.google.AlertClock.ALARM_ALERT_begin")) {
                    VideoActivity.this.finish();
                } else if (action.equals("demo.intent.action.StopDemoVideoWithoutStartApp")) {
                    VideoActivity.this.finishActivity();
                } else if (action.equals("demo.intent.action.StopDemoVideoWhenFinish")) {
                    // The flag only chooses the toast text; without the extra, the
                    // high-temperature text is shown.
                    boolean lowBattery = intent.getBooleanExtra("isLowBattery", false);
                    String msg = lowBattery
                            ? VideoActivity.this.getString(R.string.finish_video_tip_for_low_battery)
                            : VideoActivity.this.getString(R.string.finish_video_tip_for_high_temperature);
                    VideoActivity.this.showToast(msg);
                    VideoActivity.this.finishActivity();
                }
            }
        }
    };
    private PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            DemoVideoHelper.logInfo(TAG, "<onCallStateChanged>: State = " + state);

            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    break;
                // Only an incoming ring ends the activity; the idle and off-hook states are logged
                // and ignored.
                case TelephonyManager.CALL_STATE_RINGING:
                    VideoActivity.this.finish();
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    break;
                default:
                    break;
            }
        }
    };
    private String demoAppPackage = null;
    private String demoAppActivity = null;
    /**
     * Scans the installed packages and keeps the first one whose name contains the demo prefix, so
     * with several matches the package manager's list order decides. A package ending in x23 gets
     * .activity.DemoAppMainActivity and any other gets .DemoAppActivity. Both fields are cleared
     * first, so a false result leaves them null.
     */
    private boolean findDemoApp(Context context) {
        demoAppPackage = null;
        demoAppActivity = null;
        List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(0);
        if (packages != null) {
            for (int i = 0; i < packages.size(); i++) {
                PackageInfo packageInfo = packages.get(i);
                if (packageInfo.packageName.contains("com.android.newfeaturedemo.")) {
                    demoAppPackage = packages.get(i).packageName;
                    if (demoAppPackage.endsWith("x23")) {
                        demoAppActivity = demoAppPackage + ".activity.DemoAppMainActivity";
                    } else {
                        demoAppActivity = demoAppPackage + ".DemoAppActivity";
                    }
                    return true;
                }
            }
        }
        return false;
    }
    private ArrayList<ImageFragment> fragments;
    private void playVideo() {
        // Without a video URI, the notice view is shown instead of playing.
        if (this.videoUri == null) {
            this.notifyView.setVisibility(View.VISIBLE);
            return;
        }
        // No surface yet; surfaceCreated posts message 2 again, and that message calls back here.
        if (!this.surfaceReady) {
            return;
        }
        try {
            // Reset returns the reused player to its idle state, so a new data source can be set
            // for each of the repeated plays.
            this.mediaPlayer.reset();
            this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            this.mediaPlayer.setDataSource(getApplicationContext(), this.videoUri);
            this.mediaPlayer.setDisplay(this.surfaceView.getHolder());

            // Preparation finishes asynchronously. The prepared listener then schedules message 1,
            // and completion posts message 2 to count the next play or to switch to the pictures.
            this.mediaPlayer.prepareAsync();
            this.mediaPlayer.setOnPreparedListener(this.preparedListener);
            this.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    VideoActivity.this.handler.sendEmptyMessageDelayed(2, 1L);
                    DemoVideoApplication.resetVideoMonitor();
                }
            });
        } catch (Exception e) {
            // Exceptions are only logged; no message is posted, so the cycle does not continue
            // from this call.
            DemoVideoHelper.logInfo(TAG, "e:" + e.toString());
        }
    }

    private RelativeLayout videoContainer;
    public ViewPager viewPager;
    private RelativeLayout showView;
    private void keepScreenOn() {
        WindowManager.LayoutParams winParams = getWindow().getAttributes();
        winParams.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
    }
    @Override
    public void onAudioFocusChange(int focusChange) {
        // Only a permanent loss gives focus back; a transient loss is just logged, and playback is
        // not paused here.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                DemoVideoHelper.logInfo(TAG, "gain");
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                abandonAudioFocus();
                DemoVideoHelper.logInfo(TAG, "loss");
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                DemoVideoHelper.logInfo(TAG, "short loss");
                break;
            default:
                break;
        }
    }
    private boolean requestAudioFocus() {
        int result = this.audioManager.requestAudioFocus(
                this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            DemoVideoHelper.logInfo(TAG, "getAudioFocus success!");
            return true;
        } else {
            DemoVideoHelper.logInfo(TAG, "getAudioFocus failed,code:" + result);
            return false;
        }
    }

    private void abandonAudioFocus() {
        if (this.audioManager != null) {
            this.audioManager.abandonAudioFocus(this);
        }
    }

    private TelephonyManager telephonyManager;
    private void registerListeners() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction("demo.intent.action.StopDemoVideoWithoutStartApp");
        intentFilter.addAction("demo.intent.action.StopDemoVideoWhenFinish");
        intentFilter.addAction("com.cn.google.AlertClock.ALARM_ALERT_begin");
        intentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        registerReceiver(this.stopReceiver, intentFilter);
        this.telephonyManager =
                ((TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE));
        if (this.telephonyManager != null) {
            this.telephonyManager.listen(this.phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
        this.receiverRegistered = true;
    }

    /**
     * Guarded by receiverRegistered, so a second call does nothing.
     */
    private void unregisterListeners() {
        if (this.receiverRegistered) {
            unregisterReceiver(this.stopReceiver);
            this.telephonyManager.listen(this.phoneStateListener, PhoneStateListener.LISTEN_NONE);
            stopReceiver = null;
            phoneStateListener = null;
            telephonyManager = null;
            this.receiverRegistered = false;
        }
    }

    /**
     * Closes through the base finish(), which skips this class's override and so never launches
     * the demo app.
     */
    private void finishActivity() {
        super.finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Hides the video and advances coverIndex by one, wrapping at the array length, to pick this
     * round's transformer. It then schedules message 3 to start paging after 300 ms, message 2 to
     * bring the video back at 31.5 s and message 4 to return the pager to its first page at 36.5
     * s.
     */
    private void showNextCover() {
        this.surfaceView.setVisibility(View.GONE);
        if (this.handler != null) {
            this.coverIndex += 1;
            this.coverIndex %= VideoUtil.pageTransformers.length;
            this.viewPager.setPageTransformer(true, VideoUtil.pageTransformers[this.coverIndex]);
            this.handler.sendEmptyMessageDelayed(3, 300L);
            this.handler.sendEmptyMessageDelayed(2, 31500L);
            this.handler.sendEmptyMessageDelayed(4, 36500L);
        }
    }

    // 1: start playback, 2: replay video or switch to pictures, 3: next page, 4: back to first page, 5: show icon view
    public void handleVideoMessage(Message msg) {
        DemoVideoHelper.logInfo(TAG, "handleMessage=" + msg.what);
        if (msg.what == 1) {
            // Starts only a player that is not already playing, then shows the overlay view 500 ms
            // later through message 5.
            if ((this.mediaPlayer != null) && (!this.mediaPlayer.isPlaying())) {
                this.mediaPlayer.start();
                this.handler.sendEmptyMessageDelayed(5, 500L);
            }
        } else if (msg.what == 2) {
            // playCount runs 0..3. There are three plays (from 0, 1 and 2), then the fourth
            // message shows the covers and resets the count to 0. A play that waits for the
            // surface is counted when surfaceCreated posts message 2 again.
            if (this.playCount <= 2) {
                if (this.surfaceReady) {
                    this.playCount += 1;
                }
                this.surfaceView.setVisibility(View.VISIBLE);
                playVideo();
                // Cancels pending page steps, so the carousel stops while the video plays.
                this.handler.removeMessages(3);
            } else {
                this.playCount = 0;
                showNextCover();
                // Drops any pending start from a prepared player, so playback does not begin while
                // the covers are shown.
                this.handler.removeMessages(1);
            }
        } else if (msg.what == 3) {
            // Moves forward one page per message until the last page. Reaching the end resets
            // pageIndex to 0 without moving the pager and ends the chain, which leaves message 4
            // to show page 0.
            if (this.viewPager != null) {
                this.pageIndex += 1;
                if (this.pageIndex >= this.fragments.size()) {
                    this.pageIndex = 0;
                } else {
                    this.viewPager.setCurrentItem(this.pageIndex);
                    // Interval per page: with 7 pictures, 33500 / 5 + 100 = 6800 ms. pictureResIds
                    // needs more than two entries; otherwise the divisor is zero or negative.
                    int fixSpeedScrollDuration = 33500 / (VideoUtil.pictureResIds.length - 2) + 100;
                    this.handler.sendEmptyMessageDelayed(3, fixSpeedScrollDuration);
                }
            }
        } else if (msg.what == 4) {
            this.pageIndex = 0;
            this.viewPager.setCurrentItem(this.pageIndex);
        } else if (msg.what == 5) {
            this.showView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Overrides handleMessage itself, so the base class's weak-reference lookup and its
     * dispatchMessage hook are bypassed, and each message goes straight to handleVideoMessage of
     * the enclosing activity.
     */
    public class VideoHandler extends StaticHandler<VideoActivity> {
        public VideoHandler(VideoActivity ref, Looper looper) {
            super(ref, looper);
        }

        @Override
        public void handleMessage(Message msg) {
            VideoActivity.this.handleVideoMessage(msg);
        }
    }

    private boolean demoLaunched = false;
    /**
     * Does nothing when no demo package is installed. Otherwise it starts the demo app as a
     * launcher main activity with the fromDemoVideo extra; CLEAR_TOP with SINGLE_TOP brings an
     * existing instance forward instead of stacking a new one.
     */
    public void launchDemoApp() {
        DemoVideoHelper.logInfo(TAG, "startVivoDemo");
        if (!findDemoApp(this)) {
            DemoVideoHelper.logInfo(TAG, "startVivoDemo, Demoapp not found, return");
        } else if ((this.demoAppPackage != null) && (this.demoAppActivity != null)) {
            DemoVideoHelper.logInfo(TAG, "startVivoDemo , mDemoAppPackage: " + this.demoAppPackage + ",mDemoAppActivity: " + this.demoAppActivity);
            Intent intent = new Intent();
            intent.setClassName(this.demoAppPackage, this.demoAppActivity);
            intent.setAction(Intent.ACTION_MAIN);

            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.putExtra("fromDemoVideo", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            startActivity(intent);

            overridePendingTransition(0, 0);
        }
    }

    /**
     * Every key except volume up, volume down, enter, F1 and F2 finishes the activity and is
     * consumed; those five return false without reaching the base dispatch.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        if ((event.getKeyCode() != KeyEvent.KEYCODE_VOLUME_UP)
            && (event.getKeyCode() != KeyEvent.KEYCODE_VOLUME_DOWN)
            && (event.getKeyCode() != KeyEvent.KEYCODE_ENTER)
            && (event.getKeyCode() != KeyEvent.KEYCODE_F1)
            && (event.getKeyCode() != KeyEvent.KEYCODE_F2)) {
            finish();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Launches the demo app at most once per instance, guarded by demoLaunched, then closes with
     * no transition animation. Keys, touches, home, screen off, the alarm and a ringing call all
     * end here.
     */
    public void finish() {
        DemoVideoHelper.logInfo(TAG, "finish");
        this.finishing = true;
        if (!this.demoLaunched) {
            launchDemoApp();
            this.demoLaunched = true;
        }
        super.finish();
        overridePendingTransition(0, 0);
    }

    protected void onCreate(Bundle savedInstanceState) {
        DemoVideoHelper.logInfo(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // Stays true for the activity's lifetime and is cleared again in onDestroy.
        VideoUtil.debugMode = true;
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // Shows the activity over the lock screen and turns the display on when it starts.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE |
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_FULLSCREEN);

        setContentView(R.layout.activity_auto_video);

        // The handler has to exist before the surface callback is added, because surfaceCreated
        // posts to it.
        this.handler = new VideoHandler(this, getMainLooper());
        // 100500 ms is three 33.5 s cycles, so the clock-derived starting transformer changes once
        // per full round of three plays.
        this.coverIndex = ((int) (VideoUtil.getCorrectedTime(getApplicationContext()) / 100500L % VideoUtil.pageTransformers.length));
        WindowManager wm = getWindowManager();
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;
        // Only a width of exactly 1080 pixels selects the 1080 video; every other width gets the
        // 720 version.
        if (screenWidth == 1080) {
            this.videoUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.demo_video_1080);
        } else {
            this.videoUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.demo_video_720);
        }
        this.videoContainer = ((RelativeLayout) findViewById(R.id.video_view_activity));
        this.videoContainer.setOnTouchListener(this);
        this.surfaceView = ((SurfaceView) findViewById(R.id.video_view));
        this.surfaceView.setOnTouchListener(this);
        this.notifyView = ((LinearLayout) findViewById(R.id.notify_view));
        View coverView = findViewById(R.id.cover_view);
        coverView.setOnTouchListener(this);
        this.audioManager = ((AudioManager) getSystemService(Context.AUDIO_SERVICE));
        keepScreenOn();
        registerListeners();

        this.mediaPlayer = new MediaPlayer();

        this.surfaceView.getHolder().setKeepScreenOn(true);
        this.surfaceView.setZOrderOnTop(true);
        this.surfaceView.getHolder().setFormat(PixelFormat.TRANSLUCENT);

        SurfaceHolder holder = this.surfaceView.getHolder();
        holder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                DemoVideoHelper.logInfo(TAG, "surfaceCreated");
                VideoActivity.this.surfaceReady = true;
                // Each new surface posts message 2, which starts the first play and resumes a play
                // that playVideo skipped while no surface existed.
                VideoActivity.this.handler.sendEmptyMessageDelayed(2, 1L);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder,
                                       int format, int width, int height) {
                DemoVideoHelper.logInfo(TAG, "surfaceChanged width=" + width + "=height" + height);
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                DemoVideoHelper.logInfo(TAG, "surfaceDestroyed");
                VideoActivity.this.surfaceReady = false;
            }
        });
        this.showView = ((RelativeLayout) findViewById(R.id.show_view));
        // One fragment per picture, built once; the adapter returns these same instances by
        // position.
        this.fragments = new ArrayList<>(VideoUtil.pictureResIds.length);
        for (int i = 0; i < VideoUtil.pictureResIds.length; i++) {
            this.fragments.add(ImageFragment.newInstance(VideoUtil.pictureResIds[i]));
        }
        ImagePagerAdapter adapter = new ImagePagerAdapter(getSupportFragmentManager());
        this.viewPager = ((ViewPager) findViewById(R.id.view_pager));
        this.viewPager.setAdapter(adapter);
        this.viewPager.setPageTransformer(true, VideoUtil.pageTransformers[0]);

        FixedSpeedScroller scroller = new FixedSpeedScroller(getApplicationContext(), new LinearInterpolator());
        // The scroll animation lasts 200 ms less than the paging interval in handleVideoMessage,
        // so each slide ends before the next step: with 7 pictures, 6600 ms against 6800 ms.
        int fixSpeedScrollDuration = 33500 / (VideoUtil.pictureResIds.length - 2) - 100;
        scroller.setDuration(fixSpeedScrollDuration);
        scroller.attachToViewPager(this.viewPager);
        // Sends the StopDemoVideo action only within this app's own package.
        Intent intent = new Intent();
        intent.setAction("demo.intent.action.StopDemoVideo");
        intent.setPackage(getPackageName());
        DemoVideoHelper.logDebug(TAG, "send ACTION_STOP_DEMO_VIDEO");
        sendBroadcast(intent);
        DemoVideoApplication.resetVideoMonitor();
        // In store demo mode on newer firmware, the phone is reset 15 s after start. The runnable
        // is on the handler, so onDestroy's removeCallbacksAndMessages cancels it if the activity
        // ends first.
        if ((ProductUtil.newerFirmware) && (DemoUtil.isStoreDemoMode())) {
            this.handler.postDelayed(new Runnable() {
                public void run() {
                    DemoVideoApplication.resetPhone();
                }
            }, 15000L);
        }
    }
    private Toast toast;
    private class ImagePagerAdapter extends FragmentPagerAdapter {
        public ImagePagerAdapter(FragmentManager fm) {
            super(fm);
        }
        @Override
        public Fragment getItem(int position) {
            return VideoActivity.this.fragments.get(position);
        }
        @Override
        public int getCount() {
            return VideoActivity.this.fragments.size();
        }
    }

    protected void onDestroy() {
        if (this.mediaPlayer != null) {
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }
        DemoVideoHelper.logInfo(TAG, "onDestroy");
        TrajectoryReporter.setMachineId("1");
        DemoVideoHelper.logInfo("LoginStatus", "in video activity setRouseLogo(\"1\")");
        super.onDestroy();
        // Clearing the handler keeps delayed steps and the reset runnable from running after
        // destruction; a failure anywhere in this block is logged and skipped.
        try {
            this.handler.removeCallbacksAndMessages(null);
            unregisterListeners();
            DemoVideoApplication.stopMonitorInput();
        } catch (Exception e) {
            DemoVideoHelper.logInfo(TAG, e.toString());
        }
        VideoUtil.debugMode = false;
    }

    protected void onPause() {
        // Pauses only a player that is playing. Audio focus is given up here and requested again
        // in onResume.
        if (this.mediaPlayer != null) {
            if (this.mediaPlayer.isPlaying()) {
                this.mediaPlayer.pause();
            }
        }
        abandonAudioFocus();
        DemoVideoHelper.logInfo(TAG, "onPause");
        super.onPause();
    }

    protected void onResume() {
        DemoVideoHelper.logInfo(TAG, "onResume");
        requestAudioFocus();
        super.onResume();
        // When VideoUtil reports that the package is not allowed in the background, its state is
        // reset on every resume.
        if (!VideoUtil.isPackageAllowedInBackground(getApplicationContext(), getPackageName())) {
            VideoUtil.resetPackageCurrentState(getApplicationContext(), getPackageName());
        }
    }

    protected void onStart() {
        DemoVideoHelper.logInfo(TAG, "onStart");
        super.onStart();
    }

    protected void onStop() {
        DemoVideoHelper.logInfo(TAG, "onStop");
        super.onStop();
    }

    public boolean onTouch(View v, MotionEvent event) {
        DemoVideoHelper.logInfo(TAG, "===onTouch");
        // Only the first touch reports the event and finishes; later touches are still consumed.
        if (!this.finishing) {
            VcodeUtils.reportSingleEvent("98|10001");
            finish();
        }
        return true;
    }
}
