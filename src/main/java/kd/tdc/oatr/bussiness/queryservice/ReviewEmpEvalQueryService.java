/*
 * Reads and writes employee evaluation records in oatr_employeeeval. getReviewToolByGroupId loads
 * the records of given review objects, and two methods group its result by review object id: one
 * keeps each object's most recently modified record, the other counts records. Other methods
 * create empty records for save, pick records whose evalstatus is "A", load one record's status
 * and retract the message stored on each record.
 */
package kd.tdc.oatr.bussiness.queryservice;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @Description 员工评估查询服务
 */
public class ReviewEmpEvalQueryService {

    private static final HRBaseServiceHelper SERVICE_HELPER = new HRBaseServiceHelper("oatr_employeeeval");

    public Map<Long, DynamicObject> getReviewObjectLastQuestion(List<Long> reviewObjIds) {
        DynamicObject[] questions = getReviewToolByGroupId(reviewObjIds);
        // Groups by review object id into a TreeSet sorted by modifytime newest first, then
        // pollFirst keeps the newest one; for example, records of object 5 modified at 10:00 and
        // 11:00 give 5 mapped to the 11:00 record.
        return Arrays.stream(questions).collect(Collectors.groupingBy((obj) -> {
            return obj.getLong("reviewobject.id");
        }, HashMap::new, Collectors.collectingAndThen(Collectors.toCollection(() -> {
            // The comparator treats records with the same modifytime as equal, so the set holds
            // only the first of them, and a null modifytime throws.
            return new TreeSet<DynamicObject>((a, b) -> {
                return b.getDate("modifytime").compareTo(a.getDate("modifytime"));
            });
        }), TreeSet::pollFirst)));
    }

    public DynamicObject[] getReviewToolByGroupId(List<Long> reviewObjIds) {
        QFilter qFilter = new QFilter("reviewobject.id", "in", reviewObjIds);
        return SERVICE_HELPER.query("reviewobject,question,evalstatus,modifytime", new QFilter[]{qFilter});
    }

    /**
     * Counts records per review object id; objects with no records do not appear in the map.
     */
    public Map<Long, Long> getReviewObjectQuestionNum(List<Long> reviewObjIds) {
        DynamicObject[] questions = getReviewToolByGroupId(reviewObjIds);
        return Arrays.stream(questions).collect(Collectors.groupingBy((obj) -> {
            return obj.getLong("reviewobject.id");
        }, Collectors.counting()));
    }

    /**
     * Builds size new empty records of the entity; none is stored until save is called.
     */
    public DynamicObject[] generatorEvalObjs(int size) {
        DynamicObject[] evalObjs = new DynamicObject[size];

        for(int i = 0; i < size; ++i) {
            evalObjs[i] = SERVICE_HELPER.generateEmptyDynamicObject();
        }

        return evalObjs;
    }

    public void save(DynamicObject[] objs) {
        SERVICE_HELPER.save(objs);
    }

    public void retractMessage(DynamicObject[] terminalQuestion) {
        // Collects the messageid of each record, then retracts the messages one by one in array
        // order.
        List<Long> messageIds = Arrays.stream(terminalQuestion).map((obj) -> {
            return obj.getLong("messageid");
        }).collect(Collectors.toList());
        messageIds.forEach(MessageCenterServiceHelper::retractMessage);
    }

    public DynamicObject[] listToBeSubmittedQuestionByObject(List<Long> reviewObjIds) {
        QFilter objFilter = new QFilter("reviewobject.id", "in", reviewObjIds);
        // Adds an evalstatus equal to "A" filter, combined with the review object filter.
        QFilter statusFilter = new QFilter("evalstatus", "=", "A");
        return this.listToBeSubmittedQuestion(new QFilter[]{objFilter, statusFilter});
    }

    public DynamicObject[] listToBeSubmittedQuestion(QFilter[] qFilters) {
        // Reads evaluator, status, message id and termination text under whatever filters the
        // caller gives.
        return SERVICE_HELPER.query("evaluator,evalstatus,messageid,terminatedesc", qFilters);
    }

    public DynamicObject getQuestionById(Object id) {
        return SERVICE_HELPER.queryOne("id,evalstatus", new QFilter[]{new QFilter("id", "=", id)});
    }


}
