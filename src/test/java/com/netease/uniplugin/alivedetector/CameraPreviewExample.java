package com.netease.uniplugin.alivedetector;

import com.alibaba.fastjson.JSONObject;
import com.netease.nis.alivedetected.service.DetectionService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * One detection as the uni-app host runs it, printing each message that reaches JS. Its name keeps it
 * out of the test run: mvn -q test -Dtest=CameraPreviewExample
 */
@RunWith(RobolectricTestRunner.class)
public class CameraPreviewExample {

    @Test
    public void run() throws Exception {
        DetectionService service = new DetectionService(0);
        UniHost host = new UniHost();
        JSONObject options = UniHost.options(service.getHost());
        options.put("timeout", 20);
        host.init(options);
        String actions = host.await("onConfig").getJSONObject("data").getString("actions");
        host.component.startDetect();
        host.doActions(actions);
        host.await("onChecked");
        host.component.stopDetect();
        host.component.destroy();
        service.stop();
        host.messages.forEach(System.out::println);
    }
}
