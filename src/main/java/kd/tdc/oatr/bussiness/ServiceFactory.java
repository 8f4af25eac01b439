/*
 * Resolves service objects by a short key to a fully qualified class name, and creates a fresh
 * instance of that class by reflection on every request. The static table is filled once when the
 * class is initialized and is only read afterwards. The generic overload derives the key from the
 * requested type's simple name and delegates to the string overload, which does the lookup,
 * loading and instantiation. Callers such as application services obtain their collaborators here
 * in field initializers, so a missing or broken entry surfaces as a RuntimeException when the
 * caller is constructed.
 */
package kd.tdc.oatr.bussiness;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/**
 * @Description 服务工厂类
 */
public class ServiceFactory {

    /**
     * Key is the simple class name a caller asks for, and value is the fully qualified name loaded
     * by Class.forName. A key may name a different implementing class, so the key alone does not
     * tell which class is instantiated.
     */
    private static final Map<String, String> SERVICE_MAP = new HashMap<>(16);

    static {
        // Each key must equal the simple name of the type callers pass to getService(Class); a
        // type whose simple name is absent here fails at lookup even if the class exists. Two
        // types with the same simple name in different packages would resolve to the same entry.
        SERVICE_MAP.put("PermissionExternalService", "kd.tdc.oatr.bussiness.application.ext.PermissionExternalService");
        SERVICE_MAP.put("AdminorgExternalService", "kd.tdc.oatr.bussiness.application.ext.AdminorgExternalService");
        SERVICE_MAP.put("ReviewActivityApplicationService", "kd.tdc.oatr.bussiness.application.ReviewActivityApplicationService");
        SERVICE_MAP.put("ReviewPersonScopeConfigApplicationService", "kd.tdc.oatr.bussiness.application.ReviewPersonScopeConfigApplicationService");
        SERVICE_MAP.put("ReviewTalentMapConfigApplicationService", "kd.tdc.oatr.bussiness.application.ReviewTalentMapConfigApplicationService");
        SERVICE_MAP.put("CalibrateSessionApplicationService", "kd.tdc.oatr.bussiness.application.CalibrateSessionApplicationService");
        SERVICE_MAP.put("OnlineCalibrationApplicationService", "kd.tdc.oatr.bussiness.application.OnlineCalibrationApplicationService");
        SERVICE_MAP.put("ReviewToolApplicationService", "kd.tdc.oatr.bussiness.application.ReviewToolApplicationService");
        SERVICE_MAP.put("OatrPluginExternalService", "kd.tdc.oatr.bussiness.application.ext.OatrPluginExternalService");
        SERVICE_MAP.put("CollaboratorsQueryService", "kd.tdc.oatr.bussiness.queryservice.CollaboratorsQueryService");
        SERVICE_MAP.put("GridTemplateQueryService", "kd.tdc.oatr.bussiness.queryservice.GridTemplateQueryService");
        SERVICE_MAP.put("ReviewActivityTplQueryService", "kd.tdc.oatr.bussiness.queryservice.ReviewActivityTplQueryService");
        SERVICE_MAP.put("ReviewTalentMapQueryService", "kd.tdc.oatr.bussiness.queryservice.ReviewTalentMapQueryService");
        SERVICE_MAP.put("HRCSDataPermissionService", "kd.tdc.oatr.bussiness.queryservice.HRCSDataPermissionService");
        SERVICE_MAP.put("CalibrateSessionQueryService", "kd.tdc.oatr.bussiness.queryservice.CalibrateSessionQueryService");
        SERVICE_MAP.put("ReviewObjectQueryService", "kd.tdc.oatr.bussiness.queryservice.ReviewObjectQueryService");
        SERVICE_MAP.put("OnlineCalibrationQueryService", "kd.tdc.oatr.bussiness.queryservice.OnlineCalibrationQueryService");
        SERVICE_MAP.put("ReviewDimensionQueryService", "kd.tdc.oatr.bussiness.queryservice.ReviewDimensionQueryService");
        SERVICE_MAP.put("EvaluationItemQueryService", "kd.tdc.oatr.bussiness.queryservice.EvaluationItemQueryService");
        SERVICE_MAP.put("EvaluationSchemeQueryService", "kd.tdc.oatr.bussiness.queryservice.EvaluationSchemeQueryService");
        SERVICE_MAP.put("ReviewToolSchemeQueryService", "kd.tdc.oatr.bussiness.queryservice.ReviewToolSchemeQueryService");
        SERVICE_MAP.put("ReviewPlansQueryService", "kd.tdc.oatr.bussiness.queryservice.ReviewPlansQueryService");
        SERVICE_MAP.put("PersonAboutQueryService", "kd.tdc.oatr.bussiness.queryservice.PersonAboutQueryService");
        SERVICE_MAP.put("ReviewActivityQueryService", "kd.tdc.oatr.bussiness.queryservice.ReviewActivityQueryService");
        SERVICE_MAP.put("ReviewEmpEvalQueryService", "kd.tdc.oatr.bussiness.queryservice.ReviewEmpEvalQueryService");
        SERVICE_MAP.put("ReviewSuperiorEvalQueryService", "kd.tdc.oatr.bussiness.queryservice.ReviewSuperiorEvalQueryService");
        SERVICE_MAP.put("ReviewToolQueryService", "kd.tdc.oatr.bussiness.queryservice.ReviewToolQueryService");
        SERVICE_MAP.put("TalentFileQueryService", "kd.tdc.oatr.bussiness.queryservice.TalentFileQueryService");
        SERVICE_MAP.put("ReviewGroupService", "kd.tdc.oatr.bussiness.domain.reviewgroup.ReviewGroupService");
        SERVICE_MAP.put("ReviewActivityTemplateService", "kd.tdc.oatr.bussiness.domain.activitytpl.ReviewActivityTemplateService");
        SERVICE_MAP.put("ReviewPersonScopeConfigService", "kd.tdc.oatr.bussiness.domain.perscope.ReviewPersonScopeConfigService");
        // The key ReviewToolService maps to ReviewToolServiceImpl, so
        // getService(ReviewToolService.class) returns an instance of the implementation class.
        // UpdateHistoryVidService, ReviewCollaboratorService and ReviewObjectSnapshotService below
        // follow the same pattern.
        SERVICE_MAP.put("ReviewToolService", "kd.tdc.oatr.bussiness.domain.collaborator.impl.ReviewToolServiceImpl");
        SERVICE_MAP.put("ReviewActivityService", "kd.tdc.oatr.bussiness.domain.activity.ReviewActivityService");
        SERVICE_MAP.put("ReviewActivityAdminOrgService", "kd.tdc.oatr.bussiness.domain.activity.ReviewActivityAdminOrgService");
        SERVICE_MAP.put("ReviewPlanService", "kd.tdc.oatr.bussiness.domain.reviewplan.ReviewPlanService");
        SERVICE_MAP.put("ReviewObjectService", "kd.tdc.oatr.bussiness.domain.reviewobjct.ReviewObjectService");
        SERVICE_MAP.put("CalibrateSessionService", "kd.tdc.oatr.bussiness.domain.calibrate.CalibrateSessionService");
        SERVICE_MAP.put("ReviewBusinessDataListService", "kd.tdc.oatr.bussiness.domain.activity.ReviewBusinessDataListService");
        SERVICE_MAP.put("ReviewToolDomainService", "kd.tdc.oatr.bussiness.domain.reviewgroup.ReviewToolDomainService");
        SERVICE_MAP.put("UpdateHistoryVidService", "kd.tdc.oatr.bussiness.domain.vid.service.impl.UpdateHistoryVidServiceImpl");
        SERVICE_MAP.put("ReviewCollaboratorService", "kd.tdc.oatr.bussiness.domain.collaborator.impl.ReviewCollaboratorServiceImpl");
        SERVICE_MAP.put("ReviewQuestionService", "kd.tdc.oatr.bussiness.queryservice.ReviewQuestionService");
        SERVICE_MAP.put("ReviewTalentMapService", "kd.tdc.oatr.bussiness.domain.activity.ReviewTalentMapService");
        SERVICE_MAP.put("OnlineCalibrationDomainService", "kd.tdc.oatr.bussiness.domain.calibrate.OnlineCalibrationDomainService");
        SERVICE_MAP.put("ReviewPlanOpExcelExportService", "kd.tdc.oatr.bussiness.batchconfirm.ReviewPlanOpExcelExportService");
        SERVICE_MAP.put("ReviewPlanBatchEndFormService", "kd.tdc.oatr.bussiness.batchconfirm.ReviewPlanBatchEndFormService");
        SERVICE_MAP.put("ReviewPlanBatchStartFormService", "kd.tdc.oatr.bussiness.batchconfirm.ReviewPlanBatchStartFormService");
        SERVICE_MAP.put("ReviewPlanBatchStopFormService", "kd.tdc.oatr.bussiness.batchconfirm.ReviewPlanBatchStopFormService");
        SERVICE_MAP.put("ReviewActivityBatchEndFormService", "kd.tdc.oatr.bussiness.batchconfirm.activity.ReviewActivityBatchEndFormService");
        SERVICE_MAP.put("ReviewActivityBatchStartFormService", "kd.tdc.oatr.bussiness.batchconfirm.activity.ReviewActivityBatchStartFormService");
        SERVICE_MAP.put("ReviewActivityBatchStopFormService", "kd.tdc.oatr.bussiness.batchconfirm.activity.ReviewActivityBatchStopFormService");
        SERVICE_MAP.put("ReviewActivityOpExcelExportService", "kd.tdc.oatr.bussiness.batchconfirm.activity.ReviewActivityOpExcelExportService");
        SERVICE_MAP.put("OnlineCalibrationFinishFormService", "kd.tdc.oatr.bussiness.batchconfirm.activity.OnlineCalibrationFinishFormService");
        SERVICE_MAP.put("OnlineCalFinishOpExcelExportService", "kd.tdc.oatr.bussiness.batchconfirm.activity.OnlineCalFinishOpExcelExportService");
        SERVICE_MAP.put("OnlineCalibrationFormService", "kd.tdc.oatr.bussiness.batchconfirm.activity.OnlineCalibrationFormService");
        SERVICE_MAP.put("ReviewActivityFormService", "kd.tdc.oatr.formplugin.web.formservice.ReviewActivityFormService");
        SERVICE_MAP.put("ReviewObjectSnapshotService", "kd.tdc.oatr.bussiness.domain.reviewobjct.ReviewObjectSnapshotServiceImpl");
    }

