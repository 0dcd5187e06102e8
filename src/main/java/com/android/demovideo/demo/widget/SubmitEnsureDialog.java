/*
 * Confirmation dialog with a message, a tip, a labeled content line and negative and positive
 * buttons, inflated from its own layout. Because the constructor calls create(), onCreate binds
 * all six views up front and the chainable setters can fill them immediately. A button tap looks
 * up the matching stored listener and passes it this dialog with which 0 for negative and 1 for
 * positive.
 */
package com.android.demovideo.demo.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.android.demovideo.R;

public class SubmitEnsureDialog extends AlertDialog {
    private TextView messageText;
    private TextView tipText;
    private TextView demoLabel;
    private TextView demoContent;
    private TextView negativeButton;
    private TextView positiveButton;
    /**
     * Both listeners may stay null; a tap on a button without one does nothing.
     */
    private DialogInterface.OnClickListener negativeListener = null;
    private DialogInterface.OnClickListener positiveListener = null;

    public SubmitEnsureDialog(Context context) {
        super(context);

        // Runs onCreate now; without it the view fields would be null when the setters are called.
        create();
    }

    public SubmitEnsureDialog setNegativeButton(int resId, DialogInterface.OnClickListener listener) {
        negativeButton.setText(resId);

        this.negativeListener = listener;

        return this;
    }

    /**
     * Takes plain strings, unlike the button setters which take resource ids; the arguments go in
     * order to message, tip, label and content.
     */
    public SubmitEnsureDialog setTexts(String message, String tip, String label, String content) {
        messageText.setText(message);
        tipText.setText(tip);
        demoLabel.setText(label);
        demoContent.setText(content);
        return this;
    }

    public SubmitEnsureDialog setPositiveButton(int resId, DialogInterface.OnClickListener listener) {
        positiveButton.setText(resId);

        this.positiveListener = listener;

        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_submit_ensure);

        messageText = findViewById(R.id.message_text);
        tipText = findViewById(R.id.tip_text);
        demoLabel = findViewById(R.id.text_demo);
        demoContent = findViewById(R.id.text_demo_content);
        negativeButton = findViewById(R.id.button_dialog_negative);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (negativeListener != null) {
                    // The which values are the literals 0 and 1, and neither handler dismisses the
                    // dialog.
                    negativeListener.onClick(SubmitEnsureDialog.this, 0);
                }
            }
        });

        positiveButton = findViewById(R.id.button_dialog_positive);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (positiveListener != null) {
                    positiveListener.onClick(SubmitEnsureDialog.this, 1);
                }
            }
        });
    }
}
