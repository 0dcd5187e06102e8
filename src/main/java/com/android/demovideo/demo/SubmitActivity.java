/*
 * Collects the store registration form for demo use (address, store name, contact, phone and demo
 * purpose) and submits it through presenter under REQUEST_CODE. The address comes either from
 * LocationChoseDialog, which drives requests 2, 3 and 4 to load the province, city and zone lists,
 * or from a QR scan whose address is checked with request 5. getPostParam builds the body for each
 * request type, and onSuccess routes each response by the same type number. The submit button is
 * enabled only while isFormValid holds, rechecked by afterTextChanged on every watched field.
 * Submission passes one or two confirmation dialogs before request 6, whose success starts or
 * stops the demo monitor service and opens DetailActivity.
 */
package com.android.demovideo.demo;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.demovideo.DemoVideoApplication;
import com.android.demovideo.DemoVideoHelper;
import com.android.demovideo.R;
import com.android.demovideo.demo.widget.DemoStateDialog;
import com.android.demovideo.demo.widget.LocationChoseDialog;
import com.android.demovideo.demo.widget.SubmitEnsureDialog;
import com.android.demovideo.demo.widget.TextButtonView;
import com.android.demovideo.demo.widget.TwoButtonDialog;
import com.android.demovideo.util.ProductUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SubmitActivity extends BaseActivity implements TextWatcher {

    /**
     * Used both as the presenter callback key and as the request code of every
     * startActivityForResult here (FAQ, QR scan, settings), so onActivityResult handles all of
     * them in one branch.
     */
    private static int REQUEST_CODE = 2000;

    private EditText addressEdit;
    private EditText shopNameEdit;//门店名称
    private EditText contactEdit;
    private EditText phoneEdit;
    private EditText stateEdit;//演示目的
    private TextView tipView;
    private TextButtonView submitButton;
    private DemoStateDialog stateDialog;

    /**
     * Empty until chosen. The address dialog fills them step by step, a QR payload fills all three
     * at once, and a failed request 5 clears them.
     */
    private String province = "";
    private String city = "";
    private String zone = "";

    /**
     * Created by initAddressDialog in onCreate, so it exists before the address field can be
     * tapped.
     */
    private LocationChoseDialog addressDialog = null;

    /**
     * "0" means no purpose chosen, "1" shop and "2" guide. It is sent as useage in request 6, and
     * the form stays invalid while it is "0".
     */
    private String demoState = "0";

    /**
     * Builds the request body for each postType. Type 2 sends nothing, 3 sends province, 4 adds
     * city, 5 adds zone, and 6 sends the trimmed form, the ProductUtil device values, clientStatus
     * "1", the stored location preferences and useage. Any other type returns an empty map.
     * Example: after picking province P and city C, type 4 gives {province=P, city=C}.
     */
    private Map<String, String> getPostParam(int postType) {
        DemoVideoHelper.logInfo("SubmitActivity", "===getPostParam===");

        final Map<String, String> postParam = new HashMap<>();
        switch (postType) {
            case 2:

                break;
            case 3:
                postParam.put("province", province);
                break;
            case 4:
                postParam.put("province", province);
                postParam.put("city", city);
                break;
            case 5:
                postParam.put("province", province);
                postParam.put("city", city);
                postParam.put("zone", zone);
                break;
            case 6:
                postParam.put("imei", ProductUtil.getImei(this.getApplicationContext()));
                postParam.put("model", ProductUtil.getBbkModel());
                postParam.put("version", ProductUtil.getVersion());
                postParam.put("province", province);
                postParam.put("city", city);
                postParam.put("zone", zone);
                postParam.put("store", shopNameEdit.getText().toString().trim());
                postParam.put("username", contactEdit.getText().toString().trim());
                postParam.put("phone", phoneEdit.getText().toString().trim());
                postParam.put("clientStatus", "1");
                postParam.put("longitude", DemoVideoApplication.getStringPref("longitude", ""));
                postParam.put("latitude", DemoVideoApplication.getStringPref("latitude", ""));
                postParam.put("location", DemoVideoApplication.getStringPref("location", ""));
                postParam.put("useage", demoState);
                break;
            default:
                break;
        }

        return postParam;
    }

    /**
     * Preselects index 0 for "1" and index 1 for "2"; with "0" the dialog keeps its own default.
     * Picking an option sets demoState, writes the label into stateEdit, which reruns
     * afterTextChanged and so the validity check, then dismisses the dialog.
     */
    private void showDemoStateDialog(String demoState) {
        stateDialog = new DemoStateDialog(this);
        stateDialog.setCanceledOnTouchOutside(true);
        if (demoState.equals("1")) {
            stateDialog.setState(0);
        } else if (demoState.equals("2")) {
            stateDialog.setState(1);
        }

        stateDialog.setStateListener(new DemoStateDialog.OnStateSelectListener() {
            @Override
            public void onStateSelected(int which) {
                switch (which) {
                    case 0:
                        DemoVideoHelper.logInfo("SubmitActivity", "===onClick=== demo state for shop");
                        SubmitActivity.this.demoState = "1";
                        stateEdit.setText(R.string.demo_detail_demo_state_for_shop);
                        stateDialog.dismiss();
                        break;
                    case 1:
                        DemoVideoHelper.logInfo("SubmitActivity", "===onClick=== demo state for guide");
                        SubmitActivity.this.demoState = "2";
                        stateEdit.setText(R.string.demo_detail_demo_state_for_guide);
                        stateDialog.dismiss();
                        break;
                    default:
                        break;
                }
            }
        });

        stateDialog.show();
    }

    /**
     * Each selection stores its level and requests the list for the next level. Zone ends the
     * chain by writing the joined address into the field.
     */
    private void initAddressDialog() {
        DemoVideoHelper.logInfo("SubmitActivity", "===initAddressDialog===");

        addressDialog = new LocationChoseDialog(this);
        addressDialog.setListener(new LocationChoseDialog.LocationListener() {
            @Override
            public void onCancelled() {
                // A pick left before its zone no longer matches the field, so the field is
                // cleared until the dialog completes one.
                if (!addressEdit.getText().toString().equals(province + city + zone)) {
                    addressEdit.setText("");
                }
            }

            @Override
            public void onProvinceSelected(String province) {
                SubmitActivity.this.province = province;
                // The reply reaches onSuccess case 3, which fills the dialog's city list.
                presenter.request(REQUEST_CODE, 3, getPostParam(3));
            }

            @Override
            public void onCitySelected(String city) {
                SubmitActivity.this.city = city;
                // The reply reaches onSuccess case 4, which fills the dialog's zone list.
                presenter.request(REQUEST_CODE, 4, getPostParam(4));
            }

            @Override
            public void onZoneSelected(String zone) {
                SubmitActivity.this.zone = zone;
                // Values are joined without separators, e.g. "A", "B", "C" gives "ABC"; setting
                // the text rechecks the form through afterTextChanged.
                addressEdit.setText(province + city + zone);
            }
        });
    }

    /**
     * Shows the address, store, contact and phone on four lines, with the shop texts when
     * demoState is "1" and the guide texts for any other value. Confirming a shop submission asks
     * again through showDoubleEnsureDialog; any other purpose sends request 6 at once.
     */
    private void showEnsureDialog() {
        // 确认提交
        DemoVideoHelper.logInfo("SubmitActivity", "===showEnsureDialog===");

        String content = province + city + zone + "\n"
            + shopNameEdit.getText().toString().trim() + "\n"
            + contactEdit.getText().toString().trim() + "\n"
            + phoneEdit.getText().toString().trim();
        SubmitEnsureDialog ensureDialog = new SubmitEnsureDialog(this);
        String tip;
        String state;
        String stateContent;
        if (demoState.equals("1")) {
            tip = getString(R.string.dialog_ensure_submit_tip_for_shop);
            state = getString(R.string.dialog_ensure_submit_state_for_shop);
            stateContent = getString(R.string.dialog_ensure_submit_state_for_shop_content);
        } else {
            tip = getString(R.string.dialog_ensure_submit_tip_for_guide);
            state = getString(R.string.dialog_ensure_submit_state_for_guide);
            stateContent = getString(R.string.dialog_ensure_submit_state_for_guide_content);
        }
        ensureDialog.setTexts(content, tip, state, stateContent);
        ensureDialog.setCancelable(true);
        ensureDialog.setPositiveButton(R.string.dialog_ensure_submit_positive, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (demoState.equals("1")) {
                        showDoubleEnsureDialog();
                    } else {
                        presenter.request(REQUEST_CODE, 6, getPostParam(6));
                    }
                }
            }).setNegativeButton(R.string.dialog_ensure_submit_negative, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).show();
    }

    /**
     * Only the shop purpose reaches this dialog. It cannot be dismissed by touching outside, and
     * only its positive button sends request 6.
     */
    private void showDoubleEnsureDialog() {
        TwoButtonDialog doubleDemoDialog = new TwoButtonDialog(this);
        doubleDemoDialog.setCanceledOnTouchOutside(false);
        doubleDemoDialog
                .setTitleText(R.string.dialog_double_ensure_title)
                .setMessageText(R.string.dialog_double_ensure_content)
                .setMessageColor(Color.parseColor("#F55353"))
                .setNegativeButton(R.string.dialog_ensure_submit_negative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .setPositiveButton(R.string.dialog_ensure_submit_positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        presenter.request(REQUEST_CODE, 6, getPostParam(6));
                    }
                })
                .show();
    }

    /**
     * Shown in place of the confirmation when the shop purpose is chosen, the device lock is
     * secure and DemoUtil.verifyLockPassword fails. Its positive button opens the fingerprint and
     * face settings screen; tapping submit again later repeats the same check.
     */
    private void showPasswordTipDialog() {
        TwoButtonDialog passwordTipDialog = new TwoButtonDialog(this);
        passwordTipDialog.setCanceledOnTouchOutside(false);
        passwordTipDialog
                .setTitleText(R.string.dialog_password_tip_title)
                .setMessageText(R.string.dialog_password_tip_content)
                .setNegativeButton(R.string.dialog_password_tip_negative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .setPositiveButton(R.string.dialog_password_tip_positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        openFingerprintSettings();
                        dialogInterface.dismiss();
                    }
                })
                .show();
    }

    /**
     * keepOnPause is set before leaving and cleared in onActivityResult, which runs because the
     * same REQUEST_CODE is used.
     */
    private void openFingerprintSettings() {
        keepOnPause = true;
        Intent intent = new Intent();
        intent.setClassName("com.android.settings", "com.android.settings.Settings$FingerpintAndFaceSettingsActivity");
        startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * True only when a purpose is chosen and every field has non-blank trimmed text, with the
     * phone exactly 11 characters. Example: a 10-digit phone keeps the button disabled, and typing
     * one more digit enables it.
     */
    private boolean isFormValid() {
        // 是否填写了完整信息
        return !demoState.equals("0")
            && addressEdit != null && addressEdit.getText() != null && !addressEdit.getText().toString().trim().equals("")
            && shopNameEdit != null && shopNameEdit.getText() != null && !shopNameEdit.getText().toString().trim().equals("")
            && contactEdit != null && contactEdit.getText() != null && !contactEdit.getText().toString().trim().equals("")
            && phoneEdit != null && phoneEdit.getText() != null && !phoneEdit.getText().toString().trim().equals("") && phoneEdit.getText().toString().trim().length() == 11;
    }

    /**
     * While a request is in flight, the spinner appears inside the address dialog if it is open,
     * otherwise on the activity.
     */
    @Override
    public void onWait(int postType) {
        super.onWait(postType);
        DemoVideoHelper.logInfo("SubmitActivity", "===onWaiting===");
        if (addressDialog != null && addressDialog.isShowing()) {
            addressDialog.showLoading();
        } else {
            showLoading();
        }
    }

    /**
     * Spinners are hidden only when presenter.isIdle(REQUEST_CODE) is true.
     */
    @Override
    public void onFailure(int postType, int code) {
        super.onFailure(postType, code);
        DemoVideoHelper.logInfo("SubmitActivity", "===onError===" + code);
        if (presenter.isIdle(REQUEST_CODE)) {
            if (addressDialog != null) {
                addressDialog.hideLoading();
            }
            hideLoading();
        }
    }

    @Override
    public void onSuccess(int postType, JSONObject jsonObject) {
        super.onSuccess(postType, jsonObject);
        DemoVideoHelper.logInfo("SubmitActivity", "===onCallback=== postType = " + postType + ", jsonObject = " + jsonObject.toString());
        if (presenter.isIdle(REQUEST_CODE)) {
            if (addressDialog != null) {
                addressDialog.hideLoading();
            }
            hideLoading();
        }

        // A response whose code is not 0, with a missing code read as -1, shows a generic error
        // toast, and its data is not used.
        if (JsonUtil.getInt(jsonObject, "code", -1) != 0) {
            showToast(getString(R.string.toast_error_request_error));
            return;
        }

        switch (postType) {
            case 2:
                // Request 2 was sent when the address field was tapped; its data fills the
                // dialog's province list.
                addressDialog.setProvinces(JsonUtil.getJSONArray(jsonObject, "data"));
                break;
            case 3:
                addressDialog.setCities(JsonUtil.getJSONArray(jsonObject, "data"));
                break;
            case 4:
                addressDialog.setZones(JsonUtil.getJSONArray(jsonObject, "data"));
                break;
            case 5:
                // Request 5 checks an address taken from a QR scan; data that is false or missing
                // clears the address so it must be picked again.
                boolean addressValid = JsonUtil.getBoolean(jsonObject, "data", false);
                if (addressValid) {
                    // The scanned address appears in the field only after the server accepts it.
                    // The flow then goes to confirmation, or first asks for a purpose when the
                    // payload carried useage "0".
                    addressEdit.setText(province + city + zone);
                    if (!demoState.equals("0")) {
                        showEnsureDialog();
                    } else {
                        showToast(getString(R.string.toast_submit_select_demo_state));
                        showDemoStateDialog(demoState);
                    }
                } else {
                    province = "";
                    city = "";
                    zone = "";// 如果不存在，把本地存储清空
                    addressEdit.setText("");
                    showToast(getString(R.string.toast_submit_location_not_exists));
                }
                break;
            case 6:
                // The monitor service runs only for the shop purpose; a guide submission stops it.
                if (demoState.equals("1")) {
                    DemoVideoApplication.startDemoMonitorService();
                } else {
                    DemoVideoApplication.stopDemoMonitorService();
                }
                DemoVideoApplication.putPref("demoVideoReportTipShow", true);
                // The activity stays open under DetailActivity.
                Intent intent = new Intent(this, DetailActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * Shared by the address, store, contact, phone and state fields, so any edit re-evaluates the
     * submit button.
     */
    @Override
    public void afterTextChanged(Editable s) {
        submitButton.setViewClickable(isFormValid());// 是否填写了完整信息
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // do nothing
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // do nothing
    }

    /**
     * Every child activity returns here under REQUEST_CODE. Only a result carrying
     * phoneDetailJson, which comes from QRCodeScanActivity.handleResult, changes the form. useage
     * maps to demoState and its label as in showDemoStateDialog, while "0" leaves stateEdit
     * unchanged. Province, city and zone are stored but not shown until request 5 confirms them.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        DemoVideoHelper.logInfo("SubmitActivity", "===onActivityResult===");
        if (requestCode == REQUEST_CODE) {// 根据请求码进行处理
            keepOnPause = false;
            if (resultCode == RESULT_OK) {// 根据响应码进行处理
                if (data.getStringExtra("phoneDetailJson") != null) {// 不等于空
                    String phoneDetailJson = data.getStringExtra("phoneDetailJson");
                    province = JsonUtil.getStringFromString(phoneDetailJson, "province");
                    city = JsonUtil.getStringFromString(phoneDetailJson, "city");
                    zone = JsonUtil.getStringFromString(phoneDetailJson, "zone");
                    shopNameEdit.setText(JsonUtil.getStringFromString(phoneDetailJson, "store"));
                    contactEdit.setText(JsonUtil.getStringFromString(phoneDetailJson, "username"));
                    phoneEdit.setText(JsonUtil.getStringFromString(phoneDetailJson, "phone"));

                    if (JsonUtil.getStringFromString(phoneDetailJson, "useage").equals("1")) {
                        demoState = "1";
                        stateEdit.setText(R.string.demo_detail_demo_state_for_shop);
                    } else if (JsonUtil.getStringFromString(phoneDetailJson, "useage").equals("2")) {
                        demoState = "2";
                        stateEdit.setText(R.string.demo_detail_demo_state_for_guide);
                    } else if (JsonUtil.getStringFromString(phoneDetailJson, "useage").equals("0")) {
                        demoState = "0";
                    }

                    presenter.request(REQUEST_CODE, 5, getPostParam(5));
                }
            }
        }
    }

    /**
     * A single listener serves all buttons and the two non-focusable fields, dispatching on view
     * id.
     */
    @Override
    public void onClick(View v) {
        DemoVideoHelper.logInfo("SubmitActivity", "===onClick===" + v);
        if (v == null) {
            return;
        }

        hideKeyboard(this);

        Intent intent;
        switch (v.getId()) {
            case R.id.button_close:
                finish();
                break;
            case R.id.button_faq:
                keepOnPause = true;
                startActivityForResult(new Intent(this, FAQActivity.class), REQUEST_CODE);
                break;
            case R.id.edit_address:
                // Reloads the province list on every tap, so the dialog starts from the current
                // server list.
                presenter.request(REQUEST_CODE, 2, getPostParam(2));
                if (addressDialog != null) {
                    addressDialog.show();
                }
                break;
            case R.id.edit_state:

                showDemoStateDialog(demoState);
                break;
            case R.id.button_submit:
                // Taps are ignored unless afterTextChanged last made the button clickable.
                if (submitButton.getViewClickable()) {
                    tipView.setText("");
                    // 判断是否输入了密码
                    if (demoState.equals("1") && DemoUtil.isLockSecure(this.getApplicationContext())
                            && !DemoUtil.verifyLockPassword(this.getApplicationContext())) {
                        showPasswordTipDialog();
                    } else {
                        showEnsureDialog();
                    }
                }
                break;
            case R.id.button_qr_code_submit:
                // The scan returns through onActivityResult, which fills the form and sends
                // request 5.
                keepOnPause = true;
                startActivityForResult(new Intent(this, QRCodeScanActivity.class), REQUEST_CODE);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DemoVideoHelper.logInfo("SubmitActivity", "===onCreate===");

        setContentView(R.layout.activity_submit);

        findViewById(R.id.button_close).setOnClickListener(SubmitActivity.this);
        findViewById(R.id.button_faq).setOnClickListener(SubmitActivity.this);
        addressEdit = (EditText) findViewById(R.id.edit_address);
        // The address and state fields are not focusable, so a tap reaches onClick and opens a
        // picker instead of the keyboard.
        addressEdit.setFocusable(false);
        addressEdit.setFocusableInTouchMode(false);
        addressEdit.setOnClickListener(SubmitActivity.this);
        addressEdit.addTextChangedListener(SubmitActivity.this);
        shopNameEdit = (EditText) findViewById(R.id.edit_shop_name);
        shopNameEdit.addTextChangedListener(SubmitActivity.this);
        contactEdit = (EditText) findViewById(R.id.edit_contact);
        contactEdit.addTextChangedListener(SubmitActivity.this);
        phoneEdit = (EditText) findViewById(R.id.edit_phone);
        // Added before the activity's own watcher. It strips every non-digit and moves the cursor
        // to the end; e.g. "138-0013" becomes "1380013", and that setText runs the watchers again
        // with digits only.
        phoneEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // do nothing
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // do nothing
            }
            @Override
            public void afterTextChanged(Editable s) {
                if (!phoneEdit.getText().toString().trim().matches("[0-9]*")) {
                    phoneEdit.setText(phoneEdit.getText().toString().trim().replaceAll("[^0-9]", ""));
                    phoneEdit.setSelection(phoneEdit.getText().length());
                }
            }
        });
        phoneEdit.addTextChangedListener(SubmitActivity.this);
        stateEdit = (EditText) findViewById(R.id.edit_state);
        stateEdit.setFocusable(false);
        stateEdit.setFocusableInTouchMode(false);
        stateEdit.setOnClickListener(SubmitActivity.this);
        stateEdit.addTextChangedListener(SubmitActivity.this);
        tipView = (TextView) findViewById(R.id.edit_tip);
        submitButton = (TextButtonView) findViewById(R.id.button_submit);
        submitButton.setOnClickListener(SubmitActivity.this);
        findViewById(R.id.button_qr_code_submit).setOnClickListener(SubmitActivity.this);

        // Responses for REQUEST_CODE arrive in onWait, onFailure and onSuccess.
        presenter.registerCallback(REQUEST_CODE, this);

        // Starts disabled because the empty form cannot pass isFormValid.
        submitButton.setViewClickable(false);

        initAddressDialog();

        // The FAQ opens by itself only on the first launch; the flag is written before starting
        // it, so it is not shown again.
        if (!DemoVideoApplication.getBooleanPref("firstTimeToFAQ",false)) {
            DemoVideoApplication.putPref("firstTimeToFAQ", true);
            keepOnPause = true;
            startActivityForResult(new Intent(this, FAQActivity.class), REQUEST_CODE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DemoVideoHelper.logInfo("SubmitActivity", "===onDestroy===");
        // Paired with registerCallback in onCreate.
        presenter.unregisterCallback(REQUEST_CODE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        DemoVideoHelper.logInfo("SubmitActivity","===onStop==");
    }
}
