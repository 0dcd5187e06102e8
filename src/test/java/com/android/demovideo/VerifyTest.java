/*
 * Covers the report screen and the verify screen's password check against the StandInServer. enter
 * types into the password field and presses verify, and tip reads the line under the field where
 * the wrong-password and lock-out messages appear. Tests then wait on that tip or on the next
 * started screen. The registered-phone case seeds server.machines first and checks that the reply
 * is passed on and cached in encrypted form in preferences.
 */
package com.android.demovideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.method.PasswordTransformationMethod;
import android.widget.BbkMoveBoolButton;
import android.widget.EditText;
import android.widget.TextView;

import com.android.demovideo.demo.DetailActivity;
import com.android.demovideo.demo.ReportActivity;
import com.android.demovideo.demo.SubmitActivity;
import com.android.demovideo.demo.VerifyActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystemProperties;

/** The report screen and the password check. */
public class VerifyTest extends AppTestBase {
    private VerifyActivity verify;

    private void enter(String password) {
        later();
        ((EditText) verify.findViewById(R.id.password_edit_text)).setText(password);
        click(verify, R.id.button_verify);
    }

    private String tip() {
        return ((TextView) verify.findViewById(R.id.password_edit_tip)).getText().toString();
    }

    @Test
    public void reportScreenTitleSwitchAndButtons() {
        // With ro.device.demo set to 1, the protection switch starts checked, and turning it off
        // stores demo_protect as false.
        ShadowSystemProperties.override("ro.device.demo", "1");
        ReportActivity report = launch(ReportActivity.class, new Intent());
        assertEquals("演示机上报", ((TextView) report.findViewById(R.id.text_title)).getText().toString());
        BbkMoveBoolButton protect = report.findViewById(R.id.button_protect_switch);
        assertTrue(protect.isChecked());
        protect.performClick();
        assertFalse(DemoVideoApplication.getBooleanPref("demo_protect", true));
        click(report, R.id.button_report);
        // The report button opens the verify screen and finishes the report screen.
        assertEquals(VerifyActivity.class.getName(), next(report).getComponent().getClassName());
        assertTrue(report.isFinishing());
    }

    @Test
    public void guideModeHidesProtectRow() {
        ShadowSystemProperties.override("ro.device.demo", "1");
        // persist.sys.device_guide set to 1 hides the protection row altogether.
        ShadowSystemProperties.override("persist.sys.device_guide", "1");
        ReportActivity report = launch(ReportActivity.class, new Intent());
        assertFalse(visible(report, R.id.protect_layout));
    }

    @Test
    public void wrongPasswordShowsTip() throws Exception {
        verify = launch(VerifyActivity.class, new Intent());
        // The password field must mask its input.
        assertTrue(((EditText) verify.findViewById(R.id.password_edit_text)).getTransformationMethod() instanceof PasswordTransformationMethod);
        enter("000000");
        waitUntil(() -> visible(verify, R.id.password_edit_tip));
        assertEquals("密码错误，请重新输入", tip());
        // A wrong password registers nothing on the server.
        assertEquals(0, server.machines.size());
    }

    @Test
    public void tenthWrongPasswordLocksForTenMinutesAcrossReopening() throws Exception {
        verify = launch(VerifyActivity.class, new Intent());
        for (int i = 1; i <= 10; i++) {
            final int attempt = i;
            enter("000000");
            // Attempts one to nine wait for the tip to appear, and the tenth waits for the
            // lock-out text instead.
            waitUntil(() -> attempt == 10 ? tip().startsWith("密码错误次数过多") : visible(verify, R.id.password_edit_tip));
        }
        // The 10-minute lock shows as 9 minutes and 5x seconds, so the check holds only if it runs
        // within about 10 s of the tenth attempt.
        assertTrue(tip(), tip().matches("密码错误次数过多，请9分5\\d秒后再试"));
        verify.finish();
        // Reopening still shows the lock, and even the right password leaves verify disabled.
        verify = launch(VerifyActivity.class, new Intent());
        assertTrue(tip(), tip().matches("密码错误次数过多，请9分5\\d秒后再试"));
        ((EditText) verify.findViewById(R.id.password_edit_text)).setText(PASSWORD);
        assertFalse(((com.android.demovideo.demo.widget.TextButtonView) verify.findViewById(R.id.button_verify)).getViewClickable());
    }

    @Test
    public void rightPasswordOnNewPhoneOpensSubmit() throws Exception {
        verify = launch(VerifyActivity.class, new Intent());
        enter(PASSWORD);
        waitUntil(() -> shadowOf(verify).peekNextStartedActivity() != null);
        assertEquals(SubmitActivity.class.getName(), next(verify).getComponent().getClassName());
    }

    @Test
    public void rightPasswordOnRegisteredPhoneOpensDetailAndCachesIt() throws Exception {
        JsonObject record = phone("860000000000001", "clientStatus", "1", "store", "天河店");
        // The record is put in server.machines so the server reports the phone as registered.
        server.machines.put("860000000000001", record);
        verify = launch(VerifyActivity.class, new Intent());
        enter(PASSWORD);
        waitUntil(() -> shadowOf(verify).peekNextStartedActivity() != null);
        Intent detail = next(verify);
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertTrue(detail.getStringExtra("phoneDetailJson").contains("天河店"));
        // The reply is cached as lastInfo in encrypted form, and lastTime is set to a positive
        // value.
        String cached = DemoVideoApplication.getStringPref("lastInfo", "");
        assertNotEquals("", cached);
        assertTrue(app.getRequestManager().decryptString(cached).contains("天河店"));
        assertTrue(DemoVideoApplication.getLongPref("lastTime", 0) > 0);
    }
}
