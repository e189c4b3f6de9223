/*
 * Unchecked exception holding just a message and optional cause; callers need not declare it.
 */
package cn.quatatec.rocketmq.spring.exception;

public class ConsumerListenerFindException extends RuntimeException {
    public ConsumerListenerFindException(String message) {super(message);}
    public ConsumerListenerFindException(String message, Throwable cause) {super(message, cause);}
}
