/*
 * Names the two scale boundary rules as JSON strings. They differ only in where a value equal to a
 * mark falls: 60 against a mark of 60 stays on it under right but not under left.
 */
package kd.tdc.oatr.common.constants.enums;

/**
 * 人才地图刻度区间规则（AxisInfo.divideScale.range）
 */
public enum MapRangeEnum {
    /**
     * 左闭右开：值小于刻度值时落在该刻度
     */
    LEFT("left"),
    /**
     * 左开右闭：值小于等于刻度值时落在该刻度
     */
    RIGHT("right"),
    ;

    private final String value;

    MapRangeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
