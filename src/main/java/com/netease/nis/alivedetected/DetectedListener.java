package com.netease.nis.alivedetected;

/**
 * The detector's events, all delivered on the main thread.
 */
public interface DetectedListener {
    void onReady(boolean isInitSuccess);

    void onActionCommands(ActionType[] actionTypes);

    void onStateTipChanged(ActionType actionType, String stateTip, int errorCode);

    void onPassed(boolean isPassed, String token);

    void onCheck();

    void onError(int errorCode, String stateTip, String token);

    void onOverTime();
}
