/*
 * Static helpers and process-wide state shared by the demo video code, with no instances. Time
 * helpers turn millisecond strings into dates and back, and can correct the clock using a network
 * time saved in shared preferences. Other methods read or write secure and system settings and
 * query a system property. They also read, insert into and delete from two content providers: a
 * speed-up whitelist and a per-package locked-screen control table. Failures are mostly caught and
 * logged, and the method then returns its default (false, true, "" or the system time) instead of
 * throwing.
 */
package com.android.demovideo.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.SystemProperties;
import android.provider.BaseColumns;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.viewpager.widget.ViewPager;

import com.android.demovideo.DemoVideoHelper;
import com.android.demovideo.R;
import com.android.demovideo.view.transformer.StaticPageTransformer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class VideoUtil {
    private static final String TAG = "VideoUtil";

    /**
     * Both paths are built once, when the class loads, from the external storage root; they do not
     * follow later storage changes.
     */
    public static String videoPath1080 = Environment.getExternalStorageDirectory() +
            "/DemoVideo/versionName/vivo 官方宣传片_1080.mp4";
    public static String videoPath720 = Environment.getExternalStorageDirectory() +
            "/DemoVideo/versionName/vivo 官方宣传片_720.mp4";
    /**
     * Mutable static flags shared by every caller in the process; nothing here synchronizes access
     * to them.
     */
    public static boolean hasWhiteListInit = false;
    public static boolean firstRunFlag = false;
    public static boolean debugMode = false;
    public static boolean pausedFlag = false;
    public static boolean deviceFlag = false;
    public static ViewPager.PageTransformer[] pageTransformers = {
            new StaticPageTransformer()
    };
    /**
     * Eleven entries that run through the five drawables twice and then repeat the first one.
     */
    public static int[] pictureResIds = {R.drawable.picture_show_1,
            R.drawable.picture_show_2,
            R.drawable.picture_show_3,
            R.drawable.picture_show_4,
            R.drawable.picture_show_5,
            R.drawable.picture_show_1,
            R.drawable.picture_show_2,
            R.drawable.picture_show_3,
            R.drawable.picture_show_4,
            R.drawable.picture_show_5,
            R.drawable.picture_show_1
    };
    public static final String[] galleryPackages = {"com.android.gallery3d","com.android.gallery3d","com.android.camera","com.android.camera","com.android.camera","com.android.attachcamera","com.android.VideoPlayer","com.android.VideoPlayer","com.android.VideoPlayer","com.android.VideoPlayer","com.android.VideoPlayer","com.vivo.video","com.bbk.VoiceAssistant","com.bbkflashlight","com.bbkflashlight","com.vivo.video","com.android.camera","com.android.BBKVivoVideo","com.android.newfeaturedemo","com.android.newfeaturedemo","com.android.newfeaturedemo","com.android.newfeaturedemo","com.android.newfeaturedemo","com.android.newfeaturedemo","com.android.newfeaturedemo","com.android.newfeaturedemo","com.android.newfeaturedemo","com.android.newfeaturedemo","com.android.newfeaturedemo","com.android.newfeaturedemo","com.android.newfeaturedemo","com.android.newfeaturedemo","com.android.newfeaturedemo","com.android.newfeaturedemo","com.android.newfeaturedemo","com.android.newfeaturedemo","com.android.newfeaturedemo","com.android.newfeaturedemo","com.android.newfeaturedemo","com.android.demovideo","com.android.pipdemo","com.android.smartmultiwindowdemo","com.android.documentsui","com.android.VideoPlayer","com.android.VideoPlayer","com.android.VideoPlayer","com.vivo.gallery","com.vivo.videoeditor","com.vivo.gallery"};
    public static final String[] activityClassNames = {"com.android.camera.CameraActivity","com.android.camera.Camera","com.android.camera.CameraActivity","com.android.camera.CameraAttachActivity","com.android.camera.SecureCameraActivity","com.android.attachcamera.CameraActivity","com.android.VideoPlayer.MovieActivity","com.android.VideoPlayer.MovieActivityPublic","com.android.VideoPlayer.MovieViewActivity","com.android.VideoPlayer.MovieViewLockActivity","com.android.VideoPlayer.MovieViewPublicActivity","com.vivo.video.ui.myvideo.MovieViewPublicActivity","com.bbk.VoiceAssistant.VoiceAssistantActivity","com.bbkflashlight.FlashlightActivity","com.bbkflashlight.SmartFlashlightActivity","com.vivo.video.ui.myvideo.MovieViewActivity","com.android.camera.CameraActivity","com.android.BBKVivoVideo.MovieViewActivity","PhoneAssistActivity","Net5GSpeedTestActivity","Net5GDownloadActivity","Net5GExperienceActivity","JoviVideoActivity","Net5GTechActivity","Charge44WActivity","UFS3Activity","GamePressActivity","GameLightActivity","FullScreenActivity","FullScreenCompareActivity","FullScreenVideoActivity","FaceRegisterActivity","AIGameModeActivity","PowerActivity","FaceUnlockActivity","GameCallActivity","JoviPhoneActivity","JoviScreenTransActivity","JoviScreenTextActivity","com.android.demovideo.VideoActivity","com.android.pipdemo.GamePipActivity","com.android.smartmultiwindowdemo.WeChatDemoActivity","com.android.documentsui.DocumentsActivity","com.vivo.video.local.localplayer.LocalInnerPlayerActivity","com.vivo.video.online.smallvideo.detail.containpage.SmallVideoDetailContainActivity","com.vivo.video.app.home.HomeActivity","com.android.gallery3d.vivo.NewPageActivity","com.vivo.shortvideoeditor.activity.SvVideoEditActivity","com.android.gallery3d.app.Gallery"};

    /**
     * Gets corrected time if synced with the network, otherwise returns the current system
     * time.
     */
    public static long getCorrectedTime(Context context) {
        // Any failure while reading the preferences falls back to the plain system clock rather
        // than throwing.
        try {
            SharedPreferences prefs = context.getSharedPreferences("DemoAppAutoVideo", Context.MODE_PRIVATE);
            long bootTime = prefs.getLong("NetworkTime", 0);
            long savedStamp = prefs.getLong("SystemTime", 0);
            // A stored value of 0 means no network sync has been saved, so both stamps must be
            // non-zero before correcting.
            if (bootTime != 0 && savedStamp != 0) {
                // Adds the time passed since the sync to the saved network time. For example,
                // NetworkTime 1,000,000, SystemTime 900,000 and a current time of 950,000 give
                // 1,050,000.
                return bootTime + System.currentTimeMillis() - savedStamp;
            } else {
                return System.currentTimeMillis();
            }
        } catch (Exception e) {
            DemoVideoHelper.logInfo(TAG, "e=" + e.toString());
            return System.currentTimeMillis();
        }
    }

    public static String formatTimestamp(String timestamp, String pattern) {
        // The literal "null" is treated like a missing value, so a stringified null never reaches
        // Long.parseLong.
        if (timestamp == null || timestamp.isEmpty() || timestamp.equals("null")) {
            return "";
        }

        String finalPattern;
        if (pattern == null || pattern.isEmpty()) {
            finalPattern = "yyyy-MM-dd";
        } else {
            finalPattern = pattern;
        }

        SimpleDateFormat dateFormat = new SimpleDateFormat(finalPattern);
        // The timestamp must be epoch milliseconds in decimal; a non-numeric string throws
        // NumberFormatException to the caller. The formatter uses the default locale and time
        // zone.
        Date date = new Date(Long.parseLong(timestamp));

        return dateFormat.format(date);
    }

    // 以 ":包名,状态:" 的格式记录用户手动修改的全面屏设置状态，
    // 屏幕宽度为1080时写入 cutout_setting_modified_by_user，否则写入 full_screen_app_modified_by_user
    public static void updateUserModifiedSettings(final Context context, final String pkgName, final int actionType) {
        // The settings read, merge and write run on AsyncTask's serial executor, so the method
        // returns before the setting changes. Calls queued there run one after another and do not
        // overwrite each other's merge.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // These checks run on the background thread, so bad input is dropped silently
                // rather than reported to the caller.
                if (context == null || TextUtils.isEmpty(pkgName)) {
                    return;
                }

                String keyPrefix = pkgName + ",";
                String key = null;

                int settingsType = actionType;
                String newAppSettingToPut = null;
                String oldSettings = null;
                String setting = null;

                // The shorter side is the portrait width, whatever the current orientation.
                int screenShortSide = Math.min(context.getResources().getDisplayMetrics().widthPixels,
                        context.getResources().getDisplayMetrics().heightPixels);
                if (screenShortSide != 1080) {
                    key = "full_screen_app_modified_by_user";
                } else {
                    key = "cutout_setting_modified_by_user";
                }
                oldSettings = Settings.Secure.getString(context.getContentResolver(), key);

                // Every entry ends with ":", so the leading ":" of the next entry is shared. An
                // empty setting gives ":com.a,1:", and adding com.b with type 2 then gives
                // ":com.a,1:com.b,2:".
                if (TextUtils.isEmpty(oldSettings)) {
                    newAppSettingToPut = ":" + keyPrefix + settingsType + ":";
                } else if (!oldSettings.contains(":" + keyPrefix)) { // new
                    newAppSettingToPut = oldSettings + keyPrefix + settingsType + ":";
                } else { // update
                    try {
                        // Replaces the stored state in place, e.g. ":com.a,1:com.b,2:" with type 0
                        // for com.a becomes ":com.a,0:com.b,2:". An entry whose state character is
                        // outside the class is not matched and is written back unchanged.
                        newAppSettingToPut = Pattern.compile(":" + pkgName + "," + "[0,1,2]:")
                                .matcher(oldSettings)
                                .replaceAll(":" + keyPrefix + settingsType + ":");
                    } catch (PatternSyntaxException e) {
                        // If the package name makes an invalid pattern, the old value is written
                        // back unchanged.
                        newAppSettingToPut = oldSettings;
                        DemoVideoHelper.logError(TAG, "updateUserModifiedSettings: " + e);
                    }
                }
                setting = newAppSettingToPut;
                putSecureSetting(context, setting, key);
            }
        });
	}

    /**
     * The value comes before the key here, the reverse of Settings.Secure.putString.
     */
    public static void putSecureSetting(Context context, String setting, String settingKey) {
        Settings.Secure.putString(context.getContentResolver(), settingKey, setting);
    }

    public static boolean isUdFingerprintType() {
        // An unset property gives "", so devices without it report false.
        final String fptype = SystemProperties.get("persist.sys.fptype", "");
        return fptype.startsWith("ud");
    }

    public static boolean isCurrentAppInWhiteList(Context context, String pkgName) {
        boolean ret = false;
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = null;
        try {
            // Only rows with app_type 0 are checked, the same type that addPackageToWhiteList
            // writes.
            cursor = resolver.query(Uri.parse("content://com.vivo.upslide.speedup.provider/speedupwhitelist"),
                    new String[] { "pkgname" }, "app_type=0", null, null);
            if (cursor != null) {
                // Stops at the first exact match. A missing provider or a query error leaves the
                // result false.
                while (cursor.moveToNext()) {
                    String string = cursor.getString(0);
                    if (string.equals(pkgName)) {
                        ret = true;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        DemoVideoHelper.logInfo(TAG, "isCurrentAppInWhiteList pkgName = " + pkgName + " " + ret);
        return ret;
    }

    public static String dateToMillis(String date, String pattern) {
        try {
            // The result depends on the default time zone. Any parse failure, including a null
            // date or an invalid pattern, returns "" instead of throwing.
            SimpleDateFormat df = new SimpleDateFormat(pattern);
            Date d = df.parse(date);
            long milliseconds = d.getTime();
            return String.valueOf(milliseconds);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static boolean hasUdEnrolledFingerprints(Context context) {
        boolean has = false;

        // Only API level 27 (O_MR1) and below with an ud fingerprint type are checked; newer
        // devices always report false.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1
                && isUdFingerprintType()) {
            final String fingerUnlock = Settings.System.getString(
                    context.getContentResolver(), "finger_unlock_open");
            // Only the exact value "1" counts as enabled; a missing setting reads as null and
            // gives false.
            has = "1".equals(fingerUnlock);
        }
        DemoVideoHelper.logInfo(TAG, "hasUdEnrolledFingerprints = " + has);
        return has;
    }

    public static boolean addPackageToWhiteList(Context context, String pkgName) {
        ContentValues contentValues = new ContentValues();
        ContentResolver contentResolver = context.getContentResolver();
        contentValues.put("pkgname", pkgName);
        contentValues.put("proname", pkgName);
        // app_type 0 makes the row visible to the app_type=0 filter in isCurrentAppInWhiteList.
        contentValues.put("app_type", 0);
        boolean ret = false;
        // Success means only that the provider returned a row Uri; a null return reports false.
        if (contentResolver.insert(Uri.parse("content://com.vivo.upslide.speedup.provider/speedupwhitelist"), contentValues) != null) {
            ret = true;
        }
        DemoVideoHelper.logInfo(TAG, "addPackageToWhiteList, pkgName = " + pkgName + " " + ret);
        return ret;
    }

    public static void removePackageFromWhiteList(Context context, String pkgName) {
        ContentValues contentValues = new ContentValues();
        ContentResolver contentResolver = context.getContentResolver();
        contentValues.put("pkgname", pkgName);
        contentValues.put("proname", pkgName);
        contentValues.put("app_type", 0);
        // Deletes every row with this package name, whatever its app_type; the logged result is
        // the number of rows removed.
        int result = contentResolver.delete(Uri.parse("content://com.vivo.upslide.speedup.provider/speedupwhitelist"),
                "pkgname=?", new String[] { pkgName });
        DemoVideoHelper.logInfo(TAG, "removePackageFromWhiteList, pkgName = " + pkgName + " " + result);
    }

    public static boolean isPackageAllowedInBackground(Context context, String pkgName) {
        // Defaults to allowed, so a missing provider, no matching row or an exception all return
        // true.
        boolean ret = true;
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = null;
        try {
            cursor = resolver.query(ControlLockedScreenColumns.contentUri,
                    new String[] { ControlLockedScreenColumns._ID, "pkgname",
                        "pkguid", "setbyuser", "currentstate" }, "pkgname=?",
                    new String[] { pkgName }, null);
            if (cursor != null) {
                boolean moveToNext = cursor.moveToFirst();
                DemoVideoHelper.logInfo(TAG, "bg su moveToNext is : " + moveToNext + " ; get count is : " + cursor.getCount() + " ; n is : " + pkgName);
                while (moveToNext) {
                    // Column 4 is currentstate in the projection above. Any row with the value 1
                    // makes the result false, and the loop still reads the remaining rows.
                    int current = cursor.getInt(4);
                    if (current == 1) {
                        ret = false;
                    }
                    moveToNext = cursor.moveToNext();
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return ret;
    }

    /**
     * Resets the current state of the given package to 0 if the provider knows it.
     */
    public static void resetPackageCurrentState(Context context, String pkgName) {
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = null;
        try {
            // The query only shows whether the provider answers; its rows are never read.
            cursor = resolver.query(ControlLockedScreenColumns.contentUri,
                        new String[] { ControlLockedScreenColumns._ID, "pkgname",
                            "pkguid", "setbyuser", "currentstate" }, "pkgname=?",
                            new String[] { pkgName }, null);
            final ContentValues values = new ContentValues();
            values.put("currentstate", 0);
            if (cursor != null) {
                // The update runs whenever the cursor is non-null, even with zero rows, and then
                // changes nothing. It sets currentstate to 0 on every row for the package, which
                // lets isPackageAllowedInBackground return true again.
                resolver.update(ControlLockedScreenColumns.contentUri, values, "pkgname=?", new String[] { pkgName });
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * BaseColumns supplies the _ID column name used in the projections above.
     */
    private static class ControlLockedScreenColumns implements BaseColumns {
        /**
         * File.separator is "/" on Android, so it joins the authority and the table path.
         */
        private static final Uri contentUri = Uri.parse("content://"
                + "com.vivo.permissionmanager.provider.permission" + File.separator
                + "control_locked_screen_action");
    }
}
