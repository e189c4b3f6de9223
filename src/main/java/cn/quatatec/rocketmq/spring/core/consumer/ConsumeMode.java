package cn.quatatec.rocketmq.spring.core.consumer;

/**
 * 消息的消费模式
 */
public enum ConsumeMode {
    /**
     * 消息的并发消费模式
     */
    CONCURRENTLY,
    /**
     * 消息的的顺序消费模式
     */
    ORDERLY
}
