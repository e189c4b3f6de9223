package cn.quatatec.rocketmq.spring.core.producer;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 消息目的地
 */
@Data
@Accessors(chain = true)
public class Destination {
    /**
     * 消息主题
     */
    private String topic;
    /**
     * 消息标签, 为空时以 "*" 发送
     */
    private String tag;
    /**
     * 延迟级别, 为空时不延迟
     */
    private DelayLevel delayLevel;
}
