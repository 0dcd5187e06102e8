/*
 * Tests the demo-mode utilities: mode checks and setters driven by system properties, switching
 * into and out of demo mode on phone and tablet, whitelisting at startup, inserting demo messages,
 * contacts and call logs with card broadcasts, backing up and clearing user data for normal use,
 * and SMS PDU encoding. System providers are replaced by FakeProvider instances registered under
 * the authorities the app uses, so tests read the rows directly. SmsRoleShadow applies to every
 * test. After each test the device type goes back to phone and the storage directories the reset
 * writes are deleted, so no backup file remains for a later test.
 */
package com.android.demovideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemProperties;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.SmsMessage;
import android.util.FtDeviceInfo;

import com.android.demovideo.demo.DemoUtil;
import com.android.demovideo.demo.mms.SmsPduEncoder;
import com.android.demovideo.util.DeviceUtil;
import com.android.demovideo.util.VideoUtil;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Demo mode and device settings, demo data, and the reset for normal use. */
@Config(shadows = SmsRoleShadow.class)
public class DeviceTest extends AppTestBase {
    /**
     * Directories under external storage that the demo data and backups write into.
     */
    private static final String[] STORAGE = {"/storage/emulated/0/.DemoBackupFile", "/storage/emulated/0/DemoVideo",
            "/storage/emulated/0/.DemoFile"};
    private FakeProvider whitelist;
    private FakeProvider background;

    @Override
    protected void beforeStartup() {
        // The demo property is on before startup, so startup takes its demo-mode path.
        ShadowSystemProperties.override("ro.device.demo", "1");
        // Providers are registered before startup so that startup's whitelist and
        // background-permission calls reach them.
        whitelist = Robolectric.setupContentProvider(FakeProvider.class, "com.vivo.upslide.speedup.provider");
        background = Robolectric.setupContentProvider(FakeProvider.class, "com.vivo.permissionmanager.provider.permission");
        // The app's row starts with currentstate 1; the startup test expects it to become 0.
        background.add("pkgname", "com.android.demovideo", "currentstate", 1);
    }

