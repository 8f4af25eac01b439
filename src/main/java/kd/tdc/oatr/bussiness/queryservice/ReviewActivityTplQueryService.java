/*
 * Reads evaluation templates from oatr_reviewactivitytpl through one static helper: one method
 * loads the talent map settings of a single template, and the others load all or selected
 * templates, count them or return a DataSet keyed by ALGO_KEY.
 */
package kd.tdc.oatr.bussiness.queryservice;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @Description 评估模板查询服务
 */
public class ReviewActivityTplQueryService {
    private static final HRBaseServiceHelper REVIEW_ACTIVITY_TPL_HELPER = new HRBaseServiceHelper("oatr_reviewactivitytpl");
    private static final String ALGO_KEY = "kd.tdc.oatr.bussiness.queryservice.ReviewActivityTplQueryService";

    public DynamicObject getReviewActivityTplTalentMapConfig(Long templateId) {
        // Looks the template up by primary key and reads each talent map setting along with its
        // lock flag: default map, grid template, x and y axis dimensions and personnel card
        // dimension, plus the grid template selection time.
        return REVIEW_ACTIVITY_TPL_HELPER.queryOne("id,talentmapentry.id,talentmapentry.referstrategy,talentmapentry.isdefaultmap,talentmapentry.isdefaultmaplock,talentmapentry.gridtemplate,talentmapentry.isgridtemplatelock,talentmapentry.xaxisdim,talentmapentry.isxaxisdimlock,talentmapentry.yaxisdim,talentmapentry.isyaxisdimlock,talentmapentry.percarddim,talentmapentry.ispercarddimlock,talentmapentry.talentmapconfig_tag,talentmapentry.gridtplselecttime", templateId);
    }

    public DynamicObject[] queryReviewActTpl() {
        // An empty filter array loads every template with all its fields.
        return REVIEW_ACTIVITY_TPL_HELPER.loadDynamicObjectArray(new QFilter[0]);
    }

    public DynamicObject[] queryReviewActTpl(List<Long> idList) {
        QFilter idFilter = new QFilter("id", "in", idList);
        return REVIEW_ACTIVITY_TPL_HELPER.loadDynamicObjectArray(new QFilter[]{idFilter});
    }

    public int countReviewActTpl() {
        // Counts every template, since no filters are given.
        return REVIEW_ACTIVITY_TPL_HELPER.count(REVIEW_ACTIVITY_TPL_HELPER.getEntityName(), new QFilter[0]);
    }

    public DataSet queryDataSet(String field, QFilter[] filters, String orderBy, int limit) {
        return REVIEW_ACTIVITY_TPL_HELPER.queryDataSet(ALGO_KEY, field, filters, orderBy, limit);
    }
}
