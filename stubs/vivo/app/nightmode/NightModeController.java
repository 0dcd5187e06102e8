// Stand-in for the phone maker's ROM night-mode controller: switches Android's night mode.
package vivo.app.nightmode;

import android.app.UiModeManager;
import android.content.Context;

public class NightModeController {
    private static final NightModeController INSTANCE = new NightModeController();

    public static NightModeController getInstance() {
        return INSTANCE;
    }

    public void switchNightMode(Context context, boolean on) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        uiModeManager.setNightMode(on ? UiModeManager.MODE_NIGHT_YES : UiModeManager.MODE_NIGHT_NO);
    }
}
