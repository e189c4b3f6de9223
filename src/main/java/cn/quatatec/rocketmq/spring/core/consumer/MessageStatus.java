/*
 * Deprecated helpers that read and write a message's STATUS user property through MessageExt's
 * property map; setStatus ignores a null message, while getStatus does not check for one.
 */
package cn.quatatec.rocketmq.spring.core.consumer;

import org.apache.rocketmq.common.message.MessageAccessor;
import org.apache.rocketmq.common.message.MessageExt;

/**
 * 消息状态持久化
 *
 */
@Deprecated
public interface MessageStatus {

    String STATUS = "STATUS";

    default String getStatus(MessageExt messageExt) {
        return messageExt.getProperties().get(STATUS);
    }

    default void setStatus(MessageExt messageExt, String status) {
        if (messageExt != null) {
            MessageAccessor.putProperty(messageExt, STATUS, status);
        }
    }
}
