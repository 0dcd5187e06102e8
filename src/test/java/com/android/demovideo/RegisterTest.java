/*
 * Walks the submit screen through registering a phone on the StandInServer: the address chooser,
 * the form fields, the purpose dialog and the confirmation dialogs. Each test then reads the
 * stored record and the started services. pick, chooseAddress and failAndCancelAddressChange are
 * static and take the activity, so other tests can drive the same chooser. setUpPhone must run
 * first in each flow, since it sets submit and consumes the first-open FAQ screen.
 */
package com.android.demovideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.android.demovideo.demo.DetailActivity;
import com.android.demovideo.demo.FAQActivity;
import com.android.demovideo.demo.SubmitActivity;
import com.android.demovideo.demo.widget.LocationChoseDialog;
import com.android.demovideo.demo.widget.TextButtonView;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

/** Registering a new phone. */
public class RegisterTest extends AppTestBase {
    private SubmitActivity submit;

    /** Picks the row of that name in the open address chooser, once the server has filled it. */
    static void pick(String name) throws Exception {
        final ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.location_list);
        // A one-element array carries the found position out of the lambda. Rows are matched by a
        // toString ending in # plus the name, and the wait covers the server filling the list.
        final int[] position = {-1};
        waitUntil(() -> {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (list.getAdapter().getItem(i).toString().endsWith("#" + name)) {
                    position[0] = i;
                    return true;
                }
            }
            return false;
        });
        later();
        // A null view is passed to the click, and idle() then runs the work the click queued.
        list.performItemClick(null, position[0], 0);
        idle();
    }

    static void chooseAddress(android.app.Activity activity) throws Exception {
        // Three picks walk through province, city and zone, leaving the full address in the field.
        click(activity, R.id.edit_address);
        assertTrue(ShadowDialog.getLatestDialog() instanceof LocationChoseDialog);
        pick("广东省");
        pick("广州市");
        pick("天河区");
    }

    /**
     * With the address chosen, a failed province list hides the chooser's loader, and a new
     * province left without its zone clears the address.
     */
    static void failAndCancelAddressChange(android.app.Activity activity, StandInServer server) throws Exception {
        later();
        // A 1.5 s delay combined with HTTP 500 keeps the loader visible long enough to assert on
        // it before the failure toast hides it.
        server.delayMillis = 1500;
        server.failStatus = 500;
        click(activity, R.id.edit_address);
        Dialog dialog = ShadowDialog.getLatestDialog();
        later();
        assertTrue(dialog.findViewById(R.id.loading_layout).getVisibility() == android.view.View.VISIBLE);
        waitUntil(() -> "请求失败，请稍后重试".equals(toast()));
        assertFalse(dialog.findViewById(R.id.loading_layout).getVisibility() == android.view.View.VISIBLE);
        // Both values are reset so the second opening loads normally.
        server.delayMillis = 0;
        server.failStatus = 0;
        later();
        click(activity, R.id.edit_address);
        // The province tab returns the open chooser to the province list. Cancelling after only a
        // province is picked is what clears the address and disables submit.
        dialog.findViewById(R.id.text_province).performClick();
        pick("北京市");
        dialog.cancel();
        idle();
        assertEquals("", ((EditText) activity.findViewById(R.id.edit_address)).getText().toString());
        assertFalse(((TextButtonView) activity.findViewById(R.id.button_submit)).getViewClickable());
    }

    private void fillForm(String phone) throws Exception {
        chooseAddress(submit);
        ((EditText) submit.findViewById(R.id.edit_shop_name)).setText("天河店");
        ((EditText) submit.findViewById(R.id.edit_contact)).setText("张三");
        ((EditText) submit.findViewById(R.id.edit_phone)).setText(phone);
    }

    private void choosePurpose(int row) {
        click(submit, R.id.edit_state);
        ShadowDialog.getLatestDialog().findViewById(row).performClick();
        idle();
    }

    private boolean submitEnabled() {
        return ((TextButtonView) submit.findViewById(R.id.button_submit)).getViewClickable();
    }

    private void confirm() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.button_dialog_positive).performClick();
        idle();
    }

    /**
     * next(submit) takes the FAQ screen started on first opening, so later next calls see only
     * screens started by the test's own steps.
     */
    private void setUpPhone() {
        phone("860000000000002");
        submit = launch(SubmitActivity.class, new Intent());
        next(submit);
    }

    @Test
    public void firstOpenShowsFaqOnce() {
        submit = launch(SubmitActivity.class, new Intent());
        assertEquals(FAQActivity.class.getName(), next(submit).getComponent().getClassName());
        SubmitActivity again = launch(SubmitActivity.class, new Intent());
        assertEquals(null, next(again));
    }

    @Test
    public void guidePhoneIsRegisteredAfterOneConfirmation() throws Exception {
        setUpPhone();
        // The dashes and the space are stripped from the input, leaving 11 digits. Submit stays
        // off until a purpose is chosen.
        fillForm("138-0013 8000");
        assertEquals("广东省广州市天河区", ((EditText) submit.findViewById(R.id.edit_address)).getText().toString());
        assertEquals("13800138000", ((EditText) submit.findViewById(R.id.edit_phone)).getText().toString());
        assertFalse(submitEnabled());
        choosePurpose(R.id.demo_state_2);
        // demo_state_2 is stored as useage 2 and needs only one confirmation, and it starts no
        // monitor service.
        assertEquals("导购使用", ((EditText) submit.findViewById(R.id.edit_state)).getText().toString());
        assertTrue(submitEnabled());
        click(submit, R.id.button_submit);
        later();
        confirm();
        waitUntil(() -> shadowOf(submit).peekNextStartedActivity() != null);
        assertEquals(DetailActivity.class.getName(), next(submit).getComponent().getClassName());
        JsonObject record = server.machines.get("860000000000002");
        assertEquals("天河区", record.get("zone").getAsString());
        assertEquals("2", record.get("useage").getAsString());
        assertEquals("1", record.get("clientStatus").getAsString());
        assertTrue(record.has("registerTime"));
        assertFalse(startedServices().contains(DemoVideoMonitorService.class.getName()));
    }

    @Test
    public void shopPhoneNeedsASecondConfirmationAndStartsProtection() throws Exception {
        setUpPhone();
        fillForm("13800138000");
        // demo_state_1 stores useage 1. The first confirmation sends nothing, and the second
        // registers the phone and starts DemoVideoMonitorService.
        choosePurpose(R.id.demo_state_1);
        click(submit, R.id.button_submit);
        later();
        confirm();
        assertTrue(server.machines.isEmpty());
        confirm();
        waitUntil(() -> shadowOf(submit).peekNextStartedActivity() != null);
        assertEquals("1", server.machines.get("860000000000002").get("useage").getAsString());
        assertTrue(startedServices().contains(DemoVideoMonitorService.class.getName()));
    }

    @Test
    public void addressChooserFailureAndCancelledChange() throws Exception {
        setUpPhone();
        fillForm("13800138000");
        choosePurpose(R.id.demo_state_2);
        assertTrue(submitEnabled());
        failAndCancelAddressChange(submit, server);
    }

    @Test
    public void tenDigitPhoneKeepsSubmitDisabled() throws Exception {
        setUpPhone();
        // Ten digits keep submit disabled even though every other field is filled.
        fillForm("1380013800");
        choosePurpose(R.id.demo_state_2);
        assertFalse(submitEnabled());
    }
}
