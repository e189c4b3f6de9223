/*
 * Tests RocketMQTemplate against a mocked MQProducer. sent captures the Message passed to the send
 * that takes a queue selector, so the tests can check how buildMessage fills it. A blank tag
 * becomes "*", an empty hash value falls back to the key, String bodies become UTF-8 bytes, other
 * bodies become JSON with sorted keys, and a DelayLevel sets its level number. The last test
 * covers refused arguments and a producer failure.
 */
package cn.quatatec.rocketmq.spring.core.producer;

import cn.quatatec.rocketmq.spring.autoconfigure.RocketMQProperties;
import cn.quatatec.rocketmq.spring.core.producer.stat.RocketMQSendStats;
import cn.quatatec.rocketmq.spring.exception.MessageSendException;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.client.producer.MQProducer;
import org.apache.rocketmq.client.producer.MessageQueueSelector;
import org.apache.rocketmq.common.message.Message;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

/**
 * The rules of buildMessage and the failures of a send.
 */
class RocketMQTemplateTest {

    MQProducer producer = mock(MQProducer.class);
    /**
     * Default producer properties and an empty stats object are enough for building and sending.
     */
    RocketMQTemplate template = new RocketMQTemplate(producer, new RocketMQProperties.Producer(), new RocketMQSendStats());

    Message sent(Object hashValue) throws Exception {
        ArgumentCaptor<Message> message = ArgumentCaptor.forClass(Message.class);
        // Fails unless exactly one send with a selector and this hash value was made; returns the
        // Message it carried.
        verify(producer).send(message.capture(), any(MessageQueueSelector.class), eq(hashValue));
        return message.getValue();
    }

    @Test
    void stringWithBlankTagAndHashValue() throws Exception {
        // The tag " " is blank and the hash value "" is empty; the checks below show "*" as the
        // tag and key-1 as the hash value.
        template.send(new Destination().setTopic("topic").setTag(" "), "中文", "key-1", "");
        Message message = sent("key-1");
        assertEquals("*", message.getTags());
        assertEquals("key-1", message.getKeys());
        assertArrayEquals("中文".getBytes(StandardCharsets.UTF_8), message.getBody());
        // 0 means no delay level was set, since the Destination has none.
        assertEquals(0, message.getDelayTimeLevel());
    }

    @Test
    void objectAsJsonWithSortedKeysAndDelayLevel() throws Exception {
        // a HashMap iterates "c" before "ba"
        Map<String, Object> body = new HashMap<>();
        body.put("c", 1);
        body.put("ba", 2);
        template.send(new Destination().setTopic("topic").setTag("paid").setDelayLevel(DelayLevel.MINUTE_1), body, "key-2", "buyer");
        Message message = sent("buyer");
        assertEquals("paid", message.getTags());
        // The keys come out sorted, ba before c, whatever order the map iterates in.
        assertEquals("{\"ba\":2,\"c\":1}", new String(message.getBody(), StandardCharsets.UTF_8));
        // MINUTE_1 carries level 5, the fifth of the 18 levels.
        assertEquals(5, message.getDelayTimeLevel());
    }

    @Test
    void refusedArgumentsAndProducerFailure() throws Exception {
        // A null destination, an empty topic and a null body are each rejected with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> template.send(null, "body"));
        assertThrows(IllegalArgumentException.class, () -> template.asyncSend(new Destination().setTopic(""), "body"));
        assertThrows(IllegalArgumentException.class, () -> template.send(new Destination().setTopic("topic"), null));

        // MQClientException is checked, so the stub below makes the mocked send throw it.
        MQClientException down = new MQClientException("down", null);
        when(producer.send(any(Message.class), any(MessageQueueSelector.class), any())).thenThrow(down);
        // The checked failure reaches the caller as unchecked MessageSendException, with the same
        // exception instance as its cause.
        MessageSendException e = assertThrows(MessageSendException.class, () -> template.send(new Destination().setTopic("topic"), "body"));
        assertSame(down, e.getCause());
    }
}
