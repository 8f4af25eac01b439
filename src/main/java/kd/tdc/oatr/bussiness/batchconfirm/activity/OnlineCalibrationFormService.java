/*
 * Backs the online calibration page by reading the activity and calibration session ids from the
 * form's custom parameters and passing them to the calibration application and query services.
 * validateCalibrate returns error codes, and showCalibrateErrorMsg turns the first matching code
 * into one notification. validateCalibratePerson checks each person card and drops failed persons
 * from the caller's map in place, so the same map can then go to updateCalibrationInfo;
 * showValidateResult shows the collected messages. updateCalibrationInfo writes the results inside
 * a transaction and then records collaboration data, and setReviewActivityInfo fills the page
 * header labels. The instance holds only service references, so it keeps no per-request state.
 */
package kd.tdc.oatr.bussiness.batchconfirm.activity;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.DataEntitySerializerOption;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.oatr.bussiness.ServiceFactory;
import kd.tdc.oatr.bussiness.application.OnlineCalibrationApplicationService;
import kd.tdc.oatr.bussiness.queryservice.CalibrateSessionQueryService;
import kd.tdc.oatr.bussiness.queryservice.OnlineCalibrationQueryService;
import kd.tdc.oatr.bussiness.queryservice.ReviewActivityQueryService;
import kd.tdc.oatr.bussiness.queryservice.ReviewObjectQueryService;
import kd.tdc.oatr.common.bo.onlinecalibration.PersonCardInfo;
import kd.tdc.oatr.common.constants.enums.ActivityStatusStyleEnum;
import kd.tdc.oatr.common.constants.enums.CalibrateSessionStatusEnum;
import kd.tdc.oatr.common.constants.enums.ObjectStatusEnum;

/**
 * Form-side service for the online calibration page.
 */
public class OnlineCalibrationFormService {

    /**
     * Used only to log a failure in updateCalibrationInfo before the transaction is rolled back.
     */
    private static final Log LOG = LogFactory.getLog(OnlineCalibrationFormService.class);

    /**
     * Each service is looked up once, when this object is built, and reused by every method.
     */
    private final OnlineCalibrationApplicationService calibrationApplicationService =
            ServiceFactory.getService(OnlineCalibrationApplicationService.class);

    private final ReviewObjectQueryService reviewObjectQueryService = ServiceFactory.getService(ReviewObjectQueryService.class);

    private final CalibrateSessionQueryService calSessionQueryService = ServiceFactory.getService(CalibrateSessionQueryService.class);

    private final ReviewActivityQueryService activityQueryService = ServiceFactory.getService(ReviewActivityQueryService.class);
    private final OnlineCalibrationQueryService onlineCalibrationQueryService = ServiceFactory.getService(OnlineCalibrationQueryService.class);


    /**
     * Checks whether the current activity and calibration session allow calibrating.
     * @param formPlugin form plugin
     * @return error codes; empty when activity or session id is missing
     */
    public List<String> validateCalibrate(final AbstractFormPlugin formPlugin) {
        // The activity and session ids come from the page's custom parameters, not from its data
        // model.
        FormShowParameter showParameter = formPlugin.getView().getFormShowParameter();
        Object activityIdObj = showParameter.getCustomParam("activityId");
        // A missing id gives an empty list, which reads as "no errors": showCalibrateErrorMsg then
        // shows nothing, so the check passes.
        if (activityIdObj == null) {
            return new ArrayList<>(0);
        }
        Object sessionIdObj = showParameter.getCustomParam("calSessionId");
        if (sessionIdObj == null) {
            return new ArrayList<>(0);
        }
        // Long.parseLong throws NumberFormatException when a parameter is present but not numeric.
        long sessionId = Long.parseLong(sessionIdObj.toString());
        long activityId = Long.parseLong(activityIdObj.toString());
        // May be null when the parameter is absent; it is passed on unchanged.
        String collaborationFlag = showParameter.getCustomParam("collaboration_flag");
        // Only the in-progress session status is accepted for calibrating.
        List<String> requireCalibrateStatus = Collections
            .singletonList(CalibrateSessionStatusEnum.GOING.getCode());
        return calibrationApplicationService.validateCalibrateCondition(activityId, sessionId,
            collaborationFlag, requireCalibrateStatus);
    }

