/*
 * Edits a device record's address, store, contact name and phone, starting from a JSON string
 * passed in the launching intent, and submits it through the shared presenter. Every network call
 * goes through presenter.request on one channel. A post type picks the parameters that
 * buildPostParams builds and the branch that onSuccess takes: 2, 3 and 4 fill the address dialog
 * one level at a time, 5 validates an address, and 12 submits. The province, city and zone fields
 * hold the address state; the dialog listener, the intent data and scan results write them, and
 * requests read them back. Each text change recomputes the submit button's clickability from
 * isFormValid.
 */
package com.android.demovideo.demo;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.demovideo.DemoVideoApplication;
import com.android.demovideo.DemoVideoHelper;
import com.android.demovideo.R;
import com.android.demovideo.demo.widget.LocationChoseDialog;
import com.android.demovideo.demo.widget.TextButtonView;
import com.android.demovideo.util.ProductUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The activity itself is the TextWatcher for all four input fields, so any edit in them re-runs
 * the form check through afterTextChanged.
 */
public class ChangeActivity extends BaseActivity implements TextWatcher {
    private static final String TAG = "ChangeActivity";

    //region 界面 - 控件
    private EditText addressEdit; // 地址
    private EditText shopNameEdit; // 门店名称
    private EditText contactEdit; // 顾客姓名
    private EditText phoneEdit; // 顾客手机号
    private TextView tipView; // 错误提示文本
    private TextButtonView submitButton; // 按钮 - 提交
    //endregion

    //region 参数和数据
    private String province = "";
    private String city = "";
    private String zone = "";
    /**
     * Assigned only in onCreate from the launching intent; the submit request reads clientStatus
     * and useage from it, so a scan result never changes those two values.
     */
    private String phoneDetailJson = ""; // Json格式 - 手机详情
    private LocationChoseDialog addressDialog = null; // 地址选择Dialog
    //endregion

    private static int requestCode = 6000;

    //region 网络请求
    /**
     * 获取传值参数
     */
    private Map<String, String> buildPostParams(int postType) {
        DemoVideoHelper.logInfo(TAG, "===getPostParam===");
        // A new map is built on each call, so every request carries the field values as they are
        // at that moment.
        Map<String, String> params = new HashMap<>();
        // Each level sends the parts above it: type 3 sends the province, type 4 the province and
        // city, and type 5 all three. Type 2 and any type not listed get an empty map.
        switch (postType) {
            case 2: // 省份列表 - 无参数
                break;
            case 3: // 城市列表
                params.put("province", province);
                break;
            case 4: // 区县列表
                params.put("province", province);
                params.put("city", city);
                break;
            case 5: // 校验地址
                params.put("province", province);
                params.put("city", city);
                params.put("zone", zone);
                break;
            case 12: // 提交
                // Text fields are trimmed here, as in isFormValid; longitude, latitude and
                // location come from stored preferences, with an empty string when unset.
                params.put("imei", ProductUtil.getImei(getApplicationContext()));
                params.put("model", ProductUtil.getModel());
                params.put("version", ProductUtil.getVersion());
                params.put("province", province);
                params.put("city", city);
                params.put("zone", zone);
                params.put("store", shopNameEdit.getText().toString().trim());
                params.put("username", contactEdit.getText().toString().trim());
                params.put("phone", phoneEdit.getText().toString().trim());
                params.put("clientStatus", "" + JsonUtil.getIntFromStringOrMinusOne(phoneDetailJson, "clientStatus"));
                params.put("useage", "" + JsonUtil.getIntFromStringOrMinusOne(phoneDetailJson, "useage"));
                params.put("longitude", DemoVideoApplication.getStringPref("longitude", ""));
                params.put("latitude", DemoVideoApplication.getStringPref("latitude", ""));
                params.put("location", DemoVideoApplication.getStringPref("location", ""));
                break;
            default:

                break;
        }
        return params;
    }
    //endregion

