// Stand-in for the analytics SDK's module configuration query interface.
package com.vivo.vcode.interf.config;

import java.util.ArrayList;
import java.util.List;

public interface IModuleConfig {
    List<String> getPermittedApps();

    ArrayList<String> getPermittedEventIds(String approveId);

    boolean hasUpdatedConfigOrIllegal(String moduleId);
}
