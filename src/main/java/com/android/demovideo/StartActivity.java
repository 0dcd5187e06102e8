/*
 * On launch it checks the application's accepted flag to see whether the permission prompt is
 * still needed, then hands off to ReportActivity and finishes. The flag is set on the first
 * permissions answer, whatever the user granted, and startup runs at that moment and only then.
 */
package com.android.demovideo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.android.demovideo.demo.ReportActivity;

/**
 * Launcher entry. The first time, it asks for the runtime permissions the app uses and, once they
 * are answered, starts the application up; every time, it then opens the report screen.
 */
public class StartActivity extends Activity {
    private static final String[] PERMISSIONS = {
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.READ_PHONE_STATE",
            "android.permission.CAMERA",
            "android.permission.READ_CONTACTS",
            "android.permission.WRITE_CONTACTS",
            "android.permission.READ_CALL_LOG",
            "android.permission.WRITE_CALL_LOG",
            "android.permission.READ_SMS",
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE"
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (DemoVideoApplication.getInstance().isPermissionAccepted()) {
            openReport();
        } else {
            // The request code is never checked, so any answer is handled by
            // onRequestPermissionsResult.
            requestPermissions(PERMISSIONS, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        DemoVideoApplication application = DemoVideoApplication.getInstance();
        // grantResults is never read. Any answer, even one where every permission is denied, marks
        // the permissions as accepted and runs startup, so the prompt is not shown again.
        if (!application.isPermissionAccepted()) {
            application.setPermissionAccepted();
            application.startup();
        }
        openReport();
    }

    private void openReport() {
        startActivity(new Intent(this, ReportActivity.class));
        // finish removes this entry screen, so pressing Back on the report does not return to it.
        finish();
    }
}
