/*
 * Background job that receives a review activity serialised as a Base64 string under the
 * "reviewActivity" key. It rebuilds the activity and passes it, with the current task id, to the
 * application service to generate review objects. It then reports full progress.
 */
package kd.tdc.oatr.bussiness.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.oatr.bussiness.ServiceFactory;
import kd.tdc.oatr.bussiness.application.ReviewActivityApplicationService;

/**
 * 获取范围下盘点人员List后台任务
 */
public class GenReviewObjectTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(GenReviewObjectTask.class);

    private static final ReviewActivityApplicationService service = ServiceFactory.getService(ReviewActivityApplicationService.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException{
        // A missing or blank parameter ends the task quietly, without reporting any progress.
        String reviewActivityStr = (String) map.get("reviewActivity");
        if (HRStringUtils.isBlank(reviewActivityStr)) {
            return;
        }
        // Deserialisation sits outside the try block, so a malformed string propagates its own
        // exception rather than the localized one below.
        DynamicObject reviewActivity = SerializationUtils.deSerializeFromBase64(reviewActivityStr);
        try {
            service.reviewObjectGenerate(reviewActivity, taskId);//主方法入口，生成盘点对象
            feedbackProgress(100);
        }catch (Exception e){
            // The cause is only logged; the thrown KDException carries code "400" and the
            // localized message, not the original exception.
            log.error("GenReviewObjectTask error", e);
            throw new KDException(new ErrorCode("400", ResManager.loadKDString("获取范围下盘点人员任务执行异常，请联系管理员", "GenReviewObjectTask_0", "tdc-oatr-business")));
        }

    }
}
