/*
 * Reads and saves "oatr_superioreval" records through one static HRBaseServiceHelper shared by all
 * instances. The "to be submitted" lookups restrict evalstatus to "A" and load the fields that
 * ReviewQuestionService's termination and message code reads and writes. The grouping and counting
 * methods load a wider field set through getReviewToolByGroupId and then group it in memory by
 * review object, and in one case by evaluator as well. generatorEvalObjs creates empty objects for
 * callers to fill, and save persists such arrays or query results.
 */
package kd.tdc.oatr.bussiness.queryservice;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class ReviewSuperiorEvalQueryService {

    private static final HRBaseServiceHelper SERVICE_HELPER = new HRBaseServiceHelper("oatr_superioreval");

    /**
     * 获取评价对象最新生成的评价问卷
     *
     * @param reviewObjIds 评价对象 id
     * @return k：评价对象 id，v：对应的评价问卷
     */
    public Map<Long, Set<DynamicObject>> getReviewObjectLastQuestion(List<Long> reviewObjIds) {
        // Each set is ordered newest modifytime first, with ties broken by the larger id first, so
        // first() is the latest questionnaire for that review object. For example, two with the
        // same modifytime and ids 5 and 7 order 7 before 5. Entries that compare equal collapse
        // into one.
        DynamicObject[] questions = getReviewToolByGroupId(reviewObjIds);
        return Arrays.stream(questions).collect(
                Collectors.groupingBy(obj -> obj.getLong("reviewobject.id")
                        , HashMap::new,
                        Collectors.toCollection(() -> new TreeSet<>(
                                Comparator.comparing((DynamicObject obj) -> obj.getDate("modifytime"))
                                        .thenComparing(obj -> obj.getLong("id")).reversed()))));
    }

    /**
     * 获取评价对象，评价人最新生成的评价问卷
     *
     * @param reviewObjIds 评价对象 id
     * @return k：评价对象 id，v：评价人 id 与评价问卷的映射
     */
    public Map<Long, Map<Long, Set<DynamicObject>>> getReviewObjectEvalLastQuestion(List<Long> reviewObjIds) {
        // Uses the same newest-first ordering as getReviewObjectLastQuestion, one level deeper,
        // with the inner map keyed by evaluator.id.
        DynamicObject[] questions = getReviewToolByGroupId(reviewObjIds);
        return Arrays.stream(questions).collect(Collectors.groupingBy(obj -> obj.getLong("reviewobject.id"),
                HashMap::new, Collectors.groupingBy(obj -> obj.getLong("evaluator.id"), HashMap::new,
                        Collectors.toCollection(() -> new TreeSet<>(
                                Comparator.comparing((DynamicObject obj) -> obj.getDate("modifytime"))
                                        .thenComparing(obj -> obj.getLong("id")).reversed())))));
    }

    public DynamicObject[] getReviewToolByGroupId(List<Long> reviewObjIds) {
        // Questionnaires in any status are returned, because only the review object is filtered.
        QFilter qFilter = new QFilter("reviewobject.id", "in", reviewObjIds);
        return SERVICE_HELPER.query("reviewobject,question,evalstatus,modifytime,evaluator.name",
                new QFilter[]{qFilter});
    }

    /**
     * 查询评价对象的问卷数量
     *
     * @param reviewObjIds 评分对象 id
     * @return k:评价对象 id，v:问卷数量
     */
    public Map<Long, Long> getReviewObjectQuestionNum(List<Long> reviewObjIds) {
        DynamicObject[] questions = getReviewToolByGroupId(reviewObjIds);
        // A review object with no questionnaires is absent from the map rather than mapped to 0.
        return Arrays.stream(questions)
                .collect(Collectors.groupingBy(obj -> obj.getLong("reviewobject.id"), Collectors.counting()));
    }

    /**
     * 生成对象数组
     *
     * @param size 数量
     * @return 对象数组
     */
    public DynamicObject[] generatorEvalObjs(int size) {
        // A size of 0 gives an empty array, and a negative size throws NegativeArraySizeException.
        DynamicObject[] evalObjs = new DynamicObject[size];
        for (int i = 0; i < size; i++) {
            evalObjs[i] = SERVICE_HELPER.generateEmptyDynamicObject();
        }
        return evalObjs;
    }

    /**
     * 保存经理综合评价问卷信息
     *
     * @param dataEntities 待保存数据
     */
    public void save(DynamicObject[] dataEntities) {
        SERVICE_HELPER.save(dataEntities);
    }

    /**
     * 查看盘点对象待提交的经理综合评价问卷
     *
     * @param reviewObjIds 待查看评价对象 id
     * @return 经理综合评价问卷
     */
    public DynamicObject[] listToBeSubmittedQuestionByObject(List<Long> reviewObjIds) {
        QFilter objFilter = new QFilter("reviewobject.id", "in", reviewObjIds);
        // "A" is the status every "to be submitted" lookup in this class requires.
        QFilter statusFilter = new QFilter("evalstatus", QCP.equals, "A");
        return listToBeSubmittedQuestion(new QFilter[]{objFilter, statusFilter});
    }

    /**
     * 查看存在此盘点活动和评价人的待提交的经理综合评价问卷
     *
     * @param activityId 待查看盘点活动 id
     * @param userId 待查看评价人 id
     * @return 经理综合评价问卷
     */
    public DynamicObject[] listToBeSubmittedQuestionByActivityAndUser(long activityId, long userId) {
        QFilter activityFilter = new QFilter("reviewactivity.id", "=", activityId);
        QFilter userFilter = new QFilter("evaluator.id", "=", userId);
        QFilter statusFilter = new QFilter("evalstatus", QCP.equals, "A");
        return listToBeSubmittedQuestion(new QFilter[]{activityFilter, userFilter, statusFilter});
    }

    /**
     * 查看满足条件的待提交的经理综合评价问卷
     *
     * @param qFilters 过滤条件
     * @return 经理综合评价问卷
     */
    public DynamicObject[] listToBeSubmittedQuestion(QFilter[] qFilters) {
        // Only the fields that the termination and message paths read or set are loaded, so saving
        // these objects is limited to what those callers change.
        return SERVICE_HELPER.query("reviewobject,evaluator,evalstatus,messageid,terminatedesc", qFilters);
    }

    /**
     * 根据盘点活动查看对应的经理综合评价问卷
     *
     * @param activityId 盘点活动 id
     * @param personId 评价人 id
     * @return 经理综合评价问卷信息
     */
    public DynamicObject[] listQuestionByActivity(Object activityId, Object personId) {
        // Ids arrive as Object and are converted through String.valueOf and Long.parseLong, so
        // Long, Integer or numeric strings work. A null becomes "null" and throws
        // NumberFormatException.
        QFilter activityFilter = new QFilter("reviewactivity.id", QCP.equals, Long.parseLong(String.valueOf(activityId)));
        QFilter questionStatusFilter = new QFilter("evalstatus", QCP.not_equals, "C");
        QFilter userFilter = new QFilter("evaluator.id", QCP.equals, Long.parseLong(String.valueOf(personId)));

        // Questionnaires in status "C" are left out, and results are ordered by review object
        // number, then billno, with the object name aliased as reviewobject_name.
        return SERVICE_HELPER.queryOriginalArray("reviewobject.name reviewobject_name,id,evalstatus",
                new QFilter[]{activityFilter, userFilter, questionStatusFilter}, "reviewobject.number,billno");
    }

    /**
     * 根据问卷 id 查看问卷信息
     *
     * @param id 问卷 id
     * @return 问卷信息
     */
    public DynamicObject getQuestionById(Object id) {
        // Loads only id and evalstatus, which is enough for callers checking a single
        // questionnaire's state.
        return SERVICE_HELPER.queryOne("id,evalstatus", new QFilter[]{new QFilter("id", "=", id)});
    }

}
