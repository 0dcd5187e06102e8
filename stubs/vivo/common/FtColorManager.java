// Stand-in for the phone maker's ROM display colour (eye protection) manager: keeps the states
// it is given and hands itself to the callback.
package vivo.common;

import android.app.Application;
import android.content.Context;

public class FtColorManager {
    public interface CallBack {
        void onCallBack(FtColorManager ftColorManager);
    }

    private int interfaceState;
    private int modeFactor;
    private int activeMode;

    public static void getInstanceWithCallBack(Context context, Application application, CallBack callBack) {
        callBack.onCallBack(new FtColorManager());
    }

    public void setInterfaceState(int state) {
        interfaceState = state;
    }

    public void setModeFactor(int factor) {
        modeFactor = factor;
    }

    public void setActiveModeWithAm(int mode) {
        activeMode = mode;
    }
}
