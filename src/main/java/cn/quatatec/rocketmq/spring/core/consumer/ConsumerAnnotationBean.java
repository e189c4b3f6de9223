/*
 * Turns every RocketMQListener bean in the Spring context into subscriptions on push consumers,
 * with one DefaultMQPushConsumer per resolved consumer group, and starts or stops them as a set.
 * When the bean is initialised, groupTopics reads each listener's @RocketMQMessageListener
 * annotation. It records topic→tag→listener in SUBSCRIPTION_TABLE and the tags of each group in
 * groupTopicTags, and it returns the topics of each group. initConsumer then configures and
 * subscribes one consumer per group from RocketMQProperties, handing every consumer the same
 * orderly or concurrent listener object. Initialisation only builds the consumers, so start and
 * shutdown must be called afterwards.
 */
package cn.quatatec.rocketmq.spring.core.consumer;

import cn.quatatec.rocketmq.spring.annotation.RocketMQMessageListener;
import cn.quatatec.rocketmq.spring.autoconfigure.RocketMQProperties;
import cn.quatatec.rocketmq.spring.exception.ConsumerRegisterException;

import com.google.common.base.Joiner;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.rocketmq.acl.common.AclClientRPCHook;
import org.apache.rocketmq.acl.common.SessionCredentials;
import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.client.consumer.listener.MessageListenerOrderly;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.common.consumer.ConsumeFromWhere;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.framework.AopProxyUtils;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * 消费者加载
 * <p>
 * Builds one push consumer per resolved consumer group from the RocketMQListener beans, and
 * starts or stops them all together.
 */
public class ConsumerAnnotationBean implements InitializingBean, ConsumerBean {

    private static final Logger log = LoggerFactory.getLogger(ConsumerAnnotationBean.class);

    /**
     * Filled once by initConsumer with one entry per group, in the iteration order of the group
     * map; start and shutdown walk it in that order.
     */
    List<DefaultMQPushConsumer> consumerList =  new ArrayList<>();
    private RocketMQProperties properties ;
    private ApplicationContext ctx;
    private MessageListenerOrderly listenerOrderly;
    private MessageListenerConcurrently listenerConcurrently ;

    /**
     * Written only by start and shutdown and read through isStarted/isClosed, so a second start or
     * a shutdown of a stopped set does nothing.
     */
    private boolean running ;

    /**
     * 消费组 -> topic -> 本组监听器的 tag
     */
    private final Map<String, Map<String, Set<String>>> groupTopicTags = Maps.newHashMap();

    public ConsumerAnnotationBean(RocketMQProperties properties, ApplicationContext ctx, MessageListenerOrderly listenerOrderly, MessageListenerConcurrently listenerConcurrently) {
        this.properties = properties;
        this.ctx = ctx;
        this.listenerOrderly = listenerOrderly;
        this.listenerConcurrently = listenerConcurrently;
    }

    /**
     * Joins the tags of one topic into a single subscription expression in initConsumer.
     */
    final String SUBSCRIBE_SPLITTER =" || ";

