/*
 * Keeps the value type as a plain string inside a nested object, so the JSON shape stays an object
 * and extra keys survive.
 */
package kd.tdc.oatr.common.bo.talentmap;

import kd.tdc.oatr.common.bo.ExtensibleJsonInfo;

/**
 * 坐标轴值类型（type 取 MapAxisValueTypeEnum 的 value）
 */
public class AxisValueTypeInfo extends ExtensibleJsonInfo {

    private static final long serialVersionUID = 1L;

    private String type;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
