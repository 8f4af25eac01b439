/*
 * Serializable value that pairs a collaborator, by id and number, with one review object, by id
 * and number, on which the collaborator holds data permission. Fields are set once through the
 * four-argument constructor and read through getters.
 */
package kd.tdc.oatr.common.bo;

import java.io.Serializable;

/**
 * 协作人与其有数据权限的盘点对象
 */
public class CollaboratorObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long collaboratorId;

    private String collaboratorNumber;

    private Long reviewObjectId;

    private String reviewObjectNumber;

    /**
     * Leaves every field null, and the class has no setters, so an instance built this way stays
     * empty.
     */
    public CollaboratorObject() {
    }

    public CollaboratorObject(Long collaboratorId, String collaboratorNumber, Long reviewObjectId,
            String reviewObjectNumber) {
        this.collaboratorId = collaboratorId;
        this.collaboratorNumber = collaboratorNumber;
        this.reviewObjectId = reviewObjectId;
        this.reviewObjectNumber = reviewObjectNumber;
    }

    public Long getCollaboratorId() {
        return collaboratorId;
    }

    public String getCollaboratorNumber() {
        return collaboratorNumber;
    }

    public Long getReviewObjectId() {
        return reviewObjectId;
    }

    public String getReviewObjectNumber() {
        return reviewObjectNumber;
    }
}
