/*
 * Lists the three strings an axis value type may carry. getValue gives the exact lower-case JSON
 * string to compare against.
 */
package kd.tdc.oatr.common.constants.enums;

/**
 * 人才地图坐标轴值类型（AxisInfo.valueType.type）
 */
public enum MapAxisValueTypeEnum {
    /**
     * 数字
     */
    SCORE("score"),
    /**
     * 百分比
     */
    PERCENT("percent"),
    /**
     * 等级
     */
    GRADE("grade"),
    ;

    private final String value;

    MapAxisValueTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
