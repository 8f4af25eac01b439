/*
 * Three calibration-session states with one-letter codes A to C and display names. There is no
 * stop state and no lookup by code.
 */
package kd.tdc.oatr.common.constants.enums;

/**
 * 校准会状态（oatr_calibratesession.calibratestatus）
 */
public enum CalibrateSessionStatusEnum {
    WAIT_START("A", "待开始"),
    GOING("B", "进行中"),
    END("C", "已完成"),
    ;

    private final String code;

    private final String name;

    CalibrateSessionStatusEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
