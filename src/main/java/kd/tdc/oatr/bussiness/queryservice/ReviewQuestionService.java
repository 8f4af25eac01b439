/*
 * Terminates review questionnaires and sends or retracts the message-center notifications tied to
 * them. The termination paths fetch questionnaires through listToBeSubmittedQuestionByObject on
 * the employee or superior query service, set evalstatus to "C" with a localized reason, and save
 * them. They then retract the message whose id is stored in each questionnaire's messageid field.
 * The send paths do the reverse: they read questionnaire ids from the "evalObjIds" operation
 * variable, send one message per questionnaire that has a receiver, write the returned id into
 * messageid and save the batch. Retraction relies on the send paths having recorded messageid
 * first, and every method shares the three services fetched from ServiceFactory when the instance
 * is built.
 */
package kd.tdc.oatr.bussiness.queryservice;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.tdc.oatr.bussiness.ServiceFactory;
import kd.tdc.oatr.common.utils.JsonUtils;
import kd.tdc.tdcs.common.util.UrlBuilder;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

public class ReviewQuestionService {
    private static final Log log = LogFactory.getLog(ReviewQuestionService.class);

    /**
     * Resource project name passed as the third argument to every ResManager.loadKDString call in
     * this class, so all titles, tags and reasons resolve from the same resource bundle.
     */
    private static final String TDC_OATR_BUSINESS = "tdc-oatr-business";

    /**
     * Query services are taken from ServiceFactory once per instance and shared by the termination
     * and message methods, so the employee and superior paths load and save through the same
     * objects.
     */
    private final ReviewEmpEvalQueryService empService = ServiceFactory.getService(ReviewEmpEvalQueryService.class);
    private final ReviewSuperiorEvalQueryService superiorService =
            ServiceFactory.getService(ReviewSuperiorEvalQueryService.class);

    private final PersonAboutQueryService personAboutQueryService =
            ServiceFactory.getService(PersonAboutQueryService.class);

    /**
     * 由于终止盘点执行问卷终止
     *
     * @param reviewObjIds 评价对象
     */
    public void terminateQuestionByTerminal(List<Long> reviewObjIds) {
        // Differs from terminateQuestionByDelete only in the localized reason text written to
        // terminatedesc; both terminate employee and superior questionnaires.
        terminateQuestion(reviewObjIds, ResManager.loadKDString("基于终止盘点执行问卷终止", "ReviewQuestionService_3",
                TDC_OATR_BUSINESS));
    }

    /**
     * 盘点对象删除执行问卷终止
     *
     * @param reviewObjIds 盘点对象 id
     */
    public void terminateQuestionByDelete(List<Long> reviewObjIds) {
        terminateQuestion(reviewObjIds, ResManager.loadKDString("基于盘点对象删除执行问卷终止", "ReviewQuestionService_0",
                TDC_OATR_BUSINESS));
    }

    /**
     * 基于修改评价人执行问卷终止
     *
     * @param evalMap 评价信息，k:盘点对象id，v:评价人id
     */
    public void terminateQuestionByPerson(Map<Long, Set<Long>> evalMap) {
        // A null or empty map does nothing: no query, save or retraction.
        if (MapUtils.isNotEmpty(evalMap)) {
            Set<Long> reviewObjIds = evalMap.keySet();
            List<Long> reviewObjIdList = new ArrayList<>(reviewObjIds);
            // 查询经理综合评价问卷
            DynamicObject[] superiorQuestion = superiorService.listToBeSubmittedQuestionByObject(reviewObjIdList);
            List<DynamicObject> questionsToTerminate = Lists.newArrayList();
            // A questionnaire is kept only when its evaluator is among the selected evaluators for
            // its own review object. For example, with evalMap {10:{100}}, a questionnaire for
            // object 10 by evaluator 100 is kept, one by evaluator 200 is not, and one for object
            // 11 is skipped because the map returns null for it.
            for (DynamicObject question : superiorQuestion) {
                long evalId = question.getLong("evaluator.id");
                long reviewObjId = question.getLong("reviewobject.id");
                // 选中的评价人
                Set<Long> evalIds = evalMap.get(reviewObjId);
                if (CollectionUtils.isNotEmpty(evalIds)) {
                    if (evalIds.contains(evalId)) {
                        questionsToTerminate.add(question);
                    }
                }
            }
            // Saving and retraction happen only when at least one questionnaire matched, so an
            // unmatched map leaves storage and messages untouched.
            if (CollectionUtils.isNotEmpty(questionsToTerminate)) {
                terminateQuestion(superiorQuestion,
                        ResManager.loadKDString("基于修改评价人执行问卷终止", "ReviewQuestionService_2", TDC_OATR_BUSINESS));
                // Save and retraction are given only the matched questionnaires, in that order.
                superiorService.save(questionsToTerminate.toArray(new DynamicObject[0]));
                this.retractMessage(questionsToTerminate.toArray(new DynamicObject[0]));
            }
        }
    }