    /**
     *
     * Shows an error notification for the given calibration error codes.
     * @param errorCodes error codes
     * @param opName operation name shown in the message
     * @param formPlugin form plugin
     */
    public void showCalibrateErrorMsg(List<String> errorCodes, final String opName,
                                      final AbstractFormPlugin formPlugin) {
        // Codes are checked in a fixed priority: missing data, then organizer, then activity
        // status, then session status. Only the first match is shown even when several codes are
        // present, and codes outside these four show nothing.
        if (errorCodes.isEmpty()) {
            return;
        }
        // session or activity no longer exists
        if (errorCodes.contains("sessionEmptyError") || errorCodes.contains("activityEmptyError")) {
            formPlugin.getView().showErrorNotification(
                    ResManager.loadKDString("数据已不存在，可能被其他人删除了，请刷新页面。",
                            "OnlineCalibrationFormService_3",
                            "tdc-oatr-business"));
            return;
        }
        // only the activity administrator or session organizer may operate
        if (errorCodes.contains("organizerError")) {
            formPlugin.getView().showErrorNotification(
                    ResManager.loadKDString("只有活动管理员及校准会组织者可操作{0}。",
                            "OnlineCalibrationFormService_0",
                            "tdc-oatr-business", new Object[]{opName}));
            return;
        }
        // activity must be in progress
        if (errorCodes.contains("activityStatusError")) {
            formPlugin.getView().showErrorNotification(
                    ResManager.loadKDString("盘点活动状态为“进行中”，才能{0}。",
                            "OnlineCalibrationFormService_1",
                            "tdc-oatr-business", new Object[]{opName}));
            return;
        }
        // calibration session must be in progress
        if (errorCodes.contains("calibrateStatusError")) {
            formPlugin.getView().showErrorNotification(
                    ResManager.loadKDString("校准会状态必须是“进行中”才能{0}。",
                            "OnlineCalibrationFormService_2",
                            "tdc-oatr-business", new Object[]{opName}));
        }
    }


    /**
     *
     * Validates the persons to calibrate and removes the failed ones from the map.
     * @param tempCalInfoMap persons to calibrate
     * @param formPlugin form plugin
     * @return key - person id, value - error message
     */
    public Map<String, String> validateCalibratePerson(
            final Map<String, PersonCardInfo> tempCalInfoMap,
            final AbstractFormPlugin formPlugin) {
        // The person checks run first and failed persons are removed before the data rule check,
        // so that check only looks at survivors and never overwrites an earlier message. For
        // example, with A, B and C, where A's review object is missing and the rule only returns
        // B: A is removed here, C gets the rule message and is removed, and the map keeps B while
        // the result holds A and C.
        Map<String, String> msgOfPersonMap = validatePerson(tempCalInfoMap, formPlugin);
        // Removing through keySet changes the caller's map itself, so the map passed in must be
        // mutable.
        tempCalInfoMap.keySet().removeIf(msgOfPersonMap::containsKey);
        validateDataRule(tempCalInfoMap, msgOfPersonMap);
        tempCalInfoMap.keySet().removeIf(msgOfPersonMap::containsKey);

        return msgOfPersonMap;

    }


