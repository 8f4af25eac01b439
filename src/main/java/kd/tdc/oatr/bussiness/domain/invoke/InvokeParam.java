/*
 * Immutable holder of the four values a cross-application call needs: cloud id, app id, service
 * name and method name. InvokeHandler reads them when it forwards the call.
 */
package kd.tdc.oatr.bussiness.domain.invoke;

/**
 * 微服务调用参数：云、应用、服务、方法
 */
public class InvokeParam {

    private final String cloudId;
    private final String appId;
    private final String serviceName;
    private final String methodName;

    /**
     * No argument is checked, so nulls are stored as given.
     */
    public InvokeParam(String cloudId, String appId, String serviceName, String methodName) {
        this.cloudId = cloudId;
        this.appId = appId;
        this.serviceName = serviceName;
        this.methodName = methodName;
    }

    public String getCloudId() {
        return cloudId;
    }

    public String getAppId() {
        return appId;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getMethodName() {
        return methodName;
    }
}
