/*
 * Spring Boot auto-configuration that builds RocketMQ client beans from RocketMQProperties. The
 * producer branch creates a DefaultMQProducer, then a RocketMQSendStats and a RocketMQTemplate
 * that both wrap that producer. The consumer branch creates one orderly and one concurrent
 * listener bean and passes them into ConsumerAnnotationBean. A ConsumerConfigurationBean replaces
 * it when the register-mode property selects CONFIGURATION. Spring drives the client lifecycle by
 * calling the named start and shutdown methods, so no other code needs to start these clients.
 */
package cn.quatatec.rocketmq.spring.autoconfigure;

import cn.quatatec.rocketmq.spring.core.consumer.ConsumeRegisterMode;
import cn.quatatec.rocketmq.spring.core.consumer.ConsumerAnnotationBean;
import cn.quatatec.rocketmq.spring.core.consumer.ConsumerBean;
import cn.quatatec.rocketmq.spring.core.consumer.ConsumerConfigurationBean;
import cn.quatatec.rocketmq.spring.core.consumer.MessageListenerConcurrentlyImpl;
import cn.quatatec.rocketmq.spring.core.consumer.MessageListenerOrderlyImpl;
import cn.quatatec.rocketmq.spring.core.producer.RocketMQTemplate;
import cn.quatatec.rocketmq.spring.core.producer.stat.RocketMQSendStats;

import java.util.Optional;
import java.util.function.Function;

import org.apache.rocketmq.acl.common.AclClientRPCHook;
import org.apache.rocketmq.acl.common.SessionCredentials;
import org.apache.rocketmq.client.MQAdmin;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.client.consumer.listener.MessageListenerOrderly;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.client.producer.MQProducer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.util.StringUtils;

/**
 * Loads only when MQAdmin is on the classpath and quatatec.rocketmq.name-server is set. Otherwise
 * no producer or consumer beans are created.
 */
@Configuration
@EnableConfigurationProperties(RocketMQProperties.class)
@ConditionalOnClass(MQAdmin.class)
@ConditionalOnProperty(prefix = "quatatec.rocketmq", value = "name-server", matchIfMissing = false)
public class RocketMQAutoConfiguration {
    private static final Logger log = LoggerFactory.getLogger(RocketMQAutoConfiguration.class);
    /**
     * These strings are used as initMethod and destroyMethod names, so every bean declared with
     * them must expose public no-argument start() and shutdown() methods, as DefaultMQProducer and
     * ConsumerBean do here.
     */
    static final String START = "start";
    static final String SHUTDOWN = "shutdown";

    /**
     * Producer beans exist only when quatatec.rocketmq.producer.group-name is set.
     */
    @Configuration
    @ConditionalOnProperty(prefix = "quatatec.rocketmq.producer", value = "group-name", matchIfMissing = false)
    public static class ProducerConfiguration {

        @Bean(initMethod = START, destroyMethod = SHUTDOWN)
        @ConditionalOnMissingBean
        public MQProducer mqProducer(RocketMQProperties rocketMQProperties) {
            RocketMQProperties.Producer pc = rocketMQProperties.getProducer();
            // ACL hook only when both keys are set, otherwise no RPC hook
            Function<RocketMQProperties, DefaultMQProducer> producerFunction = rp -> new DefaultMQProducer(
                    (StringUtils.hasText(rp.getAccessKey())
                    && StringUtils.hasText(rp.getSecretKey()))
                    ? new AclClientRPCHook(new SessionCredentials(rocketMQProperties.getAccessKey(),
                    rocketMQProperties.getSecretKey()))
                    : null);
            DefaultMQProducer mqProducer = producerFunction.apply(rocketMQProperties);
            mqProducer.setNamesrvAddr(rocketMQProperties.getNameServer());
            mqProducer.setProducerGroup(pc.getGroupName());
            // The namespace is only applied when the enable flag is true; toString() turns the
            // configured namespace value into the string the client expects.
            if (rocketMQProperties.isNamespaceEnable()) {
                mqProducer.setNamespace(rocketMQProperties.getNamespace().toString());
            }
            // Each tuning value is applied only when it is non-null, so an unset property leaves
            // the DefaultMQProducer default untouched. For example, a null sendMessageTimeout
            // skips setSendMsgTimeout entirely.
            Optional.ofNullable(pc)
                    .ifPresent(p -> {
                        Optional.ofNullable(p.getSendMessageTimeout())
                                .ifPresent(value -> mqProducer.setSendMsgTimeout(value));
                        Optional.ofNullable(p.getCompressMsgBodyOverHowmuch())
                                .ifPresent(value -> mqProducer.setCompressMsgBodyOverHowmuch(value));
                        Optional.ofNullable(p.getRetryTimesWhenSendFailed())
                                .ifPresent(value -> mqProducer.setRetryTimesWhenSendFailed(value));
                        Optional.ofNullable(p.getRetryTimesWhenSendAsyncFailed())
                                .ifPresent(value -> mqProducer.setRetryTimesWhenSendAsyncFailed(value));
                        Optional.ofNullable(p.getRetryAnotherBrokerWhenNotStoreOK())
                                .ifPresent(value -> mqProducer.setRetryAnotherBrokerWhenNotStoreOK(value));
                        Optional.ofNullable(p.getMaxMessageSize())
                                .ifPresent(value -> mqProducer.setMaxMessageSize(value));
                    });

            log.info("Create rocketMq producer finish");
            return mqProducer;
        }

