/*
 * Axis scale as JSON: a range rule string plus the scale values as strings, so numeric, percent
 * and grade scales share one shape. Nothing here sorts or validates the values.
 */
package kd.tdc.oatr.common.bo.talentmap;

import kd.tdc.oatr.common.bo.ExtensibleJsonInfo;

/**
 * 坐标轴刻度：区间规则（MapRangeEnum 的 value）和升序刻度值（等级可用逗号分隔多个）
 */
public class DivideScaleInfo extends ExtensibleJsonInfo {

    private static final long serialVersionUID = 1L;

    private String range;

    private String[] values;

    public String getRange() {
        return range;
    }

    public void setRange(String range) {
        this.range = range;
    }

    public String[] getValues() {
        return values;
    }

    public void setValues(String[] values) {
        this.values = values;
    }
}
