// Stand-in for the phone's factory hardware service, reached by reflection: it accepts the demo
// switch's two commands, which take effect when the device restarts, and refuses any other.
package vendor.factory.hardware.vivoem.V1_0;

public final class IVivoEm {
    private static final IVivoEm SERVICE = new IVivoEm();

    public static IVivoEm getService() {
        return SERVICE;
    }

    public String command(String cmd) {
        return "device_demo_open".equals(cmd) || "device_demo_close".equals(cmd) ? "ok" : "fail";
    }
}
