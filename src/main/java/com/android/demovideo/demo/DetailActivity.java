/*
 * Shows the device's stored demo registration (time, location, store, staff, IMEI, model) and lets
 * the user toggle demo mode and pick a store or guide usage. The detail comes either from the
 * caller's intent extra, when its IMEI matches this device, or from a type 10 request to the
 * presenter. bindDetail copies the JSON into fields and applies the matching system mode. The
 * switch and the state dialog send type 7 and type 8 requests, and onSuccess/onFailure act on the
 * replies. Delayed work and results from the lock-check thread go through a DetailHandler on the
 * main looper, which onDestroy clears and nulls.
 */
package com.android.demovideo.demo;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.BbkMoveBoolButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.demovideo.DemoVideoApplication;
import com.android.demovideo.DemoVideoHelper;
import com.android.demovideo.R;
import com.android.demovideo.StaticHandler;
import com.android.demovideo.demo.widget.DemoStateDialog;
import com.android.demovideo.demo.widget.QrCodeDialog;
import com.android.demovideo.demo.widget.TwoButtonDialog;
import com.android.demovideo.util.ProductUtil;
import com.android.demovideo.util.VideoUtil;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONObject;

// 上报详情界面
public class DetailActivity extends BaseActivity implements BbkMoveBoolButton.OnCheckedChangeListener {

    private final static String TAG = "DetailActivity";

    /**
     * Serves both as the presenter callback key and as the request code for every screen started
     * here, so onActivityResult matches on this single value.
     */
    private static int requestCode = 3000;

    private TextView textReportTime; // 上报时间
    private TextView textReportInfo; // 上报信息
    private TextView textReportImei; // 设备imei
    private TextView textReportModel; // 设备型号

    private TextView qrCodeButton; // 二维码按钮

    private BbkMoveBoolButton switchButton; // 状态开关
    private ImageView switchCover; // 状态开关遮罩
    private TextView switchText; // 状态开关文案

    private RelativeLayout itemState; // 状态切换条目
    private TextView currentStateText; // 当前状态文案
    private DemoStateDialog stateDialog; // 切换状态弹框
    /**
     * This and the following strings are filled by bindDetail from the detail JSON; buildParams
     * sends them back unchanged in type 7 and 8 requests.
     */
    private String registerTime = ""; // 年月日
    private String province = ""; // 省
    private String city = ""; // 市
    private String zone = ""; // 区
    private String store = ""; // 商户
    private String username = ""; // 员工
    private String phone = ""; // 员工电话

    /**
     * The switch value (1 or 0) whose type 7 request is in flight, or -1 when none is.
     * onCheckedChanged uses it to drop duplicate toggles, and the reply callbacks read it.
     */
    private int pendingState = -1; // 待定的demo模式的状态

    /**
     * Server-side switch state as last bound, set again from pendingState when a type 7 request
     * succeeds; it decides whether a toggle counts as a change.
     */
    private int clientStatus = -1; // 当前demo机的开关状态
    private String detailJson = ""; // demo的详情数据
    /**
     * Usage chosen in the dialogs, 1 for store and 2 for guide. It is sent as useage in type 8 and
     * read back in onSuccess.
     */
    private int targetMode = -1; // 用户选择的状态
    /**
     * The useage value from the bound detail, 0 meaning none chosen yet; it selects the dialog
     * preset and the mode applied in bindDetail and onSuccess.
     */
    private int usage = -1;

    private DetailHandler handler = null;

    /**
     * Each branch of bindDetail sets this to true, so it is false only until the first bind.
     */
    private boolean switchEnabled = false; // 状态条目是否可以点击

    // 上报信息
    private String getReportInfo() {
        // Province, city and zone join with no separator on one line, followed by store, username
        // and phone on their own lines. For example "A","B","C","S","U","P" gives "ABC\nS\nU\nP";
        // empty fields still leave their line breaks.
        String result = "";
        result += province;
        result += city;
        result += zone;
        result += "\n";
        result += store;
        result += "\n";
        result += username;
        result += "\n";
        result += phone;
        return result;
    }

