/*
 * Two talent-map flags: whether the map is the default, and whether that choice is locked. Both
 * are primitive booleans, so missing keys read as false.
 */
package kd.tdc.oatr.common.bo.talentmap;

import kd.tdc.oatr.common.bo.ExtensibleJsonInfo;

/**
 * 是否默认地图及是否锁定
 */
public class DefaultMapInfo extends ExtensibleJsonInfo {

    private static final long serialVersionUID = 1L;

    private boolean value;

    private boolean lock;

    public boolean isValue() {
        return value;
    }

    public void setValue(boolean value) {
        this.value = value;
    }

    public boolean isLock() {
        return lock;
    }

    public void setLock(boolean lock) {
        this.lock = lock;
    }
}
