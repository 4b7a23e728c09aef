/*
 * Builds the report for a native crash: interceptHandleException filters the crash text by the
 * detector's package and native library names, and buildCrashInfo turns it into a map of two JSON
 * strings, head and data. Inside data, machineInfo and extraInfo are themselves JSON strings, so a
 * reader must parse them a second time. One instance is held lazily by InstanceHolder, and its
 * startTime, userId and deviceId are read when a report is built.
 */
package com.netease.nis.alivedetected.report;

import android.os.Build;
import android.text.TextUtils;

import com.netease.nis.basesdk.Logger;
import com.netease.nis.crashreport.BaseNdkHandler;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NdkCrashHandler extends BaseNdkHandler {
    public static boolean enabled;

    /**
     * Holder idiom: INSTANCE is created when InstanceHolder is first used, and class
     * initialization makes that creation happen once.
     */
    public static class InstanceHolder {
        public static final NdkCrashHandler INSTANCE = new NdkCrashHandler();
    }

    /**
     * Reported as STARTTIME; stays 0 unless set.
     */
    public long startTime;                                      // 启动时间
    public String userId;
    public String deviceId;

    @Override
    public Map<String, String> buildStartInfo() {
        return null;
    }

    @Override
    public boolean interceptHandleException(String info) {
        // Returns false when the text names the detector's package or either of its two native
        // libraries, and true otherwise; what each result leads to is decided by the base handler.
        if (info.contains("com.netease.nis.alivedetected.") || info.contains("libnenn.so") || info.contains("libalive_detected.so")) {
            return false;
        }
        return true;
    }

    @Override
    public Map<String, String> buildCrashInfo(String info) {

        JSONObject headJson = new JSONObject();
        JSONObject dataJson = new JSONObject();
        JSONObject machineJson = new JSONObject();
        JSONObject extraJson = new JSONObject();

        //=======================generate head==========================//
        try {
            headJson.put("version", "1.0.1");
            headJson.put("appid", "YOUR_APP_ID");
            headJson.put("uploadtime", System.currentTimeMillis());
            headJson.put("isencoded", 0);

            //=======================generate appname/version/packagename==========================//
            dataJson.put("appname", "示例活体检测SDK");
            dataJson.put("version", "3.2.6");
            dataJson.put("packagename", "com.netease.nis.alivedetected");
            // generate tag/exceptiontype and crashinfo
            dataJson.put("tag", "ndk");
            dataJson.put("exceptiontype", "exception");
            // crashinfo carries the raw text passed in.
            dataJson.put("crashinfo", info);


            //=======================generate machineInfo==========================//
            machineJson.put("OS", Build.VERSION.CODENAME);
            machineJson.put("OSVERSION", Build.VERSION.RELEASE);
            machineJson.put("STARTTIME", startTime);
            machineJson.put("CRASHTIME", System.currentTimeMillis());
            // org.json drops a key whose value is null, so a null deviceId leaves DEVICEID out.
            machineJson.put("DEVICEID", deviceId);
            machineJson.put("FINGERPRINT", Build.FINGERPRINT);
            machineJson.put("MANUFACTURER", Build.MANUFACTURER);
            machineJson.put("DEVICE", Build.DEVICE);
            machineJson.put("MODEL", Build.MODEL);
            // SUPPORTED_ABIS is joined with commas, for example arm64-v8a,armeabi-v7a.
            machineJson.put("CPU_ABI", TextUtils.join(",", Build.SUPPORTED_ABIS));

            dataJson.put("machineInfo", machineJson.toString());
            //=======================generate extraInfo==========================//
            if(TextUtils.isEmpty(userId)) {
                extraJson.put("UserId","");
            }else {
                extraJson.put("UserId",userId);
            }

            dataJson.put("extraInfo", extraJson.toString());
        } catch (JSONException e) {
            // On a JSON error the objects are still returned with whatever fields were set before
            // it.
            Logger.e(e.getMessage());
        }

        Map<String, String> kv = new HashMap<>();
        kv.put("head", headJson.toString());
        kv.put("data", dataJson.toString());

        return kv;
    }
}
