package cn.quatatec.rocketmq.spring.core.consumer;

/**
 * 自定义的RocketMQ消息监听器
 * @param <T> 消息类型
 */
public interface RocketMQListener<T> {
    /**
     * 监听的onMsg接收方法
     *
     * @param message 消息对象，T为消息类型
     */
    void onMessage(ConsumerMessage<T> message);
}