    /**
     *
     * Validates review object state, calibration record existence and field lengths.
     * @param personCardInfoMap key - person id, value - person card info
     * @param formPlugin form plugin
     * @return key - person id, value - error message
     */
    public Map<String, String> validatePerson(final Map<String, PersonCardInfo> personCardInfoMap,
                                               final AbstractFormPlugin formPlugin) {

        // Keyed by person id string; the first message for a person wins because every check below
        // uses putIfAbsent.
        Map<String, String> validatePersonMsgMap = Maps.newHashMapWithExpectedSize(16);
        // A null or empty map gives an empty result without reading any form parameter.
        if (CollectionUtils.isEmpty(personCardInfoMap)) {
            return validatePersonMsgMap;
        }

        FormShowParameter showParameter = formPlugin.getView().getFormShowParameter();
        Object sessionIdObj = showParameter.getCustomParam("calSessionId");
        Object activityIdObj = showParameter.getCustomParam("activityId");
        // Both custom parameters must be present here; a missing one makes toString throw
        // NullPointerException.
        long calSessionId = Long.parseLong(sessionIdObj.toString());
        long activityId = Long.parseLong(activityIdObj.toString());


        List<Long> personIds = Lists.newArrayListWithExpectedSize(personCardInfoMap.size());
        // Map keys must be numeric strings, or Long.valueOf throws NumberFormatException.
        personCardInfoMap.keySet().forEach(k ->personIds.add(Long.valueOf(k)));

        // review objects of the activity for these persons
        DynamicObject[] reviewObjectData = reviewObjectQueryService.getReviewObjectData(activityId, personIds);

        // When no review objects come back at all, this check adds nothing, and persons are judged
        // only by the record and length checks below.
        if (reviewObjectData != null && reviewObjectData.length > 0) {
            // Keyed by the person id as a string so it can match the card map's keys; if two
            // objects share a person, the later one is kept.
            Map<String, DynamicObject> reviewObjectMap = Arrays.stream(reviewObjectData)
                    .collect(Collectors.toMap(data -> data.getString("person.id"),
                            data -> data,
                            (v1, v2) -> v2));

            for (Map.Entry<String, PersonCardInfo> entry : personCardInfoMap.entrySet()) {
                String personId = entry.getKey();
                PersonCardInfo personCardInfo = entry.getValue();
                DynamicObject reviewObj = reviewObjectMap.get(personId);
                // review object no longer exists
                if (reviewObj == null) {
                    // The message shows person number and name run together, for example
                    // "1001Alice".
                    validatePersonMsgMap.putIfAbsent(personId,
                        ResManager.loadKDString("{0}盘点对象已不存在，无法继续操作。",
                            "OnlineCalibrationFormService_4",
                            "tdc-oatr-business",
                            new Object[]{personCardInfo.getPersonNumber() + personCardInfo.getPersonName()}));
                } else {
                    // review of this object has been stopped
                    String reviewStatus = reviewObj.getString("reviewstatus");
                    // A stopped review blocks the person; any other status passes this check.
                    if (HRStringUtils.equals(ObjectStatusEnum.STOP_REVIEW.getCode(), reviewStatus)) {
                        validatePersonMsgMap.putIfAbsent(personId,
                            ResManager.loadKDString("{0}盘点对象已终止盘点，请刷新页面。",
                                "OnlineCalibrationFormService_5",
                                "tdc-oatr-business",
                                new Object[]{personCardInfo.getPersonNumber() + personCardInfo.getPersonName()}));
                    }
                }
            }
        }

        // online calibration records of the session for these persons
        QFilter sessionIdFilter = new QFilter("calibratesession.id", "=", calSessionId);
        QFilter personIdFilter = new QFilter("person.id", "in", personIds);
        // Only id and person.id are selected, because only the presence of a record per person is
        // needed.
        DynamicObject[] onlineCalibrateDyns = calibrationApplicationService.queryOnlineCalibrate(
                "id,person.id",
                new QFilter[]{sessionIdFilter, personIdFilter});

        for (Map.Entry<String, PersonCardInfo> entry : personCardInfoMap.entrySet()) {
            String personId = entry.getKey();
            PersonCardInfo personCardInfo = entry.getValue();
            DynamicObject onlineCalibrateObj = null;
            if (onlineCalibrateDyns != null && onlineCalibrateDyns.length > 0) {
                // Duplicate records for one person keep the last one, as with the review objects.
                Map<String, DynamicObject> onlineCalibrateMap = Arrays.stream(onlineCalibrateDyns)
                        .collect(Collectors.toMap(data -> data.getString("person.id"),
                                data -> data,
                                (v1, v2) -> v2));
                onlineCalibrateObj = onlineCalibrateMap.get(personId);
            }
            // calibration record no longer exists
            if (onlineCalibrateObj == null) {
                // A missing calibration record reuses the same "object no longer exists" message
                // as a missing review object.
                validatePersonMsgMap.putIfAbsent(personId,
                        ResManager.loadKDString("{0}盘点对象已不存在，无法继续操作。",
                                "OnlineCalibrationFormService_4",
                                "tdc-oatr-business",
                                new Object[]{personCardInfo.getPersonNumber() + personCardInfo.getPersonName()}));
            }
        }

        // field length checks
        for(Map.Entry<String, PersonCardInfo> entry : personCardInfoMap.entrySet()) {
            final String personId = entry.getKey();
            final PersonCardInfo personCardInfo = entry.getValue();
            // Every card must carry a calibrate path; the after-card value is only used when the
            // card is calibrated.
            final String afterCalibratePath = personCardInfo.getCalibratePath().getAfterCard();
            // An uncalibrated card gets "", which always passes the length check; a calibrated one
            // is converted to its position text first.
            final String calibrateResult =
                    personCardInfo.isCalibrated() ? calibrationApplicationService.transCalibratePathToPosition(
                            afterCalibratePath) : "";
            final String calibrateReason = personCardInfo.getReason();
            // calibration result length
            if (calibrateResult != null && calibrateResult.length() > 120) {
                validatePersonMsgMap.putIfAbsent(personId,
                        ResManager.loadKDString("字段“校准结果”输入长度超出限定范围[0,{0}]。",
                                "OnlineCalibrationFormService_6",
                                "tdc-oatr-business",
                                new Object[]{120, personCardInfo.getPersonNumber() + personCardInfo.getPersonName()}));
            }
            // calibration reason length
            if (calibrateReason != null && calibrateReason.length() > 255) {
                validatePersonMsgMap.putIfAbsent(personId,
                        ResManager.loadKDString("字段“校准原因”输入长度超出限定范围[0,{0}]。",
                                "OnlineCalibrationFormService_7",
                                "tdc-oatr-business",
                                new Object[]{255, personCardInfo.getPersonNumber() + personCardInfo.getPersonName()}));
            }
        }

        return validatePersonMsgMap;
    }

