/*
 * Switches the device between demo and normal operation and rebuilds the sample data a demo unit
 * shows. Mode changes go through system properties written by reflection, or through a hardware
 * command service on phones. resetDemoData is the main sequence: it creates the working folders,
 * clears a lock that accepts the demo PIN, mirrors demo files, resets display, wallpaper, theme
 * and home app, moves user media into a timestamped backup tree, and then reseeds SMS, contacts,
 * call log and assistant cards from bundled JSON assets. Before any provider is wiped, its rows go
 * into a backup SQLite file and into text or vCard files. SMS writes are bracketed by
 * setDefaultApplication(true) and (false).
 */
package com.android.demovideo.demo;

import static com.android.demovideo.DemoVideoHelper.logDebug;
import static com.android.demovideo.DemoVideoHelper.logError;
import static com.android.demovideo.DemoVideoHelper.logInfo;
import static com.android.demovideo.DemoVideoHelper.logWarn;
import static com.android.demovideo.DemoVideoHelper.stackTraceToString;

import android.app.ActivityManager;
import android.app.Application;
import android.app.UiModeManager;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.UserHandle;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.provider.Telephony;
import android.util.FtFeature;
import android.view.KeyEvent;

import com.android.demovideo.DemoVideoApplication;
import com.android.demovideo.demo.mms.SmsPduEncoder;
import com.android.demovideo.util.DeviceUtil;
import com.android.demovideo.util.ProductUtil;
import com.android.demovideo.util.VideoUtil;
import com.android.internal.telephony.SmsApplication;
import com.vivo.common.utils.VivoWallpaperManager;

import ezvcard.Ezvcard;
import ezvcard.VCard;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

import vivo.app.nightmode.NightModeController;
import vivo.common.FtColorManager;

/**
 * A holder of static helpers with no fields beyond constants; all lasting state lives in system
 * properties, content providers, files on shared storage and the application's preferences.
 */
public class DemoUtil {
    private static final String TAG = "DemoUtil";
    /**
     * Read by isSysDemoDevice, which is true only when this property equals SYS_DEMO_DEVICE_VALUE;
     * the fallback "fail" and any other value count as false.
     */
    private static final String SYS_DEMO_DEVICE_PROP = "sys.demo.device";
    private static final String SYS_DEMO_DEVICE_VALUE = "success";
    /**
     * Read-only property behind isDemoMode; only the value "1" means demo, and isStoreDemoMode and
     * isGuideDemoMode both require it before looking at the guide flag.
     */
    private static final String PROP_DEMO_DEVICE = "ro.device.demo";
    /**
     * VALUE_ENABLE and VALUE_DISABLE are the two states written to PROP_DEVICE_GUIDE, and
     * VALUE_ENABLE is also the demo value of PROP_DEMO_DEVICE.
     */
    private static final String VALUE_ENABLE = "1";
    private static final String VALUE_DISABLE = "0";
    /**
     * Used only as a read default, so an unset guide property matches neither store mode nor guide
     * mode.
     */
    private static final String VALUE_UNKNOWN = "-1";
    /**
     * Guide flag: setGuideMode writes VALUE_ENABLE and setStoreMode writes VALUE_DISABLE.
     */
    private static final String PROP_DEVICE_GUIDE = "persist.sys.device_guide";
    /**
     * Toggled between "true" and "false" by enableDeviceShow and disableDeviceShow.
     */
    private static final String PROPERTY_KEY = "persist.sys.vivo.show.device";
    private static final String PROPERTY_VALUE_FALSE = "false";
    private static final String PROPERTY_VALUE_TRUE = "true";
    /**
     * Preference key holding the corrected time of the last card broadcast in checkSaveCard.
     */
    private static final String VALUE_DEMO_CARD_TIME = "demoVideoCardTime";
    /**
     * Preference key holding how many call-log rows were inserted by the last seeding;
     * checkSaveCallLog compares it with the provider's row count.
     */
    private static final String VALUE_CALL_LOG_COUNT = "callLogCount";
    /**
     * Default age of a missing card timestamp: eight days back, which exceeds INTERVAL_SEVEN_DAYS,
     * so the first checkSaveCard run always sends cards.
     */
    private static final long INTERVAL_EIGHT_DAYS = 1000L * 60 * 60 * 24 * 8;
    /**
     * Threshold between card broadcasts, and also the offset replaceTimePlaceholders adds to the
     * current time for event dates.
     */
    private static final long INTERVAL_SEVEN_DAYS = 1000L * 60 * 60 * 24 * 7;
    /**
     * Pieces for formatDuration: VALUE_TODAY prefixes durations under a minute, VALUE_TIMING
     * separates fields and TIME_ZERO pads a single digit to two.
     */
    private static final String VALUE_TODAY = "00:";
    private static final String VALUE_TIMING = ":";
    private static final String TIME_ZERO = "0";
    /**
     * Seeded call durations are VALUE_MIN_DURATION plus nextInt(VALUE_DURATION_RANGE), so they
     * fall between 9 and 128 seconds.
     */
    private static final int VALUE_MIN_DURATION = 9;
    /**
     * Placeholder for minute and hour in formatDuration; the branches that print them always
     * overwrite it first.
     */
    private static final int INITIAL_VALUE = -1;
    /**
     * Read default for VALUE_CALL_LOG_COUNT; a cursor count is never negative, so a missing
     * preference always triggers call-log seeding.
     */
    private static final long DEFAULT_VALUE = -1L;
    /**
     * The call-log array holds VALUE_INSIDE rows per asset contact, and each contact is offered
     * nextInt(VALUE_INSIDE_TWO) + VALUE_INSIDE rows, that is 2 to 4.
     */
    private static final int VALUE_INSIDE = 2;
    private static final int VALUE_INSIDE_TWO = 3;
    private static final int VALUE_DURATION_RANGE = 120;
    /**
     * Milliseconds between consecutive seeded call rows; row k is dated k steps before the current
     * time.
     */
    private static final int CALL_LOG_TIME_STEP = 1716000;
    /**
     * Seeded messages are stored as inbox messages, which is also the table checkSaveMessage
     * counts to decide whether to reseed.
     */
    private static final int TYPE_TEXT_DEFAULT = Telephony.Sms.MESSAGE_TYPE_INBOX;
    /**
     * Chunk size for the read/write loop in copyFile.
     */
    private static final int BUFFER_SIZE = 1444;
    /**
     * Stored in the READ column of every seeded message.
     */
    private static final int VALUE_READ = 1;
    /**
     * Zero used as a loop start, as the index of a contact's first phone entry and as the NEW flag
     * on seeded calls.
     */
    private static final int TYPE_COUNT_FOR_CONTACT_ZERO = 0;
    /**
     * Every seeded call row gets this TYPE value.
     */
    private static final int CALL_TYPE_INCOMING = 1;
    /**
     * Markers inside message asset bodies that replaceTimePlaceholders swaps for dates one week
     * ahead; bodies with the meeting or train marker are also sent as assistant cards.
     */
    private static final String MOVIE_TIME = "##movieTime##";
    private static final String TRAIN_TIME = "##trainTime##";
    private static final String MEETING_TIME = "##meetingTime##";
    /**
     * Prefix that clearMediaData replaces with the backup folder plus a timestamp, so a moved file
     * keeps its layout below the storage root.
     */
    private static final String STORAGE_ROOT = "/storage/emulated/0/";
    /**
     * Visible demo folder; clearMediaData never moves media under it, and resetDemoData copies it
     * to the hidden mirror and back.
     */
    private static final String SAVE_PATH_FOR = "/storage/emulated/0/DemoVideo";
    /**
     * Hidden mirror of the demo folder used by recurseCopyFile during a reset.
     */
    private static final String SAVE_PATH_FOR_NORMAL = "/storage/emulated/0/.DemoFile";
    /**
     * Root for moved media; each reset adds a subfolder named by the time, and the SQLite backup
     * file lives here too.
     */
    private static final String SAVE_PATH_FOR_BACKUP = "/storage/emulated/0/.DemoBackupFile/Backup/";
    /**
     * Any path starting with this is a hidden entry at the storage root, which clearMediaData
     * leaves in place; it also covers the hidden mirror and backup folders.
     */
    private static final String HIDDEN_PATH_PREFIX = "/storage/emulated/0/.";
    /**
     * Videos and images under this folder stay in place on models for which
     * ProductUtil.isModel2005Or2001 is true.
     */
    private static final String SAVE_PATH_MY_PHOTO_FOLDER = "/storage/emulated/0/我的图片/";
    /**
     * Audio under this folder is always left in place by clearMediaData.
     */
    private static final String SAVE_PATH_MUSIC_FOLDER = "/storage/emulated/0/音乐/";
    /**
     * SQLite file opened through CallMessageDbHelper; the tables call_Log, message, message_extend
     * and contact gain rows every time a provider is reseeded.
     */
    private static final String DB_BACK_UP = "/storage/emulated/0/.DemoBackupFile/Backup/back_up.db";
    /**
     * Extended SMS store that is backed up and emptied together with the standard SMS table.
     */
    private static final String VIVO_MMS_EXTENDSMSPROVIDER_ALL = "content://com.vivo.mms.extendsmsprovider/all";
    /**
     * JSON assets whose top-level KEY_DATA array drives seeding; the contact asset also supplies
     * names and first numbers for the generated call log.
     */
    private static final String DEMO_MESSAGE_FILE = "demo_message.json";
    private static final String DEMO_CONTACT_FILE = "demo_contact.json";
    private static final String KEY_DATA = "data";
    /**
     * Package that setDefaultApplication(false) hands the default SMS role back to.
     */
    private static final String MMS = "com.android.mms";

    /**
     * On tablets the demo config service is restarted through ctl.restart and success is assumed;
     * on phones the hardware command service must reply "ok". sendVivoEmCommand returns an empty
     * string when the service is missing or the call throws, which makes this false.
     */
    public static boolean setDemoMode() {
        logInfo(TAG, "setDemoMode");
        if (DeviceUtil.isTablet()) {
            setDemoModePad();
            return true;
        } else {
            // The reply is compared as a whole string, so any extra text around "ok" counts as
            // failure.
            String result = sendVivoEmCommand("device_demo_open");
            return "ok".equals(result);
        }
    }

    /**
     * Writing ctl.restart asks init to restart the named service; the result of setSystemProperty
     * is dropped, so a refused write is only visible in the log.
     */
    public static void setDemoModePad() {
        logInfo(TAG, "setDemoModePad");
        setSystemProperty("ctl.restart", "pcbaconfig_demo");
    }

    public static void setNormalModePad() {
        logInfo(TAG, "setNormalModePad");
        setSystemProperty("ctl.restart", "pcbaconfig_no_demo");
    }

