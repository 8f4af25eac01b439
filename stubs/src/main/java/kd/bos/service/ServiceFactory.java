/* Stand-in for the platform's service factory: the platform services this module asks for by interface. */
package kd.bos.service;

import kd.bos.schedule.api.ScheduleManager;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

public class ServiceFactory {

    public static Object getService(Class<?> clazz) {
        if (clazz == ScheduleManager.class) {
            return ScheduleServiceHelper.MANAGER;
        }
        throw new IllegalArgumentException("no platform service " + clazz.getName());
    }
}
