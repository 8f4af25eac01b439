/* Stand-in for the HR platform's dimension-value authorization result: all values, or the listed ones. */
package kd.hr.hbp.common.model;

import java.util.List;

public class DimValueResult {

    private final boolean all;
    private final List<Object> value;

    public DimValueResult(boolean all, List<Object> value) {
        this.all = all;
        this.value = value;
    }

    public boolean isAll() {
        return all;
    }

    public List<Object> getValue() {
        return value;
    }
}