    /**
     * Uses only getSimpleName, so the package of clazz plays no part in the lookup; for example
     * getService(CalibrateSessionService.class) looks up the key "CalibrateSessionService".
     */
    public static <T> T getService(Class<T> clazz) {
        // The cast is unchecked because of erasure, so a mapped class not assignable to T fails
        // with ClassCastException at the caller's assignment, not here.
        return (T) getService(clazz.getSimpleName());
    }

    /**
     * Returns a new object on every call and caches nothing, so two calls never share state
     * through this factory.
     */
    public static Object getService(String serviceName) {
        String className = SERVICE_MAP.get(serviceName);
        // An unknown name and a null name both have no entry, because HashMap.get returns null for
        // them. Either is reported with the same localized message as a loading failure.
        if (className == null) {
            // The message template comes from the tdc-oatr-business resource bundle under key
            // ServiceFactory_0. It is formatted with Locale.ROOT so the %s substitution does not
            // depend on the default locale.
            throw new RuntimeException(String.format(Locale.ROOT, ResManager.loadKDString("未找到%s对应的服务。","ServiceFactory_0", "tdc-oatr-business"), serviceName));
        }
        try {
            Class clz = Class.forName(className);
            // Class.newInstance needs an accessible no-argument constructor. An abstract class, an
            // interface or a missing constructor throws, and any checked exception from the
            // constructor propagates through it too; the block below catches all of these.
            return clz.newInstance();
        } catch (Exception exp) {
            // Keeps the reflective failure as the cause, so the underlying ClassNotFoundException
            // or instantiation error stays in the stack trace. Errors such as
            // ExceptionInInitializerError are not Exceptions and pass through unwrapped.
            throw new RuntimeException(String.format(Locale.ROOT, ResManager.loadKDString("未找到%s对应的服务。","ServiceFactory_0", "tdc-oatr-business"), serviceName), exp);
        }
    }
}
