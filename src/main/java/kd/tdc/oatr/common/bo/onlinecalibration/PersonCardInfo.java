/*
 * Serializable bean for one person card on the online calibration page. It holds the person's
 * number and name, the nested calibration path, and the calibrated flag with its reason, all
 * through unchecked getters and setters.
 */
package kd.tdc.oatr.common.bo.onlinecalibration;

import java.io.Serializable;

/**
 * 在线校准页面的人员卡片：人员、校准路径、是否已校准及校准原因
 */
public class PersonCardInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String personNumber;

    private String personName;

    /**
     * May be null until set, so callers that read afterCard must check it first.
     */
    private CalibratePathInfo calibratePath;

    /**
     * A primitive boolean, so a card whose flag was never set reads as not calibrated.
     */
    private boolean calibrated;

    /**
     * Independent of calibrated; nothing here clears the reason when the flag is false.
     */
    private String reason;

    public String getPersonNumber() {
        return personNumber;
    }

    public void setPersonNumber(String personNumber) {
        this.personNumber = personNumber;
    }

    public String getPersonName() {
        return personName;
    }

    public void setPersonName(String personName) {
        this.personName = personName;
    }

    public CalibratePathInfo getCalibratePath() {
        return calibratePath;
    }

    public void setCalibratePath(CalibratePathInfo calibratePath) {
        this.calibratePath = calibratePath;
    }

    public boolean isCalibrated() {
        return calibrated;
    }

    public void setCalibrated(boolean calibrated) {
        this.calibrated = calibrated;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }
}
