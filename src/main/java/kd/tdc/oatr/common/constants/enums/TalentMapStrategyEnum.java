/*
 * Three reference strategies for a talent map, each with a numeric-string code from 1 to 3 and a
 * display name. Because declaration order is the dropdown order, reordering the constants reorders
 * the options.
 */
package kd.tdc.oatr.common.constants.enums;

/**
 * 人才地图引用策略（talentmapentry.referstrategy），声明顺序即下拉选项顺序
 */
public enum TalentMapStrategyEnum {
    /**
     * 允许调整：活动引用后，可基于模板自由调整参数
     */
    ADJUST_ALL("1", "允许调整"),
    /**
     * 仅可调整未锁定条件：活动引用后，仅可基于模板调整未锁定参数
     */
    ADJUST_UNLOCK("2", "仅可调整未锁定条件"),
    /**
     * 不允许调整：活动完全引用模板配置，不可调整
     */
    NOT_ADJUST("3", "不允许调整"),
    ;

    private final String number;

    private final String value;

    TalentMapStrategyEnum(String number, String value) {
        this.number = number;
        this.value = value;
    }

    public String getNumber() {
        return number;
    }

    public String getValue() {
        return value;
    }

    /**
     * 根据策略编码获取策略名称，编码为空或未知时返回空串
     */
    public static String getValueByNumber(String number) {
        // Matches on the code, not the name. "2" gives the second strategy's name, while null, ""
        // or "4" give an empty string without throwing.
        for (TalentMapStrategyEnum strategy : values()) {
            if (strategy.number.equals(number)) {
                return strategy.value;
            }
        }
        return "";
    }
}
