/*
 * Unit checks that ConsumerAnnotationBean.afterPropertiesSet throws ConsumerRegisterException in
 * three cases: a listener bean without @RocketMQMessageListener, two listeners claiming one topic
 * and tag, and a consume timestamp that is not 14 characters long. The application context is a
 * mock that answers only getBeansOfType, and both message listener arguments are null. The static
 * subscription table is cleared after each test, so a partial registration does not carry into the
 * next.
 */
package cn.quatatec.rocketmq.spring.core.consumer;

import cn.quatatec.rocketmq.spring.EmbeddedRocketMQ.Recorder;
import cn.quatatec.rocketmq.spring.annotation.RocketMQMessageListener;
import cn.quatatec.rocketmq.spring.autoconfigure.RocketMQProperties;
import cn.quatatec.rocketmq.spring.exception.ConsumerRegisterException;

import java.util.HashMap;
import java.util.Map;

import org.apache.rocketmq.common.consumer.ConsumeFromWhere;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

/**
 * What ConsumerAnnotationBean refuses when it registers the listener beans.
 */
class ConsumerAnnotationBeanTest {

    @RocketMQMessageListener(topic = "refused", tags = "a")
    static class Annotated extends Recorder<String> {
    }

    /**
     * Overlaps with Annotated on tag a; the extra tag b does not prevent the duplicate.
     */
    @RocketMQMessageListener(topic = "refused", tags = {"b", "a"})
    static class SameTag extends Recorder<String> {
    }

    @AfterEach
    void clear() {
        ConsumerBean.SUBSCRIPTION_TABLE.clear();
    }

    /**
     * Beans are keyed by class name the way a context keys bean names; two instances of one class
     * would overwrite each other.
     */
    static void register(RocketMQProperties properties, RocketMQListener<?>... listeners) {
        Map<String, RocketMQListener> beans = new HashMap<>();
        for (RocketMQListener<?> listener : listeners) {
            beans.put(listener.getClass().getName(), listener);
        }
        ApplicationContext ctx = mock(ApplicationContext.class);
        when(ctx.getBeansOfType(RocketMQListener.class)).thenReturn(beans);
        // Passes only if this exception type is thrown; any other outcome fails the calling test.
        assertThrows(ConsumerRegisterException.class, () -> new ConsumerAnnotationBean(properties, ctx, null, null).afterPropertiesSet());
    }

    static RocketMQProperties properties() {
        RocketMQProperties properties = new RocketMQProperties().setNameServer("localhost:9876");
        properties.getConsumer().setGroupName("base");
        return properties;
    }

    @Test
    void refusesAListenerWithoutTheAnnotation() {
        register(properties(), new Recorder<String>());
    }

    @Test
    void refusesADuplicateTopicAndTag() {
        register(properties(), new Annotated(), new SameTag());
    }

    @Test
    void refusesAConsumeTimestampNotOf14Characters() {
        RocketMQProperties properties = properties();
        properties.getConsumer().setConsumeFromWhere(ConsumeFromWhere.CONSUME_FROM_TIMESTAMP);
        // "2013122317" has 10 characters, 4 short of the 14 required.
        properties.getConsumer().setConsumeTimestamp("2013122317");
        register(properties, new Annotated());
    }
}
