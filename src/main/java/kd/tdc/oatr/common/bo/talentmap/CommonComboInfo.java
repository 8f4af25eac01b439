/*
 * Value-name pair of strings reused for axis values, strategy options and card dimensions. Unknown
 * JSON keys are kept through the base class.
 */
package kd.tdc.oatr.common.bo.talentmap;

import kd.tdc.oatr.common.bo.ExtensibleJsonInfo;

/**
 * 通用下拉项：值和名称
 */
public class CommonComboInfo extends ExtensibleJsonInfo {

    private static final long serialVersionUID = 1L;

    private String value;

    private String name;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
