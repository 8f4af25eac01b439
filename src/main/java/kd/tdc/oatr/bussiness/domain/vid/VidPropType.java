/*
 * Lists the kinds of reference whose vid can be refreshed; order sets the ascending sequence in
 * which their updaters run.
 */
package kd.tdc.oatr.bussiness.domain.vid;

/**
 * 更新切片所需要的类型
 */
public enum VidPropType {
    ADMIN_ORG_STRUCT(1),
    ADMIN_ORG(2),
    POSITION(3),
    STAND_POSITION(4),
    NEW_HISTORY_MODEL(5),
    JOB(6),
    ;
    /**
     * 属性更新顺序
     */
    private final int order;

    VidPropType(int order) {
        this.order = order;
    }

    public int getOrder() {
        return order;
    }
}
