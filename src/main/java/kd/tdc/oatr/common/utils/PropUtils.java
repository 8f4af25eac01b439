package kd.tdc.oatr.common.utils;

/**
 * 属性路径工具类
 */
public final class PropUtils {

    private PropUtils() {
    }

    /**
     * 基础资料属性的 id 路径，例如 dimension -> dimension.id
     */
    public static String getIdDot(String prop) {
        // Example: "dimension" gives "dimension.id"; a null prop gives "null.id".
        return prop + ".id";
    }
}
