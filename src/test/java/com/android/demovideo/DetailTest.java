/*
 * Exercises the phone detail screen against a record registered on the server: fetching and
 * binding details, taking details from the intent, the demo mode switch, the purpose change, the
 * change-info screen and the FAQ list. The tests share the JsonObject put into server.machines, so
 * changes the server makes show up in record and can be asserted on directly. later() comes before
 * each second request of one type, because repeats within 500 ms are dropped. JUnit runs the base
 * class's startApp before this @Before, so the server and app are already up here.
 */
package com.android.demovideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.PowerManager;
import android.os.SystemProperties;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.widget.BbkMoveBoolButton;
import android.widget.ListView;
import android.widget.TextView;

import com.android.demovideo.demo.ChangeActivity;
import com.android.demovideo.demo.DetailActivity;
import com.android.demovideo.demo.FAQActivity;
import com.android.demovideo.demo.widget.CustomTextView;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Phone details, changing them, and the FAQ. */
public class DetailTest extends AppTestBase {
    private static final String IMEI = "860000000000003";
    private JsonObject record;

    @Before
    public void registeredPhone() {
        DemoVideoApplication.putPref("firstTimeToFAQ", true);
        // clientStatus "1" and useage "2" are the values that the first test sees as the switch on
        // and guide use.
        record = phone(IMEI, "province", "广东省", "city", "广州市", "zone", "天河区", "store", "天河店", "username", "张三",
                "phone", "13800138000", "clientStatus", "1", "useage", "2", "status", "0", "registerTime", "1700000000000");
        server.machines.put(IMEI, record);
    }

    private DetailActivity openDetail() throws Exception {
        DetailActivity detail = launch(DetailActivity.class, new Intent());
        // The store name only appears once the fetched response has been bound, so this waits for
        // the fetch.
        waitUntil(() -> text(detail, R.id.report_info_content).contains("天河店"));
        return detail;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void detailsAreFetchedBoundAndCached() throws Exception {
        DetailActivity detail = openDetail();
        assertEquals(IMEI, text(detail, R.id.report_imei_content));
        assertTrue(text(detail, R.id.report_time_content).endsWith("日"));
        assertEquals("导购使用", text(detail, R.id.text_current_state));
        assertTrue(((BbkMoveBoolButton) detail.findViewById(R.id.button_switch)).isChecked());
        // Binding a record with useage "2" turns guide mode on through this property.
        assertEquals("1", SystemProperties.get("persist.sys.device_guide"));
        // The details are cached encrypted under "lastInfo"; decrypting them through the request
        // manager must give text that holds the IMEI.
        assertTrue(app.getRequestManager().decryptString(DemoVideoApplication.getStringPref("lastInfo", "")).contains(IMEI));
    }

    @Test
    public void detailsFromTheIntentOfThisPhoneNeedNoRequest() {
        record.addProperty("store", "意图店");
        Intent intent = new Intent().putExtra("phoneDetailJson", record.toString());
        // With every request failing with 500, the intent's store name can only appear if the
        // screen uses the intent's details without fetching.
        server.failStatus = 500;
        DetailActivity detail = launch(DetailActivity.class, intent);
        assertTrue(text(detail, R.id.report_info_content).contains("意图店"));
    }

    @Test
    public void switchingDemoModeOnSavesAndOpensIt() throws Exception {
        // clientStatus "0" makes the switch start unchecked.
        record.addProperty("clientStatus", "0");
        DetailActivity detail = openDetail();
        BbkMoveBoolButton demoSwitch = detail.findViewById(R.id.button_switch);
        assertFalse(demoSwitch.isChecked());
        // The detail fetch has just run, so the clock is moved on before the switch sends its own
        // request.
        later();
        demoSwitch.performClick();
        // The server record flips to "1" once the switch's request is accepted.
        waitUntil(() -> "1".equals(record.get("clientStatus").getAsString()));
        waitUntil(() -> "开启演示模式成功".equals(toast()));
        // Five seconds of looper time let the delayed reboot run, and it is recorded with the
        // reason "demoModeSwitch".
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("[demoModeSwitch]", shadowOf(app.getSystemService(PowerManager.class)).getRebootReasons().toString());
    }

    @Test
    public void changingPurposeToShopStartsProtection() throws Exception {
        DetailActivity detail = openDetail();
        click(detail, R.id.item_state);
        // Choosing the first state option opens a second, confirming dialog, found by its title
        // view.
        ShadowDialog.getLatestDialog().findViewById(R.id.demo_state_1).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.dialog_title) != null);
        later();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_dialog_positive).performClick();
        waitUntil(() -> "门店演示".equals(text(detail, R.id.text_current_state)));
        // Shop demo is useage "1"; it clears guide mode, sets the no-charge-protect property to
        // "0" and starts the monitor service.
        assertEquals("1", record.get("useage").getAsString());
        assertEquals("0", SystemProperties.get("persist.sys.device_guide"));
        assertEquals("0", SystemProperties.get("sys.demo.no_charge_protect"));
        assertTrue(startedServices().contains(DemoVideoMonitorService.class.getName()));
    }

    @Test
    public void changedInfoIsSavedAndRefetched() throws Exception {
        DetailActivity detail = openDetail();
        click(detail, R.id.button_change);
        Intent change = next(detail);
        // The change screen is built from the intent that the detail screen started.
        ChangeActivity activity = Robolectric.buildActivity(ChangeActivity.class, change).setup().get();
        assertEquals("修改门店信息", text(activity, R.id.text_title));
        RegisterTest.chooseAddress(activity);
        ((TextView) activity.findViewById(R.id.edit_shop_name)).setText("新店");
        // Moves past the 500 ms window before submitting.
        later();
        click(activity, R.id.button_submit);
        // Submitting finishes the change screen once the server accepts it, with RESULT_OK.
        waitUntil(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("新店", record.get("store").getAsString());
        later();
        // Handing the result back makes the detail screen fetch again and show the new store.
        shadowOf(detail).receiveResult(change, Activity.RESULT_OK, new Intent());
        waitUntil(() -> text(detail, R.id.report_info_content).contains("新店"));
    }

    @Test
    public void changeScreenAddressChooserFailureAndCancelledChange() throws Exception {
        DetailActivity detail = openDetail();
        click(detail, R.id.button_change);
        ChangeActivity activity = Robolectric.buildActivity(ChangeActivity.class, next(detail)).setup().get();
        RegisterTest.failAndCancelAddressChange(activity, server);
    }

    @Test
    public void faqListsQuestionsWithMarkup() throws Exception {
        FAQActivity faq = launch(FAQActivity.class, new Intent());
        ListView list = faq.findViewById(R.id.list_faq);
        // The server answers with two FAQ entries.
        waitUntil(() -> list.getAdapter().getCount() == 2);
        android.view.View row = list.getAdapter().getView(0, null, list);
        CharSequence answer = ((CustomTextView) row.findViewById(R.id.text_answer)).getText();
        assertEquals("手机空闲时自动播放演示视频，吸引顾客体验。", answer.toString());
        // The markup in the answers becomes spans: one ForegroundColorSpan in the first answer and
        // one RelativeSizeSpan in the second.
        assertEquals(1, ((Spanned) answer).getSpans(0, answer.length(), ForegroundColorSpan.class).length);
        CharSequence big = ((CustomTextView) list.getAdapter().getView(1, null, list).findViewById(R.id.text_answer)).getText();
        assertEquals(1, ((Spanned) big).getSpans(0, big.length(), RelativeSizeSpan.class).length);
    }
}
