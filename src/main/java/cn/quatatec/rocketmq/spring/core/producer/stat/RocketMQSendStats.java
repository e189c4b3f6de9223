package cn.quatatec.rocketmq.spring.core.producer.stat;

/**
 * 消息发送统计, RocketMQTemplate 持有; 尚无统计项
 */
public class RocketMQSendStats {
}
