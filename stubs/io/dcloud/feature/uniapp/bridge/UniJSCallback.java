// Stand-in for the uni-app host's JS callback: the host hands JS the data it is given.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invokeAndKeepAlive(Object data);
}
