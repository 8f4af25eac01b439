/*
 * Grid layout bound from JSON: the column count plus the list of blocks, with unknown properties
 * kept by the base class.
 */
package kd.tdc.oatr.common.bo.gridtemplate;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonProperty;

import kd.tdc.oatr.common.bo.ExtensibleJsonInfo;

/**
 * 宫格配置（人才地图 JSON 的 gridData）：宫格 xAxisScales 列宽，宫格编号 = (y-1)*xAxisScales + x
 */
public class GridConfigInfo extends ExtensibleJsonInfo {

    private static final long serialVersionUID = 1L;

    private int xAxisScales;

    private List<GridBlockInfo> gridBlocks;

    /**
     * Fixes the JSON key to xAxisScales on both the getter and the setter. Example: with 3
     * columns, the cell at x=2, y=3 is block (3-1)*3+2=8.
     */
    @JsonProperty("xAxisScales")
    public int getxAxisScales() {
        return xAxisScales;
    }

    @JsonProperty("xAxisScales")
    public void setxAxisScales(int xAxisScales) {
        this.xAxisScales = xAxisScales;
    }

    public List<GridBlockInfo> getGridBlocks() {
        return gridBlocks;
    }

    public void setGridBlocks(List<GridBlockInfo> gridBlocks) {
        this.gridBlocks = gridBlocks;
    }
}
