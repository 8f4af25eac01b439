/*
 * Talent-map settings for the dimensions shown on a person card: the dimension list, a lock flag
 * and help text. Unknown keys are kept by the base class.
 */
package kd.tdc.oatr.common.bo.talentmap;

import kd.tdc.oatr.common.bo.ExtensibleJsonInfo;

/**
 * 人员卡片上展示的其他维度（数组元素可为 null：维度已不存在）
 */
public class PersonCardDimInfo extends ExtensibleJsonInfo {

    private static final long serialVersionUID = 1L;

    /**
     * Elements may be null, so any loop over this array must skip nulls before reading value or
     * name.
     */
    private CommonComboInfo[] dimensions;

    private boolean lock;

    private String helpText;

    public CommonComboInfo[] getDimensions() {
        return dimensions;
    }

    public void setDimensions(CommonComboInfo[] dimensions) {
        this.dimensions = dimensions;
    }

    public boolean isLock() {
        return lock;
    }

    public void setLock(boolean lock) {
        this.lock = lock;
    }

    public String getHelpText() {
        return helpText;
    }

    public void setHelpText(String helpText) {
        this.helpText = helpText;
    }
}
