/*
 * Wires consumers for configuration mode, where the application fills the subscription table
 * itself and every topic in it is consumed under the one group name set in the consumer
 * properties. The constructor takes the orderly and concurrent message listener beans from the
 * context and passes them to the parent. groupTopics then replaces the parent's grouping with a
 * map of at most one entry.
 */
package cn.quatatec.rocketmq.spring.core.consumer;

import cn.quatatec.rocketmq.spring.autoconfigure.RocketMQProperties;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.client.consumer.listener.MessageListenerOrderly;
import org.springframework.context.ApplicationContext;

/**
 * 配置方式注册的消费者: 应用在本 bean 初始化前自行填写 SUBSCRIPTION_TABLE (topic -> tag -> 监听器),
 * 所有 topic 由配置的消费组订阅
 */
public class ConsumerConfigurationBean extends ConsumerAnnotationBean {

    /**
     * Read once from the consumer properties and used as the only key of the map that groupTopics
     * returns.
     */
    private final String groupName;

    public ConsumerConfigurationBean(RocketMQProperties properties, ApplicationContext ctx) {
        // getBean throws if either listener bean is missing or ambiguous, so both must be defined
        // before this bean is built.
        super(properties, ctx, ctx.getBean(MessageListenerOrderly.class), ctx.getBean(MessageListenerConcurrently.class));
        this.groupName = properties.getConsumer().getGroupName();
    }

    /**
     * An empty table gives no group, so no consumer is built.
     */
    @Override
    protected Map<String, List<String>> groupTopics() {
        // Example: a table holding only configured-orders, with group name configured, gives
        // {configured=[configured-orders]}.
        Map<String, List<String>> topicAll = Maps.newHashMap();
        if (!getSubscriptionTable().isEmpty()) {
            // The list copies the key set at call time, so topics added to the table afterwards
            // are not in it.
            topicAll.put(groupName, new ArrayList<>(getSubscriptionTable().keySet()));
        }
        return topicAll;
    }
}
