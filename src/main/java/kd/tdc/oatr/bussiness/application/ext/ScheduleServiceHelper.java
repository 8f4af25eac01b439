/*
 * Reports a scheduled task's progress by building a progress message for the task id. That message
 * is then sent through the schedule service's message sender.
 */
package kd.tdc.oatr.bussiness.application.ext;

import kd.bos.schedule.api.MessageInfo;
import kd.bos.schedule.api.ObjectFactory;
import kd.bos.schedule.message.MessageCreator;
import kd.bos.schedule.server.ScheduleService;

public class ScheduleServiceHelper {

    public static void feedbackProgress(String taskId, int progress){
        // 创建进度消息
        MessageInfo message = MessageCreator.createProgressMessage(taskId, progress);
        // 发送进度消息
        ObjectFactory objectFactory = ScheduleService.getInstance().getObjectFactory();
        objectFactory.getMessageSender().send(message);
    }
}