    /**
     *
     * Adds a message for every person the current user has no data rule permission for.
     * @param tempCalInfoMap persons to calibrate
     * @param msgOfPersonMap collected error messages
     */
    public void validateDataRule(final Map<String, PersonCardInfo> tempCalInfoMap,
                                  Map<String, String> msgOfPersonMap) {
        // Builds the current user's data rule filter for the oatr_onlinecalibration entity with
        // the given identifiers.
        QFilter dataRuleFilter = PermissionServiceHelper.getDataRule(RequestContext.get().getCurrUserId(),
                "32J2T2KEXE6T", "oatr_onlinecalibration", "4715a0df000000ac");
        List<Long> personIds = Lists.newArrayListWithExpectedSize(tempCalInfoMap.size());
        tempCalInfoMap.keySet().forEach(k ->personIds.add(Long.valueOf(k)));
        QFilter calibratePersonIdFilter = new QFilter("person.id", "in", personIds);
        // Person ids and the data rule are combined, so only records the rule lets the user see
        // come back. There is no session condition, so a visible record in any session counts for
        // the person.
        DynamicObject[] dataRuleCalibrationInfo = calibrationApplicationService.queryOnlineCalibrate("person.id", new QFilter[]{calibratePersonIdFilter, dataRuleFilter});
        final String dataRuleMsg = ResManager.loadKDString("你没有“修改”、“在线校准”的数据规则权限，请联系管理员。",
                "OnlineCalibrationFormService_8",
                "tdc-oatr-business");
        // When nothing is visible, every remaining person gets the message; put replaces any
        // earlier text for that person.
        if (dataRuleCalibrationInfo == null || dataRuleCalibrationInfo.length == 0) {
            tempCalInfoMap.forEach((personId, personCardInfo) -> msgOfPersonMap.put(personId, dataRuleMsg));
        } else {
            // Person ids are compared as strings, matching the map's keys.
            List<String> dataRulePersonIds = Arrays.stream(dataRuleCalibrationInfo)
                    .map(info -> info.getString("person.id"))
                    .collect(Collectors.toList());
            tempCalInfoMap.forEach((personId, personCardInfo) -> {
                // Persons with no visible record are marked; the caller then removes them from the
                // map.
                if (!dataRulePersonIds.contains(personId)) {
                    msgOfPersonMap.put(personId, dataRuleMsg);
                }
            });
        }
    }



