/*
 * Starts a Spring context in configuration mode against the embedded broker and checks that a
 * message sent with tag paid reaches the listener the application put under "*". The order of
 * steps matters. The property source first clears the shared subscription table and creates the
 * topic. App's constructor then fills the table while the context is built, ahead of the consumer
 * bean that reads it. The test also checks that the mode property selected
 * ConsumerConfigurationBean.
 */
package cn.quatatec.rocketmq.spring;

import cn.quatatec.rocketmq.spring.EmbeddedRocketMQ.Recorder;
import cn.quatatec.rocketmq.spring.core.consumer.ConsumerBean;
import cn.quatatec.rocketmq.spring.core.consumer.ConsumerConfigurationBean;
import cn.quatatec.rocketmq.spring.core.consumer.RocketMQListener;
import cn.quatatec.rocketmq.spring.core.producer.Destination;
import cn.quatatec.rocketmq.spring.core.producer.RocketMQTemplate;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Configuration;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Configuration mode: the application fills the subscription table itself. The consumer starts
 * from a timestamp without one being set, so from the client's default.
 */
@SpringBootTest(classes = ConfigurationModeTest.App.class, properties = {
        "quatatec.rocketmq.producer.group-name=configured-send",
        "quatatec.rocketmq.consumer.group-name=configured",
        "quatatec.rocketmq.consumer.consume-register-mode=Configuration",
        "quatatec.rocketmq.consumer.consume-from-where=CONSUME_FROM_TIMESTAMP"})
@DirtiesContext
class ConfigurationModeTest {

    // Static, so App's constructor can reach it. The anonymous subclass fixes String as the type
    // argument, which the dispatcher reads from the class to keep the body as UTF-8 text.
    static final Recorder<String> LISTENER = new Recorder<String>() {
    };

    @DynamicPropertySource
    static void nameServer(DynamicPropertyRegistry registry) throws Exception {
        // Runs before the context exists, so the topic is on the broker before any consumer
        // subscribes.
        EmbeddedRocketMQ.nameServer(registry, "configured-orders");
    }

    @Configuration
    @EnableAutoConfiguration
    static class App {
        /**
         * Runs when the configuration class is instantiated, so the entry is in the table before
         * the consumer bean groups its topics.
         */
        App() {
            Map<String, RocketMQListener> tags = new HashMap<>();
            // Only "*" is registered, so the paid tag sent below reaches this listener through the
            // fallback.
            tags.put("*", LISTENER);
            ConsumerBean.SUBSCRIPTION_TABLE.put("configured-orders", tags);
        }
    }

    @Autowired
    RocketMQTemplate template;
    @Autowired
    ConsumerBean consumerBean;

    @Test
    void listenerInTheTableReceives() throws Exception {
        template.send(new Destination().setTopic("configured-orders").setTag("paid"), "configured");
        assertEquals("configured", LISTENER.next().getBody());
        // Shows that consume-register-mode=Configuration chose the subclass, not the annotation
        // bean.
        assertTrue(consumerBean instanceof ConsumerConfigurationBean);
    }
}