    // 构建参数
    private Map<String, String> buildParams(int type) {
        // Type 10 fetches the detail, type 7 toggles demo mode and type 8 changes usage; any other
        // type returns an empty map.
        Map<String, String> params = new HashMap<>();
        if (type == 10) {
            params.put("imei", ProductUtil.getImei(getApplicationContext()));
            params.put("model", ProductUtil.getBbkModel());

        } else if (type == 7) {
            params.put("imei", ProductUtil.getImei(getApplicationContext()));
            params.put("model", ProductUtil.getBbkModel());
            params.put("version", ProductUtil.getVersion());
            params.put("province", province);
            params.put("city", city);
            params.put("zone", zone);
            params.put("store", store);
            params.put("username", username);
            params.put("phone", phone);
            // Sends the requested switch value, not the current one, and useage "0", so a toggle
            // does not also change usage.
            params.put("clientStatus", "" + pendingState);
            params.put("useage", "0");
            params.put("longitude", DemoVideoApplication.getStringPref("longitude", ""));
            params.put("latitude", DemoVideoApplication.getStringPref("latitude", ""));
            params.put("location", DemoVideoApplication.getStringPref("location", ""));

        } else if (type == 8) {
            params.put("imei", ProductUtil.getImei(getApplicationContext()));
            params.put("model", ProductUtil.getBbkModel());
            params.put("version", ProductUtil.getVersion());
            params.put("province", province);
            params.put("city", city);
            params.put("zone", zone);
            params.put("store", store);
            params.put("username", username);
            params.put("phone", phone);
            // Type 8 keeps the current switch state and sends targetMode as the new usage.
            params.put("clientStatus", "" + clientStatus);
            params.put("useage", "" + targetMode);
            params.put("longitude", DemoVideoApplication.getStringPref("longitude", ""));
            params.put("latitude", DemoVideoApplication.getStringPref("latitude", ""));
            params.put("location", DemoVideoApplication.getStringPref("location", ""));
        }
        return params;
    }

