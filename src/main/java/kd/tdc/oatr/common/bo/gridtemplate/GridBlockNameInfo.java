/*
 * Puts a grid block's display text in its own object, so that any other name properties in the
 * JSON are kept by the base class.
 */
package kd.tdc.oatr.common.bo.gridtemplate;

import kd.tdc.oatr.common.bo.ExtensibleJsonInfo;

/**
 * 宫格块名称（JSON 的 name 对象，text 为显示文本）
 */
public class GridBlockNameInfo extends ExtensibleJsonInfo {

    private static final long serialVersionUID = 1L;

    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
