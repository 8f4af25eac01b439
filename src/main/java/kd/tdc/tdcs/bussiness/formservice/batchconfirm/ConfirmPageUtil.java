/*
 * Builds the show parameter that opens the batch-confirm form as a modal dialog. Every label text,
 * the Excel file name, the row data and its header definitions go to the form as custom parameters
 * under fixed string keys, so whatever reads them on the form must use the same keys.
 */
package kd.tdc.tdcs.bussiness.formservice.batchconfirm;

import java.util.List;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;

/**
 * The batch-confirm page: counts of the rows that pass and fail, the final warning and the Excel of the rows.
 */
public class ConfirmPageUtil {

    public static final String FORM_ID = "tdcs_batchconfirm";

    public static FormShowParameter getBatchConfirmPage(String allNumLbl, String fitNumLbl, String fitLbl,
            String noFitNumLbl, String noFitLbl, String finalLbl, String excelName,
            List<Map<String, Object>> exportDataList, List<HRExportHeadObject> headDataList) {
        // Each call makes a new parameter object, so pages opened one after another share no
        // state.
        FormShowParameter page = new FormShowParameter();
        page.setFormId(FORM_ID);
        page.getOpenStyle().setShowType(ShowType.Modal);
        // The keys are plain string literals with no shared constants, so a key renamed here has
        // to be renamed on the reading side as well.
        page.setCustomParam("lbl_allnum", allNumLbl);
        page.setCustomParam("lbl_fitnum", fitNumLbl);
        page.setCustomParam("lbl_fit", fitLbl);
        page.setCustomParam("lbl_nofitnum", noFitNumLbl);
        page.setCustomParam("lbl_nofit", noFitLbl);
        page.setCustomParam("lbl_final", finalLbl);
        page.setCustomParam("excelname", excelName);
        page.setCustomParam("exportdatalist", exportDataList);
        page.setCustomParam("headdatalist", headDataList);
        return page;
    }
}