    // 显示切换状态的弹框
    private void showStateDialog(final int mode) {
        // A new dialog is built on each call and replaces the field that showChangeToStoreDialog
        // later dismisses.
        stateDialog = new DemoStateDialog(DetailActivity.this);
        // Mode 0 means no usage was chosen yet, so the dialog cannot be dismissed without a
        // selection.
        stateDialog.setCanceledOnTouchOutside(mode != 0);
        stateDialog.setCancelable(mode != 0);
        if (mode == 1) {
            stateDialog.setState(0);

        } else if (mode == 2) {
            stateDialog.setState(1);
        }
        stateDialog.setStateListener(new DemoStateDialog.OnStateSelectListener() {
            @Override
            public void onStateSelected(int state) {
                if (state == 0) {
                    DemoVideoHelper.logInfo(TAG,"===onClick=== demo state for shop");
                    if (mode == 1) {
                        // 不做处理
                        stateDialog.dismiss();
                    } else {
                        // The lock check runs off the main thread. Its outcome comes back as
                        // message 1 (password tip) or message 2 (store confirmation), which
                        // handleDetailMessage shows on the main looper.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (DemoUtil.isLockSecure(getApplicationContext())
                                        && !DemoUtil.verifyLockPassword(getApplicationContext())) {
                                    // onDestroy sets handler to null, so a result arriving after
                                    // the screen is gone is dropped here.
                                    if (handler == null) {
                                        return;
                                    }
                                    handler.sendEmptyMessage(1);
                                } else {
                                    if (handler == null) {
                                        return;
                                    }
                                    handler.sendEmptyMessage(2);
                                }
                            }
                        }).start();
                    }
                } else if (state == 1) {
                    DemoVideoHelper.logInfo(TAG,"===onClick=== demo state for guide");

                    // Set before any request, so the type 8 reply in onSuccess knows guide was
                    // requested.
                    targetMode = 2;

                    stateDialog.dismiss();

                    if (mode == 2) {
                        // 不做处理

                    } else {
                        // When mode is 2, guide is already current and no request is sent.
                        presenter.request(requestCode, 8, buildParams(8));
                    }
                }
            }
        });
        stateDialog.show();
    }

    // 绑定详情数据
    private void bindDetail(String response) {
        // Kept as the source for the QR code, the change screen and the cached copy, and patched
        // in place by onSuccess after a usage change.
        detailJson = response;

        registerTime = JsonUtil.getStringFromString(detailJson, "registerTime");
        // The raw value is reformatted into a year-month-day display string before it is shown and
        // stored.
        registerTime = VideoUtil.formatTimestamp(registerTime, "yyyy年MM月dd日");
        textReportTime.setText(registerTime);

        province = JsonUtil.getStringFromString(detailJson, "province");
        city = JsonUtil.getStringFromString(detailJson, "city");
        zone = JsonUtil.getStringFromString(detailJson, "zone");
        store = JsonUtil.getStringFromString(detailJson, "store");
        username = JsonUtil.getStringFromString(detailJson, "username");
        phone = JsonUtil.getStringFromString(detailJson, "phone");
        textReportInfo.setText(getReportInfo());

        textReportImei.setText(ProductUtil.getImei(getApplicationContext()));
        textReportModel.setText(ProductUtil.getBbkModel());

        usage = JsonUtil.getIntFromStringOrMinusOne(detailJson, "useage");

        clientStatus = JsonUtil.getIntFromStringOrMinusOne(detailJson, "clientStatus");
        // The switch shows on only for clientStatus 1, so any other value, including -1, shows it
        // off.
        switchButton.setChecked(clientStatus == 1);

        // A status of 1 shows the cover over the switch and switches demo mode on when it is not
        // already on. openDemoMode ends in a scheduled reboot.
        int status = JsonUtil.getIntFromString(detailJson, "status", 1);
        if (status == 1) {
            switchEnabled = true;
            switchCover.setVisibility(View.VISIBLE);
            if (!DemoUtil.isDemoMode()) {
                // 自动打开DEMO MODE
                openDemoMode();
            }
            switchText.setVisibility(View.VISIBLE);

        } else {
            switchEnabled = true;
            switchCover.setVisibility(View.GONE);
            // With the switch off on the server, guide mode is applied and the state row is
            // hidden.
            if (clientStatus == 0) {
                switchText.setText(R.string.demo_detail_switch_demo_mode_open_tip);
                // 自动打开GUIDE MODE
                DemoUtil.setGuideMode(getApplicationContext());
                itemState.setVisibility(View.GONE);

            } else {
                switchText.setText(R.string.demo_detail_switch_demo_mode_close_tip);
            }
        }

        // Usage only matters while the switch is on. Usage 0 forces the non-cancelable chooser, 1
        // applies store mode, and any other value, including 2 and -1, applies guide mode.
        if (clientStatus == 1) {
            // 如果没有选择状态,则弹出选择框
            if (usage == 0) {
                // 显示状态选择框
                showStateDialog(usage);

            } else if (usage == 1) {
                // 自动打开STORE MODE
                DemoUtil.setStoreMode(getApplicationContext());
                // 关闭不充电保护
                DemoUtil.setSystemProperty("sys.demo.no_charge_protect", "0");
                // 启动保护模式
                DemoVideoApplication.startDemoMonitorService();
                // 更新文案
                currentStateText.setText(R.string.demo_detail_demo_state_for_shop);

            } else {
                // 自动打开GUIDE MODE
                DemoUtil.setGuideMode(getApplicationContext());
                // 开启不充电保护
                DemoUtil.setSystemProperty("sys.demo.no_charge_protect", "1");
                // 关闭保护模式
                DemoVideoApplication.stopDemoMonitorService();
                // 更新文案
                currentStateText.setText(R.string.demo_detail_demo_state_for_guide);
            }

            // 判断是否应该提醒用户去看faq
            if (usage != 0 && DemoUtil.isDemoMode()) {
                // 是否需要提醒看FAQ
                boolean firstTime = DemoVideoApplication.getBooleanPref("firstTimeToFAQ", false);
                // The pref is written before FAQActivity starts, so the FAQ opens automatically at
                // most once per stored pref, even if the user backs out straight away.
                if (!firstTime) {
                    // 修改SP
                    DemoVideoApplication.putPref("firstTimeToFAQ", true);
                    // 打开FAQ页
                    keepOnPause = true;
                    // Started with requestCode so that a RESULT_OK return triggers a fresh type 10
                    // fetch in onActivityResult.
                    Intent intent = new Intent(DetailActivity.this, FAQActivity.class);
                    startActivityForResult(intent, requestCode);
                }
            }
        }
    }

    // 重启设备
    private void rebootDevice() {
        // 重启设备
        DemoVideoHelper.logInfo(TAG,"rebootDevice");
        // Without a handler the reboot is skipped silently, with no toast and with loading left as
        // it is.
        if (handler == null) {
            return;
        }
        // The reboot runs 5000 ms later on the main looper. removeCallbacksAndMessages in
        // onDestroy cancels it if the screen is destroyed first.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                    powerManager.reboot("demoModeSwitch");

                } catch (Exception e) {
                    // If the reboot call throws, the loading state is cleared and a failure toast
                    // replaces it.
                    DemoVideoHelper.logInfo(TAG, e.toString());
                    hideLoading();
                    showToast(getString(R.string.toast_reboot_failed));
                }
            }
        }, 5000);
    }

    // 打开仅显示模式
    private void openDemoMode() {
        showLoading();
        // First tries to switch the mode directly. If that fails, it falls back to
        // enableDeviceShow and checks the result 2000 ms later through message 4.
        if (DemoUtil.setDemoMode()) {
            showToast(getString(R.string.toast_open_demo_mode_success));
            // 重启设备
            rebootDevice();

        } else {
            // 如果直接enable失败,就是没有权限,需要去设置里面操作
            if (DemoUtil.enableDeviceShow()) {
                // The handler is created again here because onDestroy may have nulled it.
                if (handler == null) {
                    handler = new DetailHandler(this, getMainLooper());
                }
                handler.sendEmptyMessageDelayed(4, 2000);

            } else {
                hideLoading();
                showToast(getString(R.string.toast_open_demo_mode_failed));
            }
        }
    }

    // 关闭仅显示模式
    private void closeDemoMode() {
        showLoading();
        // The direct switch to normal mode comes first. If it fails, disableDeviceShow is tried
        // and message 5 checks the result after 2000 ms.
        if (DemoUtil.setNormalMode()) {
            // 如果当前不是商超模式，则直接重启让设置开关生效
            if (usage != 1) {
                showToast(getString(R.string.toast_close_demo_mode_success));
                // 重启设备
                rebootDevice();
            } else {
                // 重置一下手机里的一些信息，尽量恢复成刚出厂时的样子
                // PD1901 机型跳过重置
                if(!ProductUtil.getVersionPrefix().contains("PD1901")) {
                    // The phone is reset before the reboot only when the usage was store (1).
                    // Message 3 then reboots after 3000 ms, leaving time for the reset.
                    DemoVideoApplication.resetPhoneNormal();
                }

                if (handler == null) {
                    handler = new DetailHandler(this, getMainLooper());
                }
                handler.sendEmptyMessageDelayed(3, 3000);
            }

        } else {
            // 如果直接disable失败,就是没有权限,需要去设置里面操作
            if (DemoUtil.disableDeviceShow()) {
                if (handler == null) {
                    handler = new DetailHandler(this, getMainLooper());
                }
                handler.sendEmptyMessageDelayed(5, 2000);

            } else {
                hideLoading();
                showToast(getString(R.string.toast_close_demo_mode_failed));
            }
        }
    }

    // 显示密码锁提示框
    private void showPasswordDialog() {
        TwoButtonDialog dialog = new TwoButtonDialog(this);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setTitleText(R.string.dialog_password_tip_title)
                .setMessageText(R.string.dialog_password_tip_content)
                .setNegativeButton(R.string.dialog_password_tip_negative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.dialog_password_tip_positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the lock settings. Returning from that screen goes through
                        // onActivityResult, which fetches the detail again on RESULT_OK.
                        openFingerprintSettings();
                        dialog.dismiss();
                    }
                }).show();
    }

    // 显示有密码锁情况下的提示框
    private void showChangeToStoreDialog() {
        TwoButtonDialog dialog = new TwoButtonDialog(this);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setTitleText(R.string.dialog_change_to_store_tip_title)
                .setNegativeButton(R.string.dialog_change_to_store_tip_negative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only this dialog closes, so the state dialog stays open for another
                        // choice.
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.dialog_change_to_store_tip_positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming requests store usage. Both this dialog and the state dialog
                        // close, while the type 8 reply is handled in onSuccess.
                        targetMode = 1;
                        presenter.request(requestCode, 8, buildParams(8));

                        dialog.dismiss();

                        stateDialog.dismiss();
                    }
                });
        dialog.setMessageText(R.string.dialog_change_to_store_tip_content);
        dialog.show();
    }

    // 打开指纹、屏幕锁设置
    private void openFingerprintSettings() {
        keepOnPause = true;
        Intent intent = new Intent();
        // Targets an exact settings activity by class name, and the string is used exactly as it
        // stands.
        intent.setClassName("com.android.settings", "com.android.settings.Settings$FingerpintAndFaceSettingsActivity");
        startActivityForResult(intent, requestCode);
    }

    // 显示二维码
    private void showQrCode() {
        // Fields come from detailJson, not the member copies, so the code shows the last bound
        // JSON. The payload passes through presenter.encryptString before drawing. On any exception
        // it is logged and no dialog appears.
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("province", JsonUtil.getStringFromString(detailJson, "province"));
            jsonObject.put("city", JsonUtil.getStringFromString(detailJson, "city"));
            jsonObject.put("zone", JsonUtil.getStringFromString(detailJson, "zone"));
            jsonObject.put("store", JsonUtil.getStringFromString(detailJson, "store"));
            jsonObject.put("username", JsonUtil.getStringFromString(detailJson, "username"));
            jsonObject.put("phone", JsonUtil.getStringFromString(detailJson, "phone"));
            // Usage comes from the field, not from detailJson, so it is -1 before the first bind.
            jsonObject.put("useage", usage + "");

            QrCodeDialog dialog = new QrCodeDialog(DetailActivity.this);
            dialog.setCanceledOnTouchOutside(true);
            String info = presenter.encryptString(jsonObject.toString());
            Bitmap bitmap = createQrBitmap(info);
            dialog.setQrCode(bitmap).show();

        } catch (Exception e) {
            DemoVideoHelper.logError(TAG, "showQrCode error = " + e.toString());
        }
    }

    // 接收到网络请求回调的回调
    @Override
    public void onWait(int type) {
        super.onWait(type);
        DemoVideoHelper.logInfo(TAG,"===onWaiting===");
        showLoading();
    }

    // 接收到网络请求失败的回调
    @Override
    public void onFailure(int type, int error) {
        super.onFailure(type, error);
        DemoVideoHelper.logInfo(TAG,"===onError===" + error);
        // The spinner is cleared only once no request under this key is still pending, because
        // type 7, 8 and 10 requests can overlap.
        if (presenter.isIdle(requestCode)) {
            hideLoading();
        }
        int stringId = 0;
        if (type == 8) {
            stringId = R.string.toast_change_state_failed;

        } else if (type == 7) {
            // The switch is moved back to the old value. If 1 was pending the user tried to switch
            // on, so the switch shows off again. A type 10 failure shows no toast.
            if (pendingState == 1) {
                switchButton.setChecked(false);
                stringId = R.string.toast_open_demo_mode_failed;

            } else {
                switchButton.setChecked(true);
                stringId = R.string.toast_close_demo_mode_failed;
            }
            // The toggle may be requested again.
            pendingState = -1;
        }
        if (stringId != 0) {
            showToast(getString(stringId));
        }
    }

    // 接收到网络请求成功的回调
    @Override
    public void onSuccess(int type, JSONObject jsonObject) {
        super.onSuccess(type, jsonObject);
        DemoVideoHelper.logInfo(TAG,"===onCallback=== postType = " + type + ", jsonObject = " + jsonObject.toString());

        // Hides loading only when no other request for this key is still pending.
        if (presenter.isIdle(requestCode)) {
            hideLoading();
        }
        int code = JsonUtil.getInt(jsonObject, "code", -1);
        // A non-zero or missing code shows the generic error toast and then, for types 7 and 8, a
        // second toast specific to the request, with the same switch rollback as onFailure.
        if (code != 0) {
            // 其余情况，显示服务器繁忙，请稍后再试。
            showToast(getString(R.string.toast_error_request_error));
            int stringId = 0;
            if (type == 8) {
                stringId = R.string.toast_change_state_failed;

            } else if (type == 7) {
                if (pendingState == 1) {
                    switchButton.setChecked(false);
                    stringId = R.string.toast_open_demo_mode_failed;

                } else {
                    switchButton.setChecked(true);
                    stringId = R.string.toast_close_demo_mode_failed;
                }
                pendingState = -1;
            }
            if (stringId != 0) {
                showToast(getString(stringId));
            }
            return;
        }

        if (type == 10) {
            // 更新界面
            bindDetail(JsonUtil.getJSONObjectString(jsonObject, "data"));
            // 存储缓存
            DemoVideoApplication.putPref("lastTime", VideoUtil.getCorrectedTime(getApplicationContext()));
            DemoVideoApplication.putPref("lastInfo", presenter.encryptString(detailJson));

        } else if (type == 7) {
            // The server accepted the toggle, so the local state is committed before the device
            // mode is changed to match.
            clientStatus = pendingState;
            if (clientStatus == 1) {
                openDemoMode();

            } else {
                closeDemoMode();
            }

        } else if (type == 8) {
            showToast(getString(R.string.toast_change_state_success));
            // What happens depends on the usage before the change. From 0 either target is
            // applied. From 1 only a guide target acts, and from 2 only a store target does. Any
            // other pairing returns after the success toast.
            if (usage == 0) {
                // 如果targetMode是商超，则做商超处理
                if (targetMode == 1) {
                    // 关闭不充电保护
                    DemoUtil.setSystemProperty("sys.demo.no_charge_protect", "0");
                    // 启动保护模式
                    DemoVideoApplication.startDemoMonitorService();
                    // 设置为商超模式
                    DemoUtil.setStoreMode(getApplicationContext());
                    // useage is patched in detailJson and then rebound, so bindDetail applies the
                    // mode again and updates the label. For example, usage 2 with targetMode 1
                    // sets the property to "0", starts monitoring, sets store mode and writes
                    // useage 1.
                    detailJson = JsonUtil.putIntToJsonString(detailJson, "useage", 1);

                } else {
                    // 开启不充电保护
                    DemoUtil.setSystemProperty("sys.demo.no_charge_protect", "1");
                    // 关闭保护模式
                    DemoVideoApplication.stopDemoMonitorService();
                    // 设置为引导模式
                    DemoUtil.setGuideMode(getApplicationContext());
                    detailJson = JsonUtil.putIntToJsonString(detailJson, "useage", 2);
                }
                bindDetail(detailJson);

            } else if (usage == 1) {
                if (targetMode == 2) {

                } else {
                    return;
                }
                // 开启不充电保护
                DemoUtil.setSystemProperty("sys.demo.no_charge_protect", "1");
                // 关闭保护模式
                DemoVideoApplication.stopDemoMonitorService();
                // 设置为引导模式
                DemoUtil.setGuideMode(getApplicationContext());
                detailJson = JsonUtil.putIntToJsonString(detailJson, "useage", 2);
                bindDetail(detailJson);

            } else if (usage == 2) {
                if (targetMode == 1) {

                } else {
                    return;
                }
                // 关闭不充电保护
                DemoUtil.setSystemProperty("sys.demo.no_charge_protect", "0");
                // 启动保护模式
                DemoVideoApplication.startDemoMonitorService();
                // 设置为商超模式
                DemoUtil.setStoreMode(getApplicationContext());
                detailJson = JsonUtil.putIntToJsonString(detailJson, "useage", 1);
                bindDetail(detailJson);
            }
        }
    }

    /**
     * Messages are forwarded to handleDetailMessage on the looper given here, which is always the main
     * looper in this class.
     */
    public class DetailHandler extends StaticHandler<DetailActivity> {

        /**
         * The looper decides which thread handleMessage runs on. Every call in this class passes
         * getMainLooper().
         */
        public DetailHandler(DetailActivity activity, Looper looper) {
            super(activity, looper);
        }

        @Override
        public void handleMessage(Message msg) {
            handleDetailMessage(msg);
        }
    }

    /**
     * Codes 1 and 2 come from the lock check and open the dialogs. 3 reboots after a close with
     * reset. 4 and 5 check isSysDemoDevice after the enable or disable fallback. Any other code is
     * only logged.
     */
    public void handleDetailMessage(Message msg) {
        DemoVideoHelper.logInfo(TAG,"handleMessage=" + msg.what);
        if (msg.what == 1) {
            // 显示密码锁的提示框
            showPasswordDialog();

        } else if (msg.what == 2) {
            // 显示有密码锁的提示框
            showChangeToStoreDialog();

        } else if (msg.what == 3) {
            // 重启设备
            showToast(getString(R.string.toast_close_demo_mode_success));
            rebootDevice();

        } else if (msg.what == 4) {
            // The fallback succeeded only if the device now reports as a demo device; otherwise
            // loading ends with a failure toast.
            if (DemoUtil.isSysDemoDevice()) {
                // 重启设备
                showToast(getString(R.string.toast_open_demo_mode_success));
                rebootDevice();

            } else {
                hideLoading();
                showToast(getString(R.string.toast_open_demo_mode_failed));
            }

        } else if (msg.what == 5) {
            // Message 5 follows a disable fallback. It mirrors closeDemoMode, and with usage 1 it
            // resets the phone here before the message 3 reboot.
            if (DemoUtil.isSysDemoDevice()) {
                // 商超模式
                if (usage == 1) {
                    // 重置一下手机里的一些信息，尽量恢复成刚出厂时的样子
                    DemoVideoApplication.resetPhoneNormal();
                    if (handler == null) {
                        handler = new DetailHandler(this, getMainLooper());
                    }
                    handler.sendEmptyMessageDelayed(3, 3000);

                } else {
                    // 重启设备
                    showToast(getString(R.string.toast_close_demo_mode_success));
                    rebootDevice();
                }
            } else {
                hideLoading();
                showToast(getString(R.string.toast_close_demo_mode_failed));
            }
        }
    }

    // 将url转换成二维码
    public Bitmap createQrBitmap(String url) {
        // Uses the lowest error-correction level and UTF-8, so the encrypted payload, which may be
        // non-ASCII, is encoded as UTF-8 bytes.
        Hashtable<EncodeHintType, Object> hints = new Hashtable<>();
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        try {
            // The width and height are read back from the matrix rather than assumed to be 300.
            BitMatrix bitMatrix = new MultiFormatWriter().encode(url, BarcodeFormat.QR_CODE, 300, 300, hints);
            int width = bitMatrix.getWidth();
            int height = bitMatrix.getHeight();
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y ++) {
                for (int x = 0; x < width; x ++) {
                    if (bitMatrix.get(x, y)) {
                        // Pixels are stored row by row, so index = y * width + x; for example x=5,
                        // y=2 in a 300-wide matrix gives 605. Dark modules are opaque black, and
                        // light ones are fully transparent (alpha 0) instead of white.
                        pixels[y * width + x] = 0xff000000;
                    } else {
                        pixels[y * width + x] = 0x00ffffff;
                    }
                }
            }

            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;

        } catch (WriterException e) {
            e.printStackTrace();
        }
        // Only reached when encoding throws WriterException, in which case showQrCode passes null
        // to the dialog.
        return null;
    }

    // 返回当前界面的回调方法
    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // FAQ, the change screen, lock settings and the auto-opened FAQ all use this code. Any of
        // them returning RESULT_OK triggers a fresh type 10 request.
        if (request == requestCode) {
            keepOnPause = false;
            if (result == RESULT_OK) {
                presenter.request(requestCode, 10, buildParams(10));
            }
        }
    }

    @Override
    public void onCheckedChanged(BbkMoveBoolButton button, boolean checked) {
        DemoVideoHelper.logInfo(TAG,"===onCheckedChanged=== currentDemoSwitch checked = " + checked);
        if(button.getId() == R.id.button_switch) {
            DemoVideoHelper.logInfo(TAG,"===onCheckedChanged=== currentDemoSwitch = " + clientStatus);
            // A request is sent only when the new value differs from clientStatus, so setChecked
            // calls that match clientStatus send nothing if they fire this listener. For example,
            // with clientStatus 0 and checked true, pendingState becomes 1 and a type 7 request is
            // sent.
            if ((clientStatus == 0 && checked) || (clientStatus == 1 && !checked)) {
                // 试图切换模式,这时候,不做任何处理,直接请求网络
                // 要排除因为点击太迅速，导致重复点击的情况
                if(pendingState == (checked ? 1 : 0)) {
                    return;
                }
                pendingState = (checked ? 1 : 0);
                presenter.request(requestCode, 7, buildParams(7));
            }
        }
    }

    // 点击回调
    @Override
    public void onClick(View v) {
        DemoVideoHelper.logInfo(TAG,"===onClick===" + v);
        if (v == null) {
            return;
        }
        Intent intent = null;
        switch (v.getId()) {

            case R.id.button_close:
                finish();
                break;
            case R.id.button_faq:
                keepOnPause = true;
                intent = new Intent(DetailActivity.this, FAQActivity.class);
                startActivityForResult(intent, requestCode);
                break;
            case R.id.button_change:
                // Opens the change screen only after a detail has been bound, and passes the
                // current JSON to it as phoneDetailJson.
                if (!TextUtils.isEmpty(detailJson)) {
                    keepOnPause = true;
                    intent = new Intent(DetailActivity.this, ChangeActivity.class);
                    intent.putExtra("phoneDetailJson", detailJson);
                    startActivityForResult(intent, requestCode);
                }
                break;
            case R.id.button_qr_code:
                showQrCode();
                break;
            case R.id.item_state:
                if (switchEnabled) {
                    showStateDialog(usage);
                }
                break;
        }
    }

    // 生命周期的回调方法
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DemoVideoHelper.logInfo(TAG,"===onCreate===");
        setContentView(R.layout.activity_detail);
        // 顶部视图
        findViewById(R.id.button_close).setOnClickListener(this);

        // 中间视图
        findViewById(R.id.button_faq).setOnClickListener(this);
        findViewById(R.id.button_change).setOnClickListener(this);

        // 中间视图-上报信息
        textReportTime = (TextView) findViewById(R.id.report_time_content);
        textReportInfo = (TextView) findViewById(R.id.report_info_content);
        textReportImei = (TextView) findViewById(R.id.report_imei_content);
        textReportModel = (TextView) findViewById(R.id.report_model_content);
        qrCodeButton = (TextView) findViewById(R.id.button_qr_code);
        qrCodeButton.setOnClickListener(this);

        // 中间视图-仅显示模式
        findViewById(R.id.item_state).setOnClickListener(this);
        switchButton = findViewById(R.id.button_switch);
        switchButton.setOnBBKCheckedChangeListener(this);
        switchCover = (ImageView) findViewById(R.id.button_switch_cover);
        switchText = (TextView) findViewById(R.id.text_switch_content);
        itemState = (RelativeLayout) findViewById(R.id.item_state);
        currentStateText = (TextView) findViewById(R.id.text_current_state);

        // 初始化handler
        handler = new DetailHandler(this, getMainLooper());

        // 设置callBack
        presenter.registerCallback(requestCode, DetailActivity.this);

        // 先从缓存中读取
        boolean shouldRequest = true;
        if (getIntent().getStringExtra("phoneDetailJson") != null) {
            String phoneDetailJson = getIntent().getStringExtra("phoneDetailJson");
            String curIMEI = ProductUtil.getImei(getApplicationContext());
            String lastIMEI = JsonUtil.getStringFromString(phoneDetailJson, "imei");
            // A cached detail from the caller is used only when its imei matches this device.
            // Otherwise it is ignored and a type 10 fetch is made.
            if (curIMEI.equals(lastIMEI)) {
                shouldRequest = false;
                bindDetail(phoneDetailJson);
            }
        }

        // 发送网络请求
        if (shouldRequest) {
            presenter.request(requestCode, 10, buildParams(10));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After this, no callbacks for key 3000 reach the destroyed activity.
        presenter.unregisterCallback(requestCode);
        if (handler != null) {
            // Passing null removes every pending message and runnable, including a scheduled
            // reboot. The lock check thread posts nothing once the handler is gone.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }
}