    @After
    public void cleanStorage() throws Exception {
        // deviceType is a static field shared across tests, so a tablet setting would otherwise
        // leak into later tests.
        FtDeviceInfo.deviceType = "phone";
        for (String path : STORAGE) {
            File dir = new File(path);
            if (dir.exists()) {
                // Reverse order deletes files before their parent directories, because File.delete
                // fails on a directory that is not empty.
                Files.walk(dir.toPath()).sorted(java.util.Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
            }
        }
    }

    @Test
    public void modesFollowTheProperties() {
        // With the demo property at 0, setStoreMode does not make store demo mode report true.
        ShadowSystemProperties.override("ro.device.demo", "0");
        assertFalse(DemoUtil.isDemoMode());
        DemoUtil.setStoreMode(app);
        assertFalse(DemoUtil.isStoreDemoMode());
        ShadowSystemProperties.override("ro.device.demo", "1");
        assertTrue(DemoUtil.isDemoMode());
        assertTrue(DemoUtil.isStoreDemoMode());
        assertFalse(DemoUtil.isGuideDemoMode());
        // Setting guide mode writes "1" to the guide property; guide and store mode then exclude
        // each other.
        DemoUtil.setGuideMode(app);
        assertEquals("1", SystemProperties.get("persist.sys.device_guide"));
        assertTrue(DemoUtil.isGuideDemoMode());
        assertFalse(DemoUtil.isStoreDemoMode());
        DemoUtil.enableDeviceShow();
        assertEquals("true", SystemProperties.get("persist.sys.vivo.show.device"));
        DemoUtil.disableDeviceShow();
        assertEquals("false", SystemProperties.get("persist.sys.vivo.show.device"));
        ShadowSystemProperties.override("sys.demo.device", "success");
        assertTrue(DemoUtil.isSysDemoDevice());
    }

    @Test
    public void phoneSwitchesThroughTheFactoryServiceAndTabletThroughInit() {
        assertFalse(DeviceUtil.isTablet());
        assertTrue(DemoUtil.setDemoMode());
        assertTrue(DemoUtil.setNormalMode());
        // On a phone ctl.restart stays unset, which SystemProperties.get reads as the empty
        // string.
        assertEquals("", SystemProperties.get("ctl.restart"));
        FtDeviceInfo.deviceType = "tablet";
        assertTrue(DeviceUtil.isTablet());
        assertTrue(DemoUtil.setDemoMode());
        // On a tablet each switch writes the name of a service to restart to ctl.restart.
        assertEquals("pcbaconfig_demo", SystemProperties.get("ctl.restart"));
        assertTrue(DemoUtil.setNormalMode());
        assertEquals("pcbaconfig_no_demo", SystemProperties.get("ctl.restart"));
    }

    @Test
    public void startupInDemoModeWhitelistsTheAppAndAllowsItInBackground() throws Exception {
        // Polls because startup's provider work is not assumed to be done after the single idle in
        // startApp.
        waitUntil(() -> VideoUtil.isCurrentAppInWhiteList(app, app.getPackageName()));
        waitUntil(() -> VideoUtil.isPackageAllowedInBackground(app, app.getPackageName()));
        // Startup changed the app's background state from 1 to 0.
        assertEquals("0", background.rows.get(0).getAsString("currentstate"));
        VideoUtil.removePackageFromWhiteList(app, app.getPackageName());
        assertFalse(VideoUtil.isCurrentAppInWhiteList(app, app.getPackageName()));
    }

    private static String date(String pattern) {
        // Formats the time seven days ahead with the pattern, matching the dates in the demo
        // texts.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(System.currentTimeMillis() + 7L * 24 * 3600 * 1000);
    }

    @Test
    public void resetDemoDataInsertsTheDemoDataAndBroadcastsTheCards() throws Exception {
        FakeProvider sms = Robolectric.setupContentProvider(FakeProvider.class, "sms");
        Robolectric.setupContentProvider(FakeProvider.class, "com.vivo.mms.extendsmsprovider");
        FakeProvider contacts = Robolectric.setupContentProvider(FakeProvider.class, ContactsContract.AUTHORITY);
        FakeProvider calls = Robolectric.setupContentProvider(FakeProvider.class, CallLog.AUTHORITY);
        // Old rows are seeded so the test can see which ones the reset removes.
        sms.add("address", "10010", "body", "旧短信", "date", 1, "type", 1, "person", 0);
        calls.add("type", 1, "name", "旧", "number", "10010", "date", 1, "duration", 5);
        contacts.add("display_name", "王五", "has_phone_number", 1, "contact_id", 1, "data1", "13800000000");
        // Registers a home activity with a MAIN, DEFAULT and HOME filter so the reset can resolve
        // and start a home intent.
        ComponentName home = new ComponentName("com.example.home", "com.example.home.Home");
        IntentFilter homeFilter = new IntentFilter(Intent.ACTION_MAIN);
        homeFilter.addCategory(Intent.CATEGORY_DEFAULT);
        homeFilter.addCategory(Intent.CATEGORY_HOME);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(home);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(home, homeFilter);
        DemoVideoApplication.resetPhone();
        waitUntil(() -> cards().size() == 2);
        // A further 100 ms of looper time lets delayed broadcasts run before they are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent preferHome = null;
        // Keeps the last default-app broadcast if there are several.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("vivo.intent.action.update_defaultapp".equals(intent.getAction())) {
                preferHome = intent;
            }
        }
        assertEquals("com.bbk.launcher2", preferHome.getStringExtra("packageName"));
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

        List<String> bodies = new ArrayList<>();
        for (ContentValues row : sms.rows) {
            bodies.add(row.getAsString("body"));
        }
        // The sms table ends with exactly four bodies, two of them dated a week ahead.
        assertEquals(4, bodies.size());
        assertTrue(bodies.toString(), bodies.contains("【电影票】您已成功购买" + date("yyyy年MM月dd日") + " 21:20的电影票，请提前15分钟到影院取票。"));
        assertTrue(bodies.contains("【会议通知】产品培训会将于" + date("yyyy-MM-dd") + " 15:00至" + date("yyyy-MM-dd") + " 17:00在三楼会议室举行，请准时参加。"));
        assertTrue(new File("/storage/emulated/0/.DemoBackupFile/MessageBackup/message.txt").exists());

        int names = 0;
        for (ContentValues row : contacts.rows) {
            // Counting by given name checks that the demo contact was inserted once and not twice.
            if ("李四".equals(row.getAsString(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME))) {
                names++;
            }
        }
        assertEquals(1, names);
        // At least six call rows exist and none is the seeded old row, so the old call log was
        // cleared.
        assertTrue(calls.rows.size() >= 6);
        for (ContentValues row : calls.rows) {
            assertFalse("旧".equals(row.getAsString("name")));
        }

