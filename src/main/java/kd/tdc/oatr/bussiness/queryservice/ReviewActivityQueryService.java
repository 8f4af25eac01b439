/*
 * Reads review activities from the oatr_reviewactivity entity through one shared static helper,
 * and classifies loaded activities as ended (END or STOP) or active (WAIT_START or GOING). Single
 * lookups, id-list loads, counts and DataSet queries all go straight to that helper, while
 * listReviewActivity splits very long id lists into slices of at most 500000 ids.
 * getReviewObjectWithPerm works on review objects instead: it first narrows one activity's objects
 * to the organisations the current user may access, then keeps only those the hrcs data-rule
 * service marks as allowed.
 */
package kd.tdc.oatr.bussiness.queryservice;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.tdc.oatr.bussiness.ServiceFactory;
import kd.tdc.oatr.bussiness.application.ext.PermissionExternalService;
import kd.tdc.oatr.common.constants.enums.ActivityStatusEnum;

/**
 * @Description 评估活动查询服务
 */
public class ReviewActivityQueryService {
    /**
     * One helper bound to the activity entity, shared by every method of the class.
     */
    private static final HRBaseServiceHelper REVIEW_ACTIVITY_HELPER = new HRBaseServiceHelper("oatr_reviewactivity");

    /**
     * Resolved once when the class loads and used only by getReviewObjectWithPerm to fetch the
     * user's permitted organisations.
     */
    private static final PermissionExternalService permissionExternalService =
            ServiceFactory.getService(PermissionExternalService.class);


    /**
     * Passed as the algorithm key of every DataSet built by queryDataSet.
     */
    private static final String ALGO_KEY = "kd.tdc.oatr.bussiness.queryservice.ReviewActivityQueryService";


    private static final Log LOG = LogFactory.getLog(ReviewActivityQueryService.class) ;

    /**
     * Loads the activity by id first, so a missing activity gives false instead of an exception.
     */
    public boolean getReviewActivityEnd(Object activityId) {
        DynamicObject reviewActivity = this.getReviewActivity(activityId);
        if (reviewActivity == null) {
            return false;
        }
        String activityStatus = reviewActivity.getString("activitystatus");
        return ActivityStatusEnum.END.getCode().equals(activityStatus) || ActivityStatusEnum.STOP.getCode().equals(activityStatus);
    }

    /**
     * Reads the status straight from the passed object, so a null activity throws; there is no
     * query here.
     */
    public boolean getReviewActivityIng(DynamicObject activity) {
        String activityStatus = activity.getString("activitystatus");
        return ActivityStatusEnum.WAIT_START.getCode().equals(activityStatus) || ActivityStatusEnum.GOING.getCode().equals(activityStatus);
    }

    /**
     * Applies the same END-or-STOP test as the id overload, but to an already loaded object, so no
     * query is made.
     */
    public boolean getReviewActivityEnd(DynamicObject reviewActivity) {
        String activityStatus = reviewActivity.getString("activitystatus");
        return ActivityStatusEnum.END.getCode().equals(activityStatus) || ActivityStatusEnum.STOP.getCode().equals(activityStatus);
    }

    /**
     * Loads only the listed fields, including the admin org entry rows, and yields null when no
     * activity has this id, which getReviewActivityEnd relies on.
     */
    public DynamicObject getReviewActivity(Object activityId) {
        return REVIEW_ACTIVITY_HELPER.queryOne("number,name,activitystatus,perscopefilter_tag,startdate,enddate,description,collaboratornum," +
                "reviewtype,createorg,adminorgentry.adminorgvid,adminorgentry.includesub", new QFilter[]{new QFilter("id", "=", activityId)});
    }

    /**
     * An empty filter array matches every activity, so this loads the whole entity.
     */
    public DynamicObject[] queryReviewActivity() {
        return REVIEW_ACTIVITY_HELPER.loadDynamicObjectArray(new QFilter[0]);
    }

    public DynamicObject[] queryReviewActivity(List<Long> idList) {
        QFilter idFilter = new QFilter("id", "in", idList);
        return REVIEW_ACTIVITY_HELPER.loadDynamicObjectArray(new QFilter[]{idFilter});
    }

    /**
     * Passes null filters, so the helper counts every activity.
     */
    public int countReviewActivity() {
        return this.countReviewActivity(null);
    }

    public int countReviewActivity(QFilter[] filters) {
        return REVIEW_ACTIVITY_HELPER.count(REVIEW_ACTIVITY_HELPER.getEntityName(), filters);
    }

    public DataSet queryDataSet(String field, QFilter[] filters, String orderBy, int limit) {
        return REVIEW_ACTIVITY_HELPER.queryDataSet(ALGO_KEY, field, filters, orderBy, limit);
    }

    public boolean isExists(Object pk) {
        return REVIEW_ACTIVITY_HELPER.isExists(pk);
    }