    //region 业务操作
    /**
     * 初始化地址Dialog
     */
    private void initAddressDialog() {
        DemoVideoHelper.logInfo(TAG, "===initAddressDialog===");
        // Created once in onCreate; the onSuccess branches for types 2 to 4 call it without a null
        // check, so it must exist before any of those requests is sent.
        addressDialog = new LocationChoseDialog(this);
        addressDialog.setListener(new LocationChoseDialog.LocationListener() {
            public void onProvinceSelected(String province) {
                // Picking a province stores it and asks for its cities; the reply fills the
                // dialog's next level in onSuccess. A city and zone from an earlier pick stay
                // stored until new picks replace them.
                ChangeActivity.this.province = province;
                presenter.request(requestCode, 3, buildPostParams(3));
            }

            public void onCitySelected(String city) {
                ChangeActivity.this.city = city;
                presenter.request(requestCode, 4, buildPostParams(4));
            }

            public void onZoneSelected(String zone) {
                ChangeActivity.this.zone = zone;
                // Only a zone pick writes the field; for example, parts "A", "B" and "C" give
                // "ABC", the same string onCancelled compares against.
                addressEdit.setText(ChangeActivity.this.province + ChangeActivity.this.city + ChangeActivity.this.zone);
            }

            public void onCancelled() {
                // A pick left before its zone no longer matches the field, so the field is
                // cleared until the dialog completes one.
                if (!addressEdit.getText().toString().equals(province + city + zone)) {
                    addressEdit.setText("");
                }
            }
        });
    }

    /**
     * 判断表单信息是否合法
     */
    private boolean isFormValid() {
        // Each field must be non-empty after trimming, and the trimmed phone must be exactly 11
        // characters long. Because the phone watcher strips non-digits, 12 typed digits leave the
        // form invalid, while 11 digits make it valid once the other three fields are filled.
        return (addressEdit != null && addressEdit.getText() != null && !addressEdit.getText().toString().trim().equals("")) &&
                (shopNameEdit != null && shopNameEdit.getText() != null && !shopNameEdit.getText().toString().trim().equals("")) &&
                (contactEdit != null && contactEdit.getText() != null && !contactEdit.getText().toString().trim().equals("")) &&
                (phoneEdit != null && phoneEdit.getText() != null && !phoneEdit.getText().toString().trim().equals("")) &&
                phoneEdit.getText().toString().trim().length() == 11;
    }
    //endregion

    //region 重写
    /**
     * Presenter回调 - 开始网络请求
     *
     * @param postType 网络请求类型
     */
    @Override
    public void onWait(int postType) {
        super.onWait(postType);
        DemoVideoHelper.logInfo(TAG, "===onWaiting===");
        // The dialog's loader or the page loader is chosen by whether the dialog is showing at
        // this moment. onSuccess and onFailure hide both, since the dialog may open or close while
        // the request runs.
        if (addressDialog != null && addressDialog.isShowing()) {
            addressDialog.showLoading();
        } else {
            showLoading();
        }
    }

    /**
     * Presenter回调 - 网络请求失败
     *
     * @param postType  网络请求类型
     * @param errorType 错误类型
     */
    @Override
    public void onFailure(int postType, int errorType) {
        super.onFailure(postType, errorType);
        DemoVideoHelper.logInfo(TAG, "===onError===" + errorType);
        // Uses the same idle check as onSuccess, so a failed request leaves the loader up while
        // another request on this channel is still running.
        if (presenter.isIdle(requestCode)) {
            if (addressDialog != null) {
                addressDialog.hideLoading();
            }
            hideLoading();
        }
    }

    /**
     * Presenter回调 - 网络请求成功
     *
     * @param postType   网络请求类型
     * @param jsonObject 请求返回的JSONObject
     */
    @Override
    public void onSuccess(int postType, JSONObject jsonObject) {
        super.onSuccess(postType, jsonObject);
        DemoVideoHelper.logInfo(TAG, "===onCallback=== postType = " + postType + ", jsonObject = " + jsonObject.toString());
        // The loader is hidden only once no request of this channel is still in flight.
        if (presenter.isIdle(requestCode)) {
            if (addressDialog != null) {
                addressDialog.hideLoading();
            }
            hideLoading();
        }
        // The loaders were already hidden above, so a reply with a non-zero code still clears
        // them; it then shows only a generic error toast and skips the per-type handling.
        int status = JsonUtil.getInt(jsonObject, "code", -1);
        if (status != 0) {
            showToast(getString(R.string.toast_error_request_error));
            return;
        }
        switch (postType) {
            case 2: // 省份列表
                // Each list reply is read from the reply's data field and handed to the matching
                // level of the dialog.
                addressDialog.setProvinces(JsonUtil.getJSONArray(jsonObject, "data"));
                break;
            case 3: // 城市列表
                addressDialog.setCities(JsonUtil.getJSONArray(jsonObject, "data"));
                break;
            case 4: // 区县列表
                addressDialog.setZones(JsonUtil.getJSONArray(jsonObject, "data"));
                break;
            case 5: // 校验地址
                // Unless data reads true, all three parts and the field are cleared, so the user
                // has to pick the address again through the dialog before the form can pass.
                if (JsonUtil.getBoolean(jsonObject, "data", false)) {
                    addressEdit.setText(province + city + zone);
                } else {
                    province = "";
                    city = "";
                    zone = "";
                    addressEdit.setText("");
                    showToast(getString(R.string.toast_submit_location_not_exists));
                }
                break;
            case 12: // 提交
                // Replaces the cancelled result set in onCreate, so the caller sees RESULT_OK only
                // after the server accepts the submit.
                setResult(RESULT_OK, new Intent());
                finish();
                break;
            default:

                break;
        }
    }

