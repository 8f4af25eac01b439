/*
 * JSON-bound grid block with a number, a custom number and a nested name object. It inherits
 * unknown-property retention, so other block settings survive a read-modify-write.
 */
package kd.tdc.oatr.common.bo.gridtemplate;

import kd.tdc.oatr.common.bo.ExtensibleJsonInfo;

/**
 * 宫格块：编号（"1".."n"）、自定义编号和名称，位置名为 customNumber + "-" + name.text
 */
public class GridBlockInfo extends ExtensibleJsonInfo {

    private static final long serialVersionUID = 1L;

    private String number;

    private String customNumber;

    /**
     * A nested object rather than a string, so the display text sits at name.text. It is null when
     * name is absent from the JSON.
     */
    private GridBlockNameInfo name;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getCustomNumber() {
        return customNumber;
    }

    public void setCustomNumber(String customNumber) {
        this.customNumber = customNumber;
    }

    public GridBlockNameInfo getName() {
        return name;
    }

    public void setName(GridBlockNameInfo name) {
        this.name = name;
    }
}
