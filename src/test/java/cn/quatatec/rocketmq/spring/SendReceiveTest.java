/*
 * Starts an annotation-mode context with concurrent consumption and four listeners on two topics.
 * The tests check routing by tag, the key carried on the message, asynchronous send, and how a
 * groupName on the annotation shapes consumer groups on the broker. All three tests share one
 * context and its listener beans. Each test therefore takes messages only from listeners it sends
 * to. Group names on the broker carry the namespace prefix and start with the configured group,
 * base.
 */
package cn.quatatec.rocketmq.spring;

import cn.quatatec.rocketmq.spring.EmbeddedRocketMQ.Order;
import cn.quatatec.rocketmq.spring.EmbeddedRocketMQ.Recorder;
import cn.quatatec.rocketmq.spring.annotation.RocketMQMessageListener;
import cn.quatatec.rocketmq.spring.core.consumer.ConsumerMessage;
import cn.quatatec.rocketmq.spring.core.producer.Destination;
import cn.quatatec.rocketmq.spring.core.producer.RocketMQTemplate;

import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

/**
 * Annotation mode, concurrently: what the template sends reaches the listener of its topic and tag.
 */
@SpringBootTest(classes = SendReceiveTest.App.class, properties = {
        "quatatec.rocketmq.producer.group-name=send-receive",
        "quatatec.rocketmq.consumer.group-name=base"})
@DirtiesContext
class SendReceiveTest {

    @DynamicPropertySource
    static void nameServer(DynamicPropertyRegistry registry) throws Exception {
        // Both topics must exist before the context starts, since consumers subscribe during
        // startup.
        EmbeddedRocketMQ.nameServer(registry, "orders", "grouped");
    }

    @Configuration
    @EnableAutoConfiguration
    @Import({StringListener.class, OrderListener.class, GroupedListener.class, RefundListener.class})
    static class App {
    }

    // Same topic as OrderListener; only the tag separates text messages from paid ones.
    @RocketMQMessageListener(topic = "orders", tags = "text")
    static class StringListener extends Recorder<String> {
    }

    @RocketMQMessageListener(topic = "orders", tags = "paid")
    static class OrderListener extends Recorder<Order> {
    }

    // No tags given; the test below sends without a tag and expects it here, with group
    // base-groupName registered.
    @RocketMQMessageListener(topic = "grouped", groupName = "groupName")
    static class GroupedListener extends Recorder<String> {
    }

    // Shares topic orders with the first two listeners but sits in its own group. The last test
    // expects that group to subscribe to refund only.
    @RocketMQMessageListener(topic = "orders", tags = "refund", groupName = "refund")
    static class RefundListener extends Recorder<String> {
    }

    @Autowired
    RocketMQTemplate template;
    @Autowired
    StringListener strings;
    @Autowired
    OrderListener orders;
    @Autowired
    GroupedListener grouped;

    @Test
    void syncAndAsyncSendsReachTheListenerOfTheirTag() throws Exception {
        // A synchronous send returns a result whose msgId is set once the broker has stored the
        // message.
        assertNotNull(template.send(new Destination().setTopic("orders").setTag("text"), "同步 text").getMsgId());
        assertEquals("同步 text", strings.next().getBody());

        Order order = new Order(42, "book");
        // The third argument is the message key, read back below through getKeys.
        template.send(new Destination().setTopic("orders").setTag("paid"), order, "order-42");
        ConsumerMessage<Order> received = orders.next();
        assertEquals(order, received.getBody());
        assertEquals("order-42", received.getMessageExt().getKeys());

        // asyncSend returns without waiting; next blocks until the consumer delivers.
        template.asyncSend(new Destination().setTopic("orders").setTag("text"), "async");
        assertEquals("async", strings.next().getBody());
    }

    @Test
    void annotationGroupNameConsumesInTheBaseGroupDashGroupName() throws Exception {
        // The Destination has no tag, so the message goes out as "*", as checked below.
        template.send(new Destination().setTopic("grouped"), "grouped");
        ConsumerMessage<String> received = grouped.next();
        assertEquals("grouped", received.getBody());
        assertEquals("*", received.getMessageExt().getTags());
        // The group is found as DEV%base-groupName: namespace, base group, a dash, then the
        // annotation's groupName.
        assertNotNull(EmbeddedRocketMQ.broker.getConsumerManager().getConsumerGroupInfo(EmbeddedRocketMQ.NAMESPACE + "base-groupName"));
    }

    @Test
    void eachGroupSubscribesTheTagsOfItsOwnListeners() {
        // Expects exactly {refund}: text and paid on the same topic belong to group base, not to
        // this group's subscription.
        assertEquals(Collections.singleton("refund"), EmbeddedRocketMQ.broker.getConsumerManager()
                .getConsumerGroupInfo(EmbeddedRocketMQ.NAMESPACE + "base-refund")
                .findSubscriptionData(EmbeddedRocketMQ.NAMESPACE + "orders").getTagsSet());
    }
}
