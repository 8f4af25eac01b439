/*
 * Carries the same four status codes and names as ActivityStatusEnum as a separate enum. Its
 * lookup returns the constant itself instead of the name.
 */
package kd.tdc.oatr.common.constants.enums;

/**
 * 盘点活动状态的页面展示（状态标签）
 */
public enum ActivityStatusStyleEnum {
    WAIT_START("A", "待开始"),
    GOING("B", "进行中"),
    END("C", "已完成"),
    STOP("D", "已终止"),
    ;

    private final String code;

    private final String name;

    ActivityStatusStyleEnum(String code, String name) {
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
     * 根据活动状态编码获取枚举，未知编码返回null
     */
    public static ActivityStatusStyleEnum getEnumByCode(String code) {
        // A null or unknown code returns null rather than throwing, so callers must null-check the
        // result before calling getName on it.
        for (ActivityStatusStyleEnum status : values()) {
            if (status.code.equals(code)) {
                return status;
            }
        }
        return null;
    }
}