    /**
     *
     * Saves the calibration info in a transaction.
     * @param tempCalInfoMap key - person id, value - person card info
     * @param formPlugin form plugin
     */
    public void updateCalibrationInfo(final Map<String, PersonCardInfo> tempCalInfoMap,
                                      final AbstractFormPlugin formPlugin) {
        // A null or empty map returns before any transaction is opened.
        if (CollectionUtils.isEmpty(tempCalInfoMap)) {
            return;
        }
        // TX.required joins a surrounding transaction if there is one, otherwise it opens a new
        // one.
        TXHandle txhandle = TX.required("OnlineCalibrationFormService.updateCalibrationInfo");
        try {
            String updateResult = updateDBOnlineCalibrationInfo(tempCalInfoMap, formPlugin);

            // Collaboration data is recorded only when the update returned a non-empty result; the
            // "" returned for a missing session skips it.
            if (HRStringUtils.isNotEmpty(updateResult)) {
                // record collaboration business data
                recordCollaborationBusinessData(formPlugin); 
            }
        } catch (Exception exception) {
            LOG.error("OnlineCalibrationFormService updateCalibrationInfo error.", exception);
            // The rollback is marked before rethrowing so the write and the collaboration record
            // are undone together; close in the finally block always runs.
            txhandle.markRollback();
            throw exception;
        } finally {
            txhandle.close();
        }
    }


    /**
     *
     * Writes the calibration result to the database.
     * @param personCardInfoMap persons to calibrate
     * @param formPlugin form plugin
     * @return update result, empty when no session id is given
     */
    public String updateDBOnlineCalibrationInfo(final Map<String, PersonCardInfo> personCardInfoMap,
                                                final AbstractFormPlugin formPlugin) {
        Object sessionIdObj = formPlugin.getView().getFormShowParameter().getCustomParam("calSessionId");
        // A null or blank session id writes nothing and returns "", which updateCalibrationInfo
        // reads as "nothing updated".
        if (sessionIdObj == null || HRStringUtils.isEmpty(sessionIdObj.toString())) {
            return "";
        }
        Long calSessionId = Long.valueOf(sessionIdObj.toString());
        return calibrationApplicationService.updateOnlineCalibrateResult(calSessionId, personCardInfoMap);
    }

    /**
     *
     * Records collaboration business data for the activity.
     * @param formPlugin form plugin
     */
    public void recordCollaborationBusinessData(final AbstractFormPlugin formPlugin) {
        Object activityIdObj = formPlugin.getView().getFormShowParameter().getCustomParam("activityId");
        // Without an activity id nothing is recorded and no error is raised.
        if (activityIdObj != null) {
            long activityId = Long.parseLong(activityIdObj.toString());
            calibrationApplicationService.recordCollaborationBusinessData(activityId);
        }
    }

