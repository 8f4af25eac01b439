/*
 * Reference from a talent map to a grid template. It holds the template id as a string, its name
 * and a lock flag. The id is not resolved here, and unknown keys are kept.
 */
package kd.tdc.oatr.common.bo.talentmap;

import kd.tdc.oatr.common.bo.ExtensibleJsonInfo;

/**
 * 人才地图引用的宫格模板（oatr_gridtemplate 的 id、名称）及是否锁定
 */
public class GridTemplateInfo extends ExtensibleJsonInfo {

    private static final long serialVersionUID = 1L;

    private String id;

    private String name;

    private boolean lock;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isLock() {
        return lock;
    }

    public void setLock(boolean lock) {
        this.lock = lock;
    }
}