        /**
         * A single stats instance is created here and injected into the template below, so all
         * sends through the template record into the same object.
         */
        @Bean
        @ConditionalOnBean(MQProducer.class)
        @ConditionalOnMissingBean
        public RocketMQSendStats rocketMQSendStats() {
            return new RocketMQSendStats();
        }

        @Bean
        @ConditionalOnBean(MQProducer.class)
        @ConditionalOnMissingBean
        public RocketMQTemplate rocketMQTemplate(MQProducer producer, RocketMQSendStats mqSendStats, RocketMQProperties rocketMQProperties) {
            // The template receives the producer section of the properties alongside the client,
            // so it can read producer settings while sending.
            return new RocketMQTemplate(producer
                    , rocketMQProperties.getProducer()
                    , mqSendStats);
        }
    }

    /**
     * Consumer beans exist only when quatatec.rocketmq.consumer.group-name is set.
     */
    @Configuration
    @ConditionalOnProperty(prefix = "quatatec.rocketmq.consumer", value = "group-name", matchIfMissing = false)
    public static class ConsumerConfiguration {
        @Bean(initMethod = START, destroyMethod = SHUTDOWN)
        @ConditionalOnMissingBean
        @ConditionalOnProperty(name = "quatatec.rocketmq.consumer.consume-register-mode", havingValue = ConsumeRegisterMode.CONFIGURATION)
        public ConsumerBean consumerConfigurationBean(RocketMQProperties rocketMQProperties, ApplicationContext ctx) {
            return new ConsumerConfigurationBean(rocketMQProperties, ctx);
        }

        /**
         * This is the default consumer whenever no other ConsumerBean exists. It needs both
         * listener beans below, or an application-supplied replacement for each, to be resolvable.
         */
        @Bean(initMethod = START, destroyMethod = SHUTDOWN)
        @ConditionalOnMissingBean
        public ConsumerBean consumerAnnotationBean(RocketMQProperties rocketMQProperties
                , ApplicationContext ctx
                , MessageListenerOrderly listenerOrderly
                , MessageListenerConcurrently listenerConcurrently) {
            return new ConsumerAnnotationBean(rocketMQProperties, ctx, listenerOrderly, listenerConcurrently);
        }

        @Bean
        @ConditionalOnMissingBean
        public MessageListenerOrderly messageListenerOrderly(RocketMQProperties rocketMQProperties) {
            // The orderly listener takes its retry strategy from the consumer section of the
            // properties, so that section must be present when this bean is built.
            return new MessageListenerOrderlyImpl(rocketMQProperties.getConsumer().getRetryStrategy());
        }

        @Bean
        @ConditionalOnMissingBean
        public MessageListenerConcurrently messageListenerConcurrently() {
            // The concurrent listener takes no configuration; it is still exposed as a bean so
            // ConsumerAnnotationBean can receive it by injection.
            return new MessageListenerConcurrentlyImpl();
        }
    }

}
