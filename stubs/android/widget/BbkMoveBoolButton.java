// Stand-in for the phone maker's ROM on/off switch: Android's Switch, telling its listener of
// every change.
package android.widget;

import android.content.Context;
import android.util.AttributeSet;

public class BbkMoveBoolButton extends Switch {
    public interface OnCheckedChangeListener {
        void onCheckedChanged(BbkMoveBoolButton button, boolean checked);
    }

    public BbkMoveBoolButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnBBKCheckedChangeListener(final OnCheckedChangeListener listener) {
        setOnCheckedChangeListener(listener == null ? null : new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                listener.onCheckedChanged(BbkMoveBoolButton.this, checked);
            }
        });
    }
}
