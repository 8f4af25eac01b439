/*
 * JSON-bound reference strategy of a talent map. It holds the selected strategy's number and name,
 * a visibility flag, help text and the selectable options, with unknown keys kept.
 */
package kd.tdc.oatr.common.bo.talentmap;

import kd.tdc.oatr.common.bo.ExtensibleJsonInfo;

/**
 * 引用策略：当前策略、是否可见、提示及可选策略
 */
public class ReferStrategyInfo extends ExtensibleJsonInfo {

    private static final long serialVersionUID = 1L;

    /**
     * Not checked against TalentMapStrategyEnum here. That enum's getValueByNumber turns a code
     * such as 2 into its name and returns an empty string for unknown codes.
     */
    private String number;

    private String name;

    private boolean visible;

    private String helpText;

    /**
     * The options as value-name pairs. Nothing here keeps number in step with one of them.
     */
    private CommonComboInfo[] strategyTypeInfos;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public String getHelpText() {
        return helpText;
    }

    public void setHelpText(String helpText) {
        this.helpText = helpText;
    }

    public CommonComboInfo[] getStrategyTypeInfos() {
        return strategyTypeInfos;
    }

    public void setStrategyTypeInfos(CommonComboInfo[] strategyTypeInfos) {
        this.strategyTypeInfos = strategyTypeInfos;
    }
}
