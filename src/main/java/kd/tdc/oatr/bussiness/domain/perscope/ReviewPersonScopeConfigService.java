/*
 * Supplies the person-scope field configuration and works out which talent files fall inside a
 * scope. getReviewPersons first finds the matching primary talent files and keeps only their ids.
 * It then reloads the files in batches through TalentFileQueryService. When a task id is given, it
 * reports progress to that background task as it goes.
 */
package kd.tdc.oatr.bussiness.domain.perscope;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.oatr.bussiness.application.ext.ScheduleServiceHelper;
import kd.tdc.oatr.bussiness.queryservice.ReviewPersonQueryService;
import kd.tdc.oatr.bussiness.queryservice.TalentFileQueryService;

/**
 * 盘点人员适用范围：范围配置与范围内的人才档案
 */
public class ReviewPersonScopeConfigService {

    private static final HRBaseServiceHelper SCOPE_CONFIG_HELPER = new HRBaseServiceHelper("oatr_perscopeconfig");

    /**
     * Maximum number of ids passed to one listTalentFile call in getReviewPersons.
     */
    private static final int BATCH_SIZE = 1000;

    private final TalentFileQueryService talentFileQueryService = new TalentFileQueryService();

    /**
     * 人员范围可用字段的配置
     */
    public DynamicObject[] listScopeConfigData() {
        // Runs with no filter and orders by id, so callers get the configurations in a stable
        // order. Only three fields are loaded.
        return SCOPE_CONFIG_HELPER.query("fieldmetadataname,basefieldfilterconf,basefieldext", null, "id asc");
    }

    /**
     * 人员范围内的人才档案：当前有效的主档案中满足范围条件的，分批加载；有任务id时反馈进度
     *
     * @param qFilters 各条件的过滤
     * @param qFilter 范围条件合并后的过滤
     * @param scopeConfigData 范围配置
     * @param taskId 后台任务id，同步调用为空
     * @return 人才档案，不为null
     */
    public DynamicObject[] getReviewPersons(List<QFilter> qFilters, QFilter qFilter, DynamicObject[] scopeConfigData,
            String taskId) {
        // Only rows with isprimary = 1 are kept, and the merged scope filter is added to that
        // condition with and.
        DynamicObject[] persons = ReviewPersonQueryService.getReviewPersonDOs("tdcs_talentfile",
                new QFilter("isprimary", "=", "1").and(qFilter));
        // Only the ids are taken from this first query; the full records come from the batched
        // reload below.
        List<Long> ids = Arrays.stream(persons).map(person -> person.getLong("id")).collect(Collectors.toList());
        feedbackProgress(taskId, 10);
        List<DynamicObject> talentFiles = new ArrayList<>(ids.size());
        // Each subList view holds at most 1000 ids, which bounds each query. An empty id list
        // skips the loop, so no division by zero happens, and an empty array is returned.
        for (int from = 0; from < ids.size(); from += BATCH_SIZE) {
            List<Long> batch = ids.subList(from, Math.min(from + BATCH_SIZE, ids.size()));
            talentFiles.addAll(Arrays.asList(talentFileQueryService.listTalentFile(batch)));
            // Progress climbs from 10 to 90 using integer arithmetic. With 2500 ids the batches
            // are 1000, 1000 and 500, which report 10+80*1000/2500=42, then 74, then 90.
            feedbackProgress(taskId, 10 + 80 * talentFiles.size() / ids.size());
        }
        return talentFiles.toArray(new DynamicObject[0]);
    }

    /**
     * Does nothing for synchronous calls, where taskId is null or empty.
     */
    private static void feedbackProgress(String taskId, int progress) {
        if (HRStringUtils.isNotEmpty(taskId)) {
            ScheduleServiceHelper.feedbackProgress(taskId, progress);
        }
    }
}
