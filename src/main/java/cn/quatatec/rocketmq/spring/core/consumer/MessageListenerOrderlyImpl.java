/*
 * Adapts a RocketMQ orderly listener callback to the inherited abstractConsumer, passing the first
 * message of each batch and mapping the outcome to an orderly status. Every failure suspends the
 * current queue for a moment, and the retry strategy decides what else an ordinary exception
 * changes.
 */
package cn.quatatec.rocketmq.spring.core.consumer;

import cn.quatatec.rocketmq.spring.exception.ConsumerListenerFindException;

import java.util.List;

import org.apache.rocketmq.client.consumer.listener.ConsumeOrderlyContext;
import org.apache.rocketmq.client.consumer.listener.ConsumeOrderlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListenerOrderly;
import org.apache.rocketmq.common.message.MessageExt;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 消息的顺序消费监听器实现
 */
public class MessageListenerOrderlyImpl extends AbstractMessageListener implements MessageListenerOrderly {

    private static final Logger log = LoggerFactory.getLogger(MessageListenerOrderlyImpl.class);

    /**
     * The default is RETRY_UNTIL_SUCCESS, and the constructor keeps it when passed null.
     */
    private RetryStrategy retryStrategy = RetryStrategy.RETRY_UNTIL_SUCCESS;

    public MessageListenerOrderlyImpl(RetryStrategy retryStrategy) {
        if (retryStrategy != null) {
            this.retryStrategy = retryStrategy;
        }
    }

    @Override
    public ConsumeOrderlyStatus consumeMessage(List<MessageExt> msgs, ConsumeOrderlyContext context) {
        MessageExt messageExt = msgs.get(0);
        try {
            this.abstractConsumer.accept(messageExt);
            return ConsumeOrderlyStatus.SUCCESS;
        } catch (ConsumerListenerFindException e) {
            log.error("消费异常", e);
            //消息队列【暂停消费】
            return ConsumeOrderlyStatus.SUSPEND_CURRENT_QUEUE_A_MOMENT;
        } catch (Exception e) {
            log.error("消费异常", e);
            if (retryStrategy == RetryStrategy.RETRY_UNTIL_SUCCESS) {
                // Under RETRY_UNTIL_SUCCESS, auto commit is switched off and the reconsume count
                // is set to -1 before suspending; under RETRY_MAXIMUM only the suspend status is
                // returned.
                context.setAutoCommit(false);
                messageExt.setReconsumeTimes(-1);
            }
            //消息队列【暂停消费】
            return ConsumeOrderlyStatus.SUSPEND_CURRENT_QUEUE_A_MOMENT;
        }
    }
}
