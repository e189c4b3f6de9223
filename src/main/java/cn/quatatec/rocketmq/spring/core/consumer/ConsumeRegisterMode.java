package cn.quatatec.rocketmq.spring.core.consumer;

/**
 * 消费者注册方式枚举
 */
public interface ConsumeRegisterMode {
    /**
     * 注解方式: @RocketMQMessageListener
     */
    String ANNOTATION = "Annotation";
    /**
     * 消费者配置方式
     */
    String CONFIGURATION = "Configuration";
}
