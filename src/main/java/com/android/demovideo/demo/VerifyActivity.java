/*
 * Password screen whose server replies decide where the user goes next. Clicking verify sends
 * request type 1 through the inherited presenter. A true data flag then chains a type 10 request
 * carrying device identifiers, and the type 10 reply opens either the submit page or the detail
 * page. Each false reply counts one wrong attempt, and the tenth starts a ten-minute lock whose
 * start time is also stored in preferences, so reopening the screen resumes the lock.
 * CountdownHandler runs on the main looper and re-posts message 1 every second to refresh the
 * remaining-time tip until the lock ends.
 */
package com.android.demovideo.demo;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.demovideo.DemoVideoApplication;
import com.android.demovideo.DemoVideoHelper;
import com.android.demovideo.R;
import com.android.demovideo.StaticHandler;
import com.android.demovideo.demo.widget.TextButtonView;
import com.android.demovideo.util.ProductUtil;
import com.android.demovideo.util.VideoUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 密码校验界面
 */
public class VerifyActivity extends BaseActivity {
    /**
     * Every presenter call here (registerCallback, request, isIdle, unregisterCallback) takes this static value as
     * its first argument, so all of them must stay in step with it.
     */
    private static int requestCode = 1000;
    private EditText passwordEditText;
    private TextView passwordTipView;
    private TextButtonView verifyButton;

    /**
     * Reset to 0 only when a lock expires, so a correct password does not clear earlier wrong
     * attempts. The field is not persisted, so a newly created screen starts counting from 0.
     */
    private int wrongPasswordCount = 0;
    /**
     * Read by the text watcher so that typing cannot re-enable the verify button while a lock is
     * running.
     */
    private boolean locked = false;
    private CountdownHandler countdownHandler = null;
    // 锁定开始时间，用于计时
    private long lockStartTime ;

    // 多分钟密码锁定提示
    private String lockMessageWithMinutes;
    // 只有秒密码锁定提示
    private String lockMessage;

    // 密码锁定计时器的Handler类型
    public class CountdownHandler extends StaticHandler<VerifyActivity> {
        /**
         * The activity and looper are handed to StaticHandler. onCreate passes the main looper, so
         * countdown updates run on the UI thread.
         */
        public CountdownHandler(VerifyActivity outerClass, Looper loop) {
            super(outerClass, loop);
        }

        @Override
        public void handleMessage(Message msg) {
            // Forwards to the activity so the countdown logic can use its views and fields
            // directly.
            handleCountdownMessage(msg);
        }
    }

    @Override
    public void onWait(int postType) {
        super.onWait(postType);
        DemoVideoHelper.logInfo("VerifyActivity", "===onWaiting===");
        // Loading is shown for every waiting request, whatever its postType.
        showLoading();
    }

    @Override
    public void onFailure(int postType, int errorCode) {
        super.onFailure(postType, errorCode);
        DemoVideoHelper.logInfo("VerifyActivity", "===onError===" + errorCode);
        // Loading is hidden only when no request of this channel is still in flight.
        if (presenter.isIdle(requestCode)) {
            hideLoading();
        }
    }

