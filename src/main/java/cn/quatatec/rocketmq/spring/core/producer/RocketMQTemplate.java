/*
 * Sends messages through an MQProducer, either synchronously, returning the SendResult, or
 * asynchronously, where failures are only logged. Every public overload fills in defaults (a key
 * from messageKeyBuilder, the hash-based queue selector, no hash value) and funnels into syncSend
 * or asyncSend. Both of these call buildMessage first. buildMessage validates input, serializes
 * the body and stores the routing value in buyerId, which is then passed as the selector argument,
 * so messages sharing that value go to the same queue. Lombok @Data generates setters, so the
 * default selector and key builder can be replaced after construction.
 */
package cn.quatatec.rocketmq.spring.core.producer;

import cn.quatatec.rocketmq.spring.autoconfigure.RocketMQProperties;
import cn.quatatec.rocketmq.spring.core.producer.stat.RocketMQSendStats;
import cn.quatatec.rocketmq.spring.exception.MessageSendException;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.util.IOUtils;
import com.google.common.base.Strings;

import java.util.UUID;

import lombok.Data;

import org.apache.rocketmq.client.producer.MQProducer;
import org.apache.rocketmq.client.producer.MessageQueueSelector;
import org.apache.rocketmq.client.producer.SendCallback;
import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.client.producer.selector.SelectMessageQueueByHash;
import org.apache.rocketmq.common.message.Message;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

/**
 * 消息发送
 */
@Data
public class RocketMQTemplate {

    /**
     * A fixed logger name rather than the class name, so log configuration must target that name.
     */
    private Logger logger = LoggerFactory.getLogger("cn.quatatec.rocketmq.template");

    private MQProducer producer;

    RocketMQProperties.Producer producerProperties;

    /**
     * SelectMessageQueueByHash maps the selector argument's hash onto the topic's queue count, so
     * equal routing values pick the same queue while the queue count is unchanged.
     */
    private MessageQueueSelector messageQueueSelector = new SelectMessageQueueByHash();

    /**
     * The default key is a random UUID per call, so without an explicit key or hash value
     * consecutive messages spread over queues.
     */
    private MessageKeyBuilder messageKeyBuilder = () -> UUID.randomUUID().toString();

    private RocketMQSendStats sendStats;

    public RocketMQTemplate(MQProducer producer, RocketMQProperties.Producer producerProperties,RocketMQSendStats sendStats) {
        this.producer = producer;
        this.producerProperties = producerProperties;
        this.sendStats = sendStats;
    }

    /**
     * 同步消息
     */
    public SendResult send(Destination destination, Object body) {
        // A fresh key is built on every call, and with no hash value buildMessage routes by this
        // key.
        return send(destination, body, messageKeyBuilder.build());
    }

    public SendResult send(Destination destination, Object body, String msgKey) {
        return syncSend(destination, body, msgKey, messageQueueSelector, null);
    }

    public SendResult send(Destination destination, Object body, String msgKey, String hashValue) {
        return syncSend(destination, body, msgKey, messageQueueSelector, hashValue);
    }

    public SendResult send(Destination destination, Object body, MessageKeyBuilder messageKeyBuilder, String hashValue) {
        return syncSend(destination, body, messageKeyBuilder.build(), messageQueueSelector, hashValue);
    }


    public SendResult send(Destination destination, Object body, MessageQueueSelector messageQueueSelector, String hashValue) {
        return syncSend(destination, body, messageKeyBuilder.build(), messageQueueSelector, hashValue);
    }

    public SendResult send(Destination destination, Object body, MessageKeyBuilder messageKeyBuilder, MessageQueueSelector messageQueueSelector, String hashValue) {
        return syncSend(destination, body, messageKeyBuilder.build(), messageQueueSelector, hashValue);
    }

    /**
     * 异步消息
     */

    public void asyncSend(Destination destination, Object body) {
        // Passes the builder itself; the key is built in the overload it delegates to.
        asyncSend(destination, body, messageKeyBuilder);
    }

    public void asyncSend(Destination destination, Object body, String msgKey) {
        asyncSend(destination, body, msgKey, messageQueueSelector, null);
    }

    public void asyncSend(Destination destination, Object body, MessageKeyBuilder messageKeyBuilder) {
        asyncSend(destination, body, messageKeyBuilder.build(), messageQueueSelector, null);
    }

