package kd.tdc.oatr.bussiness.application.ext;

import java.util.Date;
import java.util.List;

import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/**
 * Static helpers around the platform message center for sending and retracting messages linked to
 * a bill.
 */
public class BosMessageService {

    /**
     * 发送消息
     *
     * @param title        标题
     * @param content      内容
     * @param contentUrl   内容url
     * @param senderId     发送者id
     * @param userIds      接收者IDs
     * @param tag          消息标签
     * @param bizDataId    单据id
     * @param entityNumber 单据标识
     * @return 返回消息Id
     */
    public static long sendMessage(String title, String content, String contentUrl, Long senderId, List<Long> userIds, String tag, Long bizDataId, String entityNumber) {
        // The type is always "message" and the send time is the server clock at call time; callers
        // cannot set either.
        MessageInfo messageInfo = new MessageInfo();
        // 单据id
        messageInfo.setBizDataId(bizDataId);
        // 所属单据标识
        messageInfo.setEntityNumber(entityNumber);
        // 消息类型
        messageInfo.setType("message");
        // 标题
        messageInfo.setTitle(title);
        // 内容
        messageInfo.setContent(content);
        // 消息查看地址
        messageInfo.setContentUrl(contentUrl);
        // 接收者
        messageInfo.setUserIds(userIds);
        // 发送人
        messageInfo.setSenderId(senderId);
        // 发送时间
        messageInfo.setSendTime(new Date());
        // 消息标签
        messageInfo.setTag(tag);
        // 返回消息ID，通过该ID可撤回消息
        return MessageCenterServiceHelper.sendMessage(messageInfo);
    }

    /**
     * Expects the id returned by sendMessage, which identifies the message to withdraw.
     */
    public static void retractMessage(Long messageId) {
        MessageCenterServiceHelper.retractMessage(messageId);
    }

}