    @Override
    public void onSuccess(int postType, JSONObject jsonObject) {
        super.onSuccess(postType, jsonObject);
        DemoVideoHelper.logInfo("VerifyActivity",
                "===onCallback=== postType = " + postType + ", jsonObject = " + jsonObject.toString());
        // Loading is hidden before the code check, so an error reply also clears the indicator
        // when the channel is idle.
        if (presenter.isIdle(requestCode)) {
            hideLoading();
        }
        // 解析返回的Json
        int code = JsonUtil.getInt(jsonObject, "code", -1);
        // A non-zero code, or a missing code read as getInt's -1 fallback, ends handling with a
        // generic toast and is not counted as a wrong password.
        if (code != 0) {
            showToast(getString(R.string.toast_error_request_error));
            return;
        }
        switch (postType) {
            case 1:
                // A missing or non-boolean data field falls back to false and is therefore handled
                // as a wrong password.
                boolean data = JsonUtil.getBoolean(jsonObject, "data", false);
                if (data) {
                    // 密码正确，获取手机详细信息
                    presenter.request(requestCode, 10, buildRequestParams(10));
                } else {
                    // 密码不正确，提示用户
                    // 记录密码错误次数
                    wrongPasswordCount++;
                    // Because the count resets only when a lock ends, the tenth wrong reply since
                    // then triggers the lock, even if correct attempts came in between.
                    if (wrongPasswordCount >= 10) {
                        // 错误次数达到10次，锁定输入10分钟
                        // 记录当前系统时间到Preference用于记录锁定开始时间
                        DemoVideoApplication.putPref("lastVerifyTime", System.currentTimeMillis());
                        // The stored preference lets onCreate resume the lock after the screen is
                        // recreated. This field drives the countdown on the current screen.
                        lockStartTime = System.currentTimeMillis();
                        locked = true;
                        verifyButton.setViewClickable(false);
                        // Sending message 1 at once draws the first remaining-time tip, and the
                        // handler then re-posts itself.
                        countdownHandler.sendEmptyMessage(1);
                    } else {
                        // 错误次数小于10次，提示错误
                        passwordTipView.setText(R.string.demo_verify_password_wrong);
                        passwordTipView.setVisibility(View.VISIBLE);
                        // The button stays disabled until the text changes, and the watcher then
                        // re-enables it while no lock is active.
                        verifyButton.setViewClickable(false);
                    }
                }
                break;
            case 10:
                // Type 10 is sent only from the type 1 success branch above, so this case follows
                // a correct password.
                JSONObject object = JsonUtil.getJSONObject(jsonObject, "data");
                DemoVideoHelper.logInfo("VerifyActivity",
                        "ClientStatus = " + JsonUtil.getInt(object, "clientStatus", -1));
                // getInt returns -1 for a null object, so a null "data" and a missing
                // "clientStatus" both lead to the submit page.
                if (object == null || JsonUtil.getInt(object, "clientStatus", -1) == -1) {
                    // 无ClientStatus跳转到信息提交页面
                    Intent intent = new Intent(this, SubmitActivity.class);
                    startActivity(intent);
                } else {
                    // 有ClientStatus，跳转到详细信息页面
                    // 同时保存此次返回的详细信息
                    DemoVideoApplication.putPref("lastTime", VideoUtil.getCorrectedTime(getApplicationContext()));
                    // The detail JSON is stored after presenter.encryptString, next to a corrected
                    // timestamp. The detail page receives the unencrypted text through the
                    // phoneDetailJson extra.
                    DemoVideoApplication.putPref("lastInfo", presenter.encryptString(object.toString()));
                    Intent intent = new Intent(this, DetailActivity.class);
                    intent.putExtra("phoneDetailJson", object.toString());
                    startActivity(intent);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 处理密码锁定定时消息
     */
    public void handleCountdownMessage(Message msg) {
        DemoVideoHelper.logInfo("VerifyActivity", "handleMessage=" + msg.what);
        switch (msg.what) {
            case 1:
                long currentTime = System.currentTimeMillis();
                // The lock lasts 10*60*1000 = 600000 ms. For example, 125000 ms left shows
                // 125000/1000/60 = 2 minutes and 125000/1000%60 = 5 seconds. With 60000 ms or less
                // left, only the seconds are shown, rounded down.
                if (currentTime - lockStartTime < 10 * 60 * 1000) {
                    locked = true;
                    if (lockStartTime + 10 * 60 * 1000 - currentTime > 1000 * 60) {
                        // 大于一分钟，多分钟密码锁定提示
                        passwordTipView.setText(String.format(lockMessageWithMinutes, "" + (lockStartTime + 10 * 60 * 1000 - currentTime) / 1000 / 60, "" + (lockStartTime + 10 * 60 * 1000 - currentTime) / 1000 % 60));
                    } else {
                        // 小于一分钟，只显示秒的密码锁定提示
                        passwordTipView.setText(String.format(lockMessage, "" + (lockStartTime + 10 * 60 * 1000 - currentTime) / 1000 % 60));
                    }
                    passwordTipView.setVisibility(View.VISIBLE);
                    if (countdownHandler != null) {
                        // The loop stops when the lock expires, or when onDestroy removes the
                        // pending message.
                        countdownHandler.sendEmptyMessageDelayed(1, 1000);
                    }
                } else {
                    // 密码锁定时间结束，恢复原状
                    passwordTipView.setVisibility(View.GONE);
                    passwordTipView.setText(R.string.demo_verify_password_wrong);
                    locked = false;
                    wrongPasswordCount = 0;
                    // Setting the trimmed text fires afterTextChanged, which re-enables the button
                    // now that locked is false. setText moves the cursor, so the next line puts it
                    // back at the end.
                    passwordEditText.setText(passwordEditText.getText().toString().trim());
                    passwordEditText.setSelection(passwordEditText.getText().toString().length());
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        DemoVideoHelper.logInfo("VerifyActivity", "===onClick===" + v);
        if (v == null) {
            return;
        }
        // 隐藏软键盘
        hideKeyboard(this);
        // 根据view类型进行相应处理
        switch (v.getId()) {
            case R.id.button_close:
                finish();
                break;
            case R.id.button_verify:
                // 当前View不可被点击，直接退出
                if (!verifyButton.getViewClickable()) {
                    break;
                }
                // Hides a previous wrong-password tip before the new attempt is sent.
                passwordTipView.setVisibility(View.GONE);
                presenter.request(requestCode, 1,
                        buildRequestParams(1));
                break;
            default:
                break;
        }
    }

    /**
     * 根据post类型构建请求参数
     */
    private Map<String, String> buildRequestParams(int postType) {
        // Unknown post types return an empty map.
        HashMap<String, String> map = new HashMap<String, String>();
        switch (postType) {
            // 用户密码校验
            case 1:
                // The password is trimmed, so leading and trailing spaces are never sent.
                String password = passwordEditText.getText().toString().trim();
                map.put("password", password);
                break;
            // 请求手机详细信息
            case 10:
                map.put("imei", ProductUtil.getImei(getApplicationContext()));
                map.put("model", ProductUtil.getBbkModel());
                break;
            default:
                break;
        }
        return map;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DemoVideoHelper.logInfo("VerifyActivity", "===onCreate===");
        setContentView(R.layout.activity_verify);
        // Created before the lock check at the end of onCreate, which may post to it right away.
        countdownHandler = new CountdownHandler(this, getMainLooper());
        // 设置界面Button click监听器
        findViewById(R.id.button_close).setOnClickListener(this);

        lockMessageWithMinutes = getString(R.string.demo_verify_password_wrong_many_time_with_minute);
        lockMessage = getString(R.string.demo_verify_password_wrong_many_time);

        passwordEditText = (EditText) findViewById(R.id.password_edit_text);
        passwordEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Whitespace-only input counts as empty and keeps the button disabled.
                verifyButton.setViewClickable(passwordEditText != null &&
                        passwordEditText.getText() != null &&
                        !passwordEditText.getText().toString().trim().equals("") &&
                        !locked);
            }
        });
        passwordTipView = (TextView) findViewById(R.id.password_edit_tip);
        verifyButton = (TextButtonView) findViewById(R.id.button_verify);
        verifyButton.setOnClickListener(this);
        // Starts disabled because the field is empty until the user types.
        verifyButton.setViewClickable(false);

        // 注册请求回调
        presenter.registerCallback(requestCode, this);

        // When no lock was ever recorded, the default 0 makes the elapsed time far exceed ten
        // minutes, so no lock starts.
        lockStartTime = DemoVideoApplication.getLongPref("lastVerifyTime", 0);
        // For example, a lock stored 4 minutes ago leaves 6 minutes, so locked is restored and the
        // countdown resumes.
        if (System.currentTimeMillis() - lockStartTime < 10 * 60 * 1000) {
            locked = true;
            countdownHandler.sendEmptyMessage(1);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        presenter.unregisterCallback(requestCode);
        if(countdownHandler != null){
            // Passing null removes every pending countdown message, so the handler stops updating
            // views once the screen is destroyed.
            countdownHandler.removeCallbacksAndMessages(null);
        }
    }
}
