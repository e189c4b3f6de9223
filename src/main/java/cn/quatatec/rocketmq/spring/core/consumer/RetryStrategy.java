package cn.quatatec.rocketmq.spring.core.consumer;

/**
 * 重试的消息
 */
public enum RetryStrategy {
    /**
     * 重试到消费完成
     */
    RETRY_UNTIL_SUCCESS,
    /**
     * 仅重试指定的次数
     */
    RETRY_MAXIMUM
}
