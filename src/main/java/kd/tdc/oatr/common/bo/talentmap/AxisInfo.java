/*
 * JSON-bound axis of a talent map. It holds the dimension id, the selectable values, the value
 * type that decides how values are read, and the dividing scale. Unknown properties are kept by
 * the base class.
 */
package kd.tdc.oatr.common.bo.talentmap;

import kd.tdc.oatr.common.bo.ExtensibleJsonInfo;

/**
 * 人才地图坐标轴：维度 id、维度值、值类型和刻度
 */
public class AxisInfo extends ExtensibleJsonInfo {

    private static final long serialVersionUID = 1L;

    private String id;

    /**
     * Value-name pairs. Any of them, and the array itself, may be null after deserialization.
     */
    private CommonComboInfo[] axisInfos;

    /**
     * A nested object whose type string holds one MapAxisValueTypeEnum value.
     */
    private AxisValueTypeInfo valueType;

    private DivideScaleInfo divideScale;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public CommonComboInfo[] getAxisInfos() {
        return axisInfos;
    }

    public void setAxisInfos(CommonComboInfo[] axisInfos) {
        this.axisInfos = axisInfos;
    }

    public AxisValueTypeInfo getValueType() {
        return valueType;
    }

    public void setValueType(AxisValueTypeInfo valueType) {
        this.valueType = valueType;
    }

    public DivideScaleInfo getDivideScale() {
        return divideScale;
    }

    public void setDivideScale(DivideScaleInfo divideScale) {
        this.divideScale = divideScale;
    }
}
