/*
 * Alert with a title, a message and one button from a custom layout, configured through chainable
 * setters that take string resource ids. The constructor calls create(), so onCreate has bound the
 * text views before any setter runs, and a button tap forwards to the stored listener with 1 as
 * the which argument.
 */
package com.android.demovideo.demo.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.android.demovideo.R;

public class SingleButtonDialog extends AlertDialog {
    private TextView title;
    private TextView message;
    private TextView positiveButton;
    /**
     * Read at click time, so it may be set before or after the dialog is shown; while null the
     * button does nothing.
     */
    private DialogInterface.OnClickListener positiveListener = null;

    public SingleButtonDialog(Context context) {
        super(context);

        // Runs onCreate now; without it the view fields would be null when the setters use them.
        create();
    }

    public SingleButtonDialog setTitleText(int resId) {
        title.setText(resId);
        return this;
    }

    public SingleButtonDialog setPositiveButton(int resId, DialogInterface.OnClickListener listener) {
        positiveButton.setText(resId);

        this.positiveListener = listener;

        return this;
    }

    public SingleButtonDialog setMessageText(int resId) {
        message.setText(resId);
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_alert_tip);

        title = findViewById(R.id.dialog_title);

        message = findViewById(R.id.message_text);

        positiveButton = findViewById(R.id.button_dialog_positive);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (positiveListener != null) {
                    // The dialog is not dismissed here; the listener has to do that if it is
                    // needed.
                    positiveListener.onClick(SingleButtonDialog.this, 1);
                }
            }
        });
    }
}
