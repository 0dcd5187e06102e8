// Stand-in for the analytics SDK's naming rules: log tags and legal module ids (1 to 20
// letters or digits).
package com.vivo.vcodecommon;

import android.text.TextUtils;

public class RuleUtil {
    public static String genTag(Class<?> clazz) {
        return genTag(clazz.getSimpleName());
    }

    public static String genTag(String name) {
        return "VCode/" + name;
    }

    public static boolean isLegalModuleId(String moduleId) {
        return !TextUtils.isEmpty(moduleId) && moduleId.matches("[A-Za-z0-9]{1,20}");
    }
}
