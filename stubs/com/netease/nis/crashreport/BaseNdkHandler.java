// Stand-in for the maker's crash-report library, which can't be had. No signal handler can be installed
// here: a native crash's text reaches the registered handlers through handleNativeCrash, and each upload
// is kept in uploads, where a test can read it.
package com.netease.nis.crashreport;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class BaseNdkHandler {
    private static final List<BaseNdkHandler> HANDLERS = new CopyOnWriteArrayList<>();

    public final List<Map<String, String>> uploads = new CopyOnWriteArrayList<>();

    public abstract Map<String, String> buildStartInfo();

    public abstract boolean interceptHandleException(String info);

    public abstract Map<String, String> buildCrashInfo(String info);

    public void register() {
        if (HANDLERS.contains(this)) {
            return;
        }
        HANDLERS.add(this);
        Map<String, String> startInfo = buildStartInfo();
        if (startInfo != null) {
            uploads.add(startInfo);
        }
    }

    public static void handleNativeCrash(String info) {
        for (BaseNdkHandler handler : HANDLERS) {
            if (!handler.interceptHandleException(info)) {
                handler.uploads.add(handler.buildCrashInfo(info));
            }
        }
    }
}