    /**
     * 终止经理综合评价问卷和员工评价问卷
     *
     * @param reviewObjIds 要终止问卷的评价对象 id
     * @param terminateDesc 终止原因
     */
    public void terminateQuestion(List<Long> reviewObjIds, String terminateDesc) {
        // Employee questionnaires are handled before superior ones, and each step saves and
        // retracts on its own. An exception in the superior step therefore leaves the employee
        // questionnaires already terminated.
        terminateEmpQuestion(reviewObjIds, terminateDesc);
        terminateSuperiorQuestion(reviewObjIds, terminateDesc);
    }

    /**
     * 终止员工评价问卷
     *
     * @param reviewObjIds 评价对象 id
     * @param terminateDesc 终止信息
     */
    public void terminateEmpQuestion(List<Long> reviewObjIds, String terminateDesc) {
        // 终止员工评价问卷
        DynamicObject[] empQuestion = empService.listToBeSubmittedQuestionByObject(reviewObjIds);
        // The questionnaires are marked in memory, then persisted, then have their messages
        // retracted. Because of this order, a failure during retraction leaves the terminated
        // status already saved.
        this.terminateQuestion(empQuestion, terminateDesc);
        empService.save(empQuestion);
        // 撤回消息中心信息
        this.retractMessage(empQuestion);
    }

    /**
     * 终止经理综合评价问卷
     *
     * @param reviewObjIds 评价对象
     * @param terminateDesc 终止描述
     */
    public void terminateSuperiorQuestion(List<Long> reviewObjIds, String terminateDesc) {
        // 终止经理综合评价问卷
        DynamicObject[] superiorQuestion = superiorService.listToBeSubmittedQuestionByObject(reviewObjIds);
        this.terminateQuestion(superiorQuestion, terminateDesc);
        superiorService.save(superiorQuestion);
        //  同步撤回消息中心信息
        this.retractMessage(superiorQuestion);
    }

    /**
     * Changes objects in memory only, so callers must save them afterwards. "C" is the status that
     * listQuestionByActivity excludes. An empty array is a no-op.
     */
    public void terminateQuestion(DynamicObject[] terminalQuestion,String terminateDesc){
        for (DynamicObject dynamicObject : terminalQuestion) {
            dynamicObject.set("evalstatus", "C");
            dynamicObject.set("terminatedesc", terminateDesc);
        }
    }

    /**
     * 基于问卷信息撤回消息中心的信息
     *
     * @param terminalQuestion 待撤回问卷
     */
    public void retractMessage(DynamicObject[] terminalQuestion) {
        // One retraction call is made per questionnaire, in array order, and repeated message ids
        // are not merged.
        List<Long> messageIds =
                Arrays.stream(terminalQuestion).map(obj -> obj.getLong("messageid")).collect(Collectors.toList());
        log.info("ReviewQuestionService.retractMessage: msgIds={}", messageIds);
        messageIds.forEach(MessageCenterServiceHelper::retractMessage);
    }

    /**
     * 发送员工评价问卷消息
     *
     * @param dataEntities 待保存员工评价信息
     * @param option 参数选项
     */
    public void sendEmpQuestionMessage(DynamicObject[] dataEntities, OperateOption option) {
        // When the operation option has no "evalObjIds" variable, no message is sent and nothing
        // is saved.
        String variableValue = option.getVariableValue("evalObjIds", null);
        if (variableValue != null) {
            // 员工评价问卷 id
            List<Long> reviewEvalObjIds = JsonUtils.toObject(variableValue, new TypeReference<List<Long>>() {
            });
            DynamicObject[] evalObjs =
                    empService.listToBeSubmittedQuestion(new QFilter[]{new QFilter("id", "in", reviewEvalObjIds)});
            for (DynamicObject evalObj : evalObjs) {
                long receiverUserId = evalObj.getLong("evaluator_id");
                // 跳过没有评价人的问卷
                if (receiverUserId == 0) {
                    continue;
                }
                // The name comes from the entry in dataEntities at the same index as this
                // questionnaire's id in the evalObjIds list, so dataEntities must follow that
                // list's order. For example, the id at index 2 takes dataEntities[2]'s name. An id
                // missing from the list gives index -1 and an ArrayIndexOutOfBoundsException.
                String title = String.format(ResManager.loadKDString("%s的员工职业发展意向问卷",
                        "ReviewActivityApplicationService_1", TDC_OATR_BUSINESS), dataEntities[reviewEvalObjIds.indexOf(evalObj.getLong("id"))].getString("name"));
                String tag = ResManager.loadKDString("员工盘点问卷", "ReviewActivityApplicationService_2", TDC_OATR_BUSINESS);
                String content = ResManager.loadKDString("您好，您有一份员工职业发展意向问卷待填写，请及时处理。",
                        "ReviewActivityApplicationService_3", TDC_OATR_BUSINESS);
                // The link opens the oatr_employeeeval form with the questionnaire id as pkId.
                String contentSelfUrl = new UrlBuilder(UrlService.getDomainContextUrl(), "oatr_employeeeval").setParameter(
                        "pkId", String.valueOf(evalObj.get("id"))).builder();
                long messageId = this.sendMessage(title, tag, content, Lists.newArrayList(receiverUserId),
                        "oatr_employeeeval", contentSelfUrl);
                // 将消息中心生成的消息 id 记录到对应的员工评价问卷中
                evalObj.set("messageid", messageId);
            }
            // Every queried questionnaire is saved in one call, including those skipped for having
            // no evaluator, whose messageid stays unchanged.
            empService.save(evalObjs);
        }
    }