    /**
     * 文字输入的生命周期 - 在文字或者表情变化以后
     *
     * @param s 字符序列 - 当前的编辑内容
     */
    @Override
    public void afterTextChanged(Editable s) {
        // Runs for edits in any of the four fields, including setText calls made by the dialog
        // listener, by scan results and by the phone digit filter.
        submitButton.setViewClickable(isFormValid());
    }

    /**
     * beforeTextChanged
     *
     * @param s      字符序列
     * @param start  起始位置
     * @param count  将被替换的字符个数
     * @param after  替换后的字符个数
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * onTextChanged
     *
     * @param s      字符序列
     * @param start  起始位置
     * @param before 被替换的字符个数
     * @param count  字符个数
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Activity的生命周期 - Activity的返回值
     *
     * @param requestCode 请求Code
     * @param resultCode  返回Code
     * @param data        Activity返回的携带数据的Intent
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        DemoVideoHelper.logInfo(TAG, "===onActivityResult===");
        // The parameter shadows the static field, hence the qualified name. The same static value
        // serves as the presenter channel and as the request code for both the FAQ and QR scan
        // screens, so a result from either one enters this branch.
        if (requestCode == ChangeActivity.requestCode) {
            // Cleared on every return with this code, undoing the flag that onClick sets before
            // each launch.
            keepOnPause = false;
            // A result without the extra leaves every field as it was.
            if (resultCode == RESULT_OK && data.getStringExtra("phoneDetailJson") != null) {
                String phoneJson = data.getStringExtra("phoneDetailJson");
                // Scanned parts replace the address state but not the address field; onSuccess for
                // type 5 writes the field only after the server confirms the address.
                this.province = JsonUtil.getStringFromString(phoneJson, "province");
                this.city = JsonUtil.getStringFromString(phoneJson, "city");
                this.zone = JsonUtil.getStringFromString(phoneJson, "zone");
                shopNameEdit.setText(JsonUtil.getStringFromString(phoneJson, "store"));
                contactEdit.setText(JsonUtil.getStringFromString(phoneJson, "username"));
                phoneEdit.setText(JsonUtil.getStringFromString(phoneJson, "phone"));
                // 校验扫描得到的地址是否存在
                presenter.request(requestCode, 5, buildPostParams(5));
            }
        }
    }

    /**
     * onClick
     *
     * @param v 当前被点击的View
     */
    @Override
    public void onClick(View v) {
        DemoVideoHelper.logInfo(TAG, "===onClick===" + v);
        if (v == null) {
            return;
        }
        hideKeyboard(this);
        Intent intent;
        switch (v.getId()) {
            case R.id.button_close: // 关闭
                finish();
                break;
            case R.id.button_faq: // 按钮 - 帮助中心
                // Set before each launch for result and cleared again in onActivityResult.
                keepOnPause = true;
                intent = new Intent(ChangeActivity.this, FAQActivity.class);
                startActivityForResult(intent, requestCode);
                break;
            case R.id.edit_address: // 输入框 - 地址
                // The province list is requested on every tap, so the dialog's first level is
                // reloaded each time it opens.
                presenter.request(requestCode, 2, buildPostParams(2));
                if (addressDialog != null) {
                    addressDialog.show();
                }
                break;
            case R.id.button_submit: // 按钮 - 提交
                // The click listener stays attached while the form is invalid, so this flag is
                // what blocks the submit; the tip text is cleared before each attempt.
                if (submitButton.getViewClickable()) {
                    tipView.setText("");
                    presenter.request(requestCode, 12, buildPostParams(12));
                }
                break;
            case R.id.button_qr_code_submit: // 按钮 - 扫一扫提交
                keepOnPause = true;
                intent = new Intent(this, QRCodeScanActivity.class);
                startActivityForResult(intent, requestCode);
                break;
            default:

                break;
        }
    }

