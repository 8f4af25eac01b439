/* Stand-in for the platform's message centre: sent messages are kept (with their ids) until the store is reset. */
package kd.bos.servicehelper.workflow;

import java.util.List;

import kd.bos.stub.StandIns;
import kd.bos.stub.Store;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {

    public static Long sendMessage(MessageInfo messageInfo) {
        messageInfo.setId(Store.nextId());
        messages().add(messageInfo);
        return messageInfo.getId();
    }

    public static void retractMessage(Long messageId) {
        for (MessageInfo message : messages()) {
            if (message.getId().equals(messageId)) {
                message.setRetracted(true);
            }
        }
    }

    /** The messages sent so far, in order (stand-in). */
    public static List<MessageInfo> messages() {
        return StandIns.list("messages");
    }
}
