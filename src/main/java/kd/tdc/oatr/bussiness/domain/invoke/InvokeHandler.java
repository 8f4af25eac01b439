/*
 * Forwards a service call described by an InvokeParam to another application through
 * HRMServiceHelper.invokeBizService, after logging the service and method names. Callers share one
 * instance from getInstance.
 */
package kd.tdc.oatr.bussiness.domain.invoke;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;

/**
 * 微服务调用：按调用参数调用其他应用的服务
 */
public class InvokeHandler {

    private static final Log LOG = LogFactory.getLog(InvokeHandler.class);

    private static final InvokeHandler INSTANCE = new InvokeHandler();

    public static InvokeHandler getInstance() {
        return INSTANCE;
    }

    /**
     * args are passed to the target method unchanged, and its result comes back as an untyped
     * Object for the caller to cast.
     */
    public Object invokeService(InvokeParam param, Object... args) {
        LOG.info("InvokeHandler.invokeService: {}.{}", param.getServiceName(), param.getMethodName());
        return HRMServiceHelper.invokeBizService(param.getCloudId(), param.getAppId(), param.getServiceName(),
                param.getMethodName(), args);
    }
}
