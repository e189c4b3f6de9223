/*
 * Starts an annotation-mode context with orderly consumption and checks that an Order sent through
 * the template reaches the annotated listener as an equal Order. This covers the whole path: JSON
 * on send, delivery with tag paid, and parsing back into the type the listener declares. The
 * property source creates the topic and clears the subscription table before the context starts.
 */
package cn.quatatec.rocketmq.spring;

import cn.quatatec.rocketmq.spring.EmbeddedRocketMQ.Order;
import cn.quatatec.rocketmq.spring.EmbeddedRocketMQ.Recorder;
import cn.quatatec.rocketmq.spring.annotation.RocketMQMessageListener;
import cn.quatatec.rocketmq.spring.core.producer.Destination;
import cn.quatatec.rocketmq.spring.core.producer.RocketMQTemplate;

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

/**
 * Annotation mode, orderly: the listener receives the object that the template sent.
 */
@SpringBootTest(classes = OrderlyReceiveTest.App.class, properties = {
        "quatatec.rocketmq.producer.group-name=orderly-send",
        "quatatec.rocketmq.consumer.group-name=orderly",
        "quatatec.rocketmq.consumer.consume-mode=ORDERLY"})
@DirtiesContext
class OrderlyReceiveTest {

    @DynamicPropertySource
    static void nameServer(DynamicPropertyRegistry registry) throws Exception {
        // Creates orderly-orders on the embedded broker and sets the name-server property for this
        // context.
        EmbeddedRocketMQ.nameServer(registry, "orderly-orders");
    }

    @Configuration
    @EnableAutoConfiguration
    @Import(OrderListener.class)
    static class App {
    }

    // Extending Recorder<Order> fixes the type argument that the dispatcher resolves, so the body
    // is parsed into Order rather than left as text.
    @RocketMQMessageListener(topic = "orderly-orders", tags = "paid")
    static class OrderListener extends Recorder<Order> {
    }

    @Autowired
    RocketMQTemplate template;
    @Autowired
    OrderListener orders;

    @Test
    void orderlyConsumerReceivesTheObject() throws Exception {
        Order order = new Order(7, "pen");
        // The last two arguments are the key and the hash value. The template passes the hash
        // value with its queue selector, as RocketMQTemplateTest verifies.
        template.send(new Destination().setTopic("orderly-orders").setTag("paid"), order, "order-7", "buyer-1");
        // next waits up to 60 s; equality comes from Order's @Data equals.
        assertEquals(order, orders.next().getBody());
    }
}
