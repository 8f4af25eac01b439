/*
 * Reads review object records from oatr_reviewobject through one static helper, each method
 * selecting its own field set for a different caller need: evaluation and map entry rows by id,
 * position and organisation data by activity and person or by id, a light list per activity, or
 * only ids. getReviewObjectReviewGroup reduces objects to their distinct review group ids.
 * listReviewObjectData queries by activity id and splits lists longer than 500000 ids into slices
 * whose results are joined into one array.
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
 * @Description 评估人员查询服务
 */
public class ReviewObjectQueryService {


    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("oatr_reviewobject");


    /**
     * 查询评估人员实体相关
     */
    public DynamicObject[] getReviewObjectEntity(List<Long> pkIds) {
        // Loads the entry rows for evaluation tool items, dimension evaluations, dimension values,
        // map values before and after, and error messages, plus the review group.
        QFilter idQFilter = new QFilter("id", "in", pkIds);
        return HELPER.query("entryentity_eval,entryentity_eval.evaltool,reviewgroup," +
                        "entryentity_eval.evaluationitem,entryentity_eval.evalvalue," +

                        "entryentity_mapbefore,entryentity_dimeval.evaldim,entryentity_dimeval.dimevalitem," +
                        "entryentity_dimeval.dimevalvalue,entryentity_mapbefore.mapbeforekey," +
                        "entryentity_mapbefore.mapbeforevalue," +

                        "entryentity_dimension,entryentity_dimension.dimension," +
                        "entryentity_dimension.dimensionvalue,entryentity_dimension.dimorigvalue," +

                        "entryentity_map,entryentity_map.mapkey,entryentity_map.mapvalue," +
                        "reviewgroup.id," + "errormsgentry.errormsgcontent",
                new QFilter[]{idQFilter});
    }

    public DynamicObject[] getReviewObjectData(Long activityId, List<Long> personIds) {
        QFilter activityIdQFilter = new QFilter("reviewactivity.id", "=", activityId);
        // The activity and person filters must both match, so only the given persons within that
        // one activity are returned.
        QFilter personIdQFilter = new QFilter("personboid", "in", personIds);
        return HELPER.query("id,person.id,personboid,reviewstatus," +
                        "company,company.number,company.name," +
                        "adminorg,adminorg.number,adminorg.name," +
                        "pospattern,position,position.number,position.name," +
                        "stdposition,stdposition.number,stdposition.name," +
                        "job,job.number,job.name,supereval," +
                        "entryentity_dimension,entryentity_dimension.dimension,entryentity_dimension.dimensionvalue",
                new QFilter[]{activityIdQFilter, personIdQFilter});
    }

    public DynamicObject[] getReviewObjectData(List<Long> pkIds) {
        QFilter idQFilter = new QFilter("id", "in", pkIds);
        // Reads the same organisation and position fields as the activity-and-person query, plus
        // the map values before and after and the talent file employee.
        return HELPER.query("id,person,personboid,reviewstatus,supereval,talentfile.employee," +
                        "company,company.number,company.name," +
                        "adminorg,adminorg.number,adminorg.name," +
                        "pospattern,position,position.number,position.name," +
                        "stdposition,stdposition.number,stdposition.name," +
                        "job,job.number,job.name," +
                        "entryentity_mapbefore,entryentity_mapbefore.mapbeforekey,entryentity_mapbefore.mapbeforevalue," +
                        "entryentity_map,entryentity_map.mapkey,entryentity_map.mapvalue," +
                        "entryentity_dimension,entryentity_dimension.dimension,entryentity_dimension.dimensionvalue",
                new QFilter[]{idQFilter});
    }

    public DynamicObject[] getReviewObjectData(Long activityId) {
        QFilter activityIdQFilter = new QFilter("reviewactivity.id", "=", activityId);
        // Uses a small field set to load every review object of one activity.
        return HELPER.query(
                "id,person.id,personboid,reviewstatus,talentfile",
                new QFilter[]{activityIdQFilter});
    }

    public List<Long> getReviewObjectReviewGroup(List<Long> pkIds) {
        QFilter idQFilter = new QFilter("id", "in", pkIds);
        DynamicObject[] reviewObjs = HELPER.queryOriginalArray(
                "id,person,personboid,reviewstatus,reviewgroup.id", new QFilter[]{idQFilter});
        // distinct keeps the first occurrence in order, so group ids 3, 3, 7 give [3, 7].
        return Arrays.stream(reviewObjs).map(reviewObj -> reviewObj.getLong("reviewgroup.id"))
                .distinct().collect(Collectors.toList());
    }

    /**
     * 查询评估活动主键获取评估人员数据
     */
    public DynamicObject[] listReviewObjectData(List<Long> activityIds) {
        // One query for up to 500000 activity ids, else slices; example: 600,000 ids give batch =
        // 600000 / 500000 + 1 = 2, with slices [0, 500000) and [500000, 600000).
        int size = activityIds.size();
        int maxDBQuerySize = 500000;
        if (size <= maxDBQuerySize) {
            return getReviewObjects(activityIds);
        }
        // The size given is only an initial capacity; the list grows as slices are added.
        List<DynamicObject> reviewObjects = Lists.newArrayListWithExpectedSize(10);
        int batch = size / maxDBQuerySize + 1;
        for (int i = 0; i < batch; i++) {
            int fromIndex = i * maxDBQuerySize;
            int toIndex = Math.min(i * maxDBQuerySize + maxDBQuerySize, size);
            List<Long> subActivityIds = activityIds.subList(fromIndex, toIndex);
            DynamicObject[] subReviewObjects = getReviewObjects(subActivityIds);
            reviewObjects.addAll(Arrays.asList(subReviewObjects));
        }
        return reviewObjects.toArray(new DynamicObject[0]);
    }

    private DynamicObject[] getReviewObjects(List<Long> activityIds) {
        QFilter activityIdQFilter = new QFilter("reviewactivity.id", "in", activityIds);
        // Besides current and before map entries, reads the result map entries with their
        // calibration sessions.
        return HELPER.query("id,person,reviewactivity,reviewstatus,supereval,talentfile,talentfile.employee," +
                        "entryentity_map,entryentity_map.mapkey,entryentity_map.mapvalue,entryentity_map.calibratesession," +
                        "entryentity_mapbefore,entryentity_mapbefore.mapbeforekey,entryentity_mapbefore.mapbeforevalue," +
                        "entryentity_mapres,entryentity_mapres.mapkeyres,entryentity_mapres.mapvalueres,entryentity_mapres.calibratesessionres",
                new QFilter[]{activityIdQFilter});
    }

    public DynamicObject[] listReviewObjectDataWithFilter(List<Long> pkIds, List<QFilter> filters) {
        QFilter idQFilter = new QFilter("id", "in", pkIds);
        // The id filter goes first and the caller's filters follow, all applied together; filters
        // must be non-null because its size is read.
        List<QFilter> filterList = Lists.newArrayListWithExpectedSize(filters.size() + 1);
        filterList.add(idQFilter);
        filterList.addAll(filters);
        return HELPER.query("id,person,personboid,reviewstatus,talentfile", filterList.toArray(new QFilter[0]));
    }

    public DynamicObject[] listReviewObjectIdWithFilter(QFilter[] filters) {
        // Returns only the id field of each record matching the caller's filters.
        return HELPER.query("id", filters);
    }


}
