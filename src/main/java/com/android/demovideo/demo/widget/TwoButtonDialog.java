/*
 * Alert with a title, a message and negative and positive buttons from a custom layout, set up
 * through chainable setters. The constructor's create() call runs onCreate so the views exist
 * before any setter is used. Button taps hand this dialog to the stored listener with which 0 or
 * 1, and a cancel listener can be chained in through withCancelListener.
 */
package com.android.demovideo.demo.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.android.demovideo.R;

public class TwoButtonDialog extends AlertDialog {
    private TextView title;
    private TextView message;
    private TextView negativeButton;
    private TextView positiveButton;
    private DialogInterface.OnClickListener negativeListener = null;
    private DialogInterface.OnClickListener positiveListener = null;

    public TwoButtonDialog(Context context) {
        super(context);

        // Runs onCreate immediately; the setters depend on the view fields it assigns.
        create();
    }

    public TwoButtonDialog setTitleText(int resId) {
        title.setText(resId);
        return this;
    }

    public TwoButtonDialog setNegativeButton(int resId, DialogInterface.OnClickListener listener) {
        negativeButton.setText(resId);

        this.negativeListener = listener;

        return this;
    }

    /**
     * Wraps setOnCancelListener only to return this for chaining; the cancel listener fires when
     * the dialog is cancelled, not on the button taps handled below.
     */
    public TwoButtonDialog withCancelListener(DialogInterface.OnCancelListener listener) {
        super.setOnCancelListener(listener);
        return this;
    }

    public TwoButtonDialog setMessageText(int resId) {
        message.setText(resId);
        return this;
    }

    public TwoButtonDialog setPositiveButton(int resId, DialogInterface.OnClickListener listener) {
        positiveButton.setText(resId);

        this.positiveListener = listener;

        return this;
    }

    /**
     * Takes a color value, not a resource id, unlike the text setters.
     */
    public TwoButtonDialog setMessageColor(int color) {
        message.setTextColor(color);
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_alert);

        title = findViewById(R.id.dialog_title);

        message = findViewById(R.id.message_text);

        negativeButton = findViewById(R.id.button_dialog_negative);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (negativeListener != null) {
                    // Neither button dismisses the dialog, so the listener decides whether to
                    // close it.
                    negativeListener.onClick(TwoButtonDialog.this, 0);
                }
            }
        });

        positiveButton = findViewById(R.id.button_dialog_positive);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (positiveListener != null) {
                    positiveListener.onClick(TwoButtonDialog.this, 1);
                }
            }
        });
    }
}
