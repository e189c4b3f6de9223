/*
 * Runs only RocketMQAutoConfiguration in short-lived contexts and checks when producer beans
 * appear. A group name alone and a name server alone each give no producer. With both, there is a
 * running producer, a template and a stats bean. An ACL hook is added only when a secret key comes
 * with the access key. The embedded servers are started so the producer has a live name server.
 */
package cn.quatatec.rocketmq.spring.autoconfigure;

import cn.quatatec.rocketmq.spring.EmbeddedRocketMQ;
import cn.quatatec.rocketmq.spring.core.producer.RocketMQTemplate;
import cn.quatatec.rocketmq.spring.core.producer.stat.RocketMQSendStats;

import org.apache.rocketmq.acl.common.AclClientRPCHook;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.client.producer.MQProducer;
import org.apache.rocketmq.common.ServiceState;
import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.test.util.ReflectionTestUtils;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Which producer beans the auto-configuration makes.
 */
class RocketMQAutoConfigurationTest {

    ApplicationContextRunner runner = new ApplicationContextRunner()
            .withConfiguration(AutoConfigurations.of(RocketMQAutoConfiguration.class));

    /**
     * Reads the private rpcHook field of the producer's implementation by reflection; null means
     * no hook was set.
     */
    static Object rpcHook(MQProducer producer) {
        return ReflectionTestUtils.getField(((DefaultMQProducer) producer).getDefaultMQProducerImpl(), "rpcHook");
    }

    @Test
    void producerBeansOnlyWithNameServerAndGroupName() throws Exception {
        // start with no topics only ensures the servers run and returns their address.
        String nameServer = "quatatec.rocketmq.name-server=" + EmbeddedRocketMQ.start();
        runner.withPropertyValues("quatatec.rocketmq.producer.group-name=gated")
                .run(ctx -> assertThat(ctx).doesNotHaveBean(MQProducer.class));
        runner.withPropertyValues(nameServer)
                .run(ctx -> assertThat(ctx).doesNotHaveBean(MQProducer.class).doesNotHaveBean(RocketMQTemplate.class));
        // An access key without a secret key still builds the producer, but with no hook.
        runner.withPropertyValues(nameServer, "quatatec.rocketmq.producer.group-name=gated", "quatatec.rocketmq.access-key=ak")
                .run(ctx -> {
                    assertThat(ctx).hasSingleBean(RocketMQSendStats.class).hasSingleBean(RocketMQTemplate.class);
                    DefaultMQProducer producer = (DefaultMQProducer) ctx.getBean(MQProducer.class);
                    // RUNNING shows the producer was already started when the bean was created.
                    assertThat(producer.getDefaultMQProducerImpl().getServiceState()).isEqualTo(ServiceState.RUNNING);
                    assertThat(rpcHook(producer)).isNull();
                });
        // With both keys, the hook is an AclClientRPCHook.
        runner.withPropertyValues(nameServer, "quatatec.rocketmq.producer.group-name=gated",
                        "quatatec.rocketmq.access-key=ak", "quatatec.rocketmq.secret-key=sk")
                .run(ctx -> assertThat(rpcHook(ctx.getBean(MQProducer.class))).isInstanceOf(AclClientRPCHook.class));
    }
}
