/*
 * Review plan states A to D with display names. The codes and names match the activity status
 * values.
 */
package kd.tdc.oatr.common.constants.enums;

/**
 * 盘点方案状态（oatr_reviewplans.planstatus）
 */
public enum PlanStatusEnum {
    WAIT_START("A", "待开始"),
    GOING("B", "进行中"),
    END("C", "已完成"),
    STOP("D", "已终止"),
    ;

    private final String code;

    private final String name;

    PlanStatusEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    /**
     * 根据状态编码获取状态名称，未知编码返回空串
     */
    public static String getName(String code) {
        // Every name is non-empty, so an empty result means the code was null or unknown. Passing
        // null is fine because the constant's code is the receiver of equals.
        for (PlanStatusEnum status : values()) {
            if (status.code.equals(code)) {
                return status.name;
            }
        }
        return "";
    }
}
