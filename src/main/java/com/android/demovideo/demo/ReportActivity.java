/*
 * Shows the demo report screen: a title that depends on whether demo mode is on, a protect switch
 * backed by the demo_protect preference, a close button, and a report button that moves on to
 * VerifyActivity. The switch writes the preference on every change, and the protect row is hidden
 * in guide demo mode.
 */
package com.android.demovideo.demo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.BbkMoveBoolButton;
import android.widget.TextView;

import com.android.demovideo.DemoVideoApplication;
import com.android.demovideo.R;

public class ReportActivity extends BaseActivity {

    private BbkMoveBoolButton protectSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);

        ((TextView)findViewById(R.id.text_title)).setText(DemoUtil.isDemoMode() ? R.string.demo_report_demo_title : R.string.demo_report_normal_title);

        if (DemoUtil.isGuideDemoMode()) {
            findViewById(R.id.protect_layout).setVisibility(View.GONE);
        }

        protectSwitch = (BbkMoveBoolButton) findViewById(R.id.button_protect_switch);
        protectSwitch.setOnBBKCheckedChangeListener(new BbkMoveBoolButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(BbkMoveBoolButton bbkToggleView, boolean checked) {
                DemoVideoApplication.putPref("demo_protect", Boolean.valueOf(checked));
            }
        });

        // When demo_protect has never been written, the switch starts on.
        protectSwitch.setChecked(DemoVideoApplication.getBooleanPref("demo_protect", true));

        findViewById(R.id.button_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        findViewById(R.id.button_report).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ReportActivity.this, VerifyActivity.class);
                startActivity(intent);
                // Finishing replaces this screen with VerifyActivity, so back from verification
                // does not return here.
                finish();
            }
        });
    }
}