    /**
     * Lists of up to 500000 ids go to one query; longer lists are queried slice by slice and the
     * results are appended in slice order.
     */
    public DynamicObjectCollection listReviewActivity(List<Long> activityIds) {
        DynamicObjectCollection reviewActivities = new DynamicObjectCollection();
        int size = activityIds.size();
        int maxDBQuerySize = 500000;
        if (size <= maxDBQuerySize) {
            DynamicObject[] activities = queryReviewActivityById(activityIds);
            reviewActivities.addAll(Arrays.asList(activities));
            return reviewActivities;
        }
        // Example: 1,200,000 ids give batch = 1200000 / 500000 + 1 = 3, with slices [0, 500000),
        // [500000, 1000000) and [1000000, 1200000).
        int batch = size / maxDBQuerySize + 1;
        for (int i = 0; i < batch; i++) {
            int fromIndex = i * maxDBQuerySize;
            int toIndex = Math.min(i * maxDBQuerySize + maxDBQuerySize, size);
            // subList is a view over the caller's list, so that list must not change while the
            // loop runs.
            List<Long> subActivityIds = activityIds.subList(fromIndex, toIndex);
            DynamicObject[] subReviewActivities = queryReviewActivityById(subActivityIds);
            reviewActivities.addAll(Arrays.asList(subReviewActivities));
        }
        return reviewActivities;
    }

    /**
     * Reads the review type and the talent map entry axis dimensions and configuration tag for
     * each id.
     */
    private DynamicObject[] queryReviewActivityById(List<Long> activityIds) {
        QFilter idFilter = new QFilter("id", "in", activityIds);
        return REVIEW_ACTIVITY_HELPER.query("id,number,name,finishtime,activitystatus,reviewtype.number,reviewtype.name,talentmapentry," +
                "talentmapentry.xaxisdim,talentmapentry.yaxisdim,talentmapentry.talentmapconfig_tag", new QFilter[]{idFilter});
    }


    /**
     * 通过评估活动获取当前评估用户有权限的评估人员
     *
     * @param activityId 评估活动
     */
    public DynamicObject[] getReviewObjectWithPerm(Object activityId) {
        // A helper for the review object entity, created on each call.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("oatr_reviewobject");
        // 评估活动的过滤条件
        QFilter activityQF = new QFilter("reviewactivity", "=", activityId);
        // Both string arguments are passed as they stand; the result tells whether the user has
        // all organisations or only a listed set.
        HasPermOrgResult permOrgResult = permissionExternalService.getAllPermOrgs("oatr_reviewobject",
                "47150e89000000ac");
        // 人员组织的过滤条件
        QFilter talentFileOrgQF = null;
        // The organisation filter is added only when the user lacks all-organisation permission;
        // otherwise the activity filter alone applies.
        if (!permOrgResult.hasAllOrgPerm()) {
            List<Long> hasPermOrgs = permOrgResult.getHasPermOrgs();
            talentFileOrgQF = new QFilter("talentfile.org", "in", hasPermOrgs);
        }
        List<QFilter> filters = new ArrayList<>(10);
        filters.add(activityQF);
        if (talentFileOrgQF != null) {
            filters.add(talentFileOrgQF);
        }
        DynamicObject[] dynamicObjects = serviceHelper.query("name,number,reviewstatus,reviewgroup,reviewactivity",
                filters.toArray(new QFilter[0]));
        // The ids of the organisation-filtered objects are the keys sent to the data-rule check.
        List<Long> reviewObjectIdList = Arrays.stream(dynamicObjects).map(dy -> dy.getLong("id"))
                .collect(Collectors.toList());
        LOG.info("getReviewObjectWithPerm.reviewObject:{}",reviewObjectIdList);
        Map<Long, Boolean> dataPermResult = getDataPermResult(reviewObjectIdList);
        // An empty data-rule result returns the organisation-filtered array as it is.
        if (CollectionUtils.isEmpty(dataPermResult)) {
            return dynamicObjects;
        }
        // Keeps an object only when its id maps to true in the data-rule result.
        return Arrays.stream(dynamicObjects).filter(dy -> dataPermResult.get(dy.getLong("id")))
                .toArray(DynamicObject[]::new);
    }


    /**
     * 获取人员数据权限
     *
     * @param pkValueList 人员主键
     * @return Map<Long, Boolean>  {主键:权限}
     */
    private Map<Long, Boolean> getDataPermResult(List<Long> pkValueList) {
        // Calls matchDataRule on the hrcs IHRCSDataPermissionService with the current user id, the
        // review object entity, an id-in filter and an empty parameter map, and casts the reply to
        // a map of id to permission flag.
        Map<Long, Boolean> result = (Map<Long, Boolean>) HRMServiceHelper.invokeBizService("hrmp", "hrcs",
                "IHRCSDataPermissionService", "matchDataRule", new Object[]{
                        RequestContext.get().getCurrUserId(), "32J2T2KEXE6T",
                        "oatr_reviewobject", "47150e89000000ac",
                        new QFilter[]{new QFilter("id", "in", pkValueList)},
                        Maps.newHashMapWithExpectedSize(1)});
        // Logs both the ids sent and the map received.
        LOG.info("getDataPermResult.param:{}   result:{}", pkValueList,result);
        return result;
    }
}
