// Stand-in for the analytics SDK's module description: id, package, version and type.
package com.vivo.vcode.bean;

public class ModuleInfo {
    private final String moduleId;
    private final String pkgName;
    private final String versionCode;
    private final String versionName;
    private final int type;

    public ModuleInfo(String moduleId, String pkgName, String versionCode, String versionName, int type) {
        this.moduleId = moduleId;
        this.pkgName = pkgName;
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.type = type;
    }

    public String getModuleId() {
        return moduleId;
    }

    public String getPkgName() {
        return pkgName;
    }

    public String getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public int getType() {
        return type;
    }
}