    /**
     *
     * Shows the validation errors in the operation result form.
     * @param msgOfPersonMap key - person id, value - error message
     * @param formPlugin form plugin
     */
    public void showValidateResult(Map<String, String> msgOfPersonMap, final AbstractFormPlugin formPlugin) {
        final String OPERATE_NAME = ResManager.loadKDString("保存", "OnlineCalibrationFormService_9", "tdc-oatr-business");
        final String CAPTION = ResManager.loadKDString("出错提示", "OnlineCalibrationFormService_10", "tdc-oatr-business");
        // The title counts failed persons from the map size, so three messages give a title
        // starting with 3.
        final String TITLE = ResManager.loadKDString("{0}人的校准结果保存失败。", "OnlineCalibrationFormService_11", "tdc-oatr-business", new Object[]{msgOfPersonMap.size()});

        OperationResult operationResult = new OperationResult();
        // Each message becomes one fatal error entry; the person id itself is not carried into the
        // result.
        msgOfPersonMap.forEach((personId, msg) -> {
            OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
            operateErrorInfo.setErrorLevel(ErrorLevel.FatalError.name());
            operateErrorInfo.setMessage(msg);
            operationResult.addErrorInfo(operateErrorInfo);
        });
        FormShowParameter parameters = new FormShowParameter();
        parameters.getOpenStyle().setShowType(ShowType.Modal);
        parameters.setFormId("bos_operationresult");
        parameters.setShowTitle(true);
        IPageCache pageCache = formPlugin.getPageCache();
        DataEntitySerializerOption option = new DataEntitySerializerOption();
        // Complex properties are included so the list of error entries is serialized along with
        // the result.
        option.setIncludeComplexProperty(true);
        String serialResult = DataEntitySerializer.serializerToString(operationResult, option);

        // The serialized result is stored in the calling form's page cache under
        // "operationresult".
        pageCache.put("operationresult", serialResult);

        parameters.setCaption(CAPTION);
        parameters.setCustomParam("operateName", OPERATE_NAME);
        parameters.setCustomParam("errorMsg", Lists.newArrayList(msgOfPersonMap.values()));
        // hasMore is true only when there are more than five messages.
        parameters.setCustomParam("hasMore", msgOfPersonMap.size() > 5);
        parameters.setCustomParam("title", TITLE);
        formPlugin.getView().showForm(parameters);

    }

    /**
     *
     * Fills the header labels with session and activity info.
     * @param formPlugin form plugin
     */
    public void setReviewActivityInfo(final AbstractFormPlugin formPlugin) {
        IFormView view = formPlugin.getView();
        Object sessionIdObj = view.getFormShowParameter().getCustomParam("calSessionId");
        Object activityIdObj = view.getFormShowParameter().getCustomParam("activityId");
        // If either id is missing, the header labels are left as they are.
        if (activityIdObj == null || sessionIdObj == null) {
            return;
        }
        Long calibrateSessionId = Long.valueOf(sessionIdObj.toString());
        Long activityId = Long.valueOf(activityIdObj.toString());

        DynamicObject calibrateSession = calSessionQueryService.getCalibrateSession(calibrateSessionId);
        DynamicObject reviewActivity = activityQueryService.getReviewActivity(activityId);
        // If the session or the activity can't be loaded, nothing is filled in.
        if (HRObjectUtils.isEmpty(calibrateSession) || HRObjectUtils.isEmpty(reviewActivity)) {
            return;
        }
        Map<Long, Integer> sessionAdjustNumMap = onlineCalibrationQueryService.queryCalibrationSessionAdjustNum(
            Collections.singletonList(calibrateSessionId));

        String sessionName = HRDyObjectPropUtil.getName(calibrateSession);
        String activityName = reviewActivity.getString("name");
        String activityNumber = reviewActivity.getString("number");
        String reviewTypeName = HRDyObjectPropUtil.getName(reviewActivity.getDynamicObject("reviewtype"));
        String activityStatus = reviewActivity.getString("activitystatus");
        ActivityStatusStyleEnum statusEnum = ActivityStatusStyleEnum.getEnumByCode(activityStatus);
        int calibratePersonNum = calibrateSession.getInt("calibratepersonnum");
        // May be null when the session has no adjustment count in the returned map.
        Integer adjustNum = sessionAdjustNumMap.get(calibrateSessionId);

        Label label = view.getControl("name");
        label.setText(sessionName);

        label = view.getControl("number");
        label.setText(activityNumber);

        label = view.getControl("type");
        label.setText(reviewTypeName);

        label = view.getControl("activity");
        label.setText(activityName);

        // These three controls are fetched through the plugin and cast, so they must be Label
        // controls on the form.
        label = (Label) formPlugin.getControl("status");
        label.setText(statusEnum.getName());

        label = (Label) formPlugin.getControl("calibratepersonnum");
        label.setText(String.valueOf(calibratePersonNum));

        label = (Label) formPlugin.getControl("adjustnum");
        // A missing adjustment count is shown as "0".
        label.setText(adjustNum != null ? String.valueOf(adjustNum) : "0");
    }

}
