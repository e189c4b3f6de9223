package cn.quatatec.rocketmq.spring.core.producer.store;

import org.apache.rocketmq.common.message.Message;

/**
 * @description 消息持久化
 **/
public interface RocketMQRetryStore {

    /**
     * @description 加入持久化
     * @param msg 消息对象
     * @return boolean 结果
     */
    boolean offer(Message msg);

    /**
     * @description 获取数据
     * @return org.apache.rocketmq.common.message.Message 消息对象
     */
    Message poll();
}
