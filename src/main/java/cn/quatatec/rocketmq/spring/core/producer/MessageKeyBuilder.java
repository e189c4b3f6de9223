package cn.quatatec.rocketmq.spring.core.producer;

/**
 * Called once per send; without a hash value, the key also chooses the queue.
 */
@FunctionalInterface
public interface MessageKeyBuilder {
    /**
     * 构建 messageKey
     *
     * @return String
     */
    String build();
}
