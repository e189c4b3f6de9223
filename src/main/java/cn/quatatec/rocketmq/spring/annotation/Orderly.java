package cn.quatatec.rocketmq.spring.annotation;

import cn.quatatec.rocketmq.spring.core.consumer.RetryStrategy;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runtime-visible, type-level and deprecated. Unless set, the suspend time stays -1 and failed
 * messages use RETRY_UNTIL_SUCCESS.
 */
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Deprecated
public @interface Orderly {
    /*
     * Time to wait before processing the next message when the previous has failed.
     * Unit: millisecond
     */
    public int suspendCurrentQueueTimeMillis() default -1;
    /*
     * Retry strategy applied when consuming a message fails.
     */
    public RetryStrategy retryStrategy() default RetryStrategy.RETRY_UNTIL_SUCCESS;
}
