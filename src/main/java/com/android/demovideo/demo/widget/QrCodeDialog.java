/*
 * Shows a QR code bitmap in a dialog that a close button dismisses.
 */
package com.android.demovideo.demo.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.android.demovideo.R;

public class QrCodeDialog extends AlertDialog {

    private ImageView qrImage;

    public QrCodeDialog(Context context) {
        super(context);
        // create() runs onCreate here, so qrImage is bound before setQrCode can be called; without
        // it qrImage would still be null.
        this.create();
    }

    /**
     * Returns the dialog so a caller can chain show().
     */
    public QrCodeDialog setQrCode(Bitmap bitmap) {
        qrImage.setImageBitmap(bitmap);
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_qr_code_show);

        qrImage = (ImageView) findViewById(R.id.image_qr_code);
        findViewById(R.id.button_dialog_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
