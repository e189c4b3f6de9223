/*
 * Adapts a RocketMQ concurrent listener callback to the inherited abstractConsumer: the first
 * message of each delivered batch is handed over, and the outcome maps to success or to a later
 * redelivery.
 */
package cn.quatatec.rocketmq.spring.core.consumer;

import java.util.List;

import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyContext;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.common.message.MessageExt;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 消息的并发消费监听器实现
 */
public class MessageListenerConcurrentlyImpl extends AbstractMessageListener implements MessageListenerConcurrently {
    private static final Logger log = LoggerFactory.getLogger(MessageListenerConcurrentlyImpl.class);

    @Override
    public ConsumeConcurrentlyStatus consumeMessage(List<MessageExt> msgs,
                                                    ConsumeConcurrentlyContext context) {
        // Only the first message of the batch is passed on; the others in the list are not read.
        MessageExt messageExt = msgs.get(0);
        try {
            abstractConsumer.accept(messageExt);
            return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
        } catch (Exception e) {
            log.error("消费异常", e);
            return ConsumeConcurrentlyStatus.RECONSUME_LATER;
        }
    }
}