    /**
     * Mirror of setDemoMode with the close command and the no-demo config service.
     */
    public static boolean setNormalMode() {
        logInfo(TAG, "setNormalMode");
        if (DeviceUtil.isTablet()) {
            setNormalModePad();
            return true;
        } else {
            String result = sendVivoEmCommand("device_demo_close");
            return "ok".equals(result);
        }
    }

    /**
     * Settings is force-stopped before the guide flag changes; a failed stop is only logged, and
     * the returned value reflects only the property write.
     */
    public static boolean setStoreMode(Context context) {
        logInfo(TAG, "setStoreMode");
        forceStopPackage(context, "com.android.settings");
        return setSystemProperty(PROP_DEVICE_GUIDE, VALUE_DISABLE);
    }

    /**
     * Same sequence as setStoreMode with the opposite guide value.
     */
    public static boolean setGuideMode(Context context) {
        logInfo(TAG, "setGuideMode");
        forceStopPackage(context, "com.android.settings");
        return setSystemProperty(PROP_DEVICE_GUIDE, VALUE_ENABLE);
    }

    /**
     * An unset property falls back to "0", so only an explicit "1" counts as demo.
     */
    public static boolean isDemoMode() {
        String demoSystemProp = getSystemProperty(PROP_DEMO_DEVICE, VALUE_DISABLE);
        logInfo(TAG, "isDemoMode = " + demoSystemProp);
        return VALUE_ENABLE.equals(demoSystemProp);
    }

    /**
     * Returns whether the property write completed without throwing; the value is not read back.
     */
    public static boolean disableDeviceShow() {
        return setSystemProperty(PROPERTY_KEY, PROPERTY_VALUE_FALSE);
    }

    public static boolean enableDeviceShow() {
        return setSystemProperty(PROPERTY_KEY, PROPERTY_VALUE_TRUE);
    }

    public static boolean isSysDemoDevice() {
        String value = getSystemProperty(SYS_DEMO_DEVICE_PROP, "fail");
        return SYS_DEMO_DEVICE_VALUE.equals(value);
    }

    /**
     * Reaches the hidden SystemProperties.get through reflection because it is not public API. Any
     * lookup or invocation failure leaves defaultValue as the result, so callers can't tell a
     * failure from an unset property.
     */
    public static String getSystemProperty(String key, String defaultValue) {
        String value = defaultValue;
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method get = systemProperties.getMethod("get", String.class, String.class);
            // The class object is passed as receiver; Method.invoke ignores the receiver for a
            // static method.
            value = (String) (get.invoke(systemProperties, key, defaultValue));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Returns true once set returns without throwing; a write rejected with an exception gives
     * false, and nothing confirms the value afterwards.
     */
    public static boolean setSystemProperty(String key, String value) {
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method set = systemProperties.getMethod("set", String.class, String.class);
            set.invoke(systemProperties, key, value);
            logInfo(TAG, "setSystemProperties " + key + " = " + value);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Order matters: the folders are created first so copies and backups have targets, the lock is
     * removed before the data steps, files are mirrored to the hidden folder before the clean-up
     * and copied back after it, and providers are reseeded last.
     */
    public static void resetDemoData(Context context) {
        File file = new File(SAVE_PATH_FOR);
        // mkdirs results are not checked; recurseCopyFile returns early when a source folder is
        // absent.
        if (!file.exists()) {
            file.mkdirs();
        }
        File normalDir = new File(SAVE_PATH_FOR_NORMAL);
        if (!normalDir.exists()) {
            normalDir.mkdirs();
        }
        File backupDir = new File(SAVE_PATH_FOR_BACKUP);
        if (!backupDir.exists()) {
            backupDir.mkdirs();
        }
        // Only a lock that accepts the demo PIN is removed; a lock with any other credential stays
        // in place.
        if (isLockSecure(context)) {
            logInfo(TAG, "resetLock isLock");
            boolean checkPassword = verifyLockPassword(context);
            logInfo(TAG, "resetLock isLock checkPassword = " + checkPassword);
            if (checkPassword) {
                // The result is only logged; the reset continues whether or not the lock was
                // cleared.
                boolean clear = clearLockScreen(context);
                logInfo(TAG, "clearLock = " + clear);
            }
        }
        // copyFile never overwrites, so files already in the mirror stay as they are and only new
        // demo files are added.
        recurseCopyFile(context, SAVE_PATH_FOR, SAVE_PATH_FOR_NORMAL);
        clearPrivatePassword(context);
        closeEyeProtectAndNightMode(context);
        // Copying back restores any demo file missing from the visible folder, again without
        // overwriting files that are still there.
        recurseCopyFile(context, SAVE_PATH_FOR_NORMAL, SAVE_PATH_FOR);
        resetWallpaperAndTheme(context);
        resetPreferHome(context);
        // Runs after the copy-back and skips paths under the demo folder, so the restored demo
        // files are not moved into the backup tree.
        clearMediaData(context);
        // 刷新sms数据库
        checkSaveMessage(context);
        // 刷新contact数据库
        checkSaveContact(context);
        // 刷新callLog数据库
        checkSaveCallLog(context);
        // 刷新card数据
        checkSaveCard(context);
    }

    /**
     * Each store is written to backup files before it is cleared. Contacts are emptied with pm
     * clear on the contacts provider package, which removes the provider's whole data rather than
     * demo rows only. Unlike the check methods, nothing is reseeded afterwards.
     */
    public static void resetForNormal(Context context) {
        backupCallLogToFile(context);
        backupContactsToVcf(context);
        // Runs after backupContactsToVcf so the vCard holds the contacts being removed.
        clearAppData("com.android.providers.contacts");
        // This app takes the default SMS role so the following SMS delete is accepted, and hands
        // it back right after.
        setDefaultApplication(context, true);
        backupMessagesToFile(context);
        // Selection "1" is true for every row, so the whole table is deleted.
        context.getContentResolver().delete(Telephony.Sms.CONTENT_URI, "1", null);
        setDefaultApplication(context, false);
        // The call-log delete runs after the SMS role is handed back; it uses the same match-all
        // selection.
        context.getContentResolver().delete(CallLog.Calls.CONTENT_URI, "1", null);
        logInfo(TAG, "resetForNormal finish");
    }

    /*
     * 使用media扫描单个文件路径
     */
    private static void scanMediaFile(Context context, File file) {
        // clearMediaData sends this for both the source and the destination of a move so the media
        // store looks at both paths.
        logInfo(TAG, "==scanMediaFile==" + file);
        // A null context or file is ignored, and a failure to send is only printed.
        if (context != null && file != null) {
            Uri uri = Uri.fromFile(file);
            Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            scanFileIntent.setData(uri);
            try {
                context.sendBroadcast(scanFileIntent);
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }
    }

    // 强制停止包名为packageName的应用
    private static void forceStopPackage(Context context, String packageName) {

        // forceStopPackage is a hidden ActivityManager method reached through reflection; any
        // lookup or invocation failure is logged and the package is left as it was.
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            Class<?> amClass = Class.forName("android.app.ActivityManager");
            Method forceStopPackage = amClass.getMethod("forceStopPackage", String.class);
            forceStopPackage.invoke(am, packageName);
        } catch (Exception e) {
            e.printStackTrace();
            logInfo(TAG, "forceStopPackage error = " + e.toString());
        }
    }

    /**
     * Walks the source depth first, mirroring each subfolder path under newFolder. Files ending in
     * .xml are skipped at every level. Example: a source A holding sub/x.mp4 and y.xml, copied to
     * B, yields only B/sub/x.mp4.
     */
    private static void recurseCopyFile(Context context, String oldFolder, String newFolder) {
        //如果原数据不存在，直接略过
        if (oldFolder == null || newFolder == null || !new File(oldFolder).exists()) {
            return;
        }
        // newFolder is created before the directory check, so every level of the mirror exists
        // before files are copied into it.
        logInfo(TAG, "recurseCopyFile newFolder = " + newFolder + ", oldFolder = " + oldFolder);
        File newDir = new File(newFolder);
        if (!newDir.exists()) {
            newDir.mkdirs();
        }
        File oldDir = new File(oldFolder);
        // A plain file given as source is handed to copyFile with newFolder as the target path.
        if (!oldDir.isDirectory()) {
            copyFile(context, oldFolder, newFolder);
            return;
        }
        File[] fileList = oldDir.listFiles();
        for (File file : fileList) {
            if (file.isDirectory()) {
                recurseCopyFile(context, oldFolder + "/"
                        + file.getName(), newFolder + "/"
                        + file.getName());
            } else {
                // The .xml filter applies only to files; folders of any name are recursed into.
                if (!file.getName().endsWith(".xml")) {
                    copyFile(context, oldFolder + "/" + file.getName(), newFolder
                            + "/" + file.getName());
                }
            }
        }
    }

    // 复制单个文件（目标已存在时跳过），复制后通知媒体库扫描
    private static void copyFile(Context context, String oldPath, String newPath) {
        // Copies in BUFFER_SIZE chunks and writes only the count read each time, so the last short
        // chunk isn't padded.
        logInfo(TAG, "copyFile oldPath = " + oldPath + " , newPath = " + newPath);
        // Returns before opening anything when either path is null or the source is missing, so
        // nothing is scanned in those cases.
        if (oldPath == null || newPath == null || !new File(oldPath).exists() || new File(newPath).exists()) {
            logInfo(TAG, "copyFile return");
            return;
        }
        InputStream inStream = null;
        FileOutputStream outStream = null;
        try {
            inStream = new FileInputStream(oldPath);
            outStream = new FileOutputStream(newPath);
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            // read returns -1 at end of file, which ends the loop; a 0-byte file produces an empty
            // target.
            while ((read = inStream.read(buffer)) != -1) {
                outStream.write(buffer, 0, read);
            }
        } catch (Exception e) {
            logInfo(TAG, "restoreMusicFile err = " + e.toString());
            // A partial copy is removed, since a later copy skips a target that exists.
            new File(newPath).delete();
        } finally {
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (Exception ignored) {
                }
            }
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (Exception ignored) {
                }
            }
        }
        // The scan runs after a failed copy too, so the media store also sees the path whose
        // partial file was removed.
        scanMediaFile(context, new File(newPath));
    }

    /**
     * Deletes children before their parent because File.delete can't remove a non-empty directory;
     * a null or missing path is a no-op and failed deletes are ignored.
     */
    private static void deleteRecursively(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        if (file.isFile()) {
            file.delete();
            return;
        } else if (file.isDirectory()) {
            File[] files = file.listFiles();
            // listFiles returns null for an unreadable folder; that case and an empty folder both
            // fall straight to deleting the folder itself.
            if (files == null || files.length == 0) {
                file.delete();
                return;
            }
            for (File temp : files) {
                deleteRecursively(temp);
            }
            // The folder is deleted only after all children were tried; if any child remained,
            // this delete fails silently.
            file.delete();
        }
    }

