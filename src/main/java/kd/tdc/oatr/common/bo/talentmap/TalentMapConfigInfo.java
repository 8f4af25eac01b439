/*
 * Root object of the talent map JSON. It ties together both axes, the grid layout, the default-map
 * flags, the reference strategy, the grid template reference and the card dimensions. Each part is
 * its own ExtensibleJsonInfo subclass, so Jackson keeps unknown keys at every level. A
 * read-modify-write therefore leaves settings that are not modelled here in place. Any part may be
 * null when its key is missing.
 */
package kd.tdc.oatr.common.bo.talentmap;

import com.fasterxml.jackson.annotation.JsonProperty;

import kd.tdc.oatr.common.bo.ExtensibleJsonInfo;
import kd.tdc.oatr.common.bo.gridtemplate.GridConfigInfo;

/**
 * 人才地图配置（talentmapconfig_tag / gridmap_tag 的 JSON 根对象）
 */
public class TalentMapConfigInfo extends ExtensibleJsonInfo {

    private static final long serialVersionUID = 1L;

    private AxisInfo xAxisInfo;

    private AxisInfo yAxisInfo;

    private GridConfigInfo gridData;

    private DefaultMapInfo defaultMap;

    private ReferStrategyInfo referStrategy;

    private boolean lockIconVisible;

    private GridTemplateInfo gridTemplate;

    private PersonCardDimInfo perCardDim;

    /**
     * The explicit names fix the keys to xAxisInfo and yAxisInfo on getter and setter, so renaming
     * these accessors would not change the JSON.
     */
    @JsonProperty("xAxisInfo")
    public AxisInfo getxAxisInfo() {
        return xAxisInfo;
    }

    @JsonProperty("xAxisInfo")
    public void setxAxisInfo(AxisInfo xAxisInfo) {
        this.xAxisInfo = xAxisInfo;
    }

    @JsonProperty("yAxisInfo")
    public AxisInfo getyAxisInfo() {
        return yAxisInfo;
    }

    @JsonProperty("yAxisInfo")
    public void setyAxisInfo(AxisInfo yAxisInfo) {
        this.yAxisInfo = yAxisInfo;
    }

    public GridConfigInfo getGridData() {
        return gridData;
    }

    /**
     * Holds the column count and blocks described by GridConfigInfo. It is null when the JSON has
     * no gridData or has it set to null.
     */
    public void setGridData(GridConfigInfo gridData) {
        this.gridData = gridData;
    }

    public DefaultMapInfo getDefaultMap() {
        return defaultMap;
    }

    public void setDefaultMap(DefaultMapInfo defaultMap) {
        this.defaultMap = defaultMap;
    }

    public ReferStrategyInfo getReferStrategy() {
        return referStrategy;
    }

    public void setReferStrategy(ReferStrategyInfo referStrategy) {
        this.referStrategy = referStrategy;
    }

    /**
     * A primitive flag, so JSON without lockIconVisible reads as false.
     */
    public boolean isLockIconVisible() {
        return lockIconVisible;
    }

    public void setLockIconVisible(boolean lockIconVisible) {
        this.lockIconVisible = lockIconVisible;
    }

    public GridTemplateInfo getGridTemplate() {
        return gridTemplate;
    }

    public void setGridTemplate(GridTemplateInfo gridTemplate) {
        this.gridTemplate = gridTemplate;
    }

    /**
     * Its dimension array may contain null elements, as described on PersonCardDimInfo.
     */
    public PersonCardDimInfo getPerCardDim() {
        return perCardDim;
    }

    public void setPerCardDim(PersonCardDimInfo perCardDim) {
        this.perCardDim = perCardDim;
    }
}
