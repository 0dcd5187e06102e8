/*
 * Dialog offering two choices, reporting a tap on the first as state 0 and on the second as state
 * 1 to an optional listener, and marking the current choice by showing one of two select icons.
 * The constructor calls create(), which runs onCreate and binds the views, so setState and
 * setStateListener can be chained right after construction.
 */
package com.android.demovideo.demo.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.android.demovideo.R;

public class DemoStateDialog extends AlertDialog {
    /**
     * May stay null, in which case taps on either choice do nothing.
     */
    private OnStateSelectListener stateListener;
    private ImageView selectIcon1;
    private ImageView selectIcon2;

    public interface OnStateSelectListener {
        void onStateSelected(int state);
    }

    public DemoStateDialog(Context context) {
        super(context);

        // Builds the content now so the icon fields are set before setState can be called.
        create();
    }

    /**
     * Values other than 0 and 1 leave both icons as they were. INVISIBLE rather than GONE keeps
     * the hidden icon's space in the layout.
     */
    public DemoStateDialog setState(int state) {
        if (state == 0) {
            selectIcon1.setVisibility(View.VISIBLE);
            selectIcon2.setVisibility(View.INVISIBLE);
        } else if (state == 1) {
            selectIcon1.setVisibility(View.INVISIBLE);
            selectIcon2.setVisibility(View.VISIBLE);
        }
        return this;
    }

    public DemoStateDialog setStateListener(OnStateSelectListener listener) {
        this.stateListener = listener;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_demo_state);

        // Taps only notify the listener; closing the dialog is left to the listener.
        findViewById(R.id.demo_state_1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (stateListener != null) {
                    stateListener.onStateSelected(0);
                }
            }
        });

        findViewById(R.id.demo_state_2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (stateListener != null) {
                    stateListener.onStateSelected(1);
                }
            }
        });

        selectIcon1 = findViewById(R.id.icon_select_1);
        selectIcon2 = findViewById(R.id.icon_select_2);
    }

    @Override
    public void show() {
        super.show();
    }
}