    /**
     * 发送经理综合评价问卷消息
     *
     * @param dataEntities 待保存经理综合评价问卷信息
     * @param selectSuperiorMap 评价对象和评价人的关系映射
     * @param activityId 盘点活动 id
     * @param option 参数选项
     */
    public void sendSuperiorQuestionMessage(DynamicObject[] dataEntities,
            Map<Long, Set<Long>> selectSuperiorMap,
            long activityId,
            OperateOption option) {
        // As with employee questionnaires, a missing "evalObjIds" variable means nothing is sent
        // or saved.
        String variableValue = option.getVariableValue("evalObjIds", null);
        if (variableValue != null) {
            // 经理综合评价问卷 id
            List<Long> reviewEvalObjIds = JsonUtils.toObject(variableValue, new TypeReference<List<Long>>() {
            });
            DynamicObject[] evalObjs =
                    superiorService.listToBeSubmittedQuestion(new QFilter[]{new QFilter("id", "in", reviewEvalObjIds)});
            // 评价对象
            Map<Long, DynamicObject> reviewObjMap = Arrays.stream(dataEntities)
                    .collect(Collectors.toMap(obj -> obj.getLong("id"), Function.identity()));
            // Selected evaluator person ids from all review objects are flattened into one list,
            // so a single lookup maps every person to a user id.
            List<Long> superiorPersonIds =
                    selectSuperiorMap.values().stream().flatMap(Collection::stream).collect(Collectors.toList());
            Map<Long, Long> userPersonMap = personAboutQueryService.getUserPersonMap(superiorPersonIds);
            for (DynamicObject evalObj : evalObjs) {
                // 评价对象 id
                long reviewObjId = evalObj.getLong("reviewobject_id");
                long evaluator = evalObj.getLong("evaluator_id");
                Long receiverUserId = userPersonMap.get(evaluator);
                // An evaluator with no user mapping gets no message, and the questionnaire's
                // messageid is left as it was.
                if (!Objects.isNull(receiverUserId)) {
                    // The title is filled with the review activity name read from the
                    // questionnaire's review object, which must be present in dataEntities or get
                    // returns null.
                    String title = String.format(ResManager.loadKDString("%s的经理人综合评价问卷",
                            "ReviewActivityApplicationService_4", TDC_OATR_BUSINESS),
                            reviewObjMap.get(reviewObjId).getString("reviewactivity.name"));
                    String tag = ResManager.loadKDString("上级盘点问卷", "ReviewActivityApplicationService_5",
                            TDC_OATR_BUSINESS);
                    String content = ResManager.loadKDString("您好，您有一份经理人综合评价问卷待填写，请及时处理。",
                            "ReviewActivityApplicationService_6", TDC_OATR_BUSINESS);
                    // The link targets oatr_superiorevalaggre and carries the questionnaire id,
                    // activity id and evaluator person id, while the message itself is sent under
                    // entity number oatr_superioreval.
                    String contentSelfUrl = new UrlBuilder(UrlService.getDomainContextUrl(), "oatr_superiorevalaggre").setParameter(
                            "questionId", String.valueOf(evalObj.get("id"))).setParameter("activityId",
                            String.valueOf(activityId)).setParameter("personId", String.valueOf(evaluator)).builder();
                    long messageId =
                            this.sendMessage(title, tag, content, Lists.newArrayList(receiverUserId), "oatr_superioreval",
                                    contentSelfUrl);
                    evalObj.set("messageid", messageId);
                }
            }
            superiorService.save(evalObjs);
        }
    }

    /**
     * 发送消息
     *
     * @param title 标题
     * @param tag 业务标签
     * @param content 消息内容
     * @param receiverIds 消息接收人
     * @param entityNumber 实体编码
     * @param url 跳转地址
     * @return 消息 id
     */
    public long sendMessage(String title, String tag, String content, List<Long> receiverIds, String entityNumber,
            String url) {
        // Receivers are logged before sending and the returned id after, so a missing second log
        // line marks a send that failed.
        log.info("ReviewQuestionService.sendMessage: receiverId={},entityNumber={}", receiverIds, entityNumber);

        MessageInfo message = new MessageInfo();
        message.setType("message");
        message.setTitle(title);
        message.setTag(tag);
        // 用户
        message.setUserIds(receiverIds);
        // 发送方
        message.setSenderId(RequestContext.get().getCurrUserId());
        // 实体编码
        message.setEntityNumber(entityNumber);
        // 消息跳转地址
        message.setContentUrl(url);
        message.setContent(content);
        long msgId = MessageCenterServiceHelper.sendMessage(message);
        log.info("ReviewQuestionService.sendMessage: send msg success, msgId={}", msgId);
        return msgId;
    }
}
