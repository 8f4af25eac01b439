/*
 * Serializable holder for a person card's calibration path. afterCard is a plain string and is not
 * parsed here.
 */
package kd.tdc.oatr.common.bo.onlinecalibration;

import java.io.Serializable;

/**
 * 人员卡片的校准路径，afterCard 为校准后所在宫格，格式“宫格名称(自定义编号)”
 */
public class CalibratePathInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String afterCard;

    public String getAfterCard() {
        return afterCard;
    }

    public void setAfterCard(String afterCard) {
        this.afterCard = afterCard;
    }
}
