/*
 * Review object states with one-letter codes A to F, running from not joined through done and
 * stopped. There is no lookup by code, so callers compare getCode themselves.
 */
package kd.tdc.oatr.common.constants.enums;

/**
 * 盘点对象状态（oatr_reviewobject.reviewstatus）
 */
public enum ObjectStatusEnum {
    UN_IN("A", "未加入"),
    WAIT_START("B", "待开始"),
    GOING_UNCHECK("C", "进行中（未校准）"),
    GOING_CHECK("D", "进行中（已校准）"),
    END("E", "已完成"),
    STOP_REVIEW("F", "已终止盘点"),
    ;

    private final String code;

    private final String name;

    ObjectStatusEnum(String code, String name) {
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
