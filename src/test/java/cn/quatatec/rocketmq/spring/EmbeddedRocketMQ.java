/*
 * Runs one NameServer and one Broker inside the test JVM and gives their address to Spring
 * contexts. start is synchronized and starts both servers only on its first call, which also
 * registers a shutdown hook. Every call, the first included, then creates the given topics on the
 * broker. nameServer wraps start for @DynamicPropertySource and clears the static subscription
 * table, so one context's listeners are not left over for the next. Recorder queues delivered
 * messages so a test thread can wait for asynchronous consumption, and Order is the JSON payload
 * the tests send.
 */
package cn.quatatec.rocketmq.spring;

import cn.quatatec.rocketmq.spring.core.consumer.ConsumerBean;
import cn.quatatec.rocketmq.spring.core.consumer.ConsumerMessage;
import cn.quatatec.rocketmq.spring.core.consumer.RocketMQListener;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.apache.rocketmq.broker.BrokerController;
import org.apache.rocketmq.common.BrokerConfig;
import org.apache.rocketmq.common.MQVersion;
import org.apache.rocketmq.common.TopicConfig;
import org.apache.rocketmq.common.namesrv.NamesrvConfig;
import org.apache.rocketmq.namesrv.NamesrvController;
import org.apache.rocketmq.remoting.netty.NettyClientConfig;
import org.apache.rocketmq.remoting.netty.NettyServerConfig;
import org.apache.rocketmq.remoting.protocol.RemotingCommand;
import org.apache.rocketmq.store.config.MessageStoreConfig;
import org.springframework.test.context.DynamicPropertyRegistry;

/**
 * A real NameServer and Broker, started in-process once per test JVM on 127.0.0.1 at free ports.
 */
public final class EmbeddedRocketMQ {
    /**
     * Topics and groups on the broker carry the default namespace.
     */
    public static final String NAMESPACE = "DEV%";
    /**
     * Public so tests can inspect consumer groups and subscriptions; null until the first start.
     */
    public static BrokerController broker;
    /**
     * Non-null marks that both servers are already running; set only inside the synchronized
     * start.
     */
    private static String nameServer;

    /**
     * Starts both servers if needed and creates the topics before a Spring context subscribes to them.
     *
     * @return the name server address
     */
    public static synchronized String start(String... topics) throws Exception {
        if (nameServer == null) {
            // the broker registers its topics with the name server only when this is set
            System.setProperty(RemotingCommand.REMOTING_VERSION_KEY, Integer.toString(MQVersion.CURRENT_VERSION));
            NettyServerConfig namesrvNetty = new NettyServerConfig();
            // A port from the OS, so parallel JVMs or a local RocketMQ on the usual port do not
            // clash.
            namesrvNetty.setListenPort(freePort(0));
            NamesrvController namesrv = new NamesrvController(new NamesrvConfig(), namesrvNetty);
            namesrv.initialize();
            namesrv.start();
            nameServer = "127.0.0.1:" + namesrvNetty.getListenPort();

            BrokerConfig brokerConfig = new BrokerConfig();
            brokerConfig.setBrokerName("test-broker");
            brokerConfig.setBrokerIP1("127.0.0.1");
            brokerConfig.setNamesrvAddr(nameServer);
            NettyServerConfig brokerNetty = new NettyServerConfig();
            // the broker also listens at its port - 2
            brokerNetty.setListenPort(freePort(2));
            // A new temporary directory for each JVM, so messages from earlier runs are never in
            // the store.
            Path store = Files.createTempDirectory("rocketmq-store");
            MessageStoreConfig storeConfig = new MessageStoreConfig();
            storeConfig.setStorePathRootDir(store.toString());
            storeConfig.setStorePathCommitLog(store.resolve("commitlog").toString());
            // 64 * 1024 * 1024 = 67,108,864 bytes per mapped commit-log file.
            storeConfig.setMappedFileSizeCommitLog(64 * 1024 * 1024);
            storeConfig.setMaxHashSlotNum(10_000);
            storeConfig.setMaxIndexNum(40_000);
            // The HA listener needs its own port, or it would bind the store config's fixed port.
            storeConfig.setHaListenPort(freePort(0));
            broker = new BrokerController(brokerConfig, brokerNetty, new NettyClientConfig(), storeConfig);
            broker.initialize();
            broker.start();
            // Stops only at JVM exit, because later test classes in the same JVM reuse these
            // servers.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                broker.shutdown();
                namesrv.shutdown();
            }));
        }
        for (String topic : topics) {
            // The namespace prefix turns orders into DEV%orders. The 4 and 4 are the read and
            // write queue counts.
            TopicConfig topicConfig = new TopicConfig(NAMESPACE + topic, 4, 4, 6);
            broker.getTopicConfigManager().updateTopicConfig(topicConfig);
            // Registers the topic with the name server at once, so a client started next can find
            // a route for it.
            broker.registerIncrementBrokerData(topicConfig, broker.getTopicConfigManager().getDataVersion());
        }
        return nameServer;
    }

    /**
     * For a Spring context: a fresh subscription table, the topics, and the name server property.
     */
    public static void nameServer(DynamicPropertyRegistry registry, String... topics) throws Exception {
        // Cleared before each context, because SUBSCRIPTION_TABLE is static and outlives every
        // context.
        ConsumerBean.SUBSCRIPTION_TABLE.clear();
        String nameServer = start(topics);
        // A supplier is required by the registry; it returns the address fixed above.
        registry.add("quatatec.rocketmq.name-server", () -> nameServer);
    }

    /**
     * A free port whose port - below is free too.
     */
    private static int freePort(int below) throws IOException {
        // Example: if port 0 gives 40000 and 40002 binds, 40002 is returned and the broker's
        // second port, 40000, is free as well. If 40002 is taken, the loop draws a new random
        // port.
        while (true) {
            try (ServerSocket low = new ServerSocket(0)) {
                // With below at 0, the port found is returned directly. Both sockets close on
                // return, so the port is only free, not reserved.
                if (below == 0) {
                    return low.getLocalPort();
                }
                try (ServerSocket high = new ServerSocket(low.getLocalPort() + below)) {
                    return high.getLocalPort();
                } catch (IOException taken) {
                    // try another
                }
            }
        }
    }

    /**
     * A listener that keeps what it receives.
     */
    public static class Recorder<T> implements RocketMQListener<T> {
        /**
         * Unbounded; consumer threads add to it while the test thread takes from it.
         */
        private final BlockingQueue<ConsumerMessage<T>> received = new LinkedBlockingQueue<>();

        @Override
        public void onMessage(ConsumerMessage<T> message) {
            received.add(message);
        }

        public ConsumerMessage<T> next() throws InterruptedException {
            // poll returns null after 60 s; the error fails the test instead of leaving it
            // hanging.
            ConsumerMessage<T> message = received.poll(60, TimeUnit.SECONDS);
            if (message == null) {
                throw new AssertionError("no message received within 60 s");
            }
            return message;
        }
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Order {
        private long id;
        private String item;
    }
}
