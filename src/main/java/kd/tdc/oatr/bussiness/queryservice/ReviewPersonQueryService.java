/*
 * Loads current, enabled records of any named entity that match a caller filter, reading id and
 * person page by page in ascending id order, and loads the current primary talent files of given
 * persons from tdcs_talentfile. Both methods are static and apply the same iscurrentversion and
 * datastatus filters of "1".
 */
package kd.tdc.oatr.bussiness.queryservice;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @Description 参评人员查询服务
 */
public class ReviewPersonQueryService {

    /**
     * Used only by getTalentFileByPersonIds; the paged method builds its own helper from the
     * entity name given.
     */
    private static final HRBaseServiceHelper TDCS_TALENTFILE_HELPER = new HRBaseServiceHelper("tdcs_talentfile"); // 人才档案

    private static final int IN_PARAM_MAX_SIZE = 500000;
    /**
     * 500000 / 5 gives pages of 100000 rows.
     */
    private static final int QUERY_SIZE = IN_PARAM_MAX_SIZE / 5;

    /**
     * Each query asks for ids greater than the last id seen, in ascending order, capped at
     * QUERY_SIZE rows, so pages follow one another without offsets.
     */
    public static DynamicObject[] getReviewPersonDOs(String metaDataName, QFilter qFilter) {
        HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper(metaDataName);
        QFilter isCurFilter = new QFilter("iscurrentversion", "=", "1");
        QFilter dataStatusQFilter = new QFilter("datastatus", "=", "1");
        // Starting at 0 makes the first page begin at the smallest positive id.
        long lastId = 0;
        List<DynamicObject> result = Lists.newArrayListWithExpectedSize(10);
        while (true) {
            QFilter idFilter = new QFilter("id", ">", lastId);
            DynamicObject[] dynamicObjects = baseServiceHelper.query("id,person",
                    new QFilter[]{qFilter, isCurFilter, dataStatusQFilter, idFilter}, "id asc", QUERY_SIZE);
            if (dynamicObjects == null || dynamicObjects.length == 0) {
                break;
            }
            // The last row of an ascending page has its highest id, so the next page starts just
            // after it.
            lastId = dynamicObjects[dynamicObjects.length - 1].getLong("id");
            // 按主键分页累积全部结果
            result.addAll(Arrays.stream(dynamicObjects).collect(Collectors.toList()));
            // A short page means no rows remain; 250,000 matches take pages of 100000, 100000 and
            // 50000, while exactly 200,000 need a third, empty query to stop.
            if (dynamicObjects.length < QUERY_SIZE) {
                break;
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] getTalentFileByPersonIds(List<Long> personIds) {
        QFilter qFilter = new QFilter("person", "in", personIds);
        QFilter isCurFilter = new QFilter("iscurrentversion", "=", "1");
        QFilter dataStatus = new QFilter("datastatus", "=", "1");
        // All four filters apply together, so only the current, enabled, primary talent file of
        // each person is returned.
        QFilter isPrimary = new QFilter("isprimary", "=", "1");
        return TDCS_TALENTFILE_HELPER.query("id,person.id,person.name,org.id,affiliateadminorg.id," +
                        "job.id,adminorg.id,company.id,position.id,stdposition.id,apositiontype",
                new QFilter[]{qFilter, isCurFilter, isPrimary, dataStatus});
    }

}
