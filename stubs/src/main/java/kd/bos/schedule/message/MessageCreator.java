/* Stand-in for the platform scheduler's message creator. */
package kd.bos.schedule.message;

import kd.bos.schedule.api.MessageInfo;

public class MessageCreator {

    public static MessageInfo createProgressMessage(String taskId, int progress) {
        MessageInfo message = new MessageInfo();
        message.setTaskId(taskId);
        message.setProgress(progress);
        return message;
    }
}
