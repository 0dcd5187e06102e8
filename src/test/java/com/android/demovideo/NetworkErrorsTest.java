/*
 * Drives the screens through failure cases against the StandInServer and checks how each one
 * reacts. The fields server.delayMillis, server.failStatus and server.failCode choose the failure
 * for each test. The HttpManager channel API is also called directly, with no screen in between.
 * The last test reads Robolectric's log store to check the tags and levels DemoVideoHelper writes.
 */
package com.android.demovideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;
import android.widget.BbkMoveBoolButton;
import android.widget.EditText;

import com.android.demovideo.demo.DetailActivity;
import com.android.demovideo.demo.FAQActivity;
import com.android.demovideo.demo.VerifyActivity;
import com.android.demovideo.demo.network.HttpManager;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** The error paths the screens handle, and the log front. */
public class NetworkErrorsTest extends AppTestBase {

    /**
     * Types the password and presses verify on a fresh verify screen, with later() run between the
     * two. The screen is returned so callers can wait on what it starts.
     */
    private VerifyActivity verifyWith(String password) {
        VerifyActivity verify = launch(VerifyActivity.class, new Intent());
        ((EditText) verify.findViewById(R.id.password_edit_text)).setText(password);
        later();
        click(verify, R.id.button_verify);
        return verify;
    }

    @Test
    public void noNetworkShowsItsToast() {
        // With no active network, the no-network toast is expected rather than any request toast.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        verifyWith(PASSWORD);
        assertEquals("网络不可用，请检查网络设置", toast());
    }

    @Test
    public void repeatedRequestWhileOneIsRunningIsRefused() throws Exception {
        // A 1.5 s reply delay keeps the first request open while the second click lands. The final
        // wait lets that first reply arrive and start the next screen.
        server.delayMillis = 1500;
        VerifyActivity verify = verifyWith(PASSWORD);
        later();
        click(verify, R.id.button_verify);
        assertEquals("请求正在处理中，请稍候", toast());
        assertFalse(app.getRequestManager().isIdle(1000));
        assertTrue(visible(verify, R.id.loading_layout));
        waitUntil(() -> shadowOf(verify).peekNextStartedActivity() != null);
    }

    @Test
    public void silentServerTimesOut() throws Exception {
        // Sixteen seconds without a reply is expected to end in a timeout, after which no next
        // screen may have started.
        server.delayMillis = 16000;
        VerifyActivity verify = verifyWith(PASSWORD);
        // The probe that follows the timeout is answered at once.
        Thread.sleep(3000);
        server.delayMillis = 0;
        waitUntil(() -> "请求失败，请稍后重试".equals(toast()));
        assertEquals(null, shadowOf(verify).peekNextStartedActivity());
    }

    @Test
    public void httpErrorShowsRequestErrorAndHidesLoading() throws Exception {
        // The loading layout shown during the request must be hidden again once the failure toast
        // appears.
        server.failStatus = 500;
        VerifyActivity verify = verifyWith(PASSWORD);
        waitUntil(() -> "请求失败，请稍后重试".equals(toast()));
        assertFalse(visible(verify, R.id.loading_layout));
    }

    @Test
    public void serverErrorCodeShowsRequestError() throws Exception {
        server.failCode = 7;
        // The FAQ screen requests on launch, so failCode alone, with no click, must lead to the
        // failure toast.
        launch(FAQActivity.class, new Intent());
        waitUntil(() -> "请求失败，请稍后重试".equals(toast()));
    }

    @Test
    public void refusedDemoSwitchIsTurnedBack() throws Exception {
        JsonObject record = phone("860000000000008", "clientStatus", "0", "status", "0");
        Intent intent = new Intent().putExtra("phoneDetailJson", record.toString());
        DetailActivity detail = launch(DetailActivity.class, intent);
        // failCode is set only after launch, so just the switch request is refused.
        server.failCode = 3;
        BbkMoveBoolButton demoSwitch = detail.findViewById(R.id.button_switch);
        later();
        demoSwitch.performClick();
        // The switch flips on at once and returns to off only when the refusal arrives.
        assertTrue(demoSwitch.isChecked());
        waitUntil(() -> !demoSwitch.isChecked());
        assertEquals("开启演示模式失败", toast());
        // The switch can be tried again, after a refusal and after an HTTP error.
        server.failStatus = 500;
        // failStatus 500 stays set for both rounds, so each round must flip on and revert again.
        for (int i = 0; i < 2; i++) {
            later();
            demoSwitch.performClick();
            assertTrue(demoSwitch.isChecked());
            waitUntil(() -> !demoSwitch.isChecked());
        }
    }

    @Test
    public void unknownTypeAndUnregisteredChannelReportNothingButError() throws Exception {
        HttpManager manager = new HttpManager(app);
        List<String> results = new ArrayList<>();
        manager.registerCallback(3000, new HttpManager.ResponseListener() {
            public void onSuccess(int type, JSONObject result) {
                results.add("ok " + type);
            }

            public void onWait(int type) {
            }

            public void onFailure(int type, int error) {
                results.add("error " + type + " " + error);
            }
        });
        // Type 99 is not a known request, and the listener sees exactly one failure, with error 3,
        // for it.
        manager.request(3000, 99, new HashMap<>());
        idle();
        assertEquals("[error 99 3]", results.toString());
        // Unregistering right after sending type 11 drops its reply. After 500 ms and an idle,
        // nothing more is recorded and the channel reports idle.
        manager.request(3000, 11, new HashMap<>());
        manager.unregisterCallback(3000);
        Thread.sleep(500);
        idle();
        assertEquals(1, results.size());
        assertTrue(manager.isIdle(3000));
    }

    @Test
    public void logFrontTagsAndShiftsLevels() {
        DemoVideoHelper.logInfo("Tag", "a");
        DemoVideoHelper.logWarn("Tag", "b");
        DemoVideoHelper.logDebug("Tag", "c");
        DemoVideoHelper.logError("Tag", "d");
        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("_V_Tag");
        assertEquals(4, items.size());
        // Levels shift one step down: info logs at DEBUG, warn at INFO and debug at VERBOSE, while
        // error stays ERROR. The tag gains the _V_ prefix and the message a DemoVideoHelper
        // prefix.
        assertEquals(Log.DEBUG, items.get(0).type);
        assertEquals("===DemoVideoHelper==a", items.get(0).msg);
        assertEquals(Log.INFO, items.get(1).type);
        assertEquals(Log.VERBOSE, items.get(2).type);
        assertEquals(Log.ERROR, items.get(3).type);
    }
}
