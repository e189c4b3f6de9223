/*
 * Drives MessageListenerConcurrentlyImpl and MessageListenerOrderlyImpl directly with hand-built
 * messages on topic "topic". The static subscription table is filled through subscribe and cleared
 * after each test. The tests cover dispatch by tag with "*" as the fallback, parsing JSON into the
 * listener's type versus plain text when the type can't be resolved, and the exception when no
 * listener matches. They also cover the status each listener returns when its listener throws, and
 * how RETRY_UNTIL_SUCCESS and RETRY_MAXIMUM leave the reconsume count.
 */
package cn.quatatec.rocketmq.spring.core.consumer;

import cn.quatatec.rocketmq.spring.EmbeddedRocketMQ.Order;
import cn.quatatec.rocketmq.spring.EmbeddedRocketMQ.Recorder;
import cn.quatatec.rocketmq.spring.exception.ConsumerListenerFindException;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.consumer.listener.ConsumeOrderlyContext;
import org.apache.rocketmq.client.consumer.listener.ConsumeOrderlyStatus;
import org.apache.rocketmq.common.message.MessageExt;
import org.apache.rocketmq.common.message.MessageQueue;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Dispatch by topic and tag, body conversion, and the statuses the two listeners answer.
 */
class MessageListenerTest {

    @AfterEach
    void clear() {
        ConsumerBean.SUBSCRIPTION_TABLE.clear();
    }

    /**
     * A list of one message, because consumeMessage takes a batch; the body is UTF-8 bytes,
     * matching how String bodies are decoded.
     */
    static List<MessageExt> message(String tags, String body) {
        MessageExt message = new MessageExt();
        message.setTopic("topic");
        message.setTags(tags);
        message.setBody(body.getBytes(StandardCharsets.UTF_8));
        return Collections.singletonList(message);
    }

    static void subscribe(String tag, RocketMQListener<?> listener) {
        // computeIfAbsent creates the tag map on the first call, so later subscribes add to the
        // same map.
        ConsumerBean.SUBSCRIPTION_TABLE.computeIfAbsent("topic", topic -> new HashMap<>()).put(tag, listener);
    }

    @Test
    void dispatchesByTagElseToTheStarListenerAndConvertsTheBody() throws Exception {
        Recorder<Order> orders = new Recorder<Order>() {
        };
        Map<String, Object> untyped = new HashMap<>();
        subscribe("paid", orders);
        // The assertion below reads the map right away, so it relies on consumeMessage running the
        // listener on the calling thread.
        subscribe("*", (RocketMQListener<Object>) message -> untyped.put("body", message.getBody()));
        MessageListenerConcurrentlyImpl listener = new MessageListenerConcurrentlyImpl();

        // An anonymous Recorder<Order> resolves to Order, so the JSON is parsed into an Order.
        assertEquals(ConsumeConcurrentlyStatus.CONSUME_SUCCESS, listener.consumeMessage(message("paid", "{\"id\":3,\"item\":\"cup\"}"), null));
        assertEquals(new Order(3, "cup"), orders.next().getBody());
        // No listener for tag "other", so getOrDefault falls back to the "*" listener.
        listener.consumeMessage(message("other", "{\"id\":3}"), null);
        // a lambda's type argument can't be resolved, so it gets the text
        assertEquals("{\"id\":3}", untyped.get("body"));
    }

    @Test
    void noListenerFound() {
        subscribe("paid", new Recorder<String>());
        // No retry strategy is needed here, because dispatch fails before the listener runs.
        MessageListenerOrderlyImpl listener = new MessageListenerOrderlyImpl(null);
        // abstractConsumer throws directly; consumeMessage below returns
        // SUSPEND_CURRENT_QUEUE_A_MOMENT for the same message instead of throwing.
        assertThrows(ConsumerListenerFindException.class, () -> listener.abstractConsumer.accept(message("other", "x").get(0)));
        assertEquals(ConsumeOrderlyStatus.SUSPEND_CURRENT_QUEUE_A_MOMENT,
                listener.consumeMessage(message("other", "x"), new ConsumeOrderlyContext(new MessageQueue())));
    }

    @Test
    void listenerFailures() {
        subscribe("*", message -> {
            throw new IllegalStateException("fails");
        });
        // A throwing listener makes the concurrent listener ask for redelivery, not throw.
        assertEquals(ConsumeConcurrentlyStatus.RECONSUME_LATER, new MessageListenerConcurrentlyImpl().consumeMessage(message("a", "x"), null));

        List<MessageExt> untilSuccess = message("a", "x");
        untilSuccess.get(0).setReconsumeTimes(3);
        assertEquals(ConsumeOrderlyStatus.SUSPEND_CURRENT_QUEUE_A_MOMENT, new MessageListenerOrderlyImpl(RetryStrategy.RETRY_UNTIL_SUCCESS)
                .consumeMessage(untilSuccess, new ConsumeOrderlyContext(new MessageQueue())));
        // Under RETRY_UNTIL_SUCCESS the test expects the count of 3 to become -1, while
        // RETRY_MAXIMUM below leaves it at 3.
        assertEquals(-1, untilSuccess.get(0).getReconsumeTimes());

        List<MessageExt> maximum = message("a", "x");
        maximum.get(0).setReconsumeTimes(3);
        new MessageListenerOrderlyImpl(RetryStrategy.RETRY_MAXIMUM).consumeMessage(maximum, new ConsumeOrderlyContext(new MessageQueue()));
        assertEquals(3, maximum.get(0).getReconsumeTimes());
    }
}
