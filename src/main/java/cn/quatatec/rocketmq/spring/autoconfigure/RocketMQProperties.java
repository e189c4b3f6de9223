package cn.quatatec.rocketmq.spring.autoconfigure;

import cn.quatatec.rocketmq.spring.core.consumer.ConsumeMode;
import cn.quatatec.rocketmq.spring.core.consumer.ConsumeRegisterMode;
import cn.quatatec.rocketmq.spring.core.consumer.RetryStrategy;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;
import org.apache.rocketmq.common.consumer.ConsumeFromWhere;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * rocketMQ配置项
 *
 * @apiNote 通过application.properties/yml
 */
@Data
@Accessors(chain = true)
@ConfigurationProperties(prefix = "quatatec.rocketmq")
public class RocketMQProperties {
    /**
     * 命名空间(组),默认开发环境{@link NAMESPACE}
     */
    private NAMESPACE namespace = NAMESPACE.DEV;
    /**
     * 命名空间(topic前加上命名空间名字)启动
     */
    private boolean namespaceEnable = true;
    /**
     * RocketMQ NameServer 地址
     */
    private String nameServer;

    /**
     * AccessKey
     */
    private String accessKey;
    /**
     * SecretKey
     */
    private String secretKey;
    /**
     * 生产者组
     */
    private Producer producer;
    /**
     * 消费者组
     */
    private Consumer consumer = new Consumer();

    /**
     * 命名空间环境
     */
    public enum NAMESPACE {
        /**
         * 开发环境
         */
        DEV,
        /**
         * 测试环境
         */
        TEST,
        /**
         * 集成环境
         */
        UAT,
        /**
         * 生产环境
         */
        PROD;
    }


    /**
     * 定义生产者配置
     */
    @Data
    @Accessors(chain = true)
    public static class Producer {
        /**
         * 生产组
         */
        private String groupName;

        /**
         * 发送消息超时时间（单位：ms）
         */
        private Integer sendMessageTimeout;

        /**
         * 消息Body超过多大开始压缩(Consumer收到消息会自动解压缩)，单位字节
         */
        private Integer compressMsgBodyOverHowmuch;

        /**
         * 同步消息重试次数
         */
        private Integer retryTimesWhenSendFailed;

        /**
         * 异步消息重试次数
         */
        private Integer retryTimesWhenSendAsyncFailed;

        /**
         * 消息发送失败是否重试另外一台
         */
        private Boolean retryAnotherBrokerWhenNotStoreOK;

        /**
         * 允许的最大消息大小
         */
        private Integer maxMessageSize;

    }


    /**
     * 定义消费者X组配置
     */
    @Data
    @EqualsAndHashCode(callSuper = false)
    @Accessors(chain = true)
    public static class Consumer extends ConsumerGroup {
        /**
         * 消费者注册消费者方式:1,注解(使用 RocketMQMessageListener);2,配置:应用自行填写 ConsumerBean.SUBSCRIPTION_TABLE;
         */
        private String consumeRegisterMode = ConsumeRegisterMode.ANNOTATION;

    }

    /**
     * 定义消费者某组配置
     */
    @Data
    @Accessors(chain = true)
    public static class ConsumerGroup {
        /**
         * 消费者分组,无关于命名空间配置
         */
        private String groupName;

        /**
         * 队列消息缓存数量,默认500
         */
        private int queueCacheCount = 500;

        /**
         * 消息缓存每种类型容量(消息类型变动较小可考虑设置为1),默认无限制
         */
        private int topicCacheCount = -1;

        /**
         * 消息批量拉取量,默认32
         */
        private int pullBatchSize = 32;

        /**
         * 最大重试次数,默认5次
         */
        private int maxRetryCount = 5;
        /**
         * 业务处理超时时间，默认:15分钟(minute)
         */
        private long timeout = 15;

        /**
         * 业务处理并发线程数，默认:4*cpu数
         */
        private int maxThread = Runtime.getRuntime().availableProcessors() * 4;

        /**
         * 消息从哪里开始消费
         */
        private ConsumeFromWhere consumeFromWhere = ConsumeFromWhere.CONSUME_FROM_LAST_OFFSET;

        /**
         * 时间戳格式为：{@link UtilAll#YYYYMMDDHHMMSS} 如：20131223171201,表示2013年12月23日17点12分01秒
         */
        private String consumeTimestamp = null;

        /**
         * 消息消费模式：1,序列；2,并发
         */
        private ConsumeMode consumeMode = ConsumeMode.CONCURRENTLY;

        /**
         * 消息序列重试时，服务暂停时长(毫秒)；默认暂停三秒.
         */
        private int suspendCurrentQueueTimeMillis = 3 * 1000;

        /**
         * 消息消费重试策略,默认一直重试直到成功
         */
        private RetryStrategy retryStrategy = RetryStrategy.RETRY_UNTIL_SUCCESS;

    }

}
