/*
 * Picks a send queue from the argument's hash: with more queues than the isolation bound, a random
 * equal slice is drawn and the hash picks within it; otherwise hash modulo queue count decides.
 */
package cn.quatatec.rocketmq.spring.core.producer;

import java.util.List;
import java.util.Random;

import org.apache.rocketmq.client.producer.MessageQueueSelector;
import org.apache.rocketmq.common.message.Message;
import org.apache.rocketmq.common.message.MessageQueue;

public class SelectMessageQueueByIsolatedLB implements MessageQueueSelector {
    //默认分区隔离数量
    private static int defaultLoadBalance = 4;

    //最大分区隔离数量
    private int maxLoadBalance = defaultLoadBalance;

    //随机数
    private Random random = new Random(maxLoadBalance);

    public SelectMessageQueueByIsolatedLB() {}

    public SelectMessageQueueByIsolatedLB(int maxLB) {
        this.maxLoadBalance = Math.abs(maxLB);
        this.random = new Random(maxLoadBalance);
    }

    @Override
    public MessageQueue select(List<MessageQueue> mqs, Message msg, Object arg) {
        int value = arg.hashCode();
        if (value < 0) {
            value = Math.abs(value);
        }

        if (mqs.size() > this.maxLoadBalance) {
            //分区区间大小
            int partitionQueue = mqs.size() / maxLoadBalance;
            //随机生成区间
            int randomPartition = random.nextInt(maxLoadBalance);
            //区间内取模
            value = value % partitionQueue;
            //最终定位队列
            return mqs.get(randomPartition * partitionQueue + value);
        } else {
            return mqs.get(value % mqs.size());
        }
    }
}
