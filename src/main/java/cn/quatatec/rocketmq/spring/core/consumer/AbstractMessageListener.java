package cn.quatatec.rocketmq.spring.core.consumer;

import cn.quatatec.rocketmq.spring.exception.ConsumerListenerFindException;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.util.IOUtils;

import java.util.Map;
import java.util.function.Consumer;

import org.apache.rocketmq.common.message.MessageExt;
import org.springframework.aop.framework.AopProxyUtils;
import org.springframework.core.ResolvableType;

/**
 * 按 topic 与 tag 查找监听器, 转换消息体并分发
 */
public abstract class AbstractMessageListener {

    /**
     * Finds the listener by topic, then by tag, else the topic's "*" listener. String bodies are
     * read as UTF-8 text, other types are parsed as JSON, as RocketMQTemplate sends them.
     */
    @SuppressWarnings("unchecked")
    protected Consumer<MessageExt> abstractConsumer = messageExt -> {
        Map<String, RocketMQListener> tagListeners = ConsumerBean.SUBSCRIPTION_TABLE.get(messageExt.getTopic());
        RocketMQListener listener = tagListeners == null ? null
                : tagListeners.getOrDefault(messageExt.getTags(), tagListeners.get("*"));
        if (listener == null) {
            throw new ConsumerListenerFindException(String.format("没有找到监听, %s:%s", messageExt.getTopic(), messageExt.getTags()));
        }
        // A proxy's class does not carry the type argument, so it is read from the target class.
        Class<?> type = ResolvableType.forClass(AopProxyUtils.ultimateTargetClass(listener))
                .as(RocketMQListener.class).getGeneric(0).resolve(String.class);
        Object body = type == String.class ? new String(messageExt.getBody(), IOUtils.UTF8)
                : JSON.parseObject(messageExt.getBody(), type);
        listener.onMessage(new ConsumerMessage<>(body, messageExt));
    };
}
