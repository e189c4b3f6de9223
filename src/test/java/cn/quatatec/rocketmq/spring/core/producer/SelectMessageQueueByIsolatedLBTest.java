/*
 * Checks which queue id the isolated selector returns for integer arguments, using queue lists
 * whose ids match their positions.
 */
package cn.quatatec.rocketmq.spring.core.producer;

import java.util.ArrayList;
import java.util.List;

import org.apache.rocketmq.common.message.MessageQueue;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SelectMessageQueueByIsolatedLBTest {

    /**
     * Queue ids equal list positions, so getQueueId reads back the chosen index.
     */
    static List<MessageQueue> queues(int count) {
        List<MessageQueue> queues = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            queues.add(new MessageQueue("topic", "broker", i));
        }
        return queues;
    }

    @Test
    void theHashPicksTheQueueInsideARandomRange() {
        // 10 queues in 4 ranges of 2: indexes 0..7, the hash's parity inside the range
        List<MessageQueue> queues = queues(10);
        SelectMessageQueueByIsolatedLB selector = new SelectMessageQueueByIsolatedLB();
        // Negative arguments check the Math.abs parity too; e.g. i = -3 must pick an odd index
        // below 8.
        for (int i = -50; i < 50; i++) {
            int index = selector.select(queues, null, i).getQueueId();
            assertTrue(index < 8, "index " + index);
            assertEquals(Math.abs(i) % 2, index % 2);
        }
    }

    @Test
    void plainModuloWithNoMoreQueuesThanRanges() {
        List<MessageQueue> queues = queues(3);
        // With 3 queues and 4 ranges, the expected id is |i| mod 3, e.g. i = -4 selects queue 1.
        SelectMessageQueueByIsolatedLB selector = new SelectMessageQueueByIsolatedLB(4);
        for (int i = -5; i < 5; i++) {
            assertEquals(Math.abs(i) % 3, selector.select(queues, null, i).getQueueId());
        }
    }
}