    /**
     * 按消费组汇总 topic, 登记 tag 监听
     */
    protected Map<String,List<String>> groupTopics(){
        // Keyed by resolved group name; the value lists topics in listener order and can hold one
        // topic more than once when several listeners of a group share it.
        Map<String,List<String>> topicAll= Maps.newHashMap();

        RocketMQProperties.Consumer consumerProperty = this.properties.getConsumer();
        Map<String, RocketMQListener> beansOfType = this.ctx.getBeansOfType(RocketMQListener.class);
        for (Map.Entry<String, RocketMQListener> entry : beansOfType.entrySet()) {
            // Read inside the loop, so an empty group name only fails when at least one listener
            // bean exists; with none the result is empty and no consumer is built.
            String consumerGroup = consumerProperty.getGroupName();
            if (!StringUtils.hasText(consumerGroup)) {
                throw new ConsumerRegisterException("consumerGroup empty.");
            }
            RocketMQListener listener = entry.getValue();
            Class<?> cls = listener.getClass();
            // 检查代理
            if (AopUtils.isAopProxy(listener)) {
                cls = AopProxyUtils.ultimateTargetClass(listener);
            }
            // When the bean is an AOP proxy, the annotation is read from the unproxied target
            // class; a listener without it fails startup with ConsumerRegisterException.
            RocketMQMessageListener annotationMessageListener = cls.getAnnotation(RocketMQMessageListener.class);
            if(annotationMessageListener == null){
                throw new ConsumerRegisterException(String.format("class:%s 没有注解 @RocketMQMessageListener", cls.getName()));
            }
            String topic = annotationMessageListener.topic();
            if (!StringUtils.hasText(topic)) {
                throw new ConsumerRegisterException("topic empty.");
            }
            String groupName = annotationMessageListener.groupName();
            // Example: with configured group "order", an empty annotation groupName resolves to
            // "order" and groupName "pay" to "order-pay"; listeners that resolve to the same name
            // share one consumer.
            if(StringUtils.isEmpty(groupName)){
                groupName=consumerGroup;
            }else{
                groupName = consumerGroup + "-" + groupName;
            }

            // The list is created on the first use of a group; the put below stores it in either
            // case.
            List<String> topicList = topicAll.get(groupName);
            if(topicList==null) {
                topicList= new ArrayList<>();
            }
            topicList.add(topic);
            topicAll.put(groupName,topicList);

            // Listeners are keyed by topic alone, across all groups. Each group subscribes only the
            // tags of its own listeners.
            Map<String, RocketMQListener> tagMQListenerMap = SUBSCRIPTION_TABLE.get(topic);
            // The first listener of a topic creates its tag map in SUBSCRIPTION_TABLE, the same
            // table getSubscriptionTable returns, so later listeners on that topic from any group
            // add to this map.
            if (tagMQListenerMap == null) {
                tagMQListenerMap = Maps.newHashMap();
                SUBSCRIPTION_TABLE.put(topic,tagMQListenerMap);
            }

            // A listener with an empty tags array registers nothing in either table, though its
            // topic is still added to its group's list.
            for(String tag:annotationMessageListener.tags()){
                // A tag already taken on this topic by any listener, even one of another group,
                // aborts registration; two listeners with tag "A" on one topic fail startup.
                if(tagMQListenerMap.containsKey(tag)){
                    throw new ConsumerRegisterException(String.format("重复的tag监听, %s:%s", topic, tag));
                }
                tagMQListenerMap.put(tag,listener);
                // LinkedHashSet keeps tags in registration order, so the joined expression follows
                // that order.
                groupTopicTags.computeIfAbsent(groupName, k -> Maps.newHashMap()).computeIfAbsent(topic, k -> new LinkedHashSet<>()).add(tag);
            }
        }
        return topicAll;
    }

