package com.netease.nis.alivedetected;

/**
 * The face actions that the detection service can ask for, each with its action ID and the tip shown
 * for it, and ACTION_ERROR for the tips of a failed check.
 */
public enum ActionType {
    ACTION_STRAIGHT_AHEAD("0", "请正对手机屏幕"),
    ACTION_TURN_HEAD_TO_RIGHT("1", "请慢慢右转头"),
    ACTION_TURN_HEAD_TO_LEFT("2", "请慢慢左转头"),
    ACTION_OPEN_MOUTH("3", "请张张嘴"),
    ACTION_BLINK_EYES("4", "请眨眨眼"),
    ACTION_ERROR("-1", "检测出错");

    private final String actionID;
    private final String actionTip;

    ActionType(String actionID, String actionTip) {
        this.actionID = actionID;
        this.actionTip = actionTip;
    }

    public String getActionID() {
        return actionID;
    }

    public String getActionTip() {
        return actionTip;
    }

    /** The actions named by a string of action IDs such as "132". */
    static ActionType[] fromActionIDs(String ids) {
        ActionType[] actions = new ActionType[ids.length()];
        for (int i = 0; i < actions.length; i++) {
            for (ActionType type : values()) {
                if (type.actionID.equals(ids.substring(i, i + 1))) {
                    actions[i] = type;
                }
            }
        }
        return actions;
    }
}
