/*
 * Result codes for validating one talent-map dimension value: one success code plus six failure
 * codes, each exposed as a camel-case string through getCode.
 */
package kd.tdc.oatr.common.constants.enums;

/**
 * 人才地图维度值校验结果编码（失败编码均非空且互不相同）
 */
public enum MapValidateResultCode {
    /**
     * 校验通过
     */
    SUCCESS("success"),
    /**
     * 维度值为空
     */
    EMPTY("empty"),
    /**
     * 长度超出限制
     */
    OVER_LENGTH("overLength"),
    /**
     * 超出刻度范围（或刻度未填写、等级不匹配）
     */
    OVER_RANGE("overRange"),
    /**
     * 不是百分数
     */
    NOT_PERCENTAGE("notPercentage"),
    /**
     * 小数位数超出限制
     */
    OVER_SCALE("overScale"),
    /**
     * 不是数字
     */
    NOT_NUMERIC("notNumeric"),
    /**
     * OVER_RANGE also covers missing scales and unmatched grades, so a caller cannot treat it as a
     * numeric bound alone.
     */
    ;

    private final String code;

    MapValidateResultCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