    public void asyncSend(Destination destination, Object body, MessageKeyBuilder messageKeyBuilder, String hashValue) {
        asyncSend(destination, body, messageKeyBuilder.build(), messageQueueSelector, hashValue);
    }


    public void asyncSend(Destination destination, Object body, MessageKeyBuilder messageKeyBuilder, MessageQueueSelector messageQueueSelector, String hashValue) {
        asyncSend(destination, body, messageKeyBuilder.build(), messageQueueSelector, hashValue);
    }


    private Message buildMessage(Destination destination, Object body, String msgKey, MessageQueueSelector messageQueueSelector, String hashValue){
        // Spring Assert throws IllegalArgumentException before any send, so even async callers
        // receive validation failures directly.
        Assert.notNull(destination, "`destination` can not be empty`");
        Assert.notNull(Strings.emptyToNull(destination.getTopic()),"`destination.topic` can not be empty`");
        Assert.notNull(body,"`body` can not be null`");
        // Example: a null or "" hashValue with key "k1" makes "k1" the routing value; a non-empty
        // hashValue such as "user-7" routes all such messages to one queue regardless of key.
        if(Strings.emptyToNull(hashValue)==null){
            hashValue = msgKey;
        }

        Message message = new Message();

        message.setKeys(msgKey);

        message.setTopic(destination.getTopic());
        // A blank tag is sent as "*".
        message.setTags(StringUtils.hasText(destination.getTag())? destination.getTag():"*");
        // buyerId carries the routing value; both send paths read it back as the selector
        // argument.
        message.setBuyerId(hashValue);

        //延迟消息
        message.setDelayTimeLevel(destination.getDelayLevel() !=null? destination.getDelayLevel().getLevel():0);

        byte[] bodyBytes = null;
        // Strings go out as their raw UTF-8 bytes, not JSON-quoted; other objects are serialized
        // by fastjson with map keys sorted, so equal maps give equal bytes.
        if(body instanceof String){
            bodyBytes =((String)body).getBytes(IOUtils.UTF8);
        }else{
            bodyBytes = JSON.toJSONBytes(body,SerializerFeature.MapSortField);
        }
        message.setBody(bodyBytes);
        return message;
    }

    private void asyncSend(Destination destination, Object body, String msgKey, MessageQueueSelector messageQueueSelector, String hashValue) {

        Message message = buildMessage(destination,body,msgKey,messageQueueSelector,hashValue);

        try {
            // Returns once the message is handed to the client; success is ignored and failure
            // only logged in onException, so callers never learn the outcome.
            this.producer.send(message, messageQueueSelector, message.getBuyerId(), new SendCallback() {
                @Override
                public void onSuccess(SendResult sendResult) {
                }

                @Override
                public void onException(Throwable e) {
                    logger.error("异步消息发送异常, keys: {}, body: {}, buyerId:{}",message.getKeys(), JSON.toJSONString(body,SerializerFeature.MapSortField),message.getBuyerId());
                    logger.error("异步消息发送失败", e);
                }
            });
        } catch (Exception e) {
            // Exceptions raised while submitting are logged and swallowed too; validation errors
            // still escape because buildMessage runs outside the try.
            logger.error("异步消息发送异常, keys: {}, body: {}, buyerId:{}",message.getKeys(), JSON.toJSONString(body,SerializerFeature.MapSortField) ,message.getBuyerId());
            logger.error("异步消息发送异常", e);

        }
    }

    private SendResult syncSend(Destination destination, Object body, String msgKey, MessageQueueSelector messageQueueSelector, String hashValue) {

        Message message = buildMessage(destination,body,msgKey,messageQueueSelector,hashValue);

        try{
            // Blocks until the broker replies or the producer throws.
            return this.producer.send(message,messageQueueSelector,message.getBuyerId());
        }catch (Exception e){
            logger.error("同步消息发送异常, keys: {}, body: {}, buyerId:{}",message.getKeys(), JSON.toJSONString(body,SerializerFeature.MapSortField),message.getBuyerId());
            // Any failure is logged with the body re-serialized as JSON and rethrown as
            // MessageSendException with the cause kept.
            throw new MessageSendException("同步消息发送异常", e);
        }

    }

}
