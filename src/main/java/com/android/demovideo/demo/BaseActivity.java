/*
 * Base screen that the demo's activities extend to share window setup, the application's request
 * manager, a loading overlay, a reused toast and open and close animations. onCreate registers a
 * receiver that finishes the screen when the close-report broadcast arrives, and onDestroy
 * unregisters it. onResume looks up the loading overlay lazily, and showLoading and hideLoading
 * toggle it. Unless a subclass sets keepOnPause, the screen finishes itself whenever it is paused.
 * The HttpManager callbacks are empty except onFailure, which turns failure codes into toasts.
 */
package com.android.demovideo.demo;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.demovideo.DemoVideoApplication;
import com.android.demovideo.DemoVideoHelper;
import com.android.demovideo.R;
import com.android.demovideo.demo.network.HttpManager;

import org.json.JSONObject;

public class BaseActivity extends Activity implements View.OnClickListener, HttpManager.ResponseListener {


    /**
     * Stays null until onResume finds R.id.loading_layout; if the layout has no such view,
     * showLoading and hideLoading do nothing.
     */
    protected RelativeLayout loadingLayout = null;
    /**
     * Mirrors the overlay state so repeated showLoading or hideLoading calls change visibility
     * only once.
     */
    private boolean isLoading = false;

    protected HttpManager presenter = null;
    private Toast toast;
    /**
     * Subclasses set this to true to survive onPause; left false, any pause finishes the screen.
     */
    protected boolean keepOnPause = false;

    /**
     * The window token comes from the focused view, so nothing happens when no view has focus, the
     * input method is inactive or the activity is null.
     */
    public static void hideKeyboard(final Activity activity) {
        if (activity != null) {
            InputMethodManager imm = (InputMethodManager) activity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm.isActive() && activity.getCurrentFocus() != null) {
                imm.hideSoftInputFromWindow(activity.getCurrentFocus()
                        .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    @Override
    public void onClick(View v) {

    }

    protected void showLoading() {
        DemoVideoHelper.logInfo("BaseActivity", "showLoading");
        if (loadingLayout != null && !isLoading) {
            isLoading = true;
            loadingLayout.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onWait(int requestId) {

    }

    /**
     * Every open screen built on this base has its own registered receiver, so one broadcast of
     * this action finishes them all.
     */
    private BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) {
                return;
            }
            if (intent.getAction().equals("vivo.intent.action.DEMO_REPORT_CLOSE")) {
                BaseActivity.this.finish();
            }
        }
    };

    @Override
    public void onFailure(int requestId, int failureId) {
        // Codes 1 to 4 pick a message; any other code, such as 0 or 5, returns without a toast.
        int id;
        switch (failureId) {
            case 1:
                id = R.string.toast_error_no_network;
                break;
            case 2:
                id = R.string.toast_error_network_error;
                break;
            case 3:
                id = R.string.toast_error_request_error;
                break;
            case 4:
                id = R.string.toast_error_request_duplicate;
                break;
            default:
                return;
        }
        showToast(getString(id));
    }


    @Override
    public void onSuccess(int requestId, JSONObject responseData) {

    }

    /**
     * One Toast per activity is reused, so a new message replaces the text of the current one
     * instead of queueing another toast.
     */
    public void showToast(String text) {
        if (toast == null) {
            toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG);
        } else {
            toast.setText(text);
        }
        toast.show();
    }

    protected void hideLoading() {
        DemoVideoHelper.logInfo("BaseActivity", "hideLoading");
        if (loadingLayout != null && isLoading) {
            isLoading = false;
            loadingLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void finish() {
        // The close animation is applied after every finish, including those from onPause and the
        // close receiver.
        super.finish();
        overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_close_exit);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        // NO_LIMITS lets content lay out under the system bars, and DRAWS_SYSTEM_BAR_BACKGROUNDS
        // is required for setStatusBarColor to take effect.
        window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.WHITE);
        // Every screen uses the one request manager held by the application.
        presenter = DemoVideoApplication.getInstance().getRequestManager();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("vivo.intent.action.DEMO_REPORT_CLOSE");
        registerReceiver(closeReceiver,intentFilter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Looking the overlay up here rather than in onCreate lets a subclass call setContentView
        // after super.onCreate.
        if (loadingLayout == null) {
            loadingLayout = (RelativeLayout) findViewById(R.id.loading_layout);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loadingLayout != null) {
            loadingLayout.clearAnimation();
        }
        // Pairs with the registration in onCreate; it must run once per registration.
        unregisterReceiver(closeReceiver);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (!keepOnPause) {
            finish();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Any touch or key counts as activity, so the protection loop waits its full idle time.
        DemoVideoApplication.updateEventTime();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        DemoVideoHelper.logInfo("BaseActivity", "onWindowFocusChanged hasFocus = "+hasFocus);

    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        // Each forward navigation through these overrides plays the open animation pair.
        overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
    }
}