    /**
     * Activity的生命周期 - 创建
     *
     * @param savedInstanceState Activity崩溃重启获取的数据
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DemoVideoHelper.logInfo(TAG, "===onCreate===");
        setContentView(R.layout.activity_change);

        // finish() does not end this method; the rest of onCreate still runs, with phoneDetailJson
        // left at its initial value.
        if (getIntent().getStringExtra("phoneDetailJson") != null) {
            phoneDetailJson = getIntent().getStringExtra("phoneDetailJson");
        } else {
            finish();
        }

        TextView title = findViewById(R.id.text_title);
        title.setText(R.string.demo_change_tip);
        findViewById(R.id.button_close).setOnClickListener(this);
        findViewById(R.id.button_faq).setOnClickListener(this);

        // 编辑输入框
        addressEdit = findViewById(R.id.edit_address);
        shopNameEdit = findViewById(R.id.edit_shop_name);
        contactEdit = findViewById(R.id.edit_contact);
        phoneEdit = findViewById(R.id.edit_phone);

        this.province = JsonUtil.getStringFromString(phoneDetailJson, "province");
        this.city = JsonUtil.getStringFromString(phoneDetailJson, "city");
        this.zone = JsonUtil.getStringFromString(phoneDetailJson, "zone");

        addressEdit.setText(this.province + this.city + this.zone);
        shopNameEdit.setText(JsonUtil.getStringFromString(phoneDetailJson, "store"));
        contactEdit.setText(JsonUtil.getStringFromString(phoneDetailJson, "username"));
        phoneEdit.setText(JsonUtil.getStringFromString(phoneDetailJson, "phone"));

        // With focus disabled, a tap reaches the click listener and opens the address dialog
        // instead of the keyboard.
        addressEdit.setFocusable(false);
        addressEdit.setFocusableInTouchMode(false);
        addressEdit.setOnClickListener(this);
        phoneEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Removes every non-digit; for example, "138-0013" becomes "1380013". The setText
                // call re-enters this watcher, but the text then matches, so it stops after one
                // pass.
                if (!phoneEdit.getText().toString().trim().matches("[0-9]*")) {
                    phoneEdit.setText(phoneEdit.getText().toString().trim().replaceAll("[^0-9]", ""));
                    phoneEdit.setSelection(phoneEdit.getText().length()); // 设置光标移动到最后
                }
            }
        });
        tipView = findViewById(R.id.edit_tip);
        submitButton = findViewById(R.id.button_submit);
        submitButton.setOnClickListener(this);
        findViewById(R.id.button_qr_code_submit).setOnClickListener(this);

        // 初始化
        presenter.registerCallback(requestCode, this);
        // The prefilled values were set before the form watchers below were added, so the button
        // stays unclickable until one of the four fields changes.
        submitButton.setViewClickable(false);
        initAddressDialog();

        // Default result for the caller; only a successful submit in onSuccess replaces it.
        setResult(RESULT_CANCELED, new Intent());

        /* 以下为校验编辑框输入条件的监听 */
        phoneEdit.addTextChangedListener(this);
        addressEdit.addTextChangedListener(this);
        shopNameEdit.addTextChangedListener(this);
        contactEdit.addTextChangedListener(this);
    }

    /**
     * Activity的生命周期 - 销毁
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        DemoVideoHelper.logInfo(TAG, "===onDestroy===");
        // This pairs with registerCallback in onCreate.
        presenter.unregisterCallback(requestCode);
    }

    /**
     * Activity的生命周期 - Activity进入后台
     */
    @Override
    protected void onStop() {
        super.onStop();
        DemoVideoHelper.logInfo(TAG, "===onStop==");
    }
    //endregion
}
