package com.netease.nis.alivedetected.report;

import com.alibaba.fastjson.JSONObject;
import com.netease.nis.alivedetected.AliveDetector;

/**
 * Posts events to the detection service's hosts off the calling thread. A failed post is only logged.
 */
public final class EventReporter {
    private static final EventReporter INSTANCE = new EventReporter();

    public static EventReporter getInstance() {
        return INSTANCE;
    }

    public void report(String type, String token, String step, String message, String extra) {
        JSONObject event = new JSONObject();
        event.put("type", type);
        event.put("token", token);
        event.put("step", step);
        event.put("message", message);
        event.put("extra", extra);
        new Thread(() -> AliveDetector.getInstance().post("/event", event)).start();
    }
}
