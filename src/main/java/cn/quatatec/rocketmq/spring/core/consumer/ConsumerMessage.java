package cn.quatatec.rocketmq.spring.core.consumer;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.apache.rocketmq.common.message.MessageExt;

/**
 * 监听器收到的消息
 * @param <T> 消息类型
 */
@Data
@AllArgsConstructor
public class ConsumerMessage<T> {
    /**
     * 转换为 T 的消息体
     */
    private T body;
    /**
     * 收到的原始消息(topic, tags, keys, msgId, 重试次数)
     */
    private MessageExt messageExt;
}