    /**
     * 为每个消费组创建消费者
     */
    private void initConsumer(){
        RocketMQProperties.Consumer consumerProperty = this.properties.getConsumer();
        // groupTopics runs here, so both tables are filled before any consumer is configured; each
        // map entry yields exactly one consumer.
        for (Map.Entry<String, List<String>> entry : groupTopics().entrySet()) {
            String groupName = entry.getKey();
            // The ACL hook is attached only when both access key and secret key have text;
            // otherwise the consumer gets a null RPC hook and no credentials.
            DefaultMQPushConsumer consumer = new DefaultMQPushConsumer(StringUtils.hasText(this.properties.getAccessKey()) && StringUtils.hasText(this.properties.getSecretKey()) ? new AclClientRPCHook(new SessionCredentials(this.properties.getAccessKey(), this.properties.getSecretKey())) : null);
            if (this.properties.isNamespaceEnable()) {
                consumer.setNamespace(this.properties.getNamespace().toString());
            }
            consumer.setNamesrvAddr(this.properties.getNameServer());
            consumer.setConsumerGroup(groupName);
            consumer.setMaxReconsumeTimes(consumerProperty.getMaxRetryCount());
            consumer.setConsumeTimeout(consumerProperty.getTimeout());
            consumer.setConsumeFromWhere(consumerProperty.getConsumeFromWhere());
            consumer.setUnitMode(true);
            consumer.setUnitName(groupName);
            // At most one message is handed to the listener per consume call, whatever the pull
            // batch size.
            consumer.setConsumeMessageBatchMaxSize(1);

            // Consume mode is global: every group gets the same concurrent or orderly listener
            // instance.
            if (consumerProperty.getConsumeMode() == ConsumeMode.CONCURRENTLY) {
                consumer.setMessageListener(this.listenerConcurrently);
                // Min and max are the same value, giving each consumer a fixed-size consume thread
                // pool.
                consumer.setConsumeThreadMin(consumerProperty.getMaxThread());
                consumer.setConsumeThreadMax(consumerProperty.getMaxThread());
            } else {
                consumer.setMessageListener(this.listenerOrderly);
                // Only the orderly path sets how long a queue is suspended before a failed message
                // is consumed again.
                consumer.setSuspendCurrentQueueTimeMillis(consumerProperty.getSuspendCurrentQueueTimeMillis());
            }

            // These three limits override client defaults only when positive; zero or a negative
            // value leaves the default in place.
            if (consumerProperty.getPullBatchSize() > 0) {
                consumer.setPullBatchSize(consumerProperty.getPullBatchSize());
            }

            if (consumerProperty.getQueueCacheCount() > 0) {
                consumer.setPullThresholdForQueue(consumerProperty.getQueueCacheCount());
            }
            if (consumerProperty.getTopicCacheCount() > 0) {
                consumer.setPullThresholdForTopic(consumerProperty.getTopicCacheCount());
            }
            if (consumerProperty.getConsumeFromWhere() == ConsumeFromWhere.CONSUME_FROM_TIMESTAMP) {
                // Only a non-blank timestamp is length-checked and set. It must be 14 characters,
                // the yyyyMMddHHmmss form. A blank value keeps the client's default.
                if (StringUtils.hasText(consumerProperty.getConsumeTimestamp()) && consumerProperty.getConsumeTimestamp().length() != 14) {
                    throw new ConsumerRegisterException("consumeTimestamp 格式不正确.");
                }
                if (StringUtils.hasText(consumerProperty.getConsumeTimestamp())) {
                    consumer.setConsumeTimestamp(consumerProperty.getConsumeTimestamp());
                }
            }
            List<String> topicList = entry.getValue();
            for(String topic :topicList){

                // The group's own tags (in Configuration mode, the table's tags of the topic) are
                // joined as "A || B". If any tag contains "*", the consumer subscribes to every tag.
                Map<String, Set<String>> topicTags = groupTopicTags.get(groupName);
                // When the group has no tag entry at all, the fallback joins every tag registered
                // on the topic across all groups.
                String tags = Joiner.on(SUBSCRIBE_SPLITTER).join(topicTags != null ? topicTags.get(topic) : getSubscriptionTable().get(topic).keySet());
                try {
                    // Example: tags "A || *" subscribe as "*". A subscribe failure aborts
                    // initialisation with ConsumerRegisterException, and consumers of earlier
                    // groups stay in the list unstarted.
                    consumer.subscribe(topic, tags.contains("*")?"*":tags);
                    log.info("ConsumerGroup:{} 订阅 topic: {} tags: {} ",groupName,topic,tags);
                } catch (MQClientException e) {
                    log.error("ConsumerGroup:{} 订阅topic: {}, tags: {} 失败",groupName,topic,tags,e);
                    throw new ConsumerRegisterException(String.format("ConsumerGroup:%s 订阅topic: %s 失败", groupName, topic), e);
                }
            }
            // Added only after all of its topics subscribed successfully.
            consumerList.add(consumer);
        }

    }

    @Override
    public void start() {

        // With no consumers this is a no-op, and so is a call while already running.
        if(CollectionUtils.isEmpty(this.consumerList)){
            return;
        }

        if(isClosed()){
            for(DefaultMQPushConsumer consumer:consumerList){
                try {
                    log.info("Consumer in the start ....");
                    consumer.start();
                    log.info("Consumer start finish....");
                    // running turns true after the first successful start; if a later consumer
                    // throws, the loop stops with IllegalStateException while earlier consumers
                    // stay started and running stays true.
                    this.running = true;
                } catch (MQClientException e) {
                    throw new IllegalStateException("Failed to start RocketMQ push consumer", e);
                }
            }
        }

    }

    @Override
    public void shutdown() {
        if(CollectionUtils.isEmpty(this.consumerList)){
            return;
        }
        // Acts only while running; consumer shutdown declares no checked exception, so the loop
        // reaches every consumer.
        if (isStarted()) {
            for(DefaultMQPushConsumer consumer:consumerList) {
                log.info("Consumer in the shutdown ....");
                consumer.shutdown();
                log.info("Consumer shutdown finish ....");
                this.running = false;
            }
        }

    }

    @Override
    public boolean isStarted() {
        return this.running;
    }

    @Override
    public boolean isClosed() {
        return !isStarted();
    }

    @Override
    public Map<String, Map<String, RocketMQListener>> getSubscriptionTable() {
        return SUBSCRIPTION_TABLE;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        initConsumer();
    }
}
