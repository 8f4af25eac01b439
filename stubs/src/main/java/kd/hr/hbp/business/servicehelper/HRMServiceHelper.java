/*
 * Stand-in for the HR platform's micro-service helper: a call to another app's service is answered by the
 * stand-in class registered below for "cloud/app/service"; its public method of the called name whose
 * parameters take the arguments is invoked (on a new instance). An unknown service or method throws.
 */
package kd.hr.hbp.business.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.ClassUtils;

import kd.bos.exception.KDBizException;

public class HRMServiceHelper {

    /**
     * The registry: "cloud/app/service" -> the stand-in class answering it (public no-arg constructor, computing
     * from that app's rows in the store). To add a service, write the class under stubs/ and add one line here.
     */
    private static final Map<String, Class<?>> SERVICES = new HashMap<>();

    static {
        // one line per service (classes in kd.bos.stub.apps)
        SERVICES.put("tdc/tdcs/IReviewResultService", kd.bos.stub.apps.ReviewResultService.class);
        SERVICES.put("tdc/talp/ITALPService", kd.bos.stub.apps.TALPService.class);
        SERVICES.put("hrmp/haos/IHAOSBatchAdminOrgInfoQueryService", kd.bos.stub.apps.HAOSBatchAdminOrgInfoQueryService.class);
        SERVICES.put("hrmp/haos/IHAOSBatchAdminOrgStructQueryService", kd.bos.stub.apps.HAOSBatchAdminOrgStructQueryService.class);
        SERVICES.put("hrmp/hbpm/IPositionService", kd.bos.stub.apps.PositionService.class);
        SERVICES.put("hrmp/hbpm/IStandardPositionQueryService", kd.bos.stub.apps.StandardPositionQueryService.class);
        SERVICES.put("hrmp/hbjm/IHBJMHisVerService", kd.bos.stub.apps.HBJMHisVerService.class);
        SERVICES.put("hrmp/hrpi/IHRPIPersonService", kd.bos.stub.apps.HRPIPersonService.class);
        SERVICES.put("hr/hspm/IHSPMService", kd.bos.stub.apps.HSPMService.class);
        SERVICES.put("hrmp/hrpi/IHRPIWorkRoleService", kd.bos.stub.apps.HRPIWorkRoleService.class);
        SERVICES.put("hrmp/hrpi/IHRPIEmployeeService", kd.bos.stub.apps.HRPIEmployeeService.class);
        SERVICES.put("hrmp/hrcs/IHRCSDataPermissionService", kd.bos.stub.apps.HRCSDataPermissionService.class);
        SERVICES.put("hrmp/hrcs/IHRCSBizDataPermissionService", kd.bos.stub.apps.HRCSBizDataPermissionService.class);
    }

    public static Object invokeHRMPService(String appId, String serviceName, String methodName, Object... params) {
        return invokeBizService("hrmp", appId, serviceName, methodName, params);
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
            Object... params) {
        String key = cloudId + "/" + appId + "/" + serviceName;
        Class<?> service = SERVICES.get(key);
        if (service == null) {
            throw new KDBizException("no service " + key);
        }
        for (Method method : service.getMethods()) {
            if (method.getName().equals(methodName) && accepts(method.getParameterTypes(), params)) {
                try {
                    return method.invoke(service.getDeclaredConstructor().newInstance(), params);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                            : new IllegalStateException(e.getCause());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new KDBizException("no method " + key + "." + methodName);
    }

    private static boolean accepts(Class<?>[] types, Object[] params) {
        if (types.length != params.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            if (params[i] == null ? types[i].isPrimitive() : !ClassUtils.isAssignable(params[i].getClass(), types[i])) {
                return false;
            }
        }
        return true;
    }
}