    /**
     * Runs pm clear as a child process and drains its standard output, then its error stream,
     * before closing. The output is only logged, so the caller can't tell whether the package was
     * cleared.
     */
    private static void clearAppData(String pkgName) {
        String packageName = pkgName;
        String[] cmds = {"pm", "clear", packageName};
        ProcessBuilder builder = new ProcessBuilder(cmds);
        StringBuilder successMsg = new StringBuilder();
        StringBuilder errorMsg = new StringBuilder();
        Process process = null;
        BufferedReader successResult = null;
        BufferedReader errorResult = null;
        try {
            process = builder.start();
            successResult = new BufferedReader(new InputStreamReader(process.getInputStream()));
            errorResult = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            String s;
            while ((s = successResult.readLine()) != null)
                successMsg.append(s);
            while ((s = errorResult.readLine()) != null)
                errorMsg.append(s);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (successResult != null) successResult.close();
                if (errorResult != null) errorResult.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // destroy is called in every case, after the streams reached end of input or an
            // exception ended reading.
            if (process != null) process.destroy();
        }
        logInfo(TAG, "successMsg:" + successMsg + ", ErrorMsg:" + errorMsg);
    }

    /**
     * Copies every call row's type, cached name, number, date and duration into call_Log. Returns
     * true even when the provider has no rows, and false only when the query returns null or
     * reading throws. The caller owns db and closes it through its helper.
     */
    public static boolean backupCallLog(Context context, SQLiteDatabase db) {
        Cursor cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null);
        try {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    int type = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE));
                    String name = cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_NAME));
                    String number = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
                    long date = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE));
                    long duration = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DURATION));
                    ContentValues values = new ContentValues();
                    values.put("type", type);
                    values.put("name", name);
                    values.put("number", number);
                    values.put("date", date);
                    values.put("duration", duration);
                    // insert's return value is ignored, so a row the table refuses doesn't change
                    // the result.
                    db.insert("call_Log", null, values);
                }
                cursor.close();
                logInfo(TAG, "backup call log to db success");
                return true;
            } else {
                logInfo(TAG, "backup call log to db fail, cursor is null");
                return false;
            }
        } catch (Exception e) {
            if (cursor != null) {
                cursor.close();
            }
            logInfo(TAG, "backup call log to db fail, exception occurred");
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Appends to calllog.txt rather than replacing it, so every backup adds a block. A separator
     * is written before each row and once more after the last: two rows give blank line, row,
     * newline, row, newline. Each row is type--name--number--date--duration with the date in the
     * device's local zone.
     */
    public static void backupCallLogToFile(Context context) {
        Cursor cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null);
        try {
            if (cursor != null) {
                File file = new File("/storage/emulated/0/.DemoBackupFile/CallLogBackup/");
                if (!file.exists()) {
                    file.mkdirs();
                }
                FileWriter fileWriter = new FileWriter(
                        "/storage/emulated/0/.DemoBackupFile/CallLogBackup/calllog.txt", true);
                String needWrap = "\n\n";
                // The separator is written before moveToNext is tested, which is why an empty
                // cursor still writes two newlines.
                while (true) {
                    fileWriter.write(needWrap);
                    if (!cursor.moveToNext()) {
                        break;
                    }
                    int type = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE));
                    String name = cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_NAME));
                    String number = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
                    long date = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE));
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String dateStr = sdf.format(new Date(date));
                    long duration = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DURATION));
                    // Example: an incoming call of 75 seconds is written with type 1 and duration
                    // 01:15.
                    String callLog = type + "--" + name + "--" + number + "--" + dateStr + "--" + formatDuration(duration);
                    fileWriter.write(callLog);
                    needWrap = "\n";
                }
                fileWriter.flush();
                fileWriter.close();
                cursor.close();
                logInfo(TAG, "backup call log success");
            } else {
                logInfo(TAG, "backup call log fail, cursor is null");
            }
        } catch (Exception e) {
            if (cursor != null) {
                cursor.close();
            }
            logInfo(TAG, "backup call log fail, exception occurred");
            e.printStackTrace();
        }
    }

    /**
     * Splits seconds into two-digit fields: 0 gives 00:00, 7 gives 00:07, 75 gives 01:15 from
     * minute 1 and second 15, and 3725 gives 01:02:05 from hour 1, 125 seconds left making minute
     * 2, and second 5. Negative durations match no branch and yield an empty string.
     */
    private static String formatDuration(long duration) {
        long second = duration;
        long minute = INITIAL_VALUE;
        long hour = INITIAL_VALUE;
        StringBuilder result = new StringBuilder();
        if (second == 0) {
            result.append(VALUE_TODAY);
            result.append(TIME_ZERO);
            result.append(TIME_ZERO);
        } else if (second > 0 && second < 60) {
            result.append(VALUE_TODAY);
            if (second < 10) {
                result.append(TIME_ZERO);
            }
            result.append(second);
        } else if (second >= 60 && second < 3600) {
            // Integer division gives whole minutes and the remainder the leftover seconds.
            minute = second / 60;
            second = second % 60;
            if (minute < 10) {
                result.append(TIME_ZERO);
            }
            result.append(minute);
            result.append(VALUE_TIMING);
            if (second < 10) {
                result.append(TIME_ZERO);
            }
            result.append(second);
        } else if (second >= 3600) {
            // The hour branch takes minutes from the remainder after whole hours, so minutes never
            // exceed 59.
            hour = second / 3600;
            minute = (second % 3600) / 60;
            second = second % 60;
            if (hour < 10) {
                result.append(TIME_ZERO);
            }
            result.append(hour);
            result.append(VALUE_TIMING);
            if (minute < 10) {
                result.append(TIME_ZERO);
            }
            result.append(minute);
            result.append(VALUE_TIMING);
            if (second < 10) {
                result.append(TIME_ZERO);
            }
            result.append(second);
        }
        return result.toString();
    }

    /**
     * Takes the default SMS role before querying and restores it on every exit, including failure.
     * Returns true even for an empty table; false when the query returns null or reading throws.
     * checkSaveMessage relies on this result before wiping the store.
     */
    public static boolean backupMessages(Context context, SQLiteDatabase db) {
        setDefaultApplication(context, true);
        Cursor cursor = context.getContentResolver().query(Telephony.Sms.CONTENT_URI, null, null, null, null);
        try {
            if (cursor != null) {
                logInfo(TAG, cursor.getCount() + "cursor count");
                while (cursor.moveToNext()) {
                    String address = cursor.getString(cursor.getColumnIndex(Telephony.Sms.ADDRESS));
                    int threadId = cursor.getInt(cursor.getColumnIndex(Telephony.Sms.PERSON));
                    String body = cursor.getString(cursor.getColumnIndex(Telephony.Sms.BODY));
                    long date = cursor.getLong(cursor.getColumnIndex(Telephony.Sms.DATE));
                    int type = cursor.getInt(cursor.getColumnIndex(Telephony.Sms.TYPE));
                    ContentValues values = new ContentValues();
                    values.put("address", address);
                    values.put("person", threadId);
                    values.put("body", body);
                    values.put("date", date);
                    values.put("type", type);
                    // Rows from all message folders go into one table, with type keeping the
                    // folder each came from.
                    db.insert("message", null, values);
                }
                cursor.close();
                logInfo(TAG, "backup message to db success");
                // The role is handed back on the success path here; the lines after the try do it
                // for the null and exception paths.
                setDefaultApplication(context, false);
                return true;
            } else {
                logInfo(TAG, "backup message to db fail, cursor is null");
            }
        } catch (Exception e) {
            if (cursor != null) {
                cursor.close();
            }
            logInfo(TAG, "backup message to db fail, exception occurred");
            e.printStackTrace();
        }
        setDefaultApplication(context, false);
        return false;
    }

    /**
     * Same procedure as backupMessages, but reads the extended SMS store by the standard SMS
     * column names and writes message_extend.
     */
    public static boolean backupExtendMessages(Context context, SQLiteDatabase db) {
        setDefaultApplication(context, true);
        Cursor cursor = context.getContentResolver().query(Uri.parse(VIVO_MMS_EXTENDSMSPROVIDER_ALL),
                null, null, null, null);
        try {
            if (cursor != null) {
                logInfo(TAG, cursor.getCount() + "cursor count");
                while (cursor.moveToNext()) {
                    String address = cursor.getString(cursor.getColumnIndex(Telephony.Sms.ADDRESS));
                    int threadId = cursor.getInt(cursor.getColumnIndex(Telephony.Sms.PERSON));
                    String body = cursor.getString(cursor.getColumnIndex(Telephony.Sms.BODY));
                    long date = cursor.getLong(cursor.getColumnIndex(Telephony.Sms.DATE));
                    int type = cursor.getInt(cursor.getColumnIndex(Telephony.Sms.TYPE));
                    ContentValues values = new ContentValues();
                    values.put("address", address);
                    values.put("person", threadId);
                    values.put("body", body);
                    values.put("date", date);
                    values.put("type", type);
                    db.insert("message_extend", null, values);
                }
                cursor.close();
                logInfo(TAG, "backup message extend to db success");
                setDefaultApplication(context, false);
                return true;
            } else {
                logInfo(TAG, "backup message extend to db fail, cursor is null");
            }
        } catch (Exception e) {
            if (cursor != null) {
                cursor.close();
            }
            logInfo(TAG, "backup message extend to db fail, exception occurred");
            e.printStackTrace();
        }
        setDefaultApplication(context, false);
        return false;
    }

    /**
     * Appends address--person--body--date--type lines to message.txt with the same separator
     * pattern as backupCallLogToFile. It doesn't switch the default SMS app itself; both callers
     * hold the role around it.
     */
    public static void backupMessagesToFile(Context context) {
        Cursor cursor = context.getContentResolver().query(Telephony.Sms.CONTENT_URI, null, null, null, null);
        try {
            if (cursor != null) {
                logInfo(TAG, cursor.getCount() + "");
                File file = new File("/storage/emulated/0/.DemoBackupFile/MessageBackup/");
                if (!file.exists()) {
                    file.mkdirs();
                }
                FileWriter fileWriter = new FileWriter(
                        "/storage/emulated/0/.DemoBackupFile/MessageBackup/message.txt", true);
                String needWrap = "\n\n";
                while (true) {
                    fileWriter.write(needWrap);
                    if (!cursor.moveToNext()) {
                        break;
                    }
                    String address = cursor.getString(cursor.getColumnIndex(Telephony.Sms.ADDRESS));
                    int threadId = cursor.getInt(cursor.getColumnIndex(Telephony.Sms.PERSON));
                    String body = cursor.getString(cursor.getColumnIndex(Telephony.Sms.BODY));
                    long date = cursor.getLong(cursor.getColumnIndex(Telephony.Sms.DATE));
                    int type = cursor.getInt(cursor.getColumnIndex(Telephony.Sms.TYPE));
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String dateStr = sdf.format(new Date(date));
                    // The body is written as stored, so a body containing newlines spreads one
                    // message over several lines of the file.
                    String message = address + "--" + threadId + "--" + body + "--" + dateStr + "--" + type;
                    fileWriter.write(message);
                    needWrap = "\n";
                }
                fileWriter.flush();
                fileWriter.close();
                cursor.close();
                logInfo(TAG, "backup message success");
            } else {
                logInfo(TAG, "backup message fail, cursor is null");
            }
        } catch (Exception e) {
            if (cursor != null) {
                cursor.close();
            }
            logInfo(TAG, "backup message fail, exception occurred");
            e.printStackTrace();
        }
    }

    /**
     * Extended-store counterpart of backupMessagesToFile, writing message_extend.txt; called only
     * from checkSaveMessage while the SMS role is held.
     */
    public static void backupExtendMessagesToFile(Context context) {
        Cursor cursor = context.getContentResolver().query(
                Uri.parse(VIVO_MMS_EXTENDSMSPROVIDER_ALL), null, null, null, null);
        try {
            if (cursor != null) {
                logInfo(TAG, cursor.getCount() + "");
                File file = new File("/storage/emulated/0/.DemoBackupFile/MessageBackup/");
                if (!file.exists()) {
                    file.mkdirs();
                }
                FileWriter fileWriter = new FileWriter(
                        "/storage/emulated/0/.DemoBackupFile/MessageBackup/message_extend.txt", true);
                String needWrap = "\n\n";
                while (true) {
                    fileWriter.write(needWrap);
                    if (!cursor.moveToNext()) {
                        break;
                    }
                    String address = cursor.getString(cursor.getColumnIndex(Telephony.Sms.ADDRESS));
                    int threadId = cursor.getInt(cursor.getColumnIndex(Telephony.Sms.PERSON));
                    String body = cursor.getString(cursor.getColumnIndex(Telephony.Sms.BODY));
                    long date = cursor.getLong(cursor.getColumnIndex(Telephony.Sms.DATE));
                    int type = cursor.getInt(cursor.getColumnIndex(Telephony.Sms.TYPE));
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String dateStr = sdf.format(new Date(date));
                    String message = address + "--" + threadId + "--" + body + "--" + dateStr + "--" + type;
                    fileWriter.write(message);
                    needWrap = "\n";
                }
                fileWriter.flush();
                fileWriter.close();
                cursor.close();
                logInfo(TAG, "backup message extend success");
            } else {
                logInfo(TAG, "backup message extend fail, cursor is null");
            }
        } catch (Exception e) {
            if (cursor != null) {
                cursor.close();
            }
            logInfo(TAG, "backup message extend fail, exception occurred");
            e.printStackTrace();
        }
    }

    /**
     * For each contact, a second query collects all its numbers into one string, each followed by
     * the ###---### marker, so two numbers give n1###---###n2###---### and a contact without
     * numbers stores an empty string. Returns true even when there are no contacts.
     */
    public static boolean backupContacts(Context context, SQLiteDatabase db) {
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
        try {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String contactId = cursor.getString(cursor
                            .getColumnIndex(ContactsContract.Contacts._ID));
                    String name = cursor.getString(cursor
                            .getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    int hasPhone = cursor
                            .getInt(cursor
                                    .getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                    String phoneNumber = "";
                    // HAS_PHONE_NUMBER avoids the phone query for contacts known to have no
                    // number.
                    if (hasPhone > 0) {
                        Cursor phones = contentResolver.query(
                                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = "
                                        + contactId, null, null);
                        while (phones.moveToNext()) {
                            phoneNumber += phones
                                    .getString(phones
                                            .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
                                    + "###---###";
                        }
                        phones.close();
                    }
                    ContentValues values = new ContentValues();
                    values.put("name", name);
                    // Only the name and the joined numbers are kept; other contact fields aren't
                    // backed up to the database.
                    values.put("num_list", phoneNumber);
                    db.insert("contact", null, values);
                }
                cursor.close();
                logInfo(TAG, "backup contact to db success");
                return true;
            } else {
                logInfo(TAG, "backup contact to db fail, cursor is null");
            }
        } catch (Exception e) {
            if (cursor != null) {
                cursor.close();
            }
            logInfo(TAG, "backup contact to db fail, exception occurred");
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Builds one VCard per contact holding the display name and all its numbers, then writes the
     * whole list in one call after the loop. If reading throws partway, nothing is written for
     * this run.
     */
    public static void backupContactsToVcf(Context context) {
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
        try {
            if (cursor != null) {
                File file = new File("/storage/emulated/0/.DemoBackupFile/ContactBackup/");
                if (!file.exists()) {
                    file.mkdirs();
                }
                File vcfFile = new File("/storage/emulated/0/.DemoBackupFile/ContactBackup/",
                                        "contact.vcf");
                List<VCard> cards = new ArrayList<VCard>();
                while (cursor.moveToNext()) {
                    VCard card = new VCard();
                    String contactId = cursor.getString(cursor
                            .getColumnIndex(ContactsContract.Contacts._ID));
                    String name = cursor.getString(cursor
                            .getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    int hasPhone = cursor
                            .getInt(cursor
                                    .getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                    // A null display name still produces a card, just without a formatted name.
                    card.setFormattedName(name);
                    if (hasPhone > 0) {
                        Cursor phones = contentResolver.query(
                                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = "
                                        + contactId, null, null);
                        while (phones.moveToNext()) {
                            String phoneNumber = phones
                                    .getString(phones
                                            .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            card.addTelephoneNumber(phoneNumber);
                        }
                        phones.close();
                    }
                    cards.add(card);
                }
                // The true flag makes Ezvcard append to contact.vcf, so repeated backups
                // accumulate cards from each run.
                Ezvcard.write(cards).go(vcfFile, true);
                cursor.close();
                logInfo(TAG, "backup contact success");
            } else {
                logInfo(TAG, "backup contact fail, cursor is null");
            }
        } catch (Exception e) {
            if (cursor != null) {
                cursor.close();
            }
            logInfo(TAG, "backup contact fail, exception occurred");
            e.printStackTrace();
        }
    }

    /**
     * Returns without changes when the default home already resolves to the launcher package in
     * launcherCn. Otherwise every home app's preferred setting is cleared, the target is made
     * preferred over the full set of home components, and 100 ms later on the main looper a
     * default-app broadcast is sent and HOME is started.
     */
    private static void resetPreferHome(Context context) {

        try {
            ComponentName launcherCn = new ComponentName("com.bbk.launcher2",
                    "com.bbk.launcher2.Launcher");

            PackageManager localPackageManager = context.getPackageManager();
            Intent launcherIntent = new Intent(Intent.ACTION_MAIN);
            launcherIntent.addCategory(Intent.CATEGORY_DEFAULT);
            launcherIntent.addCategory(Intent.CATEGORY_HOME);
            ResolveInfo system = localPackageManager.resolveActivity(launcherIntent,
                    PackageManager.MATCH_DEFAULT_ONLY);
            // If resolveActivity returns null, the NullPointerException is caught below and
            // nothing is changed.
            String defaultLauncherName = system.activityInfo.packageName;
            logInfo(TAG, "resetPreferHome defaultLauncherName = " + defaultLauncherName);
            if (defaultLauncherName.equals("com.bbk.launcher2")) {
                return;
            }
            // 获取所有的Home应用的ResolveInfo对象
            List<ResolveInfo> homeActivities = localPackageManager.queryIntentActivities(
                    launcherIntent, PackageManager.GET_RESOLVED_FILTER);
            // 获取到Home应用的个数
            final int size = homeActivities.size();
            // 准备好存放Home应用组件名的数组
            ComponentName[] preciousArray = new ComponentName[size];
            // The array must list every home component because addPreferredActivity records the
            // preference as a choice among that set.
            logInfo(TAG, "size: " + size);
            for (int i = 0; i < size; i++) {
                ResolveInfo eachInfo = homeActivities.get(i);
                ActivityInfo activityInfo = eachInfo.activityInfo;
                // Clearing each home package's preferred activities removes any earlier home
                // choice that would compete with the new one.
                localPackageManager.clearPackagePreferredActivities(activityInfo.packageName);
                // 记录Home应用的组件名
                preciousArray[i] = new ComponentName(activityInfo.packageName, activityInfo.name);
                logInfo(TAG, "Home Launcher : " + activityInfo.packageName);
            }
            IntentFilter localIntentFilter = new IntentFilter(Intent.ACTION_MAIN);
            localIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            localIntentFilter.addCategory(Intent.CATEGORY_HOME);
            // MATCH_CATEGORY_EMPTY is the match level recorded with the preference for this
            // ACTION_MAIN/HOME filter.
            localPackageManager.addPreferredActivity(localIntentFilter,
                    IntentFilter.MATCH_CATEGORY_EMPTY, preciousArray, launcherCn);
            logInfo(TAG, "set default home : " + launcherCn);
            // A main-looper Handler lets the delayed work run even when this method is called from
            // a background thread.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Carries type 1 and the launcher's package and class; only receivers holding
                    // the named permission receive it.
                    Intent changeIntent = new Intent("vivo.intent.action.update_defaultapp");
                    changeIntent.putExtra("type", 1);
                    changeIntent.putExtra("packageName", launcherCn.getPackageName());
                    changeIntent.putExtra("activityName", launcherCn.getClassName());
                    context.sendBroadcast(changeIntent, "com.vivo.permissionmanager.activity.defaultapp.set");
                    // FLAG_ACTIVITY_NEW_TASK is required because context may not be an Activity;
                    // starting HOME shows the newly preferred launcher.
                    Intent homeIntent = new Intent(Intent.ACTION_MAIN);
                    homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    homeIntent.addCategory(Intent.CATEGORY_HOME);
                    context.startActivity(homeIntent);
                }
            }, 100);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a hidden LockPatternUtils through reflection and asks isSecure for the current user.
     * Any reflection failure returns false, which makes resetDemoData skip lock clearing.
     */
    public static boolean isLockSecure(Context context) {
        try {
            Class<?> lockPatternUtilsClass = Class.forName("com.android.internal.widget.LockPatternUtils");
            Constructor<?> constructor = lockPatternUtilsClass.getConstructor(Context.class);
            Object lockPatternUtils = constructor.newInstance(context);
            Method isSecureMethod = lockPatternUtilsClass.getMethod("isSecure", int.class);
            // UserHandle.myUserId is hidden, so it is also called through reflection with the
            // class as receiver.
            int userId = (int) UserHandle.class.getMethod("myUserId").invoke(UserHandle.class);
            return (boolean) isSecureMethod.invoke(lockPatternUtils, userId);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Checks the demo PIN "0000" against the current user's lock, using a different hidden API per
     * SDK level: P takes a String, Q takes bytes, and every other level wraps the PIN in a
     * LockscreenCredential and calls checkCredential. Any exception returns false.
     */
    public static boolean verifyLockPassword(Context context) {
        try {
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.P) {
                Class<?> lockPatternUtilsClass = Class.forName("com.android.internal.widget.LockPatternUtils");
                Constructor<?> constructor = lockPatternUtilsClass.getConstructor(Context.class);
                Object lockPatternUtils = constructor.newInstance(context);
                int userId = (int) UserHandle.class.getMethod("myUserId").invoke(UserHandle.class);
                Method verifyPasswordMethod = lockPatternUtilsClass.getMethod("verifyPassword", String.class, long.class, int.class);
                // The code treats any non-null array as a match; a null result falls through to
                // false.
                byte[] result = (byte[]) verifyPasswordMethod.invoke(lockPatternUtils, "0000", 0, userId);
                logInfo(TAG, "verifyPasswordMethod result = " + result);
                if (result != null) {
                    return true;
                }
            } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                Class<?> lockPatternUtilsClass = Class.forName("com.android.internal.widget.LockPatternUtils");
                Constructor<?> constructor = lockPatternUtilsClass.getConstructor(Context.class);
                Object lockPatternUtils = constructor.newInstance(context);
                int userId = (int) UserHandle.class.getMethod("myUserId").invoke(UserHandle.class);
                // Q's verifyPassword takes the PIN as a byte array instead of a String, so the
                // lookup signature differs from the P branch.
                Method verifyPasswordMethod = lockPatternUtilsClass.getMethod("verifyPassword", byte[].class, long.class, int.class);
                logInfo(TAG, "verifyPasswordMethod = " + verifyPasswordMethod);
                byte[] result = (byte[]) verifyPasswordMethod.invoke(lockPatternUtils, "0000".getBytes(), 0, userId);
                logInfo(TAG, "verifyPasswordMethod result = " + result);
                if (result != null) {
                    return true;
                }
            } else {
                Class<?> lockPatternUtilsClass = Class.forName("com.android.internal.widget.LockPatternUtils");
                Constructor<?> constructor = lockPatternUtilsClass.getConstructor(Context.class);
                Object lockPatternUtils = constructor.newInstance(context);
                int userId = (int) UserHandle.class.getMethod("myUserId").invoke(UserHandle.class);
                Class<?> lockscreenCredentialClass = Class.forName("com.android.internal.widget.LockscreenCredential");
                Method createPinOrNoneMethod = lockscreenCredentialClass.getMethod("createPinOrNone", CharSequence.class);
                // createPinOrNone is static, hence the null receiver; it turns the PIN text into
                // the credential object the later API takes.
                Object password = createPinOrNoneMethod.invoke(null, "0000");
                Class<?> checkCredentialProgressCallbackClass = Class.forName("com.android.internal.widget.LockPatternUtils$CheckCredentialProgressCallback");
                Method checkCredentialMethod = lockPatternUtilsClass.getMethod("checkCredential", lockscreenCredentialClass, int.class, checkCredentialProgressCallbackClass);
                logError(TAG, "checkCredentialMethod" + checkCredentialMethod);
                // null is passed for the progress callback, and the boolean result is returned
                // directly.
                Object result = checkCredentialMethod.invoke(lockPatternUtils, password, userId, null);
                return (boolean) result;
            }
        } catch (Exception e) {
            logInfo(TAG, "verifyPasswordMethod error = " + e.toString());
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Removes the lock credential, expected to be the demo PIN just verified, then disables the
     * keyguard for the current user. P and Q use clearLock with the PIN as a String or bytes;
     * other levels call setLockCredential with an empty credential as the new value and the PIN as
     * the old one. Afterwards keyguard-disable broadcasts go to the fingerprint and face-unlock
     * packages.
     */
    private static boolean clearLockScreen(Context context) {
        try {
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.P) {
                Class<?> lockPatternUtilsClass = Class.forName("com.android.internal.widget.LockPatternUtils");
                Constructor<?> constructor = lockPatternUtilsClass.getConstructor(Context.class);
                Object lockPatternUtils = constructor.newInstance(context);
                // Both methods are looked up before any call, so a missing method throws before
                // the lock is touched.
                Method clearLockMethod = lockPatternUtilsClass.getMethod("clearLock", String.class, int.class);
                Method setLockScreenDisabledMethod = lockPatternUtilsClass.getMethod("setLockScreenDisabled", boolean.class, int.class);
                logInfo(TAG, "9.0 Register clearLockMethod = " + clearLockMethod + ",setLockScreenDisabledMethod = " + setLockScreenDisabledMethod);
                int userId = (int) UserHandle.class.getMethod("myUserId").invoke(UserHandle.class);
                if (clearLockMethod != null) {
                    // clearLock takes the current credential so the change can be authorised
                    // against the existing lock.
                    clearLockMethod.invoke(lockPatternUtils, "0000", userId);
                    logInfo(TAG, "clearLockMethod android 9.0");
                }

                if (setLockScreenDisabledMethod != null) {
                    setLockScreenDisabledMethod.invoke(lockPatternUtils, true, userId);
                    logInfo(TAG, "setLockScreenDisabledMethod android 9.0");
                }
            } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                Class<?> lockPatternUtilsClass = Class.forName("com.android.internal.widget.LockPatternUtils");
                Constructor<?> constructor = lockPatternUtilsClass.getConstructor(Context.class);
                Object lockPatternUtils = constructor.newInstance(context);
                // Same steps as the P branch with the PIN passed as bytes.
                Method clearLockMethod = lockPatternUtilsClass.getMethod("clearLock", byte[].class, int.class);
                Method setLockScreenDisabledMethod = lockPatternUtilsClass.getMethod("setLockScreenDisabled", boolean.class, int.class);
                logInfo(TAG, "10.0 Register clearLockMethod = " + clearLockMethod + ",setLockScreenDisabledMethod = " + setLockScreenDisabledMethod);
                int userId = (int) UserHandle.class.getMethod("myUserId").invoke(UserHandle.class);
                if (clearLockMethod != null) {
                    clearLockMethod.invoke(lockPatternUtils, "0000".getBytes(), userId);
                    logInfo(TAG, "clearLockMethod android 10.0");
                }

                if (setLockScreenDisabledMethod != null) {
                    setLockScreenDisabledMethod.invoke(lockPatternUtils, true, userId);
                    logInfo(TAG, "setLockScreenDisabledMethod android 10.0");
                }
            } else {
                Class<?> lockPatternUtilsClass = Class.forName("com.android.internal.widget.LockPatternUtils");
                Constructor<?> constructor = lockPatternUtilsClass.getConstructor(Context.class);
                Object lockPatternUtils = constructor.newInstance(context);
                Class<?> lockscreenCredentialClass = Class.forName("com.android.internal.widget.LockscreenCredential");
                Method createPinOrNoneMethod = lockscreenCredentialClass.getMethod("createPinOrNone", CharSequence.class);
                Object password = createPinOrNoneMethod.invoke(null, "0000");
                // emptyCredentialMethod is the credential object built from an empty string; it is
                // passed as the new credential while password, the demo PIN, is passed as the old
                // one.
                Object emptyCredentialMethod = createPinOrNoneMethod.invoke(null, "");
                Method setLockCredentialMethod = lockPatternUtilsClass.getMethod("setLockCredential", lockscreenCredentialClass, lockscreenCredentialClass, int.class);
                Method setLockScreenDisabledMethod = lockPatternUtilsClass.getMethod("setLockScreenDisabled", boolean.class, int.class);
                logInfo(TAG, "11.0 Register setLockCredentialMethod = " + setLockCredentialMethod + ",setLockScreenDisabledMethod = " + setLockScreenDisabledMethod);
                int userId = (int) UserHandle.class.getMethod("myUserId").invoke(UserHandle.class);
                if (setLockCredentialMethod != null) {
                    setLockCredentialMethod.invoke(lockPatternUtils, emptyCredentialMethod, password, userId);
                    logInfo(TAG, "clearLockMethod android 11.0");
                }

                if (setLockScreenDisabledMethod != null) {
                    // Disabling the lock screen after removing the credential keeps the keyguard
                    // from showing at all.
                    setLockScreenDisabledMethod.invoke(lockPatternUtils, true, userId);
                    logInfo(TAG, "setLockScreenDisabledMethod android 11.0");
                }
            }

            // Sent only after the credential calls returned normally; any failure above returns
            // false before these broadcasts.
            Intent intent = new Intent("com.vivo.secure.keyguard.enable.or.disable");
            intent.putExtra("enable", false);
            intent.setPackage("com.vivo.fingerprint");
            context.sendBroadcast(intent);
            // The same Intent is reused with its target package changed, so each package receives
            // one copy with enable=false.
            intent.setPackage("com.vivo.faceunlock");
            context.sendBroadcast(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


    /**
     * Deletes every row of the app-lock list through its provider with selection "1", then removes
     * the Settings shared_prefs folder under user_de for user 0. Errors are only logged, and a
     * failure in the first delete skips the folder removal.
     */
    private static void clearPrivatePassword(Context context) {
        try {
            context.getContentResolver().delete(Uri.parse("content://com.vivo.settings.secretprovider/software_lock_app_list"),
                    "1", new String[]{});
            context.getContentResolver().delete(Uri.parse("content://com.vivo.settings.secretprovider/software_lock_app_list"),
                    "1", new String[]{});
            // deleteRecursively ignores failed deletes, so a folder this app can't write is
            // silently left in place.
            deleteRecursively(new File("/data/user_de/0/com.android.settings/shared_prefs"));
        } catch (Exception e) {
            logInfo(TAG, "clearPrivatePassword err = " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Before R, the colour-regulation limit in Global settings is reset and the colour manager is
     * driven through a fixed call sequence in its async callback, ending with a broadcast; from R
     * on, night display is switched off through ColorDisplayManager by reflection. Separately,
     * where the software night-mode feature exists on P or later, it is switched off and the UI
     * mode forced to day.
     */
    private static void closeEyeProtectAndNightMode(Context context) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                Settings.Global.putInt(context.getContentResolver(),
                        "color_regulate_limit_state", 0);
                // The cast requires context to be the Application instance; any other Context
                // throws ClassCastException, which is caught below, and the night-mode block after
                // the try still runs.
                FtColorManager.getInstanceWithCallBack(context, (Application) context, new FtColorManager.CallBack() {
                    @Override
                    public void onCallBack(FtColorManager ftColorManager) {
                        // The callback can deliver null, in which case nothing is changed and no
                        // broadcast is sent.
                        if (ftColorManager == null) {
                            return;
                        }
                        logWarn(TAG, "closeEyeProtectMode >>> colorManager = " + ftColorManager);
                        // The numbers are passed as they stand, in this order: interface state,
                        // mode factor, active mode, then interface state again.
                        ftColorManager.setInterfaceState(4);
                        ftColorManager.setModeFactor(127);
                        ftColorManager.setActiveModeWithAm(4);
                        ftColorManager.setInterfaceState(0);
                        Intent intent = new Intent("com.vivo.night.mode.change.intent");
                        context.sendBroadcast(intent);
                    }
                });
            } else {
                Class<?> colorClass = Class.forName("android.hardware.display.ColorDisplayManager");
                // getSystemService(Class) resolves the manager from the class loaded by name,
                // avoiding a compile-time reference to the hidden type.
                Object colorDisplayManager = context.getSystemService(colorClass);
                Method setNightDisplayActivated = colorClass.getMethod("setNightDisplayActivated", boolean.class);
                setNightDisplayActivated.invoke(colorDisplayManager, false);
            }
        } catch (Exception e) {
            logInfo(TAG, "closeEyeProtectAndNightMode err = " + e.toString());
            e.printStackTrace();
        }
        // This block sits outside the try, so an exception here reaches the caller.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                && FtFeature.isFeatureSupport("vivo.software.nightmode")) {
            NightModeController.getInstance().switchNightMode(context, false);
            UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
            // Forcing MODE_NIGHT_NO sets the system UI mode to day after the feature's own switch
            // is turned off.
            uiModeManager.setNightMode(UiModeManager.MODE_NIGHT_NO);
        }
    }

    /**
     * Moves user media out of the way rather than deleting it: each video, audio and image row
     * whose file exists outside the demo and hidden folders is renamed into the backup folder
     * under a subfolder named by the corrected time, keeping its path below the storage root.
     * Example: at time T a picture at the root's DCIM/a.jpg moves to the backup folder's
     * T/DCIM/a.jpg.
     */
    private static void clearMediaData(Context context) {
        logInfo(TAG, " clearMediaData begin ");
        Cursor videoCursor = null;
        Cursor audioCursor = null;
        Cursor pictureCursor = null;
        // One timestamp for the whole run, so every file moved by one reset lands under the same
        // subfolder.
        String time = String.valueOf(VideoUtil.getCorrectedTime(context));

        try {
            // Only the DATA column is requested, so getString(0) below is always the file path.
            videoCursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Video.Media.DATA}, null, null, null);
            if (videoCursor != null) {
                while (videoCursor.moveToNext()) {
                    String path = videoCursor.getString(0);
                    logInfo(TAG, " clearMediaData video path = " + path);
                    // Demo files and anything in hidden root folders, including earlier backups,
                    // are never moved.
                    if (path != null && !path.startsWith(SAVE_PATH_FOR)
                            && !path.startsWith(HIDDEN_PATH_PREFIX)) {
                        // This skip applies to videos and images only; audio has its own skip for
                        // the music folder.
                        if (ProductUtil.isModel2005Or2001() && path.startsWith(SAVE_PATH_MY_PHOTO_FOLDER)) {
                            continue;
                        }
                        File fi = new File(path);
                        if (fi.exists()) {
                            // replaceFirst treats STORAGE_ROOT as a regular expression; it has no
                            // special characters, so it matches literally at the start of the
                            // path.
                            String migrationPath = path.replaceFirst(STORAGE_ROOT,
                                    SAVE_PATH_FOR_BACKUP + time + "/");
                            File migrationFile = new File(migrationPath);
                            // Parent folders of the destination are created so renameTo has a
                            // place to land.
                            if (!migrationFile.getParentFile().exists()) {
                                migrationFile.getParentFile().mkdirs();
                            }
                            // A file whose destination already exists is not renamed and stays
                            // where it is; renameTo's result is ignored, yet both paths are still
                            // rescanned.
                            if (!migrationFile.exists()) {
                                fi.renameTo(migrationFile);
                            }
                            scanMediaFile(context, fi);
                            scanMediaFile(context, migrationFile);
                        }
                    }
                }
            }
            audioCursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Audio.Media.DATA}, null, null, null);
            if (audioCursor != null) {
                while (audioCursor.moveToNext()) {
                    String path = audioCursor.getString(0);
                    logInfo(TAG, " clearMediaData audio path = " + path);
                    // Audio keeps files in the music folder on every model, unlike the model check
                    // used for pictures and videos.
                    if (path != null && !path.startsWith(SAVE_PATH_FOR)
                            && !path.startsWith(HIDDEN_PATH_PREFIX)
                            && !path.startsWith(SAVE_PATH_MUSIC_FOLDER)) {
                        File fi = new File(path);
                        if (fi.exists()) {
                            String migrationPath = path.replaceFirst(STORAGE_ROOT,
                                    SAVE_PATH_FOR_BACKUP + time + "/");
                            File migrationFile = new File(migrationPath);
                            if (!migrationFile.getParentFile().exists()) {
                                migrationFile.getParentFile().mkdirs();
                            }
                            if (!migrationFile.exists()) {
                                fi.renameTo(migrationFile);
                            }
                            scanMediaFile(context, fi);
                            scanMediaFile(context, migrationFile);
                        }
                    }
                }
            }
            pictureCursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (pictureCursor != null) {
                while (pictureCursor.moveToNext()) {
                    String path = pictureCursor.getString(0);
                    logInfo(TAG, " clearMediaData image path = " + path);
                    if (path != null && !path.startsWith(SAVE_PATH_FOR)
                            && !path.startsWith(HIDDEN_PATH_PREFIX)) {
                        if (ProductUtil.isModel2005Or2001() && path.startsWith(SAVE_PATH_MY_PHOTO_FOLDER)) {
                            continue;
                        }
                        File fi = new File(path);
                        if (fi.exists()) {
                            String migrationPath = path.replaceFirst(STORAGE_ROOT,
                                    SAVE_PATH_FOR_BACKUP + time + "/");
                            File migrationFile = new File(migrationPath);
                            if (!migrationFile.getParentFile().exists()) {
                                migrationFile.getParentFile().mkdirs();
                            }
                            if (!migrationFile.exists()) {
                                fi.renameTo(migrationFile);
                            }
                            scanMediaFile(context, fi);
                            scanMediaFile(context, migrationFile);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // All three cursors are closed here; an exception partway leaves the later media types
            // unprocessed.
            if (videoCursor != null) {
                videoCursor.close();
            }
            if (audioCursor != null) {
                audioCursor.close();
            }
            if (pictureCursor != null) {
                pictureCursor.close();
            }
        }
    }

    /**
     * Clears the home wallpaper and sets the lock-screen image from the default resource. If the
     * Settings.System value theme_id is not "2", it deletes the theme data folder, applies theme 2
     * through the hidden ExtraConfiguration, records theme_style and theme_id, broadcasts the
     * change twice, and force-stops the launcher.
     */
    private static void resetWallpaperAndTheme(Context context) {
        // A null context returns before any service is looked up.
        if (context == null) {
            return;
        }
        try {
            // 清除壁纸
            WallpaperManager pm = WallpaperManager.getInstance(context);
            pm.clear();
            // Runs before the theme check, so the lock-screen image is reset whatever the theme.
            resetLockScreen(context);

            // 主题不是2时删除主题数据并恢复至主题2，再发送清除应用图标缓存广播
            if (!"2".equals(Settings.System.getString(context.getContentResolver(), "theme_id"))) {
                // Theme files are removed before the configuration switch so the new configuration
                // doesn't refer to them.
                deleteRecursively(new File("/data/bbkcore/theme/"));
                logInfo(TAG, "delete theme data");
                boolean success = false;
                try {
                    final Class<?> configClass = Class
                            .forName("android.content.res.ExtraConfiguration");
                    final Object extraConfig = configClass.newInstance();
                    final Method updateThemeConfiguration = configClass
                            .getMethod(
                                    "updateThemeConfiguration",
                                    extraConfig.getClass());

                    final Field themeId = configClass
                            .getDeclaredField("themeId");
                    // setAccessible lets the reflective write reach themeId whatever its access
                    // level.
                    themeId.setAccessible(true);
                    themeId.set(extraConfig, 2);

                    // A failure anywhere in this inner block leaves success false and is only
                    // printed; the settings writes and broadcasts below still run.
                    success = (boolean) updateThemeConfiguration.invoke(
                            configClass, extraConfig);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                logDebug(TAG, "Update configuration success ? " + success
                        + ", id = 2");
                Intent intent = new Intent("intent.action.theme.changed");
                intent.putExtra("pkg", "com.bbk.theme");
                intent.putExtra("themeId", "2");
                intent.putExtra("diyApply", false);
                // 主题为2时theme_style设置为general
                Settings.System.putString(context.getContentResolver(), "theme_style", "general");
                // theme_id is written after theme_style and before the broadcast, so receivers
                // reading settings see both values.
                Settings.System.putString(context.getContentResolver(), "theme_id", "2");
                // First copy goes to every receiver of the action; the second, given an explicit
                // component, goes only to the icon-cache receiver in Settings.
                context.sendBroadcast(intent);
                intent.setComponent(new ComponentName("com.android.settings",
                        "com.vivo.settings.ClearAppIconCacheReceiver"));
                context.sendBroadcast(intent);

                logDebug(
                        TAG,
                        "send broadcast: intent.action.theme.changed");

                // Stopping the launcher last makes it restart with the new theme and icon cache.
                forceStopPackage(context, "com.bbk.launcher2");
            }
        } catch (Exception e) {
            logInfo(TAG, "clearWallpaperAndTheme err = " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Looks up default_lockscreen in the app's resources and then in the framework's, and streams
     * the found image into the lock-screen wallpaper. The stream is closed in finally whether or
     * not setStream succeeded.
     */
    private static void resetLockScreen(Context context) {

        InputStream wallpaperStream = null;
        try {
            VivoWallpaperManager vivoWallpaperManager = VivoWallpaperManager
                    .getInstance(context);
            int resId = context.getResources().getIdentifier(
                    "drawable/default_lockscreen", null, null);
            if (resId <= 0) {
                logDebug(TAG, "Can not find " + "drawable/default_lockscreen");
                resId = context.getResources().getIdentifier(
                        "android:drawable/default_lockscreen", null, null);
            }
            // If neither lookup finds the resource, openRawResource(0) throws and the error is
            // only logged, leaving the lock-screen image unchanged.
            if (resId <= 0) {
                logDebug(TAG, "Can not find " + "android:drawable/default_lockscreen");
            }
            wallpaperStream = context.getResources().openRawResource(
                    resId);
            vivoWallpaperManager.setStream(wallpaperStream);
            logDebug(TAG, "resetLockScreen success");
        } catch (Exception e) {
            e.printStackTrace();
            logDebug(TAG, "resetLockScreen error = " + e.toString());
        } finally {
            if (wallpaperStream != null) {
                try {
                    wallpaperStream.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    // demo数据检测逻辑入口
    private static void checkSaveCard(Context context) {
        // Sends assistant cards at most once per seven days. Each message asset body containing
        // the meeting or train marker has its date filled in, is encoded as an SMS PDU with the
        // asset address, and is delivered as an SMS_RECEIVED broadcast addressed only to the
        // assistant package.
        logInfo(TAG, "checkSaveCard");
        try {
            // 尝试获取存储的时间
            long sourceTime = DemoVideoApplication.getLongPref(VALUE_DEMO_CARD_TIME,
                    VideoUtil.getCorrectedTime(context) - INTERVAL_EIGHT_DAYS);
            // The stored time is read with a default of eight days before now, so a first run
            // always passes the check below.
            long currentTime = VideoUtil.getCorrectedTime(context);
            // The absolute value means a stored time more than seven days in the future also
            // triggers sending. Example: stored T and now T plus 8 days give an interval of minus
            // 8 days, over 7 in absolute value, so cards are sent.
            long interval = sourceTime - currentTime;
            if (Math.abs(interval) > INTERVAL_SEVEN_DAYS) {
                // 存储时间
                DemoVideoApplication.putPref(VALUE_DEMO_CARD_TIME, VideoUtil.getCorrectedTime(context));
                // 读取配置文件信息
                JSONArray messageJson = new JSONObject(readAssetText(context, DEMO_MESSAGE_FILE))
                        .getJSONArray(KEY_DATA);
                // The new time is saved before this loop, so if encoding or sending throws partway
                // the next run still waits seven days.
                for (int i = 0; i < messageJson.length(); i++) {
                    // Movie-only bodies don't match here; they are seeded as messages by
                    // checkSaveMessage but never sent as cards.
                    String messageBody = messageJson.getJSONObject(i).getString(Telephony.Sms.BODY);
                    if (messageBody.contains(MEETING_TIME)
                            || messageBody.contains(TRAIN_TIME)) {
                        Intent intent = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
                        // setPackage limits delivery to the assistant package; no other receiver
                        // of SMS_RECEIVED gets these broadcasts.
                        intent.setPackage("com.vivo.assistant");
                        // pdus and format are the extras an SMS_RECEIVED broadcast carries, here
                        // one PDU per message in 3GPP format.
                        Object[] pdus = new Object[1];
                        pdus[0] = SmsPduEncoder.encodePdu(
                                messageJson.getJSONObject(i).getString(Telephony.Sms.ADDRESS),
                                replaceTimePlaceholders(messageBody), false);
                        intent.putExtra("pdus", pdus);
                        intent.putExtra("format", "3gpp");
                        context.sendBroadcast(intent);
                    }
                }
            }
        } catch (Exception e) {
            logInfo(TAG, "error = " + e.toString());
            e.printStackTrace();
        }
    }

    // demo数据检测逻辑入口
    private static void checkSaveContact(Context context) {
        // Reseeds contacts only when the provider's contact count differs from the asset's entry
        // count. Current contacts are first backed up to SQLite and vCard; only if the database
        // backup returns true is the provider wiped with pm clear and the asset contacts
        // batch-inserted. Each asset contact adds a raw contact, a given-name row, a fixed note
        // row and one mobile phone row per phone entry.
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = null;
        try {
            // An unreadable asset gives an empty string, so new JSONObject throws and the outer
            // handler logs it without touching contacts.
            JSONArray jsonArray = new JSONObject(readAssetText(context, DEMO_CONTACT_FILE))
                    .getJSONArray(KEY_DATA);

            try {
                cursor = resolver.query(ContactsContract.Contacts.CONTENT_URI,
                        null, null, null);
                // A null cursor throws here and is caught by the inner handler, which leaves
                // contacts unchanged.
                logInfo(TAG, "checkSaveContact count = " + cursor.getCount());
                boolean needInsert = false;
                // Example: 12 contacts on the device and 10 in the asset trigger a full reseed; 10
                // and 10 leave the provider alone even if the names differ.
                if (cursor.getCount() != jsonArray.length()) {
                    needInsert = true;
                }
                if (cursor != null) {
                    cursor.close();
                }

                if (needInsert) {
                    logInfo(TAG, "start clear contact");
                    CallMessageDbHelper callMessageDbHelper = new CallMessageDbHelper(
                            context, DB_BACK_UP);
                    SQLiteDatabase db = callMessageDbHelper.getWritableDatabase();

                    // A failed database backup skips the wipe, so contacts are never cleared
                    // without that copy.
                    if (backupContacts(context, db)) {

                        backupContactsToVcf(context);

                        // pm clear removes the provider's whole data, not only earlier demo rows.
                        clearAppData("com.android.providers.contacts");
                        // This second cursor only feeds the log line after the wipe and is closed
                        // in finally.
                        cursor = resolver.query(ContactsContract.Contacts.CONTENT_URI,
                                null, null, null);
                        logInfo(TAG, "checkSaveContact count = " + cursor.getCount());

                        ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();

                        for (int i = 0; i < jsonArray.length(); i++) {
                            // backRef is the batch index of this contact's raw-contact insert;
                            // withValueBackReference makes each following row use the id that
                            // insert produces. Example: a first contact with two numbers uses
                            // indices 0 to 4, so the second contact's backRef is 5.
                            int backRef = operationList.size();
                            operationList.add(ContentProviderOperation
                                    .newInsert(ContactsContract.RawContacts.CONTENT_URI)
                                    .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                                    .withYieldAllowed(true).build());

                            // The asset name is stored as the given name only, so it becomes the
                            // whole display name.
                            operationList
                                    .add(ContentProviderOperation
                                            .newInsert(ContactsContract.Data.CONTENT_URI)
                                            .withValueBackReference(
                                                    ContactsContract.Data.RAW_CONTACT_ID,
                                                    backRef)
                                            .withValue(
                                                    ContactsContract.Data.MIMETYPE,
                                                    ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                                            .withValue(
                                                    ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                                                    jsonArray.getJSONObject(i).getString("name"))
                                            .withYieldAllowed(true)
                                            .build());
                            // Every seeded contact carries the same note marking it as demo data.
                            operationList
                                    .add(ContentProviderOperation
                                            .newInsert(ContactsContract.Data.CONTENT_URI)
                                            .withValueBackReference(
                                                    ContactsContract.Data.RAW_CONTACT_ID,
                                                    backRef)
                                            .withValue(
                                                    ContactsContract.Data.MIMETYPE,
                                                    ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)
                                            .withValue(
                                                    ContactsContract.CommonDataKinds.Note.NOTE,
                                                    "☆☆演示数据，非真实信息☆☆")
                                            .withYieldAllowed(true)
                                            .build());
                            // A contact whose phone array is empty gets no phone row; a missing
                            // phone key throws and aborts the whole batch before anything is
                            // applied.
                            JSONArray perNumber = jsonArray.getJSONObject(i)
                                    .getJSONArray("phone");
                            for (int j = 0; j < perNumber.length(); j++) {
                                operationList
                                        .add(ContentProviderOperation
                                                .newInsert(
                                                        ContactsContract.Data.CONTENT_URI)
                                                .withValueBackReference(
                                                        ContactsContract.Data.RAW_CONTACT_ID,
                                                        backRef)
                                                .withValue(
                                                        ContactsContract.Data.MIMETYPE,
                                                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                                                .withValue(
                                                        ContactsContract.CommonDataKinds.Phone.NUMBER,
                                                        perNumber
                                                                .getJSONObject(j)
                                                                .getString("number"))
                                                .withValue(
                                                        ContactsContract.CommonDataKinds.Phone.TYPE,
                                                        String.valueOf(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE))
                                                .withYieldAllowed(true)
                                                .build());
                            }
                        }
                        // applyBatch runs all inserts in one call; withYieldAllowed on each row
                        // lets the provider yield between operations during the long batch.
                        resolver.applyBatch(ContactsContract.AUTHORITY, operationList);
                    }
                    // Closing the helper closes the backup database opened above.
                    callMessageDbHelper.close();
                }
            } catch (Exception e) {
                logInfo(TAG, "error = " + e.toString());
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            logInfo(TAG, "error = " + e.toString());
            e.printStackTrace();
        }
        logInfo(TAG, "checkSaveContact finish");
    }

    // demo数据检测逻辑入口
    public static void checkSaveCallLog(Context context) {
        // Rebuilds the call log from the contact asset when the provider's row count differs from
        // the count saved after the last seeding; the -1 default makes the first run always seed.
        // After backing up current rows to SQLite and calllog.txt, it deletes every call and
        // inserts generated incoming calls for the asset contacts in order.
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = null;
        try {
            // Reads the contact asset, not the message asset, so generated calls always match
            // seeded contacts by name and first number.
            JSONArray callLogJson = new JSONObject(readAssetText(context, DEMO_CONTACT_FILE))
                    .getJSONArray(KEY_DATA);

            try {
                cursor = resolver.query(CallLog.Calls.CONTENT_URI,
                        null, null, null);
                // A null cursor throws here and is caught by the inner handler, leaving the call
                // log untouched.
                logInfo(TAG, "checkSaveCallLog count = " + cursor.getCount());
                // Comparing with the saved count instead of a fixed number lets the check detect
                // any call added or removed since the last seeding.
                if (cursor.getCount() != DemoVideoApplication.getLongPref(VALUE_CALL_LOG_COUNT, DEFAULT_VALUE)) {
                    CallMessageDbHelper callMessageDbHelper = new CallMessageDbHelper(
                            context, DB_BACK_UP);
                    SQLiteDatabase db = callMessageDbHelper.getWritableDatabase();
                    boolean result = backupCallLog(context, db);
                    // Only a successful database backup lets the delete below run.
                    if (result) {

                        backupCallLogToFile(context);
                        // Selection "1" deletes every call, not just earlier demo calls.
                        resolver.delete(CallLog.Calls.CONTENT_URI, "1", null);
                        // Sized to twice the contact count; each contact gets at least 2 rows, so
                        // the array is always filled. Example: 3 contacts give 6 slots; if the
                        // first takes 4 and the second draws 3, the second is cut to 2 and the
                        // third gets none.
                        ContentValues[] callLogValues = new ContentValues[callLogJson.length() * VALUE_INSIDE];

                        int contactSpaceCount;
                        int countNumber = TYPE_COUNT_FOR_CONTACT_ZERO;
                        for (int i = 0; i < callLogJson.length()
                                && countNumber < callLogJson.length() * VALUE_INSIDE; i++) {
                            // 每个联系人随机生成2到4条通话记录
                            contactSpaceCount = new Random().nextInt(VALUE_INSIDE_TWO) + VALUE_INSIDE;
                            // Both loops also test countNumber against the array length so a
                            // contact that draws 3 or 4 can't overrun the array.
                            for (int j = TYPE_COUNT_FOR_CONTACT_ZERO;
                                 j < contactSpaceCount
                                 && countNumber < callLogJson.length() * VALUE_INSIDE; j++) {
                                callLogValues[countNumber] = new ContentValues();
                                callLogValues[countNumber].put(CallLog.Calls.CACHED_NAME,
                                        callLogJson.getJSONObject(i).getString("name"));
                                // Always the first entry of the contact's phone array; a contact
                                // with an empty array throws and aborts the whole insert.
                                callLogValues[countNumber].put(CallLog.Calls.NUMBER,
                                        callLogJson.getJSONObject(i).getJSONArray("phone")
                                                .getJSONObject(TYPE_COUNT_FOR_CONTACT_ZERO)
                                                .getString(CallLog.Calls.NUMBER));
                                // Each row is one step older than the one before, so row 0 is
                                // dated now and row k is k steps back.
                                callLogValues[countNumber].put(CallLog.Calls.DATE,
                                        System.currentTimeMillis() - countNumber * CALL_LOG_TIME_STEP);
                                // nextInt(120) gives 0 to 119, plus 9, so durations run from 9 to
                                // 128 seconds.
                                callLogValues[countNumber].put(CallLog.Calls.DURATION,
                                        new Random().nextInt(VALUE_DURATION_RANGE) + VALUE_MIN_DURATION);
                                callLogValues[countNumber].put(CallLog.Calls.TYPE,
                                        CALL_TYPE_INCOMING);
                                // NEW is 0 so the generated calls don't show as unseen.
                                callLogValues[countNumber].put(CallLog.Calls.NEW,
                                        TYPE_COUNT_FOR_CONTACT_ZERO);
                                countNumber++;
                            }
                        }
                        // Saved before bulkInsert; if the insert stores every row the next count
                        // matches and reseeding stops, while a partial insert makes the next run
                        // reseed again.
                        DemoVideoApplication.putPref(VALUE_CALL_LOG_COUNT, callLogValues.length);
                        resolver.bulkInsert(CallLog.Calls.CONTENT_URI, callLogValues);
                    }
                    callMessageDbHelper.close();
                }
            } catch (Exception e) {
                logInfo(TAG, "error = " + e.toString());
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            logInfo(TAG, "error = " + e.toString());
            e.printStackTrace();
        }
        logInfo(TAG, "checkSaveCallLog finish");
    }

    // demo数据检测逻辑入口
    public static void checkSaveMessage(Context context) {
        // Reseeds messages when the inbox count differs from the asset length. The standard and
        // extended stores must both back up to SQLite, with && skipping the extended backup if the
        // first fails; then both go to text files, both are emptied, and the asset messages are
        // inserted as read inbox messages with their date markers filled.
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = null;
        try {
            JSONArray messageJson = new JSONObject(readAssetText(context, DEMO_MESSAGE_FILE))
                    .getJSONArray(KEY_DATA);

            boolean needInsert = false;
            try {
                // Only the inbox is counted, which matches the type the seeded messages get, so
                // messages in other folders don't trigger a reseed.
                cursor = resolver.query(Telephony.Sms.Inbox.CONTENT_URI, null, null, null);
                logInfo(TAG, "message count = " + cursor.getCount());
                // A null cursor throws into the handler below, leaving needInsert false, so a
                // missing provider leads to no change.
                if (cursor.getCount() != messageJson.length()) {
                    needInsert = true;
                }
            } catch (Exception e) {
                logInfo(TAG, "error = " + e.toString());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            if (needInsert) {
                logInfo(TAG, "start clear message");
                CallMessageDbHelper callMessageDbHelper = new CallMessageDbHelper(
                        context, DB_BACK_UP);
                SQLiteDatabase db = callMessageDbHelper.getWritableDatabase();
                // Each backup takes and hands back the SMS role itself; the role is then taken
                // again for the file backups, deletes and insert below.
                if (backupMessages(context, db) && backupExtendMessages(context, db)) {
                    setDefaultApplication(context, true);

                    backupMessagesToFile(context);
                    backupExtendMessagesToFile(context);

                    resolver.delete(Telephony.Sms.CONTENT_URI, "1", null);
                    // The extended store is emptied with the same match-all selection as the
                    // standard table.
                    resolver.delete(Uri.parse(VIVO_MMS_EXTENDSMSPROVIDER_ALL),
                            "1", null);

                    ContentValues[] messageValues = new ContentValues[messageJson.length()];
                    for (int i = 0; i < messageJson.length(); i++) {
                        messageValues[i] = new ContentValues();
                        messageValues[i].put(Telephony.Sms.ADDRESS, messageJson.getJSONObject(i)
                                .getString(Telephony.Sms.ADDRESS));
                        // TYPE is fixed to the inbox regardless of any type in the asset, so the
                        // next count compares like with like.
                        messageValues[i].put(Telephony.Sms.TYPE, TYPE_TEXT_DEFAULT);
                        messageValues[i].put(Telephony.Sms.BODY,
                                replaceTimePlaceholders(messageJson.getJSONObject(i).getString(Telephony.Sms.BODY)));
                        // All seeded messages get the same timestamp, taken when each row is
                        // built.
                        messageValues[i].put(Telephony.Sms.DATE, System.currentTimeMillis());
                        messageValues[i].put(Telephony.Sms.READ, VALUE_READ);
                    }
                    resolver.bulkInsert(Telephony.Sms.CONTENT_URI, messageValues);
                    // The role goes back to MMS only on this path; when a backup fails each backup
                    // call has already handed it back.
                    setDefaultApplication(context, false);
                }
                callMessageDbHelper.close();
            }
        } catch (Exception e) {
            logInfo(TAG, "error = " + e.toString());
            e.printStackTrace();
        }
        logInfo(TAG, "checkSaveMessage finish");
    }

    /**
     * Fills only the first kind of marker found, checked in the order movie, train, meeting, with
     * a date seven days from now; later kinds in the same body stay as text. Example: a body with
     * the train marker gets the month and day of a week ahead. The movie and meeting dates are
     * joined to fixed clock times.
     */
    private static String replaceTimePlaceholders(String body) {
        String timePlaceholders;
        // The time is taken on each call, so the two calls for one message can differ by the time
        // between them.
        long futureTime = System.currentTimeMillis() + INTERVAL_SEVEN_DAYS;
        timePlaceholders = String.valueOf(futureTime);
        String time;
        if (body.contains(MOVIE_TIME)) {
            time = VideoUtil.formatTimestamp(timePlaceholders, "yyyy年MM月dd日") + " 21:20";
            return body.replace(MOVIE_TIME, time);
        } else if (body.contains(TRAIN_TIME)) {
            time = VideoUtil.formatTimestamp(timePlaceholders, "MM月dd日");
            return body.replace(TRAIN_TIME, time);
        } else if (body.contains(MEETING_TIME)) {
            // Both ends of the meeting range use the same day; only the fixed clock times differ.
            time = VideoUtil.formatTimestamp(timePlaceholders, "yyyy-MM-dd") + " 15:00至" +
                    VideoUtil.formatTimestamp(timePlaceholders, "yyyy-MM-dd") + " 17:00";
            return body.replace(MEETING_TIME, time);
        }
        // With no marker present this replace finds nothing, so the body is returned unchanged.
        return body.replace(MOVIE_TIME, VideoUtil
                .formatTimestamp(timePlaceholders, "yyyy年MM月dd日") + " 21:20");
    }

    /**
     * true gives this app the default SMS role that SMS provider writes need; false hands the role
     * back to MMS. SmsApplication is a framework class outside the public SDK.
     */
    private static void setDefaultApplication(Context context, boolean needSet) {
        if (needSet) {
            SmsApplication.setDefaultApplication(context.getPackageName(), context);
        } else {
            SmsApplication.setDefaultApplication(MMS, context);
        }
    }

    /**
     * Sends a power key event through the input shell command in a child process; the process is
     * not waited on, so only a failure to start it is logged.
     */
    public static void lightScreen() {
        logInfo(TAG, "lightScreen");
        ProcessBuilder cmd;
        String[] cmds = {"input", "keyevent", "" + KeyEvent.KEYCODE_POWER};
        try {
            cmd = new ProcessBuilder(cmds);
            cmd.start();
        } catch (Exception e) {
            logInfo(TAG, "lightScreen error = " + stackTraceToString(e));
        }
    }

    /**
     * Store mode needs isDemoMode and the guide flag equal to "0"; an unset flag reads as "-1" and
     * counts as neither store nor guide mode.
     */
    public static boolean isStoreDemoMode() {
        boolean isStoreDemoMode = isDemoMode()
                && VALUE_DISABLE.equals(getSystemProperty(PROP_DEVICE_GUIDE, VALUE_UNKNOWN));
        logInfo(TAG, "isStoreDemoMode = " + isStoreDemoMode);
        return isStoreDemoMode;
    }

    /**
     * Counterpart of isStoreDemoMode that requires the guide flag to be "1".
     */
    public static boolean isGuideDemoMode() {
        boolean isGuideDemoMode = isDemoMode()
                && VALUE_ENABLE.equals(getSystemProperty(PROP_DEVICE_GUIDE, VALUE_UNKNOWN));
        logInfo(TAG, "isGuideDemoMode = " + isGuideDemoMode);
        return isGuideDemoMode;
    }

    /**
     * Joins the asset's lines without their line breaks, which JSON parsing tolerates between
     * tokens. On IOException the text read so far is returned, possibly empty, and callers then
     * fail while parsing JSON.
     */
    private static String readAssetText(Context context, String assetName) {
        StringBuilder builder = new StringBuilder();
        try {
            AssetManager assetManager = context.getAssets();
            BufferedReader bf = new BufferedReader(new InputStreamReader(assetManager.open(assetName)));
            String line;
            while ((line = bf.readLine()) != null) {
                builder.append(line);
            }
            bf.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return builder.toString();
    }

    /**
     * Obtains the hardware command service through its static getService and sends cmd, returning
     * the reply as given. An empty string means the service was missing or a call threw;
     * setDemoMode and setNormalMode treat only "ok" as success.
     */
    private static String sendVivoEmCommand(String cmd) {
        String response = "";
        try {
            String clsName = "vendor.factory.hardware.vivoem.V1_0.IVivoEm";
            // getService is static, so invoke gets a null receiver.
            Method get = Class.forName(clsName).getDeclaredMethod("getService");
            Object service = get.invoke(null);
            if (null == service) {
                logInfo(TAG, "getService IVivoEm fail");
                return response;
            }
            // The command method is looked up on the runtime class of the returned service object.
            Method command = service.getClass().getDeclaredMethod("command", String.class);
            response = (String) command.invoke(service, cmd);
        } catch (Exception e) {
            logError(TAG, "writeMethod Exception", e);
        }
        logError(TAG, "rsp:" + response);
        return response;
    }
}