        // Every cursor the contacts provider handed out was closed.
        assertAllClosed(contacts);
        List<String> cards = cards();
        assertTrue(cards.toString(), cards.contains("12306 【铁路客服】您已购" + date("MM月dd日") + "G1234次车票，请携带身份证按时乘车。"));
    }

    private static void assertAllClosed(FakeProvider provider) {
        for (android.database.Cursor cursor : provider.cursors) {
            assertTrue(cursor.isClosed());
        }
    }

    private List<String> cards() {
        // Each card is an SMS_RECEIVED broadcast sent only to one package; its first PDU is
        // decoded as 3GPP into "address body".
        List<String> cards = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("android.provider.Telephony.SMS_RECEIVED".equals(intent.getAction())) {
                assertEquals("com.vivo.assistant", intent.getPackage());
                SmsMessage message = SmsMessage.createFromPdu((byte[]) ((Object[]) intent.getSerializableExtra("pdus"))[0], "3gpp");
                cards.add(message.getOriginatingAddress() + " " + message.getMessageBody());
            }
        }
        return cards;
    }

    @Test
    public void resetForNormalBacksUpAndClears() throws Exception {
        FakeProvider sms = Robolectric.setupContentProvider(FakeProvider.class, "sms");
        FakeProvider contacts = Robolectric.setupContentProvider(FakeProvider.class, ContactsContract.AUTHORITY);
        FakeProvider calls = Robolectric.setupContentProvider(FakeProvider.class, CallLog.AUTHORITY);
        // A fixed local time, so the backup line's date can be checked with its seconds, as
        // 15:30:00.
        long afternoon = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).parse("2026-05-04 15:30").getTime();
        sms.add("address", "10010", "body", "账单", "date", afternoon, "type", 1, "person", 0);
        contacts.add("display_name", "王五", "has_phone_number", 1, "contact_id", 1, "data1", "13800000000");
        calls.add("type", 1, "name", "甲", "number", "1", "date", afternoon, "duration", 0);
        calls.add("type", 1, "name", "乙", "number", "2", "date", 1, "duration", 5);
        calls.add("type", 1, "name", "丙", "number", "3", "date", 1, "duration", 65);
        // Durations of 0, 5, 65 and 3725 s must be written as 00:00, 00:05, 01:05 and 01:02:05;
        // 3725 s is 1 h 2 min 5 s.
        calls.add("type", 1, "name", "丁", "number", "4", "date", 1, "duration", 3725);
        DemoUtil.resetForNormal(app);

        String callLog = new String(Files.readAllBytes(new File("/storage/emulated/0/.DemoBackupFile/CallLogBackup/calllog.txt").toPath()), StandardCharsets.UTF_8);
        assertTrue(callLog, callLog.contains("甲--1--2026-05-04 15:30:00--00:00"));
        assertTrue(callLog.contains("--00:05"));
        assertTrue(callLog.contains("--01:05"));
        assertTrue(callLog.contains("--01:02:05"));
        // Contacts are backed up as a vCard holding the name and number.
        String vcf = new String(Files.readAllBytes(new File("/storage/emulated/0/.DemoBackupFile/ContactBackup/contact.vcf").toPath()), StandardCharsets.UTF_8);
        assertTrue(vcf, vcf.contains("FN:王五") && vcf.contains("13800000000"));
        assertTrue(new String(Files.readAllBytes(new File("/storage/emulated/0/.DemoBackupFile/MessageBackup/message.txt").toPath()),
                StandardCharsets.UTF_8).contains("账单--2026-05-04 15:30:00"));
        // Messages and calls are empty after the backup, while contacts are only checked for
        // closed cursors.
        assertTrue(sms.rows.isEmpty());
        assertTrue(calls.rows.isEmpty());
        assertAllClosed(contacts);
    }

    @Test
    public void smsPdusDecodeInGsmAndUcs2() {
        // With the flag false the message class is UNKNOWN and with true it is CLASS_0; in both
        // cases the address and body come back unchanged, including Chinese text and '@' in UCS-2.
        SmsMessage gsm = SmsMessage.createFromPdu(SmsPduEncoder.encodePdu("+8613800138000", "Meeting at 3pm (room 12)", false), "3gpp");
        assertEquals("+8613800138000", gsm.getOriginatingAddress());
        assertEquals("Meeting at 3pm (room 12)", gsm.getMessageBody());
        assertEquals(SmsMessage.MessageClass.UNKNOWN, gsm.getMessageClass());
        SmsMessage ucs2 = SmsMessage.createFromPdu(SmsPduEncoder.encodePdu("10086", "会议@三楼", true), "3gpp");
        assertEquals("10086", ucs2.getOriginatingAddress());
        assertEquals("会议@三楼", ucs2.getMessageBody());
        assertEquals(SmsMessage.MessageClass.CLASS_0, ucs2.getMessageClass());
    }
}
