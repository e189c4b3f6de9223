/*
 * Declares a consumer lifecycle (start, shutdown, state queries) and one listener table that every
 * implementation shares.
 */
package cn.quatatec.rocketmq.spring.core.consumer;

import com.google.common.collect.Maps;

import java.util.Map;

public interface ConsumerBean {

    /**
     * 消费者监听列表，第一个key为topic， 第二个key为tag
     */
    Map<String, Map<String, RocketMQListener>> SUBSCRIPTION_TABLE = Maps.newHashMap();

    void start();

    void shutdown();

    boolean isStarted();

    boolean isClosed();

    /**
     * Every implementation returns the same static map, so one consumer's registrations are
     * visible to all others.
     */
    default Map<String, Map<String, RocketMQListener>> getSubscriptionTable() {
        return SUBSCRIPTION_TABLE;
    }
}
