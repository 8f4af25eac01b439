/* Stand-in for the platform scheduler's object factory: its message sender records a task's progress. */
package kd.bos.schedule.api;

import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

public class ObjectFactory {

    public MessageSender getMessageSender() {
        return message -> ScheduleServiceHelper.progress(message.getTaskId()).add(message.getProgress());
    }
}
