/*
 * Loads "oatr_reviewactivity" records with their talentmapentry rows through one static helper,
 * and in one method with dimesionentry rows as well. Two methods return the activity exactly as
 * loaded by primary key. The other two filter the query, then prune the loaded talentmapentry
 * collection in memory so the caller sees only the requested entry or the default entries. Pruning
 * changes only the returned object, and nothing here saves it. The pruning methods return null
 * when no activity matches.
 */
package kd.tdc.oatr.bussiness.queryservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class ReviewTalentMapQueryService {


    private static final HRBaseServiceHelper REVIEW_ACTIVITY_HELPER =
        new HRBaseServiceHelper("oatr_reviewactivity");


    /**
     * 获取盘点活动中的九宫格配置
     *
     * @param activityId 盘点活动 id
     * @return 盘点活动
     */
    public DynamicObject getReviewTalentMapActivity(Long activityId) {
        // Loads by primary key and returns every talent map entry of the activity, including lock
        // flags and the template selection time.
        return REVIEW_ACTIVITY_HELPER
            .queryOne("id,talentmapentry.id,talentmapentry.referstrategy,"
                    + "talentmapentry.isdefaultmap,talentmapentry.isdefaultmaplock,"
                    + "talentmapentry.gridtemplate,talentmapentry.isgridtemplatelock,"
                    + "talentmapentry.xaxisdim,talentmapentry.isxaxisdimlock,"
                    + "talentmapentry.yaxisdim,talentmapentry.isyaxisdimlock,"
                    + "talentmapentry.percarddim,talentmapentry.ispercarddimlock,"
                    + "talentmapentry.talentmapconfig_tag,talentmapentry.gridtplselecttime", activityId);
    }

    /**
     * 获取九宫格关联维度的数据
     *
     * @param activityId 盘点活动 id
     * @return 盘点活动
     */
    public DynamicObject getReviewDimensionAndTalentMapActivity(Long activityId) {
        // Loads the same talent map fields as getReviewTalentMapActivity plus dimension entry
        // fields, so callers can relate axis dimensions to the activity's selected dimensions.
        return REVIEW_ACTIVITY_HELPER
            .queryOne("id,dimesionentry.reviewdimension,dimesionentry.selectstatus,dimesionentry.dimevaluation,"
                    + "talentmapentry.id,talentmapentry.referstrategy,"
                    + "talentmapentry.isdefaultmap,talentmapentry.isdefaultmaplock,"
                    + "talentmapentry.gridtemplate,talentmapentry.isgridtemplatelock,"
                    + "talentmapentry.xaxisdim,talentmapentry.isxaxisdimlock,"
                    + "talentmapentry.yaxisdim,talentmapentry.isyaxisdimlock,"
                    + "talentmapentry.percarddim,talentmapentry.ispercarddimlock,"
                    + "talentmapentry.talentmapconfig_tag,talentmapentry.gridtplselecttime", activityId);
    }


    /**
     * 获取指定的九宫格配置，只保留对应的分录
     *
     * @param activityId 盘点活动 id
     * @param mapEntryId 九宫格分录 id
     * @return 盘点活动
     */
    public DynamicObject getOneTalentMapConfig(Long activityId, Long mapEntryId) {
        QFilter actIdFilter = new QFilter("id", QCP.equals, activityId);
        // The entry-id filter picks an activity that owns the requested entry. The loaded entry
        // collection is then trimmed below.
        QFilter mapIdFilter = new QFilter("talentmapentry.id", QCP.equals, mapEntryId);
        DynamicObject activityObj = REVIEW_ACTIVITY_HELPER
            .queryOne("id,talentmapentry.id,talentmapentry.referstrategy,"
                    + "talentmapentry.isdefaultmap,talentmapentry.isdefaultmaplock,"
                    + "talentmapentry.gridtemplate,talentmapentry.isgridtemplatelock,"
                    + "talentmapentry.xaxisdim,talentmapentry.isxaxisdimlock,"
                    + "talentmapentry.yaxisdim,talentmapentry.isyaxisdimlock,"
                    + "talentmapentry.percarddim,talentmapentry.ispercarddimlock,"
                    + "talentmapentry.talentmapconfig_tag,talentmapentry.gridtplselecttime", new QFilter[]{actIdFilter, mapIdFilter});
        // Null when the activity does not exist or has no entry with that id.
        if (activityObj == null) {
            return null;
        }
        DynamicObjectCollection talentMapEntry = activityObj.getDynamicObjectCollection("talentmapentry");
        if (!CollectionUtils.isEmpty(talentMapEntry)) {
            // Keeps only the entry whose id equals mapEntryId. For example, entries 11, 12 and 13
            // with mapEntryId 12 leave just 12. The comparison boxes the long id, so a null
            // mapEntryId would throw here.
            talentMapEntry.removeIf(mapEntry -> !mapEntryId.equals(mapEntry.getLong("id")));
        }
        return activityObj;
    }


    /**
     * 获取默认九宫格模板
     *
     * @param activityId 盘点活动 id
     * @return 盘点活动
     */
    public DynamicObject getDefaultTalentMapConfig(Long activityId) {
        QFilter actIdFilter = new QFilter("id", QCP.equals, activityId);
        DynamicObject activityObj = REVIEW_ACTIVITY_HELPER
            .queryOne("id,talentmapentry.id,talentmapentry.referstrategy,"
                    + "talentmapentry.isdefaultmap,talentmapentry.isdefaultmaplock,"
                    + "talentmapentry.gridtemplate,talentmapentry.isgridtemplatelock,"
                    + "talentmapentry.xaxisdim,talentmapentry.isxaxisdimlock,"
                    + "talentmapentry.yaxisdim,talentmapentry.isyaxisdimlock,"
                    + "talentmapentry.percarddim,talentmapentry.ispercarddimlock,"
                    + "talentmapentry.talentmapconfig_tag,talentmapentry.gridtplselecttime", new QFilter[]{actIdFilter});
        // Null only when the activity id matches nothing.
        if (activityObj == null) {
            return null;
        }
        DynamicObjectCollection talentMapEntry = activityObj.getDynamicObjectCollection("talentmapentry");
        if (!CollectionUtils.isEmpty(talentMapEntry)) {
            // Keeps every entry flagged isdefaultmap. Nothing here enforces a single default, so
            // zero or several entries may remain.
            talentMapEntry.removeIf(mapEntry -> !mapEntry.getBoolean("isdefaultmap"));
        }
        return activityObj;
    }
}
