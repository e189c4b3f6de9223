package cn.quatatec.rocketmq.spring.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.stereotype.Component;

@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Component
public @interface RocketMQMessageListener {
    /**
     * The group name of consumer.
     * 消费组
     */
    public String groupName() default "";

    /**
     * The topic name of consumer.
     * 指定需要监听的消息主题
     */
    public String topic();

    /**
     * The selector expression of consumer.
     * 消息过滤表达式
     */
    public String[] tags() default {"*"};

}
